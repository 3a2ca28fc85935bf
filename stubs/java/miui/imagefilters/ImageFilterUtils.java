// Stand-in for the vendor framework's miui.imagefilters.ImageFilterUtils: colour arithmetic for the filters.
package miui.imagefilters;

/**
 * HSL is hue in degrees [0, 360), saturation and lightness in [0, 1]. Grey is the Rec. 601 luma.
 */
public class ImageFilterUtils {
    public static int clamp(int min, int value, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int convertColorToGrayscale(int color) {
        int r = (color >>> 16) & 255;
        int g = (color >>> 8) & 255;
        int b = color & 255;
        return clamp(0, Math.round(r * 0.299f + g * 0.587f + b * 0.114f), 255);
    }

    public static void RgbToHsl(int color, float[] hsl) {
        float r = ((color >>> 16) & 255) / 255f;
        float g = ((color >>> 8) & 255) / 255f;
        float b = (color & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;
        float l = (max + min) / 2f;
        float h;
        float s;
        if (d == 0) {
            h = 0;
            s = 0;
        } else {
            if (max == r) {
                h = ((g - b) / d) % 6f;
            } else if (max == g) {
                h = (b - r) / d + 2f;
            } else {
                h = (r - g) / d + 4f;
            }
            h *= 60f;
            if (h < 0) {
                h += 360f;
            }
            s = d / (1f - Math.abs(2f * l - 1f));
        }
        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }

    /** Opaque ARGB colour of the HSL triple. */
    public static int HslToRgb(float[] hsl) {
        float h = hsl[0];
        float s = hsl[1];
        float l = hsl[2];
        float c = (1f - Math.abs(2f * l - 1f)) * s;
        float x = c * (1f - Math.abs((h / 60f) % 2f - 1f));
        float m = l - c / 2f;
        float r;
        float g;
        float b;
        int sector = (int) (h / 60f) % 6;
        switch (sector) {
            case 0: r = c; g = x; b = 0; break;
            case 1: r = x; g = c; b = 0; break;
            case 2: r = 0; g = c; b = x; break;
            case 3: r = 0; g = x; b = c; break;
            case 4: r = x; g = 0; b = c; break;
            default: r = c; g = 0; b = x; break;
        }
        int red = clamp(0, Math.round((r + m) * 255f), 255);
        int green = clamp(0, Math.round((g + m) * 255f), 255);
        int blue = clamp(0, Math.round((b + m) * 255f), 255);
        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }
}
