// Stands in for the host's missing class: Robolectric 4.18.1's WallpaperManager shadow refers to this API 36 class,
// which the SDK 35 android-all jar lacks.
package android.app.wallpaper;

public class WallpaperDescription {
}
