/**
 * A shot or an effect. Kinds: 0 muzzle flash, 1 bullet or missile, 2 grenade, 3 explosion, 4 hit,
 * 5 death, 6 spark. Frame sizes per kind are set from the flash images by GameScreen.
 */
public final class Projectile {
    public static int[] widths;
    public static int[] heights;
    /**
     * Frames per kind, as in the flash images.
     */
    private static final int[] frameCounts = {3, 1, 4, 4, 4, 4, 3};
    private static final int bulletSpeed = 12;
    private static final int grenadeSpeed = 6;
    private static final int grenadeLift = -8;

    public int x;
    public int y;
    public int kind;
    public byte facing;
    public int damage;
    public int ownerIndex;
    public int delay;
    public int frame;
    private int fallSpeed = grenadeLift;
    private int travelled;

    /**
     * delay holds the shot back by that many frames; fromShot tells an effect of a shot from one
     * of a strike, which both play the same way.
     */
    public Projectile(int x, int y, int kind, boolean fromShot, byte facing, int damage, int ownerIndex, int delay) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.facing = facing;
        this.damage = damage;
        this.ownerIndex = ownerIndex;
        this.delay = delay;
    }

    public int width() {
        return widths[this.kind];
    }

    public int height() {
        return heights[this.kind];
    }

    /**
     * Advances the shot by one frame and tells whether it goes on. Bullets fly straight until they
     * have crossed the view or left the level; a grenade flies an arc for as long as it rises and
     * falls back to its start height; effects end after their last frame.
     */
    public boolean advance() {
        int step = this.facing == 0 ? -1 : 1;
        if (this.kind == 1) {
            this.x += step * bulletSpeed;
            this.travelled += bulletSpeed;
            return this.travelled < Midlet.viewWidth && this.x + this.width() > 0 && this.x < Midlet.levelWidth;
        }
        this.frame++;
        if (this.kind == 2) {
            this.frame %= frameCounts[2];
            this.x += step * grenadeSpeed;
            this.y += this.fallSpeed;
            this.fallSpeed += 2;
            return this.fallSpeed <= -grenadeLift;
        }
        return this.frame < frameCounts[this.kind];
    }
}
