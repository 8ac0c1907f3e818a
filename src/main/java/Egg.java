/*
 * Eggs that hatch, chase the soldier across the map's open cells, bite him and die, each as a
 * sprite that steps once per update(). The owner must call setSoldier, setMap and setPassable
 * before the egg walks, because walk() reads the soldier's position, the wall layer's cell size
 * and the passable grid. update() runs a state machine on type: hatching plays its frames and then
 * walks, walking and biting swap whenever the pixel collision with the soldier starts or ends, and
 * dying plays its frames and then ends at 5. onHit and draw are driven from outside: a hit can
 * freeze the egg, and draw paints the health bar.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Egg extends Sprite {

    private static final int FULL_HEALTH = 100;
    private static final int SPEED = 2;
    private static final int FREEZE_TICKS = 30;
    // the four neighbours of a cell
    private static final int[] NEXT_COL = {1, -1, 0, 0};
    /**
     * Indexed together by direction d, so NEXT_COL[d] and NEXT_ROW[d] give one of right, left,
     * down or up.
     */
    private static final int[] NEXT_ROW = {0, 0, 1, -1};

    public int health = FULL_HEALTH;
    // 0 incubating, 1 hatching, 2 walking, 3 biting, 4 dying, 5 gone
    private int type;
    private Soldier soldier;
    private GameMap map;
    /**
     * Indexed [column][row]; true marks a cell the egg may enter.
     */
    private boolean[][] passable;
    /**
     * The BFS distance of each cell from the soldier's cell, flattened as column * rows + row; -1
     * marks a cell not reached.
     */
    private int[] distance;
    private int[] queue;
    /**
     * Ticks left standing still; update() counts it down in place of walking or biting.
     */
    private int frozen;

    public Egg(Image eggSheet) {
        super(eggSheet, 44, 44);
    }

    public final int getHealth() {
        return health;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
        // the hatched egg's frames are smaller: MicroEmulator's setImage keeps the old box
        defineCollisionRectangle(0, 0, getWidth(), getHeight());
        if (type == 4) {
            setFrameSequence(Resources.DIE_FRAMES);
        }
    }

    public final void setSoldier(Soldier soldier) {
        this.soldier = soldier;
    }

    public final void setMap(GameMap map) {
        this.map = map;
    }

    public final void setPassable(boolean[][] passable) {
        this.passable = passable;
        distance = new int[passable.length * passable[0].length];
        queue = new int[distance.length];
    }

    // a hit holds it still while the soldier's bullets freeze
    public final void onHit(boolean hit) {
        if (hit && soldier.isFreezing()) {
            // A later hit restarts the count at 30 rather than adding to it.
            frozen = FREEZE_TICKS;
        }
    }

    public final void update() {
        switch (type) {
            case 0:
                health--;
                break;
            case 1:
                // The hatch sequence plays once; on its last frame the egg starts walking with
                // full health.
                if (getFrame() == getFrameSequenceLength() - 1) {
                    type = 2;
                    health = FULL_HEALTH;
                    setFrameSequence(Resources.WALK_FRAMES);
                } else {
                    nextFrame();
                }
                break;
            case 2:
            case 3:
                if (frozen > 0) {
                    frozen--;
                } else if (!collidesWith(soldier, true)) {
                    if (type == 3) {
                        type = 2;
                        setFrameSequence(Resources.WALK_FRAMES);
                    }
                    walk();
                    nextFrame();
                } else if (type == 2) {
                    type = 3;
                    setFrameSequence(Resources.BITE_FRAMES);
                } else {
                    nextFrame();
                }
                break;
            case 4:
                if (getFrame() == getFrameSequenceLength() - 1) {
                    type = 5;
                } else {
                    nextFrame();
                }
                break;
        }
    }

    // one step toward the soldier, along the shortest way over open cells
    private void walk() {
        int size = map.getLayer().getCellWidth();
        int columns = passable.length;
        int rows = passable[0].length;
        int targetX = soldier.getRefPixelX();
        int targetY = soldier.getRefPixelY();
        int col = getRefPixelX() / size;
        int row = getRefPixelY() / size;
        // Cell indices use integer division by the cell size; with 32-pixel cells, a soldier at
        // (100, 40) is in column 3, row 1, index 3 * 16 + 1 = 49 on a 16-row grid.
        int goal = targetX / size * rows + targetY / size;
        // When egg and soldier share a cell, the BFS is skipped and the egg heads straight for the
        // soldier's reference pixel.
        if (col * rows + row != goal) {
            for (int i = 0; i < distance.length; i++) {
                distance[i] = -1;
            }
            // distances from the soldier's cell
            distance[goal] = 0;
            queue[0] = goal;
            int head = 0;
            int tail = 1;
            while (head < tail) {
                int cell = queue[head++];
                int c = cell / rows;
                int r = cell % rows;
                for (int d = 0; d < 4; d++) {
                    int nc = c + NEXT_COL[d];
                    int nr = r + NEXT_ROW[d];
                    if (nc >= 0 && nc < columns && nr >= 0 && nr < rows
                            && passable[nc][nr] && distance[nc * rows + nr] < 0) {
                        distance[nc * rows + nr] = distance[cell] + 1;
                        queue[tail++] = nc * rows + nr;
                    }
                }
            }
            int best = -1;
            for (int d = 0; d < 4; d++) {
                int nc = col + NEXT_COL[d];
                int nr = row + NEXT_ROW[d];
                if (nc >= 0 && nc < columns && nr >= 0 && nr < rows) {
                    int next = nc * rows + nr;
                    // Picks the reached neighbour closest to the soldier; on a tie the first one
                    // in the direction order wins. If none is reached, the egg does not move this
                    // tick.
                    if (distance[next] >= 0 && (best < 0 || distance[next] < distance[best])) {
                        best = next;
                    }
                }
            }
            if (best < 0) {
                return;
            }
            // Aims at the centre of the chosen cell, so the egg stays on the cell grid as it turns
            // corners.
            targetX = best / rows * size + size / 2;
            targetY = best % rows * size + size / 2;
        }
        move(step(targetX - getRefPixelX()), step(targetY - getRefPixelY()));
    }

    private static int step(int gap) {
        // Clamps each axis to at most SPEED pixels: a gap of 5 gives 2, and a gap of -1 gives -1.
        return Math.max(-SPEED, Math.min(SPEED, gap));
    }

    // its health bar, in screen coordinates
    public final void draw(Graphics g, int viewX, int viewY) {
        // Drawn only while walking or biting. The red bar is the full width, and green covers the
        // health fraction: health 50 on a 31-pixel sprite gives 15 pixels. The bar sits 4 pixels
        // above the sprite.
        if (type == 2 || type == 3) {
            int x = getX() - viewX;
            int y = getY() - viewY - 4;
            g.setColor(0xff0000);
            g.fillRect(x, y, getWidth(), 3);
            g.setColor(0x00ff00);
            g.fillRect(x, y, getWidth() * health / FULL_HEALTH, 3);
        }
    }
}
