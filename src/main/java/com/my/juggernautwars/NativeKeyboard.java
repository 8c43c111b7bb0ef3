/*
 * Gives native code static entry points to the on-screen text input and delivers its events back
 * through four native methods. show and hide move to the main thread, check that the current
 * activity is a live JuggernautWars, and then open or close KeyboardDialog. The text setters and
 * the queries delegate to KeyboardDialog directly. Keyboard inflates the same layout as a plain
 * view, with its own focus and soft-input handling, and is wired to the shared text watcher.
 */
package com.my.juggernautwars;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import ru.mail.mrgservice.MRGService;
import ru.mail.mrgservice.MRGServiceCpp;

public class NativeKeyboard
{
    private static class Keyboard
    {
        final Context context;
        ViewGroup layout;
        EditText editText;
        Button btnSend;

        public Keyboard(Context context, final int maxLines)
        {
            this.context = context;
            // Inflated with a null parent, so the view stays detached until addToParent adds it.
            layout = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.native_keyboard, null);
            editText = layout.findViewById(R.id.keyboard_input);
            btnSend = layout.findViewById(R.id.keyboard_send);

            editText.setMaxLines(maxLines);
            editText.addTextChangedListener(mTextChangeListener);

            btnSend.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Reads the text, then clears the field; the clear also sends an empty
                    // onTextChanged through the watcher.
                    final String text = editText.getText().toString();
                    editText.setText("");

                    MRGServiceCpp.threadHelper.runOnNecessaryThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            NativeKeyboard.onEditingFinished(text);
                        }
                    });
                }
            });

        }

        void show()
        {
            // Unlike KeyboardDialog, it requests focus and the soft input together, with no delay.
            editText.requestFocus();

            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, 0);
        }

        void hide()
        {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

            editText.clearFocus();
            // Clearing the text also fires the watcher with an empty string.
            editText.setText("");
        }

        void addToParent(ViewGroup parent)
        {
            parent.addView(layout);
        }

        void removeFromParent(ViewGroup parent)
        {
            parent.removeView(layout);
        }
    }

    private static volatile Keyboard mKeyboard = null;
    private static final String KEYBOARD_LAYOUT_TAG = "com.my.juggernautwars.KEYBOARD_LAYOUT";

    private NativeKeyboard() { }

    public static void show(final boolean multiline)
    {
        invokeOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A dialog that exists but has not started yet reads as not visible here;
                // KeyboardDialog.open then ignores the repeated call.
                if (!isVisible())
                {
                    JuggernautWars gameActivity = getGameActivity();

                    if (gameActivity != null)
                    {
                        // Five lines for multiline and one otherwise; the activity's root layout
                        // receives touches that land outside the field.
                        KeyboardDialog.open(gameActivity, gameActivity.getRootLayout(), multiline ? 5 : 1);
                    }
                }
            }
        });
    }

    public static void setMaxSymbols(int maxSymbols)
    {
        // KeyboardDialog posts the change itself, so no main-thread hop is needed here; the change
        // is dropped if no dialog exists at call time.
        KeyboardDialog.setMaxSymbols(maxSymbols);
    }

    public static void setText(String text)
    {
        KeyboardDialog.setText(text);
    }

    public static void hide()
    {
        invokeOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                JuggernautWars gameActivity = getGameActivity();

                if (gameActivity != null)
                {
                    // Skipped when there is no usable game activity, which leaves any dialog open.
                    KeyboardDialog.close();
                }
            }
        });
    }

    public static float getKBHeight()
    {
        float result = 0f;

        if (!isVisible())
        {
            // Returns 0 without measuring when the dialog is absent or stopped.
            Log.d("[JuggernautWars]", "getKBHeight ERROR, soft keyboard is not visible, but trying to get its height, returning 0");
        }
        else
        {
            // For example, an initial frame of 1920, a current frame of 1100 and a 120-pixel field
            // give a currH of 980 and a result of 940, so the field's height counts toward the
            // keyboard height.
            int displayFrameH = KeyboardDialog.getVisibleFrameH();

            Rect inputField = KeyboardDialog.getInputFieldRect();
            int inputFieldH = Math.abs(inputField.bottom - inputField.top);
            int currH = displayFrameH - inputFieldH;
            int prevH = KeyboardDialog.getInitialVisibleFrameH();
            int kbHeight = prevH - currH;

            Log.d("[JuggernautWars]", String.format("NativeKeyboard: getKBHeight prevH = %d, displayFrameH = %d, inputFieldH = %d, currH = %d, return %d",
                    prevH, displayFrameH, inputFieldH, currH, kbHeight));

            result = kbHeight;
        }

        return result;
    }

    public static boolean isVisible()
    {
        return KeyboardDialog.isVisible();
    }

    private static JuggernautWars getGameActivity()
    {
        Activity activity = MRGService.instance().getCurrentActivity();
        // Null for a missing, finishing or non-JuggernautWars activity.
        boolean valid = (activity != null) && !activity.isFinishing() && (activity instanceof JuggernautWars);
        return (JuggernautWars) (valid ? activity : null);
    }

    private static void invokeOnUiThread(Runnable runnable)
    {
        // On the main thread the runnable runs before this returns; otherwise it is posted, so
        // show and hide called from other threads return before the dialog changes.
        final boolean isUiThread = Looper.getMainLooper().getThread() == Thread.currentThread();
        if (isUiThread)
        {
            runnable.run();
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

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

    /**
     * Implemented in native code. The text callbacks are reached through
     * MRGServiceCpp.threadHelper, and the show and hide ones are called straight from
     * KeyboardDialog on the UI thread.
     */
    static native void onTextChanged(String text);

    static native void onEditingFinished(String text);

    static native void onKeyboardDidShow();

    static native void onKeyboardDidHide();
}
