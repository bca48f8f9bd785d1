package com.obrolin.askadoctor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's host for the README's start command: starts the stand-in servers and the launcher
 * activity in Robolectric, follows the screens the app opens, and prints the one it stays on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppDriver.startStubs();
        Activity screen = AppDriver.launch();
        for (Activity next = screen; next != null; next = AppDriver.next(5000)) {
            screen = next;
            System.out.println("screen: " + screen.getClass().getSimpleName());
        }
        for (String text : AppDriver.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
    }
}
