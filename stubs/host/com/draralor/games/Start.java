// The app's start on this machine: Robolectric stands in for the Android device. It starts the
// game-server stand-in, opens MainActivity as the launcher would, and prints the page it loaded and
// NativeHub.state(). Run by the README's start command.
package com.draralor.games;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        GameServer.route();
        // The engine libraries an APK would bundle are the stand-ins the build compiled.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("target/native").getAbsolutePath();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("page: " + shadowOf(activity.web).getLastLoadedUrl());
        Object hub = shadowOf(activity.web).getJavascriptInterface("NativeHub");
        System.out.println("state: " + ((MainActivity.Bridge) hub).state());
    }
}
