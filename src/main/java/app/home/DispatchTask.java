/*
 * Each kind casts the four generic arguments to its own types, so a caller must pair the kind with
 * matching objects. Most branches first check a closed, destroyed or current-key condition, so a
 * result arriving after shutdown or after the selection has moved on does nothing. Several
 * branches save newer data and then run a callback. The four-argument constructor always builds
 * kind 10, which falls to the default branch and downloads an image.
 */
package app.home;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbevik.launcher.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;

import org.json.JSONObject;

// Runs one of several home-screen tasks, chosen by kind.
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;

    /**
     * Kind 10 is handled by the default branch. The file goes to arg3 and the url to arg4,
     * matching how that branch reads them.
     */
    public DispatchTask(ProgressTracker catalog, File file, String variant, String url) {
        kind = 10;
        this.arg1 = catalog;
        this.arg2 = variant;
        this.arg3 = file;
        this.arg4 = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final ImageLoader loader = (ImageLoader) arg1;
                final ImageView target = (ImageView) arg2;
                final ImageAttachListener req = (ImageAttachListener) arg4;
                final File loadedFile = (File) arg3;
                // Acts only while the loader is open and this request is still the one mapped to
                // the view. A late result for a view that was since reassigned is dropped.
                if (!loader.closed && loader.requests.get(target) == req) {
                    req.task = null;
                    req.startTime = SystemClock.elapsedRealtime() + 30 * 60_000L;
                    // A null file means nothing was fetched. The request is still cleared and its
                    // startTime moved 30 minutes ahead, but no image is loaded.
                    if (loadedFile != null) {
                        loader.load(target, loadedFile, req.width, req.height, req.crop, req.circle, null);
                    }
                }
                break;
            }
            case 1: {
                final HomeActivity a = (HomeActivity) arg1;
                final TitleDialog dialog = (TitleDialog) arg2;
                final CardState card = (CardState) arg4;
                final MediaDetails details = (MediaDetails) arg3;
                // Binds only while the activity is alive and the dialog is still showing, so a
                // late result cannot touch a dismissed dialog.
                if (!(a.isDestroyed() || !dialog.isShowing())) {
                    dialog.bindDetails(card, details);
                }
                break;
            }
            case 2: {
                final HomeActivity activity = (HomeActivity) this.arg1;
                final String packageName = (String) this.arg2;
                final Intent category = (Intent) this.arg4;
                final ComponentName target = (ComponentName) this.arg3;
                activity.closeDrawer();
                Intent launch = activity.packageManager.getLeanbackLaunchIntentForPackage(packageName);
                // Prefers the package's leanback launch intent. Otherwise it copies the category
                // intent with an explicit component, which leaves the passed intent unchanged.
                if (launch == null) launch = new Intent(category).setComponent(target);
                activity.launchIntent(launch);
                break;
            }
            case 3: {
                final HomeActivity a = (HomeActivity) arg1;
                final AppArtwork item = (AppArtwork) arg2;
                final FrameLayout tile = (FrameLayout) arg4;
                final TextView countText = (TextView) arg3;
                final String packageName = item.packageName;
                // Toggles the app: an overlay app loses overlay status, and any other app is moved
                // to the dock. The pin state and dock count are then read back after the change.
                if (a.isInDock(packageName)) a.setInDock(packageName, false);
                else a.moveToDock(packageName, false);
                a.setPinned(tile, a.isInDock(packageName));
                countText.setText(a.dockCountLabel());
                a.applyTheme();
                break;
            }
            case 4: {
                final HomeActivity a = (HomeActivity) arg1;
                final String colorKey = (String) arg2;
                final int[] rgb = (int[]) arg4;
                final AppArtwork app = (AppArtwork) arg3;
                // The pending key is cleared whenever it matches, even when no tint is applied
                // below.
                if (colorKey.equals(a.pendingColorKey)) a.pendingColorKey = null;
                // Only tint the backdrop in these modes and while this key is still the current one.
                if (!a.isDestroyed() && (a.mode == 2 || a.mode == 1 || a.mode == 6) && colorKey.equals(a.backdropPackage)) {
                    // An empty colour array with an app item uses that app's accent colour.
                    // Otherwise the colour is picked from the array.
                    a.backdrop.setGlow(rgb.length == 0 && app != null ? app.resolveAccentColor(a.packageManager, a.themeDay) : HomeUtils.pickBackgroundColor(rgb, 0, a.themeDay));
                }
                break;
            }
            case 5: {
                final InsightsRepository repository = (InsightsRepository) arg1;
                final String locationKey = (String) arg2;
                final ResultsApplier resultsApplier = (ResultsApplier) arg4;
                final InsightSnapshot snapshot = (InsightSnapshot) arg3;
                // loaded is always reset. The snapshot is applied only when no refresh is running
                // and the slug is still the current one, so results for an earlier selection are
                // discarded.
                repository.loaded = false;
                if (!repository.refreshing && locationKey.equals(repository.weather.getLocationKey())) {
                    final HomeActivity a = resultsApplier.activity;
                    if (!a.isDestroyed()) {
                        a.insightSnapshot = snapshot;
                        a.hasPendingRefresh(a.channelRows);
                    }
                }
                break;
            }
            case 6: {
                final MarketQuotes marketQuotes = (MarketQuotes) arg1;
                final MarketQuoteSource marketQuoteSource = (MarketQuoteSource) arg2;
                final PriceEntry quote = (PriceEntry) arg4;
                final Runnable callback = (Runnable) arg3;
                final EnumMap cachedQuotes = marketQuotes.cachedQuotes;
                // Once closed, the branch returns without updating the cache or running the
                // callback.
                if (!marketQuotes.closed) {
                    marketQuotes.enabled.remove(marketQuoteSource);
                    final PriceEntry cached = (PriceEntry) cachedQuotes.get(marketQuoteSource);
                    if (quote != null) {
                        final long at = quote.timestamp;
                        // A quote replaces the cached one only if its timestamp is equal or newer,
                        // so an older reply arriving late cannot overwrite fresher data.
                        if (cached == null || at >= cached.timestamp) {
                            cachedQuotes.put(marketQuoteSource, quote);
                            try {
                                // The quote is saved as JSON holding price, at and session. If
                                // building it fails, the in-memory cache is still updated.
                                marketQuotes.marketPrefs.edit().putString(marketQuoteSource.prefKey, new JSONObject().put("price", quote.price).put("at", at).put("session", quote.symbol).toString()).apply();
                            } catch (final Exception ignored) {
                            }
                        }
                    }
                    // The callback runs whenever the branch is open, even when the quote was null
                    // or older than the cached one.
                    callback.run();
                    break;
                } else {
                    return;
                }
            }
            case 7: {
                final MarketQuotes marketQuotes = (MarketQuotes) arg1;
                final RecentValue rate = (RecentValue) arg2;
                final String body = (String) arg4;
                final Runnable callback = (Runnable) arg3;
                if (!marketQuotes.closed) {
                    final RecentValue current = marketQuotes.fxRate;
                    // A rate dated the same day or later is accepted and saved as the raw string.
                    // An older one returns without saving or running the callback.
                    if (current == null || !rate.date.isBefore(current.date)) {
                        marketQuotes.fxRate = rate;
                        marketQuotes.marketPrefs.edit().putString("usd_inr", body).apply();
                        callback.run();
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
            case 8: {
                final ContentResolver contentResolver = (ContentResolver) arg1;
                final String flat3 = (String) arg2;
                final String flat4 = (String) arg4;
                final String flat2 = (String) arg3;
                try {
                    // Three swaps run in order, with one-second pauses. Each step runs only if the
                    // previous one returned true, and accessibility_enabled is set only after the
                    // third. The sleeps block this thread for up to two seconds, so the branch
                    // must not run on the main thread.
                    if (RecommendationHelper.swapAccessibilityServices(contentResolver, flat3, flat4)) {
                        Thread.sleep(1_000L);
                        if (RecommendationHelper.swapAccessibilityServices(contentResolver, flat4, flat2)) {
                            Thread.sleep(1_000L);
                            if (RecommendationHelper.swapAccessibilityServices(contentResolver, flat2, flat4)) {
                                Settings.Secure.putInt(contentResolver, "accessibility_enabled", 1);
                            }
                        }
                    }
                } catch (RuntimeException | InterruptedException e) {
                    // An interrupt or runtime failure stops the sequence wherever it is and is
                    // only logged.
                    Log.w("GlassRepair", "Couldn't put the service back: " + e);
                }
                break;
            }
            case 9: {
                final ProgressTracker trendingCatalog = (ProgressTracker) arg1;
                final String variant = (String) arg2;
                final LinkedHashSet builtVariants = (LinkedHashSet) arg4;
                final ResultsApplier callback = (ResultsApplier) arg3;
                // Rows are built on the current thread, then handed to the main handler together
                // with the variant and callback.
                final ArrayList<CardState> rows = trendingCatalog.buildRows();
                trendingCatalog.mainHandler.post(new VerifiedCallback(trendingCatalog, variant, builtVariants, callback, rows));
                break;
            }
            default: {
                final ProgressTracker catalog = (ProgressTracker) arg1;
                final String requestedVariant = (String) arg2;
                final File file = (File) arg3;
                final String url = (String) arg4;
                // Downloads only if the requested variant is still the current engine and the file
                // does not exist yet. A failed download leaves no file, so a later run tries
                // again.
                if (requestedVariant.equals(ArtworkHelper.getCatalogEngine(catalog.context)) && !file.isFile()) {
                    file.getParentFile().mkdirs();
                    try {
                        ProgressTracker.downloadImage(url, file, true, 12_582_912L);
                    } catch (Exception ignored) {
                    }
                }
                break;
            }
        }
    }

    // The third argument is kept in arg4 and the fourth in arg3.
    public DispatchTask(Object arg1, Object arg2, Object arg4, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg4 = arg4;
        this.arg3 = arg3;
    }
}
