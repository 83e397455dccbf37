/*
 * Robolectric tests of the single-display wallpaper, run with the ShadowPlaybackMediaPlayer
 * shadow. Each test starts from a service created through WallpaperHost with one engine attached
 * on display 0. The tests drive it with screen-off, user-present, unlock and package broadcasts,
 * visibility and configuration changes. They then check the engine player's state, position and
 * speed, the Signboard provider and receiver registration. Positions from 0 to 6000 are the lock
 * segment; 6000 and later is home.
 */
package com.lge.seamlesswallpaper;

import static com.lge.seamlesswallpaper.Fixtures.assertAt;
import static com.lge.seamlesswallpaper.Fixtures.broadcast;
import static com.lge.seamlesswallpaper.Fixtures.idle;
import static com.lge.seamlesswallpaper.Fixtures.player;
import static com.lge.seamlesswallpaper.Fixtures.registered;
import static com.lge.seamlesswallpaper.Fixtures.setupPackageChanged;
import static com.lge.seamlesswallpaper.Fixtures.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackMediaPlayer.class)
public class SeamlessWallpaperServiceTest {
    /**
     * Taken from the abstract service so the tests send exactly the action it registers.
     */
    private static final String UNLOCK = AbstractSeamlessWallpaperService.ACTION_SUCCESS_TO_UNLOCK;

    private SeamlessWallpaperService service;
    private WallpaperService.Engine engine;

    @Before
    public void attach() throws Exception {
        service = WallpaperHost.create(SeamlessWallpaperService.class);
        engine = WallpaperHost.attach(service, 0);
    }

    /** A wallpaper whose subclass gives no clip. */
    public static class NoClipService extends SeamlessWallpaperService {
        /**
         * Returning null leaves the engine with no player, which later visibility calls must
         * tolerate.
         */
        @Override
        public AssetFileDescriptor getAssetFile() {
            return null;
        }
    }

    private float speed() {
        // Reads the current player's speed; it needs a live player.
        return player(engine).getPlaybackParams().getSpeed();
    }

    @Test
    public void startRegistersTheKeyguardCallbackAndReceiversAndBuildsThePlayerFromTheClip() {
        // Creation alone registers these four receivers and loads seamless.mp4.
        assertTrue(registered(Intent.ACTION_SCREEN_OFF));
        assertTrue(registered(Fixtures.SYSTEM_SERVER_READY));
        assertTrue(registered(setupPackageChanged()));
        assertTrue(registered(UNLOCK));
        assertEquals("seamless.mp4", WallpaperHost.clipOf(engine));
    }

    @Test
    public void visibleShowsHomeOrLockAndInvisibleJumpsHomeOrPauses() throws Exception {
        // Trace: without the keyguard, showing jumps to home at 6000 and plays. Hiding 1000 ms
        // later, at 7000, returns it to 6000, still playing.
        idle(1000);
        engine.onVisibilityChanged(true);
        assertAt(engine, 6000, STARTED);
        idle(1000);
        engine.onVisibilityChanged(false);
        assertAt(engine, 6000, STARTED);

        // After a screen-off, showing plays the lock segment from 0, and it pauses at 6000.
        // Showing again restarts from 0, and hiding at 1000 pauses there.
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(1000);
        engine.onVisibilityChanged(true);
        assertAt(engine, 0, STARTED);
        idle(6000);
        assertAt(engine, 6000, PAUSED);
        engine.onVisibilityChanged(true);
        idle(1000);
        engine.onVisibilityChanged(false);
        assertAt(engine, 1000, PAUSED);

        // The no-clip engine takes both visibility calls and still has no player.
        WallpaperService.Engine noClip = WallpaperHost.attach(WallpaperHost.create(NoClipService.class), 0);
        noClip.onVisibilityChanged(true);
        noClip.onVisibilityChanged(false);
        assertNull(player(noClip));
    }

    @Test
    public void onlyTheFirstVisibleCallOfANewEngineSkipsAndLandscapeLeavesThePlayerUnseeked() throws Exception {
        // After a screen-off and a fresh engine on the same service, the new player sits prepared
        // at 0. After the first visible call it plays on to 1000.
        broadcast(Intent.ACTION_SCREEN_OFF);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine = WallpaperHost.attach(service, 0);
        assertAt(engine, 0, PREPARED);
        engine.onVisibilityChanged(true);
        idle(1000);
        assertAt(engine, 1000, STARTED);

        // In landscape a visible call does not seek, so playing continues from 1000 to 2000.
        RuntimeEnvironment.setQualifiers("+land");
        engine.onVisibilityChanged(true);
        idle(1000);
        assertAt(engine, 2000, STARTED);
    }

    @Test
    public void keyguardShowingStartsTheLockSegmentAndHiddenOnlySetsTheFlag() {
        // A screen-off alone starts the lock segment from 0. User-present leaves it playing at
        // 1000, and only the next visible call jumps to home at 6000.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertAt(engine, 0, STARTED);
        idle(1000);
        broadcast(Intent.ACTION_USER_PRESENT);
        assertAt(engine, 1000, STARTED);
        engine.onVisibilityChanged(true);
        assertAt(engine, 6000, STARTED);
    }

    @Test
    public void unlockFastForwardsFor300MsThenPlaysAtNormalSpeed() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(1000);
        // Unlock plays at 1.8 times speed; 300 ms later the speed is back to 1.0.
        broadcast(UNLOCK);
        assertEquals(STARTED, state(engine));
        assertEquals(1.8f, speed(), 0f);
        idle(300);
        assertEquals(1.0f, speed(), 0f);
        assertEquals(STARTED, state(engine));
    }

    @Test
    public void aLaterMessageDropsTheDelayedPauseAndTheReturnToNormalSpeed() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(1000);
        broadcast(UNLOCK);
        // Trace: 1000 ms into the lock segment, unlock followed by 5500 ms leaves the player at
        // 6500 and still playing, so no pause at 6000 fires.
        idle(5500);
        assertAt(engine, 6500, STARTED);

        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(100);
        broadcast(UNLOCK);
        // A visible call right after unlock drops the pending return to 1.0, so 500 ms later the
        // speed is still 1.8.
        engine.onVisibilityChanged(true);
        idle(500);
        assertEquals(1.8f, speed(), 0f);
    }

    @Test
    public void configurationChangeReplaysHomeOrTheLockSegmentWhenTurningToPortrait() {
        engine.onVisibilityChanged(true);
        idle(1000);
        // An unchanged configuration while on home replays home from 6000.
        service.onConfigurationChanged(new Configuration(service.getResources().getConfiguration()));
        assertAt(engine, 6000, STARTED);

        RuntimeEnvironment.setQualifiers("+land");
        broadcast(Intent.ACTION_SCREEN_OFF);
        idle(1000);
        Configuration portrait = new Configuration(service.getResources().getConfiguration());
        // A landscape configuration leaves the lock segment at 1000; turning to portrait replays
        // it from 0.
        service.onConfigurationChanged(portrait);
        assertAt(engine, 1000, STARTED);
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        service.onConfigurationChanged(portrait);
        assertAt(engine, 0, STARTED);
    }

    @Test
    public void setupPackageChangeSendsTheGradientOnce() {
        Fixtures.Signboard signboard = Fixtures.Signboard.install();
        // Another package's change is ignored. Two setup changes give one push with the service's
        // two colours, top to bottom, and then the receiver is unregistered.
        broadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, android.net.Uri.parse("package:other")));
        broadcast(setupPackageChanged());
        broadcast(setupPackageChanged());
        assertEquals(1, signboard.gradients.size());
        assertEquals(Arrays.asList(0xFF3F51B5, 0xFF1A237E), signboard.lastColors());
        assertEquals("TOP_BOTTOM", signboard.gradients.get(0).getString("gradationOrientation"));
        assertFalse(registered(setupPackageChanged()));
    }

    @Test
    public void aDisabledSetupComponentLeavesThePackageReceiverOut() {
        // The first service is destroyed so its receivers do not count. With the setup component
        // disabled, the new one skips the package receiver but still registers unlock.
        service.onDestroy();
        RuntimeEnvironment.getApplication().getPackageManager().setComponentEnabledSetting(
                new ComponentName("com.android.LGSetupWizard", "com.android.LGSetupWizard.SetupHomeInit"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        WallpaperHost.create(SeamlessWallpaperService.class);
        assertFalse(registered(setupPackageChanged()));
        assertTrue(registered(UNLOCK));
    }

    @Test
    public void systemServerReadyRegistersTheKeyguardCallbackAgain() {
        // With the callback dropped, a screen-off leaves the player on home at 6000. After system
        // server ready, the next screen-off starts the lock segment from 0.
        Fixtures.dropKeyguardCallback(service);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertAt(engine, 6000, STARTED);

        broadcast(Fixtures.SYSTEM_SERVER_READY);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertAt(engine, 0, STARTED);
    }

    @Test
    public void playerErrorRebuildsThePlayerAndReplaysTheSegment() {
        broadcast(Intent.ACTION_SCREEN_OFF);
        engine.onVisibilityChanged(true);
        idle(1000);
        MediaPlayer broken = player(engine);
        // A server-died error swaps in a new player, releases the old one and replays the lock
        // segment from 0.
        shadowOf(broken).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle(0);
        assertNotSame(broken, player(engine));
        assertEquals(END, shadowOf(broken).getState());
        assertAt(engine, 0, STARTED);
    }

    @Test
    public void surfaceDestroyedReleasesPlayerAndEngineAndDestroyUnregistersAll() {
        MediaPlayer released = player(engine);
        // After the surface is destroyed, visibility calls build no new player, and onCreateEngine
        // returns a new engine.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertEquals(END, shadowOf(released).getState());
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertNull(player(engine));
        assertNotSame(engine, service.onCreateEngine());

        // onDestroy unregisters each receiver that creation registered.
        service.onDestroy();
        assertFalse(registered(Intent.ACTION_SCREEN_OFF));
        assertFalse(registered(Fixtures.SYSTEM_SERVER_READY));
        assertFalse(registered(setupPackageChanged()));
        assertFalse(registered(UNLOCK));
    }

    @Test
    public void keyguardServiceConnectionRegistersAStateCallbackAndLinksToDeath() {
        // One connection must give one state callback and one death link.
        Fixtures.KeyguardBinder keyguard = new Fixtures.KeyguardBinder();
        keyguard.connect(service);
        assertEquals(1, keyguard.callbacks.size());
        assertEquals(1, keyguard.deathLinks.size());
    }
}
