package com.my.juggernautwars;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import ru.mail.mrgservice.MRGService;

/**
 * The game's activity. Its root layout is the view that KeyboardDialog forwards touches to.
 */
public class JuggernautWars extends Activity
{
    static
    {
        System.loadLibrary("game");
    }

    private FrameLayout mRootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mRootLayout = new FrameLayout(this);
        setContentView(mRootLayout);

        MRGService.instance().setCurrentActivity(this);
    }

    public FrameLayout getRootLayout()
    {
        return mRootLayout;
    }
}
