/*
 * Draws the menu screens and the pause overlay, all on a plain black screen with centered text.
 * The caller passes the selected index and the screen size on every call, so Menu keeps only the
 * unlocked level count, cached from the progress store.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Menu {

    private static final String[] MAIN_ITEMS = {
        "\u5f00\u59cb\u6e38\u620f", "\u82f1\u96c4\u699c", "\u58f0\u97f3\u8bbe\u7f6e",
        "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"
    };
    private static final String[] LEVEL_ITEMS = {
        "\u7b2c1\u5173", "\u7b2c2\u5173", "\u7b2c3\u5173",
        "\u7b2c4\u5173", "\u7b2c5\u5173", "\u7b2c6\u5173"
    };
    private static final String[] SOUND_ITEMS = {"\u5f00", "\u5173", "\u8fd4\u56de"};
    private static final String BACK = "\u8fd4\u56de";

    /**
     * The store is opened with the named records "unlockedLevel" and "time".
     */
    private TimeRankStore progress = new TimeRankStore("unlockedLevel", "time");
    // the unlocked levels, read again after each level
    private int unlocked;

    public final void reset() {
        // Zero forces the next drawLevelSelect to read the store again.
        unlocked = 0;
    }

    public final void drawMainMenu(Graphics g, int width, int height, int index) {
        drawScreen(g, width, height, "\u50bb\u86cb\u5927\u5175");
        drawItems(g, width, height, MAIN_ITEMS, MAIN_ITEMS.length, index);
    }

    // only the unlocked levels: the left soft key starts one
    public final void drawLevelSelect(Graphics g, int width, int height, int index) {
        if (unlocked == 0) {
            // Loaded only while the cache is zero; a stored count of zero is read again on every
            // draw.
            unlocked = progress.loadUnlockedLevel();
        }
        drawScreen(g, width, height, "\u9009\u62e9\u5173\u5361");
        // Shows only the first unlocked entries of LEVEL_ITEMS.
        drawItems(g, width, height, LEVEL_ITEMS, unlocked, index);
        drawSoftKeys(g, width, height, "\u5f00\u59cb", BACK);
    }

    public final void drawSoundMenu(Graphics g, int width, int height, int index) {
        drawScreen(g, width, height, "\u58f0\u97f3\u8bbe\u7f6e");
        drawItems(g, width, height, SOUND_ITEMS, SOUND_ITEMS.length, index);
    }

    // the soft key of a screen that only goes back
    public final void drawFooter(Graphics g, int width, int height) {
        drawSoftKeys(g, width, height, null, BACK);
    }

    // the exit screen
    public final void drawExitScreen(Graphics g, int width, int height) {
        drawScreen(g, width, height, "\u9000\u51fa");
        g.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417\uff1f", width / 2, height / 2,
                Graphics.BASELINE | Graphics.HCENTER);
        drawSoftKeys(g, width, height, "\u786e\u5b9a", BACK);
    }

    // over the paused game
    public final void drawPause(Graphics g, int width, int height) {
        // The box is three default-font lines high, centered on the screen.
        int boxHeight = Font.getDefaultFont().getHeight() * 3;
        g.setColor(0x000000);
        g.fillRect(width / 4, height / 2 - boxHeight / 2, width / 2, boxHeight);
        g.setColor(0xffff00);
        g.drawString("\u6682\u505c", width / 2, height / 2, Graphics.BASELINE | Graphics.HCENTER);
        g.setColor(0x000000);
        // A black strip at the bottom, one line plus 4 pixels high, keeps the soft key labels
        // readable over the game.
        g.fillRect(0, height - boxHeight / 3 - 4, width, boxHeight / 3 + 4);
        drawSoftKeys(g, width, height, "\u7ee7\u7eed", "\u4e3b\u83dc\u5355");
    }

    private static void drawScreen(Graphics g, int width, int height, String title) {
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xff0000);
        g.drawString(title, width / 2, 10, Graphics.TOP | Graphics.HCENTER);
        // Leaves white as the current colour for text the caller draws next, as drawExitScreen
        // does.
        g.setColor(0xffffff);
    }

    private static void drawItems(Graphics g, int width, int height, String[] items, int count, int index) {
        int lineHeight = Font.getDefaultFont().getHeight() + 8;
        // Centres the block of count lines vertically. With a 12-pixel font, lines are 20 pixels;
        // 6 items on a 320-pixel screen start at 160 - 60 = 100.
        int top = height / 2 - lineHeight * count / 2;
        for (int i = 0; i < count; i++) {
            int y = top + lineHeight * i;
            if (i == index) {
                g.setColor(0xffff00);
                // The selected line gets a yellow bar across the middle half, with its text in
                // black.
                g.fillRect(width / 4, y, width / 2, lineHeight);
                g.setColor(0x000000);
            } else {
                g.setColor(0xffffff);
            }
            g.drawString(items[i], width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static void drawSoftKeys(Graphics g, int width, int height, String left, String right) {
        g.setColor(0xffffff);
        // A null left label draws only the right key.
        if (left != null) {
            g.drawString(left, 4, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawString(right, width - 4, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
