/*
 * Abstract base for the game's screens. It keeps the state that every screen shares in static
 * fields: the graphics target, image sheets, string tables, party, inventory, save-slot headers
 * and music players. It also holds the helpers that act on that state, while subclasses supply
 * input, update, paint and state-change handling. changeState lets onStateChange see the outgoing
 * state before screenId is replaced, and most draw methods then pick their layout from screenId
 * and subMode. The list helpers rebuild filteredItems through the shared iterator and tempItem
 * scratch fields, and drawTargetList, drawLevelWindow and tryCraft read that list; equipItem,
 * applyItemBonus and tryCraft change stats and stock through addItem and removeItem. Saves live in
 * the record store "RMS" as records 1 to 3: saveGame writes them and loadGame reads them back
 * field by field in the same order, and loadSlotHeaders parses only their leading bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

// 游戏屏幕类，用于处理游戏中的各种屏幕与交互（如菜单、对话框等）
abstract class GameScreen {
    /**
     * Shared game object. The draw helpers read its frameCounter for cursor and arrow animation,
     * its scrollX for long chapter titles, and its battleScreen and gameState for the result and
     * story screens, so it must be assigned before any of those calls run.
     */
    static Game gameData;
    /**
     * Single drawing target for every helper in this class, so it must hold the frame's Graphics
     * before paint runs. Most helpers set their own clip first, because drawImageClipped leaves
     * its small clip behind.
     */
    static Graphics graphics;
    /**
     * Cleared by changeState after the new screenId has been stored.
     */
    static boolean needsRedraw;
    static boolean isActive;
    /**
     * changeState stores this only after onStateChange returns, so the handler still sees the
     * previous id here. Many draw methods choose what to show by testing this value together with
     * subMode.
     */
    byte screenId; // 当前屏幕状态ID
    byte mode;

    int scrollOffset; // 滚动偏移
    /**
     * Drives the sliding description text: the draw methods use animTick % 101 as a 0–100
     * percentage of the distance the text has travelled across its box.
     */
    int animTick; // 动画计时器

    static Image[] buttonImages; // 按钮图像
    static Image[] iconImages; // 图标图像
    static Image[] titleImages; // 标题图像
    static int pendingCount = 0;
    static int currentIndex = 0;
    static int pendingKey = 0;
    static int lastKeyCode = 0;
    static int repeatCount = 0;
    static Image[] menuImages; // 菜单图像
    static Image[] hudImages; // HUD图像
    static Image[] backgroundImages; // 背景图像
    static String[][] stringTable; // 字符串表，用于文本内容
    int phase; // 当前场景阶段
    /**
     * drawSlotWindow splits it with /25 %60 for seconds, /1500 %60 for minutes and /90000 for
     * hours, so 93750 ticks is shown as 1:02:30.
     */
    static long playTime; // 总游戏时间（以 1/25 秒计）
    public static boolean soundEnabled; // 声音是否启用
    static byte playingTrack = -1;
    /**
     * Written by playMusic with the track it starts, and by setMusicCategory, which only picks a
     * track and plays nothing.
     */
    static byte musicTrack; // 当前音乐轨道索引
    public byte subMode; // 子模式
    /**
     * Pixel nudges indexed by frameCounter / 4 % 4, so the blinking arrows move -1, 0, +1, 0
     * pixels over a 16-frame cycle. The right-hand arrows subtract the value, so each pair moves
     * in opposite directions.
     */
    public static byte[] arrowOffsets = {-1, 0, 1, 0}; // 箭头偏移
    /**
     * A level of -1 marks an empty slot. loadSlotHeaders starts every entry at -1, and drawLabel
     * then shows the label with no digits because the number routines skip negative values. Index
     * i corresponds to record i + 1 in the store.
     */
    public static byte[] slotLevels = new byte[3]; // 存档位等级
    public static long[] slotPlayTimes = new long[3]; // 存档位游戏时间
    /**
     * Chapter index saved from Actor.storyState; the slot window looks up the chapter title at
     * stringTable[12][chapter * 3].
     */
    public static byte[] slotChapters = new byte[3]; // 存档位章节编号
    /**
     * Chooses the highlighted card and the chapter name in drawSlotWindow; saveGame and loadGame
     * take their slot as a parameter instead.
     */
    public static byte selectedSlot; // 当前使用的存档位编号
    /**
     * Absolute index of the selected row. Draw methods highlight the screen row listIndex -
     * listScroll, and tryCraft and the skill windows also use it as the skillTable row.
     */
    public short listIndex; // 列表当前选中项
    /**
     * Index of the first entry shown; moveCursor adjusts it so that the selected row stays inside
     * the visible rows.
     */
    public short listScroll; // 列表滚动偏移
    /**
     * Selected category tab (0–5) in the item window. drawTargetList treats 0–3 as the four
     * equipment kinds, which get equipped markers, and 4–5 as plain counted items.
     */
    public byte focusIndex; // 当前焦点索引
    /**
     * Indexed directly by track number, so every track passed to playMusic must be below
     * GameConstants.visibleRows. A slot stays null until its track is first played.
     */
    public static Player[] players = new Player[GameConstants.visibleRows]; // 音乐播放器数组
    /**
     * -1 means no track is current; playMusic closes the player at this index before it starts
     * another one.
     */
    public static int currentTrack = -1; // 当前播放轨道
    /**
     * playMusic writes this only when a previous track was current.
     */
    public static int loopCount = 0; // 循环次数

    // 剧情相关
    static byte introRow = 0; // 故事介绍行索引
    /**
     * Together with introRow, picks the topic title and help text shown by drawHelpScreen; row 4,
     * column 1 also adds a picture.
     */
    static byte introCol = 0; // 故事介绍列索引
    // 队伍与角色相关
    public static PartyMember[] party = new PartyMember[3]; // 玩家队伍数组
    /**
     * Number of leading party entries in use. The party-wide equipment lists and the equipped-row
     * count in drawTargetList only loop over this many members.
     */
    public static int partySize; // 当前队伍人数
    /**
     * Saved and loaded together with partySize.
     */
    public static int reserveSize; // 后备角色人数
    // 物品相关
    public static Item selectedItem; // 当前选中的物品
    /**
     * Holds InventoryEntry objects, one per item id. addItem raises an existing entry's count up
     * to 99 or appends a new id at the end; removeItem drops an entry once its count would reach
     * zero.
     */
    public static Vector inventory = new Vector(); // 游戏物品存储
    /**
     * Rebuilt by the list and addItemIf helpers and read by drawTargetList, drawLevelWindow and
     * tryCraft. It can mix fresh entries with a count of 1 and the very objects stored in
     * inventory.
     */
    public static Vector filteredItems = new Vector(); // 筛选后的物品列表
    /**
     * Scratch enumeration shared by the inventory helpers. None of them calls another while
     * iterating, so it is never replaced in the middle of a loop.
     */
    public static Enumeration iterator; // 用于遍历集合的枚举器
    /**
     * Scratch entry reference; each inventory helper sets it back to null before returning, so no
     * stale entry is kept.
     */
    public static InventoryEntry tempItem; // 临时物品引用
    public static Item pendingItem; // 待处理的物品引用

    public byte menuFocus = 0; // 菜单选择焦点
    public int lastSelection = -1; // 上一次选择的菜单项索引

    /**
     * Filled by layoutList. The list draw loops stop after this many rows even when more entries
     * remain.
     */
    int visibleRows; // 可见行数
    /**
     * listOffsetX centres a row that is narrower than the area, and listOffsetY splits the
     * leftover height evenly above and below the rows; both are set by layoutList.
     */
    int listOffsetX; // 列表X轴偏移
    int listOffsetY; // 列表Y轴偏移
    Scroller scroller = new Scroller(); // 滚动器对象
    int extraTick = 0; // 额外计时器
    /**
     * Pixel offset of the text that drawMarqueeText scrolls. Each scrolling call advances it by
     * one, and it wraps back to zero.
     */
    int textScrollOffset = 0; // 文本滚动偏移

    public GameScreen() {
    }

    public abstract void handleInput(Game game);

    public abstract void release();

    /**
     * Called by changeState before screenId changes, so implementations can read the outgoing id
     * both from prevState and from screenId.
     */
    public abstract void onStateChange(byte prevState, byte newState);

    /**
     * Returns null when the resource cannot be read, so the image array slot simply stays null and
     * loadImages tries that slot again on its next call.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 释放图像资源数组中指定 key 的图像
     */
    public void releaseImages(Image[] images, int[] keys) {
        // Negative keys are skipped, so key arrays can be padded with -1. Nulling a slot is what
        // lets loadImages load that picture again later.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] >= 0) {
                images[keys[i]] = null;
            }
        }
    }

    /**
     * 加载图像资源到数组中（按 keys 加载对应图片）
     */
    public static void loadImages(Image[] images, int[] keys, String subFolder) {
        // Builds the path from the key itself, so key 3 with subFolder "ui" loads "/ui/3.png" into
        // images[3]. Only null slots are loaded, which makes repeated calls cheap and leaves
        // pictures already loaded untouched.
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] >= 0 && images[keys[i]] == null) {
                images[keys[i]] = loadImage("/" + subFolder + "/" + keys[i] + ".png");
            }
        }
    }

    public abstract void onKeyPressed(int keyCode);

    public abstract void onKeyReleased(int keyCode);

    public abstract void paint();

    public abstract void update();

    /**
     * 切换到新的屏幕状态。
     */
    public void changeState(byte prevState, byte newState) {
        // onStateChange runs first so it can still tell which screen it came from; screenId is
        // replaced only afterwards.
        onStateChange(prevState, newState);
        this.screenId = newState;
        needsRedraw = false;
    }

    /**
     * 根据按键 `direction` 移动选中项，并更新列表滚动偏移 listScroll
     */
    public short moveCursor(int direction, int visibleCount, int totalCount, short currentOffset) {
        // The cursor wraps modulo visibleCount, so that argument is the number of entries, while
        // totalCount is the number of rows on screen. Direction -2 or -4 moves forward and -1 or
        // -3 moves back; any other code leaves both the cursor and listScroll unchanged. The
        // visibleCount check avoids a modulo by zero. Example: 10 entries, 5 rows, listScroll 0
        // and cursor 3 moving forward gives cursor 4, which is past row totalCount - 2, so
        // listScroll becomes 1.
        switch (direction) {
            case -4:
            case -2: // 向后移动
                if (visibleCount > 0) {
                    // Wrapping from the last entry back to 0 takes the branch below that resets
                    // listScroll to 0.
                    currentOffset = (short) ((currentOffset + 1) % visibleCount);
                    if (currentOffset == visibleCount - 1) {
                        // Landing on the last entry scrolls so that the final page fills the
                        // screen: 10 entries and 5 rows give listScroll 5, which shows entries 5
                        // to 9. The reset to 0 covers lists shorter than the screen, where the
                        // difference would be negative.
                        listScroll = (short) (visibleCount - totalCount);
                        if (visibleCount < totalCount) {
                            listScroll = 0;
                        }
                    } else if (currentOffset == 0) {
                        listScroll = 0;
                    } else if (currentOffset - listScroll > totalCount - 2) {
                        // Forward scrolling stops once the last page is reached, so listScroll
                        // never exceeds the number of entries minus the number of rows.
                        if (listScroll < visibleCount - totalCount) {
                            listScroll++;
                        }
                    }
                }
                break;
            case -3:
            case -1: // 向前移动
                if (visibleCount > 0) {
                    currentOffset = (short) ((currentOffset + visibleCount - 1) % visibleCount);
                    if (currentOffset == 0) {
                        listScroll = 0;
                    } else if (currentOffset == visibleCount - 1) {
                        listScroll = (short) (visibleCount - totalCount);
                        if (visibleCount < totalCount) {
                            listScroll = 0;
                        }
                    } else if (currentOffset == listScroll + (totalCount < 3 ? -1 : 0) && listScroll > 0) {
                        listScroll--;
                    }
                }
                break;
            default:
                break;
        }
        return currentOffset;
    }

    /**
     * 将一个指定物品加入玩家库存，按 `itemId` 累加（最多 99）。
     */
    public static void addItem(short itemId) {
        // alloc stays true when no entry has this id, and that case appends a new entry with count
        // 1, just as an empty inventory does. An existing entry already at 99 stays at 99 and the
        // extra item is not counted.
        boolean alloc = true;
        if (inventory.size() != 0) {
            iterator = inventory.elements();
            while (iterator.hasMoreElements()) {
                tempItem = (InventoryEntry) iterator.nextElement();
                if (itemId == tempItem.itemId) {
                    alloc = false;
                    if (tempItem.count < 99) {
                        tempItem.count++;
                    }
                    break;
                }
            }
            if (alloc) {
                tempItem = new InventoryEntry();
                tempItem.itemId = itemId;
                tempItem.count = 1;
                inventory.addElement(tempItem);
            }
        } else {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemId;
            tempItem.count = 1;
            inventory.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 从玩家的物品库存中移除一个指定物品
     */
    public static void removeItem(short itemId) {
        // Lowers the count of the first entry with this id, or removes the entry when its count is
        // 1; an id that is not in the inventory changes nothing. The break right after
        // removeElement keeps the enumeration from advancing over the changed Vector.
        iterator = inventory.elements();
        while (iterator.hasMoreElements()) {
            tempItem = (InventoryEntry) iterator.nextElement();
            if (itemId == tempItem.itemId) {
                if (tempItem.count > 1) {
                    tempItem.count--;
                } else {
                    inventory.removeElement(tempItem);
                }
                break;
            }
        }
        tempItem = null;
    }

    /**
     * 判断库存中是否含有指定物品 `itemId`。
     */
    public static boolean hasItem(short itemId) {
        // Checks presence only, not the count.
        iterator = inventory.elements();
        while (iterator.hasMoreElements()) {
            tempItem = (InventoryEntry) iterator.nextElement();
            if (itemId == tempItem.itemId) {
                tempItem = null;
                return true;
            }
        }
        tempItem = null;
        return false;
    }

    /**
     * 列出适用于指定角色的武器类物品到 `filteredItems` 集合。
     */
    public static void listWeaponItems(int userIndex) {
        // The mode depends on userIndex compared with party.length. Below it, the list is for one
        // member: the default weapon first when something else is equipped, then the equipped
        // weapon, then inventory items of that member's weaponSlot category other than the
        // default. Equal to it, the list starts with every active member's non-default weapon,
        // followed by inventory items of categories 0–2 that are nobody's default weapon.
        // party.length + 1 gives only that inventory part, and larger values give an empty list.
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        // The enumeration is taken before the leading rows are added. Those rows go into
        // filteredItems, not inventory, so the enumeration is unaffected.
        iterator = inventory.elements();
        if (userIndex < party.length) {
            if (party[userIndex].weaponId != party[userIndex].defaultWeaponId) {
                // Leading rows are fresh entries with count 1 and do not change the inventory.
                // drawSlotMarker relies on this order: when the default is equipped the equipped
                // piece is row 0; otherwise the default sits in row 0 and the equipped piece in
                // row 1.
                tempItem = new InventoryEntry();
                tempItem.itemId = party[userIndex].defaultWeaponId;
                tempItem.count = 1;
                filteredItems.addElement(tempItem);
            }
            tempItem = new InventoryEntry();
            tempItem.itemId = party[userIndex].weaponId;
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        } else if (userIndex == party.length) {
            // One row per active member whose weapon differs from the default; drawSlotLimit puts
            // the equipped badge on exactly this many leading rows.
            for (int i = 0; i < partySize; i++) {
                if (party[i].weaponId != party[i].defaultWeaponId) {
                    tempItem = new InventoryEntry();
                    tempItem.itemId = party[i].weaponId;
                    tempItem.count = 1;
                    filteredItems.addElement(tempItem);
                }
            }
        }
        // Inventory rows are added as the same InventoryEntry objects held in inventory, so counts
        // shown in the list track the inventory directly.
        while (iterator.hasMoreElements()) {
            tempItem = (InventoryEntry) iterator.nextElement();
            if (userIndex < party.length) {
                if (GameConstants.items[tempItem.itemId].category == party[userIndex].weaponSlot) {
                    if (tempItem.itemId != party[userIndex].defaultWeaponId) {
                        filteredItems.addElement(tempItem);
                    }
                }
            } else if (userIndex <= party.length + 1) {
                if (GameConstants.items[tempItem.itemId].category == 0 || GameConstants.items[tempItem.itemId].category == 1
                        || GameConstants.items[tempItem.itemId].category == 2) {
                    boolean is_equipped = false;
                    // Checks all party.length members, not just the active ones, so no member's
                    // default weapon appears in the pooled list.
                    for (int i = 0; i < party.length; i++) {
                        if (tempItem.itemId == party[i].defaultWeaponId) {
                            is_equipped = true;
                            break;
                        }
                    }
                    if (!is_equipped) {
                        filteredItems.addElement(tempItem);
                    }
                }
            }
        }
        tempItem = null;
    }

    /**
     * 列出适用于指定角色的头盔类物品到 `filteredItems` 集合。
     */
    public static void listHeadItems(int userIndex) {
        // Same structure and modes as listWeaponItems, applied to armorId, defaultArmorId and
        // armorSlot; the pooled list keeps inventory categories 3 and 4.
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        iterator = inventory.elements();
        if (userIndex < party.length) {
            if (party[userIndex].armorId != party[userIndex].defaultArmorId) {
                tempItem = new InventoryEntry();
                tempItem.itemId = party[userIndex].defaultArmorId;
                tempItem.count = 1;
                filteredItems.addElement(tempItem);
            }
            tempItem = new InventoryEntry();
            tempItem.itemId = party[userIndex].armorId;
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        } else if (userIndex == party.length) {
            for (int i = 0; i < partySize; i++) {
                if (party[i].armorId != party[i].defaultArmorId) {
                    tempItem = new InventoryEntry();
                    tempItem.itemId = party[i].armorId;
                    tempItem.count = 1;
                    filteredItems.addElement(tempItem);
                }
            }
        }
        while (iterator.hasMoreElements()) {
            tempItem = (InventoryEntry) iterator.nextElement();
            if (userIndex < party.length) {
                if (GameConstants.items[tempItem.itemId].category == party[userIndex].armorSlot) {
                    if (tempItem.itemId != party[userIndex].defaultArmorId) {
                        filteredItems.addElement(tempItem);
                    }
                }
            } else if (userIndex <= party.length + 1) {
                if (GameConstants.items[tempItem.itemId].category == 3 || GameConstants.items[tempItem.itemId].category == 4) {
                    boolean is_equipped = false;
                    for (int i = 0; i < party.length; i++) {
                        if (tempItem.itemId == party[i].defaultArmorId) {
                            is_equipped = true;
                            break;
                        }
                    }
                    if (!is_equipped) {
                        filteredItems.addElement(tempItem);
                    }
                }
            }
        }
        tempItem = null;
    }

    /**
     * 列出适用于指定角色的防具类物品到 `filteredItems` 集合。
     */
    public static void listBodyItems(int userIndex) {
        // Same structure and modes as listWeaponItems, applied to helmetId, defaultHelmetId and
        // helmetSlot; the pooled list keeps inventory categories 5 and 6.
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        iterator = inventory.elements();
        if (userIndex < party.length) {
            if (party[userIndex].helmetId != party[userIndex].defaultHelmetId) {
                tempItem = new InventoryEntry();
                tempItem.itemId = party[userIndex].defaultHelmetId;
                tempItem.count = 1;
                filteredItems.addElement(tempItem);
            }
            tempItem = new InventoryEntry();
            tempItem.itemId = party[userIndex].helmetId;
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        } else if (userIndex == party.length) {
            for (int i = 0; i < partySize; i++) {
                if (party[i].helmetId != party[i].defaultHelmetId) {
                    tempItem = new InventoryEntry();
                    tempItem.itemId = party[i].helmetId;
                    tempItem.count = 1;
                    filteredItems.addElement(tempItem);
                }
            }
        }
        while (iterator.hasMoreElements()) {
            tempItem = (InventoryEntry) iterator.nextElement();
            if (userIndex < party.length) {
                if (GameConstants.items[tempItem.itemId].category == party[userIndex].helmetSlot) {
                    if (tempItem.itemId != party[userIndex].defaultHelmetId) {
                        filteredItems.addElement(tempItem);
                    }
                }
            } else if (userIndex <= party.length + 1) {
                if (GameConstants.items[tempItem.itemId].category == 5 || GameConstants.items[tempItem.itemId].category == 6) {
                    boolean is_equipped = false;
                    for (int i = 0; i < party.length; i++) {
                        if (tempItem.itemId == party[i].defaultHelmetId) {
                            is_equipped = true;
                            break;
                        }
                    }
                    if (!is_equipped) {
                        filteredItems.addElement(tempItem);
                    }
                }
            }
        }
        tempItem = null;
    }

    /**
     * 列出适用于指定角色的饰品类物品到 `filteredItems` 集合。
     */
    public static void listAccessoryItems(int userIndex) {
        // Same structure and modes as listWeaponItems, applied to accessoryId, defaultAccessoryId
        // and shieldSlot; the pooled list keeps inventory category 7.
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        iterator = inventory.elements();
        if (userIndex < party.length) {
            if (party[userIndex].accessoryId != party[userIndex].defaultAccessoryId) {
                tempItem = new InventoryEntry();
                tempItem.itemId = party[userIndex].defaultAccessoryId;
                tempItem.count = 1;
                filteredItems.addElement(tempItem);
            }
            tempItem = new InventoryEntry();
            tempItem.itemId = party[userIndex].accessoryId;
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        } else if (userIndex == party.length) {
            for (int i = 0; i < partySize; i++) {
                if (party[i].accessoryId != party[i].defaultAccessoryId) {
                    tempItem = new InventoryEntry();
                    tempItem.itemId = party[i].accessoryId;
                    tempItem.count = 1;
                    filteredItems.addElement(tempItem);
                }
            }
        }
        while (iterator.hasMoreElements()) {
            tempItem = (InventoryEntry) iterator.nextElement();
            if (userIndex < party.length) {
                if (GameConstants.items[tempItem.itemId].category == party[userIndex].shieldSlot) {
                    if (tempItem.itemId != party[userIndex].defaultAccessoryId) {
                        filteredItems.addElement(tempItem);
                    }
                }
            } else if (userIndex <= party.length + 1) {
                if (GameConstants.items[tempItem.itemId].category == 7) {
                    boolean is_equipped = false;
                    for (int i = 0; i < party.length; i++) {
                        if (tempItem.itemId == party[i].defaultAccessoryId) {
                            is_equipped = true;
                            break;
                        }
                    }
                    if (!is_equipped) {
                        filteredItems.addElement(tempItem);
                    }
                }
            }
        }
        tempItem = null;
    }

    /**
     * 列出所有进化素材类物品（类别 11）到 `filteredItems` 集合。
     */
    public static void listMaterialItems() {
        // Adds the inventory's own entries, so the counts that tryCraft checks and drawLevelWindow
        // shows are the live counts. tryCraft calls this again after using up materials, because
        // an entry removed from inventory would otherwise remain in this list.
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            tempItem = (InventoryEntry) inventory.elementAt(i);
            if (GameConstants.items[tempItem.itemId].category == 11) {
                filteredItems.addElement(tempItem);
            }
        }
        tempItem = null;
    }

    /**
     * 列出所有消耗品类物品（类别 8~10）到 `filteredItems` 集合。
     */
    public static void listConsumableItems() {
        // Shares entries with inventory in the same way as listMaterialItems; categories 8 to 10
        // are the ones addItemIfConsumableType also accepts.
        if (!filteredItems.isEmpty()) {
            filteredItems.removeAllElements();
        }
        for (int i = 0; i < inventory.size(); i++) {
            tempItem = (InventoryEntry) inventory.elementAt(i);
            switch (GameConstants.items[tempItem.itemId].category) {
                case 8:
                case 9:
                case 10:
                    filteredItems.addElement(tempItem);
                    break;
                default:
                    break;
            }
        }
        tempItem = null;
    }

    /**
     * 根据类别添加武器类物品到 `filteredItems`。
     */
    public static void addItemIfWeaponType(short[] itemEntry) {
        // itemEntry[0] is the item id and itemEntry[1] its category. The helpers in this group
        // never clear filteredItems, so a caller clears it and calls one helper per entry to build
        // a list. Each match becomes a fresh entry with count 1. Categories 0–2 are the ones
        // listWeaponItems pools.
        if (itemEntry[1] == 0 || itemEntry[1] == 1 || itemEntry[1] == 2) {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemEntry[0];
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 根据类别添加头盔类物品到 `filteredItems`。
     */
    public static void addItemIfHeadType(short[] itemEntry) {
        // Categories 3 and 4, the same set listHeadItems pools.
        if (itemEntry[1] == 3 || itemEntry[1] == 4) {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemEntry[0];
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 根据类别添加防具类物品到 `filteredItems`。
     */
    public static void addItemIfBodyType(short[] itemEntry) {
        // Categories 5 and 6, the same set listBodyItems pools.
        if (itemEntry[1] == 5 || itemEntry[1] == 6) {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemEntry[0];
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 根据类别添加饰品类物品到 `filteredItems`。
     */
    public static void addItemIfAccessoryType(short[] itemEntry) {
        // Category 7, the one listAccessoryItems pools.
        if (itemEntry[1] == 7) {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemEntry[0];
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 根据类别添加消耗品类物品到 `filteredItems`。
     */
    public static void addItemIfConsumableType(short[] itemEntry) {
        // Categories 8 to 10, matching listConsumableItems.
        if (itemEntry[1] == 8 || itemEntry[1] == 9 || itemEntry[1] == 10) {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemEntry[0];
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 根据类别添加进化素材物品到 `filteredItems`。
     */
    public static void addItemIfMaterialType(short[] itemEntry) {
        // Category 11, matching listMaterialItems.
        if (itemEntry[1] == 11) {
            tempItem = new InventoryEntry();
            tempItem.itemId = itemEntry[0];
            tempItem.count = 1;
            filteredItems.addElement(tempItem);
        }
        tempItem = null;
    }

    /**
     * 装备指定物品并更新当前角色属性：
     * - 根据部位替换已装备物品
     * - 旧装备会被归还到背包
     * - 新装备的属性将累加至角色状态中
     */
    public static void equipItem(short itemId) {
        // itemId_gear receives the id being replaced in the slot whose category matches. It stays
        // -1 when the category matches none of the four slots, which skips returning and
        // subtracting an old piece. The slot fields pair with the id fields as
        // weaponSlot–weaponId, armorSlot–armorId, helmetSlot–helmetId and shieldSlot–accessoryId.
        short itemId_gear = -1;
        if (GameConstants.items[itemId].category == GameState.activePlayer.weaponSlot) {
            itemId_gear = GameState.activePlayer.weaponId;
            GameState.activePlayer.weaponId = itemId;
        } else if (GameConstants.items[itemId].category == GameState.activePlayer.armorSlot) {
            itemId_gear = GameState.activePlayer.armorId;
            GameState.activePlayer.armorId = itemId;
        } else if (GameConstants.items[itemId].category == GameState.activePlayer.helmetSlot) {
            itemId_gear = GameState.activePlayer.helmetId;
            GameState.activePlayer.helmetId = itemId;
        } else if (GameConstants.items[itemId].category == GameState.activePlayer.shieldSlot) {
            itemId_gear = GameState.activePlayer.accessoryId;
            GameState.activePlayer.accessoryId = itemId;
        }

        // The old piece goes back into the inventory before the new one is taken out, so
        // re-equipping the piece already worn nets out and leaves the count unchanged. Each bonus
        // is subtracted from the same field it is added to below, and that pairing must stay
        // identical in both blocks.
        if (itemId_gear >= 0) {
            addItem(itemId_gear);
            GameState.activePlayer.maxHp -= GameConstants.items[itemId_gear].hpBonus;
            GameState.activePlayer.maxMp -= GameConstants.items[itemId_gear].mpBonus;
            GameState.activePlayer.attack -= GameConstants.items[itemId_gear].attackBonus;
            GameState.activePlayer.defense -= GameConstants.items[itemId_gear].defenseBonus;
            GameState.activePlayer.agility -= GameConstants.items[itemId_gear].speedBonus;
            GameState.activePlayer.strength -= GameConstants.items[itemId_gear].magicBonus;
            GameState.activePlayer.intellect -= GameConstants.items[itemId_gear].luckBonus;
            GameState.activePlayer.vitality -= GameConstants.items[itemId_gear].dodgeBonus;
            // Category 7 pieces set the element: removing one resets it to 0, and equipping one
            // copies the item's slot value into it.
            if (GameConstants.items[itemId_gear].category == 7) {
                GameState.activePlayer.element = 0;
            }
        }

        removeItem(itemId);
        GameState.activePlayer.maxHp += GameConstants.items[itemId].hpBonus;
        GameState.activePlayer.maxMp += GameConstants.items[itemId].mpBonus;
        GameState.activePlayer.attack += GameConstants.items[itemId].attackBonus;
        GameState.activePlayer.defense += GameConstants.items[itemId].defenseBonus;
        GameState.activePlayer.agility += GameConstants.items[itemId].speedBonus;
        GameState.activePlayer.strength += GameConstants.items[itemId].magicBonus;
        GameState.activePlayer.intellect += GameConstants.items[itemId].luckBonus;
        GameState.activePlayer.vitality += GameConstants.items[itemId].dodgeBonus;
        if (GameConstants.items[itemId].category == 7) {
            GameState.activePlayer.element = GameConstants.items[itemId].slot;
        }

        // Bounds are applied after all changes: clampStats first, then hp and mp are cut to the
        // new maxima. Example: maxHp 100 with a worn +10 helmet swapped for a +25 one gives maxHp
        // 115, and an hp of 100 stays 100. Swapping the other way gives maxHp 85, so hp is cut to
        // 85.
        GameState.activePlayer.clampStats();
        GameState.activePlayer.hp = Math.max(0, Math.min(GameState.activePlayer.hp, GameState.activePlayer.maxHp));
        GameState.activePlayer.mp = (short) Math.max(0, Math.min(GameState.activePlayer.mp, GameState.activePlayer.maxMp));
    }

    /**
     * 将指定物品的效果应用到一组角色：
     * - 类别 10 的物品设置 alive
     * - 类别 9 的物品提升各项属性
     * - 所有物品都恢复 HP/MP，然后从背包中移除一个
     */
    public static void applyItemBonus(Vector party_group, Item item) {
        // One item is used up per call, however many actors are in the group: every member gets
        // the full effect and removeItem runs once after the loop. Example: a category 8 item with
        // hpBonus 50 used on three members heals each by 50, capped at that member's maxHp, and
        // lowers the stock by one.
        for (int i = 0; i < party_group.size(); i++) {
            Actor user = (Actor) party_group.elementAt(i);
            // Category 10 sets alive before the heal below, so the same item also restores its
            // hpBonus to the revived actor.
            if (item.category == 10) {
                user.alive = true;
            }
            // Category 9 raises the stats permanently. clampStats applies only to actors with kind
            // 0, which are cast to PartyMember.
            if (item.category == 9) {
                if (item.hpBonus != 0) {
                    user.maxHp += item.hpBonus;
                }
                if (item.mpBonus != 0) {
                    user.maxMp += item.mpBonus;
                }
                if (item.attackBonus != 0) {
                    user.attack += item.attackBonus;
                }
                if (item.defenseBonus != 0) {
                    user.defense += item.defenseBonus;
                }
                if (item.speedBonus != 0) {
                    user.agility += item.speedBonus;
                }
                if (item.magicBonus != 0) {
                    user.strength += item.magicBonus;
                }
                if (item.luckBonus != 0) {
                    user.intellect += item.luckBonus;
                }
                if (item.dodgeBonus != 0) {
                    user.vitality += item.dodgeBonus;
                }
                if (user.kind == 0) {
                    ((PartyMember) user).clampStats();
                }
            }
            // hpBonus and mpBonus are added to the current values for every category. For category
            // 9 this also fills the newly raised maximum: +20 maxHp comes with +20 hp.
            user.hp += item.hpBonus;
            user.mp += item.mpBonus;
            user.hp = Math.max(0, Math.min(user.hp, user.maxHp));
            user.mp = (short) Math.max(0, Math.min(user.mp, user.maxMp));
        }
        removeItem(item.id);
    }

    /**
     * 施放技能：
     * - 技能种类为 1 时为目标恢复生命
     * - 扣除施法者的魔力
     */
    public void applyDamage(Actor caster, Actor target, int skill, int modifier) {
        // Only skills whose targetSide is 1 restore hp, by the amount from
        // BattleUtil.calcHealAmount; for other skills the target is left as it is and only the
        // cost is paid. The heal is capped at target.maxHp, and the caster's mp is floored at 0,
        // so a cost larger than the remaining mp still goes through with mp left at 0.
        int stat_hp = 0;
        if (GameConstants.skills[skill].targetSide == 1) {
            stat_hp += BattleUtil.calcHealAmount(caster, GameConstants.skills[skill], modifier);
        }
        target.hp = Math.min(target.maxHp, target.hp + stat_hp);
        caster.mp = (short) Math.max(0, caster.mp - GameConstants.skills[skill].mpCost);
    }

    /**
     * 尝试执行技能进化：
     * - 验证当前进化路线是否满足条件
     * - 检查背包中素材是否足够
     * - 扣除素材，更新进化阶段，设置下一进化目标
     */
    public void tryCraft() {
        // skillTable rows hold the skill id in column 0, its level in column 2 and the number of
        // materials needed in column 3. An id of 39 or more at level 10 ends with phase 14 / state
        // 34, and an empty material list ends with phase 15 / state 35. filteredItems must already
        // hold the materials, as listMaterialItems provides.
        if (party[GameState.actorIndex].skillTable[listIndex][0] >= 39 && party[GameState.actorIndex].skillTable[listIndex][2] >= 10) {
            phase = 14;
            changeState(this.screenId, (byte) 34);
            return;
        } else if (filteredItems.isEmpty()) {
            phase = 15;
            changeState(this.screenId, (byte) 35);
            return;
        }
        byte invalidCount = 0; // 不满足进化条件的素材数
        InventoryEntry entry;
        // Materials whose slot differs from the skill's element are skipped, and the attempt fails
        // only when every entry mismatches. The first matching entry decides the outcome, since
        // every branch that handles it returns.
        for (int dex = 0; dex < filteredItems.size(); dex++) { // 遍历素材
            entry = (InventoryEntry) filteredItems.elementAt(dex);
            if (GameConstants.items[entry.itemId].slot != GameConstants.skills[party[GameState.actorIndex].skillTable[listIndex][0]].element) {
                invalidCount++;
                if (invalidCount == filteredItems.size()) { // 如果库存中没有满足的素材，则无法进化
                    phase = 15;
                    changeState(this.screenId, (byte) 35);
                    return;
                }
                continue;
            } else if (entry.count < party[GameState.actorIndex].skillTable[listIndex][3]) { // 该素材所需的数量不足
                phase = 15;
                changeState(this.screenId, (byte) 35);
                return;
            } else if (party[GameState.actorIndex].skillTable[listIndex][2] == 10) { // 等级达到10
                for (int k = 0; k < party[GameState.actorIndex].skillTable[listIndex][3]; k++) {
                    removeItem(entry.itemId);
                }
                // removeItem may drop the entry from inventory, so the material list is rebuilt to
                // match.
                listMaterialItems();
                party[GameState.actorIndex].skillTable[listIndex][0] += 18;
                party[GameState.actorIndex].skillTable[listIndex][2] = 1;
                party[GameState.actorIndex].skillTable[listIndex][3] = (short) GameConstants.skills[party[GameState.actorIndex].skillTable[listIndex][0]].materialCount;
                phase = 16;
                changeState(this.screenId, (byte) 36);
                return;
            }
            // Below level 10 the skill gains a level, and the next level needs one more material.
            // Example: level 3 needing 4, with 6 matching materials, leaves 2 materials, level 4
            // and a need of 5, ending with phase 17 / state 37.
            for (int k = 0; k < party[GameState.actorIndex].skillTable[listIndex][3]; k++) { // 扣除所需数量的素材
                removeItem(entry.itemId);
            }
            listMaterialItems();
            party[GameState.actorIndex].skillTable[listIndex][2]++;
            party[GameState.actorIndex].skillTable[listIndex][3]++;
            phase = 17;
            changeState(this.screenId, (byte) 37);
            return;
        }
    }

    /**
     * 在指定区域内绘制图像中 (srcX, srcY) 起的部分
     */
    public static void drawImageClipped(Image img, int dest_x, int dest_y, int width, int height, int srcX, int srcY) {
        // The clip limits drawing to the destination rectangle, and the whole image is shifted so
        // that its point (srcX, srcY) lands on (dest_x, dest_y); anchor 0 is the top-left corner.
        // This cuts one frame out of a sprite sheet, for example 14-pixel skill icon 3 at srcX 42.
        // The clip is left in place for the next call.
        graphics.setClip(dest_x, dest_y, width, height);
        graphics.drawImage(img, dest_x - srcX, dest_y - srcY, 0);
    }

    /**
     * 绘制带轮廓样式的文本，根据锚点对齐，支持无轮廓、阴影或描边三种样式。
     */
    public static void drawOutlinedText(String text, int textColor, Font font, int x, int y, int anchor, int format, int outlineColor) {
        // The clip is reset to the full 240-pixel-wide screen because earlier image draws leave a
        // small clip behind. With anchor 0, x is the left edge; any other anchor centres the text
        // on x. Format 0 is plain, 1 adds one copy shifted up-left as a shadow, and 2 adds four
        // diagonal copies as an outline; any other format draws nothing. The copies come first so
        // the main text lies on top.
        graphics.setClip(0, 0, 240, GameConstants.screenHeight);
        graphics.setFont(font);
        if (anchor == 0) {
            switch (format) {
                case 0:
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, 0);
                    break;
                case 1:
                    graphics.setColor(outlineColor);
                    graphics.drawString(text, x - 1, y - 1, 0);
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, 0);
                    break;
                case 2:
                    graphics.setColor(outlineColor);
                    graphics.drawString(text, x - 1, y - 1, 0);
                    graphics.drawString(text, x + 1, y - 1, 0);
                    graphics.drawString(text, x - 1, y + 1, 0);
                    graphics.drawString(text, x + 1, y + 1, 0);
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, 0);
                    break;
                default:
                    break;
            }
        } else {
            switch (format) {
                case 0:
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 1:
                    graphics.setColor(outlineColor);
                    graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 2:
                    graphics.setColor(outlineColor);
                    graphics.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(textColor);
                    graphics.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 绘制已剪裁的文本，适用于指定的显示区域。
     */
    public static void drawClippedText(String text, int color, Font font, int x, int y, int clip_x, int clip_y, int clip_width, int clip_height) {
        // Text outside the rectangle is cut off, which the scrolling descriptions rely on while
        // their x position slides.
        graphics.setClip(clip_x, clip_y, clip_width, clip_height);
        graphics.setColor(color);
        graphics.setFont(font);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * 绘制一个矩形条，可以水平居中绘制或按左上角绘制。
     */
    public static void drawBar(int color, int x, int y, int width, int height, int param) {
        // param 0 treats x as the left edge; any other value centres the bar on x, so width 40 at
        // x 120 fills from 100 to 140.
        graphics.setClip(0, 0, 240, GameConstants.screenHeight);
        graphics.setColor(color);
        if (param == 0) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.fillRect(x - width / 2, y, width, height);
        }
    }

    /**
     * 绘制 HP / MP / EXP 属性条
     */
    public void drawStatBar(int x, int y, Actor actor, int col) {
        // The strip at srcY 9 is drawn at full width as the empty background. The 3-pixel row for
        // col (0 hp, 1 mp, 2 exp) is then drawn over it, with a width scaled to 58 pixels: hp 30
        // of 120 gives 58 * 30 / 120 = 14 pixels. Any other col draws only the background.
        drawImageClipped(iconImages[0], x, y, 58, 3, 0, 9);
        switch (col) {
            case 0:
                drawImageClipped(iconImages[0], x, y, 58 * actor.hp / actor.maxHp, 3, 0, 3 * col);
                break;
            case 1:
                drawImageClipped(iconImages[0], x, y, 58 * actor.mp / actor.maxMp, 3, 0, 3 * col);
                break;
            case 2:
                drawImageClipped(iconImages[0], x, y, 58 * actor.exp / actor.expNext, 3, 0, 3 * col);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制 当前值/最大值 形式的数字
     */
    public void drawStatValues(int x, int y, Actor actor, int col) {
        // The current value ends just left of x, since drawNumberLeft treats x as its right edge.
        // The maximum starts at x + 7, on the other side of the 7x7 separator icon.
        drawImageClipped(iconImages[5], x, y, 7, 7, 0, 0);
        switch (col) {
            case 0: // HP
                drawNumberLeft(actor.hp, x, y, 0, iconImages[19]);
                drawNumberCentered(actor.maxHp, x + 7, y, 0, iconImages[19]);
                break;
            case 1: // MP
                drawNumberLeft(actor.mp, x, y, 0, iconImages[19]);
                drawNumberCentered(actor.maxMp, x + 7, y, 0, iconImages[19]);
                break;
            case 2: // EXP
                drawNumberLeft(actor.exp, x, y, 0, iconImages[19]);
                drawNumberCentered(actor.expNext, x + 7, y, 0, iconImages[19]);
                break;
            default:
                break;
        }
    }

    /**
     * 绘制背景面板，多层渐变加四个圆角
     */
    public void drawPanel(int x, int y, int width, int height) {
        // The bars are stacked with growing insets: a black outline, a one-pixel border, then
        // bands whose top and bottom margins widen to 5 and 7 pixels to form vertical layers. The
        // corners come from the four 18x19 quadrants of iconImages[8], chosen by srcX 0 or 18 and
        // srcY 0 or 19.
        drawBar(0, x, y, width, height, 0);
        drawBar(10337022, x + 1, y + 1, width - 2, height - 2, 0);
        drawBar(6130908, x + 2, y + 2, width - 4, height - 4, 0);
        drawBar(4420266, x + 2, y + 5, width - 4, height - 10, 0);
        drawBar(77926, x + 2, y + 7, width - 4, height - 14, 0);

        // 绘制四个圆角
        drawImageClipped(iconImages[8], x, y, 18, 19, 0, 0);// 左上角
        drawImageClipped(iconImages[8], x + width - 18, y, 18, 19, 18, 0);// 右上角
        drawImageClipped(iconImages[8], x, y + height - 19, 18, 19, 0, 19);// 左下角
        drawImageClipped(iconImages[8], x + width - 18, y + height - 19, 18, 19, 18, 19);// 右下角
    }

    /**
     * 在屏幕中央绘制提示信息框
     */
    public void drawMessageBox(String ins) {
        // The box is rowHeight + 20 high and centred vertically on the screen.
        drawPanel(0, (GameConstants.screenHeight - GameConstants.rowHeight - 20) / 2, 240, GameConstants.rowHeight + 20);
        drawOutlinedText(ins, 16773376, GameConstants.font, 120, GameConstants.screenHeight / 2 - GameConstants.fontHeight / 2, 1, 0, 0);
        // States 21 and 22 put left and right arrows at the box edges. State 33 shows the material
        // icon for the selected skill's element and how many are needed, read from the same
        // skillTable row tryCraft uses.
        if (subMode == 0 && (screenId == 21 || screenId == 22)) {
            drawArrow(0, GameConstants.screenHeight / 2 - 6, (byte) 0);
            drawArrow(228, GameConstants.screenHeight / 2 - 6, (byte) 1);
        } else if (subMode == 0 && screenId == 33) {
            drawImageClipped(iconImages[6], 165, GameConstants.screenHeight / 2 - 8, 17, 16, 17, 0);
            // The material icon column is 10 + element, the same layout drawSkillList and
            // drawLevelWindow use: element 2 gives srcX (11 + 1) * 11 = 132.
            drawImageClipped(iconImages[9], 168, GameConstants.screenHeight / 2 - 5, 11, 10,
                    (11 + (GameConstants.skills[party[GameState.actorIndex].skillTable[listIndex][0]].element - 1)) * 11 * 1, 0);
            drawNumberLeft(party[GameState.actorIndex].skillTable[listIndex][3], 182, GameConstants.screenHeight / 2 - 8 + 9, 0, iconImages[19]);
        }
    }

    /**
     * 绘画金币图标+金币数量
     */
    public void drawGoldIcon(int x, int y) {
        drawImageClipped(iconImages[17], x, y, 12, 12, 0, 0);
        drawNumberCentered(PartyMember.gold, x + 15, y + 5, 0, iconImages[19]);
    }

    /**
     * 绘制人物的名字
     */
    public void drawClassName(int x, int y, Actor actor, int align) {
        // Party members (kind 0) take their name from stringTable[0] and every other actor kind
        // from stringTable[1], both indexed by actor.id and drawn with a black outline.
        if (actor.kind == 0) {
            drawOutlinedText(stringTable[0][actor.id], 16777215, GameConstants.font, x, y, align, 2, 0);
        } else {
            drawOutlinedText(stringTable[1][actor.id], 16777215, GameConstants.font, x, y, align, 2, 0);
        }
    }

    /**
     * 绘画角色头像（小头像或完整立绘）
     */
    public void drawPortrait(int x, int y, Actor actor, boolean fullImage) {
        // false draws the 65x25 strip for portraitIndex. true draws a full image: the PartyMember
        // portrait for kind 0, otherwise the shared Monster sheet.
        if (fullImage == false) {
            // The strip holds one 25-pixel-high row per id, so id 2 is read from srcY 50.
            drawImageClipped(iconImages[1], x, y, 65, 25, 0, 25 * actor.id);
        } else {
            if (actor.kind == 0) {
                drawImageClipped(((PartyMember) actor).portrait, x, y, ((PartyMember) actor).portrait.getWidth(), ((PartyMember) actor).portrait.getHeight(), 0, 0);
            } else {
                drawImageClipped(Monster.headImage, x, y, Monster.headImage.getWidth(), Monster.headImage.getHeight(), 0, 0);
            }
        }
    }

    /**
     * 绘制一张背景图标，并在其上居中绘制另一个图标，同时在旁边绘制文字。
     */
    public void drawCardWithIcon(int x, int y, Image cardImage, int cardWidth, int cardHeight, int cardSrcX, int cardSrcY, Image icon, int iconWidth, int iconHeight,
            int iconSrcX, int iconSrcY, String text, byte textHeight, int textOffsetX, int textColor) {
        // The optional icon is centred inside the card. The text starts textOffsetX pixels right
        // of the card and is moved up by half the difference between text and card height, so with
        // a 14-pixel card and 16-pixel text it sits 1 pixel higher.
        drawImageClipped(cardImage, x, y, cardWidth, cardHeight, cardSrcX, cardSrcY);
        if (icon != null) {
            drawImageClipped(icon, x + (cardWidth - iconWidth) / 2, y + (cardHeight - iconHeight) / 2, iconWidth, iconHeight, iconSrcX, iconSrcY);
        }
        drawOutlinedText(text, textColor, GameConstants.font, x + cardWidth + textOffsetX, y - (textHeight - cardHeight) / 2, 0, 0, 0);
    }

    /**
     * 根据区域大小计算列表的可见行数与居中偏移
     */
    public void layoutList(int areaWidth, int areaHeight, int rowWidth, int rowHeight) {
        // Only whole rows count: a 112-pixel area with 18-pixel rows gives 6 rows, and the 4 spare
        // pixels become a listOffsetY of 2. A row wider than the area gets listOffsetX 0 rather
        // than a negative offset. The list draw methods need this to have run first.
        visibleRows = areaHeight / rowHeight;
        listOffsetX = (areaWidth - rowWidth) / 2 < 0 ? 0 : (areaWidth - rowWidth) / 2;
        listOffsetY = areaHeight % rowHeight / 2;
    }

    /**
     * 绘画物品名称及数值列表
     */
    public void drawStatGrid(int x, int y, int page_size, int selectedIndex, int scrollOffset, Item[] array) {
        // Entry i + scrollOffset is drawn on screen row i, and the loop stops after visibleRows
        // rows even when page_size is larger. The selected row gets a highlight bar and white
        // text; the other rows use black text.
        for (int i = 0; i < page_size; i++) {
            if (i == selectedIndex - scrollOffset) {
                drawBar(3366528, x + listOffsetX, y + listOffsetY + i * GameConstants.rowHeight, 156, GameConstants.rowHeight, 0);
            }
            drawOutlinedText(stringTable[4][array[i + scrollOffset].id], i == selectedIndex - scrollOffset ? 16777215 : 0, GameConstants.font,
                    x + listOffsetX + 10, y + listOffsetY + i * GameConstants.rowHeight + GameConstants.rowPadding, 0, 0, 0);
            drawImageClipped(iconImages[5], x + listOffsetX + 176 - 20 - 30, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 7) / 2, 7, 7, 7, 0);
            drawNumberCentered(array[i + scrollOffset].quantity, x + listOffsetX + 176 - 20 - 22,
                    y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 7) / 2, 0, iconImages[19]);
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * 绘画技能表
     */
    public void drawSkillList(int x, int y, int page_size, int selectedIndex, int scrollOffset, short[][] array) {
        // Same row layout as drawStatGrid. The selected row also gets a cursor arrow that moves
        // one pixel left on alternate 3-frame steps (frameCounter / 3 % 2). States 32 to 37 show
        // each skill's material icon and its needed count from column 3; all other states show the
        // skill's mp cost.
        for (int i = 0; i < page_size; i++) {
            if (i == selectedIndex - scrollOffset) {
                drawBar(3366528, x + listOffsetX, y + listOffsetY + i * GameConstants.rowHeight, 156, GameConstants.rowHeight, 0);
                drawCardWithIcon(x + listOffsetX + 10, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 14) / 2, iconImages[2], 14, 14,
                        GameConstants.skills[array[i + scrollOffset][0]].iconIndex * 14 * 1, 0, null, 0, 0, 0, 0, stringTable[2][array[i + scrollOffset][0]],
                        GameConstants.fontHeight, 4, 16777215);
                drawImageClipped(iconImages[11], x - 7 - gameData.frameCounter / 3 % 2, y + listOffsetY + i * GameConstants.rowHeight, 16, 12, 0, 0);
            } else {
                drawCardWithIcon(x + listOffsetX + 10, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 14) / 2, iconImages[2], 14, 14,
                        GameConstants.skills[array[i + scrollOffset][0]].iconIndex * 14 * 1, 0, null, 0, 0, 0, 0, stringTable[2][array[i + scrollOffset][0]],
                        GameConstants.fontHeight, 4, 0);
            }
            if (subMode == 0 && (screenId == 32 || screenId == 33 || screenId == 34 || screenId == 35 || screenId == 36 || screenId == 37)) {
                drawImageClipped(iconImages[6], x + listOffsetX + 176 - 20 - 20, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 16) / 2,
                        17, 16, 17, 0);// 材料图标
                drawImageClipped(iconImages[9], x + listOffsetX + 176 - 20 - 17, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 10) / 2,
                        11, 10, (11 + (GameConstants.skills[array[i + scrollOffset][0]].element - 1)) * 11 * 1, 0);
                drawNumberLeft(array[i + scrollOffset][3], x + listOffsetX + 176 - 20 - 3,
                        y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 16) / 2 + 9, 0, iconImages[19]);// 所需材料数量
            } else {
                // 技能消耗魔力
                drawNumberLeft(GameConstants.skills[array[i + scrollOffset][0]].mpCost, x + listOffsetX + 176 - 20 - 5,
                        y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 8) / 2, 0, iconImages[16]);
            }
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * 绘画物品表
     */
    public void drawTargetList(int x, int y, int page_size, int selectedIndex, int scrollOffset, Vector array) {
        // Reads InventoryEntry objects from array, starting at scrollOffset. The card frame at
        // srcX 17 marks the selected row and srcX 0 the others, while rarity picks the 11-pixel
        // icon drawn inside the card.
        for (int i = 0; i < page_size; i++) {
            InventoryEntry entry = (InventoryEntry) array.elementAt(scrollOffset + i);
            Item item = GameConstants.items[entry.itemId];
            if (i == selectedIndex - scrollOffset) {
                drawBar(3366528, x + listOffsetX, y + listOffsetY + i * GameConstants.rowHeight, 156, GameConstants.rowHeight, 0);

                drawCardWithIcon(x + listOffsetX + 10, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 16) / 2,
                        iconImages[6], 17, 16, 17, 0, iconImages[9], 11, 10, item.rarity * 11 * 1, 0, stringTable[4][item.id], GameConstants.fontHeight, 2, 16777215);

                drawImageClipped(iconImages[11], x - 7 - gameData.frameCounter / 3 % 2, y + listOffsetY + i * GameConstants.rowHeight, 16, 12, 0, 0);
            } else {
                drawCardWithIcon(x + listOffsetX + 10, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 16) / 2,
                        iconImages[6], 17, 16, 0, 0, iconImages[9], 11, 10, item.rarity * 11 * 1, 0, stringTable[4][item.id], GameConstants.fontHeight, 2, 0);
            }
            // In states 11 and 46 the equipped rows get a marker, with the row chosen by
            // GameState.equipSlot (0 weapon, 1 armor, 2 helmet, 3 accessory).
            if (subMode == 0 && (screenId == 11 || screenId == 46)) {
                // 如果是已装备的
                switch (GameState.equipSlot) {
                    case 0:
                        // The marker goes on row 0 when the member wears the default, since the
                        // list then starts with the equipped piece; otherwise it goes on row 1,
                        // because the list helpers put the default piece first.
                        if (GameState.activePlayer.weaponId == GameState.activePlayer.defaultWeaponId) {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 0);
                        } else {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 1);
                        }
                        break;
                    case 1:
                        if (GameState.activePlayer.armorId == GameState.activePlayer.defaultArmorId) {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 0);
                        } else {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 1);
                        }
                        break;
                    case 2:
                        if (GameState.activePlayer.helmetId == GameState.activePlayer.defaultHelmetId) {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 0);
                        } else {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 1);
                        }
                        break;
                    case 3:
                        if (GameState.activePlayer.accessoryId == GameState.activePlayer.defaultAccessoryId) {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 0);
                        } else {
                            drawSlotMarker(i, scrollOffset, x, y, entry.count, 1);
                        }
                        break;
                    default:
                        break;
                }
            } else if (subMode == 0
                    && (screenId == 12 || screenId == 13 || screenId == 14 || screenId == 15 || screenId == 16 || screenId == 17
                            || screenId == 20 || screenId == 22 || screenId == 19 || screenId == 23 || screenId == 21 || screenId == 44
                            || screenId == 47 || screenId == 48)) {
                // For the shared lists in states 12–17 and 44, left_sum counts the active members
                // whose piece in the focused kind is not the default. That equals the number of
                // equipped rows the party-wide list helpers put first. States 20, 22 and 48 show
                // plain counts, and states 19, 21, 23 and 47 show no number on these tabs.
                int left_sum = 0;
                switch (focusIndex) {
                    case 0:
                        if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
                            for (int j = 0; j < partySize; j++) {
                                if (party[j].weaponId != party[j].defaultWeaponId) {
                                    left_sum++;
                                }
                            }
                            drawSlotLimit(i, scrollOffset, x, y, entry.count, left_sum);
                        } else if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
                            drawNumberLeft(entry.count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight
                                    + (GameConstants.rowHeight - 8) / 2, 0, iconImages[16]);// 道具数量
                        }
                        break;
                    case 1:
                        if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
                            for (int j = 0; j < partySize; j++) {
                                if (party[j].armorId != party[j].defaultArmorId) {
                                    left_sum++;
                                }
                            }
                            drawSlotLimit(i, scrollOffset, x, y, entry.count, left_sum);
                        } else if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
                            drawNumberLeft(entry.count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight
                                    + (GameConstants.rowHeight - 8) / 2, 0, iconImages[16]);// 道具数量
                        }
                        break;
                    case 2:
                        if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
                            for (int j = 0; j < partySize; j++) {
                                if (party[j].helmetId != party[j].defaultHelmetId) {
                                    left_sum++;
                                }
                            }
                            drawSlotLimit(i, scrollOffset, x, y, entry.count, left_sum);
                        } else if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
                            drawNumberLeft(entry.count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight
                                    + (GameConstants.rowHeight - 8) / 2, 0, iconImages[16]);// 道具数量
                        }
                        break;
                    case 3:
                        if (screenId != 20 && screenId != 19 && screenId != 23 && screenId != 21 && screenId != 22 && screenId != 48 && screenId != 47) {
                            for (int j = 0; j < partySize; j++) {
                                if (party[j].accessoryId != party[j].defaultAccessoryId) {
                                    left_sum++;
                                }
                            }
                            drawSlotLimit(i, scrollOffset, x, y, entry.count, left_sum);
                        } else if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
                            drawNumberLeft(entry.count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight
                                    + (GameConstants.rowHeight - 8) / 2, 0, iconImages[16]);// 道具数量
                        }
                        break;
                    case 4:
                    case 5:
                        if (screenId != 19 && screenId != 23 && screenId != 21 && screenId != 47) {
                            drawNumberLeft(entry.count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight
                                    + (GameConstants.rowHeight - 8) / 2, 0, iconImages[16]);// 道具数量
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Every other state and sub-mode shows the stack count right-aligned near the
                // row's right edge.
                drawNumberLeft(entry.count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 8) / 2, 0,
                        iconImages[16]);// 道具数量
            }
            if (i == visibleRows - 1) {
                break;
            }
        }
    }

    /**
     * 在第 slotIndex 行绘制装备标识，之后的行绘制数量
     */
    private void drawSlotMarker(int i, int scrollOffset, int x, int y, byte count, int slotIndex) {
        // Rows before slotIndex draw nothing, which leaves the leading default-piece row of a
        // single-member list unmarked. The row at slotIndex gets the equipped badge, and later
        // rows show counts. The test uses the absolute row i + scrollOffset, so the badge stays on
        // its entry while scrolling.
        if (i + scrollOffset == slotIndex) {
            drawImageClipped(iconImages[15], x + listOffsetX + 176 - 20 - 14, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 9) / 2, 9,
                    9, 0, 0);// 装备标识
        } else if (i + scrollOffset > slotIndex) {
            drawNumberLeft(count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 8) / 2, 0,
                    iconImages[16]);// 道具数量
        }
    }

    /**
     * 前 slotIndex 行绘制装备标识，其余行绘制数量
     */
    private void drawSlotLimit(int i, int scrollOffset, int x, int y, byte count, int slotIndex) {
        // The first slotIndex absolute rows are the equipped pieces the party-wide list helpers
        // put first. With two members wearing non-default weapons, rows 0 and 1 get badges and
        // rows from 2 onward show counts.
        if (i + scrollOffset < slotIndex) {
            drawImageClipped(iconImages[15], x + listOffsetX + 176 - 20 - 14, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 9) / 2, 9,
                    9, 0, 0);// 装备标识
        } else {
            drawNumberLeft(count, x + listOffsetX + 176 - 20 - 5, y + listOffsetY + i * GameConstants.rowHeight + (GameConstants.rowHeight - 8) / 2, 0,
                    iconImages[16]);// 道具数量
        }
    }

    /**
     * 绘画物品说明：滚动的文本或属性加成
     */
    public void drawItemEntry(int x, int y, int width, int height, Item item) {
        // In subMode 2 of state 17 and in states 44 to 48, the item's description slides right to
        // left. x starts at the right edge and, as animTick % 101 goes from 0 to 100, moves by the
        // box width plus the text width plus 10. For width 156 and 20 characters of 12 pixels that
        // is 406 pixels, so at tick 50 the text starts 47 pixels left of x. Other states show the
        // stat bonuses instead.
        if (subMode == 2 && screenId == 17
                || subMode == 0 && (screenId == 44 || screenId == 45 || screenId == 46 || screenId == 47 || screenId == 48)) {
            drawClippedText(stringTable[5][item.id], 0, GameConstants.font,
                    x + width - (width + stringTable[5][item.id].length() * GameConstants.charWidth + 10) * (animTick % 101) / 100,
                    y + (height - GameConstants.fontHeight) / 2, x, y, width, height);
        } else {
            drawItemStats(item, x + 14, y + 4);
        }
    }

    /**
     * 绘画道具的属性加成，两列排列
     */
    public void drawItemStats(Item item, int x, int y) {
        // Only positive bonuses are shown, filling a two-column grid in a fixed order: col % 2
        // picks the column, 70 pixels apart, and col / 2 the 15-pixel row. An item with only
        // attack and speed bonuses shows attack at (x, y) and speed at (x + 70, y). Each label is
        // a 13-pixel row of iconImages[4], with srcY stepping from 0 to 91 in the same order.
        if (item != null) {
            int col = 0;
            if (item.hpBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 0);
                drawNumberCentered(item.hpBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.mpBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 13);
                drawNumberCentered(item.mpBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.attackBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 26);
                drawNumberCentered(item.attackBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.defenseBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 39);
                drawNumberCentered(item.defenseBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.speedBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 52);
                drawNumberCentered(item.speedBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.magicBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 65);
                drawNumberCentered(item.magicBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.luckBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 78);
                drawNumberCentered(item.luckBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
            if (item.dodgeBonus > 0) {
                drawImageClipped(iconImages[4], x + 70 * (col % 2), y + 15 * (col / 2), 26, 13, 0, 91);
                drawNumberCentered(item.dodgeBonus, x + 30 + 70 * (col % 2), y + 5 + 15 * (col / 2), 0, iconImages[19]);
                col++;
            }
        }
    }

    public void drawPartyStatus(int x, int y) {
        drawImageClipped(iconImages[14], x, y, 71, 13, 0, 0);
    }

    /**
     * 绘制左/右方向的箭头图标
     */
    public void drawArrow(int x, int y, byte offset) {
        // offset 0 takes the first 12-pixel frame and 1 the second; callers use 0 at left edges
        // and 1 at right edges.
        drawImageClipped(iconImages[3], x, y, 12, 12, offset * 12 * 1, 0);
    }

    /**
     * 绘制头像旁的左/右小箭头
     */
    public void drawToggleIcon(int x, int y, int offset) {
        // offset 0 takes the right half (srcX 5) of iconImages[12] and any other value the left
        // half; callers pass 0 for the left arrow and 1 for the right one.
        if (offset == 0) {
            drawImageClipped(iconImages[12], x, y, 5, 7, 5, 0);
        } else {
            drawImageClipped(iconImages[12], x, y, 5, 7, 0, 0);
        }
    }

    public void drawHint() {
        // Draws button frame 6 (srcX 6 * 25) in the seventh tab position, x = 8 + 6 * 33 = 206, 36
        // pixels above the screen bottom.
        int offset_x = 8;
        drawImageClipped(buttonImages[0], offset_x + 6 * (offset_x + 25 /* icon width*/), GameConstants.screenHeight - 36, 25, 26, 150, 0);
    }

    /**
     * 绘制主页面上方的七个标签按钮栏，并高亮当前选中项
     */
    public void drawTabBar(int offset_y, int dst_y) {
        // Two panels are drawn first so that the buttons sit on top of them. Buttons are 25 pixels
        // wide on a 33-pixel pitch. The selected button is drawn 9 pixels higher than the rest
        // (dst_y + 5 instead of dst_y - 4), and its title from helpTopics is centred at x 120. The
        // bobbing cursor follows GameState.menuIndex.
        drawPanel(0, offset_y - dst_y, 240, 40);
        drawPanel(0, 0, 240, 40);
        int offset_x = 8;
        for (int i = 0; i < 7; i++) { // 绘制按钮
            if (i == GameState.menuIndex) {
                drawImageClipped(buttonImages[0], offset_x + i * (offset_x + 25 /* icon width*/), offset_y - (dst_y + 5), 25, 26, i * 25 * 1, 0);
                drawOutlinedText(GameConstants.helpTopics[i], 16777215, GameConstants.font, 120, 7 + (26 - GameConstants.fontHeight) / 2, 1, 0, 0);
            } else {
                drawImageClipped(buttonImages[0], offset_x + i * (offset_x + 25/* icon width*/), offset_y - (dst_y - 4), 25, 26, i * 25 * 1, 0);
            }
        }

        drawImageClipped(iconImages[11], offset_x - 8 + GameState.menuIndex * (offset_x + 25 /* icon width*/) + arrowOffsets[gameData.frameCounter / 4 % 4],
                offset_y - dst_y, 16, 12, 0, 0);
    }

    /**
     * 绘制一个带三个内框的窗口
     */
    public void drawWindowFrame(int x, int y) {
        // The 176x204 window has three inner areas that the window methods fill: a 27-pixel header
        // at y + 12, a 112-pixel list at y + 43 and a 37-pixel footer at y + 159. Page arrows sit
        // in the bottom corners.
        drawPanel(x, y, 176, 204);
        drawBar(6787766, x + 10, y + 12, 156, 27, 0);// 第一个矩形框
        drawBar(6787766, x + 10, y + 43, 156, 112, 0);// 第二个矩形框
        drawBar(6787766, x + 10, y + 159, 156, 37, 0);// 第三个矩形框
        drawArrow(x, y + 204 - 12, (byte) 0);
        drawArrow(x + 176 - 12, y + 204 - 12, (byte) 1);
    }

    /**
     * 绘制角色技能窗口，包括头像、HP/MP 条、名字、技能列表等
     */
    public void drawCharacterWindow(Actor actor, int x, int y) {
        drawWindowFrame(x, y);
        // States 25, 26, 27 and 29 show the member chosen by GameState.targetIndex, with hp and mp
        // values and bars, name and level. Other states show the passed actor's portrait and
        // scroll the selected skill's description, plus the appended level text, through the
        // footer; the +4 characters in the width allow for that appended text.
        if (subMode == 0 && (screenId == 26 || screenId == 29 || screenId == 27 || screenId == 25)) {
            drawPortrait(x + 25, y + 13, party[GameState.targetIndex], false);
            drawStatValues(x + 88 + 42, y + 15, party[GameState.targetIndex], 0);
            drawStatBar(x + 88 + 17, y + 22, party[GameState.targetIndex], 0);
            drawStatValues(x + 88 + 42, y + 25, party[GameState.targetIndex], 1);
            drawStatBar(x + 88 + 17, y + 32, party[GameState.targetIndex], 1);
            drawClassName(x + 40, y + 204 - 44 + (37 - GameConstants.fontHeight) / 2, party[GameState.targetIndex], 0);
            drawLabel(party[GameState.targetIndex].level, x + 88 + 10, y + 204 - 28);
        } else {
            drawImageClipped(iconImages[10], x + 176 - 60, y + 19, 48, 13, 0, 13);

            drawPortrait(x + 25, y + 13, actor, false);
            drawClippedText(stringTable[3][actor.skillTable[listIndex][0]] + " 等級" + actor.skillTable[listIndex][2], 0, GameConstants.font,
                    x + 10 + 156 - (156 + (stringTable[3][actor.skillTable[listIndex][0]].length() + 4) * GameConstants.charWidth + 10) * (animTick % 101) / 100,
                    y + 204 - 44 + (37 - GameConstants.fontHeight) / 2, x + 10, y + 204 - 44, 156, 37);
        }
        // The switch arrows beside the portrait are hidden in subMode 2.
        if (subMode != 2) {
            drawToggleIcon(x + 15 + arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 0);// 箭头
            drawToggleIcon(x + 95 - arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 1);// 箭头
        }
        drawSkillList(x + 10, y + 43, actor.skillCount, listIndex, listScroll, actor.skillTable);
    }

    /**
     * 绘制技能进化窗口：各类素材数量、技能列表与技能等级
     */
    public void drawLevelWindow(Actor actor, int x, int y) {
        drawWindowFrame(x, y);
        // There are five material columns. Column i shows the count of the first filteredItems
        // entry whose item slot is i + 1, and uses icon frame 11 + i, which matches the
        // element-based frame in drawSkillList. filteredItems must hold the materials, as
        // listMaterialItems provides; a missing material shows 0.
        for (int i = 0; i < 5; i++) {// 绘制素材图标
            drawImageClipped(iconImages[6], x + 41 + 20 * i, y + 18, 17, 16, 17, 0);// 材料图标
            drawImageClipped(iconImages[9], x + 44 + 20 * i, y + 21, 11, 10, (11 + i) * 11 * 1, 0);
            int cmp = 0;
            InventoryEntry entry = null;
            for (int j = 0; j < filteredItems.size(); j++) {
                entry = (InventoryEntry) filteredItems.elementAt(j);
                if (GameConstants.items[entry.itemId].slot == i + 1) {
                    cmp = 1;// 表示有该素材
                    break;
                }
            }
            if (cmp == 0) {
                drawNumberLeft(0, x + 41 + 20 * i + 17, y + 18 + 9, 0, iconImages[19]);// 素材数量
            } else {
                drawNumberLeft(entry.count, x + 41 + 20 * i + 17, y + 18 + 9, 0, iconImages[19]);// 素材数量
            }
        }
        drawSkillList(x + 10, y + 43, actor.skillCount, listIndex, listScroll, actor.skillTable);
        drawClippedText(stringTable[3][actor.skillTable[listIndex][0]] + " 等級" + actor.skillTable[listIndex][2], 0, GameConstants.font,
                x + 10 + 156 - (156 + (stringTable[3][actor.skillTable[listIndex][0]].length() + 4) * GameConstants.charWidth + 10) * (animTick % 101) / 100,
                y + 204 - 44 + (37 - GameConstants.fontHeight) / 2, x + 10, y + 204 - 44, 156, 37);
    }

    /**
     * 绘制装备窗口
     */
    public void drawEquipWindow(int x, int y) {
        drawWindowFrame(x, y);
        drawPartyStatus(x + 88 - 36, y + 204 - 54);
        drawPortrait(x + 25, y + 13, GameState.activePlayer, false);// 绘制头像
        drawToggleIcon(x + 15 + arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 0);// 箭头
        drawToggleIcon(x + 95 - arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 1);// 箭头

        drawImageClipped(iconImages[10], x + 176 - 60, y + 19, 48, 13, 0, 0);
        // The order weapon, armor, helmet, accessory matches GameState.equipSlot 0–3 and the
        // frames of iconImages[18]. At most four rows fit, fewer when 112 / rowHeight is smaller
        // (rowHeight 30 gives 3), and listScroll + i must stay below 4 to index this array.
        short[] slot_idx = { GameState.activePlayer.weaponId, GameState.activePlayer.armorId, GameState.activePlayer.helmetId, GameState.activePlayer.accessoryId };
        int item_count = Math.min(112 / GameConstants.rowHeight, 4);// 要显示的装备数量
        for (int i = 0; i < item_count; i++) {
            drawEquipRow(x, y, i, GameConstants.items[slot_idx[listScroll + i]]);
        }
    }

    /**
     * 绘制单行装备信息（部位图标、名称、装备标识），选中行额外绘制说明
     */
    private void drawEquipRow(int x, int y, int i, Item item) {
        // Only the row matching GameState.equipSlot is highlighted and shows its item's
        // description or bonuses in the footer. Every row carries the equipped badge, since all
        // four are worn pieces.
        if (listScroll + i == GameState.equipSlot) {
            drawBar(3366528, x + 10, y + 45 + i * GameConstants.rowHeight, 156, GameConstants.rowHeight, 0);// 高亮矩形框
            drawImageClipped(iconImages[11], x + 3 - gameData.frameCounter / 3 % 2, y + 45 + i * GameConstants.rowHeight, 16, 12, 0, 0);// 箭头
            drawItemEntry(x + 10, y + 204 - 44, 156, 37, item);// 属性说明
        }
        drawImageClipped(iconImages[18], x + 20, y + 45 + (GameConstants.rowHeight - 13) / 2 + i * GameConstants.rowHeight, 13, 13, (listScroll + i) * 13 * 1, 0);

        drawOutlinedText(stringTable[4][item.id], listScroll + i == GameState.equipSlot ? 16777215 : 0, GameConstants.font, x + 43,
                y + 45 + i * GameConstants.rowHeight + GameConstants.rowPadding, 0, 0, 0);// 装备的名字

        drawImageClipped(iconImages[15], x + 176 - 33, y + 45 + (GameConstants.rowHeight - 9) / 2 + i * GameConstants.rowHeight, 9, 9, 0, 0);// 装备标识
    }

    /**
     * 绘制物品菜单，包括背景框、角色头像、状态值、道具列表等
     */
    public void drawItemWindow(int x, int y) {
        drawWindowFrame(x, y);
        // States 13 to 17 show the member chosen by GameState.actorIndex, with stats, category
        // tabs and that member's list. Other states show the gold total and, for the selected
        // item, its price or description. The focused tab uses frame i + 6, the highlighted copy
        // of the six category icons.
        if (subMode == 0 && (screenId == 13 || screenId == 14 || screenId == 17 || screenId == 15 || screenId == 16)) {
            drawPortrait(x + 25, y + 13, party[GameState.actorIndex], false);
            drawToggleIcon(x + 15 + arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 0);// 绘制左箭头
            drawToggleIcon(x + 95 - arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 1);// 绘制右箭头
            drawStatValues(x + 88 + 42, y + 15, party[GameState.actorIndex], 0);
            drawStatBar(x + 88 + 17, y + 22, party[GameState.actorIndex], 0);
            drawStatValues(x + 88 + 42, y + 25, party[GameState.actorIndex], 1);
            drawStatBar(x + 88 + 17, y + 32, party[GameState.actorIndex], 1);
            drawBar(1650176, x + 10, y + 44, 156, 17, 0);
            for (int i = 0; i < 6; i++) {// 绘制各分类图标
                drawImageClipped(iconImages[18], x + 17 + i * 26 * 1, y + 46, 13, 13, (i + (i == focusIndex ? 6 : 0)) * 13 * 1, 0);
            }
            drawTargetList(x + 10, y + 62, filteredItems.size(), listIndex, listScroll, filteredItems);
            drawClassName(x + 40, y + 204 - 44 + (37 - GameConstants.fontHeight) / 2, party[GameState.actorIndex], 0);
            drawLabel(party[GameState.actorIndex].level, x + 88 + 10, y + 204 - 28);
        } else {
            drawPartyStatus(x + 88 - 36, y + 204 - 54);
            if (subMode == 0 && (screenId == 20 || screenId == 22 || screenId == 48 || screenId == 19 || screenId == 47 || screenId == 23 || screenId == 21)) {
                drawImageClipped(iconImages[13], x + 20, y + 20, 30, 13, 0, 0);
                if (selectedItem != null) {
                    // States 19, 21, 23 and 47 show selectedItem's full price; states 20, 22 and
                    // 48 show a quarter of it, so a price of 200 shows 50.
                    if (screenId != 20 && screenId != 22 && screenId != 48) {
                        if (screenId == 19 || screenId == 47 || screenId == 23 || screenId == 21) {
                            drawNumberCentered(selectedItem.price, x + 51, y + 25, 0, iconImages[19]);
                        }
                    } else {
                        drawNumberCentered(selectedItem.price / 4, x + 51, y + 25, 0, iconImages[19]);
                    }
                }
            }
            drawGoldIcon(x + 176 - 73, y + 20);
            drawBar(3366528, x + 10, y + 44, 156, 17, 0);
            for (int i = 0; i < 6; i++) {
                drawImageClipped(iconImages[18], x + 17 + i * 26 * 1, y + 46, 13, 13, (i + (i == focusIndex ? 6 : 0)) * 13 * 1, 0);
            }
            drawTargetList(x + 10, y + 62, filteredItems.size(), listIndex, listScroll, filteredItems);
            if (selectedItem != null) {
                drawItemEntry(x + 10, y + 204 - 44, 156, 37, selectedItem);
            }
        }
    }

    /**
     * 绘制战斗结算画面
     */
    public void drawPartyScreen() {
        // Battle results: one portrait per battle unit on a 46-pixel pitch, then the gold won, the
        // reward items and the experience gained. The reward items go through drawStatGrid, which
        // needs layoutList to have run. The labels are 13-pixel rows of menuImages[0].
        drawWindowFrame(32, GameConstants.panelY);
        for (int i = 0; i < gameData.battleScreen.units.length; i++) {
            drawPortrait(42 + 46 * i, GameConstants.panelY + 13, gameData.battleScreen.units[i], false);
        }
        drawImageClipped(menuImages[0], 48, GameConstants.panelY + 44, 55, 13, 0, 0);
        drawNumberCentered(Monster.battleGold, 107, GameConstants.panelY + 47, 0, iconImages[16]);
        drawImageClipped(menuImages[0], 48, GameConstants.panelY + 59, 55, 13, 0, 13);
        if (BattleScreen.rewardItems != null) { // 物品表
            drawStatGrid(42, GameConstants.panelY + 74, BattleScreen.rewardItems.length, listIndex, listScroll, BattleScreen.rewardItems);
        }
        drawImageClipped(menuImages[0], 48, GameConstants.panelY + 204 - 32, 55, 13, 0, 26);
        drawNumberLeft(Monster.battleExp, 145, GameConstants.panelY + 204 - 29, 0, iconImages[16]);
        drawImageClipped(menuImages[0], 148, GameConstants.panelY + 204 - 32, 54, 13, 0, 39);
    }

    /**
     * 绘制角色升级面板：等级变化、各属性的增长值与新值
     */
    public void drawCharacterDetail(PartyMember character) {
        // Shows level - 1, an arrow and the new level, then eight stat rows labelled from the
        // 104-pixel strip of iconImages[4] (8 rows of 13). A skill is drawn for each skillTable
        // row whose column 1 equals the new level, and it is always the most recently learned one.
        drawWindowFrame(32, GameConstants.panelY);
        drawPortrait(57, GameConstants.panelY + 13, character, false);
        drawLabel(character.level - 1, 127, GameConstants.panelY + 25);
        drawToggleIcon(158 + arrowOffsets[gameData.frameCounter / 4 % 4], GameConstants.panelY + 24, 1);
        drawNumberCentered(character.level, 167, GameConstants.panelY + 24, 0, iconImages[19]);

        drawImageClipped(iconImages[4], 48, GameConstants.panelY + 46, 26, 104, 0, 0);
        for (int k = 0; k < 8; k++) {
            drawToggleIcon(125 + arrowOffsets[gameData.frameCounter / 4 % 4], GameConstants.panelY + 50 + k * 13 * 1, 1);
        }
        drawStatGridRows(character, 118, GameConstants.panelY + 49);
        for (int i = 0; i < character.skillTable.length; i++) {// 显示新学会的技能
            if (character.level == character.skillTable[i][1]) {
                drawSkillIcon(character, 82, GameConstants.panelY + 204 - 34);
            }
        }
    }

    /**
     * 逐行绘制角色属性的增长值与当前值
     */
    public void drawStatGridRows(PartyMember character, int x, int y) {
        // The left column is each current stat minus the member's row in GameConstants.statTable,
        // selected by animState, which loadGame sets to the member index. The right column is the
        // current value. Rows are 13 pixels apart, in the same order as the labels. A negative
        // difference draws nothing, because drawNumberLeft only draws 0 and positive values.
        drawNumberLeft(character.hp - GameConstants.statTable[character.animState][0], x, y + 0, 0, iconImages[16]);
        drawNumberLeft(character.mp - GameConstants.statTable[character.animState][1], x, y + 13, 0, iconImages[16]);
        drawNumberLeft(character.attack - GameConstants.statTable[character.animState][2], x, y + 26, 0, iconImages[16]);
        drawNumberLeft(character.defense - GameConstants.statTable[character.animState][3], x, y + 39, 0, iconImages[16]);
        drawNumberLeft(character.agility - GameConstants.statTable[character.animState][4], x, y + 52, 0, iconImages[16]);
        drawNumberLeft(character.strength - GameConstants.statTable[character.animState][5], x, y + 65, 0, iconImages[16]);
        drawNumberLeft(character.intellect - GameConstants.statTable[character.animState][6], x, y + 78, 0, iconImages[16]);
        drawNumberLeft(character.vitality - GameConstants.statTable[character.animState][7], x, y + 91, 0, iconImages[16]);

        drawNumberCentered(character.hp, x + 20, y + 0, 0, iconImages[16]);
        drawNumberCentered(character.mp, x + 20, y + 13, 0, iconImages[16]);
        drawNumberCentered(character.attack, x + 20, y + 26, 0, iconImages[16]);
        drawNumberCentered(character.defense, x + 20, y + 39, 0, iconImages[16]);
        drawNumberCentered(character.agility, x + 20, y + 52, 0, iconImages[16]);
        drawNumberCentered(character.strength, x + 20, y + 65, 0, iconImages[16]);
        drawNumberCentered(character.intellect, x + 20, y + 78, 0, iconImages[16]);
        drawNumberCentered(character.vitality, x + 20, y + 91, 0, iconImages[16]);
    }

    /**
     * 绘制角色最后一个技能的图标及名称
     */
    private void drawSkillIcon(PartyMember character, int x, int y) {
        // Always uses skillTable row skillCount - 1, so it shows the newest skill whichever row
        // the caller matched.
        drawCardWithIcon(x, y, iconImages[2], 14, 14, GameConstants.skills[character.skillTable[character.skillCount - 1][0]].iconIndex * 14 * 1, 0, null, 0, 0, 0, 0,
                stringTable[2][character.skillTable[character.skillCount - 1][0]], GameConstants.fontHeight, 4, 0);
    }

    /**
     * 绘制角色详细状态：HP/MP、各项属性、经验值
     */
    public void drawStatusWindow(int x, int y) {
        // Shows the member chosen by GameState.actorIndex: name and level in the header, hp and mp
        // values and bars, six further stats on 13-pixel rows beside the label strip, and exp
        // against expNext in the footer.
        drawWindowFrame(x, y);
        drawClassName(x + 110, y + 12 + (27 - GameConstants.fontHeight) / 2, party[GameState.actorIndex], 0);
        drawPortrait(x + 25, y + 13, party[GameState.actorIndex], false);
        drawLabel(party[GameState.actorIndex].level, x + 62, y + 15);

        drawToggleIcon(x + 15 + arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 0);
        drawToggleIcon(x + 95 - arrowOffsets[gameData.frameCounter / 4 % 4], y + 23, 1);

        drawImageClipped(iconImages[4], x + 20, y + 46, 26, 104, 0, 0);
        drawStatValues(x + 88 - 6, y + 49, party[GameState.actorIndex], 0);
        drawStatBar(x + 88 - 31, y + 56, party[GameState.actorIndex], 0);
        drawStatValues(x + 88 - 6, y + 60, party[GameState.actorIndex], 1);
        drawStatBar(x + 88 - 31, y + 67, party[GameState.actorIndex], 1);

        drawNumberCentered(party[GameState.actorIndex].attack, x + 88 - 18, y + 75, 0, iconImages[16]);
        drawNumberCentered(party[GameState.actorIndex].defense, x + 88 - 18, y + 88, 0, iconImages[16]);
        drawNumberCentered(party[GameState.actorIndex].agility, x + 88 - 18, y + 101, 0, iconImages[16]);
        drawNumberCentered(party[GameState.actorIndex].strength, x + 88 - 18, y + 114, 0, iconImages[16]);
        drawNumberCentered(party[GameState.actorIndex].intellect, x + 88 - 18, y + 127, 0, iconImages[16]);
        drawNumberCentered(party[GameState.actorIndex].vitality, x + 88 - 18, y + 140, 0, iconImages[16]);

        drawImageClipped(iconImages[10], x + 25, y + 204 - 34, iconImages[10].getWidth(), 13, 0, 39);
        drawStatValues(x + 176 - 65, y + 204 - 32, party[GameState.actorIndex], 2);
        drawStatBar(x + 176 - 89, y + 204 - 25, party[GameState.actorIndex], 2);
    }

    /**
     * 绘制章节说明窗口：标题（过长时滚动）与两行说明
     */
    public void drawDialogWindow(int x, int y) {
        drawWindowFrame(x, y);
        // Chapter text is stored in threes in stringTable[12]: entry storyState * 3 is the title
        // and the next two are description lines. A title 156 pixels or wider scrolls left 2
        // pixels per frame through the shared gameData.scrollX, drawn by hand with four diagonal
        // outline copies. It restarts once its right end passes the header's left edge;
        // drawSlotWindow advances the same counter.
        if (stringTable[12][Actor.storyState * 3].length() * GameConstants.charWidth >= 156) {// 滚动显示
            gameData.scrollX += 2;
            graphics.setClip(x + 10, y + 12, 156, 27);
            graphics.setColor(0);
            graphics.drawString(stringTable[12][Actor.storyState * 3], x + 176 - 10 - gameData.scrollX - 1, y + 12 + (27 - GameConstants.fontHeight) / 2 - 1, 0);
            graphics.drawString(stringTable[12][Actor.storyState * 3], x + 176 - 10 - gameData.scrollX + 1, y + 12 + (27 - GameConstants.fontHeight) / 2 - 1, 0);
            graphics.drawString(stringTable[12][Actor.storyState * 3], x + 176 - 10 - gameData.scrollX - 1, y + 12 + (27 - GameConstants.fontHeight) / 2 + 1, 0);
            graphics.drawString(stringTable[12][Actor.storyState * 3], x + 176 - 10 - gameData.scrollX + 1, y + 12 + (27 - GameConstants.fontHeight) / 2 + 1, 0);
            graphics.setColor(16773376);
            graphics.drawString(stringTable[12][Actor.storyState * 3], x + 176 - 10 - gameData.scrollX, y + 12 + (27 - GameConstants.fontHeight) / 2, 0);
            if (x + 176 - 10 - gameData.scrollX + stringTable[12][Actor.storyState * 3].length() * GameConstants.charWidth < x + 10) {
                gameData.scrollX = 0; // 滚动到结尾后重新开始
            }
        } else {
            drawOutlinedText(stringTable[12][Actor.storyState * 3], 16773376, GameConstants.font, x + 88, y + 12 + (27 - GameConstants.fontHeight) / 2, 1, 2, 0);
        }
        // If either description line is 154 pixels or wider (13 characters at 12 pixels each),
        // both lines are joined and handed to drawTypewriterText to wrap inside the list area.
        // Otherwise each line is centred on its own row.
        String str = "";
        boolean long_string = false; // 是否有一行放不下
        for (int i = 1; i < 3; i++) {
            str = str + stringTable[12][Actor.storyState * 3 + i];
            if (GameConstants.charWidth * stringTable[12][Actor.storyState * 3 + i].length() >= 154) {
                long_string = true;
            }
        }

        if (long_string == false) {
            for (int i = 1; i < 3; i++) {
                drawOutlinedText(stringTable[12][Actor.storyState * 3 + i], 0, GameConstants.font, x + 88,
                        y + 43 + (110 - 2 * GameConstants.rowHeight) / 2 + GameConstants.rowPadding + (i - 1) * GameConstants.rowHeight, 1, 0, 0);
            }
        } else if (long_string == true) {
            drawTypewriterText(str, 0, 0, x + 12, y + 45, 152, 110);
        }
    }

    /**
     * 绘制菜单列表窗口，选中项在底部显示说明
     */
    public void drawMenuWindow(int x, int y) {
        drawPanel(x, y, 176, 204);
        drawBar(6787766, x + 10, y + 12, 156, 27, 0);
        drawBar(6787766, x + 10, y + 43, 156, 125, 0);
        drawBar(6787766, x + 10, y + 172, 156, 24, 0);
        drawArrow(x, y + 204 - 12, (byte) 0);
        drawArrow(x + 176 - 12, y + 204 - 12, (byte) 1);
        drawImageClipped(iconImages[10], x + 88 - 24, y + 18, 48, 13, 0, 26);
        // rows is how many font-height rows fit in the 125-pixel list area. The loop shows at most
        // 5 entries and stops after rows entries when fewer fit (fontHeight 30 gives 4). The
        // selected entry also shows its mainMenuOptions text scrolling in the footer.
        int rows = 125 / GameConstants.fontHeight;
        for (int i = 0; i < 5; i++) {
            if (i == listIndex - listScroll) {
                drawBar(3366528, x + 10, y + 43 + (125 - rows * GameConstants.fontHeight) / 2 + i * GameConstants.fontHeight, 156, GameConstants.fontHeight, 0);
                drawOutlinedText(stringTable[7][i + listScroll], 16777215, GameConstants.font, x + 88,
                        y + 43 + (125 - rows * GameConstants.fontHeight) / 2 + i * GameConstants.fontHeight, 1, 0, 0);
                drawImageClipped(iconImages[11], x + 3 - gameData.frameCounter / 3 % 2, y + 43 + (125 - rows * GameConstants.fontHeight) / 2 + i * GameConstants.fontHeight,
                        16, 12, 0, 0);
                drawMarqueeText(GameConstants.mainMenuOptions[i + listScroll], 0, x + 10, y + 172, 156, 24);
            } else {
                drawOutlinedText(stringTable[7][i + listScroll], 0, GameConstants.font, x + 88,
                        y + 43 + (125 - rows * GameConstants.fontHeight) / 2 + i * GameConstants.fontHeight, 1, 0, 0);
            }
            if (i >= rows - 1) {
                break;
            }
        }
    }

    /**
     * 绘制二选一的确认窗口
     */
    public void drawSaveWindow(int x, int y) {
        drawWindowFrame(x, y);
        drawOutlinedText(stringTable[7][2], 0, GameConstants.font, x + 88, y + 12 + (27 - GameConstants.fontHeight) / 2, 1, 0, 0);
        // Two choices from stringTable[8], highlighted according to GameState.menuIndex 0 or 1.
        for (int i = 0; i < 2; i++) {
            if (GameState.menuIndex == i) {
                drawBar(6698753, x + 10, y + 74 + i * GameConstants.rowHeight, 156, GameConstants.rowHeight, 0);// 选择条
                drawOutlinedText(stringTable[8][i], 16777215, GameConstants.font, x + 88, y + 74 + i * GameConstants.rowHeight + GameConstants.rowPadding, 1, 0, 0);
                drawImageClipped(iconImages[11], x + 3 - gameData.frameCounter / 3 % 2, y + 74 + i * GameConstants.rowHeight, 16, 12, 0, 0);
            } else {
                drawOutlinedText(stringTable[8][i], 0, GameConstants.font, x + 88, y + 74 + i * GameConstants.rowHeight + GameConstants.rowPadding, 1, 0, 0);
            }
        }
    }

    /**
     * 绘制存档窗口，包括三个存档位的等级、游玩时长与章节名
     */
    public void drawSlotWindow(int x, int y) {
        drawWindowFrame(x, y);
        // The header uses stringTable[7][1] in subMode 0 of state 6 and in subMode 1 of state 3,
        // and stringTable[7][0] otherwise.
        if (subMode == 0 && screenId == 6 || subMode == 1 && screenId == 3) {
            drawOutlinedText(stringTable[7][1], 0, GameConstants.font, x + 88, y + 12 + (27 - GameConstants.fontHeight) / 2, 1, 0, 0);
        } else {
            drawOutlinedText(stringTable[7][0], 0, GameConstants.font, x + 88, y + 12 + (27 - GameConstants.fontHeight) / 2, 1, 0, 0);
        }
        // 绘制存档信息
        for (int i = 0; i < 3; i++) {
            // Each slot card sits 34 pixels below the previous one. The clip is reset because the
            // image draws of the previous card leave theirs behind. The selected slot's inner band
            // is drawn again in a different color.
            graphics.setClip(0, 0, 240, GameConstants.screenHeight);
            drawBar(0, x + 16, y + 49 + 34 * i, 144, 31, 0);
            drawBar(4420266, x + 17, y + 50 + 34 * i, 142, 29, 0);
            drawBar(6130908, x + 18, y + 51 + 34 * i, 140, 27, 0);
            if (i == selectedSlot) {
                drawBar(77926, x + 18, y + 51 + 34 * i, 140, 27, 0);
            }
            drawImageClipped(iconImages[1], x + 20, y + 52 + i * 34 * 1, 65, 25, 0, 0);
            drawImageClipped(iconImages[20], x + 20, y + 59 + i * 34 * 1, 11, 13, 11 * i, 0);// 存档编号

            // An empty slot has level -1, which drawNumberCentered skips, so only the level label
            // appears.
            drawLabel(slotLevels[i], x + 88 + 1, y + 55 + i * 34 * 1);// 存档等级
            drawImageClipped(iconImages[21], x + 88 - 1, y + 63 + i * 34 * 1, 9, 11, 0, 0);

            // Colons sit between the hour, minute and second fields, whose right edges are x +
            // 113, x + 133 and x + 153. drawNumberRight right-aligns each field and pads it to two
            // digits.
            drawImageClipped(iconImages[22], x + 88 + 26, y + 67 + i * 34 * 1, 3, 5, 0, 0);// 冒号
            drawImageClipped(iconImages[22], x + 88 + 46, y + 67 + i * 34 * 1, 3, 5, 0, 0);// 冒号
            // 存档游玩时长
            drawNumberRight((int) (slotPlayTimes[i] / 25L % 60L /* 秒 */), x + 88 + 65, y + 66 + i * 34 * 1, 1, iconImages[19]);
            drawNumberRight((int) (slotPlayTimes[i] / 1500L % 60L /* 分 */), x + 88 + 45, y + 66 + i * 34 * 1, 1, iconImages[19]);
            drawNumberRight((int) (slotPlayTimes[i] / 90000L /* 小时 */), x + 88 + 25, y + 66 + i * 34 * 1, 1, iconImages[19]);
        }

        // 焦点
        drawImageClipped(iconImages[11], x + 9 - gameData.frameCounter / 3 % 2, y + 51 + 34 * selectedSlot, 16, 12, 0, 0);

        // 显示章节名，过长时滚动
        if (stringTable[12][slotChapters[selectedSlot] * 3].length() * GameConstants.charWidth >= 156) {
            // Same scrolling title as drawDialogWindow, using the chapter saved in the selected
            // slot and the same shared scrollX. A short title is shown only when the chapter is
            // above 0.
            gameData.scrollX += 2;
            graphics.setClip(x + 10, y + 204 - 44, 156, 37);
            graphics.setColor(0);
            graphics.drawString(stringTable[12][slotChapters[selectedSlot] * 3], x + 176 - 10 - gameData.scrollX - 1,
                    y + 204 - 44 + (37 - GameConstants.fontHeight) / 2 - 1, 0);
            graphics.drawString(stringTable[12][slotChapters[selectedSlot] * 3], x + 176 - 10 - gameData.scrollX + 1,
                    y + 204 - 44 + (37 - GameConstants.fontHeight) / 2 - 1, 0);
            graphics.drawString(stringTable[12][slotChapters[selectedSlot] * 3], x + 176 - 10 - gameData.scrollX - 1,
                    y + 204 - 44 + (37 - GameConstants.fontHeight) / 2 + 1, 0);
            graphics.drawString(stringTable[12][slotChapters[selectedSlot] * 3], x + 176 - 10 - gameData.scrollX + 1,
                    y + 204 - 44 + (37 - GameConstants.fontHeight) / 2 + 1, 0);
            graphics.setColor(16773376);
            graphics.drawString(stringTable[12][slotChapters[selectedSlot] * 3], x + 176 - 10 - gameData.scrollX, y + 204 - 44 + (37 - GameConstants.fontHeight) / 2, 0);
            if (x + 176 - 10 - gameData.scrollX + stringTable[12][slotChapters[selectedSlot] * 3].length() * GameConstants.charWidth < x + 10) {
                gameData.scrollX = 0; // 滚动到结尾后重新开始
            }
        } else if (slotChapters[selectedSlot] > 0) {
            drawOutlinedText(stringTable[12][slotChapters[selectedSlot] * 3], 16773376, GameConstants.font, x + 88,
                    y + 204 - 44 + (37 - GameConstants.fontHeight) / 2, 1, 2, 0);
        }
    }

    /**
     * 绘制右对齐的数字，一位数时在左侧补一个 0
     *
     * @param dim 数字间距
     */
    public void drawNumberRight(int number, int x, int y, int dim, Image img) {
        // The digit sheet holds ten equal glyphs: glyph k - 1 is digit k for 1–9, and glyph 9 is
        // 0. x is the right edge, and digits are placed leftwards cx + dim pixels apart. Values
        // below 10 get a leading 0 two glyphs left of x, so 5 becomes 05 and 0 becomes 00.
        int cx = img.getWidth() / 10;// 单个数字的宽度
        int cy = img.getHeight();// 数字图片的高度
        if (number / 10 == 0) {
            drawImageClipped(img, x - cx - cx, y, cx, cy, 9 * cx, 0);// 个位数时补 0
        }
        if (number == 0) {
            drawImageClipped(img, x - cx, y, cx, cy, 9 * cx, 0);
        } else {
            int i = 0;
            while (number > 0) {
                int num_dem = number % 10;
                number /= 10;
                x -= (cx + dim);// 数字间距像素
                if (num_dem != 0) {
                    drawImageClipped(img, x, y, cx, cy, (num_dem - 1) * cx, 0);
                } else {
                    drawImageClipped(img, x, y, cx, cy, 9 * cx, 0);
                }
                i++;
            }
        }
    }

    /**
     * 绘制右对齐的数字（以 x 为右边界）
     *
     * @param dim 数字间距
     */
    public void drawNumberLeft(int number, int x, int y, int dim, Image img) {
        // Same glyph order and right-edge placement as drawNumberRight, but without padding. 0 is
        // drawn as a single glyph ending at x, and negative values draw nothing.
        int cx = img.getWidth() / 10;// 单个数字的宽度
        int cy = img.getHeight();// 数字图片的高度
        if (number == 0) {
            drawImageClipped(img, x - cx, y, cx, cy, 9 * cx, 0);
        } else {
            int i = 0;
            while (number > 0) {
                int num_dem = number % 10;
                number /= 10;
                x -= (cx + dim);// 数字间距像素
                if (num_dem != 0) {
                    drawImageClipped(img, x, y, cx, cy, (num_dem - 1) * cx, 0);
                } else {
                    drawImageClipped(img, x, y, cx, cy, 9 * cx, 0);
                }
                i++;
            }
        }
    }

    /**
     * 从 x 起向右绘制数字
     *
     * @param dim 数字间距
     */
    public void drawNumberCentered(int number, int x, int y, int dim, Image img) {
        // x is the left edge. It first moves right past all digits by (digits + dim) * cx, then
        // the digits are placed leftwards starting from the last one. For 123 with cx 6 and dim 0,
        // x advances 18 and the digits land at x + 12, x + 6 and x. Every call in this class
        // passes dim 0. Negative values draw nothing, because countDigits reports 1 but the loop
        // never runs.
        int cx = img.getWidth() / 10;// 单个数字的宽度
        int cy = img.getHeight();// 数字图片的高度
        int num_digit = countDigits(number);
        if (number == 0) {
            drawImageClipped(img, x, y, cx, cy, 9 * cx, 0);
        } else {
            x += ((num_digit + dim) * cx);
            while (number > 0) {
                int num_dem = number % 10;
                number /= 10;
                x -= (cx + dim);// 数字间距像素
                if (num_dem != 0) {
                    drawImageClipped(img, x, y, cx, cy, (num_dem - 1) * cx, 0);
                    continue;
                }
                drawImageClipped(img, x, y, cx, cy, 9 * cx, 0);
            }
        }
    }

    /**
     * 计算数字的位数（0 计为 1 位）
     */
    public int countDigits(int numbers) {
        // Zero and negative numbers both count as one digit, since the loop only runs for positive
        // values.
        int i = 0;
        while (numbers > 0) {
            numbers /= 10;
            i++;
        }
        if (i == 0) {
            i++;
        }
        return i;
    }

    /**
     * 绘制等级标签和数值
     */
    public void drawLabel(int number, int x, int y) {
        // The 10x6 level label comes first, and the number starts 13 pixels to its right, one
        // pixel higher.
        drawImageClipped(iconImages[7], x, y, 10, 6, 0, 0);
        drawNumberCentered(number, x + 13, y - 1, 0, iconImages[19]);
    }

    /**
     * 绘制向上滚动的文字（stringTable[11]）
     */
    public void drawBackground() {
        // Clears the screen to black, then places the lines of stringTable[11] one font height
        // apart, starting at the bottom. Each step of scrollOffset raises them 2 pixels, so at
        // scrollOffset 10 the first line is at screenHeight - 16.
        drawBar(0, 0, 0, 240, GameConstants.screenHeight, 0);
        for (int i = 0; i < stringTable[11].length; i++) {
            drawOutlinedText(stringTable[11][i], 16777215, GameConstants.font, 120,
                    GameConstants.screenHeight - scrollOffset * 2 + i * GameConstants.fontHeight + 4, 1, 0, 0);
        }
    }

    /**
     * 绘制剧情画面：部分章节带背景图，下方为剧情文字
     */
    public void drawLabelArea() {
        drawBar(0, 0, 0, 240, GameConstants.screenHeight, 0);
        // A background picture is used only in three story situations, picked by Actor.storyState
        // together with the cost field of a script event; data_idx selects backgroundImages 0, 1
        // or 2.
        int data_idx = -1;
        if (Actor.storyState == 0 && gameData.gameState.scriptEvents[GameState.firstEventIndex + GameState.eventGroupSize - 1].cost == 0) {
            data_idx = 0;
        } else if (Actor.storyState == 9 && gameData.gameState.scriptEvents[GameState.firstEventIndex].cost == 6) {
            data_idx = 1;
        } else if (Actor.storyState == 19 && gameData.gameState.scriptEvents[GameState.firstEventIndex].cost == 33) {
            data_idx = 2;
        }
        if (data_idx >= 0) {
            drawImageClipped(backgroundImages[data_idx], 0, 0, backgroundImages[data_idx].getWidth(), backgroundImages[data_idx].getHeight(), 0, 0);
            drawBar(0, 0, backgroundImages[data_idx].getHeight(), 240, GameConstants.screenHeight - backgroundImages[data_idx].getHeight(), 0);
            // With a picture, the text block is centred in the black area below it, one font
            // height per line. Without one, the block is centred on the whole screen with
            // rowHeight spacing.
            for (int i = 0; i < GameState.texts[gameData.gameState.textLine].length; i++) {
                drawOutlinedText(
                        GameState.texts[gameData.gameState.textLine][i],
                        16777215,
                        GameConstants.font,
                        120,
                        GameConstants.screenHeight - (GameConstants.screenHeight - backgroundImages[data_idx].getHeight()) / 2
                                - GameConstants.fontHeight * GameState.texts[gameData.gameState.textLine].length / 2 + i * GameConstants.fontHeight,
                        1,
                        0,
                        0);
            }
        } else {
            for (int i = 0; i < GameState.texts[gameData.gameState.textLine].length; i++) {
                drawOutlinedText(GameState.texts[gameData.gameState.textLine][i], 16777215, GameConstants.font, 120, GameConstants.screenHeight / 2
                        - GameConstants.rowHeight * GameState.texts[gameData.gameState.textLine].length / 2 + i * GameConstants.rowHeight, 1, 0, 0);
            }
        }
    }

    /**
     * 绘制帮助界面，展示游戏帮助信息
     */
    public void drawHelpScreen() {
        drawBar(0, 32, GameConstants.panelY, 176, 204, 0);
        // introRow and introCol select the topic: its title scrolls in the top band, and its help
        // text wraps and scrolls in the area below.
        drawMarqueeText(GameConstants.introTopics[introRow][introCol], 16777215, 34, GameConstants.panelY + 5, 172, 24);
        if (introRow == 4 && introCol == 1) {
            drawImageClipped(titleImages[15], 120 - titleImages[15].getWidth() / 2, GameConstants.panelY + 72, titleImages[15].getWidth(),
                    titleImages[15].getHeight(), 0, 0);
        }
        drawTypewriterText(GameConstants.helpTexts[introRow][introCol], 16777215, 0, 37, GameConstants.panelY + 10 + GameConstants.fontHeight, 166,
                189 - 2 * GameConstants.fontHeight);
        drawOutlinedText("\u6309\u201c0\u201d\u7e7c\u7e8c", 16777215, GameConstants.font, 120, GameConstants.panelY + 204 - GameConstants.fontHeight, 1, 0, 0);
    }

    /**
     * 绘制两项指令选择窗口
     */
    public void drawCommandWindow(int x, int y) {
        drawWindowFrame(x, y);
        // The two choices are frames of iconImages[13], chosen by GameState.shopMode: rows 1 and 2
        // are plain and rows 3 and 4 highlighted. Row 0 is the price label that drawItemWindow
        // uses.
        for (int i = 0; i < 2; i++) {
            if (GameState.shopMode == i) {
                drawBar(3366528, x + 10, y + 72 + i * 17 * 1, 156, 17, 0);
                drawImageClipped(iconImages[11], x + 3 - gameData.frameCounter / 3 % 2, y + 72 + i * 17 * 1, 16, 12, 0, 0);
                drawImageClipped(iconImages[13], x + 88 - 15, y + 74 + i * 17 * 1, 29, 13, 0, (i + 3) * 13 * 1);// 选中的文字
            } else {
                drawImageClipped(iconImages[13], x + 88 - 15, y + 74 + i * 17 * 1, 29, 13, 0, (i + 1) * 13 * 1);
            }
        }
    }

    /**
     * 绘制对话框上方的说话人头像与名牌，并去掉部分名字中的字符
     */
    private void drawMessageBubble(boolean showFace, int offsetX, boolean mirrored, int boxWidth, int boxHeight, int faceWidth, int faceHeight) {
        // With mirrored set, the face is flipped horizontally through drawRegion with transform 2
        // (mirror) at offsetX; otherwise it is drawn unflipped, ending at offsetX.
        // drawScrollingText passes offsetX 240 and mirrored false, which puts the face against the
        // right screen edge and the name plate at x 0, both just above the dialog box.
        if (showFace) {
            if (mirrored) {
                graphics.setClip(0, 0, 240, GameConstants.screenHeight);
                graphics.drawRegion(GameState.headImage, 0, 0, faceWidth, faceHeight, 2, offsetX + (mirrored ? 0 : -faceWidth),
                        GameConstants.screenHeight - faceHeight - (2 * GameConstants.fontHeight + 22), 0);
            } else {
                drawImageClipped(GameState.headImage, offsetX + (mirrored ? 0 : -faceWidth), GameConstants.screenHeight - faceHeight - (2 * GameConstants.fontHeight + 22),
                        faceWidth, faceHeight, 0, 0);
            }
        }
        drawFrame(offsetX + (mirrored ? 240 - boxWidth : -240), GameConstants.screenHeight - boxHeight - (2 * GameConstants.fontHeight + 22), boxWidth, boxHeight);

        // When the speaker string equals characterNames[i] for i of 10 or more, two characters are
        // cut from it: positions 2–3, or positions 3–4 for names 21, 23 and 24. The change is
        // written back into GameState.texts, so on later frames the string no longer matches that
        // name and is not cut again.
        for (int i = 10; i < GameConstants.characterNames.length; i++) {
            if (GameState.texts[GameState.textIndex][0].equals(GameConstants.characterNames[i])) {
                if (i != 21 && i != 23 && i != 24) {
                    GameState.texts[GameState.textIndex][0] = new StringBuffer(GameState.texts[GameState.textIndex][0]).delete(2, 4).toString();
                } else {
                    GameState.texts[GameState.textIndex][0] = new StringBuffer(GameState.texts[GameState.textIndex][0]).delete(3, 5).toString();
                }
            }
        }
        drawOutlinedText(
                GameState.texts[GameState.textIndex][0],
                16777215,
                GameConstants.font,
                offsetX + (mirrored ? 240 - boxWidth / 2 : -240 + boxWidth / 2),
                GameConstants.screenHeight - boxHeight - (2 * GameConstants.fontHeight + 22) + (boxHeight - GameConstants.fontHeight) / 2,
                1,
                2,
                0);
    }

    /**
     * 填充一个面板矩形区域，内部带有描边边框与颜色层次
     */
    private void drawFrame(int x, int y, int width, int height) {
        drawBar(0, x, y, width, height, 0);
        drawBar(6130908, x + 1, y + 1, width - 2, height - 2, 0);
        drawBar(4420266, x + 2, y + 2, width - 4, height - 4, 0);
        drawBar(77926, x + 3, y + 3, width - 6, height - 6, 0);
    }

    /**
     * 逐字显示对话文本，每页两行。
     */
    public void drawScrollingText() {
        // The face is shown only when GameState.headIndex lies within characterNames. The name
        // plate is five characters wide plus 6 pixels, and a missing headImage passes zero sizes.
        drawMessageBubble(GameState.headIndex < GameConstants.characterNames.length, 240, false, GameConstants.charWidth * 5 + 6, GameConstants.fontHeight + 8,
                GameState.headImage != null ? GameState.headImage.getWidth() : 0, GameState.headImage != null ? GameState.headImage.getHeight() : 0);
        drawPanel(0, GameConstants.screenHeight - (GameConstants.fontHeight * 2 + 22), 240, GameConstants.fontHeight * 2 + 22);// 对话框
        graphics.setClip(0, 0, 240, GameConstants.screenHeight);
        graphics.setColor(16777215);// 文字白色
        // charPosition is the 1-based number of characters revealed so far. Text runs in pages of
        // two lines of charsPerLine characters each: a page starts at charPosition - 1 rounded
        // down to a multiple of 2 * charsPerLine. The first line shows up to charsPerLine
        // characters and the second line the rest. With charsPerLine 10 and charPosition 14, line
        // one shows characters 0–9 and line two 10–13; at charPosition 25 a new page starts,
        // showing characters 20–24 on line one.
        if ((GameState.charPosition - 1) % (2 * GameConstants.charsPerLine) < GameConstants.charsPerLine) {
            graphics.drawSubstring(GameState.texts[GameState.textIndex][1],
                    (GameState.charPosition - 1) / (2 * GameConstants.charsPerLine) * (2 * GameConstants.charsPerLine),
                    (GameState.charPosition - 1) % (2 * GameConstants.charsPerLine) + 1, GameConstants.textOffsetX, GameConstants.bottomEdgeY, 0);
        } else {
            graphics.drawSubstring(GameState.texts[GameState.textIndex][1],
                    (GameState.charPosition - 1) / (2 * GameConstants.charsPerLine) * (2 * GameConstants.charsPerLine),
                    GameConstants.charsPerLine, GameConstants.textOffsetX, GameConstants.bottomEdgeY, 0);
        }
        if ((GameState.charPosition - 1) % (2 * GameConstants.charsPerLine) >= GameConstants.charsPerLine) {
            graphics.drawSubstring(GameState.texts[GameState.textIndex][1],
                    (GameState.charPosition - 1) / (2 * GameConstants.charsPerLine) * (2 * GameConstants.charsPerLine) + GameConstants.charsPerLine,
                    (GameState.charPosition - 1) % (2 * GameConstants.charsPerLine) + 1 - GameConstants.charsPerLine,
                    GameConstants.textOffsetX, GameConstants.bottomEdgeY + GameConstants.fontHeight + 3, 0);
        }
    }

    /**
     * 加载三个存档位的头信息（等级、游玩时长、章节）
     * RecordStore "RMS" 不存在记录时创建三条空记录
     */
    public void loadSlotHeaders() {
        // Every level starts at -1, so slots that are never read, whether on first run or after a
        // failure partway through, stay marked empty.
        for (int i = 0; i < slotLevels.length; i++) {
            slotLevels[i] = -1;
        }
        DataInputStream dataInputStream = null;
        RecordStore store = null;
        byte[] data;
        try {
            store = RecordStore.openRecordStore("RMS", true);// 打开或创建存档文件
            // On first run the store gets three one-byte records holding -1, with ids 1 to 3 for
            // slots 0 to 2, and the headers stay empty. saveGame replaces these records later, so
            // they must exist before any save.
            if (store.getNumRecords() == 0) {// 如果存档文件为空，则创建三条空记录
                for (int i = 0; i < 3; i++) {
                    data = new byte[1];
                    data[0] = -1;
                    store.addRecord(data, 0, data.length);
                }
                store.closeRecordStore();
                return;
            }
            store.closeRecordStore();// 关闭存档文件
            store = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            store = RecordStore.openRecordStore("RMS", false);
            for (int i = 0; i < 3; i++) {
                data = store.getRecord(i + 1);
                slotLevels[i] = data[0];
                // A one-byte record is an empty slot. A longer one starts with the layout saveGame
                // writes: a level byte, a play-time long and a chapter byte. The following three
                // bytes and int read past the tile index, direction and gold, which are not needed
                // here.
                if (data.length != 1) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    dataInputStream = new DataInputStream(bais);
                    dataInputStream.skipBytes(1);// 等级
                    slotPlayTimes[i] = dataInputStream.readLong();// 游玩时长
                    slotChapters[i] = dataInputStream.readByte();// 章节
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    dataInputStream.readByte();
                    dataInputStream.readInt();
                }
            }
            store.closeRecordStore();// 关闭存档文件
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        dataInputStream = null;
        store = null;
    }

    /**
     * 保存游戏状态到存档位
     */
    public void saveGame(int slot) {
        byte[] toStream = null;// 数据流
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(baos);
        try {
            // The in-memory slot headers are updated first, so the slot window shows the new save
            // at once. The first fields (level, play time, chapter, tile index, direction, gold)
            // form the header that loadSlotHeaders reads, and loadGame must read every later field
            // in exactly this order and width.
            slotLevels[slot] = party[0].level;
            slotPlayTimes[slot] = playTime;
            slotChapters[slot] = Actor.storyState;
            dataOutputStream.writeByte(slotLevels[slot]);// 玩家等级
            dataOutputStream.writeLong(slotPlayTimes[slot]);// 游戏时间
            dataOutputStream.writeByte(slotChapters[slot]);// 章节
            dataOutputStream.writeShort(party[0].tileIndex);
            dataOutputStream.writeByte(party[0].direction);
            dataOutputStream.writeInt(PartyMember.gold);
            for (int i = 0; i < GameConstants.flags.length; i++) { // 剧情标志
                dataOutputStream.writeByte(GameConstants.flags[i]);
            }
            // The map id is written before the party, but loadGame enters that map only after
            // reading the spawn data, just before it reads the NPC positions written last here.
            dataOutputStream.writeShort(GameState.mapRenderer.mapId);
            dataOutputStream.writeByte(partySize);
            dataOutputStream.writeByte(reserveSize);
            for (int i = 0; i < party.length; i++) {
                dataOutputStream.writeShort(party[i].growthHp);
                dataOutputStream.writeShort(party[i].growthMp);
                dataOutputStream.writeShort(party[i].growthAttack);
                dataOutputStream.writeShort(party[i].growthDefense);
                dataOutputStream.writeShort(party[i].growthAgility);
                dataOutputStream.writeByte(party[i].level);
                // Writes every skillTable row and column. loadGame reads back exactly 6 rows of 4,
                // so the tables must keep that size.
                for (int k = 0; k < party[i].skillTable.length; k++) {
                    for (int j = 0; j < party[i].skillTable[k].length; j++) {
                        dataOutputStream.writeShort(party[i].skillTable[k][j]);
                    }
                }
                dataOutputStream.writeByte(party[i].skillCount);

                dataOutputStream.writeShort(party[i].weaponId);
                dataOutputStream.writeShort(party[i].armorId);
                dataOutputStream.writeShort(party[i].helmetId);
                dataOutputStream.writeShort(party[i].accessoryId);

                dataOutputStream.writeByte(party[i].weaponSlot);
                dataOutputStream.writeByte(party[i].armorSlot);
                dataOutputStream.writeByte(party[i].helmetSlot);
                dataOutputStream.writeByte(party[i].shieldSlot);

                dataOutputStream.writeShort(party[i].defaultWeaponId);
                dataOutputStream.writeShort(party[i].defaultArmorId);
                dataOutputStream.writeShort(party[i].defaultHelmetId);
                dataOutputStream.writeShort(party[i].defaultAccessoryId);

                dataOutputStream.writeInt(party[i].hp);
                dataOutputStream.writeShort(party[i].mp);
                dataOutputStream.writeInt(party[i].maxHp);
                dataOutputStream.writeShort(party[i].maxMp);

                dataOutputStream.writeByte(party[i].element);
                dataOutputStream.writeShort(party[i].attack);
                dataOutputStream.writeShort(party[i].defense);
                dataOutputStream.writeShort(party[i].agility);
                dataOutputStream.writeShort(party[i].strength);
                dataOutputStream.writeShort(party[i].intellect);
                dataOutputStream.writeShort(party[i].vitality);
                dataOutputStream.writeInt(party[i].exp);
                dataOutputStream.writeInt(party[i].expNext);
                dataOutputStream.writeBoolean(party[i].blocked);
                dataOutputStream.writeBoolean(party[i].enabled);
                dataOutputStream.writeShort(party[i].battleImageId);
                dataOutputStream.writeShort(party[i].battleSpriteId);
                dataOutputStream.writeShort(party[i].headImageId);
                dataOutputStream.writeShort(party[i].attackSkillId);
            }
            // The inventory is saved as a short entry count, followed by a short id and a byte
            // count for each entry.
            short size = (short) inventory.size();
            dataOutputStream.writeShort(size);
            for (int i = 0; i < size; i++) {
                InventoryEntry item = (InventoryEntry) inventory.elementAt(i);
                dataOutputStream.writeShort(item.itemId);
                dataOutputStream.writeByte(item.count);
            }
            // Spawn flags and the spawn table are written at the full length of their static
            // arrays, and loadGame reads them back using the same lengths.
            for (int i = 0; i < Npc.spawnEnabled.length; i++) {
                dataOutputStream.writeBoolean((Npc.spawnEnabled[i]));
            }
            for (int i = 0; i < Npc.canSpawn.length; i++) {
                dataOutputStream.writeBoolean((Npc.canSpawn[i]));
            }
            for (int i = 0; i < Npc.spawnTable.length; i++) {
                for (int j = 0; j < Npc.spawnTable[i].length; j++) {
                    dataOutputStream.writeShort(Npc.spawnTable[i][j]);
                }
            }
            // NPC positions come from the current map; loadGame reads them back into the map it
            // enters from the saved map id, one pair per NPC.
            for (int i = 0; i < GameState.mapRenderer.tileMap.npcs.length; i++) {
                dataOutputStream.writeShort(GameState.mapRenderer.tileMap.npcs[i].posX);
                dataOutputStream.writeShort(GameState.mapRenderer.tileMap.npcs[i].posY);
            }
            toStream = baos.toByteArray();
            dataOutputStream.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStore record_store = null;
        try {
            // setRecord replaces record slot + 1, which must already exist; loadSlotHeaders
            // creates all three. Any failure here closes the store and leaves the old record as it
            // was.
            record_store = RecordStore.openRecordStore("RMS", true);
            record_store.setRecord(slot + 1, toStream, 0, toStream.length);
            record_store.closeRecordStore();
        } catch (Exception e) {
            if (record_store != null) {
                try {
                    record_store.closeRecordStore();
                } catch (RecordStoreException closed) {
                }
            }
            return;
        }
        record_store = null;
    }

    /**
     * 加载指定存档位的数据并恢复角色状态、库存及游戏进度
     */
    public boolean loadGame(int slot) {
        RecordStore store = null;
        byte[] saveData;
        try {
            // Opening with create set to false fails when no store exists yet, and the
            // RecordStoreException branch turns that into false. The finally block closes the
            // store on every path, including the early return for an empty store.
            store = RecordStore.openRecordStore("RMS", false);
            if (store.getNumRecords() == 0) {
                return false;
            }
            saveData = store.getRecord(slot + 1);
        } catch (RecordStoreException e) {
            return false;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                    e.printStackTrace();
                } catch (RecordStoreException e) {
                    e.printStackTrace();
                }
            }
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(saveData));

        // 初始化玩家角色
        for (int i = 0; i < party.length; i++) {
            // Fresh PartyMember objects replace the party before any field is parsed, so the party
            // is already replaced even when a read below fails and false is returned.
            party[i] = new PartyMember();
        }

        try {
            // The level byte is skipped because the slot header already holds it; each read below
            // mirrors one write in saveGame.
            in.readByte(); // 等级（仅用于存档列表显示）
            playTime = in.readLong();
            Actor.storyState = in.readByte();
            party[0].tileIndex = in.readShort();
            party[0].direction = in.readByte();
            PartyMember.gold = in.readInt();

            for (int i = 0; i < GameConstants.flags.length; i++) {
                GameConstants.flags[i] = in.readByte();
            }

            short mapId = in.readShort();
            partySize = in.readByte();
            reserveSize = in.readByte();

            // 读取三位角色的状态
            for (int i = 0; i < 3; i++) {
                // id and animState are both set to the member index; animState then selects the
                // member's statTable row in drawStatGridRows.
                short index = (short) i;
                party[i].id = index;
                party[i].animState = index;
                party[i].growthHp = in.readShort();
                party[i].growthMp = in.readShort();
                party[i].growthAttack = in.readShort();
                party[i].growthDefense = in.readShort();
                party[i].growthAgility = in.readShort();
                party[i].level = in.readByte();

                // The table is always rebuilt as 6 rows of 4, so 24 shorts are read per member.
                party[i].skillTable = new short[6][4];
                for (int j = 0; j < party[i].skillTable.length; j++) {
                    for (int k = 0; k < party[i].skillTable[j].length; k++) {
                        party[i].skillTable[j][k] = in.readShort();
                    }
                }

                party[i].skillCount = in.readByte();
                party[i].weaponId = in.readShort();
                party[i].armorId = in.readShort();
                party[i].helmetId = in.readShort();
                party[i].accessoryId = in.readShort();
                party[i].weaponSlot = in.readByte();
                party[i].armorSlot = in.readByte();
                party[i].helmetSlot = in.readByte();
                party[i].shieldSlot = in.readByte();
                party[i].defaultWeaponId = in.readShort();
                party[i].defaultArmorId = in.readShort();
                party[i].defaultHelmetId = in.readShort();
                party[i].defaultAccessoryId = in.readShort();
                // applyEquipment runs before hp, mp and the stats are read, so the saved values
                // read after it are what those fields finally hold.
                party[i].applyEquipment(party[i].weaponId, party[i].armorId, party[i].helmetId, party[i].accessoryId);
                party[i].hp = in.readInt();
                party[i].mp = in.readShort();
                party[i].maxHp = in.readInt();
                party[i].maxMp = in.readShort();
                party[i].element = in.readByte();
                party[i].attack = in.readShort();
                party[i].defense = in.readShort();
                party[i].agility = in.readShort();
                party[i].strength = in.readShort();
                party[i].intellect = in.readShort();
                party[i].vitality = in.readShort();
                party[i].exp = in.readInt();
                party[i].expNext = in.readInt();
                party[i].blocked = in.readBoolean();
                party[i].enabled = in.readBoolean();
                party[i].battleImageId = in.readShort();
                party[i].battleSpriteId = in.readShort();
                party[i].headImageId = in.readShort();
                party[i].attackSkillId = in.readShort();
            }

            // 读取库存
            inventory.removeAllElements();
            // The inventory was cleared just above and is rebuilt from the saved entries in their
            // saved order.
            short inventorySize = in.readShort();
            for (int i = 0; i < inventorySize; i++) {
                InventoryEntry entry = new InventoryEntry();
                entry.itemId = in.readShort();
                entry.count = in.readByte();
                inventory.addElement(entry);
                entry = null;
            }

            // 恢复敌人生成状态
            for (int i = 0; i < Npc.spawnEnabled.length; i++) {
                Npc.spawnEnabled[i] = in.readBoolean();
            }
            for (int i = 0; i < Npc.canSpawn.length; i++) {
                Npc.canSpawn[i] = in.readBoolean();
            }
            for (int i = 0; i < Npc.spawnTable.length; i++) {
                for (int j = 0; j < Npc.spawnTable[i].length; j++) {
                    Npc.spawnTable[i][j] = in.readShort();
                }
            }

            // The saved map is entered only after all the data above has been read. The leader is
            // then enabled and placed on the saved tile with the saved facing, and the NPC
            // positions that follow belong to the newly entered map.
            gameData.gameState.enterMap(mapId);
            party[0].enabled = true;
            party[0].placeAt(party[0].tileIndex, party[0].direction);

            // 恢复地图图块状态
            for (int i = 0; i < GameState.mapRenderer.tileMap.npcs.length; i++) {
                GameState.mapRenderer.tileMap.npcs[i].posX = in.readShort();
                GameState.mapRenderer.tileMap.npcs[i].posY = in.readShort();
                // Tiles are 16 pixels, so an NPC at (48, 32) on a map 20 tiles wide gets tile
                // index 3 + 2 * 20 = 43.
                GameState.mapRenderer.tileMap.npcs[i].tileIndex = (short) (GameState.mapRenderer.tileMap.npcs[i].posX / 16
                        + GameState.mapRenderer.tileMap.npcs[i].posY / 16 * GameState.mapRenderer.tileMap.tileCols);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 停止所有正在播放的音乐
     */
    public void stopAllPlayers() {
        // Started players are stopped but not closed, so they can be started again. The try covers
        // the whole loop, so any exception silently ends it.
        try {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    if (players[i].getState() == Player.STARTED) {
                        players[i].stop();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 播放指定音乐
     */
    public void playMusic(int trackIndex, int loopCount) {
        // 处理声音是否开启
        if (!soundEnabled) {
            return;
        }

        // 停止所有播放
        stopAllPlayers();

        // 处理当前播放器
        if (currentTrack >= 0) {
            // The previously current player is closed and its slot cleared, so that track is
            // rebuilt from its resource when it is played next. The loop count field is written
            // only here, and GameScreen.loopCount is named explicitly because the parameter hides
            // the field.
            if (players[currentTrack] != null) {
                players[currentTrack].close();
            }
            players[currentTrack] = null;
            currentTrack = -1;
            GameScreen.loopCount = loopCount;
        }

        try {
            // 加载播放器
            if (players[trackIndex] == null) {
                // Players are created on demand; track 3, for example, loads /sound/3.mid.
                createTrackPlayer(trackIndex);
            }
            // 播放
            players[trackIndex].realize();
            // setLoopCount is applied before start, since the MMAPI rejects it on a started
            // player, and a loop count of -1 loops endlessly. Any failure is only printed.
            players[trackIndex].prefetch();
            currentTrack = trackIndex;
            musicTrack = (byte) trackIndex;
            if (players[trackIndex] != null) {
                players[trackIndex].setLoopCount(loopCount);
                players[trackIndex].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the player slot for a track from /sound/<track>.mid; the slot stays null if creation
     * fails.
     */
    private void createTrackPlayer(int trackIndex) {
        players[trackIndex] = createPlayerFromResource("/sound/" + trackIndex + ".mid", "audio/midi");
    }

    /**
     * Returns null when the resource cannot be turned into a player, after printing the error.
     */
    private Player createPlayerFromResource(String path, String mimeType) {
        InputStream inputStream = getClass().getResourceAsStream(path);
        Player player = null;
        try {
            player = Manager.createPlayer(inputStream, mimeType);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * 根据章节选择音乐轨道
     */
    public void setMusicCategory(int chapter) {
        // Only chooses musicTrack and does not play it. Chapter 0 gives track 1, chapters 1–26
        // track 3, chapters 27–32 track 4, and any other value, negatives included, track 2.
        switch (chapter) {
            case 0:
                musicTrack = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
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
            case 26:
                musicTrack = 3;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                musicTrack = 4;
                break;
            default:
                musicTrack = 2;
                break;
        }
    }

    /**
     * 在区域内绘制单行文字：文字宽度超过区域时水平滚动，否则居中显示
     */
    public void drawMarqueeText(String s, int textColor, int x, int y, int width, int height) {
        graphics.setFont(GameConstants.font);
        graphics.setClip(x, y, width, height);// 设置剪切区域
        graphics.setColor(textColor);// 设置颜色

        // Text wider than the box scrolls left one pixel per call, starting at the right edge, and
        // restarts once the offset exceeds the box width plus the text width, that is, once the
        // text has left the box. Text that fits is centred with anchor 17 (TOP | HCENTER).
        if (s.length() * GameConstants.charWidth > width) {// 开启滚动效果
            textScrollOffset++;
            graphics.drawString(s, x + width - textScrollOffset, y + (height - GameConstants.fontHeight) / 2, 0); // 水平滚动
            if (textScrollOffset > width + s.length() * GameConstants.charWidth) {
                textScrollOffset = 0;
            }

        } else {
            graphics.drawString(s, x + width / 2, y + (height - GameConstants.fontHeight) / 2, 17);// 固定位置
        }
    }

    /**
     * 按区域宽度自动换行绘制文本，行数超过区域时向上循环滚动（fontId 未使用）
     */
    public static void drawTypewriterText(String s, int textColor, int fontId, int x, int y, int width, int height) {
        graphics.setFont(GameConstants.font);
        graphics.setColor(textColor);// 设置颜色

        int startRow = 0;
        // Text is cut into fixed-width rows of width / charWidth characters, with no word breaks,
        // and the last row takes the remainder. Width 152 with charWidth 12 gives 12 characters
        // per row, so 30 characters make rows of 12, 12 and 6. An empty string still yields one
        // row of zero characters.
        int charsPerLine = width / GameConstants.charWidth;
        int textLength = s.length();
        int totalRows = (textLength - 1) / charsPerLine + 1;// 计算文本占据的行数
        int visibleRows = height / GameConstants.rowHeight;

        // frameCounter is shared with the cursor and arrow animations, so each call here advances
        // them as well. When the rows need more height than the area has, scrollPixels runs from
        // height down to -(rows * rowHeight) + 1 and wraps, sliding the text up from the bottom
        // edge; otherwise the text stays at the top.
        gameData.frameCounter++;
        int scrollPixels = height - gameData.frameCounter % (height + totalRows * GameConstants.rowHeight);

        graphics.setClip(x, y, width, height);// 设置剪切区域
        for (int hang = 0; hang < totalRows; hang++) {
            int hangquanzhong = hang < totalRows - 1 ? charsPerLine : textLength - charsPerLine * hang;// 计算每行要绘制的字符数
            graphics.drawSubstring(s, charsPerLine * hang, hangquanzhong, x, y + (totalRows > visibleRows ? scrollPixels : startRow) + hang * GameConstants.rowHeight,
                    0);
        }
    }

}
