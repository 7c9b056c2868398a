/*
 * Stand-in for a TV's resource overlay: a TV sets the framework's config_defaultInTouchMode to
 * false, so a view not yet in a window (a dialog's control asking for the focus in onStart) is out
 * of touch mode and may take the focus. Robolectric's framework resources are a phone's, with true.
 * The start and the tests that play a TV's keys register it with @Config(shadows = TvResources.class).
 */
package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        return id != com.android.internal.R.bool.config_defaultInTouchMode
                && reflector(ResourcesReflector.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
