/*
 * Stand-in for the vendor's display helper: the cover display's state, read from the
 * system's DisplayManager, where the cover is display 1.
 */
package com.lge.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

public class DisplayManagerHelper {
    public static final int COVER_DISPLAY_STATE_UNMOUNT = 1;
    public static final int COVER_DISPLAY_STATE_DISABLED = 2;
    public static final int COVER_DISPLAY_STATE_ENABLED = 3;

    private final DisplayManager mDisplayManager;

    public DisplayManagerHelper(Context context) {
        mDisplayManager = context.getSystemService(DisplayManager.class);
    }

    public int getCoverDisplayState() {
        Display cover = mDisplayManager.getDisplay(1);
        if (cover == null) {
            return COVER_DISPLAY_STATE_UNMOUNT;
        }
        return cover.getState() == Display.STATE_OFF
                ? COVER_DISPLAY_STATE_DISABLED : COVER_DISPLAY_STATE_ENABLED;
    }
}
