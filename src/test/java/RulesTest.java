/*
 * Unit checks of the game's helpers against one emulator shared by the whole class: rectangle,
 * point and range overlap, line counting, key mapping, text wrapping, projectile flight, level-map
 * tile queries and exits, and the high-score table. The emulator starts once in @BeforeClass
 * because MenuScreen, the font renderer and Midlet.tileSize come from the running game. Tests that
 * depend on shared state such as Projectile.widths or midlet.highScores assign it themselves
 * first, so test order does not matter.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {
    private static Midlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        midlet = Emu.start();
    }

    @AfterClass
    public static void stop() {
        Emu.stop();
    }

    @Test
    public void collisionEdgesAndLines() {
        // Rectangles that only share an edge at 10 do not overlap, while a one-pixel overlap at 9
        // does; pointInRect includes the far edge and rangesOverlap counts ranges that meet at 5.
        assertFalse("touching edges", Collision.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));
        assertTrue(Collision.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertTrue("inclusive", Collision.pointInRect(10, 10, 0, 0, 10, 10));
        assertFalse(Collision.pointInRect(11, 5, 0, 0, 10, 10));
        assertTrue("touching ranges", Collision.rangesOverlap(0, 5, 5, 5));
        assertEquals(255, Collision.unsignedByte((byte) -1));
        // Lines are split on '\r', a trailing '\r' adds no empty line, and getLine numbers lines
        // from 1, giving null past the end.
        assertEquals(2, Collision.countLines("a\rb"));
        assertEquals(1, Collision.countLines("a\r"));
        assertEquals("b", Collision.getLine("a\rb", 2));
        assertNull(Collision.getLine("a\rb", 3));
    }

    @Test
    public void keysMapToTheGameActions() {
        MenuScreen canvas = midlet.menuScreen;
        // Keypad digits map to directions (6 right, 4 left, 2 up, 8 down, 5 fire), codes -6 and -7
        // to the soft keys, and an unmapped key such as '*' to 0.
        assertEquals(KeyMapper.KEY_RIGHT, KeyMapper.mapKey('6', canvas));
        assertEquals(KeyMapper.KEY_LEFT, KeyMapper.mapKey('4', canvas));
        assertEquals(KeyMapper.KEY_UP, KeyMapper.mapKey('2', canvas));
        assertEquals(KeyMapper.KEY_DOWN, KeyMapper.mapKey('8', canvas));
        assertEquals(KeyMapper.KEY_FIRE, KeyMapper.mapKey('5', canvas));
        assertEquals(KeyMapper.KEY_SOFT_LEFT, KeyMapper.mapKey(-6, canvas));
        assertEquals(KeyMapper.KEY_SOFT_RIGHT, KeyMapper.mapKey(-7, canvas));
        assertEquals(0, KeyMapper.mapKey('*', canvas));
    }

    @Test
    public void wrapBreaksAtSpacesWithinTheWidth() {
        TextUtil font = Midlet.fontRenderer;
        // Widths come from the real font, so the limit fits exactly two words and one space and
        // the third word moves after a "~" break.
        int word = font.lineWidth("aaaa");
        assertEquals("aaaa aaaa~aaaa", font.wrap("aaaa aaaa aaaa", word * 2 + font.lineWidth(" ")));
        // An existing "~" break stays, and a word wider than the limit is not split.
        assertEquals("kept breaks and long words", "a~aaaaaaaa", font.wrap("a~aaaaaaaa", word));
        // Two "~" give three lines, the middle one empty.
        assertEquals(3, TextUtil.lineCount("a~~b"));
    }

    @Test
    public void projectilesFlyAndEnd() {
        // Fills the static per-type width table before any Projectile is built, so the test does
        // not rely on game data.
        Projectile.widths = new int[] {8, 8, 6, 32, 10, 24, 8};
        Projectile bullet = new Projectile(100, 50, 1, true, (byte) 0, 4, 1, 0);
        int frames = 0;
        // Counts frames until advance returns false; with at most 12 pixels a frame the flight
        // ends within one view width.
        while (bullet.advance()) {
            ++frames;
        }
        assertTrue("left, facing 0", bullet.x < 100);
        assertTrue(frames * 12 < Midlet.viewWidth);
        // Type 2 arcs: eight advances keep it above the start row, then the ninth lands it back at
        // y 50 and ends it.
        Projectile grenade = new Projectile(0, 50, 2, true, (byte) 1, 24, 1, 0);
        for (int i = 0; i < 8; ++i) {
            assertTrue(grenade.advance());
            assertTrue("in the air", grenade.y < 50);
        }
        assertFalse(grenade.advance());
        assertEquals(50, grenade.y);
        // Type 3 stays in place for four frames: three advances return true, the fourth false.
        Projectile blast = new Projectile(0, 0, 3, false, (byte) 0, 0, 0, 0);
        assertTrue(blast.advance() && blast.advance() && blast.advance());
        assertFalse("four frames", blast.advance());
    }

    @Test
    public void levelMapQueriesAndExits() {
        // tiles[x][y] holds tile codes for a 6-by-2 map; codes 1, 3 and 5 count as floor, 2 and 4
        // do not, and column -1 outside the map gives 0.
        LevelMap map = new LevelMap(6, 2, 0);
        map.tiles = new int[][] {{1, 1}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {0, 0}};
        assertArrayEquals(new int[] {1, 0, 1, 0, 1, 0}, new int[] {map.floorAt(0, 0), map.floorAt(1, 0), map.floorAt(2, 0), map.floorAt(3, 0), map.floorAt(4, 0), map.floorAt(-1, 0)});
        assertTrue(map.isWall(1, 0) && !map.isWall(0, 0));
        assertTrue(map.isDropThrough(2, 0) && !map.isDropThrough(0, 0));
        assertTrue(map.isLadder(3, 0) && map.isLadder(4, 0) && !map.isLadder(0, 0));
        map.exitCount = 2;
        // exitCount is set before prepare, and both come before the setExit calls.
        map.prepare();
        map.setExit(0, 0, 1, 1);
        map.setExit(1, 0, 4, 1);
        int tile = Midlet.tileSize;
        // Only the third argument changes from tile - 1 to tile, which brings the check into the
        // exit's row; x 5 pixels short of column 4 still matches, a match stores exit index 1 in
        // GameScreen.exitSlot, and exit state 2 stops the match.
        assertFalse("other row", map.isAtExit(4 * tile, 10, tile - 1));
        assertTrue(map.isAtExit(4 * tile - 5, 10, tile));
        assertEquals(1, GameScreen.exitSlot);
        map.exitStates[1] = 2;
        assertFalse("used", map.isAtExit(4 * tile - 5, 10, tile));
    }

    @Test
    public void aScoreMustBeatASlotToEnterTheTable() {
        // A score equal to the lowest entry (100) does not enter; 350 is inserted in order and
        // pushes 100 off the end.
        midlet.highScores = new long[] {500, 400, 300, 200, 100};
        midlet.recordScore(100);
        assertArrayEquals(new long[] {500, 400, 300, 200, 100}, midlet.highScores);
        midlet.recordScore(350);
        assertArrayEquals(new long[] {500, 400, 350, 300, 200}, midlet.highScores);
    }
}
