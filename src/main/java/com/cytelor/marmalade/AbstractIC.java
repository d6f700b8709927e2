/*
 * Tracks which modifier and lock keys are held as a bitmask of KeyEvent META flags and tells SDL
 * about releases, as the shared base of an InputConnection. sendKeyEvent keeps the mask current by
 * setting a key's flag on press and clearing it on any other action. clearMetaKeyStates later uses
 * that mask to send SDL a key-up for each held key it releases. Subclasses supply the rest of
 * InputConnection, including the finishComposingText that closeConnection calls.
 */
package com.cytelor.marmalade;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import org.libsdl.app.SDLActivity;

abstract public class AbstractIC implements InputConnection
{

    /**
     * Bitwise OR of META_*_ON flags for the side-specific modifier and lock keys currently held;
     * starts with nothing held.
     */
    private int metaKeyState = 0;

    public boolean sendKeyEvent(KeyEvent event)
    {
        // Stays 0 for any key that is not a modifier or lock key, so the mask updates below leave
        // the state unchanged for ordinary keys.
        int modifierMeta = 0;
        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_ALT_LEFT:
                modifierMeta = KeyEvent.META_ALT_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                modifierMeta = KeyEvent.META_ALT_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                modifierMeta = KeyEvent.META_SHIFT_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                modifierMeta = KeyEvent.META_SHIFT_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                modifierMeta = KeyEvent.META_CTRL_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                modifierMeta = KeyEvent.META_CTRL_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                modifierMeta = KeyEvent.META_CAPS_LOCK_ON;
                break;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                modifierMeta = KeyEvent.META_SCROLL_LOCK_ON;
                break;
            case KeyEvent.KEYCODE_META_LEFT:
                modifierMeta = KeyEvent.META_META_LEFT_ON;
                break;
            case KeyEvent.KEYCODE_META_RIGHT:
                modifierMeta = KeyEvent.META_META_RIGHT_ON;
                break;
            case KeyEvent.KEYCODE_NUM_LOCK:
                modifierMeta = KeyEvent.META_NUM_LOCK_ON;
                break;
        }
        int state = event.getAction();

        // Every action other than ACTION_DOWN, including ACTION_MULTIPLE, counts as a release of
        // the key.
        if (state == KeyEvent.ACTION_DOWN) {
            metaKeyState |= modifierMeta;
        } else {
            metaKeyState &= ~modifierMeta;
        }

        // Only the modifier bookkeeping happens here; the event is always reported as handled.
        return true;
    }

    /**
     * Expands each side-neutral flag into both of its left and right flags, so a caller passing
     * META_SHIFT_ON releases either Shift key.
     */
    public boolean clearMetaKeyStates(int states)
    {
        if ((states & KeyEvent.META_ALT_ON) != 0)
        {
            states |= KeyEvent.META_ALT_LEFT_ON;
            states |= KeyEvent.META_ALT_RIGHT_ON;
        }
        if ((states & KeyEvent.META_SHIFT_ON) != 0)
        {
            states |= KeyEvent.META_SHIFT_LEFT_ON;
            states |= KeyEvent.META_SHIFT_RIGHT_ON;
        }
        if ((states & KeyEvent.META_CTRL_ON) != 0)
        {
            states |= KeyEvent.META_CTRL_LEFT_ON;
            states |= KeyEvent.META_CTRL_RIGHT_ON;
        }
        if ((states & KeyEvent.META_META_ON) != 0)
        {
            states |= KeyEvent.META_META_LEFT_ON;
            states |= KeyEvent.META_META_RIGHT_ON;
        }
        // Only keys that are both requested and actually held get released. Example: the caller
        // passes META_SHIFT_ON while left Shift and left Ctrl are held, so only META_SHIFT_LEFT_ON
        // survives the AND; SDL gets one Shift-left key-up and Ctrl stays held.
        int releasedStates = states & metaKeyState;
        // Because releasedStates is a subset of metaKeyState, XOR here clears exactly those bits.
        metaKeyState ^= releasedStates;
        if ((releasedStates & KeyEvent.META_SHIFT_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SHIFT_LEFT);
        }
        if ((releasedStates & KeyEvent.META_SHIFT_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SHIFT_RIGHT);
        }
        if ((releasedStates & KeyEvent.META_ALT_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ALT_LEFT);
        }
        if ((releasedStates & KeyEvent.META_ALT_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_ALT_RIGHT);
        }
        if ((releasedStates & KeyEvent.META_CTRL_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_LEFT);
        }
        if ((releasedStates & KeyEvent.META_CTRL_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CTRL_RIGHT);
        }
        if ((releasedStates & KeyEvent.META_META_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_META_LEFT);
        }
        if ((releasedStates & KeyEvent.META_META_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_META_RIGHT);
        }
        // Lock keys have no side-neutral flag above, so they are released only when their own flag
        // is passed in.
        if ((releasedStates & KeyEvent.META_CAPS_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_CAPS_LOCK);
        }
        if ((releasedStates & KeyEvent.META_NUM_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_NUM_LOCK);
        }
        if ((releasedStates & KeyEvent.META_SCROLL_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(KeyEvent.KEYCODE_SCROLL_LOCK);
        }
        return true;
    }

    /**
     * Commits any pending composition before the connection goes away, using the subclass's
     * finishComposingText.
     */
    public void closeConnection()
    {
        finishComposingText();
    }

    public Handler getHandler()
    {
        return null;
    }

    public boolean performPrivateCommand(String s, Bundle b)
    {
        return false;
    }

}
