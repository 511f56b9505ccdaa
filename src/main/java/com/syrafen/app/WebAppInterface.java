/*
 * Defines the object that MainActivity registers under the name NvsMobileApp, whose annotated
 * methods page JavaScript can call. getDeviceInfo combines Build fields with the Config values
 * into a JSON string, so it relies on initConfig having run, which onCreate ensures before the
 * WebView is set up. The other two methods pass through to OneSignal, which setupOneSignal
 * initialises before any page loads.
 */
package com.syrafen.app;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.onesignal.Continue;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class WebAppInterface {
    Context mContext;

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /** Provide device specific informations to the bookmaker frontend */
    @JavascriptInterface
    public String getDeviceInfo() {
        // Build constants are fixed for the device; the Config part reflects whatever initConfig
        // stored, e.g. configUrl already contains the siteId query.
        try {

            JSONObject deviceInfo = new JSONObject ();

            deviceInfo.put("device", android.os.Build.DEVICE);
            deviceInfo.put("id", android.os.Build.ID);
            deviceInfo.put("board", android.os.Build.BOARD);
            deviceInfo.put("display", android.os.Build.DISPLAY);
            deviceInfo.put("fingerprint", android.os.Build.FINGERPRINT);
            deviceInfo.put("manufacturer", android.os.Build.MANUFACTURER);
            deviceInfo.put("model", android.os.Build.MODEL);
            deviceInfo.put("product", android.os.Build.PRODUCT);

            deviceInfo.put("onesignalAppId", Config.OnesignalAppId);
            deviceInfo.put("appServingDomain", Config.AppServingDomain);
            deviceInfo.put("bookmakerDomain", Config.BookmakerDomain);
            deviceInfo.put("brandedAppVersion", Config.BrandedAppVersion);
            deviceInfo.put("bookmakerFrontendDomain", Config.BookmakerFrontendDomain);
            deviceInfo.put("bookmakerId", Config.BookmakerId);
            deviceInfo.put("bookmakerMobileDomain", Config.BookmakerMobileDomain);
            deviceInfo.put("brandName", Config.BrandName);
            deviceInfo.put("configUrl", Config.ConfigUrl);
            deviceInfo.put("currentFrontendVersion", Config.CurrentFrontendVersion);
            deviceInfo.put("syrafenAppVersion", Config.SyrafenAppVersion);
            deviceInfo.put("workingMode", Config.WorkingMode);

            return deviceInfo.toString();
        } catch (Exception ex) {
            // Any exception is returned to the page as a string that begins with "{error:" and
            // carries the message, instead of being thrown into JavaScript.
            return "{error:" + ex.getMessage() + "}";
        }
    }

    /** Request notification permission */
    @JavascriptInterface
    public void requestNotificationPermission() {
        // The prompt is shown asynchronously; the method returns void to JavaScript, so the result
        // in the callback never reaches the page.
        OneSignal.getNotifications().requestPermission(true, Continue.with(r -> {
            if (r.isSuccess()) {
                boolean granted = r.getData();
            }
        }));
    }

    /** Get OneSignalId */
    @JavascriptInterface
    public String getOnesignalId() {
        // The id is handed straight back to the JavaScript caller as a string.
        return OneSignal.getUser().getOnesignalId();
    }
}
