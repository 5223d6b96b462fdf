/*
 * Starts a fresh install, picks New game from the menu and checks the opening state of level 0:
 * banner shown, player at full health, 5 closing the banner, and holding 6 moving the player
 * right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void newGameFromTheMenuReachesLevelZero() throws Exception {
        Midlet midlet = Emu.start();
        assertFalse("no Continue on a new install", Midlet.hasSavedGame());
        // Without a saved game the first selected item is New game.
        Emu.tap('5');
        Emu.waitFor(() -> midlet.playScreen != null && Emu.current() == midlet.playScreen && !Midlet.loading, 10000);
        GameScreen game = midlet.playScreen;
        assertEquals(0, (int) Emu.<Integer>get(game, "currentLevel"));
        assertTrue("level banner", Emu.<Boolean>get(game, "showingBanner"));
        assertEquals(Midlet.strings[50], Emu.get(game, "message"));
        // Slot 1 of npcs is the player.
        Npc player = ((Npc[]) Emu.get(game, "npcs"))[1];
        assertEquals(Midlet.maxHealth, player.health);
        Emu.tap('5');
        assertFalse("5 closes the banner", Emu.<Boolean>get(game, "showingBanner"));
        int x = player.x;
        Emu.press('6');
        Emu.waitFor(() -> player.x > x + 10, 3000);
        Emu.release('6');
    }
}
