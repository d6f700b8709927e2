/*
 * Immutable carrier of one EventType; notifySuspendResume builds one instance per notification and
 * hands it to all listeners.
 */
package com.cytelor.marmalade.event;

/**
 * Tells listeners that the app was suspended or resumed.
 */
public class SuspendResumeEvent {
    public enum EventType { SUSPEND, RESUME }

    public final EventType eventType;

    public SuspendResumeEvent(EventType eventType) {
        this.eventType = eventType;
    }
}
