/*
 * Robolectric tests that drive MainActivity by calling the callbacks of the WebViewClient and
 * WebChromeClient it installs on its WebView, then checking what the WebView loaded, which views
 * show, the action bar state and any started intents. A fresh activity is launched through
 * Launcher before each test, so the captured client, shadow and action bar all belong to that
 * activity. The shadow's last loaded URL is the main check: it stays at the launch URL whenever a
 * callback must not navigate.
 */
package com.syrafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of the error page; the tests append the WebViewClient error code, so a host lookup
     * failure expects this prefix followed by ERROR_HOST_LOOKUP.
     */
    private static final String ERROR_PAGE = "file:///android_asset/app-error.html?errorCode=";
    /**
     * Views expected visible while a page loads and gone once it has finished.
     */
    private static final int[] LOADING_SCENE = {R.id.loadingLayout, R.id.splash_view, R.id.progressBar};

    private MainActivity activity;
    private ActionBar actionBar;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = Launcher.launch();
        actionBar = activity.getSupportActionBar();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
        // Read after setup, so this is the client the activity installed during creation; calling
        // it directly stands in for the WebView firing events.
        client = shadowWebView.getWebViewClient();
    }

    /**
     * Only the URL and main-frame flag vary; the rest is fixed as a user-initiated GET with no
     * headers, so the client's choice can depend only on those two.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The description is fixed, so tests tell failures apart by code alone.
     */
    private static WebResourceError error(int code) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net::ERR_FAILED"; }
        };
    }

    /**
     * A main-frame request for a path on the mobile site; the tests expect true and the URL then
     * appears as last loaded, so the client takes the load over and loads it itself.
     */
    private boolean navigate(String path) {
        return client.shouldOverrideUrlLoading(webView, request(Config.MobileUrl + path, true));
    }

    /**
     * The home-as-up bit is what shows the toolbar's back arrow.
     */
    private boolean showsUp() {
        return (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchLoadsTheMobileSiteBehindTheLoadingScene() {
        // The expected launch URL is the mobile subdomain prefix joined to the bookmaker domain,
        // with the trailing slash added in the assertion.
        String mobileUrl = "https://" + activity.getString(R.string.bookmakerMobileDomain) + activity.getString(R.string.BookmakerDomain);
        assertEquals(mobileUrl + "/", shadowWebView.getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(R.id.loadingLayout));
        assertFalse(actionBar.isShowing());
        assertTrue(shadowWebView.getJavascriptInterface("NvsMobileApp") instanceof WebAppInterface);
        // Front-end version, app version, then brand and branded version; the assertion requires
        // this to be followed directly by " Chrome/", so it must sit just before the Chrome token
        // of the host agent that Launcher sets.
        String branding = "NvsDroidFe/" + activity.getString(R.string.CurrentFrontendVersion)
                + " NvsDroid/" + activity.getString(R.string.SyrafenAppVersion)
                + " " + activity.getString(R.string.BrandName) + "/" + activity.getString(R.string.BrandedAppVersion);
        assertTrue(webView.getSettings().getUserAgentString().contains(branding + " Chrome/"));
    }

    @Test
    public void mainFrameErrorLoadsTheErrorPageAndSubFrameErrorNothing() {
        // A failing sub-frame resource such as a script must leave the page alone, so the last
        // loaded URL is still the launch URL.
        client.onReceivedError(webView, request(Config.MobileUrl + "/ads.js", false), error(WebViewClient.ERROR_CONNECT));
        assertEquals(Config.MobileUrl + "/", shadowWebView.getLastLoadedUrl());

        client.onReceivedError(webView, request(Config.MobileUrl + "/", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(ERROR_PAGE + WebViewClient.ERROR_HOST_LOOKUP, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void olderErrorCallbackLoadsTheErrorPageOnlyForTheCurrentUrl() {
        // The older callback carries no frame flag, so only the failing URL decides: the script
        // URL differs from the shown page and loads nothing, while the site root matches it and
        // loads the error page.
        client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "net::ERR_FAILED", Config.MobileUrl + "/ads.js");
        assertEquals(Config.MobileUrl + "/", shadowWebView.getLastLoadedUrl());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_FAILED", Config.MobileUrl + "/");
        assertEquals(ERROR_PAGE + WebViewClient.ERROR_HOST_LOOKUP, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void inAppLinksLoadInTheWebViewAndSetTheToolbarByHost() {
        // Finishes the launch page first, as the WebView would, before navigating.
        client.onPageFinished(webView, Config.MobileUrl + "/");

        // /promotions gets a shown toolbar with up arrow and logo, /support a toolbar without
        // logo, and /sports neither toolbar nor up arrow.
        assertTrue(navigate("/promotions"));
        assertEquals(Config.MobileUrl + "/promotions", shadowWebView.getLastLoadedUrl());
        assertTrue(actionBar.isShowing() && showsUp());
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_logo));

        navigate("/support");
        assertTrue(actionBar.isShowing());
        assertEquals(View.GONE, visibility(R.id.toolbar_logo));

        navigate("/sports");
        assertEquals(Config.MobileUrl + "/sports", shadowWebView.getLastLoadedUrl());
        // Fails if either the bar shows or the up bit is still set, so the sports scene has to
        // clear both.
        assertFalse(actionBar.isShowing() || showsUp());
    }

    @Test
    public void externalLinksOpenOutsideTheApp() {
        String url = "https://www.example.org/help";

        // A host outside the site is claimed by the client and handed to another app as an
        // ACTION_VIEW intent carrying the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(url, true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());

        // Appending ".au/" gives a different host that only starts with the site's URL; it must
        // still open outside, so a prefix match on the URL would not be enough, and the WebView
        // keeps the launch page.
        String otherSite = Config.MobileUrl + ".au/";
        assertTrue(client.shouldOverrideUrlLoading(webView, request(otherSite, true)));
        assertEquals(otherSite, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Config.MobileUrl + "/", shadowWebView.getLastLoadedUrl());

        // checkActivities(true) makes Robolectric throw when no activity resolves a started
        // intent; no handler exists here for the market scheme, so returning true shows the client
        // survives an unresolvable link.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=com.example", true)));
    }

    @Test
    public void recreatedActivityRestoresThePageItShowed() {
        // Built separately because recreate needs a controller; /promotions is pushed into history
        // so the recreated activity's WebView must load it rather than the launch URL.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((WebView) controller.get().findViewById(R.id.webview)).pushEntryToHistory(Config.MobileUrl + "/promotions");

        WebView recreated = controller.recreate().get().findViewById(R.id.webview);
        assertEquals(Config.MobileUrl + "/promotions", shadowOf(recreated).getLastLoadedUrl());
    }

    @Test
    public void loadingSceneShowsProgressUntilThePageFinishes() {
        // The launch page finishes before /promotions starts, showing the loading scene returns
        // for later pages and hides the logo while loading.
        client.onPageFinished(webView, Config.MobileUrl + "/");
        client.onPageStarted(webView, Config.MobileUrl + "/promotions", null);
        for (int id : LOADING_SCENE) {
            assertEquals(View.VISIBLE, visibility(id));
        }
        assertEquals(View.GONE, visibility(R.id.toolbar_logo));

        shadowWebView.getWebChromeClient().onProgressChanged(webView, 42);
        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        // The percentage text puts the sign before the number.
        assertEquals("%42", ((TextView) activity.findViewById(R.id.textView)).getText().toString());

        // Finishing hides the scene again and brings back the logo, since /promotions is a page
        // with one.
        client.onPageFinished(webView, Config.MobileUrl + "/promotions");
        for (int id : LOADING_SCENE) {
            assertEquals(View.GONE, visibility(id));
        }
        assertEquals(View.VISIBLE, visibility(R.id.toolbar_logo));
    }

    @Test
    public void sslErrorCancelsTheConnection() {
        // A one-element array lets the anonymous handler record the call, as it cannot assign a
        // captured local; only cancel is overridden.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };

        // The cast picks the constructor that takes a certificate, here null, for an
        // untrusted-certificate error on the site root.
        client.onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, Config.MobileUrl + "/"));
        assertTrue(cancelled[0]);
    }

    @Test
    public void backKeyGoesBackInTheWebViewThenLeaves() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Two entries make goBack possible once: the first press goes back without finishing, and
        // the second, with one entry left, finishes the activity.
        shadowWebView.pushEntryToHistory(Config.MobileUrl + "/");
        shadowWebView.pushEntryToHistory(Config.MobileUrl + "/promotions");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarUpGoesBackToThePreviousPageScene() {
        // /promotions is in history, then /sports is navigated to, hiding the toolbar, and
        // recorded as the current entry.
        shadowWebView.pushEntryToHistory(Config.MobileUrl + "/promotions");
        navigate("/sports");
        shadowWebView.pushEntryToHistory(Config.MobileUrl + "/sports");
        assertFalse(actionBar.isShowing());

        // Up goes back once and restores the previous page's toolbar; the second press has nowhere
        // to go back to, so the count stays at one and the activity finishes.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(actionBar.isShowing());
        assertFalse(activity.isFinishing());

        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webConsoleMessagesAreLogged() {
        shadowWebView.getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("bet placed", "https://m.example.com/app.js", 12, ConsoleMessage.MessageLevel.LOG));
        // Logged as the message, " -- From line ", the line number, " of " and the source URL.
        assertEquals("bet placed -- From line 12 of https://m.example.com/app.js",
                ShadowLog.getLogsForTag("Nvs.WebView.Debug").get(0).msg);
    }
}
