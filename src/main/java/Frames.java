import javax.microedition.lcdui.Image;

/**
 * An image made by Draw.loadFrames, Draw.recolor or Draw.loadResource. Only images[0] is drawn;
 * resourceId is the image resource it came from (-1 for one loaded by path), so Draw can read its
 * palette again.
 */
public class Frames {
    /**
     * frames always makes one element; releaseFrames sets the array to null.
     */
    public Image[] images;
    /**
     * Carried over unchanged by recolor, so a copy rereads its source's palette.
     */
    public int resourceId;
}
