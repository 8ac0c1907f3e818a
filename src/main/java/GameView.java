/*
 * Runs a whole phone game on one full-screen canvas. A game thread started by start() loops
 * forever and, about every 90 ms, reads the key state, advances the screen named by the integer
 * state, draws it and flushes. States 0 to 9 cover the title, help image, menus, ranking, help and
 * about text, exit prompt and per-level ranking; each even state from 10 to 20 introduces a level,
 * and the odd state after it plays that level; 22 shows a result, 23 covers a hidden app and 24
 * leaves a paused level. Key callbacks on the event thread change the same fields, chiefly state,
 * paused and the held key, and the game thread reacts on its next tick. A level is built by
 * startLevel into a fresh LayerManager, stepped by updateGame, drawn by renderGame and torn down
 * by clearLevel.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;

public final class GameView extends GameCanvas implements Runnable {

    private EggsAndSoldierMIDlet midlet;
    /**
     * Written from both the game thread and the key callbacks. A change made by a key event takes
     * effect on the game thread's next tick, which handles input, then updates, then drawing, in
     * that order.
     */
    private int state;
    private GameMap map;
    private Resources resources;
    private LayerManager layers;
    private Graphics graphics;
    /**
     * Last positive key code seen by keyPressed. -100 is the reset value, and it matches none of
     * the diagonal keys that run checks.
     */
    private int keyCode;
    /**
     * True from a key press until the next release of any key. run applies the diagonal keys '1',
     * '3', '7' and '9' only while it is set.
     */
    private boolean keyHeld;
    private Soldier soldier;
    /**
     * Animation id the soldier had when its frame sequence was last loaded. setSoldierAnimation
     * compares against it so a sequence is reloaded only when the id changes.
     */
    private int lastSoldierAnimation;
    private int mapWidth, mapHeight;
    private TiledLayer mapLayer;
    /**
     * Edge flag: run sets it true only after a tick with no key bits held. Menu moves, FIRE on a
     * banner and shooting therefore act once per press instead of on every tick a key is down.
     */
    private boolean keyReady;
    private Vector eggs;
    /**
     * Indexed [column][row] like the map layer; true where the tile cell is empty.
     */
    private boolean[][] passable;
    private Block[] blocks;
    /**
     * Twelve sprites, with explosion e paired with block e. Boost and freeze pickups swap their
     * image so the same sprites show those effects.
     */
    private Explosion[] explosions;
    private Image hatchedEggImage;
    private int viewX, viewY;
    /**
     * Level clock, advanced by 90 on each unpaused play tick, so it counts ticks rather than wall
     * time.
     */
    private int elapsedMillis = 0;
    /**
     * Holds the five timer cells by position; timerSprites lists the same sprites for painting in
     * order.
     */
    private Sprite[] timerDigits;
    private Vector timerSprites;
    /**
     * 0 means explosion art, 1 boost art and 2 freeze art on the explosion sprites. It keeps a
     * pickup from reapplying the effect already shown.
     */
    private int effectState = 0;
    private PickupManager pickups;
    private Image boostImage, freezeImage;
    private Vector hazards;
    private Image titleImage;
    private boolean titleDrawn;
    private boolean initialized;
    /**
     * Tick counter shared by the title, ranking and result screens. The ranking screen relies on
     * state 22 leaving it at 0.
     */
    private int frameCounter;
    private int screenWidth;
    private int screenHeight;
    private Image helpImage;
    private boolean helpDrawn;
    private Menu menu;
    /**
     * Cursor for the main, level-select and sound menus; each screen sets it on entry.
     */
    private int menuIndex;
    private TimeRankStore progress;
    private Sprite levelCard;
    private Image bannerImage;
    private boolean levelCardShown;
    private boolean levelStarted;
    private boolean bannerShown;
    private boolean paused;
    private int currentLevel;
    /**
     * -1 while no result is set; 0 means a level below 6 was cleared, 1 the soldier's death, 2 the
     * last egg cleared on level 6. State 22 reads it.
     */
    private int outcome;
    private Image outcomeImage;
    /**
     * Live eggs in the level: set from the eggs loaded and lowered once per egg killed. Zero ends
     * the level.
     */
    private int remainingEggs;
    /**
     * Vertical text offset shared by the help and about screens.
     */
    private int scrollY;
    private SoundManager sound;
    private boolean musicOn = false;
    private Player music;
    /**
     * State to return to from the hidden screen 23.
     */
    private int savedState;

    public GameView(EggsAndSoldierMIDlet midlet) {
        // Passing false to GameCanvas keeps keyPressed and keyReleased calls coming, which this
        // class needs for the soft keys and number keys. Most game objects are built later, on the
        // game thread in state 0, so only the title image and the screen size are ready here.
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        state = 0;
        resources = Resources.getInstance();
        graphics = getGraphics();
        titleImage = resources.getTitleImage();
        titleDrawn = false;
        initialized = false;
        frameCounter = 0;
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
    }

    private void playMusic(String name) {
        // Builds "/sounds/<name>.mid", so level 3 gives "/sounds/3.mid". A player is loaded only
        // when none exists, so a new track replaces the current one only after stopMusic has
        // cleared it. Nothing is started here; callers call SoundManager.play.
        StringBuffer path = new StringBuffer();
        path.append("/sounds/");
        path.append(name);
        path.append(".mid");
        if (music == null) {
            music = sound.loadPlayer(path.toString(), -1);
        }
    }

    private void stopMusic() {
        // Closes the player and clears the field so the next playMusic loads a fresh one.
        if (music != null) {
            music.close();
        }
        music = null;
    }

    private void clearLevel() {
        // Returns the game to a between-levels baseline: drops the layer manager, empties eggs and
        // hazards, resets pickups and intro flags, and leaves paused true and outcome -1. With
        // music on it restarts the menu track; because playMusic keeps an existing player, a
        // player already loaded, as on the pause exit path, is reused.
        if (musicOn) {
            playMusic("menu");
            SoundManager.play(music);
        }
        layers = null;
        eggs.removeAllElements();
        hazards.removeAllElements();
        pickups.reset();
        levelCardShown = false;
        levelStarted = false;
        bannerShown = false;
        paused = true;
        outcome = -1;
        keyCode = -100;
        keyHeld = false;
        keyReady = true;
        // The loop bound comes from explosions, so blocks needs at least as many entries. Hiding
        // the sprites and parking them at -1000, -1000 keeps leftover shots and blasts from
        // showing or colliding in the next level.
        for (int i = 0; i < explosions.length; i++) {
            blocks[i].setVisible(false);
            blocks[i].setPosition(-1000, -1000);
            explosions[i].setVisible(false);
            explosions[i].setPosition(-1000, -1000);
        }
    }

    private void goToMenu() {
        // Clears the level and shows the main menu with the first entry selected.
        clearLevel();
        menuIndex = 0;
        state = 2;
    }

    private void goToLevelSelect() {
        // Clears the level and opens level select on the highest unlocked level: with 3 levels
        // unlocked, menuIndex becomes 2.
        clearLevel();
        menuIndex = progress.loadUnlockedLevel() - 1;
        state = 3;
    }

    public final void start() {
        // Each call starts another thread running run, so it is meant to be called once.
        Thread gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        // The loop polls the clock without sleeping and works only when more than 90 ms have
        // passed. Each tick keeps a fixed order: input for the current state, the key edge flag,
        // state updates, drawing, flush. A state change made by input or by an update is therefore
        // drawn in the same tick.
        long lastFrame = System.currentTimeMillis();
        long dt = 0L;
        long now;
        while (true) {
            now = System.currentTimeMillis();
            // one game tick roughly every 90 ms
            if (now - lastFrame > 90L) {
                lastFrame = now;
                // GameCanvas latches pressed keys until getKeyStates is called, so a quick tap
                // between two ticks is still seen once.
                int keys = getKeyStates(); 
                switch (state) {
                    // Main menu: six entries that wrap at both ends. FIRE opens the chosen screen:
                    // 0 level select, 1 ranking, 2 sound, 3 help text, 4 about text, 5 exit
                    // prompt.
                    case 2: {
                        if (keyReady) {
                            if ((keys & UP_PRESSED) != 0) {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 5;
                                }
                            }
                            if ((keys & DOWN_PRESSED) != 0) {
                                menuIndex++;
                                if (menuIndex > 5) {
                                    menuIndex = 0;
                                }
                            }
                            if ((keys & FIRE_PRESSED) != 0) {
                                switch (menuIndex) {
                                    case 0:
                                        // Opens level select on the highest unlocked level, as
                                        // goToLevelSelect does, but without clearing a level.
                                        menuIndex = progress.loadUnlockedLevel() - 1;
                                        state = 3;
                                        break;
                                    case 1:
                                        state = 4;
                                        break;
                                    case 2:
                                        menuIndex = 0;
                                        state = 5;
                                        break;
                                    case 3:
                                        // Help starts at the top and scrolls by hand; about starts
                                        // just below the screen and scrolls by itself.
                                        scrollY = 0;
                                        state = 6;
                                        break;
                                    case 4:
                                        scrollY = screenHeight;
                                        state = 7;
                                        break;
                                    case 5:
                                        state = 8;
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Level select only moves the cursor here; the left soft key in keyPressed
                        // starts the chosen level. The unlocked count is read from the store every
                        // tick, and the cursor wraps within 0 to unlocked-1.
                        int unlocked = progress.loadUnlockedLevel();
                        if (keyReady) {
                            if ((keys & UP_PRESSED) != 0) {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = unlocked - 1;
                                }
                            }
                            if ((keys & DOWN_PRESSED) != 0) {
                                menuIndex++;
                                if (menuIndex > unlocked - 1) {
                                    menuIndex = 0;
                                }
                            }
                        }
                        break;
                    }
                    case 5: {
                        // Sound menu with three entries. Turning music on creates the sound
                        // manager on first use and starts the menu track; turning it off closes
                        // the player. Both then put the cursor on the third entry, which returns
                        // to the main menu.
                        if (keyReady) {
                            if ((keys & UP_PRESSED) != 0) {
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 2;
                                }
                            }
                            if ((keys & DOWN_PRESSED) != 0) {
                                menuIndex++;
                                if (menuIndex > 2) {
                                    menuIndex = 0;
                                }
                            }
                            if ((keys & FIRE_PRESSED) != 0) {
                                switch (menuIndex) {
                                    case 0:
                                        if (!musicOn) {
                                            sound = SoundManager.getInstance();
                                            playMusic("menu");
                                            SoundManager.play(music);
                                            musicOn = true;
                                        }
                                        menuIndex = 2;
                                        break;
                                    case 1:
                                        if (musicOn) {
                                            stopMusic();
                                            musicOn = false;
                                        }
                                        menuIndex = 2;
                                        break;
                                    case 2:
                                        menuIndex = 0;
                                        state = 2;
                                        break;
                                }
                            }
                        }
                        break;
                    }
                    case 6: {
                        // scrollY moves in steps of 4 between 0 and -100, so the text can be
                        // pulled up by at most 100 pixels.
                        if ((keys & UP_PRESSED) != 0 && scrollY < 0) {
                            scrollY += 4;
                        }
                        if ((keys & DOWN_PRESSED) != 0 && scrollY > -100) {
                            scrollY -= 4;
                        }
                        break;
                    }
                    case 10:
                    case 12:
                    case 14:
                    case 16:
                    case 18:
                    case 20: {
                        // FIRE is taken only after the banner has been drawn, which in turn needs
                        // startLevel to have run. The state then steps to the odd play state,
                        // unpaused, and the level's track starts.
                        if (keyReady) {
                            if ((keys & FIRE_PRESSED) != 0 && bannerShown) {
                                paused = false;
                                state++;
                                keyReady = false;
                                if (musicOn) {
                                    SoundManager.play(music);
                                }
                            }
                        }
                        break;
                    }
                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21: {
                        // Play input counts only while unpaused and while the soldier state is 0.
                        // FIRE shoots once per press, and the raw key bits go to the soldier for
                        // movement. The switch compares whole values, so the animation changes
                        // only when exactly one direction bit is set: UP held together with FIRE
                        // matches no case.
                        if (!paused && soldier.getState() == 0) {
                            if (keyReady) {
                                if ((keys & FIRE_PRESSED) != 0) {
                                    soldier.fire();
                                    keyReady = false;
                                }
                            }
                            soldier.pressKey(keys);
                            switch (keys) {
                                case UP_PRESSED:
                                    setSoldierAnimation(Resources.UP_FRAMES, Sprite.TRANS_NONE);
                                    break;

                                case DOWN_PRESSED:
                                    setSoldierAnimation(Resources.DOWN_FRAMES, Sprite.TRANS_NONE);
                                    break;

                                case LEFT_PRESSED:
                                    setSoldierAnimation(Resources.SIDE_FRAMES, Sprite.TRANS_MIRROR);
                                    break;

                                case RIGHT_PRESSED:
                                    setSoldierAnimation(Resources.SIDE_FRAMES, Sprite.TRANS_NONE);
                                    break;

                            }
                            // number keys 1, 3, 7 and 9 move diagonally
                            if (keyHeld) {
                                // keyCode is the raw code saved by keyPressed; any other held key
                                // matches no case below and keeps the current animation.
                                soldier.walkDiagonally(keyCode);
                                switch (keyCode) {
                                    case '7':
                                        setSoldierAnimation(Resources.DIAG_DOWN_FRAMES, Sprite.TRANS_MIRROR);
                                        break;

                                    case '9':
                                        setSoldierAnimation(Resources.DIAG_DOWN_FRAMES, Sprite.TRANS_NONE);
                                        break;

                                    case '1':
                                        setSoldierAnimation(Resources.DIAG_UP_FRAMES, Sprite.TRANS_MIRROR);
                                        break;

                                    case '3':
                                        setSoldierAnimation(Resources.DIAG_UP_FRAMES, Sprite.TRANS_NONE);
                                        break;

                                }
                            }
                        }
                        break;
                    }
                }
                // Any key bit held on this tick blocks edge-triggered input on the next tick, and
                // one tick with no keys rearms it. Holding DOWN in the main menu therefore moves
                // the cursor once, not every 90 ms.
                if (keys > 0) {
                    keyReady = false;
                } else {
                    keyReady = true;
                }
                switch (state) {
                    case 0: 
                        // The draw pass of the first tick shows the title. On the second tick
                        // titleDrawn is true, and every game object is built once while the title
                        // is on screen. After 40 ticks the help image follows.
                        frameCounter++;
                        if (titleDrawn && !initialized) {
                            map = resources.createMap();
                            keyCode = -100;
                            keyHeld = false;
                            keyReady = true;
                            soldier = resources.createSoldier();
                            soldier.defineReferencePixel(20, 23);
                            soldier.setMap(map);
                            lastSoldierAnimation = soldier.getAnimation();
                            mapWidth = map.getWidth();
                            mapHeight = map.getHeight();
                            mapLayer = map.getLayer();
                            eggs = new Vector();
                            blocks = soldier.createBlocks();
                            // One explosion sprite per slot, built on the explosion sheet.
                            // startLevel reloads the sheet into these sprites before each level.
                            explosions = new Explosion[12];
                            for (int i = 0; i < explosions.length; i++) {
                                explosions[i] = new Explosion(resources.getExplosionSheet());
                                explosions[i].defineReferencePixel(8, 8);
                                explosions[i].setFrameSequence(Resources.EXPLOSION_FRAMES);
                            }
                            hatchedEggImage = resources.getHatchedEggImage();
                            timerDigits = new Sprite[5];
                            timerSprites = new Vector();
                            Image timerImage = resources.getTimerImage();
                            int digitSize = timerImage.getHeight();
                            // Five square timer cells of digitSize sit in a row at the top,
                            // starting 12 cell widths from the left: with 10-pixel digits, x is
                            // 120, 130, 140, 150 and 160. Cell 0 is set to frame 10 once and never
                            // changed; the other four are set on each draw from the seconds.
                            timerDigits[0] = new Sprite(timerImage, digitSize, digitSize);
                            timerDigits[0].setPosition(timerDigits[0].getHeight() * 12, 0);
                            timerDigits[0].setFrame(10);
                            timerDigits[1] = new Sprite(timerImage, digitSize, digitSize);
                            timerDigits[1].setPosition(timerDigits[0].getHeight() * 13, 0);
                            timerDigits[2] = new Sprite(timerImage, digitSize, digitSize);
                            timerDigits[2].setPosition(timerDigits[0].getHeight() * 14, 0);
                            timerDigits[3] = new Sprite(timerImage, digitSize, digitSize);
                            timerDigits[3].setPosition(timerDigits[0].getHeight() * 15, 0);
                            timerDigits[4] = new Sprite(timerImage, digitSize, digitSize);
                            timerDigits[4].setPosition(timerDigits[0].getHeight() * 16, 0);
                            timerSprites.addElement(timerDigits[0]);
                            timerSprites.addElement(timerDigits[1]);
                            timerSprites.addElement(timerDigits[2]);
                            timerSprites.addElement(timerDigits[3]);
                            timerSprites.addElement(timerDigits[4]);
                            pickups = new PickupManager();
                            boostImage = resources.getBoostImage();
                            freezeImage = resources.getFreezeImage();
                            hazards = soldier.getHazards();
                            helpImage = resources.getHelpImage();
                            helpDrawn = false;
                            menu = new Menu();
                            menuIndex = 0;
                            // Store of the highest unlocked level and the per-level times. The
                            // menus read it and state 22 writes it.
                            progress = new TimeRankStore("unlockedLevel", "time");
                            levelCardShown = false;
                            levelStarted = false;
                            bannerShown = false;
                            paused = false;
                            currentLevel = 1;
                            outcome = -1;
                            remainingEggs = 0;
                            scrollY = screenHeight;
                            initialized = true;
                            // The title reference is dropped once the title has been shown.
                            // loadLevelAssets loads assets that startLevel later frees with
                            // releaseLevelAssets.
                            titleImage = null;
                            resources.loadLevelAssets();
                        }
                        if (frameCounter == 40) {
                            state = 1;
                        }
                        break;

                    case 1:
                        // After the help image has been drawn once, its reference and the resource
                        // copy are released and garbage collection is requested. The screen keeps
                        // showing the image because nothing draws over the buffer until the state
                        // changes.
                        if (helpImage != null && helpDrawn) {
                            helpImage = null;
                            resources.releaseHelp();
                            System.gc();
                        }
                        break;

                    case 7:
                        // The about text scrolls 2 pixels per tick and wraps back to the bottom
                        // edge after passing -250: on a 320-pixel screen one pass takes (320 +
                        // 250) / 2 = 285 ticks.
                        scrollY -= 2;
                        if (scrollY < -250) {
                            scrollY = screenHeight;
                        }
                        break;

                    case 9: 
                        // Per-level ranking shown after a result. frameCounter is 0 on entry from
                        // state 22, so tick 1 loads the menu track with music on (loaded, not
                        // played), and tick 56 leaves: to the main menu after level 6, otherwise
                        // to level select.
                        frameCounter++;
                        if (frameCounter == 1) {
                            if (musicOn) {
                                playMusic("menu");
                            }
                        }
                        if (frameCounter == 56) {
                            if (currentLevel == 6) {
                                goToMenu();
                            } else {
                                goToLevelSelect();
                            }
                        }
                        break;

                    case 10:
                        // startLevel does nothing until the level card has been drawn, so the
                        // black card screen appears one tick before the level is built.
                        startLevel(1);
                        break;

                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21:
                        updateGame();
                        break;

                    case 12:
                        startLevel(2);
                        break;

                    case 14:
                        startLevel(3);
                        break;

                    case 16:
                        startLevel(4);
                        break;

                    case 18:
                        startLevel(5);
                        break;

                    case 20:
                        startLevel(6);
                        break;

                    case 22: {
                        // Result screen: the draw pass shows the image once, and after 30 ticks
                        // the image is released and the result is acted on. A win saves the next
                        // level as unlocked only when it is above the stored value, so replaying
                        // an old level never lowers progress. Wins and level-6 clears record the
                        // time in whole seconds, so 83450 ms is stored as 83.
                        frameCounter++;
                        if (frameCounter == 30) {
                            frameCounter = 0;
                            outcomeImage = null;
                            switch (outcome) {
                                case 0:
                                    resources.releaseWinImage();
                                    if (progress.loadUnlockedLevel() < currentLevel + 1) {
                                        progress.saveUnlockedLevel(currentLevel + 1);
                                    }
                                    progress.addRankEntry(elapsedMillis / 1000, String.valueOf(currentLevel));
                                    state = 9;
                                    break;
                                case 1:
                                    resources.releaseLoseImage();
                                    goToMenu();
                                    break;
                                case 2:
                                    resources.releaseTimeOutImage();
                                    progress.addRankEntry(elapsedMillis / 1000, String.valueOf(currentLevel));
                                    state = 9;
                                    break;
                            }
                        }
                        break;
                    }

                    // leaving a paused level: the game thread clears it, not the key event
                    case 24:
                        goToMenu();
                        break;
                }

                switch (state) {
                    case 0: 
                        // The title is drawn only once; later ticks flush the same buffer, so it
                        // stays on screen without a redraw.
                        if (!titleDrawn) {
                            graphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                            titleDrawn = true;
                        }
                        break;

                    case 1:
                        if (!helpDrawn) {
                            graphics.drawImage(helpImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                            helpDrawn = true;
                        }
                        break;

                    case 2:
                        menu.drawMainMenu(graphics, screenWidth, screenHeight, menuIndex);
                        break;

                    case 3:
                        menu.drawLevelSelect(graphics, screenWidth, screenHeight, menuIndex);
                        break;

                    case 4:
                        progress.drawRanking(graphics, screenWidth, screenHeight);
                        menu.drawFooter(graphics, screenWidth, screenHeight);
                        break;

                    case 5:
                        menu.drawSoundMenu(graphics, screenWidth, screenHeight, menuIndex);
                        break;

                    case 6: {
                        // scrolling help text
                        int lineHeight = Font.getDefaultFont().getHeight();
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 0, 0);
                        graphics.drawString("-\u5e2e\u52a9-", screenWidth / 2, scrollY + 6, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u6e38\u620f\u89c4\u5219\uff1a\u6740\u6b7b\u6240\u6709\u7684\u50bb",
                                screenWidth / 2, lineHeight * 2 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u86cb\u5219\u6e38\u620f\u80dc\u5229\uff0c\u5927\u5175\u6b7b\u4e86",
                                screenWidth / 2, lineHeight * 3 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5219\u6e38\u620f\u5931\u8d25\u3002\u6e38\u620f\u80dc\u5229\u540e",
                                screenWidth / 2, lineHeight * 4 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u81ea\u52a8\u89e3\u9501\u4e0b\u4e00\u5173\u3002\u6bcf\u5173\u6e38",
                                screenWidth / 2, lineHeight * 5 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u620f\u4f1a\u81ea\u52a8\u8fdb\u884c\u8ba1\u65f6\u5e76\u4e14\u6392",
                                screenWidth / 2, lineHeight * 6 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u884c\uff0c\u6700\u597d\u6210\u7ee9\u53ef\u8fdb\u5165\u82f1\u96c4",
                                screenWidth / 2, lineHeight * 7 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u699c\uff0c\u770b\u8c01\u7528\u7684\u65f6\u95f4\u6700\u5c11\uff01",
                                screenWidth / 2, lineHeight * 8 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u64cd\u4f5c\u8bf4\u660e\uff1a\u4e0a\u4e0b\u5de6\u53f3\u6216'2'",
                                screenWidth / 2, lineHeight * 11 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("'8''4''6'\u63a7\u5236\u5927\u5175\u6b63\u65b9\u5411\u79fb",
                                screenWidth / 2, lineHeight * 12 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u52a8\uff0c'1''3''7''9'\u63a7\u5236\u5927\u5175\u659c",
                                screenWidth / 2, lineHeight * 13 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u65b9\u5411\u79fb\u52a8\u3002\u5de6\u8f6f\u952e\u4e3a\u6682\u505c",
                                screenWidth / 2, lineHeight * 14 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u952e\u3002\u4e2d\u952e\u6216'5'\u4e3a\u67aa\u7684\u5f00\u5173",
                                screenWidth / 2, lineHeight * 15 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\uff0c\u5f00\u67aa\u8fc7\u7a0b\u4e2d\u5927\u5175\u79fb\u52a8\u901f",
                                screenWidth / 2, lineHeight * 16 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u5ea6\u51cf\u6162\u3002\u6309'0'\u952e\u6254\u70b8\u5f39\u3002",
                                screenWidth / 2, lineHeight * 17 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        menu.drawFooter(graphics, screenWidth, screenHeight);
                        break;
                    }
                    case 7: {
                        // scrolling about text
                        int lineHeight = Font.getDefaultFont().getHeight();
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 0, 0);
                        graphics.drawString("-\u5173\u4e8e-", screenWidth / 2, scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u300a\u50bb\u86cb\u5927\u5175\u300b",
                                screenWidth / 2, lineHeight * 2 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u7248\u6743\u6240\u6709 \u00a9 2011",
                                screenWidth / 2, lineHeight * 4 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u793a\u4f8b\u5927\u5b66",
                                screenWidth / 2, lineHeight * 6 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u793a\u4f8b\u73ed\u7ea7",
                                screenWidth / 2, lineHeight * 8 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("\u4f5c\u8005\uff1a\u5f20\u4e09",
                                screenWidth / 2, lineHeight * 10 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("QQ:123456789",
                                screenWidth / 2, lineHeight * 12 + scrollY, Graphics.TOP | Graphics.HCENTER);
                        menu.drawFooter(graphics, screenWidth, screenHeight);
                        break;
                    }

                    case 8: 
                        menu.drawExitScreen(graphics, screenWidth, screenHeight);
                        break;

                    case 9:
                        // Ranking for the level just played, keyed by its number as a string.
                        progress.drawLevelRanking(String.valueOf(currentLevel), graphics, screenWidth, screenHeight);
                        break;
                    case 10:
                        // The card frame is the level minus one: state 10 shows frame 0 and state
                        // 20 shows frame 5.
                        drawOverlay(0);
                        break;
                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21: {
                        renderGame();
                        break;
                    }
                    case 12:
                        drawOverlay(1);
                        break;
                    case 14:
                        drawOverlay(2);
                        break;

                    case 16:
                        drawOverlay(3);
                        break;

                    case 18:
                        drawOverlay(4);
                        break;

                    case 20:
                        drawOverlay(5);
                        break;

                    case 22:
                        // The image for the outcome is looked up and drawn only on the first pass.
                        // The update pass clears the field after 30 ticks, by which time the state
                        // has moved on.
                        if (outcomeImage == null) {
                            switch (outcome) {
                                case 0:
                                    outcomeImage = resources.getWinImage();
                                    break;

                                case 1:
                                    outcomeImage = resources.getLoseImage();
                                    break;

                                case 2:
                                    outcomeImage = resources.getTimeOutImage();
                                    break;

                            }
                            graphics.drawImage(outcomeImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        break;

                    case 23: {
                        // shown after the application was hidden
                        graphics.setColor(0, 0, 0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(255, 255, 255);
                        graphics.drawString("\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f", screenWidth / 2,
                                screenHeight / 2 - Font.getDefaultFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                        menu.drawFooter(graphics, screenWidth, screenHeight);
                        break;
                    }
                }
                // Copies the off-screen buffer to the display once per tick, after all drawing.
                flushGraphics();
            }
        }
    }

    protected final void hideNotify() {
        // Called by the platform when the canvas leaves the screen. Menu and play states pause the
        // music and set paused, then fall through to record the state and switch to screen 23; the
        // ranking, result and leave-level states skip the pause step. Title, help, intro and
        // screen 23 itself are left unchanged, so a second hide never overwrites savedState with
        // 23.
        switch (state) {
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7: 
            case 8: 
            case 11:
            case 13:
            case 15:
            case 17:
            case 19:
            case 21:
                if (musicOn) {
                    SoundManager.pause(music);
                }
                paused = true;
            case 9: 
            case 22:
            case 24:
                savedState = state;
                state = 23;
                break;
        }
    }

    protected final void keyPressed(int keyCode) {
        // Runs on the event thread. Positive codes are character keys: they are stored for
        // diagonal walking, and '0' throws a grenade in play when unpaused, the soldier state is 0
        // and at least one grenade is left. Among negative codes only the two soft keys are
        // handled; the rest are ignored here.
        if (keyCode > 0) {
            this.keyCode = keyCode;
            keyHeld = true;
            if (keyCode == '0') {
                switch (state) {
                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21:
                        if (!paused && soldier.grenades > 0
                                && soldier.getState() == 0) {
                            soldier.throwGrenade(layers);
                            // The grenade count is lowered here, by the caller, after
                            // throwGrenade.
                            soldier.grenades--;
                        }
                        break;
                }
            }
        } else {
            // -6 and -7 are the left and right soft keys
            if (keyCode == -6) {
                switch (state) {
                    case 1: 
                        // On the help image the left soft key turns music on and goes to the main
                        // menu; the right soft key does the same with music off.
                        if (helpDrawn) {
                            state = 2;
                            musicOn = true;
                            sound = SoundManager.getInstance();
                            playMusic("menu");
                            SoundManager.play(music);
                        }
                        break;
                    case 3: 
                        if (musicOn) {
                            stopMusic();
                        }
                        // Each level has two states, so level-select index n maps to state 10 +
                        // 2n: index 2 gives 14, the intro of level 3. Music is stopped first so
                        // that startLevel can load the level's own track.
                        state = 10 + (menuIndex << 1);
                        break;
                    case 8: 
                        if (musicOn) {
                            stopMusic();
                        }
                        // MIDlet.destroyApp is declared to throw MIDletStateChangeException, hence
                        // the catch.
                        try {
                            midlet.destroyApp(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 11:
                    case 13:
                    case 15:
                    case 17:
                    case 19:
                    case 21:
                        // The left soft key toggles pause in play, pausing or resuming the track
                        // along with it.
                        paused = !paused;
                        if (paused) {
                            if (musicOn) {
                                SoundManager.pause(music);
                            }
                        } else {
                            if (musicOn) {
                                SoundManager.play(music);
                            }
                        }
                        break;
                }
            } else {
                if (keyCode == -7) {
                    switch (state) {
                        case 1: 
                            if (helpDrawn) {
                                state = 2;
                                musicOn = false;
                            }
                            break;
                        case 3: 
                        case 4: 
                        case 6: 
                        case 7: 
                            menuIndex = 0;
                            state = 2;
                            break;
                        case 8: 
                            menuIndex = 0;
                            state = 2;
                            break;
                        case 11:
                        case 13:
                        case 15:
                        case 17:
                        case 19:
                        case 21:
                            // Leaving is allowed only from pause. The menu track is loaded here,
                            // and state 24 lets the game thread do the clearing.
                            if (paused) {
                                if (musicOn) {
                                    stopMusic();
                                    playMusic("menu");
                                }
                                state = 24;
                            }
                            break;
                        case 23:
                            // Resuming from the hidden screen: a result screen resumes at tick 29,
                            // so it moves on at the next tick, and menu screens restart the music.
                            // Play states come back with paused still true, so the player resumes
                            // with the left soft key.
                            switch (savedState) {
                                case 22: 
                                    frameCounter = 29;
                                    break;
                                case 2: 
                                case 3: 
                                case 4: 
                                case 5: 
                                case 6: 
                                case 7: 
                                case 8: 
                                    if (musicOn) {
                                        SoundManager.play(music);
                                    }
                                    break;
                            }
                            state = savedState;
                            break;
                    }
                }
            }
        }
    }

    // 2, 4, 6, 8 and 5 act as the arrows and the centre key on every phone
    public final int getGameAction(int keyCode) {
        // Any other code falls back to the platform mapping. keyReleased passes positive codes to
        // the soldier unchanged and maps only negative ones through this method.
        switch (keyCode) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM5:
                return FIRE;
        }
        return super.getGameAction(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Releasing any key clears the held flag and stops diagonal walking. While the soldier
        // state is 0, the soldier is told which key was released: character codes as they are,
        // other codes as their game action.
        keyHeld = false;
        if (soldier.getState() == 0) {
            if (keyCode > 0) {
                soldier.releaseKey(keyCode);
            } else {
                int gameAction = getGameAction(keyCode);
                soldier.releaseKey(gameAction);
            }
        }
    }

    private void drawOverlay(int frame) {
        // Level intro in two steps. The first call blanks the screen and draws card frame `frame`,
        // centred horizontally with its bottom edge on the vertical centre. Once startLevel has
        // set levelStarted, a later call draws the banner once and releases it; both parts stay in
        // the buffer afterwards.
        if (!levelCardShown) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (levelCard == null) {
                levelCard = resources.getLevelCardSprite();
            }
            levelCard.setFrame(frame);
            levelCard.setPosition(
                    screenWidth / 2 - levelCard.getWidth() / 2,
                    screenHeight / 2 - levelCard.getHeight());
            levelCard.paint(graphics);
            levelCardShown = true;
        }
        if (levelStarted && !bannerShown) {
            if (bannerImage == null) {
                bannerImage = resources.getBannerImage();
            }
            // With VCENTER at y = height - bannerHeight, the banner's middle sits one banner
            // height above the bottom: a 40-pixel banner on a 320-pixel screen spans y 260 to 300.
            graphics.drawImage(bannerImage,
                                screenWidth / 2,screenHeight - bannerImage.getHeight(),
                                Graphics.VCENTER | Graphics.HCENTER);
            bannerShown = true;
            bannerImage = null;
            resources.releaseBanner();
        }
    }

    // Reads pairs of one- or two-digit tile coordinates and places an egg at each pair.
    private void loadPositions(String resource) {
        try {
            int x = -1;
            int y = -1;
            InputStream in = getClass().getResourceAsStream(resource);
            int c;
            while ((c = in.read()) != -1) {
                // A character is a digit when c - '0' is 0 to 9. One more character is always read
                // after a digit, and if it is a digit too the two form one number. A lone digit
                // thus consumes its separator: "3,12 " yields x 3 and y 12.
                c -= '0';
                if (c >= 0 && c <= 9) {
                    int c2 = in.read();
                    c2 -= '0';
                    if (c2 >= 0 && c2 <= 9) {
                        c = c * 10 + c2;
                    }
                    if (x == -1) {
                        x = c;
                    } else if (y == -1) {
                        y = c;
                    }
                    if (x != -1 && y != -1) {
                        Egg egg = new Egg(resources.getEggSheet());
                        egg.setType(0);
                        egg.defineReferencePixel(22, 44);
                        // Tiles are 32 pixels, so x 3 and y 12 put the egg's (22, 44) point at
                        // (114, 404). The reference point is then redefined to (22, 30) without
                        // moving the sprite, so later positions refer to a point 14 pixels higher.
                        egg.setRefPixelPosition((x << 5) + 18, (y << 5) + 20);
                        egg.defineReferencePixel(22, 30);
                        egg.setSoldier(soldier);
                        egg.setMap(map);
                        egg.setPassable(passable);
                        eggs.addElement(egg);
                        x = -1;
                        y = -1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setSoldierAnimation(int[] sequence, int trans) {
        // Called on each play tick that a direction applies. When the soldier's animation id
        // differs from the last one seen, the new sequence is loaded at frame 7 with its
        // transform; setFrame throws unless the sequence has at least eight entries. Otherwise
        // only the frame advances, so holding a direction cycles the frames.
        int animation = soldier.getAnimation();
        if (lastSoldierAnimation != animation) {
            soldier.setFrameSequence(sequence);
            soldier.setFrame(7);
            soldier.setTransform(trans);
            lastSoldierAnimation = animation;
        }
        soldier.nextFrame();
    }

    private void buildPassableGrid() {
        // Marks each empty map cell (tile index 0) as passable and every other cell as blocked.
        // The array is allocated on the first call with that layer's size and reused by later
        // levels; eggs receive it in loadPositions.
        TiledLayer layer = map.getLayer();
        if (passable == null) {
            passable = new boolean[layer.getColumns()][layer.getRows()];
        }
        for (int col = 0; col < layer.getColumns(); col++) {
            for (int row = 0; row < layer.getRows(); row++) {
                if (layer.getCell(col, row) == 0) {
                    passable[col][row] = true;
                } else {
                    passable[col][row] = false;
                }
            }
        }
    }

    private void startLevel(int level) {
        // Builds a level once per intro: it acts only after the card is on screen and before
        // levelStarted, so later intro ticks skip it. It loads the level's track, resets the
        // soldier to 100 health with two grenades, switches tile sets when needed, loads the map
        // and eggs, and assembles the layers. It then zeroes the clock and sets levelStarted, so
        // drawOverlay shows the banner.
        if (levelCardShown && !levelStarted) {
            if (musicOn) {
                playMusic(String.valueOf(level));
            }
            currentLevel = level;
            menu.reset();
            levelCard = null;
            resources.releaseLevelAssets();
            soldier.resetStatus();
            soldier.health = 100;
            soldier.grenades = 2;
            soldier.reset();
            Image sheet;
            // levels 1-3 use the first tile set, levels 4-6 the second
            if (level < 4) {
                // The variant records which sheet is in the map, so a sheet is loaded only on a
                // change, such as going from level 4 to level 2. Each sheet is cut into 3 by 5
                // tiles.
                if (map.getVariant() == 1) {
                    sheet = resources.getMapTilesA();
                    map.setTiles(sheet, sheet.getWidth() / 3, sheet.getHeight() / 5);
                    map.setVariant(0);
                    resources.releaseMapTilesA();
                }
            } else if (map.getVariant() == 0) {
                sheet = resources.getMapTilesB();
                map.setTiles(sheet, sheet.getWidth() / 3, sheet.getHeight() / 5);
                map.setVariant(1);
                resources.releaseMapTilesB();
            }
            switch (level) {
                case 1:
                    map.setBackground(9);
                    // The passable grid must be built after loadMap and before loadPositions,
                    // because each egg keeps a reference to it.
                    map.loadMap("/mapInfo/map1.txt");
                    soldier.setRefPixelPosition(256, 480);
                    buildPassableGrid();
                    loadPositions("/mapInfo/position1.txt");
                    break;
                case 2:
                    map.setBackground(4);
                    map.loadMap("/mapInfo/map2.txt");
                    soldier.setRefPixelPosition(246, 336);
                    buildPassableGrid();
                    loadPositions("/mapInfo/position2.txt");
                    break;
                case 3:
                    map.setBackground(10, 13);
                    map.loadMap("/mapInfo/map3.txt");
                    soldier.setRefPixelPosition(256, 320);
                    buildPassableGrid();
                    loadPositions("/mapInfo/position3.txt");
                    break;
                case 4:
                    map.setBackground(9, 15);
                    map.loadMap("/mapInfo/map4.txt");
                    soldier.setRefPixelPosition(256, 352);
                    buildPassableGrid();
                    loadPositions("/mapInfo/position4.txt");
                    break;
                case 5:
                    map.setBackground(2, 5);
                    map.loadMap("/mapInfo/map5.txt");
                    soldier.setRefPixelPosition(246, 384);
                    buildPassableGrid();
                    loadPositions("/mapInfo/position5.txt");
                    break;
                case 6:
                    map.setBackground(10);
                    map.loadMap("/mapInfo/map6.txt");
                    soldier.setRefPixelPosition(246, 288);
                    buildPassableGrid();
                    loadPositions("/mapInfo/position6.txt");
                    break;
            }
            // Eggs were emptied by clearLevel, so the size is exactly the number just loaded.
            remainingEggs = eggs.size();
            // The explosion sprites get the explosion sheet back, six frames across, undoing any
            // boost or freeze art left from the last level; effectState is reset to match.
            Image explosionSheet = resources.getExplosionSheet();
            resources.releaseExplosionSheet();
            for (int i = 0; i < explosions.length; i++) {
                explosions[i].setImage(explosionSheet, explosionSheet.getWidth() / 6,explosionSheet.getHeight());
                explosions[i].defineReferencePixel(8, 8);
                explosions[i].setFrameSequence(Resources.EXPLOSION_FRAMES);
            }
            effectState = 0;
            // LayerManager paints the first layer appended on top, so explosions cover the
            // soldier, the soldier covers the eggs, and the map is at the bottom.
            layers = new LayerManager();
            for (int i = 0; i < explosions.length; i++) {
                layers.append(explosions[i]);
            }
            soldier.addTo(layers);
            for (int i = 0; i < eggs.size(); i++) {
                Egg egg = (Egg) eggs.elementAt(i);
                layers.append(egg);
            }
            map.addTo(layers);
            elapsedMillis = 0;
            soldier.setFrameSequence(Resources.UP_FRAMES);
            soldier.setTransform(Sprite.TRANS_NONE);
            // The soldier starts in state 1, not 0; play input, knock-backs and key releases act
            // only in state 0.
            soldier.setState(1);
            lastSoldierAnimation = soldier.getAnimation();
            levelStarted = true;
            System.gc();
        }
    }

    private void updateGame() {
        // Checks the end conditions first. The soldier in state 2 at frame 5 gives outcome 1, and
        // no eggs left gives outcome 0, or 2 on level 6; either one moves to state 22, pauses and
        // stops the music. Death is checked first, so dying on the tick the last egg falls still
        // counts as a loss.
        if (soldier.getState() == 2 && soldier.getFrame() == 5) {
            outcome = 1;
            frameCounter = 0;
            state = 22;
            paused = true;
            if (musicOn) {
                stopMusic();
            }
        } else {
            if (remainingEggs == 0) {
                if (currentLevel == 6) {
                    outcome = 2;
                } else {
                    outcome = 0;
                }
                frameCounter = 0;
                state = 22;
                paused = true;
                if (musicOn) {
                    stopMusic();
                }
            }
        }
        if (!paused) {
            // Adds one tick of 90 ms, so 100 ticks show 9 seconds on the timer.
            elapsedMillis += 90;
            soldier.move();
            soldier.setBounds(mapWidth, mapHeight);
            // check only the feet against the map, then restore the full box
            soldier.defineCollisionRectangle(12, 30, 15, 1);
            soldier.stepOffWalls(mapLayer);
            // The full box must be restored before the sprite checks below, because eggs and
            // hazards test against it.
            soldier.defineCollisionRectangle(0, 0, 
                                                soldier.getWidth(),
                                                soldier.getHeight());
            for (int i = 0; i < explosions.length; i++) {
                explosions[i].update();
            }
            // Each egg is checked against shots, then blasts, then for death, then for contact
            // with the soldier, and is then updated. Type 5 eggs are taken out of both the layers
            // and the list.
            for (int i = 0; i < eggs.size(); i++) {
                Egg egg = (Egg) eggs.elementAt(i);
                if (egg.getType() != 5) {
                    // Only eggs of type 2 or 3 can be hit. A hit shows the paired explosion at the
                    // shot's point, hides the shot so it hits only once, and takes the soldier's
                    // damage off the egg.
                    for (int e = 0; e < blocks.length; e++) {
                        if (blocks[e].isVisible()) {
                            if (egg.getType() == 2
                                    || egg.getType() == 3) {
                                if (blocks[e].collidesWith(egg, true)) {
                                    explosions[e].explode(
                                            blocks[e].getRefPixelX(),
                                            blocks[e].getRefPixelY());
                                    blocks[e].setVisible(false);
                                    egg.health -= soldier.damage;
                                    egg.onHit(true);
                                }
                            }
                        }
                    }
                    // Invisible hazards are removed during the scan. A BLASTING hazard takes 16
                    // health per tick from each type 2 or 3 egg it touches, so contact over three
                    // ticks costs 48.
                    for (int e = 0; e < hazards.size(); e++) {
                        Hazard hazard = (Hazard) hazards.elementAt(e);
                        if (!hazard.isVisible()) {
                            hazards.removeElementAt(e);
                            layers.remove(hazard);
                        } else {
                            if (hazard.getKind() == Hazard.BLASTING) {
                                if (egg.getType() == 2
                                        || egg.getType() == 3) {
                                    if (hazard.collidesWith(egg, false)) {
                                        egg.health -= 16;
                                        egg.onHit(true);
                                    }
                                }
                            }
                        }
                    }
                    // Setting type 4 and health to 101 keeps this branch from running again for
                    // the same egg, so each egg drops one pickup and lowers remainingEggs once.
                    if (egg.health <= 0) {
                        pickups.spawnDrop(egg.getRefPixelX(), egg.getRefPixelY(), layers);
                        egg.setType(4);
                        egg.health = 101;
                        remainingEggs--;
                    }
                    if (soldier.getState() == 0) {
                        // A type 3 egg on frame 0 that touches the soldier in state 0 knocks it
                        // back and costs 5 health. If egg x minus soldier x is positive, the
                        // soldier gets state 4, unmirrored; otherwise state 3, mirrored.
                        if (egg.getType() == 3 && egg.getFrame() == 0) {
                            if (egg.collidesWith(soldier, true)) {
                                soldier.setFrameSequence(Resources.HIT_FRAMES);
                                int direction = egg.getRefPixelX()
                                        - soldier.getRefPixelX();
                                if  (direction > 0) {
                                    soldier.setTransform(Sprite.TRANS_NONE);
                                    soldier.setState(4);
                                    lastSoldierAnimation = 4;
                                } else {
                                    soldier.setTransform(Sprite.TRANS_MIRROR);
                                    soldier.setState(3);
                                    lastSoldierAnimation = 3;
                                }
                                soldier.setPhase(1);
                                soldier.health -= 5;
                            }
                        }
                    }
                    egg.update();
                    // A type 0 egg at 50 health or less switches to the hatched sheet of 31 by 33
                    // frames with a new reference point. Its type becomes 1, so this runs only
                    // once.
                    if (egg.getType() == 0 && egg.getHealth() <= 50) {
                        egg.setImage(hatchedEggImage, 31, 33);
                        egg.setFrameSequence(Resources.HATCH_FRAMES);
                        egg.defineReferencePixel(16, 21);
                        egg.setRefPixelPosition(
                                egg.getRefPixelX() + 5,
                                egg.getRefPixelY() + 11);
                        egg.setType(1);
                    }
                } else {
                    layers.remove(egg);
                    eggs.removeElementAt(i);
                }
            }
            // Blasts touching the soldier take 10 health per tick unless the soldier is in state
            // 2.
            for (int h = 0; h < hazards.size(); h++) {
                Hazard hazard = (Hazard) hazards.elementAt(h);
                if (hazard.getKind() == Hazard.BLASTING
                        && soldier.getState() != 2) {
                    if (hazard.collidesWith(soldier, false)) {
                        soldier.health -= 10;
                    }
                }
            }

            pickups.update();
            // Health pickups add 25, capped at 100: 90 becomes 100, not 115.
            if (pickups.collectHealth(soldier, layers)) {
                soldier.health += 25;
                if (soldier.health > 100) {
                    soldier.health = 100;
                }
            }
            if (pickups.collectGrenade(soldier, layers)) {
                soldier.grenades++;
            }
            // Boost and freeze each apply only when their art is not already on the explosion
            // sprites. A second boost while boost art shows does nothing, while collecting the
            // other kind switches to it.
            if (pickups.collectBoost(soldier, layers)) {
                if (effectState != 1) {
                    soldier.applyBoost();
                    for (int i = 0; i < explosions.length; i++) {
                        explosions[i].setImage(boostImage, boostImage.getWidth() / 4,boostImage.getHeight());
                        explosions[i].defineReferencePixel(21, 17);
                        explosions[i].setFrameSequence(Resources.BOOST_FRAMES);
                    }
                    effectState = 1;
                }
            }
            if (pickups.collectFreeze(soldier, layers)) {
                if (effectState != 2) {
                    soldier.applyFreeze();
                    for (int i = 0; i < explosions.length; i++) {
                        explosions[i].setImage(freezeImage, freezeImage.getWidth() / 4,freezeImage.getHeight());
                        explosions[i].defineReferencePixel(18, 18);
                        explosions[i].setFrameSequence(Resources.FREEZE_FRAMES);
                    }
                    effectState = 2;
                }
            }
            // keep the camera centred on the soldier within the map bounds
            viewX = soldier.getRefPixelX() - this.getWidth() / 2;
            // The view is clamped to 0 through map size minus screen size. With a 240-pixel screen
            // and a 512-pixel map, x 100 gives -20, raised to 0, and x 450 gives 330, lowered to
            // 272.
            viewY = soldier.getRefPixelY() - this.getHeight() / 2;
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX > mapWidth - this.getWidth()) {
                viewX = mapWidth - this.getWidth();
            }
            if (viewY < 0) {
                viewY = 0;
            } else if (viewY > mapHeight - this.getHeight()) {
                viewY = mapHeight - this.getHeight();
            }
            layers.setViewWindow(viewX, viewY, this.getWidth(),this.getHeight());
        
        }
    }

    private void renderGame() {
        // Paints the layers through the view window set by updateGame. Then come per-egg extras
        // drawn with the same view offset, the soldier's health and HUD, the timer, and, when
        // paused, the pause overlay.
        layers.paint(graphics, 0, 0);
        for (int i = 0; i < eggs.size(); i++) {
            Egg egg = (Egg) eggs.elementAt(i);
            egg.draw(graphics, viewX, viewY);
        }
        soldier.paintHealth(graphics);
        soldier.paintHud(graphics);
        // Cells 4, 3 and 2 show the ones, tens and hundreds of the seconds, so 137 seconds shows
        // 1, 3 and 7. Cell 1 shows thousands only past 999 seconds; below that it keeps its
        // initial frame 0.
        int secondsElapsed = elapsedMillis / 1000;
        for (int i = 0; i < timerSprites.size(); i++) {
            Sprite timerSprite = (Sprite) timerSprites.elementAt(i);
            if (timerSprite.equals(timerDigits[4])) {
                if (secondsElapsed < 10) {
                    timerSprite.setFrame(secondsElapsed);
                }
                if (secondsElapsed > 9) {
                    timerSprite.setFrame(secondsElapsed % 10);
                }
            }
            if (timerSprite.equals(timerDigits[3])) {
                if (secondsElapsed > 9) {
                    timerSprite.setFrame(secondsElapsed / 10 % 10);
                } else {
                    timerSprite.setFrame(0);
                }
            }
            if (timerSprite.equals(timerDigits[2])) {
                if (secondsElapsed > 99) {
                    timerSprite.setFrame(secondsElapsed / 100 % 10);
                } else {
                    timerSprite.setFrame(0);
                }
            }
            if (timerSprite.equals(timerDigits[1])) {
                if (secondsElapsed > 999) {
                    timerSprite.setFrame(secondsElapsed / 1000 % 10);
                }
            }
            timerSprite.paint(graphics);
        }
        if (paused) {
            menu.drawPause(graphics, screenWidth, screenHeight);
        }
    }
}
