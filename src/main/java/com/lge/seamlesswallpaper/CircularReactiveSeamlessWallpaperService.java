package com.lge.seamlesswallpaper;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The main and cover display wallpaper: one clip per device colour on each display, in the
 * order of the device colour table (gray, sunset, green, white).
 */
public class CircularReactiveSeamlessWallpaperService extends AbstractCircularReactiveSeamlessWallpaperService {
    private static final String TAG = "CircularReactiveSeamlessWallpaperService";
    /**
     * Index order is shared with AOD_COLORS: colour i owns its entries 2i and 2i + 1.
     */
    private static final String[] COLORS = {"gray", "sunset", "green", "white"};

    /** The AOD gradient of each main clip, top then bottom. */
    private static final int[] AOD_COLORS = {
            0xFF9E9E9E, 0xFF616161,
            0xFFFF8A50, 0xFFC43E00,
            0xFF60AD5E, 0xFF005005,
            0xFFFFFFFF, 0xFFBDBDBD,
    };

    @Override
    protected AssetFileDescriptor[] getAssetFiles() throws IOException {
        // Main clips fill slots 0 to 3 and cover clips 4 to 7, so the cover clip of colour i sits
        // at i + COLORS.length; a clip that fails to open throws out of this method.
        AssetFileDescriptor[] fds = new AssetFileDescriptor[COLORS.length * 2];
        for (int i = 0; i < COLORS.length; i++) {
            fds[i] = getAssets().openFd("main_" + COLORS[i] + ".mp4");
            fds[i + COLORS.length] = getAssets().openFd("cover_" + COLORS[i] + ".mp4");
        }
        return fds;
    }

    @Override
    public int[] getColorDatas() {
        return AOD_COLORS;
    }

    @Override
    public int getTextColorId() {
        return R.array.lock_text_colors;
    }

    @Override
    public int getTimeToEnterHome() {
        // Home begins at 6000 ms, the same point where the lock segment pauses.
        return 6000;
    }

    @Override
    public int getTimeToPauseBeforeUnlock() {
        return 6000;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}
