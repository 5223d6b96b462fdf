import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas shared by the menu and the play screen.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * Sets full-screen mode and publishes the resulting size through Midlet.setViewSize.
     */
    public final void layoutScreen(boolean fullScreen) {
        this.setFullScreenMode(fullScreen);
        Midlet.setViewSize(this.getWidth(), this.getHeight());
    }
}
