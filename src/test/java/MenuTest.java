/*
 * Works through the map state's seven-tab menu with real key presses after a new game and the
 * first talk. It checks each tab's screen ids and its effects on the party, the bag and the
 * settings. Tests run in name order on one shared game: a sets the tutorial flags that later
 * openings skip, c equips a weapon, d and f spend bag items, and h saves, reloads and finally
 * leaves to the title. openTab brings the game back to menu screen 2 before moving the tab cursor,
 * so each test can start wherever the previous one stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS 12-19: the in-game menu's seven tabs, after the first talk gave items, gold and a member. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
    /**
     * Read again in h after loading, so later checks use party[0] as loaded.
     */
    static PartyMember leader;

    @BeforeClass
    public static void playToTheFirstTalk() {
        toMainMenu();
        newGame();
        talkTo(1, UP);
        leader = GameScreen.party[0];
    }

    static void openTab(int tab) {
        // One BACK must reach menu screen 2 from wherever the last step stopped; otherwise waitOn
        // times out.
        if (!on(GameState.class, 2)) {
            press(BACK);
        }
        waitOn(GameState.class, 2);
        // RIGHT steps the tab cursor, so this stops on the wanted tab.
        while (GameState.menuIndex != tab) {
            press(RIGHT);
        }
        press(OK);
    }

    /**
     * Returns the count of the first bag row holding this id, or 0 when no row does.
     */
    static int count(int itemId) {
        for (int i = 0; i < GameScreen.inventory.size(); i++) {
            InventoryEntry e = (InventoryEntry) GameScreen.inventory.elementAt(i);
            if (e.itemId == itemId) {
                return e.count;
            }
        }
        return 0;
    }

    @Test
    public void a_firstOpeningOfTabsZeroToFourShowsTheirTutorialPages() {
        // The screen each tab shows once its tutorial is done, for tabs 0 to 4.
        int[] opens = { 9, 10, 12, 24, 30 };
        for (int tab = 0; tab < 5; tab++) {
            openTab(tab);
            assertTrue(on(GameState.class, 51));
            // Tutorial screen 51 shows intro row tab + 1 and sets flag tab + 1 once it is paged
            // through; the second opening must go straight to the tab.
            assertEquals(tab + 1, GameScreen.introRow);
            while (on(GameState.class, 51)) {
                press(NEXT_PAGE);
            }
            assertEquals(1, GameConstants.flags[tab + 1]);
            assertTrue(on(GameState.class, opens[tab]));
            // Tab 4 opens on screen 30 and moves on by itself, so BACK waits until it has.
            waitFor("the tab to settle", () -> !on(GameState.class, 30));
            press(BACK);
            openTab(tab);
            assertTrue(on(GameState.class, opens[tab]));
            waitFor("the tab to settle", () -> !on(GameState.class, 30));
            press(BACK);
        }
    }

    @Test
    public void b_statusTabShowsEachMembersStats() {
        openTab(0);
        assertTrue(on(GameState.class, 9));
        assertEquals(2, GameScreen.partySize);
        // RIGHT steps through the two members and wraps from 1 back to 0.
        press(RIGHT);
        assertEquals(1, GameState.actorIndex);
        press(RIGHT);
        assertEquals(0, GameState.actorIndex);
        press(BACK);
        assertTrue(on(GameState.class, 2));
    }

    @Test
    public void c_equippingAPieceChangesStatsAndReturnsTheOldOne() {
        int attack = leader.attack;
        openTab(1);
        press(OK);
        assertTrue(on(GameState.class, 11));
        // DOWN selects bag item 1 in the equip list, and OK equips it and returns to screen 10.
        press(DOWN);
        assertEquals(1, GameScreen.selectedItem.id);
        press(OK);
        assertTrue(on(GameState.class, 10));
        assertEquals(1, leader.weaponId);
        // Attack swaps item 0's bonus for item 1's; the old weapon goes back to the bag and the
        // new one leaves it.
        assertEquals(attack - GameConstants.items[0].attackBonus + GameConstants.items[1].attackBonus, leader.attack);
        assertEquals(1, count(0));
        assertEquals(0, count(1));
    }

    @Test
    public void d_itemsHealRaiseStatsAndAreRefusedWhenUseless() {
        openTab(2);
        // RIGHT pages the items until a category 8 item is selected.
        while (GameScreen.selectedItem == null || GameScreen.selectedItem.category != 8) {
            press(RIGHT);
        }
        leader.hp = 10;
        press(OK);
        waitOn(GameState.class, 14);
        press(OK);
        // Using item 64 at 10 HP adds its hpBonus and leaves 2 copies.
        assertEquals(10 + GameConstants.items[64].hpBonus, leader.hp);
        assertEquals(2, count(64));

        press(BACK);
        press(DOWN);
        press(DOWN);
        assertEquals(80, GameScreen.selectedItem.id);
        // At full HP and MP, item 80 is refused on screen 15 and its copy is kept.
        leader.hp = leader.maxHp;
        leader.mp = leader.maxMp;
        press(OK);
        waitOn(GameState.class, 14);
        press(OK);
        assertTrue(on(GameState.class, 15));
        assertEquals(1, count(80));

        waitOn(GameState.class, 14);
        press(BACK);
        press(UP);
        assertEquals(72, GameScreen.selectedItem.id);
        int attack = leader.attack;
        press(OK);
        waitOn(GameState.class, 14);
        press(OK);
        // Item 72 adds its attackBonus and its last copy is used up.
        assertEquals(attack + GameConstants.items[72].attackBonus, leader.attack);
        assertEquals(0, count(72));
        press(BACK);
        press(BACK);
    }

    @Test
    public void e_healingSpellHealsAndCostsMpOrIsRefused() {
        openTab(3);
        assertTrue(on(GameState.class, 24));
        press(OK);
        // Row 0 is a damage spell, so OK does nothing on this screen.
        assertTrue("a damage spell is not cast here", on(GameState.class, 24));
        press(DOWN);
        // With 0 MP the heal spell on row 1 is refused on screen 28, which returns to 24 by
        // itself.
        leader.mp = 0;
        press(OK);
        assertTrue("not enough MP", on(GameState.class, 28));
        waitOn(GameState.class, 24);
        leader.mp = leader.maxMp;
        leader.hp = 20;
        press(OK);
        waitOn(GameState.class, 26);
        press(OK);
        assertTrue(leader.hp > 20);
        // Healing from 20 HP costs skill 4's MP.
        assertEquals(leader.maxMp - GameConstants.skills[4].mpCost, leader.mp);
        press(BACK);
        press(BACK);
    }

    @Test
    public void f_soulStoneOfTheSkillsElementRaisesItsLevel() {
        openTab(4);
        waitOn(GameState.class, 31);
        press(OK);
        assertTrue(on(GameState.class, 32));
        // Row 0 is skill 3 at level 1. OK uses a stone of its element, which raises it to level 2
        // and leaves 2 of item 82.
        assertEquals(3, leader.skillTable[0][0]);
        assertEquals(1, leader.skillTable[0][2]);
        press(OK);
        waitOn(GameState.class, 37);
        assertEquals(2, leader.skillTable[0][2]);
        assertEquals(2, count(82));
        waitOn(GameState.class, 32);
        press(DOWN);
        press(OK);
        waitOn(GameState.class, 35);
        // The bag holds no stone of row 1's element, so screen 35 refuses and that skill stays at
        // level 1.
        assertEquals("no stone of the heal spell's element", 1, leader.skillTable[1][2]);
        waitOn(GameState.class, 32);
        press(BACK);
        press(BACK);
    }

    @Test
    public void g_questLogShowsTheCurrentStorysTask() {
        openTab(5);
        assertTrue(on(GameState.class, 38));
        // Story state 2 is reached after the first talk.
        assertEquals(2, Actor.storyState);
        press(BACK);
        assertTrue(on(GameState.class, 2));
    }

    @Test
    public void h_systemTabSavesLoadsSwitchesMusicShowsHelpAndLeaves() {
        openTab(6);
        assertTrue(on(GameState.class, 39));
        press(OK);
        assertTrue(on(GameState.class, 5));
        // OK on slot 0 saves there, and the slot's header level must match the leader's.
        press(OK);
        waitOn(GameState.class, 5);
        assertEquals(leader.level, GameScreen.slotLevels[0]);
        int gold = PartyMember.gold;
        int tileIndex = leader.tileIndex;
        // Gold is set to zero so the load can be seen restoring it.
        PartyMember.gold = 0;
        press(BACK);
        // BACK keeps the cursor on the save entry, so one DOWN reaches load.
        press(DOWN);
        press(OK);
        assertTrue(on(GameState.class, 6));
        press(OK);
        waitOn(GameState.class, 0);
        leader = GameScreen.party[0];
        assertEquals(gold, PartyMember.gold);
        assertEquals(tileIndex, leader.tileIndex);
        assertEquals(1, GameState.mapRenderer.mapId);
        assertEquals(2, GameScreen.partySize);

        openTab(6);
        press(DOWN);
        press(DOWN);
        press(OK);
        assertTrue(on(GameState.class, 40));
        // OK turns sound on, then DOWN and OK turn it off.
        press(OK);
        assertTrue(GameScreen.soundEnabled);
        press(DOWN);
        press(OK);
        assertFalse(GameScreen.soundEnabled);
        press(BACK);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(OK);
        // Screen 50 is help, whose pages turn with the title menu's cursor.
        assertTrue(on(GameState.class, 50));
        press(RIGHT);
        assertEquals(1, game.menuScreen.cursor);
        press(BACK);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        // The last entry leaves to the title, which empties the bag.
        press(OK);
        waitOn(MenuScreen.class, 1);
        assertEquals(0, GameScreen.inventory.size());
    }
}
