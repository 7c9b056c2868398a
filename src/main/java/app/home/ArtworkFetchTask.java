/*
 * Loads, off the main thread, the f1/ asset pictures one RaceCardView draws: each row's driver
 * photo and team logo, the car of a leading team, and the circuit picture named on the first line
 * of the card's note. Each is decoded at about the size it is drawn, in dp times density. The
 * result goes to the callback on the main thread; a missing asset is simply left out.
 */
package app.home;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.function.Consumer;

public final class ArtworkFetchTask implements Runnable {
    public final Context context;
    public final DockHolder data;
    public final float density;
    public final Consumer callback;

    public ArtworkFetchTask(Context context, DockHolder data, float density, Consumer callback) {
        this.context = context;
        this.data = data;
        this.density = density;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Bitmap> bitmaps = new HashMap<>();
        boolean drivers = "drivers".equals(data.kind), teams = "teams".equals(data.kind);
        // The driver leader's photo fills the card's right side; elsewhere photos are small
        // avatars, 32 dp across on the next-race card and 25 dp in result tables.
        int photo = Math.round((drivers ? 230 : "next".equals(data.kind) ? 32 : 25) * density);
        int logo = Math.round((teams ? 36 : 18) * density);
        for (Object o : data.leaders) {
            CardData row = (CardData) o;
            ImageUtils.putAssetBitmap(context, bitmaps, row.photoKey, photo);
            ImageUtils.putAssetBitmap(context, bitmaps, row.logoKey, logo);
        }
        if (teams && !data.leaders.isEmpty()) {
            ImageUtils.putAssetBitmap(context, bitmaps, "car-" + ImageUtils.teamKeyOf(((CardData) data.leaders.get(0)).label),
                    Math.round(116 * density));
        }
        Bitmap hero = "next".equals(data.kind)
                ? ImageUtils.loadAssetBitmap(context, data.note.split("\n", 2)[0], Math.round(140 * density)) : null;
        ImageResult result = new ImageResult(bitmaps, hero);
        ImageUtils.mainHandler.post(() -> callback.accept(result));
    }
}
