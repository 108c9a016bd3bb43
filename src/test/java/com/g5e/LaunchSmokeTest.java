package com.g5e;

import static org.junit.Assert.assertEquals;

import engine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchSmokeTest {
    @Test
    public void exportsAppId() {
        MainActivity activity = Launch.mainActivity(null).get();
        assertEquals(activity.getPackageName(), Engine.environment.get("KD_APP_ID"));
        assertEquals(activity, Launch.nativeContext(activity).getActivity());
    }
}
