/*
 * Exercises the s3eWebView engine API against a running LoaderActivity: handles, showing,
 * resizing, navigation, script injection, properties, release, modal and full-screen activities,
 * page dialogs, pause and resume, and manifest settings. Calls the engine makes through JNI are
 * made directly on an s3eWebView, with the private create reached by reflection and handles
 * resolved through its m_Handles map. ShadowS3eWebView records callbacks to the engine in
 * received, which is cleared before each test. The static hand-over in s3eWebViewActivity is
 * cleared after each test, so no view leaks into the next. A modal call blocks its caller, so it
 * runs on a separate thread while the test drives the main looper.
 */
package com.cytelor.marmalade.s3eWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cytelor.marmalade.LoaderActivity;
import com.cytelor.marmalade.webview.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class s3eWebViewTest {
    private ActivityController<LoaderActivity> app;
    private LoaderActivity activity;
    private final s3eWebView api = new s3eWebView();

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(LoaderActivity.class).setup();
        activity = app.get();
        ShadowS3eWebView.received.clear();
    }

    @After
    public void dropFullscreenHandOver() {
        s3eWebViewActivity.setMainView(null);
        s3eWebViewActivity.setWebViewClient(null);
    }

    /** What the engine does through JNI: s3eWebViewCreate is private. */
    private int create(boolean transparent) {
        return ReflectionHelpers.callInstanceMethod(api, "s3eWebViewCreate",
                ReflectionHelpers.ClassParameter.from(boolean.class, transparent));
    }

    private WebView webView(int handle) {
        // Each container's m_WebView is the view created for that handle.
        Map<Integer, s3eWebViewContainer> handles = ReflectionHelpers.getField(api, "m_Handles");
        return handles.get(handle).m_WebView;
    }

    private WebChromeClient chrome(WebView webView) {
        return shadowOf(webView).getWebChromeClient();
    }

    /** Robolectric's WebView is not laid out, so its place is read from its layout parameters. */
    private List<Integer> frame(WebView webView) {
        // leftMargin and topMargin carry x and y, and width and height carry the requested size.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        return Arrays.asList(layout.leftMargin, layout.topMargin, layout.width, layout.height);
    }

    private void idle() {
        // Runs the work posted to the main looper, such as loads posted from an engine thread,
        // which Robolectric otherwise leaves queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a modal web view from an engine thread, as the engine does, and returns it running. */
    private s3eWebViewActivity openModal(String url, AtomicInteger result) throws InterruptedException {
        // s3eWebViewCreateModal blocks until the modal closes, so it runs on its own thread and
        // stores its return value in result.
        Thread engine = new Thread(() -> result.set(api.s3eWebViewCreateModal(url)));
        engine.start();
        Intent started = null;
        // Polls up to 500 times at 10 ms intervals, about five seconds, and idles the main looper
        // on each pass so that the start request posted from the engine thread is carried out and
        // recorded.
        for (int tries = 0; started == null && tries < 500; tries++) {
            Thread.sleep(10);
            idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return Robolectric.buildActivity(s3eWebViewActivity.class, started).setup().get();
    }

    private void waitFor(AtomicInteger result) throws InterruptedException {
        // Waits up to about five seconds for the engine thread to replace the starting -1; the
        // assertion after it fails if that never happens.
        for (int tries = 0; result.get() == -1 && tries < 500; tries++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void overlayWebViewIsShownResizedNavigatedAndReleased() throws InterruptedException {
        int handle = create(true);
        WebView webView = webView(handle);
        // transparent true gives a transparent background; false gives white, as the next test
        // shows.
        assertEquals(Color.TRANSPARENT, shadowOf(webView).getBackgroundColor());

        // A zero width and height fill the parent through MATCH_PARENT; 0 means success.
        assertEquals(0, api.s3eWebViewShow(handle, 0, 0, 0, 0));
        assertTrue(api.s3eWebViewIsVisible(handle));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        // A non-zero frame becomes margins 5,6 with size 100 by 50.
        assertEquals(0, api.s3eWebViewShow(handle, 5, 6, 100, 50));
        assertEquals(Arrays.asList(5, 6, 100, 50), frame(webView));
        assertEquals(0, api.s3eWebViewResize(handle, 10, 20, 300, 200));
        assertEquals(Arrays.asList(10, 20, 300, 200), frame(webView));

        assertEquals(0, api.s3eWebViewNavigate(handle, "https://example.com/"));
        assertEquals("https://example.com/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0, api.s3eWebViewSendJavaScript(handle, "go()"));
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
        // A call from a non-main thread only posts the script load, so it appears after idle() and
        // not right after join().
        Thread engine = new Thread(() -> api.s3eWebViewSendJavaScript(handle, "later()"));
        engine.start();
        engine.join();
        assertEquals("javascript:go()", shadowOf(webView).getLastLoadedUrl());
        idle();
        assertEquals("javascript:later()", shadowOf(webView).getLastLoadedUrl());

        assertEquals(1, api.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
        api.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING, 0);
        assertEquals(0, api.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
        // DEBUG_ENABLE answers 1 and SCROLLING is refused with -1; zooming started at 1 and now
        // reads 0.
        assertEquals(1, api.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_DEBUG_ENABLE, 1));
        assertEquals(-1, api.s3eWebViewSetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_SCROLLING, 1));

        assertEquals(0, api.s3eWebViewClearCache(handle));
        assertTrue(shadowOf(webView).wasClearCacheCalled());
        assertEquals(0, api.s3eWebViewHide(handle));
        assertFalse(api.s3eWebViewIsVisible(handle));
        assertNull(webView.getParent());

        // Release pauses the web view and forgets the handle, so later property reads give -1.
        assertEquals(0, api.s3eWebViewRelease(handle));
        assertTrue(shadowOf(webView).wasOnPauseCalled());
        assertEquals(-1, api.s3eWebViewGetHandleProperty(handle, s3eWebView.S3E_WEBVIEW_ZOOMING));
    }

    @Test
    public void romAndRamUrlsMapToAssetsAndFiles() {
        int handle = create(false);
        WebView webView = webView(handle);
        assertEquals(Color.WHITE, shadowOf(webView).getBackgroundColor());

        api.s3eWebViewNavigate(handle, "rom://pages/index.html");
        assertEquals("file:///android_asset/pages/index.html", shadowOf(webView).getLastLoadedUrl());
        api.s3eWebViewNavigate(handle, "ram://save.html");
        assertEquals("file:///" + activity.getFilesDir() + "/save.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageEventsAndScriptCallsReachTheEngine() {
        int handle = create(false);
        WebView webView = webView(handle);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An ordinary https link is reported to the engine, but false leaves the web view to load
        // it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/a"));
        client.onPageFinished(webView, "https://example.com/a");
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://bad.example/");
        ((s3eWebView.WMJavaScriptInterface) shadowOf(webView).getJavascriptInterface("s3e")).exec("score=3");

        // Each event carries the handle; a failure reports the failing URL, and the page-side
        // object named s3e forwards its argument as Exec.
        assertEquals(Arrays.asList("Loading " + handle + " https://example.com/a",
                "Loaded " + handle + " https://example.com/a",
                "Failed " + handle + " https://bad.example/",
                "Exec " + handle + " score=3"), ShadowS3eWebView.received);
    }

    @Test
    public void appLinksAreKeptFromTheWebViewAndMarketLinksOpenAView() {
        int handle = create(false);
        WebView webView = webView(handle);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "app://menu"));
        assertEquals(Arrays.asList("Loading " + handle + " app://menu"), ShadowS3eWebView.received);

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("market://details?id=x"), started.getData());
        assertEquals(1, ShadowS3eWebView.received.size());
    }

    @Test
    public void modalWebViewBlocksTheEngineUntilBackAndRefusesASecond() throws Exception {
        AtomicInteger result = new AtomicInteger(-1);
        s3eWebViewActivity modal = openModal("https://example.com/help", result);

        WebView webView = modal.findViewById(R.id.webView);
        assertEquals("https://example.com/help", shadowOf(webView).getLastLoadedUrl());
        // A second modal while one is open returns 2 at once without blocking, and the first call
        // is still waiting.
        assertEquals(2, api.s3eWebViewCreateModal("https://example.com/other"));
        assertEquals(-1, result.get());

        // Back on the modal ends the blocked call with 0 and finishes the activity.
        modal.onBackPressed();
        waitFor(result);
        assertEquals(0, result.get());
        assertTrue(modal.isFinishing());
    }

    @Test
    public void overlayCustomViewOpensItsOwnActivityThatBackOrThePageCloses() {
        WebChromeClient chrome = chrome(webView(create(false)));
        View video = new View(activity);
        List<String> hidden = new ArrayList<>();

        // For an overlay web view, the custom view goes to a newly started s3eWebViewActivity,
        // which holds it as its content.
        chrome.onShowCustomView(video, () -> hidden.add("video"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        s3eWebViewActivity fullscreen = Robolectric.buildActivity(s3eWebViewActivity.class, started).setup().get();
        assertSame(fullscreen.findViewById(android.R.id.content), video.getParent());

        fullscreen.onBackPressed();
        assertEquals(Arrays.asList("video"), hidden);
        assertTrue(fullscreen.isFinishing());

        chrome.onShowCustomView(new View(activity), () -> hidden.add("page"));
        started = shadowOf(activity).getNextStartedActivity();
        fullscreen = Robolectric.buildActivity(s3eWebViewActivity.class, started).setup().get();
        // The page ending full screen closes the activity just as Back does, runs the callback
        // once and clears the static s_view.
        chrome.onHideCustomView();
        assertEquals(Arrays.asList("video", "page"), hidden);
        assertTrue(fullscreen.isFinishing());
        assertNull(ReflectionHelpers.getStaticField(s3eWebViewActivity.class, "s_view"));
    }

    @Test
    public void modalCustomViewReplacesTheWebViewRefusesASecondAndHidingRestores() throws Exception {
        AtomicInteger result = new AtomicInteger(-1);
        s3eWebViewActivity modal = openModal("https://example.com/video", result);
        WebView webView = modal.findViewById(R.id.webView);
        RelativeLayout container = modal.findViewById(R.id.customViewContainer);
        View video = new View(modal);
        List<String> hidden = new ArrayList<>();

        chrome(webView).onShowCustomView(video, () -> hidden.add("video"));
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertSame(container, video.getParent());

        // A second custom view while one is shown is refused by calling its own hide callback at
        // once; the first view stays in the container.
        chrome(webView).onShowCustomView(new View(modal), () -> hidden.add("second"));
        assertEquals(Arrays.asList("second"), hidden);
        assertSame(container, video.getParent());

        // The first Back only leaves the custom view, restoring the web view and detaching the
        // video; the modal stays open.
        modal.onBackPressed();
        assertEquals(Arrays.asList("second", "video"), hidden);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertNull(video.getParent());
        assertFalse(modal.isFinishing());

        modal.onBackPressed();
        waitFor(result);
        assertEquals(0, result.get());
    }

    @Test
    public void pageDialogsAnswerAlertsLocationAndDatabaseQuota() {
        WebView webView = webView(create(false));
        List<String> answers = new ArrayList<>();

        JsResult alertResult = new JsResult(r -> answers.add("alert " + r.getResult()));
        assertTrue(chrome(webView).onJsAlert(webView, "https://example.com/", "Saved", alertResult));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert cannot be cancelled, so the page's JsResult is answered through a button.
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals("Saved", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main-looper work left by the click before the next dialog is shown.
        idle();

        // The positive button allows without retaining, and the negative one refuses; retain is
        // false either way.
        chrome(webView).onGeolocationPermissionsShowPrompt("https://maps.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        chrome(webView).onGeolocationPermissionsShowPrompt("https://maps.example",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // With no WebViewSQLDatabaseQuota setting, the quota granted is 2097152, not the 5000000
        // estimate the page asked for.
        chrome(webView).onExceededDatabaseQuota("https://example.com/", "db", 0, 5000000, 0,
                quota -> answers.add("quota " + quota));

        assertEquals(Arrays.asList("alert true", "https://maps.example true false",
                "https://maps.example false false", "quota 2097152"), answers);
    }

    @Test
    public void suspendAndResumePauseLiveWebViewsButNotReleasedOrFullscreenOnes() {
        WebView live = webView(create(false));
        int releasedHandle = create(false);
        WebView released = webView(releasedHandle);
        api.s3eWebViewRelease(releasedHandle);
        WebView fullscreen = webView(create(false));
        // Showing a custom view moves this web view to full screen, which keeps it out of pausing
        // and resuming.
        chrome(fullscreen).onShowCustomView(new View(activity), () -> { });

        // Pausing and resuming the activity drives the web views; only the live one is paused and
        // then resumed.
        app.pause();
        assertTrue(shadowOf(live).wasOnPauseCalled());
        assertFalse(shadowOf(fullscreen).wasOnPauseCalled());
        app.resume();
        assertTrue(shadowOf(live).wasOnResumeCalled());
        // Released before the pause, it gets no resume.
        assertFalse(shadowOf(released).wasOnResumeCalled());
        assertFalse(shadowOf(fullscreen).wasOnResumeCalled());
    }

    @Test
    public void settingsInTheApplicationMetaDataChangeWebViews() {
        Bundle metaData = new Bundle();
        metaData.putInt("AndroidWebViewZoomControlsEnable", 0);
        metaData.putInt("AndroidWebViewAPIEnable", 1);
        metaData.putInt("WebViewSQLDatabaseQuota", 4096);
        // Written into the package manager's own record before create, so the web view created
        // next sees these values.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        WebView webView = webView(create(false));
        List<Long> granted = new ArrayList<>();

        // ZoomControlsEnable 0 turns off the built-in zoom controls, and APIEnable 1 turns on DOM
        // storage.
        assertFalse(webView.getSettings().getBuiltInZoomControls());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The configured 4096 replaces the default quota granted in the dialog test.
        chrome(webView).onExceededDatabaseQuota("https://example.com/", "db", 0, 5000000, 0, granted::add);
        assertEquals(Arrays.asList(4096L), granted);
    }
}
