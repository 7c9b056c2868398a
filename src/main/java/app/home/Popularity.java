/*
 * Immutable ranking record that offers a coarse level from the rank and a test of how recent its
 * timestamp is.
 */
package app.home;

public final class Popularity {
    public final int rank;
    public final double score;
    public final long timestamp;
    public final boolean flagged;
    public final int bucket;

    public Popularity(int rank, double score, long timestamp, boolean flagged,
                       int bucket) {
        this.rank = rank;
        this.score = score;
        this.timestamp = timestamp;
        this.flagged = flagged;
        this.bucket = bucket;
    }

    /**
     * Maps rank to a level from 0 to 5, with lower ranks giving lower levels; flagged records use
     * wider bands above rank 100. E.g. rank 180 gives 2 when flagged (bands up to 200) and 3 when
     * not (151 to 200).
     */
    public final int level() {
        if (this.flagged) {
            if (this.rank <= 50) {
                return 0;
            }
            if (this.rank <= 100) {
                return 1;
            }
            if (this.rank <= 200) {
                return 2;
            }
            if (this.rank <= 300) {
                return 3;
            }
            if (this.rank <= 400) {
                return 4;
            }
            return 5;
        }
        if (this.rank <= 50) {
            return 0;
        }
        if (this.rank <= 100) {
            return 1;
        }
        if (this.rank <= 150) {
            return 2;
        }
        if (this.rank <= 200) {
            return 3;
        }
        if (this.rank <= 300) {
            return 4;
        }
        return 5;
    }

    /**
     * Recent means a rank of zero or more and a positive timestamp at most 15 minutes ahead of now
     * and at most 12 hours behind it; a timestamp 13 hours old returns false.
     */
    public final boolean isRecent(long now) {
        return this.rank >= 0 && this.timestamp > 0
                && this.timestamp <= now + 15L * 60 * 1000
                && now - this.timestamp <= 12L * 60 * 60 * 1000;
    }
}
