/*
 * Walks a first start end to end. The launcher hands off to the policy screen and finishes, and
 * ticking the box and agreeing opens the main screen. That screen then shows the app title in its
 * toolbar and posts notification 1.
 */
package com.dalralin.camerablockerantispyware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: launcher, policy hand-over, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void freshInstallAcceptsPolicyThenShowsMainScreen() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity hands over the launch intent, and each next activity is built
        // from it, so every step runs with the intent the previous screen sent.
        Intent toPolicy = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PolicyActivity.class.getName(), toPolicy.getComponent().getClassName());
        // The launcher closes itself, so back from the policy screen does not return to it.
        assertTrue(launcher.isFinishing());

        PolicyActivity policy = Robolectric.buildActivity(PolicyActivity.class, toPolicy).setup().get();
        ((CheckBox) policy.findViewById(R.id.cbPrivacyPolicy)).setChecked(true);
        // Agree counts only once the box is ticked; an unticked agree starts nothing.
        policy.findViewById(R.id.btnAgree).performClick();
        Intent toMain = shadowOf(policy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.title_actbar), toolbar.getTitle());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(1));
    }
}
