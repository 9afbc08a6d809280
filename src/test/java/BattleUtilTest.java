/*
 * Checks the battle arithmetic on actors built in place, with no screen involved: damage, healing,
 * level gain, reward exp, and the critical, evade and flee rolls. Random results are checked over
 * ROLLS calls against the bounds each rule must keep. Exact results are checked once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** JOB 21's rules: hits, criticals, evasion, damage by element and skill level, healing, exp, fleeing. */
public class BattleUtilTest extends GameDriver {
    /**
     * Enough calls that a bound broken on only some random rolls shows up.
     */
    static final int ROLLS = 400;

    /**
     * Builds a bare monster with only its level and element set; every other stat keeps its
     * default.
     */
    static Monster monster(int level, int element) {
        Monster npc = new Monster();
        npc.level = (byte) level;
        npc.element = (byte) element;
        return npc;
    }

    /**
     * The weight is stored in the skill's power field.
     */
    static SkillInfo skill(int element, int weight) {
        SkillInfo s = new SkillInfo();
        s.element = (byte) element;
        s.power = (short) weight;
        return s;
    }

    static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    @Test
    public void physicalDamageIsAtLeastOneAndCriticalsHitHarder() {
        PartyMember hero = new PartyMember();
        Monster foe = monster(1, 0);
        hero.attack = 40;
        foe.defense = 10;
        for (int i = 0; i < ROLLS; i++) {
            // 27..33 is 30 with 10% either way, and a critical with the same stats must land in
            // the higher band of 40..49.
            assertBetween(27, 33, BattleUtil.calcPhysicalDamage(hero, foe, false));
            assertBetween(40, 49, BattleUtil.calcPhysicalDamage(hero, foe, true));
        }
        foe.defense = 90;
        // Defense far above attack still deals 1 point, even on a critical.
        assertEquals(1, BattleUtil.calcPhysicalDamage(hero, foe, true));
    }

    @Test
    public void skillDamageFollowsTheElementMatchupAndSkillLevel() {
        PartyMember hero = new PartyMember();
        SkillInfo fire = skill(2, 100);
        for (int i = 0; i < ROLLS; i++) {
            // Worked bands around power 100: neutral gives 90..110, a favoured element gives
            // 135..165 (150 ±10%), a resisted one gives 54..66 (60 ±10%), and skill level 5 gives
            // 180..220 (200 ±10%).
            assertBetween(90, 110, BattleUtil.calcSkillDamage(hero, monster(1, 0), fire, false, 1));
            assertBetween(135, 165, BattleUtil.calcSkillDamage(hero, monster(1, 2), skill(1, 100), false, 1));
            assertBetween(54, 66, BattleUtil.calcSkillDamage(hero, monster(1, 1), fire, false, 1));
            assertBetween(180, 220, BattleUtil.calcSkillDamage(hero, monster(1, 0), fire, false, 5));
            // The alternate formula keeps the same neutral band at level 1.
            assertBetween(90, 110, BattleUtil.calcSkillDamageAlt(hero, monster(1, 0), fire, false, 1));
        }
        // Agility 50 on the caster and strength 50 on the target leave the neutral band unchanged.
        hero.agility = 50;
        Monster warded = monster(1, 0);
        warded.strength = 50;
        assertBetween(90, 110, BattleUtil.calcSkillDamage(hero, warded, fire, false, 1));
    }

    @Test
    public void healingAddsTheSkillWeightToTheHealersScaledAgility() {
        PartyMember healer = new PartyMember();
        healer.agility = 10;
        for (int i = 0; i < ROLLS; i++) {
            // Weight 40 plus agility 10 scaled into 90..110 gives 130..150.
            assertBetween(40 + 90, 40 + 110, BattleUtil.calcHealAmount(healer, skill(1, 40), 1));
        }
    }

    @Test
    public void levelGainUsesFiftyAtLevelOneThenTheClassRow() {
        PartyMember hero = new PartyMember();
        hero.level = 1;
        // At level 1 the next level costs 50, so 60 exp gives one level with 10 left over, and 140
        // is needed for the next.
        hero.exp = 60;
        assertEquals(1, BattleUtil.calcLevelGain(hero));
        assertEquals(10, hero.exp);
        assertEquals(140, hero.expNext);

        hero.level = 2;
        hero.id = 1;
        // Class row 1 from level 2 costs 150 and then 170, so 325 exp gives two levels with 5 left
        // and 190 needed next. The level field itself stays at 2, so the caller must add the
        // returned gain.
        hero.exp = 150 + 170 + 5;
        assertEquals(2, BattleUtil.calcLevelGain(hero));
        assertEquals(5, hero.exp);
        assertEquals(190, hero.expNext);
        assertEquals(2, hero.level);
    }

    @Test
    public void rewardExpScalesWithTheLevelGapWithinItsBounds() {
        PartyMember target = new PartyMember();
        target.level = 5;
        Monster even = monster(5, 0), above = monster(7, 0), farBelow = monster(1, 0);
        even.expReward = above.expReward = farBelow.expReward = 100;
        // Each monster's expReward is scaled by its level gap to the target, and the results are
        // summed. For example, even level gives 100, two levels above gives 230 - 100 = 130, and
        // four levels below gives 40.
        assertEquals(100, BattleUtil.calcPartyValue(new Actor[] { even }, target));
        assertEquals(230, BattleUtil.calcPartyValue(new Actor[] { even, above }, target));
        assertEquals(40, BattleUtil.calcPartyValue(new Actor[] { farBelow }, target));
        target.level = 1;
        Monster far = monster(20, 0);
        far.expReward = 100;
        // A 19-level gap is capped at 150, and a zero reward still yields 1.
        assertEquals(150, BattleUtil.calcPartyValue(new Actor[] { far }, target));
        far.expReward = 0;
        assertEquals(1, BattleUtil.calcPartyValue(new Actor[] { far }, target));
    }

    @Test
    public void criticalsEvasionAndFleeingFollowStatsAndLevels() {
        PartyMember hero = new PartyMember();
        Monster foe = monster(1, 0);
        hero.intellect = 100;
        foe.intellect = 0;
        for (int i = 0; i < ROLLS; i++) {
            // Vitality 100 always gives a critical and -1 never does; intellect 100 against 0 is
            // never evaded.
            hero.vitality = 100;
            assertTrue(BattleUtil.rollCritical(hero));
            hero.vitality = -1;
            assertFalse(BattleUtil.rollCritical(hero));
            assertFalse("a sure hit is never evaded", BattleUtil.rollEvade(hero, foe));
        }
        PartyMember strong = new PartyMember();
        strong.level = 50;
        Monster weak = monster(1, 0);
        PartyMember fallen = new PartyMember();
        fallen.level = 99;
        fallen.alive = false;
        // A lone level 50 member always escapes a level 1 monster. A fallen level 99 member in the
        // party must not help against a level 60 boss, which blocks every flee.
        Monster boss = monster(60, 0);
        for (int i = 0; i < ROLLS; i++) {
            assertTrue(BattleUtil.rollFlee(new PartyMember[] { strong }, new Monster[] { weak }));
            assertFalse(BattleUtil.rollFlee(new PartyMember[] { strong, fallen }, new Monster[] { boss }));
        }
    }
}
