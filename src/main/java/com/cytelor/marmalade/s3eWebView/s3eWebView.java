/*
 * Creates, shows, moves and releases Android WebViews for native code, which refers to each one by
 * an integer handle. Each handle maps to an s3eWebViewContainer in a synchronized map, and the
 * views sit inside one shared RelativeLayout added over the activity's content. Creation allocates
 * the handle on the calling thread and builds the view later on the UI thread, so findWebView
 * polls the map until the entry appears. Page events and page-script calls go back to native code
 * through the native methods, tagged with the view's handle. s3eWebViewCreateModal instead opens
 * s3eWebViewActivity and waits until that activity clears its static API reference.
 */
package com.cytelor.marmalade.s3eWebView;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.cytelor.marmalade.LoaderAPI;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class s3eWebView implements View.OnKeyListener, View.OnTouchListener
{
    /**
     * Property ids shared with native callers of the get and set property methods; only some are
     * handled by each method.
     */
    static final int S3E_WEBVIEW_WIDTH = 1;        //!< web view width
    static final int S3E_WEBVIEW_HEIGHT = 2;        //!< web view height
    static final int S3E_WEBVIEW_LEFT = 3;        //!< web view left
    static final int S3E_WEBVIEW_TOP = 4;        //!< web view top
    static final int S3E_WEBVIEW_SCROLLING = 11;        //!< web view scrolling (on/off)
    static final int S3E_WEBVIEW_ZOOMING = 12;        //!< web view zooming (on/off)
    static final int S3E_WEBVIEW_DEBUG_ENABLE = 23;        //!< WebView debugging (on/off)
    /**
     * Single full-screen layout that holds every shown WebView; created lazily on first creation
     * and reused afterwards.
     */
    private RelativeLayout m_Container;
    /**
     * When non-null, applied as the user agent on every navigation.
     */
    private String m_UAString;
    /**
     * Next handle to hand out; starts at 1 and only grows.
     */
    private int m_LastHandle = 1;
    private int m_ModalHandle = -1;
    /**
     * Released handles stay in the map with a null value, so lookups treat them the same as
     * never-created handles.
     */
    private final Map<Integer, s3eWebViewContainer> m_Handles = Collections.synchronizedMap(new HashMap<>());
    /**
     * Replaced by a new instance on each fill, so s3eWebViewSendJavaScript uses whichever was made
     * last.
     */
    private InputHack m_InputHack;

    /**
     * Must run on the UI thread, since it builds views and adds the shared layout to the activity
     * the first time.
     */
    private void s3eWebViewCreate_real(int h, boolean transparent)
    {
        LoaderAPI.trace("CreateWebView");
        s3eWebViewContainer container = new s3eWebViewContainer();
        container.Init();
        if (m_Container == null)
        {
            m_Container = new RelativeLayout(LoaderAPI.getActivity());
            LoaderAPI.getActivity().addContentView(
                    m_Container,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        s3eWebViewFill(h, container, transparent);
    }

    /**
     * Configures a container's WebView and registers it under a handle. Passing -1 allocates the
     * next free handle, which is how s3eWebViewActivity registers its own view; any other value is
     * used as is. Returns the handle that was used.
     */
    public int s3eWebViewFill(final int h, final s3eWebViewContainer container, final boolean transparent)
    {
        int handle = h;

        if (handle == -1)
        {
            handle = m_LastHandle;
            m_LastHandle += 1;
        }
        // Below API 17 calls enablePlatformNotifications through reflection; any failure is only
        // traced and setup continues.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            try
            {
                Method method = WebView.class.getMethod("enablePlatformNotifications");
                method.invoke(container.m_WebView);
            }
            catch (Exception e)
            {
                LoaderAPI.trace("Exception calling enablePlatformNotifications via reflection: " + e);
            }
        }

        // Zoom controls default to on (config default 1), while storage and geolocation below
        // default to off (config default 0).
        boolean enableZoom = LoaderAPI.s3eConfigGet("AndroidWebViewZoomControlsEnable", 1) != 0;

        container.m_WebView.getSettings().setBuiltInZoomControls(enableZoom);
        container.m_WebView.getSettings().setJavaScriptEnabled(true);
        container.m_WebView.getSettings().setAllowContentAccess(true);
        container.m_WebView.getSettings().setAllowFileAccess(true);
        container.m_WebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        container.m_WebView.setWebViewClient(new AccessWebClient(h));
        container.m_WebView.setWebChromeClient(container.m_Client);
        boolean enableLocalStorage = LoaderAPI.s3eConfigGet("AndroidWebViewAPIEnable", 0) != 0;
        if (enableLocalStorage)
        {
            container.m_WebView.getSettings().setGeolocationEnabled(true);
            container.m_WebView.getSettings().setDomStorageEnabled(true);
            container.m_WebView.getSettings().setDatabaseEnabled(true);

            // Database files go in the app's private "database" directory.
            String databasePath = LoaderAPI.getActivity().getApplicationContext().getDir("database",
                    Context.MODE_PRIVATE).getPath();
            container.m_WebView.getSettings().setDatabasePath(databasePath);
        }
        if (transparent)
        {
            container.m_WebView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        else
        {
            container.m_WebView.setBackgroundColor(android.graphics.Color.WHITE);
        }
        container.m_WebView.setOnTouchListener(this);

        // Registering the container is what ends the wait in findWebView for this handle.
        synchronized (m_Handles)
        {
            m_Handles.put(handle, container);
        }
        WMJavaScriptInterface javaScriptInterface = new WMJavaScriptInterface(handle);
        m_InputHack = new InputHack();
        // Page scripts reach native code as s3e.exec(uri), tagged with this handle.
        container.m_WebView.addJavascriptInterface(javaScriptInterface, "s3e");

        return handle;
    }

    /**
     * Returns the handle at once while the view is built later on the UI thread; calls that take
     * this handle rely on findWebView's polling to wait for it.
     */
    private int s3eWebViewCreate(final boolean transparent)
    {
        final int handle = m_LastHandle++;
        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                s3eWebViewCreate_real(handle, transparent);
            }
        });
        LoaderAPI.trace("WebView creation complete");
        return handle;

    }

    /**
     * Returns 1 for an unknown handle or a view not currently shown, 0 after moving it. The layout
     * params are only RelativeLayout ones once the view has been added to the shared layout.
     */
    public int s3eWebViewResize_real(int handle, int x, int y, int w, int h)
    {
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
            return 1;

        if (!container.m_WebView.isShown())
        {
            return 1;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) container.m_WebView.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        params.width = w;
        params.height = h;
        container.m_WebView.setLayoutParams(params);
        return 0;
    }


    /**
     * runOnUiThread runs the task at once when called on the UI thread and otherwise posts it to
     * that thread's queue.
     */
    public int s3eWebViewResize(final int handle, final int x, final int y, final int w, final int h)
    {
        final int returnValue[] = new int[1];

        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
              public void run()
              {
                  returnValue[0] = s3eWebViewResize_real(handle, x, y, w, h);
              }
          }
        );

        return returnValue[0];
    }


    /**
     * A view that is already shown is detached first so it can be added again with new bounds.
     */
    public int s3eWebViewShow_real(int handle, int x, int y, int w, int h)
    {
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
        {
            return 1;
        }
        if (container.m_WebView.isShown())
        {
            s3eWebViewHide(handle);
        }
        RelativeLayout.LayoutParams rlp;
        // A zero width or height means the view fills the shared layout and x and y are ignored;
        // otherwise it gets exactly w by h at margins x, y.
        if ((w == 0) || (h == 0))
        {
            rlp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        else
        {
            rlp = new RelativeLayout.LayoutParams(w, h);
            rlp.leftMargin = x;
            rlp.topMargin = y;
        }
        m_Container.addView(container.m_WebView, rlp);

        return 0;
    }


    public int s3eWebViewShow(final int handle, final int x, final int y, final int w, final int h)
    {
        final int returnValue[] = new int[1];

        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                returnValue[0] = s3eWebViewShow_real(handle, x, y, w, h);
            }
        }
        );

        return returnValue[0];
    }


    /**
     * Looks up the handle on the calling thread, then detaches the view on the UI thread; returns
     * 1 for an unknown handle and 0 once removal is queued, without waiting for it.
     */
    public int s3eWebViewHide(final int handle)
    {
        final s3eWebViewContainer container = findWebView(handle);
        if (container == null) {
            return 1;
        }
        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                LoaderAPI.trace("removing WebView");

                ViewGroup parent = (ViewGroup) container.m_WebView.getParent();
                if (parent != null) {
                    parent.removeView(container.m_WebView);
                }
            }
        });
        return 0;
    }

    /**
     * Implemented natively. Its result decides whether the WebView cancels a page load; see
     * shouldOverrideUrlLoading.
     */
    private native boolean s3eWebViewLoading(int handle, String url);

    private native boolean s3eWebViewLoaded(int handle, String url);

    private native void s3eWebViewFailed(int handle, String url);

    private native void s3eWebViewExec(int handle, String uri);


    /**
     * Runs the text as a "javascript:" URL in the view, so it acts on the page that is currently
     * loaded.
     */
    public int s3eWebViewSendJavaScript(final int handle, final String text)
    {
        LoaderAPI.trace("s3eWebViewSendJavaScript: " + text);
        final s3eWebViewContainer container = findWebView(handle);
        if (container == null)
        {
            return 1;
        }
        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
            public void run()
            {
                // With keyboard protection enabled, the InputMethodManager instance is detached
                // only for the duration of loadUrl and restored right after.
                m_InputHack.DisableInputHandler();
                container.m_WebView.loadUrl("javascript:" + text);
                m_InputHack.EnableInputHandler();
            }
        });
        return 0;
    }


    /**
     * Reads layout values straight from the view. Returns -1 for an unknown handle, for scrolling
     * and for any id not listed; zooming gives 1 or 0.
     */
    public int s3eWebViewGetHandleProperty(final int handle, int property) {
        int result;
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
            return -1;
        switch (property) {
        case S3E_WEBVIEW_WIDTH:
            result = container.m_WebView.getWidth();
            break;
        case S3E_WEBVIEW_HEIGHT:
            result = container.m_WebView.getHeight();
            break;
        case S3E_WEBVIEW_LEFT:
            result = container.m_WebView.getLeft();
            break;
        case S3E_WEBVIEW_TOP:
            result = container.m_WebView.getTop();
            break;
        case S3E_WEBVIEW_SCROLLING:
            result = -1;
            break;
        case S3E_WEBVIEW_ZOOMING:
            result = container.m_WebView.getSettings().getBuiltInZoomControls() ? 1 : 0;
            break;
        default:
            result = -1;
            break;
        }
        return result;
    }


    /**
     * Returns -1 for an unknown handle or an unsupported id. Zooming returns its own id (12)
     * unchanged, and debug enable returns the value that was set.
     */
    public int s3eWebViewSetHandleProperty(int handle, int property, int value)
    {
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
            return -1;
        switch (property) {
        case S3E_WEBVIEW_SCROLLING:
            property = -1;
            break;
        case S3E_WEBVIEW_ZOOMING:
            container.m_WebView.getSettings().setBuiltInZoomControls(value != 0);
            break;
        case S3E_WEBVIEW_DEBUG_ENABLE:
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // This switch is process-wide: it affects every WebView, not just this handle's.
                WebView.setWebContentsDebuggingEnabled(value != 0);
                property = value;
            } else {
                property = -1;
            }
            break;
        default:
            property = -1;
        }
        return property;
    }

    public int s3eWebViewClearCache(final int handle)
    {
        final int returnValue[] = new int[1];
        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
              public void run() {
                  final s3eWebViewContainer container = findWebView(handle);
                  if (container == null){
                      returnValue[0] = 1;
                      return;
                  }

                  container.m_WebView.clearCache(true);
                  returnValue[0] = 0;
              }
          }
        );

        return returnValue[0];
    }

    /**
     * Pauses, detaches and unregisters the view before the container releases it, all in one task
     * on the UI thread. Returns 1 for an unknown handle and 0 on success.
     */
    public int s3eWebViewRelease(final int handle)
    {
        final int returnValue[] = new int[1];

        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
              public void run()
              {
                  s3eWebViewContainer container = findWebView(handle);
                  if (container == null)
                  {
                      returnValue[0] = 1;
                  }
                  else
                  {
                      container.m_WebView.onPause();
                      s3eWebViewHide(handle);
                      s3eWebViewRelease_handle(handle);
                      container.Release();
                      returnValue[0] = 0;
                  }
              }
          }
        );

        return returnValue[0];
    }

    /**
     * Stores null rather than removing the key, so later lookups of this handle poll and then
     * fail.
     */
    public void s3eWebViewRelease_handle(int handle)
    {
        synchronized (m_Handles)
        {
            m_Handles.put(handle, null);
        }
    }

    /**
     * Returns 2 while another modal activity is still open. Otherwise it hands the URL and this
     * API to s3eWebViewActivity, starts it, then yields in 20 ms steps until that activity's back
     * handling clears its API reference, and returns 0.
     */
    public int s3eWebViewCreateModal(String optionsString)
    {
        if (!s3eWebViewActivity.HasFinished()) {
            return 2;
        }
        s3eWebViewActivity.setURL(optionsString);
        s3eWebViewActivity.setWebView(this);
        LoaderAPI.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Intent i = new Intent(LoaderAPI.getActivity(), s3eWebViewActivity.class);
                LoaderAPI.getActivity().startActivity(i);
            }
        });
        while (!s3eWebViewActivity.HasFinished())
            LoaderAPI.s3eDeviceYield(20);

        return 0;
    }

    /**
     * Returns -1 for an unknown handle, 0 once the load is queued.
     */
    public int s3eWebViewNavigate(int handle, String url)
    {
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
            return -1;

        return s3eWebViewNavigate_webview(container.m_WebView, url, false);
    }

    public int s3eWebViewNavigate_webview(final WebView view, String url, boolean bNow)
    {
        if (view == null)
        {
            return 1;
        }
        if (url.startsWith("rom://"))
        {
            url = "file:///android_asset/" + url.substring(6);
        }
        else if (url.startsWith("ram://"))
        {
            url = "file:///" + LoaderAPI.getActivity().getFilesDir() + "/" + url.substring(6);
        }
        LoaderAPI.trace("Navigating to: " + url);
        if (m_UAString != null)
        {
            LoaderAPI.trace("UserAgent:" + m_UAString);
            view.getSettings().setUserAgentString(m_UAString);
        }
        if (bNow)
        {
            view.loadUrl(url);
            LoaderAPI.trace("Navigated to: " + url);
        }
        else
        {
            final String pageUrl = url;
            LoaderAPI.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    view.loadUrl(pageUrl);
                    LoaderAPI.trace("Navigated to: " + pageUrl);
                }
            });
        }
        return 0;
    }

    public boolean s3eWebViewIsVisible(int handle)
    {
        s3eWebViewContainer container = findWebView(handle);
        if (container == null)
            return false;

        return container.m_WebView.isShown();
    }

    /**
     * On Back with a modal handle set, clears the handle before releasing it so a second Back is
     * not handled twice.
     */
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (this.m_ModalHandle != -1))
        {
            LoaderAPI.trace("Quitting modal WebView");
            int modalHandle = this.m_ModalHandle;
            this.m_ModalHandle = -1;
            s3eWebViewRelease(modalHandle);
            return true;
        }
        return false;
    }

    /**
     * Gives the touched view focus on press and release if it lacks it.
     */
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            if (!view.hasFocus()) {
                view.requestFocus();
            }
        }
        return false; // false so it doesn't steal the event
    }

    /**
     * Waits for a handle whose view may still be in creation: up to 1000 polls with 10 ms sleeps,
     * about 10 seconds, before tracing and returning null. Interruptions are ignored and polling
     * continues.
     */
    private s3eWebViewContainer findWebView(int handle)
    {
        s3eWebViewContainer container = null;
        // The container may still be being created on the UI thread, so poll for it for a while
        for (int tries = 0; tries < 1000; tries++)
        {
            synchronized (m_Handles)
            {
                container = m_Handles.get(handle);
            }
            if (container != null)
                break;
            try
            {
                TimeUnit.MILLISECONDS.sleep(10L);
            }
            catch (InterruptedException e)
            {
            }
        }
        if (container == null)
        {
            LoaderAPI.trace("Invalid handle: " + handle);
            return null;
        }
        return container;
    }

    /**
     * Forwards page-load events of one WebView to native code, tagged with the handle given at
     * construction.
     */
    private class AccessWebClient extends WebViewClient
    {
        int m_handle = -1;

        public AccessWebClient(int handle)
        {
            this.m_handle = handle;
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            LoaderAPI.trace("onPageLoad: " + url);

            if (url.startsWith("market://"))
            {
                LoaderAPI.trace("Android market request: " + url);
                Context context = view.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            }
            boolean bExecLoading = s3eWebView.this.s3eWebViewLoading(this.m_handle, url);
            return url.startsWith("app://") || bExecLoading;
        }

        public void onPageFinished(WebView view, String url)
        {
            LoaderAPI.trace("onPageFinished: " + url);
            s3eWebView.this.s3eWebViewLoaded(this.m_handle, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            LoaderAPI.trace("onReceivedError: " + failingUrl);
            s3eWebView.this.s3eWebViewFailed(this.m_handle, failingUrl);
        }
    }

    /**
     * When AndroidWebViewKeyboardProtect is set, temporarily clears InputMethodManager's static
     * mInstance field by reflection and later restores the saved instance; with the config off
     * both methods do nothing.
     */
    private class InputHack
    {
        private boolean m_Enabled;
        private Field m_Field = null;
        private InputMethodManager m_InputMethodManager = null;

        public InputHack()
        {
            this.m_Enabled = (LoaderAPI.s3eConfigGet("AndroidWebViewKeyboardProtect", 0) != 0);
        }

        public void DisableInputHandler()
        {
            if (!this.m_Enabled)
                return;
            // Cleared first so a failed lookup leaves nothing for EnableInputHandler to restore.
            this.m_Field = null;
            this.m_InputMethodManager = null;
            try
            {
                this.m_Field = InputMethodManager.class.getDeclaredField("mInstance");
                if (this.m_Field != null)
                {
                    this.m_Field.setAccessible(true);
                }
                this.m_InputMethodManager = (InputMethodManager) this.m_Field.get(null);
                this.m_Field.set(null, null);
            }
            catch (Exception e)
            {
                LoaderAPI.trace("Could not disable InputMethodManager: " + e.getMessage());
            }
        }

        public void EnableInputHandler()
        {
            if (!this.m_Enabled)
                return;
            // Restores only if both the field and the old instance were captured by the matching
            // disable call.
            if ((this.m_Field == null) || (this.m_InputMethodManager == null))
            {
                LoaderAPI.trace("m_Field or m_InputMethodManager was null");
                return;
            }
            try
            {
                this.m_Field.set(null, this.m_InputMethodManager);
            }
            catch (Exception e)
            {
                LoaderAPI.trace("Could not restore InputMethodManager: " + e.getMessage());
            }
        }
    }

    /**
     * Object exposed to page scripts; only methods marked with JavascriptInterface can be called
     * from JavaScript.
     */
    public class WMJavaScriptInterface
    {
        private final int m_Handle;

        public WMJavaScriptInterface(int handle)
        {
            this.m_Handle = handle;
        }

        @JavascriptInterface
        public void exec(String uri)
        {
            s3eWebView.this.s3eWebViewExec(this.m_Handle, uri);
        }
    }
}
