/*
 * Builds HomeActivity through Robolectric's full start-up lifecycle and checks that the backdrop
 * and picks row exist and that laying out the root view gives it a width of 1920 pixels.
 */
package com.belbevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void opensAndShowsItsScreen() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertNotNull(activity.backdrop);
        assertNotNull(activity.picksRow);
        assertEquals(1920, activity.rootView.getWidth());
    }
}
