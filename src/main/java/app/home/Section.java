/*
 * Mutable holder for one home section's id, text, item list and freshness; updatedAt stays -1
 * until it is set.
 */
package app.home;

import java.util.ArrayList;

public final class Section {
    public String id;
    public String title;
    public String summary;
    public long updatedAt = -1;
    public int count;
    public boolean stale;
    public final ArrayList items = new ArrayList();
}
