/*
 * Title and data helpers shared by several parts of the home screen.
 */
package app.home;

public final class TitleDataHelper {
    // ---- catalog titles (content) ----

    // ---- Formula One data (widgets) ----

    // ---- colours and the phone page's section form (wallpaper) ----
}
