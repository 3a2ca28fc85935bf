/*
 * Recolors an image in place by applying a 4 by 5 color matrix to each pixel's red, green, blue
 * and alpha channels. setColorMatrix stores the array reference that processData later reads; if
 * no matrix is set or it does not hold exactly 20 entries, the pixels are left unchanged.
 */
package miui.imagefilters;

public class ColorMatrixFilter extends IImageFilter.AbstractImageFilter {
    private float[] mColorMatrix;

    @Override // miui.imagefilters.IImageFilter.AbstractImageFilter
    public void processData(ImageData imageData) {
        float[] matrix = this.mColorMatrix;
        if (matrix != null && matrix.length == 20) {
            int width = imageData.width;
            int height = imageData.height;
            int[] pixels = imageData.pixels;
            for (int y = 0; y <= height - 1; y++) {
                for (int x = 0; x <= width - 1; x++) {
                    // Pixels are stored row by row, so (x, y) sits at y * width + x.
                    int index = (y * width) + x;
                    int color = pixels[index];
                    float red = (color >>> 16) & 255;
                    float green = (color >>> 8) & 255;
                    float blue = color & 255;
                    float alpha = (color >>> 24) & 255;
                    // Each output channel is the dot product of its matrix row with (red, green,
                    // blue, alpha) plus the row's fifth entry, truncated to int and clamped with
                    // bounds 0 and 255; for example row {0.5, 0, 0, 0, 10} maps red 200 to 110.
                    int newRed = ImageFilterUtils.clamp(0, (int) ((matrix[0] * red) + (matrix[1] * green) + (matrix[2] * blue) + (matrix[3] * alpha) + matrix[4]), 255);
                    int newGreen = ImageFilterUtils.clamp(0, (int) ((matrix[5] * red) + (matrix[6] * green) + (matrix[7] * blue) + (matrix[8] * alpha) + matrix[9]), 255);
                    int newBlue = ImageFilterUtils.clamp(0, (int) ((matrix[10] * red) + (matrix[11] * green) + (matrix[12] * blue) + (matrix[13] * alpha) + matrix[14]), 255);
                    // Alpha uses entries 15 to 19, and all four channels are computed from the
                    // original values before the pixel is overwritten.
                    pixels[index] = (ImageFilterUtils.clamp(0, (int) ((red * matrix[15]) + (green * matrix[16]) + (blue * matrix[17]) + (alpha * matrix[18]) + matrix[19]), 255) << 24) | (newRed << 16) | (newGreen << 8) | newBlue;
                }
            }
        }
    }

    public void setColorMatrix(float[] colorMatrix) {
        this.mColorMatrix = colorMatrix;
    }
}
