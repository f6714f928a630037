package android.app.wallpaper;

/**
 * Host stand-in: Robolectric 4.18.1's wallpaper shadow names this newer platform type, which the
 * SDK 35 android-all jar lacks. Only its presence is needed.
 */
public final class WallpaperDescription {
}
