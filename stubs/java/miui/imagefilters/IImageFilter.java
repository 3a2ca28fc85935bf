// Stand-in for the vendor framework's miui.imagefilters.IImageFilter: an image filter working on the pixels in place.
package miui.imagefilters;

public interface IImageFilter {
    void processData(ImageData imageData);

    abstract class AbstractImageFilter implements IImageFilter {
    }
}
