/*
 * Plays short video clips as a live wallpaper on the main display and on a second display with id
 * 1, moving each clip's position in step with keyguard state, unlock and camera broadcasts, and
 * touch commands. The service keeps up to two VideoEngine instances, and each one owns a
 * MediaPlayer bound to its own surface; the shared index picks the main clip from the first half
 * of the asset array, and indexSecodary picks the matching second-display clip from the second
 * half. Keyguard callbacks set mIsKeyguardHidden and advance the index. Visibility changes rebuild
 * players and post numbered messages to each engine's mPlayerHandler, which seek to lock, idle or
 * home positions. In dual-display mode, playSeekToLock holds each side until both have asked to
 * start, and then mVideoCallback starts them together. The main engine also pushes an AOD gradient
 * for the next clip and a lock text color for the current one.
 */
package com.lge.seamlesswallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.lge.display.DisplayManagerHelper;
import com.lge.systemservice.core.KeyguardStateMonitor;
import com.lge.systemservice.core.LGContext;
import com.lge.systemservice.core.SmartCoverManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Subclasses supply the tag, the clip assets, the gradient color pairs, the text color array and
 * the two timing points. It implements ServiceConnection so a keyguard binder can be attached
 * through onServiceConnected. All engines and receivers share the index, touch and keyguard fields
 * declared here.
 */
public abstract class AbstractCircularReactiveSeamlessWallpaperService extends WallpaperService implements ServiceConnection {
    /**
     * Starts true. The keyguard callback sets it false while the lock screen shows, and the
     * callback or the unlock receiver sets it back to true. It chooses between the lock sequence
     * (message 105) and the idle sequence (message 103), and while it is false it allows
     * increaseIndex to advance.
     */
    private boolean mIsKeyguardHidden = true;
    private DisplayManagerHelper mDisplayManagerHelper;
    private SmartCoverManager mSmartCoverManager;
    /**
     * True when the asset array holds exactly one main clip. In that case increaseIndex never
     * changes the index, and reInitMediaPlayer reuses the player unless a lockscreen wallpaper is
     * set.
     */
    private boolean mIsSingleVideo;
    private int mVideoCount;
    /**
     * Main clip index, in the range 0 to mVideoCount - 1. increaseIndex advances it and wraps it
     * to 0.
     */
    private int index = 0;
    /**
     * Always index + mVideoCount, so it points to the second-display clip that pairs with the main
     * clip. For example, 8 assets give mVideoCount 4, and index 2 pairs with indexSecodary 6.
     */
    private int indexSecodary = 0;
    /**
     * The first half holds the main display clips and the second half holds the matching
     * second-display clips, in the same order. It stays null if getAssetFiles throws in onCreate.
     */
    private AssetFileDescriptor[] fds;
    /**
     * Set on every touch down and cleared by a touch up that comes within 100 ms. The delayed
     * touch-down runnable checks it, so a short tap never runs playTouchDown.
     */
    private boolean mLongTouch = false;
    /**
     * Created in onCreate on the service's thread. It only runs the delayed touch-down runnables.
     */
    private Handler mHandler;
    /**
     * First engine slot. onCreateEngine fills it first, and onSurfaceDestroyed clears it when the
     * destroyed engine's display id matches.
     */
    private VideoEngine mVideoEngine;
    /**
     * Second engine slot, used when the first slot already holds an engine on display 0 or 1.
     */
    private VideoEngine mVideoEngine2;

    /**
     * Touch states shared by both engines. TOUCH_DOWN means the main display owns the current
     * touch, and TOUCH_DOWN_SEC means the other display owns it. While one display owns the touch,
     * the other display's down and up commands are ignored.
     */
    private static final int TOUCH_IDLE = 200;
    private static final int TOUCH_DOWN = 201;
    private static final int TOUCH_DOWN_SEC = 202;

    /**
     * Reset to TOUCH_IDLE by an accepted touch up and by increaseIndex.
     */
    private int mTouchStatus = TOUCH_IDLE;
    /**
     * Wall-clock time of the last accepted touch down. Touch up compares against it to tell a tap
     * (under 100 ms) from a long press.
     */
    private long touchDownTime = 0L;
    private long currentTime = 0L;
    public abstract String getTag();
    /**
     * Must return the main clips followed by the same number of second-display clips, because the
     * count is taken as length / 2.
     */
    protected abstract AssetFileDescriptor[] getAssetFiles() throws IOException;
    private PowerManager mPowerManager;
    /**
     * When this returns false, onCommand ignores every touch command and only returns the extras.
     */
    protected boolean isReactive() {
        return true;
    }
    /**
     * Reads the device color system property and returns the default clip index of the ColorType
     * constant whose name equals it, or 0 if no constant matches. For example, the value "AG"
     * returns 2 and an unknown value returns 0. onCreate uses the result directly as an index into
     * fds.
     */
    private int getDefaultIndexBySuffix() {
        String deviceColorSuffix = SystemProperties.get("ro.boot.product.lge.device_color");
        Log.i(getTag(), "device color is : " + deviceColorSuffix);
        for (ColorType colorType : ColorType.values()) {
            if (colorType.toString().equals(deviceColorSuffix)) {
                Log.i(getTag(), "default index for this device color is : " + colorType.mDefaultIndex);
                return colorType.mDefaultIndex;
            }
        }

        Log.i(getTag(), "No matched color, return default color index");
        return 0;
    }
    /**
     * Maps each device color code (the constant name) to a default clip index. The four helper
     * methods give the groups indexes 0 to 3.
     */
    private enum ColorType {
        //aurora gray
        AY(getAuroraGray()),
        AR(getAuroraGray()),
        AS(getAuroraGray()),
        TB(getAuroraGray()),
        //illusion sunset
        AP(getIllusionSunset()),
        IS(getIllusionSunset()),
        //aurora green
        AG(getAuroraGreen()),
        AU(getAuroraGreen()),
        //aurora white
        AW(getAuroraWhite()),
        PW(getAuroraWhite());

        /**
         * Clip index for this color group. It is read directly by getDefaultIndexBySuffix.
         */
        private int mDefaultIndex;
        ColorType(int index) {
            mDefaultIndex = index;
        }

        /**
         * Static helpers called from the constant initializers above. They return fixed indexes so
         * that several codes share one value.
         */
        private static int getAuroraGray() {
            return 0;
        }
        private static int getIllusionSunset() {
            return 1;
        }
        private static int getAuroraGreen() {
            return 2;
        }
        private static int getAuroraWhite() {
            return 3;
        }
    }

    /**
     * Registers the keyguard monitor and three receivers, creates the touch handler, then loads
     * the assets and derives the clip indexes. If getAssetFiles throws, the exception is printed
     * and fds stays null while both counts stay 0.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        bindToKeyguard();
        registerReceiver();
        registerUnlockReceiver();
        mHandler = new Handler();
        try {
            fds = getAssetFiles();
            // For example, 6 assets give mVideoCount 3, which means 3 main clips at fds[0..2] and
            // 3 second-display clips at fds[3..5].
            mVideoCount = (fds.length/2); // main display videos first, then cover display videos
            mIsSingleVideo = (fds.length/2 == 1);
            // The starting clip comes from the device color, so it must be below mVideoCount for
            // the fds lookups to stay in range.
            index = getDefaultIndexBySuffix();
            // Keeps the second-display clip paired with the main clip from the start.
            indexSecodary = index + mVideoCount;
        }catch(Exception e) {
            e.printStackTrace();
        }
        // These helpers are used later by isDualScreenDisabled, isCoverOverFlip and the
        // screen-interactive checks.
        mDisplayManagerHelper = new DisplayManagerHelper(getApplicationContext());
        LGContext lgContext = new LGContext(this);
        mSmartCoverManager = (SmartCoverManager)lgContext.getLGSystemService("smartcover");
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        Log.d(getTag(), "onCreateEngine");
        if (mVideoEngine == null || (mVideoEngine.getEngineDisplayId() != Display.DEFAULT_DISPLAY
                && mVideoEngine.getEngineDisplayId() != 1)) {
            mVideoEngine = new VideoEngine();
        } else if (mVideoEngine2 == null || (mVideoEngine2.getEngineDisplayId() != Display.DEFAULT_DISPLAY
                && mVideoEngine2.getEngineDisplayId() != 1)) {
            mVideoEngine2 = new VideoEngine();
            return mVideoEngine2;
        }
        return mVideoEngine;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IKeyguardService.Stub.asInterface(service);
        try {
            mService.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    Log.e(getTag(), "Keyguard binder died!");
                }
            }, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(getTag(), e.toString());
        }

        try {
            mService.addStateMonitorCallback(new IKeyguardStateCallback.Stub() {
                @Override
                public void onTrustedChanged(boolean trusted) {

                }

                @Override
                public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {

                }

                @Override
                public void onShowingStateChanged(boolean showing, int userId) throws RemoteException {

                }

                @Override
                public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException {

                }

                public void onHasLockscreenWallpaperChanged(boolean hasLockscreenWallpaper) {

                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(getTag(), e.toString());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(getTag(), "onServiceDisconnected!");
        mService = null;
    }

    @Override
    public void onDestroy() {
        unregisterUnlockReceiver();
        unregisterReceiver();
        unregisterReceiverCamera();
        unbindToKeyguard();
        super.onDestroy();
    }

    /**
     * Set by onServiceConnected and cleared on disconnect.
     */
    private IKeyguardService mService;
    /**
     * Built once by registerKeyguardStateMonitor and nulled on unregister, so the next register
     * creates a fresh one.
     */
    private IKeyguardStateCallback mKeyguardStateCallback;
    private KeyguardStateMonitor mKeyguardStateMonitor;
    /**
     * Updated by the keyguard callback. While it is true, a visible lock screen posts message 104
     * instead of the lock sequence, the unlock broadcasts are ignored, and reInitMediaPlayer
     * always rebuilds the player.
     */
    private boolean mHasLockscreenWallpaper;
    /**
     * Creates the monitor once, then registers the ready receiver so registration can be retried
     * after that broadcast. It also tries to register right away, which has no effect until the
     * monitor reports ready.
     */
    private void bindToKeyguard() {
        if(mKeyguardStateMonitor == null){
            mKeyguardStateMonitor = new KeyguardStateMonitor(getBaseContext());
            Log.d(getTag(), "mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        }
        registerLGSystemServerReady();
        registerKeyguardStateMonitor();
    }

    /**
     * Reverse of bindToKeyguard: removes the listener first, then the ready receiver.
     */
    private void unbindToKeyguard() {
        unregisterKeyguardStateMonitor();
        unregisterLGSystemServerReady();
    }

    /**
     * Returns true only when the manager exists and reports cover state 5. Both
     * isDualScreenDisabled and onVisibilityChanged on display 1 use it.
     */
    private boolean isCoverOverFlip() {
        return mSmartCoverManager != null
                && mSmartCoverManager.getCoverState() == 5;
    }

    /**
     * One wallpaper engine per display. It holds that display's player, surface and playback
     * flags, and its handlers run the seek sequences. The service-level fields index,
     * mIsKeyguardHidden and mTouchStatus are shared between the two engines.
     */
    private class VideoEngine extends WallpaperService.Engine {
        private MediaPlayer mediaPlayer;
        private boolean firstLaunch = false;		// do not seek main display for first launch
        /**
         * Set when the first visible event is skipped. isFirstLaunchCoverDisable consumes it, and
         * message 107 clears it.
         */
        private boolean mIsEngineFirstLaunch = false;
        /**
         * True from playStart until playPause or a new player. The limit handler only polls while
         * it is set.
         */
        private boolean isPlayed = false;
        private Surface mSurface;
        private boolean mEngineVisible;
        /**
         * Set when the lock screen returns after a home completion. The next player rebuild or
         * reuse consumes it: reInitMediaPlayer then skips the gradient reset once, and
         * initMediaplayer resets the gradient only if the screen is interactive.
         */
        private boolean isAodResetSkip = false;
        /**
         * Position in ms at which mPlayLimitHandler pauses playback. Touch down sets it to 4000
         * and touch up sets it to 5900.
         */
        private int endPosition;
        private Display mDisplay;
        /**
         * Set when the idle or home clip plays to its end. The next lock-screen visibility turns
         * it into isFromHomeAOD and records homeOutTime.
         */
        private boolean isFromHome = false;
        private boolean isFromHomeAOD = false;
        private long homeOutTime = -1;
        /**
         * How long the lock screen stayed visible after a home completion, or -1. A value under
         * 1000 ms on the next hide counts as a quick return, so checkAllDisplayOff does not
         * advance the clip.
         */
        private long diffHomeOutTime = -1;
        /**
         * Value of index at the last playStart, or -1. reInitMediaPlayer compares it with index to
         * find out whether the clip changed since playback.
         */
        private int mPlayedIndex = -1;
        public Handler mPlayerHandler;
        /**
         * Polls every 10 ms with message 106 while the player runs, and pauses once the position
         * reaches endPosition. For example, with endPosition 4000, a position of 3995 schedules
         * another check, and a position of 4002 pauses. playPause cancels pending polls.
         */
        private Handler mPlayLimitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (isPlayed && (msg.what == 106) && (mediaPlayer != null)) {
                    if (mediaPlayer.getCurrentPosition() < endPosition) {
                        mPlayLimitHandler.sendEmptyMessageDelayed(106, 10);
                    } else {
                        Log.d(getTag(), "PlayLimitHandler - mediaPlayer.pause()" + " curPos="
                                    + mediaPlayer.getCurrentPosition() + ", endPos=" + endPosition);
                        mediaPlayer.pause();
                    }
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log.d(getTag(), "onCreate surfaceHolder = " + surfaceHolder);
            initDisplay();
            clearMediaplayer();
            initMediaplayer();
        }

        /**
         * Takes the default display of this engine's display context, which is the display the
         * engine is attached to. It leaves mDisplay null if no WindowManager is returned.
         */
        private void initDisplay() {
            WindowManager wm = getDisplayContext().getSystemService(WindowManager.class);
            if (wm != null) {
                mDisplay = wm.getDefaultDisplay();
            }
            Log.d(getTag(), "initDisplay - DisplayId=" + getEngineDisplayId());
        }

        /**
         * Returns -1 before initDisplay has found a display. onCreateEngine and getVideoEngine
         * rely on this to treat the engine as unattached.
         */
        private int getEngineDisplayId() {
            return (mDisplay == null) ? -1 : mDisplay.getDisplayId();
        }

        /**
         * Builds a player before any display is known, so it uses fds[index]. onCreate then
         * replaces that player. firstLaunch makes the first visible event only attach the surface.
         */
        public VideoEngine() {

            initMediaplayer();
            firstLaunch = true;

            // Dispatches the playback messages. It drops every message while there is no surface,
            // and it tries once to rebuild a missing player before giving up.
            mPlayerHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (mSurface == null) {
                        Log.d(getTag(), "fail to mSurface ");
                        return;
                    }
                    if (mediaPlayer == null) {
                        Log.d(getTag(), "fail to mediaPlayer ");
                        Log.d(getTag(), "reinit mediaPlayer and retry");
                        initMediaplayer();
                        if (mediaPlayer == null) {
                            Log.e(getTag(), "mediaPlayer is null.. finish.");
                            return;
                        }
                    }
                    super.handleMessage(msg);
                    Log.d(getTag(), "msg = " + msg);

                    // 100 seeks to home, 101 pauses, 102 starts, 103 plays to idle only while the
                    // keyguard is hidden, 105 runs the lock sequence, 107 is the delayed fallback
                    // for the second display, and 108 pauses after a synchronized start.
                    switch (msg.what) {
                        case 100:
                            playSeekToHome();
                            break;
                        case 101:
                            playPause();
                            break;
                        case 102:
                            playStart();
                            break;
                        case 103:
                            if (mIsKeyguardHidden) playSeekToIdle();
                            break;
                        case 105:
                            playSeekToLock();
                            break;
                        case 107:
                            // Fallback posted 1000 ms after the second display asked for the lock
                            // sequence without the main display. If that player is already between
                            // 1000 and 6000 ms, it is treated as started and left alone.
                            int cPos = mediaPlayer.getCurrentPosition();
                            Log.d(getTag(), "MSG_FORCED_START_COVER_ONLY coverPos = " + cPos);
                            if (cPos > 1000 && cPos < 6000) {
                                Log.d(getTag(), "COVER already played...");
                                break;
                            }
                            Log.d(getTag(), "COVER ONLY Play NOW!!");
                            playPause();
                            // Starts the display 1 engine alone through the callback, which
                            // rewinds it and schedules message 108.
                            mVideoCallback.startVideoEngine(1, true);
                            mIsEngineFirstLaunch = false;
                            break;
                        case 108:
                            Log.d(getTag(), "MSG_SEEKTOLOCK_DONE");
                            // Clears both sync flags, so the next lock sequence again waits for
                            // both displays before the synchronized start.
                            mRequestSeekToLockMain = false;
                            mRequestSeekToLockCover = false;
                            playPause();
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        /**
         * Default used by most callers: a main-display build also refreshes the AOD gradient.
         */
        private void initMediaplayer() {
            initMediaplayer(true);
        }

        /**
         * Picks the asset by display: the main display uses index and also updates the gradient
         * and lock text color, any other display uses indexSecodary, and an engine with no display
         * uses index. It prepares the player synchronously. Any exception is logged, and the reset
         * of the flags below still runs.
         */
        private void initMediaplayer(boolean resetAod) {
            try {
                AssetFileDescriptor fd;
                if (mDisplay != null) {
                    if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                        Log.d(getTag(), "initMediaplayer::index - " + index);
                        fd = fds[index];
                        // Consumes the one-shot skip flag. After a home return, the gradient is
                        // refreshed only if the screen is interactive; otherwise it is always
                        // refreshed.
                        if (resetAod) {
                            boolean isInteractive = mPowerManager.isInteractive();
                            if(isAodResetSkip){
                                isAodResetSkip = false;
                                if(isInteractive){
                                    resetAodGradient();
                                }
                            }else{
                                resetAodGradient();
                            }
                        }

                        setLockTextColor();
                    } else {
                        Log.d(getTag(), "initMediaplayer::indexSecodary - " + indexSecodary);
                        fd = fds[indexSecodary];
                    }
                } else {
                    fd = fds[index];
                }
                if (fd == null) return;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mediaPlayer.prepare();
            }

            catch (Exception e) {
                Log.e(getTag(), "MediaPlayer create failed:", e);
            }

            // Looping stays off so that onCompletion fires at the clip end, which the idle and
            // home sequences depend on.
            if (mediaPlayer != null)
                mediaPlayer.setLooping(false);
            isPlayed = false;
            // A new player is not parked at the home point, so the visibility handler may pause it
            // again.
            mIsReadyToHome = false;
        }

        /**
         * Same asset choice and preparation as initMediaplayer, but without the gradient and text
         * color updates, and it leaves mIsReadyToHome untouched. The second display uses it when
         * it comes back on.
         */
        private void initMediaplayerCurrentValue() {
            try {
                AssetFileDescriptor fd;
                if (mDisplay != null) {
                    if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                        Log.d(getTag(), "initMediaplayerCurrentValue::index - " + index);
                        fd = fds[index];
                    } else {
                        Log.d(getTag(), "initMediaplayerCurrentValue::indexSecodary - "
                                + indexSecodary);
                        fd = fds[indexSecodary];
                    }
                } else {
                    fd = fds[index];
                }
                if (fd == null) return;
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mediaPlayer.prepare();
            }

            catch (Exception e) {
                Log.e(getTag(), "initMediaplayerCurrentValue::MediaPlayer create failed:", e);
            }

            if (mediaPlayer != null)
                mediaPlayer.setLooping(false);
            isPlayed = false;
        }

        /**
         * Clears the field before stop and release, so any code that checks mediaPlayer sees null
         * instead of a released player.
         */
        private void clearMediaplayer() {
            Log.d(getTag(), "clearMediaplayer - " + getEngineDisplayId());
            if(mediaPlayer != null) {
                MediaPlayer mp = mediaPlayer;
                mediaPlayer = null;
                mp.stop();
                mp.release();
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.d(getTag(), "onSurfaceCreated holder = " + holder);
            if (mediaPlayer != null) {
                mSurface = holder.getSurface();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {

            Log.d(getTag(), "onSurfaceDestroyed");

            if(mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            if(mDisplay != null) {
                int engineDiplayId = getEngineDisplayId();
                if (mVideoEngine != null && (mVideoEngine.getEngineDisplayId() == engineDiplayId)) {
                    mVideoEngine = null;
                    Log.d(getTag(), "VideoEngine1 destroyed DisplayId:" + engineDiplayId);
                } else if ((mVideoEngine2 != null) && (mVideoEngine2.getEngineDisplayId() == engineDiplayId)) {
                    mVideoEngine2 = null;
                    Log.d(getTag(), "VideoEngine2 destroyed DisplayId:" + engineDiplayId);
                }
            }
            mSurface = null;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {

            Log.d(getTag(), "============================================");
            Log.d(getTag(), "onVisibilityChanged : visible = " + visible +
                    ", mIsKeyguardHidden = " + mIsKeyguardHidden + ", DisplayId = " + getEngineDisplayId());
            Log.d(getTag(), "============================================");

            mEngineVisible = visible;

            // A visible lock screen after a home completion starts the quick-return timer and
            // marks the next rebuild to skip one gradient reset.
            if (visible && !mIsKeyguardHidden) {
                if (isFromHome) {

                    homeOutTime = System.currentTimeMillis();
                    isFromHome = false;
                    isFromHomeAOD = true;
                    isAodResetSkip = true;

                    Log.d(getTag(), "isFromHome = " + isFromHome);
                }

                // Both displays take the same rebuild path. reInitMediaPlayer picks index or
                // indexSecodary by display id.
                if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                    Log.d(getTag(), "Main release!!");
                    reInitMediaPlayer();
                } else {
                    Log.d(getTag(), "Cover release!!");
                    reInitMediaPlayer(); //Cover screen.
                }
            }

            // A fresh error listener is set on each call. On error it rebuilds the player and, if
            // the engine is visible with a valid surface, restarts the lock or idle sequence; if
            // the engine is hidden on the lock screen, it pauses instead.
            if (mediaPlayer != null) {
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(getTag(), "MediaPlayer onError + what: " + what + ", extra: " + extra);
                        clearMediaplayer();
                        initMediaplayer(); //re-initiate for playing.

                        if(mediaPlayer != null) {
                            if (mEngineVisible) {
                                if (mSurface == null || !mSurface.isValid()) {
                                    Log.d(getTag(), "mSurface is Not Valid.");
                                    return false;
                                }
                                mediaPlayer.setSurface(mSurface);
                                if (mediaPlayer != null) {
                                    playPause();
                                    if (!mIsKeyguardHidden) {
                                        mPlayerHandler.removeCallbacksAndMessages(null);
                                        mPlayerHandler.sendEmptyMessage(105);
                                        registerReceiverCamera();
                                    } else {
                                        mPlayerHandler.removeCallbacksAndMessages(null);
                                        mPlayerHandler.sendEmptyMessage(103);
                                        unregisterReceiverCamera();
                                    }
                                }
                            } else {
                                if (mediaPlayer != null && mediaPlayer.isPlaying() && !mIsKeyguardHidden) {
                                    mPlayerHandler.removeCallbacksAndMessages(null);
                                    playPause();
                                }
                            }
                        }

                        return true;
                    }
                });
            }

            // First hide of the lock screen after a home return: it records how long the lock
            // screen was shown.
            if (!visible && !mIsKeyguardHidden) {
                if (isFromHomeAOD) {
                    diffHomeOutTime = System.currentTimeMillis() - homeOutTime;
                    isFromHomeAOD = false;
                    Log.d(getTag(), "diffHomeOutTime = " + diffHomeOutTime);
                }
            }

            // While the cover reports state 5, the second display releases its player on hide. The
            // next show rebuilds it through initMediaplayerCurrentValue.
            if(!visible && isCoverOverFlip() && getEngineDisplayId() == 1) {
                clearMediaplayer();
            }

            if (visible) { //Screen on
                // Nothing can play without a valid surface, so later steps are skipped.
                if (mSurface == null || !mSurface.isValid()) {
                    Log.d(getTag(), "mSurface is Not Valid.");
                    return;
                }

                // With no player, only display 1 rebuilds here and plays to idle. A main engine
                // without a player does nothing until a later event.
                if (mediaPlayer == null) {

                    if(getEngineDisplayId() == 1) {
                        Log.d(getTag(), "cover display from off to on");
                        initMediaplayerCurrentValue();
                        mediaPlayer.setSurface(mSurface);
                        mPlayerHandler.removeCallbacksAndMessages(null);
                        mPlayerHandler.sendEmptyMessage(103);
                        unregisterReceiverCamera();
                    }

                    return;
                }
                mediaPlayer.setSurface(mSurface);

                // The first visible event after construction only attaches the surface and marks
                // the engine, so the opening frame is not moved.
                if (firstLaunch) {
                    Log.d(getTag(), "Skip firstLaunch");
                    firstLaunch = false;

                    mIsEngineFirstLaunch = true;
                    return;
                }

                // readyToPlayForHome has parked the player near the home point, and a pause or
                // lock seek would undo that.
                if(mIsReadyToHome) {
                    Log.d(getTag(), "do not pause in ready to home");
                    return;
                }

                if(mediaPlayer != null) {
                    playPause();
                }

                if(mediaPlayer != null) {
                    // Lock screen without its own wallpaper: it runs the lock sequence and listens
                    // for camera launches. Otherwise it posts 104 or the idle message, and camera
                    // broadcasts are no longer watched.
                    if (!mIsKeyguardHidden) {
                        if (!mHasLockscreenWallpaper) {
                            Log.d(getTag(), "Original Start play");
                            mPlayerHandler.removeCallbacksAndMessages(null);
                            mPlayerHandler.sendEmptyMessage(105);
                            registerReceiverCamera();
                        } else {
                            mPlayerHandler.removeCallbacksAndMessages(null);
                            mPlayerHandler.sendEmptyMessage(104);
                            unregisterReceiverCamera();
                        }
                    } else {
                        mPlayerHandler.removeCallbacksAndMessages(null);
                        mPlayerHandler.sendEmptyMessage(103);
                        unregisterReceiverCamera();
                    }
                }
            } else { //Screen off
                // On hide, only lock-screen playback is paused. Idle or home playback continues
                // toward its completion.
                if (mediaPlayer != null && !mIsKeyguardHidden) {
                    mPlayerHandler.removeCallbacksAndMessages(null);
                    playPause();
                }
            }

            // For example, if the lock screen was visible for 600 ms after a home return,
            // quickReturn is true and both timers reset, so the clip index is not advanced. After
            // 1500 ms, the index advances normally.
            if (!visible) {
                boolean quickReturn = false;
                if (diffHomeOutTime != -1 && diffHomeOutTime < 1000)
                {
                    homeOutTime = -1;
                    diffHomeOutTime = -1;
                    quickReturn = true;
                }
                checkAllDisplayOff(isFromHome, quickReturn);
            }
        }

        /**
         * Rebuilds when another clip was selected since the last playback (with more than one
         * clip) or when a lockscreen wallpaper is set. It creates a player when none exists.
         * Otherwise it keeps the player and, on the main display, still refreshes the gradient
         * (unless the skip flag is set) and the text color.
         */
        private void reInitMediaPlayer() {
            if((!mIsSingleVideo && (index != mPlayedIndex)) || mHasLockscreenWallpaper) {
                clearMediaplayer();
                initMediaplayer();
            } else if (mediaPlayer == null){
                initMediaplayer();
            } else {
                Log.d(getTag(), "reInitMediaPlayer - reuse mediaPlayer");
                if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                    if(isAodResetSkip){
                        isAodResetSkip = false;
                    } else {
                        resetAodGradient();
                    }
                    setLockTextColor();
                }
            }
        }

        /**
         * Records the playing clip so that reInitMediaPlayer can tell later whether index moved.
         */
        private void playStart() {
            if(mediaPlayer != null) {
                Log.d(getTag(), "playStart - DisplayId:" + getEngineDisplayId() + " pos=" + mediaPlayer.getCurrentPosition());
                mediaPlayer.start();
                isPlayed = true;
                mPlayedIndex = index;
            }
        }

        /**
         * Cancels the limit polling and any pending seek listener before pausing, so a seek that
         * completes later cannot restart playback that was meant to stop.
         */
        private void playPause() {
            mPlayLimitHandler.removeCallbacksAndMessages(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                Log.d(getTag(), "playPause - DisplayId:" + getEngineDisplayId() + " pos=" + mediaPlayer.getCurrentPosition());
                mediaPlayer.pause();
                Log.d(getTag(), "playPause - Position:" + mediaPlayer.getCurrentPosition());
                isPlayed = false;
            }
        }

        /**
         * Seeks to the clip's duration and starts, so playback goes straight to completion. On
         * completion, the player is released and isFromHome is set for the next lock-screen
         * visibility.
         */
        private void playSeekToIdle() {
            if(mediaPlayer != null) {
                Log.d(getTag(), "playSeekToIdle - DisplayId:" + getEngineDisplayId() + " pos=" + mediaPlayer.getCurrentPosition());
                playPause();
                mediaPlayer.seekTo(mediaPlayer.getDuration());
                playStart();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isFromHome = true;
                        clearMediaplayer();
                        Log.d(getTag(), "playSeekToIdle - isFromHome " + isFromHome);
                    }
                });
            }
        }

        /**
         * Seeks in two stages and then pauses, leaving the frame at the home point. For example,
         * with getTimeToEnterHome 3000, it seeks to 2900 and starts, seeks to 3000 when that seek
         * completes, and pauses when the second seek completes. Setting mIsReadyToHome keeps the
         * visibility handler from pausing it.
         */
        private void readyToPlayForHome() {
            Log.d(getTag(), "readyToPlayForHome - DisplayId:" + getEngineDisplayId());
            if(mediaPlayer != null) {
                playPause();
                mediaPlayer.seekTo(getTimeToEnterHome() - 100);
                playStart();

                mediaPlayer.setOnSeekCompleteListener(mp -> {
                    mp.seekTo(getTimeToEnterHome());
                    mp.setOnSeekCompleteListener(mp1 -> {
                        Log.d(getTag(), "readyToPlayForHome - seek completed");
                        mp1.pause();
                        mp1.setOnSeekCompleteListener(null);
                    });
                });
                mIsReadyToHome = true;
            }
        }

        /**
         * Plays from the home point to the end of the clip. On completion it releases the player,
         * sets isFromHome and clears the ready-to-home flag, so the next lock-screen visibility
         * rebuilds the player.
         */
        private void playSeekToHome() {
            Log.d(getTag(), "playSeekToHome - DisplayId:" + getEngineDisplayId());
            if(mediaPlayer != null) {
                playPause();
                mediaPlayer.seekTo(getTimeToEnterHome());
                playStart();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        isFromHome = true;
                        clearMediaplayer();
                        Log.d(getTag(), "playSeekToHome - isFromHome " + isFromHome);
                        mIsReadyToHome = false;
                    }
                });
            }
        }

        /**
         * Starts lock playback. With a single active display, it starts the main engine at once.
         * With two displays, each side sets its request flag, and whichever side arrives second
         * starts both through the callback. An early main side may still start alone if the second
         * display is already mid-clip, and an early second side schedules the message 107 fallback
         * 1000 ms later.
         */
        private void playSeekToLock() {
            if(mediaPlayer == null) {
                Log.d(getTag(), "mediaPlayer is null");
                return;
            }
            Log.d(getTag(), "playSeekToLock - DisplayId:" + getEngineDisplayId());
            playPause();
            if(isDualScreenDisabled(getEngineDisplayId())) {
                Log.d(getTag(), "playSeekToLock - singleDisplay");
                mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
            } else {
                Log.d(getTag(), "playSeekToLock - dualDisplay");
                if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                    mRequestSeekToLockMain = true;
                    if (mRequestSeekToLockCover) {
                        Log.d(getTag(), "playSeekToLock - DISPLAY_ID_COVER is ready. Play NOW!!");
                        mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
                        mVideoCallback.startVideoEngine(1, true);
                    } else {
                        VideoEngine ve = getVideoEngine(1);
                        int mainPosition = 0;
                        int coverPosition = 0;

                        if(ve != null && ve.mediaPlayer != null) {
                            mainPosition = mediaPlayer.getCurrentPosition();
                            coverPosition = ve.mediaPlayer.getCurrentPosition();

                            // For example, with the main player at 50 ms and the second display's
                            // player at 2500 ms, the second display has already started its clip,
                            // so only the main display is started to join it.
                            if (mainPosition < 100 && coverPosition > 1000 && coverPosition < 6000) {
                                Log.d(getTag(), "COVER is already played... MAIN ONLY Play NOW!!");
                                mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
                            }
                        }
                    }
                } else {
                    mRequestSeekToLockCover = true;
                    if(mRequestSeekToLockMain) {
                        Log.d(getTag(), "playSeekToLock - DISPLAY_ID_MAIN is ready. Play NOW!!");
                        mVideoCallback.startVideoEngine(Display.DEFAULT_DISPLAY, true);
                        mVideoCallback.startVideoEngine(1, true);
                    } else {
                        mPlayerHandler.sendEmptyMessageDelayed(107, 1000);
                    }
                }
            }
        }

        /**
         * Plays the touch-down part of the clip, which ends at 4000 ms. Positions within 33 ms of
         * 6000 snap to 6000 first. For example, 1500 seeks to 2000, 3000 stays at 3000, 5000
         * mirrors to 3000, and 5990 snaps to 6000 and then mirrors to 2000.
         */
        private void playTouchDown() {
            if(mediaPlayer == null) {
                Log.d(getTag(), "mediaPlayer is null");
                return;
            }
            mPlayerHandler.removeCallbacksAndMessages(null);
            playPause();

            int gap = 33;

            int curPos = mediaPlayer.getCurrentPosition();

            if(curPos > 6000 && curPos < (6000 + gap)) {
                curPos = 6000;
            }

            if(curPos < 6000 && curPos > (6000 - gap)) {
                curPos = 6000;
            }
            // mirror positions past 4000 back below it; never seek before 2000
            int seekPos = curPos;
            if(curPos < 4000) {
                if(curPos < 2000) {
                    seekPos = 2000;
                }
            } else {
                seekPos = 4000 - (seekPos - 4000);
            }
            Log.d(getTag(), "playTouchDown curPos=" + curPos + " -> newPos=" + seekPos);
            mediaPlayer.seekTo(seekPos, MediaPlayer.SEEK_CLOSEST);
            // Playback and the 4000 ms limit start only after the seek has landed, so the limit
            // check uses the new position.
            mediaPlayer.setOnSeekCompleteListener(mp -> {
                endPosition = 4000;
                Log.d(getTag(), "playTouchDown SeekComplete curPos=" + mp.getCurrentPosition() + ", endPos=" + endPosition);
                playStart();
                mPlayerHandler.removeCallbacksAndMessages(null);
                mPlayLimitHandler.sendEmptyMessage(106);
            });
        }

        /**
         * Plays the touch-up part of the clip, which runs from the mirrored position to 5900 ms.
         * It is ignored while the keyguard is hidden. Positions within 33 ms of 4000 snap to 4000.
         * For example, 3000 seeks to 5000 and plays to 5900, while 2000 mirrors to 6000, which is
         * at or past 5900, so nothing is played.
         */
        private void playTouchUp() {
            if(mediaPlayer == null) {
                Log.d(getTag(), "mediaPlayer is null");
                return;
            }
            if (mIsKeyguardHidden) {
                Log.d(getTag(), "playTouchUp IsKeyguardHidden = " + mIsKeyguardHidden);
                return;
            }
            mPlayerHandler.removeCallbacksAndMessages(null);
            playPause();

            int curPos = mediaPlayer.getCurrentPosition();

            if(curPos > 4000 && curPos < 4033) {
                curPos = 4000;
            }
            if(curPos < 4000 && curPos > 3967) {
                curPos = 4000;
            }

            // mirror the position around 4000
            int seekPos = 4000 - curPos + 4000;

            Log.d(getTag(), "playTouchUp curPos=" + curPos + " -> newPos=" + seekPos);
            if(seekPos < 5900) {
                mediaPlayer.seekTo(seekPos, MediaPlayer.SEEK_CLOSEST);
                mediaPlayer.setOnSeekCompleteListener(mp -> {
                    // The keyguard can hide while the seek is in progress, so this is checked
                    // again before playing.
                    if (mIsKeyguardHidden) {
                        Log.d(getTag(), "playTouchUp SeekComplete: IsKeyguardHidden = " + mIsKeyguardHidden);
                        return;
                    }
                    endPosition = 5900;
                    Log.d(getTag(), "playTouchUp SeekComplete CurPos=" + mp.getCurrentPosition() + ", endPos=" + endPosition);
                    playStart();
                    mPlayerHandler.removeCallbacksAndMessages(null);
                    mPlayLimitHandler.sendEmptyMessage(106);
                });
            } else {
                Log.d(getTag(), "playTouchUp skip");
                // Replaces any earlier seek listener, so a pending touch-down seek will not start
                // playback.
                mediaPlayer.setOnSeekCompleteListener(mp -> {
                    Log.d(getTag(), "playTouchUp skip - ignore SeekComplete");
                });
            }
        }

        @Override
        public Bundle onCommand(String action, int x, int y, int z,
                Bundle extras, boolean resultRequested) {
            super.onCommand(action, x, y, z, extras, resultRequested);

            // With no extras there is neither a command nor a display id, so null is returned.
            if (extras == null) return null;

            if (!isReactive()) {
                Log.d(getTag(), "Not support ReActive");
                return extras;
            }

            if("com.lge.wallpaper.command".equals(action)
                    && getEngineDisplayId() == extras.getInt("displayId")) {
                String command = extras.getCharSequence("action", "").toString();

                if ("TOUCH_DOWN".equals(command)) {
                    if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);

                        // A repeated down from the main display re-arms the timer. A down from the
                        // main display while the other display owns the touch is dropped.
                        if (mTouchStatus == TOUCH_IDLE) {
                            mTouchStatus = TOUCH_DOWN;
                        } else if (mTouchStatus == TOUCH_DOWN_SEC) {
                            return extras;
                        }
                        touchDownTime = System.currentTimeMillis();
                        mLongTouch = true;

                        // Long-press delay: after 100 ms, if no early up cleared mLongTouch, both
                        // engines run the touch-down sequence.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mLongTouch && (mTouchStatus != TOUCH_IDLE)) {
                                    if (mVideoEngine != null) {
                                        Log.d(getTag(), "playTouchDown Id:"
                                                + mVideoEngine.getEngineDisplayId());
                                        mVideoEngine.playTouchDown();
                                    }
                                    if (mVideoEngine2 != null) {
                                        Log.d(getTag(), "playTouchDown Id:"
                                                + mVideoEngine2.getEngineDisplayId());
                                        mVideoEngine2.playTouchDown();
                                    }
                                }
                            }
                        }, 100L);

                    } else {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);

                        // Mirrors the main-display rule: the first down from this display owns the
                        // touch, and a down while the main display owns it is dropped.
                        if (mTouchStatus == TOUCH_IDLE) {
                            mTouchStatus = TOUCH_DOWN_SEC;
                        } else if (mTouchStatus == TOUCH_DOWN) {
                            return extras;
                        }
                        touchDownTime = System.currentTimeMillis();
                        mLongTouch = true;

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mLongTouch && (mTouchStatus != TOUCH_IDLE)) {
                                    if (mVideoEngine != null) {
                                        Log.d(getTag(), "playTouchDown VideoEngine1" );
                                        mVideoEngine.playTouchDown();
                                    }
                                    if (mVideoEngine2 != null) {
                                        Log.d(getTag(), "playTouchDown VideoEngine2" );
                                        mVideoEngine2.playTouchDown();
                                    }
                                }
                            }
                        }, 100L);
                    }
                } else if ("TOUCH_UP".equals(command)) {
                    if (getEngineDisplayId() == Display.DEFAULT_DISPLAY) {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);

                        // Only the display that owns the touch can end it, so a stray up leaves
                        // the state unchanged.
                        if (mTouchStatus != TOUCH_DOWN) {
                            return extras;
                        }

                        mTouchStatus = TOUCH_IDLE;
                        currentTime = System.currentTimeMillis();
                        // For example, an up 80 ms after the down clears mLongTouch, so the
                        // pending runnable does nothing. An up after 250 ms plays the touch-up
                        // part on both engines.
                        if( (currentTime - touchDownTime) < 100L) {
                            mLongTouch = false;
                        } else {
                            if (mVideoEngine != null) {
                                mVideoEngine.playTouchUp();
                            }
                            if (mVideoEngine2 != null) {
                                mVideoEngine2.playTouchUp();
                            }
                        }
                    } else {
                        Log.d(getTag(), "mTouchStatus = " + mTouchStatus);

                        if (mTouchStatus != TOUCH_DOWN_SEC) {
                            return extras;
                        }

                        mTouchStatus = TOUCH_IDLE;
                        currentTime = System.currentTimeMillis();
                        if( (currentTime - touchDownTime) < 100L) {
                            mLongTouch = false;
                        } else {
                            if (mVideoEngine != null) {
                                mVideoEngine.playTouchUp();
                            }
                            if (mVideoEngine2 != null) {
                                mVideoEngine2.playTouchUp();
                            }
                        }
                    }
                }
            }
            return extras;
        }
    }

    /**
     * Registered only while the checked setup component is not disabled. When a package-changed
     * broadcast names that package, it refreshes the gradient and text color once and then
     * unregisters itself.
     */
    private BroadcastReceiver mPackageStatusReceiver;
    private void registerReceiver () {

        // Skips registering when the component is disabled or when a receiver already exists, so
        // duplicate registrations cannot happen.
        if(!isComponentEnabled() || (mPackageStatusReceiver != null))
            return;

        mPackageStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                final String packageName = intent.getDataString();
                Log.i(getTag(), "received action = " + action + ", packageName = " + packageName);

                if("package:com.android.LGSetupWizard".equals(packageName)) {
                    resetAodGradient();
                    setLockTextColor();
                    unregisterReceiver();
                }
                return;
            }
        };
        IntentFilter packageStatusIntent = new IntentFilter();
        packageStatusIntent.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageStatusIntent.addDataScheme("package");
        getBaseContext().registerReceiver(mPackageStatusReceiver, packageStatusIntent);
    }

    /**
     * The inner call has an argument, so it resolves to Context.unregisterReceiver and not to this
     * method. The field is then nulled so a later register can create a new receiver.
     */
    private void unregisterReceiver () {
        Log.d(getTag(), "unregisterReceiver()");
        if (mPackageStatusReceiver != null) {
            unregisterReceiver(mPackageStatusReceiver);
            mPackageStatusReceiver = null;
        }
    }

    /**
     * Present only while lock playback is running. The visibility and error paths register or
     * remove it as they switch between lock and idle.
     */
    private BroadcastReceiver mCameraStartReceiver;
    private void registerReceiverCamera() {
        Log.d(getTag(), "registerReceiver(Camera)");

        if(mCameraStartReceiver != null)
            return;

        mCameraStartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.i(getTag(), "received action = " + action);

                // A camera start sends both engines to the idle sequence. The only other action in
                // the filter, the camera stop, replays a visible event on both engines so that
                // lock playback resumes.
                if("com.lge.camera.action.START_CAMERA_APP".equals(action)) {
                    if(mVideoEngine != null) {
                        mVideoEngine.playSeekToIdle();
                    }
                    if(mVideoEngine2 != null) {
                        mVideoEngine2.playSeekToIdle();
                    }
                } else {
                    if(mVideoEngine != null) {
                        mVideoEngine.onVisibilityChanged(true);
                    }
                    if(mVideoEngine2 != null) {
                        mVideoEngine2.onVisibilityChanged(true);
                    }
                }
                return;
            }
        };
        IntentFilter cameraStartIntent = new IntentFilter();
        cameraStartIntent.addAction("com.lge.camera.action.START_CAMERA_APP");
        cameraStartIntent.addAction("com.lge.camera.action.STOP_CAMERA_APP");
        getBaseContext().registerReceiver(mCameraStartReceiver, cameraStartIntent);
    }

    private void unregisterReceiverCamera() {
        Log.d(getTag(), "unregisterReceiver(Camera)");
        if (mCameraStartReceiver != null) {
            unregisterReceiver(mCameraStartReceiver);
            mCameraStartReceiver = null;
        }
    }

    /**
     * Two colors per main clip, so clip i uses entries 2i and 2i+1.
     */
    public abstract int[] getColorDatas();
    /**
     * Any state other than explicitly disabled counts as enabled, including the default state. If
     * the lookup throws, the result is false.
     */
    private boolean isComponentEnabled() {
        boolean isEnabled = false;
        try {
            int enabledSetting = getPackageManager().getComponentEnabledSetting(new ComponentName("com.android.LGSetupWizard","com.android.LGSetupWizard.SetupHomeInit"));
            isEnabled = (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != enabledSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Sends the top and bottom gradient colors of the next clip through a content provider call,
     * because index advances before the next lock screen. For example, with mVideoCount 4, index 1
     * sends entries 4 and 5, and index 3 wraps to clip 0 and sends entries 0 and 1.
     */
    private void resetAodGradient() {
        // return if AOD is not supported
        if (!getApplicationContext().getResources().getBoolean(org.lineageos.platform.internal.R.bool.config_lgeAodSupported)) {
            Log.d(getTag(), "AOD is not supported, so ignore AOD color logic");
            return;
        }

        //setAodGradation (by next index)
        int nextIndex = ((index+1) >= mVideoCount) ? 0 : index+1;

        ArrayList<Integer> gradientColorList = new ArrayList<Integer>();
        gradientColorList.add(getColorDatas()[nextIndex*2]);
        gradientColorList.add(getColorDatas()[nextIndex*2+1]);

        Bundle gradientParams = new Bundle();
        gradientParams.putString("category", "");
        gradientParams.putString("facetype", "");
        gradientParams.putString("gradationOrientation", GradientDrawable.Orientation.TOP_BOTTOM.toString());
        gradientParams.putIntegerArrayList("gradationColors", gradientColorList);

        Uri bgUri = Uri.parse("content://com.lge.provider.signboard/signboard?notify=true");
        getContentResolver().call(bgUri, "setGradationColor", null, gradientParams);
        Log.d(getTag(), "ContentProvider.call(), setGradationColor gradientColorList = " + gradientColorList);
    }

    public abstract int getTextColorId();
    /**
     * Writes the color for the current clip from the subclass's resource array into a secure
     * setting. The array needs one entry per main clip.
     */
    private void setLockTextColor() {
        //adaptive lock text color
        int newColor = getResources().getIntArray(getTextColorId())[index];

        Settings.Secure.putInt(getContentResolver(), "adaptive_color_live_wallpaper", newColor);
        Log.d(getTag(), "Set text color " + newColor);
    }

    /**
     * Lets an engine start playback on a display, including the other display's engine, by display
     * id.
     */
    public interface IVideoEngineCallBack {
        void startVideoEngine(int displayId, boolean request);
    }

    /**
     * Starts the engine on the given display from the beginning. It cancels that engine's pending
     * messages, rewinds it if it is past 10 ms, starts it, and schedules message 108 to pause it.
     * For example, getTimeToPauseBeforeUnlock 2000 gives a pause after 1900 ms.
     */
    public IVideoEngineCallBack mVideoCallback = new IVideoEngineCallBack() {
        @Override
        public void startVideoEngine(int displayId, boolean request) {

            Log.d(getTag(), "startVideoEngine - id = " + displayId + ", start = " + request);

            // A false request does nothing, even if the display has an engine.
            if (!request) return;

            VideoEngine ve = getVideoEngine(displayId);

            if(ve != null && ve.mediaPlayer != null) {
                ve.mPlayerHandler.removeCallbacksAndMessages(null);

                if (ve.mediaPlayer.getCurrentPosition() > 10) {
                    ve.mediaPlayer.seekTo(0);
                }

                ve.playStart();
                ve.mPlayerHandler.sendEmptyMessageDelayed(108, getTimeToPauseBeforeUnlock() - 100L);
            }
        }
    };

    private BroadcastReceiver mUnlockReceiver;
    public abstract int getTimeToEnterHome();
    public abstract int getTimeToPauseBeforeUnlock();
    /**
     * Set by readyToPlayForHome and cleared by initMediaplayer and by home completion. It is
     * shared by both engines.
     */
    private boolean mIsReadyToHome = false;
    /**
     * Creates and registers the receiver once. On unlock success, it posts the home seek to both
     * engines 100 ms later and marks the keyguard hidden. On ready-to-unlock, it parks both
     * players at the home point, recreating a missing player first. Both actions are skipped while
     * a lockscreen wallpaper is set.
     */
    private void registerUnlockReceiver() {
        if(mUnlockReceiver == null) {
            mUnlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    Log.d(getTag(), "Received: " + action);
                    if (action != null && action.equals("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK")) {
                        if (!mHasLockscreenWallpaper) {
                            if(mVideoEngine != null) {
                                mVideoEngine.mPlayerHandler.removeCallbacksAndMessages(null);
                                mVideoEngine.mPlayerHandler.sendEmptyMessageDelayed(100, 100);
                            }
                            if(mVideoEngine2 != null) {
                                mVideoEngine2.mPlayerHandler.removeCallbacksAndMessages(null);
                                mVideoEngine2.mPlayerHandler.sendEmptyMessageDelayed(100, 100);
                            }
                            mIsKeyguardHidden = true;
                        }
                    } else if (action != null && action.equals("com.lge.seamlesswallpaper.action.READY_TO_UNLOCK")) {
                        if (!mHasLockscreenWallpaper) {
                            if(mVideoEngine != null) {
                                if (mVideoEngine.mediaPlayer == null) {
                                    Log.d(getTag(), "fail to mediaPlayer ");
                                    Log.d(getTag(), "reinit mediaPlayer and retry");
                                    mVideoEngine.initMediaplayer();

                                    // If the first engine's player cannot be rebuilt, the method
                                    // returns before the second engine is parked.
                                    if (mVideoEngine.mediaPlayer == null) {
                                        Log.e(getTag(), "mediaPlayer is null.. finish.");
                                        return;
                                    }
                                }
                                mVideoEngine.readyToPlayForHome();
                            }
                            if(mVideoEngine2 != null) {
                                if (mVideoEngine2.mediaPlayer == null) {
                                    Log.d(getTag(), "fail to mediaPlayer ");
                                    Log.d(getTag(), "reinit mediaPlayer and retry");
                                    mVideoEngine2.initMediaplayer();

                                    if (mVideoEngine2.mediaPlayer == null) {
                                        Log.e(getTag(), "mediaPlayer is null.. finish.");
                                        return;
                                    }
                                }
                                mVideoEngine2.readyToPlayForHome();
                            }
                        }
                    }
                }
            };
            IntentFilter unlockIntent = new IntentFilter();
            unlockIntent.addAction("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK");
            unlockIntent.addAction("com.lge.seamlesswallpaper.action.READY_TO_UNLOCK");
            getBaseContext().registerReceiver(mUnlockReceiver, unlockIntent);
        }
    }

    private void unregisterUnlockReceiver() {
        Log.d(getTag(), "unregisterUnlockReceiver()");
        if(mUnlockReceiver != null) {
            unregisterReceiver(mUnlockReceiver);
            mUnlockReceiver = null;
        }
    }

    //Register after LGSystemServer init
    private BroadcastReceiver mLGSystemServerReadyReceiver;
    /**
     * Registers once for the system-server-ready broadcast and retries the keyguard listener
     * registration when it arrives, because the monitor refuses to register until it reports
     * ready.
     */
    private void registerLGSystemServerReady() {
        Log.d(getTag(), "registerLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);
        if(mLGSystemServerReadyReceiver == null) {
            mLGSystemServerReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final String action = intent.getAction();
                    Log.d(getTag(), "RECEIVED: " + action);

                    if ("com.lge.android.intent.action.LGSYSTEMSERVER_READY".equals(action)) {
                        registerKeyguardStateMonitor();
                    }
                }
            };
            getBaseContext().registerReceiver(mLGSystemServerReadyReceiver, new IntentFilter("com.lge.android.intent.action.LGSYSTEMSERVER_READY"));
        }
    }

    /**
     * Null-checked, so calling it twice or before registration does nothing.
     */
    private void unregisterLGSystemServerReady() {
        Log.d(getTag(), "unregisterLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);
        if(mLGSystemServerReadyReceiver != null) {
            getBaseContext().unregisterReceiver(mLGSystemServerReadyReceiver);
            mLGSystemServerReadyReceiver = null;
            Log.d(getTag(), "unregisterLGSystemServerReady: " + mLGSystemServerReadyReceiver);
        }
    }

    /**
     * Does nothing until the monitor exists and reports ready. The callback object is built once
     * and kept until unregistration.
     */
    private void registerKeyguardStateMonitor() {
        Log.d(getTag(), "registerKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor+ ", mKeyguardStateCallback: " + mKeyguardStateCallback);
        if(mKeyguardStateMonitor == null || !KeyguardStateMonitor.isReady()){
            Log.i(getTag(), "KeyguardStateMonitor is not ready. mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        }else{
            if(mKeyguardStateCallback == null){
                mKeyguardStateCallback = new IKeyguardStateCallback.Stub() {

                    @Override
                    public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {
                        Log.d(getTag(), "onSimSecureStateChanged: " + String.valueOf(simSecure));
                    }

                    @Override
                    public void onShowingStateChanged(boolean showing, int userId) throws RemoteException {
                        // The flag must turn false before increaseIndex, which only advances while
                        // the keyguard shows. So each lock-screen appearance moves to the next
                        // clip when there is more than one.
                        if (showing) {
                            mIsKeyguardHidden = false;
                            increaseIndex();
                        } else {
                            mIsKeyguardHidden = true;
                        }
                        Log.d(getTag(), "onShowingStateChanged: " + String.valueOf(showing) + ", mIsKeyguardHidden = " + mIsKeyguardHidden);
                    }

                    @Override
                    public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException {
                        Log.d(getTag(), "onInputRestrictedStateChanged: " + String.valueOf(inputRestricted));
                    }

                    @Override
                    public void onTrustedChanged(boolean trusted) {
                        Log.d(getTag(), "onTrustedChanged: " + String.valueOf(trusted));
                    }

                    public void onHasLockscreenWallpaperChanged(boolean hasLockscreenWallpaper) {
                        Log.d(getTag(), "onHasLockscreenWallpaperChanged: " + String.valueOf(hasLockscreenWallpaper));
                        mHasLockscreenWallpaper = hasLockscreenWallpaper;
                    }
                };
            }
            mKeyguardStateMonitor.registerListener(mKeyguardStateCallback);
            Log.d(getTag(), "mKeyguardStateMonitor.registerListener(): " + mKeyguardStateCallback);
        }
    }


    /**
     * Removes the current callback and drops it, so a later registration builds a new one.
     */
    private void unregisterKeyguardStateMonitor() {
        Log.d(getTag(), "unregisterKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        if(mKeyguardStateMonitor != null){
            mKeyguardStateMonitor.unregisterListener(mKeyguardStateCallback);
            mKeyguardStateCallback = null;
            Log.d(getTag(), "mKeyguardStateMonitor.unregisterListener(): " + mKeyguardStateCallback);
        }
    }

    /**
     * The checks run in order and the first hit wins: cover display unmounted, the dual-screen
     * setting not equal to 1, cover state 5, then the one-time first-launch case. Only if none
     * applies does playSeekToLock synchronize two displays.
     */
    private boolean isDualScreenDisabled(int engineDisplayId){

        // A missing global setting counts as 0, which means dual screen is off.
        if(mDisplayManagerHelper.getCoverDisplayState() == DisplayManagerHelper.COVER_DISPLAY_STATE_UNMOUNT){
            Log.d(getTag(), "isDualScreenDisabled - getCoverDisplayState: UNMOUNT");
            return true;
        }

        int state = Settings.Global.getInt(getContentResolver(),
                "dual_screen_always_on_enabled", 0);
        if (state != 1) {
            Log.d(getTag(), "isDualScreenDisabled - setting : off");
            return true;
        }

        if(isCoverOverFlip()){
            Log.d(getTag(), "isDualScreenDisabled - getCoverState: FLIPPED_OVER");
            return true;
        }

        if(isFirstLaunchCoverDisable(engineDisplayId)){
            Log.d(getTag(), "isDualScreenDisabled - first launch and cover disable");
            return true;
        }
        return false;
    }

    /**
     * True at most once per engine: only for the main engine whose first visible event was skipped
     * while the cover display is disabled. The flag is cleared so that later lock sequences use
     * dual mode again.
     */
    private boolean isFirstLaunchCoverDisable(int displayID){
        VideoEngine ve = getVideoEngine(displayID);
        if(ve != null) {
            if (mDisplayManagerHelper.getCoverDisplayState() == DisplayManagerHelper.COVER_DISPLAY_STATE_DISABLED &&
                    ve.mIsEngineFirstLaunch && displayID == Display.DEFAULT_DISPLAY) {
                ve.mIsEngineFirstLaunch = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the engine attached to the given display id, checking the first slot before the
     * second. It returns null when no engine has that id.
     */
    private VideoEngine getVideoEngine(int displayId) {
        if (mVideoEngine != null && (mVideoEngine.getEngineDisplayId() == displayId)) {
            return mVideoEngine;
        } else if (mVideoEngine2 != null && (mVideoEngine2.getEngineDisplayId() == displayId)) {
            return mVideoEngine2;
        }
        return null;
    }

    /**
     * Each flag means that display's engine has asked for lock playback and is waiting for the
     * other display. Both are cleared by message 108, and each one is cleared when
     * checkAllDisplayOff finds its display hidden.
     */
    private boolean mRequestSeekToLockMain;
    private boolean mRequestSeekToLockCover;
    /**
     * Called on every hide. When no engine is visible, it advances the clip (unless this was a
     * quick return), and it either rewinds the players to 0 if the screen is off or refreshes the
     * gradient if the screen is still on. If some display is still visible after a home
     * completion, only a hidden main engine is rewound, and only when the screen is off.
     */
    private void checkAllDisplayOff(boolean isFromHome, boolean quickReturn) {
        boolean showState = false;
        boolean isScreenOn = mPowerManager.isInteractive();
        Log.d(getTag(), "checkAllDisplayOff - isScreenOn=" + isScreenOn);

        VideoEngine vm = getVideoEngine(Display.DEFAULT_DISPLAY);
        if (vm != null) {
            showState |= vm.mEngineVisible;
            Log.d(getTag(), "checkAllDisplayOff - DISPLAY_ID_MAIN visible=" + vm.mEngineVisible);
            if (!vm.mEngineVisible) {
                mRequestSeekToLockMain = false;
            }
        }
        vm = getVideoEngine(1);
        if (vm != null) {
            showState |= vm.mEngineVisible;
            Log.d(getTag(), "checkAllDisplayOff - DISPLAY_ID_COVER visible=" + vm.mEngineVisible);
            if (!vm.mEngineVisible) {
                mRequestSeekToLockCover = false;
            }
        }

        if (!showState) {
            if (!quickReturn) {
                increaseIndex();
            }
            Log.d(getTag(), "checkAllDisplayOff OK");
            if (!isScreenOn) {
                rewindMainSurface(getVideoEngine(Display.DEFAULT_DISPLAY));
                rewindMainSurface(getVideoEngine(1));
            } else {
                resetAodGradient();
            }
        } else if (isFromHome) {
            VideoEngine mainVe = getVideoEngine(Display.DEFAULT_DISPLAY);
            if (mainVe != null && !mainVe.mEngineVisible &&
                    !isScreenOn) {
                rewindMainSurface(getVideoEngine(Display.DEFAULT_DISPLAY));
            }
        }
    }

    /**
     * Pauses the engine's player and seeks it to 0, so its surface holds the lock clip's first
     * frame when the screen comes back. An engine without a player is skipped.
     */
    private void rewindMainSurface(VideoEngine ve) {
        if (ve != null && ve.mediaPlayer != null) {
            ve.playPause();
            ve.mediaPlayer.seekTo(0);
        }
    }

    /**
     * Only advances with more than one clip while the keyguard shows. It first releases both
     * players so the next visibility change builds them from the new index. For example, with
     * mVideoCount 3, index 2 wraps to 0 and indexSecodary becomes 3. The touch state also resets,
     * so a touch cut off by the lock screen does not block later touches.
     */
    private void increaseIndex(){
        if(!mIsSingleVideo && !mIsKeyguardHidden) {
             VideoEngine mainVM = getVideoEngine(Display.DEFAULT_DISPLAY);
             if (mainVM != null) {
                 mainVM.clearMediaplayer();
             }
             VideoEngine coverVM = getVideoEngine(1);
             if (coverVM != null) {
                 coverVM.clearMediaplayer();
             }

            index++;
            // reset index
            if (index >= mVideoCount) index = 0;
            indexSecodary = index + mVideoCount;
            Log.d(getTag(), "increaseIndex - index = " + index
                    + ", indexSecodary = " + indexSecodary);

            mTouchStatus = TOUCH_IDLE;
            Log.d(getTag(), "reset touch status");
        }
    }
}
