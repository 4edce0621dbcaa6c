/*
 * Drives MainActivity under Robolectric and checks its behaviour through the views, WebView
 * clients and intents it produces. Each test calls start, which builds a fresh activity,
 * optionally from a saved Bundle. start caches the root layout, the stage that stacks the WebView,
 * splash, progress bar and problem screen, and the WebView's two clients. Helpers feed those
 * clients hand-made requests, errors and insets, then read the outcome from the stage's layers,
 * the shadow WebView's last loaded URL or script, and the activity's next started intent. Because
 * start overwrites the shared fields, a test that calls it twice checks only the newest activity
 * from then on.
 */
package com.dratenex.pxn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Portal address the activity is expected to load first; restored URLs and navigation checks
     * are measured against it.
     */
    private static final String HOME = "https://portal.example/";
    /**
     * An https game URL with an IP literal as host, so any address check on it needs no name
     * lookup.
     */
    private static final String GAME = "https://93.184.216.34/play";

    /**
     * These fields are rewritten by every start call, so after a restart they point at the newest
     * activity only.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewGroup root;
    private ViewGroup stage;
    /**
     * Null when the activity built no WebView; start then returns before setting client and
     * chromeClient.
     */
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chromeClient;

    /**
     * controller.setup runs create, start and resume, restoring from saved when one is given. The
     * method then walks from the content frame to the activity's root layout and its first child,
     * the stage.
     */
    private void start(Bundle saved) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = (saved == null ? controller.setup() : controller.setup(saved)).get();
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        stage = (ViewGroup) root.getChildAt(0);
        web = webView();
        // Returns early when there is no WebView, as in the missing-provider test, so shadowOf is
        // never handed null.
        if (web == null) return;
        client = shadowOf(web).getWebViewClient();
        chromeClient = shadowOf(web).getWebChromeClient();
    }

    /**
     * Activity.getPreferences names its file after the activity class, which is why this file
     * matches the one read in the options test. commit writes synchronously, and only an activity
     * started afterwards sees the value, so tests call this before start.
     */
    private void notImmersive() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putBoolean("immersive", false).commit();
    }

    /**
     * Minimal request fake that is always a GET, never a redirect and has no headers; only the
     * URL, the main-frame flag and the gesture flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * True means the client took the navigation over and the WebView must not load the URL itself.
     */
    private boolean override(String url, boolean mainFrame, boolean gesture) {
        return client.shouldOverrideUrlLoading(web, request(url, mainFrame, gesture));
    }

    /**
     * A null result lets the WebView fetch normally, while a response replaces the fetch. These
     * requests never carry a gesture.
     */
    private WebResourceResponse intercept(String url, boolean mainFrame) {
        return client.shouldInterceptRequest(web, request(url, mainFrame, false));
    }

    /**
     * Reports a failed main-frame load of HOME with a host-lookup error, whatever page was started
     * last. The tests treat this as being offline.
     */
    private void offline() {
        client.onReceivedError(web, request(HOME, true, false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        });
    }

    /**
     * Matches the exact class only, so subclasses never match, and returns the first such child.
     * It fails the test when the stage has none.
     */
    private <T extends View> T layer(Class<T> type) {
        for (int i = 0; i < stage.getChildCount(); i++) {
            if (stage.getChildAt(i).getClass() == type) return type.cast(stage.getChildAt(i));
        }
        throw new AssertionError(type);
    }

    /** The problem screen's title, or null while it is hidden. */
    private String problem() {
        // Expects the problem layer to be the stage's only plain ScrollView, holding a column
        // whose second child is the title text.
        ScrollView recovery = layer(ScrollView.class);
        ViewGroup column = (ViewGroup) recovery.getChildAt(0);
        return recovery.getVisibility() == View.VISIBLE ? ((TextView) column.getChildAt(1)).getText().toString() : null;
    }

    /**
     * Depth-first search of the stage. It returns null after the render process died or when the
     * provider failed.
     */
    private WebView webView() {
        return (WebView) Start.find(stage, v -> v instanceof WebView);
    }

    /**
     * performClick returns true only when a click listener ran, so a button that is present but
     * not wired up also fails.
     */
    private static void click(View view, String label) {
        View button = Start.find(view, v -> v instanceof Button && label.contentEquals(((Button) v).getText()));
        assertNotNull(label, button);
        assertTrue(button.performClick());
    }

    private View options() {
        // The options URL needs a main-frame request with a gesture to open the sheet; the
        // dialog's decor view is returned for click to search.
        assertTrue(override("pxn-app://options", true, true));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Consumes the next started intent and requires a browsable ACTION_VIEW. If nothing was
     * started, intent is null and the call throws.
     */
    private Uri opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        return intent.getData();
    }

    private static WindowInsets insets() {
        // A top cutout 90 px high with a 60 px wide bounding box, plus system bars of 90 px top
        // and 126 px bottom. The insets tests expect exactly these numbers back as padding and as
        // script values.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 90, 0, 0), null, new Rect(0, 0, 60, 90), null, null);
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 90, 0, 126)).setDisplayCutout(cutout).build();
    }

    /**
     * A fresh launch loads HOME with JavaScript and DOM storage on, file access off, the
     * PxNAndroid suffix on the user agent and third-party cookies refused. The splash and the
     * progress bar show at first.
     */
    @Test
    public void startsTheConfiguredPortalAndRestoresOnlyPortalUrls() {
        start(null);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertTrue(settings.getUserAgentString().endsWith(" PxNAndroid/1.0"));
        assertFalse(CookieManager.getInstance().acceptThirdPartyCookies(web));
        assertEquals(View.VISIBLE, layer(LinearLayout.class).getVisibility());
        assertEquals(View.VISIBLE, layer(ProgressBar.class).getVisibility());

        // A saved url is reused only inside the portal: games/ is reloaded, while an outside URL
        // falls back to HOME.
        Bundle saved = new Bundle();
        saved.putString("url", HOME + "games/");
        start(saved);
        assertEquals(HOME + "games/", shadowOf(web).getLastLoadedUrl());
        saved.putString("url", "https://evil.example/");
        start(saved);
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Portal links stay in the WebView. Outside links are always taken over, but an app is started
     * only for ones with a gesture that the external rule allows, so the partner link without a
     * gesture opens nothing.
     */
    @Test
    public void confinesNavigationAndHandsOutGesturedLinks() {
        start(null);
        assertFalse(override(HOME + "news", true, false));
        assertTrue(override("https://evil.example/", true, true));
        assertTrue(override("https://partner.example/", true, false));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(override("mailto:admin@support.example?subject=hi", true, true));
        assertEquals("mailto:admin@support.example?subject=hi", opened().toString());
        assertTrue(override("https://partner.example/deal", true, true));
        assertEquals("https://partner.example/deal", opened().toString());

        // GAME in a sub-frame is blocked until a portal game launcher page loads, and is allowed
        // after that. A gestured main-frame visit hands it to a browser, and loading HOME blocks
        // it again.
        assertTrue(override(GAME, false, false));
        assertFalse(override(HOME + "games/portal/chess/", true, false));
        assertFalse(override(GAME, false, false));
        assertTrue(override(GAME, true, true));
        assertEquals(GAME, opened().toString());
        assertFalse(override(HOME, true, false));
        assertTrue(override(GAME, false, false));
    }

    /**
     * A blocked sub-resource is answered with a 403 and an empty body, so read returns -1 at once.
     * Data URLs and portal blobs pass, but a blob from another origin does not.
     */
    @Test
    public void answersDisallowedSubResourcesWithAnEmpty403() throws Exception {
        start(null);
        WebResourceResponse blocked = intercept("https://evil.example/x.js", false);
        assertEquals(403, blocked.getStatusCode());
        assertEquals("Origin blocked", blocked.getReasonPhrase());
        assertEquals(-1, blocked.getData().read());
        assertNull(intercept("data:text/plain,hi", false));
        assertNull(intercept("blob:https://portal.example/1", false));
        assertNotNull(intercept("blob:https://evil.example/1", false));
        assertNull(intercept(HOME + "app.js", false));

        // The same launcher gate applies here. While a launcher is active, a private address is
        // still refused, and an outside main-frame request is refused too. After that request,
        // GAME is refused again.
        assertNotNull(intercept(GAME, false));
        assertNull(intercept(HOME + "games/portal/chess/", true));
        assertNull(intercept(GAME, false));
        assertNotNull(intercept("https://10.0.0.1/x.js", false));
        assertNotNull(intercept("https://evil.example/", true));
        assertNotNull(intercept(GAME, false));
    }

    @Test
    public void pageProgressDrivesTheSplashBarAndCutoutVariables() {
        start(null);
        ProgressBar bar = layer(ProgressBar.class);
        // Preset to 70 so the next assertion proves that onPageStarted resets the bar to 0.
        bar.setProgress(70);
        client.onPageStarted(web, HOME + "news", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(0, bar.getProgress());
        chromeClient.onProgressChanged(web, 50);
        assertEquals(50, bar.getProgress());
        // Committing the first visible page hides the splash and injects a script that carries the
        // --pxn-cutout- values. The bar stays up at 99 and hides only at 100.
        client.onPageCommitVisible(web, HOME + "news");
        assertEquals(View.GONE, layer(LinearLayout.class).getVisibility());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("--pxn-cutout-"));
        chromeClient.onProgressChanged(web, 99);
        assertEquals(View.VISIBLE, bar.getVisibility());
        chromeClient.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void failuresShowTheProblemScreenAndRecover() {
        start(null);
        // The fragment in this started URL must survive into the retry load below.
        client.onPageStarted(web, HOME + "news#top", null);
        // A failing sub-resource, even with a null error, leaves the problem screen hidden.
        client.onReceivedError(web, request(HOME + "x.js", false, false), null);
        assertNull(problem());
        // A main-frame host-lookup failure hides the WebView as INVISIBLE, which keeps its layout.
        // Clicking the retry button reloads the last started URL, fragment included.
        offline();
        assertEquals("אין חיבור ל־PXN", problem());
        assertEquals(View.INVISIBLE, web.getVisibility());
        click(stage, "ניסיון נוסף");
        assertEquals(HOME + "news#top", shadowOf(web).getLastLoadedUrl());
        assertNull(problem());

        // The handler only records cancel. An SSL error for an outside URL is cancelled with no
        // problem screen; one for a portal URL shows its own title.
        boolean[] cancelled = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        };
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://evil.example/"));
        assertTrue(cancelled[0]);
        assertNull(problem());
        client.onReceivedSslError(web, handler, new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME + "news"));
        assertEquals("לא ניתן לאמת את החיבור", problem());

        // A main-frame 404 and a page start outside the portal each get a different title.
        client.onPageStarted(web, HOME, null);
        client.onReceivedHttpError(web, request(HOME, true, false), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals("העמוד לא זמין כרגע", problem());
        client.onPageStarted(web, "https://evil.example/", null);
        assertEquals("הקישור לא נפתח", problem());

        // Returning true tells WebView the app handled the dead renderer, so the app process keeps
        // running. The old WebView is destroyed and removed. The problem screen can open the last
        // started URL in a browser or retry, and retry builds a new WebView that reloads it.
        client.onPageStarted(web, HOME + "news", null);
        WebView gone = web;
        assertTrue(client.onRenderProcessGone(gone, null));
        assertTrue(shadowOf(gone).wasDestroyCalled());
        assertNull(webView());
        assertEquals("המשחק נסגר", problem());
        click(stage, "פתיחה בדפדפן");
        assertEquals(HOME + "news", opened().toString());
        click(stage, "ניסיון נוסף");
        web = webView();
        assertNotSame(gone, web);
        assertEquals(HOME + "news", shadowOf(web).getLastLoadedUrl());
    }

    /** A WebView provider that fails to load, as on a device without Android System WebView. */
    @Implements(WebView.class)
    public static class MissingWebView extends ShadowWebView {
        /**
         * Any call to this static switch throws, so WebView setup in the activity fails where it
         * makes that call.
         */
        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            throw new IllegalStateException("No WebView installed");
        }
    }

    /**
     * With the failing shadow the activity starts without a WebView. start's early return leaves
     * web null, and the problem screen shows a message of its own.
     */
    @Test
    @Config(shadows = MissingWebView.class)
    public void missingWebViewShowsItsOwnMessage() {
        start(null);
        assertNull(web);
        assertEquals("רכיב התצוגה לא זמין", problem());
    }

    @Test
    public void optionsSheetRunsEachRow() {
        start(null);
        // Without a gesture the options URL is still consumed, but no dialog opens.
        assertTrue(override("pxn-app://options", true, false));
        assertNull(ShadowDialog.getLatestDialog());

        // Each row is clicked on a newly opened sheet. The rows load HOME#games, set the immersive
        // preference false and then true, load privacy.html, and open the current page in a
        // browser.
        click(options(), "ספריית המשחקים");
        assertEquals(HOME + "#games", shadowOf(web).getLastLoadedUrl());
        click(options(), "יציאה ממסך מלא");
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("immersive", true));
        click(options(), "מסך מלא");
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("immersive", false));
        click(options(), "מדיניות פרטיות");
        assertEquals(HOME + "privacy.html", shadowOf(web).getLastLoadedUrl());
        click(options(), "פתיחה בדפדפן");
        assertEquals(HOME + "privacy.html", opened().toString());

        // Refresh asks first: there is no reload until the alert's positive button is clicked and
        // the main looper has run its queued work.
        click(options(), "רענון המסך");
        assertEquals(0, shadowOf(web).getReloadInvocations());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        // The close control is found by its content description rather than as a Button, and
        // clicking it dismisses the sheet.
        View sheet = options();
        Start.find(sheet, v -> "סגירה".equals(v.getContentDescription())).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensOnlyAllowedUrlsOutside() {
        start(null);
        shadowOf(web).getDownloadListener().onDownloadStart("https://evil.example/a.apk", "", "", "", 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "a.pdf", "", "", "", 1);
        assertEquals(HOME + "a.pdf", opened().toString());
        // With checkActivities on, an intent that no app resolves makes startActivity throw, and
        // the activity is expected to show a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart(HOME + "a.pdf", "", "", "", 1);
        assertEquals("לא נמצאה אפליקציה לפתיחת הקישור", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWalksVideoPageHookHistoryHomeThenTask() {
        start(null);
        boolean[] hidden = new boolean[1];
        chromeClient.onShowCustomView(new View(activity), () -> hidden[0] = true);
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(shadowOf(web).getLastEvaluatedJavascriptCallback());

        // The next press asks the page's pxnHandleBack hook through evaluateJavascript. A press
        // while the reply is pending sends nothing new. A true reply means the page handled it, so
        // no history step follows.
        activity.onBackPressed();
        ValueCallback<String> reply = shadowOf(web).getLastEvaluatedJavascriptCallback();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("pxnHandleBack"));
        activity.onBackPressed();
        assertSame(reply, shadowOf(web).getLastEvaluatedJavascriptCallback());
        reply.onReceiveValue("true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        // A false reply falls back to WebView history when it can go back.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // With no history, back on a failed non-home page loads HOME and clears the problem
        // screen.
        shadowOf(web).setCanGoBack(false);
        web.loadUrl(HOME + "news");
        client.onPageStarted(web, HOME + "news", null);
        offline();
        activity.onBackPressed();
        assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
        assertNull(problem());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // On a failed home page, back moves the task to the background rather than finishing the
        // activity.
        client.onPageStarted(web, HOME, null);
        offline();
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void insetsBecomePaddingAndCutoutVariables() {
        start(null);
        root.dispatchApplyWindowInsets(insets());
        assertEquals(0, root.getPaddingTop());
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("p=[90, 0, 0, 0, 60, 0];"));
        assertEquals(90, layer(ScrollView.class).getPaddingTop());

        // With immersive off, the system bars become root padding of 90 top and 126 bottom, and
        // the problem screen needs none.
        notImmersive();
        start(null);
        root.dispatchApplyWindowInsets(insets());
        assertEquals(90, root.getPaddingTop());
        assertEquals(126, root.getPaddingBottom());
        assertEquals(0, layer(ScrollView.class).getPaddingTop());
    }

    @Test
    public void fullscreenVideoShowsOnceAndRestoresTheMode() {
        notImmersive();
        start(null);
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        chromeClient.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(stage, video.getParent());
        assertEquals(View.INVISIBLE, web.getVisibility());
        root.dispatchApplyWindowInsets(insets());
        assertEquals(0, root.getPaddingTop());
        // A second video while one is showing is refused by running its own hide callback at once;
        // the first stays untouched.
        chromeClient.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        // Hiding runs the first callback, detaches the video, shows the WebView again and brings
        // back normal padding.
        chromeClient.onHideCustomView();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        root.dispatchApplyWindowInsets(insets());
        assertEquals(90, root.getPaddingTop());

        // With the problem screen up, a late video is refused: its callback runs, resetting
        // hidden[1] to false, and it is never attached.
        offline();
        View late = new View(activity);
        chromeClient.onShowCustomView(late, () -> hidden[1] = false);
        assertFalse(hidden[1]);
        assertNull(late.getParent());
    }

    @Test
    public void deniesWebPermissionsAndGeolocation() {
        start(null);
        boolean[] denied = new boolean[1];
        chromeClient.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOME); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        chromeClient.onGeolocationPermissionsShowPrompt(HOME, (origin, allow, retain) -> denied[0] = allow || retain);
        assertFalse(denied[0]);
    }

    @Test
    public void lifecycleSavesRestoresAndReleasesTheWebView() {
        start(null);
        shadowOf(web).pushEntryToHistory(HOME + "news");
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(web).wasOnResumeCalled());
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(HOME + "news", saved.getString("url"));
        assertNotNull(saved.getBundle("history"));
        WebView first = web;
        controller.pause().stop().destroy();
        assertTrue(shadowOf(first).wasDestroyCalled());

        // On restore, the saved history wins over the saved url, so the page is news, not
        // elsewhere. After a load failure, no history bundle is saved.
        saved.putString("url", HOME + "elsewhere");
        start(saved);
        assertEquals(HOME + "news", web.getUrl());
        offline();
        Bundle failed = new Bundle();
        controller.saveInstanceState(failed);
        assertNull(failed.getBundle("history"));
    }
}
