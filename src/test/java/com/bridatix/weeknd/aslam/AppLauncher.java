package com.bridatix.weeknd.aslam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: `mvn -q test -Dtest=AppLauncher` starts the launcher
 * activity, runs the intents it starts through their services, and prints what the screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        Audioplayer_1586235260_a048cd6a8c activity = new Host().startApp();
        System.out.println(activity.getTitle());
        for (String row : Host.listed(activity)) {
            System.out.println("  " + row);
        }
    }
}
