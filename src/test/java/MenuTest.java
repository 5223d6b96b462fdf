/*
 * Drives the menu through the emulator's keypad: settings and progress kept across a restart with
 * file RMS, pausing and resuming, leaving from pause and continuing, moving to scores, about and
 * exit, and the buy page. Each test starts its own MIDlet, and the After hook ends its game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @After
    public void stop() {
        Emu.stop();
    }

    private static int page(Midlet midlet) throws Exception {
        return Emu.<Integer>get(midlet.menuScreen, "page");
    }

    @Test
    public void progressAndSettingsSurviveARestart() throws Exception {
        // A new home folder gives the file RMS no record from earlier runs.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Midlet midlet = Emu.start("file");
        assertEquals("New game comes first without a saved game", 31, ((int[]) Emu.get(midlet.menuScreen, "items"))[0]);
        // Down to Difficulty and 5 raises it from 2 to 3; down to Music and 5 turns music on.
        Emu.tap('8');
        Emu.tap('5');
        Emu.tap('8');
        Emu.tap('5');
        assertEquals(3, Midlet.difficulty);
        assertTrue(Midlet.musicOn);
        GameScreen game = Emu.continueAt(midlet, 1);
        Npc player = Emu.npc(game, 1);
        Emu.hold('4', () -> player.x < 20 * Midlet.tileSize - 4, 10000);
        Emu.hold('2', () -> player.y + player.height() <= 24 * Midlet.tileSize, 10000);
        // Holding 4 walks on until the game flags the level as finished; 5 then moves to level 2.
        Emu.hold('4', () -> Emu.<Boolean>get(game, "advanceLevel"), 10000);
        Emu.tap('5');
        Emu.waitFor(() -> Midlet.getLevelCode() == 2 && !Midlet.loading, 5000);
        int health = player.health;
        int score = game.score;
        Emu.stop();
        // Changing these statics means the values checked after the restart must come from the
        // saved record.
        Midlet.difficulty = 2;
        Midlet.musicOn = false;
        Midlet.coins = 0;

        Midlet again = Emu.start("file");
        assertEquals(3, Midlet.difficulty);
        assertTrue(Midlet.musicOn);
        assertTrue(Midlet.hasSavedGame());
        // With a saved game Continue is the first item, so 5 resumes at level 2.
        Emu.tap('5');
        Emu.waitFor(() -> again.playScreen != null && !Midlet.loading && Emu.get(again.playScreen, "npcs") != null, 10000);
        assertEquals(2, (int) Emu.<Integer>get(again.playScreen, "currentLevel"));
        assertEquals(health, Emu.npc(again.playScreen, 1).health);
        assertEquals(score, again.playScreen.score);
    }

    @Test
    public void pauseAndResumeLetTheGameRunAgain() throws Exception {
        Midlet midlet = Emu.start();
        GameScreen game = Emu.continueAt(midlet, 0);
        // -7 is the right soft key: in play it opens the pause page, on a menu page it goes back.
        Emu.tap(-7);
        assertSame(midlet.menuScreen, Emu.current());
        assertEquals(2, page(midlet));
        assertTrue(game.paused);
        Emu.tap('5');
        assertSame(game, Emu.current());
        assertFalse(game.paused);
        Npc player = Emu.npc(game, 1);
        int x = player.x;
        Emu.hold('6', () -> player.x > x + 10, 3000);
    }

    @Test
    public void quittingFromPauseReturnsToTheMainMenuAndContinueRestoresTheLevelStart() throws Exception {
        Midlet midlet = Emu.start();
        GameScreen game = Emu.continueAt(midlet, 1);
        // Holds 4 until weapon 2 has 10 rounds, then 5 spends at least one, so the later check can
        // tell the ammo saved at the level start from the current ammo.
        Emu.hold('4', () -> game.weaponAmmo[2] == 10, 5000);
        Emu.tap('5');
        Emu.waitFor(() -> game.weaponAmmo[2] < 10, 3000);
        Emu.tap(-7);
        // Pause items are Resume, Music and Main menu, so two presses down select Main menu.
        Emu.tap('8');
        Emu.tap('8');
        Emu.tap('5');
        Emu.waitFor(() -> midlet.playScreen == null && !Midlet.loading, 5000);
        assertSame(midlet.menuScreen, Emu.current());
        assertEquals(38, page(midlet));
        Emu.tap('5');
        Emu.waitFor(() -> midlet.playScreen != null && !Midlet.loading && Emu.get(midlet.playScreen, "npcs") != null, 10000);
        assertEquals("the ammo held when the level began", 0, midlet.playScreen.weaponAmmo[2]);
    }

    @Test
    public void highScoresAboutAndExit() throws Exception {
        Midlet midlet = Emu.start();
        // Without Continue the items are New game, Difficulty, Music, Scores, About and Exit, so
        // three presses down reach Scores.
        for (int i = 0; i < 3; ++i) {
            Emu.tap('8');
        }
        Emu.tap('5');
        assertEquals(14, page(midlet));
        Emu.tap(-7);
        assertEquals(38, page(midlet));
        Emu.tap('2');
        Emu.tap('2');
        Emu.tap('5');
        assertEquals("up from New game wraps to Exit, then About", 35, page(midlet));
        // On the about page 5 chooses its only item, Main menu, which reopens the main page with
        // New game selected; up then wraps to Exit.
        Emu.tap('5');
        Emu.tap('2');
        Emu.tap('5');
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void buyingThroughTheStandInNeverCompletes() throws Exception {
        // Set before start so that the main menu built at start includes Buy, and reset in finally
        // since the flag is static and shared with later tests.
        Midlet.paymentEnabled = true;
        try {
            Midlet midlet = Emu.start();
            assertEquals(Midlet.strings[21], midlet.statusText);
            int[] items = Emu.get(midlet.menuScreen, "items");
            // Buy sits between About and Exit, at index 5 when Continue is absent.
            assertEquals(39, items[5]);
            for (int i = 0; i < 5; ++i) {
                Emu.tap('8');
            }
            Emu.tap('5');
            assertEquals(1, page(midlet));
            Emu.tap('5');
            Thread.sleep(300);
            assertFalse(Midlet.paymentDone);
            assertFalse(Midlet.hasSavedGame());
        } finally {
            Midlet.paymentEnabled = false;
        }
    }
}
