/*
 * Starts the SDL-based activity, registers itself with LoaderAPI and lays a full-screen
 * NativeInputProxyView over the content, then turns pause and resume into suspend and resume
 * events for LoaderAPI's listeners. The textInput fields form one snapshot, written together under
 * textInputLock. pendingShortcuts is a concurrent deque, so it is filled and drained without that
 * lock.
 */
package com.cytelor.marmalade;

import android.os.Bundle;
import android.view.ViewGroup;

import com.cytelor.marmalade.event.SuspendResumeEvent;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.libsdl.app.SDLActivityOverride;

/**
 * The app's launcher activity. The engine reads the text input that NativeInputProxyView
 * publishes here under textInputLock, and the shortcut codes queued on pendingShortcuts.
 */
public class LoaderActivity extends SDLActivityOverride {
    final Object textInputLock = new Object();
    boolean textInputPendingUserEndRequest = false;
    boolean textInputPendingUpdate = false;
    int textInputPendingSelectionStart = 0;
    int textInputPendingSelectionEnd = 0;
    int textInputPendingCompositionStart = 0;
    int textInputPendingCompositionEnd = 0;
    /**
     * UTF-8 bytes of the edited text; the selection and composition fields are byte offsets into
     * it, so "héllo" ends at 6, not 5.
     */
    byte[] textInputPendingBuffer = new byte[0];
    final Deque<Integer> pendingShortcuts = new ConcurrentLinkedDeque<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the proxy view is built, so code that view runs can already reach the
        // activity through LoaderAPI.
        LoaderAPI.activity = this;
        addContentView(new NativeInputProxyView(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onPause() {
        // SUSPEND goes out before super.onPause and RESUME after super.onResume, so listeners run
        // while the activity is still, or is already, in its resumed state.
        LoaderAPI.notifySuspendResume(SuspendResumeEvent.EventType.SUSPEND);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoaderAPI.notifySuspendResume(SuspendResumeEvent.EventType.RESUME);
    }
}
