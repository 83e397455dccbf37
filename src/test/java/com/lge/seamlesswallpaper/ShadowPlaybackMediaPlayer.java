/*
 * Robolectric shadow for MediaPlayer that holds the last PlaybackParams set and hands them back
 * from getPlaybackParams, so tests can read the playback speed back.
 */
package com.lge.seamlesswallpaper;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part: the player keeps its PlaybackParams, which Robolectric leaves native. */
@Implements(MediaPlayer.class)
public class ShadowPlaybackMediaPlayer extends ShadowMediaPlayer {
    /**
     * Starts at speed 1, so a read before any set sees normal-speed playback.
     */
    private PlaybackParams mParams = new PlaybackParams().setSpeed(1f);

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return mParams;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        mParams = params;
    }
}
