package com.lge.seamlesswallpaper;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The single-display wallpaper: one 8 second clip, the lock segment up to 6000 ms and the home
 * segment after it.
 */
public class SeamlessWallpaperService extends AbstractSeamlessWallpaperService {
	private static final String TAG = "SeamlessWallpaperService";

	@Override
	public AssetFileDescriptor getAssetFile() throws IOException {
		return getAssets().openFd("seamless.mp4");
	}

	@Override
	public int getTimeToEnterHome() {
		// Home begins where the lock segment pauses, so unlocking plays straight on from 6000 ms.
		return 6000;
	}

	@Override
	public int getTimeToPauseBeforeUnlock() {
		return 6000;
	}

	@Override
	public int getColorData1() {
		// The gradient's top colour; getColorData2 gives the bottom, sent in that order.
		return 0xFF3F51B5;
	}

	@Override
	public int getColorData2() {
		return 0xFF1A237E;
	}

	@Override
	public String getTag() {
		return TAG;
	}
}
