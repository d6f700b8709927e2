/*
 * Drives NativeInputProxyView through its InputConnection, through hardware key events and through
 * its engine-side setters, and checks what it publishes to LoaderActivity. Each test starts a
 * fresh activity, takes the proxy view as the first content child, and clears SDLActivity's
 * keysDown and keysUp lists, which record the key codes given to SDL. published() renders the
 * UTF-8 buffer with the byte offsets of the selection and composition, so every expected offset
 * below counts bytes, not chars. beginInput must come before onCreateInputConnection, and after
 * endInput the view hands out no connection.
 */
package com.cytelor.marmalade;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyCharacterMap;

@RunWith(RobolectricTestRunner.class)
public class NativeInputProxyViewTest {
    private LoaderActivity activity;
    private NativeInputProxyView view;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(LoaderActivity.class).setup().get();
        view = (NativeInputProxyView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The key lists are static, so keys recorded by an earlier test would otherwise show up in
        // this one's assertions.
        SDLActivity.keysDown.clear();
        SDLActivity.keysUp.clear();
    }

    /**
     * onCreateInputConnection fills the given EditorInfo with the input type and IME options,
     * which several tests then inspect.
     */
    private InputConnection beginInput(EditorInfo editorInfo) {
        view.beginInput();
        return view.onCreateInputConnection(editorInfo);
    }

    private InputConnection beginInput() {
        return beginInput(new EditorInfo());
    }

    /** What the engine reads: the UTF-8 text, then the byte offsets of selection and composition. */
    private String published() {
        // Takes the lock the view writes under, so text and offsets are read as one snapshot
        // rather than a half-updated mix.
        synchronized (activity.textInputLock) {
            return new String(activity.textInputPendingBuffer, UTF_8)
                    + " s" + activity.textInputPendingSelectionStart + "," + activity.textInputPendingSelectionEnd
                    + " c" + activity.textInputPendingCompositionStart + "," + activity.textInputPendingCompositionEnd;
        }
    }

    /**
     * Sent through the activity, so each event follows normal dispatch to the focused view instead
     * of calling the view directly.
     */
    private void press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void beginInputFocusesAndShowsTheKeyboardAndEndInputHidesAndDisables() {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // capitalize 2 becomes CAP_WORDS, typingAssistance becomes AUTO_CORRECT and ascii becomes
        // FORCE_ASCII. NO_PERSONALIZED_LEARNING and NO_FULLSCREEN appear without being asked for,
        // and the action bits stay zero.
        view.capitalize = 2;
        view.multiLine = true;
        view.typingAssistance = true;
        view.ascii = true;
        EditorInfo info = new EditorInfo();

        beginInput(info);

        assertTrue(view.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, info.inputType);
        assertEquals(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_FORCE_ASCII, info.imeOptions);

        view.endInput();

        assertFalse(shadowOf(imm).isSoftInputVisible());
        assertFalse(view.isFocused());
        // No connection after endInput, so an IME cannot keep editing once input has ended.
        assertNull(view.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void editorInfoFollowsKeyboardTypeActionAndPassword() {
        view.password = true;
        view.keyboardAction = 2;
        view.capitalize = 1;
        view.multiLine = true;
        EditorInfo info = new EditorInfo();
        beginInput(info);
        // A text password skips the caps, multi-line and assistance flags.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_GO, info.imeOptions & EditorInfo.IME_MASK_ACTION);

        view.keyboardType = 5;
        // The same EditorInfo is reused, and the assertions show inputType is rewritten each time
        // rather than OR-ed onto the old value.
        view.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, info.inputType);

        view.password = false;
        // keyboardType 3 gives a signed decimal number class; multiLine, still true, adds no flag
        // to a number type.
        view.keyboardType = 3;
        view.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                | InputType.TYPE_NUMBER_FLAG_DECIMAL, info.inputType);

        view.keyboardType = 4;
        // keyboardType 4 gives a URI variation with suggestions off, and keyboardAction 0 gives
        // IME_ACTION_DONE.
        view.keyboardAction = 0;
        view.multiLine = false;
        view.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    @Test
    public void imeEditsPublishTheUtf8BufferAndByteOffsets() {
        InputConnection ic = beginInput();

        ic.commitText("héllo", 1);
        assertTrue(activity.textInputPendingUpdate);
        // é takes two UTF-8 bytes, so the five chars end at byte 6.
        assertEquals("héllo s6,6 c0,0", published());
        ic.setComposingText("wörld", 1);
        // "wörld" is composed at the cursor; ö adds one extra byte, so the composition spans bytes
        // 6 to 12 and the cursor follows it.
        assertEquals("héllowörld s12,12 c6,12", published());
        ic.finishComposingText();
        // The reversed bounds 5,0 are put in order as chars 0 to 5, the whole "héllo", which is
        // published as bytes 0 to 6.
        ic.setComposingRegion(5, 0);
        assertEquals("héllowörld s12,12 c0,6", published());
        // The commit replaces the composing region rather than inserting at the cursor, and it
        // ends the composition.
        ic.commitText("Hi ", 1);
        assertEquals("Hi wörld s3,3 c0,0", published());
        // Reversed char bounds become 3 to 8, covering "wörld", which is bytes 3 to 9.
        ic.setSelection(8, 3);
        assertEquals("Hi wörld s3,9 c0,0", published());
        // Removes the space before the selection start, so both ends move back one byte.
        ic.deleteSurroundingText(1, 0);
        assertEquals("Hiwörld s2,8 c0,0", published());
        // Counted in code points; here the one code point is the char "i".
        ic.deleteSurroundingTextInCodePoints(1, 0);
        assertEquals("Hwörld s1,7 c0,0", published());
        // The completion's text replaces the selected "wörld" and leaves the cursor after it, at
        // byte 3.
        ic.commitCompletion(new CompletionInfo(0, 0, "ey"));
        assertEquals("Hey s3,3 c0,0", published());
    }

    @Test
    public void unpairedSurrogatesBecomeReplacementCharsAndOffsetsKeepToCodePoints() {
        InputConnection ic = beginInput();

        // A lone high surrogate becomes U+FFFD, which is three UTF-8 bytes, so the cursor sits at
        // byte 1 + 3 = 4.
        ic.commitText("a\uD83D", 1);
        assertEquals("a\uFFFD", view.text.toString());
        assertEquals("a\uFFFD s4,4 c0,0", published());

        ic.commitText("\uD83D\uDE00", 1);
        ic.setSelection(3, 3);
        // An index inside the surrogate pair rounds up to the end of its code point.
        assertEquals("a\uFFFD\uD83D\uDE00 s8,8 c0,0", published());

        ic.setSelection(4, 4);
        ic.deleteSurroundingTextInCodePoints(1, 0);
        assertEquals("a\uFFFD s4,4 c0,0", published());
    }

    @Test
    public void maxLengthDropsEditsThatWouldExceedIt() {
        view.maxLength = 5;
        InputConnection ic = beginInput();
        ic.commitText("abc", 1);
        ic.setComposingText("de", 1);

        // Committing would replace the composed "de" with "xyz" and make six characters against a
        // limit of five. The call still returns true.
        assertTrue(ic.commitText("xyz", 1));
        // The rejected text is dropped, but the composition still ends.
        assertEquals("abcde s5,5 c0,0", published());
        // "abc" becoming "abcd" would also exceed five, so the correction is dropped while still
        // answering true.
        assertTrue(ic.commitCorrection(new CorrectionInfo(0, "abc", "abcd")));
        assertEquals("abcde", view.text.toString());

        // Replacing all five selected characters keeps the length at five, so this edit is
        // accepted.
        ic.setSelection(0, 5);
        ic.commitText("12345", 1);
        assertEquals("12345 s5,5 c0,0", published());
    }

    @Test
    public void setComposingTextPlacesTheCursorFromTheEndOrTheStartOfTheNewText() {
        InputConnection ic = beginInput();
        ic.commitText("0123", 1);

        ic.setComposingText("abc", 1);
        assertEquals("0123abc s7,7 c4,7", published());
        // A position of zero or less counts from the start of the new text: 4 + (-2) = 2.
        ic.setComposingText("abc", -2);
        assertEquals("0123abc s2,2 c4,7", published());
        // A positive position counts from its end: 7 + 2 - 1 = 8, which is clamped to the text
        // length, 7.
        ic.setComposingText("abc", 2);
        assertEquals("0123abc s7,7 c4,7", published());
    }

    @Test
    public void commitCorrectionReplacesMatchingTextAndShiftsTheSelection() {
        view.setBufferAndSelections("teh cat".getBytes(UTF_8), 1, 5);
        InputConnection ic = beginInput();

        // The text at offset 4 is "cat", not "dog", so nothing changes, yet the call answers true.
        assertTrue(ic.commitCorrection(new CorrectionInfo(4, "dog", "cow")));
        assertEquals("teh cat", view.text.toString());

        // Selection start 1 lay inside the replaced "teh", so it moves to the end of "then", at 4;
        // end 5 lay after it and moves by the one char gained, to 6.
        ic.commitCorrection(new CorrectionInfo(0, "teh", "then"));
        assertEquals("then cat s4,6 c0,0", published());
    }

    @Test
    public void batchEditsPublishOnceWhenTheOutermostEnds() {
        InputConnection ic = beginInput();
        // Cleared so that the flag below shows only what the batch itself publishes.
        activity.textInputPendingUpdate = false;

        ic.beginBatchEdit();
        ic.beginBatchEdit();
        ic.commitText("ab", 1);
        ic.setSelection(0, 1);
        // Inner end: one level is still open, so it returns true and nothing is published yet.
        assertTrue(ic.endBatchEdit());
        assertFalse(activity.textInputPendingUpdate);

        // The outermost end returns false, since no batch remains open, and publishes the final
        // state once.
        assertFalse(ic.endBatchEdit());
        assertTrue(activity.textInputPendingUpdate);
        assertEquals("ab s0,1 c0,0", published());
    }

    @Test
    public void engineBufferAndSelectionsMapUtf8OffsetsToTheText() {
        // Bytes are a = 1, é = 2, pair = 4 and b = 1, eight in all. Start byte 2 falls inside é
        // (bytes 1 to 3) and maps back to its start, char 1; end byte 7 is just past the pair,
        // char 4.
        view.setBufferAndSelections("aé\uD83D\uDE00b".getBytes(UTF_8), 2, 7);
        InputConnection ic = beginInput();

        assertEquals("aé\uD83D\uDE00b", view.text.toString());
        assertEquals("é\uD83D\uDE00", ic.getSelectedText(0));

        // Byte 5 is inside the pair (bytes 3 to 7) and maps to its start; 100 is past the 8 bytes
        // and is cut to the end of the text.
        view.setSelections(5, 100);
        assertEquals("\uD83D\uDE00b", ic.getSelectedText(0));
    }

    @Test
    public void imeReadsTheTextAroundTheSelection() {
        view.setBufferAndSelections("One. two three".getBytes(UTF_8), 5, 8);
        InputConnection ic = beginInput();

        // Bytes 5 to 8 select "two"; a request for 50 chars after it gets only the six that exist,
        // and the preceding ". " makes sentence caps apply.
        assertEquals("e. ", ic.getTextBeforeCursor(3, 0));
        assertEquals(" three", ic.getTextAfterCursor(50, 0));
        assertEquals("two", ic.getSelectedText(0));
        assertEquals(TextUtils.CAP_MODE_SENTENCES, ic.getCursorCapsMode(TextUtils.CAP_MODE_SENTENCES));
    }

    @Test
    public void extractedTextIsTrimmedAroundTheSelectionAndMonitoringPushesIt() {
        view.setBufferAndSelections("abcdefghijklmnopqrst".getBytes(UTF_8), 8, 9);
        InputConnection ic = beginInput();
        ExtractedTextRequest request = new ExtractedTextRequest();
        request.hintMaxChars = 10;

        // With room for 10 chars, the window runs from char 5 to char 15 and contains the
        // selection 8 to 9. The monitor flag makes later changes refill this same object.
        ExtractedText extracted = ic.getExtractedText(request, InputConnection.GET_EXTRACTED_TEXT_MONITOR);
        assertEquals("fghijklmno", extracted.text.toString());
        assertEquals(5, extracted.startOffset);

        // Monitored: a selection change refills the extracted text. With little outside the
        // selection, only the selection is sent.
        ic.setSelection(1, 19);
        assertEquals("bcdefghijklmnopqrs", extracted.text.toString());
        assertEquals(1, extracted.startOffset);

        // A request without the monitor flag ends monitoring, so the next selection change leaves
        // the earlier object as it was, still holding selectionStart 1.
        ic.getExtractedText(request, 0);
        ic.setSelection(0, 0);
        assertEquals(1, extracted.selectionStart);
    }

    /** A keyboard layout whose grave key is a dead key for the combining grave accent. */
    @Implements(KeyCharacterMap.class)
    public static class DeadGraveKeyMap extends ShadowKeyCharacterMap {
        @Implementation
        protected static char nativeGetCharacter(long ptr, int keyCode, int metaState) {
            // Every other key keeps the default shadow's character.
            return keyCode == KeyEvent.KEYCODE_GRAVE ? '\u0300' : ShadowKeyCharacterMap.nativeGetCharacter(ptr, keyCode, metaState);
        }
    }

    @Test
    @Config(shadows = DeadGraveKeyMap.class)
    public void hardwareKeysAreCommittedWhileEditingAndOtherKeysReachSdl() {
        view.multiLine = true;
        beginInput();

        press(KeyEvent.KEYCODE_H);
        press(KeyEvent.KEYCODE_GRAVE);
        press(KeyEvent.KEYCODE_SPACE);
        press(KeyEvent.KEYCODE_ENTER);
        press(KeyEvent.KEYCODE_DPAD_LEFT);

        // H, space and, since the view is multi-line, Enter become text. The dead grave and the
        // arrow are not text and reach SDL as key downs, while every key up reaches SDL whatever
        // happened to its down.
        assertEquals("h \n", view.text.toString());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_GRAVE, KeyEvent.KEYCODE_DPAD_LEFT), SDLActivity.keysDown);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_GRAVE, KeyEvent.KEYCODE_SPACE,
                KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_LEFT), SDLActivity.keysUp);

        // With no hardware keyboard configured, Back seen before the IME asks the engine to end
        // input by raising this flag.
        view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.textInputPendingUserEndRequest);
    }

    @Test
    public void singleLineEnterGoesToSdlAndBackWithAHardwareKeyboardEndsNothing() {
        beginInput();
        press(KeyEvent.KEYCODE_ENTER);
        // Single-line, so Enter is not text; it reaches SDL as a key down.
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_ENTER), SDLActivity.keysDown);
        assertEquals("", view.text.toString());

        // Reports a visible QWERTY hardware keyboard; with one present, Back no longer raises
        // textInputPendingUserEndRequest.
        Configuration config = new Configuration(view.getResources().getConfiguration());
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        config.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        view.getResources().updateConfiguration(config, null);
        view.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.textInputPendingUserEndRequest);
    }

    @Test
    public void editorAndContextMenuActionsQueueShortcuts() {
        InputConnection ic = beginInput();

        ic.performEditorAction(EditorInfo.IME_ACTION_NEXT);
        ic.performEditorAction(EditorInfo.IME_ACTION_PREVIOUS);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        ic.performEditorAction(EditorInfo.IME_ACTION_NONE);
        ic.performContextMenuAction(android.R.id.copy);
        ic.performContextMenuAction(android.R.id.pasteAsPlainText);
        ic.performContextMenuAction(android.R.id.selectAll);
        // An unhandled menu id is refused and queues nothing; the deque holds the codes in the
        // order they were queued, seven handled calls giving six codes.
        assertFalse(ic.performContextMenuAction(android.R.id.home));

        assertEquals(Arrays.asList(306, 307, 303, 301, 302, 500), new ArrayList<>(activity.pendingShortcuts));
    }

    @Test
    public void rawInputSendsKeyEventsToSdl() {
        beginInput();
        // Switched after a first beginInput, so the next onCreateInputConnection picks up the mode
        // change and returns a RawIC.
        view.rawInput = true;
        EditorInfo info = new EditorInfo();
        InputConnection ic = beginInput(info);

        assertTrue(ic instanceof RawIC);
        assertEquals(InputType.TYPE_NULL, info.inputType);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // In raw mode a hardware letter is not committed as text; B reaches SDL through dispatch
        // just as A did through sendKeyEvent.
        press(KeyEvent.KEYCODE_B);
        assertEquals("", view.text.toString());
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B), SDLActivity.keysDown);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B), SDLActivity.keysUp);
    }

    @Test
    public void clearMetaKeyStatesReleasesExactlyTheTrackedModifiers() {
        view.rawInput = true;
        InputConnection ic = beginInput();

        int[][] cases = {
                {KeyEvent.KEYCODE_SHIFT_RIGHT, KeyEvent.META_SHIFT_ON},
                {KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.META_ALT_ON},
                {KeyEvent.KEYCODE_CAPS_LOCK, KeyEvent.META_CAPS_LOCK_ON},
        };
        for (int[] c : cases) {
            SDLActivity.keysUp.clear();
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, c[0]));
            // Clearing the matching meta state sends an up for the exact key that was pressed, for
            // example right shift rather than left.
            ic.clearMetaKeyStates(c[1]);
            assertEquals(Collections.singletonList(c[0]), SDLActivity.keysUp);
        }

        SDLActivity.keysUp.clear();
        // Shift was released in its own case and num lock was never pressed, so nothing is sent.
        ic.clearMetaKeyStates(KeyEvent.META_SHIFT_ON | KeyEvent.META_NUM_LOCK_ON);
        assertTrue(SDLActivity.keysUp.isEmpty());
    }
}
