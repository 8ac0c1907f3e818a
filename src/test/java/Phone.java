import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: the MIDlet started as MicroEmulator starts it, headless, on the
// 240x320 phone; keys go in through the emulator's display, and the game's
// state, fields and drawn text come out.
final class Phone {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    final EggsAndSoldierMIDlet midlet;
    final GameView view;

    Phone() {
        // Each test starts a new MIDlet in the same JVM, so the loop of the one before must be
        // stopped first, or two games would run at once.
        close();
        // The system class loader loads the MIDlet from the test's class path, so the casts to
        // EggsAndSoldierMIDlet and GameView below hold.
        Headless.main(new String[] {"--usesystemclassloader", "--device",
            "org/microemu/device/large/device.xml", "EggsAndSoldierMIDlet"});
        midlet = (EggsAndSoldierMIDlet) MIDletBridge.getCurrentMIDlet();
        view = (GameView) get(midlet, "view");
    }

    // the game loop never ends by itself, and one busy loop is enough
    @SuppressWarnings("deprecation")
    static void close() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("GameView") && frame.getMethodName().equals("run")) {
                    thread.stop();
                    try {
                        // Joined so the stopped loop has ended before the caller goes on.
                        thread.join();
                    } catch (InterruptedException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    // from the title and the help picture to the main menu, music on or off
    static Phone atMenu(boolean music) {
        Phone phone = new Phone();
        phone.waitFor(1);
        phone.pause(200);
        // Here the left soft key turns the music on and the right one leaves it off.
        phone.press(music ? LEFT_SOFT : RIGHT_SOFT);
        phone.waitFor(2);
        return phone;
    }

    // from the main menu into a level, unlocked, through its title card and "press fire"
    static Phone inLevel(int level, boolean music) {
        Phone phone = atMenu(music);
        // Saved before fire opens level select, which offers only unlocked levels.
        new TimeRankStore("unlockedLevel", "time").saveUnlockedLevel(level);
        phone.press(FIRE);
        phone.waitFor(3);
        phone.press(LEFT_SOFT);
        phone.pause(500);
        phone.press(FIRE);
        // A level's title card is state 8 + 2 * level, and its play state is one more: level 1
        // gives 10 then 11, level 3 gives 14 then 15.
        phone.waitFor(9 + 2 * level);
        return phone;
    }

    // every egg of the level dead, once it has hatched
    void killEggs() {
        Vector eggs = (Vector) get("eggs");
        // Walks from the end, so eggs the game removes once dead shift none of those still to do.
        for (int i = eggs.size() - 1; i >= 0; i--) {
            Egg egg = (Egg) eggs.elementAt(i);
            until("hatched egg", () -> egg.getType() >= 2);
            egg.health = 0;
        }
    }

    void press(int keyCode) {
        hold(keyCode, 40);
    }

    // then a tick with no key, which the game waits for before it takes the next one
    void hold(int keyCode, int millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        pause(millis);
        display.keyReleased(keyCode);
        pause(250);
    }

    int state() {
        return ((Integer) get(view, "state")).intValue();
    }

    void waitFor(final int state) {
        until("state " + state, () -> state() == state);
    }

    void until(String what, BooleanSupplier condition) {
        // A wait fails after fifteen seconds, and the message carries the state reached.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in time; state " + state());
            }
            pause(20);
        }
    }

    // the text the game draws over a few ticks
    List<String> text() {
        // The game thread adds to the list while the test thread may read it, hence a
        // copy-on-write list.
        final List<String> texts = new CopyOnWriteArrayList<String>();
        Graphics recorder = new Graphics() {
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }

            public void setColor(int red, int green, int blue) {
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }
        };
        Object screen = get(view, "graphics");
        set("graphics", recorder);
        pause(300);
        set("graphics", screen);
        return texts;
    }

    Object get(String name) {
        return get(view, name);
    }

    void set(String name, Object value) {
        try {
            field(view, name).set(view, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object owner, String name) {
        // getDeclaredField sees only a class's own fields, so each superclass is searched in turn.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
