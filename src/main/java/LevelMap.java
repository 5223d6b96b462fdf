import javax.microedition.lcdui.Graphics;

/**
 * A level's tile grid and its exits. Tile codes: 0 air, 1 floor, 2 wall, 3 floor that can be
 * dropped through, 4 ladder, 5 ladder top that can be stood on. Each exit is a tile position
 * with a state that becomes 2 once its dialog has played.
 */
public final class LevelMap {
    private static final int[] skyColors = {0x6090c0, 0x405878, 0x806050, 0x304030, 0x9090a0, 0x202840};

    public int cols;
    public int rows;
    public int[][] tiles;
    public int exitCount;
    public int[] exitStates;
    private int[] exitX;
    private int[] exitY;
    private final int level;
    public int originX;
    public int originY;
    public boolean viewChanged;

    public LevelMap(int cols, int rows, int level) {
        this.cols = cols;
        this.rows = rows;
        this.level = level;
        this.tiles = new int[cols][rows];
    }

    /**
     * Makes room for exitCount exits.
     */
    public void prepare() {
        this.exitStates = new int[this.exitCount];
        this.exitX = new int[this.exitCount];
        this.exitY = new int[this.exitCount];
    }

    /**
     * Places exit index at the tile (tileX, tileY). Every exit type plays the level's dialog.
     */
    public void setExit(int index, int type, int tileX, int tileY) {
        this.exitX[index] = tileX;
        this.exitY[index] = tileY;
    }

    /**
     * Publishes the level's size in pixels.
     */
    public void finishMap() {
        Midlet.levelWidth = this.cols * Midlet.tileSize;
        Midlet.levelHeight = this.rows * Midlet.tileSize;
    }

    public void release() {
        this.tiles = null;
        this.exitStates = null;
        this.exitX = null;
        this.exitY = null;
    }

    private int codeAt(int tileX, int tileY) {
        return tileX < 0 || tileY < 0 || tileX >= this.cols || tileY >= this.rows ? 0 : this.tiles[tileX][tileY];
    }

    /**
     * 1 where the tile can be stood on, else 0. Outside the map there is nothing to stand on.
     */
    public int floorAt(int tileX, int tileY) {
        int code = this.codeAt(tileX, tileY);
        return code == 1 || code == 3 || code == 5 ? 1 : 0;
    }

    public boolean isPlatform(int tileX, int tileY) {
        return this.floorAt(tileX, tileY) == 1;
    }

    public boolean isWall(int tileX, int tileY) {
        return this.codeAt(tileX, tileY) == 2;
    }

    public boolean isDropThrough(int tileX, int tileY) {
        return this.codeAt(tileX, tileY) == 3;
    }

    /**
     * True on a ladder, where a jump climbs and a press down climbs down.
     */
    public boolean isLadder(int tileX, int tileY) {
        int code = this.codeAt(tileX, tileY);
        return code == 4 || code == 5;
    }

    /**
     * True when the pixel row y lies in the tile row of an unused exit that overlaps x..x+width.
     * The exit found becomes GameScreen.exitSlot.
     */
    public boolean isAtExit(int x, int width, int y) {
        int size = Midlet.tileSize;
        for (int i = 0; i < this.exitCount; ++i) {
            if (this.exitStates[i] != 2 && y / size == this.exitY[i] && x < (this.exitX[i] + 1) * size && x + width > this.exitX[i] * size) {
                GameScreen.exitSlot = i;
                return true;
            }
        }
        return false;
    }

    /**
     * Sky, floors and walls.
     */
    public void drawBack(Graphics g, int cameraX, int cameraY) {
        g.setColor(skyColors[this.level % skyColors.length]);
        g.fillRect(0, 0, Midlet.viewWidth, Midlet.viewHeight);
        int size = Midlet.tileSize;
        for (int col = Math.max(0, cameraX / size); col < this.cols && col * size < cameraX + Midlet.viewWidth; ++col) {
            for (int row = Math.max(0, cameraY / size); row < this.rows && row * size < cameraY + Midlet.viewHeight; ++row) {
                int code = this.tiles[col][row];
                int x = col * size - cameraX + Midlet.cameraOffsetX;
                int y = row * size - cameraY + Midlet.cameraOffsetY;
                if (code == 1) {
                    g.setColor(0x805020);
                    g.fillRect(x, y, size, size);
                } else if (code == 2) {
                    g.setColor(0x505050);
                    g.fillRect(x, y, size, size);
                } else if (code == 3 || code == 5) {
                    g.setColor(0xa07040);
                    g.fillRect(x, y, size, size / 4);
                }
            }
        }
    }

    /**
     * Exits behind the characters, ladders in front of them.
     */
    public void drawFront(Graphics g, int cameraX, int cameraY, boolean front) {
        int size = Midlet.tileSize;
        if (!front) {
            for (int i = 0; i < this.exitCount; ++i) {
                g.setColor(this.exitStates[i] == 2 ? 0x303030 : 0x20a040);
                g.fillRect(this.exitX[i] * size - cameraX + Midlet.cameraOffsetX, (this.exitY[i] - 1) * size - cameraY + Midlet.cameraOffsetY, size, size * 2);
            }
            return;
        }
        g.setColor(0xd0c040);
        for (int col = Math.max(0, cameraX / size); col < this.cols && col * size < cameraX + Midlet.viewWidth; ++col) {
            for (int row = Math.max(0, cameraY / size); row < this.rows && row * size < cameraY + Midlet.viewHeight; ++row) {
                if (this.isLadder(col, row)) {
                    int x = col * size - cameraX + Midlet.cameraOffsetX;
                    int y = row * size - cameraY + Midlet.cameraOffsetY;
                    g.drawRect(x + 2, y, size - 5, size - 1);
                    g.drawLine(x + 2, y + size / 2, x + size - 3, y + size / 2);
                }
            }
        }
    }
}
