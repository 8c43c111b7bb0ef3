/*
 * Shows one dialog holding a text field and a send button over the game, and reports typing to
 * native code. Every public static method locks on the class and acts on the single instance held
 * in mInstance. The setters hand their work to the UI thread through Cocos2dxHelper, while the
 * getters read the instance directly and return 0 or an empty Rect when none exists. On creation
 * the dialog records its visible frame height, and it compares later layouts against it to tell
 * native code when the soft keyboard appears or goes. Finishing through the Done action or the
 * button sends the text, then dismisses the dialog, which clears mInstance.
 */
package com.my.juggernautwars;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxHelper;

import ru.mail.mrgservice.MRGServiceCpp;

public class KeyboardDialog extends Dialog
{
    /**
     * The one open dialog, or null. It is set inside the open runnable and cleared in dismiss, so
     * static calls made while no dialog exists do nothing or return defaults.
     */
    private static KeyboardDialog mInstance;

    private EditText mEditText;
    private View mTouchReceiver;

    /**
     * True between onStart and onStop; isVisible and the layout listener read it through the
     * static isVisible.
     */
    private boolean mVisible = false;
    /**
     * Line limit passed to open; exactly 1 selects single-line mode in onCreate.
     */
    private int mMaxLines;
    /**
     * Starts at 0; onCreate applies a length filter only when it is positive, while setMaxSymbols
     * applies whatever it is given.
     */
    private int mMaxSymbols;
    /**
     * Visible frame height taken in onCreate, before onStart requests the soft keyboard; it is the
     * baseline for keyboard detection and for NativeKeyboard.getKBHeight.
     */
    private int mInitialFrameH;

    /**
     * Does nothing while a dialog exists. mInstance is assigned only when the posted runnable
     * runs, not when this method returns, so the runnable checks again and a second open posted
     * before it does nothing.
     */
    public static synchronized void open(final Context context, final View touchReceiver, final int maxLines)
    {
        if (mInstance == null)
        {
            Cocos2dxHelper.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mInstance == null)
                    {
                        // mInstance and mTouchReceiver must be set before show(), because show()
                        // runs onCreate, which calls the static getVisibleFrameH; with mInstance
                        // still null it would record 0 as the initial height.
                        mInstance = new KeyboardDialog(context, maxLines);
                        mInstance.mTouchReceiver = touchReceiver;
                        mInstance.show();
                    }
                }
            });
        }
    }

    public static synchronized void close()
    {
        if (mInstance != null)
        {
            Cocos2dxHelper.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mInstance != null)
                    {
                        // This goes through the overridden dismiss, which clears mInstance and
                        // tells native code the keyboard is hidden.
                        mInstance.dismiss();
                    }
                }
            });
        }
    }

    public static synchronized void setMaxSymbols(final int symbols)
    {
        if (mInstance != null)
        {
            Cocos2dxHelper.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mInstance != null)
                    {
                        mInstance.mMaxSymbols = symbols;
                        // Replaces any existing filters with a single length limit, in both
                        // single- and multi-line mode.
                        mInstance.mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(symbols)});
                    }
                }
            });
        }
    }

    public static synchronized void setText(final String text)
    {
        if (mInstance != null)
        {
            Cocos2dxHelper.runOnUIThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mInstance != null)
                    {
                        // Setting the text fires mTextChangeListener, so native code also receives
                        // the new text through onTextChanged.
                        mInstance.mEditText.setText(text);
                    }
                }
            });
        }
    }

    public static synchronized int getInitialVisibleFrameH()
    {
        int result = 0;

        if (mInstance == null)
        {
            Log.d("[JuggernautWars]", "NativeKeyboard getInitialVisibleFrameH mInstance null!");
        }
        else
        {
            result = mInstance.mInitialFrameH;
        }

        return result;
    }

    public static synchronized int getVisibleFrameH()
    {
        int result = 0;

        if (mInstance == null)
        {
            Log.d("[JuggernautWars]", "NativeKeyboard getVisibleFrameH mInstance null!");
        }
        else
        {
            // Measured from the dialog's decor view; this frame gets shorter while the soft
            // keyboard covers part of the screen.
            View rootView = mInstance.getWindow().getDecorView();
            Rect visibleDisplayFrame = new Rect();
            rootView.getWindowVisibleDisplayFrame(visibleDisplayFrame);
            result = visibleDisplayFrame.height();
        }

        return result;
    }

    public static synchronized Rect getInputFieldRect()
    {
        Rect rect = new Rect();

        if (mInstance != null)
        {
            // Screen-coordinate rectangle of the visible part of the field; it stays empty when no
            // dialog exists.
            mInstance.mEditText.getGlobalVisibleRect(rect);
        }

        return rect;
    }

    public static synchronized boolean isVisible()
    {
        return (mInstance != null && mInstance.mVisible);
    }

    //non-static stuff

    private KeyboardDialog(final Context context, final int maxLines)
    {
        super(context, R.style.keyboard_dialog);
        mMaxLines = maxLines;
        mMaxSymbols = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.native_keyboard);

        mEditText = findViewById(R.id.keyboard_input);
        Button btnSend = findViewById(R.id.keyboard_send);

        // Only exactly 1 gives single-line mode; any other value, including 0 or a negative, takes
        // the multi-line branch.
        boolean singleLine = mMaxLines == 1;
        mEditText.setSingleLine(singleLine);

        if (singleLine)
        {
            // setImeOptions replaces the options, leaving only the flag that keeps the keyboard
            // out of full-screen extract mode.
            mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        else
        {
            // Adds the multi-line flag to the current input type rather than replacing it.
            mEditText.setInputType(mEditText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            mEditText.setMaxLines(mMaxLines);

            if (mMaxSymbols > 0)
            {
                mEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxSymbols)});
            }
        }

        mEditText.addTextChangedListener(mTextChangeListener);
        mEditText.setOnEditorActionListener(mEditorListener);

        // Taken here, before onStart requests the soft keyboard, so the keyboard is not yet
        // covering the frame.
        mInitialFrameH = getVisibleFrameH();

        mEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            // Runs after every layout pass. With an initial height of 1920 and a current one of
            // 1100, the difference of 820 exceeds 100 and native code hears that the keyboard is
            // shown. Any other layout, including those after onStop cleared mVisible, reports it
            // hidden, so either callback can repeat.
            @Override
            public void onGlobalLayout()
            {
                // the visible frame shrinks noticeably while the soft keyboard is shown
                if (isVisible() && mInitialFrameH - getVisibleFrameH() > 100)
                {
                    NativeKeyboard.onKeyboardDidShow();
                }
                else
                {
                    NativeKeyboard.onKeyboardDidHide();
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishEditing();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Set before showKeyboard so that layouts caused by the keyboard already count as visible.
        mVisible = true;
        showKeyboard(true);
    }

    @Override
    protected void onStop()
    {
        // Cleared first so that layouts during hiding report the keyboard hidden.
        mVisible = false;
        showKeyboard(false);
        super.onStop();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
        // Cleared after super.dismiss stops the dialog; native code is then told the keyboard is
        // hidden, even if a layout pass already said so.
        mInstance = null;
        NativeKeyboard.onKeyboardDidHide();
    }

    // forwards touches outside the input to the game view
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        if (mTouchReceiver != null)
        {
            // The copy uses raw screen coordinates and meta state 0, so the receiver gets screen
            // positions rather than dialog-local ones. The result stays false when there is no
            // receiver or dispatch throws.
            MotionEvent newEvent = MotionEvent.obtain(
                    event.getDownTime(),
                    event.getEventTime(),
                    event.getAction(),
                    event.getRawX(),
                    event.getRawY(),
                    0);

            try
            {
                result = mTouchReceiver.dispatchTouchEvent(newEvent);
            }
            catch (Exception e)
            {
                Log.d("[JuggernautWars]", "NativeKeyboard onTouchEvent exception: " + e.getMessage());
            }
        }

        return result;
    }

    private final TextView.OnEditorActionListener mEditorListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            boolean handled = false;

            // Only the Done action is consumed; returning false for any other action leaves it to
            // the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                finishEditing();
                handled = true;
            }

            return handled;
        }
    };

    /**
     * Static, so it holds no dialog reference. Each change is handed to
     * MRGServiceCpp.threadHelper, and the Editable is turned into a String only when that runnable
     * runs.
     */
    private static final TextWatcher mTextChangeListener = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(final Editable s)
        {
            MRGServiceCpp.threadHelper.runOnNecessaryThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NativeKeyboard.onTextChanged(s.toString());
                }
            });
        }
    };

    private void showKeyboard(boolean show)
    {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show)
        {
            // Focus is taken now, and the soft-input request is posted 50 ms later on the current
            // thread's looper, so it runs after onStart has returned.
            mEditText.requestFocus();

            int delay = 50;
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    imm.showSoftInput(mEditText, 0);
                }
            }, delay);
            mVisible = true;
        }
        else
        {
            // Uses the field's window token, which needs the field to still be attached to the
            // dialog window, as it is during onStop.
            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
            mEditText.clearFocus();
            mVisible = false;
        }
    }

    private void finishEditing()
    {
        // The text is read before the field is cleared. Clearing fires mTextChangeListener, so
        // native code also receives an empty onTextChanged alongside onEditingFinished.
        final String text = mEditText.getText().toString();
        mEditText.setText("");

        MRGServiceCpp.threadHelper.runOnNecessaryThread(new Runnable()
        {
            @Override
            public void run()
            {
                NativeKeyboard.onEditingFinished(text);
            }
        });

        // dismiss clears mInstance and reports the keyboard hidden, so every finish closes the
        // dialog.
        dismiss();
    }
}
