/*
 * Runs the real MIDlet through the Phone helper to test each feature the player can reach. Each
 * test builds a fresh Phone, drives the game with key presses, waits on the view's state number,
 * and then checks fields read by reflection or the strings it draws. Phone's constructor stops any
 * GameView loop an earlier test left running, and the class-level hook stops the last one. Most
 * tests end by waiting for state 2, the main menu. The state numbers asserted here, such as 3 to 8
 * for the menu's six screens, are the values of GameView's state field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

// One test for each thing the game offers its player, each through the MIDlet as MicroEmulator runs it.
public class PlayerTest {

    /**
     * These escaped strings are compared with the drawn text. LEVEL_1 and LEVEL_2 are the labels
     * expected for the first two levels, and SECONDS is the suffix the expected ranking lines put
     * after each number.
     */
    private static final String LEVEL_1 = "\u7b2c1\u5173";
    private static final String LEVEL_2 = "\u7b2c2\u5173";
    private static final String SECONDS = "\u79d2";

    /**
     * The GameView loop never ends by itself, so the thread of the last test's Phone is stopped
     * here.
     */
    @AfterClass
    public static void stopGame() {
        Phone.close();
    }

    // the game's player, once it is in that state
    private static Player music(final Phone phone, final int state) {
        // Polls for up to 15 seconds through Phone.until. The null test comes first because the
        // music field can be null (it is while music is off, as the sound test asserts), and
        // getState would otherwise throw.
        phone.until("music in state " + state, () -> phone.get("music") != null
                && ((Player) phone.get("music")).getState() == state);
        return (Player) phone.get("music");
    }

    @Test
    public void startShowsTitleThenHelpThenMenuWithMusic() {
        // Built directly instead of through Phone.atMenu, so that state 0, the title, can be
        // checked before it moves on to the help picture.
        Phone phone = new Phone();
        assertEquals(0, phone.state());
        phone.waitFor(1);
        phone.pause(200);
        // On the help picture LEFT_SOFT answers music on, as Phone.atMenu(true) does.
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(2);
        assertEquals(Boolean.TRUE, phone.get("musicOn"));
        music(phone, Player.STARTED);
    }

    @Test
    public void mainMenuWrapsAndOpensEachScreen() {
        // UP on index 0 wraps to the last index, 5, and DOWN on 5 wraps back to 0.
        Phone phone = Phone.atMenu(false);
        phone.press(Phone.UP);
        assertEquals(5, phone.get("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("menuIndex"));
        // Menu item i opens state screens[i]. The item is reached by pressing DOWN item times from
        // index 0, so the test relies on each screen's exit leaving the menu at index 0.
        int[] screens = {3, 4, 5, 6, 7, 8};
        for (int item = 0; item < screens.length; item++) {
            for (int i = 0; i < item; i++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.FIRE);
            assertEquals(screens[item], phone.state());
            // Item 2 (state 5) is left with UP then FIRE instead of RIGHT_SOFT.
            if (item == 2) {
                phone.press(Phone.UP);
                phone.press(Phone.FIRE);
            } else {
                phone.press(Phone.RIGHT_SOFT);
            }
            phone.waitFor(2);
        }
    }

    @Test
    public void levelSelectOffersOnlyUnlockedLevels() {
        Phone phone = Phone.atMenu(false);
        phone.press(Phone.FIRE);
        phone.waitFor(3);
        // With only level 1 unlocked, the level 1 label must be drawn and the level 2 label must
        // not. DOWN wraps over the single entry to index 0.
        List<String> text = phone.text();
        assertTrue(text.contains(LEVEL_1));
        assertFalse(text.contains(LEVEL_2));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("menuIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);

        // With level 3 unlocked, the next visit opens with the cursor on the highest unlocked
        // level, index 2, and DOWN wraps from 2 to 0 across three entries.
        new TimeRankStore("unlockedLevel", "time").saveUnlockedLevel(3);
        phone.press(Phone.FIRE);
        phone.waitFor(3);
        assertEquals(2, phone.get("menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.get("menuIndex"));
        // UP wraps from 0 to 2, so LEFT_SOFT starts level 3. State 14 is the one before inLevel's
        // FIRE press, one below the 9 + 2 * 3 = 15 it waits for.
        phone.press(Phone.UP);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor(14);
    }

    @Test
    public void levelIsPlayed() {
        Phone phone = Phone.inLevel(1, false);
        Soldier soldier = (Soldier) phone.get("soldier");
        int x = soldier.getRefPixelX();
        int viewX = ((Integer) phone.get("viewX")).intValue();
        // Holding RIGHT for 500 ms must move both the soldier and the horizontal view offset.
        phone.hold(Phone.RIGHT, 500);
        assertTrue(soldier.getRefPixelX() > x);
        assertTrue(((Integer) phone.get("viewX")).intValue() > viewX);

        // The view's blocks array serves as the bullet pool here. FIRE must make at least one
        // block visible, and 3.5 s after key '5' every block must be hidden again.
        Block[] bullets = (Block[]) phone.get("blocks");
        phone.press(Phone.FIRE);
        boolean flying = false;
        for (int i = 0; i < bullets.length; i++) {
            flying |= bullets[i].isVisible();
        }
        assertTrue(flying);
        phone.press('5');
        phone.pause(3500);
        for (int i = 0; i < bullets.length; i++) {
            assertFalse(bullets[i].isVisible());
        }

        // a grenade thrown ahead, then walked into
        phone.press('0');
        // After key '0' the soldier counts one grenade and one hazard. Walking into it for 1.2 s
        // must hurt him, and by then the level clock must have passed a second.
        assertEquals(1, soldier.grenades);
        assertEquals(1, soldier.getHazards().size());
        phone.hold(Phone.RIGHT, 1200);
        assertTrue(soldier.health < 100);
        assertTrue(((Integer) phone.get("elapsedMillis")).intValue() >= 1000);
    }

    @Test
    public void leftSoftKeyPausesAndRightSoftKeyLeaves() {
        Phone phone = Phone.inLevel(1, false);
        // LEFT_SOFT toggles pause, and elapsedMillis must not change over 300 ms of pause. The
        // last LEFT_SOFT then RIGHT_SOFT leaves a paused level for the menu.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, phone.get("paused"));
        Object time = phone.get("elapsedMillis");
        phone.pause(300);
        assertEquals(time, phone.get("elapsedMillis"));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.FALSE, phone.get("paused"));
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);
    }

    @Test
    public void clearingLevelUnlocksTheNextAndRanksTheTime() throws Exception {
        Phone phone = Phone.inLevel(1, false);
        TimeRankStore store = new TimeRankStore("unlockedLevel", "time");
        // Ten times from 100 to 109 are stored for level 1 first. A clear that takes only seconds
        // must then rank first at the second drawn string, push out 109, and keep exactly ten
        // records in the "time" store.
        for (int i = 0; i < 10; i++) {
            store.addRankEntry(100 + i, "1");
        }
        // killEggs zeroes each egg once hatched. State 22 is the level's end, and 9 is the ranking
        // shown after it.
        phone.killEggs();
        phone.waitFor(22);
        phone.waitFor(9);
        assertEquals(2, store.loadUnlockedLevel());
        List<String> text = phone.text();
        assertTrue(text.get(1).startsWith("1)- ") && !text.contains("1)- 100" + SECONDS));
        assertFalse(text.contains("11)- 109" + SECONDS));
        RecordStore times = RecordStore.openRecordStore("time", false);
        assertEquals(10, times.getNumRecords());
        times.closeRecordStore();
        // Without a key, the ranking gives way to level select with the cursor on the newly
        // unlocked level 2, index 1.
        phone.waitFor(3);
        assertEquals(1, phone.get("menuIndex"));
    }

    @Test
    public void deathShowsLosePictureThenMenu() {
        // With health at zero the level ends in state 22 with outcome 1 (RulesTest expects 2 after
        // a clear), and then returns to the menu by itself.
        Phone phone = Phone.inLevel(1, false);
        ((Soldier) phone.get("soldier")).health = 0;
        phone.waitFor(22);
        assertEquals(1, phone.get("outcome"));
        phone.waitFor(2);
    }

    @Test
    public void rankingShowsEachLevelsBestTime() {
        Phone phone = Phone.atMenu(false);
        TimeRankStore store = new TimeRankStore("unlockedLevel", "time");
        // Menu item 1 (state 4) must show only the lowest stored time of each level: 20 and not 30
        // for level 1.
        store.addRankEntry(30, "1");
        store.addRankEntry(20, "1");
        store.addRankEntry(45, "2");
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(4);
        List<String> text = phone.text();
        assertTrue(text.contains(LEVEL_1 + ": 20" + SECONDS));
        assertTrue(text.contains(LEVEL_2 + ": 45" + SECONDS));
        assertFalse(text.contains(LEVEL_1 + ": 30" + SECONDS));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);
    }

    @Test
    public void soundMenuAndLevelMusicFollowTheGame() {
        Phone phone = Phone.atMenu(false);
        // Music was answered off, so no player exists yet. On the sound screen (state 5), FIRE
        // starts menu music, which must still be STARTED 1.5 s later. UP then FIRE turns it off
        // and clears the field, and two UPs then FIRE start it again.
        assertNull(phone.get("music"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitFor(5);
        phone.press(Phone.FIRE);
        Player menuMusic = music(phone, Player.STARTED);
        phone.pause(1500);
        assertEquals(Player.STARTED, menuMusic.getState());
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertNull(phone.get("music"));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        music(phone, Player.STARTED);
        phone.press(Phone.FIRE);
        phone.waitFor(2);

        // LEFT_SOFT on level select realizes a level player distinct from the menu's. It starts
        // only when play begins in state 11, which is 9 + 2 * 1.
        phone.press(Phone.FIRE);
        phone.waitFor(3);
        phone.press(Phone.LEFT_SOFT);
        Player levelMusic = music(phone, Player.REALIZED);
        assertNotSame(menuMusic, levelMusic);
        phone.press(Phone.FIRE);
        phone.waitFor(11);
        music(phone, Player.STARTED);
        // Pausing moves the level player to PREFETCHED and unpausing starts it again. Leaving from
        // pause closes it, and the menu then gets a started player that is a different object.
        phone.press(Phone.LEFT_SOFT);
        music(phone, Player.PREFETCHED);
        phone.press(Phone.LEFT_SOFT);
        music(phone, Player.STARTED);
        phone.press(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);
        assertEquals(Player.CLOSED, levelMusic.getState());
        assertNotSame(levelMusic, music(phone, Player.STARTED));
    }

    @Test
    public void helpScrollsWithUpAndDown() {
        // Help is item 3 (state 6). Holding DOWN must bring scrollY below 0, and holding UP must
        // raise it again.
        Phone phone = Phone.atMenu(false);
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitFor(6);
        phone.hold(Phone.DOWN, 500);
        int scrolled = ((Integer) phone.get("scrollY")).intValue();
        assertTrue(scrolled < 0);
        phone.hold(Phone.UP, 300);
        assertTrue(((Integer) phone.get("scrollY")).intValue() > scrolled);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);
    }

    @Test
    public void aboutScrollsByItself() {
        // About is item 4 (state 7), and its scrollY must fall within 300 ms with no key pressed.
        Phone phone = Phone.atMenu(false);
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitFor(7);
        Object scroll = phone.get("scrollY");
        phone.pause(300);
        assertTrue(((Integer) phone.get("scrollY")).intValue() < ((Integer) scroll).intValue());
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);
    }

    @Test
    public void exitAsksThenEndsTheMidlet() {
        // Exit is reached by UP's wrap to the last item. Its screen (state 8) returns to the menu
        // on RIGHT_SOFT. On LEFT_SOFT the MIDlet's destroyed flag is set and the bridge's current
        // MIDlet is no longer that MIDlet.
        Phone phone = Phone.atMenu(false);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor(8);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor(2);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitFor(8);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.get(phone.midlet, "destroyed"));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hiddenGamePausesAndRightSoftKeyReturns() throws Exception {
        Phone phone = Phone.inLevel(1, false);
        // pauseApp puts a running level into state 23 with paused set. After startApp, RIGHT_SOFT
        // gives state 11, the play state of level 1, and LEFT_SOFT then clears paused.
        MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
        assertEquals(23, phone.state());
        assertEquals(Boolean.TRUE, phone.get("paused"));
        MIDletBridge.getMIDletAccess(phone.midlet).startApp();
        phone.pause(300);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, phone.state());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.FALSE, phone.get("paused"));
    }
}
