/*
 * Checks the rules behind the played levels through the same Phone helper. Each test enters a
 * level, moves the soldier with held keys or writes fields directly, and then waits for the
 * effects on the soldier, eggs, pickups and view offsets. The game runs on its own thread at real
 * speed, so conditions are polled through Phone.until with its 15-second limit, and timings are
 * kept wide.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// The rules that the played levels rest on: walls, eggs, pickups and the last level.
public class RulesTest {

    @AfterClass
    public static void stopGame() {
        Phone.close();
    }

    /**
     * Reads the view's vertical offset afresh on each call.
     */
    private static int viewY(Phone phone) {
        return ((Integer) phone.get("viewY")).intValue();
    }

    @Test
    public void wallsStopHimAndTheViewFollows() {
        Phone phone = Phone.inLevel(3, false);
        // Level 3 uses map variant 0.
        assertEquals(0, ((GameMap) phone.get("map")).getVariant());
        Soldier soldier = (Soldier) phone.get("soldier");
        int viewY = viewY(phone);
        // map3.txt has a wall at cells (7, 6) and (8, 6), above his start
        phone.hold(Phone.UP, 3500);
        // Taking the feet as 30 px below the sprite's top, they must end between y 224 and 231.
        // That is within 8 px below the bottom edge of wall row 6 (6 * 32 + 32 = 224), so the wall
        // stopped him there.
        int feet = soldier.getY() + 30;
        assertTrue(feet >= 7 * 32 && feet < 7 * 32 + 8);
        assertTrue(viewY(phone) < viewY);
    }

    @Test
    public void eggsHatchChaseBiteAndDieOfBullets() {
        Phone phone = Phone.inLevel(1, false);
        Soldier soldier = (Soldier) phone.get("soldier");
        // the egg of cell (9, 10), straight above him once he has walked right
        Egg egg = (Egg) ((Vector) phone.get("eggs")).elementAt(1);
        phone.hold(Phone.RIGHT, 1300);
        phone.hold(Phone.UP, 1000);
        // Walking under the egg hurts it before it hatches (type 0, health below 100). Once
        // hatched (type 2) it moves down toward him, and its bite takes him from 100 to 95,
        // leaving him in state 3 or 4.
        assertEquals(0, egg.getType());
        assertTrue(egg.getHealth() < 100);
        phone.until("hatched egg", () -> egg.getType() == 2);
        int eggY = egg.getRefPixelY();
        phone.until("bite", () -> soldier.health < 100);
        assertTrue(egg.getRefPixelY() > eggY);
        assertEquals(95, soldier.health);
        assertTrue(soldier.getState() == 3 || soldier.getState() == 4);

        // knocked away from it: he turns to it and fires
        int side = soldier.getState() == 3 ? Phone.LEFT : Phone.RIGHT;
        phone.until("knock-back over", () -> soldier.getState() == 0);
        phone.press(side);
        phone.press(Phone.FIRE);
        Explosion[] explosions = (Explosion[]) phone.get("explosions");
        phone.until("explosion", () -> {
            for (int i = 0; i < explosions.length; i++) {
                if (explosions[i].isVisible()) {
                    return true;
                }
            }
            return false;
        });
        // Type 4 or above counts as dead. Half a second later the egg is out of the view's list
        // and remainingEggs is down to 1.
        phone.until("dead egg", () -> egg.getType() >= 4);
        phone.pause(500);
        assertFalse(((Vector) phone.get("eggs")).contains(egg));
        assertEquals(1, phone.get("remainingEggs"));
    }

    @Test
    public void pickupsHealUpToFullAddGrenadesChangeBulletsAndVanish() throws Exception {
        Phone phone = Phone.inLevel(1, false);
        Soldier soldier = (Soldier) phone.get("soldier");
        PickupManager pickups = (PickupManager) phone.get("pickups");
        Vector drops = (Vector) Phone.get(pickups, "drops");
        // the hidden game draws no layers, so drops can be made here meanwhile
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        // Drops are spawned away from the soldier until each frame from 0 to 3 has a sprite and
        // one spare exists. The size check is needed because spawnDrop may add nothing.
        Sprite[] kinds = new Sprite[4];
        Sprite spare = null;
        while (spare == null || Arrays.asList(kinds).contains(null)) {
            int made = drops.size();
            pickups.spawnDrop(soldier.getRefPixelX() + 100, soldier.getRefPixelY() - 100,
                    (LayerManager) phone.get("layers"));
            if (drops.size() > made) {
                Sprite drop = (Sprite) drops.lastElement();
                if (kinds[drop.getFrame()] == null) {
                    kinds[drop.getFrame()] = drop;
                } else {
                    spare = drop;
                }
            }
        }
        // With health 90 and frames 0 to 2 moved onto him, the unpaused level must cap healing at
        // 100 rather than 110, add one grenade, set damage to 20 and set effectState to 1.
        // RIGHT_SOFT then LEFT_SOFT bring back and unpause the hidden level, as in PlayerTest.
        soldier.health = 90;
        int grenades = soldier.grenades;
        for (int kind = 0; kind < 3; kind++) {
            kinds[kind].setRefPixelPosition(soldier.getRefPixelX(), soldier.getRefPixelY());
        }
        phone.press(Phone.RIGHT_SOFT);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(100, soldier.health);
        assertEquals(grenades + 1, soldier.grenades);
        assertEquals(20, soldier.damage);
        assertEquals(1, phone.get("effectState"));

        // Frame 3 then sets damage back to 10, freezes him and sets effectState to 2. The spare,
        // never touched, stays visible until it expires, and no drops remain after a further 9.5
        // s.
        kinds[3].setRefPixelPosition(soldier.getRefPixelX(), soldier.getRefPixelY());
        phone.pause(300);
        assertEquals(10, soldier.damage);
        assertTrue(soldier.isFreezing());
        assertEquals(2, phone.get("effectState"));
        assertTrue(spare.isVisible());
        phone.pause(9500);
        assertFalse(spare.isVisible());
        assertTrue(drops.isEmpty());
    }

    @Test
    public void clearingTheLastLevelReturnsToTheMainMenu() {
        // Level 6 uses map variant 1. Clearing it gives outcome 2, a ranking whose drawn text must
        // include the escaped string below, and then the menu, while the unlocked level stays at
        // 6.
        Phone phone = Phone.inLevel(6, false);
        assertEquals(1, ((GameMap) phone.get("map")).getVariant());
        phone.killEggs();
        phone.waitFor(22);
        assertEquals(2, phone.get("outcome"));
        phone.waitFor(9);
        assertTrue(phone.text().contains("\u7b2c6\u5173\u65f6\u95f4\u6392\u884c"));
        phone.waitFor(2);
        assertEquals(6, new TimeRankStore("unlockedLevel", "time").loadUnlockedLevel());
    }
}
