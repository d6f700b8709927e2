/*
 * Owns one WebView and its s3eWebViewClient, both created on the LoaderAPI activity by Init. It
 * pauses and resumes that WebView when LoaderAPI reports suspend and resume events. Init must run
 * before events arrive, and Release unregisters the listener.
 */
package com.cytelor.marmalade.s3eWebView;

import android.os.Looper;
import android.webkit.WebView;

import com.cytelor.marmalade.LoaderAPI;
import com.cytelor.marmalade.event.SuspendResumeEvent;
import com.cytelor.marmalade.event.SuspendResumeListener;

class s3eWebViewContainer implements SuspendResumeListener {
    public s3eWebViewContainer() {}

    public void Init() {
        m_WebView = new WebView(LoaderAPI.getActivity());
        m_Client = new s3eWebViewClient(m_WebView);
        LoaderAPI.addSuspendResumeListener(this);
        // Records whether Init ran on the main thread. If it did, later events are posted to the
        // UI thread; otherwise they are handled on the thread that delivers them.
        m_CreatedOnUiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    @Override
    public void onSuspendResumeEvent(final SuspendResumeEvent event) {
        // Suspend and resume are skipped while a custom view is showing, so the WebView is neither
        // paused nor resumed then.
        if (!m_Client.isInCustomView()) {
            if (m_CreatedOnUiThread)
                LoaderAPI.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        onSuspendResume_real(event);
                    }
                });
            else
                onSuspendResume_real(event);
        }
    }

    private void onSuspendResume_real(final SuspendResumeEvent event)
    {
        // Event types other than suspend and resume are ignored.
        if (event.eventType == SuspendResumeEvent.EventType.SUSPEND)
        {
            m_WebView.onPause();
        }
        else if (event.eventType == SuspendResumeEvent.EventType.RESUME)
        {
            m_WebView.onResume();
        }
    }

    public void Release() {
        // The client's clean method is not called here; only the references are dropped.
        m_WebView = null;
        m_Client = null;
        LoaderAPI.removeSuspendResumeListener(this);
    }

    public WebView m_WebView = null;
    public s3eWebViewClient m_Client = null;
    public boolean m_CreatedOnUiThread = false;
}
