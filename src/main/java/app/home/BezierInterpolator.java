/*
 * Damped spring behind PicksRow's scroll offset (dp). The constructor takes the response (seconds
 * for one undamped swing), the damping ratio, the starting velocity and the rest threshold. step
 * advances position and velocity toward target by dt seconds, in small sub-steps so that long
 * frames stay stable, and reports whether it is still moving: false once both the distance to
 * target and the speed are within the threshold (BackgroundTask kind 6 then snaps to target).
 */
package app.home;

public final class BezierInterpolator {
    public final float response;
    public final float damping;
    public final float threshold;
    public float position;
    public float target;
    public float velocity;

    public BezierInterpolator(float response, float damping, float velocity, float threshold) {
        this.response = response;
        this.damping = damping;
        this.velocity = velocity;
        this.threshold = threshold;
    }

    public final boolean step(float dt) {
        double omega = 2.0 * Math.PI / response;
        float stiffness = (float) (omega * omega);
        float friction = (float) (2.0 * damping * omega);
        int steps = Math.max(1, (int) Math.ceil(dt * 240f));
        float h = dt / steps;
        for (int i = 0; i < steps; i++) {
            velocity += (stiffness * (target - position) - friction * velocity) * h;
            position += velocity * h;
        }
        return Math.abs(target - position) > threshold || Math.abs(velocity) > threshold;
    }
}
