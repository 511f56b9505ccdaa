package com.syrafen.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboWebSettings;

import onesignal.OneSignalService;

/** Launches MainActivity in Robolectric as a device would, with the OneSignal SDK served by the stand-in service. */
final class Launcher {
    static final String HOST_USER_AGENT = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0 Mobile Safari/537.36";
    static final OneSignalService SERVICE = startService();

    private Launcher() {}

    private static OneSignalService startService() {
        try {
            OneSignalService service = new OneSignalService();
            service.serveOneSignalHost();
            return service;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MainActivity launch() {
        // Set before setup() creates the activity; MainActivityTest expects the app's branding
        // right ahead of the " Chrome/" part of this agent.
        RoboWebSettings.setDefaultUserAgentOverride(HOST_USER_AGENT);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The bridge that the activity registered on its WebView for the site. */
    static WebAppInterface bridge(MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // Gives null if the activity registered no interface under this name.
        return (WebAppInterface) shadowOf(webView).getJavascriptInterface("NvsMobileApp");
    }
}
