/*
 * Keeps the pickups dropped by dead eggs. Two vectors move in step: drops holds the sprites, and
 * ends holds each drop's expiry tick at the same index. update() advances a tick counter and hides
 * expired drops. The collect methods let the soldier take the first overlapping drop of a given
 * kind.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

// what a dead egg may leave: the frame of a pickup is its kind
public final class PickupManager {

    private static final int HEALTH = 0;
    private static final int GRENADE = 1;
    private static final int BOOST = 2;
    private static final int FREEZE = 3;
    private static final int LIFETIME = 100;

    private Random random = new Random();
    private Vector drops = new Vector();
    private Vector ends = new Vector();
    private int ticks;

    public final void reset() {
        drops.removeAllElements();
        ends.removeAllElements();
    }

    // half the eggs leave one of the four kinds, above the map
    public final void spawnDrop(int x, int y, LayerManager layers) {
        // Values 0 to 3 become a pickup of that kind, and values 4 to 7 drop nothing, so half the
        // calls spawn one.
        int kind = random.nextInt(8);
        if (kind <= FREEZE) {
            Sprite drop = new Sprite(Resources.getInstance().getPickupImage(), 16, 16);
            drop.setFrame(kind);
            drop.defineReferencePixel(8, 8);
            drop.setRefPixelPosition(x, y);
            // Inserted just in front of the bottom two layers of the manager.
            layers.insert(drop, layers.getSize() - 2);
            drops.addElement(drop);
            // A drop made at tick 40 expires at 140 and is removed on the update that makes ticks
            // 141.
            ends.addElement(new Integer(ticks + LIFETIME));
        }
    }

    public final void update() {
        ticks++;
        // Walks backwards so that removing index i does not skip the element after it.
        for (int i = drops.size() - 1; i >= 0; i--) {
            if (((Integer) ends.elementAt(i)).intValue() < ticks) {
                ((Sprite) drops.elementAt(i)).setVisible(false);
                drops.removeElementAt(i);
                ends.removeElementAt(i);
            }
        }
    }

    private boolean collect(int kind, Soldier soldier, LayerManager layers) {
        for (int i = 0; i < drops.size(); i++) {
            Sprite drop = (Sprite) drops.elementAt(i);
            // Bounding-box collision; only one drop is taken per call, even when several overlap.
            if (drop.getFrame() == kind && drop.collidesWith(soldier, false)) {
                // The drop leaves the layer manager and both vectors together, keeping their
                // indices aligned.
                layers.remove(drop);
                drops.removeElementAt(i);
                ends.removeElementAt(i);
                return true;
            }
        }
        return false;
    }

    public final boolean collectHealth(Soldier soldier, LayerManager layers) {
        return collect(HEALTH, soldier, layers);
    }

    public final boolean collectGrenade(Soldier soldier, LayerManager layers) {
        return collect(GRENADE, soldier, layers);
    }

    public final boolean collectBoost(Soldier soldier, LayerManager layers) {
        return collect(BOOST, soldier, layers);
    }

    public final boolean collectFreeze(Soldier soldier, LayerManager layers) {
        return collect(FREEZE, soldier, layers);
    }
}
