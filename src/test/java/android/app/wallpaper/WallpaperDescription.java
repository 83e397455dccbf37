package android.app.wallpaper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The host's gap: Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which SDK 35
 * lacks. This empty stand-in lets the wallpaper attach.
 */
public final class WallpaperDescription implements Parcelable {
    /**
     * The class holds no fields, so it reports no descriptors and writes nothing to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
