package com.cytelor.marmalade;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import org.libsdl.app.SDLActivity;

abstract public class AbstractIC implements InputConnection
{

    private int metaKeyState = 0;

    public boolean sendKeyEvent(KeyEvent event)
    {
        int modifierMeta = 0;
        switch (event.getKeyCode())
        {
            case 57:
                modifierMeta = KeyEvent.META_ALT_LEFT_ON;
                break;
            case 58:
                modifierMeta = KeyEvent.META_ALT_RIGHT_ON;
                break;
            case 59:
                modifierMeta = KeyEvent.META_SHIFT_LEFT_ON;
                break;
            case 60:
                modifierMeta = KeyEvent.META_SHIFT_RIGHT_ON;
                break;
            case 113:
                modifierMeta = KeyEvent.META_CTRL_LEFT_ON;
                break;
            case 114:
                modifierMeta = KeyEvent.META_CTRL_RIGHT_ON;
                break;
            case 115:
                modifierMeta = KeyEvent.META_CAPS_LOCK_ON;
                break;
            case 116:
                modifierMeta = KeyEvent.META_SCROLL_LOCK_ON;
                break;
            case 117:
                modifierMeta = KeyEvent.META_META_LEFT_ON;
                break;
            case 118:
                modifierMeta = KeyEvent.META_META_RIGHT_ON;
                break;
            case 143:
                modifierMeta = KeyEvent.META_NUM_LOCK_ON;
                break;
        }
        int state = event.getAction();

        if (state == KeyEvent.ACTION_DOWN) {
            metaKeyState |= modifierMeta;
        } else {
            metaKeyState &= ~modifierMeta;
        }

        return true;
    }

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
        int mismatchedStates = states & metaKeyState;
        metaKeyState = (metaKeyState) ^ (mismatchedStates);
        if ((mismatchedStates & KeyEvent.META_SHIFT_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(59);
        }
        if ((mismatchedStates & KeyEvent.META_SHIFT_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(60);
        }
        if ((mismatchedStates & KeyEvent.META_ALT_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(57);
        }
        if ((mismatchedStates & KeyEvent.META_ALT_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(58);
        }
        if ((mismatchedStates & KeyEvent.META_CTRL_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(113);
        }
        if ((mismatchedStates & KeyEvent.META_CTRL_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(114);
        }
        if ((mismatchedStates & KeyEvent.META_META_LEFT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(117);
        }
        if ((mismatchedStates & KeyEvent.META_META_RIGHT_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(118);
        }
        if ((mismatchedStates & KeyEvent.META_CAPS_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(115);
        }
        if ((mismatchedStates & KeyEvent.META_NUM_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(143);
        }
        if ((mismatchedStates & KeyEvent.META_SCROLL_LOCK_ON) != 0)
        {
            SDLActivity.onNativeKeyUp(116);
        }
        return true;
    }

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
