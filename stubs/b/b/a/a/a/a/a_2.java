// Stand-in for Play Billing (a store service, not rebuilt): reads the store's answer bundles and writes the log lines.
package b.b.a.a.a.a;

import android.os.Bundle;
import android.util.Log;

public final class a_2 {
    private a_2() {}

    /** The bundle's response code: ERROR (6) without a bundle, OK (0) when it names none. */
    public static int a(Bundle bundle, String tag) {
        if (bundle == null) {
            f(tag, "Unexpected null bundle received!");
            return 6;
        }
        // A code that is not an int gives OK here; the library gives ERROR.
        return bundle.getInt("RESPONSE_CODE", 0);
    }

    /** The bundle's debug message, or "". */
    public static String d(Bundle bundle, String tag) {
        String message = bundle == null ? null : bundle.getString("DEBUG_MESSAGE");
        return message == null ? "" : message;
    }

    public static void e(String tag, String message) {
        Log.v(tag, message);
    }

    public static void f(String tag, String message) {
        Log.w(tag, message);
    }
}
