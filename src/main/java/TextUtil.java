import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: glyph i of the config string is the strip of the image that starts at the sum of
 * the widths before it. '~' breaks a line. Align 0 puts x at the left edge, 1 at the centre.
 */
public final class TextUtil {
    private Image image;
    private final String glyphs;
    private final int[] widths;
    private final int[] offsets;
    private final int glyphHeight;
    public int lineHeight;

    /**
     * lineGap is the space under each line of glyphHeight pixels. The two colours are -1 for
     * glyphs drawn as they are in the image.
     */
    public TextUtil(String imagePath, String glyphs, int lineGap, int glyphHeight, int[] widths, int textColor, int shadowColor) {
        try {
            this.image = Image.createImage(imagePath);
        } catch (Exception ignored) {
        }
        this.glyphs = glyphs == null ? "" : glyphs;
        this.widths = widths;
        this.offsets = new int[widths.length];
        for (int i = 1; i < widths.length; ++i) {
            this.offsets[i] = this.offsets[i - 1] + widths[i - 1];
        }
        this.glyphHeight = glyphHeight;
        this.lineHeight = glyphHeight + lineGap;
    }

    public static int lineCount(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '~') {
                ++count;
            }
        }
        return count;
    }

    private int charWidth(char c) {
        int index = this.glyphs.indexOf(c);
        return index < 0 || index >= this.widths.length ? 0 : this.widths[index];
    }

    public int lineWidth(String line) {
        int width = 0;
        for (int i = 0; i < line.length(); ++i) {
            width += this.charWidth(line.charAt(i));
        }
        return width;
    }

    /**
     * Breaks the text at spaces with '~' so that no line is wider than maxWidth; a single word
     * wider than that keeps a line of its own. Breaks already in the text stay.
     */
    public String wrap(String text, int maxWidth) {
        StringBuffer result = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            result.append(c);
            if (c == '~') {
                lineStart = result.length();
                lastSpace = -1;
            } else if (c == ' ') {
                lastSpace = result.length() - 1;
            } else if (lastSpace > lineStart && this.lineWidth(result.toString().substring(lineStart)) > maxWidth) {
                result.setCharAt(lastSpace, '~');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return result.toString();
    }

    public void drawLine(Graphics g, String line, int x, int y, int align, boolean shadow) {
        if (align == 1) {
            x -= this.lineWidth(line) / 2;
        }
        for (int i = 0; i < line.length(); ++i) {
            int index = this.glyphs.indexOf(line.charAt(i));
            if (index >= 0 && index < this.widths.length) {
                g.drawRegion(this.image, this.offsets[index], 0, this.widths[index], this.glyphHeight, 0, x, y, 0);
                x += this.widths[index];
            }
        }
    }

    public void drawText(Graphics g, String text, int x, int y, int align, boolean shadow) {
        int start = 0;
        int end;
        while ((end = text.indexOf('~', start)) >= 0) {
            this.drawLine(g, text.substring(start, end), x, y, align, shadow);
            y += this.lineHeight;
            start = end + 1;
        }
        this.drawLine(g, text.substring(start), x, y, align, shadow);
    }

    public void drawText(Graphics g, String text, int x, int y, int maxWidth, int align, boolean shadow) {
        this.drawText(g, this.wrap(text, maxWidth), x, y, align, shadow);
    }
}
