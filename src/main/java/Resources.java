import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A single cache of images by path, each loaded on first use.
 */
public final class Resources {

    // The sheets of sprites that collide pixel by pixel (the soldier, the hatched
    // egg) are square grids of frames: MicroEmulator finds such a frame by the
    // sheet's rows where it means its columns, which agree only on a square.

    // the soldier's sheet: 4x4 frames of 40x32
    public static final int[] UP_FRAMES = {0, 0, 1, 1, 0, 0, 1, 1};
    /**
     * Each frame appears twice, so it shows for two ticks.
     */
    public static final int[] DOWN_FRAMES = {2, 2, 3, 3, 2, 2, 3, 3};
    public static final int[] SIDE_FRAMES = {4, 4, 5, 5, 4, 4, 5, 5};
    public static final int[] DIAG_DOWN_FRAMES = {6, 6, 7, 7, 6, 6, 7, 7};
    public static final int[] DIAG_UP_FRAMES = {8, 8, 9, 9, 8, 8, 9, 9};
    public static final int[] HIT_FRAMES = {10, 10, 11, 11};
    public static final int[] DEATH_FRAMES = {12, 12, 13, 13, 14, 14};
    // the effect sheets
    public static final int[] EXPLOSION_FRAMES = {0, 1, 2, 3, 4, 5};
    public static final int[] BOOST_FRAMES = {0, 1, 2, 3};
    public static final int[] FREEZE_FRAMES = {0, 1, 2, 3};
    // the hatched egg's sheet: 3x3 frames of 31x33
    public static final int[] HATCH_FRAMES = {0, 0, 1, 1, 2, 2};
    /**
     * Hatched-egg frames are doubled like the soldier's, for two ticks each.
     */
    public static final int[] WALK_FRAMES = {3, 3, 4, 4};
    public static final int[] BITE_FRAMES = {5, 5, 6, 6, 6, 6};
    public static final int[] DIE_FRAMES = {7, 7, 8, 8};

    private static Resources instance;

    // the images loaded and not yet released, by name
    private Hashtable images = new Hashtable();

    private Resources() {
    }

    public static Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    private Image image(String name) {
        // A failed load prints the error and returns null without caching it, so the next call
        // tries again.
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage(name);
                images.put(name, image);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    public final Image getTitleImage() {
        return image("/images/title.png");
    }

    public final Image getHelpImage() {
        return image("/images/help.png");
    }

    public final void releaseHelp() {
        // Releasing only drops the cache entry. Holders keep their image, and the next get loads
        // it afresh.
        images.remove("/images/help.png");
    }

    public final Image getTimerImage() {
        return image("/images/timer.png");
    }

    public final Image getExplosionSheet() {
        return image("/images/explosion.png");
    }

    // the explosions hold the sheet now; the next level start loads it afresh
    public final void releaseExplosionSheet() {
        images.remove("/images/explosion.png");
    }

    public final Image getEggSheet() {
        return image("/images/egg.png");
    }

    public final Image getHatchedEggImage() {
        return image("/images/hatched.png");
    }

    public final Image getBoostImage() {
        return image("/images/boost.png");
    }

    public final Image getFreezeImage() {
        return image("/images/freeze.png");
    }

    public final Image getWinImage() {
        return image("/images/win.png");
    }

    public final Image getLoseImage() {
        return image("/images/lose.png");
    }

    public final Image getTimeOutImage() {
        return image("/images/timeout.png");
    }

    public final void releaseWinImage() {
        images.remove("/images/win.png");
    }

    public final void releaseLoseImage() {
        images.remove("/images/lose.png");
    }

    public final void releaseTimeOutImage() {
        images.remove("/images/timeout.png");
    }

    // the title cards of levels 1-6, one frame each
    public final Sprite getLevelCardSprite() {
        Image cards = image("/images/levelCards.png");
        // The sheet's width splits into 6 equal frames.
        return new Sprite(cards, cards.getWidth() / 6, cards.getHeight());
    }

    public final Image getBannerImage() {
        return image("/images/banner.png");
    }

    public final void releaseBanner() {
        images.remove("/images/banner.png");
    }

    public final Image getMapTilesA() {
        return image("/images/tilesA.png");
    }

    public final void releaseMapTilesA() {
        images.remove("/images/tilesA.png");
    }

    public final Image getMapTilesB() {
        return image("/images/tilesB.png");
    }

    public final void releaseMapTilesB() {
        images.remove("/images/tilesB.png");
    }

    public final void loadLevelAssets() {
        // Loaded only to fill the cache; the returned images are ignored.
        image("/images/levelCards.png");
        getBannerImage();
        getExplosionSheet();
    }

    public final void releaseLevelAssets() {
        // Only the cards are released; the banner and the explosions wait for their own release
        // calls.
        images.remove("/images/levelCards.png");
    }

    // one 16x16 map of 32x32 cells serves every level; it starts with tile set A
    public final GameMap createMap() {
        Image tiles = getMapTilesA();
        // The tile size comes from the sheet, which holds 3 columns by 5 rows of tiles.
        GameMap map = new GameMap(tiles, tiles.getWidth() / 3, tiles.getHeight() / 5, 16, 16);
        map.setVariant(0);
        // The map keeps the tiles, and a later getMapTilesA loads them anew.
        releaseMapTilesA();
        return map;
    }

    public final Soldier createSoldier() {
        return new Soldier(image("/images/soldier.png"));
    }

    public final Image getBulletImage() {
        return image("/images/bullet.png");
    }

    public final Image getGrenadeImage() {
        return image("/images/grenade.png");
    }

    public final Image getPickupImage() {
        return image("/images/pickups.png");
    }
}
