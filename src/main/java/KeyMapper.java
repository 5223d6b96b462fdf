import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    public static int KEY_UP = 1;
    public static int KEY_DOWN = 2;
    public static int KEY_LEFT = 3;
    public static int KEY_RIGHT = 4;
    public static int KEY_FIRE = 5;
    public static int KEY_SOFT_LEFT = 6;
    public static int KEY_SOFT_RIGHT = 7;

    /**
     * Codes -6 and -7 are tested before getGameAction. After that: RIGHT or '6' gives KEY_RIGHT,
     * LEFT or '4' gives KEY_LEFT, UP or '2' gives KEY_UP, DOWN or '8' gives KEY_DOWN, and FIRE or
     * '5' gives KEY_FIRE.
     */
    public static int mapKey(int keyCode, Canvas canvas) {
        if (keyCode == -6) {
            return KEY_SOFT_LEFT;
        } else if (keyCode == -7) {
            return KEY_SOFT_RIGHT;
        } else if (canvas.getGameAction(keyCode) != Canvas.RIGHT && keyCode != Midlet.keyCode6) {
            if (canvas.getGameAction(keyCode) == Canvas.LEFT || keyCode == Midlet.keyCode4) {
                return KEY_LEFT;
            } else if (canvas.getGameAction(keyCode) == Canvas.UP || keyCode == Midlet.keyCode2) {
                return KEY_UP;
            } else if (!(canvas.getGameAction(keyCode) == Canvas.DOWN || keyCode == Midlet.keyCode8)) {
                // Codes -1 and -4 give 0 even when reported as FIRE, and any unmatched key also
                // gives 0.
                return canvas.getGameAction(keyCode) != Canvas.FIRE && keyCode != Midlet.keyCode5 || keyCode == -1 || keyCode == -4 ? 0 : KEY_FIRE;
            } else {
                return KEY_DOWN;
            }
        } else {
            return KEY_RIGHT;
        }
    }
}
