/*
 * Steps through the title screens by key presses from the start: the logo, the sound prompt, each
 * main menu entry, pausing and exiting. Tests run in name order on the one game, and each leaves
 * the cursor where the next one sets or expects it. Test f ends the game loop, so it must run
 * last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS 1 and 4-7, 23: the start, the title's main menu entries, pause and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends GameDriver {

    @Test
    public void a_startShowsLogoSoundPromptIntroAndMainMenu() {
        assertTrue(on(MenuScreen.class, 0));
        // Images and every string table are loaded by the time the logo shows; table 4 has one
        // string per item and table 2 one per skill.
        assertNotNull(GameScreen.hudImages[0]);
        for (String[] table : GameScreen.stringTable) {
            assertNotNull(table);
        }
        assertEquals(GameConstants.items.length, GameScreen.stringTable[4].length);
        assertEquals(GameConstants.skills.length, GameScreen.stringTable[2].length);
        waitOn(MenuScreen.class, 6);
        // The prompt's cursor moves both ways. Choosing entry 1 turns sound off and goes through
        // screen 8 to the main menu at cursor 0.
        press(RIGHT);
        assertEquals(1, game.menuScreen.cursor);
        press(LEFT);
        assertEquals(0, game.menuScreen.cursor);
        press(RIGHT);
        press(OK);
        assertTrue(on(MenuScreen.class, 8));
        waitOn(MenuScreen.class, 1);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(0, game.menuScreen.cursor);
    }

    @Test
    public void b_soundEntryTurnsSoundOnAndOff() {
        game.menuScreen.cursor = 2;
        press(OK);
        assertTrue(on(MenuScreen.class, 5));
        // OK turns sound on and returns to the menu; OK, RIGHT, OK turns it off again and keeps
        // the cursor on entry 2.
        press(OK);
        assertTrue(GameScreen.soundEnabled);
        assertTrue(on(MenuScreen.class, 1));
        press(OK);
        press(RIGHT);
        press(OK);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(2, game.menuScreen.cursor);
    }

    @Test
    public void c_aboutShowsItsLinesAndGoesBack() {
        game.menuScreen.cursor = 3;
        press(OK);
        assertTrue(on(MenuScreen.class, 4));
        assertTrue(GameScreen.stringTable[9].length > 0);
        press(BACK);
        assertTrue(on(MenuScreen.class, 1));
    }

    @Test
    public void d_helpPagesTurnBothWays() {
        game.menuScreen.cursor = 4;
        press(OK);
        assertTrue(on(MenuScreen.class, 2));
        assertEquals(0, game.menuScreen.cursor);
        press(RIGHT);
        assertEquals(1, game.menuScreen.cursor);
        // LEFT from page 0 wraps to page 5, and BACK returns with the cursor on help's entry 4.
        press(LEFT);
        press(LEFT);
        assertEquals(5, game.menuScreen.cursor);
        assertEquals(30, GameScreen.stringTable[10].length);
        press(BACK);
        assertTrue(on(MenuScreen.class, 1));
        assertEquals(4, game.menuScreen.cursor);
    }

    @Test
    public void e_pausedGameWaitsForConfirmToGoOn() {
        // Pausing clears the game thread. While the game is suspended, a LEFT press leaves the
        // cursor alone, and OK resumes the game.
        game.midlet.pauseApp();
        assertTrue(game.suspended);
        assertNull(game.thread);
        game.midlet.startApp();
        ticks(3);
        // keyPressed is called directly, without press's waits for the key to be read and
        // released.
        game.keyPressed(LEFT);
        ticks(3);
        assertTrue(game.suspended);
        assertEquals(4, game.menuScreen.cursor);
        game.keyPressed(OK);
        assertFalse(game.suspended);
        press(LEFT);
        assertEquals(3, game.menuScreen.cursor);
    }

    @Test
    public void f_exitEndsTheMidlet() {
        game.menuScreen.cursor = 5;
        // keyPressed is called directly, and the test then waits for the game thread to be cleared
        // rather than for the key to be read.
        game.keyPressed(OK);
        waitFor("the game loop to stop", () -> game.thread == null);
        assertTrue(game.exit);
    }
}
