/*
 * Runs the front end: a logo, a sound prompt, an animated title with a six-entry menu, save-slot
 * loading, sound options, an info page and a paged detail view. Each screen is a screenId value,
 * and onKeyPressed, update and paint all switch on it. Handlers call changeState to move between
 * screens, and onStateChange releases and loads the images a screen needs. Startup runs logo (0),
 * then the sound prompt (6) once scrollOffset passes 50, then the intro animation (8), then the
 * title menu (1) once sprite 5 finishes its first run. Starting a new game reads party data from a
 * binary resource and resets the spawn tables before the game state takes over.
 */
import java.io.DataInputStream;

public class MenuScreen extends GameScreen {   
    /**
     * Shared by several screens: the title menu row (0 to 5), the sound choice (0 or 1) and the
     * detail page (0 to 5); handlers set it when leaving a screen so the title menu highlights the
     * entry that was used.
     */
    public byte cursor;
    
    int sideMargin = 56;
    int topMargin = sideMargin;
    /**
     * Top of the band at the bottom of the screen; drawStats and drawBlinkingTitle centre their
     * rows between it and screenHeight.
     */
    int panelTop = 236;
    
    // animation counters and states of the title sprites
    int[] counters = new int[7];
    /**
     * Index i drives sprite 392 + i: counters[i] is its frame position, advanced in drawItems, and
     * states[i] is 0 for the first run and 1 once update has seen that run end.
     */
    int[] states = new int[7];
    
    
    public MenuScreen() {
    	
    	subMode = 1;
    	
    	// Runs once at construction, before any screen is shown.
    	loadSlotHeaders();
    }
    
    public void onKeyPressed(int keyCode) {
         // Screens 0 and 8 have no case, so keys are ignored during the logo and the intro
         // animation.
         switch (screenId) { 
    	    case 1: handleTitleMenuKey(keyCode);        break;
    	    case 3: handleLevelKey(keyCode);           break;
    	    case 5: handleOptionKey(keyCode);          break;
    	    case 2: handleSelectKey(keyCode);          break;
    	    case 4: handleInfoKey(keyCode);            break;
    	    case 6: handleConfirmKey(keyCode);         break;
    	    case 7: handleAnyKey(keyCode);             break;
         }
    }

    public void paint() {
        switch (screenId) {
            // The logo is centred on the point 120 and half of screenHeight. Its width is
            // subtracted from x and its height from y.
            case 0: drawLogo(120 - this.hudImages[0].getWidth() / 2, GameConstants.screenHeight / 2 - this.hudImages[0].getHeight() / 2); break;
            case 1: drawIdle();                                                                             break;
        	// drawDetails reads cursor as the page number, so the detail panel follows
        	// handleSelectKey's paging.
        	case 2: drawItems(); drawDetails(32, GameConstants.panelY);  									       break;
            case 3: drawWithHint();                                                     					   break;
            case 4: drawList(32, GameConstants.panelY);                                                                              break;
            case 5: drawStats();                                                            break;
            case 6: drawIntro();                                                         break;
            case 7: drawBlinkingTitle();                                                  break;
        	case 8: drawItems();                                                  break;

        }
    }

    public void update() {
        switch (screenId) {
            case 0: 
            	// Counts updates rather than time; cursor is zeroed so the sound prompt opens on
            	// its first choice.
            	if (++scrollOffset > 50) {
            		scrollOffset = 0;
            		cursor = 0; 
            		gameData.loadingScreen.switchTo(this, gameData.menuScreen, (byte) 6);
            	}
            	break;
            case 5:
            case 3:
            case 4:
            case 2:
            case 8:
            case 1:
                // Counters only grow in drawItems and stop at the part count; this loop wraps them
                // to 0, so sprites loop only while update handles the screen.
                for (int i = 0; i < counters.length; i++) {
                    if (counters[i] >= SpriteManager.INSTANCE.getPartCount(392 + i , states[i])) {
                        counters[i] = 0;
                        if (states[i] == 0) {
                            states[i] = 1;
                            // Only the first wrap of sprite 5 while it is in state 0 sends the
                            // screen to the title menu; later wraps leave states[5] at 1 and skip
                            // this.
                            if (i == 5) {
                                changeState(screenId, (byte) 1);
                            }
                        }
                    }
                }
                break;
        }
    }

    public void onKeyReleased(int keyCode) {}
    
    public void handleInput(Game game) {
        gameData = game;
    }

    public void release() {
    	// free imgs
    	int[] titleIds = {0, 1, 2, 3, 4, 10, 11, 12, 15};
     	// These are the title image ids drawn by this class; sprites 392 to 398 below match the
     	// seven counters.
     	this.releaseImages(this.titleImages, titleIds);
     	
     	// free arrow imgs
     	int[] iconIds = {1, 7, 11, 19, 20, 21, 22};
     	this.releaseImages(this.iconImages, iconIds);
     	
     	
     	for (int n = 392; n <= 398; n++) {
     		SpriteManager.INSTANCE.releaseSprite(n, n);
     	}
    }
    
    public void onStateChange(byte oldState, byte newState) {
        // Only moves into 1, 7 and 8 release the previous screen's images, while loading for the
        // new screen always runs; going from 3 to 1 drops the slot icons.
        switch (newState) {
            case 1:
            case 7:
            case 8:
                releaseScreenImages(oldState);
                break;
        }
        loadScreenImages(newState);
    }
    
    // free imgs when leaving
    public void releaseScreenImages(byte oldState) {
        switch (oldState) {
            case 3: {
        		// Same ids that loadScreenImages loads for screen 3, so loads and releases stay
        		// paired.
        		int[] imageIds = {1, 7, 11, 19, 20, 21, 22};
                this.releaseImages(this.iconImages, imageIds);
                break;
             }
            case 6: {
            	// The logo loaded on entering screen 0 is freed here, when screen 6 is left.
            	int[] imageIds = {0};
                this.releaseImages(this.hudImages, imageIds);
                break;
             }       
        }
    }

    // load imgs when entering
    public void loadScreenImages(byte newState) {
        switch (newState) {
            case 0:
            	
        		int[] logoIds = {0};
            	// The logo goes into hudImages[0], which drawLogo and the centring in paint read.
            	this.loadImages(this.hudImages, logoIds, "logo");
            	
            	int[] iconIds = {3, 8};
                this.loadImages(this.iconImages, iconIds, "normalUI");  
                
                break;
            case 3: {
                int[] slotIconIds = {1, 7, 11, 19, 20, 21, 22};
                this.loadImages(this.iconImages, slotIconIds, "normalUI");
                break;
             }
        }
    }

    private void handleTitleMenuKey(int code) {
        switch (code) {
            case -6:
            case -5:
                switch (cursor) {
                    case 0:
                        // Party data must be built before enterMap so the new game starts from the
                        // file's values with playTime cleared.
                        loadGeneralData();
                        playTime = 0L;
                        gameData.gameState.newGame = true;
                        gameData.gameState.enterMap((short)1);
                        gameData.loadingScreen.switchTo(this, gameData.gameState, (byte) 0);
                        break;
                    // Slot browsing always starts at slot 0.
                    case 1: selectedSlot = 0; changeState(screenId, (byte) 3); break;
                    case 2: cursor = 0; changeState(screenId, (byte) 5); break;
                    case 3: changeState(screenId, (byte) 4); break;
                    case 4: cursor = 0; changeState(screenId, (byte) 2); break;
                    case 5: gameData.exit = true; break;
                }
                break;
            // cursor is a byte, so decrementing from 0 gives -1 and wraps to 5; incrementing past
            // 5 wraps to 0.
            case -4: if (++cursor >= 6) { cursor = 0; } break;
            case -3: if (--cursor < 0) { cursor = 5; } break;
        }
    }

    private void handleLevelKey(int code) {
        switch (code) {
            case -7:
                // Going back sets cursor to 1 so the title menu highlights the load entry again;
                // the options and details handlers do the same with entries 2 and 4.
                cursor = 1;
                changeState(screenId, (byte) 1);
                break;
            case -6:
            case -5:
                // An empty slot stores a level of -1 or lower, so confirming on it does nothing,
                // and neither does a slot whose record fails to load.
                if (slotLevels[selectedSlot] > -1 && loadGame(selectedSlot)) {
                    cursor = 0;
                    gameData.loadingScreen.switchTo(this, gameData.gameState, (byte) 0);
                }
                break;
            case -2:
                // Three slots: indexes cycle 0, 1, 2 in both directions.
                if (++selectedSlot > 2) { selectedSlot = 0; }
                break;
            case -1:
                if (--selectedSlot < 0) { selectedSlot = 2; }
                break;
        }
    }

    private void handleOptionKey(int code) {
        switch (code) {
            case -7:
                cursor = 2;
                changeState(screenId, (byte) 1);
                break;
            case -6:
            case -5:
                if (cursor == 0) {
                    // Music 0 starts only when sound was off, so choosing on twice does not
                    // restart the track.
                    if (!soundEnabled) {
                        soundEnabled = true;
                        playMusic(0, -1);
                    }
                } else {
                    soundEnabled = false;
                    stopAllPlayers();
                }
                cursor = 2;
                changeState(screenId, (byte) 1);
                break;
            case -4:
            case -3:
                // Both codes flip the choice: 0 becomes 1 and 1 becomes 0.
                cursor++; cursor %= 2;
                break;
        }
    }

    private void handleSelectKey(int code) {
        switch (code) {
            case -7:
            case -6:
            case -5:
                cursor = 4;
                changeState(screenId, (byte)1);
                break;
            case -4: cursor = (byte) (++cursor % 6); break;
            // Adding 6 keeps the remainder from going negative: cursor 0 gives 5, cursor 3 gives
            // 2.
            case -3: cursor = (byte) ((6 + cursor - 1) % 6); break;
        }
    }

    private void handleInfoKey(int code) {
        switch (code) {
            case -7:
            case -6:
            case -5:
                changeState(screenId, (byte) 1);
                break;
        }
    }

    /**
     * Handles the startup sound prompt; after the choice, cursor 0 makes the title menu open on
     * its first entry once the animation ends.
     */
    private void handleConfirmKey(int code) {
        switch (code) {
            case -6:
            case -5:
                if (cursor == 0) {
                if (!soundEnabled) {
                    soundEnabled = true;
                    playMusic(0, -1);
                }
                } else {
                	soundEnabled = false;
                	stopAllPlayers();
                }
                cursor = 0;
                changeState(screenId, (byte)8);
                break;
            case -4:
            case -3:cursor++; cursor %= 2; break;
        }
    }

    private void handleAnyKey(int code) {
        changeState(screenId, (byte) 1);
    }

    private void drawLogo(int x, int y) {
        // Clears the full 240-pixel width to white before drawing the logo at the given top-left
        // corner.
        drawBar(0xFFFFFF, 0, 0, 240, GameConstants.screenHeight, 0);
        drawImageClipped(this.hudImages[0], x, y, this.hudImages[0].getWidth(), this.hudImages[0].getHeight(), 0, 0);
    }

    private void drawSelector(int x, int y) {
        // Picks one 94×15 row of a vertical strip by offsetting the source y by cursor × 15;
        // cursor 1 reads from y 15.
        drawImageClipped(this.titleImages[3], x, y, 94, 15, 0, cursor * 15 * 1);
    }
    
    private void drawArrow(int x, int y, int side) {
    	// Side 0 uses the left arrow image 11; any other value uses image 12.
    	if (side == 0) drawImageClipped(this.titleImages[11], x, y, 21, 22, 0, 0);
    	else  drawImageClipped(this.titleImages[12], x, y, 21, 22, 0, 0);
    }

    private void drawItems() {
    	  // The background swaps to titleImages[1] once sprite 3 has finished its first run.
    	  drawImageClipped(this.titleImages[(states[3] == 1) ? 1 : 0], 0, 0, 240, GameConstants.screenHeight, 0, 0);    	
    	  
    	  
          for (int i = 0; i < counters.length; i++) {
             SpriteManager.INSTANCE.drawFrame(120, GameConstants.screenHeight / 2, 
             		                    392 + i, 392 + i, states[i], counters[i], false);
          }

          // The menu strip appears only after sprite 4 reaches its looping state; its source row
          // is cursor × 18, so cursor 2 reads from y 36.
          if (states[4] == 1) {
             drawImageClipped(this.titleImages[4], 72, GameConstants.screenHeight - 53, 96, 18, 0, cursor * 18);
          }	 
          
          // Drawing advances the animation, so frame speed follows paint calls; the cap leaves
          // wrapping to update.
          for (int i = 0; i < counters.length; i++) {
                if (counters[i] < SpriteManager.INSTANCE.getPartCount(392 + i, states[i])) {
                    counters[i]++;
                }
            }       
      }

    private void drawTitle(int x, int y) {
        drawImageClipped(this.titleImages[2], x, y, 120, 17, 0, 0);
    }
    
    private void drawBlinkingTitle() {
        drawItems();
        // frameCounter % 25 runs 0 to 24, and dividing by 13 gives 0 for 0 to 12, so the title
        // shows 13 of every 25 frames.
        if (gameData.frameCounter % 25 / 13 == 0) {
            // Centres the 17-pixel title in the band below panelTop: for a screen height of 320
            // that is 236 + (320 − 236 − 17) / 2 = 269.
            drawTitle(76, panelTop + (GameConstants.screenHeight - panelTop - this.titleImages[2].getHeight()) / 2);
        }
    }
    
    private void drawIdle() {
    	drawItems();
    }
    
    private void drawWithHint() {
        drawItems();
        drawSlotWindow(32, GameConstants.panelY);
    }
    
    private void drawList(int x, int y) {
        drawBar(0x000000, 0, 0, 240, GameConstants.screenHeight, 0);
        for (int i = 0; i < stringTable[9].length; i++) {
            // Centres the block of lines: with 5 lines, rowHeight 20 and height 320, the first row
            // starts at 110 + rowPadding and each next row is 20 lower.
            drawOutlinedText(stringTable[9][i], 0xFFFFFF, GameConstants.font, 120, (GameConstants.screenHeight - stringTable[9].length * GameConstants.rowHeight) / 2 + GameConstants.rowPadding + i * GameConstants.rowHeight, 1, 0, 0);
        	
        	drawArrow(5, GameConstants.screenHeight - 12 - 5, (byte) 0);
        	drawArrow(223, GameConstants.screenHeight - 12 - 5, (byte) 1);
        }
    }

    private void drawStats() {
    	drawItems();
        // Three nested bars form the panel frame, each inset by 4 or 5 pixels from the one before.
        drawBar(0x5D8CDC, 0, GameConstants.screenHeight - 72, 240, 64, 0);
        drawBar(0x013066, 4, GameConstants.screenHeight - 68, 232, 56, 0);
        drawBar(0x4372AA, 9, GameConstants.screenHeight - 63, 222, 46, 0);	
        
        // Both are 0, so the subtractions below leave positions unchanged.
        int shakeX = 0;
        int shakeY = 0;
        
        drawImageClipped(this.titleImages[10], 60, panelTop + (GameConstants.screenHeight - panelTop - 15)/ 2 - shakeY, 27, 15, 0, 0);
    	drawSelector(140, panelTop + (GameConstants.screenHeight - panelTop - 15)/ 2 - shakeY);

        // Each translate is undone right after its draw; the left arrow is shifted 10 pixels left
        // and the right arrow 10 pixels right.
        graphics.translate(-10, 0);
        // frameCounter / 3 % 4 holds each of the four offsets for 3 frames; adding it on the left
        // and subtracting it on the right moves the arrows in opposite directions.
        drawArrow(115 + arrowOffsets[gameData.frameCounter / 3 % 4], panelTop + (GameConstants.screenHeight - panelTop - 22) / 2 - shakeY, 0);
        graphics.translate(+10, 0);
        
        graphics.translate(+10, 0);
    	drawArrow(158 - arrowOffsets[gameData.frameCounter / 3 % 4], panelTop + (GameConstants.screenHeight - panelTop - 22) / 2 - shakeY, 1);
        graphics.translate(-10, 0);
    }

    private void drawIntro() {
        drawBar(0x000000, 0, 0, 240, GameConstants.screenHeight, 0);
        // The same three-bar frame as drawStats, centred vertically on a black screen.
        drawBar(0x5D8CDC, 40, GameConstants.screenHeight / 2 - 20, 166, 40, 0);
        drawBar(0x013066, 45, GameConstants.screenHeight / 2 - 16, 157, 32, 0);
        drawBar(0x4372AA, 50, GameConstants.screenHeight / 2 - 11, 145, 22, 0);
        

        drawImageClipped(this.titleImages[10], 60, (GameConstants.screenHeight - 15) / 2, 27, 15, 0, 0);

        graphics.translate(-10, 0);
        drawSelector(140, (GameConstants.screenHeight - 15)/ 2);
        graphics.translate(+10, 0);
        
        graphics.translate(-20, 0);
        drawArrow(115 + arrowOffsets[gameData.frameCounter / 3 % 4], (GameConstants.screenHeight - 22) / 2, 0);
        graphics.translate(+20, 0);
    	drawArrow(160 - arrowOffsets[gameData.frameCounter / 3 % 4], (GameConstants.screenHeight - 22)/ 2, 1);	
    }
    
    
    public void drawDetails(int x, int y) {
        drawWindowFrame(x, y);
        drawOutlinedText(stringTable[10][cursor * 5], 0xFFF100, GameConstants.font, x + 88, y + 12 + (27 - GameConstants.fontHeight) / 2, 1, 2, 0);
    	
        drawArrow(x +  88 - 69 + arrowOffsets[gameData.frameCounter / 3 % 4] - 5, y +  21 - 5, 0);
    	drawArrow(x +  88 + 60 - arrowOffsets[gameData.frameCounter / 3 % 4] - 5, y +  21 - 5, 1);
    	
    	
        String desc = "";
        for (int i = 1; i < 5; i++) { desc = desc + stringTable[10][cursor * 5 + i]; }
     
        // Page 1 shows image 15 centred in the panel instead of the typed text.
        if (cursor == 1) drawImageClipped(this.titleImages[15], 120 - this.titleImages[15].getWidth() / 2,
        						          GameConstants.panelY + 43 + (112 - this.titleImages[15].getHeight())/2, 
        		                          this.titleImages[15].getWidth(), this.titleImages[15].getHeight(), 0, 0); 
        else drawTypewriterText(desc, 0, 0, x + 12, y + 45, 152, 110);
    }
    
    private void loadGeneralData() {

    	// Fresh members are built first, so a failed read leaves the rest as newly constructed
    	// objects.
    	for (int i = 0; i < party.length; i++) {
          party[i] = new PartyMember();
        }
        
        // Values are read in a fixed order and big-endian; a missing resource or a short file
        // throws, and the catch ends reading.
        DataInputStream file = new DataInputStream(getClass().getResourceAsStream("/bin/general.bin"));
        
        try{
          // The first short is the member count; the next short and each record's leading short
          // are skipped.
          int num = file.readShort();
          file.readShort();
          for (int k = 0; k < num; k++) {
        	 file.readShort();
        	 
             // id is set to k here but replaced by the byte read below.
             party[k].animState = party[k].id = (short)(byte)k;
             
           
             party[k].growthHp    = file.readShort();
             party[k].growthMp    = file.readShort();
             party[k].growthAttack = file.readShort();
             party[k].growthDefense = file.readShort();
             party[k].growthAgility = file.readShort();
             party[k].level      = file.readByte();
             // Experience and gained experience start equal.
             party[k].exp        = party[k].gainedExp = file.readInt();
             party[k].maxHp      = party[k].hp = file.readShort();
             party[k].attack     = file.readShort();
             party[k].defense    = file.readShort();
             party[k].battleImageId       = file.readShort();
             party[k].headImageId  = file.readShort();
             party[k].battleSpriteId    = file.readShort();
             party[k].attackSkillId   = file.readShort();
             party[k].weaponSlot = file.readByte();
             party[k].armorSlot  = file.readByte();
             party[k].helmetSlot = file.readByte();
             party[k].shieldSlot = file.readByte();
             
             party[k].defaultWeaponId = file.readShort();
             party[k].defaultArmorId  = file.readShort();
             party[k].defaultHelmetId = file.readShort();
             party[k].defaultAccessoryId = file.readShort();

             party[k].weaponId = file.readShort();
             party[k].armorId  = file.readShort();
             party[k].helmetId = file.readShort();
             party[k].accessoryId = file.readShort();
             
             // fall back to the defaults when no initial equipment is given
             if(party[k].weaponId < 0) party[k].weaponId = party[k].defaultWeaponId;
             if(party[k].armorId < 0) party[k].armorId = party[k].defaultArmorId;
             if(party[k].helmetId < 0) party[k].helmetId = party[k].defaultHelmetId;
             if(party[k].accessoryId < 0) party[k].accessoryId = party[k].defaultAccessoryId;
             
             party[k].id = file.readByte();
             
             // Each of the 6 rows reads 3 shorts; column 3 is derived rather than read.
             party[k].skillTable = new short[6][4];
             for (int i = 0; i < party[k].skillTable.length; i++) {
                for (int j = 0; j < party[k].skillTable[i].length - 1; j++) {
                   party[k].skillTable[i][j] = file.readShort();
                   // Recomputed after each read, so the pass after column 2 is read leaves the
                   // final value: materialCount 3 with column 2 equal to 2 gives 4.
                   party[k].skillTable[i][3] = (short) (GameConstants.skills[party[k].skillTable[i][0]].materialCount + party[k].skillTable[i][2] - 1);
                }
             }
 
          }
          file.close();
        } catch (Exception exception){}
        
        // initUnits applies the equipment ids read above, so it must run after the read.
        initUnits();
        
        reset();
        
        initFlags();
      }    
    
      private void initUnits() {
    	for (int i = 0; i < party.length; i++) {
    	  party[i].applyEquipment(party[i].weaponId, party[i].armorId, party[i].helmetId, party[i].accessoryId);
    	  party[i].skillPoints = 0;
    	  
          if (party[i].id == 0) {
        	 // Level 1 needs 50; at level 3, id 0 needs 100 + 60 = 160 and other ids 110 + 60 =
        	 // 170.
        	 party[i].expNext = party[i].level > 1 ? (100 + 20 * party[i].level) : 50;
          } else {
        	 party[i].expNext = party[i].level > 1 ? (110 + 20 * party[i].level) : 50;
          }
    	}
    	
        party[0].blocked = true;
        // These counts are incremented, not set, so each call adds one.
        partySize++;
        reserveSize++;
    
      }
      
      private void reset() {

      }
      
      private void initFlags() {
        // Leader starts enabled; every spawn flag except index 0 is set, and every spawn table
        // entry is set to -2.
        party[0].enabled = true;

        for (int i = 0; i < Npc.spawnEnabled.length; i++) {
          if(i != 0) Npc.spawnEnabled[i] = true;
        }
        for (int i = 0; i < Npc.canSpawn.length; i++) {
          if(i != 0) Npc.canSpawn[i] = true;
        }
        for (int i = 0; i < Npc.spawnTable.length; i++) {
          for (int j = 0; j < Npc.spawnTable[i].length; j++) {
        	Npc.spawnTable[i][j] = -2;
          }
        }
      }   
}
