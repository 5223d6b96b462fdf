/*
 * Application entry point and holder of shared global state. startApp runs once: it builds the
 * menu screen and steps it through three splash states with two-second pauses, loading the font,
 * strings, images and saved settings in between, then shows menu page 38. Play sessions start
 * through resetSettings or showPlayScreen and end through endLevel, each loading or unloading the
 * game screen on a worker thread while the static loading flag is true. showMenuPage and
 * returnToGame switch between the paused game and the menu. Progress and high scores persist
 * through SettingsStore in one fixed field order, and PaymentListener relays payment events to
 * both screens.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    /**
     * Cleared in startApp when payment is off, or by readAppProperties when a parameter is
     * missing; sendSms does nothing while it is false.
     */
    public boolean smsEnabled = true;
    public PaymentListener paymentHandler;
    public static boolean paymentDone = false;
    public static String version = "1.0";
    public static boolean drawingTitle;
    public static boolean paymentEnabled = false;
    public static boolean gameRunning = false;
    public static boolean musicOn = false;
    public static byte difficulty = 2;
    public static byte blastKnockback = 3;
    public static byte maxHealth = 40;
    public static byte spareByte = 0;
    public static int cameraOffsetX = 0;
    public static int cameraOffsetY = 0;
    public int pendingPage;
    public static int[] npcSheetHeights;
    public static int[] spareTable2;
    public static int[] spareTable3;
    public static byte spareByte3;
    public static byte[] savedAmmo;
    public static boolean[] savedWeaponUnlocked;
    public static int levelWidth;
    public static int levelHeight;
    public static int tileSize = 16;
    public static int spareInt6;
    public static int scrollX;
    public static int scrollY;
    public static int viewX;
    public static int viewY;

    public MenuScreen menuScreen;
    public GameScreen playScreen;
    public Display display;

    public Image softKeyImage;
    public Image menuIcons;
    public static int iconWidth;
    public static int iconHeight;

    private static Random random = new Random();
    public static boolean appStarted;
    public static boolean loading = true;

    /**
     * Five entries in descending order; recordScore inserts into it, and saveSettings and
     * loadSettings store and read it as five longs.
     */
    public long[] highScores = {500L, 400L, 300L, 200L, 100L};

    // Level progress
    private static byte levelCode = -1;
    public static byte savedHealth;
    public static int coins;
    public static byte lives;

    public static int[][] npcHealthTable;
    public static byte[] attackPowers;
    public static byte[] weaponDamage;
    public static Image buttonImage;

    public static Image itemsImage;
    public static int itemIconHeight;
    public static int[] npcHeights;
    public static int[] npcWidths;
    public static int[] npcSheetWidths;

    // Key code mappings
    public static int keyCode1 = 49;
    public static int keyCode2 = 50;
    public static int keyCode3 = 51;
    public static int keyCode4 = 52;
    public static int keyCode5 = 53;
    public static int keyCode6 = 54;
    public static int keyCode8 = 56;
    public static int frameMillis = 100;

    public static int viewWidth;
    public static int viewHeight;

    public static String[] strings;
    public static TextUtil fontRenderer;

    static {
        npcHealthTable = new int[][]{{8, 16, 12, 8, 20, 16, 8, 1, 160}, {10, 20, 16, 10, 24, 20, 12, 1, 200}, {12, 24, 20, 12, 32, 24, 16, 1, 240}};
        attackPowers = new byte[]{6, 8, 8, 4, 3, 10, 4, 0, 3};
        weaponDamage = new byte[]{4, 6, 3, 12, 8, 10, 24};
        savedAmmo = new byte[7];
        savedWeaponUnlocked = new boolean[3];
    }

    public void startApp() {
        // appStarted keeps this setup from running again if the platform calls startApp a second
        // time.
        if (!appStarted) {
            display = Display.getDisplay(this);
            menuScreen = new MenuScreen(this);
            menuScreen.init();
            loading = false;
            menuScreen.screenState = 1;
            display.setCurrent(menuScreen);
            menuScreen.refresh();

            // Each sleep holds a splash state on screen for two seconds and blocks the calling
            // thread meanwhile.
            try {
                Thread.sleep(2000L);
            } catch (Exception ignored) {
            }

            // Falls back to "1.0" when the descriptor has no MIDlet-Version.
            version = getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "1.0";
            }

            random = new Random();
            loadFont();
            loadStrings();
            loadImages();
            loadSettings();

            // paymentHandler is created only here. Without payment, smsEnabled is turned off, and
            // that is what keeps sendSms from touching the null handler.
            if (paymentEnabled) {
                paymentHandler = new PaymentListener();
            } else {
                smsEnabled = false;
            }

            menuScreen.updateStatus();
            appStarted = true;
            loading = false;
            menuScreen.screenState = 2;
            menuScreen.refresh();

            try {
                Thread.sleep(2000L);
            } catch (Exception ignored) {
            }

            menuScreen.screenState = 3;
            menuScreen.refresh();

            try {
                Thread.sleep(2000L);
            } catch (Exception ignored) {
            }

            menuScreen.screenState = 0;
            menuScreen.showPage(38);
            menuScreen.show();
            menuScreen.refresh();
        }
    }

    public void destroyApp(boolean unconditional) {
        display.setCurrent(null);
    }

    public static int randomInRange(int min, int max) {
        if (min == max) {
            return min;
        } else {
            // Picks a value in min..max inclusive: for min 1 and max 6 the modulus is 6, giving 1
            // to 6.
            return min + Math.abs(random.nextInt()) % (max - min + 1);
        }
    }

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        scrollX = 0;
        scrollY = 0;
        // The scroll offsets reset to 0, while viewX and viewY start equal to the view size.
        viewX = viewWidth;
        viewY = viewHeight;
    }

    private void loadImages() {
        try {
            menuIcons = Image.createImage("/images/menuicons.png");
            // menuicons.png holds two icons side by side; drawButton picks one at iconIndex *
            // iconWidth.
            iconWidth = menuIcons.getWidth() / 2;
            iconHeight = menuIcons.getHeight();
            softKeyImage = Image.createImage("/images/soft.png");
            buttonImage = Image.createImage("/images/button.png");
            // Button's size statics come from this image, so they stay unset if loading fails
            // here.
            Button.buttonHeight = buttonImage.getHeight();
            Button.buttonWidth = buttonImage.getWidth();
            itemsImage = Image.createImage("/images/items.png");
            itemIconHeight = itemsImage.getHeight();
        } catch (Exception ignored) {
        }
    }

    private static void loadStrings() {
        ResourceReader reader = new ResourceReader("/strings.txt");
        try {
            String text = reader.readAll();
            reader.close();
            // The array is sized by countLines first. getLine is 1-based, hence the index - 1
            // slot, and each call scans from the start of the text again.
            int lines = Collision.countLines(text);
            strings = new String[lines];
            String line;
            int index = 0;
            while (true) {
                index++;
                if (index > lines) {
                    break;
                }
                line = Collision.getLine(text, index);
                // A null line ends the loop early and leaves the remaining slots null.
                if (line == null) {
                    break;
                }
                strings[index - 1] = line;
            }
        } catch (Exception ignored) {
        }
    }

    private static void loadFont() {
        String fontConfig = null;
        ResourceReader reader = new ResourceReader("/font.txt");
        try {
            fontConfig = reader.readAll();
            reader.close();
        } catch (Exception ignored) {
        }
        // If font.txt cannot be read, fontConfig stays null and is passed on as it is.
        fontRenderer = new TextUtil("/images/font.png", fontConfig, 3, 9, GameConstants.fontWidths, -1, -1);
    }

    public final void loadSettings() {
        try {
            SettingsStore store = new SettingsStore("settings", "SETTINGS");
            store.open();
            // An empty store leaves every default in place.
            if (!store.isEmpty()) {
                difficulty = store.readByte();
                musicOn = store.readBoolean();
                savedHealth = store.readByte();
                coins = store.readInt();
                levelCode = store.readByte();
                int i;
                for (i = 0; i < 7; ++i) {
                    savedAmmo[i] = store.readByte();
                }
                for (i = 0; i < 3; ++i) {
                    savedWeaponUnlocked[i] = store.readBoolean();
                }
                lives = store.readByte();
                for (i = 0; i < 5; ++i) {
                    highScores[i] = store.readLong();
                }
            }
        } catch (Exception ignored) {
            // A read failure marks no saved level, so hasSavedGame returns false; fields read
            // before the failure keep their new values.
            levelCode = -1;
        }
    }

    public final void saveSettings() {
        System.out.println("LEVEL SAVED === " + levelCode);
        try {
            SettingsStore store = new SettingsStore("settings", "SETTINGS");
            store.write("SETTINGS");
            // Record layout: difficulty, musicOn, savedHealth, coins, levelCode, 7 ammo counts, 3
            // unlocked weapons, lives, 5 high scores. Keep it in step with loadSettings.
            store.write(difficulty);
            store.write(musicOn);
            store.write(savedHealth);
            store.write(coins);
            store.write(levelCode);
            int i;
            for (i = 0; i < 7; ++i) {
                store.write(savedAmmo[i]);
            }
            for (i = 0; i < 3; ++i) {
                store.write(savedWeaponUnlocked[i]);
            }
            store.write(lives);
            for (i = 0; i < 5; ++i) {
                store.write(highScores[i]);
            }
            // Nothing persists until save runs; any exception on the way is swallowed and the data
            // is lost.
            store.save();
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts a new game with only savedAmmo[0] and savedWeaponUnlocked[0] set. It saves before
     * opening the play screen, so the reset survives an exit.
     */
    public final void resetSettings() {
        savedHealth = maxHealth;
        coins = 0;
        levelCode = 0;
        lives = 3;
        for (int i = 0; i < 7; ++i) {
            savedAmmo[i] = 0;
        }
        for (int i = 0; i < 3; ++i) {
            savedWeaponUnlocked[i] = false;
        }
        savedAmmo[0] = 1;
        savedWeaponUnlocked[0] = true;
        saveSettings();
        showPlayScreen();
    }

    /**
     * loading stays true while resources load on a separate thread, which keeps the UI thread
     * free. It is cleared just before start.
     */
    public final void showPlayScreen() {
        loading = true;
        menuScreen.hide();
        playScreen = new GameScreen(this);
        display.setCurrent(playScreen);
        playScreen.requestRedraw();
        gameRunning = true;
        new Thread() {
            public final void run() {
                // Resources load before start, so the game loop never runs on half-loaded data;
                // loading is cleared in between.
                playScreen.loadResources();
                loading = false;
                playScreen.start();
            }
        }.start();
    }

    public final void exitGame() {
        destroyApp(false);
        notifyDestroyed();
    }

    public final void endLevel(int page) {
        // Stored in a field so the worker thread can read the page after endLevel returns.
        pendingPage = page;
        loading = true;
        // The game stops on the calling thread before unloading begins on the worker.
        playScreen.stop();
        new Thread() {
            public final void run() {
                playScreen.unloadResources();
                // Dropping the screen reference before System.gc lets its resources be reclaimed
                // before the menu returns.
                playScreen = null;
                gameRunning = false;
                System.gc();
                showMenuPage(pendingPage);
                // loading is cleared only after the menu page is set, then the menu repaints.
                loading = false;
                menuScreen.refresh();
            }
        }.start();
    }

    public final void drawButton(Graphics g, int iconIndex, int x, int y) {
        g.drawImage(softKeyImage, x, y, 0);
        // Centres the icon on the soft key: a 30-wide key and a 12-wide icon put the icon 9 pixels
        // in.
        g.drawRegion(menuIcons, iconIndex * iconWidth, 0, iconWidth, iconHeight, 0, x + (softKeyImage.getWidth() - iconWidth) / 2, y + (softKeyImage.getHeight() - iconHeight) / 2, 0);
    }

    public static void drawTitle(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, viewHeight);
        try {
            // If the font or strings are not loaded yet, the exception is swallowed and only the
            // black fill shows.
            fontRenderer.drawText(g, strings[0], viewWidth / 2, (viewHeight - fontRenderer.lineHeight) / 2, 1, false);
        } catch (Exception ignored) {
        }
    }

    public static boolean hasSavedGame() {
        // A saved game counts only when a level code above 0 was stored and payment is off.
        return levelCode > 0 && !paymentEnabled;
    }

    public final void recordScore(int score) {
        int pos = 4;
        boolean qualifies = false;
        // Walks up from the lowest slot while the score beats it; a tie does not qualify. For
        // scores 500, 400, 300, 200, 100 and a score of 350, pos goes 4 to 1, becomes 2, then 300
        // and 200 shift down and 350 lands in slot 2.
        while (pos >= 0 && score > highScores[pos]) {
            --pos;
            qualifies = true;
        }
        if (qualifies) {
            ++pos;
            for (int i = 4; i > pos; --i) {
                highScores[i] = highScores[i - 1];
            }
            highScores[pos] = score;
            // Settings are saved only when the table changed.
            saveSettings();
        }
    }

    public void pauseApp() {
        if (playScreen != null) {
            playScreen.pauseGame();
        }
    }

    public final void showMenuPage(int page) {
        try {
            // playScreen may be null here; the try still lets the menu show.
            playScreen.paused = true;
            playScreen.stop();
        } catch (Exception ignored) {
        }
        display.setCurrent(menuScreen);
        menuScreen.showPage(page);
        menuScreen.show();
        menuScreen.refresh();
    }

    public final void returnToGame() {
        menuScreen.hide();
        display.setCurrent(playScreen);
        // Undoes showMenuPage by clearing paused and calling start again.
        playScreen.paused = false;
        playScreen.start();
        playScreen.requestRedraw();
    }

    public final void sendSms() {
        if (smsEnabled) {
            if (isSmsReady()) {
                // smsParams[0] holds Short-Number and smsParams[1] holds Code, as read by
                // readAppProperties.
                paymentHandler.send(smsParams[0], smsParams[1]);
            }
        }
    }

    public final boolean isSmsReady() {
        return paymentHandler.isReady();
    }


    public static byte getLevelCode() {
        return levelCode;
    }

    public static void setLevelCode(byte code) {
        levelCode = code;
    }

    public String[] smsParams = {"", "", ""};
    public String statusText;

    public final void readAppProperties() {
        String[] keys = {"Short-Number", "Code", "Payment-Text"};
        // Each key is tried bare, then with the "MIDlet-" prefix. The first key missing under both
        // names disables SMS and stops the loop, which needs paymentHandler to exist already.
        for (int i = 0; i < 3; ++i) {
            smsParams[i] = getAppProperty(keys[i]);
            if (smsParams[i] == null || smsParams[i].length() == 0) {
                smsParams[i] = getAppProperty("MIDlet-" + keys[i]);
                if (smsParams[i] == null || smsParams[i].length() == 0) {
                    smsParams[i] = "";
                    smsEnabled = false;
                    this.statusText = strings[21];
                    this.paymentHandler.smsDisabled = true;
                    return;
                }
            }
        }
        String paramValue = null;
        try {
            paramValue = getAppProperty("noSMS");
        } catch (Exception ignored) {
        }
        if (paramValue != null) {
            // noSMS set to 1 disables SMS and any other number enables it, while a missing noSMS
            // disables it.
            this.paymentHandler.smsDisabled = Integer.parseInt(paramValue) == 1;
        } else {
            this.paymentHandler.smsDisabled = true;
        }
        // Builds the status from string entries 18 to 20 and the Code and Short-Number values,
        // then adds "~" and the Payment-Text.
        statusText = strings[18] + strings[19] + smsParams[1] + strings[20] + smsParams[0] + "~" + smsParams[2];
    }

    public final class PaymentListener extends BaseListener implements Runnable {
        private final Midlet midlet;

        public PaymentListener() {
            midlet = Midlet.this;
        }

        /**
         * Repaints whichever screens currently exist.
         */
        public final void onUpdate() {
            if (midlet.menuScreen != null) {
                midlet.menuScreen.refresh();
            }
            if (midlet.playScreen != null) {
                midlet.playScreen.requestRedraw();
            }
        }

        public final void onPaid() {
            // Switches the status to string 17 and sets paymentDone for other code to read.
            midlet.statusText = strings[17];
            paymentDone = true;
            if (midlet.menuScreen != null) {
                midlet.menuScreen.refresh();
            }
            if (midlet.playScreen != null) {
                midlet.playScreen.requestRedraw();
            }
        }
    }

}
