/*
 * Drives the whole app through Launch: a fresh Admonitor, a launch, the policy confirm, then a
 * wait for the start flag in SplashActivity's log. Each test starts a local AdServer with a fixed
 * answer, or none. It then compares the queries the server received with START, and checks the
 * flags that were logged. Reports run on background threads over real sockets, so checks come only
 * after await has run the main looper until its condition holds.
 */
package com.example.carson_ho.webview_demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.example.carson_ho.webview_demo.admonitor.Admonitor;
import com.guda.aitaon.nearme.gamecenter.R;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import adserver.AdServer;

/** The start report and the keyaction report, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdmonitorTest {
    /**
     * The exact start-report query for OAID oaid-5f3a with an empty imei; the keyaction report
     * differs only in the event value.
     */
    private static final String START =
            "imei=&OAID=oaid-5f3a&oapn=com.guda.aitaon.nearme.gamecenter&event=start&mversion=102";
    private AdServer server;

    @Before
    public void newProcess() throws Exception {
        // Clears Admonitor's singleton by reflection so each test begins as a new process would;
        // the field name must match.
        Field instance = Admonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Launch keeps screens and grant in static fields, which would otherwise carry over from
        // the previous test.
        Launch.screens.clear();
        Launch.grant = true;
    }

    @After
    public void stopServer() {
        // server stays null when a test gave no answer; stopping it frees port 443 for the next
        // test.
        if (server != null) {
            server.stop();
        }
    }

    /** Launches, accepts the policy and runs until the start report is over; no answer, no server. */
    private void enterGame(String answer, String oaid) throws Exception {
        // A null answer leaves port 443 closed, so every request fails to connect.
        if (answer != null) {
            server = new AdServer(answer);
        }
        Launch.setOaid(oaid);
        Launch.launch();
        // Half a second lets the launcher reach the policy screen before confirm is tapped.
        Launch.run(500);
        Launch.tap(R.id.confirm);
        // The logged flag is what ends the start report, retries included.
        await(() -> startFlags().size() == 1);
    }

    /** Runs the app until the condition holds; the reports travel over real sockets. */
    private void await(BooleanSupplier condition) {
        // At most 600 steps of 100 ms, about a minute of looper time; on timeout it just returns
        // and the following asserts fail.
        for (int step = 0; step < 600 && !condition.getAsBoolean(); step++) {
            Launch.run(100);
        }
    }

    private List<String> startFlags() {
        // Each flag is the digits left in the log line, e.g. "---------启动上报结果：1" gives "1".
        return ShadowLog.getLogsForTag("SplashActivity").stream()
                .filter(item -> item.msg.contains("启动上报结果")).map(item -> item.msg.replaceAll("\\D", ""))
                .collect(Collectors.toList());
    }

    private long bridges() {
        // BridgeActivity is the screen AndPermission opens to ask for a permission, so this counts
        // the requests.
        return Launch.screens.stream().filter(screen -> screen instanceof BridgeActivity).count();
    }

    @Test
    public void startIsReportedAndThePermissionAskedOnce() throws Exception {
        enterGame("0", "oaid-5f3a");
        assertEquals(Arrays.asList(START), server.queries);
        assertEquals(Arrays.asList("0"), startFlags());
        assertEquals(1, bridges());

        // A second launch reports start again without opening another bridge.
        Launch.launch();
        await(() -> startFlags().size() == 2);
        assertEquals(Arrays.asList(START, START), server.queries);
        assertEquals(1, bridges());
    }

    @Test
    public void otherAnswersAreRetriedThreeTimesThenGiveOne() throws Exception {
        enterGame("ok", "oaid-5f3a");
        // Answer "ok" counts as a failure: the first request plus three retries gives four queries
        // and flag 1.
        assertEquals(Arrays.asList(START, START, START, START), server.queries);
        assertEquals(Arrays.asList("1"), startFlags());
    }

    @Test
    public void failedRequestsAreRetriedThreeTimesThenGiveOne() throws Exception {
        enterGame(null, "oaid-5f3a");
        // With no server no query arrives, so the three retries are counted from Admonitor's log.
        assertEquals(3, ShadowLog.getLogsForTag("Admonitor").stream()
                .filter(item -> item.msg.contains("上报start失败 重试")).count());
        assertEquals(Arrays.asList("1"), startFlags());
    }

    @Test
    public void deniedPermissionAndNoOaidSendNothingAndGiveOne() throws Exception {
        // Denied permission and no OAID: a toast asks for the permission, nothing is sent, and the
        // flag is still 1.
        Launch.grant = false;
        enterGame("0", null);
        assertEquals("请授予权限", ShadowToast.getTextOfLatestToast());
        assertTrue(server.queries.isEmpty());
        assertEquals(Arrays.asList("1"), startFlags());
    }

    @Test
    public void theGjxwsjthAdViewOfTheDaySendsOneKeyaction() throws Exception {
        enterGame("1", "oaid-5f3a");
        String key = "keyaction" + Admonitor.getCurDate();
        SharedPreferences admonitor = Launch.app().getSharedPreferences("admonitor", 0);
        // Four ad views, 2 s apart: views 1 and 2 leave only the start query, the third sends
        // keyaction, and the date-keyed flag then holds the fourth back.
        for (int view = 1; view <= 4; view++) {
            Admonitor.getInstance().showAdSuccess();
            Launch.run(2000);
            if (view == 3) {
                // The third view's report travels over the network, so its stored flag is awaited.
                await(() -> admonitor.getBoolean(key, false));
            }
            assertEquals(view >= 3 ? 2 : 1, server.queries.size());
            assertEquals(view >= 3, admonitor.getBoolean(key, false));
        }
        // The second query is the keyaction report, carrying the same fields as start.
        assertEquals(START.replace("start", "keyaction"), server.queries.get(1));
    }
}
