/*
 * Hosts the portal inside one WebView and confines it: every navigation and sub-request is checked
 * against UrlPolicy, disallowed loads are refused or answered with a 403, and some off-portal
 * links are handed to another app. Window insets become root padding, and the display cutout that
 * remains is pushed into the page as CSS variables. Page callbacks, failures and back presses move
 * shared state (failed, lastUrl, gameLauncherActive, backPending) and drive PortalChrome between
 * navigating, painted and problem screens. When the render process dies, the WebView is destroyed
 * and retry() builds a fresh one.
 */
package com.dratenex.pxn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

public final class MainActivity extends Activity {
    private PortalChrome chrome;
    private FrameLayout root;
    private WebView web;
    private View customView;
    private WebChromeClient.CustomViewCallback customCallback;
    private boolean fullscreen;
    private boolean previousFullscreen;
    private boolean failed;
    private boolean backPending;
    /**
     * Volatile because shouldInterceptRequest runs on a WebView background thread while the other
     * callbacks write it on the UI thread.
     */
    private volatile boolean gameLauncherActive;
    private String appliedCutout;
    /**
     * Last portal address seen. It is used by retry, state saving and the fallback when the live
     * URL does not pass UrlPolicy.portal.
     */
    private String lastUrl = UrlPolicy.HOME;
    // top, right, bottom, left, top-left, top-right
    private final int[] cutoutEdges = new int[6];

    @Override
    public void onCreate(Bundle bundle) {
        // Order matters: installInsets touches root, and setFullscreen calls
        // root.requestApplyInsets, so root must exist first. The WebView is attached only after
        // the saved URL has been checked.
        super.onCreate(bundle);
        chrome = new PortalChrome(this, this::retry, () -> openExternal(lastUrl));
        root = new FrameLayout(this);
        root.setBackgroundColor(PortalChrome.INK);
        root.addView(chrome.stage, MATCH_PARENT, MATCH_PARENT);
        installInsets();
        setContentView(root);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        // A saved URL is only adopted if it still passes UrlPolicy.portal; otherwise the default
        // stays.
        if (bundle != null && UrlPolicy.portal(bundle.getString("url"))) lastUrl = bundle.getString("url");
        setFullscreen(getPreferences(MODE_PRIVATE).getBoolean("immersive", true));
        if (!attachWebView()) return;
        Bundle state = bundle == null ? null : bundle.getBundle("history");
        // Restored history wins. A fresh load happens when there is no saved bundle or
        // restoreState rejects it.
        if (state == null || web.restoreState(state) == null) load(lastUrl);
    }

    private void installInsets() {
        Window window = getWindow();
        window.setStatusBarColor(PortalChrome.INK);
        window.setNavigationBarColor(PortalChrome.INK);
        window.setNavigationBarContrastEnforced(false);
        WindowManager.LayoutParams params = window.getAttributes();
        // On R and later, ALWAYS lets content run under the cutout on every edge; older releases
        // only get SHORT_EDGES.
        params.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.setDecorFitsSystemWindows(false);
        root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a size change re-requests insets, because measureCutout's corner test depends
            // on root.getWidth().
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) root.requestApplyInsets();
        });
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left, top, right, bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The keyboard inset is always kept. System bar insets count only outside
                // fullscreen, so hidden bars leave no padding.
                int mask = WindowInsets.Type.ime() | (fullscreen ? 0 : WindowInsets.Type.systemBars());
                Insets values = insets.getInsets(mask);
                left = values.left;
                top = values.top;
                right = values.right;
                bottom = values.bottom;
            } else if (fullscreen) {
                left = top = right = 0;
                // Below R, bottom padding is kept only when the window inset exceeds the stable
                // inset. For example, stable 126 with window 126 gives 0, while a keyboard raising
                // it to 900 gives 900.
                bottom = insets.getSystemWindowInsetBottom() <= insets.getStableInsetBottom() ? 0 : insets.getSystemWindowInsetBottom();
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(left, top, right, bottom);
            measureCutout(insets.getDisplayCutout(), left, top, right, bottom);
            // Insets are consumed so children such as the WebView do not pad themselves a second
            // time.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets().consumeDisplayCutout();
        });
    }

    private void measureCutout(DisplayCutout cutout, int left, int top, int right, int bottom) {
        Arrays.fill(cutoutEdges, 0);
        if (cutout != null) {
            // Each edge is the cutout's safe inset minus the padding already applied. A 90 px top
            // cutout in fullscreen with top padding 0 stores 90, but with a 90 px status bar it
            // stores 0.
            cutoutEdges[0] = Math.max(0, cutout.getSafeInsetTop() - top);
            cutoutEdges[1] = Math.max(0, cutout.getSafeInsetRight() - right);
            cutoutEdges[2] = Math.max(0, cutout.getSafeInsetBottom() - bottom);
            cutoutEdges[3] = Math.max(0, cutout.getSafeInsetLeft() - left);
            Rect rect = cutout.getBoundingRectTop();
            int width = root.getWidth();
            // A top cutout sitting in a corner third is reported as a corner inset as well.
            if (cutoutEdges[0] > 0 && width > 0 && !rect.isEmpty()) {
                // Corner values are measured from the padded content edge. On a 1080 px wide root,
                // a rect centred at x=150 is below 360 and sets index 4. One centred at 900 is
                // above 720 and sets index 5.
                if (rect.centerX() < width / 3) cutoutEdges[4] = Math.max(0, rect.right - left);
                if (rect.centerX() > width * 2 / 3) cutoutEdges[5] = Math.max(0, width - right - rect.left);
            }
        }
        chrome.fitRecovery(cutoutEdges[3], cutoutEdges[0], cutoutEdges[1], cutoutEdges[2]);
        publishCutout();
    }

    private void publishCutout() {
        if (web == null || !UrlPolicy.portal(web.getUrl())) return;
        // Arrays.toString gives a form such as "[90, 0, 0, 0, 160, 0]", which is also a valid
        // JavaScript array literal. Comparing it with appliedCutout skips resending unchanged
        // values.
        String values = Arrays.toString(cutoutEdges);
        if (values.equals(appliedCutout)) return;
        appliedCutout = values;
        // The script divides device pixels by devicePixelRatio to get CSS pixels. For example, 90
        // at a ratio of 3 becomes 30px.
        web.evaluateJavascript("(()=>{const s=document.documentElement.style,p=" + values + ";['top','right','bottom','left','top-left','top-right'].forEach((n,i)=>s.setProperty('--pxn-cutout-'+n,(p[i]/(window.devicePixelRatio||1))+'px'))})()", null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private boolean attachWebView() {
        try {
            WebView.setWebContentsDebuggingEnabled(false);
            web = new WebView(this);
            web.setBackgroundColor(PortalChrome.INK);
            // Index 0 puts the WebView beneath the views PortalChrome already holds in stage.
            chrome.stage.addView(web, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setSupportMultipleWindows(false); settings.setJavaScriptCanOpenWindowsAutomatically(false); settings.setGeolocationEnabled(false); settings.setMediaPlaybackRequiresUserGesture(false); settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true); settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false);
            settings.setUserAgentString(settings.getUserAgentString() + " PxNAndroid/" + versionName());
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
            web.setWebViewClient(new PortalClient()); web.setWebChromeClient(new GameClient());
            web.setDownloadListener((url, userAgent, disposition, mime, size) -> {
                // Downloads are never fetched in place; allowed URLs go to openExternal and the
                // rest are ignored.
                if (UrlPolicy.portal(url) || UrlPolicy.external(url)) openExternal(url);
            });
            return true;
        } catch (RuntimeException error) {
            if (web != null) destroyWebView(web);
            showProblem("רכיב התצוגה לא זמין", "עדכנו את Android System WebView בחנות האפליקציות ונסו שוב.");
            return false;
        }
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    private void openExternal(String url) {
        // Accepts portal and external URLs, plus public game URLs only while a game launcher page
        // is active.
        if (!UrlPolicy.portal(url) && !UrlPolicy.external(url) && !(gameLauncherActive && UrlPolicy.publicGameUrl(url))) return;
        // CATEGORY_BROWSABLE limits the chooser to activities that accept browsable links. A
        // missing handler only raises a toast.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)); }
        catch (ActivityNotFoundException error) { Toast.makeText(this, "לא נמצאה אפליקציה לפתיחת הקישור", Toast.LENGTH_LONG).show(); }
    }

    private String currentUrl() {
        String value = web == null ? null : web.getUrl();
        // Falls back to lastUrl when there is no WebView or its URL fails UrlPolicy.portal.
        return UrlPolicy.portal(value) ? value : lastUrl;
    }

    private void openOptions() {
        // Wires the options sheet: games section, fullscreen toggle, a refresh behind a
        // confirmation dialog, the privacy page, and opening the current page externally.
        chrome.showOptions(fullscreen, () -> load("https://portal.example/#games"), this::toggleFullscreen, () -> new AlertDialog.Builder(this).setTitle("לרענן את המסך?").setMessage("משחק פעיל ייפתח מחדש והתקדמות שלא נשמרה עשויה להימחק.").setPositiveButton("רענון", (dialog, which) -> retry()).setNegativeButton("ביטול", null).show(), () -> load("https://portal.example/privacy.html"), () -> openExternal(currentUrl()));
    }

    private void retry() {
        // After onRenderProcessGone, web is null, so retry first rebuilds it and gives up if that
        // fails again.
        if (web == null && !attachWebView()) return;
        chrome.retrying();
        // A failed or off-portal page is reloaded from lastUrl, since reload() would repeat the
        // bad URL.
        if (failed || !UrlPolicy.portal(web.getUrl())) load(lastUrl); else web.reload();
    }

    private void load(String url) {
        // Any URL failing UrlPolicy.portal is replaced by the default portal address.
        if (web != null) web.loadUrl(UrlPolicy.portal(url) ? url : UrlPolicy.HOME);
    }

    private void showProblem(String title, String message) {
        // Skipped while finishing, so late WebView callbacks cannot touch a closing activity.
        if (isFinishing() || isDestroyed()) return;
        // Clearing backPending lets back presses work on the problem screen even if a page
        // callback is still outstanding.
        failed = true; backPending = false; hideCustom(); if (web != null) web.setVisibility(View.INVISIBLE);
        chrome.problem(title, message);
    }

    private void toggleFullscreen() {
        boolean next = !fullscreen;
        // The choice is saved under "immersive", which onCreate reads with a default of true.
        getPreferences(MODE_PRIVATE).edit().putBoolean("immersive", next).apply();
        setFullscreen(next);
    }

    /**
     * Reapplies the stored mode when focus returns, since transient swipe bars or dialogs can
     * leave bars visible. The root check skips calls made before onCreate builds it.
     */
    @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused && root != null) setFullscreen(fullscreen); }

    private void setFullscreen(boolean full) {
        fullscreen = full;
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // Swiped-in bars show only briefly and hide again without leaving fullscreen.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                if (full) controller.hide(WindowInsets.Type.systemBars()); else controller.show(WindowInsets.Type.systemBars());
            }
        } else {
            @SuppressWarnings("deprecation")
            int flags = full ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(flags);
        }
        // Triggers the insets listener so padding and cutout values follow the new mode.
        root.requestApplyInsets();
    }

    private void hideCustom() {
        if (customView == null) return;
        chrome.stage.removeView(customView); customView = null;
        // Fields are cleared before onCustomViewHidden runs, so a re-entrant onHideCustomView
        // finds customView null and returns at once.
        WebChromeClient.CustomViewCallback callback = customCallback; customCallback = null;
        // Restores the fullscreen mode saved in onShowCustomView rather than leaving the forced
        // fullscreen on.
        if (web != null) web.setVisibility(View.VISIBLE); setFullscreen(previousFullscreen); if (callback != null) callback.onCustomViewHidden();
    }

    private void handleBack() {
        // Back first leaves video fullscreen, then drops presses while a page query is pending.
        if (customView != null) { hideCustom(); return; }
        if (backPending || isFinishing()) return;
        // Failed, missing or off-portal pages skip the page hook and go straight to native back
        // handling.
        if (web == null || failed || !UrlPolicy.portal(web.getUrl())) { finishBack(); return; }
        backPending = true;
        // The WebView is captured so a late reply from a destroyed and rebuilt view can be
        // recognised and ignored.
        WebView target = web;
        // The page may consume the back press itself; otherwise fall back to native navigation.
        target.evaluateJavascript("Boolean(window.pxnHandleBack && window.pxnHandleBack())", value -> {
            backPending = false;
            if (web != target || isFinishing() || isDestroyed()) return;
            // evaluateJavascript returns JSON, so only the literal text true counts as handled by
            // the page.
            if (!"true".equals(value)) finishBack();
        });
    }

    private void finishBack() {
        // Tries WebView history first, then the portal home after a failure, then backgrounding
        // the task. finish() is called only when moveTaskToBack refuses.
        if (web != null && web.canGoBack()) { if (failed) chrome.retrying(); web.goBack(); }
        else if (failed && web != null && !UrlPolicy.HOME.equals(lastUrl)) { chrome.retrying(); load(UrlPolicy.HOME); }
        else if (!moveTaskToBack(false)) finish();
    }

    @Override @SuppressWarnings("deprecation") public void onBackPressed() { handleBack(); }

    /**
     * History is saved only for a healthy portal page, so a restore never replays an error state.
     */
    @Override protected void onSaveInstanceState(Bundle state) { super.onSaveInstanceState(state); state.putString("url", currentUrl()); if (web != null && !failed && UrlPolicy.portal(web.getUrl())) { Bundle child = new Bundle(); if (web.saveState(child) != null) state.putBundle("history", child); } }
    /**
     * Flushes cookies on pause so session cookies survive if the process is killed in the
     * background.
     */
    @Override protected void onPause() { super.onPause(); if (web != null) { web.onPause(); CookieManager.getInstance().flush(); } }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
    private void destroyWebView(WebView view) { chrome.stage.removeView(view); view.destroy(); web = null; }
    /**
     * The custom view is detached before the WebView is destroyed, so its callback still reaches a
     * live view.
     */
    @Override protected void onDestroy() { hideCustom(); if (web != null) destroyWebView(web); super.onDestroy(); }

    private final class PortalClient extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Portal URLs load in place. Only main-frame navigations change whether the game
            // launcher is active.
            if (UrlPolicy.portal(url)) { if (request.isForMainFrame()) gameLauncherActive = UrlPolicy.gameLauncher(url); return false; }
            if (!request.isForMainFrame() && gameLauncherActive && UrlPolicy.publicGameUrl(url)) return false;
            // Other navigations are always blocked here. Only a user gesture on a portal page can
            // lead to the options sheet or an external app.
            if (request.isForMainFrame() && request.hasGesture() && UrlPolicy.portal(view.getUrl())) {
                if ("pxn-app://options".equals(url)) openOptions();
                else if (UrlPolicy.external(url) || (gameLauncherActive && UrlPolicy.publicGameUrl(url))) openExternal(url);
            }
            return true;
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Main-frame requests reset gameLauncherActive before sub-resources are checked, so
            // launcher-only resources follow the current page.
            if (request.isForMainFrame()) {
                gameLauncherActive = UrlPolicy.gameLauncher(url);
                if (UrlPolicy.portal(url)) return null;
            } else if (UrlPolicy.resource(url) || (gameLauncherActive && UrlPolicy.publicGameResource(url))) return null;
            // Anything not allowed above is answered with an empty 403.
            return new WebResourceResponse("text/plain", "UTF-8", 403, "Origin blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            if (view != web) return;
            gameLauncherActive = UrlPolicy.gameLauncher(url);
            // A non-portal page that slips through is stopped and replaced with the problem
            // screen, leaving lastUrl unchanged.
            if (!UrlPolicy.portal(url)) { view.stopLoading(); showProblem("הקישור לא נפתח", "אפשר לחזור לספריית המשחקים באמצעות כפתור החזרה."); return; }
            // Clearing appliedCutout forces the new document to receive the cutout variables even
            // if the values are unchanged.
            lastUrl = url; appliedCutout = null; failed = false; web.setVisibility(View.VISIBLE); chrome.navigating();
        }
        @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
            // Catches in-page history changes, such as fragment or pushState moves, that do not
            // fire onPageStarted.
            if (view == web) { gameLauncherActive = UrlPolicy.gameLauncher(url); if (UrlPolicy.portal(url)) lastUrl = url; }
        }
        @Override public void onPageCommitVisible(WebView view, String url) {
            // The cutout is pushed as soon as the page first paints, before onPageFinished, so
            // layout does not jump later.
            if (view == web && !failed && UrlPolicy.portal(url)) { appliedCutout = null; publishCutout(); chrome.painted(); }
        }
        @Override public void onPageFinished(WebView view, String url) {
            if (view != web) return;
            if (!failed && UrlPolicy.portal(url)) { publishCutout(); chrome.painted(); }
            // Progress is forced to 100 even after failures, so the indicator always completes.
            chrome.progress(100); CookieManager.getInstance().flush();
        }
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load. Only one on the current page shows a message, and
            // lastUrl has its fragment removed (#games is dropped) to match the error URL.
            handler.cancel();
            if (view == web && error != null && Uri.parse(lastUrl).buildUpon().fragment(null).build().toString().equals(error.getUrl())) showProblem("לא ניתן לאמת את החיבור", "בדקו את התאריך והשעה במכשיר ונסו שוב.");
        }
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Sub-resource failures are ignored; only main-frame errors switch to the problem
            // screen.
            if (view != web || !request.isForMainFrame()) return;
            if (error.getErrorCode() == ERROR_FAILED_SSL_HANDSHAKE) showProblem("לא ניתן לאמת את החיבור", "בדקו את התאריך והשעה במכשיר ונסו שוב.");
            else showProblem("אין חיבור ל־PXN", "בדקו את החיבור לאינטרנט ונסו שוב.");
        }
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            if (view == web && request.isForMainFrame() && response.getStatusCode() >= 400) showProblem("העמוד לא זמין כרגע", "אפשר לנסות שוב או לחזור למסך הקודם.");
        }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (view == web) { hideCustom(); destroyWebView(view); showProblem("המשחק נסגר", "אפשר לפתוח מחדש את המסך האחרון שהייתם בו."); }
            // Returning true keeps the app process alive once the dead WebView has been torn down.
            return true;
        }
    }

    private final class GameClient extends WebChromeClient {
        @Override public void onProgressChanged(WebView view, int value) { if (view == web) chrome.progress(value); }
        /**
         * Every camera, microphone or other web permission request is denied, and so is
         * geolocation below.
         */
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
        @Override public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view, or one requested while the error screen is up, is dismissed
            // immediately.
            if (customView != null || failed) { callback.onCustomViewHidden(); return; }
            previousFullscreen = fullscreen; customView = view; customCallback = callback;
            // The custom view is added over the hidden WebView, and fullscreen is forced until
            // hideCustom restores the saved mode.
            chrome.stage.addView(view, MATCH_PARENT, MATCH_PARENT); web.setVisibility(View.INVISIBLE); setFullscreen(true);
        }
        @Override public void onHideCustomView() { hideCustom(); }
    }
}
