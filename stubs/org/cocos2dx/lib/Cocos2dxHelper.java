// Stand-in for the game engine's helper, which is not here: only the member that the project calls.
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxHelper
{
    /**
     * Posts the runnable to the main thread's looper, so it runs later on the UI thread.
     */
    public static void runOnUIThread(Runnable runnable)
    {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
