import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// one bullet; its soldier fires and moves it
public final class Block extends Sprite {

    /**
     * Pixels moved per tick, set by the soldier when the bullet is fired.
     */
    public int dx;
    public int dy;

    public Block(Image image) {
        super(image);
        // The centre is the reference pixel, so setRefPixelPosition centres the bullet on a point.
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
        setVisible(false);
    }
}
