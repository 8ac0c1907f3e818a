/*
 * The player's sprite, with the bullets and grenades he fires. Each tick, move() moves him for his
 * state, fires from a pool of 12 Block bullets, moves the visible bullets and updates the thrown
 * grenades. The caller then clamps him with setBounds and undoes the step with stepOffWalls, which
 * relies on the position move() saved. Key handlers only set the walking direction and facing. The
 * fields health, grenades and damage are public for the game to read and change, and applyBoost,
 * applyFreeze and resetStatus swap the bullet damage and freezing effect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class Soldier extends Sprite {

    private static final int NORMAL_DAMAGE = 10;
    private static final int BOOST_DAMAGE = 20;
    private static final int BULLET_SPEED = 8;
    private static final int GRENADE_SPEED = 6;
    private static final int KNOCK_SPEED = 6;
    private static final int KNOCK_TICKS = 5;

    public int health = 100;
    public int grenades = 2;
    public int damage = NORMAL_DAMAGE;

    private GameMap map;
    private Block[] blocks;
    private Vector hazards = new Vector();
    // 0 played, 1 level start, 2 dying, 3 and 4 knocked right and left
    private int state;
    private int phase;
    private int dx;
    private int dy;
    private int faceX;
    /**
     * The facing starts up, and walk() never sets both faceX and faceY to zero, so bullets and
     * grenades always have a direction.
     */
    private int faceY = -1;
    /**
     * The top-left position at the start of the last move(), restored by stepOffWalls.
     */
    private int lastX;
    private int lastY;
    private boolean firing;
    /**
     * Ticks to skip before the next bullet.
     */
    private int reload;
    private boolean freezing;

    public Soldier(Image image) {
        super(image, 40, 32);
    }

    public final void setMap(GameMap map) {
        this.map = map;
    }

    public final Block[] createBlocks() {
        blocks = new Block[12];
        for (int i = 0; i < blocks.length; i++) {
            blocks[i] = new Block(Resources.getInstance().getBulletImage());
        }
        return blocks;
    }

    public final Vector getHazards() {
        return hazards;
    }

    public final int getState() {
        return state;
    }

    public final void setState(int state) {
        this.state = state;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    // one number for each way he can face, apart from the states 3 and 4
    public final int getAnimation() {
        // Maps the facing (faceX, faceY), each in -1..1, to 10..18. Facing up (0, -1) gives 11,
        // and facing down-right (1, 1) gives 18.
        return 10 + (faceY + 1) * 3 + faceX + 1;
    }

    public final boolean isFreezing() {
        return freezing;
    }

    private void walk(int x, int y) {
        dx = x;
        dy = y;
        // Stopping keeps the last facing, so he still shoots the way he last walked.
        if (x != 0 || y != 0) {
            faceX = x;
            faceY = y;
        }
    }

    public final void pressKey(int keyStates) {
        int x = 0;
        int y = 0;
        // Up wins over down, and left wins over right, when both are held.
        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
            y = -1;
        } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            y = 1;
        }
        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            x = -1;
        } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            x = 1;
        }
        walk(x, y);
    }

    // 1, 3, 7 and 9 walk diagonally
    public final void walkDiagonally(int keyCode) {
        switch (keyCode) {
            case '1':
                walk(-1, -1);
                break;
            case '3':
                walk(1, -1);
                break;
            case '7':
                walk(-1, 1);
                break;
            case '9':
                walk(1, 1);
                break;
        }
    }

    public final void releaseKey(int codeOrAction) {
        // The key code is ignored; any release stops him.
        walk(0, 0);
    }

    public final void fire() {
        // Toggles firing, and clears the reload so the first shot goes out on the next tick.
        firing = !firing;
        reload = 0;
    }

    public final void throwGrenade(LayerManager layers) {
        Hazard grenade = new Hazard(Resources.getInstance().getGrenadeImage(),
                faceX * GRENADE_SPEED, faceY * GRENADE_SPEED);
        grenade.setRefPixelPosition(getRefPixelX(), getRefPixelY());
        hazards.addElement(grenade);
        // Index 0 draws the grenade on top of every other layer.
        layers.insert(grenade, 0);
    }

    public final void move() {
        lastX = getX();
        lastY = getY();
        // Entering the dying state happens once: the check on state keeps the death animation from
        // restarting each tick.
        if (health <= 0 && state != 2) {
            state = 2;
            firing = false;
            setFrameSequence(Resources.DEATH_FRAMES);
        }
        switch (state) {
            case 0: {
                // he walks slower while he fires
                int speed = firing ? 2 : 4;
                move(dx * speed, dy * speed);
                break;
            }
            case 1:
                state = 0;
                break;
            case 2:
                if (getFrame() < getFrameSequenceLength() - 1) {
                    nextFrame();
                }
                break;
            default:
                // knocked away from the egg that bit him
                move(state == 3 ? KNOCK_SPEED : -KNOCK_SPEED, 0);
                nextFrame();
                phase++;
                if (phase > KNOCK_TICKS) {
                    phase = 0;
                    state = 0;
                }
                break;
        }
        // Fires only in normal play, not while starting, dying or knocked back.
        if (firing && state == 0) {
            shoot();
        }
        for (int i = 0; i < blocks.length; i++) {
            Block block = blocks[i];
            if (block.isVisible()) {
                block.move(block.dx, block.dy);
                // A bullet is hidden once it leaves the map's area or touches a wall tile, which
                // returns it to the pool.
                if (block.getX() < 0 || block.getY() < 0
                        || block.getX() > map.getWidth() || block.getY() > map.getHeight()
                        || block.collidesWith(map.getLayer(), false)) {
                    block.setVisible(false);
                }
            }
        }
        for (int i = 0; i < hazards.size(); i++) {
            ((Hazard) hazards.elementAt(i)).update();
        }
    }

    private void shoot() {
        if (reload > 0) {
            reload--;
            return;
        }
        for (int i = 0; i < blocks.length; i++) {
            if (!blocks[i].isVisible()) {
                blocks[i].dx = faceX * BULLET_SPEED;
                blocks[i].dy = faceY * BULLET_SPEED;
                blocks[i].setRefPixelPosition(getRefPixelX(), getRefPixelY());
                blocks[i].setVisible(true);
                // With a reload of 2, a held fire sends a bullet every third tick, as long as one
                // of the 12 bullets is free.
                reload = 2;
                return;
            }
        }
    }

    public final void setBounds(int width, int height) {
        // Clamps the top-left corner so the whole frame stays inside width by height.
        int x = Math.max(0, Math.min(getX(), width - getWidth()));
        int y = Math.max(0, Math.min(getY(), height - getHeight()));
        setPosition(x, y);
    }

    // his collision box is his feet now: step back off a wall
    public final void stepOffWalls(TiledLayer wallLayer) {
        // Undoes the whole step from the last move(), both axes together, so it must run after
        // move() in the same tick.
        if (collidesWith(wallLayer, false)) {
            setPosition(lastX, lastY);
        }
    }

    public final void applyBoost() {
        damage = BOOST_DAMAGE;
        freezing = false;
    }

    public final void applyFreeze() {
        damage = NORMAL_DAMAGE;
        freezing = true;
    }

    public final void resetStatus() {
        damage = NORMAL_DAMAGE;
        freezing = false;
    }

    public final void reset() {
        firing = false;
        phase = 0;
        faceX = 0;
        faceY = -1;
        // Clears the motion after facing is reset, so he starts each level standing still and
        // facing up.
        walk(0, 0);
        for (int i = 0; i < blocks.length; i++) {
            blocks[i].setVisible(false);
        }
        hazards.removeAllElements();
    }

    public final void addTo(LayerManager layers) {
        layers.append(this);
        for (int i = 0; i < blocks.length; i++) {
            layers.append(blocks[i]);
        }
    }

    // his health as a bar
    public final void paintHealth(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(2, 2, 52, 6);
        g.setColor(0xff0000);
        // At 100 health the fill is 50 pixels, inside a 52-pixel frame with a 1-pixel border.
        g.fillRect(3, 3, health / 2, 4);
    }

    // the grenades he has left
    public final void paintHud(Graphics g) {
        StringBuffer text = new StringBuffer("\u624b\u96f7 ");
        text.append(grenades);
        g.setColor(0xffffff);
        g.drawString(text.toString(), 2, 10, Graphics.LEFT | Graphics.TOP);
    }
}
