/*
 * Runs a tile-based role-playing game on a MIDP canvas. A thread started by the constructor steps
 * a line-based script interpreter, moves the player, enemies and effects, and repaints every
 * frameDelay milliseconds. Meanwhile keyPressed and menuSelected switch the static state byte
 * between title, character select, map play, menus, messages, loading and payment screens. Maps,
 * sprites and the item and skill tables come from PakArchive files. Progress is kept in
 * RecordStore stores, with saveGame and startGame writing and reading the same field order.
 * Scripts advance one line per frame only while scriptMode is 3; loaders hold it at 4 and a
 * finished script leaves it at 5.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class GameCanvas extends AppBase implements Runnable,
        CommandListener {
    // byte 0 is the sound flag
    public static byte[] settings=new byte[4];
    /**
     * Created anew each time the fifth tab is chosen in menuSelected, which opens it with the
     * argument 5.
     */
    ForumView forum;
    /**
     * Name input of the new-role form built in menuSelected; it accepts at most five characters,
     * and okCommand in commandAction reads it.
     */
    TextField nameField;
    Command backCommand;
    Command okCommand;
    /**
     * Entry 0 feeds every help screen (start menu item 1, tab 3, options item 2) and entry 1 the
     * about screen; both are split by wrapText at screenWidth-18 pixels before being shown in
     * storyDialog.
     */
    static final String[] introTexts = {
            "\n\n           \u602a\u7269\u730e\u4eba\u4e4b\u6076\u7075\n\n      \u6015\u4ec0\u4e48\u5996\u9b54\u9b3c\u602a\uff0c\u54ea\u7ba1\u4ed6\u91ce\u5fc3\u9634\u8c0b\uff01\u5996\u795e\u8822\u8822\u6b32\u52a8\uff0c\u5723\u738b\u81ea\u987e\u4e0d\u6687\u3002\u4e3a\u4e86\u627e\u5bfb\u670b\u53cb\u7684\u8e2a\u8ff9\uff0c\u4e3a\u4e86\u62ef\u6551\u8fd9\u4e2a\u4e16\u754c\uff0c\u62ff\u8d77\u4f60\u624b\u4e2d\u7684\u6b66\u5668\uff0c\u5c55\u73b0\u4f60\u730e\u4eba\u7684\u9b44\u529b\uff01\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a5\u79cd\u5c5e\u6027:\u7c97\u5236\u54c1\u8d28\u3001\u666e\u901a\u54c1\u8d28\u3001\u7cbe\u81f4\u54c1\u8d28\u3001\u73cd\u7a00\u54c1\u8d28\u3001\u53f2\u8bd7\uff0c\u5206\u522b\u4ee55\u79cd\u989c\u8272\u6765\u8868\u793a:\u7070\u8272\u3001\u767d\u8272\u3001\u7eff\u8272\u3001\u84dd\u8272\u3001\u7d2b\u8272\uff0c\u8fd95\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u300170%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u4f7f\u7528\u7ea2\u74f6\n#\u952e:\u4f7f\u7528\u84dd\u74f6\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n\n",
            "\n\n           \u602a\u7269\u730e\u4eba\u4e4b\u6076\u7075\n\n\u7248\u672c\u53f7\uff1a1.0\n\n\n\n" };
    /**
     * The index order is relied on by the start-menu branch of keyPressed: 0 opens character
     * select, 1 help, 2 about, 3 quits.
     */
    static final String[] mainMenuItems={"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
    /**
     * Labels for the five tab icons; menuSelected maps index 0 to stats, 1 to inventory, 2 to
     * skills, 3 to help and 4 to the forum view.
     */
    static final String[] tabNames={"\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd", "\u5e2e\u52a9", "\u4e92\u52a8\u8bba\u575b" };
    /**
     * Index order matches the point-allocation cases in menuSelected, which raise player.strength,
     * agility, vitality and energy for 0 to 3.
     */
    static final String[] statNames={"\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf" };
    /**
     * Prefixes for the ten lines built by buildStatLines, used in the same index order.
     */
    static final String[] statLabels={"\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5",
            "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570" };
    /**
     * Item 1 gets an on/off suffix appended by openOptionsMenu and updateSoundLabel;
     * menuSelected's options cases rely on this order.
     */
    static final String[] pauseMenuItems={"\u8fd4\u56de\u6e38\u620f", "\u58f0\u97f3:", "\u6e38\u620f\u5e2e\u52a9", "\u4fdd\u5b58\u9000\u51fa" };
    /**
     * Index 0 is shown while settings[0] is 1 and index 1 while it is 0.
     */
    static final String[] onOffTexts={"\u5f00","\u5173"};
    /**
     * Index 0 starts the chosen role and index 1 deletes it, matching the slotActionMenu cases in
     * menuSelected.
     */
    static final String[] characterOptions={ "\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272" };
    /**
     * This array and the next three are compared with equals, which for arrays means identity, so
     * the handlers recognise the open action list only while actionMenu.items is one of these very
     * instances.
     */
    static final String[] useDropOptions={"\u4f7f\u7528", "\u4e22\u5f03" };
    static final String[] unequipDropOptions={"\u5378\u4e0b", "\u4e22\u5f03" };
    static final String[] buyOptions={ "\u4e70\u8fdb", "\u53d6\u6d88" };
    static final String[] sellOptions={ "\u5356\u51fa", "\u53d6\u6d88" };
    /**
     * Entry 0 means upgradeable, 1 maximum level, 2 requirements unmet; skill upgrades in
     * keyPressed are allowed only when the detail button text equals entry 0.
     */
    static final String[] upgradeTexts={ "\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7" };
    /**
     * Indexed by item field number minus 3, so field 3 (level requirement) takes label 0 and field
     * 9 (stamina) label 6.
     */
    static final String[] bonusLabels={
            "\u7b49\u7ea7\u8981\u6c42","\u589e\u52a0\u751f\u547d","\u589e\u52a0\u6cd5\u529b","\u589e\u52a0\u653b\u51fb",
            "\u589e\u52a0\u9632\u5fa1","\u589e\u52a0\u547d\u4e2d\u7387","\u589e\u52a0\u8010\u529b"
    };
    /**
     * Labels used by showSkillDetail; entries 4 to 8 are picked by the skill type in field 8.
     */
    static final String[] skillLabels={
            "\u8981\u6c42\u7b49\u7ea7","\u6280\u80fd\u7b49\u7ea7","\u6700\u9ad8","\u6d88\u8017\u6cd5\u529b",
            "\u653b\u51fb\u4f24\u5bb3","\u6062\u590d\u751f\u547d","\u6062\u590d\u9b54\u6cd5","\u6062\u590d\u4f53\u529b",
            "\u6062\u590d\u6240\u6709"
    };
    /**
     * Item table fields listed by showItemDetail: 3 is the level requirement, 4 and 5 health and
     * mana, 6 and 7 attack and defense, 8 hit rate and 9 stamina, the same fields applyItemStats
     * adds.
     */
    static final int[] bonusFields={
            3,4,5,6,7,8,9
    };
    /**
     * Consecutive item index ranges per group; running totals 7, 10, 13, 16, 22, 26, 32, 35 give
     * the first index of the following group.
     */
    static final int[] itemGroupSizes={
            7,3,3,3,6,4,6,3
    };
    /**
     * Left/right order through the skill icons in state 28: pressing right from skill 3 (position
     * 2) moves to position 3, skill 5.
     */
    static final int[] skillOrder={
            2,0,3,5,1,4,6,7
    };
    /**
     * This array and the next three give the rectangle of each of the seven equipment cells,
     * indexed by equipment slot.
     */
    static final int[] equipSlotX={
            7,23,42,7,22,40,23
    };
    static final int[] equipSlotY={
            16,5,14,49,29,50,83
    };
    static final int[] equipSlotWidths={
            13,15,14,14,17,16,15
    };
    static final int[] equipSlotHeights={
            13,15,14,19,19,16,15
    };
    /**
     * Icon positions for the eight skills, reused by paint to lay the mask image over skills with
     * no level.
     */
    static final int[] skillIconX={
            25,25,74,61,61,87,87,87
    };
    static final int[] skillIconY={
            42,68,12,41,68,41,68,95
    };
    /**
     * Eighteen shop cells; -1 entries stay empty because selectFrames leaves their icons null, and
     * menuSelected opens details only for ids of 0 or more.
     */
    static final byte[] shopItemIds={
            0,1,2,3,4,5,7,7,10,13,
            16,17,22,26,27,32,-1,-1
    };
    /**
     * Item group code accepted by each equipment slot; equipSlotFor returns the slot whose code
     * equals an item's group, and group 0 matches none.
     */
    static final byte[] equipTypeCodes={
            3,1,2,4,5,6,7
    };
    /**
     * Drop pool for the lowest tier in killEnemy; the next three arrays are the higher tiers,
     * chosen by the player's clamped level.
     */
    byte[] commonDrops=
    {
            7,8,10,13,16,17,22,23,
            26,27,28,32
    };
    byte[] uncommonDrops={
            11,14,18,19,24,29,33
    };
    byte[] rareDrops={
            9,12,15,20,25,30,34
    };
    byte[] epicDrops={
            21,31
    };
    /**
     * One byte per scene name; written as the initial record only when the role's SCENE store is
     * empty.
     */
    static byte[] sceneFlags={
            0,0,0,0,0,0,0,0
    };
    /**
     * Only the length of this list is used, to reset sceneFlags.
     */
    static final String[] sceneNames={
            "\u6cd5\u5e08\u8425\u5730",
            "\u8352\u829c\u5927\u5730",
            "\u7a7a\u65f7\u5927\u5730",
            "\u8840\u8165\u5927\u5730",
            "\u5730\u4e4b\u9634\u5f71",
            "\u6697\u9ed1\u6d1e\u7a74",
            "\u7fa4\u9b54\u4e71\u821e",
            "\u6050\u6016\u4e4b\u6e90"
    };
    /**
     * 1-based scene number from the last '8' script line; scene n sets byte n-1 of the scene
     * record.
     */
    int sceneNumber;
    /**
     * Screen mode shared by run, paint and keyPressed: 11 map play, 13 loading, 14 timed message,
     * 16 tab bar, 17 stats, 18 options, 24 bag/equipment/shop, 25 SMS shop list, 26 payment
     * prompt, 28 skills, 38 role list, 50 role actions, 52 paused, 100 boot, 101 title, 102
     * scrolling text, 104 start menu, -1 quitting.
     */
    static byte state;
    /**
     * State to go back to when a timed message closes; closeMessage falls back to 11 when it
     * equals the current state.
     */
    byte savedState;
    /**
     * Not overwritten while already paused (state 52), so a second hide still resumes into the
     * state that was interrupted.
     */
    byte stateBeforeHide;
    MenuList smsShopMenu;
    /**
     * Fixed 128x128 layout; many drawing offsets below are tuned to these values.
     */
    public static int screenWidth=128;
    public static int screenHeight=128;
    public static final Font smallFont=Font.getFont(
            Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
    /**
     * Shared by all random choices; nextInt can be negative, so callers wrap it in Math.abs or
     * compare remainders.
     */
    public static Random random=
            new Random();
    /**
     * Skill slot 0..7 chosen with keys 1 to 8; slot 4 also lets useSkill run the touch script of
     * an adjacent actor.
     */
    int selectedSlot;
    /**
     * The four held flags are set by keyPressed, polled every frame by handleMovementKeys, and
     * cleared together on any key release and on hideNotify.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * While true keyPressed ignores every key; beginLoading sets it and finishLoading or a failed
     * restore clears it.
     */
    public static boolean busy;
    private Thread gameThread;
    /**
     * Milliseconds per frame; the message timer also advances by this amount, so a 1000 ms message
     * lasts 13 frames (1040 ms).
     */
    public static int frameDelay;
    /**
     * Replaced by initTitleScreen with the title archive and by loadMapArchive with each map's
     * archive, while commonArchive stays for shared images and scripts.
     */
    static PakArchive mapArchive;
    static PakArchive commonArchive;
    Image titleImage;
    Image adImage;
    Image equipPageImage;
    Image skillBgImage;
    Image skillMaskImage;
    Image barImage;
    /**
     * Nine 8x8 pieces cut from the title archive's border image; drawFrame uses 0, 2, 6, 8 as
     * corners and 1, 3, 5, 7 as edges.
     */
    static Image[] borderTiles;
    Image[] loadingFrames;
    /**
     * Loaded only while the inventory or shop is open and cleared on leaving; selectFrames needs
     * it to be loaded.
     */
    Image[] itemIcons;
    /**
     * The first four item icons, kept for the whole session so paintHud can draw quick slots while
     * itemIcons is null.
     */
    Image[] hotbarIcons;
    int startMenuIndex;
    /**
     * State 102 ticks and paints storyDialog only when this is 0 or 2.
     */
    int textMode;
    /**
     * Cycles 0 to 3 on each paint of states 17 and 101, bobbing the ad image and blinking the
     * title prompt.
     */
    int blinkPhase;
    /**
     * Map file: bytes 0-3 hold columns, rows, tile width and height, then two layer bytes per cell
     * from offset 4, then the object table read by loadMap.
     */
    byte[] mapData;
    /**
     * Loaded by startGame from the map archive; kept static so other classes can read it.
     */
    public static byte[] spriteData;
    public static byte defaultByteValue=44;
    Image[] mapTiles;
    static Actor player;
    static Vector actors=new Vector();
    static Vector effects =new Vector();
    /**
     * Two layers per map cell: getCellValue adds 0 or 1 to the cell offset.
     */
    byte bytesPerCell=2;
    /**
     * Pixel shift of the map, 0 or negative; scrollMap keeps it between screenWidth -
     * mapCols*tileWidth and 0, and mapOffsetY likewise for rows.
     */
    int mapOffsetX;
    int mapOffsetY;
    String currentScript;
    String[] mapObjectNames;
    int[] mapObjectIds;
    int mapCols;
    int mapRows;
    int tileWidth;
    int tileHeight;
    int visibleCols;
    int visibleRows;
    /**
     * Number of filled entries in the two cache arrays; at most maxCachedImages distinct keys can
     * be cached between resets.
     */
    static byte cachedImageCount;
    static byte maxCachedImages=20;
    static String[] cachedImageKeys=new String[
            maxCachedImages];
    static Image[][] cachedImages=new Image[
            maxCachedImages][1];
    /**
     * Actor id recorded by canMove on a collision, -1 after removeActor or when the player is
     * stopped by the map edge.
     */
    int collidedActorId;
    /**
     * Last cell index tested by canMove, -1 when no cell was tested because the move left the map.
     */
    int collisionTile;
    boolean blockedByTerrain;
    boolean blockedByActor;
    /**
     * Read cursor into mapData advanced by readMapByte; loadMap resets it to 0 before parsing.
     */
    int mapReadPos;
    /**
     * Counts frames since boot or the last beginLoading; the boot state acts only on frame 1 and
     * the loading overlay shows for 50 frames.
     */
    int frameCounter;
    /**
     * Drives the HUD caption: under 20 shows the skill name, 20 to 39 shows popupText, higher
     * clears it, so setting it to 20 shows a popup for 20 frames.
     */
    int messageTimer;
    /**
     * Set by loadMapArchive and copied into mapName by loadMapScript when a '6' line starts the
     * map's script.
     */
    String pendingMapName=null;
    /**
     * Cell under the player's centre on the previous move, so a map object script fires once on
     * entry and not again while standing on it.
     */
    int lastPlayerTile;
    String tileImageName;
    String mapName;
    /**
     * A single space matches no archive name, so the next loadMapArchive always opens a new
     * archive.
     */
    String loadedMapName=new String(" ");
    /**
     * Actor ids are handed out from 1 upward after loadMap resets this to 0.
     */
    int actorIdCounter;
    /**
     * Set when the chosen role has a save; finishLoading then moves the player back to the saved
     * position once and clears it.
     */
    boolean restoreSavedPosition;
    /**
     * Player level when the map was loaded; spawnActor scales enemies by levels gained since.
     */
    int levelAtEntry;
    /**
     * Saved view and player position copied from the save record; finishLoading applies them, and
     * spawnActor uses savedPlayerX/Y to keep new actors off the player.
     */
    int savedMapX;
    int savedMapY;
    int savedPlayerX;
    int savedPlayerY;
    int savedScreenX;
    int savedScreenY;
    byte savedFacing;
    int defaultPageSize=
            5;
    /**
     * Two-byte item count followed by equipStride big-endian shorts per item, read through
     * getItemStat.
     */
    static byte[] equipmentData;
    /**
     * Skill records use the same layout as items: 10 fields of 2 bytes after a 2-byte count.
     */
    static byte skillStride=10;
    static byte skillFieldBytes=2;
    static byte equipStride=10;
    static byte equipFieldBytes=2;
    String[] equipNames;
    String[] equipDescriptions;
    static byte[] skillData;
    String[] skillNames;
    String[] skillDescriptions;
    /**
     * Set first to the item count and then overwritten with the skill count in startGame; the
     * save, load and skill-mask loops use it as the skill count.
     */
    int itemCount;
    /**
     * Skill index kept across saves; startGame copies it into player.skillIndex.
     */
    public static int activeSkill;
    String playerName;
    /**
     * Scratch list in deleteRole of the role entries to write back.
     */
    String[] savedNames;
    /**
     * True while the inventory is shown as a shop: the equipment grid is absent, bag items sell,
     * and showItemDetail shows prices.
     */
    boolean inShop;
    /**
     * Set by beginLoading and cleared by the script 'f' command; while set, useSkill skips talking
     * and the skill field check.
     */
    public static boolean dialogOpen;
    /**
     * Shown while messageTimer is 20..39; cleared once it passes 40.
     */
    String popupText="";
    /**
     * Thirty bag slots holding item ids, -1 when empty; bagItemFlags holds each slot's quality
     * 0..4 as used by getItemStat.
     */
    static byte[] bagItems;
    static byte[] bagItemFlags;
    /**
     * Seven equipment slots, laid out by the equipSlot arrays.
     */
    static byte equipSlotCount=7;
    static byte[] equippedItems=
            new byte[equipSlotCount];
    static byte[] equippedFlags=
            new byte[equipSlotCount];
    /**
     * Experience value last set by levelUp or loaded from a save; calcExpRequired derives the next
     * value from it for levels above 2.
     */
    int expThreshold;
    /**
     * Level of each skill, 0 when not learned; index 0 and 2 start at 1.
     */
    static byte[] skillLevels;
    /**
     * Chosen role list line, with the name as its first space-separated field.
     */
    String roleEntry="player";
    int roleListSize;
    /**
     * Bag index of the first item 0 or 1 (left) and 2 or 3 (right), -1 when none; updateQuickSlots
     * recomputes both.
     */
    int leftQuickSlot;
    int rightQuickSlot;
    /**
     * Each menu below exists only while its screen is open; paint and keyPressed test them for
     * null, and closing a screen sets them back to null before collecting garbage.
     */
    MenuList tabMenu;
    MenuList statsMenu;
    MenuList statAllocMenu;
    MenuList optionsMenu;
    MenuList messageMenu;
    MenuList actionMenu;
    MenuList skillDetailMenu;
    MenuList bagMenu;
    MenuList equippedMenu;
    MenuList shopItemsMenu;
    MenuList skillMenu;
    MenuList characterSelectMenu;
    MenuList storyDialog;
    MenuList startMenu;
    MenuList slotActionMenu;
    /**
     * Message lifetime in ms and the time shown so far; state 14 closes the message when elapsed
     * reaches duration.
     */
    int messageDuration;
    int messageElapsed;
    static String[] messageLines;
    /**
     * Text from the 'H' script line, drawn in the corner during the first 50 frames of play after
     * loading.
     */
    String overlayText;
    /**
     * Index of the next script line; the loading screen also uses it over totalLines as progress.
     */
    private static int loadedLines;
    /**
     * Lines before the first '4' or 'I' line of the current script, used as the loading bar's 100%
     * mark.
     */
    public int totalLines;
    /**
     * Lines of the running script, filled by loadScript or queueScriptLine and emptied when
     * stepScript runs out.
     */
    private static Vector scriptLines;
    /**
     * Script variables in declaration order; save records store their values by position, so
     * /var.s must always declare them in the same order.
     */
    public static Vector scriptVars;
    /**
     * 3 runs one line per frame, 4 holds the script while something loads, 5 means finished and
     * allows walk-on and touch scripts to start.
     */
    public static int scriptMode;
    /**
     * Path of the last loaded script; loadMap copies it into currentScript so saves can restart
     * the map script.
     */
    String scriptPath;
    /**
     * Commands of the purchase form; commandAction sends the purchase message on confirm and
     * returns to the title on close.
     */
    Command confirmCommand=new Command("\u786e\u5b9a", Command.OK, 0);
    Command closeCommand =new Command("\u5173\u95ed", Command.EXIT, 0);
    /**
     * 0 none, 1 not enough gold in the shop, 2 the player died; state 26 shows and handles the
     * matching prompt.
     */
    public byte paymentState=0;
    /**
     * Mirrors the "YL" record; bytes 10 to 16 gate the seven map files checked in loadMap.
     */
    byte[] paidLevelFlags=
            new byte[24];
    /**
     * Destination and message texts passed to sendSms: code A for map purchase, B for items, C for
     * revival.
     */
    String smsNumber="SMS_NUMBER";
    String codeSuffix="";
    String codeBase= "APP_ID";
    String paymentCodeA=codeBase+"PRODUCT_CODE_1"+codeSuffix;
    String paymentCodeB=codeBase+"PRODUCT_CODE_2"+codeSuffix;
    String paymentCodeC=codeBase+"PRODUCT_CODE_3"+codeSuffix;
    public GameCanvas()
    {
        // Full screen mode makes the canvas use the whole display assumed by the fixed 128x128
        // layout.
        setFullScreenMode(true);
        // PakArchive.init runs before any archive is opened.
        PakArchive.init();
        commonArchive=new PakArchive(
                "/co.pak",true);
        mapArchive=new PakArchive(
                "/ma.pak",true);
        try
        {
            // The "ST" store holds one settings record; byte 0 is read as the sound flag
            // everywhere.
            RecordStore setting=
                    RecordStore.openRecordStore(
                            "ST",true);
            if(setting.getNumRecords()>0)
            {
                // The stored record replaces the array, so its length follows whatever was saved.
                settings=setting.getRecord(1);
            } else
            {
                // First run: all four bytes become 1, so sound starts on, and the record is
                // created as id 1, which saveSettings later overwrites.
                settings[0]=settings[1]=settings[2]=
                    settings[3]=1;
                setting.addRecord(settings,0,settings.length);
            }
            setting.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
        // Boot state 100: on its first frame run cuts the item icons and opens the title screen.
        state =100;
        frameDelay=80;
        // Only one game thread is created, and it runs run() for the life of the canvas.
        if(gameThread == null)
        {
            gameThread =new Thread(this);
            gameThread.start();
        }
    }
    protected final void hideNotify()
    {
        // While the role list is open nothing is recorded or paused.
        if(characterSelectMenu!=null)
        {
            return;
        }
        // A pause that arrives while already paused keeps the earlier state, so resume does not
        // return to 52.
        if(state !=52)
        {
            stateBeforeHide= state;
        }
        rightHeld=false;
        leftHeld=false;
        downHeld=false;
        upHeld=false;
        // Hidden during play opens the options menu before pausing; resume then restores 11, finds
        // optionsMenu set and rebuilds it, so play comes back inside the options menu.
        if(state==11)
        {
            openOptionsMenu();
            state=52;
        }
        // Title, start menu and character screens also pause, so any key first has to pass through
        // the state 52 handler.
        if(state==101||state ==104||startMenu!=null)
        {
            state =52;
        }
        music.stop();
        repaint();
    }
    protected final void showNotify()
    {
    }
    /**
     * Restores the state saved by hideNotify and restarts the music when sound is on; keyPressed
     * calls it for key -7 while paused.
     */
    public final void resume()
    {
        state = stateBeforeHide;
        if(settings[0]==1)
        {
            music.play(true);
        }
        // The options menu is rebuilt so its sound label reflects the current setting;
        // openOptionsMenu also sets state 18.
        if(optionsMenu!=null)
        {
            optionsMenu=null;
            openOptionsMenu();
        }
        repaint();
    }
    public final void commandAction(Command command, Displayable disp)
    {
        if(command==confirmCommand)
        {
            // Confirm on the purchase form sends message code A; on success the lowest still-zero
            // flag among 10 to 16 is set and saved, so each confirmed message unlocks one more
            // map.
            if(sendSms(smsNumber,
                    paymentCodeA))
            {
                if(paidLevelFlags[10]==0)
                {
                    paidLevelFlags[10]=1;
                }
                else if(paidLevelFlags[11]==0)
                {
                    paidLevelFlags[11]=1;
                }
                else if(paidLevelFlags[12]==0)
                {
                    paidLevelFlags[12]=1;
                }
                else if(paidLevelFlags[13]==0)
                {
                    paidLevelFlags[13]=1;
                }
                else if(paidLevelFlags[14]==0)
                {
                    paidLevelFlags[14]=1;
                }
                else if(paidLevelFlags[15]==0)
                {
                    paidLevelFlags[15]=1;
                }
                else if(paidLevelFlags[16]==0)
                {
                    paidLevelFlags[16]=1;
                }
                savePaidFlags();
                MidletHost.display.setCurrent(MidletHost.mainCanvas);
            } else
            {
                // A failed send leaves the flags unchanged and drops back to the title screen.
                returnToTitle();
                MidletHost.display.setCurrent(MidletHost.mainCanvas);
            }
        }
        else if ( command == closeCommand )
        {
            returnToTitle();
            MidletHost.display.setCurrent(MidletHost.mainCanvas);
        }else if(command==okCommand)
        {
            String name;
            if((name=nameField.getString()).trim().length()<=0)
            {
                return;
            }
            try
            {
                ByteArrayInputStream bytearrayinputstream=null;
                DataInputStream datainputstream=null;
                RecordStore roleStore;
                if((roleStore=RecordStore.openRecordStore("RLS",true)).getNumRecords()>0)
                {
                    for(int i=1;i<=roleStore.getNumRecords();i++)
                    {
                        byte[] record=roleStore.getRecord(i);
                        bytearrayinputstream=
                            new ByteArrayInputStream(record);
                        // Each record is a UTF string whose first space-separated field is the
                        // role name.
                        if(getField((datainputstream=new DataInputStream(bytearrayinputstream)).readUTF(),1," ").equals(name))
                        {
                            roleStore.closeRecordStore();
                            bytearrayinputstream.close();
                            datainputstream.close();
                            return;
                        }
                    }
                }
                roleStore.closeRecordStore();
                datainputstream.close();
                bytearrayinputstream.close();
            }
            catch(Exception exception)
            {
            }
            // The new record holds only the name; saveGame later rewrites it as name plus level
            // through updateRoleEntry.
            writeRoleEntry(name,false,0);
            openCharacterSelect();
        }
        // Reached after every command that did not return early, putting this canvas back on
        // screen (the back command does only this).
        MidletHost.display.setCurrent(this);
    }
    /**
     * Rewrites each role record whose name field equals oldName with newName; saveGame uses it to
     * append the current level to the list entry.
     */
    public final void updateRoleEntry(String newName,String oldName)
    {
        try
        {
            RecordStore roleStore;
            if((roleStore=RecordStore.openRecordStore("RLS",true)).getNumRecords()>0)
            {
                int total;
                // All entries are read before any is rewritten, so setRecord cannot disturb the
                // reads.
                String[] names=new String[total=roleStore.getNumRecords()];
                ByteArrayInputStream bytearrayinputstream=null;
                DataInputStream datainputstream=null;
                for(int i=0;i<total;i++)
                {
                    byte[] record=roleStore.getRecord(i+1);
                    bytearrayinputstream=
                        new ByteArrayInputStream(record);
                    datainputstream=
                        new DataInputStream(bytearrayinputstream);
                    names[i]=datainputstream.readUTF();
                }
                datainputstream.close();
                bytearrayinputstream.close();
                for(int i=0;i<total;i++)
                {
                    // Records use 1-based ids, so list index i is record i+1.
                    if(getField(names[i],1," ").equals(oldName))
                    {
                        ByteArrayOutputStream bytearrayoutputstream=
                                new ByteArrayOutputStream();
                        DataOutputStream dataoutputstream;
                        (dataoutputstream=
                        new DataOutputStream(bytearrayoutputstream)).writeUTF(newName);
                        byte[] bs=bytearrayoutputstream.toByteArray();
                        roleStore.setRecord(i+1,bs,0,bs.length);
                        dataoutputstream.close();
                        bytearrayoutputstream.close();
                    }
                }
            }
            roleStore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }
    /**
     * Appends the encoded string as a new role record, or with replace overwrites record id index
     * (1-based).
     */
    public final void writeRoleEntry(String input,boolean replace,int index)
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream=
                    new ByteArrayOutputStream();
            DataOutputStream dataoutputstream=
                    new DataOutputStream(bytearrayoutputstream);
            RecordStore roleStore=
                    RecordStore.openRecordStore(
                            "RLS",true);
            dataoutputstream.writeUTF(input);
            byte[] bs=bytearrayoutputstream.toByteArray();
            if(!replace)
            {
                roleStore.addRecord(bs,0,bs.length);
            } else
            {
                roleStore.setRecord(index,bs,0,bs.length);
            }
            roleStore.closeRecordStore();
            dataoutputstream.close();
            bytearrayoutputstream.close();
        }
        catch(Exception exception)
        {
        }
    }
    /**
     * Removes a role by reading all other entries, deleting the whole "RLS" store, deleting that
     * role's scene and save stores, then re-adding the kept entries in their old order so the new
     * record ids run 1..n again.
     */
    public final void deleteRole(String name)
    {
        int j=0;
        try
        {
            RecordStore roleStore;
            int total;
            if((total=(roleStore=
            RecordStore.openRecordStore("RLS",true)).getNumRecords())<=0)
            {
                roleStore.closeRecordStore();
                return;
            }
            savedNames = null;
            // Sized for exactly one matching record with this name.
            savedNames= new String[total-1];
            for(int i=0;i<total;i++)
            {
                byte[] record=roleStore.getRecord(i+1);
                ByteArrayInputStream bytearrayinputstream=
                new ByteArrayInputStream(record);
                DataInputStream datainputstream;
                String s=(datainputstream=
                new DataInputStream(bytearrayinputstream)).
                readUTF();
                datainputstream.close();
                bytearrayinputstream.close();
                if(!getField(s,1," ").equals(name))
                {
                    savedNames[j]=s;
                    j++;
                }
            }
            roleStore.closeRecordStore();
            RecordStore.deleteRecordStore("RLS");
        }
        catch(Exception exception)
        {
        }
        try
        {
            RecordStore sceneStore;
            // Opening with create set makes sure the store exists before it is emptied and
            // deleted.
            if((sceneStore=RecordStore.openRecordStore("SCENE"+name,true)).getNumRecords()<=0)
            {
                sceneStore.closeRecordStore();
            }
            else
            {
                sceneStore.deleteRecord(1);
                sceneStore.closeRecordStore();
                RecordStore.deleteRecordStore("SCENE"+name);
            }
        }
        catch(Exception exception)
        {
        }
        try
        {
            // The save store is opened (created if absent) first so deleteRecordStore always finds
            // it.
            RecordStore.openRecordStore("S"+name,true).
            closeRecordStore();
            RecordStore.deleteRecordStore("S"+name);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            // Entries are added back in the order they were read, so the role list order is
            // unchanged apart from the removed role.
            RecordStore roleStore=
            RecordStore.openRecordStore("RLS",true);
            for(int i=0;i<savedNames.length;i++)
            {
                ByteArrayOutputStream bytearrayoutputstream=
                    new ByteArrayOutputStream();
                DataOutputStream dataoutputstream;
                (dataoutputstream=
                new DataOutputStream(bytearrayoutputstream)).writeUTF(savedNames[i]);
                byte[] bs=bytearrayoutputstream.toByteArray();
                roleStore.addRecord(bs,0,bs.length);
                dataoutputstream.close();
                bytearrayoutputstream.close();
            }
            roleStore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }
    /**
     * Switches mapArchive to the title archive and loads the title, HUD bar, ad and border images,
     * then enters state 101.
     */
    public final void initTitleScreen()
    {
        System.gc();
        mapArchive=
                new PakArchive(
                        "/oe.pak",true);
        titleImage=
                mapArchive.getImage(
                        "/m.png");
        // The bar image is kept if still loaded; returnToTitle nulls it so it reloads after a
        // game.
        if(barImage==null)
        {
            barImage=
                mapArchive.getImage(
                        "/bar.png");
        }
        adImage=
                mapArchive.getImage(
                        "/ad.png");
        // An 8x8 split gives the nine border pieces drawFrame needs.
        borderTiles=splitImageFrames(mapArchive.getImage(
                "/r.png"),8,8,-1);
        startMenuIndex=0;
        state=101;
        // The player is created once and reused; only play or stop follows the sound setting.
        if(
                music== null)
        {
            music=new MidiPlayer(
                    "/bg.mid","audio/midi");
        }
        if(settings[0]==1)
        {
            music.play(true);
            return;
        }
        music.stop();
    }
    /**
     * Game loop: runs one script line, advances the current state, repaints synchronously, then
     * waits out the rest of frameDelay.
     */
    public final void run()
    {
        while(true)
        {
            long start = System.currentTimeMillis();
            // Scripts advance in every state, so loading and messages proceed even while menus are
            // shown.
            stepScript();
            frameCounter++;
            messageTimer++;
            switch(state)
            {
                case 11:
                    handleMovementKeys();
                    // With frameDelay 80 mana regenerates every 40 frames (about 3.2 s) by
                    // level+1.
                    if(frameCounter%(frameDelay/2)==0)
                    {
                        addMana(player.level+1);
                    }
                    if(frameCounter%3==0)
                    {
                        // Stamina regenerates every third frame by agility/10+1, for example 3
                        // points at agility 25.
                        addStamina(player.agility/10+1);
                    }
                    // Finished effects are dropped from the vector and the others advance one
                    // step.
                    for(int i=0;i<effects.size();i++)
                    {
                        FloatEffect effect=(FloatEffect)effects.elementAt(i);
                        if(effect.finished)
                        {
                            effects.removeElementAt(i);
                            System.gc();
                            continue;
                        }
                        effect.update();
                    }
                    // Index 0 is always the player, so only the other actors update, and only
                    // those overlapping the view.
                    for(int i=1;i<actors.size();i++)
                    {
                        Actor actor=(Actor)actors.elementAt(i);
                        if(isOnScreen(actor))
                        {
                            updateEnemy(actor);
                        }
                    }
                    break;
                case 14:
                    // Elapsed time grows by one frame's worth of milliseconds per loop, so a
                    // message ends on the first frame at or past its duration.
                    messageElapsed+=frameDelay;
                    messageMenu.tick();
                    if(messageElapsed>=messageDuration)
                    {
                        closeMessage();
                    }
                    break;
                case 100:
                    if(frameCounter==1)
                    {
                        // The full icon sheet is cut once to keep the first four icons for the
                        // HUD, then released to free memory.
                        itemIcons=
                            splitImageFrames(commonArchive.
                            getImage("/a.png"),16,16,-1);
                        hotbarIcons=new Image[4];
                        hotbarIcons[0]=itemIcons[0];
                        hotbarIcons[1]=itemIcons[1];
                        hotbarIcons[2]=itemIcons[2];
                        hotbarIcons[3]=itemIcons[3];
                        itemIcons=null;
                        System.gc();
                    }
                    if(frameCounter==1)
                    {
                        System.gc();
                        initTitleScreen();
                    }
                    break;
                case 102:
                    if(textMode==2||textMode==0)
                    {
                        storyDialog.tick();
                    }
                    break;
                default:
                    break;
            }
            // State -1 is set just before quitting, so no repaint is attempted after that.
            if(state !=-1)
            {
                repaintNow();
            }
            // Busy-waits with yield until a full frame has passed; a frame that already took
            // longer starts the next one at once.
            while(System.currentTimeMillis()-start<frameDelay)
            {
                Thread.yield();
            }
        }
    }
    /**
     * Draws anchored at the top-left corner and does nothing for a null image, so callers can pass
     * images that may not be loaded.
     */
    public static final void drawImage(Graphics g,Image image,int x,int y)
    {
        if(image!=null)
        {
            g.drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
        }
    }
    /**
     * Draws through DirectGraphics so the manipulation code (flip or rotation) can be applied
     * while drawing.
     */
    public static final void drawImageTransformed(Graphics g,Image img,int x,int y,int manipulation)
    {
        DirectGraphics directGraphics=
                DirectUtils.
                getDirectGraphics(g);
        directGraphics.drawImage(img,x,y,Graphics.TOP|Graphics.LEFT,manipulation);
    }
    // Returns the item group that the given item index falls into.
    public final int getItemCategory(int index)
    {
        // Adds group sizes until the total passes the index: index 9 gives totals 7 then 10, so
        // group 1; indexes of 35 and above give -1.
        int total=0;
        int length=itemGroupSizes.length;
        for(int i=0;i<length;i++)
        {
            if((total+=itemGroupSizes[i])>index)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Builds the 17-pixel icon grid for the bag (kind 0, right half, with quality colours) or for
     * the shop (left half), with 5 and 3 given as its dimensions.
     */
    private MenuList createItemGrid(int kind)
    {
        MenuList menu;
        if(kind==0)
        {
            (menu=
            new MenuList(selectFrames(bagItems),
            screenWidth/2,6,5,3)).qualities=bagItemFlags;
        }
        else
        {
            menu=
            new MenuList(selectFrames(shopItemIds),
            screenWidth/2-62,6,5,3);
        }
        menu.cellWidth =17;
        menu.cellHeight=17;
        menu.spacing=1;
        menu.drawBackground=false;
        menu.wrapAround=false;
        menu.focus();
        menu.gridMode=true;
        // Layout is computed after the cell size and spacing are set, so the grid uses them.
        menu.layoutGrid();
        return menu;
    }
    /**
     * Builds the seven equipment cells at the fixed rectangles of the equipment page, with the
     * quality colours of the equipped items.
     */
    private MenuList createEquipGrid()
    {
        MenuList menu;
        (menu=
        new MenuList(selectFrames(equippedItems),
                0,0,
                equipSlotCount,1)).qualities=equippedFlags;
        menu.setLayout(equipSlotX,equipSlotY,equipSlotWidths,equipSlotHeights);
        menu.drawBackground=false;
        menu.wrapAround=false;
        menu.setFramed(true);
        menu.gridMode=true;
        menu.customLayout=true;
        menu.layoutGrid();
        return menu;
    }
    /**
     * Maps each item id to its icon in itemIcons, leaving null for ids below 0; itemIcons must
     * already be loaded.
     */
    private Image[] selectFrames(byte[] items)
    {
        Image[] images=new Image[items.length];
        for(int i=0;i<items.length;i++)
        {
            if(items[i]>=0)
            {
                images[i]=itemIcons[items[i]];
            }
        }
        return images;
    }
    /**
     * Draws the text four times offset by one pixel left, right, up and down in the outline
     * colour, then once on top in the text colour.
     */
    public static final
    void drawOutlinedString(Graphics graphics,String s,
    int x,int y,int outlineColor,int textColor)
    {
        graphics.setColor(outlineColor);
        graphics.drawString(s,x-1,y,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(s,x+1,y,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(s,
                x,y-1,Graphics.TOP|Graphics.LEFT);
        graphics.drawString(s,
                x,y+1,Graphics.TOP|Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(s,
                x,y,Graphics.TOP|Graphics.LEFT);
    }
    /**
     * Appending a newline makes the last line flush. A line ends when the running width reaches
     * maxWidth or at a newline. With 6-pixel glyphs and maxWidth 20, "abcdef" breaks at 'd' (width
     * 24) into "abc" and "def". The breaking character starts the next line at width 0, and a
     * newline is skipped.
     */
    public static final String[] wrapText(String s,int maxWidth)
    {
        int startIndex=0;
        int lineWidth=0;
        Vector lines=new Vector();
        String padded;
        int len=(padded=s+'\n').length();
        for(int i=0;i<len;i++)
        {
            if((lineWidth+=smallFont.charWidth(padded.charAt(i)))>=maxWidth||padded.charAt(i)=='\n')
            {
                lines.addElement(new String(padded.substring(startIndex,i)));
                startIndex=i;
                if(padded.charAt(i)=='\n')
                {
                    startIndex++;
                }
                lineWidth=0;
            }
        }
        int count;
        String[] result=new String[count=lines.size()];
        for(int i=0;i<count;i++)
        {
            result[i]=(String)lines.elementAt(i);
        }
        return result;
    }
    /**
     * Sets up a new player and the item and skill tables, runs /var.s to declare script variables,
     * then either restores the role's save and queues its map and script or starts /start.s. Both
     * paths leave scriptMode at 3 for the run loop.
     */
    public final void startGame(boolean restoreGame)
    {
        beginLoading("");
        spriteData=mapArchive.getBytes("/x.spr");
        player=new Actor(0,0);
        player.kind=1;
        expThreshold=calcExpRequired();
        equipmentData=mapArchive.getBytes("/arm.g");
        // The first two bytes of the table are its record count, read as a big-endian value.
        itemCount=(equipmentData[0]<<8)|(equipmentData[1]&0xff);
        equipNames=new String[itemCount];
        equipDescriptions=new String[itemCount];
        loadNamePairs("/arm.ini",itemCount,equipNames,equipDescriptions);
        skillData=mapArchive.getBytes("/sk.g");
        // itemCount now becomes the skill count; the arrays below and the save loops use this
        // value.
        itemCount=(skillData[0]<<8)|(skillData[1]&0xff);
        skillNames=new String[itemCount];
        skillDescriptions=new String[itemCount];
        loadNamePairs("/sk.ini",itemCount,skillNames,skillDescriptions);
        mapOffsetY=mapOffsetX=0;
        skillLevels=new byte[itemCount];
        bagItems=new byte[30];
        bagItemFlags=new byte[30];
        for(int i=0;i<30;i++)
        {
            bagItems[i]=-1;
            bagItemFlags[i]=0;
        }
        for(int i=0;i<equipSlotCount;i++)
        {
            equippedItems[i]=-1;
            equippedFlags[i]=0;
        }
        // Every skill starts unlearned except 0 and 2, and skill 2 is the one active.
        for(int i=1;i<itemCount;i++)
        {
            skillLevels[i]=0;
        }
        skillLevels[0]=1;
        skillLevels[2]=1;
        activeSkill=2;
        selectedSlot=0;
        // The loading screen is shown before loadScriptVars, which runs its script to the end on
        // this thread.
        state=13;
        repaintNow();
        loadScriptVars();
        if(restoreGame)
        {
            try
            {
                RecordStore saveRecord=
                RecordStore.openRecordStore("S"+playerName,true);
                // No save record: the script queue left empty by loadScriptVars means nothing
                // runs.
                if(saveRecord.getNumRecords()<=0)
                {
                    scriptMode=3;
                    saveRecord.closeRecordStore();
                    return;
                }
                // Mode 5 stops the run thread's stepScript from touching the queue while the
                // record is parsed.
                scriptMode=5;
                scriptLines.removeAllElements();
                loadedMapName=" ";
                beginLoading("");
                repaintNow();
                byte[] data=saveRecord.getRecord(1);
                ByteArrayInputStream bais=new ByteArrayInputStream(data);
                DataInputStream ois=new DataInputStream(bais);
                // Values are assigned by position, so the save must have been written after the
                // same /var.s declarations.
                short varCount=ois.readShort();
                for(int i=0;i<varCount;i++)
                {
                    ((ScriptVar)scriptVars.elementAt(i)).value=ois.readInt();
                }
                mapOffsetX=ois.readShort();
                mapOffsetY=ois.readShort();
                player.level=ois.readShort();
                player.exp=ois.readInt();
                player.gold=ois.readInt();
                expThreshold=ois.readInt();
                player.hp=ois.readInt();
                player.maxHp=ois.readInt();
                player.mana=ois.readInt();
                player.maxMana=ois.readInt();
                player.attack=ois.readInt();
                player.defense=ois.readInt();
                player.worldX=ois.readShort();
                player.worldY=ois.readShort();
                player.screenX=ois.readShort();
                player.screenY=ois.readShort();
                player.facing=ois.readByte();
                player.stamina=ois.readInt();
                player.maxStamina=ois.readInt();
                player.statPoints=ois.readShort();
                player.skillPoints=ois.readShort();
                player.strength=ois.readShort();
                player.agility=ois.readShort();
                player.vitality=ois.readShort();
                player.energy=ois.readShort();
                player.hitRate=ois.readByte();
                activeSkill=ois.readByte();
                for(int i=0;i<itemCount;i++)
                {
                    skillLevels[i]=ois.readByte();
                }
                for(int i=0;i<30;i++)
                {
                    bagItems[i]=ois.readByte();
                    bagItemFlags[i]=ois.readByte();
                }
                updateQuickSlots();
                for(int i=0;i<equipSlotCount;i++)
                {
                    equippedItems[i]=ois.readByte();
                    equippedFlags[i]=ois.readByte();
                }
                // Map and script names follow as a one-byte length and that many bytes, as written
                // by saveGame.
                byte[] mapBuf=new byte[ois.readByte()];
                ois.read(mapBuf);
                mapName=new String(mapBuf);
                byte[] scriptBuf=new byte[ois.readByte()];
                ois.read(scriptBuf);
                String scriptName=new String(scriptBuf);
                // The saved position is kept aside because loading the map resets the player;
                // finishLoading puts it back when the map script reaches 'I'.
                savedMapX=mapOffsetX;
                savedMapY=mapOffsetY;
                savedPlayerX=player.worldX;
                savedPlayerY=player.worldY;
                savedScreenX=player.screenX;
                savedScreenY=player.screenY;
                savedFacing=player.facing;
                // The queue replays the saved map through two script lines: 'M' opens the map
                // archive and '6' starts the saved map script.
                loadedLines=0;
                queueScriptLine("M"+mapName);
                queueScriptLine("6"+scriptName);
                ois.close();
                bais.close();
                saveRecord.closeRecordStore();
            }
            catch(Exception exception)
            {
                // Any read failure abandons the restore, returns to the title and unblocks key
                // input.
                returnToTitle();
                busy=false;
            }
            System.gc();
            scriptMode=3;
        } else {
            loadScript(commonArchive, "/start.s");
            scriptMode=3;
        }
        player.skillIndex=activeSkill;
    }
    // Reads comma separated name/description pairs.
    private void loadNamePairs(String filePath,int count,String[] names,String[] descriptions)
    {
        // Fields are separated by commas and alternate name, description: "A,a,B,b," fills
        // names[0]="A", descriptions[0]="a", names[1]="B", descriptions[1]="b". Text after the
        // last comma is ignored.
        String text=mapArchive.getText(filePath);
        int fieldCount=0;
        int lastStart=0;
        int len=text.length();
        for(int i=0;i<len;i++)
        {
            if(text.charAt(i)==',')
            {
                if(fieldCount%2==0)
                {
                    names[fieldCount/2]=
                        new String(text.substring(lastStart,i));
                }
                else
                {
                    descriptions[fieldCount/2]=
                    new String(text.substring(lastStart,i));
                }
                fieldCount++;
                lastStart=i+1;
            }
        }
    }
    public final boolean saveGame()
    {
        // The role list entry becomes "name level" plus a level suffix before the game data is
        // written.
        updateRoleEntry(playerName+" "+
        player.level+"\u7ea7",playerName);
        try
        {
            ByteArrayOutputStream baos=
                new ByteArrayOutputStream();
            DataOutputStream oos=
                new DataOutputStream(baos);
            // The field order here must stay identical to the reading order in startGame.
            int length=scriptVars.size();
            oos.writeShort(length);
            for(int i=0;i<length;i++)
            {
                oos.writeInt(((ScriptVar)scriptVars.elementAt(i)).value);
            }
            oos.writeShort(mapOffsetX);
            oos.writeShort(mapOffsetY);
            oos.writeShort(player.level);
            oos.writeInt(player.exp);
            oos.writeInt(player.gold);
            oos.writeInt(expThreshold);
            oos.writeInt(player.hp);
            oos.writeInt(player.maxHp);
            oos.writeInt(player.mana);
            oos.writeInt(player.maxMana);
            oos.writeInt(player.attack);
            oos.writeInt(player.defense);
            oos.writeShort(player.worldX);
            oos.writeShort(player.worldY);
            oos.writeShort(player.screenX);
            oos.writeShort(player.screenY);
            oos.writeByte(player.facing);
            oos.writeInt(player.stamina);
            oos.writeInt(player.maxStamina);
            oos.writeShort(player.statPoints);
            oos.writeShort(player.skillPoints);
            oos.writeShort(player.strength);
            oos.writeShort(player.agility);
            oos.writeShort(player.vitality);
            oos.writeShort(player.energy);
            oos.writeByte(player.hitRate);
            oos.writeByte(activeSkill);
            for(int i=0;i<itemCount;i++)
            {
                oos.writeByte(skillLevels[i]);
            }
            for(int i=0;i<30;i++)
            {
                oos.writeByte(bagItems[i]);
                oos.writeByte(bagItemFlags[i]);
            }
            for(int i=0;i<equipSlotCount;i++)
            {
                oos.writeByte(equippedItems[i]);
                oos.writeByte(equippedFlags[i]);
            }
            // Each name is stored as a one-byte length followed by its bytes, so a name must fit
            // in that one byte to read back.
            oos.writeByte(mapName.length());
            oos.write(mapName.getBytes());
            oos.writeByte(currentScript.length());
            oos.write(currentScript.getBytes());
            RecordStore saveRecord;
            // Each role keeps its whole save in record 1 of its own "S"+name store.
            if((saveRecord=
            RecordStore.openRecordStore(
            "S"+playerName,true)).getNumRecords()>0)
            {
                saveRecord.setRecord
                (1,baos.toByteArray(),0,
                baos.toByteArray().length);
            }
            else
            {
                saveRecord.addRecord(
                    baos.toByteArray(),0,
                    baos.toByteArray().length);
            }
            saveRecord.closeRecordStore();
            oos.close();
            baos.close();
            return true;
        }
        catch(Exception ex){return false;}
    }
    /**
     * Drops the shared actor frames, empties the actors vector and starts a fresh 20-entry frame
     * cache; callers must add the player again, as loadMap does.
     */
    public static final void resetImageCache()
    {
        Actor.barFrames=null;
        Actor.hitFrames=null;
        actors.removeAllElements();
        cachedImageKeys=null;
        cachedImages=null;
        System.gc();
        cachedImageKeys=new String[
                maxCachedImages];
        cachedImages=new Image[
                maxCachedImages][1];
        cachedImageCount=0;
    }
    public static final Image[] getCachedFrames(
            PakArchive archive,String key,int width,int height)
    {
        // Keys are compared with compareTo, so a key stored earlier is found by equal text.
        int index=-1;
        for(int i=0;i<cachedImageCount;i++)
        {
            if(key.compareTo(cachedImageKeys[i])==
                    0)
            {
                index=i;
                break;
            }
        }
        if(index==-1)
        {
            // A new key is cut into frames on first use and kept until the next reset.
            cachedImageKeys[
            cachedImageCount]=key;
            cachedImages[cachedImageCount]=
            splitImageFrames(
            archive.getImage(key),
            width,height,-1);
            cachedImageCount++;
            return cachedImages[
            cachedImageCount-1];
        }
        return cachedImages[index];
    }
    /**
     * Reports whether the store holds any record; the store is created if it did not exist.
     */
    private boolean recordStoreHasData(String recordName)
    {
        try
        {
            RecordStore saveRecord;
            if((saveRecord=
            RecordStore.openRecordStore(recordName,true)).getNumRecords()>0)
            {
                saveRecord.closeRecordStore();
                return true;
            }
            saveRecord.closeRecordStore();
            return false;
        }
        catch(Exception exception)
        {
            return false;
        }
    }
    /**
     * Gives the experience value for the current level. Levels 0 to 2 use fixed values. Higher
     * levels scale expThreshold down by band: at level 3 with expThreshold 1000 the result is
     * 1000*200/105 = 1904, and at level 7 it is 1000*162/105 = 1542.
     */
    public final int calcExpRequired()
    {
        if(player.level==0)
        {
            return 100;
        }
        if(player.level==1)
        {
            return 400;
        }
        if(player.level==2)
        {
            return 1000;
        }
        if(player.level>2&&player.level<7)
        {
            return (expThreshold*(200-(player.level-3)*10))/105;
        }
        if(player.level>=7&&player.level<=10)
        {
            return (expThreshold*(170-(player.level-6)*8))/105;
        }
        if(player.level>=11&&player.level<20)
        {
            return (expThreshold*(150-(player.level-10)*5))/102;
        }
        if(player.level>=20&&player.level<30)
        {
            return (expThreshold*(130-(player.level-19)*2))/105;
        }
        // From level 30 on each step adds 2%, so 10000 becomes 10200.
        return (expThreshold*102)/100;
    }
    public final void levelUp()
    {
        // The new value is derived before level is incremented, so calcExpRequired sees the old
        // level.
        expThreshold=calcExpRequired();
        // Maximum health and mana grow 3% and stamina 5%, all refilled: 200 maximum health becomes
        // 206.
        player.maxHp=(player.maxHp*103)/100;
        player.hp=player.maxHp;
        player.maxMana=(player.maxMana*103)/100;
        player.mana=player.maxMana;
        player.maxStamina=(player.maxStamina*105)/100;
        player.stamina=player.maxStamina;
        player.statPoints+=5;
        player.skillPoints++;
        player.level++;
        // Hit rate is clamped to 100 so it stays a usable percentage.
        if(player.hitRate>100)
        {
            player.hitRate=100;
        }
        // Each level-up is saved immediately.
        saveGame();
    }
    public final void loadMapArchive(String nextMapName)
    {
        // Always enters loading and records the name for loadMapScript, even when the archive is
        // already open.
        state=13;
        pendingMapName=nextMapName;
        // Reopening is skipped when the same archive is already loaded.
        if(loadedMapName.compareTo(nextMapName)==0)
        {
            return;
        }
        // Shared sprite frames, tiles and the image cache are released before the new archive is
        // opened.
        if(Actor.hitFrames!=null)
        {
            Actor.hitFrames=null;
        }
        if(Actor.barFrames!=null)
        {
            Actor.barFrames=null;
        }
        releaseTiles();
        resetImageCache();
        mapArchive=null;
        System.gc();
        mapName=nextMapName;
        loadedMapName=nextMapName;
        mapArchive=new PakArchive(nextMapName,true);
    }
    public final int firstVisibleCol()
    {
        // First tile column in view: offset -40 with 16-pixel tiles gives column 2.
        if(tileWidth<=0)
        {
            return 0;
        }
        return Math.abs(mapOffsetX)/tileWidth;
    }
    public final int firstVisibleRow()
    {
        if(tileHeight<=0)
        {
            return 0;
        }
        return Math.abs(mapOffsetY)/tileHeight;
    }
    public final int visibleColCount()
    {
        // One extra column is drawn to cover a partly visible tile, except when the map's right
        // edge lines up exactly with the screen's edge.
        if((mapCols*tileWidth+mapOffsetX)==screenWidth)
        {
            return visibleCols;
        }
        return visibleCols+1;
    }
    public final int visibleRowCount()
    {
        if((mapRows*tileHeight+mapOffsetY)==screenHeight)
        {
            return visibleRows;
        }
        return visibleRows+1;
    }
    public final byte getCellLayer(int x,int y,int layer)
    {
        // Cells are stored row by row, so (x, y) is cell mapCols*y+x.
        return getCellValue(mapCols*y+x,layer);
    }
    public final byte getCellValue(int index,int layer)
    {
        // The 4-byte header is skipped, and the absolute value is taken because a negative byte
        // marks a blocked cell in isWalkable while still naming a tile.
        return (byte)Math.abs(mapData[index*bytesPerCell+layer+4]);
    }
    public final byte readMapByte()
    {
        byte b=mapData[mapReadPos];
        mapReadPos++;
        return b;
    }
    /**
     * Replaces the display with a form whose commands are handled in commandAction.
     */
    public final void showLevelPurchase()
    {
        Form form =new Form("\u5173\u5361\u8d2d\u4e70");
        form.append("\u672c\u5173\u662f\u6536\u8d39\u5173\uff0c\u9700\u8981\u77ed\u4fe1\u8d2d\u4e70\uff01\u70b9\u51fb\u786e\u5b9a\u53d1\u9001\u77ed\u4fe1\uff08\u5c0f\u63d0\u793a\uff1a\u6bcf\u9694\u4e24\u4e2a\u514d\u8d39\u5173\u4f1a\u6709\u4e00\u4e2a\u6536\u8d39\u5173\uff09\uff01\u4fe1\u606f\u6210\u529f\u53d1\u9001\u6bcf\u6b21\u6536\u53d6\u4e00\u5143\u4eba\u6c11\u5e01\uff01");
        form.addCommand(confirmCommand);
        form.addCommand(closeCommand);
        form.setCommandListener(this);
        MidletHost.display.setCurrent(form);
    }
    public final boolean loadMap(String fileName,String tileName)
    {
        System.gc();
        // Flags are reloaded from the store on every load.
        loadPaidFlags();
        // For each gated map file whose flag is still 0 the purchase form is shown; the map below
        // still loads, because the form only replaces the current display.
        if(fileName.compareTo("/1d.m")==0&&paidLevelFlags[10]==0)
        {
            showLevelPurchase();
        }
        if(fileName.compareTo("/2c.m")==0&&paidLevelFlags[11]==0)
        {
            showLevelPurchase();
        }
        if(fileName.compareTo("/2d.m")==0&&paidLevelFlags[12]==0)
        {
            showLevelPurchase();
        }
        if(fileName.compareTo("/3c.m")==0&&paidLevelFlags[13]==0)
        {
            showLevelPurchase();
        }
        if(fileName.compareTo("/3d.m")==0&&paidLevelFlags[14]==0)
        {
            showLevelPurchase();
        }
        if(fileName.compareTo("/4c.m")==0&&paidLevelFlags[15]==0)
        {
            showLevelPurchase();
        }
        if(fileName.compareTo("/4d.m")==0&&paidLevelFlags[16]==0)
        {
            showLevelPurchase();
        }
        // Mode 4 keeps the script paused while the map is parsed.
        scriptMode=4;
        mapOffsetY=mapOffsetX=0;
        // The path of the script currently running is kept so saveGame can store it.
        currentScript=scriptPath;
        mapObjectNames=null;
        // Clearing the cache also empties actors; the player is added back at index 0 so enemy
        // loops can start at 1.
        resetImageCache();
        actorIdCounter=0;
        actors.addElement(player);
        player.reset();
        levelAtEntry=player.level;
        mapReadPos=0;
        mapData=mapArchive.getBytes(fileName);
        // Header bytes: columns, rows, tile width and tile height.
        mapCols=readMapByte();
        mapRows=readMapByte();
        tileWidth=readMapByte();
        tileHeight=readMapByte();
        // The cell layers are skipped here and read later through getCellValue.
        mapReadPos=
        mapReadPos+mapCols*mapRows*bytesPerCell;
        byte objectCount=readMapByte();
        mapObjectNames=new String[objectCount];
        mapObjectIds=new int[objectCount];
        int objectIndex=0;
        for(int i=0;i<objectCount;i++)
        {
            // Each object is a big-endian two-byte cell index, a name length and the name, used as
            // a walk-on script path by movePlayer.
            int objectId=(readMapByte()<<8)|(readMapByte()&0xff);
            byte nameLength=readMapByte();
            mapObjectIds[objectIndex]=objectId;
            String objectName=
            new String(mapData,mapReadPos,nameLength);
            mapReadPos=mapReadPos+nameLength;
            mapObjectNames[objectIndex]=objectName;
            objectIndex++;
        }
        // One more byte after the object table is read and not used.
        readMapByte();
        loadTiles(tileName);
        tileImageName=tileName;
        // Whole tiles on screen: 128/16 gives 8 columns.
        visibleCols=screenWidth/tileWidth;
        visibleRows=screenHeight/tileHeight;
        // Mode 3 lets the script continue after the map is loaded.
        scriptMode=3;
        return true;
    }
    public final void releaseTiles()
    {
        effects.removeAllElements();
        mapTiles=null;
        System.gc();
    }
    public final void loadTiles(String name)
    {
        System.gc();
        releaseTiles();
        // Tiles are cut at the map's tile size; layer values 1..n select mapTiles[n-1].
        mapTiles=splitImageFrames(mapArchive.getImage(name),tileWidth,tileHeight,-1);
        System.gc();
    }
    /**
     * Returns the object entry for a cell index, or -1 when none is placed there.
     */
    public final int findMapObject(int tile)
    {
        for(int i=0;i<mapObjectIds.length;i++)
        {
            if(tile==mapObjectIds[i]&&mapObjectNames[i]!=null)
            {
                return i;
            }
        }
        return -1;
    }
    public static final boolean isFireKey(int key)
    {
        // Keys -5 and -6 and the 5 key act as the fire key.
        if(key!=-6&&key!=KEY_NUM5&&key!=-5)
        {
            return false;
        }
        return true;
    }
    /**
     * Fire or a number key: talks to an adjacent actor when slot 4 is chosen, otherwise casts the
     * chosen skill if it is learned.
     */
    private void useSkill()
    {
        if(player.actionState==0)
        {
            Actor actor;
            // Talking needs the player to be stopped by an actor and not by terrain, with a known
            // actor and a valid cell, and slot 4 chosen.
            if(!canMove(player)&&!dialogOpen&&!blockedByTerrain&&(actor=findActor(collidedActorId))!=null&&collisionTile>=0&&collisionTile<mapCols*mapRows&&selectedSlot==4)
            {
                if(actor.touchScript!=null)
                {
                    loadScript(mapArchive,actor.touchScript);
                }
                scriptMode=3;
                return;
            }
            // Outside dialog, a skill whose field 1 is nonzero is refused with a speech bubble.
            if(!dialogOpen&&getSkillStat(player.skillIndex,1)!=0)
            {
                player.say("\u8fd9\u8fb9\u4e0d\u884c",500);
                return;
            }
            if(skillLevels[selectedSlot]>0)
            {
                if(player.skillIndex>=0)
                {
                    // Type-1 skills heal by skillPower when mana covers the cost in field 5,
                    // before the action starts.
                    if(getSkillStat(player.skillIndex,8)==1&&player.mana>=getSkillStat(player.skillIndex,5))
                    {
                        addHealth(skillPower(player.skillIndex));
                    }
                    // Skill 0 is refused at full health.
                    if(player.skillIndex==0&&player.hp>=player.maxHp)
                    {
                        player.say("\u751f\u547d\u503c\u5df2\u6ee1",500);
                        return;
                    }
                    // Action 3 starts with the skill's field 9 as its duration.
                    player.startAction((byte)3,getSkillStat(player.skillIndex,9));
                    return;
                }
            } else
            {
                player.say("\u9b54\u6cd5\u4e0d\u8db3",500);
            }
        }
    }
    /**
     * Applies the item's effect first, because applyItemStats reads the quality from
     * bagItemFlags[index], then empties the slot and its icon.
     */
    public final void consumeBagItem(int index)
    {
        applyItemStats(bagItems[index],1,index);
        bagItems[index]=-1;
        if(bagMenu!=null)
        {
            bagMenu.icons[index]=null;
        }
        bagItemFlags[index]=0;
    }
    /**
     * Builds the pause menu with the sound label suffixed by the current setting and switches to
     * state 18.
     */
    public final void openOptionsMenu()
    {
        int length;
        String[] menuItems=new String[length=pauseMenuItems.length];
        for(int i=0;i<length;i++)
        {
            if(i==1)
            {
                if(settings[0]==1)
                {
                    menuItems[i]=pauseMenuItems[i]+"\u5f00";
                }
                else
                {
                    menuItems[i]=pauseMenuItems[i]+"\u5173";
                }
            }
            else
            {
                menuItems[i]=pauseMenuItems[i];
            }
        }
        optionsMenu=new MenuList(null,menuItems,22,12,length,1,56);
        optionsMenu.center();
        optionsMenu.focus();
        optionsMenu.setFramed(true);
        state =18;
    }
    /**
     * Routes each key to the handler of the current state; while busy all keys are ignored.
     */
    public final void keyPressed(int key)
    {
        if(busy)
        {
            return;
        }
        switch(state)
        {
            case 11:
                switch(key)
                {
                    case -7:
                        {
                            // The tab icons are cut fresh each time; menus closing from this bar
                            // null them again.
                            Image[] tabIcons=
                            splitImageFrames(commonArchive.
                            getImage("/i.png"),16,16,-1);
                            tabMenu=new MenuList(tabIcons,(screenWidth-90)/2,
                                    screenHeight-75,1,5);
                            tabMenu.layoutGrid();
                            tabMenu.cellWidth =18;
                            tabMenu.cellHeight=18;
                            tabMenu.labels=tabNames;
                            tabMenu.focus();
                            state =16;
                            break;
                        }
                    case -6:
                        openOptionsMenu();
                        break;
                    case -5:
                        useSkill();
                        break;
                    case -4:
                        rightHeld=true;
                        break;
                    case -3:
                        leftHeld=true;
                        break;
                    case -2:
                        downHeld=true;
                        break;
                    case -1:
                        upHeld=true;
                        break;
                    // '#' uses the first bag item 0 or 1... right quick slot holds items 2 or 3,
                    // and '*' uses the left one holding 0 or 1; the HUD icons are recomputed
                    // afterwards.
                    case KEY_POUND:
                        if(findBagItem(2,3)>-1)
                        {
                            consumeBagItem(rightQuickSlot);
                            updateQuickSlots();
                        }
                        break;
                    case KEY_STAR:
                        if(findBagItem(0,1)>-1)
                        {
                            consumeBagItem(leftQuickSlot);
                            updateQuickSlots();
                        }
                        break;
                    // Key 0 opens the shop directly from the map.
                    case KEY_NUM0:
                        openShop();
                        break;
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                        System.gc();
                        // Keys 1 to 8 pick skill slot 0 to 7, show its name for 20 frames, and
                        // cast at once.
                        selectedSlot=key-KEY_NUM1;
                        player.skillIndex=selectedSlot;
                        messageTimer=0;
                        useSkill();
                        break;
                    // Key 9 opens the SMS item list; menuSelected handles the choice by index.
                    case KEY_NUM9:
                        {
                            String[] shopItems={
                            "\u8840\u74f6x3 \u4e00\u5143\u4eba\u6c11\u5e01",
                            "\u84dd\u74f6x2 \u4e00\u5143\u4eba\u6c11\u5e01",
                            "\u7089\u77f3x1 \u4e00\u5143\u4eba\u6c11\u5e01"};
                            smsShopMenu=
                            new MenuList("\u77ed\u4fe1\u8d2d\u4e70",shopItems,20,22,5,1,150);
                            smsShopMenu.center();
                            smsShopMenu.fitToItems();
                            smsShopMenu.focus();
                            state =25;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 14:
                // A timed message can be closed early with the fire or soft keys.
                if(key==-5||key==-6||key==-7||key==-11)
                {
                    closeMessage();
                }
                break;
            case 16:
                tabMenu.handleKey(key);
                if(key==-7||key==-11)
                {
                    tabMenu=null;
                    System.gc();
                    state =11;
                }
                break;
            case 17:
                // The stats screen has two views: 7 rows of stats, or 3 rows scrolled to offset 7
                // with the allocation list active.
                if(statsMenu.visibleRows==3)
                {
                    if(key==-1||key==-2)
                    {
                        statAllocMenu.handleKey(key);
                    }
                    if(key==-4||key==KEY_NUM5||key==-5)
                    {
                        menuSelected(statAllocMenu,0,statAllocMenu.getSelected());
                    }
                }
                // Key -6 toggles between the two views and moves focus to the list being shown.
                if(key==-6)
                {
                    if(statsMenu.visibleRows==7)
                    {
                        statsMenu.visibleRows=3;
                        statsMenu.scrollOffset=7;
                        statAllocMenu.focus();
                        return;
                    }
                    statsMenu.visibleRows=7;
                    statsMenu.scrollOffset=0;
                    statsMenu.focus();
                    return;
                }
                if(key==-7||key==-11)
                {
                    statsMenu=null;
                    statAllocMenu=null;
                    System.gc();
                    // Map tiles were freed when the stats opened, so they are reloaded before
                    // returning to the tab bar.
                    loadTiles(tileImageName);
                    state=16;
                    tabMenu.focus();
                }
                break;
            case 18:
                optionsMenu.handleKey(key);
                if(key==-7||key==-11)
                {
                    optionsMenu=null;
                    System.gc();
                    state =11;
                }
                break;
            case 24:
                // An open action menu takes the keys; closing it returns focus to the grid the
                // action came from.
                if(actionMenu!=null)
                {
                    actionMenu.handleKey(key);
                    if(key==-7||key==-11)
                    {
                        if(actionMenu.items.equals(useDropOptions))
                        {
                            bagMenu.focus();
                        } else if( actionMenu.items.equals( unequipDropOptions))
                        {
                            equippedMenu.focus();
                        } else if( actionMenu.items.equals( buyOptions))
                        {
                            shopItemsMenu.focus();
                        } else if( actionMenu.items.equals(sellOptions))
                        {
                            bagMenu.focus();
                        }
                        actionMenu=null;
                        System.gc();
                    }
                    break;
                }
                if(!inShop)
                {
                    // Outside the shop, key -4 moves focus from the equipment grid to the bag.
                    if(equippedMenu.hasFocus())
                    {
                        if(key==-4)
                        {
                            bagMenu.focus();
                        }
                        equippedMenu.handleKey(key);
                    }
                } else if(shopItemsMenu.hasFocus())
                {
                    shopItemsMenu.handleKey(key);
                }
                if(bagMenu.hasFocus())
                {
                    bagMenu.handleKey(key);
                }
                // Leaving the inventory frees its images and reloads the combat frames, player
                // frames and tiles that openInventory released.
                if(key==-7||key==-11)
                {
                    itemIcons=null;
                    equipPageImage=null;
                    actionMenu=null;
                    bagMenu=null;
                    equippedMenu=null;
                    shopItemsMenu=null;
                    tabMenu.icons=null;
                    tabMenu=null;
                    inShop=false;
                    System.gc();
                    if(Actor.hitFrames==null)
                    {
                        Actor.hitFrames=
                        splitImageFrames(commonArchive.
                        getImage("/m0.png"),21,24,-1);
                    }
                    System.gc();
                    if(Actor.barFrames==null)
                    {
                        Actor.barFrames=splitImageFrames(commonArchive.
                        getImage("/m1.png"),26,7,-1);
                    }
                    System.gc();
                    if(player.frames==null)
                    {
                        player.frames=
                        splitImageFrames(commonArchive.
                        getImage("/rl.png"),21,28,-1);
                    }
                    loadTiles(tileImageName);
                    state =11;
                }
                break;
            case 25:
                smsShopMenu.handleKey(key);
                if(key==-7||key==-11)
                {
                    smsShopMenu=null;
                    state=11;
                }
                break;
            case 26:
                switch(key)
                {
                    // '#' declines: in the shop it returns to the shop grid, after death it runs
                    // /end.s and keeps two thirds of the gold, so 300 becomes 200.
                    case KEY_POUND:
                        if(paymentState==1)
                        {
                            updateQuickSlots();
                            actionMenu=null;
                            shopItemsMenu.focus();
                            state =24;
                            paymentState=0;
                            break;
                        }
                        if(paymentState==2)
                        {
                            state=11;
                            loadScript(commonArchive,"/end.s");
                            if(tabMenu!=null)
                            {
                                tabMenu = null;
                            }
                            if(player.gold>0)
                            {
                                player.gold=(player.gold*2)/3;
                            }
                            paymentState=0;
                            repaint();
                        }
                        break;
                    // '*' sends a message: in the shop it adds the selected shop item; after death
                    // it refills health and returns to play.
                    case KEY_STAR:
                        if(paymentState==1)
                        {
                            if(sendSms(smsNumber,paymentCodeB))
                            {
                                int index;
                                if((index=addToBag(shopItemIds[shopItemsMenu.getSelected()],false))>=0)
                                {
                                    bagItemFlags[index]=0;
                                }
                                bagMenu.icons=
                                    selectFrames(bagItems);
                                updateQuickSlots();
                                actionMenu=null;
                                shopItemsMenu.focus();
                                state =24;
                                paymentState=0;
                            }
                            break;
                        }
                        if(paymentState==2&&sendSms(smsNumber,paymentCodeC))
                        {
                            player.hp=player.maxHp;
                            player.actionState=0;
                            state=11;
                            paymentState=0;
                            repaint();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                if(skillDetailMenu!=null)
                {
                    // Spending a point needs the fire key, a point to spend, and a detail button
                    // reading as upgradeable; a level of -1 is raised twice to reach 1.
                    if(isFireKey(key)&&player.skillPoints>0&&skillDetailMenu.items[0].compareTo(upgradeTexts[0])==0)
                    {
                        player.skillPoints--;
                        int skillIdx=skillMenu.getSelected();
                        if(skillLevels[skillIdx]==-1)
                        {
                            skillLevels[skillIdx]++;
                        }
                        skillLevels[skillIdx]++;
                        showSkillDetail();
                    }
                    // Closing the detail rebuilds the skill grid and keeps the same skill
                    // selected.
                    if(key==-7||key==-11)
                    {
                        skillDetailMenu=null;
                        System.gc();
                        int skillIdx=skillMenu.getSelected();
                        createSkillMenu();
                        skillMenu.selected=skillIdx;
                        skillMenu.focus();
                    }
                    break;
                }
                skillMenu.handleKey(key);
                // The menu's own key handling is overridden: left and right step through
                // skillOrder from the current skill's position.
                int location=0;
                int orderLength=skillOrder.length;
                for(int i=0;i<orderLength;i++)
                {
                    if(skillOrder[i]==skillMenu.getSelected())
                    {
                        location=i;
                    }
                }
                if((key==-3||key==4)&&location>0)
                {
                    location--;
                }
                if((key==-4||key==6)&&location<orderLength-1)
                {
                    location++;
                }
                skillMenu.selected=skillOrder[location];
                // Leaving the skill screen frees its images and reloads the tiles and player
                // frames it released.
                if(key==-7||key==-11)
                {
                    skillMenu.icons=null;
                    skillMenu=null;
                    skillBgImage=null;
                    skillMaskImage=null;
                    tabMenu.icons=null;
                    tabMenu=null;
                    System.gc();
                    loadTiles(tileImageName);
                    if(player.frames==null)
                    {
                        player.frames=
                        splitImageFrames(commonArchive.
                        getImage("/rl.png"),21,28,-1);
                    }
                    state =11;
                }
                break;
            case 38:
                characterSelectMenu.handleKey(key);
                if(key==-7||key==-11)
                {
                    characterSelectMenu=null;
                    System.gc();
                    state=104;
                }
                break;
            case 50:
                slotActionMenu.handleKey(key);
                if(key==-7||key==-11)
                {
                    slotActionMenu=null;
                    System.gc();
                    state=38;
                    characterSelectMenu.focus();
                }
                break;
            case 52:
                // While paused only key -7 resumes.
                if(key==-7)
                {
                    resume();
                }
                break;
            // Any key on the title builds the start menu and moves to state 104.
            case 101:
                {
                    int length;
                    String[] menuItems=
                    new String[length=mainMenuItems.length];
                    for(int i=0;i<length;i++)
                    {
                        menuItems[i]=mainMenuItems[i];
                    }
                    startMenu=
                    new MenuList(null,menuItems,23,30,length,1,60);
                    startMenu.alignment=1;
                    state =104;
                    break;
                }
            case 102:
                if(textMode==2||textMode==0)
                {
                    storyDialog.handleKey(key);
                    if(key==-7||key==-11)
                    {
                        if(tabMenu!=null)
                        {
                            storyDialog=null;
                            System.gc();
                            state=16;
                            tabMenu.focus();
                        } else if(startMenu!=null)
                        {
                            storyDialog=null;
                            state=104;
                        } else if(optionsMenu!=null)
                        {
                            storyDialog=null;
                            state =18;
                        }
                        System.gc();
                    }
                }
                repaintNow();
                break;
            case 104:
                startMenu.handleKey(key);
                startMenuIndex=startMenu.getSelected();
                switch(key)
                {
                    // Keys -7 and -11 go back to the title screen.
                    case -11:
                    case -7:
                        state=101;
                        break;
                    case -6:
                    case -5:
                    case KEY_NUM5:
                        switch(startMenuIndex)
                        {
                            case 0:
                                openCharacterSelect();
                                state=38;
                                break;
                            case 1:
                                {
                                    String[] helpLines=
                                    wrapText(introTexts[0],screenWidth-18);
                                    storyDialog=
                                    new MenuList(null,helpLines,-2,5,8,1,screenWidth);
                                    storyDialog.highlight=false;
                                    storyDialog.textColor=0xFFFFFF;
                                    storyDialog.drawBackground=false;
                                    storyDialog.autoScroll=true;
                                    state =102;
                                    break;
                                }
                            case 2:
                                {
                                    String[] aboutLines=
                                    wrapText(introTexts[1],screenWidth-18);
                                    storyDialog=
                                    new MenuList(null,aboutLines,-2,5,8,1,screenWidth);
                                    storyDialog.highlight=false;
                                    storyDialog.textColor=0xFFFFFF;
                                    storyDialog.drawBackground=false;
                                    storyDialog.autoScroll=true;
                                    state =102;
                                    break;
                                }
                            case 3:
                                // State -1 stops repaints before the host quits.
                                state=-1;
                                MidletHost.quit();
                                return;
                            default:
                                break;
                        }
                        repaintNow();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }
    /**
     * Lists "new role" at index 0 followed by all stored role entries, newest first, and shows at
     * most five rows at a time.
     */
    private void openCharacterSelect()
    {
        String[] list={ "\u65b0\u5efa\u89d2\u8272" };
        try
        {
            RecordStore roleStore;
            if((roleStore=
            RecordStore.openRecordStore(
            "RLS",true)).getNumRecords()>0)
            {
                int count=roleStore.getNumRecords();
                list=new String[count+1];
                list[0]="\u65b0\u5efa\u89d2\u8272";
                ByteArrayInputStream bytearrayinputstream=null;
                DataInputStream datainputstream=null;
                for(int i=0;i<count;i++)
                {
                    byte[] record=roleStore.getRecord(i+1);
                    bytearrayinputstream=
                        new ByteArrayInputStream(record);
                    datainputstream=
                        new DataInputStream(bytearrayinputstream);
                    list[i+1]=datainputstream.readUTF();
                    datainputstream.close();
                    bytearrayinputstream.close();
                }
                datainputstream.close();
                bytearrayinputstream.close();
            }
            roleStore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
        // With no store or no records the list holds only the new-role entry.
        roleListSize=list.length;
        int count=roleListSize-1;
        // Newest entries first, keeping "new role" at the top
        for(int i=1;i<=count/2;i++)
        {
            // With four entries, i=1 swaps items 1 and 4 and i=2 swaps 2 and 3, reversing only the
            // entries after index 0.
            String temp=list[i];
            list[i]=list[count-i+1];
            list[count-i+1]=temp;
        }
        int maxVisible;
        if((maxVisible=roleListSize)>5)
        {
            maxVisible=5;
        }
        characterSelectMenu=new MenuList("\u9009\u62e9\u89d2\u8272",list,0,0,
                maxVisible,1,screenWidth-20);
        characterSelectMenu.alignment=1;
        characterSelectMenu.center();
        characterSelectMenu.focus();
    }
    protected final void keyReleased(int key)
    {
        // Any release clears all four flags, so releasing one of two held keys stops movement.
        rightHeld=false;
        leftHeld=false;
        downHeld=false;
        upHeld=false;
    }
    private int randomPercent(int baseValue,int percent,int spread)
    {
        // Scales baseValue by percent plus a random offset below spread: base 50, percent 60,
        // spread 30 gives 31% to 89%, so 15 to 44.
        return Math.abs(baseValue*(percent+random.nextInt()%spread)/100);
    }
    /**
     * Resolves one melee exchange for the attacker. A copy at double speed probes twice the step,
     * and canMove records which actor is in the way. The player hits enemies and the other case
     * hurts the player.
     */
    public final void attack(Actor attacker)
    {
        Actor attackerCopy=new Actor(attacker);
        attackerCopy.speed*=2;
        if(!canMove(attackerCopy)&&collidedActorId>0)
        {
            Actor defender=findActor(collidedActorId);
            if(attackerCopy.kind==1&&collidedActorId>0)
            {
                if(defender.attack>0)
                {
                    defender.flashHit();
                }
                // The hit lands when a roll from 1 to 100 is at most hitRate, so hit rate 80 gives
                // 80 chances in 100; player damage ignores the target's defence.
                if(Math.abs(random.nextInt()%100)+1<=player.hitRate)
                {
                    defender.hp-=player.attack;
                }
                // An enemy at or below zero health is killed and its drops and experience are
                // handed out.
                if(defender.hp<=0)
                {
                    killEnemy(defender,collidedActorId);
                }
            } else if(
                    player.hp>=0&&!blockedByTerrain)
            {
                int dmg;
                // Damage is the actor's attack minus a third of the player's defence, falling back
                // to a third of the attack: attack 30 and defence 45 give 15, defence 120 gives
                // 10.
                if((dmg=defender.attack-player.defense/3)<=0)
                {
                    dmg=defender.attack/3;
                }
                if(random.nextInt()%2!=1)
                {
                    // Skill 1 as the active skill cuts the damage to a fifth.
                    if(player.skillIndex==1)
                    {
                        player.hp-=dmg/5;
                    } else
                    {
                        player.hp-=dmg;
                    }
                }
                checkPlayerDeath();
            }
        }
    }
    public final void checkPlayerDeath()
    {
        // Death is health below zero; it opens the payment prompt in its death form.
        if(player.hp<0)
        {
            state=26;
            paymentState=2;
        }
    }
    /**
     * Hands out the rewards of a killed enemy and removes it. A roll from 0 to 99 picks the
     * reward: under 8 an equipment drop, 8 to 14 an item from group 0, above 90 gold. Experience
     * is always added and a level-up may follow.
     */
    public final void killEnemy(Actor enemy,int actorId)
    {
        int chance=Math.abs(random.nextInt()%100);
        int heroLevel;
        // The level used for drop tiers is clamped to 10..20.
        if((heroLevel=player.level)<=10)
        {
            heroLevel=10;
        }
        if(heroLevel>=20)
        {
            heroLevel=20;
        }
        if(chance<8)
        {
            byte item=0;
            int quality;
            // Higher tiers are tried first; each tier also decides whether the item gets that
            // tier's quality or stays plain.
            if(heroLevel==20&&random.nextInt()%10<3)
            {
                item=epicDrops[Math.abs(random.nextInt()%epicDrops.length)];
                if(random.nextInt()%10<3)
                {
                    quality=4;
                } else
                {
                    quality=0;
                }
            }
            else if(heroLevel>15&&random.nextInt()%10<4)
            {
                item=rareDrops[Math.abs(random.nextInt()%rareDrops.length)];
                if(random.nextInt()%10<4)
                {
                    quality=3;
                } else
                {
                    quality=0;
                }
            }
            else if(heroLevel>10&&random.nextInt()%10<5)
            {
                item=uncommonDrops[Math.abs(random.nextInt()%uncommonDrops.length)];
                if(random.nextInt()%10<5)
                {
                    quality=2;
                } else
                {
                    quality=0;
                }
            }
            else if(heroLevel>=3&&random.nextInt()%10<5)
            {
                item=commonDrops[Math.abs(random.nextInt()%commonDrops.length)];
                if(random.nextInt()%10<5)
                {
                    quality=1;
                } else
                {
                    quality=0;
                }
            }
            else
            {
                quality=0;
            }
            int slotIndex;
            // The quality is stored only when the bag had room.
            if((slotIndex=addToBag(item,false))>=0)
            {
                bagItemFlags[slotIndex]=(byte)quality;
            }
            messageTimer=20;
            popupText="\u5f97\u5230:"+equipNames[item];
        } else if(chance<15)
        {
            // Group 0 items 0 to 5 drop as plain quality.
            int offset=Math.abs(random.nextInt()%6);
            addToBag((byte)itemIndexInGroup(0,offset),false);
            messageTimer=20;
            popupText="\u5f97\u5230:"+equipNames[itemIndexInGroup(0,offset)];
        }
        else if(chance>90)
        {
            // Gold is 60% of the enemy's attack with a random spread of up to 29 points either
            // way.
            int reward=randomPercent(enemy.attack,60,30);
            player.gold+=reward;
            messageTimer=20;
            popupText="\u5f97\u5230:"+reward+"\u91d1\u5e01";
        }
        // Experience is maxHp/2*7/5: maxHp 100 gives 70.
        player.exp+=enemy.maxHp/2*7/5;
        if(enemy!=null)
        {
            loadScript(mapArchive,enemy.deathScript);
        }
        enemy.skillIndex=-1;
        // A floating effect is placed at the centre of the enemy.
        FloatEffect effect=new FloatEffect((byte)0,enemy,this,
        enemy.worldX+enemy.width/2,enemy.worldY+enemy.height/2);
        effects.addElement(effect);
        player.actionState=0;
        removeActor(actorId);
        // Compared with the value calcExpRequired gives for the current level; a level-up saves
        // the game and shows a message.
        if(player.exp>=calcExpRequired())
        {
            levelUp();
            showMessage("\u5347\u7ea7\u81f3:"+player.level,500,false);
        }
    }
    private int itemIndexInGroup(int group,int offset)
    {
        // Sum of the earlier group sizes plus the offset: group 2, offset 1 gives 7+3+1 = 11.
        int total=0;
        for(int i=0;i<group;i++)
        {
            total+=itemGroupSizes[i];
        }
        return total+offset;
    }
    // Item stats are big-endian shorts; the quality raises the base value.
    public static final int getItemStat(int itemIndex,int fieldIndex,int quality)
    {
        // One item is 20 bytes after the 2-byte count: item 3, field 2 sits at 60+4+2 = 66.
        // Quality raises the value by 5%, 18%, 20% or 50%, so 40 with quality 2 gives 47.
        int offset=itemIndex*equipStride*
        equipFieldBytes+fieldIndex*
        equipFieldBytes+1*equipFieldBytes;
        int value=(equipmentData[offset]<<8)|(equipmentData[offset+1]&0xff);
        switch(quality)
        {
            case 1:
                return (value*105)/100;
            case 2:
                return (value*118)/100;
            case 3:
                return (value*120)/100;
            case 4:
                return (value*150)/100;
            default:
                return value;
        }
    }
    /**
     * Same layout as item stats: skill 1, field 6 is read at 20+12+2 = 34, without quality
     * scaling.
     */
    public static final int getSkillStat(int skillId,int fieldIdx)
    {
        int offset=skillId*skillStride*
        skillFieldBytes+fieldIdx*
        skillFieldBytes+1*skillFieldBytes;
        return (skillData[offset]<<8)|(skillData[offset+1]&0xff);
    }
    private void createSkillMenu()
    {
        // Eight 16x16 icons placed at skillIconX/Y with 15-pixel cells; index equals skill id.
        Image[] icons=splitImageFrames(commonArchive.getImage("/mf.png"),16,16,-1);
        int[] sizes=new int[8];
        for(int i=7;i>=0;i--)
        {
            sizes[i]=15;
        }
        skillMenu=new MenuList(icons,0,0,8,1);
        skillMenu.setLayout(skillIconX,skillIconY,sizes,sizes);
        skillMenu.layoutGrid();
        skillMenu.drawBackground=false;
        skillMenu.customLayout=true;
        skillMenu.setFramed(true);
        skillMenu.focus();
    }
    /**
     * Builds the ten stat lines. Damage is shown as 80% to 120% of attack plus skillPower when the
     * active skill's field 1 is 2, so attack 50 with no bonus reads 40-60.
     */
    private String[] buildStatLines()
    {
        String[] statsMenuItems=new String[statLabels.length];
        statsMenuItems[0]=statLabels[0]+":"+player.level;
        statsMenuItems[1]=statLabels[1]+":"+player.exp;
        statsMenuItems[2]=statLabels[2]+":"+calcExpRequired();
        statsMenuItems[3]=statLabels[3]+":"+player.hp+"/"+player.maxHp;
        statsMenuItems[4]=statLabels[4]+":"+player.mana+"/"+player.maxMana;
        statsMenuItems[5]=statLabels[5]+":"+player.stamina+"/"+player.maxStamina;
        int bonus=0;
        if(
                getSkillStat(player.skillIndex,1)==2)
        {
            bonus=skillPower(player.skillIndex);
        }
        statsMenuItems[6]=statLabels[6]+":"+((player.attack*80)/100+bonus)+"-"+((player.attack*120)/100+bonus);
        statsMenuItems[7]=statLabels[7]+":"+player.defense;
        statsMenuItems[8]=statLabels[8]+":"+player.hitRate+"%";
        statsMenuItems[9]=statLabels[9]+":"+player.statPoints;
        return statsMenuItems;
    }
    private String[] buildAttributeLines()
    {
        String[] attribMenuItems=new String[statNames.length];
        attribMenuItems[0]=statNames[0]+" - "+player.strength;
        attribMenuItems[1]=statNames[1]+" - "+player.agility;
        attribMenuItems[2]=statNames[2]+" - "+player.vitality;
        attribMenuItems[3]=statNames[3]+" - "+player.energy;
        return attribMenuItems;
    }
    /**
     * Frees the map tiles and actor frames to make room, loads item icons, and builds the bag grid
     * and, outside the shop, the equipment page and grid.
     */
    private void openInventory()
    {
        mapTiles=null;
        Actor.hitFrames=null;
        Actor.barFrames=null;
        player.frames=null;
        System.gc();
        itemIcons=
            splitImageFrames(commonArchive.getImage("/a.png"),16,16,-1);
        if(!inShop)
        {
            equipPageImage=commonArchive.getImage("/p.png");
        }
        bagMenu=createItemGrid(0);
        if(!inShop)
        {
            equippedMenu=createEquipGrid();
        }
        state =24;
    }
    public final void updateSoundLabel()
    {
        String endText=onOffTexts[0];
        if(settings[0]==0)
        {
            endText=onOffTexts[1];
        }
        // Only item 1 is rewritten, to the current on/off suffix.
        optionsMenu.items[1] =pauseMenuItems[1]+endText;
    }
    /**
     * Handles a selection from whichever menu reports one, identified by reference, with action
     * and index as that menu supplies them.
     */
    public final void menuSelected(Object source,int action,int index)
    {
        if(source==smsShopMenu)
        {
            int n;
            // Choice 1 adds three of item 1, 2 adds two of item 3, 3 adds one of item 5, each only
            // when the message is sent successfully.
            if((n=smsShopMenu.getSelected()+1)==1&&
            sendSms(smsNumber,
            paymentCodeB))
            {
                addToBag((byte)1,
                false);
                addToBag((byte)1,
                false);
                addToBag((byte)1,
                false);
                messageTimer=20;
                popupText="\u5f97\u5230:"+equipNames[0];
            }
            if(n==2&&
            sendSms(smsNumber,
            paymentCodeB))
            {
                addToBag((byte)3,
                false);
                addToBag((byte)3,
                false);
                messageTimer=20;
                popupText="\u5f97\u5230:"+equipNames[2];
            }
            if(n==3&&
            sendSms(smsNumber,
            paymentCodeB))
            {
                addToBag((byte)5,
                false);
                messageTimer=20;
                popupText="\u5f97\u5230:"+equipNames[5];
            }
            System.out.println(" id : "+
            n);
            return;
        }
        if(source==tabMenu)
        {
            switch(index)
            {
                case 0:
                    // The map tiles are released while the stats screen is open.
                    mapTiles=null;
                    System.gc();
                    statsMenu=
                    new MenuList(null,buildStatLines(),
                    5,4,7,1,screenWidth-8);
                    statsMenu.setFramed(true);
                    statsMenu.textColor=0xFFFFFF;
                    statsMenu.highlight=false;
                    statsMenu.drawBackground=false;
                    statsMenu.fitToItems();
                    statAllocMenu=
                    new MenuList(null,buildAttributeLines(),
                    0,screenHeight/2-10,4,1,60);
                    statAllocMenu.setFramed(true);
                    statAllocMenu.drawBackground=false;
                    statAllocMenu.fitToItems();
                    state=17;
                    break;
                case 1:
                    openInventory();
                    break;
                case 2:
                    // Map tiles and player frames are released for the skill screen's images.
                    mapTiles=null;
                    player.frames=null;
                    System.gc();
                    skillBgImage=commonArchive.getImage("/sk.png");
                    skillMaskImage=commonArchive.getImage("/mk.png");
                    createSkillMenu();
                    state=28;
                    break;
                case 3:
                    {
                        String[] helpLines=wrapText(introTexts[0],screenWidth-18);
                        storyDialog=new MenuList(null,helpLines,-2,5,8,1,screenWidth);
                        storyDialog.highlight=false;
                        storyDialog.textColor=0xFFFFFF;
                        storyDialog.drawBackground=false;
                        storyDialog.autoScroll=true;
                        state =102;
                        textMode=0;
                        break;
                    }
                case 4:
                    forum=new ForumView(MidletHost.display);
                    forum.open(5);
                    break;
                default:
                    break;
            }
            return;
        }
        if(source==optionsMenu)
        {
            switch(index)
            {
                case 0:
                    optionsMenu=null;
                    state =11;
                    break;
                case 1:
                    if(settings[0]== 1)
                    {
                        setSound(false);
                    }
                    else
                    {
                        setSound(true);
                    }
                    updateSoundLabel();
                    break;
                case 2:
                    {
                        String[] helpLines=wrapText(introTexts[0],screenWidth-18);
                        storyDialog=new MenuList(null,helpLines,-2,5,8,1,screenWidth);
                        storyDialog.highlight=false;
                        storyDialog.textColor=0xFFFFFF;
                        storyDialog.drawBackground=false;
                        storyDialog.autoScroll=true;
                        state =102;
                        break;
                    }
                // Save and quit: the message is painted at once so it shows during the save, and
                // only a successful save returns to the title.
                case 3:
                    showMessage("\u6b63\u5728\u4fdd\u5b58\u6570\u636e...",4000,false);
                    repaintNow();
                    if(saveGame())
                    {
                        returnToTitle();
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Allocation needs a free point. Strength raises attack 3%, agility defence 2% and hit
        // rate by one up to 100, vitality maximum health and stamina 4%, energy maximum mana 3%.
        // Attack 100 becomes 103.
        if(source==statAllocMenu&&player.statPoints>0)
        {
            switch(statAllocMenu.getSelected())
            {
                case 0:
                    player.attack=(player.attack*103)/100;
                    player.strength++;
                    break;
                case 1:
                    player.defense=(player.defense*102)/100;
                    if(player.hitRate<100)
                    {
                        player.hitRate++;
                    }
                    player.agility++;
                    break;
                case 2:
                    player.maxStamina=(player.maxStamina*104)/100;
                    player.maxHp=(player.maxHp*104)/100;
                    player.vitality++;
                    break;
                case 3:
                    player.maxMana=(player.maxMana*103)/100;
                    player.energy++;
                    break;
                default:
                    break;
            }
            player.statPoints--;
            // Both lists are rebuilt so the new values show at once.
            statsMenu.items=buildStatLines();
            statAllocMenu.items=buildAttributeLines();
            return;
        }
        if(source==slotActionMenu)
        {
            switch(index)
            {
                case 0:
                    // Entering the game frees the title screens and starts a new game or restores
                    // the save found when the role was picked.
                    characterSelectMenu=null;
                    titleImage=null;
                    startMenu=null;
                    slotActionMenu=null;
                    System.gc();
                    startGame(restoreSavedPosition);
                    break;
                case 1:
                    // Deleting refreshes the role list and returns to it.
                    deleteRole(playerName);
                    slotActionMenu=null;
                    openCharacterSelect();
                    state=38;
                    break;
                default:
                    break;
            }
            return;
        }
        if(source==characterSelectMenu)
        {
            if(characterSelectMenu.getSelected()==0)
            {
                // Entry 0 opens the new-role form; commandAction handles its commands.
                Form newCharForm=new Form("\u65b0\u5efa\u89d2\u8272");
                nameField=new TextField("\u8f93\u5165\u73a9\u5bb6\u540d\u5b57:","",5,TextField.ANY);
                newCharForm.append(nameField);
                backCommand=new Command("\u8fd4\u56de",Command.BACK,0);
                okCommand=new Command("\u786e\u5b9a",Command.OK,0);
                newCharForm.addCommand(okCommand);
                newCharForm.addCommand(backCommand);
                newCharForm.setCommandListener(this);
                MidletHost.display.setCurrent(newCharForm);
                return;
            }
            roleEntry=characterSelectMenu.items[characterSelectMenu.getSelected()];
            // The role name is the first space-separated field of the chosen entry.
            playerName=getField(roleEntry,1," ");
            // Whether the role has a save decides between restoring and starting fresh.
            restoreSavedPosition=recordStoreHasData("S"+playerName);
            int length;
            String[] options=new String[length=characterOptions.length];
            for(int i=0;i<length;i++)
            {
                options[i]=characterOptions[i];
            }
            slotActionMenu=new MenuList(null,options,22,12,length,1,55);
            slotActionMenu.center();
            slotActionMenu.focus();
            slotActionMenu.setFramed(true);
            state=50;
            return;
        }
        if(source==shopItemsMenu)
        {
            if(action==-2)
            {
                bagMenu.focus();
                return;
            }
            if(action>=0&&shopItemIds[
            shopItemsMenu.getSelected()]>=0)
            {
                showItemDetail(shopItemIds[
                shopItemsMenu.getSelected()]);
                return;
            }
        } else if(source==bagMenu)
        {
            if(action==-1)
            {
                if(!inShop)
                {
                    equippedMenu.focus();
                    return;
                }
                shopItemsMenu.focus();
                return;
            }
            if(action>=0&&bagItems[bagMenu.getSelected()]>=0)
            {
                showItemDetail(bagItems[bagMenu.getSelected()]);
                return;
            }
        } else if(source==equippedMenu)
        {
            if(equippedItems[
                    equippedMenu.getSelected()]>=0)
            {
                showItemDetail(equippedItems[
                equippedMenu.getSelected()]);
                return;
            }
        } else if(source==skillMenu)
        {
            showSkillDetail();
        } else if(source==actionMenu)
        {
            switch(actionMenu.getSelected())
            {
                case 0:
                    if(actionMenu.items.equals(
                    useDropOptions))
                    {
                        int i=bagMenu.getSelected();
                        // Items whose group has no equipment slot are consumed; equipment first
                        // checks the level requirement in field 3.
                        int equipSlot=equipSlotFor(getItemCategory(
                        bagItems[i]));
                        byte item=bagItems[i];
                        if(equipSlot<0)
                        {
                            consumeBagItem(i);
                            updateQuickSlots();
                        } else if(
                                player.level<getItemStat(bagItems[i],3,0))
                        {
                            showMessage( "\u7b49\u7ea7\u672a\u8fbe\u5230",1000,false);
                        } else
                        {
                            byte prevItem=-1;
                            Image prevIcon=null;
                            byte prevFlags=0;
                            // The currently equipped item, icon and quality are kept so they can
                            // be swapped back into the bag slot.
                            if( equippedItems[equipSlot]>0)
                            {
                                prevItem= equippedItems[equipSlot];
                                prevIcon=
                            equippedMenu.icons[equipSlot];
                                prevFlags=
                            equippedFlags[equipSlot];
                            }
                            equippedItems[equipSlot]=
                        bagItems[i];
                            equippedMenu.icons[equipSlot]=
                        bagMenu.icons[i];
                            // The old item's bonuses are removed before equippedFlags is
                            // overwritten, because applyItemStats reads the removal quality from
                            // equippedFlags.
                            if(prevItem>=0)
                            {
                                applyItemStats(prevItem,-1,equipSlot);
                            }
                            equippedFlags[equipSlot]=
                        bagItemFlags[i];
                            // Applied before the bag slot is reused, because applyItemStats reads
                            // this item's quality from bagItemFlags[i].
                            applyItemStats(bagItems[i],1,i);
                            if(prevItem>=0)
                            {
                                bagItems[i]=prevItem;
                                bagItemFlags[i]=prevFlags;
                                bagMenu.icons[i]=prevIcon;
                            }
                            else
                            {
                                bagItems[i]=-1;
                                bagMenu.icons[i]=null;
                                bagItemFlags[i]=0;
                            }
                        }
                        actionMenu=null;
                        bagMenu.focus();
                        // Equipping an item whose field 0 is 5 closes the inventory through the
                        // state 24 handler and runs /start.s.
                        if(getItemStat(item,0,0)==5)
                        {
                            keyPressed(-7);
                            loadScript(commonArchive,"/start.s");
                        }
                        return;
                    }
                    if( actionMenu.items.equals(
                    unequipDropOptions))
                    {
                        int k= equippedMenu.getSelected();
                        int bagSlot;
                        // Unequipping needs a free bag slot; with the bag full the item stays
                        // equipped.
                        if((bagSlot=addToBag( equippedItems[k],
                        false))>=0)
                        {
                            applyItemStats( equippedItems[k],-1,k);
                            equippedItems[k]=-1;
                            bagMenu.icons[bagSlot]=
                        equippedMenu.icons[k];
                            equippedMenu.icons[k]=null;
                            bagItemFlags[bagSlot]=
                        equippedFlags[k];
                            equippedFlags[k]=0;
                        }
                        actionMenu=null;
                        equippedMenu.focus();
                        return;
                    }
                    if( actionMenu.items.equals( buyOptions))
                    {
                        byte item=shopItemIds[shopItemsMenu.getSelected()];
                        // Buying needs gold at least the price in field 2; otherwise the payment
                        // prompt offers a message purchase.
                        if(player.gold>=getItemStat(item,2,0))
                        {
                            int bagSlot;
                            if((bagSlot=
                        addToBag(item,false))>=0)
                            {
                                player.gold-=getItemStat(item,2,0);
                                bagItemFlags[bagSlot]=0;
                            }
                            bagMenu.icons= selectFrames( bagItems);
                        }
                        else
                        {
                            state=26;
                            paymentState=1;
                        }
                        updateQuickSlots();
                        actionMenu=null;
                        shopItemsMenu.focus();
                        return;
                    }
                    if( actionMenu.items.equals( sellOptions))
                    {
                        int j=bagMenu.getSelected();
                        // Selling pays half the quality-adjusted price: price 100 at quality 2
                        // pays 118/2 = 59.
                        player.gold+=getItemStat(
                        bagItems[j],2,
                        bagItemFlags[j])/2;
                        bagItems[j]=-1;
                        bagItemFlags[j]=0;
                        bagMenu.icons[j]=null;
                        updateQuickSlots();
                        actionMenu=null;
                        bagMenu.focus();
                        return;
                    }
                    break;
                case 1:
                    if( actionMenu.items.equals(
                    useDropOptions))
                    {
                        // Dropping from the bag discards the item without applying it.
                        bagItems[bagMenu.getSelected()]=-1;
                        bagItemFlags[bagMenu.getSelected()]=0;
                        bagMenu.icons[bagMenu.getSelected()]=null;
                        bagMenu.focus();
                        updateQuickSlots();
                    } else if( actionMenu.items.equals(
                    unequipDropOptions))
                    {
                        // Dropping equipment first removes its bonuses, using the slot's quality,
                        // then clears the slot.
                        applyItemStats(equippedItems[equippedMenu.getSelected()],-1,equippedMenu.getSelected());
                        equippedFlags[equippedMenu.getSelected()]=0;
                        equippedItems[equippedMenu.getSelected()]=-1;
                        equippedMenu.icons[equippedMenu.getSelected()]=null;
                        equippedMenu.focus();
                    } else if( actionMenu.items.equals( buyOptions))
                    {
                        shopItemsMenu.focus();
                    } else if( actionMenu.items.equals( sellOptions))
                    {
                        bagMenu.focus();
                    }
                    actionMenu=null;
                    break;
                default:
                    break;
            }
        }
    }
    private int equipSlotFor(int itemType)
    {
        for(int i=0;i<equipTypeCodes.length;i++)
        {
            if(itemType==equipTypeCodes[i])
            {
                return i;
            }
        }
        return -1;
    }
    // sign 1 applies an item's bonuses, -1 removes those of an equipped item.
    private void applyItemStats(int itemIdx,int sign,int slot)
    {
        // For sign 1 the slot is a bag index, for -1 an equipment index, which decides where the
        // quality is read.
        byte quality=bagItemFlags[slot];
        if(sign<0)
        {
            quality=equippedFlags[slot];
        }
        // Items with field 1 equal to 0 restore current health, mana and stamina up to their
        // maxima; others change the maxima.
        if(getItemStat(itemIdx,1,0)==0)
        {
            addHealth(sign*getItemStat(itemIdx,4,quality));
            addMana(sign*getItemStat(itemIdx,5,quality));
            addStamina(sign*getItemStat(itemIdx,9,quality));
        } else
        {
            player.maxHp+=sign*getItemStat(itemIdx,4,quality);
            player.maxMana+=sign*getItemStat(itemIdx,5,quality);
            player.maxStamina+=sign*getItemStat(itemIdx,9,quality);
        }
        player.attack+=sign*getItemStat(itemIdx,6,quality);
        player.defense+=sign*getItemStat(itemIdx,7,quality);
        player.hitRate+=sign*getItemStat(itemIdx,8,quality);
        // Hit rate is clamped to 100 after adding.
        if(player.hitRate>100)
        {
            player.hitRate=100;
        }
    }
    private String skillUpgradeStatus(int skillIdx)
    {
        // Checks the level requirement in field 3, then the maximum level in field 4, then the
        // prerequisite skill in field 2, where 999 means none and otherwise that skill needs a
        // level above 0.
        if(player.level<getSkillStat(skillIdx,3))
        {
            return upgradeTexts[2];
        }
        if(skillLevels[skillIdx]>=getSkillStat(skillIdx,4))
        {
            return upgradeTexts[1];
        }
        int requiredSkill;
        if((requiredSkill=getSkillStat(skillIdx,2))!=999&&skillLevels[requiredSkill]<=
        0)
        {
            return upgradeTexts[2];
        }
        return upgradeTexts[0];
    }
    public final int skillPower(int skillIdx)
    {
        // Base value in field 6 compounded by field 7 percent per level above 1: base 20, growth
        // 10, level 3 gives 20, 22, 24.
        int damage=getSkillStat(skillIdx,6);
        for(int i=1;i<skillLevels[skillIdx];i++)
        {
            damage=(damage*(100+getSkillStat(skillIdx,7)))/100;
        }
        return damage;
    }
    private void showSkillDetail()
    {
        int skillIdx=skillMenu.getSelected();
        String text="";
        String[] buttons=new String[1];
        // A skill with a description of more than one character shows the description; otherwise
        // the level or requirement, mana cost and effect are listed.
        if(skillDescriptions[skillIdx].length()>1)
        {
            text=text+skillDescriptions[skillIdx];
            buttons[0]=skillUpgradeStatus(skillIdx);
        }
        else
        {
            if(skillLevels[skillIdx]>0)
            {
                buttons[0]=skillUpgradeStatus(skillIdx);
                text=text+skillLabels[1]+":"+skillLevels[skillIdx]+"\n";
            }
            else
            {
                buttons=new String[2];
                buttons[0]=skillUpgradeStatus(skillIdx);
                buttons[1]=skillLabels[0]+":"+getSkillStat(skillIdx,3);
            }
            if (getSkillStat(skillIdx,5)>0)
            {
                text=text+
                skillLabels[3]+":"+getSkillStat(skillIdx,5);
            }
            int skillType;
            // Field 8 picks the effect label: 0 or less damage, 1 health, 2 mana, 3 stamina, 4
            // all; nothing is listed when field 6 is 0.
            if((skillType=getSkillStat(skillIdx,8))<=0&&getSkillStat(skillIdx,6)>0)
            {
                text=text+"\n"+skillLabels[4]+":"+skillPower(skillIdx);
            }
            else if(skillType==1&&getSkillStat(skillIdx,6)>0)
            {
                text=text+"\n"+skillLabels[5]+":"+skillPower(skillIdx);
            }
            else if(skillType==2&&getSkillStat(skillIdx,6)>0)
            {
                text=text+"\n"+skillLabels[6]+":"+skillPower(skillIdx);
            }
            else if(skillType==3&&getSkillStat(skillIdx,6)>0)
            {
                text=text+"\n"+skillLabels[7]+":"+skillPower(skillIdx);
            }
            else if(skillType==4&&getSkillStat(skillIdx,6)>0)
            {
                text=text+"\n"+skillLabels[8]+":"+skillPower(skillIdx);
            }
        }
        skillDetailMenu=new MenuList(skillNames[skillIdx]+"\n"+text,buttons,0,0,buttons.length,1,100);
        skillDetailMenu.textColor=0xFFFFFF;
        skillDetailMenu.setFramed(true);
        skillDetailMenu.center();
        // Selection -1 leaves no button highlighted at first.
        skillDetailMenu.selected=-1;
        skillDetailMenu.focus();
    }
    /**
     * Builds the detail box for an item with the action list for where it was chosen: use/drop in
     * the bag, sell in the shop bag, unequip/drop on the equipment grid, buy on the shop grid.
     */
    private void showItemDetail(int itemIdx)
    {
        byte quality=0;
        int priceDivisor=1;
        String[] commands;
        if(bagMenu.hasFocus())
        {
            if(!inShop)
            {
                commands=useDropOptions;
            }
            else
            {
                commands=sellOptions;
                priceDivisor=2;
            }
            quality=bagItemFlags[bagMenu.getSelected()];
        }
        else if(!inShop)
        {
            commands=unequipDropOptions;
            quality=equippedFlags[equippedMenu.getSelected()];
        }
        else
        {
            commands=buyOptions;
        }
        String desc="";
        int lastAttrValue=0;
        // Only positive values are listed; attack (field 6) takes defence from field 7 onto one
        // attack/defence line, which the ++i skips.
        for(int i=0;i<bonusFields.length;i++)
        {
            int attrValue;
            if(i==0)
            {
                // The level requirement is shown unscaled, as quality does not change it.
                attrValue=getItemStat(itemIdx,bonusFields[i],0);
            }
            else if(bonusFields[i]-3==3)
            {
                lastAttrValue=attrValue=getItemStat(itemIdx,bonusFields[i],quality);
            }
            else
            {
                attrValue=getItemStat(itemIdx,bonusFields[i],quality);
            }
            if(attrValue>0)
            {
                if(bonusFields[i]-3==3&&bonusFields[i+1]-3==4)
                {
                    desc=desc+
                    "\u589e\u52a0\u653b/\u9632:"+lastAttrValue+"/"+getItemStat(itemIdx,bonusFields[++i],quality)+"\n";
                }
                else
                {
                    desc=desc+
                    bonusLabels[bonusFields[i]-3]+":"+attrValue+"\n";
                }
            }
        }
        // Without any bonus line the item's own description is shown; otherwise the trailing
        // newline is dropped.
        if(desc.length()<=1)
        {
            desc=equipDescriptions[itemIdx];
        } else
        {
            desc=desc.substring(0,desc.length()-1);
        }
        String info;
        if(!inShop)
        {
            if(quality==0)
            {
                info=equipNames[itemIdx]+'\n'+desc;
            }
            else
            {
                info=equipNames[itemIdx]+'\n'+desc;
            }
        }
        else if(quality==0)
        {
            // In the shop the price is shown, halved for selling: price 100 at quality 2 sells for
            // 59.
            info=equipNames[itemIdx]+"\n"+"\u4ef7\u683c:"+(getItemStat(itemIdx,2,quality)/
            priceDivisor)+"\u91d1\u5e01"+'\n'+
            desc;
        }
        else
        {
            info=equipNames[itemIdx] +"\n"+"\u4ef7\u683c:"+(getItemStat(itemIdx,2,quality)/
            priceDivisor)+"\u91d1\u5e01"+'\n'+
            desc;
        }
        actionMenu=
        new MenuList(info,commands,0,-2,2,1,screenWidth-16);
        actionMenu.center();
        actionMenu.layoutGrid();
        actionMenu.alignment=1;
        // The box text takes the colour for the item's quality.
        actionMenu.textColor=actionMenu.qualityColor(quality);
        actionMenu.focus();
    }
    /**
     * Adds health capped at maxHp; negative amounts are not limited below.
     */
    public final void addHealth(int hp)
    {
        player.hp+=hp;
        if(player.hp>player.maxHp)
        {
            player.hp=player.maxHp;
        }
    }
    public final void addStamina(int amount)
    {
        player.stamina+=amount;
        if(player.stamina>player.maxStamina)
        {
            player.stamina=player.maxStamina;
        }
    }
    public final void addMana(int amount)
    {
        player.mana+=amount;
        if(player.mana>player.maxMana)
        {
            player.mana=player.maxMana;
        }
    }
    /**
     * Paints immediately so a change is visible before a long blocking step.
     */
    public final void repaintNow()
    {
        repaint();
        serviceRepaints();
    }
    public final void handleMovementKeys()
    {
        // Only one direction moves per frame, in the order of the checks below.
        if(downHeld)
        {
            movePlayer(3);
        } else if(upHeld)
        {
            movePlayer(1);
        } else if(rightHeld)
        {
            movePlayer(2);
        } else if(leftHeld)
        {
            movePlayer(4);
        }
        player.update();
    }
    /**
     * Advances one enemy and returns true only when it stands against another actor. Within 4
     * tiles on the x axis (checked first) or the y axis it turns toward the player. Enemies with
     * enough attack may start action 3; 300 attack gives a 2000-600 = 1400 duration.
     */
    public final boolean updateEnemy(Actor enemy)
    {
        enemy.update();
        if(!enemy.active)
        {
            return false;
        }
        int dX=Math.abs(enemy.worldX-player.worldX)/tileWidth;
        int dY=Math.abs(enemy.worldY-player.worldY)/tileHeight;
        byte facingDir=enemy.facing;
        if(dX<=4&&dX>0)
        {
            if(enemy.worldX>player.worldX)
            {
                enemy.setDirection(2);
            } else if(enemy.worldX < player.worldX)
            {
                enemy.setDirection(4);
            }
            if(random.nextInt()%3==1&&enemy.attack>=300)
            {
                enemy.startAction((byte) 3, 2000 - enemy.attack * 2);
            }
        } else if(dY<=4&&dY>0)
        {
            if(enemy.worldY>player.worldY)
            {
                enemy.setDirection(3);
            } else if(enemy.worldY<player.worldY)
            {
                enemy.setDirection(1);
            }
            if(random.nextInt()%3==1&&enemy.attack>=700)
            {
                enemy.startAction((byte)3,2000-
                enemy.attack*2);
            }
        }
        if(!canMove(enemy))
        {
            // Stopped by an actor alone: with a recorded actor id it may strike with action 1,
            // otherwise it keeps its facing and turns at random.
            if(!blockedByTerrain&&blockedByActor)
            {
                if(collidedActorId>0)
                {
                    if(random.nextInt()%3==1&&enemy.attack>0)
                    {
                        enemy.startAction((byte)1,200);
                    }
                    return true;
                }
                enemy.facing=facingDir;
                // Odds 1 makes randomTurn always pick a new direction.
                randomTurn(enemy,1);
                return false;
            }
            // Blocked by terrain or the map edge: turn at random and step only if the new way is
            // clear.
            randomTurn(enemy,1);
            if(canMove(enemy))
            {
                stepActor(enemy);
            }
        }
        else
        {
            stepActor(enemy);
        }
        if(enemy.active)
        {
            // After moving, about one frame in 30 picks a new direction.
            randomTurn( enemy, 30);
        }
        return false;
    }
    private void closeMessage()
    {
        // Clears the message and resumes the script held by showMessage.
        messageElapsed=0;
        if(messageMenu!=null)
        {
            messageMenu=null;
        }
        scriptMode=3;
        // A message opened from another message falls back to map play instead of to itself.
        if(state==savedState)
        {
            state =11;
        } else
        {
            state= savedState;
        }
        repaintNow();
    }
    /**
     * Draws the framed prompt with lines chosen by paymentState, 1 for the shop and 2 after death;
     * the last two lines are drawn for either.
     */
    public final void paintPaymentScreen(Graphics g)
    {
        int w=screenWidth;
        int h=screenHeight;
        g.setColor(29502);
        g.fillRect(5,5,w-10,h-10);
        g.setColor(7196662);
        g.fillRect(8,8,w-16,h-16);
        g.setColor(16711680);
        if(paymentState==1)
        {
            g.drawString("\u91d1\u5e01\u4e0d\u591f\uff1f\u4e0d\u60f3\u56de\u57ce\uff1f",w/2,h/2-65,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1",w/2,h/2-45,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u7acb\u523b\u8d2d\u4e70\u4f60\u9700\u8981\u7684\u7269\u54c1.",w/2,h/2-25,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u77ed\u4fe1\u8d44\u8d39: 1\u5143/\u6761.",w/2,h/2-5,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u6309#\u952e\u53d6\u6d88\u5e76\u8fd4\u56de\u6e38\u620f",w/2,h/2+15,Graphics.HCENTER|Graphics.BOTTOM);
        } else if(paymentState==2)
        {
            g.drawString("\u521a\u624d\u7684\u5730\u56fe\u518d\u8dd1\u4e00\u904d\uff1f\u70e6\uff01",w/2,h/2-65,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u6309*\u952e\u53ef\u53d1\u9001\u77ed\u4fe1",w/2,h/2-45,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u4ece\u539f\u5730\u590d\u6d3b\u7ee7\u7eed\u6740\u602a.",w/2,h/2-25,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u77ed\u4fe1\u8d44\u8d39: 1\u5143/\u6761.",w/2,h/2-5,Graphics.HCENTER|Graphics.BOTTOM);
            g.drawString("\u6309#\u952e\u53d6\u6d88\u5e76\u9000\u51fa\u6e38\u620f",w/2,h/2+15,Graphics.HCENTER|Graphics.BOTTOM);
        }
        g.drawString("\u52a0\u5165qq\u7fa410000000",w/2,h/2+40,Graphics.HCENTER|Graphics.BOTTOM);
        g.drawString("\u6709\u673a\u4f1a\u83b7\u53d6\u66f4\u591a\u6e38\u620f!",w/2,h/2+56,Graphics.HCENTER|Graphics.BOTTOM);
    }
    /**
     * Draws the current state: map play and its overlays, loading, message, stats, inventory,
     * payment, skills, title and menu screens, pause and scrolling text.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setFont(smallFont);
        switch(state)
        {
            case 11:
            case 16:
            case 18:
            case 25:
                graphics.setColor(0);
                graphics.fillRect(0,0,screenWidth, screenHeight);
                // The map is drawn only once its tile size is known.
                if(tileWidth!=0&&tileHeight!=0&&state !=13)
                {
                    int leftCells=firstVisibleCol();
                    int topCells=firstVisibleRow();
                    int paintWidth=visibleColCount();
                    int endRow=topCells+visibleRowCount();
                    int endCol=leftCells+paintWidth;
                    for(int row=topCells;row<endRow;row++)
                    {
                        for(int col=leftCells;col<endCol;col++)
                        {
                            if(row<mapRows&&
                            col<mapCols&&
                            row>=0&&col>=0)
                            {
                                // Layer 0 value 0 draws a black cell; other values draw tile
                                // value-1.
                                if(getCellLayer(col,row,0)!=0)
                                {
                                    drawImage(graphics,mapTiles[
                                    getCellLayer(col,row,0)-1],
                                    col*tileWidth+mapOffsetX,
                                    row*tileHeight+mapOffsetY);
                                } else
                                {
                                    graphics.fillRect(col*
                                    tileWidth+mapOffsetX,row*
                                    tileHeight+mapOffsetY,
                                    tileWidth,
                                    tileHeight);
                                }
                                // Upper-layer tiles of blocked cells are drawn under the actors;
                                // those of walkable cells are drawn after them.
                                if(!isWalkable(row*mapCols+col)&&getCellLayer(col,row,1)>0)
                                {
                                    drawImage(graphics,
                                    mapTiles[
                                    getCellLayer(col,row,1)-1],
                                    col*tileWidth+mapOffsetX, row*tileHeight+mapOffsetY);
                                }
                            }
                        }
                    }
                    // Selection sort by the bottom edge so nearer actors are drawn last
                    int n=actors.size();
                    // Keys start as each actor's bottom edge, filled on the first pass of the
                    // inner loop.
                    int[] keys=new int[n];
                    int[] indices=new int[n];
                    boolean firstPass=true;
                    Actor first=(Actor)actors.elementAt(0);
                    keys[0]=first.worldY+first.height;
                    indices[0]=0;
                    for(int i=0;i<n;i++)
                    {
                        if(i<n-1)
                        {
                            int min=keys[i];
                            int minIdx=indices[i];
                            int minPos=i;
                            for(int j=i+1; j<n;j++ )
                            {
                                if(firstPass)
                                {
                                    Actor other=(Actor)actors.elementAt(j);
                                    keys[j]=other.worldY+other.height;
                                    indices[j]=j;
                                }
                                if(keys[j]<min)
                                {
                                    min=keys[j];
                                    minIdx=indices[j];
                                    minPos=j;
                                }
                            }
                            firstPass=false;
                            keys[minPos]=keys[i];
                            keys[i]=min;
                            indices[minPos]=indices[i];
                            indices[i]=minIdx;
                        }
                        Actor actor;
                        if((actor=
                        (Actor)actors.
                        elementAt(
                            indices[i])).visible&&isOnScreen(actor))
                        {
                            // Each actor is drawn as soon as its sorted position is settled.
                            actor.paint(graphics,
                            mapOffsetX,mapOffsetY);
                            actor.paintStatus(graphics);
                        }
                    }
                    // Upper-layer tiles of walkable cells are drawn over the actors so they can
                    // pass behind them.
                    for(int i=topCells;
                    i<endRow;i++)
                    {
                        for(int j=leftCells;
                        j<endCol; j++)
                        {
                            if(i<mapRows&&
                            j<mapCols&&
                            i>=0&&j>=0&&getCellLayer(j,i,1)
                            !=0&&isWalkable(i*mapCols+j))
                            {
                                drawImage(graphics,mapTiles[
                                getCellLayer(j,i,1)
                                -1],j*tileWidth
                                +mapOffsetX,i*
                                tileHeight+mapOffsetY);
                            }
                        }
                    }
                    int effectsSize=effects.size();
                    for(int i=0;i<
                    effectsSize;i++)
                    {
                        FloatEffect fe;
                        if(!(fe=
                        (FloatEffect)
                         effects.elementAt(
                         i)).finished)
                        {
                            fe.paint(graphics,
                            mapOffsetX,mapOffsetY);
                        }
                    }
                }
                if(tabMenu!=null)
                {
                    tabMenu.paint(graphics);
                }
                if(optionsMenu!=null)
                {
                    optionsMenu.paint(graphics);
                }
                // The loading text lingers for the first 50 frames after beginLoading reset the
                // counter.
                if(frameCounter<50&& overlayText !=null)
                {
                    graphics.setFont(smallFont);
                    drawOutlinedString(graphics,overlayText,2,2,0,16711680);
                }
                if(smsShopMenu!=null)
                {
                    smsShopMenu.
                    paint(graphics);
                }
                graphics.setColor(16711680);
                // The hint blinks, showing in 9 of every 16 frames.
                if((frameCounter&0x0f)<9)
                {
                    graphics.
                    drawString("0\u548c9\u952e\u8fdb\u5165\u968f\u8eab\u5546\u5e97",0,screenHeight-18-20,0);
                }
                paintHud(graphics);
                if(messageTimer<20)
                {
                    graphics.setColor(16777215);
                    graphics.drawString(skillNames[player.skillIndex],
                    (screenWidth-smallFont.stringWidth(skillNames
                    [player.skillIndex]))/ 2,screenHeight-22-12,Graphics.TOP|Graphics.LEFT);
                } else if(messageTimer>=20&&messageTimer<40)
                {
                    drawOutlinedString(graphics,popupText,screenWidth-smallFont.
                    stringWidth(popupText)-10,
                    screenHeight-22-18,0,16777215);
                } else
                {
                    popupText="";
                }
                break;
            case 13:
                {
                    // Loading screen: the bar is 117 pixels at loadedLines over totalLines; 10 of
                    // 40 lines shows 25% and a 29-pixel bar, and the bar appears only for scripts
                    // over 5 lines.
                    loadingFrames=splitImageFrames(commonArchive.getImage("/m5.png"),14,13,-1);
                    graphics.setColor(0);
                    graphics.fillRect(0,0,screenWidth,screenHeight);
                    graphics.setColor(0xFFFFFF);
                    String label="\u52a0\u8f7d\u4e2d...";
                    int labelX=(screenWidth-smallFont.stringWidth(label))/2-15;
                    graphics.drawString(label, labelX, screenHeight/2-20, Graphics.TOP|Graphics.LEFT);
                    if(totalLines<=0)
                    {
                        break;
                    }
                    int percent;
                    if((percent = (100*loadedLines/totalLines))>=100)
                    {
                        percent=100;
                    }
                    graphics.drawString(percent+"%",labelX+55,screenHeight/2-20,Graphics.TOP|Graphics.LEFT);
                    graphics.drawRect(5,90,118,10);
                    graphics.setColor(16711680);
                    int progress;
                    if((progress=loadedLines*117/totalLines)>117)
                    {
                        progress=117;
                    }
                    if(totalLines>5)
                    {
                        graphics.fillRect(6,91,progress,9);
                        graphics.drawImage(loadingFrames[loadedLines%2],progress-4,70,0);
                    }
                    break;
                }
            case 14:
                if(messageMenu!=null)
                {
                    messageMenu.paint(graphics);
                }
                break;
            case 17:
                // The ad image bobs by blinkPhase pixels.
                if(blinkPhase++>=3)
                {
                    blinkPhase=0;
                }
                drawFrame(graphics,0,0,screenWidth,screenHeight);
                statsMenu.paint(graphics);
                // The allocation list is drawn only in the short view.
                if(statsMenu.scrollOffset==7)
                {
                    statAllocMenu.paint(graphics);
                }
                if(adImage!=null)
                {
                    graphics.drawImage(adImage,5,screenHeight-adImage.getHeight()-7+blinkPhase,Graphics.TOP|Graphics.LEFT);
                }
                break;
            case 24:
                drawFrame(graphics,0,0,screenWidth/2,screenHeight);
                drawFrame(graphics,screenWidth/2,0,screenWidth/2,screenHeight);
                drawImage(graphics,equipPageImage,7,6);
                graphics.setColor(16776960);
                graphics.drawString("\u5269\u4f59\u91d1\u5e01",70,screenHeight-30,Graphics.TOP|Graphics.LEFT);
                graphics.drawString(String.valueOf(player.gold),70,screenHeight-16,Graphics.TOP|Graphics.LEFT);
                bagMenu.paint(graphics);
                if(equippedMenu!=null)
                {
                    equippedMenu.paint(graphics);
                }
                if(shopItemsMenu!=null)
                {
                    shopItemsMenu.paint(graphics);
                }
                if(actionMenu!=null)
                {
                    actionMenu.paint(graphics);
                }
                break;
            case 26:
                paintPaymentScreen(graphics);
                break;
            case 28:
                drawFrame(graphics,0,0,screenWidth,screenHeight);
                drawImage(graphics,skillBgImage,(screenWidth-skillBgImage.getWidth())/2,12);
                graphics.setColor(16777215);
                graphics.drawString("\u6280\u80fd\u70b9:"+player.skillPoints,8,100,Graphics.TOP|Graphics.LEFT);
                skillMenu.paint(graphics);
                // Skills with no level get the mask image over their icon.
                for(int i=0;i<itemCount;i++)
                {
                    if(skillLevels[i]<=0)
                    {
                        drawImage(graphics,skillMaskImage,skillIconX[i],skillIconY[i]);
                    }
                }
                if(skillDetailMenu!=null)
                {
                    skillDetailMenu.paint(graphics);
                }
                break;
            case 38:
            case 50:
            case 104:
                graphics.setColor(0);
                graphics.fillRect(0,0,screenWidth,screenHeight);
                graphics.drawImage(titleImage,screenWidth/2,10,Graphics.HCENTER|Graphics.TOP);
                if(state ==104&&
                startMenu!=null)
                {
                    startMenu.paint(graphics);
                }
                if(characterSelectMenu!=null)
                {
                    characterSelectMenu.paint(graphics);
                }
                if(
                slotActionMenu!=null)
                {
                    slotActionMenu.paint(graphics);
                }
                break;
            case 52:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0,0,screenWidth,screenHeight);
                    String[] pauseLines=
                    wrapText("\u6e38\u620f\u6682\u505c\u6309\n\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\u5982\u679c\u60a8\u5728\u6253\n\u7535\u8bdd\u8bf7\u5728\u6302\n\u65ad\u7535\u8bdd\u540e\u8fd4\n\u56de\u6e38\u620f\u4e2d\uff01\n",
                    screenWidth);
                    graphics.setFont(smallFont);
                    for(int i=0;i<pauseLines.length;i++)
                    {
                        drawOutlinedString(graphics,pauseLines[i],smallFont.stringWidth(pauseLines[i])/2,15+i*15,16776960,0);
                    }
                    break;
                }
            case 100:
                graphics.setColor(16777215);
                graphics.fillRect(0,0,screenWidth,screenHeight);
                break;
            case 101:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0,0,screenWidth,screenHeight);
                    graphics.drawImage(titleImage,screenWidth/2,10,Graphics.HCENTER|Graphics.TOP);
                    if(blinkPhase++>=3)
                    {
                        blinkPhase=0;
                    }
                    if(adImage!=null)
                    {
                        graphics.drawImage(adImage,screenWidth-adImage.getWidth()-3,screenHeight-adImage.getHeight()-3+blinkPhase,Graphics.TOP|Graphics.LEFT);
                    }
                    graphics.setColor(16777215);
                    graphics.setFont(smallFont);
                    String pressKeyText="\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
                    if(blinkPhase>=1)
                    {
                        graphics.drawString(pressKeyText,(screenWidth-smallFont.stringWidth(pressKeyText))/2,screenHeight/2+35,Graphics.TOP|Graphics.LEFT);
                    }
                    break;
                }
            case 102:
                if(textMode==0||textMode==2)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0,0,screenWidth,
                            screenHeight);
                    storyDialog.paint(graphics);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Draws the quick-slot icons and the health and mana bars. Each bar is 42 pixels, with the
     * empty part drawn dark from the filled end: 30 of 60 health leaves a 21-pixel dark rectangle
     * from x 46. Negative values are clamped to 0 first.
     */
    public final void paintHud(Graphics graphics)
    {
        if(leftQuickSlot>=0&&bagItems[leftQuickSlot]>=0)
        {
            // Quick slots hold only items 0 to 3, which index hotbarIcons.
            graphics.drawImage(hotbarIcons[bagItems[leftQuickSlot]],74,screenHeight-22+3,Graphics.TOP|Graphics.LEFT);
        }
        if(rightQuickSlot>=0&&bagItems[rightQuickSlot]>=0)
        {
            graphics.drawImage(hotbarIcons[bagItems[rightQuickSlot]],91,screenHeight-22+3,Graphics.TOP|Graphics.LEFT);
        }
        graphics.drawImage(barImage,0,0,Graphics.TOP|Graphics.LEFT);
        if(player.hp<=0)
        {
            player.hp=0;
        }
        if(player.mana<=0)
        {
            player.mana=0;
        }
        graphics.setColor(55,39,40);
        graphics.fillRect(25+(player.hp*42)/player.maxHp,11,42-(player.hp*42)/player.maxHp,4);
        graphics.fillRect(25+(player.mana*42)/player.maxMana,16,42-(player.mana*42)/player.maxMana,4);
    }
    /**
     * Moves the player one step in a direction. It fires a walk-on object script when the player's
     * centre enters a new object cell while scripts are idle. Stamina sets the speed, and the step
     * either scrolls the map or moves the player on screen.
     */
    public final void movePlayer(int direction)
    {
        player.face(direction);
        int selectedTile=tileAt(player.worldX+player.boxX+player.boxWidth/2,player.worldY+player.boxY+player.boxHeight/2);
        int scriptIndex;
        if((scriptIndex=findMapObject(selectedTile))!=-1&&lastPlayerTile!=selectedTile&&scriptMode==5)
        {
            loadScript(mapArchive, "/"+mapObjectNames[scriptIndex]);
            scriptMode=3;
        }
        lastPlayerTile=selectedTile;
        if(state ==11)
        {
            // At speed 6 each step costs one stamina; above a fifth of the maximum (20 of 100)
            // speed is 6, otherwise 4.
            if(player.stamina>0&&player.speed==6)
            {
                player.stamina--;
            }
            if(player.stamina>player.maxStamina/5)
            {
                player.speed=6;
            }
            else
            {
                player.speed=4;
            }
        }
        // Directions above 4 are combined moves made of player.moveParts, each tried separately so
        // one blocked part does not stop the other.
        if(direction<=4)
        {
            player.moveDir=direction;
            if(canMove(player))
            {
                moveOrScroll(direction);
            }
        } else
        {
            player.moveDir=direction;
            for(int i=0;i<player.moveParts.length;i++)
            {
                player.face(player.moveParts[i]);
                if(canMove(player))
                {
                    moveOrScroll(player.moveParts[i]);
                }
            }
            player.setDirection(player.moveDir);
        }
    }
    /**
     * Tests the actor's next step in its facing. Nine points of its box are checked against the
     * map, then the boxes of actors within two tiles. It records what blocked it in
     * blockedByTerrain, blockedByActor, collisionTile and collidedActorId. Bumps may start touch
     * scripts when scripts are idle.
     */
    public final boolean canMove(Actor actor)
    {
        collisionTile=-1;
        blockedByTerrain=false;
        blockedByActor=false;
        int checkX=actor.worldX+actor.boxX;
        int checkY=actor.worldY+actor.boxY;
        int tileCheckX=actor.worldX;
        int tileCheckY=actor.worldY;
        int step=actor.speed;
        // For combined moves only the vertical step is halved.
        if(actor.moveDir>4)
        {
            step/=2;
        }
        switch(actor.facing)
        {
            case 1:
                checkY+=step;
                tileCheckY+=step;
                break;
            case 2:
                checkX-=actor.speed;
                tileCheckX-=actor.speed;
                break;
            case 3:
                checkY-=step;
                tileCheckY-=step;
                break;
            case 4:
                checkX+=actor.speed;
                tileCheckX+=actor.speed;
                break;
            default:
                break;
        }
        // Steps taking the actor's box outside the map return false without setting
        // blockedByTerrain.
        if(tileCheckX >= 0 &&
           tileCheckY >= 0 &&
                tileCheckX+actor.width<mapCols*tileWidth&&tileCheckY+actor.height<mapRows*
                tileHeight)
        {
            // Corners, edge midpoints and centre are checked; the first unwalkable one ends the
            // test.
            if(!isWalkable(collisionTile=tileAt(checkX+actor.boxWidth/2,checkY)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX+actor.boxWidth/2,checkY+actor.boxHeight)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX,checkY+actor.boxHeight/2)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX+actor.boxWidth,checkY+actor.boxHeight/2)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX,checkY)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX+actor.boxWidth,checkY)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX+actor.boxWidth,checkY+actor.boxHeight)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX,checkY+actor.boxHeight)))
            {
                blockedByTerrain=true;
                return false;
            }
            if(!isWalkable(collisionTile=tileAt(checkX+actor.boxWidth/2,checkY+actor.boxHeight/2)))
            {
                blockedByTerrain=true;
                return false;
            }
            boolean isFree=true;
            int size=actors.size();
            for(int i=0;i<size;i++)
            {
                Actor otherActor=(Actor)actors.elementAt(i);
                // Only actors within 2 tiles on both axes are compared.
                int dX=Math.abs(otherActor.worldX-actor.worldX)/tileWidth;
                int dY=Math.abs(otherActor.worldY-actor.worldY)/tileHeight;
                if(otherActor.id!=actor.id&&
                        dX<2&&dY<2)
                {
                    if(otherActor.contains(checkX,
                            checkY))
                    {
                        isFree=false;
                    } else if(otherActor.contains(
                            checkX+actor.boxWidth,
                            checkY))
                    {
                        isFree=false;
                    } else if(otherActor.contains(
                            checkX,checkY+actor.boxHeight))
                    {
                        isFree=false;
                    } else if(otherActor.contains(
                            checkX+actor.boxWidth,checkY+actor.boxHeight))
                    {
                        isFree=false;
                    } else if(otherActor.contains(
                            checkX+actor.boxWidth/2,checkY+actor.boxHeight/2))
                    {
                        isFree=false;
                    }
                    if(!isFree)
                    {
                        // A non-player actor with a touch script bumping the player (index 0) runs
                        // its own script while scripts are idle and the player lives.
                        if(actor.kind!=1&&i==0&&actor.triggersScript&&actor.hp>0&&scriptMode==5)
                        {
                            blockedByActor=true;
                            collidedActorId=actor.id;
                            if(player.hp>0)
                            {
                                loadScript(mapArchive,actor.touchScript);
                            }
                            scriptMode=3;
                        }
                        // The player bumping an actor records its id; a scripted actor turns to
                        // match the player's facing and runs its script.
                        if(actor.kind==1)
                        {
                            collidedActorId=otherActor.id;
                            Actor touched;
                            if((touched=
                                    findActor(collidedActorId))!=null&&scriptMode==5&&touched.triggersScript)
                            {
                                touched.face(player.facing);
                                if(player.hp>0)
                                {
                                    loadScript(mapArchive,touched.touchScript);
                                }
                                scriptMode=3;
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        // Leaving the map resets the player's recorded collision.
        if(actor.id==0)
        {
            collidedActorId=-1;
        }
        return false;
    }
    /**
     * About one call in odds picks a random direction 1..4; otherwise the facing is kept.
     */
    public final void randomTurn(Actor actor,int odds)
    {
        int direction=0;
        if(random.
                nextInt()%odds==0)
        {
            direction=Math.abs(random.nextInt()%4)+1;
        }
        switch(direction)
        {
            case 1:
                actor.setDirection(1);
                break;
            case 2:
                actor.setDirection(2);
                break;
            case 3:
                actor.setDirection(3);
                break;
            case 4:
                actor.setDirection(4);
                break;
            default:
                break;
        }
    }
    /**
     * Moves an active, visible actor by its speed along its facing and advances its animation
     * frame, wrapping at frameCount.
     */
    public final void stepActor(Actor actor)
    {
        if(actor.active&&actor.visible)
        {
            switch(actor.facing)
            {
                case 1:
                    actor.worldY+=actor.speed;
                    break;
                case 2:
                    actor.worldX-=actor.speed;
                    break;
                case 3:
                    actor.worldY-=actor.speed;
                    break;
                case 4:
                    actor.worldX+=actor.speed;
                    break;
                default:
                    break;
            }
            if(++actor.frame>=actor.frameCount)
            {
                actor.frame=0;
            }
        }
    }
    /**
     * A cell is walkable when inside the map, its layer 0 byte is positive and its layer 1 byte is
     * not negative.
     */
    public final boolean isWalkable(int tile)
    {
        if(tile>=0&&tile<mapCols*mapRows)
        {
            if(mapData[tile*bytesPerCell+4]<=0)
            {
                return false;
            }
            if(mapData[tile*bytesPerCell+5]<0)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    /**
     * Cell under a pixel: with 16-pixel tiles and 20 columns, (40, 35) is row 2, column 2, cell
     * 42.
     */
    public final int tileAt(int pX,int pY)
    {
        return
            pY/tileHeight*mapCols+
            pX/tileWidth;
    }
    /**
     * True when the actor's box overlaps the view rectangle starting at the absolute map offset.
     */
    public final boolean isOnScreen(Actor actor)
    {
        if(actor.worldX+actor.width> Math.abs(mapOffsetX)&&actor.worldY+actor.height> Math.abs(mapOffsetY)&&actor.worldX< Math.abs(mapOffsetX)+
                screenWidth&&actor.worldY< Math.abs(mapOffsetY)+screenHeight)
        {
            return true;
        }
        return false;
    }
    // The map scrolls only while the player is past the screen centre in that direction.
    public final boolean shouldScroll(int direction)
    {
        // Uses the player's screen centre against the screen centre; direction codes outside 1..4
        // always allow scrolling.
        int currentX=player.screenX+player.width/2;
        int currentY=player.screenY+player.height/2;
        int midX=screenWidth/2;
        int midY=screenHeight/2;
        if(direction==2)
        {
            if(currentX<midX)
            {
                return false;
            }
            return true;
        }
        if(direction==4)
        {
            if(currentX>midX)
            {
                return false;
            }
            return true;
        }
        if(direction==3)
        {
            if(currentY<midY)
            {
                return false;
            }
            return true;
        }
        if(direction==1)
        {
            if(currentY>midY)
            {
                return false;
            }
            return true;
        }
        return true;
    }
    /**
     * Returns null for an unknown id, since elementAt(-1) throws and the exception is caught.
     */
    public final Actor findActor(int actorId)
    {
        try
        {
            return (Actor)actors.
                    elementAt(indexOfActor(actorId));
        }
        catch(Exception exception)
        {
            return null;
        }
    }
    public final int indexOfActor(int id)
    {
        for(int i=0;i<actors.size();i++)
        {
            if(((Actor)actors.
                    elementAt(i)).id==id)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Shifts the map one step while it has room in that direction and returns false at the edge;
     * only vertical steps are halved for combined moves.
     */
    public final boolean scrollMap(int direction,int pixels)
    {
        int scrollStep=pixels;
        if(player.moveDir>4)
        {
            scrollStep=pixels/2;
        }
        switch(direction)
        {
            case 1:
                if(mapOffsetY<0)
                {
                    mapOffsetY+=scrollStep;
                    return true;
                }
                return false;
            case 2:
                if(mapOffsetX>screenWidth-mapCols*
                tileWidth)
                {
                    mapOffsetX-=pixels;
                    return true;
                }
                return false;
            case 3:
                if(mapOffsetY>screenHeight-mapRows*
                tileHeight)
                {
                    mapOffsetY-=scrollStep;
                    return true;
                }
                return false;
            case 4:
                if(mapOffsetX<0)
                {
                    mapOffsetX+=pixels;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
    /**
     * Scrolls the map when the player is past centre and the map can still move, and otherwise
     * moves the player within the screen.
     */
    private void moveOrScroll(int direction)
    {
        if(shouldScroll(direction))
        {
            if(scrollMap(direction,player.speed))
            {
                player.step(direction);
                return;
            }
            player.stepOnScreen(direction,0,0,screenWidth,screenHeight);
            return;
        }
        player.stepOnScreen(direction,0,0,screenWidth,screenHeight);
    }
    /**
     * Puts the player on a tile by replaying whole-tile steps from the origin through
     * moveOrScroll, so the view scrolls as in play: tile 3 with 16-pixel tiles is three steps of
     * 16 pixels.
     */
    public final void placePlayer(int tileX,int tileY)
    {
        scriptMode=4;
        mapOffsetY=mapOffsetX=0;
        player.reset();
        player.moveDir=1;
        int oldSpeed=player.speed;
        player.speed=tileWidth;
        for(int i=0;i<tileX*tileWidth;i+=player.speed)
        {
            moveOrScroll(2);
        }
        player.speed=tileHeight;
        for(int i=0;i<tileY*tileHeight;i+=player.speed)
        {
            moveOrScroll(3);
        }
        player.speed=oldSpeed;
        scriptMode=3;
    }
    /**
     * Opens a timed message of up to 4 visible lines and pauses the script until closeMessage.
     * With border a blank first line is added and the text scrolls by itself.
     */
    public final void showMessage(String text,int duration, boolean border)
    {
        messageDuration= duration;
        if(border)
        {
            text="\n"+text;
        }
        messageLines=wrapText(text,screenWidth-34);
        int shownLines;
        if((shownLines=messageLines.length)>=5)
        {
            shownLines=4;
        }
        messageMenu=
        new MenuList(null,messageLines,8, (screenHeight-messageLines.length*17)/2,shownLines,1,screenWidth-20);
        messageMenu.highlight=false;
        messageMenu.autoScroll=border;
        messageMenu.setFramed(true);
        messageMenu.center();
        // The current state is kept so closing the message returns to it.
        savedState= state;
        state=14;
        scriptMode=4;
    }
    /**
     * Drops all map data and images and reopens the title screen.
     */
    public final void returnToTitle()
    {
        effects.removeAllElements();
        if(optionsMenu!=null)
        {
            optionsMenu=null;
        }
        loadedMapName=" ";
        tileImageName=null;
        mapTiles=null;
        mapObjectNames=null;
        resetImageCache();
        mapData=null;
        optionsMenu=null;
        barImage=null;
        adImage=null;
        borderTiles=null;
        initTitleScreen();
    }
    /**
     * Creates an actor of a type at a tile and adds it to actors. Enemies that scale get 2% more
     * health, attack and defence for up to 3 levels gained since the map loaded, 5% for up to 5,
     * 10% beyond: 200 health with 4 levels gained becomes 210.
     */
    public final Actor spawnActor(int type,int direction,int tileX,int tileY)
    {
        actorIdCounter++;
        scriptMode=4;
        Actor actor=new Actor(type,actorIdCounter);
        int levelBonus=player.level-levelAtEntry;
        if(actor.scalesWithLevel&&levelBonus>0)
        {
            if(levelBonus<=3)
            {
                actor.hp=(102*actor.hp)/100;
                actor.attack=(102*actor.attack)/100;
                actor.defense=(102*actor.defense)/100;
            } else if(levelBonus<=5)
            {
                actor.hp=(105*actor.hp)/100;
                actor.attack=(105*actor.attack)/100;
                actor.defense=(105*actor.defense)/100;
            } else
            {
                actor.hp=(110*actor.hp)/100;
                actor.attack=(110*actor.attack)/100;
                actor.defense=(110*actor.defense)/100;
            }
            actor.scalesWithLevel=false;
        }
        actor.setDirection(direction);
        actor.worldX=tileX*tileWidth;
        actor.worldY=tileY*tileHeight;
        // An actor with health 30000 and attack 0 that cannot move is shifted one box size around
        // the actor blocking it, or around its own start when none was recorded.
        if(actor.hp==30000&&
        actor.attack==0)
        {
            if(!canMove(actor))
            {
                Actor blocker;
                if((blocker=
                findActor(collidedActorId))!=null)
                {
                    actor.worldY=blocker.worldY+actor.boxHeight;
                    if(!canMove(actor))
                    {
                        actor.worldY=blocker.worldY-actor.boxHeight;
                    }
                    if(!canMove(actor))
                    {
                        actor.worldX=blocker.worldX+actor.boxWidth;
                        actor.worldY=blocker.worldY;
                    }
                    if(!canMove(actor))
                    {
                        actor.worldX=blocker.worldX-actor.boxWidth;
                        actor.worldY=blocker.worldY;
                    }
                } else
                {
                    int oStartX=actor.worldX;
                    int oStartY=actor.worldY;
                    actor.worldY=oStartY+
                    actor.boxHeight;
                    if(!canMove(actor))
                    {
                        actor.worldY=oStartY-
                        actor.boxHeight;
                    }
                    if(!canMove(actor))
                    {
                        actor.worldX=oStartX+
                        actor.boxWidth;
                        actor.worldY=oStartY;
                    }
                    if(!canMove(actor))
                    {
                        actor.worldX=oStartX-
                        actor.boxWidth;
                        actor.worldY=oStartY;
                    }
                }
            }
        } else if(actor.kind!=1&&(actor.
            contains(savedPlayerX+player.boxX,savedPlayerY+player.boxY)||actor.
            contains(savedPlayerX+player.boxX,savedPlayerY+player.boxY+player.boxHeight)||actor.
            contains(savedPlayerX+player.boxX+player.boxWidth,savedPlayerY+player.boxY+
            player.boxHeight)||actor.
            contains(savedPlayerX+player.boxX+player.boxWidth,savedPlayerY+player.boxY)))
        {
            actor.worldY+=tileHeight;
            if(!canMove(actor))
            {
                actor.worldY-=tileHeight*2;
            }
            if(!canMove(actor))
            {
                actor.worldX+=tileWidth;
                actor.worldY=player.worldY;
            }
            if(!canMove(actor))
            {
                actor.worldX-=tileWidth*2;
                actor.worldY=player.worldY;
            }
        }
        actors.addElement(actor);
        scriptMode=3;
        return actor;
    }
    /**
     * Clears the recorded collision first; the id must be present in actors.
     */
    public final void removeActor(int actorId)
    {
        collidedActorId=-1;
        actors.removeElementAt(indexOfActor(actorId));
    }
    public final void openShop()
    {
        tabMenu=
        new MenuList(null,null,1,1,1,1,0);
        tabMenu.selected=1;
        inShop=true;
        menuSelected(tabMenu,0,1);
        shopItemsMenu=createItemGrid(1);
    }
    /**
     * Puts the item in the first empty slot and returns it, or shows a full-bag message and
     * returns -1; quick slots are recomputed either way.
     */
    public final int addToBag(byte itemIndex,boolean announce)
    {
        int slot=-1;
        for(int i=0;i<30;i++)
        {
            if(bagItems[i]==-1)
            {
                slot=i;
                break;
            }
        }
        if(slot>=0)
        {
            bagItems[slot]=itemIndex;
            if(announce)
            {
                showMessage("\u5f97\u5230:"+equipNames[
                itemIndex],1000,false);
            }
        } else
        {
            showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1",1000,false);
        }
        updateQuickSlots();
        return slot;
    }
    public final void updateQuickSlots()
    {
        leftQuickSlot=findBagItem(0,1);
        rightQuickSlot=findBagItem(2,3);
    }
    /**
     * Enters the loading screen, restarts the frame counter for the overlay, blocks keys and sets
     * dialogOpen.
     */
    public final void beginLoading(String text)
    {
        overlayText=text;
        frameCounter=0;
        state =13;
        busy=true;
        dialogOpen=true;
    }
    /**
     * Ends loading: restores the saved position once after a restore, clamps health at 0, saves
     * and returns to play.
     */
    public final void finishLoading()
    {
        if(restoreSavedPosition)
        {
            restoreSavedPosition=false;
            mapOffsetX=savedMapX;
            mapOffsetY=savedMapY;
            player.worldX=savedPlayerX;
            player.worldY=savedPlayerY;
            player.screenX=savedScreenX;
            player.screenY=savedScreenY;
            player.facing=savedFacing;
        }
        if(player.hp<0)
        {
            player.hp=0;
        }
        saveGame();
        state =11;
        busy=false;
    }
    /**
     * Runs /var.s to the end on the calling thread so its '7' lines declare every variable before
     * any save is read.
     */
    public final void loadScriptVars()
    {
        scriptVars=new Vector();
        scriptLines=new Vector();
        loadScript(mapArchive,"/var.s");
        scriptMode=3;
        while(scriptMode!=5)
        {
            stepScript();
        }
    }
    /**
     * Adds a line to the running queue without resetting its position.
     */
    private void queueScriptLine(String s)
    {
        scriptLines.addElement(s);
    }
    // Splits a script into lines; the first "4" or "I" line marks where loading ends.
    private synchronized boolean loadScript(PakArchive
            archive,String path)
    {
        // totalLines is cleared first so a missing path leaves no stale progress.
        totalLines=0;
        if(path==null)
        {
            return false;
        }
        // Scripts missing from the given archive are read from the common archive.
        if(archive.indexOf(path)<0)
        {
            archive=commonArchive;
        }
        scriptMode=4;
        scriptPath=path;
        // A trailing carriage return flushes the last line; lines are split on '\r' only and
        // trimmed.
        String content=archive.getText(path)+'\r';
        int lastNL=0;
        loadedLines=0;
        scriptLines.removeAllElements();
        int len=content.length();
        for(int i=0;i<len;i++)
        {
            if(content.charAt(i)=='\r')
            {
                String line=new String(content.substring(lastNL,i).trim());
                lastNL=i;
                if(line.trim().length()>0)
                {
                    // The loading bar counts lines up to the first '4' or 'I' line, so it fills
                    // when the script first shows a message or finishes loading.
                    if((line.charAt(0)=='4'||line.charAt(0)=='I')&&totalLines==0)
                    {
                        totalLines=scriptLines.size();
                    }
                    scriptLines.addElement(line);
                }
            }
        }
        if(totalLines==0)
        {
            totalLines=scriptLines.size();
        }
        System.gc();
        scriptMode=3;
        return true;
    }
    /**
     * Starts the map's script for the archive named by the last 'M' line; -1 here becomes 0 after
     * stepScript increments it.
     */
    private void loadMapScript(String mapPath)
    {
        mapName=pendingMapName;
        scriptMode=5;
        loadScript(mapArchive,mapPath);
        loadedLines=-1;
    }
    /**
     * Runs one script line chosen by its first character; lines ending in ':' are labels and do
     * nothing. Arguments follow the command character, comma-separated, and are read by getArg.
     */
    public final boolean executeScriptLine(String line)
    {
        if(line.charAt(line.length()-1)==':')
        {
            return true;
        }
        ScriptVar var=new ScriptVar();
        switch(line.charAt(0))
        {
            case '0':
                placePlayer(getIntArg(line,1),getIntArg(line,2));
                break;
            case '3':
                loadMap(getArg(line,1),
                getArg(line,2));
                break;
            case '4':
                {
                    int duration;
                    if((duration=getIntArg(line,2))<=0)
                    {
                        duration=1000;
                    }
                    showMessage(getArg(line,1), duration,getBoolArg(line,3));
                    break;
                }
            case '6':
                loadMapScript(getArg(line,1));
                break;
            case '7':
                {
                    var.name=getArg(line,1);
                    var.value=getIntArg(line,2);
                    scriptVars.addElement(var);
                    break;
                }
            case '8':
                {
                    ScriptVar sv;
                    (sv=
                    (ScriptVar)scriptVars.
                    elementAt(indexOfVar(getArg(line,1)))).value=getIntArg(line,2);
                    // A positive scene number marks that scene as reached in the role's scene
                    // record.
                    sceneNumber=sv.value;
                    if(sceneNumber>0)
                    {
                        // Remember which scenes this role has reached
                        try
                        {
                            int sceneTotal= sceneNames.length;
                            RecordStore sceneStore;
                            if((sceneStore=
                            RecordStore.openRecordStore("SCENE"+playerName,true)).getNumRecords()<=0)
                            {
                                for(int i=0;i<sceneTotal;i++)
                                {
                                    sceneFlags[i]=0;
                                }
                                // First scene for this role: the record starts from all-zero flags
                                // with this scene set.
                                sceneFlags[sceneNumber-1]=1;
                                sceneStore.
                                addRecord(sceneFlags,0,sceneFlags.length);
                            } else
                            {
                                byte[] record;
                                (record=sceneStore.getRecord(1))[sceneNumber-1]=1;
                                // An existing record is rewritten only when the scene number is at
                                // least the count of reached scenes.
                                int reached=0;
                                for(int i=0;i<record.length;i++)
                                {
                                    if(record[i]==1)
                                    {
                                        reached++;
                                    }
                                }
                                if(sceneNumber>=reached)
                                {
                                    sceneStore.setRecord(1,record,0,
                                    record.length);
                                }
                            }
                            sceneStore.closeRecordStore();
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                    break;
                }
            case '9':
                // Skip ahead to the next "a" line when the condition fails
                if(!evaluateCondition(getArg(line,1)))
                {
                    // Skips until the line before the next "a" line; stepScript's increment then
                    // resumes right after "a".
                    for(int li=loadedLines;li<scriptLines.size()&&((String)scriptLines.elementAt(li)).compareTo("a")!=0;li++)
                    {
                        loadedLines++;
                    }
                }
                break;
            case ';':
                // Ends the script: the position jumps past the last line.
                scriptMode=5;
                loadedLines=scriptLines.size();
                break;
            case '<':
                spawnActor(getIntArg(line,1),parseDirection(getArg(line,
                2).toLowerCase()),getIntArg(line,3),getIntArg(line,4));
                break;
            case '>':
                player.setDirection(parseDirection(getArg(line,
                1).toLowerCase()));
                break;
            case 'C':
                // Sets the active flag of the actor with the given id.
                findActor(getIntArg(line,1)).active=
                getBoolArg(line,2);
                break;
            case 'G':
                openShop();
                break;
            case 'H':
                beginLoading(getArg(line,1));
                break;
            case 'I':
                finishLoading();
                loadingFrames=null;
                System.gc();
                break;
            case 'M':
                loadMapArchive(getArg(line,1));
                break;
            case 'V':
                addHealth(player.maxHp);
                addMana(player.maxMana);
                addStamina(player.maxStamina);
                break;
            case 'f':
                dialogOpen=false;
                break;
            default:
                break;
        }
        return true;
    }
    /**
     * 'l' gives 2, 'r' gives 4, 'u' gives 3, anything else 1.
     */
    public final int parseDirection(String s)
    {
        char c;
        if((c=
        s.charAt(0))==
        'l')
        {
            return 2;
        }
        if(c=='r')
        {
            return 4;
        }
        if(c=='u')
        {
            return 3;
        }
        return 1;
    }
    /**
     * Splits "name op number" at the first operator found in the order <, =, >, ! and compares the
     * variable's value with the number. Inequality is written "x!1"; since = is searched before !,
     * "x!=1" splits at =. Text without an operator is false.
     */
    public final boolean evaluateCondition(String s)
    {
        String[] symbols={
             "<","=",">","!"
        };
        int op=0;
        int loc=0;
        for(int i=0;i<symbols.length;i++)
        {
            if((loc=s.indexOf(symbols[i]))>=0)
            {
                op=i;
                break;
            }
        }
        if(loc<0)
        {
            return false;
        }
        int left=getVarValue(s.
        substring(0,loc));
        int right=parseInt(
                s.substring(loc+1,s.length()));
        switch(op)
        {
            case 0:
                if(left<right)
                {
                    return true;
                }
                return false;
            case 1:
                if(left==right)
                {
                    return true;
                }
                return false;
            case 2:
                if(left>right)
                {
                    return true;
                }
                return false;
            case 3:
                if(left!=right)
                {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }
    /**
     * Names compare case-insensitively; -1 when none matches.
     */
    public final int indexOfVar(String name)
    {
        for(int i=0;i<scriptVars.size();i++)
        {
            if(((ScriptVar)scriptVars.elementAt(i)).name.
                toLowerCase().compareTo(name.toLowerCase())==0)
            {
                return i;
            }
        }
        return -1;
    }
    /**
     * Unknown names read as 0.
     */
    public final int getVarValue(String name)
    {
        for(int i=0;i<scriptVars.size();i++)
        {
            ScriptVar var;
            if((var=
                (ScriptVar)
                 scriptVars.
                 elementAt(i)).name.
                 toLowerCase().compareTo(
                 name.
                 toLowerCase())==0)
            {
                return var.value;
            }
        }
        return 0;
    }
    /**
     * Drops the command character, trims and takes a comma field: "<3,l,5,7" with index 2 gives
     * "l". Returns null on failure.
     */
    public final String getArg(String line,int index)
    {
        try
        {
            String args=
                new String(line.substring(1,line.length()).trim());
            return getField(args+",",index,",");
        }
        catch(Exception ex)
        {
            return null;
        }
    }
    /**
     * True only for the text "true" in any case; missing arguments are false.
     */
    public final boolean getBoolArg(String line,int index)
    {
        try
        {
            if(getArg(line,index).toLowerCase().compareTo("true")!=0)
            {
                return false;
            }
            return true;
        }
        catch(Exception ex)
        {
            return false;
        }
    }
    /**
     * Missing or non-numeric arguments give 0.
     */
    public final int getIntArg(String line,int index)
    {
        try
        {
            return parseInt(getArg(line,index));
        }
        catch(Exception ex)
        {
            return 0;
        }
    }
    /**
     * Runs one line and advances while in mode 3; when lines run out it sets mode 5 and clears the
     * queue. Synchronized with loadScript so the game thread never steps a half-loaded script.
     */
    public final synchronized void stepScript()
    {
        if(scriptMode==3)
        {
            if(loadedLines<
            scriptLines.size())
            {
                executeScriptLine((String)scriptLines.elementAt(loadedLines));
                loadedLines++;
                return;
            }
            scriptMode=5;
            scriptLines.removeAllElements();
            totalLines=0;
        }
    }
    /**
     * Fills the rectangle, tiles the edge pieces under clips so they stop short of the corners,
     * then draws the four corners; borderTiles must be loaded.
     */
    public static final void drawFrame(Graphics graphics,int x,int y,int width,int height)
    {
        graphics.setColor(7929856);
        graphics.fillRect(x,y,width,height);
        graphics.fillRect(x+3,y+3,width-6,height-6);
        graphics.setClip(x-3,y,width-4,height);
        for(int i=0;i<width/borderTiles[1].getWidth()+1;i++)
        {
            drawImage(graphics,borderTiles[1],x+borderTiles[1].getWidth()*i+4,y);
            drawImage(graphics,borderTiles[
                    7],x+borderTiles[1].getWidth()*i+4,y+height-borderTiles[
                    7].getHeight());
        }
        graphics.setClip(x,y+3,width,height-6);
        for(int i=0;i<height/borderTiles[3].getHeight()+1;i++)
        {
            drawImage(graphics,borderTiles[3],x,y+borderTiles[3].getHeight()*i);
            drawImage(graphics,borderTiles[
                    5],x+width-borderTiles[
                    5].getWidth(),y+borderTiles[5].getHeight()*i);
        }
        graphics.setClip(0,0,screenWidth,screenHeight);
        drawImage(graphics,borderTiles[0],x,y);
        drawImage(graphics,borderTiles[
                2],x+width-borderTiles[
                2].getWidth(),y);
        drawImage(graphics,borderTiles[
                6],x,y+height-borderTiles[
                6].getHeight());
        drawImage(graphics,borderTiles[
                8],x+width-borderTiles[
                8].getWidth(),y+height-borderTiles[
                8].getHeight());
    }

    // Returns the 1-based field of a delimited line, or null if it is missing.
    public static final String getField(String line,int field,String delimiter)
    {
        // fieldStart and fieldEnd count fields from 1 separately, so the substring covers exactly
        // that field.
        int index;
        if((index=fieldStart(line, field, delimiter))==-1)
        {
            return null;
        }
        return new String(line.substring(index,fieldEnd(line,field,delimiter)));
    }

    /**
     * Walks past field-1 delimiters: "a b c" field 2 starts at 2; with too few delimiters it
     * returns -1.
     */
    public static final int fieldStart(String line,int field,String delimiter)
    {
        if(field==1)
        {
            return 0;
        }
        int currentPos=0;
        int count=1;
        do
        {
            int next=line.indexOf(delimiter, currentPos);
            count++;
            if(next==-1)
            {
                return -1;
            }
            currentPos = next+delimiter.length();
        }
        while(count!=field);
        return currentPos;
    }

    /**
     * Index of the delimiter ending the field, or the line length for the last field: "a b c"
     * field 2 ends at 3.
     */
    public static final int fieldEnd(String line,int field,String delimiter)
    {
        int count=0;
        int currentPos =0;
        while(true)
        {
            int next=line.indexOf(delimiter, currentPos);
            count++;
            if(next==-1)
            {
                return line.length();
            }
            if(count==field)
            {
                return next;
            }
            currentPos = next+delimiter.length();
        }
    }

    /**
     * Non-numeric or null text gives 0.
     */
    public static final int parseInt(String line)
    {
        try
        {
            return Integer.valueOf(line);
        }
        catch(Exception exception)
        {
            return 0;
        }
    }

    /**
     * First bag slot holding either id, or -1.
     */
    public final int findBagItem(int item,int item2)
    {
        for(int i=0;i<30;i++)
        {
            if(bagItems[i]==item ||bagItems[i]==item2)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cuts a sheet into frameW x frameH images row by row, drawing the sheet at a negative offset
     * into each frame. With a 64-pixel-wide sheet and 16-pixel frames, frame 1 draws at (-16, 0)
     * and frame 4 at (0, -16). A non-negative index returns only that frame.
     */
    public static final Image[] splitImageFrames(Image image,int frameW,int frameH,int index)
    {
        int pos=0;
        int imageW;
        int count=(imageW=image.getWidth())/frameW*(image.getHeight()/frameH);
        Image[] images=new Image[count];
        for(int i=0;i<count;i++)
        {
            images[i]=
            DirectUtils.createImage(frameW,frameH,0);
            int x=pos % imageW;
            int y=pos/imageW*frameH;
            if(index==i&&
            index>=0)
            {
                Image[] single=new Image[1];
                single[0]=images[i];
                single[0].getGraphics().drawImage(image,x,y,
                Graphics.TOP|Graphics.LEFT);
                return single;
            }
            images[i].getGraphics().drawImage(image,x,y,Graphics.TOP|Graphics.LEFT);
            pos-=frameW;
        }
        System.gc();
        return images;
    }
    /**
     * Saves the new setting at once.
     */
    public final void setSound(boolean sound)
    {
        if(sound)
        {
            settings[0] = 1;
            music.play(true);
        } else
        {
            settings[0] = 0;
            music.stop();
        }
        saveSettings();
    }
    /**
     * Overwrites record 1 created by the constructor.
     */
    private void saveSettings()
    {
        try
        {
            RecordStore settingStore;
            (settingStore=
            RecordStore.openRecordStore("ST",true)).
            setRecord(1,settings,0,
            settings.length);
            settingStore.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }
    /**
     * Sends the text to the number as an SMS and returns true only when the send succeeded and the
     * connection closed. An IOException or a null message starts the whole attempt again; other
     * failures return false.
     */
    public final boolean sendSms(String number,String text)
    {
        MessageConnection msgconn=null;
        boolean flag=true;
        try
        {
            String address=
            new StringBuffer().append(
            "sms://").append(number).toString();
            if((msgconn=(MessageConnection)Connector.
            open(address)).newMessage("text")==null)
            {
                return sendSms(number,text);
            }
            TextMessage textmsg=
            (TextMessage)
             msgconn.newMessage("text");
            textmsg.setAddress(address);
            textmsg.setPayloadText(new StringBuffer().append("").append(text).toString());
            msgconn.send(textmsg);
        }
        catch(IOException ex)
        {
            return sendSms(number,text);
        }
        catch(Throwable ex)
        {
            flag=false;
        }
        if(msgconn!=null)
        {
            try
            {
                msgconn.close();
                return flag;
            }
            catch(Exception ex)
            {
                return false;
            }
        }
        return false;
    }
    /**
     * Writes the 24 flag bytes as record 1, adding it when the store has no record.
     */
    private boolean savePaidFlags()
    {
        try
        {
            RecordStore all=
            RecordStore.openRecordStore("YL",true);
            byte[] record=paidLevelFlags;
            if(all.getNumRecords()==1)
            {
                all.setRecord(1, record,0,record.length);
            } else
            {
                all.addRecord( record,0,record.length);
            }
            all.closeRecordStore();
        }
        catch(Exception exception)
        {
            System.err.println("Exception caught while saving record");
            exception.printStackTrace();
        }
        System.gc();
        return true;
    }
    /**
     * The flags are reset to zero first, so a missing store (opened without create) leaves every
     * map unpaid.
     */
    private boolean loadPaidFlags()
    {
        boolean flag=false;
        byte[] buffer=new byte[24];
        try
        {
            paidLevelFlags=new byte[24];
            RecordStore recordstore;
            if((recordstore=RecordStore.openRecordStore("YL",false)).getNumRecords()>0)
            {
                recordstore.getRecord(1,buffer,0);
                paidLevelFlags=buffer;
                flag=true;
            }
            recordstore.closeRecordStore();
        }
        catch(Exception ex)
        {
            return false;
        }
        System.gc();
        return flag;
    }
}
