/*
 * Robolectric tests that drive NativeKeyboard's static calls against a live JuggernautWars
 * activity and check the KeyboardDialog it opens. Results are expected only after the main looper
 * runs, so most steps idle it before reading the dialog. What native code would receive is read
 * back from log entries under the "[JuggernautWars]" tag, and tests clear that log just before the
 * step they check.
 */
package com.my.juggernautwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Drives the keyboard bridge as the game's native code does, and reads what the native stand-in
 * logged.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardTest
{
    private JuggernautWars mActivity;

    @Before
    public void setUp()
    {
        mActivity = Robolectric.buildActivity(JuggernautWars.class).setup().get();
    }

    @After
    public void tearDown()
    {
        // Keyboard visibility outlives a test, so a dialog left open here would become the latest
        // dialog, and the visible state, of the next test.
        NativeKeyboard.hide();
        idle();
    }

    private static void idle()
    {
        // Runs every task queued on the main looper, such as runnables that
        // Cocos2dxHelper.runOnUIThread posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static KeyboardDialog open(boolean multiline)
    {
        NativeKeyboard.show(multiline);
        idle();
        // Assumes show opened a KeyboardDialog; the cast throws if the latest dialog is some other
        // kind.
        return (KeyboardDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText field(KeyboardDialog dialog)
    {
        return dialog.findViewById(R.id.keyboard_input);
    }

    private static List<String> nativeCalls()
    {
        List<String> calls = new ArrayList<>();
        // Messages keep log order, so tests can compare exact call sequences.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("[JuggernautWars]"))
        {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startOpensTheDialogOverTheGame()
    {
        KeyboardDialog dialog = open(false);

        assertTrue(dialog.isShowing());
        assertTrue(NativeKeyboard.isVisible());
        assertNotNull(field(dialog));
        assertNotNull(dialog.findViewById(R.id.keyboard_send));
    }

    @Test
    public void showPicksTheLinesAndOpensOneDialogForALiveGame()
    {
        // The first show is not idled, yet only one dialog may exist, and while it shows a second
        // show with true returns that same single-line dialog.
        NativeKeyboard.show(false);
        KeyboardDialog single = open(false);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, field(single).getMaxLines());
        assertSame(single, open(true));

        NativeKeyboard.hide();
        idle();
        KeyboardDialog multi = open(true);
        assertEquals(5, field(multi).getMaxLines());
        assertTrue((field(multi).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        NativeKeyboard.hide();
        idle();
        // Once the activity is finishing, show must open nothing: the latest dialog is still the
        // old multiline one, and the keyboard does not report itself visible.
        mActivity.finish();
        assertSame(multi, open(false));
        assertFalse(NativeKeyboard.isVisible());
    }

    @Test
    public void hideDismissesAndTellsNativeCode()
    {
        KeyboardDialog dialog = open(false);
        ShadowLog.clear();

        NativeKeyboard.hide();
        NativeKeyboard.hide();
        idle();

        assertFalse(dialog.isShowing());
        assertFalse(NativeKeyboard.isVisible());
        assertTrue(nativeCalls().contains("onKeyboardDidHide"));
    }

    @Test
    public void setTextFillsTheField()
    {
        KeyboardDialog dialog = open(false);

        NativeKeyboard.setText("hello");
        idle();

        assertEquals("hello", field(dialog).getText().toString());
        assertTrue(nativeCalls().contains("onTextChanged: hello"));

        // These calls are not idled before the send click, and the dialog must still close.
        NativeKeyboard.setMaxSymbols(2);
        NativeKeyboard.setText("late");
        dialog.findViewById(R.id.keyboard_send).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void maxSymbolsCutsLongerText()
    {
        KeyboardDialog dialog = open(false);

        NativeKeyboard.setMaxSymbols(3);
        // With a limit of 3, "abcdef" keeps only its first three characters, "abc".
        NativeKeyboard.setText("abcdef");
        idle();

        assertEquals("abc", field(dialog).getText().toString());
    }

    @Test
    public void typingSendsTheWholeText()
    {
        EditText field = field(open(false));
        ShadowLog.clear();

        field.append("h");
        field.append("i");

        // Each edit reports the whole current text, not the added character: "h", then "hi".
        assertEquals(List.of("onTextChanged: h", "onTextChanged: hi"), nativeCalls());
    }

    @Test
    public void sendAndDoneFinishEditing()
    {
        KeyboardDialog dialog = open(false);
        field(dialog).append("hi");
        ShadowLog.clear();

        dialog.findViewById(R.id.keyboard_send).performClick();

        // Send empties the field first, which reports empty text, then reports the text it held,
        // then the hide.
        assertEquals(List.of("onTextChanged: ", "onEditingFinished: hi", "onKeyboardDidHide"), nativeCalls());
        assertFalse(dialog.isShowing());
        assertFalse(NativeKeyboard.isVisible());

        dialog = open(false);
        field(dialog).append("ok");
        // Only the done action finishes editing; go leaves the dialog open.
        field(dialog).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(dialog.isShowing());

        field(dialog).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(nativeCalls().contains("onEditingFinished: ok"));
        assertFalse(NativeKeyboard.isVisible());
    }

    @Test
    public void shrinkingFrameReportsTheKeyboardAndItsHeight()
    {
        assertEquals(0f, NativeKeyboard.getKBHeight(), 0f);
        int screenH = mActivity.getResources().getDisplayMetrics().heightPixels;
        KeyboardDialog dialog = open(false);
        ShadowLog.clear();

        // Shrinking the screen to 200dp and relaying out makes the dialog's frame shrink, as an
        // on-screen keyboard would.
        RuntimeEnvironment.setQualifiers("h200dp");
        dialog.getWindow().getDecorView().requestLayout();
        idle();

        assertTrue(nativeCalls().contains("onKeyboardDidShow"));
        // Worked example: with a 470-pixel screen and a 50-pixel field, the expected height is 470
        // - (200 - 50) = 320.
        assertEquals(screenH - (200 - field(dialog).getHeight()), NativeKeyboard.getKBHeight(), 0f);
    }

    @Test
    public void touchesAwayFromTheBarReachTheGame()
    {
        KeyboardDialog dialog = open(false);
        View decor = dialog.getWindow().getDecorView();
        final List<MotionEvent> received = new ArrayList<>();
        mActivity.getRootLayout().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // A copy is kept because the dispatched event may be recycled once dispatch
                // returns.
                received.add(MotionEvent.obtain(event));
                return true;
            }
        });
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
        // The offset moves the event to (110, 120) in the dialog's window, yet the game's root
        // layout must still receive (10, 20).
        touch.offsetLocation(100, 100);

        assertTrue(decor.dispatchTouchEvent(touch));
        assertEquals(10f, received.get(0).getX(), 0f);
        assertEquals(20f, received.get(0).getY(), 0f);

        mActivity.getRootLayout().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                throw new IllegalStateException("broken");
            }
        });
        // A throwing game listener must not escape: dispatch returns false and the exception's
        // message is logged.
        assertFalse(decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        assertTrue(nativeCalls().contains("NativeKeyboard onTouchEvent exception: broken"));
    }
}
