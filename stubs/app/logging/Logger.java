// Stand-in for the app.logging logging library, which no registry serves: the two static
// methods this SDK calls, writing through android.util.Log.
package app.logging;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
