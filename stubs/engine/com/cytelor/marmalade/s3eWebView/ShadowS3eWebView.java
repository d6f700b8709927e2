/*
 * Robolectric shadow that swaps the named class's native hooks for Java bodies, all appending to
 * one static list shared by every instance.
 */
package com.cytelor.marmalade.s3eWebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine's side of s3eWebView's JNI calls, which can't run here. It
 * records each call that the engine receives, as "name handle text", and lets every load go on.
 */
@Implements(className = "com.cytelor.marmalade.s3eWebView.s3eWebView")
public class ShadowS3eWebView {
    public static final List<String> received = new ArrayList<>();

    @Implementation
    protected boolean s3eWebViewLoading(int handle, String url) {
        received.add("Loading " + handle + " " + url);
        return false;
    }

    @Implementation
    protected boolean s3eWebViewLoaded(int handle, String url) {
        received.add("Loaded " + handle + " " + url);
        return false;
    }

    @Implementation
    protected void s3eWebViewFailed(int handle, String url) {
        received.add("Failed " + handle + " " + url);
    }

    @Implementation
    protected void s3eWebViewExec(int handle, String uri) {
        received.add("Exec " + handle + " " + uri);
    }
}
