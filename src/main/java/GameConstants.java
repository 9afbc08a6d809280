/*
 * Builds shared screen layout values, text tables and lookup arrays once, in a static initializer
 * that runs when the class is first used. The font is measured first, and the row, padding,
 * line-width and text-offset values are derived from those measurements, so the order of the
 * assignments matters. panelY, mapHeight and bottomEdgeY are computed from screenHeight only here,
 * so later changes to screenHeight do not update them.
 */
import javax.microedition.lcdui.Font;

public class GameConstants
{
    static final Font font;
    static final byte charWidth;
    static final byte fontHeight;
    static final byte rowHeight;
    static final byte rowPadding;
    static byte visibleRows;
    static short screenHeight;
    static short panelY;
    static short mapHeight;
    static final int charsPerLine;
    static int textOffsetX;
    static int bottomEdgeY;
    static final String[] characterNames;
    static final String[] continuePrompts;
    static final byte[] dirX;
    static final byte[] dirY;
    static SkillInfo[] skills;
    static final int[] colorPalette;
    static final byte[] typeIndices;
    static Item[] items;
    static final short[][][] spawnTable;
    static final short[][] statTable;
    static final String[] mainMenuOptions;
    static final String[] helpTopics;
    static final String[][] helpTexts;
    static final String[][] introTopics;
    static byte[] flags;
    static short lastScreenHeight;
    
    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Width is measured on one full-width CJK glyph, so a single width serves for the mostly
        // Chinese text.
        charWidth = (byte)GameConstants.font.charWidth('正');
        fontHeight = (byte)GameConstants.font.getHeight();
        rowHeight = (byte)(GameConstants.fontHeight + 2);
        // Always works out to 1, because rowHeight is exactly two pixels more than fontHeight.
        rowPadding = (byte)((GameConstants.rowHeight - GameConstants.fontHeight) / 2);
        GameConstants.visibleRows = 14;
        GameConstants.screenHeight = 320;
        // Centres a 204-pixel panel. For a height of 320 this gives (320 - 204) / 2 = 58.
        GameConstants.panelY = (short)((GameConstants.screenHeight - 204) / 2);
        // Rounds the height to whole 16-pixel tiles plus two spare tiles. For 320 this gives (20 +
        // 2) * 16 = 352.
        GameConstants.mapHeight = (short)((GameConstants.screenHeight / 16 + 2) * 16);
        // Counts the whole characters that fit in 210 pixels. For example, a width of 12 gives 17.
        charsPerLine = 210 / GameConstants.charWidth;
        // Centres that text block in a 240-pixel width. With 17 characters of width 12 this gives
        // (240 - 204) / 2 = 18.
        GameConstants.textOffsetX = (240 - GameConstants.charsPerLine * GameConstants.charWidth) / 2;
        // Leaves room for two text lines plus a 12-pixel margin. A font height of 16 gives 320 -
        // 12 - 32 = 276.
        GameConstants.bottomEdgeY = GameConstants.screenHeight - 12 - GameConstants.fontHeight * 2;
        characterNames = new String[] { "劉備", "關羽", "張飛", "諸葛亮", "張昭", "孫權", "周瑜", "黃月英", "孫尚香", "曹操", "夏侯惇", "賈詡", "蔣幹", "袁紹", "呂布", "貂蟬", "劉備16", "關羽17", "關羽18", "張飛19", "張飛20", "諸葛亮21", "周瑜22", "黃月英23", "孫尚香24", "曹操25", "呂布26", "劉備27" };
        continuePrompts = new String[] { "請按確定鍵繼續" };
        // dirX and dirY pair by index into unit steps for up, right, down and left, with y growing
        // downward.
        dirX = new byte[] { 0, 1, 0, -1 };
        dirY = new byte[] { -1, 0, 1, 0 };
        // In 0xRRGGBB form these are red, black and white.
        colorPalette = new int[] { 16711680, 0, 16777215 };
        typeIndices = new byte[] { 15, 16, 7, 9, 7, 7, 7, 7, 9, 12, 10, 9, 17, 6, 12, 10, 5, 5, 11, 14, 6, 17, 13, 6 };
        spawnTable = new short[][][] { { { 1, 0 }, { 2, 0 }, { 3, 0 }, { 11, 2 }, { 12, 2 }, { 13, 2 }, { 20, 1 }, { 21, 1 }, { 22, 1 }, { 30, 3 }, { 31, 3 }, { 42, 5 }, { 43, 5 }, { 53, 7 }, { 54, 7 }, { 55, 7 }, { 56, 7 }, { 57, 7 }, { 64, 8 }, { 65, 8 }, { 66, 8 }, { 67, 8 }, { 68, 8 }, { 69, 8 }, { 70, 8 }, { 71, 8 }, { 80, 10 } }, { { 4, 0 }, { 5, 0 }, { 6, 0 }, { 14, 2 }, { 15, 2 }, { 23, 1 }, { 24, 1 }, { 25, 1 }, { 30, 3 }, { 31, 3 }, { 32, 3 }, { 42, 5 }, { 43, 5 }, { 44, 5 }, { 58, 7 }, { 59, 7 }, { 60, 7 }, { 61, 7 }, { 62, 7 }, { 64, 8 }, { 65, 8 }, { 66, 8 }, { 67, 8 }, { 68, 8 }, { 69, 8 }, { 70, 8 }, { 71, 8 }, { 80, 10 } }, { { 7, 0 }, { 8, 0 }, { 16, 2 }, { 17, 2 }, { 26, 1 }, { 27, 1 }, { 25, 1 }, { 32, 3 }, { 33, 3 }, { 44, 5 }, { 45, 5 }, { 58, 7 }, { 59, 7 }, { 60, 7 }, { 61, 7 }, { 62, 7 }, { 64, 8 }, { 65, 8 }, { 66, 8 }, { 67, 8 }, { 68, 8 }, { 69, 8 }, { 70, 8 }, { 71, 8 }, { 80, 10 } } };
        statTable = new short[][] { { 9, 13, 4, 3, 8, 4, 0, 0 }, { 11, 10, 6, 3, 6, 3, 0, 0 }, { 14, 8, 8, 4, 4, 3, 0, 0 } };
        mainMenuOptions = new String[] { "可存儲遊戲進度", "讀取之前的遊戲進度", "設置音效開關", "查看遊戲的幫助文字", "退出到遊戲主菜單" };
        helpTopics = new String[] { "查看我方隊友屬性狀態", "查看並更換隊友的裝備", "查看行囊中擁有的物品", "查看角色當前的法術", "用魂石提升技能的威力", "在此查看當前任務日誌", "可存取檔案，查看幫助" };
        // Has nine entries, and each entry has the same number of strings as the matching entry of
        // introTopics.
        helpTexts = new String[][] { { "在商城中，可以任君挑選更強大的功能。點擊商城中的選項可查看說明。" }, { "生命：值為0時角色死亡。法力：使用技能消耗法力。力量：決定物理攻擊力。體魄：決定物理防禦力。術攻：決定技能攻擊力。術防：決定技能防禦力。", "敏捷：決定戰鬥順序和命中率及回避率。狂暴：決定暴擊率。經驗：達到一定值之後角色升一級。" }, { "可查看或更換裝備。武器：主要決定攻擊力。盔甲：主要決定防禦力。靴子：決定敏捷和暴擊。飾品：可調節各項屬性。" }, { "可分類查看我方擁有的物品，並可以使用藥品恢復生命和法力值。" }, { "可查看我方角色當前的法術，並可以使用治療型法術恢復隊友的生命值。使用法術將消耗法力值。注意！技能有五行屬性！", "正確利用五行相克是戰鬥制敵的關鍵。" }, { "我方所有技能都可修煉從而獲得更強威力，修煉需要消耗魂石作為觸媒，魂石可通過殺死怪物或從寶箱中獲得。" }, { "對敵進行物理攻擊，不消耗法力值。請選擇攻擊對象。" }, { "在戰鬥中，可使用攻擊型法術攻擊敵人，也可使用治療型法術恢復隊友的生命。使用法術將消耗法力值。請選擇要使用的法術" }, { "在戰鬥中，可使用藥品增加我方角色的屬性。包括恢復狀態，增加屬性上限，復活我方隊友等等" } };
        introTopics = new String[][] { { "介紹-短代商城" }, { "介紹說明-角色狀態", "介紹說明-角色狀態" }, { "介紹說明-裝備" }, { "介紹說明-物品" }, { "介紹說明-法術", "介紹說明-五行相克" }, { "介紹說明-修煉" }, { "戰鬥說明-攻擊" }, { "戰鬥說明-法術" }, { "戰鬥說明-物品" } };
        // Nine zeroed entries, the same count as helpTexts.
        GameConstants.flags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        // Set after screenHeight so it starts equal to it.
        GameConstants.lastScreenHeight = GameConstants.screenHeight;
    }
}
