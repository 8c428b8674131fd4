// Replacement for the Android support library's ContextCompat (not served here): the members the app calls.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Always calls Context.getColor, which exists from API 23; the support library uses
        // Resources.getColor below that.
        return context.getColor(id);
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
