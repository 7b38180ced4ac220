package com.example.carson_ho.webview_demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.guda.aitaon.nearme.gamecenter.R;
import com.yanzhenjie.permission.bridge.BridgeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part for the app under Robolectric. It starts the manifest's
 * launcher activity, launches each activity the app starts, binds AndPermission's BridgeService,
 * answers permission requests as the system, taps what it is told to, runs the main looper and
 * prints the screens' texts, the toasts and the app's log lines.
 * mvn -q test -Dtest=Launch [-Dtap=confirm|refuse] [-Dpermission=deny] [-Doaid=ID]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Every activity launched, in order; the last is the one on screen. */
    static final List<Activity> screens = new ArrayList<>();
    /** How the system answers a permission request. */
    static boolean grant = true;
    /** Where the run is printed; tests leave it null. */
    static PrintStream out;
    /**
     * Counts already printed, so that printNews prints only what is new.
     */
    private static int toasts, logs;

    @Test
    public void start() {
        out = System.out;
        // Any value other than deny grants.
        grant = !"deny".equals(System.getProperty("permission"));
        setOaid(System.getProperty("oaid"));
        launch();
        run(1000);
        String tap = System.getProperty("tap", "");
        if (!tap.isEmpty()) {
            print("tap: " + tap);
            // Refuse ends the process through System.exit, which tap turns into false.
            if (!tap(tap.equals("refuse") ? R.id.refuse : R.id.confirm)) {
                print("the process ended (System.exit)");
                return;
            }
            run(30000);
        }
    }

    /** The device's own OAID, where the OAID SDK stand-in reads it; null leaves the device without one. */
    static void setOaid(String oaid) {
        Settings.Secure.putString(app().getContentResolver(), "oaid", oaid);
    }

    /** Starts the manifest's launcher activity as Android does. */
    static void launch() {
        Application app = app();
        // Robolectric runs no service on its own; a bindService call for BridgeService receives
        // this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BridgeService.class),
                Robolectric.buildService(BridgeService.class).create().get().onBind(null));
        // Each call starts a new launcher activity, as a tap on the icon would.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Runs the main looper for the given time, opening each activity that the app starts. */
    static void run(long millis) {
        // Runs in 50 ms steps, rounded up: run(120) idles 150 ms.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (out != null) {
                printNews();
            }
            Intent started;
            // Drains every started activity, including those started by activities opened in this
            // loop.
            while ((started = shadowOf(app()).getNextStartedActivity()) != null) {
                // A permission request is not opened as a screen; it is answered on the activity
                // that asked.
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    answer(screen());
                } else {
                    open(started);
                }
            }
            try {
                // Gives the HTTP threads real time, since idleFor only advances the looper's
                // clock.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Taps a view of the screen as a user would; false where the tap ended the process. */
    static boolean tap(int id) {
        // Turns System.exit into a SecurityException so the test JVM survives; every other check
        // passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            // An id that is not on the screen gives a NullPointerException here.
            screen().findViewById(id).performClick();
            return true;
        } catch (SecurityException e) {
            return false;
        } finally {
            // Removed in every case, so the exit check covers only the tap.
            System.setSecurityManager(null);
        }
    }

    /** The activity on screen: the last one launched. */
    static Activity screen() {
        // Throws when nothing has been launched.
        return screens.get(screens.size() - 1);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void open(Intent intent) {
        Activity activity;
        try {
            // setup() runs create, start, postCreate, resume and visible, as the activity coming
            // on screen would.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // Finished activities stay in the list, because tests read it by index.
        screens.add(activity);
        print("screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    /** Answers a permission request (the system's dialog) as the system: grant, or deny. */
    private static void answer(Activity bridge) {
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        String[] permissions = request.requestedPermissions;
        // Entries default to 0, which is PERMISSION_GRANTED, so a grant needs only the shadow's
        // permission set.
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            if (grant) {
                shadowOf(app()).grantPermissions(permissions[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
                // A rationale of true tells the app that the user refused but may be asked again.
                shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
            }
        }
        print("system: " + (grant ? "granted " : "denied ") + String.join(", ", permissions));
        // Delivered straight to the activity that asked, as the system would after its dialog.
        bridge.onRequestPermissionsResult(request.requestCode, permissions, results);
    }

    /** Prints the toasts and the app's log lines that came since the last call. */
    private static void printNews() {
        // Only the latest toast is printed, so two toasts within one step show as one.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs().subList(logs, ShadowLog.getLogs().size())) {
            if (item.tag.equals("Admonitor") || item.tag.equals("SplashActivity")) {
                print("log " + item.tag + ": " + item.msg);
            }
        }
        logs = ShadowLog.getLogs().size();
    }

    private static void printTexts(View view) {
        // Hidden text is skipped. A hidden group is still walked, but its texts fail isShown.
        if (view instanceof TextView && view.isShown()) {
            print("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
