// Stand-in for the Android support library class android.support.v4.content.ContextCompat, not the
// real one: only the member this project calls.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
