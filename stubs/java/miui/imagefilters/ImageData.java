// Stand-in for the vendor framework's miui.imagefilters.ImageData: an image as ARGB pixels, row by row.
package miui.imagefilters;

public class ImageData {
    public int width;
    public int height;
    public int[] pixels;

    public ImageData(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }
}
