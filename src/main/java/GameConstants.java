/**
 * Shared lookup tables and tunables held as public statics. Each npcFrameOffsets entry is the
 * running sum of the widths entries before it, for example 28 + 31 = 59 and 59 + 33 = 92, so the
 * two arrays must change together. Npc.width reads widths at state - 10, and Midlet.loadFont
 * passes fontWidths to TextUtil. Several of these fields are not final and can be reassigned at
 * run time.
 */
public final class GameConstants {
    public static final int[] widths = new int[]{28, 31, 33, 27, 22, 22, 20, 20};
    public static final int[] npcFrameOffsets = new int[]{0, 28, 59, 92, 119, 141, 163, 183};
    public static final int[] npcWeaponWidth = new int[]{0, 9, 20, 0, 7, 9};
    public static final int[] npcWeaponSrcX = new int[]{0, 0, 9, 0, 29, 36};
    public static final int[] npcHeadOffsets = new int[]{0, 10, 7, 7, 8, 12, 5, 5, 0, 57};
    public static final int[] weaponOffsetY = new int[]{8, 7, 9, 10, 9, 12};
    public static final int[] weaponOffsetX = new int[]{0, -9, -12, 0, -3, -19};
    public static final int[] npcWeaponOffsetY = new int[]{0, 6, 3, 0, 5, 5};
    public static final int[] attackRange = new int[]{10, 16, 10, 4};
    public static final int[] npcReach = new int[]{15, 14, 14, 10, 11, 21, 14, 0};
    public static int npcFallStep = 8;
    public static final int[] npcStepSizes = new int[]{-10, -8, -6, -4, 0, 4, 6, 8, 10};
    public static byte defaultWeapon = 3;
    public static int spriteOffset = -1;
    public static final int[] fontWidths = new int[]{6, 5, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 7, 5, 6, 6, 5, 5, 5, 5, 7, 5, 6, 5, 7, 8, 6, 7, 5, 5, 8, 5, 6, 5, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 7, 5, 6, 6, 5, 5, 5, 5, 7, 5, 6, 5, 7, 8, 6, 7, 5, 5, 8, 5, 6, 5, 5, 5, 6, 5, 5, 5, 5, 5, 3, 5, 4, 3, 3, 3, 4, 4, 5, 6, 5, 5, 5, 5, 6, 5, 5, 3, 5, 6, 3, 7, 5, 6, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 6, 5, 5, 5, 5, 6, 5, 5, 3, 5, 6, 3, 7, 5, 6, 5, 5, 5, 5, 5, 5, 5, 7, 5, 5, 5, 4, 7, 7, 7, 7, 8, 7, 9, 7};
    public static int blockSize = 64;
}
