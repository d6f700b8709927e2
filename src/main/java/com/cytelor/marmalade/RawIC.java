/*
 * Input connection for raw mode: the down and up actions of each key event go to SDL's native key
 * handlers by key code alone, while every text query reports no text and every editing call
 * returns false. As a result, characters reach the engine only as key events, and keyboard edits
 * through this connection change no buffer.
 */
package com.cytelor.marmalade;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputContentInfo;

import org.libsdl.app.SDLActivity;

/**
 * Connection for raw input: there is no text to edit, so key events go straight to the native
 * key handler and every text call is declined.
 */
public class RawIC extends AbstractIC
{

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        // Only ACTION_DOWN and ACTION_UP are forwarded; other actions, such as ACTION_MULTIPLE,
        // reach only the superclass. Meta state and repeat count are not passed on.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            SDLActivity.onNativeKeyDown(event.getKeyCode());
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            SDLActivity.onNativeKeyUp(event.getKeyCode());
        }

        // The superclass sees every event, forwarded or not, and its answer is what the caller
        // gets.
        return super.sendKeyEvent(event);
    }

    @Override
    public CharSequence getTextBeforeCursor(int n, int flags)
    {
        // An empty string, not null, tells the IME the call worked and there is simply no text;
        // the same holds for the two queries below.
        return "";
    }

    @Override
    public CharSequence getTextAfterCursor(int n, int flags)
    {
        return "";
    }

    @Override
    public CharSequence getSelectedText(int flags)
    {
        return "";
    }

    @Override
    public int getCursorCapsMode(int reqModes)
    {
        // No caps-mode bits are set, so the IME is never asked to capitalise.
        return 0;
    }

    @Override
    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
    {
        // null reports that no extracted text is available.
        return null;
    }

    @Override
    public boolean deleteSurroundingText(int before, int after)
    {
        return false;
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int before, int after)
    {
        return false;
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition)
    {
        return false;
    }

    @Override
    public boolean setComposingRegion(int start, int end)
    {
        return false;
    }

    @Override
    public boolean finishComposingText()
    {
        return false;
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition)
    {
        // Committed text is discarded; characters arrive only as key events through sendKeyEvent.
        return false;
    }

    @Override
    public boolean commitCompletion(CompletionInfo completion)
    {
        return false;
    }

    @Override
    public boolean commitCorrection(CorrectionInfo correction)
    {
        return false;
    }

    @Override
    public boolean setSelection(int start, int end)
    {
        return false;
    }

    @Override
    public boolean performEditorAction(int editorAction)
    {
        return false;
    }

    @Override
    public boolean performContextMenuAction(int id)
    {
        return false;
    }

    @Override
    public boolean beginBatchEdit()
    {
        // Batch depth is not tracked, so both batch calls return false at once.
        return false;
    }

    @Override
    public boolean endBatchEdit()
    {
        return false;
    }

    @Override
    public boolean reportFullscreenMode(boolean enabled)
    {
        return false;
    }

    @Override
    public boolean requestCursorUpdates(int cursorUpdateMode)
    {
        return false;
    }

    @Override
    public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts)
    {
        return false;
    }
}
