package com.belbevik.launcher;
import org.junit.Test; import org.junit.runner.RunWith; import org.robolectric.RobolectricTestRunner; import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SmokeTest { @Test public void t() { assertNotNull(RuntimeEnvironment.getApplication().getResources().getFont(R.font.outfit)); } }
