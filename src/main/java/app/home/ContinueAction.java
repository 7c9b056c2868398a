/*
 * Carries a target, one argument and a kind code, so one Runnable class can finish several jobs
 * that were started elsewhere. Kind 0 hands a ThumbnailLoader's bitmap to its view on the main
 * thread, kind 12 shows a component's full name and detail, kind 16 applies home sections changed
 * from the phone page, kind 18 answers one phone-page connection on its own thread, and kind 21
 * runs the hold action of a remote key for SleepService.
 */
package app.home;

import android.app.AlertDialog;
import android.graphics.Bitmap;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.SleepService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Set;

public final class ContinueAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public ContinueAction(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ThumbnailLoader loader = (ThumbnailLoader) target;
                Bitmap bitmap = (Bitmap) arg;
                // Only the loader the request still holds may fill the view: a closed cache, a
                // request replaced for this view or a cancelled loader drops the result.
                if (loader.cache.closed || loader.request.loader != loader
                        || loader.cache.requests.get(loader.request.view) != loader.request) {
                    return;
                }
                loader.request.loader = null;
                if (bitmap != null) {
                    loader.request.view.setImageBitmap(bitmap);
                }
                // A failed decode also counts as loaded, so the next pre-draw pass does not
                // queue the same file again.
                loader.request.loaded = true;
                return;
            }
            case 12: {
                HomeActivity a = (HomeActivity) target;
                KeyValuePair item = (KeyValuePair) arg;
                // The row shows the detail shortened; this shows it whole.
                new AlertDialog.Builder(a, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle(item.key).setMessage(item.value)
                        .setPositiveButton("OK", null).show();
                return;
            }
            case 16: {
                HomeActivity a = (HomeActivity) target;
                Set<HomeSection> changed = (Set<HomeSection>) arg;
                if (a.isDestroyed()) return;
                // The new values are already in the preferences; each changed section gets the
                // same redraw its own settings toggle does.
                boolean meters = false, rows = false;
                for (HomeSection section : changed) {
                    boolean on = a.prefs.getBoolean(section.key, section.defaultOn);
                    switch (section) {
                        case TIME_BACKGROUND:
                            a.refreshWallpaperState();
                            a.refreshWallpaper();
                            a.refreshHighlights();
                            a.requestWallpaper();
                            a.refreshFocus();
                            break;
                        case GREETING:
                            a.updateClockHeader();
                            break;
                        case RAM:
                        case STORAGE:
                        case UPTIME:
                            meters = true;
                            break;
                        case BITCOIN:
                            a.refreshWidget(MarketQuoteSource.BTC);
                            break;
                        case NVIDIA:
                            a.refreshWidget(MarketQuoteSource.NVDA);
                            break;
                        case GOLD:
                            a.refreshWidget(MarketQuoteSource.XAU);
                            break;
                        case FORMULA_ONE:
                            a.setFeatureEnabled(section.flag, on);
                            a.applySections(a.channelRows);
                            a.refreshHomeContent();
                            break;
                        case DISCOVERY:
                            rows = true;
                            break;
                        default:
                            a.setSectionEnabled(section.flag, on);
                            break;
                    }
                }
                if (meters) a.updateMeters();
                if (rows) {
                    a.updatePicksCaption();
                    a.rebuildRows(0, false);
                }
                return;
            }
            case 18: {
                PhonePage page = (PhonePage) target;
                Socket socket = (Socket) arg;
                try {
                    // A client that stops sending is dropped after 20 s without data, and the
                    // whole request, an 8 MiB photo included, must arrive within two minutes.
                    socket.setSoTimeout(20_000);
                    boolean applied = page.handleRequest(
                            new BufferedInputStream(socket.getInputStream()),
                            new BufferedOutputStream(socket.getOutputStream()),
                            System.nanoTime() + 120_000_000_000L);
                    // The page works once: after an accepted post it stops taking connections.
                    if (applied) {
                        page.stop();
                    }
                } catch (IOException e) {
                    // A client that hangs up or times out gets no answer.
                } finally {
                    try { socket.close(); } catch (IOException ignored) { }
                    page.requestCount.decrementAndGet();
                }
                return;
            }
            default: {
                SleepService service = (SleepService) target;
                String action = (String) arg;
                // The release that follows sees longPressHandled and skips the short action.
                service.longPressHandled = true;
                service.pendingLongPress = null;
                LauncherUtils.launchAction(service, action);
                return;
            }
        }
    }
}
