/*
 * Adapts lookups to one Function chosen by kind. Kind 0 asks a TitleDataHelper for a cached match
 * of a CardState; every other kind fetches artwork for a String key through ArtworkCache,
 * using the target context's artwork directory.
 */
package app.home;

import android.content.Context;

import com.belbevik.launcher.HomeActivity;

import java.util.function.Function;

public final class MappingFunction implements Function {
    public final int kind;
    public final Object target;

    public MappingFunction(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object apply(Object input) {
        switch (kind) {
            case 0:
                return ((TitleDataHelper) target).findCachedMatch((CardState) input);
            case 1:
                HomeActivity homeActivity = (HomeActivity) target;
                return ArtworkCache.fetchArtwork(homeActivity, (String) input, ArtworkCache.getArtworkDir(homeActivity));
            // Kind 1 and every unlisted kind share the same ArtworkCache path. Kind 1 additionally
            // needs the target to be a HomeActivity, or the cast throws ClassCastException.
            default:
                Context context = (Context) target;
                return ArtworkCache.fetchArtwork(context, (String) input, ArtworkCache.getArtworkDir(context));
        }
    }
}
