/*
 * Robolectric tests of the two-display wallpaper. Each test creates the service through
 * WallpaperHost and attaches an engine on display 0 (main) and one on display 1 (cover). It then
 * drives them with broadcasts, visibility changes, touch commands and looper time. Results are
 * read by reflection from each engine's private mediaPlayer and the service's index field, from
 * the Signboard provider and from secure settings. Asserted positions are clip milliseconds,
 * reached by advancing the looper clock that the shadow players follow.
 */
package com.lge.seamlesswallpaper;

import static com.lge.seamlesswallpaper.Fixtures.assertAt;
import static com.lge.seamlesswallpaper.Fixtures.broadcast;
import static com.lge.seamlesswallpaper.Fixtures.idle;
import static com.lge.seamlesswallpaper.Fixtures.player;
import static com.lge.seamlesswallpaper.Fixtures.registered;
import static com.lge.seamlesswallpaper.Fixtures.setupPackageChanged;
import static com.lge.seamlesswallpaper.Fixtures.state;
import static com.lge.seamlesswallpaper.WallpaperHost.clipOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.Display;

import com.lge.systemservice.core.SmartCoverManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CircularReactiveSeamlessWallpaperServiceTest {
    /**
     * System property holding the device colour code. The tests show that "AP" selects sunset,
     * "AW" selects white and the lowercase "ap" matches no colour, so the lookup is
     * case-sensitive.
     */
    private static final String DEVICE_COLOR = "ro.boot.product.lge.device_color";
    private static final String READY_TO_UNLOCK = "com.lge.seamlesswallpaper.action.READY_TO_UNLOCK";
    private static final String SUCCESS_TO_UNLOCK = "com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK";
    private static final String START_CAMERA = "com.lge.camera.action.START_CAMERA_APP";
    private static final String TEXT_COLOR = "adaptive_color_live_wallpaper";

    /**
     * Shared by the before-method and by the tests that write or read global and secure settings.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private CircularReactiveSeamlessWallpaperService service;
    private WallpaperService.Engine main;
    private WallpaperService.Engine cover;

    /** A wallpaper that does not react to touch. */
    public static class NonReactiveService extends CircularReactiveSeamlessWallpaperService {
        /**
         * Overriding only this hook lets one test check that touch commands are handed back
         * untouched while the rest of the service behaves as usual.
         */
        @Override
        protected boolean isReactive() {
            return false;
        }
    }

    /**
     * Runs before each test's start, so the service finds a second display (id 1, a 360dp square)
     * and dual-screen always-on enabled. Together these make the cover count as on unless a test
     * undoes one of them.
     */
    @Before
    public void coverDisplayOn() {
        ShadowDisplayManager.addDisplay("w360dp-h360dp");
        Settings.Global.putInt(resolver, "dual_screen_always_on_enabled", 1);
    }

    /**
     * The main field holds the engine on display 0 and the cover field the engine on display 1,
     * matching the display ids that touch() sends.
     */
    private void start(Class<? extends CircularReactiveSeamlessWallpaperService> serviceClass) throws Exception {
        service = WallpaperHost.create(serviceClass);
        main = WallpaperHost.attach(service, 0);
        cover = WallpaperHost.attach(service, 1);
    }

    private void start() throws Exception {
        start(CircularReactiveSeamlessWallpaperService.class);
    }

    /**
     * idle(0) runs the messages the visibility calls post without moving the clock, so asserted
     * positions stay where they were.
     */
    private void show(boolean visible) {
        main.onVisibilityChanged(visible);
        cover.onVisibilityChanged(visible);
        idle(0);
    }

    /** The keyguard shows and both displays turn on: the lock clip starts on both. */
    private void lockInStep() {
        // The screen-off makes the keyguard show, which also turns to the next video, so after
        // this helper index has moved on by one.
        broadcast(Intent.ACTION_SCREEN_OFF);
        show(true);
    }

    /**
     * With no colour override the service begins at 0, the first colour. In the tests shown, the
     * gradient pushed belongs to the entry after the current one, wrapping past the last.
     */
    private int index() {
        return ReflectionHelpers.getField(service, "index");
    }

    /**
     * Builds the extras that the host sends for a touch on one display. The tests send TOUCH_DOWN
     * and TOUCH_UP.
     */
    private static Bundle touch(WallpaperService.Engine engine, int displayId, String action) {
        Bundle extras = new Bundle();
        extras.putInt("displayId", displayId);
        extras.putCharSequence("action", action);
        return engine.onCommand("com.lge.wallpaper.command", 0, 0, 0, extras, false);
    }

    /** The keyguard shows and only the main display turns on: does its lock clip start alone? */
    private boolean mainStartsAlone() {
        // Each call hides the main engine again before returning, so calls can repeat within one
        // test. The cover engine is never shown here.
        broadcast(Intent.ACTION_SCREEN_OFF);
        main.onVisibilityChanged(true);
        idle(0);
        boolean started = state(main) == STARTED;
        main.onVisibilityChanged(false);
        return started;
    }

    @Test
    public void startSplitsMainAndCoverClipsAndBeginsWithTheDeviceColour() throws Exception {
        // "AP" maps to sunset, and both engines load that colour's clip, one with the main_ prefix
        // and one with cover_.
        ShadowSystemProperties.override(DEVICE_COLOR, "AP");
        start();
        assertEquals("main_sunset.mp4", clipOf(main));
        assertEquals("cover_sunset.mp4", clipOf(cover));
    }

    @Test
    public void anUnknownDeviceColourBeginsWithTheFirstVideo() throws Exception {
        // An unmatched code falls back to index 0, gray.
        ShadowSystemProperties.override(DEVICE_COLOR, "ap");
        start();
        assertEquals("main_gray.mp4", clipOf(main));
    }

    @Test
    public void theMainEnginePushesTheNextVideosGradientAndTheLockTextColour() throws Exception {
        ShadowSystemProperties.override(DEVICE_COLOR, "AW");
        Fixtures.Signboard signboard = Fixtures.Signboard.install();
        List<MediaPlayer> built = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> built.add(player));
        start();
        assertEquals("main_white.mp4", clipOf(main));
        assertEquals("cover_white.mp4", clipOf(cover));
        // Starting on white, each engine's first player is released and rebuilt. The listener
        // therefore saw four players, and the two no longer held must be in END.
        built.removeAll(Arrays.asList(player(main), player(cover)));
        assertEquals(2, built.size());
        for (MediaPlayer replaced : built) {
            assertEquals(END, shadowOf(replaced).getState());
        }
        // The pushed gradient is gray's, the entry after white once the index wraps; 0xFF212121 is
        // the lock text colour this start is expected to write.
        assertEquals(Arrays.asList(0xFF9E9E9E, 0xFF616161), signboard.lastColors());
        assertEquals(0xFF212121, Settings.Secure.getInt(resolver, TEXT_COLOR, 0));
    }

    @Test
    public void theLockClipWaitsForBothDisplaysThenStartsInStepAndPausesBeforeUnlock() throws Exception {
        start();
        broadcast(Intent.ACTION_SCREEN_OFF);
        main.onVisibilityChanged(true);
        // With only the main visible, the clip stays PREPARED at 0 for 500 ms: it waits for the
        // cover instead of starting alone.
        idle(500);
        assertAt(main, 0, PREPARED);
        // The cover becoming visible starts both engines from 0 together.
        cover.onVisibilityChanged(true);
        assertAt(main, 0, STARTED);
        assertAt(cover, 0, STARTED);
        // 5900 ms later both are paused at 5900, before the home segment.
        idle(5900);
        assertAt(main, 5900, PAUSED);
        assertAt(cover, 5900, PAUSED);
    }

    @Test
    public void theCoverStartsAloneAfter1000MsUnlessItIsInsideItsWindow() throws Exception {
        start();
        broadcast(Intent.ACTION_SCREEN_OFF);
        cover.onVisibilityChanged(true);
        // A cover shown alone stays PREPARED for 999 ms and starts at 0 one millisecond later,
        // 1000 ms in all.
        idle(999);
        assertAt(cover, 0, PREPARED);
        idle(1);
        assertAt(cover, 0, STARTED);
        idle(5900);
        // Showing the cover again while it is paused at 5900 does not restart it in the next 1000
        // ms.
        cover.onVisibilityChanged(true);
        idle(1000);
        assertAt(cover, 5900, PAUSED);
    }

    @Test
    public void eachDualScreenOffConditionPlaysTheMainDisplayAlone() throws Exception {
        start();
        // With both displays on, the main waits for the cover, so it does not start alone.
        assertFalse(mainStartsAlone());

        // Each block below turns on one condition, checks that the main starts alone, then undoes
        // the condition.
        Settings.Global.putInt(resolver, "dual_screen_always_on_enabled", 0);
        assertTrue(mainStartsAlone());
        Settings.Global.putInt(resolver, "dual_screen_always_on_enabled", 1);

        SmartCoverManager smartCover = ReflectionHelpers.getField(service, "mSmartCoverManager");
        // A smart cover state of 5 is one such condition.
        smartCover.setCoverState(5);
        assertTrue(mainStartsAlone());
        smartCover.setCoverState(0);

        Display coverDisplay = service.getSystemService(DisplayManager.class).getDisplay(1);
        shadowOf(coverDisplay).setState(Display.STATE_OFF);
        // With the cover display's state set to off, the first call starts the main alone and the
        // second, with that state unchanged, does not. The test asserts both results.
        assertTrue(mainStartsAlone());
        assertFalse(mainStartsAlone());

        // Removing display 1 entirely is the last condition.
        ShadowDisplayManager.removeDisplay(1);
        assertTrue(mainStartsAlone());
    }

    @Test
    public void keyguardHiddenAndVisiblePlaysToTheEndThenReleasesThePlayer() throws Exception {
        // Without a screen-off the keyguard is not showing, so showing the main takes the home
        // path. After idle(0) its player is expected to be released and isFromHome set.
        start();
        main.onVisibilityChanged(true);
        idle(0);
        assertNull(player(main));
        assertTrue(ReflectionHelpers.<Boolean>getField(main, "isFromHome"));
    }

    @Test
    public void bothDisplaysOffTurnToTheNextVideoAndRefreshTheGradient() throws Exception {
        start();
        lockInStep();
        // Trace: start at index 0, the screen-off in lockInStep moves to 1, and hiding both moves
        // to 2, pushing white's gradient (index 3). The provider is installed afterwards, so only
        // the push from hiding is recorded.
        Fixtures.Signboard signboard = Fixtures.Signboard.install();
        show(false);
        assertEquals(2, index());
        assertEquals(Arrays.asList(0xFFFFFFFF, 0xFFBDBDBD), signboard.lastColors());
    }

    @Test
    public void bothDisplaysOffWhileNotInteractiveRewindBothPlayers() throws Exception {
        start();
        // After READY_TO_UNLOCK with the device not interactive, hiding both displays rewinds each
        // player to 0 and leaves it paused.
        broadcast(READY_TO_UNLOCK);
        shadowOf(service.getSystemService(PowerManager.class)).setIsInteractive(false);
        show(false);
        assertAt(main, 0, PAUSED);
        assertAt(cover, 0, PAUSED);
    }

    @Test
    public void aScreenOffWithin1000MsOfComingBackFromHomeKeepsTheVideo() throws Exception {
        // Trace: the screen-off moves index to 1. Hiding 500 ms after showing again keeps 1, while
        // hiding 1500 ms after the next show moves it to 2.
        start();
        show(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        show(true);
        idle(500);
        show(false);
        assertEquals(1, index());
        show(true);
        idle(1500);
        show(false);
        assertEquals(2, index());
    }

    @Test
    public void keyguardShowingReleasesBothPlayersAndTurnsToTheNextVideoWrapping() throws Exception {
        // Trace: the white start gives index 3. The touch-down leaves a pending 100 ms jump; the
        // screen-off then releases the old main player and wraps to index 0, gray.
        ShadowSystemProperties.override(DEVICE_COLOR, "AW");
        start();
        MediaPlayer mainPlayer = player(main);
        touch(main, 0, "TOUCH_DOWN");
        idle(100);
        lockInStep();
        assertEquals(END, shadowOf(mainPlayer).getState());
        assertEquals("main_gray.mp4", clipOf(main));
        assertEquals("cover_gray.mp4", clipOf(cover));

        // A touch-down on the cover afterwards plays the rebuilt cover player from 2000.
        touch(cover, 1, "TOUCH_DOWN");
        idle(100);
        assertAt(cover, 2000, STARTED);
    }

    @Test
    public void readyToUnlockParksOnHomeAndSuccessPlaysHome100MsLater() throws Exception {
        start();
        // Trace: 1000 ms into the lock clip, READY_TO_UNLOCK parks both players paused at 6000,
        // the start of home. SUCCESS_TO_UNLOCK starts them 100 ms later; at 99 ms they are still
        // paused.
        lockInStep();
        idle(1000);
        broadcast(READY_TO_UNLOCK);
        assertAt(main, 6000, PAUSED);
        assertAt(cover, 6000, PAUSED);
        broadcast(SUCCESS_TO_UNLOCK);
        idle(99);
        assertAt(main, 6000, PAUSED);
        idle(1);
        assertAt(main, 6000, STARTED);
        assertAt(cover, 6000, STARTED);
    }

    @Test
    public void aHeldTouchPlaysTheTouchSegmentAndItsReleaseMirrorsIt() throws Exception {
        start();
        lockInStep();
        idle(1000);
        // Trace: a touch-down at 1000 plays from 2000, the lowest touch position, 100 ms later. At
        // 3000 the release jumps to 5000, which is 8000 minus the position. The clip then plays to
        // 5900 and pauses.
        touch(main, 0, "TOUCH_DOWN");
        idle(100);
        assertAt(main, 2000, STARTED);
        assertAt(cover, 2000, STARTED);
        idle(1000);
        touch(main, 0, "TOUCH_UP");
        assertAt(main, 5000, STARTED);
        idle(1000);
        assertAt(main, 5900, PAUSED);
    }

    @Test
    public void touchDownMapsThePositionIntoTheTouchWindowAndPlaysTo4000() throws Exception {
        start();
        lockInStep();
        // Each pair is the position before touch-down and where the main plays from 100 ms later.
        // 1500 goes to 2000, 3200 stays, 4500 mirrors to 3500, and both 5980 and 6020 go to 2000.
        int[][] fromTo = {{1500, 2000}, {3200, 3200}, {4500, 3500}, {5980, 2000}, {6020, 2000}};
        for (int[] positions : fromTo) {
            // Pausing first lets each loop begin from the position set on the shadow.
            player(main).pause();
            shadowOf(player(main)).setCurrentPosition(positions[0]);
            touch(main, 0, "TOUCH_DOWN");
            idle(100);
            assertAt(main, positions[1], STARTED);
        }
        // The last run from 2000 plays 2000 ms and stops paused at 4000; idling 2100 ms goes 100
        // ms past that point.
        idle(2100);
        assertAt(main, 4000, PAUSED);
    }

    @Test
    public void aTapAReleasePast5900AndTheOtherDisplaysTouchDoNotPlay() throws Exception {
        start();
        lockInStep();
        idle(1000);
        // A tap released after 50 ms cancels the pending jump, so playing goes on from 1000 to
        // 1150.
        touch(main, 0, "TOUCH_DOWN");
        idle(50);
        touch(main, 0, "TOUCH_UP");
        idle(100);
        assertAt(main, 1150, STARTED);

        // Held 150 ms from 1150, the jump to 2000 runs and reaches 2050. The release would mirror
        // to 5950, past 5900, so the main is paused where it is instead.
        touch(main, 0, "TOUCH_DOWN");
        idle(150);
        touch(main, 0, "TOUCH_UP");
        assertAt(main, 2050, PAUSED);

        // Held from 2050, which stays put, the main plays 900 ms after the 100 ms delay and then
        // 50 more, reaching 3000. The cover's touch on display 1 leaves the main alone, and the
        // release mirrors 3000 to 5000.
        touch(main, 0, "TOUCH_DOWN");
        idle(1000);
        touch(cover, 1, "TOUCH_DOWN");
        idle(50);
        touch(main, 0, "TOUCH_UP");
        assertAt(main, 5000, STARTED);
    }

    @Test
    public void aNonReactiveWallpaperGetsItsExtrasBackUntouched() throws Exception {
        start(NonReactiveService.class);
        lockInStep();
        Bundle extras = new Bundle();
        extras.putInt("displayId", 0);
        extras.putCharSequence("action", "TOUCH_DOWN");
        // onCommand returns the very bundle passed in with its action unchanged, and the lock clip
        // just plays on to 100.
        assertSame(extras, main.onCommand("com.lge.wallpaper.command", 0, 0, 0, extras, false));
        assertEquals("TOUCH_DOWN", extras.getCharSequence("action"));
        idle(100);
        assertAt(main, 100, STARTED);
    }

    @Test
    public void cameraStartPlaysBothToTheEndAndStopReplaysTheLockClip() throws Exception {
        start();
        lockInStep();
        // The camera receiver is registered while the keyguard shows.
        assertTrue(registered(START_CAMERA));
        // Starting the camera leaves neither engine with a player; stopping it replays the lock
        // clip from 0 on both.
        broadcast(START_CAMERA);
        assertNull(player(main));
        assertNull(player(cover));
        broadcast("com.lge.camera.action.STOP_CAMERA_APP");
        assertAt(main, 0, STARTED);
        assertAt(cover, 0, STARTED);

        // After user-present and the main being shown again, the camera receiver is gone.
        broadcast(Intent.ACTION_USER_PRESENT);
        main.onVisibilityChanged(true);
        assertFalse(registered(START_CAMERA));
    }

    @Test
    public void setupPackageChangeSendsTheGradientAndTextColourOnce() throws Exception {
        start();
        // Installed after start, the provider records only pushes from the broadcasts. Index 0
        // yields sunset's gradient, the next entry, and the second broadcast adds nothing.
        Fixtures.Signboard signboard = Fixtures.Signboard.install();
        Settings.Secure.putInt(resolver, TEXT_COLOR, 0);
        broadcast(setupPackageChanged());
        assertEquals(Arrays.asList(0xFFFF8A50, 0xFFC43E00), signboard.lastColors());
        assertEquals(0xFFFFFFFF, Settings.Secure.getInt(resolver, TEXT_COLOR, 0));
        broadcast(setupPackageChanged());
        assertEquals(1, signboard.gradients.size());
    }

    @Test
    public void systemServerReadyRegistersTheKeyguardCallbackAgain() throws Exception {
        start();
        // With the callback dropped, a screen-off no longer turns the video and index stays 0.
        // After system server ready it does, moving index to 1.
        Fixtures.dropKeyguardCallback(service);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, index());

        broadcast(Fixtures.SYSTEM_SERVER_READY);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, index());
    }

    @Test
    public void playerErrorRebuildsThePlayerAndReplaysTheLockClip() throws Exception {
        start();
        lockInStep();
        idle(1000);
        MediaPlayer broken = player(main);
        // A server-died error releases the broken player, and both engines replay the lock clip
        // from 0.
        shadowOf(broken).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(END, shadowOf(broken).getState());
        assertAt(main, 0, STARTED);
        assertAt(cover, 0, STARTED);
    }

    @Test
    public void flipOverReleasesTheCoverAndSurfaceDestroyedFreesTheSlotAndDestroyUnregisters() throws Exception {
        start();
        lockInStep();
        // With cover state 5, hiding the cover releases its player.
        ReflectionHelpers.<SmartCoverManager>getField(service, "mSmartCoverManager").setCoverState(5);
        cover.onVisibilityChanged(false);
        assertNull(player(cover));

        MediaPlayer mainPlayer = player(main);
        // Destroying the main surface releases its player, and onCreateEngine then returns neither
        // existing engine.
        main.onSurfaceDestroyed(main.getSurfaceHolder());
        assertEquals(END, shadowOf(mainPlayer).getState());
        WallpaperService.Engine next = service.onCreateEngine();
        assertNotSame(main, next);
        assertNotSame(cover, next);

        // After onDestroy no receiver of the service matches, the setup package one included.
        service.onDestroy();
        for (String action : new String[] {Intent.ACTION_SCREEN_OFF, Fixtures.SYSTEM_SERVER_READY,
                READY_TO_UNLOCK, START_CAMERA}) {
            assertFalse(action, registered(action));
        }
        assertFalse(registered(setupPackageChanged()));
    }

    @Test
    public void keyguardServiceConnectionRegistersAStateCallbackAndLinksToDeath() throws Exception {
        start();
        // Connecting the fake keyguard binder must give exactly one state callback and one death
        // link.
        Fixtures.KeyguardBinder keyguard = new Fixtures.KeyguardBinder();
        keyguard.connect(service);
        assertEquals(1, keyguard.callbacks.size());
        assertEquals(1, keyguard.deathLinks.size());
    }
}
