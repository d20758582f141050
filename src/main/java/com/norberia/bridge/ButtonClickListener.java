/*
 * Runs one of MainActivity's static click handlers for the main screen's buttons, picked by the
 * number fixed when the listener is made.
 */
package com.norberia.bridge;

import android.view.View;

/**
 * One click listener for the main screen's buttons. The number picks which of MainActivity's
 * handlers runs; any number above 4 opens the library.
 */
public final class ButtonClickListener implements View.OnClickListener {
    /**
     * The number is set once, so each button needs its own listener instance.
     */
    public final int which;

    public final MainActivity activity;

    public ButtonClickListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        int which = this.which;
        // 0 starts, 1 stops, 2 copies the code, 3 makes a new code, 4 opens the battery settings,
        // and every other value, negative ones included, opens the library.
        switch (which) {
            case 0:
                MainActivity.onStartClick(mainActivity, view);
                return;
            case 1:
                MainActivity.onStopClick(mainActivity, view);
                return;
            default:
                if (which != 2) {
                    if (which != 3) {
                        if (which != 4) {
                            MainActivity.onLibraryClick(mainActivity, view);
                            return;
                        }
                        MainActivity.onBatteryClick(mainActivity, view);
                        return;
                    }
                    MainActivity.onNewCodeClick(mainActivity, view);
                    return;
                }
                MainActivity.onCopyCodeClick(mainActivity, view);
        }
    }
}
