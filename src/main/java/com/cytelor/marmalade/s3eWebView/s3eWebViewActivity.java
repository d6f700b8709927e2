/*
 * Full-screen activity for a modal WebView, configured through static fields that must be set
 * before it starts. With a view from setMainView it just shows that view under the given client.
 * Otherwise it builds its own WebView from a layout, registers it with the s3eWebView API under a
 * new handle and loads the stored URL. Pressing Back tears this down and clears the static API
 * reference, which is what HasFinished and s3eWebViewCreateModal wait on.
 */
package com.cytelor.marmalade.s3eWebView;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import com.cytelor.marmalade.webview.R;

public class s3eWebViewActivity extends FragmentActivity
{
    /**
     * Static because the starter hands these values over before the activity exists; they are read
     * in onCreate.
     */
    private static View s_view;
    private static String s_URL;
    private static s3eWebView s_WebViewAPI;
    private static s3eWebViewClient s_Client;
    private WebView m_WebView = null;
    private RelativeLayout m_Container = null;
    private s3eWebViewClient m_Client = null;
    private int m_WebViewHandle = -1;
    private s3eWebViewContainer m_WebViewContainer = null;

    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        if (s_view != null)
        {
            m_Client = s_Client;
            m_Client.setActivity(this);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            setContentView(s_view, lp);
            return;
        }

        setContentView(R.layout.webview_main);

        m_WebView = findViewById(R.id.webView);
        m_Container = findViewById(R.id.customViewContainer);
        m_Client = new s3eWebViewClient(m_WebView);
        m_Client.setContainer(m_Container);

        m_WebViewContainer = new s3eWebViewContainer();
        m_WebViewContainer.m_WebView = m_WebView;
        m_WebViewContainer.m_Client = m_Client;
        // Registers under a fresh handle (-1 requests one) so page events for this view reach
        // native code; s_WebViewAPI must already be set.
        m_WebViewHandle = s_WebViewAPI.s3eWebViewFill(-1, m_WebViewContainer, false);
        // Loads immediately, since onCreate already runs on the UI thread.
        s_WebViewAPI.s3eWebViewNavigate_webview(m_WebView, s_URL, true);
    }

    public static void setURL(String url)
    {
        s_URL = url;
    }

    public static void setWebView(s3eWebView api)
    {
        s_WebViewAPI = api;
    }

    /**
     * True once onBackPressed has cleared the API reference, or before any modal has been started.
     */
    public static boolean HasFinished()
    {
        return s_WebViewAPI == null;
    }

    public static void setMainView(View myView)
    {
        s_view = myView;
    }

    public static void setWebViewClient(s3eWebViewClient client)
    {
        s_Client = client;
    }

    /**
     * Handles Back in three cases: the setMainView mode closes the activity; an open custom view
     * is only hidden; otherwise the WebView is unregistered, paused and cleaned up, and the static
     * state is cleared so a waiting s3eWebViewCreateModal can return.
     */
    public void onBackPressed()
    {
        if (s_view != null)
        {
            m_Client.onHideCustomView();
            s_view = null;
            s_Client = null;
            super.onBackPressed();
            finish();
            return;
        }
        if ((m_Client != null) && (m_Client.isInCustomView()))
        {
            m_Client.onHideCustomView();
            return;
        }
        s_WebViewAPI.s3eWebViewRelease_handle(m_WebViewHandle);
        m_WebView.onPause();
        m_Client.clean();
        super.onBackPressed();
        finish();
        m_WebView = null;
        s_WebViewAPI = null;
        s_URL = null;
        m_WebViewContainer.m_WebView = null;
        m_WebViewContainer.m_Client = null;
        m_WebViewContainer = null;
    }

    /**
     * The WebView is left running while a custom view is shown; onResume follows the same rule.
     */
    protected void onPause()
    {
        if (m_WebView != null)
        {
            if (!m_Client.isInCustomView())
            {
                m_WebView.onPause();
            }
        }
        super.onPause();
    }

    protected void onResume()
    {
        if (m_WebView != null)
        {
            if (!m_Client.isInCustomView())
            {
                m_WebView.onResume();
            }
        }
        super.onResume();
    }
}
