/*
 * Holds one snapshot of memory figures; the constructor clamps percent and rate before storing
 * them.
 */
package app.home;

public final class MemoryUsage {
    public final long totalBytes, usedBytes;
    public final double percent, rate;
    public final int count;
    public final boolean active;

    public MemoryUsage(long totalBytes, long usedBytes, double percent, double rate,
                int count, boolean active) {
        this.totalBytes = totalBytes;
        this.usedBytes = usedBytes;
        // Non-finite input becomes 0, then the value is held within 0..100; 130 stores 100 and NaN
        // stores 0.
        this.percent = Math.max(0, Math.min(100,
                Double.isFinite(percent) ? percent : 0));
        // Negative rates are stored as 0.
        this.rate = Math.max(0, rate);
        this.count = count;
        this.active = active;
    }
}
