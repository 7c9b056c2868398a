{
 "images": [
  {
   "startdate": "{{ymd}}",
   "fullstartdate": "{{ymd}}0800",
   "enddate": "{{ymd+1}}",
   "url": "/th?id=OHR.StandInHills_EN-US0000000001_1920x1080.jpg&rf=LaDigue_1920x1080.jpg",
   "urlbase": "/th?id=OHR.StandInHills_EN-US0000000001",
   "copyright": "Rolling hills at dawn (Stand-in image made for this project)",
   "title": "Morning hills",
   "wp": true,
   "hsh": "0000"
  }
 ],
 "tooltips": {
  "loading": "Loading..."
 }
}
