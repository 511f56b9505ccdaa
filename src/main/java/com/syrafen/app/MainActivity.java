/*
 * Wraps one full-screen WebView around the site at Config.MobileUrl, with a splash-style loading
 * scene and a toolbar that appears only on some pages. onCreate runs the setup steps in a fixed
 * order: initConfig fills Config and the colour and host fields, initViews binds the views,
 * setupToolbar starts the loading scene, setupOneSignal and setupWebView read the Config values.
 * After that it restores the saved history or loads initialUrl. The WebViewClient keeps links on
 * the MobileUrl host inside the view and sends every other link to an outside app. Page start and
 * finish switch the loading scene on and off, and each navigation passes its URL through
 * manageSceneWithUrl, which picks the toolbar state from two host lists in the resources.
 */
package com.syrafen.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.onesignal.OneSignal;

public class MainActivity extends AppCompatActivity {

    /**
     * Tag for lifecycle messages only; WebView callbacks log under their own "Nvs.WebView..."
     * tags.
     */
    private static final String TAG = "Nvs.App";
    private ProgressBar mLoadingProgressBar;
    private RelativeLayout mLoadingLayout;
    private TextView mLoadingTextView;
    private WebView mWebView;
    private Toolbar mToolbar;
    private ImageView mSplashView;
    private ImageView mToolbarLogo;
    /**
     * The splash colour paints the status bar, navigation bar and window background while a page
     * loads; the other two colours replace it once the page has finished.
     */
    private int mSplashBackgroundColor;
    private int mNavigationBackgroundColor;
    private int mSiteHeaderColor;
    /**
     * MobileUrl with a trailing slash, loaded when there is no saved state to restore.
     */
    private String initialUrl;
    /**
     * Entries from the resource arrays, matched as substrings of the full URL with contains, not
     * compared with the host.
     */
    private String[] navbarDeactiveHosts;
    private String[] navbarLogoDeactiveHosts;
    /**
     * Logo state chosen by manageSceneWithUrl and applied by manageLoadingScene when loading ends,
     * so a page that hides the logo keeps it hidden after the splash goes away.
     */
    private int mToolbarLogoVisibility = View.VISIBLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "Started");

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // initConfig must run first because setupOneSignal and setupWebView read Config, and
        // initViews must precede setupToolbar because manageLoadingScene touches the bound views.
        initConfig();
        initViews();
        setupToolbar();
        setupOneSignal();
        setupWebView();

        Log.i(TAG, "App is ready to launch");

        // The bundle is only consulted when it exists; restoreState returns null when it cannot
        // rebuild the history, and in that case the start page is loaded fresh.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            mWebView.loadUrl(initialUrl);
        }

        Log.i(TAG, "App launched");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView's back/forward list so onCreate can restore it after the activity is
        // recreated, for example on rotation.
        mWebView.saveState(outState);
    }

    private void initConfig() {
        navbarDeactiveHosts = getResources().getStringArray(R.array.navbarDeactiveHostnames);
        navbarLogoDeactiveHosts = getResources().getStringArray(R.array.navbarLogoDeactivateHostnames);

        mSiteHeaderColor = getResources().getColor(R.color.site_header_color);
        mSplashBackgroundColor = getResources().getColor(R.color.splash_background);
        mNavigationBackgroundColor = getResources().getColor(R.color.navbar_background);

        Config.SyrafenAppVersion = getString(R.string.SyrafenAppVersion);
        Config.BrandName = getString(R.string.BrandName);
        Config.BrandedAppVersion = getString(R.string.BrandedAppVersion);
        // WorkingMode is fixed here rather than read from a resource.
        Config.WorkingMode = "Online";
        Config.OnesignalAppId = getString(R.string.OneSignalAppId);

        Config.BookmakerId = getString(R.string.BookmakerId);
        Config.BookmakerDomain = getString(R.string.BookmakerDomain);
        Config.AppServingDomain = getString(R.string.appServingDomain);
        Config.BookmakerMobileDomain = getString(R.string.bookmakerMobileDomain);
        Config.CurrentFrontendVersion = getString(R.string.CurrentFrontendVersion);
        Config.ConfigUrl = "https://" + Config.BookmakerDomain + getString(R.string.DefaultConfigUrl) + "?siteId=" + Config.BookmakerId;
        Config.MobileUrl = "https://" + Config.BookmakerMobileDomain + Config.BookmakerDomain;
        // Joined the same way as MobileUrl, with the serving domain placed directly in front of
        // the bookmaker domain.
        Config.BookmakerFrontendDomain = Config.AppServingDomain + Config.BookmakerDomain;

        initialUrl = Config.MobileUrl + "/";
    }

    private void initViews() {
        mLoadingProgressBar = findViewById(R.id.progressBar);
        mLoadingTextView = findViewById(R.id.textView);
        mToolbar = findViewById(R.id.toolbar);
        mSplashView = findViewById(R.id.splash_view);
        mToolbarLogo = findViewById(R.id.toolbar_logo);
        mLoadingLayout = findViewById(R.id.loadingLayout);
        mWebView = findViewById(R.id.webview);
    }

    private void setupToolbar() {
        // The toolbar becomes the action bar but starts hidden; only manageSceneWithUrl shows it,
        // and the back_button drawable replaces the default up arrow.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_button);
            actionBar.hide();
        }
        // The app opens in the loading scene; onPageFinished removes it.
        manageLoadingScene(View.VISIBLE);
    }

    private void setupOneSignal() {
        OneSignal.initWithContext(this, Config.OnesignalAppId);
    }

    private void setupWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setSaveFormData(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        // Third-party cookies are off by default on newer Android versions, so they must be
        // enabled for each WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Inserts the app tokens just before "Chrome/", e.g. "... Chrome/X ..." becomes "...
        // NvsDroidFe/F NvsDroid/A Brand/B Chrome/X ..."; if the agent has no "Chrome/",
        // String.replace leaves it unchanged.
        String currentUA = settings.getUserAgentString();
        settings.setUserAgentString(currentUA.replace("Chrome/",
                "NvsDroidFe/"+Config.CurrentFrontendVersion
                        +" NvsDroid/"+Config.SyrafenAppVersion
                        +" "+Config.BrandName+"/"+Config.BrandedAppVersion
                        +" Chrome/"));

        // Page scripts reach the WebAppInterface methods through the global object NvsMobileApp.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "NvsMobileApp");

        // Set a WebChromeClient to capture console messages
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("Nvs.WebView.Debug", consoleMessage.message() + " -- From line "
                        + consoleMessage.lineNumber() + " of "
                        + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100 and is shown with the sign first, e.g. 45 becomes
                // "%45".
                mLoadingProgressBar.setProgress(newProgress);
                mLoadingTextView.setText("%" + newProgress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Logs the failing host and cancels, so the page behind a certificate problem is
                // never loaded; if parsing throws, the log keeps "unknown".
                String url = error.getUrl();
                int errorType = error.getPrimaryError();

                String domain = "unknown";

                try {
                    domain = Uri.parse(url).getHost();
                } catch (Exception ignored) {}

                Log.w("Nvs.WebView.SSL", "SSL Error: " + errorType + ", Domain: " + domain);

                Log.e("Nvs.WebView.SSL", "Canceling connection due to SSL error: " + errorType);
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed sub-resources are only logged; a main-frame failure swaps the page for
                // the bundled app-error.html, which gets the numeric code as a query parameter.
                Log.d("Nvs.WebView.Error", "Error loading page. Code=" + error.getErrorCode() + ", Desc=" + error.getDescription() + ", Url=" + request.getUrl() + ", Method=" + request.getMethod() + ", ViewingUrl=" + view.getUrl() );

                if (request.isForMainFrame()) {
                    view.loadUrl("file:///android_asset/app-error.html?errorCode=" + error.getErrorCode());
                }
            }

            // The older callback has no isForMainFrame, so it treats a failure as main-frame only
            // when the failing URL equals the URL currently shown.
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d("Nvs.WebView.Error", "Error loading page. Code=" + errorCode + ", Desc=" + description + ", Url=" + failingUrl );

                if (failingUrl.equals(view.getUrl())) {
                    view.loadUrl("file:///android_asset/app-error.html?errorCode=" + errorCode);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                String url = request.getUrl().toString();
                Log.i("Nvs.WebView", "Navigating to " + url);

                if (!url.startsWith(Config.MobileUrl) || !Uri.parse(Config.MobileUrl).getHost().equals(request.getUrl().getHost())) {
                    Log.i("Nvs.WebView", "Opening external url " + url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // When no app can handle the intent, the link is only logged; returning
                        // true in both cases stops the WebView from loading it.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.w("Nvs.WebView", "No app opens " + url);
                    }
                    return true;
                }

                // The toolbar is updated for the target URL before loading, and true is returned
                // because loadUrl already started the navigation.
                manageSceneWithUrl(url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("Nvs.WebView", "Navigation started "+url);
                // Each navigation, including redirects and error pages, brings back the splash
                // scene until onPageFinished.
                manageLoadingScene(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("Nvs.WebView", "Navigation ended " + url);
                manageLoadingScene(View.GONE);
                super.onPageFinished(view, url);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The toolbar is set for the previous history entry before goBack, because back navigation
        // does not pass through shouldOverrideUrlLoading; canGoBack guarantees that entry exists.
        // With no history the activity finishes.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (mWebView.canGoBack()) {
                WebBackForwardList historyStack = mWebView.copyBackForwardList();
                manageSceneWithUrl(historyStack.getItemAtIndex(historyStack.getCurrentIndex() - 1).getUrl());
                mWebView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button works like the back key, but reads the previous entry only when
        // the current index is above zero.
        if (item.getItemId() == android.R.id.home) {
            if (mWebView.canGoBack()) {
                WebBackForwardList historyStack = mWebView.copyBackForwardList();
                String url = "";
                if (historyStack.getCurrentIndex() > 0) {
                    url = historyStack.getItemAtIndex(historyStack.getCurrentIndex() - 1).getUrl();
                }
                manageSceneWithUrl(url);
                mWebView.goBack();
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * VISIBLE shows the splash, progress bar and loading layout, hides the logo and paints the
     * window bars in the splash colour; any other value hides them and switches to the header and
     * navigation colours.
     */
    private void manageLoadingScene(int visibility) {
        if (visibility == View.VISIBLE) {
            mToolbarLogo.setVisibility(View.GONE);
            View decor = getWindow().getDecorView();
            if (decor != null) {
                int uiFlags = decor.getSystemUiVisibility();
                // Clearing the light-status-bar flag gives light icons over the splash colour; the
                // other branch sets it again for dark icons over the site header.
                uiFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decor.setSystemUiVisibility(uiFlags);
                decor.setBackgroundColor(mSplashBackgroundColor);
            }
            getWindow().setStatusBarColor(mSplashBackgroundColor);
            getWindow().setNavigationBarColor(mSplashBackgroundColor);

        } else {
            // Restores the logo state chosen by the last manageSceneWithUrl call rather than
            // always showing it.
            mToolbarLogo.setVisibility(mToolbarLogoVisibility);
            View decor = getWindow().getDecorView();
            if (decor != null) {
                int uiFlags = decor.getSystemUiVisibility();
                uiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decor.setSystemUiVisibility(uiFlags);
                decor.setBackgroundColor(mSiteHeaderColor);
            }
            getWindow().setStatusBarColor(mSiteHeaderColor);
            getWindow().setNavigationBarColor(mNavigationBackgroundColor);
        }
        mLoadingLayout.setVisibility(visibility);
        mSplashView.setVisibility(visibility);
        mLoadingProgressBar.setVisibility(visibility);
    }
    /**
     * Decides the toolbar for a URL. A match in navbarDeactiveHosts hides the whole action bar and
     * wins over the logo list. Otherwise the bar is shown with an up button, and the logo is
     * hidden when the URL matches navbarLogoDeactiveHosts.
     */
    private void manageSceneWithUrl(String url) {
        ActionBar actionBar = getSupportActionBar();
        // With no action bar installed nothing is changed, including the remembered logo state.
        if (actionBar == null) return;

        boolean isNavigationDeactivated = false;

        for (String deactiveHost : navbarDeactiveHosts) {
            if (url.contains(deactiveHost)) {
                isNavigationDeactivated = true;
                break;
            }
        }
        if (isNavigationDeactivated) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.hide();
            Log.i("Nvs.WebView", "Scene managed as built-in");
        } else {
            // Only the hide is applied at once; a VISIBLE result takes effect when
            // manageLoadingScene ends the loading scene.
            mToolbarLogoVisibility = View.VISIBLE;
            for (String host : navbarLogoDeactiveHosts) {
                if (url.contains(host)) {
                    mToolbarLogoVisibility = View.GONE;
                    mToolbarLogo.setVisibility(View.GONE);
                    break;
                }
            }

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.show();
            Log.i("Nvs.WebView", "Scene managed as external");

        }
    }
}
