/*
 * Four fixed tab identifiers: home, listings, notifications and aerial.
 */
package app.home;

public enum HomeScreenTab {
    HOME,
    LISTINGS,
    NOTIFICATIONS,
    AERIAL
}
