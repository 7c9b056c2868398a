/*
 * Holds one price quote with its timestamp and symbol.
 */
package app.home;

public final class PriceEntry {
    public final double price;
    public final long timestamp;
    public final String symbol;

    public PriceEntry(double price, long timestamp,
               String symbol) {
        this.price = price;
        this.timestamp = timestamp;
        this.symbol = symbol;
    }

    /**
     * A fresh quote needs a finite positive price, a positive timestamp no more than 120000 ahead
     * of now, and an age within source.maxAge. Example: with now 1000000, timestamp 1100000 passes
     * the ahead check, and its negative age passes too.
     */
    public final boolean isFresh(MarketQuoteSource source, long now) {
        return Double.isFinite(price) && (price > 0)
                && (timestamp > 0)
                && (timestamp <= now + 120000L)
                && (now - timestamp)
                <= source.maxAge;
    }
}
