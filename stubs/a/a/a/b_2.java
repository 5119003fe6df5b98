// Stand-in for the Toasty library (not served by any registry): its error, success and warning
// toasts are plain toasts.
package a.a.a;

import android.content.Context;
import android.widget.Toast;

public final class b_2 {
    /** Error toast. */
    public static Toast a(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    /** Success toast. */
    public static Toast b(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    /** Warning toast. */
    public static Toast d(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
