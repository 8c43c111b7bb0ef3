// Stand-in for the vendor SDK's service, which no registry here serves: it keeps the activity that
// the game hands it.
package ru.mail.mrgservice;

import android.app.Activity;

public class MRGService
{
    private static final MRGService mInstance = new MRGService();

    private Activity mCurrentActivity;

    public static MRGService instance()
    {
        return mInstance;
    }

    public void setCurrentActivity(Activity activity)
    {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity()
    {
        return mCurrentActivity;
    }
}
