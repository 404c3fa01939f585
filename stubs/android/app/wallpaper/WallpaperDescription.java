package android.app.wallpaper;

/**
 * Stand-in for the host: Robolectric 4.18.1's ShadowWallpaperManager names this class, which the
 * SDK 35 android-all jar lacks, so WallpaperManager.getInstance would throw NoClassDefFoundError.
 * An empty class of this name lets the shadow load; nothing here calls it.
 */
public class WallpaperDescription {
}
