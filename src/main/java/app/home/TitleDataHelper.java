/*
 * Title and data helpers shared by several parts of the home screen.
 */
package app.home;

public final class TitleDataHelper {
    // ---- catalog titles (content) ----

    /** Matches against catalog titles: value holds ProgressTracker.getTitleIndex's map. */
    public TitleDataHelper(java.util.HashMap titleIndex) {
        value = titleIndex;
    }

    /** Rotten Tomatoes popular picks (RatingInfo) for the "sweep_rt_popular" row. */
    public final java.util.List popularPicks = new java.util.ArrayList();

    /** A TMDB pick (movie or tv, no external id, a TMDB id) can be looked up by kind and id. */
    public static boolean isSearchable(CardState card) {
        return card.label.isEmpty() && card.sourceId > 0
                && ("movie".equals(card.league) || "tv".equals(card.league));
    }

    /** Opens a watch URL in the card's streaming app, whose package is in awayTeam. */
    public static android.content.Intent streamingIntent(CardState card, String watchUrl) {
        return new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(watchUrl))
                .setPackage(card.awayTeam);
    }

    public static boolean isValidLanguageCode(String code) {
        return LanguageFilter.SUPPORTED_LANGUAGES.contains(code);
    }

    /** Cards of one programme share this key: the title without season suffix, accents or case. */
    public static String titleKey(CardState card) {
        return ArtworkHelper.normalizeTitle(card.homeTeam);
    }

    /**
     * The candidate (same titleKey) that is the card's title: one from the card's own app wins;
     * otherwise the candidates must agree on the language code, or there is no match. Candidates
     * whose year (country) differs from the card's known year are skipped.
     */
    public static CardState findMatch(CardState card, java.util.List candidates) {
        CardState found = null;
        boolean agree = true;
        for (Object candidate : candidates) {
            CardState other = (CardState) candidate;
            if (!card.country.isEmpty() && !other.country.isEmpty() && !card.country.equals(other.country)) continue;
            if (other.awayTeam != null && other.awayTeam.equals(card.awayTeam)) return other;
            if (found == null) found = other;
            else if (!found.title.equals(other.title)) agree = false;
        }
        return agree ? found : null;
    }

    public final CardState findCachedMatch(CardState card) {
        return findMatch(card, (java.util.List) ((java.util.HashMap) value)
                .getOrDefault(titleKey(card), java.util.Collections.EMPTY_LIST));
    }

    /** The card's language record in the title-artwork directory. */
    public static java.io.File cacheFile(android.content.Context context, CardState card) {
        return ArtworkHelper.cacheFile(context, card, "language");
    }

    /** Fills an empty language code (title) and language set (genres) from fetchDetails' record. */
    public static void applyOriginalLanguage(CardState card, org.json.JSONObject details) {
        String language = details.optString("original_language");
        if (card.title.isEmpty() && language.matches("[a-z]{2}") && !language.equals("xx")) {
            card.title = language;
        }
        if (card.genres.isEmpty()) {
            card.genres = LanguageFilter.parseLanguages(details.optJSONArray("languages"));
        }
    }

    /**
     * Finds the card's title on TMDB as ProgressTracker.loadDetails does (by id, by the special
     * series id, or by a title search) and returns {original_language, languages}; an empty
     * object when no title matches. Network and parse failures are thrown.
     */
    public static org.json.JSONObject fetchDetails(CardState card, ArtworkSource source)
            throws java.io.IOException, org.json.JSONException {
        String kind = card.league;
        int id = card.sourceId;
        if (!isSearchable(card)) {
            kind = "tv";
            id = ArtworkHelper.specialArtworkId(card, card.cacheFile);
            if (id == 0) {
                org.json.JSONObject search = source.fetch("/search/multi?include_adult=false&query="
                        + java.net.URLEncoder.encode(ArtworkHelper.stripSeasonSuffix(card.homeTeam), "UTF-8"));
                IntTriple season = ProgramTitles.parseSeasonEpisode(card);
                org.json.JSONObject match = ArtworkHelper.pickMatch(search.optJSONArray("results"), card.homeTeam,
                        season == null ? card.status : "Season " + season.first, card.cast, card.airDate, source);
                if (match == null) return new org.json.JSONObject();
                kind = match.getString("media_type");
                id = match.getInt("id");
            }
        }
        org.json.JSONObject details = source.fetch("/" + kind + "/" + id);
        // Movies list spoken_languages objects; series also list plain codes under "languages".
        org.json.JSONArray languages = new org.json.JSONArray();
        org.json.JSONArray spoken = details.optJSONArray("spoken_languages");
        for (int i = 0; spoken != null && i < spoken.length(); i++) {
            org.json.JSONObject entry = spoken.optJSONObject(i);
            if (entry != null) languages.put(entry.optString("iso_639_1"));
        }
        org.json.JSONArray codes = details.optJSONArray("languages");
        for (int i = 0; codes != null && i < codes.length(); i++) languages.put(codes.optString(i));
        return new org.json.JSONObject().put("original_language", details.optString("original_language"))
                .put("languages", languages);
    }

    // ---- Formula One data (widgets) ----

    /** The F1 cache root read from formula-one.json: each endpoint's reply under its key. */
    public TitleDataHelper(org.json.JSONObject root) {
        value = root;
    }

    /** root[prefix].MRData.RaceTable.Races, or an empty array when any level is missing. */
    public final org.json.JSONArray getRaceTable(String prefix) {
        org.json.JSONObject reply = ((org.json.JSONObject) value).optJSONObject(prefix);
        org.json.JSONObject mrData = reply == null ? null : reply.optJSONObject("MRData");
        org.json.JSONObject table = mrData == null ? null : mrData.optJSONObject("RaceTable");
        org.json.JSONArray races = table == null ? null : table.optJSONArray("Races");
        return races == null ? new org.json.JSONArray() : races;
    }

    /**
     * The Formula 1 row, card by card: the next grand prix with the top three drivers, the sessions
     * of its weekend from four days before, the driver and team leaders (champions once no race is
     * left), OpenF1 results of the finished sessions other than the race, newest first, and the
     * last three race results. Cards whose data has not arrived are left out; with none at all,
     * one result card says the data is on its way.
     */
    public final Section buildFormulaOneData(long now, java.util.TimeZone tz) {
        org.json.JSONObject root = (org.json.JSONObject) value;
        Section sec = new Section();
        sec.id = "formula_one";
        sec.summary = "Formula 1";
        org.json.JSONArray calendar = getRaceTable("calendar");
        // The next race is the first one not yet three hours past its start.
        org.json.JSONObject next = null;
        for (int i = 0; i < calendar.length() && next == null; i++) {
            long start = F1DataStore.sessionTime(calendar.optJSONObject(i));
            if (start > 0 && now < start + 3 * 3_600_000L) next = calendar.optJSONObject(i);
        }
        boolean seasonOver = calendar.length() > 0 && next == null;
        java.util.ArrayList<CardData> drivers = standings(root, "drivers"), teams = standings(root, "teams");
        if (next != null) {
            long start = F1DataStore.sessionTime(next);
            org.json.JSONObject circuit = next.optJSONObject("Circuit");
            if (circuit == null) circuit = new org.json.JSONObject();
            org.json.JSONObject place = circuit.optJSONObject("Location");
            if (place == null) place = new org.json.JSONObject();
            DockHolder card = new DockHolder();
            card.kind = "next";
            card.heading = "Next Grand Prix";
            card.label = next.optString("raceName");
            card.countdown = start > now ? start : 0;
            card.items.add(F1DataStore.formatDate(start, tz));
            card.items.add(circuit.optString("circuitName"));
            card.note = circuit.optString("circuitId") + "\n" + place.optString("locality") + "\n" + place.optString("country");
            // Shown once the start has passed: how the ESPN scoreboard reports the event.
            org.json.JSONObject status = root.optJSONObject("status");
            org.json.JSONArray events = status == null ? null : status.optJSONArray("events");
            org.json.JSONObject event = events == null ? null : events.optJSONObject(0);
            org.json.JSONObject state = event == null ? null : event.optJSONObject("status");
            org.json.JSONObject type = state == null ? null : state.optJSONObject("type");
            String reported = type == null ? "" : type.optString("description");
            card.imageUrl = reported.isEmpty() ? F1DataStore.formatCountdown(start, now) : reported;
            card.leaders.addAll(drivers.subList(0, Math.min(3, drivers.size())));
            addRaceCard(sec, card);
            long first = F1DataStore.sessionTime(next.optJSONObject("FirstPractice"));
            if (first > 0 && now > first - 4 * 86_400_000L) {
                DockHolder weekend = new DockHolder();
                weekend.kind = "weekend";
                weekend.heading = "Race weekend";
                weekend.label = card.label;
                String[][] sessions = {{"FirstPractice", "Practice 1"}, {"SecondPractice", "Practice 2"},
                        {"ThirdPractice", "Practice 3"}, {"SprintQualifying", "Sprint Qualifying"},
                        {"Sprint", "Sprint"}, {"Qualifying", "Qualifying"}, {"", "Race"}};
                for (String[] session : sessions) {
                    long at = F1DataStore.sessionTime(session[0].isEmpty() ? next : next.optJSONObject(session[0]));
                    if (at > 0) weekend.items.add(session[1] + " \u00b7 " + sessionState(root, at, now, tz));
                }
                addRaceCard(sec, weekend);
            }
        }
        String[] leaderKinds = {"drivers", "teams"};
        for (String kind : leaderKinds) {
            java.util.ArrayList<CardData> table = kind.equals("drivers") ? drivers : teams;
            if (table.isEmpty()) continue;
            DockHolder card = new DockHolder();
            card.kind = kind;
            card.champion = seasonOver;
            card.heading = seasonOver ? "Champions" : kind.equals("drivers") ? "Driver leader" : "Team leader";
            card.label = table.get(0).label;
            card.imageUrl = table.get(0).points + " points";
            card.leaders.add(table.get(0));
            addRaceCard(sec, card);
        }
        org.json.JSONArray open = root.optJSONArray("open_sessions");
        org.json.JSONObject results = root.optJSONObject("open_results");
        java.util.ArrayList<org.json.JSONObject> finished = new java.util.ArrayList<>();
        for (int i = 0; open != null && results != null && i < open.length(); i++) {
            org.json.JSONObject session = open.optJSONObject(i);
            org.json.JSONObject entry = session == null ? null : results.optJSONObject(session.optString("session_key"));
            if (entry != null && entry.optJSONArray("rows") != null && !"Race".equals(session.optString("session_name"))) {
                finished.add(session);
            }
        }
        finished.sort(new SortComparator(6));
        for (org.json.JSONObject session : finished) {
            DockHolder card = new DockHolder();
            card.kind = "session";
            card.heading = "Session result";
            card.label = session.optString("session_name") + " \u00b7 " + session.optString("circuit_short_name");
            org.json.JSONArray rows = results.optJSONObject(session.optString("session_key")).optJSONArray("rows");
            java.util.ArrayList<org.json.JSONObject> order = new java.util.ArrayList<>();
            for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) order.add(rows.optJSONObject(i));
            order.sort(java.util.Comparator.comparingInt(new SortKeyExtractor(0)));
            for (org.json.JSONObject row : order.subList(0, Math.min(3, order.size()))) {
                String number = row.optString("driver_number");
                org.json.JSONObject driver = openDriver(root, number);
                // duration is the session time, or for qualifying one time per part; the last
                // part a driver reached is shown.
                CardData data = F1DataStore.createRecord(row.optString("position"),
                        driver == null ? "#" + number : driver.optString("full_name"), F1DataStore.formatResult(row.opt("duration")));
                data.photoKey = ImageUtils.normalizeKey(data.label);
                data.logoKey = ImageUtils.teamKeyOf(driver == null ? "" : driver.optString("team_name"));
                data.color = teamColor(data.logoKey);
                if (driver != null && driver.optString("team_colour").matches("[0-9A-Fa-f]{6}")) {
                    data.color = 0xFF000000 | Integer.parseInt(driver.optString("team_colour"), 16);
                }
                card.leaders.add(data);
            }
            card.imageUrl = card.leaders.isEmpty() ? "Results not published yet" : card.label;
            addRaceCard(sec, card);
        }
        String[] raceKeys = {"latest", "previous1", "previous2"};
        for (String key : raceKeys) {
            org.json.JSONObject race = getRaceTable(key).optJSONObject(0);
            if (race == null) continue;
            DockHolder card = new DockHolder();
            card.kind = "latest";
            card.heading = "Race result";
            card.label = race.optString("raceName");
            org.json.JSONArray classified = race.optJSONArray("Results");
            for (int i = 0; classified != null && i < classified.length() && card.leaders.size() < 3; i++) {
                org.json.JSONObject result = classified.optJSONObject(i);
                if (result == null) continue;
                org.json.JSONObject team = result.optJSONObject("Constructor");
                CardData data = raceRow(result.optString("position"), result.optJSONObject("Driver"), team == null ? "" : team.optString("name"));
                // The winner's race time, then each gap such as "+5.123"; a driver without a time
                // shows the status instead, such as "+1 Lap".
                org.json.JSONObject time = result.optJSONObject("Time");
                data.points = time != null ? time.optString("time") : result.optString("status");
                card.leaders.add(data);
            }
            card.imageUrl = card.leaders.isEmpty() ? "Results not published yet" : race.optString("date");
            addRaceCard(sec, card);
        }
        if (sec.items.isEmpty()) {
            DockHolder card = new DockHolder();
            card.kind = "latest";
            card.heading = "Formula 1";
            card.label = "Formula 1";
            card.imageUrl = "Loading the season";
            addRaceCard(sec, card);
        }
        sec.count = sec.items.size();
        return sec;
    }

    /**
     * The standings list under key ("drivers" or "teams"):
     * MRData.StandingsTable.StandingsLists[0].DriverStandings or ConstructorStandings.
     */
    public static java.util.ArrayList<CardData> standings(org.json.JSONObject root, String key) {
        java.util.ArrayList<CardData> rows = new java.util.ArrayList<>();
        boolean teams = key.equals("teams");
        org.json.JSONObject reply = root.optJSONObject(key);
        org.json.JSONObject mrData = reply == null ? null : reply.optJSONObject("MRData");
        org.json.JSONObject table = mrData == null ? null : mrData.optJSONObject("StandingsTable");
        org.json.JSONArray lists = table == null ? null : table.optJSONArray("StandingsLists");
        org.json.JSONObject list = lists == null ? null : lists.optJSONObject(0);
        org.json.JSONArray entries = list == null ? null : list.optJSONArray(teams ? "ConstructorStandings" : "DriverStandings");
        for (int i = 0; entries != null && i < entries.length(); i++) {
            org.json.JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            org.json.JSONArray constructors = entry.optJSONArray("Constructors");
            org.json.JSONObject team = teams ? entry.optJSONObject("Constructor") : constructors == null ? null : constructors.optJSONObject(0);
            CardData row = raceRow(entry.optString("position"), teams ? null : entry.optJSONObject("Driver"), team == null ? "" : team.optString("name"));
            row.points = entry.optString("points");
            rows.add(row);
        }
        return rows;
    }

    /** A driver row, or with a null driver a row for the team itself. */
    public static CardData raceRow(String position, org.json.JSONObject driver, String team) {
        CardData row = F1DataStore.createRecord(position, driver == null ? team : F1DataStore.driverName(driver), "");
        if (driver != null) row.photoKey = ImageUtils.normalizeKey(row.label);
        row.logoKey = ImageUtils.teamKeyOf(team);
        row.color = teamColor(row.logoKey);
        return row;
    }

    /** OpenF1's entry for a car number, from the driver list of the newest finished session. */
    public static org.json.JSONObject openDriver(org.json.JSONObject root, String number) {
        org.json.JSONArray list = root.optJSONArray("open_drivers");
        for (int i = 0; list != null && i < list.length(); i++) {
            org.json.JSONObject driver = list.optJSONObject(i);
            if (driver != null && driver.optString("driver_number").equals(number)) return driver;
        }
        return null;
    }

    /** The livery colour behind a driver's photo, by ImageUtils.teamKeyOf key. */
    public static int teamColor(String teamKey) {
        return switch (teamKey) {
            case "redbullracing" -> 0xFF3671C6;
            case "racingbulls" -> 0xFF6692FF;
            case "haasf1team" -> 0xFFB6BABD;
            case "mercedes" -> 0xFF27F4D2;
            case "ferrari" -> 0xFFE8002D;
            case "mclaren" -> 0xFFFF8000;
            case "alpine" -> 0xFF0093CC;
            case "astonmartin" -> 0xFF229971;
            case "audi" -> 0xFF52E252;
            case "cadillac" -> 0xFF8C8F94;
            case "williams" -> 0xFF64C4FF;
            default -> 0xFF3A3A46;
        };
    }

    /**
     * How a weekend session stands: "Cancelled" or "Completed" from OpenF1's session list and
     * results, "Awaiting result" two hours after its start, else its local start and "Scheduled".
     */
    public static String sessionState(org.json.JSONObject root, long at, long now, java.util.TimeZone tz) {
        org.json.JSONArray open = root.optJSONArray("open_sessions");
        org.json.JSONObject results = root.optJSONObject("open_results");
        for (int i = 0; open != null && i < open.length(); i++) {
            org.json.JSONObject session = open.optJSONObject(i);
            // The same session starts at the same time in both sources, give or take an hour.
            if (session == null || Math.abs(F1DataStore.parseIsoMillis(session.optString("date_start")) - at) > 3_600_000L) continue;
            if (session.optBoolean("is_cancelled")) return "Cancelled";
            org.json.JSONObject entry = results == null ? null : results.optJSONObject(session.optString("session_key"));
            if (entry != null && entry.optJSONArray("rows") != null) return "Completed";
        }
        if (now > at + 2 * 3_600_000L) return "Awaiting result";
        return java.time.format.DateTimeFormatter.ofPattern("EEE HH:mm", java.util.Locale.ENGLISH)
                .withZone(tz.toZoneId()).format(java.time.Instant.ofEpochMilli(at)) + " \u00b7 Scheduled";
    }

    /** One card of the Formula 1 row, the DockHolder kept as the item's payload. */
    public static void addRaceCard(Section sec, DockHolder card) {
        CardState item = new CardState();
        item.sourceId = (card.kind + card.label).hashCode();
        item.league = "formula_one";
        item.pickId = "formula_one";
        item.homeTeam = card.label;
        item.status = card.imageUrl;
        item.payload = card;
        sec.items.add(item);
    }

    // ---- colours and the phone page's section form (wallpaper) ----

    /** WCAG contrast ratio of two colours, from 1 (same luminance) to 21 (black on white). */
    public static double contrastRatio(int first, int second) {
        double a = luminance(first) + 0.05;
        double b = luminance(second) + 0.05;
        return Math.max(a, b) / Math.min(a, b);
    }

    /** Relative luminance of a colour's RGB, from ContrastThresholds' sRGB decoding table. */
    public static double luminance(int color) {
        float[] linear = ContrastThresholds.linearTable;
        return 0.2126 * linear[(color >> 16) & 0xFF] + 0.7152 * linear[(color >> 8) & 0xFF]
                + 0.0722 * linear[color & 0xFF];
    }

    /** Mixes each ARGB channel: ratio 0 gives from, 1 gives to. */
    public static int blendColor(int from, int to, float ratio) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            result |= Math.round(a + (b - a) * ratio) << shift;
        }
        return result;
    }

    /**
     * Shared by the roles: the F1 data (a JSONObject) or, for the phone page's customizer, an
     * EnumMap of every HomeSection to whether it is shown now.
     */
    public Object value;

    /** The phone page's customizer: reads each section's current visibility from prefs. */
    public TitleDataHelper(android.content.SharedPreferences prefs) {
        java.util.EnumMap<HomeSection, Boolean> shown = new java.util.EnumMap<>(HomeSection.class);
        for (HomeSection section : HomeSection.values()) {
            shown.put(section, prefs.getBoolean(section.key, section.defaultOn));
        }
        value = shown;
    }

    /** One fieldset of the customization form: a 1/0 select per section, set to its state now. */
    public final void appendToggles(StringBuilder h, String legend, HomeSection... sections) {
        java.util.EnumMap<HomeSection, Boolean> shown = (java.util.EnumMap<HomeSection, Boolean>) value;
        h.append("<fieldset><legend>").append(PhonePage.escapeHtml(legend)).append("</legend>");
        for (HomeSection section : sections) {
            boolean on = shown.get(section);
            h.append("<label>").append(PhonePage.escapeHtml(section.title))
                    .append("<select name=\"").append(PhonePage.escapeHtml(section.key)).append("\">")
                    .append("<option value=\"1\"").append(on ? " selected" : "").append(">On</option>")
                    .append("<option value=\"0\"").append(on ? "" : " selected").append(">Off</option>")
                    .append("</select></label>");
        }
        h.append("</fieldset>");
    }
}
