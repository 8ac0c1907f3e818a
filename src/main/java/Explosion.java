/*
 * A one-shot explosion sprite: explode() restarts it at frame 0 at a point, and each update()
 * advances one frame until the last, then hides it.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Explosion extends Sprite {

    // a strip of square frames
    public Explosion(Image image) {
        // Frames are as wide as the image is tall.
        super(image, image.getHeight(), image.getHeight());
        setVisible(false);
    }

    public final void explode(int x, int y) {
        setFrame(0);
        setRefPixelPosition(x, y);
        setVisible(true);
    }

    public final void update() {
        if (isVisible()) {
            if (getFrame() == getFrameSequenceLength() - 1) {
                setVisible(false);
            } else {
                nextFrame();
            }
        }
    }
}
