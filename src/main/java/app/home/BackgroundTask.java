/*
 * Performs one of several small jobs chosen by the kind code, against a target whose type depends
 * on that code. Most cases clear a flag or pass on a single call. Case 5 runs the phone page's
 * accept loop, and case 6 draws one frame of the picks row scroll and posts the next. Case 9 steps
 * a rotating text view every 1.6 seconds, and case 11 saves the playing media title to the recent
 * list on disk. The target is cast inside run, so pairing a kind with the wrong target type throws
 * ClassCastException.
 */
package app.home;

import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.util.Log;
import android.view.View;

import com.belbevik.launcher.HomeActivity;
import com.belbevik.launcher.PicksRow;
import com.belbevik.launcher.SweepDream;
import com.belbevik.launcher.WatchService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int kind;
    /**
     * Typed as Object and cast in run to the class that the kind code needs.
     */
    public final Object target;

    /**
     * Always builds kind 12; the string argument is not stored.
     */
    public BackgroundTask(ResultsApplier target, String s) {
        this.kind = 12;
        this.target = target;
    }

    @Override
    public final void run() {
        JSONObject object = null;
        switch (kind) {
            case 0:
                ((CricketRepository) this.target).dirty = false;
                return;
            case 1:
                {
                    Runnable task = (Runnable) this.target;
                    // Lowers the current thread to background priority before the wrapped task
                    // runs, and the priority stays lowered after the task returns.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    task.run();
                    return;
                }
            case 2:
                ((F1DataStore) this.target).ready = false;
                return;
            case 3:
                {
                    DockSettingListener consumer = (DockSettingListener) this.target;
                    // Gives the value 1 to the consumer.
                    consumer.accept(1);
                    return;
                }
            case 4:
                {
                    HomeActivity activity = ((RefreshRunnable) this.target).activity;
                    // Passes null to the network change handler.
                    activity.onNetworkChanged(null);
                    return;
                }
            case 5:
                {
                    // Accept phone connections for up to five minutes or 100 connections.
                    PhonePage page = (PhonePage) this.target;
                    long startNanos = System.nanoTime();
                    boolean completed = false;
                    try {
                        // 300,000,000,000 ns is five minutes after the start.
                        long deadline = startNanos + 300_000_000_000L;
                        int accepted = 0;
                        while (!page.stopped) {
                            // Time left in milliseconds; for example, 45 seconds left gives 45000.
                            long remaining = (deadline - System.nanoTime()) / 1_000_000L;
                            // This is the only place where completed becomes true. A stop request
                            // or an I/O error leaves it false.
                            if (remaining <= 0 || accepted >= 100) {
                                completed = true;
                                break;
                            }
                            // Wake at least every 30 seconds to check for shutdown.
                            page.serverSocket.setSoTimeout((int) Math.min(remaining, 30_000L));
                            Socket socket;
                            try {
                                socket = page.serverSocket.accept();
                            } catch (SocketTimeoutException e) {
                                // A timeout only means no client arrived; the loop then checks
                                // stopped and the deadline again.
                                continue;
                            }
                            // The count goes up before the limit check below, so rejected
                            // connections also count toward the 100.
                            accepted++;
                            // Allows at most four requests at once. A fifth raises the counter,
                            // lowers it again at once and closes its socket.
                            if (page.requestCount.incrementAndGet() > 4) {
                                page.requestCount.decrementAndGet();
                                socket.close();
                                continue;
                            }
                            Thread thread = new Thread(new ContinueAction(page, socket, 18), "PhonePage answer");
                            // As daemons, these threads do not keep the process alive on their
                            // own.
                            thread.setDaemon(true);
                            thread.start();
                        }
                    } catch (IOException e) {
                        // Errors after a stop request are not logged.
                        if (!page.stopped) {
                            Log.w("GlassPhonePage", e.getMessage() == null ? "Stopped" : e.getMessage());
                        }
                    } finally {
                        // Runs on every exit. It stops the page and tells the backend true if the
                        // deadline or the limit ended the run, and false otherwise.
                        page.stop();
                        page.backend.setEnabled(completed);
                    }
                    return;
                }
            case 6:
                {
                    PicksRow row = (PicksRow) this.target;
                    BezierInterpolator scroller = row.scroller;
                    long nanoTime = System.nanoTime();
                    long lastFrame = row.startTime;
                    // Frame time in seconds. The first frame uses 1/60; later frames use the real
                    // gap, capped at 0.05 so a stall cannot cause a large jump. An 80 ms gap gives
                    // 0.05 and a 10 ms gap gives 0.01.
                    float dt = lastFrame == 0L ? 0.016666668F : Math.min(0.05F, (nanoTime - lastFrame) / 1_000_000_000f);
                    // Stored before stepping, so the next frame measures its gap from now.
                    row.startTime = nanoTime;
                    boolean moving = scroller.step(dt);
                    // Once the scroller settles, it is snapped exactly to the target offset with
                    // zero velocity, and cycleCount is reset.
                    if (!moving) {
                        scroller.position = scroller.target = row.getTargetOffset();
                        scroller.velocity = 0.0F;
                        row.cycleCount = 0;
                    }
                    // Layout and the frame callback run on the last frame as well, so the settled
                    // position gets drawn.
                    row.layoutChildren();
                    Runnable onFrame = row.onFrame;
                    if (onFrame != null) {
                        onFrame.run();
                    }
                    // Posts itself for the next animation frame while still moving, and clears
                    // animating once it stops.
                    if (moving) {
                        row.postOnAnimation(row.frameCallback);
                    } else {
                        row.animating = false;
                    }
                    return;
                }
            case 7:
                ((QrSettingsView) this.target).setVisibility(View.GONE);
                return;
            case 8:
                {
                    SweepDream dream = (SweepDream) this.target;
                    int initialPosition = SweepDream.INITIAL_POSITION;
                    dream.updateClockPosition();
                    return;
                }
            case 9:
                {
                    RotatingTextView view = (RotatingTextView) this.target;
                    // Wraps to 0 after the last entry, so index 2 of 3 becomes 0; count must be
                    // nonzero.
                    view.index = (view.index + 1) % view.count;
                    view.advance();
                    // Posts rotateTask again, so the rotation repeats every 1600 ms until that
                    // callback is removed.
                    view.postDelayed(view.rotateTask, 1600L);
                    return;
                }
            case 10:
                {
                    WatchService service = (WatchService) this.target;
                    service.watchMediaSessions();
                    return;
                }
            case 11:
                {
                    // Save the playing title to the recent list, with its artwork when available.
                    MediaSessionWatcher watcher = (MediaSessionWatcher) this.target;
                    MediaMetadata metadata = watcher.controller.getMetadata();
                    // Saves only when metadata exists and its display title, or else its title,
                    // still equals lastTitle. A change of track since then skips the save.
                    if (metadata != null
                            && watcher.lastTitle.equals(WatchService.firstNonBlankText(metadata, MediaMetadata.METADATA_KEY_DISPLAY_TITLE, MediaMetadata.METADATA_KEY_TITLE))) {
                        String subtitle = WatchService.firstNonBlankText(metadata, MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, MediaMetadata.METADATA_KEY_ARTIST, MediaMetadata.METADATA_KEY_ALBUM);
                        String[] artKeys = {MediaMetadata.METADATA_KEY_ART, MediaMetadata.METADATA_KEY_ALBUM_ART, MediaMetadata.METADATA_KEY_DISPLAY_ICON};
                        int index = 0;
                        Bitmap bitmap;
                        // Uses the first non-null bitmap among art, album art and display icon, or
                        // none at all.
                        while (true) {
                            if (index >= 3) {
                                bitmap = null;
                                break;
                            }
                            bitmap = metadata.getBitmap(artKeys[index]);
                            if (bitmap != null) {
                                break;
                            }
                            index++;
                        }
                        WatchService service = watcher.service;
                        String packageName = watcher.controller.getPackageName();
                        String title = watcher.lastTitle;
                        // Locking on RecentStore.class keeps two saves from mixing their reads and
                        // rewrites of the list.
                        synchronized (RecentStore.class) {
                            try {
                                File file = RecentStore.recentDir(service);
                                if (!file.isDirectory() && !file.mkdirs()) {
                                    // Gives up without logging if the directory cannot be created.
                                    return;
                                }
                                JSONArray existing = RecentStore.readRecentJson(service);
                                JSONArray updated = new JSONArray();
                                // The same package and title always give the same hex id, so
                                // playing a title again replaces its old entry. Different pairs
                                // can still share a hash.
                                String id = Integer.toHexString((packageName + "\n" + title).hashCode());
                                String imageName = "";
                                // If several entries share the id, the last one wins.
                                for (int j = 0; j < existing.length(); j++) {
                                    if (existing.getJSONObject(j).getString("id").equals(id)) {
                                        object = existing.getJSONObject(j);
                                    }
                                }
                                int hdFlag;
                                // An entry flagged hd keeps its image only while its jpg file
                                // still exists; in that case the new artwork does not replace it.
                                if (object != null && object.optBoolean("hd") && new File(file, id + ".jpg").isFile()) {
                                    hdFlag = 1;
                                } else {
                                    hdFlag = 0;
                                }
                                if (hdFlag != 0) {
                                    imageName = id + ".jpg";
                                } else if (bitmap != null) {
                                    // Artwork wider than 1280 pixels is scaled to a width of 1280
                                    // with the same aspect ratio, so 1920x1080 becomes 1280x720.
                                    // The height is never less than 1.
                                    Bitmap scaled = bitmap.getWidth() > 1280
                                            ? Bitmap.createScaledBitmap(bitmap, 1280, Math.max(1, bitmap.getHeight() * 1280 / bitmap.getWidth()), true)
                                            : bitmap;
                                    imageName = id + ".jpg";
                                    try (OutputStream out = new FileOutputStream(new File(file, imageName))) {
                                        // Saved as JPEG at quality 85 under the id, so a later
                                        // save for the same title overwrites it.
                                        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
                                    }
                                }
                                JSONObject entry = new JSONObject()
                                        .put("id", id)
                                        .put("pkg", packageName)
                                        .put("title", title)
                                        .put("subtitle", subtitle)
                                        .put("at", System.currentTimeMillis())
                                        .put("image", imageName);
                                if (hdFlag != 0) {
                                    entry.put("hd", true);
                                }
                                // The new entry goes first, then up to 11 older entries with other
                                // ids, so the list holds at most 12.
                                updated.put(entry);
                                for (int k = 0; k < existing.length() && updated.length() < 12; k++) {
                                    if (!existing.getJSONObject(k).getString("id").equals(id)) {
                                        updated.put(existing.getJSONObject(k));
                                    }
                                }
                                // The list is written to a temporary file and renamed over
                                // recent.json, so the list is replaced in one step instead of
                                // being rewritten in place.
                                File tempFile = new File(file, "recent.json.tmp");
                                try (OutputStream out = new FileOutputStream(tempFile)) {
                                    out.write(updated.toString().getBytes(StandardCharsets.UTF_8));
                                }
                                if (!tempFile.renameTo(new File(file, "recent.json"))) {
                                    // If the rename fails, the old list stays and no images are
                                    // pruned.
                                    return;
                                }
                                // Any jpg not named by an entry in the new list is deleted,
                                // including the artwork of entries pushed past the limit of 12.
                                HashSet keepImages = new HashSet<>();
                                for (int k = 0; k < updated.length(); k++) {
                                    keepImages.add(updated.getJSONObject(k).optString("image"));
                                }
                                File[] files = file.listFiles();
                                if (files != null) {
                                    for (File old : files) {
                                        if (old.getName().endsWith(".jpg") && !keepImages.contains(old.getName())) {
                                            old.delete();
                                        }
                                    }
                                }
                                Log.i("GlassRecent", new StringBuilder().append("Saved ").append(packageName)
                                        .append(" (").append(bitmap != null ? "with" : "no").append(" artwork), ")
                                        .append(updated.length()).append(" in list").toString());
                            } catch (Exception e) {
                                Log.w("GlassRecent", "Could not save: " + e);
                            }
                            return;
                        }
                    }
                    return;
                }
            case 12:
                {
                    HomeActivity activity = ((ResultsApplier) this.target).activity;
                    // The palette is cleared before the wallpaper state is refreshed, and the
                    // clock header is updated last.
                    activity.accentPalette = null;
                    activity.refreshWallpaperState();
                    activity.updateClockHeader();
                    return;
                }
            default:
                ((WeatherRepository) this.target).refreshing = false;
                return;
        }
    }

    public BackgroundTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
