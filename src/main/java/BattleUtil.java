//战斗
public class BattleUtil
{
	//克制类传
  static final byte[][] typeMatchup = {
    { 10, 10, 10, 10, 10, 10 }, 
    { 10, 10, 6, 10, 15, 10 }, 
    { 10, 15, 10, 10, 10, 6 }, 
    { 10, 10, 10, 10, 6, 15 }, 
    { 10, 6, 10, 15, 10, 10 }, 
    { 10, 10, 15, 6, 10, 10 } 
  };
  

	//暴击率计算
  public static boolean rollCritical(Actor attacker)
  {
    // Critical when a 0..99 roll is at most vitality, so vitality 50 gives 51 criticals in 100.
    return Game.randomInt(0, 99) <= attacker.vitality;
  }
  
  public static boolean rollEvade(Actor attacker, Actor defender)
  {
    // With equal intellect this is 60 + 35 = 95, so an evade needs 96..99. If both are zero the
    // division throws.
    int chance = attacker.intellect * 120 / (attacker.intellect + defender.intellect) + 35;
    return Game.randomInt(0, 99) > chance;
  }
  
  public static int calcPhysicalDamage(Actor attacker, Actor defender, boolean critical)
  {
    // Never below 1. With attack - defense = 30 a normal hit deals 27..33 and a critical 40..49.
    return Math.max(1, (attacker.attack - defender.defense) * (critical ? 3 : 2) * (90 + Game.randomInt(0, 20)) / 200);
  }
  
  public static int calcSkillDamage(Actor attacker, Actor defender, SkillInfo skill, boolean critical, int depletion)
  {
    // The matchup values are tenths (10 = x1, 15 = x1.5, 6 = x0.6), hence /2000. Both indices must
    // be 0..5.
    return Math.max(1, (skill.power + attacker.agility - defender.strength) * 
      typeMatchup[defender.element][skill.element] * (critical ? 3 : 2) * (90 + Game.randomInt(0, 20)) / 2000 * (3 + depletion) / 4);
  }
  
  public static int calcSkillDamageAlt(Actor attacker, Actor defender, SkillInfo skill, boolean critical, int depletion)
  {
    return Math.max(1, (skill.power + attacker.attack - defender.defense) * 
      typeMatchup[defender.element][skill.element] * (critical ? 3 : 2) * (90 + Game.randomInt(0, 20)) / 2000 * (3 + depletion) / 4);
  }
  
  public static int calcHealAmount(Actor healer, SkillInfo skill, int depletion)
  {
    // Only the agility term is scaled by the roll and by depletion; power is added unscaled.
    return skill.power + 10 * healer.agility * (90 + Game.randomInt(0, 20)) / 100 * (3 + depletion) / 4;
  }
  
  public static int calcPartyValue(Actor[] team, Actor target)
  {
    int value = 0;
    int diff = 0;
    for (int i = 0; i < team.length; i++)
    {
      diff = ((Monster)team[i]).expReward * (100 + 15 * (team[i].level - target.level)) / 100;
      // Each member adds between a tenth and 1.5 times its expReward. The total is at least 1.
      value += Math.max(((Monster)team[i]).expReward / 10, Math.min(((Monster)team[i]).expReward * 150 / 100, diff));
    }
    return Math.max(value, 1);
  }
  
  /**
   * Level 1 needs 50 exp; later levels need 20*level + 100, or +110 when id is nonzero.
   * Returns levels gained and leaves the remainder in exp; level is not changed.
   */
  public static int calcLevelGain(Actor hero)
  {
    int level = hero.level;
    while (true)
    {
      int threshold;
      if (level == 1)
        threshold = hero.expNext = 50;
      else
        threshold = hero.expNext = 20 * level + (hero.id == 0 ? 100 : 110);   
      if (hero.exp >= threshold)
      {
        level++;
        hero.exp -= threshold;
      }
      else
      {
        return level - hero.level;
      }
     
    }
  }
  
  public static boolean rollFlee(Actor[] heroes, Actor[] enemies)
  {
    int chance = Game.randomInt(1, 100);
    int maxHeroNextAct = 0;
    int maxEnemyNextAct = 0;
    for (int i = 0; i < heroes.length; i++)
		    if (heroes[i].alive)
		      maxHeroNextAct = Math.max(maxHeroNextAct, heroes[i].level);
    for (int i = 0; i < enemies.length; i++)
		   if (enemies[i].alive)
		      maxEnemyNextAct = Math.max(maxEnemyNextAct, enemies[i].level);
    // 20% base, plus 2 points per level the highest ready hero has over the highest ready enemy.
    return chance <= 2 * (maxHeroNextAct - maxEnemyNextAct) + 20;
  }
}
