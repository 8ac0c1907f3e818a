/*
 * The level map, as two tile layers over one tile image: walls, read from a text resource, and a
 * ground filled with one tile or a checkerboard of two. Callers use getLayer() for collisions and
 * addTo() to stack both layers into a LayerManager.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameMap {

    private TiledLayer walls;
    private TiledLayer ground;
    private int variant;

    public GameMap(Image tiles, int tileWidth, int tileHeight, int columns, int rows) {
        walls = new TiledLayer(columns, rows, tiles, tileWidth, tileHeight);
        ground = new TiledLayer(columns, rows, tiles, tileWidth, tileHeight);
    }

    // the walls: cell 0 is open ground, any other tile is a wall
    public final TiledLayer getLayer() {
        return walls;
    }

    public final int getWidth() {
        return walls.getWidth();
    }

    public final int getHeight() {
        return walls.getHeight();
    }

    public final int getVariant() {
        return variant;
    }

    public final void setVariant(int variant) {
        this.variant = variant;
    }

    public final void setTiles(Image tiles, int tileWidth, int tileHeight) {
        walls.setStaticTileSet(tiles, tileWidth, tileHeight);
        ground.setStaticTileSet(tiles, tileWidth, tileHeight);
    }

    public final void setBackground(int tile) {
        // Fills the whole ground layer with one tile.
        ground.fillCells(0, 0, ground.getColumns(), ground.getRows(), tile);
    }

    // a ground of two tiles laid in turn
    public final void setBackground(int tileA, int tileB) {
        for (int col = 0; col < ground.getColumns(); col++) {
            for (int row = 0; row < ground.getRows(); row++) {
                // Alternates by the parity of col + row, so tileA sits at (0,0) and neighbours
                // differ.
                ground.setCell(col, row, (col + row) % 2 == 0 ? tileA : tileB);
            }
        }
    }

    // one line of tile numbers a row of walls
    public final void loadMap(String path) {
        // Clears first, so cells that a short line or short file leaves out stay open ground.
        walls.fillCells(0, 0, walls.getColumns(), walls.getRows(), 0);
        try {
            InputStream in = getClass().getResourceAsStream(path);
            int col = 0;
            int row = 0;
            int tile = -1;
            int c;
            do {
                c = in.read();
                if (c >= '0' && c <= '9') {
                    // Digits build a decimal number, so "12" makes tile 12; tile < 0 means no
                    // number is in progress.
                    tile = (tile < 0 ? 0 : tile * 10) + c - '0';
                } else {
                    // Any non-digit ends a number, including the -1 at end of stream, so the last
                    // number is stored. "0 3 12\n" fills columns 0 to 2 of the row with tiles 0, 3
                    // and 12.
                    if (tile >= 0) {
                        walls.setCell(col, row, tile);
                        col++;
                        tile = -1;
                    }
                    if (c == '\n') {
                        row++;
                        col = 0;
                    }
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void addTo(LayerManager layers) {
        // LayerManager paints lower indices on top, so walls appended first are drawn over the
        // ground.
        layers.append(walls);
        layers.append(ground);
    }
}
