/*
 * Groups three one-method listener interfaces as static nested types. They differ only in what
 * onEnd receives, so callers can write them as lambdas or anonymous classes.
 */
package com.misarel.android;

/**
 * Small callback interfaces handed to dialogs, permission checks and download steps.
 */
public class Callbacks {

    /** Called once when the step is over, with nothing to report. */
    public interface CallbackSimple {
        void onEnd();
    }

    /** Called once when the step is over; true means it succeeded or the user agreed. */
    public interface CallbackBool {
        void onEnd(boolean result);
    }

    /** Called once when the step is over, with the index of the chosen button or result. */
    public interface CallbackInt {
        void onEnd(int result);
    }
}
