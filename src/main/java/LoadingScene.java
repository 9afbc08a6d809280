/*
 * Runs a screen change as a series of resource loads spread over frames. switchTo releases the old
 * screen and makes this scene current. When it leaves a subMode 2 screen for anything but subMode
 * 1, it also rebuilds the map tile images that battle loading cleared. Each update calls loadStep,
 * which advances stepIndex and does one load for the target's subMode, while paint draws a bar
 * sized from stepIndex. When no step is left, update resets stepIndex and updateState hands the
 * Game to the target and picks its music.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Splits a screen change into small load steps, one per update call, and hands control to the
 * target screen once every step for its subMode has run.
 */
public class LoadingScene extends GameScreen {
	/**
	 * Screen being left. It is used only in switchTo, where it is released and its subMode decides
	 * whether map tiles are rebuilt.
	 */
	GameScreen fromState;
	/**
	 * Screen shown once loading ends. Its subMode selects both the load sequence in loadStep and
	 * the bar speed in drawProgress.
	 */
	GameScreen toState;
	/**
	 * Count of load steps done for the current switch. It is 0 between loads and is reset by
	 * update after the last step.
	 */
	public int stepIndex;

	public LoadingScene() {
		// subMode 3 has no load sequence in loadStep, so a target that also has subMode 3 finishes
		// on its first update.
		subMode = 3;
	}

	@Override
	public void handleInput(Game gameData) {
		// Only stores the Game. The subMode 2 steps read gameData.battleScreen, so gameData must
		// be set before a battle load starts.
		this.gameData = gameData;
	}

	@Override
	public void release() {}

	/**
	 * Returns false and changes nothing when to is null. Otherwise it makes this scene current and
	 * resets stepIndex-related drawing state, so loading starts on the next update.
	 */
	public boolean switchTo(GameScreen from, GameScreen to, byte screenId) {
		if(to == null) return false;
		fromState = from;
		toState = to;
		// The id is set on the target before any loading, so it is already in place when the
		// target becomes current.
		toState.screenId = screenId;
		if(fromState != null) {
			fromState.release();
			// Battle loading nulls every tile and composed image in its step 1, so returning to a
			// screen other than subMode 1 needs them rebuilt here. A subMode 1 target clears them
			// again in its own step 1.
			if(fromState.subMode == 2 && toState.subMode != 1) {
				// Re-reads the map file that MapData.load parsed, for the map still held by
				// GameState.mapRenderer. Only the image sections are used.
				DataInputStream ins = new DataInputStream(this.getClass().getResourceAsStream("/map/" + GameState.mapRenderer.mapId + ".ff"));
				try {
					// Skips the two leading bytes and the short that MapData.load stores as
					// layerIndex; the static value from that load is reused.
					ins.readByte();
					ins.readByte();
					ins.readShort();
					short imgSize = ins.readShort();
					// Dropping the old array first lets it be collected before the new one is
					// allocated.
					TileAnim.tileImages = null;
					TileAnim.tileImages = new Image[imgSize];
					short imageId;
					for(int i = 0; i < imgSize; i++) {
						imageId = ins.readShort();
						TileAnim.tileImages[i] = GameScreen.loadImage("/mapImg/" + imageId + ".png");
					}
					short imagesSize = ins.readShort();
					TileAnim.composedImages = null;
					TileAnim.composedImages = new Image[imagesSize];
					for(int i = 0; i < imagesSize; i++) {
						// Region shorts are skipped rather than parsed, because TileAnim.tileRects
						// still holds them from MapData.load. Only the count is needed to keep the
						// stream aligned.
						byte regionSize = ins.readByte();
						for(int j = 0; j < regionSize; j++) {
							ins.readShort();
						}
						// As in MapData.load, only regions cut from the layerIndex sheet get their
						// own prebuilt Image. The sixth value, when present, is the drawRegion
						// transform.
						if(TileAnim.tileRects[i][0] == MapData.layerIndex) {
							TileAnim.composedImages[i] = Image.createImage(TileAnim.tileRects[i][3], TileAnim.tileRects[i][4]);
							TileAnim.composedImages[i].getGraphics().drawRegion(TileAnim.tileImages[TileAnim.tileRects[i][0]], TileAnim.tileRects[i][1], TileAnim.tileRects[i][2], TileAnim.tileRects[i][3], TileAnim.tileRects[i][4], regionSize < 6 ? 0 : TileAnim.tileRects[i][5], 0, 0, 0);
						}
					}
					// Once its regions are copied into composedImages, the layerIndex sheet is
					// released, as at the end of MapData.load.
					TileAnim.tileImages[MapData.layerIndex] = null;
					ins.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// From here the game loop calls this scene's update and paint until updateState switches
		// to toState.
		Game.screen = this;
		needsRedraw = false;
		scrollOffset = 0;
		return true;
	}

	private boolean loadStep() {
		// The increment comes before the checks, so the first call after a switch runs step 1 and
		// a call past the last step returns false.
		stepIndex++;
		int[] buttonId;
		// subMode 0 takes four steps: party sprites, map init, NPC sprites, then the world UI and
		// sprite 399.
		if (toState.subMode == 0) {

			if (stepIndex == 1) {
				for (int i = 0; i < party.length; i++) {
					// Member 0 is loaded even when it is not enabled.
					if (party[i].enabled || i == 0) {
						SpriteManager.INSTANCE.loadSprite("/sprite/" + party[i].imageId + ".png", "/sprite/" + party[i].spriteId + ".sprite", party[i].imageId, party[i].spriteId);
					}
				}
				return true;
			}


			if (stepIndex == 2) {
				GameState.mapRenderer.initMap();
				return true;
			}

			if (stepIndex == 3) {
				// Depends on step 2, since the NPC list comes from the map that initMap set up.
				// With no tileMap this step loads nothing.
				if (GameState.mapRenderer.tileMap != null) {
					for (int i = 0; i < GameState.mapRenderer.tileMap.npcs.length; i++) {
						SpriteManager.INSTANCE.loadSprite("/sprite/" + GameState.mapRenderer.tileMap.npcs[i].imageId + ".png", "/sprite/" + GameState.mapRenderer.tileMap.npcs[i].spriteId + ".sprite", GameState.mapRenderer.tileMap.npcs[i].imageId, GameState.mapRenderer.tileMap.npcs[i].spriteId);
					}
				}
				return true;
			}

			if (stepIndex == 4) {
				buttonId = new int[]{0};
				GameScreen.loadImages(GameScreen.buttonImages, buttonId, "worldUI");
				SpriteManager.INSTANCE.loadSprite("/sprite/399.png", "/sprite/399.sprite", 399, 399);
				// Index 15 is cleared first, so the check below always passes and the image is
				// reloaded on every world load.
				GameScreen.titleImages[15] = null;
				if (GameScreen.titleImages[15] == null) {
					GameScreen.titleImages[15] = GameScreen.loadImage("/startUI/" + 15 + ".png");
				}
				return true;
			}
			// Reached only on the call after step 4, when stepIndex is 5, just before the method
			// returns false.
			System.gc();

		} else if(toState.subMode == 2) {
			// Battle loads take seven steps. Step 1 reads both tile arrays without a null check,
			// so a map must have been loaded earlier.
			if(stepIndex == 1) {

				for(int i = 0; i < TileAnim.tileImages.length; i++) {
					TileAnim.tileImages[i] = null;
				}
				for(int i = 0; i < TileAnim.composedImages.length; i++) {
					TileAnim.composedImages[i] = null;
				}

				return true;
			}

			if(stepIndex == 2) {
				// Must run before step 3, because buildSprites reads the battleImageId and
				// battleSpriteId that parsing fills in.
				this.sortAndLoadMonsters(this.gameData.battleScreen.monsters);
				return true;
			}

			if(stepIndex == 3) {
				this.buildSprites();
				return true;
			}

			if(stepIndex == 4) {
				buttonId = new int[]{0,1,2,3,4,5,6,7};
				for(int i = 0; i < buttonId.length; i++) {
					// Only missing entries are loaded, so images kept from an earlier battle are
					// reused.
					if(GameScreen.menuImages[buttonId[i]] == null) {
						GameScreen.menuImages[buttonId[i]] = GameScreen.loadImage("/battel/" + buttonId[i] + ".png");
					}
				}
				return true;
			}
			if(stepIndex == 5) {
				buttonId = new int[]{0,1,2,5,7,11,16,19};
				for(int i = 0; i < buttonId.length; i++) {
					if(GameScreen.iconImages[buttonId[i]] == null) {
						GameScreen.iconImages[buttonId[i]] = GameScreen.loadImage("/normalUI/" + buttonId[i] + ".png");
					}
				}
				return true;
			}
			if(stepIndex == 6) {
				this.loadHeads();
				return true;
			}
			if(stepIndex == 7) {
				// Maps 31 and 32 use 2.png; maps 2, 7, 8, 14, 26 and 30 use 1.png; the other
				// listed ids use 0.png; any unlisted id loads nothing. A background already loaded
				// is kept whatever the map.
				switch(GameState.mapRenderer.mapId) {
					case 31:
					case 32: {
						if(BattleScreen.backgroundImage == null) {
							BattleScreen.backgroundImage = GameScreen.loadImage("/battelBg/2.png");
						}
						break;
					}
					case 2:
					case 7:
					case 8:
					case 14:
					case 26:
					case 30: {
						if(BattleScreen.backgroundImage == null) {
							BattleScreen.backgroundImage = GameScreen.loadImage("/battelBg/1.png");
						}
						break;
					}
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 15:
					case 16:
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
					case 22:
					case 23:
					case 24:
					case 25:
					case 27:
					case 28:
					case 29: {
						if(BattleScreen.backgroundImage == null) {
							BattleScreen.backgroundImage = GameScreen.loadImage("/battelBg/0.png");
						}
						break;
					}
				}
				return true;
			}
		} else if(toState.subMode == 1) {
			// subMode 1 takes three steps. Unlike the battle path, the tile arrays may be null
			// here and are checked.
			if(stepIndex == 1) {
				if(TileAnim.tileImages != null) {
					for(int i = 0; i < TileAnim.tileImages.length; i++) {
						TileAnim.tileImages[i] = null;
					}
				}
				if(TileAnim.composedImages != null) {
					for(int i = 0; i < TileAnim.composedImages.length; i++) {
						TileAnim.composedImages[i] = null;
					}
				}

				return true;
			}
			if(stepIndex == 2) {
				// Loads the seven sprites 392 to 398, each using the same number for its image and
				// its data.
				for(int i = 392; i <= 398; i++) {
					SpriteManager.INSTANCE.loadSprite("/sprite/" + i + ".png", "/sprite/" + i + ".sprite", i, i);
				}
				return true;
			}
			if(stepIndex == 3) {
				buttonId = new int[]{0,1,2,3,4,10,11,12,15};
				for(int i = 0; i < buttonId.length; i++) {
					if(GameScreen.titleImages[buttonId[i]] == null) {
						GameScreen.titleImages[buttonId[i]] = GameScreen.loadImage("/startUI/" + buttonId[i] + ".png");
					}
				}
				return true;
			}
		}
		// Also reached for a subMode with no sequence, which ends loading on the first update.
		return false;
	}

	/**
	 * Reads each monster's record from /bin/monster.bin in one forward pass. The indices are
	 * bubble-sorted by id so the stream never goes back, and the monsters array keeps its own
	 * order.
	 */
	private void sortAndLoadMonsters(Monster[] monsters) {
		byte[] monsterData = null;
		int[] monsterIndices = new int[monsters.length];
		for (int i = 0; i < monsters.length; i++) {
			monsterIndices[i] = i;
		}

		for (int i = 0; i < monsters.length - 1; i++) {
			for (int j = 0; j < monsters.length - 1 - i; j++) {
				if (monsters[monsterIndices[j]].id > monsters[monsterIndices[j + 1]].id) {
					int temp = monsterIndices[j];
					monsterIndices[j] = monsterIndices[j + 1];
					monsterIndices[j + 1] = temp;
				}
			}
		}
		DataInputStream monsterIs = new DataInputStream(this.getClass().getResourceAsStream("/bin/monster.bin"));
		try {
			monsterIs.readShort();
			// The file starts with two shorts, the second being the size of every record. Record n
			// begins n * recordSize bytes after them.
			short recordSize = monsterIs.readShort();
			short lastId = 0;
			monsterData = new byte[recordSize];
			for (int i = 0; i < monsterIndices.length; i++) {
				if (i == 0) {
					// Example with recordSize 40 and sorted ids 2, 5, 5: skip 80 bytes, then read
					// record 2.
					monsterIs.skip(monsters[monsterIndices[0]].id * recordSize);
					monsterIs.readFully(monsterData);
				} else {
					// An id equal to the previous one reads nothing, so duplicates are parsed from
					// the bytes still in monsterData.
					if (monsters[monsterIndices[i]].id - lastId > 0) {
						// The previous read already consumed record lastId, hence the -1. For id 5
						// after 2 this skips (5 - 2 - 1) * 40 = 80 bytes.
						monsterIs.skip((monsters[monsterIndices[i]].id - lastId - 1) * recordSize);
						monsterIs.readFully(monsterData);
					}
				}
				// Any IOException, including a record too short for parseMonster, jumps to the
				// catch below and leaves the remaining monsters unfilled.
				this.parseMonster(monsterData, monsters[monsterIndices[i]]);
				lastId = monsters[monsterIndices[i]].id;
			}
			monsterIs.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads one record in this order: a skipped short; image, sprite and attack skill shorts;
	 * element and level bytes; an int hp; a short mp; eight stat and reward shorts; nine skill
	 * shorts; then the drop shorts. The fixed part before the drops is 50 bytes.
	 */
	public void parseMonster(byte[] monsterData, Monster monster) throws IOException {
		ByteArrayInputStream ByteArrayInputStreams = new ByteArrayInputStream(monsterData);
		DataInputStream ins = new DataInputStream(ByteArrayInputStreams);
		ins.readShort(); //skip
		monster.battleImageId = ins.readShort();
		monster.battleSpriteId = ins.readShort();
		monster.attackSkillId = ins.readShort();
		monster.element = ins.readByte();
		monster.level = ins.readByte();
		// Current and maximum hp start equal, and so do mp and maxMp, so every monster enters
		// battle full.
		monster.hp = monster.maxHp = ins.readInt();
		monster.mp = monster.maxMp = ins.readShort();
		monster.attack = ins.readShort();
		monster.defense = ins.readShort();
		monster.agility = ins.readShort();
		monster.strength = ins.readShort();
		monster.intellect = ins.readShort();
		monster.vitality = ins.readShort();
		monster.expReward = ins.readShort();
		monster.goldReward = ins.readShort();
		monster.skillCount = 3;
		// skillTable is always 3 rows of 3 shorts, read row by row.
		monster.skillTable = new short[monster.skillCount][3];
		for (int i = 0; i < monster.skillTable.length; i++) {
			for (int k = 0; k < monster.skillTable[i].length; k++) {
				monster.skillTable[i][k] = ins.readShort();
			}
		}
		// Sizes come from the monster's existing drops array, so the record must hold exactly
		// that many shorts.
		for (int i = 0; i < monster.drops.length; i++) {
			for (int k = 0; k < monster.drops[i].length; k++) {
				monster.drops[i][k] = ins.readShort();
			}
		}
		ins.close();
		ByteArrayInputStreams.close();
	}

	/**
	 * Units and monsters use battleImageId as the sprite image id and battleSpriteId as the sprite data id.
	 */
	public void buildSprites() {
		for(int i = 0; i < gameData.battleScreen.units.length; i++) {
			SpriteManager.INSTANCE.loadSprite("/sprite/" + gameData.battleScreen.units[i].battleImageId + ".png",
			"/sprite/" + gameData.battleScreen.units[i].battleSpriteId + ".sprite", gameData.battleScreen.units[i].battleImageId, gameData.battleScreen.units[i].battleSpriteId);
		}
		// Monster sprites rely on parseMonster having set their battle ids in the previous load
		// step.
		for(int i = 0; i < gameData.battleScreen.monsters.length; i++) {
			SpriteManager.INSTANCE.loadSprite("/sprite/" + gameData.battleScreen.monsters[i].battleImageId + ".png",
			"/sprite/" + gameData.battleScreen.monsters[i].battleSpriteId + ".sprite", gameData.battleScreen.monsters[i].battleImageId, gameData.battleScreen.monsters[i].battleSpriteId);
		}
		System.gc();
	}

	public void loadHeads() {
		for(int i = 0; i < gameData.battleScreen.units.length; i++) {
			// Portraits already set are kept, and all monsters share the single Monster.headImage.
			if(gameData.battleScreen.units[i].portrait == null) {
				gameData.battleScreen.units[i].portrait = GameScreen.loadImage("/head/" + gameData.battleScreen.units[i].headImageId + ".png");
			}
		}
		if(Monster.headImage == null) {
			Monster.headImage = GameScreen.loadImage("/head/100.png");
		}
	}

	@Override
	public void paint() {
		drawProgress();
	}

	@Override
	public void update() {
		// A false result means the sequence is over. Resetting stepIndex here is what lets the
		// next switchTo start again from step 1.
		if(!loadStep()) {
			stepIndex = 0;
			updateState();
		}
	}

	@Override
	public void onStateChange(byte first, byte second) {}

	@Override
	public void onKeyPressed(int keyCode) {}

	@Override
	public void onKeyReleased(int keyCode) {}

	/**
	 * Draws a black screen, a centred panel and a 178-pixel track, then a yellow fill. The width
	 * per step lets the last step nearly fill the track: 4 x 44 = 176, 7 x 25 = 175 and 3 x 59 =
	 * 177.
	 */
	private void drawProgress() {
		drawBar(0, 0, 0, 240, GameConstants.screenHeight, 0);
		drawPanel(0, (GameConstants.screenHeight - 40) / 2, 240, 40);
		drawBar(0x470700, 30, GameConstants.screenHeight / 2 - 3, 180, 6, 0);
		drawBar(0x000000, 31, GameConstants.screenHeight / 2 - 2, 178, 4, 0);
		if(toState.subMode == 0) {
			drawBar(0xFFF100, 31, GameConstants.screenHeight / 2 - 2, 44 * stepIndex, 4, 0);
		} else if(toState.subMode == 2) {
			drawBar(0xFFF100, 31, GameConstants.screenHeight / 2 - 2, 25 * stepIndex, 4, 0);
		} else if(toState.subMode == 1) {
			drawBar(0xFFF100, 31, GameConstants.screenHeight / 2 - 2, 59 * stepIndex, 4, 0);
		}
	}

	private void updateState() {
		if(toState != null) {
			// The target receives the same Game this scene holds before it becomes current.
			toState.handleInput(gameData);
			Game.screen = toState;
			needsRedraw = false;
		}

		// Game.screen is now the target, so its subMode picks the music. subMode 2 uses track 6
		// and subMode 1 track 0, each restarted only if not already playing.
		if(soundEnabled) {
			if(Game.screen.subMode == 3) {
				// For a subMode 3 target the last played track is restarted, unless none has
				// played (-1).
				if(playingTrack != -1) {
					musicTrack = playingTrack;
					playMusic(musicTrack, -1);
				}
			} else if(Game.screen.subMode == 2) {
				musicTrack = 6;
				if(playingTrack != musicTrack) {
					playingTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			} else if(Game.screen.subMode == 0) {
				// musicTrack, as left after setMusicCategory for this map, is compared with
				// playingTrack, so moving between maps with the same music does not restart it.
				setMusicCategory(GameState.mapRenderer.mapId);
				if(playingTrack != musicTrack) {
					playingTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			} else if(Game.screen.subMode == 1) {
				musicTrack = 0;
				if(playingTrack != musicTrack) {
					playingTrack = musicTrack;
					playMusic(musicTrack, -1);
				}
			}
		}
	}


}
