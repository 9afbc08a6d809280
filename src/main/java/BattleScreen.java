/*
 * Runs a turn-based battle as a state machine keyed on screenId. handleAction(modeValue,
 * actionType) enters a state: it prepares that state's data, swaps icon images through
 * onStateChange and stores actionType as the new screenId. update, paint and onKeyPressed then
 * each switch on screenId to advance, draw and take keys for that state. A turn goes from the
 * command menu (1) through the skill or item lists (2, 3), target choice (4), pre-rolls (6), a
 * move (7), the hit animation (8) and death checks and fades (9, 10), then back home to
 * selectNextUnit. When remainingMonsters reaches 0, states 11, 15 and 12 to 14 hand out drops,
 * gold and experience before endBattle; when remainingUnits reaches 0, state 16 leads back to the
 * menu screen.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Most battle state is public. Drops, gold and experience are kept in static fields on Monster and
 * here, so reset must clear them before the next battle.
 */
public class BattleScreen extends GameScreen {

	/**
	 * Three layouts indexed by point count minus one, holding one, two or three x,y points.
	 * targetPoints mirrors them with x near 185 to 200. initCursor reads the middle point of each
	 * three-point layout as the centre of a whole side.
	 */
	public static short[][][] spawnPoints = { { { 55, 170 } },
			{ { 40, 150 }, { 40, 190 } },
			{ { 40, 130 }, { 55, 170 }, { 40, 210 } } };
	public static short[][][] targetPoints = { { { 185, 170 } },
			{ { 200, 150 }, { 200, 190 } },
			{ { 200, 130 }, { 185, 170 }, { 200, 210 } } };
	/**
	 * Pixels a damage number has risen at each of its eight frames. removeExpiredEffects drops an
	 * Effect once its frame reaches 8, so frames 0 to 7 index this table.
	 */
	static final int[] yOffsets = { 56, 62, 68, 74, 80, 86, 92, 98 };

	/**
	 * monsters and units must both be set before handleInput, because buildSprites sizes and fills
	 * its lists from them.
	 */
	public Monster[] monsters;

	public PartyMember[] units;

	/**
	 * Standing actors per side, set to the array lengths in buildSprites. updateHits lowers them
	 * when a hit leaves a target at hp 0 or below; update case 7 and cleanupDead end the battle
	 * when either count is 0 or below.
	 */
	public int remainingMonsters;
	public int remainingUnits;
	/**
	 * sortedSprites holds turn order (agility), and activeSprites holds draw order (offsetY). Both
	 * hold the same actors until cleanupDead removes faded ones from both.
	 */
	public Vector sortedSprites;
	public Vector activeSprites;

	/**
	 * During turns this is a position in sortedSprites. In the reward states 12 to 15 it indexes
	 * units instead.
	 */
	public int unitIndex;
	public Actor currentSprite;
	public boolean playerTurn;

	public Actor attacker;
	public Vector targets;
	/**
	 * skillId indexes GameConstants.skills: attackSkillId for plain attacks, column 0 of
	 * skillTable for skills, and 0 for items. selectedSkill comes from column 2 and goes to the
	 * damage formulas.
	 */
	public short skillId;
	public int selectedSkill;
	/**
	 * Three lists of floating damage numbers, one per actor layer. paint case 8 draws and ages
	 * them, and removeExpiredEffects removes them.
	 */
	public Vector[] effects;
	public boolean isCritical;
	/**
	 * One flag per target, filled by prepareTargets. prepareAttack turns a true flag into a damage
	 * of -1.
	 */
	public boolean[] missed;

	/**
	 * For each target, the last actor in draw order on that target's row. Built by updateHitList.
	 */
	public Vector hitSprites;
	/**
	 * True once turnCounter has reached the effect animation's part count, or from the start when
	 * that count is 0.
	 */
	public boolean battleOver;
	/**
	 * Frame of the skill effect animation. paint case 8 advances it while battleOver is false.
	 */
	public int turnCounter;
	public byte hitCount;
	/**
	 * Frames since isFinalPhase began. A hit lands whenever it is a multiple of the skill's
	 * hitInterval.
	 */
	public int frameCounter;
	public boolean isFinalPhase;
	public int fadeFrame;
	/**
	 * Per-target amount for each single hit. -1 marks a miss or no effect and is drawn as the miss
	 * image.
	 */
	public int[] damages;
	/**
	 * Built only for enemies in handleAction case 1: one entry per skillTable row, true when the
	 * actor's mp covers that skill's mpCost.
	 */
	public boolean[] canUse;
	/**
	 * Destination for state 7. update case 7 snaps offsetX and offsetY to it on arrival.
	 */
	public int moveTargetX;
	public int moveTargetY;
	public static Image backgroundImage = null;
	/**
	 * Command slot 0 to 3 on a player's menu. For an enemy it is the skillTable row that
	 * chooseEnemyAction picked, which prepareAttack turns into a pose.
	 */
	public byte menuIndex;
	/**
	 * handlePhaseInput ends the battle on command 3 only when this is set and rollFlee succeeds.
	 */
	public static boolean isCleared;
	public static Vector rewardList;
	/**
	 * enumerator and currentItem are scratch fields shared by addReward and refreshRewards.
	 */
	public static Enumeration enumerator;
	public static Item currentItem;
	public static Item[] rewardItems;
	/**
	 * Levels still to apply to units[unitIndex], taken from calcLevelGain and counted down by
	 * handleRetryInput.
	 */
	public int hitsRemaining;
	/**
	 * Gap between the four 29-pixel command slots, so slots start 31 pixels apart.
	 */
	int slotPadding = 2;

	public BattleScreen() {
		subMode = 2;
	}

	/**
	 * modeValue is normally the screenId being left, which onStateChange uses to release that
	 * screen's icons. After the setup for actionType, the shared tail makes actionType the
	 * screenId, so the next update, paint and key press act on the new state.
	 */
	public void handleAction(byte modeValue, byte actionType) {
		switch (actionType) {
		case 0:
			// Returns the actor whose turn starts, chosen by selectNextUnit, to pose 0. Screen 0
			// then goes on to the command menu on its next update.
			currentSprite.setSpriteIndex((byte) 0);
			break;
		case 1:
			menuIndex = 0;
			// Players are checked against mp in handleTargetInput instead, so canUse is built only
			// on enemy turns.
			if (!playerTurn) {
				canUse = new boolean[currentSprite.skillCount];
				for (int i = 0; i < currentSprite.skillCount; i++) {
					if (GameConstants.skills[currentSprite.skillTable[i][0]].mpCost <= currentSprite.mp) {
						canUse[i] = true;
					}
				}
			}
			break;
		case 2:
			listIndex = 0;
			listScroll = 0;
			layoutList(156, 110, 156, GameConstants.rowHeight);
			break;
		case 3:
			// Coming back from screen 17 keeps the list position and selection. Any other entry
			// rebuilds the consumable list and selects its first entry, or null when it is empty,
			// which handleMenuInput treats as nothing to use.
			if (modeValue != 17) {
				listIndex = 0;
				listScroll = 0;
				focusIndex = 4;
				layoutList(156, 90, 156, GameConstants.rowHeight);
				listConsumableItems();
				if (!filteredItems.isEmpty()) {
					InventoryEntry entry = (InventoryEntry) filteredItems
							.elementAt(0);
					selectedItem = GameConstants.items[entry.itemId];
				} else {
					selectedItem = null;
				}
			}
			break;
		case 4:
			buildTargets();
			break;
		case 5:
			// mode keeps the screen that raised the message, so handleResultInput can go back to
			// it, or pass the turn when it is 1. phase picks the text from stringTable[6].
			mode = modeValue;
			switch (modeValue) {
			// Screen 1 raises a message when rollFlee fails (phase 0), screen 2 when mp is short
			// (phase 1), screen 4 when every target is already full (phase 2).
			case 1:
				phase = 0;
				onStateChange(modeValue, actionType);
				screenId = actionType;
				needsRedraw = false;
				return;
			case 2:
				phase = 1;
				onStateChange(modeValue, actionType);
				screenId = actionType;
				needsRedraw = false;
				return;
			case 4:
				phase = 2;
				onStateChange(modeValue, actionType);
				screenId = actionType;
				needsRedraw = false;
				return;
			}
			// Callers from other screens keep the current phase. Each branch repeats the shared
			// tail and returns.
			onStateChange(modeValue, actionType);
			screenId = actionType;
			needsRedraw = false;
			return;
		case 7:
			// mode keeps the screen that started the move, and update case 7 branches on it on
			// arrival: 6 goes to the attack, 9 to the next actor, 10 to the end checks.
			mode = modeValue;
			// The per-frame step is kept in rectW and rectH as a quarter of the distance,
			// truncated toward zero. Example: x from 55 to 120 gives (120 - 55) / 4 = 16, and the
			// way back gives -16.
			currentSprite.rectW = (short) ((moveTargetX - currentSprite.offsetX) / 4);
			currentSprite.rectH = (short) ((moveTargetY - currentSprite.offsetY) / 4);
			currentSprite.setSpriteIndex((byte) 1);
			break;
		case 8:
			prepareAttack();
			break;
		case 9:
			// Stops any background flash before the death check in update case 9.
			attacker.animDone = false;
			menuFocus = 0;
			lastSelection = 0;
			break;
		case 10:
			// The fade sprite 301 is drawn by paint case 10 in place of hidden actors from frame
			// 0. cleanupDead releases it.
			fadeFrame = 0;
			SpriteManager.INSTANCE.loadSprite("/sprite/301.png", "/sprite/301.sprite", 301, 301);
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor actor = (Actor) activeSprites.elementAt(i);
				// Every actor with alive false takes pose 3. Those of kind 2 are also hidden, so
				// paint case 10 draws the fade in their place and cleanupDead later removes them.
				if (actor.alive) {
					continue;
				}
				actor.setSpriteIndex((byte) 3);
				if (actor.kind == 2) {
					actor.visible = false;
				}
			}
			break;
		case 11:
			musicTrack = (byte) 7;
			phase = 3;
			// Music restarts only when a different track is playing.
			if (playingTrack != musicTrack) {
				playingTrack = musicTrack;
				playMusic(musicTrack, -1);
			}
			// roll each enemy's drop table
			for (int i = 0; i < monsters.length; i++) {
				for (int j = 0; j < monsters[i].drops.length; j++) {
					short itemId = -1;
					// Column 1 is a percent chance. Example: a chance of 25 drops on rolls 1 to 25
					// of 1..100. A chance of 0 never drops.
					if ((Game.randomInt(1, 100) <= monsters[i].drops[j][1]) && monsters[i].drops[j][1] > 0) {
						itemId = monsters[i].drops[j][0];
					}
					if (itemId >= 0) {
						// The array grows by one entry per drop, so two drops of the same id are
						// two entries; addReward merges them.
						if (Monster.droppedItems == null) {
							Monster.droppedItems = new short[1];
							Monster.droppedItems[0] = itemId;
						} else {
							short[] newIds = new short[Monster.droppedItems.length + 1];
							System.arraycopy(Monster.droppedItems, 0, newIds, 0, Monster.droppedItems.length);
							newIds[newIds.length - 1] = itemId;
							Monster.droppedItems = null;
							Monster.droppedItems = newIds;
						}
					}
				}
			}
			for (int i = 0; i < monsters.length; i++) {
				Monster.battleGold += monsters[i].goldReward;
			}
			// The highest-level unit is passed to calcPartyValue. With equal levels, the strict
			// comparison keeps the earliest one.
			Actor actor = units[0];
			for (int i = 1; i < units.length; i++) {
				if (actor.level < units[i].level) {
					actor = units[i];
				}
			}
			Monster.battleExp = (short) BattleUtil.calcPartyValue(monsters, actor);
			// onKeyPressed ignores keys unless playerTurn is true, and the result screens need
			// keys even when an enemy made the last move.
			playerTurn = true;
			break;
		case 12:
			// Skips units that are down or already at level 99. update case 12 calls endBattle
			// once unitIndex passes the end.
			while (unitIndex < units.length && (!units[unitIndex].alive || units[unitIndex].level >= 99)) {
				unitIndex++;
			}
			break;
		case 13:
			// One level per confirm; handleRetryInput repeats this while hitsRemaining lasts.
			units[unitIndex].levelUp();
			break;
		case 14:
			phase = 5;
			break;
		case 15:
			// Each dropped id goes into the inventory and the reward list. rewardItems is rebuilt
			// after each one, so the reward screen array always matches rewardList.
			if (Monster.droppedItems != null) {
				for (int i = 0; i < Monster.droppedItems.length; i++) {
					GameScreen.addItem(Monster.droppedItems[i]);
					addReward(Monster.droppedItems[i]);
					refreshRewards();
				}
			}
			PartyMember.gold = PartyMember.gold + Monster.battleGold;
			layoutList(156, 73, 156, GameConstants.rowHeight);
			listIndex = 0;
			listScroll = 0;
			break;
		case 16:
			musicTrack = (byte) 8;
			phase = 4;
			if (playingTrack != musicTrack) {
				playingTrack = musicTrack;
				playMusic(musicTrack, -1);
			}
			// Keeps keys enabled so handleExitInput can leave the battle.
			playerTurn = true;
			break;
		}
		onStateChange(modeValue, actionType);
		screenId = actionType;
		needsRedraw = false;
		return;
	}
	public void onKeyReleased(int keyCode) {
		
	}

	/**
	 * Keys are dropped on enemy turns. Any screen without a handler clears isActive, so
	 * flushSprites skips redrawing the battlefield.
	 */
	public void onKeyPressed(int keyCode) {
		if (!playerTurn) {
			return;
		}
		switch (screenId) {
		case 1:
			handlePhaseInput(keyCode);
			break;
		case 2:
			handleTargetInput(keyCode);
			break;
		case 3:
			handleMenuInput(keyCode);
			break;
		case 4:
			handleCommandInput(keyCode);
			break;
		case 5:
			handleResultInput(keyCode);
			break;
		case 11:
			handleEndInput(keyCode);
			break;
		case 13:
			handleRetryInput(keyCode);
			break;
		case 14:
			handleAttackInput(keyCode);
			break;
		case 15:
			handleUnitInput(keyCode);
			break;
		case 16:
			handleExitInput(keyCode);
			break;
		case 17:
			handleShopInput(keyCode);
			break;
		case 19:
			handleConfirmInput(keyCode);
			break;
		default:
			isActive = false;
			break;
		}
	}

	/**
	 * Per-frame logic for the current state, run without waiting for keys.
	 */
	public void update() {
		switch (screenId) {
		case 0:
			// Sets isActive so the next paint redraws the battlefield through flushSprites. Paint
			// cases 0 and 7 do not set it themselves.
			isActive = true;
			startMove();
			break;
		case 1:
			isActive = true;
			chooseEnemyAction();
			break;
		case 2:
		case 17:
			// animTick cycles 0 to 100 on the list screens. The cursor handlers set it back to 0
			// after each move.
			animTick = ++animTick % 101;
			break;
		case 4:
			// A player's target screen waits for keys. For an enemy it confirms at once by
			// entering state 6.
			if (playerTurn) {
				return;
			}
			handleAction(screenId, (byte) 6);
			break;
		case 6:
			prepareTargets();
			break;
		case 7:
			isActive = true;
			boolean moved = false;
			// Each frame shifts by the stored step. Within 5 pixels on both axes the actor snaps
			// to the target. Example with step 16 from 55 toward 120: 71, 87, 103, 119, then it
			// snaps to 120.
			currentSprite.shiftOffset((int) currentSprite.rectW, (int) currentSprite.rectH);
			if (Math.abs(currentSprite.offsetX - moveTargetX) < 5 && Math.abs(currentSprite.offsetY - moveTargetY) < 5) {
				currentSprite.offsetX = (short) moveTargetX;
				currentSprite.offsetY = (short) moveTargetY;
				moved = true;
			}
			// Re-sorts so draw order follows y while the actor moves.
			sortSprites();
			if (moved) {
				switch (mode) {
				case 6:
					handleAction(screenId, (byte) 8);
					break;
				case 9:
					currentSprite.setSpriteIndex((byte) 0);
					selectNextUnit();
					break;
				case 10:
					// After deaths, the end conditions are checked before the turn passes.
					// remainingMonsters is tested first.
					if (remainingMonsters <= 0) {
						currentSprite.setSpriteIndex((byte) 0);
						handleAction(screenId, (byte) 11);
						return;
					}
					if (remainingUnits <= 0) {
						currentSprite.setSpriteIndex((byte) 0);
						handleAction(screenId, (byte) 16);
						return;
					}
					currentSprite.setSpriteIndex((byte) 0);
					selectNextUnit();
					break;
				}
			}
			break;
		case 8:
			checkTurnEnd();
			break;
		case 9:
			checkDeaths();
			break;
		case 10:
			cleanupDead();
			break;
		case 12:
			// unitIndex can already be past the end after handleAction case 12 skipped the last
			// units.
			if (unitIndex >= units.length) {
				endBattle();
				return;
			}
			// Experience is added once per unit, because this state moves on at once to either 14
			// or the next unit.
			units[unitIndex].exp += Monster.battleExp;
			hitsRemaining = BattleUtil.calcLevelGain(units[unitIndex]);
			if (hitsRemaining > 0) {
				handleAction(screenId, (byte) 14);
				return;
			}
			unitIndex++;
			if (unitIndex >= units.length) {
				endBattle();
				return;
			}
			handleAction(screenId, (byte) 12);
			break;
		}
	}

	public void paint() {
		switch (screenId) {
		case 0:
		case 7:
			flushSprites();
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			break;
		case 1:
			// These screens set isActive themselves, so flushSprites redraws the battlefield on
			// every paint.
			isActive = true;
			flushSprites();
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			if (playerTurn) {
				drawMenu();
			}
			break;
		case 2:
			isActive = true;
			flushSprites();
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			drawCharacterWindow(currentSprite, 32, GameConstants.panelY);
			break;
		case 3:
		case 17:
			isActive = true;
			flushSprites();
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			drawItemWindow(32, GameConstants.panelY);
			break;
		case 4:
			// The target screen draws every actor directly each frame and puts an arrow over each
			// target: 10 pixels right of kind 2 actors, and 35 pixels left of the others and
			// mirrored.
			drawBattleBackground();
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor actor = (Actor) activeSprites.elementAt(i);
				actor.frameIndex= SpriteManager.INSTANCE.drawFrame(
						actor.offsetX, actor.offsetY, actor.battleImageId, actor.battleSpriteId,
						actor.spriteRow, actor.frameIndex, actor.kind == 0);
				if (targets.contains(actor)) {
					drawCursor(actor.offsetX + ((actor.kind == 2) ? 10 : -35),
							actor.offsetY - 35, actor.kind != 2);
				}
			}
			// The panels describe the first target.
			drawTopBar((Actor) targets.elementAt(0));
			drawStatusBar((Actor) targets.elementAt(0));
			break;
		case 5:
			isActive = true;
			flushSprites();
			// The panels show the acting actor for messages from screens 1 and 2, and the first
			// target for messages from screen 4.
			switch (mode) {
			case 1:
			case 2:
				drawTopBar(currentSprite);
				drawStatusBar(currentSprite);
				break;
			case 4:
				drawTopBar((Actor) targets.elementAt(0));
				drawStatusBar((Actor) targets.elementAt(0));
				break;
			}
			drawMessageBox(stringTable[6][phase]);
			break;
		case 8: {
			drawBattleBackground();
			int hitIndex = 0;
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor actor = (Actor) activeSprites.elementAt(i);
				actor.frameIndex = SpriteManager.INSTANCE.drawFrame(
						actor.offsetX, actor.offsetY, actor.battleImageId, actor.battleSpriteId,
						actor.spriteRow, actor.frameIndex,  actor.kind == 0);
				// When a target's animation comes back to frame 0, it returns to pose 0 once.
				// animDone blocks a repeat until updateHits clears it on the next hit.
				if (targets.contains(actor) && actor.frameIndex == 0 && !actor.animDone) {
					actor.animDone = true;
					actor.setSpriteIndex((byte) 0);
				}
				// hitIndex counts the hitSprites actors passed so far, so each target's effect is
				// drawn right after the last actor on its row.
				drawHitEffect(actor, hitIndex);
				if (!battleOver && hitSprites.contains(actor)) {
					hitIndex++;
				}
			}
			if (attacker.frameIndex == 0 && !attacker.animDone) {
				attacker.animDone = true;
				attacker.setSpriteIndex((byte) 0);
			}
			// Each paint draws every damage number and then ages it one frame.
			for (int i = 0; i < effects.length; i++) {
				for (int j = 0; j < effects[i].size(); j++) {
					Effect skill = (Effect) effects[i].elementAt(j);
					drawDamageNumber(skill);
					skill.frame++;
				}
			}
			// The effect animation advances only while it is still playing.
			if (!battleOver) {
				turnCounter++;
			}
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
		}
			break;
		case 10:
			drawBattleBackground();
			for (int i = 0; i < activeSprites.size(); i++) {
				Actor actor = (Actor) activeSprites.elementAt(i);
				if (actor.visible) {
					actor.frameIndex = SpriteManager.INSTANCE.drawFrame(
							actor.offsetX, actor.offsetY, actor.battleImageId,
							actor.battleSpriteId, actor.spriteRow, actor.frameIndex,
							actor.kind == 0);
				} else {
					// The fade frame's return value is ignored, so the hidden actor's own
					// frameIndex stays as it was.
					SpriteManager.INSTANCE.drawFrame(actor.offsetX, actor.offsetY, 301, 301, 0, fadeFrame, false);
				}
			}
			fadeFrame++;
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			break;
		case 16:
		case 11:
			isActive = true;
			flushSprites();
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			drawMessageBox(stringTable[6][phase]);
			break;
		case 13:
			isActive = true;
			flushSprites();
			// The reward states show the unit at unitIndex instead of currentSprite.
			drawTopBar(units[unitIndex]);
			drawStatusBar((Actor) units[unitIndex]);
			drawCharacterDetail(units[unitIndex]);
			break;
		case 14:
			isActive = true;
			flushSprites();
			drawTopBar(units[unitIndex]);
			drawStatusBar((Actor) units[unitIndex]);
			drawMessageBox(stringTable[6][phase]);
			break;
		case 15:
			isActive = true;
			flushSprites();
			drawTopBar(currentSprite);
			drawStatusBar(currentSprite);
			drawPartyScreen();
			break;
		case 19:
			isActive = true;
			flushSprites();
			drawTopBar(units[unitIndex]);
			drawStatusBar((Actor) units[unitIndex]);
			drawHelpScreen();
			break;
		}
	}

	/**
	 * Starts a battle. The first actor in agility order takes the turn, and playerTurn is false
	 * when that actor is kind 2.
	 */
	public void handleInput(Game gameData) {
		GameScreen.gameData = gameData;
		buildSprites();
		unitIndex = 0;
		currentSprite = (Actor) sortedSprites.elementAt(unitIndex);
		playerTurn = (currentSprite.kind != 2);
		menuIndex = 0;
		// One damage number list for each actor layer 0 to 2.
		effects = new Vector[3];
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Vector<Effect>();
		}
	}

	private void buildSprites() {
		// Units fill the first slots and monsters the rest. Each actor starts in pose 0.
		Actor[] list = new Actor[monsters.length + units.length];
		remainingUnits = units.length;
		for (int i = 0; i < units.length; i++) {
			units[i].setSpriteIndex((byte) 0);
			list[i] = units[i];
		}
		remainingMonsters = monsters.length;
		for (int i = 0; i < monsters.length; i++) {
			monsters[i].setSpriteIndex((byte) 0);
			list[units.length + i] = monsters[i];
		}
		// turn order: higher agility first, ties broken by the lower facing value
		boolean swapped = false;
		// Bubble sort into turn order. Example: agility 12 then 15 swaps so 15 goes first; with
		// equal agility, facing 3 then 1 swaps so 1 goes first.
		for (int pass = 0; pass < list.length - 1; pass++) {
			for (int idx = 0; idx < list.length - pass - 1; idx++) {
				if (list[idx].agility < list[idx + 1].agility) {
					swapped = true;
				} else if (list[idx].agility == list[idx + 1].agility
						&& list[idx].facing > list[idx + 1].facing) {
					swapped = true;
				}
				if (swapped) {
					Actor temp = list[idx];
					list[idx] = list[idx + 1];
					list[idx + 1] = temp;
					swapped = false;
				}
			}
		}
		// Turn order is copied out before sortByY puts the same array into draw order.
		sortedSprites = new Vector<Actor>();
		for (int i = 0; i < list.length; i++) {
			sortedSprites.addElement(list[i]);
		}
		sortByY(list);
		activeSprites = new Vector<Actor>();
		for (int i = 0; i < list.length; i++) {
			activeSprites.addElement(list[i]);
		}
	}

	/**
	 * Re-sorts activeSprites in place after moves change offsetY.
	 */
	private void sortSprites() {
		Actor[] list = new Actor[activeSprites.size()];
		for (int i = 0; i < activeSprites.size(); i++) {
			list[i] = (Actor) activeSprites.elementAt(i);
		}
		sortByY(list);
		for (int i = 0; i < list.length; i++) {
			activeSprites.setElementAt(list[i], i);
		}
	}

	/**
	 * Ascending offsetY, so lower actors are drawn later and on top. On a tie the attacker moves
	 * later, so it draws over actors at the same y.
	 */
	private void sortByY(Actor[] list) {
		boolean swapped = false;
		for (int pass = 0; pass < list.length - 1; pass++) {
			for (int idx = 0; idx < list.length - pass - 1; idx++) {
				if (list[idx].offsetY > list[idx + 1].offsetY) {
					swapped = true;
				} else if (list[idx] == attacker
						&& list[idx].offsetY == list[idx + 1].offsetY) {
					swapped = true;
				}
				if (swapped) {
					Actor temp = list[idx];
					list[idx] = list[idx + 1];
					list[idx + 1] = temp;
					swapped = false;
				}
			}
		}
	}

	/**
	 * Moves on to the next actor in turn order after currentSprite and wraps past the end. Actors
	 * whose alive is false are skipped. playerTurn follows the new actor's side: true
	 * unless its kind is 2.
	 */
	private void selectNextUnit() {
		// If currentSprite has been removed from sortedSprites, indexOf gives -1 and the search
		// starts at index 0.
		unitIndex = sortedSprites.indexOf(currentSprite) + 1;
		while (!((Actor) sortedSprites.elementAt(unitIndex %= sortedSprites
				.size())).alive) {
			unitIndex++;
		}
		currentSprite = (Actor) sortedSprites.elementAt(unitIndex);
		playerTurn = (currentSprite.kind != 2);
		// Enters state 0, which shows the command menu through startMove.
		handleAction(screenId, (byte) 0);
	}

	private void removeExpiredEffects() {
		for (int i = 0; i < effects.length; i++) {
			for (int j = 0; j < effects[i].size(); j++) {
				Effect e = (Effect) effects[i].elementAt(j);
				if (e.frame < 8) {
					continue;
				}
				// j-- cancels the loop's increment, so the element that moved down into slot j is
				// checked next.
				effects[i].removeElementAt(j--);
			}
		}
	}

	/**
	 * Lands hits during the second half of the effect animation. Example: with part count 20 the
	 * hit phase starts when turnCounter is 10; with hitInterval 3 and maxHits 2, hits land at
	 * frameCounter 0 and 3.
	 */
	private void updateHits() {
		// The effect counts as finished once turnCounter reaches the sprite's part count.
		if (turnCounter >= SpriteManager.INSTANCE.getPartCount(GameConstants.skills[skillId].spriteId, 0)) {
			battleOver = true;
		}
		// Nothing is left to do once the animation has ended and every hit has landed.
		if (battleOver && hitCount >= GameConstants.skills[skillId].maxHits) {
			return;
		}
		if (!battleOver
				&& turnCounter == SpriteManager.INSTANCE.getPartCount(
						GameConstants.skills[skillId].spriteId, 0) / 2) {
			isFinalPhase = true;
			frameCounter = 0;
		}
		if (!isFinalPhase) {
			return;
		}
		if (hitCount < GameConstants.skills[skillId].maxHits) {
			if (frameCounter % GameConstants.skills[skillId].hitInterval == 0) {
				hitCount++;
				// A command of 2 is the item command. Its effect goes through applyItem instead
				// of the hp arithmetic below.
				if (attacker.command == 2) {
					// For a category 10 item, targets that are down (alive false) are counted
					// back into remainingUnits before the item acts on them.
					if (selectedItem.category == 10) {
						for (int i = 0; i < targets.size(); i++) {
							if (!((Actor) targets.elementAt(i)).alive) {
								remainingUnits++;
							}
						}

					}

					applyItemBonus(targets, selectedItem);

				}
				for (int i = 0; i < targets.size(); i++) {
					Effect skill = new Effect();
					skill.x = ((Actor) targets.elementAt(i)).offsetX;
					skill.y = ((Actor) targets.elementAt(i)).offsetY;
					skill.critical = isCritical;
					// 0 for hostile skills and 1 for targetSide 1. drawDamageNumber uses it to
					// pick the digit image set.
					skill.size = (GameConstants.skills[skillId].targetSide + 1) / 2;
					skill.value = damages[i];
					skill.frame = 0;
					// Each target's number goes into the effects list for its layer. Those lists
					// are drawn and aged every frame in paint case 8.
					effects[((Actor) targets.elementAt(i)).layer].addElement(skill);
					// Only hostile actions (targetSide 0) play the hurt pose, and not when the
					// target's animation is already 2. animDone is cleared so the paint case 8 loop
					// can return the target to pose 0 when its animation ends.
					if (((Actor) targets.elementAt(i)).spriteRow != 2
							&& GameConstants.skills[skillId].targetSide == 0) {
						((Actor) targets.elementAt(i)).animDone = false;
						((Actor) targets.elementAt(i))
								.setSpriteIndex((byte) 2);
					} else {
						// Friendly skills put the target back into pose 0.
						if (GameConstants.skills[skillId].targetSide == 1) {
							((Actor) targets.elementAt(i))
									.setSpriteIndex((byte) 0);
						}
					}
					// Items have already acted through applyItemBonus. For other commands, dead
					// targets and -1 misses are skipped. Heals are capped: hp 90 of 100 plus 25
					// gives 100.
					if (attacker.command != 2) {
						if (((Actor) targets.elementAt(i)).hp <= 0
								|| damages[i] == -1) {
							continue;
						}
						if (GameConstants.skills[skillId].targetSide == 0) {
							((Actor) targets.elementAt(i)).hp -= damages[i];
						} else {
							((Actor) targets.elementAt(i)).hp += damages[i];
							((Actor) targets.elementAt(i)).hp = Math.min(
									((Actor) targets.elementAt(i)).hp,
									((Actor) targets.elementAt(i)).maxHp);
						}
					}
					// hp is clamped to 0. The side counters drop on every hit that leaves a target
					// at or below 0, so remainingMonsters counts kind 2 actors still standing and
					// remainingUnits counts the others.
					if (((Actor) targets.elementAt(i)).hp <= 0) {
						((Actor) targets.elementAt(i)).hp = 0;
						if (((Actor) targets.elementAt(i)).kind == 2) {
							remainingMonsters--;
						} else {
							remainingUnits--;
						}
					}
				}
				// Sets up the background flash. flashStyle 4 flashes for 9 frames and other values
				// for 6 frames; lastSelection is the countdown that drawBattleBackground decrements.
				menuFocus = GameConstants.skills[skillId].flashStyle;
				switch (menuFocus) {
				case 4:
					lastSelection = 9;
					break;
				default:
					lastSelection = 6;
					break;
				}
				// A critical plain attack replaces the skill's flash with style 1 for 6 frames.
				if (isCritical && attacker.command == 0) {
					menuFocus = 1;
					lastSelection = 6;
				}
			}
			frameCounter++;
		}
	}

	/**
	 * Fills targets for the current actor and makes it the attacker. selectMode 1 takes everyone
	 * eligible on the side; any other value takes one actor.
	 */
	private void buildTargets() {
		attacker = currentSprite;
		attacker.animDone = false;
		targets = null;
		targets = new Vector<Actor>();
		byte targetSide;
		byte selectMode;
		// Items act on one actor on the user's own side, since selectList(false) gives the acting
		// side.
		if (attacker.command == 2) {
			targetSide = 1;
			selectMode = 0;
		} else {
			targetSide = GameConstants.skills[skillId].targetSide;
			selectMode = GameConstants.skills[skillId].selectMode;
		}
		Actor[] list = selectList(targetSide == 0);
		if (selectMode == 1) {
			for (int i = 0; i < list.length; i++) {
				if (list[i].alive
						|| (attacker.command == 2 && selectedItem.category == 10)) {
					targets.addElement(list[i]);
				}
			}
		} else {
			// The player's side starts at the first eligible actor. An enemy (playerTurn
			// false) starts its search at a random index, which picks a random living target.
			int offset = 0;
			if (!playerTurn) {
				offset = Game.randomInt(0, list.length - 1);
			}
			for (int i = 0; i < list.length; i++) {
				// With a category 10 item, actors that are down are still eligible; otherwise only
				// alive actors are.
				if (!list[(i + offset) % list.length].alive
						&& !(attacker.command == 2 && selectedItem.category == 10)) {
					continue;
				}
				targets.addElement(list[(i + offset) % list.length]);
				break;
			}
		}
	}

	/**
	 * The XOR gives the other side of the acting actor. Example: a player actor (playerTurn
	 * true) asking for the opposing side (player true) gets monsters.
	 */
	private Actor[] selectList(boolean player) {
		if (playerTurn ^ player) {
			return units;
		}
		return monsters;
	}

	/**
	 * Matches by identity and returns -1 when the actor is not in the list.
	 */
	private int indexOf(Actor[] list, Actor actor) {
		int index = -1;
		for (int i = 0; i < list.length; i++) {
			if (list[i] != actor) {
				continue;
			}
			index = i;
			break;
		}
		return index;
	}

	/**
	 * Walks forward with wraparound to the next eligible actor. Example: with 3 entries and the
	 * actor at 2, it checks 0 and then 1. It returns the same actor when none qualify.
	 */
	private Actor nextAvailable(Actor[] list, Actor actor) {
		int idx = indexOf(list, actor);
		for (int next = (idx + 1) % list.length; next != idx; next++, next %= list.length) {
			if (list[next].alive
					|| (attacker.command == 2 && selectedItem.category == 10)) {
				return list[next];
			}
		}
		return actor;
	}

	/**
	 * Same walk as nextAvailable, but backwards: from index 0 it wraps to the last entry.
	 */
	private Actor prevAvailable(Actor[] list, Actor actor) {
		int idx = indexOf(list, actor);
		int j = idx - 1;
		while (true) {
			if (j < 0) {
				j = list.length - 1;
			}
			if (j == idx) {
				return actor;
			}
			if (list[j].alive
					|| (attacker.command == 2 && selectedItem.category == 10)) {
				return list[j];
			}
			j--;
		}
	}

	/**
	 * mode is the skill's actionCode. 0 sends the attacker to its rectX, rectY spot, 1 moves it 48
	 * pixels in front of the target or the side's centre, and 2 sends it to x 120.
	 */
	private void initCursor(int mode) {
		switch (mode) {
		case 0:
			moveTargetX = attacker.rectX;
			moveTargetY = attacker.rectY;
			handleAction(screenId, (byte) 7);
			break;
		case 1:
			if (GameConstants.skills[skillId].selectMode == 0) {
				// Example: a player using a hostile skill gives true ^ true = false, so the
				// attacker stops 48 pixels to the right of the target.
				if (playerTurn
						^ GameConstants.skills[skillId].targetSide == 0) {
					moveTargetX = ((Actor) targets.elementAt(0)).offsetX - 48;
				} else {
					moveTargetX = ((Actor) targets.elementAt(0)).offsetX + 48;
				}
				moveTargetY = ((Actor) targets.elementAt(0)).offsetY;
			} else {
				if (playerTurn
						^ GameConstants.skills[skillId].targetSide == 0) {
					// Whole-side moves aim at the middle three-point slot: 185 - 48 = 137, or 55 +
					// 48 = 103, both at y 170.
					moveTargetX = targetPoints[2][1][0] - 48;
				} else {
					moveTargetX = spawnPoints[2][1][0] + 48;
				}
				moveTargetY = spawnPoints[0][0][1];
			}
			handleAction(screenId, (byte) 7);
			break;
		case 2:
			moveTargetX = 120;
			moveTargetY = spawnPoints[0][0][1];
			handleAction(screenId, (byte) 7);
			break;
		}
	}

	private void prepareAttack() {
		// Poses: 4 for a plain attack. A player's skill or item takes its pose from the skill's
		// effectData by element. An enemy skill takes 5 plus the chosen skillTable row.
		switch (currentSprite.command) {
		case 0:
			currentSprite.setSpriteIndex((byte) 4);
			break;
		case 1:
		case 2:
			if (playerTurn) {
				currentSprite.setSpriteIndex(GameConstants.skills[skillId].effectData[currentSprite.element]);
				break;
			}
			currentSprite.setSpriteIndex((byte) (4 + menuIndex + 1));
			break;
		}
		// Loads the skill's effect sprite. checkDeaths releases it after the attack.
		SpriteManager.INSTANCE.loadSprite("/sprite/"
				+ GameConstants.skills[skillId].imageId + ".png",
				"/sprite/" + GameConstants.skills[skillId].spriteId
						+ ".sprite",
				GameConstants.skills[skillId].imageId,
				GameConstants.skills[skillId].spriteId);
		// Works out the per-hit amount for each target in targets order, the same order updateHits
		// uses.
		damages = new int[targets.size()];
		for (int i = 0; i < damages.length; i++) {
			int value = 0;
			if (attacker.command != 2) {
				switch (GameConstants.skills[skillId].damageType) {
				case 0:
					if (!missed[i]) {
						value = BattleUtil.calcPhysicalDamage(attacker, (Actor) targets
								.elementAt(i), isCritical);
					} else {
						value = -1;
					}
					break;
				case 1:
					if (!missed[i]) {
						value = BattleUtil.calcSkillDamage(attacker,
								(Actor) targets.elementAt(i),
								GameConstants.skills[skillId], isCritical,
								selectedSkill);
					} else {
						value = -1;
					}
					break;
				case 2:
					value = BattleUtil.calcHealAmount(attacker,
							GameConstants.skills[skillId], selectedSkill);
					break;
				case 3:
					if (!missed[i]) {
						value = BattleUtil.calcSkillDamageAlt(attacker,
								(Actor) targets.elementAt(i),
								GameConstants.skills[skillId], isCritical,
								selectedSkill);
					} else {
						value = -1;
					}
					break;
				}
			} else if (selectedItem.hpBonus > 0) {
				value = selectedItem.hpBonus;
			} else if (selectedItem.mpBonus > 0) {
				value = selectedItem.mpBonus;
			} else if (selectedItem.attackBonus > 0) {
				value = selectedItem.attackBonus;
			} else if (selectedItem.defenseBonus > 0) {
				value = selectedItem.defenseBonus;
			} else if (selectedItem.speedBonus > 0) {
				value = selectedItem.speedBonus;
			} else if (selectedItem.magicBonus > 0) {
				value = selectedItem.magicBonus;
			} else if (selectedItem.luckBonus > 0) {
				value = selectedItem.luckBonus;
			} else if (selectedItem.dodgeBonus > 0) {
				value = selectedItem.dodgeBonus;
			}
			// Example: 25 over maxHits 3 gives 8 per hit, 24 in total. 2 over 3 gives 0, which is
			// raised to 1. A value of 0 or less becomes -1.
			if (value > 0) {
				// spread the total over all hits, at least 1 per hit
				damages[i] = value / GameConstants.skills[skillId].maxHits;
				damages[i] = Math.max(damages[i], 1);
			} else {
				damages[i] = -1;
			}
		}
		// An effect sprite with no parts starts out finished.
		battleOver = SpriteManager.INSTANCE.getPartCount(GameConstants.skills[skillId].spriteId, 0) == 0;
		turnCounter = 0;
		isFinalPhase = false;
		hitCount = 0;
		hitSprites = new Vector<Actor>();
		updateHitList();
	}

	/**
	 * Rebuilds hitSprites. For each target it scans draw order, keeps the last actor in the run
	 * whose offsetY equals the target's, and adds it when the run ends.
	 */
	private void updateHitList() {
		Actor last = null;
		hitSprites.removeAllElements();
		Actor sprite;
		boolean update = false;
		for (int i = 0; i < targets.size(); i++) {
			update = false;
			for (int j = 0; j < activeSprites.size(); j++) {
				sprite = (Actor) activeSprites.elementAt(j);
				if (!update) {
					if (sprite.offsetY != ((Actor) targets.elementAt(i)).offsetY) {
						continue;
					}
					last = sprite;
					update = true;
				} else if (sprite.offsetY != ((Actor) targets.elementAt(i)).offsetY) {
					hitSprites.addElement(last);
					update = false;
				} else {
					last = sprite;
				}
			}
		}
		// A run that reaches the end of activeSprites is added here only for the last target,
		// because update is reset for every target.
		if (update) {
			hitSprites.addElement(last);
		}
	}

	/**
	 * Releases each actor's battle sprite that the battle used.
	 */
	private void unloadSprites() {
		for (int i = 0; i < units.length; i++) {
			SpriteManager.INSTANCE.releaseSprite(units[i].battleImageId, units[i].battleSpriteId);
		}
		for (int i = 0; i < monsters.length; i++) {
			SpriteManager.INSTANCE.releaseSprite(monsters[i].battleImageId, monsters[i].battleSpriteId);
		}
	}

	/**
	 * Drops portrait and head image references so they can be collected.
	 */
	private void clearRefs() {
		for (int i = 0; i < units.length; i++) {
			units[i].portrait = null;
		}
		Monster.headImage = null;
	}

	/**
	 * Clears per-battle state, including the static drop, gold, experience and reward fields, so
	 * the next battle starts empty.
	 */
	private void reset() {
		menuIndex = 0;
		unitIndex = 0;
		currentSprite = null;
		sortedSprites.removeAllElements();
		activeSprites.removeAllElements();
		units = null;
		monsters = null;
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		effects = null;
		Monster.droppedItems = null;
		if (rewardItems != null) {
			for (int i = 0; i < rewardItems.length; i++) {
				rewardItems[i] = null;
			}
			rewardItems = null;
		}
		rewardList = null;
		Monster.battleExp = 0;
		Monster.battleGold = 0;
	}
    /**
     * Tears down the battle screen. Images and sprites are released first, then references are
     * cleared, then state is reset; reset nulls units and monsters, which the earlier steps still
     * need.
     */
    public void release() {
        backgroundImage = null;
        int[] images = { 0, 1, 2, 3, 4, 5, 6, 7 };
        releaseImages(menuImages, images);
        images = new int[]{ 0, 1, 2, 4, 5, 7, 11, 12, 16, 19 };
        releaseImages(iconImages, images);
        unloadSprites();
        clearRefs();
        reset();
    }
    /**
     * subMode is the screen being left. Entering screens 1, 4, 12 or 13 releases the icons that
     * screen 2 or 3 loaded, and then the new screen's icons are loaded.
     */
    public void onStateChange(byte subMode, byte action) {
        switch (action) {
            case 1:
            case 4:
            case 12:
            case 13: {
                loadTypeSprites(subMode);
                break;
            }
        }
        loadUiSprites(action);
    }
    /**
     * Releases the icons that loadUiSprites loads for list screen 2 or 3.
     */
    public void loadTypeSprites(byte listMode) {
        int[] images;
        switch (listMode) {
            case 2: {
                images = new int[]{ 10 };
                releaseImages(iconImages, images);
                break;
            }
            case 3: {
                images = new int[]{ 4, 6, 9, 14, 17, 18 };
                releaseImages(iconImages, images);
                break;
            }
        }
    }
    /**
     * Loads the icons for the skill list (2), the item list (3) and the level-up states (12, 13).
     */
    public void loadUiSprites(byte menu) {
        int[] images;
        switch (menu) {
            case 2: {
                images = new int[]{ 10 };
                loadImages(iconImages, images, "normalUI");
                break;
            }
            case 3: {
                images = new int[]{ 4, 6, 9, 14, 17, 18 };
                loadImages(iconImages, images, "normalUI");
                break;
            }
            case 12:
            case 13: {
                images = new int[]{ 4, 12 };
                loadImages(iconImages, images, "normalUI");
                break;
            }
        }
    }
    /**
     * Restores every unit and places party[0] back on its tile. The loading screen returns to
     * gameState, passing 1 when scriptEvents is not null and 0 otherwise.
     */
    private void endBattle() {
        for (int i = 0; i < units.length; i++) {
            units[i].regenerate();
            units[i].setMode((byte)0, true);
            units[i].frameIndex = 0;
        }
        party[0].placeAt(party[0].tileIndex, party[0].direction);
        if (GameScreen.gameData.gameState.scriptEvents != null) {
            gameData.loadingScreen.switchTo(this, gameData.gameState, (byte)1);
        } else {
            gameData.loadingScreen.switchTo(this, gameData.gameState, (byte)0);
        }
    }
    /**
     * Command menu keys. -5 and -6 confirm menuIndex as the actor's command, and -3 and -4 move
     * between the four slots with wraparound.
     */
    private void handlePhaseInput(int action) {
        switch (action) {
            case -6:
            case -5: {
                currentSprite.command = menuIndex;
                
                switch (currentSprite.command) {
                    case 0: {
                        // The first use of commands 0 to 2 shows the intro screen 19 for that row.
                        // handleConfirmInput sets the flag and then carries on with the command.
                        if (GameConstants.flags[6] == 0) {
                            introRow = 6;
                            handleAction(screenId, (byte)19);
                            return;
                        }
                        skillId = currentSprite.attackSkillId;
                        handleAction(screenId, (byte)4);
                        break;
                    }
                    case 1: {
                        if (GameConstants.flags[7] == 0) {
                            introRow = 7;
                            handleAction(screenId, (byte)19);
                            return;
                        }
                        handleAction(screenId, (byte)2);
                        break;
                    }
                    case 2: {
                        if (GameConstants.flags[8] == 0) {
                            introRow = 8;
                            handleAction(screenId, (byte)19);
                            return;
                        }
                        handleAction(screenId, (byte)3);
                        break;
                    }
                    case 3: {
                    	
                        // The battle ends here only when rollFlee succeeds and isCleared is set.
                        // Otherwise the message screen follows with mode 1, after which the turn
                        // passes to the next actor.
                        if (BattleUtil.rollFlee(units, monsters) && isCleared) {
                            endBattle();
                            break;
                        }
                        handleAction(this.screenId, (byte)5);
                        break;
                    }
                }
                break;
            }
            case -4: {
                menuIndex = (byte)(menuIndex + 1);
                // Wraps 3 forward to 0. The -3 branch wraps 0 back to 3.
                menuIndex = (byte)(menuIndex % 4);
                break;
            }
            case -3: {
                menuIndex = (byte)(menuIndex - 1);
                if (menuIndex < 0) {
                    menuIndex = 3;
                    break;
                }
                break;
            }
        }
    }
    /**
     * After the message, mode 1 passes the turn. Modes 2 and 4 re-enter that screen, which resets
     * the skill list position or rebuilds targets.
     */
    private void handleResultInput(int i) {
        switch (i) {
            case -5:
            case -6:
            case -7: {
                if (this.mode == 1) {
                    selectNextUnit();
                    break;
                }
                this.handleAction(this.screenId, this.mode);
                break;
            }
        }
    }
    /**
     * Skill list keys. Confirming a skill the actor cannot afford shows the mp message. Otherwise
     * it takes the skill id from column 0 and the level from column 2, and goes to target choice.
     */
    private void handleTargetInput(int action) {
        switch (action) {
            case -5:
            case -6: {
                if (this.currentSprite.mp < GameConstants.skills[this.currentSprite.skillTable[this.listIndex][0]].mpCost) {
                    this.handleAction(this.screenId, (byte)5);
                    return;
                }
                this.skillId = this.currentSprite.skillTable[this.listIndex][0];
                this.selectedSkill = this.currentSprite.skillTable[this.listIndex][2];
                this.handleAction(this.screenId, (byte)4);
                break;
            }
            case -7: {
                this.handleAction(this.screenId, (byte)1);
                break;
            }
            case -1: {
                this.listIndex = this.moveCursor(-1, this.currentSprite.skillCount, visibleRows, this.listIndex);
                this.animTick = 0;
                break;
            }
            case -2: {
                this.listIndex = this.moveCursor(-2, this.currentSprite.skillCount, visibleRows, this.listIndex);
                this.animTick = 0;
                break;
            }
        }
    }
    /**
     * Target screen keys. The side and select mode are worked out the same way as in buildTargets,
     * so the cursor moves within the same list.
     */
    private void handleCommandInput(int action) {
        byte selectMode;
        byte targetSide;
        if (this.currentSprite.command == 2) {
            targetSide = 1;
            selectMode = 0;
        } else {
            targetSide = GameConstants.skills[this.skillId].targetSide;
            selectMode = GameConstants.skills[this.skillId].selectMode;
        }
        Actor[] list = this.selectList(targetSide == 0);
        switch (action) {
            case -5:
            case -6: {
                switch (this.currentSprite.command) {
                    case 0: {
                        this.handleAction(this.screenId, (byte)6);
                        break;
                    }
                    case 1: {
                        // A friendly skill is refused, with mp untouched, when every target
                        // already has full hp.
                        if (targetSide != 0) {
                            boolean allFull = true;
                            for (int j = 0; j < this.targets.size(); j++) {
                                allFull &= ((Actor)this.targets.elementAt(j)).hp >= ((Actor)this.targets.elementAt(j)).maxHp;
                            }
                            if (allFull) {
                                this.handleAction(this.screenId, (byte)5);
                                return;
                            }
                        }
                        // A player's mp is spent here at confirm. An enemy's is spent in
                        // chooseEnemyAction.
                        this.attacker.mp -= GameConstants.skills[this.skillId].mpCost;
                        this.handleAction(this.screenId, (byte)6);
                        break;
                    }
                    case 2: {
                        boolean allFull;
                        // An item on the own side other than category 9 is refused when every
                        // target is already full in the stats it restores. With both hp and mp
                        // bonuses, a target must be full in both to count.
                        if (targetSide != 0 && this.selectedItem.category != 9) {
                            allFull = true;
                            if (this.selectedItem.hpBonus != 0 && this.selectedItem.mpBonus != 0) {
                                for (int j = 0; j < this.targets.size(); j++) {
                                    boolean hpFull = ((Actor)this.targets.elementAt(j)).hp >= ((Actor)this.targets.elementAt(j)).maxHp;
                                    if (!(hpFull & ((Actor)this.targets.elementAt(j)).mp >= ((Actor)this.targets.elementAt(j)).maxMp)) {
                                        allFull = false;
                                    }
                                }
                            } else if (this.selectedItem.hpBonus != 0 && this.selectedItem.mpBonus == 0) {
                                for (int j = 0; j < this.targets.size(); j++) {
                                    allFull &= ((Actor)this.targets.elementAt(j)).hp >= ((Actor)this.targets.elementAt(j)).maxHp;
                                }
                            } else if (this.selectedItem.mpBonus != 0 && this.selectedItem.hpBonus == 0) {
                                for (int j = 0; j < this.targets.size(); j++) {
                                    allFull &= ((Actor)this.targets.elementAt(j)).mp >= ((Actor)this.targets.elementAt(j)).maxMp;
                                }
                            }
                            if (allFull) {
                                this.handleAction(this.screenId, (byte)5);
                                return;
                            }
                        }
                        this.handleAction(this.screenId, (byte)6);
                        break;
                    }
                }
                break;
            }
            // Back returns to the screen the command came from: the menu, the skill list or the
            // item list.
            case -7: {
                switch (this.currentSprite.command) {
                    case 0: {
                        this.handleAction(this.screenId, (byte)1);
                        break;
                    }
                    case 1: {
                        this.handleAction(this.screenId, (byte)2);
                        break;
                    }
                    case 2: {
                        this.handleAction(this.screenId, (byte)3);
                        break;
                    }
                }
                break;
            }
            case -1: {
                // A whole-side selection cannot be moved.
                if (selectMode == 1) {
                    return;
                }
                Actor prev = this.prevAvailable(list, (Actor)this.targets.elementAt(0));
                this.targets.removeAllElements();
                this.targets.addElement(prev);
                break;
            }
            case -2: {
                if (selectMode == 1) {
                    return;
                }
                Actor next = this.nextAvailable(list, (Actor)this.targets.elementAt(0));
                this.targets.removeAllElements();
                this.targets.addElement(next);
                break;
            }
        }
    }
    /**
     * Item list keys. -1 and -2 move through filteredItems and keep selectedItem in step with the
     * cursor.
     */
    private void handleMenuInput(int action) {
        switch (action) {
            case -5:
            case -6: {
                // A null selectedItem means the list was empty, so confirm goes back to the
                // command menu.
                if (this.selectedItem != null) {
                    // skillId 0 is the effect entry used for items.
                    this.skillId = 0;
                    this.handleAction(this.screenId, (byte)4);
                    break;
                }
                this.handleAction(this.screenId, (byte)1);
                break;
            }
            case -7: {
                this.handleAction(this.screenId, (byte)1);
                break;
            }
            case -1: {
                if (this.selectedItem != null) {
                    this.listIndex = this.moveCursor(-1, this.filteredItems.size(), visibleRows, this.listIndex);
                    InventoryEntry entry = (InventoryEntry)this.filteredItems.elementAt(this.listIndex);
                    this.selectedItem = GameConstants.items[entry.itemId];
                    break;
                }
                break;
            }
            case -2: {
                if (this.selectedItem != null) {
                    this.listIndex = this.moveCursor(-2, this.filteredItems.size(), visibleRows, this.listIndex);
                    InventoryEntry entry = (InventoryEntry)this.filteredItems.elementAt(this.listIndex);
                    this.selectedItem = GameConstants.items[entry.itemId];
                    break;
                }
                break;
            }
            // Key 51 opens screen 17, which shows the same item window. handleShopInput forwards
            // its keys back here.
            case 51: {
                this.animTick = 0;
                this.handleAction(this.screenId, (byte)17);
                break;
            }
        }
    }
    /**
     * Keys on screen 17. Confirm and movement reuse the item list handler, and back returns to
     * screen 3 with the cursor kept.
     */
    private void handleShopInput(int action) {
        switch (action) {
            case -5:
            case -6: {
                this.handleMenuInput(-6);
                break;
            }
            case -7: {
                this.handleAction(this.screenId, (byte)3);
                break;
            }
            case -1: {
                this.handleMenuInput(-1);
                this.animTick = 0;
                break;
            }
            case -2: {
                this.handleMenuInput(-2);
                this.animTick = 0;
                break;
            }
        }
    }
    /**
     * Reward list keys. Any confirm or back starts experience from the first unit.
     */
    private void handleUnitInput(int action) {
        switch (action) {
            case -5:
            case -6:
            case -7: {
                this.unitIndex = 0;
                this.handleAction(this.screenId, (byte)12);
                break;
            }
            case -1: {
                if (this.rewardItems != null) {
                    this.listIndex = this.moveCursor(-1, this.rewardItems.length, visibleRows, this.listIndex);
                    break;
                }
                break;
            }
            case -2: {
                if (this.rewardItems != null) {
                    this.listIndex = this.moveCursor(-2, this.rewardItems.length, visibleRows, this.listIndex);
                    break;
                }
                break;
            }
        }
    }
    private void handleAttackInput(int action) {
        switch (action) {
            case -5:
            case -6:
            case -7: {
                this.handleAction(this.screenId, (byte)13);
                break;
            }
        }
    }
    /**
     * Level-up screen keys. Each confirm uses up one pending level and stops at level 99. Then it
     * moves to the next unit, or ends the battle after the last one.
     */
    private void handleRetryInput(int action) {
        switch (action) {
            case -5:
            case -6:
            case -7: {
                --this.hitsRemaining;
                if (this.hitsRemaining > 0 && this.units[this.unitIndex].level < 99) {
                    this.handleAction(this.screenId, (byte)13);
                    return;
                }
                ++this.unitIndex;
                if (this.unitIndex < this.units.length) {
                    this.handleAction(this.screenId, (byte)12);
                    return;
                }
                this.endBattle();
                break;
            }
        }
    }
    /**
     * Only key 48 closes the intro. It marks that command's flag so the intro does not come back,
     * and then runs the command.
     */
    private void handleConfirmInput(int action) {
        switch (action) {
            case 48: {
                if (this.introRow == 6) {
                    GameConstants.flags[6] = 1;
                    this.skillId = this.currentSprite.attackSkillId;
                    this.handleAction(this.screenId, (byte)4);
                    break;
                } else if (this.introRow == 7) {
                    GameConstants.flags[7] = 1;
                    this.handleAction(this.screenId, (byte)2);
                    break;
                } else if (this.introRow == 8) {
                    GameConstants.flags[8] = 1;
                    this.handleAction(this.screenId, (byte)3);
                    break;
                }
                break;
            }
        }
    }
    /**
     * Resets the game state and session and returns to the menu screen.
     */
    private void handleExitInput(int action) {
        switch (action) {
            case -5:
            case -6:
            case -7: {
                GameScreen.gameData.gameState.resetState();
                GameScreen.gameData.gameState.clearSession();
                GameScreen.gameData.loadingScreen.switchTo(this, GameScreen.gameData.menuScreen, (byte)1);
                break;
            }
        }
    }
    /**
     * Moves from the message on screen 11 to the reward screen.
     */
    private void handleEndInput(int action) {
        switch (action) {
            case -5:
            case -6:
            case -7: {
                this.handleAction(this.screenId, (byte)15);
                break;
            }
        }
    }
    private void startMove() {
        this.handleAction(this.screenId, (byte)1);
    }
    /**
     * Enemy AI. A 1..100 roll is matched against the cumulative weights in column 1 of skillTable,
     * and only affordable skills (canUse) take part. Example: with weights 30 and 20, a roll of 45
     * misses the first skill, leaves 15, and picks the second. If no skill is picked, the actor
     * does a plain attack with its critical entry.
     */
    private void chooseEnemyAction() {
        if (this.playerTurn) {
            return;
        }
        this.menuIndex = 0;
        short animation = -1;
        int percentage = Game.randomInt(1, 100);
        for (int i = 0; i < this.currentSprite.skillCount; ++i) {
            // Rows the actor cannot afford neither match nor use up part of the roll.
            if (this.canUse[i]) {
                if (percentage <= this.currentSprite.skillTable[i][1]) {
                    this.currentSprite.command = 1;
                    animation = this.currentSprite.skillTable[i][0];
                    this.menuIndex = (byte)i;
                    this.selectedSkill = this.currentSprite.skillTable[i][2];
                    break;
                }
                percentage -= this.currentSprite.skillTable[i][1];
            }
        }
        if (animation == -1) {
            this.currentSprite.command = 0;
            animation = this.currentSprite.attackSkillId;
        }
        this.skillId = animation;
        if (this.currentSprite.command == 1) {
            // An enemy pays mp as soon as it chooses. A plain attack costs nothing.
            this.currentSprite.mp -= GameConstants.skills[this.skillId].mpCost;
        }
        this.handleAction(this.screenId, (byte)4);
    }
    /**
     * Pre-rolls for the attack before the move starts. Items roll nothing.
     */
    private void prepareTargets() {
        if (this.attacker.command == 2) {
            this.isCritical = false;
            this.initCursor(GameConstants.skills[this.skillId].actionCode);
            return;
        }
        this.isCritical = false;
        this.missed = new boolean[this.targets.size()];
        // Only plain attacks and hostile skills roll. A critical roll skips evasion, so a critical
        // hit never misses.
        if (this.attacker.command == 0 || (this.attacker.command == 1 && GameConstants.skills[this.skillId].targetSide == 0)) {
            this.isCritical = BattleUtil.rollCritical(this.attacker);
            if (!this.isCritical) {
                for (int i = 0; i < this.missed.length; ++i) {
                    this.missed[i] = BattleUtil.rollEvade(this.attacker, (Actor)this.targets.elementAt(i));
                }
            }
        }
        this.initCursor(GameConstants.skills[this.skillId].actionCode);
    }
    /**
     * Ends the attack once the attacker and every target are back to idle (animDone), all hits have
     * landed and every damage number has expired.
     */
    private void checkTurnEnd() {
        // lastSelection is the flash countdown. At 0 the plain background comes back.
        if (this.lastSelection == 0) {
            this.menuFocus = 0;
        }
        this.removeExpiredEffects();
        this.updateHits();
        if (this.battleOver && this.attacker.animDone) {
            boolean targetsDone = true;
            for (int j = 0; j < this.targets.size(); ++j) {
                targetsDone = (targetsDone && ((Actor)this.targets.elementAt(j)).animDone);
            }
            boolean finished;
            boolean allHitsDone = (finished = (targetsDone && this.hitCount >= GameConstants.skills[this.skillId].maxHits));
            for (int i = 0; i < this.effects.length; ++i) {
                finished = (finished && this.effects[i].size() == 0);
            }
            if (!finished) {
                return;
            }
            if (allHitsDone) {
                this.handleAction(this.screenId, (byte)9);
            }
        }
    }
    /**
     * Releases the effect sprite that prepareAttack loaded. Any actor at hp 0 or below is marked
     * down. Deaths lead to the fade in state 10, and otherwise the attacker moves back to rectX,
     * rectY.
     */
    private void checkDeaths() {
        SpriteManager.INSTANCE.releaseSprite(GameConstants.skills[this.skillId].imageId, GameConstants.skills[this.skillId].spriteId);
        boolean deaths = false;
        for (int i = 0; i < this.activeSprites.size(); ++i) {
            if (((Actor)this.activeSprites.elementAt(i)).hp <= 0) {
                ((Actor)this.activeSprites.elementAt(i)).alive = false;
                deaths = true;
            }
        }
        if (deaths) {
            this.handleAction(this.screenId, (byte)10);
            return;
        }
        this.moveTargetX = this.attacker.rectX;
        this.moveTargetY = this.attacker.rectY;
        this.handleAction(this.screenId, (byte)7);
    }
    /**
     * Once fadeFrame reaches the fade sprite's part count, hidden actors leave both lists. The
     * index only advances when nothing is removed.
     */
    private void cleanupDead() {
        int i = 0;
        while (i < this.activeSprites.size()) {
            Actor s = (Actor)this.activeSprites.elementAt(i);
            if (this.fadeFrame < SpriteManager.INSTANCE.getPartCount(301, 0) || s.visible) {
                ++i;
            }
            else {
                this.activeSprites.removeElement(s);
                this.sortedSprites.removeElement(s);
            }
        }
        boolean check = true;
        for (int j = 0; j < this.activeSprites.size(); ++j) {
            Actor s = (Actor)this.activeSprites.elementAt(j);
            check = (check && s.visible);
        }
        // The rest happens only after every hidden actor is gone. A living current actor walks
        // home first; otherwise the end checks run and the turn passes at once.
        if (check) {
            SpriteManager.INSTANCE.releaseSprite(301, 301);
            if (this.currentSprite.alive) {
                this.moveTargetX = this.currentSprite.rectX;
                this.moveTargetY = this.currentSprite.rectY;
                this.handleAction(this.screenId, (byte)7);
            }
            else {
                if (this.remainingMonsters <= 0) {
                    this.handleAction(this.screenId, (byte)11);
                    return;
                }
                if (this.remainingUnits <= 0) {
                    this.handleAction(this.screenId, (byte)16);
                    return;
                }
                this.selectNextUnit();
            }
        }
    }
    /**
     * Redraws the background and all actors only when isActive is set, then clears the flag.
     */
    private void flushSprites() {
        if (this.isActive) {
        	drawBattleBackground();
            for (int i = 0; i < this.activeSprites.size(); ++i) {
                Actor s = (Actor)this.activeSprites.elementAt(i);
                s.frameIndex = SpriteManager.INSTANCE.drawFrame(s.offsetX, s.offsetY, s.battleImageId, s.battleSpriteId, s.spriteRow, s.frameIndex, s.kind == 0);
            }
            this.isActive = false;
        }
    }
    /**
     * Draws frame turnCounter of the skill effect at the target hitIndex. The effect is mirrored
     * on enemy turns.
     */
    private void drawHitEffect(final Actor actor, final int hitIndex) {
        if (this.hitSprites.contains(actor) && !this.battleOver) {
            SpriteManager.INSTANCE.drawFrame(((Actor)this.targets.elementAt(hitIndex)).offsetX, ((Actor)this.targets.elementAt(hitIndex)).offsetY, GameConstants.skills[this.skillId].imageId, GameConstants.skills[this.skillId].spriteId, 0, this.turnCounter, !this.playerTurn);
        }
    }
    /**
     * Draws the number digit by digit from a strip of ten glyphs. Example: value 123 with 8-pixel
     * glyphs has len 3, so '3' goes at x + 4, '2' at x - 4 and '1' at x - 12, centred on x.
     * Negative values draw the single miss image 3.
     */
    private void drawDamageNumber(final Effect e) {
        final int len = countDigits(e.value);
        // Image 4 for hostile numbers and 6 for friendly ones, plus 1 for criticals.
        int arr = e.size * 2 + 4;
        int n = 1;
        if (e.value >= 0) {
            if (e.critical) {
                ++arr;
            }
            final int w = menuImages[arr].getWidth() / 10;
            final int h = menuImages[arr].getHeight();
            for (int i = 0; i < len; ++i) {
                final int div = e.value / n % 10;
                n *= 10;
                drawImageClipped(menuImages[arr], e.x + len * w / 2 - (i + 1) * w, e.y - BattleScreen.yOffsets[e.frame], w, h, div * w, 0);
            }
        }
        else {
            arr = 3;
            drawImageClipped(menuImages[arr], e.x - menuImages[arr].getWidth() / 2, e.y - BattleScreen.yOffsets[e.frame], menuImages[arr].getWidth(), menuImages[arr].getHeight(), 0, 0);
        }
    }
    /**
     * menuFocus 0 is the plain background. 1 to 3 alternate a palette colour with the background
     * every other frame. 4 cycles palette colours 1 and 2 with the background every third frame.
     * Any other value shakes the background by up to 10 pixels.
     */
    private void drawBattleBackground() {
        if (this.menuFocus == 0) {
            drawImageClipped(backgroundImage, 0, 37, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0);
        }
        else if (this.menuFocus == 1 || this.menuFocus == 2 || this.menuFocus == 3) {
            if (this.gameData.frameCounter % 2 == 0) {
                drawBar(GameConstants.colorPalette[this.menuFocus - 1], 0, 0, 240, GameConstants.screenHeight, 0);
            }
            else {
                drawImageClipped(backgroundImage, 0, 37, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0);
            }
        }
        else if (this.menuFocus == 4) {
            if (this.gameData.frameCounter % 3 != 2) {
                drawBar(GameConstants.colorPalette[1 + this.gameData.frameCounter % 3], 0, 0, 240, GameConstants.screenHeight, 0);
            }
            else {
                drawImageClipped(backgroundImage, 0, 37, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0);
            }
        }
        else {
            // screen shake
            drawBar( 0, 0, 0, 240, GameConstants.screenHeight, 0);
            drawImageClipped(backgroundImage, Game.randomInt(0, 20) - 10, 37 + Game.randomInt(0, 20) - 10, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0);
        }
        // Counts the flash down once per drawn frame, never below 0.
        this.lastSelection = Math.max(0, --this.lastSelection);
    }
    /**
     * Bottom 64-pixel panel with the actor's portrait and stat card.
     */
    private void drawStatusBar(final Actor actor) {
        this.drawPanel( 0, GameConstants.screenHeight - 64, 240, 64);
        this.drawBottomPanel(actor);
    }
    /**
     * Top 37-pixel bar with the actor's name centred. The background starts at y 37 below it.
     */
    private void drawTopBar(final Actor actor) {
        this.drawPanel( 0, 0, 240, 37);
        this.drawClassName( 120, (37 - GameConstants.fontHeight) / 2, actor, 1);
    }
    /**
     * Actors of kind 0 place their portrait on the right (x 150) and their card on the left (x
     * 25).
     */
    private void drawBottomPanel(final Actor actor) {
        // Actors with kind 0 place their portrait and card on the opposite side from the others.
        this.drawPortrait( (actor.kind == 0) ? 150 : 4, GameConstants.screenHeight - 105, actor, true);
        this.drawCard(actor, (actor.kind == 0) ? 25 : 105, GameConstants.screenHeight - 52);
    }
    private void drawCard(final Actor actor, final int x, final int y) {
        this.drawClassName( x, y + 7 - GameConstants.fontHeight / 2, actor, 0);
        this.drawLabel( actor.level, x, y + 20);
        // The element icon comes from a strip of 14-pixel cells at element * 14.
        drawImageClipped(iconImages[2], x, y + 29, 14, 14, actor.element * 14 * 1, 0);
        this.drawStatBar( x + 50, y + 24, actor, 0);
        this.drawStatValues( x + 76, y + 17, actor, 0);
        this.drawStatBar( x + 50, y + 39, actor, 1);
        this.drawStatValues( x + 76, y + 32, actor, 1);
    }
    /**
     * The selected slot is drawn 5 pixels higher, with an arrow whose offset changes every 4
     * frames.
     */
    private void drawMenu() {
        for (int i = 0; i < 4; ++i) {
            if (i == this.menuIndex) {
                drawImageClipped(this.menuImages[1], 17 + (this.slotPadding + 29) * i, GameConstants.screenHeight - 95, 29, 29, 29 * i, 0);
                drawImageClipped(this.iconImages[11], 10 + (this.slotPadding + 29) * i + BattleScreen.arrowOffsets[this.gameData.frameCounter / 4 % 4], GameConstants.screenHeight - 88, 16, 12, 0, 0);
            }
            else {
                drawImageClipped(this.menuImages[1], 17 + (this.slotPadding + 29) * i, GameConstants.screenHeight - 90, 29, 29, 29 * i, 0);
            }
        }
    }
    /**
     * Clips to the 28-pixel arrow at its bobbing position. The mirrored form flips the same image.
     */
    private void drawCursor(final int x, final int y, final boolean mirror) {
        if (!mirror) {
            this.graphics.setClip(x + BattleScreen.arrowOffsets[this.gameData.frameCounter / 4 % 4], y, 28, 28);
            this.graphics.drawImage(this.menuImages[2], x + BattleScreen.arrowOffsets[this.gameData.frameCounter / 4 % 4], y, 0);
        }
        else {
            this.graphics.setClip(x + BattleScreen.arrowOffsets[this.gameData.frameCounter / 4 % 4], y, 28, 28);
            this.graphics.drawRegion(this.menuImages[2], 0, 0, 28, 28, Sprite.TRANS_MIRROR, x + BattleScreen.arrowOffsets[this.gameData.frameCounter / 4 % 4], y, 0);
        }
    }
    /**
     * Merges by id, so a repeated drop raises the quantity of the entry already in the list. A new
     * entry sets quantity to 1 on the shared GameConstants.items object and adds that same object.
     */
    private void addReward(final short itemId) {
        boolean available = true;
        if (BattleScreen.rewardList != null) {
            BattleScreen.enumerator = BattleScreen.rewardList.elements();
            while (BattleScreen.enumerator.hasMoreElements()) {
                BattleScreen.currentItem = (Item)BattleScreen.enumerator.nextElement();
                if (itemId == BattleScreen.currentItem.id) {
                    available = false;
                    ++BattleScreen.currentItem.quantity;
                    break;
                }
            }
            if (available) {
                GameConstants.items[itemId].quantity = 1;
                BattleScreen.rewardList.addElement(GameConstants.items[itemId]);
            }
        }
        else {
            BattleScreen.rewardList = new Vector<Item>();
            GameConstants.items[itemId].quantity = 1;
            BattleScreen.rewardList.addElement(GameConstants.items[itemId]);
        }
        BattleScreen.currentItem = null;
    }
    /**
     * Copies rewardList into rewardItems in list order, so handleUnitInput can size its cursor
     * from the array.
     */
    private void refreshRewards() {
        if (BattleScreen.rewardList != null) {
            BattleScreen.rewardItems = new Item[BattleScreen.rewardList.size()];
            BattleScreen.enumerator = BattleScreen.rewardList.elements();
            int i = 0;
            while (BattleScreen.enumerator.hasMoreElements()) {
                BattleScreen.rewardItems[i++] = (Item)BattleScreen.enumerator.nextElement();
            }
        }
    }
}
