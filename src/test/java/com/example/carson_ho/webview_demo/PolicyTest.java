/*
 * Checks the first-launch flow through Launch. SplashActivity finds no acceptance stored in the
 * "person" preferences, so it finishes and opens Yssm. Confirming stores yssm=true and leads to a
 * SplashActivity that stays open. Refusing ends the process, which tap detects as a blocked
 * System.exit.
 */
package com.example.carson_ho.webview_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.example.carson_ho.webview_demo.utils.Constants;
import com.example.carson_ho.webview_demo.utils.SplashActivity;
import com.guda.aitaon.nearme.gamecenter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The privacy policy on first launch, accepted or refused. */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    @Before
    public void launch() {
        // Launch.screens is static and must be cleared so screen indexes start at 0 in each test.
        Launch.screens.clear();
        Launch.launch();
        Launch.run(500);
    }

    private SharedPreferences person() {
        return Launch.app().getSharedPreferences("person", 0);
    }

    @Test
    public void firstLaunchShowsThePolicy() {
        assertTrue(Launch.screen() instanceof Yssm);
        // Screen 0 is the launcher SplashActivity, which finishes after handing over to Yssm.
        assertTrue(Launch.screens.get(0).isFinishing());
        String text = ((TextView) Launch.screen().findViewById(R.id.textView3)).getText().toString();
        assertTrue(text.contains("本公司（" + Constants.Company + "）"));
        assertTrue(text.contains("发送至：" + Constants.Email));
        assertTrue(text.contains("更新日期：" + Constants.Date));
    }

    @Test
    public void confirmStoresAcceptanceAndLaterLaunchesSkipThePolicy() {
        Activity policy = Launch.screen();
        assertTrue(Launch.tap(R.id.confirm));
        assertTrue(person().getBoolean("yssm", false));
        // The authCallback that SplashActivity set before opening Yssm writes the first log line.
        assertEquals("---------隐私政策同意：true", ShadowLog.getLogsForTag("SplashActivity").get(0).msg);
        assertTrue(policy.isFinishing());
        Launch.run(500);
        // Screens are 0 the first splash, 1 Yssm, 2 the splash opened after confirm, which stays
        // open.
        assertTrue(Launch.screens.get(2) instanceof SplashActivity);
        assertFalse(Launch.screens.get(2).isFinishing());

        int opened = Launch.screens.size();
        Launch.launch();
        Launch.run(500);
        assertTrue(Launch.screen() instanceof SplashActivity);
        // A later launch adds only the SplashActivity, with no Yssm after it.
        assertEquals(opened + 1, Launch.screens.size());
    }

    @Test
    public void refuseEndsTheProcessAndStoresNothing() {
        Activity policy = Launch.screen();
        // false means the click called System.exit, which tap's security manager turned into an
        // exception.
        assertFalse(Launch.tap(R.id.refuse));
        assertTrue(policy.isFinishing());
        assertFalse(person().contains("yssm"));
    }
}
