// Stand-in for the Toasty library (not served by any registry): its error, success and warning
// toasts are plain toasts.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

/**
 * All three give plain short toasts here, while Toasty itself tints them and adds an icon.
 */
public final class Toasty {
    /** Error toast. */
    public static Toast error(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    /** Success toast. */
    public static Toast success(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    /** Warning toast. */
    public static Toast warning(Context context, String message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
