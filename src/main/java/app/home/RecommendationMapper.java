/*
 * Maps each input to a new tile Section built from the stored title and SettingsState. The id is
 * the title, the title is the awayTeam, and the text is the venue followed by a Recommendations
 * suffix.
 */
package app.home;

import java.util.function.Function;

public final class RecommendationMapper implements Function {
    public final String title;
    public final SettingsState section;

    public RecommendationMapper(SettingsState state, String title) {
        this.title = title;
        this.section = state;
    }

    @Override
    public final Object apply(Object obj) {
        String key = (String) obj;
        Section section = new Section();
        section.id = this.title;
        section.title = this.section.awayTeam;
        section.text = this.section.venue + " · Recommendations";
        section.tile = true;
        return section;
    }
}
