public final class Npc {
    public byte kind;
    public byte stateIndex;
    public byte direction;
    public byte animFrame;
    public byte typeIndex;
    public boolean active = true;
    public int spawnX;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public byte group;
    public byte variant;
    public int targetY;
    public int targetX;
    public static int hitPoints = 36;
    public static int[] frameCounts = new int[]{6, 4, 5, 5, 5, 4, 7, 5, 7};
    public boolean stunned;
    public int ammo;
    public boolean flipped;

    public final int getX() {
        // At frame 15 the box moves right by levelScores minus hitPoints. A width of 50 gives posX
        // + 14, which aligns the 36-wide box with the right edge.
        return this.animFrame == 15 ? this.posX + Midlet.levelScores[this.typeIndex] - hitPoints : this.posX;
    }

    public final int getFrameIndex() {
        // Frames 10 and above index widths[animFrame - 10], which has 8 entries, so animFrame must
        // stay within 10..17. typeIndex 9 always uses frameOffsets.
        return this.animFrame >= 10 && this.typeIndex != 9 ? (this.stateIndex == 0 ? GameConstants.widths[this.animFrame - 10] : Midlet.altFrameOffsets[this.typeIndex]) : Midlet.frameOffsets[this.typeIndex];
    }

    public final int getWidth() {
        return this.stateIndex == 0 && this.animFrame == 15 ? hitPoints : Midlet.levelScores[this.typeIndex];
    }

    public final int getHeight() {
        return frameCounts[this.stateIndex];
    }

    public final void nextFrame() {
        // Since isLooping returns false, frames cycle 1..6. A frame of 10 or more resets to 1 on
        // the next call.
        ++this.animFrame;
        if (isLooping() && this.animFrame > 2) {
            this.animFrame = 1;
        } else if (this.animFrame > 6) {
            this.animFrame = 1;
        }
    }

    public static boolean isLooping() {
        return false;
    }

    public static boolean isFlipped() {
        return true;
    }

    public static boolean isStatic() {
        return false;
    }
}
