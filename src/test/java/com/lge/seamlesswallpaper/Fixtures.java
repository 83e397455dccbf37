/*
 * Static helpers shared by both wallpaper test classes. They move the main looper, send broadcasts
 * and wait for their receivers, check which receivers are registered, and read an engine's private
 * mediaPlayer by reflection. Two fakes play the device's part: Signboard, a content provider
 * recording each setGradationColor call, and KeyguardBinder, a binder recording the state
 * callbacks and death links it gets.
 */
package com.lge.seamlesswallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.service.wallpaper.WallpaperService;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.lge.systemservice.core.KeyguardStateMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What the tests of both wallpapers share: the host's signals and what they observe. */
final class Fixtures {
    static final String SETUP_PACKAGE = "package:com.android.LGSetupWizard";
    static final String SYSTEM_SERVER_READY = "com.lge.android.intent.action.LGSYSTEMSERVER_READY";

    private Fixtures() {
    }

    /**
     * Moves the looper clock forward by ms and runs every task due by then; idle(0) runs only what
     * is due now.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idling after sending makes the receivers run before the helper returns, without advancing
     * the clock.
     */
    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    static void broadcast(String action) {
        broadcast(new Intent(action));
    }

    /**
     * The package: data URI lets the intent match a receiver filtered on the setup package, not
     * only on the action.
     */
    static Intent setupPackageChanged() {
        return new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse(SETUP_PACKAGE));
    }

    /**
     * Matches the whole intent, data included, so the package-change check differs from an
     * action-only one.
     */
    static boolean registered(Intent intent) {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(intent);
    }

    static boolean registered(String action) {
        return registered(new Intent(action));
    }

    /**
     * Null once the engine has released its player; the state and position helpers below
     * dereference it, so they need a live player.
     */
    static MediaPlayer player(WallpaperService.Engine engine) {
        return ReflectionHelpers.getField(engine, "mediaPlayer");
    }

    static ShadowMediaPlayer.State state(WallpaperService.Engine engine) {
        return shadowOf(player(engine)).getState();
    }

    static int position(WallpaperService.Engine engine) {
        return player(engine).getCurrentPosition();
    }

    /** Once the looper has caught up, the engine's player is in this state at this position. */
    static void assertAt(WallpaperService.Engine engine, int positionMs, Object state) {
        // Idling first lets posted seeks and starts run; state is then checked before position.
        idle(0);
        assertEquals(state, state(engine));
        assertEquals(positionMs, position(engine));
    }

    /** The system server restarts: its keyguard monitor no longer holds the service's callback. */
    static void dropKeyguardCallback(WallpaperService service) {
        // Removing the service's own callback from its monitor leaves keyguard changes unseen
        // until the service registers again.
        KeyguardStateMonitor monitor = ReflectionHelpers.getField(service, "mKeyguardStateMonitor");
        IKeyguardStateCallback callback = ReflectionHelpers.getField(service, "mKeyguardStateCallback");
        monitor.unregisterListener(callback);
    }

    /** The signboard provider of the device, recording what it is asked to set. */
    public static class Signboard extends ContentProvider {
        /**
         * One bundle per setGradationColor call, in call order; calls to other methods are not
         * recorded.
         */
        final List<Bundle> gradients = new ArrayList<>();

        static Signboard install() {
            // Registers the provider under the signboard authority so the service's provider calls
            // reach it; gradients stays empty until the first push.
            return Robolectric.setupContentProvider(Signboard.class, "com.lge.provider.signboard");
        }

        List<Integer> lastColors() {
            // Reads gradationColors from the latest push; with none recorded, get(-1) throws.
            return gradients.get(gradients.size() - 1).getIntegerArrayList("gradationColors");
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if ("setGradationColor".equals(method)) {
                gradients.add(extras);
            }
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A keyguard service binder that records the state callbacks and death links it gets. */
    static final class KeyguardBinder extends Binder {
        final List<IKeyguardStateCallback> callbacks = new ArrayList<>();
        final List<IBinder.DeathRecipient> deathLinks = new ArrayList<>();

        KeyguardBinder() {
            // attachInterface makes queryLocalInterface return this Default implementation for the
            // keyguard descriptor, so asInterface on this binder resolves it in-process and
            // addStateMonitorCallback lands in callbacks.
            attachInterface(new IKeyguardService.Default() {
                @Override
                public void addStateMonitorCallback(IKeyguardStateCallback callback) {
                    callbacks.add(callback);
                }

                @Override
                public IBinder asBinder() {
                    return KeyguardBinder.this;
                }
            }, IKeyguardService.Stub.DESCRIPTOR);
        }

        @Override
        public void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
            // Records the recipient without linking, so a test can count death links.
            deathLinks.add(recipient);
        }

        void connect(android.content.ServiceConnection service) {
            // Calls onServiceConnected directly with this binder, as a completed bind to the
            // keyguard service would.
            service.onServiceConnected(new ComponentName("com.android.systemui", "KeyguardService"), this);
        }
    }
}
