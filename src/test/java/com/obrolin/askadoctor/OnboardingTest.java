package com.obrolin.askadoctor;

import android.app.Activity;

import com.obrolin.askadoctor.ui.activities.HomeActivity;
import com.obrolin.askadoctor.utils.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.startStubs();
    }

    @Test
    public void newUserSignsUpVerifiesOtpFillsProfileAndSyncs() throws Exception {
        Activity screen = AppDriver.signUp("9800000001");
        assertTrue(String.valueOf(screen), screen instanceof HomeActivity);
        assertEquals("Asha", AppPreferences.getInstance().getFirstName());
    }
}
