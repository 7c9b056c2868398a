/*
 * Maps each input to a new tile Section built from the stored title and CardState. The id is
 * the title, the title is the awayTeam, and the summary is the venue followed by a Recommendations
 * suffix.
 */
package app.home;

import java.util.function.Function;

public final class RecommendationMapper implements Function {
    public final String title;
    public final CardState state;

    public RecommendationMapper(CardState state, String title) {
        this.title = title;
        this.state = state;
    }

    @Override
    public final Object apply(Object obj) {
        String key = (String) obj;
        Section section = new Section();
        section.id = this.title;
        section.title = this.state.awayTeam;
        section.summary = this.state.venue + " · Recommendations";
        section.stale = true;
        return section;
    }
}
