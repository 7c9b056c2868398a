/*
 * Builds the complete list of home screen rows off the UI thread and posts it back to the
 * activity. A run first checks that its requestCode is still the activity's active request, and
 * then narrows the previously built sections to those cards that share a selected genre. It then
 * appends rows in a fixed order: insights, the ratings row, scored recommendations, recent
 * releases, country popular picks, watchlist, one row per service, the two matching rows, an
 * explore fallback, the spotlight, and finally the filtered earlier sections. Scoring uses the
 * passed-in `now`, while the per-service rows use the wall clock at run time.
 */
package app.home;

import com.belbevik.launcher.HomeActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * A single-use task; every input is captured at construction, and run() mutates `items` and the
 * shared section objects, so one instance should run once.
 */
public final class RowsBuilder implements Runnable {
    public final HomeActivity activity;
    /**
     * Compared with activity.activeRequests so that a superseded run gives up early, and passed
     * back to the UI thread with the result.
     */
    public final int requestCode;
    public final ArrayList items;
    public final int sourceId;
    /**
     * Sections from an earlier build; they are either genre-filtered copies or reused as they
     * stand, and they always come last in the result.
     */
    public final List previous;
    public final java.util.LinkedHashSet genres;
    public final boolean showContinue;
    public final InsightSnapshot provider;
    public final long now;
    public final boolean showTrending;
    public final TitleDataHelper ratings;
    public final boolean showRecommendations;
    public final java.util.HashSet services;
    public final boolean showNewReleases;
    public final ArrayList history;
    public final String countryCode;
    public final boolean showWatchlist;
    public final List watchlist;
    public final boolean showLocal;
    public final String query;
    public final int minResults;
    public final boolean showExplore;
    public final Section spotlight;

    public RowsBuilder(HomeActivity activity, int requestCode, ArrayList items, int sourceId, List previous, java.util.LinkedHashSet genres, boolean showContinue, InsightSnapshot provider, long now, boolean showTrending, TitleDataHelper ratings, boolean showRecommendations, String unused, java.util.HashSet services, boolean showNewReleases, ArrayList history, String countryCode, boolean showWatchlist, List watchlist, boolean showLocal, String query, int minResults, boolean showExplore, Section spotlight) {
        this.activity = activity;
        this.requestCode = requestCode;
        this.items = items;
        this.sourceId = sourceId;
        this.previous = previous;
        this.genres = genres;
        this.showContinue = showContinue;
        this.provider = provider;
        this.now = now;
        this.showTrending = showTrending;
        this.ratings = ratings;
        this.showRecommendations = showRecommendations;
        this.services = services;
        this.showNewReleases = showNewReleases;
        this.history = history;
        this.countryCode = countryCode;
        this.showWatchlist = showWatchlist;
        this.watchlist = watchlist;
        this.showLocal = showLocal;
        this.query = query;
        this.minResults = minResults;
        this.showExplore = showExplore;
        this.spotlight = spotlight;
    }

    @Override
    public void run() {
        // A newer request has changed activeRequests, so this result would be stale; nothing is
        // built or posted.
        if (requestCode != activity.activeRequests) return;
        items.removeIf(new ItemFilter(sourceId, 0));
        ArrayList sections;
        // Genre filtering needs both earlier sections and at least one selected genre; otherwise
        // the earlier sections are reused as they are.
        if (!previous.isEmpty() && !genres.isEmpty()) {
            List all = activity.catalog.loadPicks();
            // Indexes every cached card by titleKey, so that each card below only searches cards
            // with the same key.
            HashMap byTitle = new HashMap<>();
            for (CardState it : (List<CardState>) all) {
                String key = TitleDataHelper.titleKey(it);
                List list = (List) byTitle.computeIfAbsent(key, new ValueMapper(15));
                list.add(it);
            }
            if (genres.isEmpty()) {
                sections = new ArrayList<>(previous);
            } else {
                sections = new ArrayList<>();
                for (Section source : (List<Section>) previous) {
                    // Copies the section header fields but not its items, so the source section's
                    // list is left untouched while matching cards are collected into the copy.
                    Section copy = new Section();
                    ArrayList list = copy.items;
                    copy.id = source.id;
                    copy.title = source.title;
                    copy.summary = source.summary;
                    copy.updatedAt = source.updatedAt;
                    copy.stale = source.stale;
                    for (CardState item : (List<CardState>) source.items) {
                        Set<String> candidateGenres = new LinkedHashSet(item.genres);
                        // Without its own title, a card borrows the one of a matching cached card
                        String title;
                        if (!item.title.isEmpty()) {
                            title = item.title;
                        } else {
                            CardState fallback = ArtworkHelper.specialArtworkId(item, item.cacheFile) != 0
                                    ? null
                                    : TitleDataHelper.findMatch(item, (List) byTitle.getOrDefault(TitleDataHelper.titleKey(item), Collections.EMPTY_LIST));
                            title = fallback == null ? "" : fallback.title;
                        }
                        // A title that isValidLanguageCode accepts joins the card's candidate set,
                        // so a selected language value can match as if it were a genre.
                        if (TitleDataHelper.isValidLanguageCode(title)) {
                            candidateGenres.add(title);
                        }
                        // Cards with a special artwork id skip the cache lookup; the others also
                        // pick up the genres of their matching cached card.
                        if (ArtworkHelper.specialArtworkId(item, item.cacheFile) == 0) {
                            CardState match = TitleDataHelper.findMatch(item, (List) byTitle.getOrDefault(TitleDataHelper.titleKey(item), Collections.EMPTY_LIST));
                            if (match != null) {
                                candidateGenres.addAll(match.genres);
                            }
                        }
                        // Keeps the card when it shares at least one value with the selected
                        // genres.
                        if (!Collections.disjoint(genres, candidateGenres)) {
                            list.add(item);
                        }
                    }
                    copy.count = list.size();
                    // Sections left with no matching cards are dropped rather than shown empty.
                    if (!list.isEmpty()) {
                        sections.add(copy);
                    }
                }
            }
        } else {
            sections = new ArrayList<>(previous);
        }
        ArrayList result = new ArrayList();

        if (showContinue) {
            Section row = provider.withLocationKey(activity.weatherRepository.getLocationKey()).buildInsights(activity, now);
            if (!row.items.isEmpty()) {
                result.add(row);
            }
        }
        if (showTrending) {
            TimeZone tz = TimeZone.getDefault();
            Section row = ratings.buildFormulaOneData(now, tz);
            result.add(row);
        }
        Section recRow;
        // With both rows off, an empty Section stands in, so later code can read recRow.items
        // without null checks.
        if (!showRecommendations && !showNewReleases) {
            recRow = new Section();
        } else {
            LocalDate today = RecommendationHelper.toLocalDate(now);
            // Only cards released within the last three years, and not in the future, are
            // eligible; a card with no parsable date is skipped.
            LocalDate cutoffBack = today.minusYears(3);
            ArrayList eligible = new ArrayList();
            for (CardState c : (List<CardState>) items) {
                LocalDate rd = RecommendationHelper.parseReleaseDate(c);
                if (rd != null && !rd.isBefore(cutoffBack) && !rd.isAfter(today)) {
                    eligible.add(c);
                }
            }
            LinkedHashMap candidates = RecommendationHelper.dedupeEntries(eligible, true);
            ArrayList visible = new ArrayList();
            for (CardState c : (Collection<CardState>) candidates.values()) {
                // Only deduplicated candidates with a positive count can become the trending head.
                if (c.count > 0) {
                    visible.add(c);
                }
            }
            List topTrending;
            if (!visible.isEmpty()) {
                visible.sort(Comparator.comparingInt(new SortKeyExtractor(2)));
                // Up to ten cards, ordered ascending by the SortKeyExtractor key, are prepended
                // unchanged to the recommendations later.
                topTrending = visible.subList(0, Math.min(10, visible.size()));
            } else {
                topTrending = visible;
            }
            HashMap teamWeights = new HashMap();
            HashMap genreWeights = new HashMap();
            HashSet excludeHomeTitles = new HashSet();
            for (CardState h : (List<CardState>) history) {
                if (!RecommendationHelper.isValidPackage(h.awayTeam)) {
                    continue;
                }
                long updated = h.updatedAt;
                // History entries with no timestamp, or older than the 7_776_000_000 window
                // measured in the units of `now`, add no weight.
                if (updated <= 0 || now - updated > 7_776_000_000L) {
                    continue;
                }
                // Weight falls linearly from 1 to a floor of 0.1 across the window; an entry
                // updated half the window ago gets 1 − 0.5 = 0.5.
                float weight = Math.max(0.1f, 1.0f - Math.max(0L, now - updated) / 7_776_000_000f);
                teamWeights.merge(h.awayTeam, weight, new ReduceOp(1));
                String key = RecommendationHelper.normalizeTitle(h.homeTeam);
                // Every title the user has history for is excluded from recommendations, and the
                // genres of candidates with that title gain the same weight.
                if (!key.isEmpty()) {
                    excludeHomeTitles.add(key);
                    for (CardState c : (Collection<CardState>) candidates.values()) {
                        if (RecommendationHelper.normalizeTitle(c.homeTeam).equals(key)
                                && !RecommendationHelper.extractGenre(c).isEmpty()) {
                            genreWeights.merge(RecommendationHelper.extractGenre(c), weight, new ReduceOp(1));
                        }
                    }
                }
            }
            ArrayList weightedCandidates = new ArrayList();
            HashMap scoreMap = new HashMap();
            HashSet trendingKeys = new HashSet();
            for (CardState c : (List<CardState>) topTrending) {
                trendingKeys.add(c.cacheKey());
            }
            int idx = 0;
            for (CardState c : (Collection<CardState>) candidates.values()) {
                // Earlier candidates get a higher base score; with 10 candidates, idx 0 scores 1.0
                // and idx 5 scores 1 − 0.5·0.5 = 0.75.
                float positionScore = 1.0f - (idx / (float) Math.max(1, candidates.size())) * 0.5f;
                idx++;
                // Skips cards already in the trending head and titles taken from history; idx
                // still advances, so positions reflect the full candidate order.
                if (trendingKeys.contains(c.cacheKey())
                        || excludeHomeTitles.contains(RecommendationHelper.normalizeTitle(c.homeTeam))) {
                    continue;
                }
                LocalDate rd = RecommendationHelper.parseReleaseDate(c);
                long daysAgo = today.toEpochDay() - rd.toEpochDay();
                // Adds up to 0.8 for releases within 90 days; a card released 45 days ago gets (1
                // − 0.5)·0.8 = 0.4.
                float recencyBoostVal = daysAgo <= 90 ? (1.0f - (daysAgo / 90.0f)) * 0.8f : 0.0f;
                weightedCandidates.add(c);
                // The total adds 1.25 for hidden cards and 0.75 times the team and genre weights,
                // and subtracts 3 when isAppRowKey accepts the pickId.
                scoreMap.put(c.cacheKey(), positionScore
                        + (c.hidden ? 1.25f : 0.0f)
                        + recencyBoostVal
                        + ((Float) teamWeights.getOrDefault(c.awayTeam, 0.0f) * 0.75f)
                        + ((Float) genreWeights.getOrDefault(RecommendationHelper.extractGenre(c), 0.0f) * 0.75f)
                        - (RecommendationHelper.isAppRowKey(c.pickId) ? 3.0f : 0.0f));
            }
            ArrayList scored = weightedCandidates;
            int trendingCount = topTrending.size();
            // Trending and new cards share 16 slots; with 10 trending cards, 6 slots remain for
            // scored ones.
            int newCount = 16 - trendingCount;
            // When there are more scored cards than slots, they are ranked once, split by the "en"
            // title, and drawn round-robin from both lists.
            if (scored.size() > newCount) {
                long sixHours = RecommendationHelper.getSixHourIndex(now);
                ArrayList english = new ArrayList();
                ArrayList other = new ArrayList();
                for (CardState c : (List<CardState>) RecommendationHelper.buildRow("sweep_recommendations", "Our Recommendations", scored, scoreMap, scored.size()).items) {
                    ("en".equals(c.title) ? english : other).add(c);
                }
                // With 10 trending cards and 2 non-"en" cards, max((17 − 10)/2, 6 − 2) = 4, so at
                // most 4 "en" cards are taken and the rest come from the other list.
                int maxEnglish = Math.max((17 - trendingCount) / 2, newCount - other.size());
                int englishCount = Math.min(english.size(), maxEnglish);
                ArrayList picked = new ArrayList(newCount);
                RecommendationHelper.pickRoundRobin(picked, english, englishCount, sixHours);
                RecommendationHelper.pickRoundRobin(picked, other, newCount - englishCount, sixHours);
                scored = picked;
            }
            recRow = RecommendationHelper.buildRow("sweep_recommendations", "Our Recommendations", scored, scoreMap, newCount);
            ArrayList recItems = recRow.items;
            // Trending cards go ahead of the scored cards, and every card is then re-tagged with
            // this row's id.
            recItems.addAll(0, topTrending);
            for (int i = 0; i < recItems.size(); i++) {
                recItems.set(i, RecommendationHelper.copyWithRow((CardState) recItems.get(i), "", "sweep_recommendations"));
            }
            recRow.count = recItems.size();
        }

        if (showRecommendations && !recRow.items.isEmpty()) {
            result.add(recRow);
        }
        if (showNewReleases) {
            // Without a visible recommendations row there is nothing to avoid repeating, so an
            // empty base is used.
            Section base = !showRecommendations ? new Section() : recRow;
            HashSet existingKeys = new HashSet();
            for (CardState c : (List<CardState>) base.items) {
                existingKeys.add(c.cacheKey());
            }
            ArrayList recent = new ArrayList();
            HashMap scores = new HashMap();
            Collection deduped = RecommendationHelper.dedupeEntries(items, false).values();
            long anchor = now;
            for (CardState c : (Collection<CardState>) deduped) {
                LocalDate rd = RecommendationHelper.parseReleaseDate(c);
                // A card with no date gets Long.MIN_VALUE, which fails the range check below; only
                // releases 0 to 90 days old are kept.
                long daysAgo = rd == null ? Long.MIN_VALUE : RecommendationHelper.toLocalDate(anchor).toEpochDay() - rd.toEpochDay();
                if (daysAgo < 0L || daysAgo > 90L) {
                    continue;
                }
                recent.add(c);
                // Fresh scores lie between 0 and 1, and cards already in the recommendations lose
                // 12, so they always score below every card not already shown.
                scores.put(c.cacheKey(), 1.0f - (daysAgo / 90.0f) - (existingKeys.contains(c.cacheKey()) ? 12 : 0));
            }
            Section row = RecommendationHelper.buildRow("sweep_new_releases", "Recently released", recent, scores, 12);
            ArrayList rowItems = row.items;
            for (int i = 0; i < rowItems.size(); i++) {
                rowItems.set(i, RecommendationHelper.copyWithRow((CardState) rowItems.get(i), "", "sweep_new_releases"));
            }
            if (!row.items.isEmpty()) {
                result.add(row);
            }
        }
        // A null countryCode turns the popular picks row off entirely.
        if (countryCode != null) {
            TitleDataHelper picksSource = activity.picksSource;
            Section section = new Section();
            ArrayList sectionItems = section.items;
            section.id = "sweep_rt_popular";
            section.summary = "Rotten Tomatoes\u00ae Popular Picks";
            HashMap byNumericId = new HashMap();
            HashMap byExternalId = new HashMap();
            for (CardState c : (List<CardState>) items) {
                // Candidates must be movies for this country whose package is in services;
                // putIfAbsent keeps the first card for each id.
                // league is the kind, subtitle the market, sourceId the TMDB id and label the
                // external (IMDb) id.
                if ("movie".equals(c.league) && countryCode.equals(c.subtitle)
                        && services.contains(c.awayTeam) && RecommendationHelper.isValidPackage(c.awayTeam)) {
                    int numericId = c.sourceId;
                    if (numericId > 0) {
                        byNumericId.putIfAbsent(numericId, c);
                    }
                    if (!c.label.isEmpty()) {
                        byExternalId.putIfAbsent(c.label, c);
                    }
                }
            }
            HashSet addedKeys = new HashSet();
            // Each pick is a RatingInfo: kind holds its TMDB id and title its external id.
            for (RatingInfo pick : (List<RatingInfo>) picksSource.popularPicks) {
                // Picks are matched by numeric id first and by external id second; addedKeys stops
                // two picks from adding the same card twice.
                CardState match = (CardState) byNumericId.get(pick.kind);
                if (match == null) {
                    match = (CardState) byExternalId.get(pick.title);
                }
                if (match != null && addedKeys.add(match.cacheKey())) {
                    CardState copy = RecommendationHelper.copyWithRow(match, pick.getLabel(), "sweep_rt_popular");
                    copy.payload = pick;
                    sectionItems.add(copy);
                }
            }
            section.count = sectionItems.size();
            if (!section.items.isEmpty()) {
                result.add(section);
            }
        }
        if (showWatchlist) {
            result.add(HomeActivity.buildCricketSection(watchlist));
        }
        // The per-service rows below use the current wall clock, not `now`.
        long anchorTime = System.currentTimeMillis();
        LocalDate refDate = RecommendationHelper.toLocalDate(anchorTime);
        LocalDate cutoff2 = refDate.minusYears(3);
        LinkedHashMap rows = new LinkedHashMap();
        ArrayList local = items;
        RecommendationHelper.addEligibleItems(local, services, rows, refDate, new FilterPredicate(6));
        RecommendationHelper.addEligibleItems(local, services, rows, refDate, new FilterPredicate(7));
        HashSet extra = new HashSet(services);
        extra.removeIf(new FilterPredicate(5));
        // A service stays in `extra` unless its row already has at least 12 cards that pass the
        // date filter.
        for (Section s : (Collection<Section>) rows.values()) {
            long newCount = s.items.stream().map(new ValueMapper(10))
                    .filter(new FilterPredicate2(cutoff2, 5))
                    .count();
            if (newCount >= 12) {
                extra.remove(s.title);
            }
        }
        if (!extra.isEmpty()) {
            List empty = Collections.EMPTY_LIST;
            ArrayList backup = new ArrayList(empty);
            backup.removeIf(new ItemFilter(sourceId, 2));
            RecommendationHelper.addEligibleItems(backup, extra, rows, refDate, new FilterPredicate(6));
            RecommendationHelper.addEligibleItems(backup, extra, rows, refDate, new FilterPredicate(7));
        }
        long sixHours2 = RecommendationHelper.getSixHourIndex(anchorTime);
        for (Section s : (Collection<Section>) rows.values()) {
            LocalDate freshnessCutoff = refDate.minusDays(90);
            LocalDate recentCutoff = refDate.minusYears(2);
            LocalDate maxAge = refDate.minusYears(3);
            TreeMap groups = new TreeMap();
            ArrayList rowItems = s.items;
            for (CardState c : (List<CardState>) rowItems) {
                LocalDate rd = RecommendationHelper.parseReleaseDate(c);
                // Bucket 0 is under 90 days old, 1 under two years, 2 under three years, and 3 is
                // older or has no date.
                int bucket = (rd == null || rd.isBefore(maxAge))
                        ? 3
                        : rd.isBefore(recentCutoff) ? 2 : rd.isBefore(freshnessCutoff) ? 1 : 0;
                ((List) groups.computeIfAbsent(bucket * 2 + ((c.hidden || RecommendationHelper.matchesRow(c, "trending")) ? 1 : 0) ^ 1, new ValueMapper(7))).add(new ItemDateKey(c, rd));
            }
            Comparator sorter = Comparator.comparing((java.util.function.Function) new ValueMapper(8), Comparator.nullsLast(Comparator.reverseOrder()))
                    .thenComparingDouble(new ScoreKey(0));
            rowItems.clear();
            for (List group : (Collection<List>) groups.values()) {
                group.sort(sorter);
                int remaining = 12 - rowItems.size();
                // When a group cannot fit, the start point rotates with the six-hour index; with
                // 12 slots, index 7 and 20 cards, the start is 84 mod 20 = 4, and the modulo below
                // wraps past the end.
                int skip = group.size() > remaining ? (int) Math.floorMod((long) remaining * sixHours2, (long) group.size()) : 0;
                int n = Math.min(remaining, group.size());
                for (int i = 0; i < n; i++) {
                    ItemDateKey entry = (ItemDateKey) group.get((skip + i) % group.size());
                    rowItems.add(RecommendationHelper.copyWithRow(entry.item, "", s.id));
                }
                // A row stops at 12 cards, and groups after that are never read.
                if (rowItems.size() == 12) {
                    break;
                }
            }
            s.count = rowItems.size();
        }
        ArrayList additions = new ArrayList(rows.values());
        // Service rows are ordered by the ValueMapper(11) key, ignoring case.
        additions.sort(Comparator.comparing((java.util.function.Function) new ValueMapper(11), String.CASE_INSENSITIVE_ORDER));
        result.addAll(additions);

        if (showLocal) {
            Section match = activity.appRepository.buildMatchingRow(activity, query, services, genres, sourceId, false);
            // Each matching row is shown only if it has at least minResults cards.
            if (match.items.size() >= minResults) {
                result.add(match);
            }
        }
        if (showExplore) {
            Section match = activity.appRepository.buildMatchingRow(activity, query, services, genres, sourceId, true);
            if (match.items.size() >= minResults) {
                result.add(match);
            }
        }
        // The explore row appears only when a recommendations or releases row was requested but
        // neither items nor sections hold any cards, and the row is not hidden.
        if ((showRecommendations || showNewReleases) && items.isEmpty() && sections.isEmpty()
                && !ArtworkHelper.isSectionHidden(activity, "sweep_explore")) {
            Section section = new Section();
            section.id = "sweep_explore";
            section.summary = "More to explore";
            List explicitCards = activity.catalog.fallbackPicks(true);
            section.items.addAll(explicitCards);
            section.count = section.items.size();
            if (!section.items.isEmpty()) {
                result.add(section);
            }
        }
        // The spotlight row is added only when services contains this package and the spotlight
        // has cards.
        if (services.contains("com.spotify.tv.android") && !spotlight.items.isEmpty()) {
            result.add(spotlight);
        }
        result.addAll(sections);
        // The last filter runs over every row, and the surviving list is then handed to the UI
        // thread tagged with requestCode.
        result.removeIf(new FilterPredicate2(activity, 7));
        ArtworkSource ref = new ArtworkSource(result);
        activity.runOnUiThread(new TaskRunnable(activity, requestCode, ref, 0));
    }
}
