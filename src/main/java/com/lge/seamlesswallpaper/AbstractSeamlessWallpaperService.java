/*
 * Plays one video asset as a live wallpaper with MediaPlayer, moving playback between a
 * lock-screen segment (from 0 up to a pause point) and a home segment (from a seek time) as
 * keyguard state, visibility, orientation and unlock broadcasts change. Subclasses supply the
 * asset, both time values, two gradient colours and the log tag. Keyguard showing/hiding and
 * lockscreen-wallpaper state arrive through a KeyguardStateMonitor callback, registered in
 * onCreate or later when the system-server-ready broadcast comes in. Every playback step except a
 * few direct calls is posted to mPlayerHandler, which the VideoEngine constructor creates. Pending
 * steps are cleared before each new one so that stale delayed messages cannot interfere.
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
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.lge.systemservice.core.KeyguardStateMonitor;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractSeamlessWallpaperService extends WallpaperService implements ServiceConnection	{

	/**
	 * Static and shared by every instance. Written by the engine's onVisibilityChanged and read by
	 * onConfigurationChanged and the player error listener.
	 */
	private static boolean mVisible;
	/**
	 * Surface recorded in onSurfaceCreated, only while a player exists. It is reattached to the
	 * player before each seek, and the handler drops every message while it is null.
	 */
	private static Surface mSurface;
	/**
	 * The single engine. onCreateEngine reuses it, and onSurfaceDestroyed clears it, so the next
	 * onCreateEngine builds a new engine with a fresh player, handler and firstLaunch flag.
	 */
	private VideoEngine mVideoEngine;
	private Handler mPlayerHandler;

	private int mOrientation;
	/**
	 * True while the keyguard is not showing. It starts true, becomes false on
	 * onShowingStateChanged(true), and becomes true again on hide or on the unlock broadcast.
	 */
	private boolean mIsKeyguardHidden = true;
	/**
	 * Set only by the keyguard callback. While true, showing the keyguard picks the home segment
	 * and the unlock broadcast is ignored.
	 */
	private boolean mHasLockscreenWallpaper;

	private BroadcastReceiver mLGSystemServerReadyReceiver, mPackageStatusReceiver, mUnlockReceiver;
	private IKeyguardService mService;
	private KeyguardStateMonitor mKeyguardStateMonitor;
	private IKeyguardStateCallback mKeyguardStateCallback;

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept so onConfigurationChanged can compare the previous orientation with the new one.
		mOrientation = getResources().getConfiguration().orientation;
		bindToKeyguard();
		registerReceiver();
		registerUnlockReceiver();
	}

	@Override
	public void onDestroy() {
		unregisterUnlockReceiver();
		unregisterReceiver();
		unbindToKeyguard();
		super.onDestroy();
	}

	private void bindToKeyguard() {
		if (mKeyguardStateMonitor == null) {
			mKeyguardStateMonitor = new KeyguardStateMonitor(getBaseContext());
			Log.d(getTag(), "mKeyguardStateMonitor: " + mKeyguardStateMonitor);
		}
		// Registered even when the monitor is not ready yet, so callback registration can be
		// retried when the ready broadcast arrives.
		registerLGSystemServerReady();
		registerKeyguardStateMonitor();
	}

	private void unbindToKeyguard() {
		unregisterKeyguardStateMonitor();
		unregisterLGSystemServerReady();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(getTag(), "onConfigurationChanged : visible = " + mVisible + " / orientation = " + newConfig.orientation);
		// The resources already hold newConfig here, so the orientation before it is the one
		// kept from the last change.
		int currentOrientation = mOrientation;
		mOrientation = newConfig.orientation;
		// Home case: visible with no keyguard shown. The surface is reattached and the home
		// segment replayed for any orientation.
		if (mVisible && mIsKeyguardHidden) {
			if (mVideoEngine != null && mVideoEngine.mediaPlayer != null && mSurface != null) {
				if (!mSurface.isValid()) {
					Log.d(getTag(), "mSurface is Not Valid.");
					return;
				}
				mVideoEngine.mediaPlayer.setSurface(mSurface);
				// Drops queued messages such as a delayed MSG_PAUSE from the lock segment, which
				// would otherwise stop the home playback partway.
				mPlayerHandler.removeCallbacksAndMessages(null);
				mPlayerHandler.sendEmptyMessage(MSG_SEEKTOHOME);

				Log.d(getTag(), "onConfigurationChanged() MSG_SEEKTOHOME.");
			}
		} else {
			Log.d(getTag(), "orientation  :   " + currentOrientation);
			Log.d(getTag(), "newConfig.orientation  :   " + newConfig.orientation);
			Log.d(getTag(), "mIsKeyguardHidden  :   " + mIsKeyguardHidden);
			// Lock case fires only on a real rotation into portrait while the keyguard shows. For
			// example, landscape to portrait on the lock screen replays the lock segment from 0;
			// portrait to portrait does nothing.
			if (mVisible && (currentOrientation != newConfig.orientation)
					&& newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
					&& !mIsKeyguardHidden) {
				if (mVideoEngine != null && mVideoEngine.mediaPlayer != null && mSurface != null) {
					if (!mSurface.isValid()) {
						Log.d(getTag(), "mSurface is Not Valid.");
						return;
					}
					mVideoEngine.mediaPlayer.setSurface(mSurface);
					mPlayerHandler.removeCallbacksAndMessages(null);
					mPlayerHandler.sendEmptyMessage(MSG_SEEKTOLOCK);

					Log.d(getTag(), "onConfigurationChanged() MSG_SEEKTOLOCK.");
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public Engine onCreateEngine() {
		if (mVideoEngine == null) {
			mVideoEngine = new VideoEngine();
		}
		return mVideoEngine;
	}

	/**
	 * Owns the MediaPlayer. Its handler runs the playback steps, and each step reads the
	 * mediaPlayer field at run time, so a player rebuilt after an error is used by later messages.
	 */
	private class VideoEngine extends Engine {

		private MediaPlayer mediaPlayer;
		/**
		 * Set by the constructor so that the first visible call after creation only attaches the
		 * surface, without seeking or starting.
		 */
		private boolean firstLaunch = false;

		public VideoEngine() {
			// The player is prepared before any surface exists. It stays null if the asset is
			// missing or preparation failed, and most paths then do nothing.
			initMediaplyer();
			firstLaunch = true;

			// Created without a Looper argument, so it runs on the looper of the thread that
			// constructs the engine.
			mPlayerHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {

							// If the engine, the surface or the player is null, the message is
							// dropped with only a log line, for example after onSurfaceDestroyed.
							if (mVideoEngine == null) {
								Log.d(getTag(), "fail to mVideoEngine ");
								return;
							}
							if (mSurface == null) {
								Log.d(getTag(), "fail to mSurface ");
								return;
							}
							if (mediaPlayer == null) {
								Log.d(getTag(), "fail to mediaPlayer ");
								return;
							}

							super.handleMessage(msg);
							switch (msg.what) {
							case MSG_START:
								playStart();
								break;
							case MSG_PAUSE:
								playPause();
								break;
							case MSG_FAST:
								playfast();
								break;
							case MSG_NORMAL:
								playNormal();
								break;
							case MSG_SEEKTOHOME:
								playSeekToHome();
								break;
							case MSG_SEEKTOLOCK:
								playSeekToLock();
								break;
							default:
								break;
							}
						}
					};
		}

		/**
		 * Reads the current PlaybackParams, changes only the speed and writes them back. A failure
		 * is logged and swallowed, leaving the previous speed in effect.
		 */
		private void setSpeedRate(float speed) {
			try {
				PlaybackParams myPlayBackParams = mediaPlayer.getPlaybackParams();
				myPlayBackParams.setSpeed(speed);
				mediaPlayer.setPlaybackParams(myPlayBackParams);
			} catch (IllegalStateException e) {
				Log.e(getTag(), "MediaPlayer setSpeed failed:", e);
			} catch (IllegalArgumentException e) {
				Log.e(getTag(), "MediaPlayer setSpeed failed:", e);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			Log.d(getTag(), "onSurfaceCreated");
			if (mediaPlayer != null) {
				mSurface = holder.getSurface();
			}
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.d(getTag(), "============================================");
			Log.d(getTag(), "onVisibilityChanged : visible = " + visible + ", mIsKeyguardHidden = " + mIsKeyguardHidden);
			Log.d(getTag(), "============================================");
			// Recorded before the player check so onConfigurationChanged sees the visibility even
			// when there is no player.
			mVisible = visible;
			if (mediaPlayer == null) {
				return;
			}
			// Read now and captured by the error listener, which therefore acts on the orientation
			// at this visibility change, not at the time of the error.
			int currentOrientation = getBaseContext().getResources().getConfiguration().orientation;

			// The listener is replaced on every visibility change. A player rebuilt inside it by
			// initMediaplyer has no listener until the next visibility change.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.d(getTag(), "MediaPlayer onError + what: " + what + ", extra: " + extra);

					// Tears down the failed player and builds a new one from the asset. If that
					// fails, returning true reports the error as handled and nothing else is
					// attempted.
					if (mediaPlayer != null) {
						Log.d(getTag(), "error mediaPlayer is null.");
						mediaPlayer.stop();
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}

					initMediaplyer();

					if (mediaPlayer == null) {
						return true;
					}
					// Repeats the visibility logic below for the new player, except that visible
					// with the keyguard shown always chooses the lock segment.
					if (mVisible) {

						if (mSurface == null || !mSurface.isValid()) {
							Log.d(getTag(), "mSurface is Not Valid.");
							return false;
						}
						mediaPlayer.setSurface(mSurface);

						if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && mediaPlayer != null) {
							playPause();
							if (!mIsKeyguardHidden) {
								mPlayerHandler.removeCallbacksAndMessages(null);
								mPlayerHandler.sendEmptyMessage(MSG_SEEKTOLOCK);

							} else {
								mPlayerHandler.removeCallbacksAndMessages(null);
								mPlayerHandler.sendEmptyMessage(MSG_SEEKTOHOME);
							}
						}
					} else {
						if (mediaPlayer != null) {
							if (mIsKeyguardHidden) {
								playSeekToHome();
							}
							if (mediaPlayer.isPlaying()
									&& !mIsKeyguardHidden) {
								mPlayerHandler.removeCallbacksAndMessages(null);
								playPause();
							}
						}
					}
					return true;
				}
			});

			if (visible) {
				if (mSurface == null || !mSurface.isValid()) {
					Log.d(getTag(), "mSurface is Not Valid.");
					return;
				}
				mediaPlayer.setSurface(mSurface);
				// Only the first visible call after construction takes this branch. It attaches
				// the surface but starts nothing.
				if (firstLaunch) {
					firstLaunch = false;
					Log.d(getTag(), "Skip firstLaunch");
				} else {
					// In landscape the surface is attached but playback is left untouched.
					if (currentOrientation == Configuration.ORIENTATION_PORTRAIT && mediaPlayer != null) {
						playPause();
						// With the keyguard shown, the lock segment is played unless a lockscreen
						// wallpaper is set, in which case the home segment is played instead.
						if (!mIsKeyguardHidden) {
							if (!mHasLockscreenWallpaper) {
								Log.d(getTag(), "Original Start play");
								mPlayerHandler.removeCallbacksAndMessages(null);
								mPlayerHandler.sendEmptyMessage(MSG_SEEKTOLOCK);
							} else {
								mPlayerHandler.removeCallbacksAndMessages(null);
								mPlayerHandler.sendEmptyMessage(MSG_SEEKTOHOME);
							}
						} else {
							mPlayerHandler.removeCallbacksAndMessages(null);
							mPlayerHandler.sendEmptyMessage(MSG_SEEKTOHOME);
						}
					}
				}

			} else {
				// Going invisible with the keyguard hidden seeks to home and starts at once,
				// bypassing the handler. With the keyguard shown, a playing player is paused and
				// pending steps are dropped. The first branch leaves the keyguard hidden, so the
				// second branch never undoes it.
				if (mediaPlayer != null) {
					if (mIsKeyguardHidden) {
						playSeekToHome();
					}
					if (mediaPlayer.isPlaying()
							&& !mIsKeyguardHidden) {
						mPlayerHandler.removeCallbacksAndMessages(null);
						playPause();
					}
				}
			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.d(getTag(), "onSurfaceDestroyed");
			// Releasing the player and clearing mVideoEngine forces onCreateEngine to rebuild
			// everything on the next engine request.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (mVideoEngine != null) {
				mVideoEngine = null;
			}
		}

		/**
		 * If getAssetFile returns null, the mediaPlayer field is left as it was. After any
		 * exception the field ends up null, so it is only ever null or prepared.
		 */
		private void initMediaplyer() {
			Log.d(getTag(), "initMediaplyer");
			boolean prepared = false;
			try {
				AssetFileDescriptor afd = getAssetFile();
				if (afd == null) {
					return;
				}
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns.
				afd.close();
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
				mediaPlayer.prepare();
				prepared = true;
			} catch (IOException e) {
				Log.e(getTag(), "MediaPlayer create failed:", e);
			} catch (IllegalArgumentException e) {
				Log.e(getTag(), "MediaPlayer create failed:", e);
			} catch (SecurityException e) {
				Log.e(getTag(), "MediaPlayer create failed:", e);
			} catch (IllegalStateException e) {
				Log.e(getTag(), "MediaPlayer create failed:", e);
			}
			if (mediaPlayer != null && !prepared) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (mediaPlayer != null) {
				// Looping is off, so playback stops on the last frame of the clip.
				mediaPlayer.setLooping(false);
			}
		}

		private void playPause() {
			Log.d(getTag(), "playPause");
			// Only pauses when playing, so calling it on a paused or freshly prepared player does
			// nothing.
			if (mediaPlayer.isPlaying())  {
				mediaPlayer.pause();
			}
		}

		private void playStart() {
			Log.d(getTag(), "playStart");
			mediaPlayer.start();
		}

		/**
		 * When playing, it pauses, switches to 1.8x and queues MSG_NORMAL 300 ms later, then
		 * resumes. When not playing, it just starts at the current speed with no return to normal
		 * queued.
		 */
		private void playfast() {
			Log.d(getTag(), "playfastWallpaper");
			if (mediaPlayer.isPlaying()) {
				playPause();
				setSpeedRate(1.8f);
				mPlayerHandler.sendEmptyMessageDelayed(MSG_NORMAL, 300);
			}
			playStart();
		}

		private void playNormal() {
			Log.d(getTag(), "playNormal");
			playPause();
			setSpeedRate(1.00f);
			playStart();
		}

		/**
		 * Seeks to getTimeToEnterHome() milliseconds and keeps whatever speed is currently set.
		 */
		private void playSeekToHome() {
			Log.d(getTag(), "playSeekToHome");
			playPause();
			mediaPlayer.seekTo(getTimeToEnterHome());
			playStart();
		}

		/**
		 * Restarts the lock segment from 0 at normal speed and queues MSG_PAUSE. For example, with
		 * getTimeToPauseBeforeUnlock() at 2000 it holds on the frame about 2 s in, until the
		 * unlock broadcast sends MSG_FAST to continue from there.
		 */
		private void playSeekToLock() {
			Log.d(getTag(), "playSeekToLock");
			playPause();
			setSpeedRate(1.00f);
			mediaPlayer.seekTo(0);
			playStart();
			mPlayerHandler.sendEmptyMessageDelayed(MSG_PAUSE, getTimeToPauseBeforeUnlock());
		}
	}

	/**
	 * Stores the keyguard service interface, adds a death recipient that only logs, and registers
	 * a state callback whose methods are all empty. Playback reacts only to the
	 * KeyguardStateMonitor callback.
	 */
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
				public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {
				}

				@Override
				public void onShowingStateChanged(boolean showingOrHidingNow, int userId) throws RemoteException {
				}

				@Override
				public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException {
				}

				@Override
				public void onTrustedChanged(boolean trustedChanged) {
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

	/**
	 * True unless the setup-wizard home component is explicitly disabled, so the default state
	 * also counts as enabled. Any exception yields false.
	 */
	private boolean isComponentEnabled() {
		boolean enable = false;
		try {
			int compState = getPackageManager().getComponentEnabledSetting(
					new ComponentName("com.android.LGSetupWizard", "com.android.LGSetupWizard.SetupHomeInit"));
			enable = (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != compState);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enable;
	}

	/**
	 * Sends the two subclass colours, as a top-to-bottom gradient, to a content provider through
	 * its call method setGradationColor.
	 */
	private void resetAodGradient() {
		ArrayList<Integer> gradientColorList = new ArrayList<Integer>();
		gradientColorList.add(getColorData1());
		gradientColorList.add(getColorData2());

		Bundle aodParam = new Bundle();
		aodParam.putString("category", "");
		aodParam.putString("facetype", "");
		aodParam.putString("gradationOrientation", GradientDrawable.Orientation.TOP_BOTTOM.toString());
		aodParam.putIntegerArrayList("gradationColors", gradientColorList);

		getContentResolver().call(Uri.parse("content://com.lge.provider.signboard/signboard?notify=true"),
									"setGradationColor", null, aodParam);
		Log.d(getTag(), "ContentProvider.call(), setGradationColor gradientColorList = " + gradientColorList);
	}

	private void registerReceiver() {
		// Registered only while the setup-wizard home component is still enabled. The first change
		// event for that package resets the gradient and then unregisters the receiver, so it acts
		// once.
		if (isComponentEnabled() && mPackageStatusReceiver == null) {
			mPackageStatusReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String packageName = intent.getDataString();
					Log.i(getTag(), "received action = " + intent.getAction() + ", packageName = " + packageName);
					// The data string of a package broadcast has the form package:<name>, so the
					// whole string is compared.
					if ("package:com.android.LGSetupWizard".equals(packageName)) {
						resetAodGradient();
						unregisterReceiver();
					}
				}
			};

			IntentFilter packageStatusIntentFilter = new IntentFilter();
			packageStatusIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			packageStatusIntentFilter.addDataScheme("package");
			getBaseContext().registerReceiver(mPackageStatusReceiver, packageStatusIntentFilter);
		}
	}

	private void registerUnlockReceiver() {
		// On unlock with no lockscreen wallpaper, pending steps are dropped, the video
		// fast-forwards, and the keyguard is marked hidden. With a lockscreen wallpaper, the flag
		// waits for the keyguard callback.
		if (mUnlockReceiver == null) {
			mUnlockReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.d(getTag(), "Received: " + action);

					if (action != null) {
						if (action.equals(ACTION_SUCCESS_TO_UNLOCK)) {
							if (!mHasLockscreenWallpaper) {
								mPlayerHandler.removeCallbacksAndMessages(null);
								mPlayerHandler.sendEmptyMessage(MSG_FAST);
								mIsKeyguardHidden = true;
							}
						}
					}
				}
			};

			IntentFilter unlockIntentFilter = new IntentFilter();
			unlockIntentFilter.addAction(ACTION_SUCCESS_TO_UNLOCK);
			getBaseContext().registerReceiver(mUnlockReceiver, unlockIntentFilter);
		}
	}

	private void unregisterReceiver() {
		Log.d(getTag(), "unregisterReceiver()");
		if (mPackageStatusReceiver != null) {
			unregisterReceiver(mPackageStatusReceiver);
			mPackageStatusReceiver = null;
		}
	}

	private void unregisterUnlockReceiver() {
		Log.d(getTag(), "unregisterUnlockReceiver()");
		if (mUnlockReceiver != null) {
			unregisterReceiver(mUnlockReceiver);
			mUnlockReceiver = null;
		}
	}

	private void registerLGSystemServerReady() {
		Log.d(getTag(), "registerLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);
		if (mLGSystemServerReadyReceiver == null) {
			mLGSystemServerReadyReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.d(getTag(), "RECEIVED: " + action);
					// Retries callback registration, which reuses an existing callback object if
					// one was already created.
					if ("com.lge.android.intent.action.LGSYSTEMSERVER_READY".equals(action)) {
						registerKeyguardStateMonitor();
					}
				}
			};
			getBaseContext().registerReceiver(mLGSystemServerReadyReceiver,
					new IntentFilter("com.lge.android.intent.action.LGSYSTEMSERVER_READY"));
		}
	}

	private void unregisterLGSystemServerReady() {
		Log.d(getTag(), "unregisterLGSystemServerReady(), mLGSystemServerReadyReceiver: "
				+ mLGSystemServerReadyReceiver);
		if (mLGSystemServerReadyReceiver != null) {
			getBaseContext().unregisterReceiver(mLGSystemServerReadyReceiver);
			mLGSystemServerReadyReceiver = null;
			Log.d(getTag(), "unregisterLGSystemServerReady: " + mLGSystemServerReadyReceiver);
		}
	}

	private void registerKeyguardStateMonitor() {
		Log.d(getTag(), "registerKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor
				+ ", mKeyguardStateCallback: " + mKeyguardStateCallback);
		// If the monitor is missing or not ready, nothing is registered and the retry waits for
		// the ready broadcast.
		if (mKeyguardStateMonitor != null && KeyguardStateMonitor.isReady()) {
			if (mKeyguardStateCallback == null) {
				mKeyguardStateCallback = new IKeyguardStateCallback.Stub() {
					@Override
					public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {
						Log.d(getTag(), "onSimSecureStateChanged: " + String.valueOf(simSecure));
					}

					@Override
					public void onShowingStateChanged(boolean showingOrHiding, int userId) throws RemoteException {
						// Showing the keyguard marks it not hidden and, if an engine exists,
						// replays the lock segment. Hiding only updates the flag; the home segment
						// is reached through the unlock broadcast, a visibility change or a
						// configuration change.
						if (showingOrHiding) {
							mIsKeyguardHidden = false;
							if (mVideoEngine != null) {
								mPlayerHandler.removeCallbacksAndMessages(null);
								mPlayerHandler.sendEmptyMessage(MSG_SEEKTOLOCK);
							}
						} else {
							mIsKeyguardHidden = true;
						}
						Log.d(getTag(),
								"onShowingStateChanged: " + String.valueOf(showingOrHiding) + ", mIsKeyguardHidden = "
										+ mIsKeyguardHidden);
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
						// Read later by onVisibilityChanged and the unlock receiver to choose the
						// segment or skip the fast-forward.
						mHasLockscreenWallpaper = hasLockscreenWallpaper;
					}

				};
			}
			mKeyguardStateMonitor.registerListener(mKeyguardStateCallback);
			Log.d(getTag(), "mKeyguardStateMonitor.registerListener(): " + mKeyguardStateCallback);
		} else {
			Log.i(getTag(), "KeyguardStateMonitor is not ready. mKeyguardStateMonitor: " + mKeyguardStateMonitor);
		}
	}

	private void unregisterKeyguardStateMonitor() {
		Log.d(getTag(), "unregisterKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor);
		if (mKeyguardStateMonitor != null) {
			mKeyguardStateMonitor.unregisterListener(mKeyguardStateCallback);
			// Cleared so the next registration builds a new callback.
			mKeyguardStateCallback = null;
			Log.d(getTag(), "mKeyguardStateMonitor.unregisterListener(): " + mKeyguardStateCallback);
		}
	}

	/**
	 * Handler message codes. The handler relies only on their values being distinct.
	 */
	static final int MSG_START = 103;
	static final int MSG_PAUSE = 102;
	static final int MSG_FAST = 100;
	static final int MSG_SEEKTOHOME = 104;
	static final int MSG_SEEKTOLOCK = 105;
	static final int MSG_NORMAL = 106;

	/**
	 * Both the filter of the unlock receiver and the action a sender must broadcast to trigger the
	 * fast-forward out of the lock segment.
	 */
	public static final String ACTION_SUCCESS_TO_UNLOCK = "com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK";

	/**
	 * Returning null means there is no video: the player stays null and all playback paths do
	 * nothing.
	 */
	public abstract AssetFileDescriptor getAssetFile() throws IOException;

	/**
	 * Milliseconds passed to seekTo as the start of the home segment.
	 */
	public abstract int getTimeToEnterHome();

	/**
	 * Delay in milliseconds from the lock-segment start until MSG_PAUSE halts it.
	 */
	public abstract int getTimeToPauseBeforeUnlock();

	/**
	 * First colour of the gradient sent by resetAodGradient; getColorData2 supplies the second.
	 */
	public abstract int getColorData1();

	public abstract int getColorData2();

	public abstract String getTag();
}
