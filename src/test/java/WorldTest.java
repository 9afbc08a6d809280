/*
 * Drives one continuous playthrough of the game through GameDriver's helpers and checks the static
 * state of GameState, GameScreen, PartyMember, Actor and Npc after each step. The class fixture
 * opens the main menu once. The tests then run in name order, and each starts where the previous
 * one left the game: a new game, an NPC talk, a story chapter, walking, a map change and the
 * ending. No test resets that state, so one failure or a change of order breaks the tests after
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS 2, 8-10 and 22: a new game, the map, talks and a story NPC, a map change and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest extends GameDriver {

    /**
     * Runs once for the whole class, so every test shares the single game that is started from
     * this menu.
     */
    @BeforeClass
    public static void title() {
        toMainMenu();
    }

    /**
     * The first party slot is the walking leader whose tile and pixel position the tests check.
     */
    static PartyMember leader() {
        return GameScreen.party[0];
    }

    @Test
    public void a_newGameReadsThePartyLoadsMapOneAndPlaysTheOpening() {
        press(OK);
        waitOn(GameState.class, 3);
        assertEquals(1, GameState.mapRenderer.mapId);
        assertEquals(130, leader().maxHp);
        assertEquals(10, leader().battleImageId);
        assertEquals(1, leader().attackSkillId);
        assertEquals(1, GameScreen.partySize);
        assertEquals("劉備", GameState.texts[GameState.textIndex][0]);
        assertNotNull(GameState.headImage);
        // Presses OK until the game leaves state 3, so the test works whatever number of lines the
        // opening holds.
        while (on(GameState.class, 3)) {
            press(OK);
        }
        assertTrue(on(GameState.class, 43));
        assertNotNull("the opening's story picture", GameScreen.backgroundImages[0]);
        playScript();
        assertEquals(1, Actor.storyState);
        assertEquals(2, leader().level);
        assertEquals(2, leader().skillCount);
        assertEquals(tile(6, 10), leader().tileIndex);
    }

    @Test
    public void b_talkingToAnNpcRunsItsScript() {
        // Walks up from the tile where the opening left the leader until an NPC becomes selected.
        walk(UP, () -> GameState.selectedNpc != null);
        assertEquals(1, GameState.selectedNpc.id);
        press(OK);
        assertTrue(on(GameState.class, 3));
        assertEquals("關羽", GameState.texts[GameState.textIndex][0]);
        assertNotNull(GameState.headImage);
        playScript();
        assertEquals(500, PartyMember.gold);
        assertEquals(5, GameScreen.inventory.size());
        assertEquals(2, GameScreen.partySize);
        assertTrue(GameScreen.party[1].blocked);
        assertEquals(3, leader().level);
        PartyMember joined = GameScreen.party[1];
        assertEquals("hp lowered by 20", joined.maxHp - 20, joined.hp);
        assertEquals("mp lowered by 10", joined.maxMp - 10, joined.mp);
        assertEquals("element raised by 1 from the charm's", 2, joined.element);
        assertEquals(2, Actor.storyState);
        assertEquals(1, Npc.spawnTable[6][0]);
        assertEquals(tile(4, 10), GameState.mapRenderer.tileMap.npcs[1].tileIndex);
        press(OK);
        assertTrue("a later talk has its own lines", on(GameState.class, 42));
        playScript();
    }

    @Test
    public void c_walkingIntoAStoryNpcStartsItsChapter() {
        // Puts the leader beside the story NPC facing direction 2, so one held DOWN walks into it.
        // The key is released only after state 3 appears.
        leader().placeAt((short) tile(18, 10), (byte) 2);
        game.keyPressed(DOWN);
        waitOn(GameState.class, 3);
        game.keyReleased(DOWN);
        assertEquals("諸葛亮", GameState.texts[GameState.textIndex][0]);
        while (on(GameState.class, 3)) {
            press(OK);
        }
        waitOn(GameState.class, 43);
        // Each OK after a picture moves storyState on, here from 9 to 19, and playScript leaves it
        // at 3.
        assertEquals(9, Actor.storyState);
        assertNotNull(GameScreen.backgroundImages[1]);
        press(OK);
        waitOn(GameState.class, 43);
        assertEquals(19, Actor.storyState);
        assertNotNull(GameScreen.backgroundImages[2]);
        playScript();
        assertEquals(3, Actor.storyState);
        assertTrue(!Npc.spawnEnabled[7]);
    }

    @Test
    public void d_leaderWalksWallsStopHimCameraFollowsAndNpcsMove() {
        Npc wanderer = GameState.mapRenderer.tileMap.npcs[5];
        int x = wanderer.posX, y = wanderer.posY;
        leader().placeAt((short) tile(6, 8), (byte) 0);
        // Positions are 16 pixels a tile, so posY 16 is row 1. Ten more ticks of UP must not move
        // the leader past that wall.
        walk(UP, () -> leader().posY <= 16);
        hold(UP, 10);
        assertEquals(16, leader().posY);
        leader().placeAt((short) tile(12, 2), (byte) 1);
        short camera = PartyMember.cameraX;
        // Stopping at column 17 (272 pixels) shows the camera already moved. Holding RIGHT must
        // then leave the leader at 288 (column 18), with the camera at 80.
        walk(RIGHT, () -> leader().posX >= 17 * 16);
        assertTrue(PartyMember.cameraX > camera);
        hold(RIGHT, 10);
        assertEquals(18 * 16, leader().posX);
        assertEquals(80, PartyMember.cameraX);
        // The wanderer's position was saved before the walks, so any change shows that NPCs move
        // while the leader walks.
        assertTrue(wanderer.posX != x || wanderer.posY != y);
    }

    @Test
    public void e_scriptChangesTheMapAndGoesOn() {
        leader().placeAt((short) tile(8, 10), (byte) 2);
        walk(DOWN, () -> GameState.selectedNpc != null);
        assertEquals(4, GameState.selectedNpc.id);
        press(OK);
        assertTrue(on(GameState.class, 42));
        press(OK);
        waitFor("the map change", () -> on(GameState.class, 42));
        assertEquals(2, GameState.mapRenderer.mapId);
        assertEquals(127, leader().tileIndex);
        assertEquals(8, GameState.mapRenderer.tileMap.npcs[0].id);
        playScript();
    }

    @Test
    public void f_endingScrollsTheCreditsThenGoesBackToTheTitle() {
        walk(UP, () -> GameState.selectedNpc != null);
        press(OK);
        // Presses through any text in state 3 on the way, until the credits state 41 is reached.
        waitFor("the ending", () -> {
            if (on(GameState.class, 3)) {
                press(OK);
            }
            return on(GameState.class, 41);
        });
        // Five ticks must change scrollOffset, which shows that the credits scroll without any
        // key.
        int scroll = world().scrollOffset;
        ticks(5);
        assertNotEquals(scroll, world().scrollOffset);
        press(OK);
        assertTrue("the credits finish first", on(GameState.class, 41));
        // Twice the offset must pass 324 plus the height of the credit lines. With, say, 10 lines
        // of a 12-pixel font that is 444, so the offset must pass 222.
        waitFor("the credits to end", () -> world().scrollOffset * 2 > 324 + GameScreen.stringTable[11].length * GameConstants.fontHeight);
        press(OK);
        // After the credits, OK returns to MenuScreen state 1, and storyState is back to 0.
        waitOn(MenuScreen.class, 1);
        assertEquals(0, Actor.storyState);
    }
}
