/*
 * Turns an image into an edge map in place. Each interior pixel's HSL lightness is replaced by 255
 * minus a clamped gradient of a grayscale copy, while its alpha byte is kept.
 */
package miui.imagefilters;

import java.lang.reflect.Array;

public class EdgesFilter extends IImageFilter.AbstractImageFilter {
    @Override // miui.imagefilters.IImageFilter.AbstractImageFilter
    public void processData(ImageData imageData) {
        int width = imageData.width;
        int height = imageData.height;
        int[] pixels = imageData.pixels;
        float[] hsl = new float[3];
        // Gray values are cached first so every window reads original intensities rather than
        // pixels already rewritten; the array is indexed [x][y].
        int[][] gray = (int[][]) Array.newInstance(Integer.TYPE, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                gray[x][y] = ImageFilterUtils.convertColorToGrayscale(pixels[(y * width) + x]);
            }
        }
        // Sobel operator on the grayscale image; edge strength becomes the lightness
        for (int y = 1; y < height - 1; y++) {
            // Bounds of 1 and size minus 1 keep the 3 by 3 window inside the image, so the outer
            // ring is left as it was, and images under 3 pixels wide or tall are unchanged.
            for (int x = 1; x < width - 1; x++) {
                int index = (y * width) + x;
                int gradientY = (-gray[x - 1][y - 1]) + gray[x - 1][y + 1] - (gray[x][y - 1] * 2) + (gray[x][y + 1] * 2) - gray[x + 1][y - 1] + gray[x + 1][y + 1];
                int gradientX = gray[x - 1][y - 1] + (gray[x - 1][y] * 2) + gray[x - 1][y + 1] - gray[x + 1][y - 1] - (gray[x + 1][y] * 2) - gray[x + 1][y + 1];
                // Strong edges become dark: an absolute-gradient sum of 300 clamps to 255 and
                // gives lightness 0, while a flat area sums to 0 and gives 255.
                int lightness = 255 - ImageFilterUtils.clamp(0, Math.abs(gradientY) + Math.abs(gradientX), 255);
                ImageFilterUtils.RgbToHsl(pixels[index], hsl);
                hsl[2] = lightness / 255.0f;
                // The top byte is kept from the source pixel and only the low 24 bits come from
                // the converted color.
                pixels[index] = (pixels[index] & (-16777216)) | (ImageFilterUtils.HslToRgb(hsl) & 0xffffff);
            }
        }
    }
}
