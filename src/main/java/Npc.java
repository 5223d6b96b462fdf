public final class Npc {
    public byte kind;
    public byte type;
    public byte facing;
    public byte state;
    public byte typeIndex;
    public boolean active = true;
    public int homeX;
    public int y;
    public int x;
    public int stateTimer;
    public int cooldown;
    public byte moveDir;
    public byte action;
    public int reloadTimer;
    public int travelled;
    public static int guardHeight = 36;
    public static int[] speeds = new int[]{6, 4, 5, 5, 5, 4, 7, 5, 7};
    public boolean airborne;
    public int health;
    public boolean chasing;
    public byte lives;

    public final int hitY() {
        // In state 15 the box moves down by npcHeights minus guardHeight. A height of 50 gives y
        // + 14, which aligns the 36-high box with the feet.
        return this.state == 15 ? this.y + Midlet.npcHeights[this.kind] - guardHeight : this.y;
    }

    public final int width() {
        // Frames 10 and above index widths[state - 10], which has 8 entries, so state must
        // stay within 10..17. Kind 9 always uses npcWidths.
        return this.state >= 10 && this.kind != 9 ? (this.type == 0 ? GameConstants.widths[this.state - 10] : Midlet.npcSheetWidths[this.kind]) : Midlet.npcWidths[this.kind];
    }

    public final int height() {
        return this.type == 0 && this.state == 15 ? guardHeight : Midlet.npcHeights[this.kind];
    }

    public final int speed() {
        return speeds[this.type];
    }

    public final void nextFrame() {
        // Since isScrolling returns false, frames cycle 1..6. A frame of 10 or more resets to 1 on
        // the next call.
        ++this.state;
        if (isScrolling() && this.state > 2) {
            this.state = 1;
        } else if (this.state > 6) {
            this.state = 1;
        }
    }

    public static boolean isScrolling() {
        return false;
    }

    public static boolean isVisible() {
        return true;
    }

    public static boolean isFreeMove() {
        return false;
    }
}
