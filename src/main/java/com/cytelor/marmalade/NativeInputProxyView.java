package com.cytelor.marmalade;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.libsdl.app.SDLActivity;

final class NativeInputProxyView extends View
{
    /**
     * Edited UTF-16 content. initializeIndexUtf8to16 may overwrite unpaired surrogates in place
     * with REPLACEMENT_CHAR, so its chars can change while its length stays the same.
     */
    final StringBuilder text = new StringBuilder();
    /**
     * Maps each UTF-8 byte offset of text to the UTF-16 index where that byte's code point starts,
     * plus one extra slot holding text.length(). The array is nondecreasing, which indexUtf16to8
     * relies on for its binary search. Edits set it to null so the next text notification rebuilds
     * it.
     */
    private int[] indexUtf8to16 = null;
    /**
     * Selection and composition bounds are UTF-16 indexes into text. A composition of [0, 0) means
     * no composition, and setComposingText then replaces the selection instead.
     */
    int selectionStart = 0;
    int selectionEnd = 0;
    int compositionStart = 0;
    int compositionEnd = 0;

    /**
     * Settings read when onCreateInputConnection builds the EditorInfo. multiLine is also read by
     * onKeyDown, and maxLength by the edit methods, where a positive value caps the text length in
     * UTF-16 chars and zero means no cap.
     */
    int keyboardType = 0;
    int keyboardAction = 0;
    boolean password = false;
    boolean ascii = false;
    boolean multiLine = false;
    int capitalize = 0;
    boolean typingAssistance = false;
    boolean formattingAssistance = false;
    boolean rawInput = false;
    int maxLength = 0;

    /**
     * Gates the whole editor: while false, onCheckIsTextEditor reports no editor and
     * onCreateInputConnection returns null.
     */
    private boolean enabled;
    /**
     * Connection given to the IME in text mode, and the one onKeyDown commits typed keys into.
     * Each onCreateInputConnection replaces it, and raw mode sets it to null.
     */
    private TextInputConnection inputConnection;
    RawIC rawInputConnection;
    private final LoaderActivity activity;
    private final InputMethodManager imm;
    private final StringBuilder keyDownSB;
    /**
     * Nesting depth of beginBatchEdit calls. While it is positive, notifyTextUpdate only records
     * what is owed, in pendingUpdate for the selection and pendingJamUpdate for the text.
     */
    private int batchEdit;
    private boolean pendingUpdate;
    private boolean pendingJamUpdate;
    /**
     * Request saved when the IME asked to monitor extracted text; while it is set, every selection
     * notification also pushes fresh extracted text.
     */
    private ExtractedTextRequest monitorExtractedText;
    /**
     * Single instance reused by createExtractedText, so every ExtractedText this view returns is
     * the same object.
     */
    private final ExtractedText extractedText;

    /**
     * Starts disabled with a RawIC already in place; the InputMethodManager is fetched once here
     * and used by all later notifications.
     */
    public NativeInputProxyView(LoaderActivity activity)
    {
        super(activity);

        enabled = false;
        inputConnection = null;
        rawInputConnection = new RawIC();

        keyDownSB = new StringBuilder();

        batchEdit = 0;
        pendingUpdate = false;
        pendingJamUpdate = false;
        monitorExtractedText = null;
        extractedText = new ExtractedText();

        this.activity = activity;
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Called after state changes; throws with a dump of the buffer and both ranges when a start is
     * negative or an end lies past the text.
     */
    private void checkConsistency()
    {
        if ((selectionStart < 0) || (compositionStart < 0) ||
                (selectionEnd > text.length()) || (compositionEnd > text.length()))
        {
            throw new AssertionError("text: '" + text + "' (" + text.length() + ")" +
                    " s: [" + selectionStart + ", " + selectionEnd + ")" +
                    " c: [" + compositionStart + ", " + compositionEnd + ")");
        }
    }

    /**
     * If the view is already focused, restartInput makes the IME rebuild its connection so the
     * current settings and text apply. Otherwise the soft keyboard is requested only when
     * requestFocus succeeds.
     */
    void beginInput()
    {
        enabled = true;
        this.setFocusableInTouchMode(true);

        if (isFocused())
        {
            imm.restartInput(this);
            imm.showSoftInput(this, 0);
        }
        else
        {
            if (this.requestFocus())
            {
                imm.showSoftInput(this, 0);
            }
        }
    }

    /**
     * Hides the keyboard only when this view holds focus. It then drops focusability and disables
     * the editor, so onCreateInputConnection returns null until beginInput runs again.
     */
    void endInput()
    {
        if (isFocused())
        {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            clearFocus();
        }

        this.setFocusable(false);

        enabled = false;
    }

    /**
     * restartInput makes the IME drop its connection and call onCreateInputConnection again,
     * picking up text or settings changed outside the connection.
     */
    void notifyTextChanged()
    {
        imm.restartInput(this);
    }

    /**
     * Reports only the selection to the IME, with nothing published to the activity; like any
     * update it is deferred while a batch edit is open.
     */
    void notifySelectionChanged()
    {
        notifyTextUpdate(true, false);
    }

    /**
     * While editing, printing keys, space and, in multi-line fields, Enter are committed as text.
     * The reused keyDownSB avoids an allocation per key. Everything else, including dead accent
     * keys and Enter in single-line fields, goes to the native key handler, and the event is
     * always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        final TextInputConnection inputConnection = this.inputConnection;

        if (enabled && inputConnection != null)
        {
            // getUnicodeChar applies the event's meta state, so Shift plus a commits 'A';
            // appendCodePoint writes a supplementary character as two chars.
            if (event.isPrintingKey() && ((event.getUnicodeChar() & KeyCharacterMap.COMBINING_ACCENT) == 0))
            {
                keyDownSB.setLength(0);
                keyDownSB.appendCodePoint(event.getUnicodeChar());
                inputConnection.commitText(keyDownSB, 1);

                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_SPACE)
            {
                inputConnection.commitText(" ", 1);
                return true;
            }
            else if (multiLine && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
            {
                inputConnection.commitText("\n", 1);
                return true;
            }
        }

        SDLActivity.onNativeKeyDown(keyCode);

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Every release is forwarded natively and consumed, whether or not its press was committed
        // as text.
        SDLActivity.onNativeKeyUp(keyCode);

        return true;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
    {
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * True only when the device reports a QWERTY keyboard that is currently exposed; a keyboard
     * that is present but hidden counts as none.
     */
    private boolean hasHardwareKeyboard()
    {
        final Configuration configuration = getResources().getConfiguration();
        return (configuration.keyboard == Configuration.KEYBOARD_QWERTY) &&
                (configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event)
    {
        // Acts on the release of Back before the IME sees it. Without an exposed hardware
        // keyboard, the release sets the activity's pending user end request under the shared
        // lock, and the event still continues to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
        {
            if (!hasHardwareKeyboard())
            {
                synchronized (activity.textInputLock)
                {
                    activity.textInputPendingUserEndRequest = true;
                }
            }
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * forSelection reports selection and composition to the IME, and forText publishes the text
     * and its UTF-8 offsets to the activity. Inside a batch edit both are only recorded and later
     * replayed by endBatchEdit, but postInvalidate runs every time.
     */
    private void notifyTextUpdate(boolean forSelection, boolean forText)
    {
        postInvalidate();

        if (batchEdit > 0)
        {
            if (forSelection)
            {
                pendingUpdate = true;
            }

            if (forText)
            {
                pendingJamUpdate = true;
            }

            return;
        }

        if (forSelection)
        {
            imm.updateSelection(this, selectionStart, selectionEnd,
                    compositionStart, compositionEnd);

            if (monitorExtractedText != null)
            {
                final ExtractedText extractedText = createExtractedText(monitorExtractedText);
                imm.updateExtractedText(this, monitorExtractedText.token, extractedText);
            }
        }

        if (forText)
        {
            boolean forceRestart = false;

            synchronized (activity.textInputLock)
            {
                activity.textInputPendingUpdate = true;

                // The index is rebuilt when it is null after an edit, or whenever the selection is
                // reported too. The rebuild also stores the UTF-8 bytes in
                // activity.textInputPendingBuffer, so a text-only notification with a valid index
                // keeps the buffer already published.
                if (forSelection || (indexUtf8to16 == null))
                {
                    forceRestart = initializeIndexUtf8to16(text);
                }

                // Converted to UTF-8 byte offsets inside the lock, so the buffer and its four
                // offsets are written within one synchronized block.
                activity.textInputPendingSelectionStart = indexUtf16to8(indexUtf8to16, selectionStart);
                activity.textInputPendingSelectionEnd = indexUtf16to8(indexUtf8to16, selectionEnd);
                activity.textInputPendingCompositionStart = indexUtf16to8(indexUtf8to16, compositionStart);
                activity.textInputPendingCompositionEnd = indexUtf16to8(indexUtf8to16, compositionEnd);
            }

            // If unpaired surrogates were replaced, the text now differs from what the IME holds,
            // so the connection is restarted after the lock is released.
            if (forceRestart)
            {
                imm.restartInput(this);
            }
        }
    }

    /**
     * Works in two passes. The first counts UTF-8 bytes and replaces unpaired surrogates with
     * REPLACEMENT_CHAR, so the second can assume every high surrogate is followed by its low one.
     * The second encodes the bytes and records, for each one, the UTF-16 index where its code
     * point starts. Example: "aé" yields bytes 61 C3 A9 and indexes [0, 1, 1, 2].
     */
    private boolean initializeIndexUtf8to16(StringBuilder text)
    {
        int byteCount = 0;
        boolean surrogateError = false;

        final int length = text.length();

        for (int i = 0; i < length; i++)
        {
            final char c = text.charAt(i);

            // A low surrogate reached here is unpaired, since pairs are skipped whole; a high
            // surrogate at the end or before a non-low char is too. Replacing it keeps the length,
            // so i stays valid.
            if (Character.isSurrogate(c))
            {
                if (((i + 1) < length) && Character.isSurrogatePair(c, text.charAt(i + 1)))
                {
                    final int codePoint = Character.toCodePoint(c, text.charAt(i + 1));
                    byteCount += utf8ByteLength(codePoint);
                    i++;
                }
                else
                {
                    text.setCharAt(i, REPLACEMENT_CHAR);
                    byteCount += utf8ByteLength(REPLACEMENT_CHAR);
                    surrogateError = true;
                }
            }
            else
            {
                byteCount += utf8ByteLength(c);
            }
        }

        final byte[] bytes = new byte[byteCount];
        final int[] indexes = new int[byteCount + 1];

        int o = 0;

        for (int i = 0; i < length; i++)
        {
            // UTF-16 index of the first char of this code point
            final int charIndex = i;
            int codePoint = text.charAt(i);

            // After the first pass any high surrogate here is paired, so reading i + 1 stays
            // inside the text.
            if (Character.isHighSurrogate((char) codePoint))
            {
                codePoint = Character.toCodePoint((char) codePoint, text.charAt(i + 1));
                i++;
            }

            // Standard UTF-8 forms of one to four bytes. All bytes of one code point share its
            // starting UTF-16 index, which creates the runs of equal values that indexUtf16to8
            // walks back over.
            if (codePoint <= 0x7f)
            {
                bytes[o] = (byte) codePoint;
                indexes[o] = charIndex;
                o++;
            }
            else if (codePoint <= 0x7ff)
            {
                bytes[o] = (byte) (0xc0 | ((codePoint >> 6) & 0x1f));
                indexes[o] = charIndex;
                o++;

                bytes[o] = (byte) (0x80 | (codePoint & 0x3f));
                indexes[o] = charIndex;
                o++;
            }
            else if (codePoint <= 0xffff)
            {
                bytes[o] = (byte) (0xe0 | ((codePoint >> 12) & 0xf));
                indexes[o] = charIndex;
                o++;

                bytes[o] = (byte) (0x80 | ((codePoint >> 6) & 0x3f));
                indexes[o] = charIndex;
                o++;

                bytes[o] = (byte) (0x80 | (codePoint & 0x3f));
                indexes[o] = charIndex;
                o++;
            }
            else
            {
                bytes[o] = (byte) (0xf0 | ((codePoint >> 18) & 0x7));
                indexes[o] = charIndex;
                o++;

                bytes[o] = (byte) (0x80 | ((codePoint >> 12) & 0x3f));
                indexes[o] = charIndex;
                o++;

                bytes[o] = (byte) (0x80 | ((codePoint >> 6) & 0x3f));
                indexes[o] = charIndex;
                o++;

                bytes[o] = (byte) (0x80 | (codePoint & 0x3f));
                indexes[o] = charIndex;
                o++;
            }
        }

        // The extra final slot maps a byte offset equal to the byte count to the end of the text,
        // so an end-of-text offset still resolves.
        indexes[o] = length;

        // Both passes must arrive at the same byte count, or the table and the buffer would
        // disagree.
        if (o != byteCount)
        {
            throw new AssertionError("Bad conversion math");
        }

        indexUtf8to16 = indexes;
        activity.textInputPendingBuffer = bytes;

        // True tells the caller that the text was changed in place.
        return surrogateError;
    }

    /**
     * Reverse lookup from a UTF-16 index to a UTF-8 offset. binarySearch may land on any byte of a
     * run sharing one index, so the loop walks back to the first. An index missing from the table,
     * such as a position between two surrogates, takes the insertion point. Example: for "a"
     * followed by one 4-byte emoji the indexes are [0, 1, 1, 1, 1, 3]; index 1 gives 1, index 3
     * gives 5, and index 2 is missing and gives its insertion point 5.
     */
    private static int indexUtf16to8(int[] indexes, int index)
    {
        int o = Arrays.binarySearch(indexes, index);

        if (o < 0)
        {
            o = -(o + 1);
        }

        while (o > 0)
        {
            if (indexes[o] == indexes[o - 1])
            {
                o--;
            }
            else
            {
                break;
            }
        }

        return o;
    }

    /**
     * Returns the whole text at offset zero unless the request has a positive hintMaxChars smaller
     * than the text; then it returns a window around the selection. Partial offsets of -1 mark the
     * whole extracted text as replaced.
     */
    private ExtractedText createExtractedText(ExtractedTextRequest req)
    {
        final ExtractedText et = extractedText;
        et.text = text;
        et.startOffset = 0;

        if ((req.hintMaxChars > 0) && (req.hintMaxChars < text.length()))
        {
            final int maxChars = req.hintMaxChars;
            final int tooMuch = text.length() - maxChars;
            final int beforeStart = selectionStart;
            final int afterEnd = text.length() - selectionEnd;

            // When the text outside the selection is no longer than the excess, only the selected
            // text is returned, even if that exceeds the hint.
            if (beforeStart + afterEnd - tooMuch <= 0)
            {
                et.text = text.substring(selectionStart, selectionEnd);
                et.startOffset = selectionStart;
            }
            else
            {
                // Chop evenly from both sides first, then the rest from before, then from after
                final int evenChop = Math.min(tooMuch / 2, Math.min(beforeStart, afterEnd));
                final int restBefore = beforeStart - evenChop;
                final int restAfter = afterEnd - evenChop;
                final int restChop = tooMuch - evenChop * 2;
                final int chopBefore = Math.min(restChop, restBefore);
                final int keepAfter = restAfter - Math.min(restChop - chopBefore, restAfter);
                final int start = selectionStart - (restBefore - chopBefore);
                final int end = selectionEnd + keepAfter;
                et.text = text.substring(start, end);
                et.startOffset = start;
            }
        }

        et.partialStartOffset = -1;
        et.partialEndOffset = -1;
        et.selectionStart = selectionStart;
        et.selectionEnd = selectionEnd;

        return et;
    }

    @Override
    public boolean onCheckIsTextEditor()
    {
        // Lets the framework treat the view as a text editor only while input is enabled.
        return enabled;
    }

    /**
     * Returns null while disabled, so no IME attaches. Raw input gets a fresh RawIC with
     * TYPE_NULL and drops the stored text connection. Otherwise a new TextInputConnection
     * replaces the stored one.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo)
    {
        if (!enabled)
        {
            return null;
        }

        // Flags shared by both modes: no personalized learning where the API level supports it,
        // and no fullscreen extract UI.
        editorInfo.packageName = getContext().getPackageName();
        editorInfo.imeOptions = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }

        editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;

        if (rawInput)
        {
            editorInfo.imeOptions |= EditorInfo.IME_FLAG_FORCE_ASCII;
            editorInfo.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION;

            editorInfo.inputType = InputType.TYPE_NULL;
            inputConnection = null;
            rawInputConnection = new RawIC();
            return rawInputConnection;
        }

        // keyboardAction 1 to 5 each select an explicit action. Any other value asks for Done only
        // in single-line fields and leaves the action unset in multi-line ones.
        switch (keyboardAction)
        {
            case 1:
                editorInfo.imeOptions |= EditorInfo.IME_ACTION_DONE;
                break;

            case 2:
                editorInfo.imeOptions |= EditorInfo.IME_ACTION_GO;
                break;

            case 3:
                editorInfo.imeOptions |= EditorInfo.IME_ACTION_NEXT;
                break;

            case 4:
                editorInfo.imeOptions |= EditorInfo.IME_ACTION_SEND;
                break;

            case 5:
                editorInfo.imeOptions |= EditorInfo.IME_ACTION_SEARCH;
                break;

            default:
                if (!multiLine)
                {
                    editorInfo.imeOptions |= EditorInfo.IME_ACTION_DONE;
                }
                break;
        }

        if (ascii)
        {
            editorInfo.imeOptions |= EditorInfo.IME_FLAG_FORCE_ASCII;
        }

        // inputType starts at TYPE_NULL, which is zero, and class, variation and flags are OR'd
        // in; initialCapsMode stays zero unless the plain-text branch sets it. A keyboardType
        // outside the listed cases leaves TYPE_NULL.
        editorInfo.inputType = InputType.TYPE_NULL;
        editorInfo.initialCapsMode = 0;

        switch (keyboardType)
        {
            case 0:
            case 4:
            case 6:
                editorInfo.inputType |= InputType.TYPE_CLASS_TEXT;

                // Password leaves the switch at once, so password text fields get no URI or email
                // variation, no capitalization, no multi-line flag and no suggestion flag.
                if (password)
                {
                    editorInfo.inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
                    break;
                }

                if (keyboardType == 4)
                {
                    editorInfo.inputType |= InputType.TYPE_TEXT_VARIATION_URI;
                }
                else if (keyboardType == 6)
                {
                    editorInfo.inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                }
                else
                {
                    int flags = 0;

                    // TextUtils' CAP_MODE constants share values with InputType's
                    // TYPE_TEXT_FLAG_CAP flags, so the same flags feed getCapsMode and are OR'd
                    // into inputType. A capitalize of 0 or any unlisted value adds no cap flag.
                    switch (capitalize)
                    {
                        case 1:
                            flags = TextUtils.CAP_MODE_SENTENCES;
                            break;

                        case 2:
                            flags = TextUtils.CAP_MODE_WORDS;
                            break;

                        case 3:
                            flags = TextUtils.CAP_MODE_CHARACTERS;
                            break;
                    }

                    // Capitalization wanted at the cursor, judged from the text before
                    // selectionStart.
                    editorInfo.initialCapsMode = TextUtils.getCapsMode(text, selectionStart, flags);
                    editorInfo.inputType |= flags;

                    if (multiLine)
                    {
                        editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                    }
                }

                // Reached for URI, email and plain text fields alike.
                if (typingAssistance)
                {
                    editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
                }
                else
                {
                    editorInfo.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                }

                break;

            // The cases fall through without break: 3 collects the signed flag, the decimal flag
            // and the number class; 2 collects decimal and the class; 1 gets only the class.
            // password then adds the numeric password variation.
            case 3:
                editorInfo.inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            case 2:
                editorInfo.inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            case 1:
                editorInfo.inputType |= InputType.TYPE_CLASS_NUMBER;

                if (password)
                {
                    editorInfo.inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
                }
                break;

            // Phone keyboard, unless password is set, in which case this becomes a text password
            // field.
            case 5:
                if (password)
                {
                    editorInfo.inputType |= InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }
                else
                {
                    editorInfo.inputType |= InputType.TYPE_CLASS_PHONE;
                }
                break;
        }

        // Initial selection is given in UTF-16 indexes; on API level R and later the full text is
        // also passed as the initial surrounding text.
        editorInfo.initialSelStart = selectionStart;
        editorInfo.initialSelEnd = selectionEnd;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            editorInfo.setInitialSurroundingText(text);
        }

        inputConnection = new TextInputConnection();

        return inputConnection;
    }

    /**
     * Replaces the whole buffer from UTF-8 bytes. start and end are byte offsets, clamped to the
     * buffer length and mapped to UTF-16 through the freshly built index, which also republishes
     * the re-encoded bytes; any composition is cleared. The IME is not told here, since
     * notifyTextChanged and notifySelectionChanged do that.
     */
    public void setBufferAndSelections(byte[] buffer, int start, int end)
    {
        text.setLength(0);
        text.append(new String(buffer, StandardCharsets.UTF_8));
        final int length = buffer.length;
        initializeIndexUtf8to16(text);
        selectionStart = indexUtf8to16[clamp(start, 0, length)];
        selectionEnd = indexUtf8to16[clamp(end, 0, length)];
        compositionStart = 0;
        compositionEnd = 0;
        checkConsistency();
    }

    /**
     * Same mapping as setBufferAndSelections for the unchanged buffer, with byte offsets clamped
     * to the table's last slot, which maps to the text end. Example: for "aé", byte 2 falls inside
     * é and maps to UTF-16 index 1, where that character starts.
     */
    public void setSelections(int start, int end)
    {
        initializeIndexUtf8to16(text);
        final int[] m = indexUtf8to16;

        if (m == null)
        {
            Log.w("NativeInputProxyView", "Can't set selections, no index mapping");
            return;
        }

        selectionStart = m[clamp(start, 0, m.length - 1)];
        selectionEnd = m[clamp(end, 0, m.length - 1)];
        compositionStart = 0;
        compositionEnd = 0;
        checkConsistency();
    }

    /**
     * Clamps v into [min, max]; when min exceeds max the result is min.
     */
    private static int clamp(int v, int min, int max)
    {
        return Math.max(Math.min(v, max), min);
    }

    /**
     * UTF-8 length by code point range. Surrogate values would count as 3, but
     * initializeIndexUtf8to16 passes REPLACEMENT_CHAR in their place.
     */
    private static int utf8ByteLength(int cp)
    {
        if (cp <= 0x7f)
        {
            return 1;
        }
        else if (cp <= 0x7ff)
        {
            return 2;
        }
        else if (cp <= 0xffff)
        {
            return 3;
        }
        else
        {
            return 4;
        }
    }

    /**
     * InputConnection used by the IME in text mode. Its methods work in UTF-16 indexes on the
     * outer text. Those that change the text set indexUtf8to16 to null, check consistency and call
     * notifyTextUpdate(true, true).
     */
    private final class TextInputConnection extends AbstractIC
    {

        /**
         * Reads around the selection rather than a separate cursor: the text before selectionStart
         * here and after selectionEnd below, cut short at the buffer edges. The flags are ignored,
         * so no styled text is returned.
         */
        @Override
        public CharSequence getTextBeforeCursor(int n, int flags)
        {
            int start = Math.max(selectionStart - n, 0);
            int end = selectionStart;
            return text.substring(start, end);
        }

        @Override
        public CharSequence getTextAfterCursor(int n, int flags)
        {
            int start = selectionEnd;
            int end = Math.min(selectionEnd + n, text.length());
            return text.substring(start, end);
        }

        @Override
        public CharSequence getSelectedText(int flags)
        {
            return text.substring(selectionStart, selectionEnd);
        }

        @Override
        public int getCursorCapsMode(int reqModes)
        {
            return TextUtils.getCapsMode(text, selectionStart, reqModes);
        }

        /**
         * Removes up to after chars following selectionEnd and up to before chars preceding
         * selectionStart, leaving the selection itself in place. The after side goes first so the
         * indexes before it stay valid. Example: "abcdef" with cursor 3, before 1 and after 2
         * removes "de", then "c", giving "abf" with the cursor at 2.
         */
        @Override
        public boolean deleteSurroundingText(int before, int after)
        {
            // When both counts equal the text length, the call returns true without deleting
            // anything.
            if ((before == text.length()) && (before == after))
            {
                return true;
            }

            final int selEnd = selectionEnd;
            final int end = clamp(selEnd + after, selEnd, text.length());
            final int removeAfter = end - selEnd;

            // A composition end past the removed after-span shifts left by its length; one inside
            // it snaps to selEnd.
            if (compositionEnd >= end)
            {
                compositionEnd -= removeAfter;
            }
            else if (compositionEnd > selEnd)
            {
                compositionEnd = selEnd;
            }

            text.delete(selEnd, end);

            final int selStart = selectionStart;
            final int start = clamp(selStart - before, 0, selStart);
            final int removeBefore = selStart - start;

            selectionStart -= removeBefore;
            selectionEnd -= removeBefore;

            // A composition bound strictly inside the removed before-span moves to its start, one
            // at or after selStart shifts left by the removed count, and one at or before start
            // stays.
            if ((compositionStart > start) && (compositionStart < selStart))
            {
                compositionStart = start;
            }
            else if (compositionStart >= selStart)
            {
                compositionStart -= removeBefore;
            }

            if ((compositionEnd > start) && (compositionEnd < selStart))
            {
                compositionEnd = start;
            }
            else if (compositionEnd >= selStart)
            {
                compositionEnd -= removeBefore;
            }

            text.delete(start, selStart);
            indexUtf8to16 = null;
            checkConsistency();
            notifyTextUpdate(true, true);

            return true;
        }

        /**
         * Turns code-point counts into UTF-16 counts, stepping two chars over each valid surrogate
         * pair, then delegates. Meeting an unpaired surrogate on either side returns false and
         * deletes nothing, while reaching a buffer edge just stops the count.
         */
        @Override
        public boolean deleteSurroundingTextInCodePoints(int before, int after)
        {
            int start = selectionStart;
            final int origStart = start;

            for (int i = 0; i < before; i++)
            {
                final int idx = start - 1;

                if (idx < 0)
                {
                    break;
                }

                final char ch = text.charAt(idx);

                if (Character.isSurrogate(ch))
                {
                    final int idx2 = start - 2;

                    if ((idx2 >= 0) && Character.isSurrogatePair(text.charAt(idx2), ch))
                    {
                        start -= 2;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    start--;
                }
            }

            int end = selectionEnd;
            final int origEnd = end;

            for (int i = 0; i < after; i++)
            {
                if (end >= text.length())
                {
                    break;
                }

                final char ch = text.charAt(end);

                if (Character.isSurrogate(ch))
                {
                    if (((end + 1) < text.length()) && Character.isSurrogatePair(ch, text.charAt(end + 1)))
                    {
                        end += 2;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    end++;
                }
            }

            return deleteSurroundingText(origStart - start, end - origEnd);
        }

        /**
         * The text parameter shadows the buffer, which is reached as
         * NativeInputProxyView.this.text. The new text replaces the composition, or the selection
         * when there is none, and becomes the new composition.
         */
        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition)
        {
            int replaceStart = compositionStart;
            int replaceEnd = compositionEnd;

            if ((replaceStart == 0) && (replaceEnd == 0))
            {
                replaceStart = selectionStart;
                replaceEnd = selectionEnd;
            }

            // A change that would grow the buffer past maxLength is dropped whole while still
            // reporting success, with text and ranges untouched. Example: maxLength 5, a buffer of
            // 4 and an empty selection; composing "xy" would give 6, so it is ignored.
            if (maxLength > 0)
            {
                final int lenBefore = NativeInputProxyView.this.text.length();
                final int rangeLength = replaceEnd - replaceStart;
                final int lenAfter = lenBefore - rangeLength + text.length();

                if (lenAfter > maxLength)
                {
                    return true; // Just do nothing
                }
            }

            if (replaceStart == replaceEnd)
            {
                NativeInputProxyView.this.text.insert(replaceStart, text);
            }
            else
            {
                NativeInputProxyView.this.text.replace(replaceStart, replaceEnd, text.toString());
            }

            compositionStart = replaceStart;
            compositionEnd = replaceStart + text.length();

            // A positive newCursorPosition counts from the end of the new text minus one, and zero
            // or less counts from its start. Example: "abc" composed at 5 puts the cursor at 8
            // with 1, at 5 with 0 and at 3 with -2; the result is then clamped into the buffer.
            int commitPosition = replaceStart;

            if (newCursorPosition <= 0)
            {
                commitPosition += newCursorPosition;
            }
            else
            {
                commitPosition = compositionEnd + newCursorPosition - 1;
            }

            commitPosition = clamp(commitPosition, 0, NativeInputProxyView.this.text.length());

            selectionStart = commitPosition;
            selectionEnd = commitPosition;

            indexUtf8to16 = null;

            checkConsistency();
            notifyTextUpdate(true, true);

            return true;
        }

        /**
         * Bounds may arrive reversed or out of range, so they are ordered and clamped, and an
         * empty result clears the composition. Only a text notification is sent, so the IME gets
         * no selection update here.
         */
        @Override
        public boolean setComposingRegion(int start, int end)
        {
            final int low = Math.min(start, end);
            final int high = Math.max(start, end);

            start = clamp(low, 0, text.length());
            end = clamp(high, 0, text.length());

            if (start < end)
            {
                compositionStart = start;
                compositionEnd = end;
            }
            else
            {
                compositionStart = 0;
                compositionEnd = 0;
            }

            checkConsistency();
            notifyTextUpdate(false, true);

            return true;
        }

        /**
         * Keeps the composed text but drops its range, so the next setComposingText inserts at the
         * selection.
         */
        @Override
        public boolean finishComposingText()
        {
            compositionStart = 0;
            compositionEnd = 0;
            notifyTextUpdate(false, true);

            return true;
        }

        /**
         * Runs as a batch so the notifications from setComposingText and finishComposingText merge
         * into one at endBatchEdit, sent once the composition is already cleared. Returns true
         * even when maxLength caused the text to be dropped.
         */
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition)
        {
            beginBatchEdit();

            try
            {
                setComposingText(text, newCursorPosition);
                finishComposingText();
            }
            finally
            {
                endBatchEdit();
            }

            return true;
        }

        /**
         * Commits the completion's text as if it were typed, with the cursor after it; a missing
         * completion or a missing text returns false.
         */
        @Override
        public boolean commitCompletion(CompletionInfo completion)
        {
            if (completion == null)
            {
                return false;
            }

            final CharSequence text = completion.getText();

            if (text == null)
            {
                return false;
            }

            return commitText(text, 1);
        }

        /**
         * Replaces oldText at the given offset with newText, but only if oldText is really there.
         * A mismatch, an old text running past the end, or a maxLength overflow returns true with
         * no change. Null texts count as empty.
         */
        @Override
        public boolean commitCorrection(CorrectionInfo correction)
        {
            if (correction == null)
            {
                return false;
            }

            CharSequence oldText = correction.getOldText();

            if (oldText == null)
            {
                oldText = "";
            }

            CharSequence newText = correction.getNewText();

            if (newText == null)
            {
                newText = "";
            }

            int offset = correction.getOffset();

            offset = clamp(offset, 0, text.length());

            int length = oldText.length();
            int offsetEnd = offset + length;

            if (offsetEnd > text.length())
            {
                return true;
            }

            if (!TextUtils.regionMatches(text, offset, oldText, 0, length))
            {
                return true;
            }

            int start = selectionStart;
            int end = selectionEnd;

            if (maxLength > 0)
            {
                final int lenBefore = NativeInputProxyView.this.text.length();
                final int rangeLength = oldText.length();
                final int lenAfter = lenBefore - rangeLength + newText.length();

                if (lenAfter > maxLength)
                {
                    return true; // Just do nothing
                }
            }

            int newEnd = offset + newText.length();

            text.replace(offset, offsetEnd, newText.toString());

            // Selection edges strictly inside the replaced span move to its new end, edges at or
            // after its end shift by the length change, and edges at or before offset stay.
            // Example: offset 4, old "teh", new "them" gives offsetEnd 7 and newEnd 8, so a cursor
            // at 9 moves to 10 and one at 5 moves to 8.
            if ((start > offset) && (start < offsetEnd))
            {
                start = newEnd;
            }
            else if (start >= offsetEnd)
            {
                start = start - offsetEnd + newEnd;
            }

            if ((end > offset) && (end < offsetEnd))
            {
                end = newEnd;
            }
            else if (end >= offsetEnd)
            {
                end = end - offsetEnd + newEnd;
            }

            selectionStart = start;
            selectionEnd = end;

            indexUtf8to16 = null;

            checkConsistency();
            notifyTextUpdate(true, true);

            return true;
        }

        /**
         * Orders and clamps the bounds, then reports both selection and text, because the UTF-8
         * offsets published to the activity follow the selection. The composition is left
         * unchanged.
         */
        @Override
        public boolean setSelection(int start, int end)
        {
            final int low = Math.min(start, end);
            final int high = Math.max(start, end);

            start = clamp(low, 0, text.length());
            end = clamp(high, 0, text.length());

            selectionStart = start;
            selectionEnd = end;

            checkConsistency();
            notifyTextUpdate(true, true);

            return true;
        }

        /**
         * IME_ACTION_NONE queues nothing. IME_ACTION_NEXT and IME_ACTION_PREVIOUS queue their own
         * codes, and every other action queues a shared one.
         */
        @Override
        public boolean performEditorAction(int editorAction)
        {
            switch (editorAction)
            {
                case EditorInfo.IME_ACTION_NONE:
                    break;

                case EditorInfo.IME_ACTION_NEXT:
                    activity.pendingShortcuts.addLast(306);
                    break;

                case EditorInfo.IME_ACTION_PREVIOUS:
                    activity.pendingShortcuts.addLast(307);
                    break;

                default:
                    activity.pendingShortcuts.addLast(303);
                    break;
            }

            return true;
        }

        /**
         * Each supported menu id queues one code on activity.pendingShortcuts and returns true.
         * Paste and paste as plain text share a code, as do copy and copy URL, and any other id
         * returns false.
         */
        @Override
        public boolean performContextMenuAction(int id)
        {
            switch (id)
            {
                case android.R.id.undo:
                    activity.pendingShortcuts.addLast(304);
                    return true;

                case android.R.id.redo:
                    activity.pendingShortcuts.addLast(305);
                    return true;

                case android.R.id.cut:
                    activity.pendingShortcuts.addLast(300);
                    return true;

                case android.R.id.paste:
                    activity.pendingShortcuts.addLast(302);
                    return true;

                case android.R.id.pasteAsPlainText:
                    activity.pendingShortcuts.addLast(302);
                    return true;

                case android.R.id.copy:
                case android.R.id.copyUrl:
                    activity.pendingShortcuts.addLast(301);
                    return true;

                case android.R.id.selectAll:
                    activity.pendingShortcuts.addLast(500);
                    return true;
            }

            return false;
        }

        /**
         * A request with the monitor flag is kept so later selection changes also push extracted
         * text, and a request without it ends monitoring. Either way the current text is returned.
         */
        @Override
        public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
        {
            if ((flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR) != 0)
            {
                monitorExtractedText = request;
            }
            else
            {
                monitorExtractedText = null;
            }

            return createExtractedText(request);
        }

        @Override
        public boolean beginBatchEdit()
        {
            batchEdit++;
            return true;
        }

        /**
         * The depth never drops below zero, so extra end calls leave it at zero. Leaving the
         * outermost batch replays the recorded updates as a single notifyTextUpdate and clears
         * them. Returns true while a batch is still open.
         */
        @Override
        public boolean endBatchEdit()
        {
            batchEdit = Math.max(0, batchEdit - 1);

            boolean result = batchEdit > 0;

            if (!result)
            {
                if (pendingUpdate || pendingJamUpdate)
                {
                    notifyTextUpdate(pendingUpdate, pendingJamUpdate);

                    pendingUpdate = false;
                    pendingJamUpdate = false;
                }
            }

            return result;
        }

        /**
         * Resets batch state and drops any recorded updates without sending them.
         */
        @Override
        public void closeConnection()
        {
            batchEdit = 0;

            pendingUpdate = false;
            pendingJamUpdate = false;
        }

        /**
         * On API level N and later the key is dispatched through the InputMethodManager, and on
         * earlier levels through the root view; the superclass handling then runs as well.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                imm.dispatchKeyEventFromInputMethod(NativeInputProxyView.this, event);
            }
            else
            {
                getRootView().dispatchKeyEvent(event);
            }

            return super.sendKeyEvent(event);
        }

        /**
         * Rich content is refused, and the fullscreen, cursor-update and consume-input calls below
         * likewise return false.
         */
        @Override
        public boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts)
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
        public boolean setImeConsumesInput(boolean imeConsumesInput)
        {
            return false;
        }
    }

    /**
     * U+FFFD, the Unicode replacement character, which initializeIndexUtf8to16 writes over
     * unpaired surrogates.
     */
    private static final char REPLACEMENT_CHAR = 0xfffd;
}
