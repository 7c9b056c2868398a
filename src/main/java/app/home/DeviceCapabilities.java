/*
 * Works out how well the device can play video, from its default display and its hardware
 * decoders, and maps small integer codes to names, preference keys and labels. getVideoQualityTier
 * combines hasUhdDisplay, the display's HDR types and supportsCodec checks into a tier from 1 to
 * 4. The mapping methods use switch expressions whose default is throw null, so any unlisted value
 * raises NullPointerException.
 */
package app.home;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Display;

public abstract class DeviceCapabilities {

    /**
     * Highest video tier the device can play: 4 for a 4K Dolby Vision display with a 4K Dolby Vision
     * decoder, 3 for a 4K display with a 4K HEVC decoder, 2 for a 1080p HEVC decoder, otherwise 1.
     */
    public static int getVideoQualityTier(Context context) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        Display.HdrCapabilities hdr = display == null ? null : display.getHdrCapabilities();
        boolean dolbyVisionDisplay = false;
        if (hdr != null)
            for (int hdrType : hdr.getSupportedHdrTypes())
                if (hdrType == Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION)
                    dolbyVisionDisplay = true;
        // REGULAR_CODECS lists codecs for normal playback; the list is built once and reused for
        // every check.
        MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
        boolean declared4k = hasUhdDisplay(context);
        boolean uhd = supportsCodec(codecs, MediaFormat.MIMETYPE_VIDEO_HEVC, 3840, 2160);
        boolean hd = supportsCodec(codecs, MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080);
        boolean dolbyVision = dolbyVisionDisplay
                && supportsCodec(codecs, MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION, 3840, 2160);
        // A 4K display is required for tiers 3 and 4: a 4K HEVC decoder on a 1080p panel still
        // gives 2 when 1080p HEVC works, otherwise 1.
        if (declared4k && dolbyVision) return 4;
        if (declared4k && uhd) return 3;
        return hd ? 2 : 1;
    }

    public static boolean hasUhdDisplay(Context context) {
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        // Any supported mode of at least 3840x2160 physical pixels counts, not just the active
        // one.
        if (display != null)
            for (Display.Mode mode : display.getSupportedModes())
                if (mode.getPhysicalWidth() >= 3840 && mode.getPhysicalHeight() >= 2160)
                    return true;
        /* Also treat this specific model as 4K. */
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                && "MiTV-MOOQ1".equalsIgnoreCase(Build.MODEL.replace('_', '-'));
    }

    public static boolean supportsCodec(MediaCodecInfo[] codecs, String mime, int width, int height) {
        for (MediaCodecInfo codec : codecs) {
            // Encoders and software decoders are skipped: from API 29 through
            // isHardwareAccelerated, and at any level through the OMX.google. and c2.android. name
            // prefixes, so only hardware decoding counts.
            if (codec.isEncoder() || Build.VERSION.SDK_INT >= 29 && !codec.isHardwareAccelerated()
                    || codec.getName().startsWith("OMX.google.") || codec.getName().startsWith("c2.android."))
                continue;
            for (String type : codec.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mime)) continue;
                try {
                    MediaCodecInfo.VideoCapabilities video = codec.getCapabilitiesForType(type).getVideoCapabilities();
                    // The size must be playable at 30 frames per second.
                    if (video != null && video.areSizeAndRateSupported(width, height, 30))
                        return true;
                } catch (IllegalArgumentException ignored) {
                    /* Skip types whose capabilities can't be read. */
                }
            }
        }
        return false;
    }

    public static boolean isHdQuality(int value) {
        return switch (value) {
            // Codes 1 and 2 count as HD and 3 does not; any other value throws.
            case 1, 2 -> true;
            case 3 -> false;
            default -> throw null;
        };
    }

    public static String getWidgetPrefKey(int value) {
        return switch (value) {
            case 1 -> "widget_ram";
            case 2 -> "widget_storage";
            case 3 -> "widget_uptime";
            default -> throw null;
        };
    }

    /**
     * Human-readable label for a widget.
     */
    public static String getWidgetLabel(int value) {
        return switch (value) {
            case 1 -> "RAM";
            case 2 -> "Storage (GB)";
            case 3 -> "Uptime";
            default -> throw null;
        };
    }

    public static String getQualityName(int value) {
        return switch (value) {
            case 1 -> "VIDEO_1080_H264";
            case 2 -> "VIDEO_1080_SDR";
            case 3 -> "VIDEO_4K_SDR";
            case 4 -> "VIDEO_4K_HDR";
            default -> throw null;
        };
    }

    public static String getPriceUnit(int value) {
        return switch (value) {
            case 1 -> "USD";
            case 2 -> "INR";
            case 3 -> "POINTS";
            default -> throw null;
        };
    }

    public static int parseQuality(String quality) {
        // Maps names to the same codes that getQualityName turns into VIDEO_* strings, e.g.
        // UHD_SDR gives 3, which is VIDEO_4K_SDR; any other name throws IllegalArgumentException.
        if (quality == null) throw new NullPointerException("Name is null");
        if (quality.equals("HD_H264")) return 1;
        if (quality.equals("HD_HEVC")) return 2;
        if (quality.equals("UHD_SDR")) return 3;
        if (quality.equals("UHD_DOLBY")) return 4;
        throw new IllegalArgumentException("No enum constant com.belbevik.launcher.AerialQuality.".concat(quality));
    }
    public static final int[] qualityLevels = { 1, 2, 3, 4, 5 };
    /**
     * Returns the first size levels; a size above 5 throws ArrayIndexOutOfBoundsException and a
     * negative one NegativeArraySizeException.
     */
    public static int[] copyLevels(int size) {
        int[] copy = new int[size];
        System.arraycopy(qualityLevels, 0, copy, 0, size);
        return copy;
    }
}
