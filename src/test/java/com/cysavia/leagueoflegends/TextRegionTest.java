/*
 * Registers two text regions, focuses the second, and types into its input view with both key
 * events and input-method calls. Each change must reach the engine as nativeSetText with the
 * region id, the full text, the composing part and the cursor offset in UTF-8 bytes. Enter and the
 * done action each count as a return. It then checks that hiding, moving and deleting regions
 * change the views.
 */
package com.cysavia.leagueoflegends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TextRegionTest {
    @Test
    public void typingInAFocusedRegionReachesTheEngine() {
        RiotNativeActivity activity = Host.start(Host.launcher()).get();
        activity.registerTextRegion(1, 10, 20, 300, 40);
        activity.registerTextRegion(2, 10, 80, 300, 40);
        activity.focusTextRegion(2);
        // mIdToEdit maps each region id to its input view.
        RiotNativeActivity.InputCatcherView view = activity.mIdToEdit.get(2);
        assertTrue(view.hasFocus());
        InputConnection connection = view.onCreateInputConnection(new EditorInfo());

        // Down and up of one key give a single nativeSetText, so only the down adds text.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H));
        // Composing "é" after "h" reports "hé" with "é" as the edited part; the cursor is 3
        // because h is one byte and é two in UTF-8.
        connection.setComposingText("é", 1);
        // Committing the same text ends composing: same text and cursor, empty edited part.
        connection.commitText("é", 1);
        connection.commitText("x", 1);
        // Deleting one character before the cursor removes the "x": "héx" at 4 becomes "hé" at 3.
        connection.deleteSurroundingText(1, 0);
        // The delete key removes one character, the two-byte é, so the cursor drops from 3 to 1.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        connection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        // A new input connection continues from the current text "h", giving "h!" at 2.
        view.onCreateInputConnection(new EditorInfo()).commitText("!", 1);
        // Region 1 keeps its own text, so "a" arrives alone with cursor 1.
        activity.mIdToEdit.get(1).onCreateInputConnection(new EditorInfo()).commitText("a", 1);
        assertEquals(Arrays.asList("nativeSetText[2, h, , 1]", "nativeSetText[2, hé, é, 3]", "nativeSetText[2, hé, , 3]",
                "nativeSetText[2, héx, , 4]", "nativeSetText[2, hé, , 3]", "nativeSetText[2, h, , 1]",
                "nativeReturnPressed[2]", "nativeReturnPressed[2]", "nativeSetText[2, h!, , 2]", "nativeSetText[1, a, , 1]"), Engine.heard);

        activity.hideSoftInput(2);
        // The arguments become left margin, top margin, width and height of the view's layout
        // params.
        activity.updateTextRegion(2, 5, 6, 100, 50);
        RelativeLayout.LayoutParams moved = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(Arrays.asList(5, 6, 100, 50), Arrays.asList(moved.leftMargin, moved.topMargin, moved.width, moved.height));
        RiotNativeActivity.InputCatcherView first = activity.mIdToEdit.get(1);
        // Deleting a region removes its map entry and detaches its view from its parent.
        activity.deleteTextRegion(1);
        assertFalse(activity.mIdToEdit.containsKey(1));
        assertNull(first.getParent());
    }
}
