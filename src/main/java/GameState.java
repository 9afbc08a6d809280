/*
 * Runs the field map, the pause menus, the shops and the chapter scripts on one screen object, and
 * picks each frame's branch in update, paint and onKeyPressed by screenId. update sets isActive
 * when a frame needs the map, and paint uses up that flag to draw the map before the current
 * screen's windows. startChapter loads a chapter from the event and dialog resources into
 * scriptEvents and textBlocks. Screen 1's update then calls tick, and runEvents and runEvent move
 * firstEventIndex forward one frame at a time until scriptFinished sends the game back to screen
 * 0. Text, shop and battle events hand control to other screens through changeState, and the
 * script waits until screen 1 is shown again, while onStateChange frees and loads the icon images
 * each screen needs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Map and menu screen that also plays chapter scripts. screenId selects which branch of each of
 * the update, paint and key methods runs.
 */
public class GameState extends GameScreen
{
    /**
     * Events of the loaded chapter in file order. runEvents walks them from firstEventIndex.
     * resetState sets the array to null when a chapter ends or the session is left, and runEvents
     * does nothing while it is null.
     */
    public ScriptEvent[] scriptEvents;
    /**
     * Raw event records of one chapter. loadEvents fills the array and loadChapter parses it, then
     * sets the field back to null in its finally block whether or not parsing succeeded.
     */
    public byte[] scriptData;
    /**
     * Text blocks of the current chapter, built by loadTextBlocks. Events 5, 6 and 7 pick the
     * block whose kind equals the event's cost and put that block's entries into texts.
     */
    public StringTable[] textBlocks;
    /**
     * Sprite objects created by event 12. Each is tagged with the index of the event that made it,
     * and drawMap draws it among the map objects in depth order. runEvents releases and removes
     * all of them when it retires the event group.
     */
    public Vector sprites = new Vector();
    /**
     * Sprite objects created by event 21. drawMap draws them after every depth-sorted object, so
     * they appear on top of the map, npcs and party. runEvents frees them together with the
     * sprites list.
     */
    public Vector overlaySprites = new Vector();
    /**
     * Shared by every GameState. It holds the current tileMap, previousMap and mapImage, and
     * drawView paints the visible part of the map. release() frees the npc sprites of previousMap.
     */
    public static MapRenderer mapRenderer;
    /**
     * Bytes of the current chapter's slice of the dialog resource. loadDialog sets them and
     * loadTextBlocks parses them and clears the field again, so the buffer only lives while a
     * chapter loads.
     */
    public byte[] dialogData;
    /**
     * When true, the next screen 0 update starts the chapter of the map npc whose id is 0 instead
     * of updating the map. It also clears the flag, so this happens once per new game.
     */
    public boolean newGame;
    /**
     * Number of consecutive events, starting at firstEventIndex, that run in the same frame. It is
     * never below 1. runEvents raises it while the next event has canUseSkill set, and it is 1
     * again at the start of each call, so the group is rebuilt from firstEventIndex every frame.
     */
    public static byte eventGroupSize;
    /**
     * True when eventGroupSize was raised above 1 in the last runEvents call. The next call then
     * requires every member of the group to have finished, not only the first event, before the
     * script moves on.
     */
    public static boolean groupOpen;
    /**
     * Index into scriptEvents of the first event of the running group. Within runEvents it only
     * moves forward, by one or by a whole group. resetState returns it to 0 for the next chapter.
     */
    public static short firstEventIndex;
    /**
     * Set by runEvents once firstEventIndex passes the last event. tick then resets the script
     * state and returns to screen 0. On screen 41 the flag stays set until handleConfirmKey calls
     * resetState.
     */
    public static boolean scriptFinished;
    /**
     * Npc whose chapter the leader can start. update starts it when the leader walks with
     * targetKind 2, handleMapKey starts it on key -6 with targetKind 1, and resetState clears it.
     */
    public static Npc selectedNpc;
    /**
     * Shop stock selector set by event 13. It indexes GameConstants.spawnTable for the goods of
     * screen 19. The value 2 makes that shop list consumables only and locks its category tabs.
     */
    public static byte actionMode;
    /**
     * Cursor shared by several menus. It runs 0 to 6 on the main menu, 0 to 4 on the option list
     * of screen 39 and 0 to 1 on the sound screen 40.
     */
    public static byte menuIndex;
    /**
     * Party member chosen in the menus. The handlers cycle it modulo partySize, so it stays below
     * partySize whenever that count is positive.
     */
    public static byte actorIndex;
    /**
     * Member that receives the skill cast on screen 26. handleBattleKey cycles it modulo
     * partySize, and it is reset to 0 both on the way into screen 25 and when screen 26 is left
     * with -7.
     */
    public static byte targetIndex;
    /**
     * Equipment slot, 0 to 3, chosen on screen 10. It follows listIndex there and decides which
     * item category handleCommandMenuKey lists for screen 11.
     */
    public static byte equipSlot;
    /**
     * Party member whose four equipped item ids handleTradeKey compares against. The screen 10
     * entry paths and member changes keep it equal to party[actorIndex].
     */
    public static PartyMember activePlayer;
    /**
     * Shop side on screen 18, either 0 or 1. Confirm opens the stock list of screen 19 for 0 and
     * the party's own items on screen 20 for 1. Leaving either list sets the value back to the
     * side that list belongs to.
     */
    public static byte shopMode;
    /**
     * Depth keys for one drawMap call. The array is built, sorted and set back to null inside that
     * call, so it is only non-null while the map is being drawn.
     */
    public static int[] drawOrder;
    /**
     * Entries of the text block chosen by the last text event. Element 0 of an entry is matched
     * against GameConstants.characterNames as the speaker and is shown alone on screen 42. Element
     * 1 is the text that screen 3 types out.
     */
    public static String[][] texts;
    /**
     * Entry of texts being shown. handleTextKey moves it on and returns it to 0 after the last
     * entry, and handleBackKey sets it to 0 when screen 42 closes.
     */
    public static byte textIndex;
    /**
     * Number of characters of texts[textIndex][1] shown so far on screen 3. update raises it by
     * one per frame and stops at each page boundary, a multiple of 2 * charsPerLine, until a key
     * pushes it past.
     */
    public static short charPosition;
    /**
     * Portrait of the current speaker, loaded by selectHead. It is null when the speaker matches
     * no character name, and unloadSprites sets it to null when screen 3 is left.
     */
    public static Image headImage;
    /**
     * Position of the speaker in GameConstants.characterNames, or that array's length when no name
     * matches.
     */
    public static int headIndex;
    /**
     * Page counter of screen 43. It is compared with texts.length and goes back to 0 when the last
     * page is passed.
     */
    public short textLine;
    /**
     * Credits state of screen 41: false while the text scrolls and true once it has left the top.
     * paint then shows the closing line, and handleConfirmKey accepts a key to leave.
     */
    private boolean exiting;

    public GameState()
    {
        // mapRenderer is static, so the map renderer created by the last GameState built is the one
        // every instance uses.
        GameState.mapRenderer = new MapRenderer(this);
        subMode = 0;
    }

    /**
     * Only screen 0 reacts to released keys, so the leader stops walking when a direction key held
     * on the map is let go.
     */
    public void onKeyReleased(int keyCode)
    {
        switch (screenId)
        {
            case 0:
                handleMapKeyRelease(keyCode);
                break;
            default:
                break;
        }
    }

    public void onKeyPressed(int keyCode)
    {
        // Each case forwards the key to the handler of that screen. Screens 1, 4, 7, 8 and 49 have
        // no case and end in default. On screens 1, 4, 7 and 8, update runs the script, the battle
        // countdown or the save sequence without any key input.
        switch (screenId)
        {
            case 0:
                handleMapKey(keyCode);
                break;
            case 2:
                handleMainMenuKey(keyCode);
                break;
            case 3:
                handleTextKey(keyCode);
                break;
            case 5:
                handleFileKey(keyCode);
                break;
            case 6:
                handleSaveKey(keyCode);
                break;
            case 9:
                handleOrderKey(keyCode);
                break;
            case 10:
                handleCommandMenuKey(keyCode);
                break;
            case 11:
                handleTradeKey(keyCode);
                break;
            case 12:
                handleItemKey(keyCode);
                break;
            case 13:
                handleSkipKey(keyCode);
                break;
            case 14:
                handleTargetKey(keyCode);
                break;
            case 15:
                handleLevelKey(keyCode);
                break;
            case 16:
                handleSkillKey(keyCode);
                break;
            case 17:
                handleAbilityKey(keyCode);
                break;
            case 18:
                handleMapMenuKey(keyCode);
                break;
            case 19:
                handleInventoryKey(keyCode);
                break;
            case 20:
                handleEquipMenuKey(keyCode);
                break;
            case 21:
                handleSellKey(keyCode);
                break;
            case 22:
                handleBuyKey(keyCode);
                break;
            case 23:
                handlePurchaseKey(keyCode);
                break;
            case 24:
                handleActorSelectKey(keyCode);
                break;
            case 25:
                handleMagicKey(keyCode);
                break;
            case 26:
                handleBattleKey(keyCode);
                break;
            case 27:
                handleEquipKey(keyCode);
                break;
            case 28:
                handleInfoKey(keyCode);
                break;
            case 29:
                handleStatusKey(keyCode);
                break;
            case 30:
                handleDefenseKey(keyCode);
                break;
            case 31:
                handleAttackKey(keyCode);
                break;
            case 32:
                handleSpecialKey(keyCode);
                break;
            case 33:
                handleWaitTimerKey(keyCode);
                break;
            case 34:
                handleCutsceneKey(keyCode);
                break;
            case 35:
                handleTalkKey(keyCode);
                break;
            case 36:
                handleEncounterKey(keyCode);
                break;
            case 37:
                handleRecoverKey(keyCode);
                break;
            case 38:
                handleDismissKey(keyCode);
                break;
            case 39:
                handleFormationMenuKey(keyCode);
                break;
            case 40:
                handleFormationKey(keyCode);
                break;
            case 41:
                handleConfirmKey(keyCode);
                break;
            case 42:
                handleBackKey(keyCode);
                break;
            case 43:
                handleTextAdvanceKey(keyCode);
                break;
            case 44:
                handleCGKey(keyCode);
                break;
            case 45:
                handleItemMenuKey(keyCode);
                break;
            case 46:
                handleTradeMenuKey(keyCode);
                break;
            case 47:
                handleInventoryMenuKey(keyCode);
                break;
            case 48:
                handleEquipSlotKey(keyCode);
                break;
            case 50:
                handleCGViewKey(keyCode);
                break;
            case 51:
                handleConfirmPromptKey(keyCode);
                break;
            default:
                // A key in a screen without a handler clears isActive, so the next paint skips
                // the map unless update sets the flag again first.
                isActive = false;
                break;
        }
    }

    /**
     * Draws the frame: first the map, when update asked for it, then the windows of the current
     * screen. A screen whose update branch does not set isActive keeps the previous map image
     * under its windows.
     */
    public void paint()
    {
        // Clearing the flag makes each map draw follow at most one update.
        if (isActive)
        {
            drawMap();
            isActive = false;
        }

        // Screens are grouped by the windows they share. The message box shows
        // stringTable[6][phase], so each handler that opens a message screen sets phase before
        // calling changeState.
        switch (screenId)
        {
            case 0:
                drawHint();
                break;
            case 2:
                drawTabBar(GameConstants.screenHeight, 40);
                break;
            case 3:
                drawScrollingText();
                break;
            case 4:
                // Screen 4 lasts six updates. The bar is drawn only when scrollOffset is even, so
                // it blinks on alternate frames before the battle starts.
                if ((scrollOffset & 1) == 0)
                {
                    drawBar(16711680, 0, 0, 240, GameConstants.screenHeight, 0);
                }
                break;
            case 5:
            case 6:
                // Screens 5 and 6 share one slot window. handleFileKey and handleSaveKey keep
                // selectedSlot within 0 to 2.
                drawSlotWindow(32, GameConstants.panelY);
                break;
            case 7:
                drawSlotWindow(32, GameConstants.panelY);
                // Screen 7 shows the phase 6 message while update counts toward the save. Screen 8
                // then shows the phase 7 message that update set after saving.
                drawMessageBox(stringTable[6][phase]);
                break;
            case 8:
                drawSlotWindow(32, GameConstants.panelY);
                drawMessageBox(stringTable[6][phase]);
                break;
            case 9:
                drawTabBar(GameConstants.screenHeight, 40);
                drawStatusWindow(32, GameConstants.panelY);
                break;
            case 10:
            case 45:
                drawTabBar(GameConstants.screenHeight, 40);
                drawEquipWindow(32, GameConstants.panelY);
                break;
            case 11:
            case 12:
            case 14:
            case 44:
            case 46:
                drawTabBar(GameConstants.screenHeight, 40);
                drawItemWindow(32, GameConstants.panelY);
                break;
            case 13:
            case 15:
            case 16:
            case 17:
                drawTabBar(GameConstants.screenHeight, 40);
                drawItemWindow(32, GameConstants.panelY);
                drawMessageBox(stringTable[6][phase]);
                break;
            case 18:
                drawCommandWindow(32, GameConstants.panelY);
                break;
            case 19:
            case 20:
            case 47:
            case 48:
                drawItemWindow(32, GameConstants.panelY);
                break;
            case 21:
            case 22:
            case 23:
                drawItemWindow(32, GameConstants.panelY);
                drawMessageBox(stringTable[6][phase]);
                break;
            case 24:
            case 26:
            case 31:
                drawTabBar(GameConstants.screenHeight, 40);
                // actorIndex picks whose character window is drawn, so it must stay below the
                // party length. The handlers of these screens step it modulo partySize.
                drawCharacterWindow((Actor) party[actorIndex], 32, (int) GameConstants.panelY);
                break;
            case 25:
            case 27:
            case 28:
            case 29:
            case 30:
                drawTabBar(GameConstants.screenHeight, 40);
                drawCharacterWindow((Actor) party[actorIndex], 32, (int) GameConstants.panelY);
                drawMessageBox(stringTable[6][phase]);
                break;
            case 32:
                drawTabBar(GameConstants.screenHeight, 40);
                drawLevelWindow(party[actorIndex], 32, GameConstants.panelY);
                break;
            case 33:
                drawTabBar(GameConstants.screenHeight, 40);
                drawLevelWindow(party[actorIndex], 32, GameConstants.panelY);

                // The message of screen 33 is hidden from scrollOffset 30 on. handleWaitTimerKey
                // jumps there at once, while update still waits until 40 before calling tryCraft.
                if (scrollOffset < 30)
                {
                    drawMessageBox(stringTable[6][phase]);
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                drawTabBar(GameConstants.screenHeight, 40);
                drawLevelWindow(party[actorIndex], 32, GameConstants.panelY);
                drawMessageBox(stringTable[6][phase]);
                break;
            case 38:
                drawDialogWindow(32, GameConstants.panelY);
                break;
            case 39:
                drawMenuWindow(32, GameConstants.panelY);
                break;
            case 40:
                drawSaveWindow(32, GameConstants.panelY);
                break;
            case 41:
                // While the credits scroll, the background is drawn. Once exiting is set, a
                // full-screen bar covers it and stringTable[6][12] is drawn at x 120, the middle
                // of the 240-pixel width, and centred vertically for one line. Example:
                // screenHeight 320 and fontHeight 16 give y = (320 - 16) / 2 = 152.
                if (!exiting)
                {
                    drawBackground();
                    break;
                }

                drawBar(0, 0, 0, 240, GameConstants.screenHeight, 0);
                drawOutlinedText(stringTable[6][12], 16777215, GameConstants.font, 120, (GameConstants.screenHeight - GameConstants.fontHeight) / 2, 1, 0, 0);
                break;
            case 42:
                // Screen 42 shows element 0 of the current entry as a single message until a key
                // other than -2 closes it.
                drawMessageBox(texts[textIndex][0]);
                break;
            case 43:
                drawLabelArea();
                break;
            case 50:
                // Screen 50 draws the details of the menu screen object, and handleCGViewKey moves
                // that object's cursor.
                gameData.menuScreen.drawDetails(32, GameConstants.panelY);
                break;
            case 51:
                drawHelpScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame update for the current screen. Most branches set isActive so the next paint
     * redraws the map under the screen's windows.
     */
    public void update()
    {
        switch (screenId)
        {
            case 0:
                isActive = true;

                // A new game starts the chapter held by the npc whose id is 0, and skips
                // the rest of this frame's update.
                if (newGame)
                {
                    newGame = false;

                    // Searches the current map for the npc with id 0. If there is none, nothing
                    // starts, yet newGame is already cleared and the frame still returns early.
                    for (int i = 0; i < mapRenderer.tileMap.npcs.length; i++)
                    {
                        if (mapRenderer.tileMap.npcs[i].id == 0)
                        {
                            restartChapter(mapRenderer.tileMap.npcs[i]);
                            break;
                        }
                    }
                    return;
                }

                // updateActors moves the npcs first, and syncDirection is then called on the
                // leader before any walking step this frame.
                updateActors();
                party[0].syncDirection();

                // While an npc is selected the leader takes no step. The npc's chapter starts when
                // the leader is in walking mode 1 with targetKind 2, and the break skips the step
                // below either way.
                if (selectedNpc != null)
                {
                    if (party[0].mode == 1 && party[0].targetKind == 2)
                    {
                        restartChapter(selectedNpc);
                    }

                    break;
                }

                // The leader steps only in mode 1, which the direction keys set, and only when
                // blockedByTile returns false.
                if (party[0].mode == 1 && !party[0].blockedByTile())
                {
                    party[0].tick();
                }
                break;
            case 1:
                isActive = true;
                tick();
                break;
            case 2:
            case 42:
                isActive = true;
                break;
            case 3:
                isActive = true;

                // Typewriter step: the first frame always moves off 0, and later frames advance
                // until a page boundary or the end of the text. Example with charsPerLine 12: it
                // counts from 1 to 24 and stops, then a key makes it 25 and it counts on to 48.
                if (charPosition == 0 || charPosition % (2 * GameConstants.charsPerLine) != 0 && charPosition < texts[textIndex][1].length())
                {
                    ++charPosition;
                }

                if (textIndex == -1)
                {
                    textIndex = 0;
                }
                break;
            case 4:
                isActive = true;

                // scrollOffset runs from 1 to 5, and the sixth update raises it to 6. That value
                // resets it and hands over to the battle screen through the loading screen.
                if (++scrollOffset > 5)
                {
                    scrollOffset = 0;
                    gameData.loadingScreen.switchTo(this, gameData.battleScreen, (byte) 0);
                }
                break;
            case 7:
                isActive = true;

                // The 22nd update saves into selectedSlot. Screen 8 then shows the phase 7 message
                // for another 22 updates before returning to the slot list of screen 5.
                if (++scrollOffset > 21)
                {
                    scrollOffset = 0;
                    saveGame(selectedSlot);
                    phase = 7;
                    gameData.scrollX = 0;
                    changeState(screenId, (byte) 8);
                }
                break;
            case 8:
                isActive = true;

                if (++scrollOffset > 21)
                {
                    scrollOffset = 0;
                    gameData.scrollX = 0;
                    changeState(screenId, (byte) 5);
                }
                break;
            case 13:
            case 15:
            case 16:
            case 17:
                isActive = true;

                // These message screens close on their 41st update, or earlier on a key. Both
                // routes clear scrollOffset, so the next message starts counting from 0.
                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 14);
                }
                break;
            case 23:
                isActive = true;

                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 19);
                }
                break;
            case 24:
            case 31:
            case 32:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                // animTick counts from 0 to 100 and wraps: at 100 the pre-increment gives 101, and
                // 101 % 101 is 0. The key handlers of these screens set it to 0 when the selection
                // changes, so the animation restarts for the new entry.
                animTick = ++animTick % 101;
                isActive = true;
                break;
            case 25:
                isActive = true;

                // Screen 25 is the message shown before the target choice, and after 41 updates it
                // opens screen 26. Screens 27 and 29 also return to 26, screen 28 to the skill
                // list of screen 24, and screen 30 to screen 31.
                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 26);
                }
                break;
            case 27:
                isActive = true;

                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 26);
                }
                break;
            case 28:
                isActive = true;

                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 24);
                }
                break;
            case 29:
                isActive = true;

                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 26);
                }
                break;
            case 30:
                isActive = true;

                if (++scrollOffset >= 41)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 31);
                }
                break;
            case 33:
                isActive = true;

                // Screen 33 waits 40 updates before calling tryCraft. handleWaitTimerKey can cut
                // the wait to its last 10.
                if (++scrollOffset >= 40)
                {
                    scrollOffset = 0;
                    tryCraft();
                }
                break;
            case 34:
            case 35:
            case 36:
            case 37:
                isActive = true;

                // Screens 34 to 37 return to screen 32 after 40 updates, or earlier on a key.
                if (++scrollOffset >= 40)
                {
                    scrollOffset = 0;
                    changeState(screenId, (byte) 32);
                }
                break;
            case 41:
                if (!exiting)
                {
                    // exiting is set once the credits have scrolled past the top. Text starts at
                    // the bottom and moves 2 px per frame, and the block is one fontHeight per
                    // line. Example: with screenHeight 320 and 20 lines of 16 px, the test holds
                    // once 320 - 2 * scrollOffset < -320, which is from frame 321 on.
                    if (GameConstants.screenHeight - scrollOffset * 2 < -stringTable[11].length * GameConstants.fontHeight)
                    {
                        exiting = true;
                    }
                    else
                    {
                        exiting = false;
                    }
                }

                // scrollOffset keeps counting after exiting is set. From then on the check above
                // is skipped, so exiting stays true until handleConfirmKey clears it.
                ++scrollOffset;
                break;
            case 43:
                // extraTick counts frames while screen 43 is shown. Event 6 and
                // handleTextAdvanceKey set it to 0 when the screen opens and closes.
                ++extraTick;
                break;
            default:
                break;
        }
    }

    public void handleInput(Game game)
    {
        // Every gameData access in this class, such as loadingScreen, battleScreen or menuScreen,
        // goes through this reference, so it must be set before any of those paths run.
        gameData = game;
    }

    public void release()
    {
        // Frees the sprite of every slot of party, not only the first partySize members.
        for (int i = 0; i < party.length; ++i)
        {
            SpriteManager.INSTANCE.releaseSprite(party[i].imageId, party[i].spriteId);
        }

        // Frees the npc sprites of the map stored as previousMap. The paths that leave a map store
        // the current tileMap there first, namely startBattle, openOptionEntry and
        // handleConfirmKey.
        if (mapRenderer.previousMap != null)
        {
            for (int i = 0; i < mapRenderer.previousMap.npcs.length; ++i)
            {
                SpriteManager.INSTANCE.releaseSprite(mapRenderer.previousMap.npcs[i].imageId, mapRenderer.previousMap.npcs[i].spriteId);
            }

            mapRenderer.previousMap = null;
        }

        mapRenderer.mapImage = null;
        // Sprite 399, the listed icon images and button image 0 are released in one pass.
        // System.gc then asks the VM to reclaim the freed memory.
        SpriteManager.INSTANCE.releaseSprite(399, 399);
        int[] imageIndices = new int[] { 1, 7, 10, 11, 19, 20, 21, 22};
        releaseImages(iconImages, imageIndices);
        int[] panelIndices = new int[] { 0};
        releaseImages(buttonImages, panelIndices);
        System.gc();
    }

    public void onStateChange(byte oldState, byte newState)
    {
        // The previous screen's images are released only on a move to one of these screens. Any
        // other move keeps them, so a screen opened over another can still draw that screen's
        // windows, as screen 13 draws the item window of screen 12. loadSprites runs for every new
        // screen.
        switch (newState)
        {
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 10:
            case 18:
            case 39:
            case 40:
                unloadSprites(oldState);
                break;
            default:
                break;
        }

        loadSprites(newState);
    }

    public void unloadSprites(byte stateId)
    {
        // Each case releases the iconImages indices used by that screen's windows. Leaving screen
        // 3 drops the speaker portrait, and leaving screen 50 drops its two title images.
        switch (stateId)
        {
            case 2:
                int[] imageIndices = new int[] { 11};
                releaseImages(iconImages, imageIndices);
                break;
            case 3:
                headImage = null;
                break;
            case 5:
            case 6:
                imageIndices = new int[] { 1, 7, 11, 19, 20, 21, 22};
                releaseImages(iconImages, imageIndices);
                break;
            case 9:
                imageIndices = new int[] { 0, 1, 2, 4, 5, 7, 10, 12, 16, 19};
                releaseImages(iconImages, imageIndices);
                break;
            case 10:
                imageIndices = new int[] { 1, 4, 5, 7, 10, 11, 12, 14, 15, 18, 19};
                releaseImages(iconImages, imageIndices);
                break;
            case 11:
                imageIndices = new int[] { 6, 9, 16, 17};
                releaseImages(iconImages, imageIndices);
                break;
            case 12:
                imageIndices = new int[] { 0, 1, 4, 5, 6, 7, 9, 12, 14, 15, 16, 17, 18, 19};
                releaseImages(iconImages, imageIndices);
                break;
            case 18:
                imageIndices = new int[] { 11, 13};
                releaseImages(iconImages, imageIndices);
                break;
            case 19:
            case 20:
                imageIndices = new int[] { 4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                releaseImages(iconImages, imageIndices);
                break;
            case 24:
                imageIndices = new int[] { 0, 1, 2, 5, 7, 10, 12, 16, 19};
                releaseImages(iconImages, imageIndices);
                break;
            case 31:
                imageIndices = new int[] { 0, 1, 2, 5, 6, 7, 9, 10, 12, 16, 19};
                releaseImages(iconImages, imageIndices);
                break;
            case 39:
                imageIndices = new int[] { 10, 11};
                releaseImages(iconImages, imageIndices);
                break;
            case 40:
                imageIndices = new int[] { 11};
                releaseImages(iconImages, imageIndices);
                break;
            case 50:
                titleImages[11] = null;
                titleImages[12] = null;
                break;
            default:
                break;
        }
    }

    public void loadSprites(byte stateId)
    {
        // Icon images come from the normalUI set. Screen 50's two title images are loaded only
        // when they are not already present.
        switch (stateId)
        {
            case 2:
                int[] imageIndices = new int[] { 11};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 3:
                // Entering screen 3 reads the first speaker from texts, so a text event must have
                // set texts before this screen opens.
                selectHead(texts[textIndex][0]);
                break;
            case 5:
            case 6:
                imageIndices = new int[] { 1, 7, 11, 19, 20, 21, 22};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 9:
                imageIndices = new int[] { 0, 1, 2, 4, 5, 7, 10, 12, 16, 19};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 10:
                imageIndices = new int[] { 1, 4, 5, 7, 10, 11, 12, 14, 15, 18, 19};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 11:
                imageIndices = new int[] { 6, 9, 16, 17};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 12:
                imageIndices = new int[] { 0, 1, 4, 5, 6, 7, 9, 12, 14, 15, 16, 17, 18, 19};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 18:
                imageIndices = new int[] { 11, 13};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 19:
            case 20:
                imageIndices = new int[] { 4, 5, 6, 7, 9, 13, 14, 16, 17, 18, 19};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 24:
                imageIndices = new int[] { 0, 1, 2, 5, 7, 10, 12, 16, 19};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 30:
                imageIndices = new int[] { 0, 1, 2, 5, 6, 7, 9, 10, 12, 16, 19};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 39:
                imageIndices = new int[] { 10, 11};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 40:
                imageIndices = new int[] { 11};
                loadImages(iconImages, imageIndices, "normalUI");
                break;
            case 50:
                if (titleImages[11] == null)
                {
                    titleImages[11] = loadImage("/startUI/11.png");
                }

                if (titleImages[12] == null)
                {
                    titleImages[12] = loadImage("/startUI/12.png");
                }
                break;
            default:
                break;
        }
    }

    public void startChapter(Npc chapter)
    {
        // The whole chapter is loaded before the script runs. firstEventIndex is not set here, so
        // it must already be 0, as resetState leaves it. Screen 1's update then calls tick every
        // frame.
        loadChapter(chapter);
        eventGroupSize = 1;
        groupOpen = false;
        changeState(screenId, (byte) 1);
    }

    private void loadChapter(Npc chapter)
    {
        // The order matters: loadEvents fills scriptData, and loadDialog fills dialogData, which
        // loadTextBlocks parses and then clears.
        loadEvents(chapter);
        loadDialog(chapter);
        loadTextBlocks(chapter);
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(scriptData));
        Vector events = new Vector();
        int offset = 0;

        try
        {
            while (offset < scriptData.length)
            {
                // The loop ends by offset, not by stream position. offset grows by
                // GameConstants.typeIndices[id] per record while the stream moves by the bytes
                // actually read, so each table entry must equal that id's record length. Example:
                // id 2 reads a 5-byte header and one short, 7 bytes in all, while ids 16 and 17
                // read only the header.
                ScriptEvent evt = new ScriptEvent();
                // The header is a short id, the canUseSkill flag that chains this event to the one
                // before it, and the storyState range from kind to level, 5 bytes in all.
                evt.id = stream.readShort();
                evt.canUseSkill = stream.readBoolean();
                evt.kind = stream.readByte();
                evt.level = stream.readByte();

                // The same ScriptEvent fields carry different meanings per id, and runEvent gives
                // each its use. For example, power is a party index or npc id for ids 0 to 4, 18
                // and 19, and a spawnTable row for id 22.
                switch (evt.id)
                {
                    case 0:
                        evt.slot = stream.readByte();
                        evt.power = stream.readShort();
                        evt.tier = stream.readByte();
                        evt.element = stream.readByte();
                        evt.grade = stream.readByte();
                        evt.value = stream.readShort();
                        evt.stance = stream.readByte();
                        evt.status = stream.readByte();
                        break;
                    case 1:
                        evt.slot = stream.readByte();
                        evt.power = stream.readShort();
                        evt.range = stream.readShort();
                        evt.grade = stream.readByte();
                        evt.value = stream.readShort();
                        evt.stance = stream.readByte();
                        evt.status = stream.readByte();
                        evt.equipped = stream.readBoolean();
                        break;
                    case 2:
                        evt.power = stream.readShort();
                        break;
                    case 3:
                        evt.slot = stream.readByte();
                        evt.power = stream.readShort();
                        evt.equipped = stream.readBoolean();
                        break;
                    case 4:
                        evt.power = stream.readShort();
                        break;
                    case 5:
                        evt.cost = stream.readShort();
                        break;
                    case 6:
                        evt.cost = stream.readShort();
                        break;
                    case 7:
                        evt.cost = stream.readShort();
                        break;
                    case 8:
                        evt.targetType = stream.readByte();
                        evt.targetCount = stream.readByte();
                        evt.speed = stream.readShort();
                        break;
                    case 9:
                        evt.morale = stream.readByte();
                        int levelIndex = 0;

                        // Event 9 reads one short per element of evt.levels, so its record length
                        // depends on that array's size. Event 22 below does the same.
                        while (levelIndex < evt.levels.length)
                        {
                            evt.levels[levelIndex] = stream.readShort();
                            ++levelIndex;
                        }

                        break;
                    case 10:
                        evt.exp = stream.readShort();
                        evt.range = stream.readShort();
                        evt.tier = stream.readByte();
                        break;
                    case 11:
                        evt.alive = stream.readBoolean();
                        evt.job = stream.readByte();
                        evt.value = stream.readShort();
                        break;
                    case 12:
                        evt.hp = stream.readShort();
                        evt.mp = stream.readShort();
                        evt.attack = stream.readShort();
                        evt.defense = stream.readShort();
                        evt.grade = stream.readByte();
                        evt.value = stream.readShort();
                        evt.stance = stream.readByte();
                        break;
                    case 14:
                        evt.luck = stream.readByte();
                        evt.magic = stream.readShort();
                        evt.gold = stream.readInt();
                        break;
                    case 13:
                        evt.agility = stream.readByte();
                        break;
                    case 15:
                        evt.luck = stream.readByte();
                        evt.gold = stream.readInt();
                        break;
                    case 18:
                        evt.slot = stream.readByte();
                        evt.power = stream.readShort();
                        evt.race = stream.readByte();
                        evt.value = stream.readShort();
                        break;
                    case 19:
                        evt.luck = stream.readByte();
                        evt.power = stream.readShort();
                        evt.magic = stream.readShort();
                        evt.gold = stream.readInt();
                        break;
                    case 20:
                        evt.canAttack = stream.readBoolean();
                        break;
                    case 21:
                        evt.hp = stream.readShort();
                        evt.mp = stream.readShort();
                        evt.attack = stream.readShort();
                        evt.defense = stream.readShort();
                        evt.grade = stream.readByte();
                        evt.value = stream.readShort();
                        evt.stance = stream.readByte();
                        break;
                    case 22:
                        evt.power = stream.readShort();
                        int tableIndex = 0;

                        while (tableIndex < evt.levels.length)
                        {
                            evt.levels[tableIndex] = stream.readShort();
                            ++tableIndex;
                        }

                        break;
                    case 23:
                        evt.rank = stream.readByte();
                        break;
                    default:
                        break;
                }

                // each event type has a fixed record size
                offset += GameConstants.typeIndices[evt.id];
                events.addElement(evt);
            }

            // The Vector is copied into an array only when every record was read. After an
            // exception, scriptEvents keeps its earlier value.
            scriptEvents = new ScriptEvent[events.size()];

            for (int i = 0; i < scriptEvents.length; ++i)
            {
                scriptEvents[i] = (ScriptEvent) events.elementAt(i);
            }

            events.removeAllElements();
        }
        catch (Exception e)
        {
            return;
        }
        finally
        {
            // scriptData is released on both paths, so parsing again needs a fresh loadEvents.
            scriptData = null;
        }
    }

    private void loadDialog(Npc chapter)
    {
        // The dialog resource is chosen by the chapter npc's tier, and the slice within it by the
        // npc's id.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/dialog" + chapter.tier + ".bin"));

        try
        {
            // Header layout: a short giving the byte size of an int table, then that table, whose
            // entry i holds the end offset of chapter i's bytes in the data that follows.
            short headerSize = stream.readShort();
            int start;
            int length;

            // For id n above 0 the slice runs from entry n - 1 to entry n. For id 0 it starts at 0
            // and ends at entry 0. Example: id 2 skips entry 0, reads entries 1 and 2 as start and
            // end, and length is their difference.
            if (chapter.id > 0)
            {
                stream.skipBytes((chapter.id - 1) * 4);
                start = stream.readInt();
                length = stream.readInt() - start;
            }
            else
            {
                start = 0;
                length = stream.readInt();
            }

            dialogData = new byte[length];
            // Either branch has read (id + 1) * 4 bytes of the table, so this skip lands at the
            // start of the data and the next one moves to the chapter's slice. Example: id 2 has
            // read 12 bytes, so it skips headerSize - 12.
            stream.skipBytes(headerSize - (chapter.id + 1) * 4);
            stream.skipBytes(start);
            stream.readFully(dialogData, 0, length);
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    private void loadTextBlocks(Npc chapter)
    {
        // Nothing is parsed when loadDialog produced no data, and textBlocks then keeps its
        // previous value.
        if (dialogData != null)
        {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(dialogData));

            try
            {
                // Layout: a byte block count, then for each block a byte kind and a byte entry
                // count, and for each entry a byte line count and that many readUTF strings, each
                // with a 2-byte length prefix. Counts are read as signed bytes, so each must lie
                // in 0 to 127.
                textBlocks = new StringTable[stream.readByte()];
                int blockIndex = 0;

                while (blockIndex < textBlocks.length)
                {
                    textBlocks[blockIndex] = new StringTable();
                    textBlocks[blockIndex].kind = stream.readByte();
                    textBlocks[blockIndex].entries = new String[stream.readByte()][];
                    int entryIndex = 0;

                    while (entryIndex < textBlocks[blockIndex].entries.length)
                    {
                        textBlocks[blockIndex].entries[entryIndex] = new String[stream.readByte()];
                        int lineIndex = 0;

                        while (lineIndex < textBlocks[blockIndex].entries[entryIndex].length)
                        {
                            textBlocks[blockIndex].entries[entryIndex][lineIndex] = stream.readUTF();
                            ++lineIndex;
                        }

                        ++entryIndex;
                    }

                    ++blockIndex;
                }

                stream.close();
            }
            catch (Exception e)
            {
            }
            finally
            {
                // dialogData is dropped on both paths, as scriptData is in loadChapter.
                dialogData = null;
            }
        }
    }

    public void selectHead(String speaker)
    {
        // The portrait is loaded from /head/<i>.png, where i is the speaker's position in
        // characterNames. A speaker with no match leaves headImage null.
        headImage = null;
        int i = 0;

        while (i < GameConstants.characterNames.length)
        {
            if (speaker.equals(GameConstants.characterNames[i]))
            {
                headImage = loadImage("/head/" + i + ".png");
                break;
            }

            ++i;
        }

        // The second search repeats the first to set headIndex, which ends at
        // characterNames.length when nothing matches.
        headIndex = 0;

        while (headIndex < GameConstants.characterNames.length && !speaker.equals(GameConstants.characterNames[headIndex]))
        {
            ++headIndex;
        }
    }

    private void loadEvents(Npc chapter)
    {
        // The event resource is chosen by the chapter npc's tier.
        DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/bin/event" + chapter.tier + ".bin"));

        try
        {
            // Index layout: a short entry count, then for each entry a short chapter id and two
            // ints, a byte length and a skip distance. skip(8) passes over both ints of a
            // non-matching entry.
            short count = stream.readShort();

            for (int i = 0; i < count; ++i)
            {
                short chapterId = stream.readShort();

                if (chapter.id == chapterId)
                {
                    scriptData = new byte[stream.readInt()];
                    // The skip distance counts from the end of the matching entry's fields, so it
                    // must cover the rest of the index plus the bytes of the chapters stored
                    // before this one.
                    stream.skip(stream.readInt());
                    break;
                }

                stream.skip(8L);
            }

            // When no id matches, nothing is assigned to scriptData in this call.
            stream.readFully(scriptData);
            stream.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Runs one frame of a script event. It sets evt.canUseItem once the event has finished, and
     * runEvents holds the script on it until then. Events outside the storyState range from kind
     * to level finish at once without effect.
     */
    private void runEvent(ScriptEvent evt)
    {
        if (Actor.storyState >= evt.kind && Actor.storyState <= evt.level)
        {
            Actor target = null;

            switch (evt.id)
            {
                // Event 0 animates a party member, with slot 0 and power as the party index, or
                // the map npc whose id equals power. A target with repeatCount -1 is idle and
                // takes value as its count. Its speed is 4 during the event.
                case 0:
                    if (evt.slot != 0)
                    {
                        for (int j = 0; j < mapRenderer.tileMap.npcs.length; ++j)
                        {
                            if (mapRenderer.tileMap.npcs[j].id == evt.power)
                            {
                                target = mapRenderer.tileMap.npcs[j];
                                break;
                            }
                        }
                    }
                    else
                    {
                        target = party[evt.power];
                    }

                    if (target != null)
                    {
                        if (target.repeatCount == -1)
                        {
                            target.repeatCount = evt.value;
                        }

                        target.flip = evt.status;
                        target.setSpeed((byte) 4, false);
                        target.setDirection(evt.tier);

                        // With element 0 the target stands in mode 0, and the event ends once its
                        // count and frame are both 0, or at once when value was -1. Otherwise the
                        // first frame switches it to mode 1 and later frames call tick.
                        if (evt.element == 0)
                        {
                            target.setMode((byte) 0, false);

                            if (target.repeatCount == 0 && target.frameIndex == 0)
                            {
                                evt.canUseItem = true;
                            }
                            else if (target.repeatCount == -1)
                            {
                                evt.canUseItem = true;
                            }
                        }
                        else if (target.mode != 1)
                        {
                            target.setMode((byte) 1, false);
                        }
                        else
                        {
                            target.tick();
                        }

                        // On the frame it ends, the target gets back savedSpeed and the idle count
                        // -1. With status 0, setSpriteFrame receives -1, -1. Otherwise the grade
                        // and stance animation is held on its last part.
                        if (evt.canUseItem)
                        {
                            target.setSpeed(target.savedSpeed, false);
                            target.repeatCount = -1;

                            if (target.flip == 0)
                            {
                                target.setSpriteFrame((byte) -1, (byte) -1);
                            }
                            else
                            {
                                target.setSpriteFrame(evt.grade, evt.stance);
                                target.frameIndex = SpriteManager.INSTANCE.getPartCount(target.spriteId, target.spriteRow) - 1;
                            }
                        }
                        else
                        {
                            target.setSpriteFrame(evt.grade, evt.stance);
                        }
                    }
                    else
                    {
                        // An npc target that is not on the current map ends the event without
                        // effect.
                        evt.canUseItem = true;
                    }

                    break;
                case 1:
                    // Event 1 places a target on tile range. For an npc it also sets spawnEnabled
                    // and copies equipped into canSpawn, and for a party member it sets enabled.
                    // The count and finish rules are those of event 0 without any movement.
                    if (evt.slot != 0)
                    {
                        Npc.spawnEnabled[evt.power] = true;

                        if (evt.equipped)
                        {
                            Npc.canSpawn[evt.power] = true;
                        }
                        else
                        {
                            Npc.canSpawn[evt.power] = false;
                        }

                        for (int k = 0; k < mapRenderer.tileMap.npcs.length; ++k)
                        {
                            if (mapRenderer.tileMap.npcs[k].id == evt.power)
                            {
                                target = mapRenderer.tileMap.npcs[k];
                                break;
                            }
                        }
                    }
                    else
                    {
                        party[evt.power].enabled = true;
                        target = party[evt.power];
                    }

                    if (target != null)
                    {
                        target.setTileIndex(evt.range);

                        if (target.repeatCount == -1)
                        {
                            target.repeatCount = evt.value;
                        }

                        target.flip = evt.status;

                        if (target.repeatCount == 0 && target.frameIndex == 0)
                        {
                            evt.canUseItem = true;
                        }
                        else if (target.repeatCount == -1)
                        {
                            evt.canUseItem = true;
                        }

                        if (evt.canUseItem)
                        {
                            target.repeatCount = -1;

                            if (target.flip == 0)
                            {
                                target.setSpriteFrame((byte) -1, (byte) -1);
                            }
                            else
                            {
                                target.setSpriteFrame(evt.grade, evt.stance);
                                target.frameIndex = SpriteManager.INSTANCE.getPartCount(target.spriteId, target.spriteRow) - 1;
                            }
                        }
                        else
                        {
                            target.setSpriteFrame(evt.grade, evt.stance);
                        }
                    }
                    else
                    {
                        evt.canUseItem = true;
                    }

                    break;
                case 2:
                    // Event 2 brings party member power onto the map: its sprite is loaded, it
                    // takes the leader's tile and position, and the event ends at once.
                    SpriteManager.INSTANCE.loadSprite("/sprite/" + party[evt.power].imageId + ".png", "/sprite/" + party[evt.power].spriteId + ".sprite", party[evt.power].imageId, party[evt.power].spriteId);
                    party[evt.power].tileIndex = party[0].tileIndex;
                    party[evt.power].posX = party[0].posX;
                    party[evt.power].posY = party[0].posY;
                    party[evt.power].enabled = true;
                    party[evt.power].setMode((byte) 0, true);
                    evt.canUseItem = true;
                    break;
                case 3:
                    // Event 3 removes a target. A party member is disabled, and an npc has
                    // spawnEnabled cleared and canSpawn set from equipped.
                    if (evt.slot == 0)
                    {
                        party[evt.power].enabled = false;
                    }
                    else
                    {
                        Npc.spawnEnabled[evt.power] = false;

                        if (evt.equipped)
                        {
                            Npc.canSpawn[evt.power] = true;
                        }
                        else
                        {
                            Npc.canSpawn[evt.power] = false;
                        }
                    }

                    evt.canUseItem = true;
                    break;
                case 4:
                    // Joins a member to the party. partySize and reserveSize are raised together
                    // with blocked, which keeps the count of blocked members in line with the
                    // units array that startBattle sizes by reserveSize.
                    party[evt.power].blocked = true;
                    ++partySize;
                    ++reserveSize;
                    evt.canUseItem = true;
                    break;
                case 5:
                case 6:
                case 7:
                    // texts stays null when no block's kind equals cost.
                    texts = (String[][]) null;
                    int i = 0;

                    while (i < textBlocks.length)
                    {
                        if (evt.cost == textBlocks[i].kind)
                        {
                            texts = textBlocks[i].entries;
                            break;
                        }

                        ++i;
                    }

                    // Event 5 opens the typewriter screen 3, event 6 the image screen 43 and event
                    // 7 the single message screen 42.
                    switch (evt.id)
                    {
                        case 5:
                            changeState(screenId, (byte) 3);
                            break;
                        case 6:
                            // Only storyState 0, 9 and 19 have a background image. Other states
                            // open screen 43 without loading one.
                            if (Actor.storyState == 0)
                            {
                                int[] imageIndices = new int[] { 0};
                                loadImages(backgroundImages, imageIndices, "CG");
                            }
                            else if (Actor.storyState == 9)
                            {
                                int[] imageIndices = new int[] { 1};
                                loadImages(backgroundImages, imageIndices, "CG");
                            }
                            else if (Actor.storyState == 19)
                            {
                                int[] imageIndices = new int[] { 2};
                                loadImages(backgroundImages, imageIndices, "CG");
                            }

                            extraTick = 0;
                            changeState(screenId, (byte) 43);
                            break;
                        case 7:
                            changeState(screenId, (byte) 42);
                            break;
                        default:
                            break;
                    }

                    // These events finish at once, but the script is driven only from screen 1's
                    // update. The script therefore waits while screens 3, 42 and 43 are shown,
                    // and resumes when they switch back to screen 1.
                    evt.canUseItem = true;
                    break;
                case 8:
                    // viewWidth and viewHeight hold the pan position, and both being 0 means no
                    // pan is running, so the first frame copies the camera into them.
                    if (PartyMember.viewWidth == 0 && PartyMember.viewHeight == 0)
                    {
                        PartyMember.viewWidth = PartyMember.cameraX;
                        PartyMember.viewHeight = PartyMember.cameraY;
                    }

                    // targetType 0 and 2 pan vertically and 1 and 3 horizontally, each frame by
                    // targetCount times the dirY or dirX entry for that type. speed is the frame
                    // count, so with speed 10 the event runs 10 frames.
                    switch (evt.targetType)
                    {
                        case 0:
                        case 2:
                            PartyMember.viewHeight += evt.targetCount * GameConstants.dirY[evt.targetType];

                            // The pan position keeps moving, but the camera only follows while it
                            // stays inside the map. Vertically the limit is pixelHeight -
                            // screenHeight, horizontally pixelWidth - 240.
                            if (PartyMember.viewHeight >= 0 && PartyMember.viewHeight <= mapRenderer.tileMap.pixelHeight - GameConstants.screenHeight)
                            {
                                PartyMember.cameraY = PartyMember.viewHeight;
                            }

                            break;
                        case 1:
                        case 3:
                            PartyMember.viewWidth += evt.targetCount * GameConstants.dirX[evt.targetType];

                            if (PartyMember.viewWidth >= 0 && PartyMember.viewWidth <= mapRenderer.tileMap.pixelWidth - 240)
                            {
                                PartyMember.cameraX = PartyMember.viewWidth;
                            }

                            break;
                        default:
                            break;
                    }

                    // After the last frame the pan position returns to 0, 0, so the next pan
                    // starts from the camera again. The camera stays where the pan left it.
                    --evt.speed;

                    if (evt.speed <= 0)
                    {
                        PartyMember.viewWidth = 0;
                        PartyMember.viewHeight = 0;
                        evt.canUseItem = true;
                    }

                    break;
                case 9:
                    // evt.levels holds the monster ids, and -1 entries are skipped.
                    startBattle(true, evt.morale, evt.levels);
                    // The event ends as soon as the battle is set up, and the script continues
                    // once screen 1 is shown again.
                    evt.canUseItem = true;
                    break;
                case 10:
                    // Event 10 loads map exp, puts the leader on tile range with tier as placeAt's
                    // second argument, clears targetKind and reloads this screen through the
                    // loading screen.
                    short spawnTile = evt.range;
                    enterMap(evt.exp);
                    party[0].placeAt(spawnTile, evt.tier);
                    party[0].targetKind = -1;
                    gameData.loadingScreen.switchTo(this, gameData.gameState, (byte) 1);
                    evt.canUseItem = true;
                    break;
                case 11:
                    // lastSelection -1 means no effect is running, so the first frame sets
                    // menuFocus and the frame count. menuFocus is job, plus 5 when alive is set.
                    // drawMap shakes the map for 5 and above and picks a flash from menuFocus % 5.
                    // Example: alive with job 2 gives 7, a shake with the colorPalette[1] flash.
                    if (lastSelection == -1)
                    {
                        menuFocus = (byte) ((evt.alive ? 5 : 0) + evt.job);
                        lastSelection = evt.value;

                        // A value of -1 leaves no countdown to wait for, so the event ends at
                        // once.
                        if (lastSelection == -1)
                        {
                            evt.canUseItem = true;
                            return;
                        }
                    }

                    // drawMap counts lastSelection down. Reaching 0 ends the effect, and -1 marks
                    // the timer free again.
                    if (lastSelection == 0)
                    {
                        evt.canUseItem = true;
                    }

                    if (evt.canUseItem)
                    {
                        menuFocus = 0;
                        lastSelection = -1;
                    }

                    break;
                case 12:
                    // canMove marks that the sprite was already created, so it is made once even
                    // though the event runs every frame. The tag is the index of the event being
                    // run, which is the last of the group. x and y are tile coordinates times 16.
                    if (!evt.canMove)
                    {
                        SpriteObject sprite = new SpriteObject();
                        sprite.eventIndex = (short) (firstEventIndex + eventGroupSize - 1);
                        sprites.addElement(sprite);
                        sprite.x = (short) (evt.hp * 16);
                        sprite.y = (short) (evt.mp * 16);
                        sprite.imageId = evt.attack;
                        sprite.spriteId = evt.defense;
                        sprite.frame = evt.grade;
                        sprite.loops = evt.value;
                        sprite.flipped = evt.stance;
                        SpriteManager.INSTANCE.loadSprite("/sprite/" + sprite.imageId + ".png", "/sprite/" + sprite.spriteId + ".sprite", sprite.imageId, sprite.spriteId);
                        sprite.visible = true;
                        evt.canMove = true;
                    }

                    // The event ends once its sprite's loops count is 0. The sprite is then
                    // hidden, and runEvents releases it when the whole group is done.
                    for (int index = 0; index < sprites.size(); ++index)
                    {
                        SpriteObject sprite = (SpriteObject) sprites.elementAt(index);

                        if (firstEventIndex + eventGroupSize - 1 == sprite.eventIndex)
                        {
                            if (sprite.loops == 0)
                            {
                                evt.canUseItem = true;
                            }

                            if (evt.canUseItem)
                            {
                                sprite.visible = false;
                            }
                            break;
                        }
                    }

                    break;
                case 13:
                    // Event 13 opens the shop of screen 18 with agility as the stock row. Closing
                    // the shop returns to screen 1, which resumes the script.
                    actionMode = evt.agility;
                    changeState(screenId, (byte) 18);
                    evt.canUseItem = true;
                    break;
                case 14:
                    // Event 14 takes gold as the number of copies of item magic. luck 0 removes
                    // them one at a time, and any other value adds them.
                    if (evt.luck == 0)
                    {
                        for (int n = 0; n < evt.gold; ++n)
                        {
                            removeItem(evt.magic);
                        }
                    }
                    else
                    {
                        for (int n = 0; n < evt.gold; ++n)
                        {
                            addItem(evt.magic);
                        }
                    }

                    evt.canUseItem = true;
                    break;
                case 15:
                    if (evt.luck == 0)
                    {
                        // luck 0 subtracts gold from PartyMember.gold with a floor of 0.
                        // Example: 30 - 50 gives 0.
                        PartyMember.gold = PartyMember.gold - evt.gold < 0 ? 0 : PartyMember.gold - evt.gold;
                    }
                    else
                    {
                        PartyMember.gold += evt.gold;
                    }

                    evt.canUseItem = true;
                    break;
                case 16:
                    // Event 16 levels up each member of the current party, the first partySize
                    // slots.
                    for (i = 0; i < partySize; ++i)
                    {
                        party[i].levelUp();
                    }

                    evt.canUseItem = true;
                    break;
                case 17:
                    // Event 17 plays track 9 and starts the credits of screen 41. tick leaves that
                    // screen alone even when the script finishes, so the credits run until
                    // handleConfirmKey.
                    musicTrack = 9;
                    playingTrack = 9;
                    playMusic(musicTrack, -1);
                    scrollOffset = 0;
                    changeState(screenId, (byte) 41);
                    evt.canUseItem = true;
                    break;
                case 18:
                    if (evt.slot != 0)
                    {
                        for (int l = 0; l < mapRenderer.tileMap.npcs.length; ++l)
                        {
                            if (mapRenderer.tileMap.npcs[l].id == evt.power)
                            {
                                target = mapRenderer.tileMap.npcs[l];
                                break;
                            }
                        }
                    }
                    else
                    {
                        target = party[evt.power];
                    }

                    if (target != null)
                    {
                        // Event 18 plays animation race - 1 on a target, with value as its loop
                        // count, and loopsLeft -1 marks the target idle. It ends when both the
                        // loops and the animation state reach 0, and animId then returns to -1.
                        target.animId = (byte) (evt.race - 1);

                        if (target.loopsLeft == -1)
                        {
                            target.animState = 0;
                            target.loopsLeft = evt.value;

                            if (target.loopsLeft == -1)
                            {
                                evt.canUseItem = true;
                                return;
                            }
                        }

                        if (target.loopsLeft == 0 && target.animState == 0)
                        {
                            evt.canUseItem = true;
                        }

                        if (evt.canUseItem)
                        {
                            target.animId = -1;
                            target.animState = 0;
                            target.loopsLeft = -1;
                        }
                    }
                    else
                    {
                        evt.canUseItem = true;
                    }

                    break;
                case 19:
                    // Event 19 changes one stat of party member power. luck 0 subtracts gold and
                    // any other value adds it, and magic 0 to 10 picks the stat.
                    int sign;

                    if (evt.luck == 0)
                    {
                        sign = -1;
                    }
                    else
                    {
                        sign = 1;
                    }

                    Actor actor = party[evt.power];

                    switch (evt.magic)
                    {
                        case 0:
                            actor.element += sign * evt.gold;

                            if (actor.element < 0)
                            {
                                actor.element = 0;
                            }

                            break;
                        case 1:
                            actor.level += sign * evt.gold;
                            // Level is kept within 0 to 99. Example: 95 + 10 gives 99.
                            actor.level = (byte) Math.max(0, Math.min(actor.level, 99));
                            break;
                        case 2:
                            actor.hp += sign * evt.gold;
                            // hp is kept within 0 and maxHp. Example: 90 + 30 with maxHp 100 gives
                            // 100.
                            actor.hp = Math.max(0, Math.min(actor.hp, actor.maxHp));
                            break;
                        case 3:
                            actor.mp += sign * evt.gold;
                            actor.mp = (short) Math.max(0, Math.min(actor.mp, actor.maxMp));
                            break;
                        case 4:
                            actor.attack += sign * evt.gold;
                            break;
                        case 5:
                            actor.defense += sign * evt.gold;
                            break;
                        case 6:
                            actor.agility += sign * evt.gold;
                            break;
                        case 7:
                            actor.strength += sign * evt.gold;
                            break;
                        case 8:
                            actor.intellect += sign * evt.gold;
                            break;
                        case 9:
                            actor.vitality += sign * evt.gold;
                            break;
                        case 10:
                            actor.exp += sign * evt.gold;

                            if (actor.exp < 0)
                            {
                                actor.exp = 0;
                            }

                            break;
                        default:
                            break;
                    }

                    ((PartyMember) actor).clampStats();
                    evt.canUseItem = true;
                    break;
                case 20:
                    // Event 20 turns every npc with behavior 1 on or off, setting spawnEnabled and
                    // canSpawn together.
                    if (evt.canAttack)
                    {
                        for (int n = 0; n < mapRenderer.tileMap.npcs.length; ++n)
                        {
                            if (mapRenderer.tileMap.npcs[n].behavior == 1)
                            {
                                Npc.spawnEnabled[mapRenderer.tileMap.npcs[n].id] = true;
                                Npc.canSpawn[mapRenderer.tileMap.npcs[n].id] = true;
                            }
                        }
                    }
                    else
                    {
                        for (int n = 0; n < mapRenderer.tileMap.npcs.length; ++n)
                        {
                            if (mapRenderer.tileMap.npcs[n].behavior == 1)
                            {
                                Npc.spawnEnabled[mapRenderer.tileMap.npcs[n].id] = false;
                                Npc.canSpawn[mapRenderer.tileMap.npcs[n].id] = false;
                            }
                        }
                    }

                    evt.canUseItem = true;
                    break;
                case 21:
                    // Event 21 works like event 12 but adds the sprite to overlaySprites, which
                    // drawMap draws above everything else.
                    if (!evt.canMove)
                    {
                        SpriteObject overlay = new SpriteObject();
                        overlay.eventIndex = (short) (firstEventIndex + eventGroupSize - 1);
                        overlaySprites.addElement(overlay);
                        overlay.x = (short) (evt.hp * 16);
                        overlay.y = (short) (evt.mp * 16);
                        overlay.imageId = evt.attack;
                        overlay.spriteId = evt.defense;
                        overlay.frame = evt.grade;
                        overlay.loops = evt.value;
                        overlay.flipped = evt.stance;
                        SpriteManager.INSTANCE.loadSprite("/sprite/" + overlay.imageId + ".png", "/sprite/" + overlay.spriteId + ".sprite", overlay.imageId, overlay.spriteId);
                        overlay.visible = true;
                        evt.canMove = true;
                    }

                    for (int index = 0; index < overlaySprites.size(); ++index)
                    {
                        SpriteObject overlay = (SpriteObject) overlaySprites.elementAt(index);

                        if (firstEventIndex + eventGroupSize - 1 == overlay.eventIndex)
                        {
                            if (overlay.loops == 0)
                            {
                                evt.canUseItem = true;
                            }

                            if (evt.canUseItem)
                            {
                                overlay.visible = false;
                            }
                            break;
                        }
                    }

                    break;
                case 22:
                    // Event 22 copies evt.levels into row power of Npc.spawnTable, entry by entry.
                    for (int n = 0; n < evt.levels.length; ++n)
                    {
                        Npc.spawnTable[evt.power][n] = evt.levels[n];
                    }

                    evt.canUseItem = true;
                    break;
                case 23:
                    // Changing storyState changes which later events fall inside their range
                    // from kind to level, and so which of them run.
                    Actor.storyState = evt.rank;
                    evt.canUseItem = true;
                    break;
                default:
                    break;
            }
        }
        else
        {
            evt.canUseItem = true;
        }
    }

    private void runEvents()
    {
        // Does nothing while no chapter is loaded.
        if (scriptEvents != null)
        {
            int i;

            // First the group from the last frame is retired. An open group advances only when
            // every member has canUseItem set, and then its sprites are released together.
            if (groupOpen)
            {
                boolean allDone = true;

                for (i = 0; i < eventGroupSize; ++i)
                {
                    allDone &= scriptEvents[firstEventIndex + i].canUseItem;
                }

                if (allDone)
                {
                    for (i = 0; i < sprites.size(); ++i)
                    {
                        SpriteObject sprite = (SpriteObject) sprites.elementAt(i);
                        SpriteManager.INSTANCE.releaseSprite(sprite.imageId, sprite.spriteId);
                    }

                    for (i = 0; i < overlaySprites.size(); ++i)
                    {
                        SpriteObject overlay = (SpriteObject) overlaySprites.elementAt(i);
                        SpriteManager.INSTANCE.releaseSprite(overlay.imageId, overlay.spriteId);
                    }

                    sprites.removeAllElements();
                    overlaySprites.removeAllElements();
                    firstEventIndex += eventGroupSize;
                }

                // The group is always rebuilt from firstEventIndex below, so the size returns to 1
                // even while some members are still running. Members already finished are not run
                // again.
                eventGroupSize = 1;
                groupOpen = false;
            }
            else if (scriptEvents[firstEventIndex].canUseItem)
            {
                // A single finished event releases its sprites and moves the script on by one.
                for (i = 0; i < sprites.size(); ++i)
                {
                    SpriteObject sprite = (SpriteObject) sprites.elementAt(i);
                    SpriteManager.INSTANCE.releaseSprite(sprite.imageId, sprite.spriteId);
                }

                for (i = 0; i < overlaySprites.size(); ++i)
                {
                    SpriteObject overlay = (SpriteObject) overlaySprites.elementAt(i);
                    SpriteManager.INSTANCE.releaseSprite(overlay.imageId, overlay.spriteId);
                }

                sprites.removeAllElements();
                overlaySprites.removeAllElements();
                ++firstEventIndex;
            }

            if (firstEventIndex >= scriptEvents.length)
            {
                scriptFinished = true;
            }
            else
            {
                // events flagged canUseSkill run together with the one before them
                while (firstEventIndex < scriptEvents.length)
                {
                    // The loop runs the last event of the group unless it has finished, then adds
                    // the next event while that one is flagged. Example: for A, B and C with B and
                    // C flagged, all three run in one frame, and the script waits until all three
                    // have finished.
                    if (Actor.storyState >= scriptEvents[firstEventIndex + eventGroupSize - 1].kind && Actor.storyState <= scriptEvents[firstEventIndex + eventGroupSize - 1].level)
                    {
                        if (!scriptEvents[firstEventIndex + eventGroupSize - 1].canUseItem)
                        {
                            runEvent(scriptEvents[firstEventIndex + eventGroupSize - 1]);
                        }

                        // At the end of the script the group cannot grow. The loop also stops at
                        // the first following event that is not flagged.
                        if (firstEventIndex + eventGroupSize == scriptEvents.length)
                        {
                            break;
                        }

                        if (!scriptEvents[firstEventIndex + eventGroupSize].canUseSkill)
                        {
                            break;
                        }

                        ++eventGroupSize;
                        groupOpen = true;
                    }
                    else
                    {
                        // If the last member of an open group falls outside the storyState
                        // range, the whole group is skipped. That includes members already run
                        // this frame.
                        if (groupOpen)
                        {
                            firstEventIndex += eventGroupSize;
                            eventGroupSize = 1;
                            groupOpen = false;
                        }
                        else
                        {
                            // A single out-of-range event is passed over, and the loop tries the
                            // next one in the same frame.
                            ++firstEventIndex;
                        }

                        if (firstEventIndex >= scriptEvents.length)
                        {
                            scriptFinished = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    public void tick()
    {
        runEvents();

        // On screen 41 a finished script is left as it is, so the credits keep running.
        if (screenId != 41 && scriptFinished)
        {
            resetState();
            changeState(screenId, (byte) 0);
        }
    }

    /**
     * The old map is kept as previousMap so its npc sprites can be released later by release().
     */
    public void enterMap(short mapId)
    {
        if (mapRenderer.tileMap != null)
        {
            mapRenderer.previousMap = mapRenderer.tileMap;
        }

        mapRenderer.tileMap = null;
        mapRenderer.loadMap(mapId);
        // The leader stops walking on the new map.
        party[0].setMode((byte) 0, true);
    }

    public void restartChapter(Npc chapter)
    {
        // The leader is stopped before the chapter loads.
        party[0].setMode((byte) 0, true);
        startChapter(chapter);
    }

    /**
     * Sets up a battle and switches to screen 4. With fixedSlots, count is the number of enemies
     * and each value other than -1 becomes one monster's id in slot order. Example: {3, -1,
     * 5} with count 2 gives two monsters with ids 3 and 5.
     */
    public void startBattle(boolean fixedSlots, int count, short[] values)
    {
        // length starts as the array size. In the random branch it drops to the count of
        // non-negative values.
        int length = values.length;

        if (fixedSlots)
        {
            // count must equal the number of entries other than -1, since each such entry takes
            // the next slot. spawnPoints is indexed by monster count - 1, then by slot.
            gameData.battleScreen.monsters = new Monster[count];
            int slot = 0;

            for (int i = 0; i < values.length; ++i)
            {
                if (values[i] != -1)
                {
                    gameData.battleScreen.monsters[slot] = new Monster();
                    gameData.battleScreen.monsters[slot].layer = (byte) slot;
                    gameData.battleScreen.monsters[slot].setOffset(BattleScreen.spawnPoints[gameData.battleScreen.monsters.length - 1][slot][0], BattleScreen.spawnPoints[gameData.battleScreen.monsters.length - 1][slot][1]);
                    gameData.battleScreen.monsters[slot].rectX = gameData.battleScreen.monsters[slot].offsetX;
                    gameData.battleScreen.monsters[slot].rectY = gameData.battleScreen.monsters[slot].offsetY;
                    gameData.battleScreen.monsters[slot].id = values[i];
                    ++slot;
                }
            }

            BattleScreen.isCleared = false;
        }
        else
        {
            // The random branch picks 1 to 3 monsters and draws each id from the non-negative
            // values.
            gameData.battleScreen.monsters = new Monster[Game.randomInt(1, 3)];
            int[] order = Game.shuffledIndices(gameData.battleScreen.monsters.length);

            // sort values in descending order so negative entries end up last
            for (int i = 0; i < values.length - 1; ++i)
            {
                for (int j = 0; j < values.length - 1 - i; ++j)
                {
                    if (values[j] < values[j + 1])
                    {
                        short swap = values[j];
                        values[j] = values[j + 1];
                        values[j + 1] = swap;
                    }
                }
            }

            // After the descending sort the negative entries sit at the end, so ids drawn from
            // index 0 to length - 1 are never negative. Example: {4, -1, 7} becomes {7, 4, -1},
            // length 2, and each monster gets 7 or 4. The sort reorders the caller's array in
            // place.
            for (int i = 0; i < values.length; ++i)
            {
                if (values[i] < 0)
                {
                    --length;
                }
            }

            for (int i = 0; i < gameData.battleScreen.monsters.length; ++i)
            {
                gameData.battleScreen.monsters[i] = new Monster();
                // layer comes from the shuffled order and picks the spawn point for this monster
                // count.
                gameData.battleScreen.monsters[i].layer = (byte) (order[i] - 1);
                gameData.battleScreen.monsters[i].setOffset(BattleScreen.spawnPoints[gameData.battleScreen.monsters.length - 1][gameData.battleScreen.monsters[i].layer][0], BattleScreen.spawnPoints[gameData.battleScreen.monsters.length - 1][gameData.battleScreen.monsters[i].layer][1]);
                gameData.battleScreen.monsters[i].rectX = gameData.battleScreen.monsters[i].offsetX;
                gameData.battleScreen.monsters[i].rectY = gameData.battleScreen.monsters[i].offsetY;
                gameData.battleScreen.monsters[i].id = values[Game.randomInt(0, length - 1)];
            }

            // The monsters are then sorted by layer, so the array order matches the layers.
            for (int i = 0; i < gameData.battleScreen.monsters.length - 1; ++i)
            {
                for (int j = 0; j < gameData.battleScreen.monsters.length - 1 - i; ++j)
                {
                    if (gameData.battleScreen.monsters[j].layer > gameData.battleScreen.monsters[j + 1].layer)
                    {
                        Monster swap = gameData.battleScreen.monsters[j];
                        gameData.battleScreen.monsters[j] = gameData.battleScreen.monsters[j + 1];
                        gameData.battleScreen.monsters[j + 1] = swap;
                    }
                }
            }

            BattleScreen.isCleared = true;
        }

        // Units are the members of the first partySize slots that have blocked set, in party
        // order. Their number must not exceed reserveSize, which sizes the array and picks the
        // targetPoints row.
        gameData.battleScreen.units = new PartyMember[reserveSize];
        int slot = 0;

        for (int i = 0; i < partySize; ++i)
        {
            if (party[i].blocked)
            {
                gameData.battleScreen.units[slot] = party[i];
                gameData.battleScreen.units[slot].layer = (byte) slot;
                gameData.battleScreen.units[slot].setOffset(BattleScreen.targetPoints[reserveSize - 1][slot][0], BattleScreen.targetPoints[reserveSize - 1][slot][1]);
                gameData.battleScreen.units[slot].rectX = gameData.battleScreen.units[slot].offsetX;
                gameData.battleScreen.units[slot].rectY = gameData.battleScreen.units[slot].offsetY;
                ++slot;
            }
        }

        // The current map is kept as previousMap so release() can free its npc sprites later.
        mapRenderer.previousMap = mapRenderer.tileMap;
        changeState(screenId, (byte) 4);
    }

    private void updateActors()
    {
        // An npc updates when spawnEnabled is set for its id, and a behavior 1 npc must also be
        // active. In every case its zone needs a positive width and height.
        for (int i = 0; i < mapRenderer.tileMap.npcs.length; ++i)
        {
            if ((mapRenderer.tileMap.npcs[i].behavior == 0 && Npc.spawnEnabled[mapRenderer.tileMap.npcs[i].id] || mapRenderer.tileMap.npcs[i].behavior == 1 && Npc.spawnEnabled[mapRenderer.tileMap.npcs[i].id] && mapRenderer.tileMap.npcs[i].active) && mapRenderer.tileMap.npcs[i].zoneWidth > 0 && mapRenderer.tileMap.npcs[i].zoneHeight > 0)
            {
                mapRenderer.tileMap.npcs[i].updateAi();
            }
        }
    }

    private void drawMap()
    {
        // A map smaller than the view is centred. screenHeight is the vertical extent here and 240
        // the horizontal one. Example: a 200 px wide map gets offsetX = 20.
        int offsetX = Math.max(0, (240 - mapRenderer.tileMap.pixelWidth) / 2);
        int offsetY = Math.max(0, (GameConstants.screenHeight - mapRenderer.tileMap.pixelHeight) / 2);
        PartyMember.cameraX = (short) Math.max(0, PartyMember.cameraX);
        PartyMember.cameraY = (short) Math.max(0, PartyMember.cameraY);

        if (mapRenderer.tileMap.pixelWidth < 240 || mapRenderer.tileMap.pixelHeight < GameConstants.screenHeight)
        {
            GameScreen.graphics.translate(offsetX, offsetY);
        }

        // key = index + layer * 1000 + x * 10000 + y * 1000000, sorted to draw back to front
        drawOrder = new int[mapRenderer.tileMap.npcs.length + mapRenderer.tileMap.tileAnims[0].length + party.length + sprites.size()];
        // The low three digits hold the index within its list, so each list must have fewer than
        // 1000 entries, and the thousands digit holds the kind: 0 npc, 1 party, 2 sprite, 3 tile
        // animation. Example: party member 1 at (32, 48) gives 1 + 1000 + 320000 + 48000000 =
        // 48321001, where / 1000 % 10 is 1 and % 1000 is 1.
        int count = 0;
        int i = 0;

        while (i < mapRenderer.tileMap.npcs.length)
        {
            drawOrder[count] = i + mapRenderer.tileMap.npcs[i].posX * 10000 + mapRenderer.tileMap.npcs[i].posY * 1000000;
            ++i;
            ++count;
        }

        i = 0;

        while (i < party.length)
        {
            drawOrder[count] = i + 1000 + party[i].posX * 10000 + party[i].posY * 1000000;
            ++i;
            ++count;
        }

        i = 0;

        while (i < sprites.size())
        {
            drawOrder[count] = i + 2000 + ((SpriteObject) sprites.elementAt(i)).x * 10000 + ((SpriteObject) sprites.elementAt(i)).y * 1000000;
            ++i;
            ++count;
        }

        i = 0;

        while (i < mapRenderer.tileMap.tileAnims[0].length)
        {
            drawOrder[count] = i + 3000 + mapRenderer.tileMap.tileAnims[0][i].tileY * 16 * 10000 + mapRenderer.tileMap.tileAnims[0][i].tileX * 16 * 1000000;
            ++i;
            ++count;
        }

        sortDrawOrder(drawOrder);

        // A shake offsets the map view by 2 px in a direction chosen by frameCounter % 4 and
        // undoes it right after, so only the map image and the tile animations move. Example:
        // frame 5 gives 5 % 4 = 1, a shift of 2, 2 and then -2, -2.
        if (menuFocus >= 5)
        {
            if (gameData.frameCounter % 4 == 0)
            {
                graphics.translate(-2, -2);
            }
            else if (gameData.frameCounter % 4 == 1)
            {
                graphics.translate(2, 2);
            }
            else if (gameData.frameCounter % 4 == 2)
            {
                graphics.translate(2, -2);
            }
            else
            {
                graphics.translate(-2, 2);
            }
        }

        // While mapImage is null no map image is drawn, but the objects below are still drawn.
        if (mapRenderer.mapImage != null)
        {
            PartyMember.cameraX = (short) Math.max(0, PartyMember.cameraX);
            PartyMember.cameraY = (short) Math.max(0, PartyMember.cameraY);
            mapRenderer.drawView(PartyMember.cameraX, PartyMember.cameraY);
        }

        if (menuFocus >= 5)
        {
            if (gameData.frameCounter % 4 == 0)
            {
                graphics.translate(2, 2);
            }
            else if (gameData.frameCounter % 4 == 1)
            {
                graphics.translate(-2, -2);
            }
            else if (gameData.frameCounter % 4 == 2)
            {
                graphics.translate(-2, 2);
            }
            else
            {
                graphics.translate(2, -2);
            }
        }

        for (int n = 0; n < drawOrder.length; ++n)
        {
            if (drawOrder[n] / 1000 % 10 == 3)
            {
                if (menuFocus >= 5)
                {
                    if (gameData.frameCounter % 4 == 0)
                    {
                        graphics.translate(-2, -2);
                    }
                    else if (gameData.frameCounter % 4 == 1)
                    {
                        graphics.translate(2, 2);
                    }
                    else if (gameData.frameCounter % 4 == 2)
                    {
                        graphics.translate(2, -2);
                    }
                    else
                    {
                        graphics.translate(-2, 2);
                    }
                }

                mapRenderer.tileMap.tileAnims[0][drawOrder[n] % 1000].draw();

                if (menuFocus >= 5)
                {
                    if (gameData.frameCounter % 4 == 0)
                    {
                        graphics.translate(2, 2);
                    }
                    else if (gameData.frameCounter % 4 == 1)
                    {
                        graphics.translate(-2, -2);
                    }
                    else if (gameData.frameCounter % 4 == 2)
                    {
                        graphics.translate(-2, 2);
                    }
                    else
                    {
                        graphics.translate(2, -2);
                    }
                }
            }
            else if (drawOrder[n] / 1000 % 10 == 2)
            {
                ((SpriteObject) sprites.elementAt(drawOrder[n] % 1000)).draw(false);
            }
            else if (drawOrder[n] / 1000 % 10 == 1)
            {
                party[drawOrder[n] % 1000].render();
            }
            else if (drawOrder[n] / 1000 % 10 == 0 && mapRenderer.tileMap.npcs[drawOrder[n] % 1000].posX >= PartyMember.cameraX - 16 && mapRenderer.tileMap.npcs[drawOrder[n] % 1000].posX < PartyMember.cameraX + 240 + 32 && mapRenderer.tileMap.npcs[drawOrder[n] % 1000].posY >= PartyMember.cameraY - 16 && mapRenderer.tileMap.npcs[drawOrder[n] % 1000].posY < PartyMember.cameraY + GameConstants.screenHeight + 32)
            {
                // Npcs are drawn only near the view, from 16 px left of or above the camera to 32
                // px past the right or bottom edge.
                mapRenderer.tileMap.npcs[drawOrder[n] % 1000].render();
            }
        }

        // Overlay sprites are drawn after all sorted objects and are not depth-sorted among
        // themselves.
        for (int n = 0; n < overlaySprites.size(); ++n)
        {
            ((SpriteObject) overlaySprites.elementAt(n)).draw(true);
        }

        // menuFocus % 5 of 1 to 3 covers the screen with colorPalette[menuFocus % 5 - 1] when
        // frameCounter % 5 is 0 or 2. A value of 4 shows colorPalette[1] and colorPalette[2] on
        // frames 0 and 1 of every five.
        switch (menuFocus % 5)
        {
            case 1:
            case 2:
            case 3:
                if (gameData.frameCounter % 5 != 0 && gameData.frameCounter % 5 != 2)
                {
                    break;
                }

                drawBar(GameConstants.colorPalette[menuFocus % 5 - 1], 0, 0, 240, GameConstants.screenHeight, 0);
                break;
            case 4:
                if (gameData.frameCounter % 5 < 2)
                {
                    drawBar(GameConstants.colorPalette[1 + gameData.frameCounter % 5], 0, 0, 240, GameConstants.screenHeight, 0);
                }
                break;
            default:
                break;
        }

        // lastSelection counts drawn map frames, so event 11's duration is measured in frames that
        // reach this method.
        if (lastSelection > 0)
        {
            --lastSelection;
        }

        drawOrder = null;

        // For a letterboxed map the translation is undone and four bars fill the margins. Example:
        // a 200 px wide map has offsetX 20, so bars cover x 0 to 20 and 220 to 240.
        if (mapRenderer.tileMap.pixelWidth < 240 || mapRenderer.tileMap.pixelHeight < GameConstants.screenHeight)
        {
            GameScreen.graphics.translate(-offsetX, -offsetY);
            GameScreen.drawBar(0, 0, 0, 240, offsetY, 0);
            GameScreen.drawBar(0, 0, GameConstants.screenHeight - offsetY, 240, offsetY, 0);
            GameScreen.drawBar(0, 0, offsetY, offsetX, GameConstants.screenHeight - 2 * offsetY, 0);
            GameScreen.drawBar(0, 240 - offsetX, offsetY, offsetX, GameConstants.screenHeight - 2 * offsetY, 0);
        }
    }

    private void sortDrawOrder(int[] keys)
    {
        // Insertion sort into ascending order, so smaller keys are drawn first and lie under later
        // ones. Each key shifts larger keys up one place until it meets one that is not larger, so
        // equal keys keep their input order. Example: [5, 3] becomes [3, 5], because 5 moves to
        // index 1 and, with j at 0, 3 goes to index 0.
        for (int i = 1; i < keys.length; ++i)
        {
            int key = keys[i];

            for (int j = i - 1; j >= 0; --j)
            {
                if (key >= keys[j])
                {
                    keys[j + 1] = key;
                    break;
                }

                keys[j + 1] = keys[j];

                if (j == 0)
                {
                    keys[0] = key;
                }
            }
        }
    }

    private void handleMapKeyRelease(int keyCode)
    {
        // Releasing any of the four direction codes puts the leader back in mode 0.
        switch (keyCode)
        {
            case -4:
            case -3:
            case -2:
            case -1:
                party[0].setMode((byte) 0, true);
                break;
            default:
                break;
        }
    }

    private void handleMapKey(int keyCode)
    {
        switch (keyCode)
        {
            // Key -7 calls stopAllPlayers and opens the main menu of screen 2 with its cursor at
            // 0.
            case -7:
                stopAllPlayers();
                menuIndex = 0;
                changeState(screenId, (byte) 2);
                break;
            case -6:
                // Key -6 starts the selected npc's chapter when targetKind is 1, after clearing
                // that npc's animation.
                if (party[0].targetKind == 1 && selectedNpc != null)
                {
                    selectedNpc.animId = -1;
                    selectedNpc.animState = 0;
                    restartChapter(selectedNpc);
                }
                break;
            case -4:
                // Each direction code sets a facing and mode 1. update makes the step, and
                // releasing the key returns the leader to mode 0.
                party[0].setDirection((byte) 1);
                party[0].setMode((byte) 1, true);
                break;
            case -3:
                party[0].setDirection((byte) 3);
                party[0].setMode((byte) 1, true);
                break;
            case -2:
                party[0].setDirection((byte) 2);
                party[0].setMode((byte) 1, true);
                break;
            case -1:
                party[0].setDirection((byte) 0);
                party[0].setMode((byte) 1, true);
                break;
            default:
                break;
        }
    }

    private void handleBackKey(int keyCode)
    {
        // Any key except -2 closes screen 42 and resumes the script on screen 1.
        if (keyCode != -2)
        {
            textIndex = 0;
            changeState(screenId, (byte) 1);
        }
    }

    private void handleTextKey(int keyCode)
    {
        // Key -2 is ignored here, and any other key advances the text.
        if (keyCode != -2)
        {
            if (charPosition < texts[textIndex][1].length())
            {
                // At a page boundary a single step restarts the typewriter in update.
                if (charPosition % (2 * GameConstants.charsPerLine) == 0)
                {
                    ++charPosition;
                }
                else
                {
                    // Jumps to one before the page end, and the next update step reaches the
                    // boundary itself. Example with a page of 24: at 30, 30 + (24 - 6) - 1 = 47,
                    // and the next frame gives 48.
                    charPosition = (short) (charPosition + (2 * GameConstants.charsPerLine - charPosition % (2 * GameConstants.charsPerLine)) - 1);

                    // Example: with 40 characters and a page of 24, 30 jumps to 47 and is cut to
                    // 39, and the next update shows all 40.
                    if (charPosition >= texts[textIndex][1].length())
                    {
                        charPosition = (short) (texts[textIndex][1].length() - 1);
                    }
                }
            }
            else
            {
                // A fully shown entry gives way to the next one and its speaker's portrait. After
                // the last entry the script resumes on screen 1.
                ++textIndex;

                if (textIndex >= texts.length)
                {
                    charPosition = 0;
                    textIndex = 0;
                    changeState(screenId, (byte) 1);
                }
                else
                {
                    selectHead(texts[textIndex][0]);
                    charPosition = 0;
                }
            }
        }
    }

    private void handleMapMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            // Key -7 leaves the shop and resumes the script that opened it.
            case -7:
                shopMode = 0;
                changeState(screenId, (byte) 1);
                break;
            case -6:
            case -5:
                // Side 0 lists the stock of spawnTable[actionMode], consumables for actionMode 2
                // and weapons otherwise, and focusIndex marks the matching tab.
                if (shopMode == 0)
                {
                    filteredItems.removeAllElements();

                    if (actionMode == 2)
                    {
                        focusIndex = 4;

                        for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                        {
                            addItemIfConsumableType(GameConstants.spawnTable[actionMode][i]);
                        }
                    }
                    else
                    {
                        focusIndex = 0;

                        for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                        {
                            addItemIfWeaponType(GameConstants.spawnTable[actionMode][i]);
                        }
                    }

                    listIndex = 0;
                    listScroll = 0;

                    if (!filteredItems.isEmpty())
                    {
                        InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                        selectedItem = GameConstants.items[entry.itemId];
                    }
                    else
                    {
                        selectedItem = null;
                    }

                    layoutList(156, 90, 156, GameConstants.rowHeight);
                    changeState(screenId, (byte) 19);
                    break;
                }

                // Side 1 lists the party's weapons for screen 20, where items are given up for
                // gold. selectedItem is the first entry, or null for an empty list.
                focusIndex = 0;
                listIndex = 0;
                listScroll = 0;
                listWeaponItems(party.length + 1);

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                else
                {
                    selectedItem = null;
                }

                layoutList(156, 90, 156, GameConstants.rowHeight);
                changeState(screenId, (byte) 20);
                break;
            case -2:
            case -1:
                // Keys -1 and -2 both switch between the two sides.
                shopMode = (byte) ((shopMode + 1) % 2);
                break;
            default:
                break;
        }
    }

    private void handleTextAdvanceKey(int keyCode)
    {
        if (keyCode != -2)
        {
            // Each key other than -2 moves one page. After the last page, the three images loaded
            // by event 6 are released and the script resumes.
            ++textLine;

            if (textLine >= texts.length)
            {
                textLine = 0;
                int[] imageIndices = new int[] { 0, 1, 2};
                releaseImages(backgroundImages, imageIndices);
                extraTick = 0;
                changeState(screenId, (byte) 1);
            }
        }
    }

    private void handleMainMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Key -7 closes the menu: the map's music is chosen again and restarted before the
                // return to screen 0.
                setMusicCategory(mapRenderer.mapId);
                playMusic(musicTrack, -1);
                scrollOffset = 0;
                changeState(screenId, (byte) 0);
                break;
            case -6:
            case -5:
                openMainMenuEntry();
                break;
            case -4:
                // -4 and -3 cycle through the seven entries. Adding 6 modulo 7 steps back one, so
                // 0 wraps to 6.
                ++menuIndex;
                menuIndex %= 7;
                break;
            case -3:
                menuIndex += 6;
                menuIndex %= 7;
                break;
            default:
                break;
        }
    }

    /**
     * Each entry opens screen 51 with its entry number in introRow until its tutorial flag is set,
     * then opens normally.
     */
    private void openMainMenuEntry()
    {
        switch (menuIndex)
        {
            case 0:
                // a tutorial is shown the first time each entry is opened
                if (GameConstants.flags[1] == 0)
                {
                    introRow = 1;
                    changeState(screenId, (byte) 51);
                    return;
                }

                // Entry 0 opens screen 9 on the first member.
                actorIndex = 0;
                changeState(screenId, (byte) 9);
                break;
            case 1:
                if (GameConstants.flags[2] == 0)
                {
                    introRow = 2;
                    changeState(screenId, (byte) 51);
                    return;
                }

                actorIndex = 0;
                equipSlot = 0;
                activePlayer = party[actorIndex];
                listIndex = 0;
                listScroll = 0;
                // visibleRows is the number of rows that fit in 112 px, at most 4. Example:
                // rowHeight 20 fits 5, so 4 is used.
                visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                changeState(screenId, (byte) 10);
                break;
            case 2:
                if (GameConstants.flags[3] == 0)
                {
                    introRow = 3;
                    changeState(screenId, (byte) 51);
                    return;
                }

                focusIndex = 0;
                listIndex = 0;
                listScroll = 0;
                layoutList(156, 90, 156, GameConstants.rowHeight);
                // Entry 2 opens screen 12 on the weapon tab, focusIndex 0, with the first weapon
                // selected.
                listWeaponItems(party.length);

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                else
                {
                    selectedItem = null;
                }

                changeState(screenId, (byte) 12);
                break;
            case 3:
                if (GameConstants.flags[4] == 0)
                {
                    introRow = 4;
                    changeState(screenId, (byte) 51);
                    return;
                }

                actorIndex = 0;
                listIndex = 0;
                listScroll = 0;
                layoutList(156, 110, 156, GameConstants.rowHeight);
                changeState(screenId, (byte) 24);
                break;
            case 4:
                if (GameConstants.flags[5] == 0)
                {
                    introRow = 5;
                    changeState(screenId, (byte) 51);
                    return;
                }

                actorIndex = 0;
                listIndex = 0;
                listScroll = 0;
                layoutList(156, 110, 156, GameConstants.rowHeight);
                // Entry 4 shows the phase 8 message on screen 30, which update turns into screen
                // 31 after 41 frames.
                phase = 8;
                scrollOffset = 0;
                changeState(screenId, (byte) 30);
                break;
            case 5:
                gameData.scrollX = 0;
                changeState(screenId, (byte) 38);
                break;
            case 6:
                // Entry 6 opens the option list with its cursor at 0.
                menuIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 39);
                break;
            default:
                break;
        }
    }

    private void handleFileKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 39);
                break;
            case -6:
            case -5:
                // Confirm starts the save sequence of screens 7 and 8 with the phase 6 message.
                phase = 6;
                gameData.scrollX = 0;
                changeState(screenId, (byte) 7);
                break;
            case -2:
                // -2 and -1 cycle selectedSlot through 0, 1 and 2 with wrap.
                ++selectedSlot;

                if (selectedSlot > 2)
                {
                    selectedSlot = 0;
                }
                break;
            case -1:
                --selectedSlot;

                if (selectedSlot < 0)
                {
                    selectedSlot = 2;
                }
                break;
            default:
                break;
        }
    }

    private void handleSaveKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 39);
                break;
            case -6:
            case -5:
                // A slot is loaded only when slotLevels holds more than -1 for it and loadGame
                // returns true. The game then restarts this screen through the loading screen.
                if (slotLevels[selectedSlot] > -1 && loadGame(selectedSlot))
                {
                    gameData.loadingScreen.switchTo(this, gameData.gameState, (byte) 0);
                }
                break;
            case -2:
                ++selectedSlot;

                if (selectedSlot > 2)
                {
                    selectedSlot = 0;
                }
                break;
            case -1:
                --selectedSlot;

                if (selectedSlot < 0)
                {
                    selectedSlot = 2;
                }
                break;
            default:
                break;
        }
    }

    private void handleItemKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                selectedItem = null;
                focusIndex = 0;
                listIndex = 0;
                changeState(screenId, (byte) 2);
                break;
            case -6:
            case -5:
                if (selectedItem != null)
                {
                    // Only categories 8, 9 and 10 can be used from this list. They show the phase
                    // 8 message on screen 13 before the member choice of screen 14.
                    switch (selectedItem.category)
                    {
                        case 8:
                        case 9:
                        case 10:
                            pendingItem = selectedItem;
                            actorIndex = 0;
                            phase = 8;
                            scrollOffset = 0;
                            changeState(screenId, (byte) 13);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -4:
                // -4 and -3 step through the six category tabs, rebuild filteredItems for the new
                // tab and put the cursor on its first entry.
                ++focusIndex;
                focusIndex %= 6;

                switch (focusIndex)
                {
                    case 0:
                        listWeaponItems(party.length);
                        break;
                    case 1:
                        listHeadItems(party.length);
                        break;
                    case 2:
                        listBodyItems(party.length);
                        break;
                    case 3:
                        listAccessoryItems(party.length);
                        break;
                    case 4:
                        listConsumableItems();
                        break;
                    case 5:
                        listMaterialItems();
                        break;
                    default:
                        break;
                }

                listIndex = 0;
                listScroll = 0;

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                    break;
                }

                selectedItem = null;
                break;
            case -3:
                focusIndex += 5;
                focusIndex %= 6;

                switch (focusIndex)
                {
                    case 0:
                        listWeaponItems(party.length);
                        break;
                    case 1:
                        listHeadItems(party.length);
                        break;
                    case 2:
                        listBodyItems(party.length);
                        break;
                    case 3:
                        listAccessoryItems(party.length);
                        break;
                    case 4:
                        listConsumableItems();
                        break;
                    case 5:
                        listMaterialItems();
                        break;
                    default:
                        break;
                }

                listIndex = 0;
                listScroll = 0;

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                    break;
                }

                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null)
                {
                    // The cursor moves only when the list has an entry, which a non-null
                    // selectedItem shows.
                    listIndex = moveCursor(-2, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                break;
            case -1:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-1, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                break;
            case 51:
                // Key 51 opens the detail view of screen 44 with the animation restarted.
                animTick = 0;
                changeState(screenId, (byte) 44);
                break;
            default:
                break;
        }
    }

    private void handleCGKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 12);
                break;
            case -6:
            case -5:
                // Screen 44 forwards keys to the list handler so the view follows the list, and
                // restarts animTick whenever the selection may have changed.
                handleItemKey(-6);
                break;
            case -4:
                handleItemKey(-4);
                animTick = 0;
                break;
            case -3:
                handleItemKey(-3);
                animTick = 0;
                break;
            case -2:
                handleItemKey(-2);
                animTick = 0;
                break;
            case -1:
                handleItemKey(-1);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleSkipKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                // Any of these keys ends the message early and opens screen 14.
                scrollOffset = 0;
                changeState(screenId, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleTargetKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                actorIndex = 0;
                changeState(screenId, (byte) 12);
                break;
            case -6:
            case -5:
                if (pendingItem != null)
                {
                    // refuse items that would have no effect on the chosen member
                    if (party[actorIndex].hp == party[actorIndex].maxHp && party[actorIndex].mp == party[actorIndex].maxMp)
                    {
                        if (pendingItem.hpBonus != 0 && pendingItem.category != 9)
                        {
                            phase = 2;
                            scrollOffset = 0;
                            changeState(screenId, (byte) 15);
                            return;
                        }

                        if (pendingItem.mpBonus != 0 && pendingItem.category != 9)
                        {
                            phase = 2;
                            scrollOffset = 0;
                            changeState(screenId, (byte) 16);
                            return;
                        }
                    }
                    else if (party[actorIndex].hp == party[actorIndex].maxHp)
                    {
                        // Example: hp 50 of 50 and mp 10 of 20 with an item of hpBonus 30, mpBonus
                        // 0 and category 8 is refused with screen 15.
                        if (pendingItem.hpBonus != 0 && pendingItem.mpBonus == 0 && pendingItem.category != 9)
                        {
                            phase = 2;
                            scrollOffset = 0;
                            changeState(screenId, (byte) 15);
                            return;
                        }
                    }
                    else if (party[actorIndex].mp == party[actorIndex].maxMp && pendingItem.mpBonus != 0 && pendingItem.hpBonus == 0 && pendingItem.category != 9)
                    {
                        phase = 2;
                        scrollOffset = 0;
                        changeState(screenId, (byte) 16);
                        return;
                    }

                    // The item is applied to the chosen member alone, and then the consumable list
                    // is rebuilt. When no copy is left, the cursor returns to the first entry.
                    playMusic(11, 1);
                    Vector targets = new Vector();
                    targets.addElement(party[actorIndex]);
                    applyItemBonus(targets, selectedItem);
                    listConsumableItems();

                    if (!hasItem(pendingItem.id))
                    {
                        pendingItem = null;

                        if (!filteredItems.isEmpty())
                        {
                            listIndex = 0;
                            listScroll = 0;
                            InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                            selectedItem = GameConstants.items[entry.itemId];
                            break;
                        }

                        selectedItem = null;
                    }

                    break;
                }

                // Without a pending item, the phase 9 message is shown on screen 17.
                phase = 9;
                scrollOffset = 0;
                changeState(screenId, (byte) 17);
                break;
            case -4:
                // -4 and -3 cycle the member. Adding partySize - 1 modulo partySize steps back
                // one, so 0 wraps to partySize - 1.
                actorIndex = (byte) ((actorIndex + 1) % partySize);
                break;
            case -3:
                actorIndex = (byte) ((actorIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void handleInfoKey(int keyCode)
    {
        switch (keyCode)
        {
            // Screen 28 ends on a key and returns to the skill list of screen 24, as update does
            // after 41 frames.
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 24);
                break;
            default:
                break;
        }
    }

    private void handleStatusKey(int keyCode)
    {
        switch (keyCode)
        {
            // Screen 29 returns to the target choice of screen 26 on a key.
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 26);
                break;
            default:
                break;
        }
    }

    private void handleEquipKey(int keyCode)
    {
        switch (keyCode)
        {
            // Screen 27 returns to the target choice of screen 26 on a key.
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 26);
                break;
            default:
                break;
        }
    }

    private void handleLevelKey(int keyCode)
    {
        switch (keyCode)
        {
            // Screens 15, 16 and 17 return to the member choice of screen 14 on a key.
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleSkillKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 14);
                break;
            default:
                break;
        }
    }

    private void handleAbilityKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 14);
                break;
            default:
                break;
        }
    }

    /**
     * Casts the selected skill on targetIndex. Its cost is the spawnTable of the
     * GameConstants.skills entry whose id is in column 0 of skillTable.
     */
    private void handleBattleKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                targetIndex = 0;
                changeState(screenId, (byte) 24);
                break;
            case -6:
            case -5:
                // The skill is named by column 0 of the caster's skillTable row at listIndex, and
                // its mpCost is checked against the caster's mp.
                if (party[actorIndex].mp >= GameConstants.skills[party[actorIndex].skillTable[listIndex][0]].mpCost)
                {
                    // A target already at maxHp gets the phase 2 message on screen 27, and
                    // applyDamage is not called.
                    if (party[targetIndex].hp >= party[targetIndex].maxHp)
                    {
                        phase = 2;
                        scrollOffset = 0;
                        changeState(screenId, (byte) 27);
                        break;
                    }

                    playMusic(11, 1);
                    // applyDamage receives the caster, the target, the skill id and column 2 of
                    // the same skillTable row.
                    applyDamage(party[actorIndex], party[targetIndex], party[actorIndex].skillTable[listIndex][0], party[actorIndex].skillTable[listIndex][2]);
                    break;
                }

                // With too little mp, the phase 1 message is shown on screen 29.
                phase = 1;
                scrollOffset = 0;
                changeState(screenId, (byte) 29);
                break;
            case -4:
                targetIndex = (byte) ((targetIndex + 1) % partySize);
                break;
            case -3:
                targetIndex = (byte) ((targetIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void handleActorSelectKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                actorIndex = 0;
                listIndex = 0;
                changeState(screenId, (byte) 2);
                break;
            case -6:
            case -5:
                // Only skills with category 1 and selectMode 0 respond to confirm here, and other
                // skills ignore it.
                if (GameConstants.skills[party[actorIndex].skillTable[listIndex][0]].category == 1 && GameConstants.skills[party[actorIndex].skillTable[listIndex][0]].selectMode == 0)
                {
                    // Short of mp, screen 28 shows the phase 1 message. Otherwise targetIndex
                    // starts at 0, and screen 25 leads to the target choice on screen 26.
                    if (party[actorIndex].mp < GameConstants.skills[party[actorIndex].skillTable[listIndex][0]].mpCost)
                    {
                        phase = 1;
                        scrollOffset = 0;
                        changeState(screenId, (byte) 28);
                        break;
                    }

                    targetIndex = 0;
                    phase = 8;
                    scrollOffset = 0;
                    changeState(screenId, (byte) 25);
                }

                break;
            case -4:
                // Changing the member resets the list to its first row and restarts the animation.
                listIndex = 0;
                listScroll = 0;
                actorIndex = (byte) ((actorIndex + 1) % partySize);
                animTick = 0;
                break;
            case -3:
                listIndex = 0;
                listScroll = 0;
                actorIndex = (byte) ((actorIndex + partySize - 1) % partySize);
                animTick = 0;
                break;
            case -2:
                listIndex = moveCursor(-2, party[actorIndex].skillCount, visibleRows, listIndex);
                animTick = 0;
                break;
            case -1:
                listIndex = moveCursor(-1, party[actorIndex].skillCount, visibleRows, listIndex);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleMagicKey(int keyCode)
    {
        switch (keyCode)
        {
            // Screen 25 leads to the target choice of screen 26 on a key.
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 26);
                break;
            default:
                break;
        }
    }

    private void handleDefenseKey(int keyCode)
    {
        switch (keyCode)
        {
            // Screen 30 leads to screen 31 on a key.
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 31);
                break;
            default:
                break;
        }
    }

    private void handleAttackKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                actorIndex = 0;
                changeState(screenId, (byte) 2);
                break;
            case -6:
            case -5:
            case -2:
            case -1:
                // Confirm, -1 or -2 lists the materials and opens screen 32 at its top row.
                listMaterialItems();
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 32);
                break;
            case -4:
                actorIndex = (byte) ((actorIndex + 1) % partySize);
                animTick = 0;
                break;
            case -3:
                actorIndex = (byte) ((actorIndex + partySize - 1) % partySize);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleSpecialKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 31);
                break;
            case -6:
            case -5:
                // Confirm shows the phase 13 message on screen 33, where update calls tryCraft
                // after 40 frames.
                scrollOffset = 0;
                phase = 13;
                changeState(screenId, (byte) 33);
                break;
            case -2:
                // The cursor moves over the member's skillCount rows.
                listIndex = moveCursor(-2, party[actorIndex].skillCount, visibleRows, listIndex);
                animTick = 0;
                break;
            case -1:
                listIndex = moveCursor(-1, party[actorIndex].skillCount, visibleRows, listIndex);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleWaitTimerKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                // A key jumps scrollOffset to 30, which hides the message and leaves 10 frames
                // before tryCraft. A later key has no further effect.
                if (scrollOffset < 30)
                {
                    scrollOffset = 30;
                }
                break;
            default:
                break;
        }
    }

    private void handleCutsceneKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                // Screens 34 to 37 return to screen 32 on a key, as update does after 40 frames.
                scrollOffset = 0;
                changeState(screenId, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleTalkKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleEncounterKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleRecoverKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                scrollOffset = 0;
                changeState(screenId, (byte) 32);
                break;
            default:
                break;
        }
    }

    private void handleOrderKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                // Any of the three keys returns to the main menu and sets the member back to the
                // first.
                actorIndex = 0;
                changeState(screenId, (byte) 2);
                break;
            case -4:
                actorIndex = (byte) ((actorIndex + 1) % partySize);
                break;
            case -3:
                actorIndex = (byte) ((actorIndex + partySize - 1) % partySize);
                break;
            default:
                break;
        }
    }

    private void handleCommandMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                actorIndex = 0;
                equipSlot = 0;
                changeState(screenId, (byte) 2);
                break;
            case -6:
            case -5:
                // equipSlot decides which category is listed for actorIndex and which tab
                // focusIndex shows.
                switch (equipSlot)
                {
                    case 0:
                        listWeaponItems((int) actorIndex);
                        focusIndex = 0;
                        break;
                    case 1:
                        listHeadItems(actorIndex);
                        focusIndex = 1;
                        break;
                    case 2:
                        listBodyItems(actorIndex);
                        focusIndex = 2;
                        break;
                    case 3:
                        listAccessoryItems(actorIndex);
                        focusIndex = 3;
                        break;
                    default:
                        break;
                }

                listIndex = 0;
                listScroll = 0;

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                else
                {
                    selectedItem = null;
                }

                layoutList(156, 90, 156, GameConstants.rowHeight);
                changeState(screenId, (byte) 11);
                break;
            case -4:
                actorIndex = (byte) ((actorIndex + 1) % partySize);
                // A new member becomes activePlayer, and the slot list starts again at slot 0.
                activePlayer = party[actorIndex];
                equipSlot = 0;
                listIndex = 0;
                listScroll = 0;
                break;
            case -3:
                actorIndex = (byte) ((actorIndex + partySize - 1) % partySize);
                activePlayer = party[actorIndex];
                equipSlot = 0;
                listIndex = 0;
                listScroll = 0;
                break;
            case -2:
                // The slot list always has 4 rows, and equipSlot follows the cursor.
                visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                listIndex = moveCursor(-2, 4, visibleRows, listIndex);
                equipSlot = (byte) listIndex;
                break;
            case -1:
                visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                listIndex = moveCursor(-1, 4, visibleRows, listIndex);
                equipSlot = (byte) listIndex;
                break;
            case 51:
                animTick = 0;
                changeState(screenId, (byte) 45);
                break;
            default:
                break;
        }
    }

    private void handleItemMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 10);
                break;
            case -6:
            case -5:
                // Screen 45 forwards keys to screen 10's handler and restarts animTick when the
                // selection may have changed.
                handleCommandMenuKey(-6);
                break;
            case -4:
                handleCommandMenuKey(-4);
                animTick = 0;
                break;
            case -3:
                handleCommandMenuKey(-3);
                animTick = 0;
                break;
            case -2:
                handleCommandMenuKey(-2);
                animTick = 0;
                break;
            case -1:
                handleCommandMenuKey(-1);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleTradeKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                listIndex = 0;
                equipSlot = 0;
                listScroll = 0;
                changeState(screenId, (byte) 10);
                break;
            case -6:
            case -5:
                // The sound plays on every confirm. The item is equipped only when its id matches
                // none of activePlayer's four equipped ids, and either way the screen returns to
                // slot 0 of screen 10.
                playMusic(10, 1);

                if (selectedItem != null && selectedItem.id != activePlayer.weaponId && selectedItem.id != activePlayer.armorId && selectedItem.id != activePlayer.helmetId && selectedItem.id != activePlayer.accessoryId)
                {
                    equipItem(selectedItem.id);
                }

                equipSlot = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 10);
                break;
            case -2:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-2, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                break;
            case -1:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-1, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }
                break;
            case 51:
                animTick = 0;
                changeState(screenId, (byte) 46);
                break;
            default:
                break;
        }
    }

    private void handleTradeMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 11);
                break;
            case -6:
            case -5:
                // Screen 46 forwards only confirm and the two cursor keys, so -4 and -3 do nothing
                // here.
                handleTradeKey(-6);
                break;
            case -2:
                handleTradeKey(-2);
                animTick = 0;
                break;
            case -1:
                handleTradeKey(-1);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleSellKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 19);
                break;
            case -6:
            case -5:
                // Pays the price from PartyMember.gold and adds one copy of the item.
                PartyMember.gold -= selectedItem.price;
                addItem(selectedItem.id);
                // Screen 21 is reached only from screen 19 when gold covers the price, so the
                // payment cannot take gold below 0.
                changeState(screenId, (byte) 19);
                break;
            default:
                break;
        }
    }

    private void handleBuyKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 20);
                break;
            case -6:
            case -5:
                // The item is paid for at a quarter of its price, rounded down, so a price of 30
                // gives 7, and one copy is removed.
                PartyMember.gold += selectedItem.price / 4;
                removeItem(selectedItem.id);

                // When the last copy is gone, the current tab is rebuilt and the cursor returns to
                // its first entry.
                if (!hasItem(selectedItem.id))
                {
                    switch (focusIndex)
                    {
                        case 0:
                            listWeaponItems(party.length + 1);
                            break;
                        case 1:
                            listHeadItems(party.length + 1);
                            break;
                        case 2:
                            listBodyItems(party.length + 1);
                            break;
                        case 3:
                            listAccessoryItems(party.length + 1);
                            break;
                        case 4:
                            listConsumableItems();
                            break;
                        case 5:
                            listMaterialItems();
                            break;
                        default:
                            break;
                    }

                    if (!filteredItems.isEmpty())
                    {
                        listIndex = 0;
                        listScroll = 0;
                        InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                        selectedItem = GameConstants.items[entry.itemId];
                    }
                    else
                    {
                        selectedItem = null;
                    }
                }

                changeState(screenId, (byte) 20);
                break;
            default:
                break;
        }
    }

    private void handlePurchaseKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                // Screen 23 shows the phase 10 message for too little gold and returns to the
                // stock list.
                scrollOffset = 0;
                changeState(screenId, (byte) 19);
                break;
            default:
                break;
        }
    }

    /**
     * Shop goods list. Confirm buys if PartyMember.gold covers the price, otherwise it
     * shows a message.
     */
    private void handleInventoryKey(int keyCode)
    {
        switch (keyCode)
        {
            // Leaving clears the list and the selection and returns to the shop menu on side 0.
            case -7:
                shopMode = 0;
                listIndex = 0;
                focusIndex = 0;
                selectedItem = null;
                filteredItems.removeAllElements();
                changeState(screenId, (byte) 18);
                break;
            case -6:
            case -5:
                if (selectedItem != null)
                {
                    // With enough gold, the phase 11 message opens screen 21 to confirm. Otherwise
                    // the phase 10 message shows on screen 23.
                    if (PartyMember.gold >= selectedItem.price)
                    {
                        phase = 11;
                        changeState(screenId, (byte) 21);
                        break;
                    }

                    phase = 10;
                    scrollOffset = 0;
                    changeState(screenId, (byte) 23);
                }

                break;
            case -4:
                // A consumables-only shop, actionMode 2, keeps its single tab, so -4 and -3 do
                // nothing there.
                if (actionMode != 2)
                {
                    ++focusIndex;
                    focusIndex %= 6;

                    // Each tab filters the same stock row, spawnTable[actionMode], by one
                    // category.
                    switch (focusIndex)
                    {
                        case 0:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfWeaponType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 1:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfHeadType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 2:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfBodyType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 3:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfAccessoryType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 4:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfConsumableType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 5:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfMaterialType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        default:
                            break;
                    }

                    listIndex = 0;
                    listScroll = 0;

                    if (!filteredItems.isEmpty())
                    {
                        InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                        selectedItem = GameConstants.items[entry.itemId];
                        break;
                    }

                    selectedItem = null;
                }

                break;
            case -3:
                if (actionMode != 2)
                {
                    focusIndex += 5;
                    focusIndex %= 6;

                    switch (focusIndex)
                    {
                        case 0:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfWeaponType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 1:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfHeadType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 2:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfBodyType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 3:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfAccessoryType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 4:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfConsumableType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        case 5:
                            if (!filteredItems.isEmpty())
                            {
                                filteredItems.removeAllElements();
                            }

                            for (int i = 0; i < GameConstants.spawnTable[actionMode].length; ++i)
                            {
                                addItemIfMaterialType(GameConstants.spawnTable[actionMode][i]);
                            }

                            break;
                        default:
                            break;
                    }

                    listIndex = 0;
                    listScroll = 0;

                    if (!filteredItems.isEmpty())
                    {
                        InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                        selectedItem = GameConstants.items[entry.itemId];
                        break;
                    }

                    selectedItem = null;
                }

                break;
            case -2:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-2, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }

                break;
            case -1:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-1, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }

                break;
            case 51:
                animTick = 0;
                changeState(screenId, (byte) 47);
                break;
            default:
                break;
        }
    }

    private void handleInventoryMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 19);
                break;
            case -6:
            case -5:
                // Screen 47 forwards keys to the stock list handler and restarts animTick when the
                // selection may have changed.
                handleInventoryKey(-6);
                break;
            case -4:
                handleInventoryKey(-4);
                animTick = 0;
                break;
            case -3:
                handleInventoryKey(-3);
                animTick = 0;
                break;
            case -2:
                handleInventoryKey(-2);
                animTick = 0;
                break;
            case -1:
                handleInventoryKey(-1);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    private void handleEquipMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Leaving returns to the shop menu on side 1.
                shopMode = 1;
                listIndex = 0;
                focusIndex = 0;
                selectedItem = null;
                filteredItems.removeAllElements();
                changeState(screenId, (byte) 18);
                break;
            case -6:
            case -5:
                // Confirm needs a selected item, and it opens the phase 11 message of screen 22.
                if (selectedItem != null)
                {
                    phase = 11;
                    changeState(screenId, (byte) 22);
                }
                break;
            case -4:
                // The tabs work as on screen 12, with party.length + 1 as the list argument.
                ++focusIndex;
                focusIndex %= 6;

                switch (focusIndex)
                {
                    case 0:
                        listWeaponItems(party.length + 1);
                        break;
                    case 1:
                        listHeadItems(party.length + 1);
                        break;
                    case 2:
                        listBodyItems(party.length + 1);
                        break;
                    case 3:
                        listAccessoryItems(party.length + 1);
                        break;
                    case 4:
                        listConsumableItems();
                        break;
                    case 5:
                        listMaterialItems();
                        break;
                    default:
                        break;
                }

                listIndex = 0;
                listScroll = 0;

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                    break;
                }

                selectedItem = null;
                break;
            case -3:
                focusIndex += 5;
                focusIndex %= 6;

                switch (focusIndex)
                {
                    case 0:
                        listWeaponItems(party.length + 1);
                        break;
                    case 1:
                        listHeadItems(party.length + 1);
                        break;
                    case 2:
                        listBodyItems(party.length + 1);
                        break;
                    case 3:
                        listAccessoryItems(party.length + 1);
                        break;
                    case 4:
                        listConsumableItems();
                        break;
                    case 5:
                        listMaterialItems();
                        break;
                    default:
                        break;
                }

                listIndex = 0;
                listScroll = 0;

                if (!filteredItems.isEmpty())
                {
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                    selectedItem = GameConstants.items[entry.itemId];
                    break;
                }

                selectedItem = null;
                break;
            case -2:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-2, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }

                break;
            case -1:
                if (selectedItem != null)
                {
                    listIndex = moveCursor(-1, filteredItems.size(), visibleRows, listIndex);
                    InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(listIndex);
                    selectedItem = GameConstants.items[entry.itemId];
                }

                break;
            case 51:
                animTick = 0;
                changeState(screenId, (byte) 48);
                break;
            default:
                break;
        }
    }

    private void handleEquipSlotKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                changeState(screenId, (byte) 20);
                break;
            case -6:
            case -5:
                // Screen 48 forwards keys to screen 20's handler and restarts animTick when the
                // selection may have changed.
                handleEquipMenuKey(-6);
                break;
            case -4:
                handleEquipMenuKey(-4);
                animTick = 0;
                break;
            case -3:
                handleEquipMenuKey(-3);
                animTick = 0;
                break;
            case -2:
                handleEquipMenuKey(-2);
                animTick = 0;
                break;
            case -1:
                handleEquipMenuKey(-1);
                animTick = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Only key code 48 advances a tutorial. Entries 1 and 4 have two pages, counted in introCol,
     * and open their screen on the second press. The other entries open on the first press.
     */
    private void handleConfirmPromptKey(int keyCode)
    {
        switch (keyCode)
        {
            case 48:
                if (introRow == 1)
                {
                    ++introCol;

                    // introCol goes back to 0 so the next two-page tutorial starts on its first
                    // page.
                    if (introCol > 1)
                    {
                        GameConstants.flags[1] = 1;
                        introCol = 0;
                        actorIndex = 0;
                        changeState(screenId, (byte) 9);
                        break;
                    }

                    // The first press only turns the page.
                    return;
                }

                // Entries 2, 3 and 5 set their flag and open their screen with the same setup as
                // openMainMenuEntry, so the screen starts the same way with or without the
                // tutorial.
                if (introRow == 2)
                {
                    GameConstants.flags[2] = 1;
                    actorIndex = 0;
                    equipSlot = 0;
                    activePlayer = party[actorIndex];
                    listIndex = 0;
                    listScroll = 0;
                    visibleRows = Math.min(112 / GameConstants.rowHeight, 4);
                    changeState(screenId, (byte) 10);
                    break;
                }

                if (introRow == 3)
                {
                    GameConstants.flags[3] = 1;
                    focusIndex = 0;
                    listIndex = 0;
                    listScroll = 0;
                    layoutList(156, 90, 156, GameConstants.rowHeight);
                    listWeaponItems(party.length);

                    if (!filteredItems.isEmpty())
                    {
                        InventoryEntry entry = (InventoryEntry) filteredItems.elementAt(0);
                        selectedItem = GameConstants.items[entry.itemId];
                    }
                    else
                    {
                        selectedItem = null;
                    }

                    changeState(screenId, (byte) 12);
                    break;
                }

                if (introRow == 4)
                {
                    ++introCol;

                    if (introCol > 1)
                    {
                        GameConstants.flags[4] = 1;
                        introCol = 0;
                        actorIndex = 0;
                        listIndex = 0;
                        listScroll = 0;
                        layoutList(156, 110, 156, GameConstants.rowHeight);
                        changeState(screenId, (byte) 24);
                        break;
                    }

                    return;
                }

                if (introRow == 5)
                {
                    GameConstants.flags[5] = 1;
                    actorIndex = 0;
                    listIndex = 0;
                    listScroll = 0;
                    layoutList(156, 110, 156, GameConstants.rowHeight);
                    phase = 8;
                    scrollOffset = 0;
                    changeState(screenId, (byte) 30);
                }
                break;
            default:
                break;
        }
    }

    private void handleDismissKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                // Screen 38 closes on any of these keys and returns to the main menu.
                changeState(screenId, (byte) 2);
                break;
            default:
                break;
        }
    }

    private void handleFormationMenuKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                // Leaving puts the main menu cursor back on entry 6, the one that opened this
                // list.
                menuIndex = 6;
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 2);
                break;
            case -6:
            case -5:
                openOptionEntry();
                break;
            case -2:
                // The list has five entries, and the visible row count is the number of fontHeight
                // lines that fit in 125 px, for example 7 with fontHeight 16.
                listIndex = moveCursor(-2, 5, 125 / GameConstants.fontHeight, listIndex);
                menuIndex = (byte) listIndex;
                break;
            case -1:
                listIndex = moveCursor(-1, 5, 125 / GameConstants.fontHeight, listIndex);
                menuIndex = (byte) listIndex;
                break;
            default:
                break;
        }
    }

    private void openOptionEntry()
    {
        // Entry 0 opens screen 5 and entry 1 opens screen 6, each with slot 0 selected. Entry 2
        // opens the sound setting, entry 3 the details of screen 50, and entry 4 leaves to the
        // title.
        if (menuIndex == 0)
        {
            listIndex = 0;
            listScroll = 0;
            selectedSlot = 0;
            gameData.scrollX = 0;
            changeState(screenId, (byte) 5);
        }
        else if (menuIndex == 1)
        {
            listIndex = 0;
            listScroll = 0;
            selectedSlot = 0;
            gameData.scrollX = 0;
            changeState(screenId, (byte) 6);
        }
        else if (menuIndex == 2)
        {
            menuIndex = 0;
            listIndex = 0;
            listScroll = 0;
            changeState(screenId, (byte) 40);
        }
        else if (menuIndex == 4)
        {
            listIndex = 0;
            listScroll = 0;
            // The map is kept as previousMap so release() can free its npcs after leaving.
            mapRenderer.previousMap = mapRenderer.tileMap;
            // Both the script state and the session are cleared before the menu screen loads, so
            // the next game starts from storyState 0 with an empty party.
            gameData.gameState.resetState();
            gameData.gameState.clearSession();
            gameData.loadingScreen.switchTo(this, gameData.menuScreen, (byte) 1);
        }
        else if (menuIndex == 3)
        {
            listIndex = 0;
            listScroll = 0;
            gameData.menuScreen.cursor = 0;
            changeState(screenId, (byte) 50);
        }
    }

    private void handleCGViewKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
            case -6:
            case -5:
                gameData.menuScreen.cursor = 0;
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 39);
                break;
            case -4:
                // -4 and -3 cycle the cursor through six entries. Adding 5 modulo 6 steps back
                // one.
                gameData.menuScreen.cursor = (byte) (++gameData.menuScreen.cursor % 6);
                break;
            case -3:
                gameData.menuScreen.cursor = (byte) ((gameData.menuScreen.cursor + 5) % 6);
                break;
            default:
                break;
        }
    }

    private void handleFormationKey(int keyCode)
    {
        switch (keyCode)
        {
            case -7:
                menuIndex = 0;
                listIndex = 0;
                listScroll = 0;
                changeState(screenId, (byte) 39);
                break;
            case -6:
            case -5:
                // Entry 0 turns sound on and restarts the map music only if sound was off. Entry 1
                // turns it off and stops the players.
                if (menuIndex == 0)
                {
                    if (!soundEnabled)
                    {
                        soundEnabled = true;
                        setMusicCategory(mapRenderer.mapId);
                        playMusic(musicTrack, -1);
                    }

                    break;
                }

                soundEnabled = false;
                stopAllPlayers();
                break;
            case -2:
            case -1:
                // Keys -1 and -2 both switch between the two entries.
                ++menuIndex;
                menuIndex %= 2;
                break;
            default:
                break;
        }
    }

    private void handleConfirmKey(int keyCode)
    {
        // Only a key other than -2, pressed after the credits have ended, leaves. The map is kept
        // for release(), the script and session are cleared, and the title menu loads.
        if (keyCode != -2 && exiting)
        {
            exiting = false;
            scrollOffset = 0;
            mapRenderer.previousMap = mapRenderer.tileMap;
            resetState();
            clearSession();
            gameData.loadingScreen.switchTo(this, gameData.menuScreen, (byte) 1);
        }
    }

    public void resetState()
    {
        // Clears only the script and targeting state, so the party, gold and inventory stay for
        // the next chapter.
        party[0].targetKind = -1;
        firstEventIndex = 0;
        scriptFinished = false;
        scriptEvents = null;
        selectedNpc = null;
    }

    public void clearSession()
    {
        // Clears the session: story progress, party counts, gold, the inventory and filtered
        // lists, and Monster's dropped items and battle totals.
        Actor.storyState = 0;
        partySize = 0;
        reserveSize = 0;
        PartyMember.gold = 0;
        inventory.removeAllElements();
        filteredItems.removeAllElements();
        Monster.droppedItems = null;
        Monster.battleExp = 0;
        Monster.battleGold = 0;
    }
}
