import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void levelOneEndsAtTheTopLeftAfterTheLadder() throws Exception {
        Midlet midlet = Emu.start();
        GameScreen game = Emu.continueAt(midlet, 1);
        Npc player = Emu.npc(game, 1);
        Emu.hold('4', () -> player.x < 20 * Midlet.tileSize - 4, 10000);
        Emu.hold('2', () -> player.y + player.height() <= 24 * Midlet.tileSize, 10000);
        Emu.hold('4', () -> Emu.<Boolean>get(game, "showingMessage"), 10000);
        assertTrue(Emu.<Boolean>get(game, "advanceLevel"));
        assertTrue(player.x < Midlet.viewWidth / 4);
        int score = game.score;
        Emu.tap('5');
        Emu.waitFor(() -> Emu.<Integer>get(game, "currentLevel") == 2 && !Midlet.inMenu, 5000);
        assertEquals(2, Midlet.getLevelCode());
        assertEquals(score, Midlet.coins);
    }
}
