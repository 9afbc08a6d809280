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
        assertNotNull(GameScreen.hudImages[0]);
        for (String[] table : GameScreen.stringTable) {
            assertNotNull(table);
        }
        assertEquals(GameConstants.scenes.length, GameScreen.stringTable[4].length);
        assertEquals(GameConstants.actors.length, GameScreen.stringTable[2].length);
        waitOn(MenuScreen.class, 6);
        press(RIGHT);
        assertEquals(1, game.mainScreen.cursor);
        press(LEFT);
        assertEquals(0, game.mainScreen.cursor);
        press(RIGHT);
        press(OK);
        assertTrue(on(MenuScreen.class, 8));
        waitOn(MenuScreen.class, 1);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(0, game.mainScreen.cursor);
    }

    @Test
    public void b_soundEntryTurnsSoundOnAndOff() {
        game.mainScreen.cursor = 2;
        press(OK);
        assertTrue(on(MenuScreen.class, 5));
        press(OK);
        assertTrue(GameScreen.soundEnabled);
        assertTrue(on(MenuScreen.class, 1));
        press(OK);
        press(RIGHT);
        press(OK);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(2, game.mainScreen.cursor);
    }

    @Test
    public void c_aboutShowsItsLinesAndGoesBack() {
        game.mainScreen.cursor = 3;
        press(OK);
        assertTrue(on(MenuScreen.class, 4));
        assertTrue(GameScreen.stringTable[9].length > 0);
        press(BACK);
        assertTrue(on(MenuScreen.class, 1));
    }

    @Test
    public void d_helpPagesTurnBothWays() {
        game.mainScreen.cursor = 4;
        press(OK);
        assertTrue(on(MenuScreen.class, 2));
        assertEquals(0, game.mainScreen.cursor);
        press(RIGHT);
        assertEquals(1, game.mainScreen.cursor);
        press(LEFT);
        press(LEFT);
        assertEquals(5, game.mainScreen.cursor);
        assertEquals(30, GameScreen.stringTable[10].length);
        press(BACK);
        assertTrue(on(MenuScreen.class, 1));
        assertEquals(4, game.mainScreen.cursor);
    }

    @Test
    public void e_pausedGameWaitsForConfirmToGoOn() {
        game.helper.pauseApp();
        assertTrue(game.suspended);
        assertNull(game.thread);
        game.helper.startApp();
        ticks(3);
        game.keyPressed(LEFT);
        ticks(3);
        assertTrue(game.suspended);
        assertEquals(4, game.mainScreen.cursor);
        game.keyPressed(OK);
        assertFalse(game.suspended);
        press(LEFT);
        assertEquals(3, game.mainScreen.cursor);
    }

    @Test
    public void f_exitEndsTheMidlet() {
        game.mainScreen.cursor = 5;
        game.keyPressed(OK);
        waitFor("the game loop to stop", () -> game.thread == null);
        assertTrue(game.exit);
    }
}
