/*
 * Runs a scripted cutscene. Black bars grow from the top and bottom over 20 ticks, then each line
 * is typed out one character per update beside a speaker portrait. All state is static.
 * startDialog arms the delay, updateDialog counts it down once per tick and then reveals
 * characters, and handleInput lets fire finish or advance a line and the right soft key run to the
 * end. drawDialog paints the current state, and advanceText is the single step that moves to the
 * next line and chooses its slot, returning activeDialog to -1 after the last line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays one of five scripted dialogs. For dialog d, line i shows portrait portraitIds[d][i] and
 * text strings[messageIds[d][i]]. Each row must have at least lineCounts[d] entries.
 */
public final class DialogBox {
    private static final byte[][] portraitIds = new byte[][]{{0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 1, 1, 1, 0, 1}, {0, 0, 1, 1, 0, 0, 0, 0, 1, 0}, {0, 2, 2, 0, 0, 2, 2, 2, 0, 2, 2, 2}, {0, 1, 1, 0, 1, 0, 1, 1, 1, 1}, {0, 3, 3, 0, 0, 3, 3, 3, 3}};
    private static final byte[][] messageIds = new byte[][]{{58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 44, 71}, {72, 73, 74, 75, 76, 77, 78, 79, 80, 81}, {58, 23, 24, 25, 26, 28, 29, 40, 41, 42, 43, 56}, {57, 82, 83, 84, 85, 86, 87, 88, 89, 90}, {91, 92, 93, 94, 95, 96, 97, 98, 99}};
    private static final byte[] lineCounts = new byte[]{15, 10, 12, 10, 9};
    private static Image portraitImage;
    private static int portraitWidth;
    private static int portraitHeight;
    private static Image skipImage;
    /**
     * Counts down from 20 after startDialog; while it is above zero the bars are still growing and
     * fire input is ignored.
     */
    private static int delayTicks;
    /**
     * Characters revealed so far in the line that is typing; it runs up to 15 past the text length
     * as a pause before the line advances on its own.
     */
    private static int charsShown;
    private static int portraitIndex;
    /**
     * -1 when only the top slot is in use; otherwise the portrait in the bottom slot, whose text
     * is then the one being typed.
     */
    private static int secondPortrait;
    private static String firstText;
    private static String secondText;
    private static int lineIndex;
    private static int activeDialog;

    public static void initPortraits() {
        // -1 means no dialog, which isDialogActive relies on.
        activeDialog = -1;
        try {
            portraitImage = Image.createImage("/images/portraits.png");
            // portraits.png holds four portraits side by side, so the portrait values in
            // portraitIds must stay within 0..3.
            portraitWidth = portraitImage.getWidth() / 4;
            portraitHeight = portraitImage.getHeight();
            skipImage = Image.createImage("/images/skip.png");
        } catch (Exception ignored) {
        }
    }

    public static boolean isDialogActive() {
        return activeDialog != -1;
    }

    public static void startDialog(int dialogId) {
        activeDialog = dialogId;
        lineIndex = -1;
        delayTicks = 20;
        secondPortrait = -1;
    }

    private static void clearDialog() {
        activeDialog = -1;
    }

    public static void updateDialog() {
        if (delayTicks > 0) {
            --delayTicks;
            if (delayTicks == 0) {
                advanceText();
            }
        } else if (secondPortrait == -1) {
            // The 15 extra updates keep a fully typed line on screen before updateDialog advances
            // it.
            if (charsShown < firstText.length() + 15) {
                ++charsShown;
            } else {
                advanceText();
            }
        } else if (charsShown < secondText.length() + 15) {
            ++charsShown;
        } else {
            advanceText();
        }
    }

    public static void drawDialog(Graphics g) {
        // Grows 2 pixels per tick: delayTicks 20 gives 0 and delayTicks 0 gives 40.
        int barHeight = (20 - delayTicks) * 2;
        g.setColor(0);
        g.fillRect(0, 0, Midlet.viewWidth, barHeight);
        g.fillRect(0, Midlet.viewHeight - barHeight, Midlet.viewWidth, barHeight);
        if (lineIndex != -1) {
            g.setColor(59, 103, 107);
            g.drawRect(2, 2, 3 + portraitWidth, 3 + portraitHeight);
            g.drawRegion(portraitImage, portraitIndex * portraitWidth, 0, portraitWidth, portraitHeight, 0, 4, 4, 0);
            int length;
            if (secondPortrait == -1) {
                if (charsShown > firstText.length()) {
                    length = firstText.length();
                } else {
                    length = charsShown;
                }
                Midlet.fontRenderer.drawText(g, firstText.substring(0, length), 4 + portraitWidth + 4, 2, Midlet.viewWidth - 6 - portraitWidth - 8, 0, false);
            } else {
                if (charsShown > secondText.length()) {
                    length = secondText.length();
                } else {
                    length = charsShown;
                }
                // When the bottom slot is used, the top text is drawn in full and only the bottom
                // text is cut to charsShown.
                Midlet.fontRenderer.drawText(g, firstText, 4 + portraitWidth + 4, 2, Midlet.viewWidth - 6 - portraitWidth - 8, 0, false);
                g.drawRect(2, Midlet.viewHeight - barHeight + 2, 3 + portraitWidth, 3 + portraitHeight);
                g.drawRegion(portraitImage, secondPortrait * portraitWidth, 0, portraitWidth, portraitHeight, 0, 4, Midlet.viewHeight - barHeight + 2 + 2, 0);
                Midlet.fontRenderer.drawText(g, secondText.substring(0, length), 4 + portraitWidth + 4, Midlet.viewHeight - barHeight + 2, 0, false);
            }
        }
        g.drawImage(skipImage, Midlet.viewWidth - 2 - skipImage.getWidth(), Midlet.viewHeight - 2 - skipImage.getHeight(), 0);
    }

    public static void handleInput(int keyCode, int gameAction) {
        if (keyCode == Midlet.keyCode5 || gameAction == KeyMapper.KEY_FIRE) {
            if (delayTicks == 0) {
                advanceText();
            }
        } else if (gameAction == KeyMapper.KEY_SOFT_RIGHT) {
            // advanceText either completes the current line or moves to the next, so looping until
            // activeDialog is -1 ends after at most two calls per line; zeroing delayTicks first
            // draws the bars at full height.
            for (delayTicks = 0; isDialogActive(); advanceText()) {}
        }
    }

    private static void advanceText() {
        // On a partly typed line, the first call only reveals the rest, and the next call moves
        // on.
        if (lineIndex != -1) {
            if (secondPortrait == -1) {
                if (charsShown < firstText.length()) {
                    charsShown = firstText.length();
                    return;
                }
            } else if (charsShown < secondText.length()) {
                charsShown = secondText.length();
                return;
            }
        }
        ++lineIndex;
        charsShown = 0;
        if (lineIndex >= lineCounts[activeDialog]) {
            clearDialog();
        } else {
            byte portrait = portraitIds[activeDialog][lineIndex];
            // Wraps to the same width as the text area in drawDialog.
            String wrapped = Midlet.fontRenderer.wrap(Midlet.strings[messageIds[activeDialog][lineIndex]], Midlet.viewWidth - 6 - portraitWidth - 8);
            if (lineIndex > 0) {
                if (portrait != portraitIds[activeDialog][lineIndex - 1]) {
                    if (secondPortrait == -1) {
                        secondPortrait = portrait;
                        secondText = wrapped;
                    } else {
                        portraitIndex = portrait;
                        firstText = wrapped;
                        secondPortrait = -1;
                        secondText = "";
                    }
                } else if (secondPortrait != -1) {
                    secondPortrait = portrait;
                    secondText = wrapped;
                } else {
                    portraitIndex = portrait;
                    firstText = wrapped;
                }
            } else {
                portraitIndex = portrait;
                firstText = wrapped;
            }
        }
    }
}
