/*
 * Drives the running game through key presses in an emulator and checks whole play scenarios:
 * finishing a level, fighting, picking up a weapon, dying in a pit, level-two and level-three
 * events and the final boss. Each test starts a fresh emulator, jumps to a level with
 * Emu.continueAt, takes the player and other Npc objects by index, then presses keys until a
 * condition holds or a deadline passes. Private fields such as showingBanner, killCount and
 * message are read by name through Emu.get, so renaming them in GameScreen breaks these tests at
 * run time, not at compile time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {
    /**
     * Reset before every test, since each test gets its own emulator start.
     */
    private Midlet midlet;

    @Before
    public void start() throws Exception {
        midlet = Emu.start();
    }

    @After
    public void stop() {
        Emu.stop();
    }

    /**
     * Reads the private currentLevel field by name; it is called inside waitFor lambdas, which is
     * why it declares Exception.
     */
    private int currentLevel(GameScreen game) throws Exception {
        return Emu.<Integer>get(game, "currentLevel");
    }

    @Test
    public void levelOneEndsAtTheTopLeftAfterTheLadder() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 1);
        Npc player = Emu.npc(game, 1);
        // Walks left until the player is 4 pixels past the edge of tile column 20, then down until
        // the feet reach row 24, then left again until a banner shows.
        Emu.hold('4', () -> player.x < 20 * Midlet.tileSize - 4, 10000);
        Emu.hold('2', () -> player.y + player.height() <= 24 * Midlet.tileSize, 10000);
        Emu.hold('4', () -> Emu.<Boolean>get(game, "showingBanner"), 10000);
        // A banner alone could also mean death; advanceLevel and the player being in the left
        // quarter of the view show it is the level exit.
        assertTrue(Emu.<Boolean>get(game, "advanceLevel"));
        assertTrue(player.x < Midlet.viewWidth / 4);
        // Score is captured before continuing so the next level's coin total can be compared with
        // it.
        int score = game.score;
        Emu.tap('5');
        // Waits for the level counter to change and for loading to finish, because getLevelCode is
        // read right after.
        Emu.waitFor(() -> currentLevel(game) == 2 && !Midlet.loading, 5000);
        assertEquals(2, Midlet.getLevelCode());
        assertEquals(score, Midlet.coins);
    }

    @Test
    public void fistsKillAnEnemyAndScore() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 0);
        Npc player = Emu.npc(game, 1);
        Npc enemy = Emu.npc(game, 5);
        assertEquals(1, enemy.type);
        // Fighting loop with a 20-second deadline: fire dismisses a banner, the player closes in
        // when more than 30 pixels away or when 12 or more away but facing the wrong way, backs
        // off when nearer than 12, and otherwise punches and pauses 300 ms. Example: gap 20 with
        // facing 1 reaches the punch branch, while gap -20 with facing 1 taps '4' to turn.
        long end = System.currentTimeMillis() + 20000;
        while (enemy.health > 0 && System.currentTimeMillis() < end) {
            int gap = enemy.x - player.x;
            int toward = gap > 0 ? '6' : '4';
            if (Emu.<Boolean>get(game, "showingBanner")) {
                Emu.tap('5');
            } else if (Math.abs(gap) > 30 || Math.abs(gap) >= 12 && (gap > 0) != (player.facing == 1)) {
                Emu.tap(toward);
            } else if (Math.abs(gap) < 12) {
                Emu.tap(gap > 0 ? '4' : '6');
            } else {
                Emu.tap('5');
                Thread.sleep(300);
            }
        }
        assertTrue(enemy.health < 1);
        assertEquals(1, (int) Emu.<Integer>get(game, "killCount"));
        // At least one kill's 20 points scaled by 3/2, that is 30; other points may come on top.
        assertTrue(game.score >= 20 * 3 / 2);
    }

    @Test
    public void walkingOverAPickupGivesItsWeapon() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 0);
        Npc player = Emu.npc(game, 1);
        // Slot 1 starts with no ammo on level 0, and walking right reaches its pickup.
        assertEquals(0, game.weaponAmmo[1]);
        Emu.hold('6', () -> game.weaponAmmo[1] == 1, 5000);
        assertEquals(Midlet.strings[2], Emu.get(game, "message"));
        // Exactly 5 scaled by 3/2, which integer arithmetic makes 7.
        assertEquals(5 * 3 / 2, game.score);
        assertEquals(1, (int) Emu.<Integer>get(game, "selectedWeapon"));
    }

    @Test
    public void fallingIntoAPitKillsAndFiveRespawnsAtTheStart() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 4);
        Npc player = Emu.npc(game, 1);
        // The respawn point is checked against the position at level start, recorded before the
        // run to the right.
        int startX = player.x;
        Emu.hold('6', () -> Emu.<Boolean>get(game, "showingBanner"), 10000);
        assertTrue(player.health < 1);
        assertEquals(Midlet.strings[27], Emu.get(game, "message"));
        Emu.tap('5');
        assertTrue(player.health > 0);
        assertEquals(startX, player.x);
        assertFalse(Emu.<Boolean>get(game, "showingBanner"));
    }

    @Test
    public void levelTwoCountsTheExitDialogAndTheTypeSixKill() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 2);
        Npc player = Emu.npc(game, 1);
        // Puts the player straight at column 34 instead of walking there; pressing up then opens a
        // dialog, and the right soft key (-7) closes it.
        player.x = 34 * Midlet.tileSize;
        Emu.tap('8');
        Emu.waitFor(DialogBox::isDialogActive, 3000);
        Emu.tap(-7);
        assertFalse(DialogBox.isDialogActive());
        assertEquals(1, (int) Emu.<Integer>get(game, "killCount"));
        // Closing that dialog alone is expected to give one kill and 150 points.
        assertEquals(100 * 3 / 2, game.score);
    }

    @Test
    public void levelThreeStartsTheHelicopterAndCountsToFifteen() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 3);
        Npc player = Emu.npc(game, 1);
        // The helicopter is the Npc at index npcCount; Emu.get yields an Object here, so it is
        // cast to Byte and unboxed for the index.
        Npc helicopter = Emu.npc(game, (Byte) Emu.get(game, "npcCount"));
        assertEquals(9, helicopter.kind);
        // Walking right only until the helicopter's state leaves 0; the level then finishes by
        // itself with 15 kills counted.
        Emu.hold('6', () -> helicopter.state > 0, 10000);
        Emu.waitFor(() -> Emu.<Boolean>get(game, "showingBanner"), 5000);
        assertEquals(15, (int) Emu.<Integer>get(game, "killCount"));
        assertTrue(Emu.<Boolean>get(game, "advanceLevel"));
    }

    @Test
    public void aGrenadeDownsTheBossAndLevelSixEndsTheGame() throws Exception {
        GameScreen game = Emu.continueAt(midlet, 5);
        // Three units of ammo in slot 6 and a boss at 1 health make one hit enough; '*' is tapped
        // every 1.5 s until the helicopter's state changes.
        game.weaponAmmo[6] = 3;
        Npc helicopter = Emu.npc(game, 3);
        assertEquals(9, helicopter.kind);
        helicopter.health = 1;
        long end = System.currentTimeMillis() + 10000;
        while (helicopter.state == 0 && System.currentTimeMillis() < end) {
            Emu.tap('*');
            Thread.sleep(1500);
        }
        Emu.waitFor(() -> Emu.<Boolean>get(game, "showingBanner"), 5000);
        assertEquals(25, (int) Emu.<Integer>get(game, "killCount"));
        Emu.tap('5');
        Emu.waitFor(() -> Emu.<Boolean>get(game, "gameFinished"), 3000);
        // Level code -1 marks the finished game; the message joins two strings with "~~~", and "~"
        // is the line separator the text wrapper keeps.
        assertEquals(-1, Midlet.getLevelCode());
        assertEquals(Midlet.strings[47] + "~~~" + Midlet.strings[15], Emu.get(game, "message"));
        Emu.tap('5');
        assertEquals(Midlet.strings[16], Emu.get(game, "message"));
        Emu.tap('5');
        // The last fire drops playScreen and returns to the menu; the final score is expected at
        // index 4, the fifth and last slot of the table.
        Emu.waitFor(() -> Emu.current() == midlet.menuScreen && midlet.playScreen == null, 5000);
        assertEquals(game.score, midlet.highScores[4]);
    }
}
