/*
 * Callback that LoaderAPI runs for each registered listener when the activity pauses or resumes.
 */
package com.cytelor.marmalade.event;

public interface SuspendResumeListener {
    void onSuspendResumeEvent(SuspendResumeEvent event);
}
