/**
 * Static helpers used across the program. The rectangle overlap tests use strict comparisons, so
 * edges that only touch do not count. The point-in-rectangle and one-axis range tests include
 * their bounds. getLine and countLines treat '\r' as the line separator: countLines adds one line
 * when the text does not end in '\r', so Midlet.loadStrings can size its array before fetching
 * each line with the 1-based getLine, which returns null for empty text or an out-of-range number.
 * musicPath is the resource base that MusicPlayer extends with ".mid", and unsignedByte maps -1 to
 * 255.
 */
public final class Collision {
    public static String musicPath = "/sounds/music";

    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < w2 + x2 && w1 + x1 > x2 && h2 + y2 > y1 && y2 < h1 + y1;
    }

    /**
     * Rectangle overlap test, same as rectsOverlap.
     */
    public static boolean rectsCross(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bw + bx && aw + ax > bx && bh + by > ay && by < ah + ay;
    }

    /**
     * Axis-aligned AABB point-in-rect test (inclusive bounds).
     */
    public static boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh) {
        return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
    }

    /**
     * 1D range overlap on an axis.
     */
    public static boolean rangesOverlap(int start1, int size1, int start2, int size2) {
        return start1 <= size2 + start2 && size1 + start1 >= start2;
    }

    public static String getLine(String multiLine, int lineNumber) {
        if (multiLine.length() == 0) {
            return null;
        }
        int length = multiLine.length();
        int lineStart = 0;
        int currentLine = 0;
        int pos = 0;
        do {
            pos = lineStart;
            while (pos < length && multiLine.charAt(pos) != '\r') {
                ++pos;
            }
            ++currentLine;
            if (currentLine == lineNumber) {
                break;
            }
            lineStart = pos + 1;
        } while (pos < length);
        if (currentLine == lineNumber) {
            return multiLine.substring(lineStart, pos);
        }
        return null;
    }

    /**
     * Counts the number of lines in a string (lines separated by \r).
     */
    public static int countLines(String text) {
        int count = 0;
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '\r') {
                ++count;
            }
        }
        if (text.charAt(length - 1) != '\r') {
            ++count;
        }
        return count;
    }

    /**
     * Converts a signed byte to an unsigned int (0-255).
     */
    public static int unsignedByte(byte b) {
        return b < 0 ? b + 256 : b;
    }
}
