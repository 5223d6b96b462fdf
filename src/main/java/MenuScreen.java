/*
 * Shows the splash states and the menu pages, and turns key presses into actions on Midlet.
 * showPage fills items with the page's entries and resets the selection. keyPressed moves selected
 * or hands the chosen item to choose, which changes a setting, opens another page or calls into
 * Midlet. paint draws the header, the item buttons and the soft keys from the same items and
 * selected. Keys count only while show has made the screen active, screenState is 0 and nothing is
 * loading.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The splash states 1 to 3 and the menu pages. A page is a list of items, each named by the index
 * of its label in Midlet.strings. Pages: 38 main menu, 2 pause, 14 high scores, 35 about, 1 buy.
 * 2 and 8 move, 5 or the left soft key chooses, the right soft key goes back.
 */
public final class MenuScreen extends BaseCanvas {
    private static final int CONTINUE = 30;
    private static final int NEW_GAME = 31;
    private static final int DIFFICULTY = 32;
    private static final int MUSIC = 33;
    private static final int SCORES = 34;
    private static final int ABOUT = 35;
    private static final int EXIT = 36;
    private static final int RESUME = 37;
    private static final int MAIN_MENU = 38;
    private static final int BUY = 39;
    /**
     * Label indexes in Midlet.strings for difficulty 1, 2 and 3; label reads entry difficulty - 1,
     * so difficulty must stay in 1..3.
     */
    private static final int[] difficultyNames = {14, 22, 45};

    private final Midlet midlet;
    public int screenState;
    private int page;
    /**
     * Eight slots, as many as the main menu fills when both Continue and Buy are shown.
     */
    private int[] items = new int[8];
    private int itemCount;
    private int selected;
    /**
     * Set by show and cleared by hide; keyPressed ignores every key while it is false.
     */
    private boolean active;

    public MenuScreen(Midlet midlet) {
        this.midlet = midlet;
    }

    public void init() {
        this.layoutScreen(true);
    }

    /**
     * Reads the payment settings when this build takes payment.
     */
    public void updateStatus() {
        if (Midlet.paymentEnabled) {
            this.midlet.readAppProperties();
        }
    }

    public void refresh() {
        this.repaint();
        // Makes the pending paint finish before this method returns.
        this.serviceRepaints();
    }

    public void show() {
        this.active = true;
    }

    public void hide() {
        this.active = false;
    }

    private void add(int item) {
        this.items[this.itemCount++] = item;
    }

    /**
     * Opens a page with its first item selected.
     */
    public void showPage(int page) {
        this.page = page;
        // Each branch below adds at least one item, which the modulo arithmetic in keyPressed
        // relies on.
        this.itemCount = 0;
        this.selected = 0;
        if (page == MAIN_MENU) {
            if (Midlet.hasSavedGame()) {
                this.add(CONTINUE);
            }
            this.add(NEW_GAME);
            this.add(DIFFICULTY);
            this.add(MUSIC);
            this.add(SCORES);
            this.add(ABOUT);
            if (Midlet.paymentEnabled) {
                this.add(BUY);
            }
            this.add(EXIT);
        } else if (page == 2) {
            this.add(RESUME);
            this.add(MUSIC);
            this.add(MAIN_MENU);
        } else {
            if (page == 1 && Midlet.paymentEnabled) {
                this.add(BUY);
            }
            this.add(MAIN_MENU);
        }
    }

    private void choose(int item) {
        if (item == CONTINUE) {
            this.midlet.showPlayScreen();
        } else if (item == NEW_GAME) {
            this.midlet.resetSettings();
        } else if (item == DIFFICULTY) {
            // Cycles 1, 2, 3: with difficulty 3, 3 % 3 + 1 gives 1.
            Midlet.difficulty = (byte) (Midlet.difficulty % 3 + 1);
            this.midlet.saveSettings();
        } else if (item == MUSIC) {
            Midlet.musicOn = !Midlet.musicOn;
            this.midlet.saveSettings();
        } else if (item == SCORES) {
            this.showPage(14);
        } else if (item == ABOUT) {
            this.showPage(ABOUT);
        } else if (item == EXIT) {
            this.midlet.exitGame();
        } else if (item == RESUME) {
            this.midlet.returnToGame();
        } else if (item == BUY && this.page == 1) {
            this.midlet.sendSms();
        } else if (item == BUY) {
            this.showPage(1);
        } else if (this.page == 2) {
            this.midlet.endLevel(MAIN_MENU);
        } else {
            this.showPage(MAIN_MENU);
        }
    }

    public void keyPressed(int keyCode) {
        if (!this.active || this.screenState != 0 || Midlet.loading) {
            return;
        }
        int action = KeyMapper.mapKey(keyCode, this);
        if (action == KeyMapper.KEY_UP) {
            // Moving up wraps: with 6 items and the first selected, (0 + 6 - 1) % 6 selects the
            // last.
            this.selected = (this.selected + this.itemCount - 1) % this.itemCount;
        } else if (action == KeyMapper.KEY_DOWN) {
            this.selected = (this.selected + 1) % this.itemCount;
        } else if (action == KeyMapper.KEY_FIRE || action == KeyMapper.KEY_SOFT_LEFT) {
            this.choose(this.items[this.selected]);
        } else if (action == KeyMapper.KEY_SOFT_RIGHT) {
            // Back from the pause page resumes the game; on the main page it does nothing.
            if (this.page == 2) {
                this.midlet.returnToGame();
            } else if (this.page != MAIN_MENU) {
                this.showPage(MAIN_MENU);
            }
        }
        // Repaints after every key, handled or not, so a new selection or page shows at once.
        this.repaint();
    }

    private String label(int item) {
        String text = Midlet.strings[item];
        if (item == DIFFICULTY) {
            return text + ": " + Midlet.strings[difficultyNames[Midlet.difficulty - 1]];
        } else if (item == MUSIC) {
            return text + ": " + Midlet.strings[Midlet.musicOn ? 12 : 13];
        }
        return text;
    }

    public void paint(Graphics g) {
        if (this.screenState == 1 || this.screenState == 2) {
            // Placeholder logo screens, drawn before and while the resources load.
            g.setColor(this.screenState == 1 ? 0x102040 : 0x401010);
            g.fillRect(0, 0, Midlet.viewWidth, Midlet.viewHeight);
            return;
        }
        // Other non-zero states, and any time resources are loading, show the title instead of the
        // menu.
        if (this.screenState != 0 || Midlet.loading) {
            Midlet.drawTitle(g);
            return;
        }
        int centerX = Midlet.viewWidth / 2;
        TextUtil font = Midlet.fontRenderer;
        g.setColor(0);
        g.fillRect(0, 0, Midlet.viewWidth, Midlet.viewHeight);
        int y = 8;
        if (this.page == 14) {
            font.drawLine(g, Midlet.strings[SCORES], centerX, y, 1, false);
            for (int i = 0; i < 5; ++i) {
                font.drawLine(g, (i + 1) + ". " + this.midlet.highScores[i], centerX, y += font.lineHeight, 1, false);
            }
        } else if (this.page == ABOUT) {
            // The '~' puts the name and version on a line of their own above the about text.
            font.drawText(g, Midlet.strings[0] + " " + Midlet.version + "~" + Midlet.strings[46], centerX, y, Midlet.viewWidth - 10, 1, false);
        } else if (this.page == 1 && this.midlet.statusText != null) {
            font.drawText(g, this.midlet.statusText, centerX, y, Midlet.viewWidth - 10, 1, false);
        } else {
            font.drawLine(g, Midlet.strings[this.page == 2 ? RESUME : 0], centerX, y, 1, false);
        }
        // Items are stacked 4 pixels apart and centred with a 20 pixel shift down: a 320 pixel
        // view with 28 pixel buttons and 6 items starts at (320 - 192) / 2 + 20 = 84.
        int step = Button.buttonHeight + 4;
        y = (Midlet.viewHeight - this.itemCount * step) / 2 + 20;
        int x = (Midlet.viewWidth - Button.buttonWidth) / 2;
        for (int i = 0; i < this.itemCount; ++i, y += step) {
            g.drawImage(Midlet.buttonImage, x, y, 0);
            if (i == this.selected) {
                g.setColor(0xffffff);
                g.drawRect(x - 2, y - 2, Button.buttonWidth + 3, Button.buttonHeight + 3);
            }
            // Centres the label vertically in its button, 2 pixels lower.
            font.drawLine(g, this.label(this.items[i]), centerX, y + (Button.buttonHeight - font.lineHeight) / 2 + 2, 1, false);
        }
        int keyY = Midlet.viewHeight - 2 - this.midlet.softKeyImage.getHeight();
        // Soft key images 0 and 1 go in the bottom-left and bottom-right corners.
        this.midlet.drawButton(g, 0, 2, keyY);
        this.midlet.drawButton(g, 1, Midlet.viewWidth - 2 - this.midlet.softKeyImage.getWidth(), keyY);
    }
}
