/*
 * A grenade flies for FLIGHT_TICKS updates at a fixed velocity, moving (dx, dy) each tick (48
 * pixels at speed 6). It then switches to BLASTING and steps through the remaining frames, one per
 * update, hiding itself after the last frame.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// a grenade: frame 0 flies, the frames after it blast
public final class Hazard extends Sprite {

    private static final int FLYING = 1;
    public static final int BLASTING = 2;
    private static final int FLIGHT_TICKS = 8;

    private int kind = FLYING;
    private int dx;
    private int dy;
    private int ticks;

    public Hazard(Image image, int dx, int dy) {
        // Frames are square, with sides equal to the image height; frame 0 is the flying frame.
        super(image, image.getHeight(), image.getHeight());
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
        this.dx = dx;
        this.dy = dy;
    }

    public final int getKind() {
        return kind;
    }

    public final void update() {
        if (kind == FLYING) {
            move(dx, dy);
            ticks++;
            if (ticks == FLIGHT_TICKS) {
                kind = BLASTING;
                // Leaves frame 0 for the first blast frame on the same tick.
                nextFrame();
            }
        } else if (getFrame() < getFrameSequenceLength() - 1) {
            nextFrame();
        } else {
            setVisible(false);
        }
    }
}
