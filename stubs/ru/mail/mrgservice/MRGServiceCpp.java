// Stand-in for the vendor SDK's bridge to native code, which no registry here serves: its thread
// helper runs each runnable on the calling thread.
package ru.mail.mrgservice;

public class MRGServiceCpp
{
    public static final ThreadHelper threadHelper = new ThreadHelper();

    public static class ThreadHelper
    {
        public void runOnNecessaryThread(Runnable runnable)
        {
            runnable.run();
        }
    }
}
