/*
 * Bridges the soft keyboard to one of the game's text regions. Every edit the input method makes
 * through this connection is applied to a shared Editable first, and then the whole resulting
 * state is pushed to the native side by sendText. The Editable is cached on the target view, so
 * successive connections for the same view keep editing one buffer. Key events are turned into the
 * same edit calls, except Enter, which is reported to the native side as its own event and leaves
 * the text alone.
 */
package com.cysavia.leagueoflegends;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import java.nio.charset.StandardCharsets;

// Keeps a text region's text and reports each change of it to the native game code
public class CustomInputConnection extends BaseInputConnection
{
	private final RiotNativeActivity mActivity;
	private final int mRegionId;
	private final View mView;

	public CustomInputConnection(RiotNativeActivity activity, int regionId, View targetView, boolean fullEditor)
	{
		super(targetView, fullEditor);
		mActivity = activity;
		mRegionId = regionId;
		mView = targetView;
	}

	// The text stays with the region's view, so a new connection to the region goes on from it
	@Override
	public Editable getEditable()
	{
		// The view's tag must hold nothing but this Editable, because the tag is cast back without
		// a check; the base class's editable is taken only on first use.
		if (mView.getTag() == null)
			mView.setTag(super.getEditable());
		return (Editable) mView.getTag();
	}

	@Override
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		// Each override lets the base class edit first, so sendText sees the state after the
		// change, and the base result is returned unchanged.
		boolean result = super.commitText(text, newCursorPosition);
		sendText();
		return result;
	}

	@Override
	public boolean setComposingText(CharSequence text, int newCursorPosition)
	{
		boolean result = super.setComposingText(text, newCursorPosition);
		sendText();
		return result;
	}

	@Override
	public boolean finishComposingText()
	{
		boolean result = super.finishComposingText();
		sendText();
		return result;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength)
	{
		boolean result = super.deleteSurroundingText(beforeLength, afterLength);
		sendText();
		return result;
	}

	// Keys are handled here: handing them back to the view would call this again through its key listener
	@Override
	public boolean sendKeyEvent(KeyEvent event)
	{
		// Only key-down acts, yet key-up events and keys with no character are still reported as
		// handled, since the method returns true for all of them.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
			{
				// The code-point variant is not overridden, so the change must be sent here;
				// removing one code point keeps a surrogate pair from being split.
				deleteSurroundingTextInCodePoints(1, 0);
				sendText();
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				mActivity.nativeReturnPressed(mRegionId);
			}
			else if (event.getUnicodeChar() != 0)
			{
				// No sendText call is needed here, because the overridden commitText already
				// sends; the cast keeps a single UTF-16 unit.
				commitText(String.valueOf((char) event.getUnicodeChar()), 1);
			}
		}
		return true;
	}

	// The whole text, the part still being composed, and the cursor as a byte offset into the UTF-8 text
	private void sendText()
	{
		Editable editable = getEditable();
		String text = editable.toString();
		int composingStart = getComposingSpanStart(editable);
		int composingEnd = getComposingSpanEnd(editable);
		String composing = "";
		// Both ends are -1 when nothing is being composed, and the span can run backwards, which
		// is why min and max are taken.
		if (composingStart >= 0 && composingEnd >= 0)
		{
			composing = text.substring(Math.min(composingStart, composingEnd), Math.max(composingStart, composingEnd));
		}
		// A missing selection gives -1, which is clamped to 0. For example, with text "héllo" and
		// the cursor after "é", cursor is 2, "hé" encodes to 3 bytes, and 3 is sent.
		int cursor = Math.max(0, Selection.getSelectionEnd(editable));
		int cursorByte = text.substring(0, cursor).getBytes(StandardCharsets.UTF_8).length;
		mActivity.nativeSetText(mRegionId, text, composing, cursorByte);
	}
}
