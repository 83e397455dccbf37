package com.lge.seamlesswallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.RemoteException;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The system wallpaper manager's part, played under Robolectric: creates each wallpaper
 * service, binds it and attaches its engines the way the system does, and prints the
 * wallpaper's log. Run it with: mvn -B test -Dtest=WallpaperHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackMediaPlayer.class)
public class WallpaperHost {
    /** The placeholder clips last 8 seconds. */
    static final int CLIP_MS = 8000;

    /**
     * The pieces of the host that Robolectric lacks: the clip's length for its player, and the
     * clip's name as the player's source, found by the clip's place in the resource package.
     */
    static void setUpHost() {
        // Every source gets an 8000 ms duration and no preparation delay, so each player reports
        // CLIP_MS whatever clip it reads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        Map<Long, String> clips = new HashMap<>();
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        try {
            for (String name : assets.list("")) {
                if (name.endsWith(".mp4")) {
                    try (AssetFileDescriptor clip = assets.openFd(name)) {
                        // The player sees only a descriptor and an offset, so each clip is keyed
                        // by where it starts in the package.
                        clips.put(clip.getStartOffset(), name);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An offset that matches no clip falls back to "fd@offset", so an unknown source still
        // prints as something.
        DataSource.setFileDescriptorTransform((fd, offset) -> clips.getOrDefault(offset, fd + "@" + offset));
    }

    /** The clip that the engine's player reads. */
    static String clipOf(WallpaperService.Engine engine) {
        // Reads the private field holding the name that the transform in setUpHost produced.
        return ReflectionHelpers.getField(shadowOf(Fixtures.player(engine)).getDataSource(), "dataSource");
    }

    static <T extends WallpaperService> T create(Class<T> serviceClass) {
        // Runs for every created service, so the media info and descriptor transform are set up
        // again each time.
        setUpHost();
        return Robolectric.buildService(serviceClass).create().get();
    }

    /** Binds the service and attaches a wallpaper on the display; gives the engine built. */
    static WallpaperService.Engine attach(WallpaperService service, int displayId) throws RemoteException {
        IWallpaperService wallpaper = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        // A one-element array lets the anonymous connection hand the engine back out.
        IWallpaperEngine[] attached = new IWallpaperEngine[1];
        IWallpaperConnection connection = new IWallpaperConnection.Default() {
            @Override
            public void attachEngine(IWallpaperEngine engine, int display) {
                attached[0] = engine;
            }
        };
        // Attaches at 1080x2340 with empty padding and not as a preview.
        wallpaper.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false,
                1080, 2340, new Rect(), displayId, WallpaperManager.FLAG_SYSTEM, null);
        // The engine is built on the main looper; without idling, attached[0] is still null here.
        shadowOf(getMainLooper()).idle();
        return ReflectionHelpers.getField(attached[0], "mEngine");
    }

    @Test
    public void run() throws RemoteException {
        ShadowLog.stream = System.out;
        show(attach(create(SeamlessWallpaperService.class), 0));
        // The first added display gets id 1, which the circular service attaches to below.
        ShadowDisplayManager.addDisplay("w360dp-h360dp");
        CircularReactiveSeamlessWallpaperService circular = create(CircularReactiveSeamlessWallpaperService.class);
        show(attach(circular, 0));
        show(attach(circular, 1));
    }

    private static void show(WallpaperService.Engine engine) {
        MediaPlayer player = Fixtures.player(engine);
        System.out.println("host: engine on display " + engine.getDisplayContext().getDisplayId()
                + ", player " + shadowOf(player).getState() + " from " + clipOf(engine)
                + ", " + player.getDuration() + " ms");
    }
}
