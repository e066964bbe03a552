/*
 * Loads a tile map from a stream after checking a magic number and version, and sizes GameState's
 * per-cell zone tables from the map width so RouteZones.loadZones can fill them next. The
 * row-major tile bytes are then read and a half-size minimap is built, each pixel coloured by how
 * many of its 2×2 source tiles equal 40. getWallMask and getTile read tiles by x and y.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public int width = 0;
    public int height = 0;
    public byte[] tiles;
    public static Image minimap;
    private static final int[] palette = {0, 16748624, 16756832, 16765120, 16777215};

    public final void load(DataInputStream in) throws IOException {
        short magic = in.readShort();
        if (magic != 19789) {
            throw new IOException("Invalid map file");
        }
        short version = in.readShort();
        if (version != 4) {
            throw new IOException("Invalid map file version");
        }
        int w = in.readShort();
        int h = in.readShort();
        // w << 4 is the width times 16; e.g. w 64 with cellSize 128 gives 1024 / 128 + 1 = 9 cells
        // per side.
        GameState.gridSize = ((w << 4) / GameState.cellSize) + 1;
        GameState.cellFirstZone = new int[GameState.gridSize * GameState.gridSize];
        GameState.cellZoneCount = new int[GameState.gridSize * GameState.gridSize];
        System.gc();
        System.gc();
        byte[] map = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                map[(y * w) + x] = in.readByte();
            }
        }
        this.width = w;
        this.height = h;
        this.tiles = map;
        buildMinimap();
    }

    private void buildMinimap() {
        minimap = Image.createImage(this.width / 2, this.height / 2);
        Graphics g = minimap.getGraphics();
        g.setClip(0, 0, this.width, this.height);
        g.setColor(16743961);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(16711679);
        for (int y = 0; y < this.height / 2; y++) {
            for (int x = 0; x < this.width / 2; x++) {
                // count ranges 0 to 4 and indexes palette; 0 leaves the background colour.
                int count = (this.tiles[(y << 1) * this.width + (x << 1)] == 40 ? 1 : 0) + (this.tiles[((y << 1) * this.width) + (x << 1) + 1] == 40 ? 1 : 0) + (this.tiles[(((y << 1) + 1) * this.width) + (x << 1) + 1] == 40 ? 1 : 0) + (this.tiles[(((y << 1) + 1) * this.width) + (x << 1)] == 40 ? 1 : 0);
                if (count > 0) {
                    g.setColor(palette[count]);
                    g.drawLine(x, y, x, y);
                }
            }
        }
    }

    /**
     * Tiles above 33 give 0; otherwise bits 1, 4, 8 and 2 are removed from 15 when the tile above,
     * below, left or right is under 33, and there are no bounds checks, so x and y must not lie on
     * the map edge.
     */
    public final int getWallMask(int x, int y) {
        int mask;
        if (this.tiles[(y * this.width) + x] <= 33) {
            mask = 15;
            if (this.tiles[((y - 1) * this.width) + x] < 33) {
                mask = 15 - 1;
            }
            if (this.tiles[((y + 1) * this.width) + x] < 33) {
                mask -= 4;
            }
            if (this.tiles[(y * this.width) + x - 1] < 33) {
                mask -= 8;
            }
            if ((mask & 2) != 0 && this.tiles[(y * this.width) + x + 1] < 33) {
                mask -= 2;
            }
        } else {
            mask = 0;
        }
        return mask;
    }

    public final byte getTile(int x, int y) {
        return this.tiles[(y * this.width) + x];
    }
}
