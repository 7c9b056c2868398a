/*
 * Plain mutable holder for a numeric code, three text fields and a flag.
 */
package app.home;

public final class SettingsRecord {
    public int code; public String label, hint, detail; public boolean enabled;
}
