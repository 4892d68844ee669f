/* Stand-in for Toasty (not served here): a plain Toast. */
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public final class Toasty {
    private Toasty() {
    }

    public static Toast info(Context context, CharSequence message) {
        // A plain toast; Toasty adds an info icon and colour.
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, int message) {
        return Toast.makeText(context, message, Toast.LENGTH_SHORT);
    }
}
