/*
 * Reports an app start and a daily ad-view milestone to a per-store reporting endpoint, keyed by a
 * device identifier. enterGameActivity is the entry point: it picks the channel from the package
 * name, asks for READ_PHONE_STATE only the first time (tracked in the "permiss" preferences), then
 * grantEnd runs getOaid, which fills deviceType and deviceId and triggers reportStart. reportStart
 * and reportKeyaction build a query with getParam, send it through LabelUtil, and retry by posting
 * messages 1 and 2 to startHandler after a delay. showAdSuccess counts ad views per calendar day
 * and sends message 2 when the count reaches the remote "gjxwsj" value. All state sits on the one
 * shared instance, so enterGameActivity must run before the other public calls.
 */
package com.example.carson_ho.webview_demo.admonitor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.example.carson_ho.webview_demo.MainApplication;
import com.example.carson_ho.webview_demo.admonitor.ad.InitCallback;
import com.example.carson_ho.webview_demo.admonitor.ad.OaidHelper;
import com.example.carson_ho.webview_demo.utils.LabelUtil;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Admonitor {
    /**
     * Lazily created by getInstance; every field below is shared state on this single object.
     */
    private static Admonitor instance;

    /**
     * Created in enterGameActivity; showAdSuccess and the retry paths dereference it, so they need
     * enterGameActivity to have run first.
     */
    private Handler startHandler;

    private final String httpUrlOppo = "https://report-oppo.example/";
    private final String httpUrlVivo = "https://report-vivo.example/";

    // 包版本
    private final String mversion = "102";
    /**
     * Sent as the srcId parameter, which only the vivo query template contains.
     */
    private final String srcId = "YOUR_SRC_ID";

    private String TAG = "Admonitor";

    /**
     * Set by the permission outcome but not read by the reporting path; getOaid checks the
     * permission again on its own.
     */
    private boolean isgrant = false;

    // 监听启动上报结果
    private StartListener mStartListener;

    //保存Activity对象
    private Activity mActivity;
    /**
     * Called by getOaid after it has started the start report, so initEnd may run before the
     * report finishes.
     */
    private InitCallback mInitCallback;

    // 渠道
    private String channel = "";
    // 应用包名
    private String packageName = "";

    // 上报失败重试
    private int startTryCount = 3;
    /**
     * Each counter allows 3 retries after the first request, so up to 4 requests in all; the
     * keyaction budget is shared by every keyaction attempt on this instance.
     */
    private int keyactionTryCount = 3;
    /**
     * Delay in milliseconds before a retry message is handled.
     */
    private int startTryTimeout = 3000;

    // 设备信息
    String deviceId = "";
    /**
     * Either "oaid" (Android 10 and up) or "imei"; getParam uses it to choose which query slot
     * gets the identifier.
     */
    String deviceType = "";
    /**
     * Stays "" until reportStart has matched a channel; reportKeyaction refuses to send while it
     * is empty.
     */
    String httpUrl = "";

    //构造方法
    private Admonitor() {

    }

    //返回单例
    public static Admonitor getInstance() {
        if (instance == null) {
            instance = new Admonitor();
        }
        return instance;
    }

    /**
     * Stores the callback before getOaid runs, because getOaid ends by calling it.
     */
    private void initAdMonitor(Application application, InitCallback initCallback) {
        logMsg("start init");

        mInitCallback = initCallback;

        getOaid(application);
    }

    /**
     * Must run on a thread with a Looper, since the no-argument Handler binds to the calling
     * thread's Looper.
     */
    public void enterGameActivity(final Activity gameActivity, StartListener startListener) {
        mStartListener = startListener;

        packageName = gameActivity.getPackageName();
        // Message 1 retries the start report and message 2 runs the keyaction report; both the
        // retry paths and showAdSuccess post here.
        startHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                if (msg.what == 1) {
                    reportStart();
                } else if (msg.what == 2) {
                    reportKeyaction();
                }
            }
        };

        // A package name containing "nearme.gamecenter" maps to oppo and one ending in ".vivo"
        // maps to vivo; any other name leaves channel "", and reportStart then ends with -1.
        if (packageName.indexOf("nearme.gamecenter") != -1){
            channel = "oppo";
        } else if (packageName.endsWith(".vivo")){
            channel = "vivo";
        }

        // The flag is written before the request is shown, so a user who leaves mid-dialog is not
        // asked again; later launches only check the current grant.
        boolean isRequested = gameActivity.getSharedPreferences("permiss", Context.MODE_PRIVATE)
                .getBoolean("isRequest", false);

        mActivity = gameActivity;

        if (!isRequested) {
            gameActivity.getSharedPreferences("permiss", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("isRequest", true)
                    .commit();


            // 尚未申请过则申请权限;否则检查当前权限
            AndPermission.with(gameActivity)
                    .runtime()
                    .permission(Manifest.permission.READ_PHONE_STATE)
                    .rationale(new Rationale<List<String>>() {
                        @Override
                        public void showRationale(Context context, List<String> data, RequestExecutor executor) {
                            // Shows a hint and resumes the request right away instead of waiting
                            // for a choice.
                            Toast.makeText(gameActivity, "为保证游戏正常运行请授权", Toast.LENGTH_SHORT).show();
                            executor.execute();
                        }
                    })
                    .onGranted(new Action<List<String>>() {
                        @Override
                        public void onAction(List<String> permissions) {
                            logMsg("用户授权");
                            isgrant = true;
                            grantEnd();
                        }
                    })
                    .onDenied(new Action<List<String>>() {
                        // Denial still continues to grantEnd, so reporting goes ahead with
                        // whatever identifier getOaid can read without the permission.
                        @Override
                        public void onAction(@NonNull List<String> permissions) {
                            isgrant = false;
                            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
                            if (AndPermission.hasAlwaysDeniedPermission(mActivity, permissions)) {
                                Toast.makeText(mActivity, "请在设置页面授予权限", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(mActivity, "请授予权限", Toast.LENGTH_SHORT).show();
                            }

                            grantEnd();
                        }
                    }).start();
        } else {

            // Below Android 6 runtime permissions do not exist, so the permission is treated as
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int phoneStatePermission = gameActivity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                if (phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                    isgrant = true;
                    grantEnd();
                } else {
                    isgrant = false;
                    grantEnd();
                }
            } else {
                isgrant = true;
                grantEnd();
            }
        }
    }

    // 权限配置
    private static final int REQUEST_CODE_SETTING = 1024;

    /**
     * Opens this app's permission settings page, tagging the request with REQUEST_CODE_SETTING.
     */
    private void setPermission() {
        AndPermission.with(mActivity).runtime().setting().start(REQUEST_CODE_SETTING);
    }

    private void grantEnd() {
        // Goes through getInstance, which returns this same object, so the callback replaces
        // mInitCallback on it.
        getInstance().initAdMonitor(MainApplication.application, new InitCallback() {
            @Override
            public void initEnd() {
                logMsg("run");
            }
        });
    }

    //获取OAID
    private void getOaid(Context context) {
        //...获取参数Oaid
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and up the identifier arrives asynchronously through OaidHelper, and
            // reportStart runs inside that callback; the code after this if/else runs without
            // waiting for it, so deviceId may still be "" when it is logged there.
            deviceType = "oaid";
            //Android10及以上请求Oaid
            try {
                int result = new OaidHelper(new OaidHelper.AppIdsUpdater() {
                    @Override
                    public void OnIdsAvalid(@NonNull String oaid) {
                        if (!TextUtils.isEmpty(oaid)) {
                            logMsg("OaidHelper" + "load oaid return value: " + oaid);
                        } else {
                            logMsg("OaidHelper" + "getOaid Failed");
                        }
                        deviceId = oaid;

                        logMsg("deviceId type:" + deviceType + "...deviceId value:" + deviceId);

                        // 上报
                        reportStart();
                    }
                }).CallFromReflect(context);
                // The returned code is only logged; a failed lookup is seen through an empty oaid
                // in the callback or through the exception below.
                logMsg("OaidHelper" + "getOaid result:" + result);
            } catch (Exception e) {
                // On an exception reportStart still runs, and with deviceId still "" it ends early
                // with -1.
                logMsg("OaidHelper" + "getOaid exception");
                e.printStackTrace();

                // 上报
                reportStart();
            } finally {
                logMsg("OaidHelper" + "getOaid finally");

            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            deviceType = "imei";
            // On Android 6 to 9 the IMEI is read only when the permission is held; otherwise
            // deviceId stays "" and reportStart reports -1.
            int phoneStatePermission = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (phoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceId = tm.getDeviceId();
            } else {
                logMsg("OaidHelper" + "没有imei权限 ");
                deviceId = "";
            }

            // 上报
            reportStart();
        } else {
            // Below Android 6 the permission is granted at install, so the IMEI is read directly.
            deviceType = "imei";
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();

            // 上报
            reportStart();
        }

        String dMd5 = "";
        // The hash is computed here only for the log; getParam hashes the identifier again when it
        // builds the query.
        if (deviceType.equals("imei") && !TextUtils.isEmpty(deviceId)){
            dMd5 = md5(deviceId);
        }

        logMsg("deviceId type:" + deviceType + "...deviceId value:" + deviceId + "...deviceIdMD5 value:" + dMd5);

        // Runs after reportStart has been started on every branch, not after the report completes.
        mInitCallback.initEnd();
    }

    private void logMsg(String msg) {
        Log.e(TAG, "---------" + msg);
    }

    /**
     * Example: oppo channel with an IMEI gives "imei=<md5 of
     * IMEI>&OAID=&oapn=<package>&event=start&mversion=102"; an OAID goes raw for oppo and hashed
     * for vivo.
     */
    private String getParam(String event) {
        // With a channel other than oppo or vivo the template stays "" and the result is ""; both
        // reporting methods check the channel or httpUrl before calling this.
        String p = "";
        if (channel.equals("oppo")) {
            p = "imei=_imei_&OAID=_oaid_&oapn=_apn_&event=_event_&mversion=_mversion_";
        } else if (channel.equals("vivo")) {
            p = "imei=_imei_&OAID=_oaid_&vapn=_apn_&event=_event_&mversion=_mversion_&srcId=_srcId_";
        }

       if (deviceType.equals("imei")){
           p = p.replace("_imei_", md5(deviceId)).replace("_oaid_", "");
       } else {
           if (channel.equals("oppo")){
               p = p.replace("_imei_", "").replace("_oaid_", deviceId);
           } else {
               p = p.replace("_imei_", "").replace("_oaid_", md5(deviceId));
           }
       }
        // The template for each channel holds only some of these placeholders, and a replace of a
        // missing one leaves the string unchanged.
        return p.replace("_event_", event).replace("_mversion_", mversion).replace("_apn_", packageName).replace("_srcId_", srcId);

    }

    /**
     * Checks run in order: channel, then identifier, then the remote "shangbao" switch; the first
     * that fails ends with -1 and sends no request.
     */
    private void reportStart() {

        if (channel.equals("oppo")) {
            httpUrl = httpUrlOppo;
        } else if (channel.equals("vivo")) {
            httpUrl = httpUrlVivo;
        } else {
            logMsg("上报start 失败 渠道不明");
            reportStatEnd(-1);
            return;
        }

        if (TextUtils.isEmpty(deviceType) || TextUtils.isEmpty(deviceId)) {
            logMsg("上报start 失败  deviceId为空");
            reportStatEnd(-1);
            return;
        }

        if (!LabelUtil.getInstance().labelValue(mActivity, "shangbao")) {
            logMsg("上报start 失败  shangbao关");
            reportStatEnd(-1);
            return;
        }

        String param = getParam("start");

        final String startUrl = this.httpUrl + "?" + param;

        logMsg("上报startUrl:" + startUrl);

        // Only the bodies "1" and "0" end the report with that value; any other body or a
        // transport failure spends one retry from startTryCount.
        LabelUtil.getInstance().get(startUrl, new HashMap<String, String>(), new LabelUtil.ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                logMsg("上报start结果：" + s);
                if (s.equals("1")) {

                    reportStatEnd(1);

                } else if (s.equals("0")) {
                    reportStatEnd(0);

                } else {
                    // 否则重试
                    if (startTryCount > 0) {
                        // Example: the count goes 3, 2, 1, 0 over three retries, so the fourth bad
                        // response finds 0 and ends with -1.
                        startTryCount--;

                        // Posted through the UI thread, and message 1 makes the handler call
                        // reportStart again after startTryTimeout.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startHandler.sendEmptyMessageDelayed(1, startTryTimeout);
                            }
                        });
                    } else {
                        reportStatEnd(-1);
                    }
                }
            }

            @Override
            public void onFailure(String s) {
                if (startTryCount > 0) {
                    logMsg("上报start失败 重试：" + s);
                    startTryCount--;
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startHandler.sendEmptyMessageDelayed(1, startTryTimeout);
                        }
                    });
                } else {
                    logMsg("上报start失败：" + s);
                    reportStatEnd(-1);
                }
            }
        });
    }

    /**
     * Runs the listener on the UI thread; -1 is changed to 1, so the listener gets 1 both on a "1"
     * response and on any failure, and 0 only when the server answered "0".
     */
    private void reportStatEnd(final int startFlag) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int sFlag = startFlag;
                if (mStartListener != null) {
                    if (sFlag == -1){
                        sFlag = 1;
                    }
                    mStartListener.onStart(sFlag);
                }
            }
        });
    }

    /**
     * The "yyyy-MM-dd" value is appended to preference keys, so the ad counter and the keyaction
     * flag start over each calendar day.
     */
    public static String getCurDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        Date date = new Date(System.currentTimeMillis());
        return df.format(date);
    }

    /**
     * Needs enterGameActivity first, since it uses mActivity and startHandler.
     */
    public void showAdSuccess() {
        if (!LabelUtil.getInstance().labelValue(mActivity, "shangbao")) {
            logMsg("上报  showAdSuccess 失败  shangbao关");
            return;
        }
        logMsg("看广告一次");

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("admonitor", Context.MODE_PRIVATE);
        // The key includes today's date, so the count read starts at 0 on a new day.
        int count = sharedPreferences.getInt("adShowCount" + getCurDate(), 0);

        // 广告看几次上报keyaction
        int gjxwsj = LabelUtil.getInstance().labelValue(mActivity, "gjxwsj", -1);
        // A missing "gjxwsj" value reads as -1; then nothing is counted or stored.
        if (gjxwsj != -1) {
            count = count + 1;
            sharedPreferences.edit().putInt("adShowCount" + getCurDate(), count).commit();

            logMsg("上报  count: " + count + "   gjxwsj   :" + gjxwsj);

            // 触发次数
            if (count == gjxwsj) {
                // Example: with gjxwsj set to 3, views one and two are only counted, view three
                // sends message 2, and later views log that the report was already sent.
                startHandler.sendEmptyMessage(2);
            } else if (count > gjxwsj) {
                logMsg("上报  showAdSuccess 失败  已经上报过了");
            }

        } else {
            logMsg("上报  showAdSuccess 失败  gjxwsj没配置次数");
        }
    }

    /**
     * Runs on the handler thread, either from showAdSuccess or from its own retries.
     */
    private void reportKeyaction() {
        if (!LabelUtil.getInstance().labelValue(mActivity, "shangbao")) {
            logMsg("上报keyaction 失败  shangbao关");
            return;
        }

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences("admonitor", Context.MODE_PRIVATE);
        // A flag set for today stops a second report on the same date, even after the counter
        // matched again.
        boolean keyaction = sharedPreferences.getBoolean("keyaction" + getCurDate(), false);
        if (keyaction) {
            logMsg("上报keyaction 失败  已经上报过了");
            return;
        }

        // httpUrl is set by an earlier reportStart that got past the channel check. Before that, or
        // with an unknown channel, it is "" and there is nowhere to send the report.
        if (TextUtils.isEmpty(httpUrl)) {
            logMsg("上报keyaction 失败  httpUrl为空");
            return;
        }

        String param = getParam("keyaction");

        final String keyactionUrl = this.httpUrl + "?" + param;

        logMsg("上报keyaction Url:" + keyactionUrl);

        LabelUtil.getInstance().get(keyactionUrl, new HashMap<String, String>(), new LabelUtil.ResponseCallback() {
            @Override
            public void onSuccess(String s) {
                logMsg("上报keyaction 结果：" + s);
                // Both "1" and "0" mark today as reported, so neither answer is retried.
                if (s.equals("1")) {
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("admonitor", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("keyaction" + getCurDate(), true).apply();

                } else if (s.equals("0")) {
                    SharedPreferences sharedPreferences = mActivity.getSharedPreferences("admonitor", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putBoolean("keyaction" + getCurDate(), true).apply();

                } else {
                    // 否则重试
                    if (keyactionTryCount > 0) {
                        // Retries are posted as message 2, which calls this method again; it
                        // rechecks the switch and today's flag before sending.
                        keyactionTryCount--;

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startHandler.sendEmptyMessageDelayed(2, startTryTimeout);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(String s) {
                // When the retries are used up the failure is only logged and today's flag stays
                // unset.
                if (keyactionTryCount > 0) {
                    logMsg("上报keyaction 失败  重试：" + s);
                    keyactionTryCount--;

                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startHandler.sendEmptyMessageDelayed(2, startTryTimeout);
                        }
                    });
                } else {
                    logMsg("上报keyaction 失败：" + s);
                }
            }
        });
    }

    /**
     * Returns "" until getOaid has run.
     */
    protected String getDType() {
        return deviceType;
    }

    /**
     * MD5加密
     */
    private String md5(String text) {
        // Null or empty input is returned unchanged instead of hashed.
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            //声明加密算法
            MessageDigest digest = MessageDigest.getInstance("MD5");
            //加密
            digest.update(text.getBytes());
            // MD5 always yields 16 bytes, so the result is 32 hex characters.
            byte[] result = digest.digest();
            //将加密后的字节数组转换为String
            StringBuffer sb = new StringBuffer();
            //自己做遍历
            for (int i = 0; i < result.length; i++) {
                // The mask turns a signed byte into 0 to 255, so -1 becomes "ff" rather than a
                // negative value.
                String hexstr = Integer.toHexString(result[i] & 0xff); // 只保留低八位
                // Pads single digits, so a byte of 10 gives "0a" and each byte takes exactly two
                // characters.
                while (hexstr.length() < 2) {
                    //补0
                    hexstr = "0" + hexstr;
                }
                sb.append(hexstr);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    /**
     * Resumes the permission request immediately without showing any explanation.
     */
    final class RuntimeRationale implements Rationale<List<String>> {
        @Override
        public void showRationale(Context context, List<String> permissions, final RequestExecutor executor) {
            executor.execute();
        }
    }

    /**
     * Holds the raw OAID or IMEI, or "" if none was read; getParam hashes it where the channel
     * requires.
     */
    protected String getDId() {
        return deviceId;
    }
}
