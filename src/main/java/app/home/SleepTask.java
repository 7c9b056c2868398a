/*
 * Runnable with two jobs on a SleepService, chosen by kind. Kind 0 stores the new sleep deadline
 * and shows a countdown overlay, building it on first use and reusing it on later runs. Any other
 * kind reaches the service through an ActionReceiver's target and opens the launcher only when the
 * screen receiver exists, the screen is interactive, the last key press is older than deadline and
 * no other home app is active.
 */
package app.home;

import android.graphics.drawable.GradientDrawable;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbevik.launcher.R;
import com.belbevik.launcher.SleepService;

public final class SleepTask implements Runnable {
    public final int kind;
    public final Object target;
    public final long deadline;

    public SleepTask(Object target, long deadline, int kind) {
        this.kind = kind;
        this.target = target;
        this.deadline = deadline;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SleepService service = (SleepService) this.target;
                service.sleepDeadline = this.deadline;
                // The view is built only once; later runs only change the deadline and refresh the
                // countdown.
                if (service.overlayView == null) {
                    TextView label;
                    // Sizes are in dp and are multiplied by density, e.g. 22 dp at density 2
                    // becomes 44 px.
                    float density = service.getResources().getDisplayMetrics().density;
                    service.overlayView = new LinearLayout(service);
                    service.overlayView.setOrientation(LinearLayout.VERTICAL);
                    service.overlayView.setPadding(Math.round(22 * density),
                            Math.round(16 * density),
                            Math.round(22 * density),
                            Math.round(16 * density));
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(0xeb1c1c1e);
                    background.setCornerRadius(18 * density);
                    background.setStroke(Math.round(density), 0x33ffffff);
                    service.overlayView.setBackground(background);
                    service.overlayText = new TextView(service);
                    service.overlayText.setTextColor(0xfff5f5f7);
                    service.overlayText.setTextSize(20);
                    service.overlayText.setTypeface(
                            service.getResources().getFont(R.font.outfit));
                    // The weight is set on the font's 'wght' axis, not by choosing a bold
                    // typeface.
                    service.overlayText.setFontVariationSettings("'wght' 600");
                    label = new TextView(service);
                    label.setText("Press OK for 15 more minutes");
                    label.setTextColor(0xffa1a1a6);
                    label.setTextSize(14);
                    label.setTypeface(
                            service.getResources().getFont(R.font.outfit));
                    service.overlayView.addView(service.overlayText);
                    service.overlayView.addView(label);
                    android.view.WindowManager.LayoutParams params =
                            new android.view.WindowManager.LayoutParams(-2, -2,
                                    2032, 280, -3);
                    params.gravity = 8388693;
                    // The x and y offsets place the overlay 40 dp in from the edges given by the
                    // gravity.
                    params.x = Math.round(40 * density);
                    params.y = Math.round(40 * density);
                    // If the window manager rejects the overlay, the reference is cleared so the
                    // next run builds it again; the countdown update below still runs.
                    try {
                        service.getSystemService(WindowManager.class)
                                .addView(service.overlayView, params);
                    } catch (RuntimeException error) {
                        Log.w("GlassSleep",
                                "Couldn't show the sleep warning: " + error);
                        service.overlayView = null;
                    }
                    // Flags are updated after the add attempt, whether or not it succeeded.
                    service.updateServiceFlags();
                }
                service.updateSleepCountdown();
                break;
            }
            default: {
                // This branch needs target to be an ActionReceiver whose own target is the
                // SleepService.
                SleepService service = (SleepService) ((ActionReceiver) this.target).target;
                PowerManager power = service.getSystemService(
                        PowerManager.class);
                if (service.screenReceiver != null && power != null
                && power.isInteractive()
                && service.lastKeyTime < this.deadline
                && !service.isOtherHomeActive()) {
                    service.maybeOpenSweepTv();
                }
                break;
            }
        }
    }
}
