/*
 * Runs a 30-day courtship and money game on a 128×160 full-screen canvas as a state machine keyed
 * by the static `state` field. Three methods read that field: `paint` chooses what to draw, the
 * game thread's `run` loop advances animations and transitions once per frame, and `keyPressed`
 * (on the UI thread) reacts to keys. `setState` clears up after the old state and loads images and
 * music for the new one. On the map screen, stepping onto a negative event cell opens a location
 * scene, where `handleEvent` applies the player's choices to the static stats. Day screens
 * autosave to a record store, and the loop ends in an ending screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
  /**
   * Holds the loader instance; every image in this class is fetched through its static methods, so
   * the instance itself is not read here.
   */
  ResourceLoader loader;
  
  Thread gameThread;
  
  Random random;
  
  /**
   * Encoded cells (row × 100 + column) whose event value is 0; `placeSpecialCells` picks the
   * peddler cell from these.
   */
  Vector emptyCells;
  
  /**
   * Encoded cells whose event value is 2; `placeSpecialCells` picks the rogue cell from these.
   */
  Vector alleyCells;
  
  /**
   * Help text already split by `wrapText` to a width of 125 px; `drawScrollList` draws it in state
   * 4.
   */
  Vector textLines = new Vector();
  
  static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  private RecordStore recordStore = null;
  
  /**
   * Minimum frame length in milliseconds; `run` sleeps for whatever part of it the update did not
   * use.
   */
  long frameDelay = 30L;
  
  /**
   * Reset to 0 by every `setState`. States 11, 14 and 15 count frames with it: 14 and 15 show the
   * loading screen while it is below 5 and swap images at 0 and 4.
   */
  int stepCounter = 0;
  
  long frameStart;
  
  final int fontHeight = font.getHeight();
  
  /**
   * Screen id read by `paint`, `run` and `keyPressed`. It starts at -100, which `run` turns into
   * the title (0) on its first frame. It is static and is written to the save record, so loading a
   * game also restores the screen.
   */
  static int state = -100;
  
  /**
   * State that was active before the last `setState`; the help and stats screens return to it on
   * key 7.
   */
  int prevState = -100;
  
  /**
   * Negative event-map code of the location being visited. It selects the texts, portraits,
   * banners and shop list, is set to 0 when a scene is left, and is -4 at the start of a new game.
   */
  static int currentEvent = -4;
  
  static int literaryStat = 10;
  
  static int martialStat = 10;
  
  static int money = 1000;
  
  static int favor = 50;
  
  /**
   * Stamina of 0 or less sends a finished scene to the ending screen instead of back to the map.
   */
  static int stamina = 100;
  
  /**
   * Phase of the run. 0 means the opening scene, 1 normal days, 2 the winning ending, and 3 the
   * last scene after day 30.
   */
  static int dayPhase = 0;
  
  /**
   * Advanced by the day screen on its fourth frame, and only while `dayPhase` is 1.
   */
  static int day = 0;
  
  /**
   * Counted visits on the current day; once it exceeds 2, a finished scene leads to the day screen
   * instead of the map.
   */
  static int turnCount = 0;
  
  /**
   * Half of the 128-px screen width; `centerY` is half of the 160-px height.
   */
  final int centerX;
  
  final int centerY;
  
  /**
   * Row of `playerFrameMap`, as set by `movePlayer`: 0 up, 1 right, 2 down, 3 left.
   */
  int facing = 0;
  
  /**
   * Column of `playerFrameMap`, cycling 0–3 while walking and reset to 0 on key release.
   */
  int walkFrame = 0;
  
  int[][] playerFrameMap;
  
  /**
   * Player sprite position in screen pixels. `screenY` is the sprite's bottom edge before the 8-px
   * lift applied in `drawGameMap`.
   */
  int screenX;
  
  int screenY;
  
  /**
   * Map scroll in pixels, 0 or negative and changed in steps of 8. `movePlayer` keeps `offsetX`
   * within -192..0 and `offsetY` within -208..0.
   */
  int offsetX;
  
  int offsetY;
  
  /**
   * Offsets from just before the latest step; leaving a scene restores them.
   */
  int savedOffsetX;
  
  int savedOffsetY;
  
  boolean moving = false;
  
  /**
   * Layers indexed [row][column] and shared with `MapData`. Ground values are 1-based tile
   * numbers, decor and top use 0 for empty, and event uses 0 for free, 1 for blocked, 2 for alley
   * and negatives for locations.
   */
  int groundMap[][];
  
  int decorMap[][];
  
  int topMap[][];
  
  int eventMap[][];
  
  /**
   * Raw key code stored by `keyPressed` on the UI thread and read and cleared by the game thread.
   * Checks use `Math.abs`, so codes 5, 6 and 7 match with either sign.
   */
  static int lastKey;
  
  static int lastAction;
  
  /**
   * Index 2 holds the sound label and is rewritten whenever sound is toggled or a game ends.
   */
  String[] menuItems = new String[] { "开始游戏", "读取进度", "音效：开", "游戏帮助", "退出游戏" };
  
  /**
   * Shares entries 1–4 of `menuItems`, but its own index 2 is rewritten separately, so the two
   * sound labels are kept in sync by hand.
   */
  String[] gameMenuItems = new String[] { "重新游戏", menuItems[1], menuItems[2], menuItems[3], "查看状态", menuItems[4] };
  
  /**
   * Each "_" marks a forced line break for `wrapText`.
   */
  String introText = "        少年你和青楼女子金莲相好，财主王员外也看上了金莲并想纳她为妾。你能够凑至足够的赎身钱，顺利地娶到金莲么？_      （自动保存前一天记录）__按键说明：_方向键或数字2、4、6、8键:四方向移动_中间确认键：对话_左软键:菜单/确定_右软键：取消";
  
  /**
   * Parallel to `itemData`; index i names the row `itemData[i]`.
   */
  static final String[] itemNames = new String[] { 
      "精气丹", "十全粉", "断续膏", "六味散", "水粉", "锦囊", "红玉镯", "金凤钗", "夜明珠", "袜子", 
      "羊皮卷", "诗集", "宋词集", "秘笈", "洗髓经", "金手指" };
  
  // price, owned count, effect value
  static int[][] itemData = new int[][] { 
      { 400, 0, 20 }, { 700, 0, 35 }, { 550, 0, 30 }, { 100, 0, -90 }, { 100, 0, 1 }, { 300, 0, 2 }, { 1000, 0, 5 }, { 1000, 0, 10 }, { 2000, 0, 20 }, { 100, 0, -10 }, 
      { 500, 0 }, { 1000, 0, 10 }, { 3000, 0, 20 }, { 1000, 0, 10 }, { 3000, 0, 20 }, { 9999, 0 } };
  
  /**
   * Current full-screen background. It is replaced or set to null on most state changes, and
   * `paint` relies on the target state having loaded it.
   */
  Image background;
  
  /**
   * Map images, loaded while state 14 starts up and dropped by `releaseImages`.
   */
  Image[] groundTiles;
  
  Image[] decorTiles;
  
  Image[] topTiles;
  
  Image playerImages[];
  
  /**
   * Portraits and dialog images, loaded while state 15 starts up.
   */
  Image eventImages[];
  
  Image animFrames[];
  
  Image portrait;
  
  Image hudBar;
  
  Image banner;
  
  Image bannerAlt;
  
  Image bannerSpecial;
  
  Image cloud;
  
  Image dialogBox;
  
  Image cursor;
  
  /**
   * Index into `ResourceLoader.getEventTexts(currentEvent)` and into the matching portrait table.
   * In state 18 it selects which pair of `introLines` is shown instead.
   */
  static int eventIndex = 0;
  
  /**
   * 100 draws a narrator label, 50 a rogue label and 10 the player portrait; any other value
   * indexes `eventImages`.
   */
  int portraitIndex;
  
  /**
   * Toggles every scene frame and picks the left or right half of `cursor`, which makes the prompt
   * blink.
   */
  int blinkPhase = 0;
  
  /**
   * Row selected in the shop panel. `scrollTop` is the first of the four visible rows.
   */
  static int selectedItem = 0;
  
  int scrollTop = 0;
  
  /**
   * Answer to a two-option question, always 0 or 1; up and down wrap between them.
   */
  static int choice = 0;
  
  /**
   * Shared by both menus and never reset, so one menu can open at the row left in the other.
   */
  int menuCursor;
  
  /**
   * Vertical offset of the help text in pixels, 0 or below.
   */
  int scrollY = 0;
  
  /**
   * Number of 7-character rows in the current text. `pageIndex` is the first row shown and moves
   * forward 2 rows per confirm.
   */
  int pageCount;
  
  int pageIndex = 0;
  
  /**
   * 0 means plain text, 1 a question is showing, 2 the item panel is open, and 5 means the player
   * rested at location -1, which ends the day when the scene closes.
   */
  static int selectState = 0;
  
  /**
   * 0 before the stake is paid at the dice location, 1 after the dice are rolled.
   */
  static int diceState = 0;
  
  /**
   * The popup stays for 7 `drawLocation` frames and then clears itself through `messageTimer`.
   */
  boolean showMessage = false;
  
  int messageTimer = 0;
  
  /**
   * Event value of the cell stood on after the last step, so a location cell only fires when the
   * player steps onto it, not while standing on it.
   */
  static int lastTile = 0;
  
  int animStep = 0;
  
  /**
   * Encoded cells marked -11 and -12 by `placeSpecialCells` and set back to 0 when visited or when
   * a new day starts.
   */
  static int peddlerCell = 0;
  
  static int rogueCell = 0;
  
  String[] shopNames;
  
  int[][] shopData;
  
  String message;
  
  String lineTop;
  
  String lineBottom;
  
  static int randomRoll;
  
  /**
   * Frame counter for the map, driving the drifting cloud and the two-frame animation.
   */
  int animTick = 0;
  
  /**
   * Progress through the -12 encounters (0, 1, 2), advanced in `setState` when the scene is left.
   */
  static int flowerStage = 0;
  
  static int dice1 = 0;
  
  static int dice2 = 0;
  
  static int dice3 = 0;
  
  /**
   * Chain for location -3: 0, then 1 on a visit during days 21–28, 2 on leaving, 3 or 5 by choice
   * when item 8 is owned, and 4 on leaving from 3, which consumes item 8 and pays 3000.
   */
  static int dateStage = 0;
  
  /**
   * 0 until the fight at -6 during days 14–21, 1 during that scene, and 2 after leaving, so the
   * fight happens once.
   */
  static int fightEventFlag = 0;
  
  /**
   * Chain 0–5 that alternates between locations -7 and -8; `setState` advances it one step per
   * scene left.
   */
  static int romanceStage = 0;
  
  /**
   * 1 after the one-time 100 bonus at -10, turned into 2 on leaving.
   */
  static int bonusEventFlag = 0;
  
  /**
   * One-time payouts at -5 and -8 after day 28, graded by the matching stat and paid in
   * `setState`.
   */
  static int martialRewardFlag = 0;
  
  static int literaryRewardFlag = 0;
  
  /**
   * Set by `showNotify` and cleared by `hideNotify`; `run` waits for it before its first frame.
   */
  boolean visible = true;
  
  /**
   * Only one player is kept; `playMusic` closes the old one before creating the next.
   */
  Player music;
  
  boolean soundOn = true;
  
  ChapterLoader chapterLoader;
  
  /**
   * Number of chapters recorded in the "sms" store. At 4 or more, the title leads straight to the
   * main menu instead of the intro.
   */
  byte unlockedChapter;
  
  /**
   * Checked by the chapter loading thread, which stops and returns to the title when it is true.
   */
  boolean cancelLoad;
  
  /**
   * Title blink counter in state 0 and text-reveal counter in state 18; `setState` clears it when
   * either state is left.
   */
  int textAnimStep = 0;
  
  final String[] introLines = new String[] { 
    "    奴家自幼流落青楼,", 
    "幸遇官人您来访...", 
    "    奴家期盼着您来解救", 
    "我小女子,只需要6元", 
    "您就可永久拥有我哦!" };
  
  /**
   * Created once by `getMapData` and shared. Event cells written at run time stay changed for
   * later games unless something clears them.
   */
  static MapData mapData;
  
  public GameCanvas(ZWFRZMIDlet midlet) {
    setFullScreenMode(true);
    // The chapter count must be read before any state runs, since the title's key handling depends
    // on it.
    this.chapterLoader = new ChapterLoader(midlet, "/game.png");
    loadChapter();
    this.loader = new ResourceLoader();
    this.random = new Random();
    this.emptyCells = new Vector();
    this.alleyCells = new Vector();
    this.cursor = ResourceLoader.loadCursor();
    this.hudBar = ResourceLoader.loadHudBar();
    // Centre of the fixed 128×160 screen that every drawing routine assumes.
    this.centerX = 64;
    this.centerY = 80;
    this.groundMap = getMapData().groundLayer;
    this.decorMap = getMapData().decorLayer;
    this.topMap = getMapData().topLayer;
    this.eventMap = getMapData().eventLayer;
    this.playerFrameMap = getMapData().playerFrames;
    // 125 px leaves about 1.5 px on each side when `drawScrollList` starts lines at (128 − 125) /
    // 2.
    this.textLines = wrapText(font, introText, 125);
    // cells are encoded as row * 100 + column
    int i;
    // The column count comes from row 1, so every row is treated as having that width. The row ×
    // 100 + column encoding needs fewer than 100 columns.
    for (i = 0; i < this.eventMap.length; i++) {
      for (int j = 0; j < this.eventMap[1].length; j++) {
        if (this.eventMap[i][j] == 0) 
          this.emptyCells.addElement(new Integer(i * 100 + j)); 
      } 
    } 
    // Second pass, collecting the alley cells (value 2).
    for (i = 0; i < this.eventMap.length; i++) {
      for (int j = 0; j < this.eventMap[1].length; j++) {
        if (this.eventMap[i][j] == 2) 
          this.alleyCells.addElement(new Integer(i * 100 + j)); 
      } 
    } 
  }
  
  protected final void showNotify() {
    // The game thread is created only once; later show events just mark the canvas visible again.
    if (this.gameThread == null) {
      this.gameThread = new Thread(this);
      this.gameThread.start();
    } 
    this.visible = true;
    // Clears walking so a key held while the canvas was hidden does not keep the player moving.
    this.moving = false;
  }
  
  protected final void hideNotify() {
    // Stops walking, since key releases may not arrive while hidden.
    this.visible = false;
    this.moving = false;
  }

  
  private void playMusic(String name, int loopCount) {
    // Loads /res/<name>.mid through MMAPI; a loop count of -1 repeats forever. With sound off it
    // only releases the current player, and any failure is printed and leaves `music` possibly
    // null.
    try {
      if (this.soundOn) {
        if (this.music != null)
          this.music.close(); 
        this.music = null;
        this.music = Manager.createPlayer(getClass().getResourceAsStream("/res/" + name + ".mid"), "audio/midi");
        this.music.realize();
        this.music.setLoopCount(loopCount);
        this.music.start();
      } else {
        if (this.music != null)
          this.music.close(); 
        this.music = null;
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  private void drawIntro(Graphics graphics) {
    // The background and dialog box are drawn every frame; only the text is revealed step by step.
    graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(this.dialogBox, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
    if (eventIndex == 0) {
      this.lineTop = this.introLines[eventIndex];
      this.lineBottom = this.introLines[eventIndex + 1];
    } else if (eventIndex == 1) {
      this.lineTop = this.introLines[eventIndex + 1];
      this.lineBottom = this.introLines[eventIndex + 2];
    } else {
      this.lineTop = this.introLines[eventIndex + 2];
      this.lineBottom = "";
    } 
    // Frames 0–9 widen a clip over the first line by one font height per frame (frame 4 shows a
    // strip 4 × fontHeight wide). Frames 10–19 do the same for the second line, and from 20 on
    // both lines are fully shown.
    if (this.textAnimStep < 10) {
      graphics.setClip(5, 160 - this.dialogBox.getHeight() + 4, font.getHeight() * this.textAnimStep, font.getHeight());
      graphics.drawString(this.lineTop, 5, 160 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
      this.textAnimStep++;
    } else if (this.textAnimStep < 20) {
      graphics.drawString(this.lineTop, 5, 160 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(5, 160 - this.dialogBox.getHeight() + 4 + font.getHeight() + 2, font.getHeight() * (this.textAnimStep - 10), font.getHeight());
      graphics.drawString(this.lineBottom, 5, 160 - this.dialogBox.getHeight() + 4 + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
      this.textAnimStep++;
    } else {
      // Once the last single line is fully shown, moving to index 3 lets `run` switch to state 19.
      if (eventIndex == 2)
        eventIndex++; 
      graphics.drawString(this.lineTop, 5, 160 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(this.lineBottom, 5, 160 - this.dialogBox.getHeight() + 4 + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
    } 
    // Restores the full-screen clip, because the reveal leaves a narrow clip set.
    graphics.setClip(0, 0, 128, 160);
  }

  
  protected final void paint(Graphics graphics) {
    // Every frame starts from a full clip and a black screen, so states draw only their own
    // content. Any drawing exception is caught and printed.
    graphics.setClip(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setFont(font);
    try {
      switch (state) {
        case 0:
          drawTitle(graphics);
          break;
        case 1:
          drawMenu(graphics, this.menuItems);
          break;
        case 4:
          drawScrollList(graphics, 5, 125);
          break;
        case 11:
          drawCenteredText(graphics, new String[] { "你和龙凤楼的", "青楼女子金莲", "产生了感情。", "你决定为她赎", "身并娶她过门。" });
          graphics.drawImage(this.hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
          graphics.drawImage(this.hudBar, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
          break;
        case 12:
          drawMenu(graphics, this.gameMenuItems);
          graphics.setColor(0);
          graphics.setFont(font);
          graphics.drawString("回游戏", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
          break;
        case 13:
          drawCenteredList(graphics, new String[] { "文才：      " + literaryStat, 
                "武功：      " + martialStat, 
                "金钱：      " + money, 
                "好感度：    " + favor, 
                "体力：      " + stamina });
          break;
        case 14:
          // While images are still being swapped in by `run`, the first 5 frames show the loading
          // screen instead of drawing with null images.
          if (this.stepCounter < 5) {
            drawLoading(graphics);
            break;
          } 
          drawGameMap(graphics);
          break;
        case 15:
          if (this.stepCounter < 5) {
            drawLoading(graphics);
            break;
          } 
          drawLocation(graphics, currentEvent);
          break;
        case 16:
          drawDayScreen(graphics);
          break;
        case 17:
          drawEndScreen(graphics);
          break;
        case 18:
          drawIntro(graphics);
          break;
        case 19:
          graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
          graphics.drawImage(this.dialogBox, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
          graphics.setColor(0);
          graphics.drawString("您就可永久拥有我哦!", 5, 160 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
          graphics.drawString("立刻拥有", 5, 155, Graphics.BOTTOM | Graphics.LEFT);
          break;
        case 20:
          graphics.setColor(0);
          graphics.fillRect(0, 0, 128, 160);
          graphics.setColor(16777215);
          graphics.drawString("系统将四次发送文字短", this.centerX, 30, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("信,请连续按'确定'键，", this.centerX, 50, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("即可开始精彩游戏，要", this.centerX, 70, Graphics.TOP | Graphics.HCENTER);
          graphics.drawString("有耐心哦！", this.centerX, 90, Graphics.TOP | Graphics.HCENTER);
          break;
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  private static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
    // Four white copies offset by one pixel on each side form an outline, and the black copy drawn
    // last sits on top.
    graphics.setColor(16777215);
    graphics.drawString(text, x - 1, y, anchor);
    graphics.drawString(text, x, y - 1, anchor);
    graphics.drawString(text, x + 1, y, anchor);
    graphics.drawString(text, x, y + 1, anchor);
    graphics.setColor(0);
    graphics.drawString(text, x, y, anchor);
  }
  
  private void drawTitle(Graphics graphics) {
    graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
    graphics.setColor(0);
    // `textAnimStep` cycles 0–100 in `run`; hiding the prompt when the step is a multiple of 5
    // makes it blink.
    if (this.textAnimStep % 5 != 0)
      drawOutlinedText(graphics, "按任意键开始", this.centerX, 120, Graphics.TOP | Graphics.HCENTER); 
  }
  
  private void drawMenu(Graphics graphics, String[] items) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
    graphics.setFont(font);
    for (int i = 0; i < items.length; i++) {
      graphics.setColor(0);
      // Rows start one line down, at (fontHeight + 2) × (i + 1).
      graphics.drawString(items[i], this.centerX, (this.fontHeight + 2) * (i + 1), Graphics.TOP | Graphics.HCENTER);
    } 
    // The cursor uses the right half of `cursor`, rotated 270°, and is aligned to the row of
    // `menuCursor`.
    graphics.drawRegion(this.cursor, this.cursor.getWidth() >> 1, 0, this.cursor.getWidth() >> 1, this.cursor
        .getHeight(), Sprite.TRANS_ROT270, (128 - 6 * this.fontHeight) / 2, (this.fontHeight + 2) * (this.menuCursor + 1) + (font
        .getHeight() - this.cursor.getHeight()) / 2 - 3, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0);
    graphics.setFont(font);
    graphics.drawString("确定", 1, 159, Graphics.BOTTOM | Graphics.LEFT);
  }
  
  private void drawCenteredList(Graphics graphics, String[] items) {
    graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
    graphics.setFont(font);
    for (int i = 0; i < items.length; i++) {
      graphics.setColor(0);
      // Lines are left-aligned at a fixed x, with 6 extra pixels between rows.
      graphics.drawString(items[i], (128 - 4 * this.fontHeight) / 2, (this.fontHeight + 6) * (i + 1), Graphics.TOP | Graphics.LEFT);
    } 
    graphics.setColor(0);
    graphics.drawString("返回", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
  }
  
  private void drawScrollList(Graphics graphics, int top, int width) {
    // With a font height of 12 and `top` of 5, `lineHeight` is 15 and `visibleLines` is (160 − 5 −
    // 12 − 2) / 15 = 9.
    int lineHeight = graphics.getFont().getHeight() + 3;
    int visibleLines = (160 - top - this.fontHeight - 2) / lineHeight;
    // Clamps `scrollY` between 0 and −(lines − visibleLines) × lineHeight. With 20 lines and the
    // numbers above, that is −165.
    if (this.scrollY > 0)
      this.scrollY = 0; 
    if (this.scrollY < -(this.textLines.size() - visibleLines) * lineHeight)
      this.scrollY = -(this.textLines.size() - visibleLines) * lineHeight; 
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
    // The clip stops the text above the soft-key row, which is drawn after the clip is reset.
    graphics.setClip((128 - width) / 2, top, width, 160 - top - this.fontHeight - 2);
    graphics.setFont(font);
    for (int j = 0; j < this.textLines.size(); j++)
      graphics.drawString((String)this.textLines.elementAt(j), (128 - width) / 2, top + 2 + this.scrollY + lineHeight * (j + 1), Graphics.BASELINE | Graphics.LEFT); 
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 160);
    graphics.drawString("返回", 127, 159, Graphics.BOTTOM | Graphics.RIGHT);
  }
  
  // Splits text into lines at "_" or when a line gets wider than maxWidth.
  private static Vector wrapText(Font textFont, String text, int maxWidth) {
    // `len` counts the characters since `start`. A break emits `start..i` without character i,
    // except on the last character, which is included. A "_" is dropped by starting the next line
    // after it. For "ab_cd" the "_" emits "ab", and the end emits "cd".
    Vector lines = new Vector();
    String underscore = "_";
    lines.removeAllElements();
    int start = 0;
    int width = 0;
    int len = 0;
    for (int i = 0; i < text.length(); i++) {
      len++;
      if (i >= text.length() - 1 || text.substring(i, i + 1).equals(underscore) || textFont.substringWidth(text, start, len) > maxWidth) {
        int end;
        if (i >= text.length() - 1) {
          end = i + 1;
        } else {
          end = i;
        } 
        lines.addElement(text.substring(start, end));
        if (text.substring(i, i + 1).equals(underscore)) {
          start = i + 1;
        } else {
          start = i;
        } 
        len = 1;
      } 
    } 
    return lines;
  }
  
  private void drawCenteredText(Graphics graphics, String[] lines) {
    graphics.setColor(216, 216, 216);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(0);
    graphics.setFont(font);
    for (int i = 0; i < lines.length; i++)
      graphics.drawString(lines[i], this.centerX, (112 - lines.length * font.getHeight()) / 2 + this.hudBar
          .getHeight() + this.fontHeight * i, Graphics.TOP | Graphics.HCENTER); 
  }
  
  private void drawGameMap(Graphics graphics) {
    // Shifts the origin below the top bar so map row 0 starts under it; the shift is undone before
    // the bars are drawn.
    graphics.translate(0, this.hudBar.getHeight());
    // Offsets are truncated toward zero, so the view moves in whole 16-px tiles. `offsetX` −192
    // gives column 12 and shows columns 12–19; `offsetY` −208 gives row 13 and shows rows 13–19.
    int startCol = -this.offsetX / 16;
    int startRow = -this.offsetY / 16;
    int tileRow;
    for (tileRow = 0; tileRow < 7; tileRow++) {
      for (int tileCol = 0; tileCol < 8; tileCol++) {
        graphics.drawImage(this.groundTiles[this.groundMap[tileRow + startRow][tileCol + startCol] - 1], 16 * tileCol, 
            16 * tileRow, Graphics.TOP | Graphics.LEFT);
        if (this.decorMap[tileRow + startRow][tileCol + startCol] > 0)
          graphics.drawImage(this.decorTiles[this.decorMap[tileRow + startRow][tileCol + startCol] - 1], 
              16 * tileCol, 16 * tileRow, Graphics.TOP | Graphics.LEFT); 
      } 
    } 
    // The player is drawn after ground and decor but before the top layer, so top tiles cover the
    // sprite.
    graphics.drawImage(this.playerImages[this.playerFrameMap[this.facing][this.walkFrame]], this.screenX, this.screenY - 8, Graphics.BOTTOM | Graphics.LEFT);
    for (tileRow = 0; tileRow < 7; tileRow++) {
      for (int tileCol = 0; tileCol < 8; tileCol++) {
        if (this.topMap[tileRow + startRow][tileCol + startCol] > 0)
          graphics.drawImage(this.topTiles[this.topMap[tileRow + startRow][tileCol + startCol] - 1], 
              16 * tileCol, 16 * tileRow, Graphics.TOP | Graphics.LEFT); 
      } 
    } 
    // The cloud is placed in map coordinates and moves 2 px left per tick, wrapping every 454 px.
    graphics.drawImage(this.cloud, -startCol * 16 + 352 - 2 * this.animTick % 454, -startRow * 16 + 160, Graphics.TOP | Graphics.LEFT);
    // The frame changes every 6 ticks, and the sprite moves 3 px right and up per tick, with (3 ×
    // tick) % 324 making it wrap every 108 ticks.
    graphics.drawImage(this.animFrames[this.animTick / 6 % 2], -startCol * 16 + 64 + 3 * this.animTick % 324, -startRow * 16 + 320 - 3 * this.animTick % 324, Graphics.TOP | Graphics.LEFT);
    graphics.translate(0, -this.hudBar.getHeight());
    graphics.drawImage(this.hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.hudBar, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(0);
    graphics.setFont(font);
    graphics.drawString("金:" + money, 64, 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("体力:" + stamina, 4, 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("第" + day + "天", 124, 158, Graphics.BOTTOM | Graphics.RIGHT);
    graphics.drawString("菜单", 4, 159, Graphics.BOTTOM | Graphics.LEFT);
  }
  
  private void drawLocation(Graphics graphics, int locationId) {
    graphics.translate(0, this.hudBar.getHeight());
    drawPortrait(graphics);
    // `loadShopData` rebuilds the list every frame from the current location. Its rows are the
    // `itemData` rows themselves, so counts changed through `shopData` change `itemData`.
    if (selectState == 2) {
      loadShopData();
      drawShopPanel(graphics);
    } 
    drawEventText(graphics);
    if (this.showMessage) {
      // Counted per painted frame, so the popup lasts 7 frames.
      this.messageTimer++;
      if (this.messageTimer > 6) {
        this.messageTimer = 0;
        this.showMessage = false;
      } 
      drawMessage(graphics);
    } 
    graphics.translate(0, -this.hudBar.getHeight());
    graphics.drawImage(this.hudBar, 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.hudBar, 0, 160, Graphics.BOTTOM | Graphics.LEFT);
    graphics.setColor(0);
    graphics.setFont(font);
    graphics.drawString("地点:" + ResourceLoader.getLocationName(locationId), 4, 2, Graphics.TOP | Graphics.LEFT);
    if (dayPhase == 1)
      graphics.drawString("第" + day + "天", 4, 158, Graphics.BOTTOM | Graphics.LEFT); 
  }
  
  private void drawPortrait(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 112);
    graphics.drawImage(this.banner, this.centerX, 0, Graphics.TOP | Graphics.HCENTER);
    // The extra banner is skipped at locations -1, -9 and -11. At -4 it is swapped for the special
    // banner while one particular line of text is showing.
    if (currentEvent != -1 && currentEvent != -9 && currentEvent != -11)
      if (currentEvent == -4 && ResourceLoader.getEventTexts(-4)[eventIndex].equals("随我到屋里去吧～～～")) {
        graphics.drawImage(this.bannerSpecial, 128, 0, Graphics.TOP | Graphics.RIGHT);
      } else {
        graphics.drawImage(this.bannerAlt, 128, 0, Graphics.TOP | Graphics.RIGHT);
      }  
    graphics.drawImage(this.dialogBox, 0, 112, Graphics.BOTTOM | Graphics.LEFT);
    // Past day 30 the per-text portrait table is no longer used, and the player portrait is always
    // shown.
    if (day <= 30) {
      this.portraitIndex = ResourceLoader.getPortraitIndexes(currentEvent)[eventIndex];
    } else {
      this.portraitIndex = 10;
    } 
    if (this.portraitIndex == 100) {
      graphics.setColor(0);
      graphics.setFont(font);
      graphics.drawString("旁白:", 3, 112 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
    } else if (this.portraitIndex == 50) {
      graphics.setColor(0);
      graphics.setFont(font);
      graphics.drawString("混混:", 3, 112 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
    } else if (this.portraitIndex == 10) {
      graphics.drawImage(this.portrait, 0, 111, Graphics.BOTTOM | Graphics.LEFT);
    } else {
      graphics.drawImage(this.eventImages[this.portraitIndex], 0, 111, Graphics.BOTTOM | Graphics.LEFT);
    } 
  }
  
  private void loadShopData() {
    // Each location lists different `itemData` rows. Location -1 uses the whole table as the
    // player's inventory, and any other location keeps the previous list.
    switch (currentEvent) {
      case -4:
        this.shopNames = new String[] { 
            itemNames[4], itemNames[5], itemNames[6], itemNames[7], itemNames[8], itemNames[9] };
        this.shopData = new int[][] { itemData[4], itemData[5], itemData[6], itemData[7], 
            itemData[8], itemData[9] };
        break;
      case -1:
        this.shopNames = itemNames;
        this.shopData = itemData;
        break;
      case -3:
        this.shopNames = new String[] { itemNames[4], itemNames[5], itemNames[6] };
        this.shopData = new int[][] { itemData[4], itemData[5], itemData[6] };
        break;
      case -7:
        this.shopNames = new String[] { itemNames[0], itemNames[1] };
        this.shopData = new int[][] { itemData[0], itemData[1] };
        break;
      case -11:
        this.shopNames = new String[] { 
            itemNames[2], itemNames[3], itemNames[7], itemNames[8], itemNames[9], itemNames[10], itemNames[11], itemNames[12], itemNames[13], itemNames[14], 
            itemNames[15] };
        this.shopData = new int[][] { itemData[2], itemData[3], itemData[7], itemData[8], 
            itemData[9], itemData[10], itemData[11], itemData[12], itemData[13], itemData[14], 
            itemData[15] };
        break;
    } 
  }
  
  private void drawShopPanel(Graphics graphics) {
    graphics.setColor(216, 216, 216);
    graphics.fillRect(10, 3, 118 - 10, 3 + font.getHeight() + 4 + this.fontHeight * 4);
    graphics.setColor(143, 143, 143);
    graphics.drawRect(10, 3, 118 - 10, 3 + font.getHeight() + 4 + this.fontHeight * 4);
    graphics.drawLine(10, 3 + font.getHeight() + 2, 118, 3 + font.getHeight() + 2);
    // Keeps `selectedItem` within the 4 visible rows: selecting row 5 with `scrollTop` 0 moves
    // `scrollTop` to 2, showing rows 2–5.
    if (selectedItem < this.scrollTop) {
      this.scrollTop = selectedItem;
    } else if (this.scrollTop < selectedItem - 3) {
      this.scrollTop = selectedItem - 3;
    } 
    
    graphics.setColor(0);
    graphics.setFont(font);
    graphics.drawString("名称", 20, 5, Graphics.TOP | Graphics.LEFT);
    // Locations -4 and -1 show the owned count (column 1); shops show the price (column 0).
    graphics.drawString((currentEvent != -4 && currentEvent != -1) ? "价格" : "数量", 118 - font.getHeight() * 2 - 10, 5, Graphics.TOP | Graphics.LEFT);
    
    // Lists shorter than 4 rows draw only as many rows as they have.
    int itemCount = (this.shopNames.length < 4) ? this.shopNames.length : 4;
    for (int i = 0; i < itemCount; i++) {
      graphics.drawString(this.shopNames[i + this.scrollTop], 20, 3 + font.getHeight() + 4 + i * this.fontHeight, Graphics.TOP | Graphics.LEFT);
      graphics.drawString((this.shopData[i + this.scrollTop][(currentEvent != -4 && currentEvent != -1) ? 0 : 1] + ""), 108, 3 + font.getHeight() + 4 + i * this.fontHeight, Graphics.TOP | Graphics.RIGHT);
    } 
    
    graphics.drawRegion(this.cursor, this.cursor.getWidth() >> 1, 0, this.cursor.getWidth() >> 1, this.cursor.getHeight(), Sprite.TRANS_ROT270, 12, 3 + font.getHeight() + 4 + (font.getHeight() - this.cursor.getHeight()) / 2 + (selectedItem - this.scrollTop) * this.fontHeight, Graphics.TOP | Graphics.LEFT);
  }

  
  private void drawMessage(Graphics graphics) {
    // The message is laid out 6 characters per row, so a box holds length / 6 + 1 rows; an
    // 8-character message gets 2 rows.
    int lines = this.message.length() / 6 + 1;
    graphics.setColor(216, 216, 216);
    graphics.fillRect(4, (112 - lines * 20 - 4) / 2 - 20, 124 - 4, lines * 20 + 4);
    graphics.setColor(143, 143, 143);
    graphics.drawRect(4, (112 - lines * 20 - 4) / 2 - 20, 124 - 4, lines * 20 + 4);
    graphics.setColor(0);
    graphics.setFont(font);
    for (int k = 0; k < this.message.length(); k++)
      graphics.drawString(this.message.substring(k, k + 1), 6 + this.fontHeight * (k % 6), (112 - lines * this.fontHeight - 4) / 2 + 2 + k / 6 * this.fontHeight - 20, Graphics.TOP | Graphics.LEFT); 
  }
  
  // Texts starting with "_" are two-option questions separated by a second "_".
  private void drawEventText(Graphics graphics) {
    graphics.setFont(font);
    // A leading "_" marks a question and puts the scene into choice mode (`selectState` 1) on each
    // frame it is shown.
    if (ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring(0, 1).equals("_")) {
      selectState = 1;
      int splitIndex = 0;
      // Finds the second "_". `splitIndex` stays at the text length when there is none, and then
      // the whole text is drawn on one line.
      for (int i = 1; i < ResourceLoader.getEventTexts(currentEvent)[eventIndex].length(); i++) {
        if (ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring(i, i + 1).equals("_")) {
          splitIndex = i;
          break;
        } 
        splitIndex = ResourceLoader.getEventTexts(currentEvent)[eventIndex].length();
      } 
      graphics.setColor(0);
      if (splitIndex < ResourceLoader.getEventTexts(currentEvent)[eventIndex].length()) {
        this.lineTop = ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring(1, splitIndex);
        this.lineBottom = ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring(splitIndex + 1, 
            ResourceLoader.getEventTexts(currentEvent)[eventIndex].length());
        graphics.drawString(this.lineTop, this.portrait.getWidth() + 5, 112 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(this.lineBottom, this.portrait.getWidth() + 5, 112 - this.dialogBox.getHeight() + 4 + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        // The cursor moves down one text row per `choice`, pointing at the upper or lower option.
        if (selectState < 2)
          graphics.drawRegion(this.cursor, this.cursor.getWidth() >> 1, 0, this.cursor.getWidth() >> 1, this.cursor
              .getHeight(), Sprite.TRANS_ROT270, this.portrait.getWidth() + 1, 112 - this.dialogBox.getHeight() + 2 + (font
              .getHeight() - this.cursor.getHeight()) / 2 + choice * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT); 
      } else {
        graphics.drawString(ResourceLoader.getEventTexts(currentEvent)[eventIndex], this.portrait.getWidth() + 5, 112 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
        if (selectState < 2)
          graphics.drawRegion(this.cursor, this.cursor.getWidth() >> 1, 0, this.cursor.getWidth() >> 1, this.cursor
              .getHeight(), Sprite.TRANS_ROT270, this.portrait.getWidth() + 1, 112 - this.dialogBox.getHeight() + 2 + (font
              .getHeight() - this.cursor.getHeight()) / 2, Graphics.TOP | Graphics.LEFT); 
      } 
    } else {
      // Plain text shows a blinking prompt at the bottom centre of the dialog.
      if (selectState < 2)
        graphics.drawRegion(this.cursor, this.blinkPhase * (this.cursor.getWidth() >> 1), 0, this.cursor.getWidth() >> 1, this.cursor.getHeight(), Sprite.TRANS_NONE, this.centerX, 111, Graphics.BOTTOM | Graphics.HCENTER); 
      // Rows hold 7 characters, so a 20-character text has `pageCount` 3.
      if (ResourceLoader.getEventTexts(currentEvent)[eventIndex].length() % 7 > 0) {
        this.pageCount = ResourceLoader.getEventTexts(currentEvent)[eventIndex].length() / 7 + 1;
      } else {
        this.pageCount = ResourceLoader.getEventTexts(currentEvent)[eventIndex].length() / 7;
      } 
      // With more than 2 rows left, two full rows are drawn. Otherwise the rest is drawn one
      // character at a time, 12 px apart and 7 per row. For 20 characters: page 0 shows characters
      // 0–13, and after one confirm page 2 shows 14–19.
      if (this.pageCount - this.pageIndex > 2) {
        this.lineTop = ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring(this.pageIndex * 7, (this.pageIndex + 1) * 7);
        this.lineBottom = ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring((this.pageIndex + 1) * 7, (this.pageIndex + 2) * 7);
        graphics.drawString(this.lineTop, this.portrait.getWidth() + 3, 112 - this.dialogBox.getHeight() + 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(this.lineBottom, this.portrait.getWidth() + 3, 112 - this.dialogBox.getHeight() + 4 + font.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
      } else {
        this.lineTop = ResourceLoader.getEventTexts(currentEvent)[eventIndex].substring(this.pageIndex * 7, ResourceLoader.getEventTexts(currentEvent)[eventIndex].length());
        for (int i = 0; i < this.lineTop.length(); i++)
          graphics.drawString(this.lineTop.substring(i, i + 1), this.portrait.getWidth() + 3 + 12 * (i % 7), 112 - this.dialogBox.getHeight() + 4 + i / 7 * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT); 
      } 
    } 
  }
  
  private void drawDayScreen(Graphics graphics) {
    // Frames 0–8 grow black squares on a 16-px grid from 1 to 17 px, which covers the screen by
    // frame 8.
    if (this.animStep < 9) {
      // The day only advances during normal play. Day 0 becomes day 1 after the opening scene.
      if (this.animStep == 3 && dayPhase == 1)
        day++; 
      // Clears yesterday's peddler and rogue cells on each of these frames before new ones are
      // placed.
      this.eventMap[peddlerCell / 100][peddlerCell % 100] = 0;
      this.eventMap[rogueCell / 100][rogueCell % 100] = 0;
      graphics.setColor(0);
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 8; j++)
          graphics.fillRect(j * 16, i * 16, this.animStep * 2 + 1, this.animStep * 2 + 1); 
      } 
      this.animStep++;
    } else if (this.animStep <= 25) {
      // On frame 10 the game autosaves, with `animStep` still 10, and then places new special
      // cells. A loaded game reenters at frame 10 and repeats both steps.
      if (this.animStep == 10 && day <= 29) {
        try {
          saveGame();
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
        placeSpecialCells();
      } 
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
      graphics.setColor(255, 255, 255);
      graphics.setFont(font);
      // The text appears only during normal play. Every 7th day it reminds the player to visit;
      // otherwise it shows days left as 30 − day + 1, so day 12 shows 19.
      if (dayPhase == 1)
        if (day % 7 == 0) {
          graphics.drawString("一周过去了，", this.centerX, this.centerY - font.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
          graphics.drawString("得去龙凤楼见", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
          graphics.drawString("见金莲了！", this.centerX, this.centerY + font.getHeight() + 2, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (day == 30) {
          graphics.drawString("得去龙凤楼见，", this.centerX, this.centerY - font.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
          graphics.drawString("见金莲了！", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (day <= 30) {
          graphics.drawString("还有" + (30 - day + 1) + "天", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (day > 30) {
          graphics.drawString("一个月过去了", this.centerX, this.centerY, Graphics.BOTTOM | Graphics.HCENTER);
        }  
      this.animStep++;
    } else if (day <= 30) {
      turnCount = 0;
      this.screenX = 80;
      this.screenY = 96;
      this.offsetX = -192;
      this.offsetY = -144;
      this.savedOffsetX = -192;
      this.savedOffsetY = -144;
      this.facing = 2;
      this.walkFrame = 0;
      setState(14);
    } else if (day > 30) {
      dayPhase = 3;
      currentEvent = -1;
      setState(15);
    } 
  }
  
  private void placeSpecialCells() {
    // The position is decoded back into row and column with / 100 and % 100, as encoded in the
    // constructor.
    int index = Math.abs(this.random.nextInt()) % this.emptyCells.size();
    peddlerCell = Integer.parseInt(this.emptyCells.elementAt(index).toString());
    this.eventMap[peddlerCell / 100][peddlerCell % 100] = -11;
    index = Math.abs(this.random.nextInt()) % this.alleyCells.size();
    rogueCell = Integer.parseInt(this.alleyCells.elementAt(index).toString());
    this.eventMap[rogueCell / 100][rogueCell % 100] = -12;
  }
  
  private void drawEndScreen(Graphics graphics) {
    // Frames 0–7 cover the screen with growing squares. Images are released on frame 0 and the
    // ending background is loaded on frame 6, so it is ready when drawing starts on frame 8.
    if (this.animStep < 8) {
      graphics.setColor(0);
      for (int i = 0; i < 10; i++) {
        for (int j = 0; j < 8; j++)
          graphics.fillRect(j * 16, i * 16, this.animStep + 1, this.animStep + 1); 
      } 
      if (this.animStep == 0)
        releaseImages(); 
      if (this.animStep == 6)
        this.background = ResourceLoader.loadEndingBackground(); 
      this.animStep++;
    } else {
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      String[] endingTexts = ResourceLoader.getEndingTexts();
      graphics.setColor(0);
      graphics.setFont(font);
      for (int index = 0; index < endingTexts.length; index++)
        graphics.drawString(endingTexts[index], this.centerX, 38 + this.fontHeight * index, Graphics.TOP | Graphics.HCENTER); 
      graphics.drawString("菜单", 4, 159, Graphics.BOTTOM | Graphics.LEFT);
    } 
  }
  
  private static void drawLoading(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 160);
    graphics.setColor(255, 255, 255);
    graphics.setFont(font);
    graphics.drawString("读取中......", 64, 80, Graphics.BOTTOM | Graphics.HCENTER);
  }

  
  public final void run() {
    try {
      // Waits in 100 ms steps until the canvas is shown before the first frame.
      while (!this.visible) {
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
      } 
      // The loop ends once `gameThread` points elsewhere. Each pass updates the current state,
      // repaints, sleeps off the rest of `frameDelay` (an update taking 12 ms sleeps 18), repaints
      // again and requests garbage collection.
      while (Thread.currentThread() == this.gameThread) {
        this.frameStart = System.currentTimeMillis();
        switch (state) {
          case -100:
            setState(0);
            break;
          case 4:
            // Key 7 leaves help and returns to the state that opened it, with the scroll position
            // reset.
            if (Math.abs(lastKey) == 7) {
              this.scrollY = 0;
              lastKey = 0;
              setState(this.prevState);
            } 
            break;
          case 6:
            ZWFRZMIDlet.quitApp();
            break;
          case 13:
            if (Math.abs(lastKey) == 7) {
              setState(this.prevState);
            } 
            break;
          case 0:
            this.textAnimStep++;
            if (this.textAnimStep > 100)
              this.textAnimStep = 0; 
            break;
          case 12:
            // Key 7 closes the in-game menu and resumes the map with its music.
            if (Math.abs(lastKey) == 7) {
              lastKey = 0;
              playMusic("gamerun",-1);
              setState(14);
            } 
            break;
          case 11:
            // The story card stays for 31 frames and then opens the first scene, at the location
            // set in `currentEvent` (-4 for a new game).
            if (this.stepCounter > 30)
              setState(15); 
            this.stepCounter++;
            break;
          case 14:
            // images are released and reloaded over the first frames
            if (this.stepCounter < 5) {
              // Frame 0 frees the previous screen's images and frame 4 loads the map set; `paint`
              // shows the loading text in between.
              if (this.stepCounter == 0)
                releaseImages(); 
              if (this.stepCounter == 4) {
                this.decorTiles = ResourceLoader.loadDecorTiles();
                this.groundTiles = ResourceLoader.loadGroundTiles();
                this.playerImages = ResourceLoader.loadPlayerImages();
                this.topTiles = ResourceLoader.loadTopTiles();
                this.cloud = ResourceLoader.loadCloud();
                this.animFrames = ResourceLoader.loadAnimFrames();
              } 
              this.stepCounter++;
            } 
            // The map keeps updating every frame; walking happens only while `moving` is true.
            this.animTick++;
            // Key 6 on the map opens the in-game menu.
            if (Math.abs(lastKey) == 6) {
              lastKey = 0;
              setState(12);
            } 
            movePlayer();
            break;
          case 18:
            // `drawIntro` sets index 3 once the last line has been shown, which moves to the offer
            // screen.
            if (eventIndex >= 3)
              setState(19); 
            break;
          case 15:
            // Same staged swap as the map. The banners depend on `currentEvent`, which must be set
            // before entering state 15.
            if (this.stepCounter < 5) {
              if (this.stepCounter == 0)
                releaseImages(); 
              if (this.stepCounter == 4) {
                this.eventImages = ResourceLoader.loadEventImages();
                this.portrait = ResourceLoader.loadPortrait();
                this.banner = ResourceLoader.loadBanner(currentEvent);
                this.bannerAlt = ResourceLoader.loadBannerAlt(currentEvent);
                this.dialogBox = ResourceLoader.loadDialogBox();
                if (currentEvent == -4)
                  this.bannerSpecial = ResourceLoader.loadBannerSpecial(); 
              } 
              this.stepCounter++;
            } 
            this.blinkPhase = (this.blinkPhase == 0) ? 1 : 0;
            // The scene closes once the player has confirmed past its last text.
            if (eventIndex >= ResourceLoader.getEventTexts(currentEvent).length) {
              // The opening scene in phase 0 leads to the first day screen and starts normal play.
              if (dayPhase == 0) {
                dayPhase = 1;
                setState(16);
              } else if (dayPhase == 1) {
                // A visit counts as a turn unless the player picked option 1 at -6, -7, -3, -2, -4
                // or -10.
                if (choice != 1 || (currentEvent != -6 && currentEvent != -7 && currentEvent != -3 && 
                    currentEvent != -2 && currentEvent != -4 && currentEvent != -10)) {
                  turnCount++;
                }
                if (stamina <= 0) {
                  setState(17);
                  break;
                } 
                // Winning needs favour of at least 100, money of at least 10000 and option 0 at
                // location -4. Phase 2 then selects the winning ending.
                if (currentEvent == -4 && favor >= 100 && money >= 10000 && choice == 0) {
                  dayPhase = 2;
                  setState(17);
                  break;
                } 
                // Resting (`selectState` 5) or a third counted visit ends the day. This check must
                // run before `setState` resets `selectState`.
                if (selectState == 5 || turnCount > 2) {
                  setState(16);
                } else {
                  setState(14);
                } 
              } else if (dayPhase == 3) {
                setState(17);
              } 
            } 
            break;
          case 17:
            // Key 6 on the ending screen starts over at the main menu, after syncing the sound
            // label with `soundOn`.
            if (Math.abs(lastKey) == 6) {
              if (this.soundOn) {
                this.menuItems[2] = "音效：开";
              } else if (!this.soundOn) {
                this.menuItems[2] = "音效：关";
              } 
              resetGame();
              setState(1);
            } 
            break;
        } 
        repaint();
        if (System.currentTimeMillis() - this.frameStart < this.frameDelay)
          try {
            Thread.sleep(this.frameDelay - (System.currentTimeMillis() - this.frameStart));
          } catch (Exception exception) {
            System.out.println("sleep error");
            exception.printStackTrace();
          }  
        repaint();
        System.gc();
      } 
    } catch (Exception exception) {
      exception.printStackTrace();
    } 
  }
  
  private void handleEvent() {
    // Only confirm keys act here (code 6 or 5 of either sign, or KEY_NUM5), and only while a
    // choice or shop is open.
    if ((Math.abs(lastKey) == 6 || Math.abs(lastKey) == 5 || lastKey == KEY_NUM5) && 
      selectState > 0)
      switch (currentEvent) {
        // Location -1: `selectState` 2 uses an inventory item, and `selectState` 1 chooses between
        // resting and opening the inventory.
        case -1:
          if (selectState == 2) {
            // Items 4–10 cannot be used here, and neither can an item with a count of 0.
            if (selectedItem > 3 && selectedItem < 11 || this.shopData[selectedItem][1] == 0) {
              this.showMessage = true;
              this.message = "无法使用";
              lastKey = 0;
            } else {
              this.shopData[selectedItem][1] = this.shopData[selectedItem][1] - 1;
              // Items 0–3 add their effect value to stamina (item 3's effect is -90). Items 11–12
              // raise the literary stat and 13–14 the martial stat.
              if (selectedItem <= 3)
                stamina += this.shopData[selectedItem][2]; 
              if (selectedItem == 11 || selectedItem == 12)
                literaryStat += this.shopData[selectedItem][2]; 
              if (selectedItem == 13 || selectedItem == 14)
                martialStat += this.shopData[selectedItem][2]; 
              // Item 15 sets both stats to 100 and adds one of each of items 0–14.
              if (selectedItem == 15) {
                literaryStat = 100;
                martialStat = 100;
                for (int k = 0; k < 15; k++)
                  this.shopData[k][1] = this.shopData[k][1] + 1; 
              } 
            } 
          } else if (selectState == 1) {
            if (choice == 0) {
              selectState = 5;
              // Resting adds 50 up to 50, fills to 100 from 51–100, and adds 5 above 100: 30
              // becomes 80, 70 becomes 100, 120 becomes 125.
              if (stamina <= 50) {
                stamina += 50;
              } else if (stamina <= 100) {
                stamina = 100;
              } else {
                stamina += 5;
              } 
              eventIndex++;
            } 
            if (choice == 1) {
              selectState = 2;
              eventIndex++;
              lastKey = 0;
            } 
          } 
          break;
        case -3:
          // At this stage, owning item 8 turns the choice into dateStage 3 (choice 0) or 5 (choice
          // 1). `setState` settles stage 3 when the scene is left.
          if (dateStage == 2 && itemData[8][1] > 0) {
            selectState = 0;
            eventIndex++;
            if (choice == 0)
              dateStage = 3; 
            if (choice == 1)
              dateStage = 5; 
            lastKey = 0;
            break;
          } 
          // The first visit during days 21–28 starts the chain; `setState` moves it to 2 when the
          // scene is left.
          if (day >= 21 && day <= 28 && dateStage == 0)
            dateStage = 1; 
          if (selectState == 2) {
            // Buying compares money with the price in column 0 and adds 1 to the count in column 1
            // of the shared `itemData` row.
            if (money < this.shopData[selectedItem][0]) {
              this.message = "钱不够";
            } else {
              this.shopData[selectedItem][1] = this.shopData[selectedItem][1] + 1;
              money -= this.shopData[selectedItem][0];
              this.message = "数量+1";
              if (currentEvent == -11)
                selectState = 0; 
            } 
            this.showMessage = true;
            lastKey = 0;
          } else if (selectState == 1) {
            // Option 0 opens the shop list and option 1 skips it.
            if (choice == 0) {
              selectState = 2;
              eventIndex++;
              lastKey = 0;
            } 
            if (choice == 1) {
              selectState = 0;
              eventIndex++;
            } 
          } 
          break;
        case -7:
          // During days 14–21, while `romanceStage` is 0, confirm does nothing at this location.
          if (day >= 14 && day <= 21 && romanceStage == 0 && romanceStage != 3)
            break; 
          if (selectState == 2) {
            if (money < this.shopData[selectedItem][0]) {
              this.message = "钱不够";
            } else {
              this.shopData[selectedItem][1] = this.shopData[selectedItem][1] + 1;
              money -= this.shopData[selectedItem][0];
              this.message = "数量+1";
              if (currentEvent == -11)
                selectState = 0; 
            } 
            this.showMessage = true;
            lastKey = 0;
          } else if (selectState == 1) {
            if (choice == 0) {
              selectState = 2;
              eventIndex++;
              lastKey = 0;
            } 
            if (choice == 1) {
              selectState = 0;
              eventIndex++;
            } 
          } 
          break;
        case -8:
        case -5:
          // The key is ignored on visits that belong to the romance chain or to the one-time
          // reward after day 28; those visits advance through normal paging instead.
          if ((currentEvent == -8 && (romanceStage == 1 || romanceStage == 4 || (day > 21 && day <= 28 && romanceStage == 2))) || (
            day > 28 && ((currentEvent == -5 && martialRewardFlag == 0) || (currentEvent == -8 && literaryRewardFlag == 0))))
            break; 
          // Option 0 costs 100 money and 10 stamina for +2 to the location's stat; option 1 earns
          // 100 for 10 stamina.
          if (choice == 0 && money < 100) {
            this.showMessage = true;
            this.message = "钱没带够";
            break;
          } 
          selectState = 0;
          eventIndex++;
          if (choice == 0) {
            money -= 100;
            stamina -= 10;
            if (currentEvent == -5) {
              martialStat += 2;
              this.message = "武力+2";
            } 
            if (currentEvent == -8) {
              literaryStat += 2;
              this.message = "文才+2";
            } 
          } 
          if (choice == 1) {
            money += 100;
            stamina -= 10;
            this.message = "金+100";
          } 
          this.showMessage = true;
          break;
        case -2:
          // The first confirm takes a 200 stake and rolls three dice of 1–6; option 1 skips the
          // game.
          if (diceState == 0) {
            if (choice == 0 && money < 200) {
              this.showMessage = true;
              this.message = "钱不够";
              break;
            } 
            selectState = 0;
            eventIndex++;
            if (choice == 0) {
              money -= 200;
              dice1 = Math.abs(this.random.nextInt()) % 6 + 1;
              dice2 = Math.abs(this.random.nextInt()) % 6 + 1;
              dice3 = Math.abs(this.random.nextInt()) % 6 + 1;
              diceState++;
            } 
            break;
          } 
          // A right guess pays 400: dice 4, 3 and 5 total 12, so option 0 wins.
          if (diceState == 1) {
            // choice 0 bets on a total above 9, choice 1 on 9 or less
            if (choice == ((dice1 + dice2 + dice3 > 9) ? 0 : 1))
              money += 400; 
            selectState = 0;
            eventIndex++;
          } 
          break;
        case -6:
          // The first visit during days 14–21 is a fight. With option 0, a martial stat above 60
          // wins 500 and anything lower costs 40 stamina.
          if (day >= 14 && day <= 21 && fightEventFlag == 0) {
            fightEventFlag = 1;
            if (choice == 0)
              if (martialStat > 60) {
                money += 500;
              } else if (martialStat <= 60) {
                stamina -= 40;
              }  
            selectState = 0;
            eventIndex++;
            break;
          } 
          // Otherwise option 0 pays 100 for +15 stamina.
          if (choice == 0 && money < 100) {
            this.showMessage = true;
            this.message = "钱没带够";
            break;
          } 
          selectState = 0;
          eventIndex++;
          if (choice == 0) {
            money -= 100;
            stamina += 15;
          } 
          break;
        case -9:
          // Option 1 needs at least one of item 10; without it a hint is shown and the text does
          // not advance.
          if (choice == 1 && itemData[10][1] == 0) {
            this.showMessage = true;
            this.message = "听说是有宝物，地点就写在一张羊皮卷上，那么羊皮卷在哪里呢？";
            break;
          } 
          selectState = 0;
          eventIndex++;
          // One roll of 0–3. Option 0 moves stamina by ±20 or money by ±100. Option 1 uses up item
          // 10 and pays 500, 1000 or 3000 for rolls 0–2, and nothing for 3.
          randomRoll = Math.abs(this.random.nextInt()) % 4;
          if (choice == 0)
            switch (randomRoll) {
              case 0:
                stamina += 20;
                break;
              case 1:
                stamina -= 20;
                break;
              case 2:
                money += 100;
                break;
              case 3:
                money -= 100;
                break;
            }  
          if (choice == 1) {
            itemData[10][1] = itemData[10][1] - 1;
            switch (randomRoll) {
              case 0:
                money += 500;
                break;
              case 1:
                money += 1000;
                break;
              case 2:
                money += 3000;
                break;
            } 
          } 
          break;
        case -10:
          // Once day 4 has passed, the first confirm here also gives a one-time 100.
          if (day > 4 && bonusEventFlag == 0) {
            bonusEventFlag = 1;
            money += 100;
          } 
          selectState = 0;
          eventIndex++;
          randomRoll = Math.abs(this.random.nextInt()) % 2;
          // Option 0 earns 100 or 200 at random, each for 10 stamina.
          if (choice == 0) {
            if (randomRoll == 0) {
              money += 100;
              stamina -= 10;
              this.message = "金+100";
            } 
            if (randomRoll == 1) {
              money += 200;
              stamina -= 10;
              this.message = "金+200";
            } 
            this.showMessage = true;
          } 
          break;
        case -11:
          if (selectState == 2) {
            if (money < this.shopData[selectedItem][0]) {
              this.message = "钱不够";
            } else {
              this.shopData[selectedItem][1] = this.shopData[selectedItem][1] + 1;
              money -= this.shopData[selectedItem][0];
              this.message = "数量+1";
              // For the peddler, each purchase closes the list, so each visit allows one purchase.
              if (currentEvent == -11)
                selectState = 0; 
            } 
            this.showMessage = true;
            lastKey = 0;
          } else if (selectState == 1) {
            if (choice == 0) {
              selectState = 2;
              eventIndex++;
              lastKey = 0;
            } 
            if (choice == 1) {
              selectState = 0;
              eventIndex++;
            } 
          } 
          break;
        case -12:
          // Acts only during normal play; the reward depends on `flowerStage`.
          if (dayPhase == 1) {
            if (flowerStage == 0) {
              selectState = 0;
              eventIndex++;
            } 
            if (flowerStage == 1) {
              selectState = 0;
              eventIndex++;
              if (choice == 0) {
                money += 100;
                martialStat++;
              } 
              // In stage 1, option 1 pays 1000 with a martial stat above 70 and otherwise drops
              // stamina to 1.
              if (choice == 1)
                if (martialStat > 70) {
                  money += 1000;
                } else if (martialStat <= 70) {
                  stamina = 1;
                }  
            } 
            if (flowerStage == 2) {
              selectState = 0;
              eventIndex++;
              if (choice == 0)
                money += 500; 
            } 
          } 
          break;
        case -4:
          // Once the winning thresholds are met, confirm only advances the text, and `run` then
          // checks for the ending.
          if (favor >= 100 && money >= 10000) {
            selectState = 0;
            eventIndex++;
            break;
          } 
          // Every 7th day a gift can be given. The gift's effect value is added to favour, and
          // list row 5 (`itemData` 9, effect -10) lowers it.
          if (day % 7 == 0) {
            if (selectState == 2) {
              if (this.shopData[selectedItem][1] == 0) {
                this.message = "无此物品";
              } else {
                this.shopData[selectedItem][1] = this.shopData[selectedItem][1] - 1;
                favor += this.shopData[selectedItem][2];
                if (selectedItem == 5) {
                  this.message = "好感减少了";
                } else {
                  this.message = "好感增加了";
                } 
                selectState = 0;
              } 
              this.showMessage = true;
              lastKey = 0;
            } else if (selectState == 1) {
              if (choice == 0) {
                selectState = 2;
                eventIndex++;
                lastKey = 0;
              } 
              if (choice == 1) {
                selectState = 0;
                favor++;
                eventIndex++;
              } 
            } 
            // This stamina step runs on every confirm press in this branch: above 70 costs 30 and
            // adds 5 favour, 51–70 costs 20 and adds 2, 31–50 costs 10, and 2–30 loses 5 favour.
            if (stamina > 70) {
              stamina -= 30;
              favor += 5;
            } else if (stamina > 50) {
              stamina -= 20;
              favor += 2;
            } else if (stamina > 30) {
              stamina -= 10;
            } else if (stamina > 1) {
              favor -= 5;
            } 
            // Reaching 100 favour here also pays 3000.
            if (favor >= 100)
              money += 3000; 
          } else if (money < 10000) {
            if (choice == 0 && money < 500) {
              this.showMessage = true;
              this.message = "钱没带够";
              break;
            } 
            selectState = 0;
            eventIndex++;
            if (choice == 0) {
              money -= 500;
              if (stamina > 70) {
                stamina -= 30;
                favor += 5;
              } else if (stamina > 50) {
                stamina -= 20;
                favor += 2;
              } else if (stamina > 30) {
                stamina -= 10;
              } else if (stamina > 1) {
                favor -= 5;
              } 
            } 
          } else if (money >= 10000) {
            if (choice == 0 && money < 1000) {
              this.showMessage = true;
              this.message = "钱没带够";
              break;
            } 
            selectState = 0;
            eventIndex++;
            if (choice == 0) {
              money -= 1000;
              if (stamina > 70) {
                stamina -= 30;
                favor += 5;
              } else if (stamina > 50) {
                stamina -= 20;
                favor += 2;
              } else if (stamina > 30) {
                stamina -= 10;
              } else if (stamina > 1) {
                favor -= 5;
              } 
            } 
          } 
          break;
      }  
    // Key 7 closes an open item list and moves on to the next text.
    if (Math.abs(lastKey) == 7 && selectState == 2) {
      selectState = 0;
      eventIndex++;
    } 
    // Cleared so the game thread does not act on the same key again.
    lastKey = 0;
  }
  
  public final void setState(int targetState) {
    // Clearing the key and frame counter means every new state starts with no pending key and
    // fresh staged loading.
    lastKey = 0;
    this.stepCounter = 0;
    switch (state) {
      case 0:
        this.textAnimStep = 0;
        break;
      case 15:
        // Leaving a scene during normal play settles that visit: it frees the special cell, pays
        // one-time rewards and advances the story chains.
        if (dayPhase == 1) {
          if (currentEvent == -11)
            this.eventMap[peddlerCell / 100][peddlerCell % 100] = 0; 
          if (currentEvent == -12)
            this.eventMap[rogueCell / 100][rogueCell % 100] = 0; 
          // After day 28 the first exit from -5 pays by martial stat: 500 for 50–89 and 2000 for
          // 90 or more. For example, 75 pays 500. Location -8 does the same with the literary
          // stat.
          if (day > 28 && martialRewardFlag == 0 && currentEvent == -5) {
            if (martialStat >= 50 && martialStat < 90) {
              money += 500;
            } else if (martialStat >= 90) {
              money += 2000;
            } 
            martialRewardFlag = 1;
          } 
          if (day > 28 && literaryRewardFlag == 0 && currentEvent == -8) {
            if (literaryStat >= 50 && literaryStat < 90) {
              money += 500;
            } else if (literaryStat >= 90) {
              money += 2000;
            } 
            literaryRewardFlag = 1;
          } 
          // The chain advances at most one step per exit: -7 on days 14–21, then -8 (+100), -8 on
          // days 22–28, -7 (+100), and -8 (+1000).
          if (day >= 14 && day <= 21 && romanceStage == 0 && currentEvent == -7) {
            romanceStage = 1;
          } else if (romanceStage == 1 && currentEvent == -8) {
            money += 100;
            romanceStage = 2;
          } else if (day > 21 && day <= 28 && romanceStage == 2 && currentEvent == -8) {
            romanceStage = 3;
          } else if (romanceStage == 3 && currentEvent == -7) {
            money += 100;
            romanceStage = 4;
          } else if (romanceStage == 4 && currentEvent == -8) {
            money += 1000;
            romanceStage = 5;
          } 
          if (bonusEventFlag == 1)
            bonusEventFlag = 2; 
          if (fightEventFlag == 1)
            fightEventFlag = 2; 
          // dateStage 3 is set by the choice made in the scene and settled here, on exit, by
          // consuming item 8 and paying 3000.
          if (dateStage == 1) {
            dateStage = 2;
          } else if (dateStage == 3) {
            dateStage = 4;
            itemData[8][1] = itemData[8][1] - 1;
            money += 3000;
          } 
          // Stage 0 with option 0 moves to stage 1, and stage 1 with option 1 and a martial stat
          // above 70 moves to stage 2. Both checks run in order within one exit.
          if (currentEvent == -12) {
            if (flowerStage == 0 && choice == 0)
              flowerStage = 1; 
            if (flowerStage == 1 && choice == 1 && martialStat > 70)
              flowerStage = 2; 
          } 
        } 
        diceState = 0;
        // Restores the map scroll from before the step that opened the scene, then clears all
        // per-scene values for the next visit.
        this.offsetX = this.savedOffsetX;
        this.offsetY = this.savedOffsetY;
        eventIndex = 0;
        selectedItem = 0;
        this.showMessage = false;
        selectState = 0;
        this.message = null;
        this.animStep = 0;
        choice = 0;
        currentEvent = 0;
        break;
      case 18:
        this.textAnimStep = 0;
        selectState = 0;
        eventIndex = 0;
        this.pageIndex = 0;
        break;
      case 19:
        this.background = null;
        this.dialogBox = null;
        break;
      case 12:
        this.background = null;
        break;
      case 1:
        this.background = null;
        break;
      case 14:
        this.messageTimer = 0;
        this.showMessage = false;
        break;
      case 4:
        this.background = null;
        break;
    } 
    // Entry actions for the new state: menus and title set menu music and background, and the
    // ending picks music by `dayPhase`.
    switch (targetState) {
      case 1:
        playMusic("menu", -1);
        this.background = ResourceLoader.loadGameBackground();
        break;
      case 4:
        this.background = ResourceLoader.loadGameBackground();
        break;
      case 0:
        playMusic("menu", -1);
        this.background = ResourceLoader.loadTitleBackground();
        break;
      case 18:
        this.dialogBox = ResourceLoader.loadDialogBox();
        break;
      case 17:
        if (dayPhase == 2) {
          playMusic("menu", -1);
          break;
        } 
        if (dayPhase == 3)
          playMusic("gamerun",-1); 
        break;
      case 13:
        this.background = ResourceLoader.loadGameBackground();
        break;
      case 11:
        playMusic("gamerun",-1);
        break;
      case 12:
        playMusic("menu", -1);
        if (this.soundOn) {
          this.gameMenuItems[2] = "音效：开";
        } else if (!this.soundOn) {
          this.gameMenuItems[2] = "音效：关";
        } 
        this.background = ResourceLoader.loadGameBackground();
        break;
      case 6:
        try {
          if (this.music != null)
            this.music.stop(); 
        } catch (Exception exception) {
          exception.printStackTrace();
        } 
        break;
    } 
    // Runs even when the target equals the current state, as after `loadGame`, so `prevState` can
    // end up equal to `state`.
    this.prevState = state;
    state = targetState;
  }
  
  private void releaseImages() {
    // Drops image references so the garbage collector can reclaim them before another set is
    // loaded. `background`, `cloud` and `animFrames` are kept.
    this.groundTiles = null;
    this.decorTiles = null;
    this.topTiles = null;
    this.playerImages = null;
    this.eventImages = null;
    this.portrait = null;
    this.banner = null;
    this.bannerAlt = null;
    this.dialogBox = null;
    System.gc();
  }
  
  /**
   * Callers follow it with setState; setting state here let the game thread send a new game to
   * the title before that setState ended. The event map is not restored here; the special cells
   * are cleared and re-placed by the day screen.
   */
  private void resetGame() {
    literaryStat = 10;
    martialStat = 10;
    money = 1000;
    favor = 50;
    stamina = 100;
    // A new game begins its opening scene at location -4.
    currentEvent = -4;
    dayPhase = 0;
    day = 0;
    turnCount = 0;
    facing = 0;
    walkFrame = 0;
    moving = false;
    // Only the owned counts are cleared; prices and effect values stay.
    for (int index = 0; index < itemData.length; index++)
      itemData[index][1] = 0; 
    eventIndex = 0;
    selectedItem = 0;
    this.scrollTop = 0;
    choice = 0;
    this.scrollY = 0;
    this.pageIndex = 0;
    selectState = 0;
    diceState = 0;
    this.showMessage = false;
    this.messageTimer = 0;
    lastTile = 0;
    this.animStep = 0;
    flowerStage = 0;
    dice1 = 0;
    dice2 = 0;
    dice3 = 0;
    dateStage = 0;
    fightEventFlag = 0;
    romanceStage = 0;
    bonusEventFlag = 0;
    martialRewardFlag = 0;
    literaryRewardFlag = 0;
  }
  
  private void loadGame() {
    try {
      // Opening with `false` fails when no save exists. The catch block then stays on the current
      // screen.
      this.recordStore = RecordStore.openRecordStore("JPM_3", false);
      byte[] recordData = this.recordStore.getRecord(1);
      ByteArrayInputStream inputStream = new ByteArrayInputStream(recordData);
      DataInputStream dataInput = new DataInputStream(inputStream);
      // Fields must be read in exactly the order `saveGame` writes them: 20 ints, then one count
      // per item.
      literaryStat = dataInput.readInt();
      martialStat = dataInput.readInt();
      money = dataInput.readInt();
      favor = dataInput.readInt();
      stamina = dataInput.readInt();
      this.animStep = dataInput.readInt();
      day = dataInput.readInt();
      this.screenX = dataInput.readInt();
      this.screenY = dataInput.readInt();
      this.offsetX = dataInput.readInt();
      this.offsetY = dataInput.readInt();
      flowerStage = dataInput.readInt();
      dateStage = dataInput.readInt();
      fightEventFlag = dataInput.readInt();
      romanceStage = dataInput.readInt();
      bonusEventFlag = dataInput.readInt();
      martialRewardFlag = dataInput.readInt();
      literaryRewardFlag = dataInput.readInt();
      dayPhase = dataInput.readInt();
      // The saved state (the day screen) is restored here, and callers then call `setState(state)`
      // to enter it.
      state = dataInput.readInt();
      for (int index = 0; index < itemData.length; index++)
        itemData[index][1] = dataInput.readInt(); 
      // The day screen resumes past the frames that clear the special cells, so they are cleared here.
      this.eventMap[peddlerCell / 100][peddlerCell % 100] = 0;
      this.eventMap[rogueCell / 100][rogueCell % 100] = 0;
      playMusic("gamerun",-1);
    } catch (Exception e) {
      // On failure this re-enters the screen that was active, with its entry actions.
      setState(state);
      e.printStackTrace();
    } finally {
      try {
        if (this.recordStore != null)
          this.recordStore.closeRecordStore(); 
      } catch (Exception exception) {}
      this.recordStore = null;
    } 
  }
  
  private void saveGame() {
    try {
      // Opening with `true` creates the store on the first save.
      this.recordStore = RecordStore.openRecordStore("JPM_3", true);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutput = new DataOutputStream(outputStream);
      dataOutput.writeInt(literaryStat);
      dataOutput.writeInt(martialStat);
      dataOutput.writeInt(money);
      dataOutput.writeInt(favor);
      dataOutput.writeInt(stamina);
      // Written while the day screen is at frame 10, so a loaded game resumes at that frame.
      dataOutput.writeInt(this.animStep);
      dataOutput.writeInt(day);
      dataOutput.writeInt(this.screenX);
      dataOutput.writeInt(this.screenY);
      dataOutput.writeInt(this.offsetX);
      dataOutput.writeInt(this.offsetY);
      dataOutput.writeInt(flowerStage);
      dataOutput.writeInt(dateStage);
      dataOutput.writeInt(fightEventFlag);
      dataOutput.writeInt(romanceStage);
      dataOutput.writeInt(bonusEventFlag);
      dataOutput.writeInt(martialRewardFlag);
      dataOutput.writeInt(literaryRewardFlag);
      dataOutput.writeInt(dayPhase);
      dataOutput.writeInt(state);
      for (int index = 0; index < itemData.length; index++)
        dataOutput.writeInt(itemData[index][1]); 
      byte[] recordData = outputStream.toByteArray();
      // The game lives in record 1 alone: it is overwritten when present and added otherwise.
      if (this.recordStore.getNumRecords() != 0) {
        this.recordStore.setRecord(1, recordData, 0, recordData.length);
      } else {
        this.recordStore.addRecord(recordData, 0, recordData.length);
      } 
      dataOutput.close();
      outputStream.close();
      this.recordStore.closeRecordStore();
    } catch (Exception exception) {
      exception.printStackTrace();
    } finally {
      this.recordStore = null;
    } 
  }
  
  public final void keyPressed(int keyCode) {
    // Runs on the UI thread. Along with the direct handling below, the key is stored for the game
    // thread.
    lastKey = keyCode;
    lastAction = getGameAction(keyCode);
    switch (state) {
      case 0:
        // On the title, key 7 quits. Any other key opens the main menu once 4 chapters are
        // recorded, and the intro dialogue otherwise.
        if (Math.abs(keyCode) == 7) {
          setState(6);
        } else if (this.unlockedChapter >= 4) {
          setState(1);
        } else {
          setState(18);
        } 
        break;
      case 11:
        break;
      case 15:
        // Navigation is ignored while a popup is showing. Up and down move the list cursor
        // (clamped) or the choice (wrapping), and key 5 pages through text.
        if ((lastAction == UP || lastAction == DOWN || Math.abs(keyCode) == 5) && !this.showMessage) {
          if (selectState == 2) {
            if (lastAction == UP) {
              selectedItem--;
              if (selectedItem < 0)
                selectedItem = 0; 
            } 
            if (lastAction == DOWN) {
              selectedItem++;
              if (selectedItem > this.shopNames.length - 1)
                selectedItem = this.shopNames.length - 1; 
            } 
          } else if (selectState == 1) {
            if (lastAction == UP) {
              choice--;
              if (choice < 0)
                choice = 1; 
            } 
            if (lastAction == DOWN) {
              choice++;
              if (choice > 1)
                choice = 0; 
            } 
          } else if (this.pageCount - this.pageIndex > 2 && 
            Math.abs(keyCode) == 5) {
            this.pageIndex += 2;
          } else if (Math.abs(keyCode) == 5) {
            this.pageIndex = 0;
            eventIndex++;
          } 
        } 
        // Runs after the navigation, so it sees the updated `choice` and `selectedItem`.
        handleEvent();
        break;
      case 13:
        break;
      case 14:
        // Only direction keys start walking. `movePlayer` reads `lastAction` each frame until the
        // key is released.
        if (lastAction == UP || lastAction == DOWN || lastAction == LEFT || 
          lastAction == RIGHT) {
          this.moving = true;
        }
        // number keys 0, 9 and 7 act as cheats
        switch (keyCode) {
          case KEY_NUM0:
            money += 1000;
            literaryStat += 10;
            martialStat += 10;
            break;
          case KEY_NUM9:
            favor += 5;
            break;
          case KEY_NUM7:
            stamina = 100;
            break;
        } 
        break;
      case 18:
        if (Math.abs(keyCode) == 5 || Math.abs(keyCode) == 6 || keyCode == KEY_NUM5) {
          eventIndex++;
          this.textAnimStep = 0;
        } 
        break;
      case 12:
        if (lastAction == UP) {
          this.menuCursor--;
          if (this.menuCursor < 0)
            this.menuCursor = this.gameMenuItems.length - 1; 
        } 
        if (lastAction == DOWN) {
          this.menuCursor++;
          if (this.menuCursor > this.gameMenuItems.length - 1)
            this.menuCursor = 0; 
        } 
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5 || keyCode == KEY_NUM5) {
          switch (this.menuCursor) {
            case 0:
              resetGame();
              setState(11);
              break;
            case 1:
              // Loading restores `state`, so `setState(state)` enters the saved screen.
              loadGame();
              setState(state);
              break;
            case 2:
              this.soundOn = !this.soundOn;
              if (this.soundOn) {
                this.gameMenuItems[2] = "音效：开";
              } else if (!this.soundOn) {
                this.gameMenuItems[2] = "音效：关";
              } 
              playMusic("menu",-1);
              break;
            case 3:
              setState(4);
              break;
            case 4:
              setState(13);
              break;
            case 5:
              setState(6);
              break;
          } 
        } 
        break;
      case 4:
        if (lastAction == UP) {
          this.scrollY += 20;
          if (this.scrollY > 0)
            this.scrollY = 0; 
        } 
        if (lastAction == DOWN)
          this.scrollY -= 20; 
        if (Math.abs(keyCode) == 7) {
          this.scrollY = 0;
          setState(this.prevState);
        } 
        break;
      case 1:
        if (lastAction == UP) {
          this.menuCursor--;
          if (this.menuCursor < 0)
            this.menuCursor = this.menuItems.length - 1; 
        } 
        if (lastAction == DOWN) {
          this.menuCursor++;
          if (this.menuCursor > this.menuItems.length - 1)
            this.menuCursor = 0; 
        } 
        if (Math.abs(keyCode) == 6 || Math.abs(keyCode) == 5 || keyCode == KEY_NUM5) {
          switch (this.menuCursor) {
            case 0:
              setState(11);
              break;
            case 1:
              loadGame();
              setState(state);
              break;
            case 2:
              this.soundOn = !this.soundOn;
              if (this.soundOn) {
                this.menuItems[2] = "音效：开";
              } else if (!this.soundOn) {
                this.menuItems[2] = "音效：关";
              } 
              playMusic("menu",-1);
              break;
            case 3:
              setState(4);
              break;
            case 4:
              setState(6);
              break;
          } 
        } 
        break;
      case 19:
        if (Math.abs(keyCode) == 7) {
          // Key 7 goes back to the title. Any other key shows the waiting screen and starts a
          // thread that loads chapters one at a time.
          setState(0);
        } else {
          setState(20);
          Thread thread = new Thread() {
              private final GameCanvas gameCanvas;
              
              {
                gameCanvas = GameCanvas.this;
              }
              
              public final synchronized void run() {
                try {
                  // Each chapter is loaded in order and saved before the next, so an interrupted
                  // run resumes where it stopped. A failed load ends the loop.
                  while (gameCanvas.unlockedChapter < 4 && !gameCanvas.cancelLoad) {
                    boolean loaded = gameCanvas.chapterLoader.load(gameCanvas.unlockedChapter + 1, true);
                    if (!loaded)
                      throw new Exception(); 
                    gameCanvas.unlockedChapter = (byte)(gameCanvas.unlockedChapter + 1);
                    gameCanvas.saveChapter();
                  } 
                } catch (Exception exception) {}
                // Ends on the main menu once 4 chapters are recorded; if stopped or incomplete it
                // returns to the title.
                if (gameCanvas.cancelLoad) {
                  gameCanvas.setState(0);
                } else if (gameCanvas.unlockedChapter >= 4) {
                  gameCanvas.setState(1);
                } else {
                  gameCanvas.setState(0);
                } 
              }
            };
          thread.start();
        } 
        break;
      case 20:
        if (Math.abs(keyCode) == 7)
          setState(0); 
        break;
    } 
  }

  
  private void movePlayer() {
    // Player position in map pixels, with 16 px taken off y. Start position 80/96 with offsets
    // -192/-144 gives 272/224, which is column 17, row 14.
    int relativeX = this.screenX - this.offsetX;
    int relativeY = this.screenY - this.offsetY - 16;
    if (this.moving) {
      this.savedOffsetX = this.offsetX;
      this.savedOffsetY = this.offsetY;
      // Each step checks the cell 8 px ahead. Vertically the map scrolls while the sprite is
      // within 4 px of `centerY` and the offset is in range; otherwise the sprite itself moves.
      if (lastAction == UP) {
        this.facing = 0;
        this.walkFrame = nextWalkFrame();
        if (isWalkable(relativeX, relativeY - 8))
          if (this.offsetY < 0 && 
            this.screenY >= this.centerY - 4 && this.screenY <= this.centerY + 4) {
            this.offsetY += 8;
          } else if (this.screenY >= this.hudBar.getHeight()) {
            this.screenY -= 8;
          }  
      } 
      if (lastAction == DOWN) {
        this.facing = 2;
        this.walkFrame = nextWalkFrame();
        if (isWalkable(relativeX, relativeY + 8))
          if (this.offsetY > -208 && 
            this.screenY >= this.centerY - 4 && this.screenY <= this.centerY + 4) {
            this.offsetY -= 8;
          } else if (this.screenY <= 112 + this.hudBar.getHeight()) {
            this.screenY += 8;
          }  
      } 
      if (lastAction == LEFT) {
        this.facing = 3;
        this.walkFrame = nextWalkFrame();
        if (isWalkable(relativeX - 8, relativeY))
          if (this.offsetX < 0 && this.screenX == this.centerX) {
            this.offsetX += 8;
          } else if (this.screenX >= 0) {
            this.screenX -= 8;
          }  
      } 
      if (lastAction == RIGHT) {
        this.facing = 1;
        this.walkFrame = nextWalkFrame();
        if (isWalkable(relativeX + 8, relativeY))
          if (this.offsetX > -192 && this.screenX == this.centerX) {
            this.offsetX -= 8;
          } else if (this.screenX <= 128) {
            this.screenX += 8;
          }  
      } 
      relativeX = this.screenX - this.offsetX;
      relativeY = this.screenY - this.offsetY - 16;
      // A location opens only when the new cell is negative and differs from the previous cell's
      // value.
      if (this.eventMap[relativeY / 16][relativeX / 16] < 0 && this.eventMap[relativeY / 16][relativeX / 16] != lastTile) {
        currentEvent = this.eventMap[relativeY / 16][relativeX / 16];
        setState(15);
      } 
      lastTile = this.eventMap[relativeY / 16][relativeX / 16];
    }
  }
  
  // Cells marked 1 in the event map block movement.
  private boolean isWalkable(int x, int y) {
    // Division truncates toward zero, so x from -15 to -1 would give column 0; the `x >= 0` test
    // rules those out. Anything outside 20×20 is blocked.
    int col = x / 16;
    int row = y / 16;
    if (x >= 0 && col >= 0 && col < 20 && row >= 0 && row < 20) {
      switch (this.eventMap[row][col]) {
        case 1:
          return false;
        default:
          return true;
      } 
    } 
    return false;
  }
  
  public final void keyReleased(int keyCode) {
    // Stops walking on any key release and shows the standing frame.
    this.moving = false;
    this.walkFrame = 0;
  }
  
  private int nextWalkFrame() {
    // Cycles 0, 1, 2, 3 and back to 0.
    this.walkFrame++;
    this.walkFrame %= 4;
    return this.walkFrame;
  }
  
  private static MapData getMapData() {
    if (mapData == null)
      mapData = new MapData(); 
    return mapData;
  }

  
  private synchronized void loadChapter() {
    byte[] record;
    // The store holds a single byte; without a record the count stays 0.
    if ((record = accessRecord(true, null, "sms")) != null)
      this.unlockedChapter = record[0]; 
  }
  
  public final synchronized void saveChapter() {
    accessRecord(false, new byte[] { this.unlockedChapter }, "sms");
  }
  
  // Reads the first record of the named store, or replaces the store's content with data.
  private static byte[] accessRecord(boolean load, byte[] data, String name) {
    // Saving deletes the store first, so the open that follows creates it empty and the data is
    // added as record 1. Loading an empty store returns null, and every failure is swallowed and
    // also returns null.
    byte[] result = null;
    if (data == null && !load)
      return null; 
    if (!load)
      try {
        RecordStore.deleteRecordStore(name);
      } catch (Exception exception) {} 
    try {
      RecordStore storage;
      if ((storage = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
        if (!load)
          storage.addRecord(data, 0, data.length); 
      } else if (load) {
        result = storage.getRecord(1);
      } else {
        storage.setRecord(1, data, 0, data.length);
      } 
      storage.closeRecordStore();
    } catch (Exception exception) {}
    return result;
  }
}
