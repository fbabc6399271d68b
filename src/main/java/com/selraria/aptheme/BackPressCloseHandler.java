/*
 * Implements press-back-twice-to-exit: the first press shows a toast and records the time, and a
 * second press within three seconds finishes the activity and cancels that toast. The context must
 * be a MainActivity, because it is cast to one when exiting.
 */
package com.selraria.aptheme;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class BackPressCloseHandler {
    private final long Interval = 3000;

    private long backKeyPressedTime = 0;
    private Toast shownToast = null;
    private Context context = null;

    public BackPressCloseHandler(Context context) {
        this.context = context;
    }

    public void BackPressed() {
        Toast toast = Toast.makeText (context, context.getResources().getString(R.string.app_finish_double_touch), Toast.LENGTH_SHORT);
        // backKeyPressedTime starts at 0, so the first press always takes this branch and sets
        // shownToast before the exit branch can use it. For example, presses at t and t+2000 ms
        // exit, but a press at t+3500 ms shows the toast again.
        if (System.currentTimeMillis() > backKeyPressedTime + Interval) {
            backKeyPressedTime = System.currentTimeMillis();

            // Android 11+ gives a text toast no view, so there is nothing to resize there.
            LinearLayout layout = (LinearLayout) toast.getView();
            if (layout != null) {
                TextView textView = (TextView) layout.getChildAt(0);
                textView.setTextSize(15);
            }
            toast.show();
            shownToast = toast;
            return;
        }

        if (System.currentTimeMillis() <= backKeyPressedTime + Interval) {
            ((MainActivity)context).finish();
            shownToast.cancel();
        }
    }
}
