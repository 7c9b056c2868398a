/*
 * The prices the Market prices pages offer, one constant per instrument, grouped by category
 * (1 Crypto, 2 Metals, 3 Mag 7, 4 India, 5 Indices). Each names its home preference key, label,
 * the symbol its feed must echo, the public URL of that feed, the feed's reply shape for
 * MarketQuotes.parseQuote (1 exchange ticker {price, time}, 2 metal price {currency, symbol,
 * price, updatedAt}, 3 Nasdaq quote, 4 chart meta), its native currency (1 USD, 2 INR, 3 index
 * points), how old a quote may be and still show, its accent colour and icon, and whether it is
 * shown before the user chooses.
 */
package app.home;

import com.belbevik.launcher.R;

public enum MarketQuoteSource {
    BTC("market_btc", "Bitcoin · BTC", "BTC-USD", "https://api.exchange.coinbase.com/products/BTC-USD/ticker", 1, 1, 1, 0xFFF7931A, true),
    ETH("market_eth", "Ether · ETH", "ETH-USD", "https://api.exchange.coinbase.com/products/ETH-USD/ticker", 1, 1, 1, 0xFF8A92B2, false),
    SOL("market_sol", "Solana · SOL", "SOL-USD", "https://api.exchange.coinbase.com/products/SOL-USD/ticker", 1, 1, 1, 0xFF14F195, false),
    XAU("market_xau", "Gold · XAU", "XAU", "https://api.gold-api.com/price/XAU", 2, 1, 2, 0xFFD4AF37, true),
    XAG("market_xag", "Silver · XAG", "XAG", "https://api.gold-api.com/price/XAG", 2, 1, 2, 0xFFC0C6CC, false),
    AAPL("market_aapl", "Apple · AAPL", "AAPL", nasdaq("AAPL"), 3, 1, 3, 0xFFA2AAAD, false),
    MSFT("market_msft", "Microsoft · MSFT", "MSFT", nasdaq("MSFT"), 3, 1, 3, 0xFF00A4EF, false),
    GOOGL("market_googl", "Alphabet · GOOGL", "GOOGL", nasdaq("GOOGL"), 3, 1, 3, 0xFF4285F4, false),
    AMZN("market_amzn", "Amazon · AMZN", "AMZN", nasdaq("AMZN"), 3, 1, 3, 0xFFFF9900, false),
    NVDA("market_nvda", "NVIDIA · NVDA", "NVDA", nasdaq("NVDA"), 3, 1, 3, 0xFF76B900, true),
    META("market_meta", "Meta · META", "META", nasdaq("META"), 3, 1, 3, 0xFF0866FF, false),
    TSLA("market_tsla", "Tesla · TSLA", "TSLA", nasdaq("TSLA"), 3, 1, 3, 0xFFE82127, false),
    RELIANCE("market_reliance", "Reliance · RELIANCE", "RELIANCE.NS", chart("RELIANCE.NS"), 4, 2, 4, 0xFF2F6FB5, false),
    TCS("market_tcs", "TCS · TCS", "TCS.NS", chart("TCS.NS"), 4, 2, 4, 0xFF6F4BB8, false),
    HDFCBANK("market_hdfcbank", "HDFC Bank · HDFCBANK", "HDFCBANK.NS", chart("HDFCBANK.NS"), 4, 2, 4, 0xFFED232A, false),
    INFY("market_infy", "Infosys · INFY", "INFY.NS", chart("INFY.NS"), 4, 2, 4, 0xFF007CC3, false),
    SPX("market_spx", "S&P 500", "^GSPC", chart("^GSPC"), 4, 3, 5, 0xFF3DBE8B, false),
    IXIC("market_ixic", "Nasdaq Composite", "^IXIC", chart("^IXIC"), 4, 3, 5, 0xFF5B8DEF, false),
    DJI("market_dji", "Dow Jones", "^DJI", chart("^DJI"), 4, 3, 5, 0xFF9AA5B1, false),
    NIFTY("market_nifty", "Nifty 50", "^NSEI", chart("^NSEI"), 4, 3, 5, 0xFFFF9933, false),
    SENSEX("market_sensex", "Sensex", "^BSESN", chart("^BSESN"), 4, 3, 5, 0xFFE3B341, false);

    public final String prefKey, label, symbol, url;
    public final int feed, currency, category, accentColor, icon;
    public final long maxAge;
    public final boolean enabledByDefault;

    MarketQuoteSource(String prefKey, String label, String symbol, String url, int feed, int currency,
                      int category, int accentColor, boolean enabledByDefault) {
        this.prefKey = prefKey;
        this.label = label;
        this.symbol = symbol;
        this.url = url;
        this.feed = feed;
        this.currency = currency;
        this.category = category;
        this.accentColor = accentColor;
        this.enabledByDefault = enabledByDefault;
        // Crypto trades around the clock, so an hour-old price is already stale; the other
        // markets close overnight and at weekends, when the last close stays valid.
        this.maxAge = category == 1 ? 3_600_000L : 4 * 86_400_000L;
        this.icon = switch (category) {
            case 1 -> R.drawable.market_crypto;
            case 2 -> R.drawable.market_metal;
            case 3 -> R.drawable.market_stock;
            case 4 -> R.drawable.market_india;
            default -> R.drawable.market_index;
        };
    }

    public static String nasdaq(String symbol) {
        return "https://api.nasdaq.com/api/quote/" + symbol + "/info?assetclass=stocks";
    }

    public static String chart(String symbol) {
        return "https://query1.finance.yahoo.com/v8/finance/chart/" + symbol.replace("^", "%5E") + "?interval=1d&range=1d";
    }
}
