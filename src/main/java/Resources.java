import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Resources {

    // The sheets of sprites that collide pixel by pixel (the soldier, the hatched
    // egg) are square grids of frames: MicroEmulator finds such a frame by the
    // sheet's rows where it means its columns, which agree only on a square.

    // the soldier's sheet: 4x4 frames of 40x32
    public static final int[] UP_FRAMES = {0, 0, 1, 1, 0, 0, 1, 1};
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
    public static final int[] WALK_FRAMES = {3, 3, 4, 4};
    public static final int[] BITE_FRAMES = {5, 5, 6, 6, 6, 6};
    public static final int[] DIE_FRAMES = {7, 7, 8, 8};

    private static Resources instance;

    private Image titleImage;
    private Image helpImage;
    private Image timerImage;
    private Image explosionSheet;
    private Image eggSheet;
    private Image eggImage;
    private Image boostImage;
    private Image freezeImage;
    private Image winImage;
    private Image loseImage;
    private Image timeOutImage;
    private Image resultImage;
    private Image bannerImage;
    private Image mapTilesA;
    private Image mapTilesB;
    private Image bulletImage;
    private Image grenadeImage;
    private Image pickupImage;

    private Resources() {
    }

    public static Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    private static Image load(String name) {
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final Image getTitleImage() {
        if (titleImage == null) {
            titleImage = load("/images/title.png");
        }
        return titleImage;
    }

    public final Image getHelpImage() {
        if (helpImage == null) {
            helpImage = load("/images/help.png");
        }
        return helpImage;
    }

    public final void releaseHelp() {
        helpImage = null;
    }

    public final Image getTimerImage() {
        if (timerImage == null) {
            timerImage = load("/images/timer.png");
        }
        return timerImage;
    }

    public final Image getExplosionImage() {
        return getExplosionSheet();
    }

    public final Image getExplosionSheet() {
        if (explosionSheet == null) {
            explosionSheet = load("/images/explosion.png");
        }
        return explosionSheet;
    }

    // the explosions hold the sheet now; the next level start loads it afresh
    public final void prepareExplosionSheet() {
        explosionSheet = null;
    }

    public final Image getEggSheet() {
        if (eggSheet == null) {
            eggSheet = load("/images/egg.png");
        }
        return eggSheet;
    }

    public final Image getEggImage() {
        if (eggImage == null) {
            eggImage = load("/images/hatched.png");
        }
        return eggImage;
    }

    public final Image getBoostImage() {
        if (boostImage == null) {
            boostImage = load("/images/boost.png");
        }
        return boostImage;
    }

    public final Image getFreezeImage() {
        if (freezeImage == null) {
            freezeImage = load("/images/freeze.png");
        }
        return freezeImage;
    }

    public final Image getWinImage() {
        if (winImage == null) {
            winImage = load("/images/win.png");
        }
        return winImage;
    }

    public final Image getLoseImage() {
        if (loseImage == null) {
            loseImage = load("/images/lose.png");
        }
        return loseImage;
    }

    public final Image getTimeOutImage() {
        if (timeOutImage == null) {
            timeOutImage = load("/images/timeout.png");
        }
        return timeOutImage;
    }

    public final void showWinResult() {
        winImage = null;
    }

    public final void showLoseResult() {
        loseImage = null;
    }

    public final void showTimeOutResult() {
        timeOutImage = null;
    }

    // the title cards of levels 1-6, one frame each
    public final Sprite getResultSprite() {
        if (resultImage == null) {
            resultImage = load("/images/result.png");
        }
        return new Sprite(resultImage, resultImage.getWidth() / 6, resultImage.getHeight());
    }

    public final Image getBannerImage() {
        if (bannerImage == null) {
            bannerImage = load("/images/banner.png");
        }
        return bannerImage;
    }

    public final void releaseBanner() {
        bannerImage = null;
    }

    public final Image getMapTilesA() {
        if (mapTilesA == null) {
            mapTilesA = load("/images/tilesA.png");
        }
        return mapTilesA;
    }

    public final void releaseMapTilesA() {
        mapTilesA = null;
    }

    public final Image getMapTilesB() {
        if (mapTilesB == null) {
            mapTilesB = load("/images/tilesB.png");
        }
        return mapTilesB;
    }

    public final void releaseMapTilesB() {
        mapTilesB = null;
    }

    public final void loadLevelAssets() {
        getResultSprite();
        getBannerImage();
        getExplosionSheet();
    }

    public final void releaseLevelAssets() {
        resultImage = null;
    }

    // one 16x16 map of 32x32 cells serves every level; it starts with tile set A
    public final GameMap createMap() {
        Image tiles = getMapTilesA();
        GameMap map = new GameMap(tiles, tiles.getWidth() / 3, tiles.getHeight() / 5, 16, 16);
        map.setVariant(0);
        releaseMapTilesA();
        return map;
    }

    public final Soldier createSoldier() {
        return new Soldier(load("/images/soldier.png"));
    }

    public final Image getBulletImage() {
        if (bulletImage == null) {
            bulletImage = load("/images/bullet.png");
        }
        return bulletImage;
    }

    public final Image getGrenadeImage() {
        if (grenadeImage == null) {
            grenadeImage = load("/images/grenade.png");
        }
        return grenadeImage;
    }

    public final Image getPickupImage() {
        if (pickupImage == null) {
            pickupImage = load("/images/pickups.png");
        }
        return pickupImage;
    }
}
