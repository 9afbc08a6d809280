/*
 * Drives the battle screen through the real key path. The leader is placed beside an enemy or an
 * NPC, and the test waits for the battle. Then fight answers each player-turn screen by its
 * screenId until the game leaves the battle. All tests share the one running game, so their name
 * order matters: a flees a random battle back to the map, b loses the fixed battle and ends on the
 * title, and c starts a new game and wins it. Rewards, flags and bag contents are then read from
 * the game's statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** JOBS 11 and 21: random and fixed battles, fleeing, commands, victory and defeat. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {
    /**
     * Positions in the battle command menu, compared both with the screen's menuIndex and with an
     * actor's chosen command.
     */
    static final int ATTACK = 0, SKILL = 1, ITEM = 2, FLEE = 3;

    @BeforeClass
    public static void newGameOnTheMap() {
        toMainMenu();
        newGame();
    }

    static BattleScreen battle() {
        return game.battleScreen;
    }

    /**
     * Plays the party's turns until the battle is over: each turn takes the next command given
     * (then attacks), the skill row given for a skill, the first item and the first target. A
     * skill's MP and an item's copy are checked as they are spent. Returns the commands chosen.
     */
    static List<Integer> fight(Runnable beforeTurn, int skillRow, int... commands) {
        List<Integer> chosen = new ArrayList<>();
        waitFor("the battle", () -> Game.screen == battle());
        // Allows 300 seconds, since a battle full of failed flee attempts runs many turns; the
        // supplier both plays one step and reports whether the screen has left the battle.
        waitFor("the battle to end", 300, () -> {
            if (Game.screen != battle()) {
                return true;
            }
            BattleScreen b = battle();
            if (!b.playerTurn) {
                return false;
            }
            switch (b.screenId) {
                case 1:
                    beforeTurn.run();
                    // Each visit to the command screen uses the next given command, indexed by how
                    // many have been chosen so far; once the list runs out, ATTACK is used.
                    int command = chosen.size() < commands.length ? commands[chosen.size()] : ATTACK;
                    // RIGHT moves the command cursor one place, so this stops on the wanted
                    // command.
                    while (b.menuIndex != command) {
                        press(RIGHT);
                    }
                    chosen.add(command);
                    press(OK);
                    break;
                case 2:
                    while (b.listIndex != skillRow) {
                        press(DOWN);
                    }
                    press(OK);
                    break;
                case 19:
                    // Screen 19 is turned with NEXT_PAGE, not OK.
                    press(NEXT_PAGE);
                    break;
                case 4:
                    Actor actor = b.currentSprite;
                    // MP and the first bag row's count are read before OK, so the cost can be
                    // checked after it; an empty bag counts as zero.
                    int mp = actor.mp;
                    int items = GameScreen.inventory.size() == 0 ? 0 : ((InventoryEntry) GameScreen.inventory.elementAt(0)).count;
                    press(OK);
                    if (actor.command == SKILL) {
                        assertEquals(mp - GameConstants.skills[b.skillId].mpCost, actor.mp);
                    } else if (actor.command == ITEM && Game.screen == battle() && b.screenId != 5) {
                        assertEquals(items - 1, ((InventoryEntry) GameScreen.inventory.elementAt(0)).count);
                    }
                    break;
                case 3:
                case 5:
                case 11:
                case 13:
                case 14:
                case 15:
                case 16:
                    press(OK);
                    break;
                default:
                    break;
            }
            return false;
        });
        return chosen;
    }

    /** Walks into the NPC whose script starts the fixed battle, and clicks through its lines. */
    static void meetTheBoss() {
        // Facing direction 1 at row 6, column 14, walking RIGHT reaches NPC 3, whose script opens
        // the fixed battle.
        GameScreen.party[0].placeAt((short) tile(6, 14), (byte) 1);
        walk(RIGHT, () -> GameState.selectedNpc != null && GameState.selectedNpc.id == 3);
        press(OK);
        waitFor("the boss", () -> {
            // Map screen 3 is where the NPC's lines wait for OK; other screens are left to run
            // until the battle opens.
            if (on(GameState.class, 3)) {
                press(OK);
            }
            return Game.screen == battle();
        });
    }

    @Test
    public void a_wanderingEnemyChasesTheLeaderAndItsTouchStartsABattleThatCanBeFled() {
        GameScreen.party[0].placeAt((short) tile(14, 6), (byte) 2);
        waitFor("the random battle", () -> Game.screen == battle());
        // A random battle reports isCleared as true, unlike the fixed battle in b.
        assertTrue(BattleScreen.isCleared);
        for (Monster monster : battle().monsters) {
            assertTrue(monster.id == 0 || monster.id == 1);
        }
        // Keeping the leader at full HP before each turn lets the failed flee attempts go on
        // without a defeat.
        Runnable heal = () -> GameScreen.party[0].hp = GameScreen.party[0].maxHp;
        List<Integer> chosen = fight(heal, 0, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE);
        // Fleeing ends on map screen 0 with no gold, and NPC 5 is no longer active.
        waitOn(GameState.class, 0);
        assertEquals(FLEE, (int) chosen.get(chosen.size() - 1));
        assertEquals("no rewards after fleeing", 0, PartyMember.gold);
        assertFalse(GameState.mapRenderer.tileMap.npcs[5].active);
    }

    @Test
    public void b_fixedBattleCannotBeFledAndDefeatGoesBackToTheTitle() {
        meetTheBoss();
        assertFalse(BattleScreen.isCleared);
        // With 1 HP and only flee commands, which this battle refuses, the party is defeated and
        // the game returns to the title.
        GameScreen.party[0].hp = 1;
        fight(() -> { }, 0, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE, FLEE);
        waitOn(MenuScreen.class, 1);
        assertEquals(0, GameScreen.partySize);
    }

    @Test
    public void c_battleTakesTurnsAttacksCastsUsesItemsAndEndsInVictory() {
        // Test b ended on the title, so a fresh game is started, and the first talk adds the
        // second member.
        newGame();
        talkTo(1, UP);
        PartyMember leader = GameScreen.party[0];
        meetTheBoss();
        // Three actors take turns, the two members and the boss, and they are sorted by
        // non-increasing agility.
        assertEquals(3, battle().sortedSprites.size());
        for (int i = 1; i < 3; i++) {
            assertTrue("turn order by agility", ((Actor) battle().sortedSprites.elementAt(i - 1)).agility >= ((Actor) battle().sortedSprites.elementAt(i)).agility);
        }
        Monster boss = battle().monsters[0];
        assertEquals(150, boss.maxHp);
        int exp = leader.exp;
        leader.hp = 80;
        // Attack, then skill row 0, then the first item, then attacks until the boss falls.
        List<Integer> chosen = fight(() -> { }, 0, ATTACK, SKILL, ITEM);
        assertEquals(1, GameConstants.flags[6]);
        assertEquals(1, GameConstants.flags[7]);
        assertEquals(1, GameConstants.flags[8]);
        assertTrue(chosen.size() >= 3);
        // The 500 gold held after the first talk, plus 100 from the boss.
        assertEquals(500 + 100, PartyMember.gold);
        assertTrue(GameScreen.hasItem((short) 80));
        assertTrue(GameScreen.hasItem((short) 8));
        // Either the leader's exp changed or the leader is above level 3.
        assertTrue(leader.exp != exp || leader.level > 3);
        assertEquals("the new member levels up on the boss's exp", 2, GameScreen.party[1].level);
        // Plays the boss's closing script, after which NPC 3 no longer spawns.
        playScript();
        assertFalse(Npc.spawnEnabled[3]);
    }
}
