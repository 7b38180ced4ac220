package com.example.carson_ho.webview_demo.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.example.carson_ho.webview_demo.Yssm;
import com.example.carson_ho.webview_demo.admonitor.Admonitor;
import com.example.carson_ho.webview_demo.admonitor.StartListener;

/**
 * The launcher. Until the privacy policy is accepted it opens Yssm; after that it is the game
 * entry and reports the start through Admonitor.
 */
public class SplashActivity extends Activity {
    private String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Written by Yssm on confirm
        if (!getSharedPreferences("person", MODE_PRIVATE).getBoolean("yssm", false)) {
            // The callback is a static field on Yssm, so it is set before Yssm starts and is there
            // when the user answers.
            Yssm.authCallback = new Yssm.authCallback() {
                @Override
                public void callback(boolean isAgreeAuth) {
                    logMsg("隐私政策同意：" + isAgreeAuth);
                }
            };
            startActivity(new Intent(this, Yssm.class));
            // Finished so that the launcher does not stay under the policy; PolicyTest expects it
            // to be finishing.
            finish();
            return;
        }

        // This runs on every launch after acceptance, so every start is reported again.
        Admonitor.getInstance().enterGameActivity(this, new StartListener() {
            @Override
            public void onStart(int startFlag) {
                logMsg("启动上报结果：" + startFlag);
            }
        });
    }

    private void logMsg(String msg) {
        Log.e(TAG, "---------" + msg);
    }
}
