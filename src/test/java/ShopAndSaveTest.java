/*
 * Buys and sells at the shop NPC, then loads saved slots from the title, all through key presses
 * on one game played to the first talk. Test a leaves gold at 100 plus half the sword's price, and
 * b expects to get that amount back from its save. Test b saves to slot 1 and leaves to the title.
 * It then cuts record 3 of the RMS store short and rereads the slot headers, checking that only
 * the intact slot loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS 20 and 3: the shop, and loading a saved game from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopAndSaveTest extends GameDriver {

    @BeforeClass
    public static void playToTheFirstTalk() {
        toMainMenu();
        newGame();
        talkTo(1, UP);
    }

    @Test
    public void a_shopBuysWithTheMoneyCheckedSellsForARefundAndShowsDetails() {
        // Facing direction 3 at row 6, column 6, walking LEFT reaches shop NPC 2.
        GameScreen.party[0].placeAt((short) tile(6, 6), (byte) 3);
        walk(LEFT, () -> GameState.selectedNpc != null && GameState.selectedNpc.id == 2);
        press(OK);
        assertTrue(on(GameState.class, 18));
        press(OK);
        assertTrue(on(GameState.class, 19));
        Item sword = GameScreen.selectedItem;
        assertEquals(1, sword.id);
        press(DETAILS);
        assertTrue(on(GameState.class, 47));
        press(BACK);
        press(OK);
        assertTrue(on(GameState.class, 21));
        press(OK);
        // A confirmed buy takes the sword's price from the 500 gold held after the first talk.
        assertEquals(500 - sword.price, PartyMember.gold);
        assertTrue(on(GameState.class, 19));

        // One gold short: screen 23 refuses, gold and bag stay the same, and the buy list comes
        // back.
        PartyMember.gold = sword.price - 1;
        int copies = GameScreen.inventory.size();
        press(OK);
        assertTrue("not enough money", on(GameState.class, 23));
        assertEquals(sword.price - 1, PartyMember.gold);
        assertEquals(copies, GameScreen.inventory.size());
        waitOn(GameState.class, 19);

        PartyMember.gold = 100;
        press(BACK);
        press(DOWN);
        press(OK);
        assertTrue(on(GameState.class, 20));
        assertEquals(1, GameScreen.selectedItem.id);
        press(OK);
        assertTrue(on(GameState.class, 22));
        press(OK);
        // Each sale pays a quarter of the price. The first of the two swords leaves one in the
        // bag, and the second leaves none, bringing the total to half the price.
        assertEquals(100 + sword.price / 4, PartyMember.gold);
        assertTrue(GameScreen.hasItem((short) 1));
        press(OK);
        press(OK);
        assertEquals(100 + sword.price / 2, PartyMember.gold);
        assertTrue(!GameScreen.hasItem((short) 1));
        press(BACK);
        press(BACK);
        waitOn(GameState.class, 0);
    }

    @Test
    public void b_titleLoadsASavedSlotAndRefusesAnEmptyOrCutShortOne() throws Exception {
        GameScreen.party[0].placeAt((short) tile(12, 12), (byte) 1);
        int level = GameScreen.party[0].level;
        press(BACK);
        while (GameState.menuIndex != 6) {
            press(RIGHT);
        }
        press(OK);
        // Opens the save list, where DOWN moves to slot 1 and OK saves there.
        press(OK);
        press(DOWN);
        assertEquals(1, GameScreen.selectedSlot);
        press(OK);
        waitOn(GameState.class, 5);
        press(BACK);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(OK);
        waitOn(MenuScreen.class, 1);
        // Leaving to the title resets gold to 0.
        assertEquals(0, PartyMember.gold);
        RecordStore store = RecordStore.openRecordStore("RMS", false);
        // Record 3 gets the first 40 bytes of record 2, which is enough for a header showing the
        // same level but too short to load.
        store.setRecord(3, store.getRecord(2), 0, 40);
        store.closeRecordStore();
        // The headers are read again so the title menu sees the changed store.
        game.menuScreen.loadSlotHeaders();

        game.menuScreen.cursor = 1;
        press(OK);
        assertTrue(on(MenuScreen.class, 3));
        // Slot 0 reads level -1, and OK on it is refused.
        assertEquals(-1, GameScreen.slotLevels[0]);
        press(OK);
        assertTrue("an empty slot is refused", on(MenuScreen.class, 3));
        press(DOWN);
        assertEquals(level, GameScreen.slotLevels[1]);
        assertTrue(GameScreen.slotPlayTimes[1] > 0);
        assertEquals(2, GameScreen.slotChapters[1]);
        press(DOWN);
        assertEquals(level, GameScreen.slotLevels[2]);
        // Slot 2 shows the copied level, yet OK on it is refused.
        press(OK);
        assertTrue("a record cut short is refused", on(MenuScreen.class, 3));
        press(UP);
        press(OK);
        waitOn(GameState.class, 0);
        // Loading slot 1 restores the map, tile, facing, the gold from test a, the party, the
        // story state and the second member's battle data.
        assertEquals(1, GameState.mapRenderer.mapId);
        assertEquals(tile(12, 12), GameScreen.party[0].tileIndex);
        assertEquals(1, GameScreen.party[0].direction);
        assertEquals(100 + GameConstants.items[1].price / 2, PartyMember.gold);
        assertEquals(2, GameScreen.partySize);
        assertEquals(2, Actor.storyState);
        assertEquals(10, GameScreen.party[1].battleImageId);
        assertEquals(1, GameScreen.party[1].attackSkillId);
    }
}
