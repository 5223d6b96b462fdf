/**
 * Size of a menu item, taken from images/button.png by Midlet.loadImages.
 */
public final class Button {
    public static int buttonWidth;
    public static int buttonHeight;
}
