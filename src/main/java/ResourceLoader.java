/*
 * Builds each place's dialogue as a Vector of entries, rebuilt from GameCanvas's static fields on
 * every call, and loads the images under /res/: tile strips are cut into frames and banners are
 * cropped by place id. getEventTexts and getPortraitIndexes each call script for the same id and
 * split every entry into its text and its leading portrait char. The two arrays therefore line up
 * index by index only while the fields script reads stay unchanged between the calls. Place ids
 * are negative, -1 to -12, and become array offsets as -id - 1.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the art under /res/ and holds the place scripts, which are read from GameCanvas's static
 * fields every frame. A script entry is stored as its portrait index, as one char, followed by
 * its text.
 */
final class ResourceLoader {
  // portrait indexes: 0-9 eventImages, then the player, the rogues' label and the narrator's label
  private static final int PLAYER = 10;
  
  private static final int ROGUE = 50;
  
  private static final int NARRATOR = 100;
  
  /**
   * Indexed by -id - 1: place -1 reads entry 0 and place -12 reads entry 11, the last of the
   * twelve.
   */
  private static final String[] locationNames = new String[] { 
      "家", "赌坊", "胭脂铺", "龙凤楼", "武馆", "酒楼", "药铺", "书院", "后山", "码头", 
      "货郎", "小巷" };
  
  private static final String[] walkOutcomes = new String[] { "山风清爽，体力+20。", "摔了一跤，体力-20。", "捡到100两。", "丢了100两。" };
  
  private static final String[] digOutcomes = new String[] { "挖到500两！", "挖到1000两！", "挖到3000两！", "什么也没挖到。" };
  
  private static Image load(String name) {
    try {
      return Image.createImage("/res/" + name + ".png");
    } catch (IOException exception) {
      exception.printStackTrace();
      return null;
    } 
  }
  
  // Cuts a strip into frames of the given width, left to right.
  private static Image[] slice(String name, int width) {
    Image strip = load(name);
    // Integer division drops any pixels past the last whole frame: a 70-pixel strip cut at 16
    // gives 4 frames and leaves out the last 6 pixels.
    Image[] frames = new Image[strip.getWidth() / width];
    for (int i = 0; i < frames.length; i++)
      frames[i] = Image.createImage(strip, i * width, 0, width, strip.getHeight(), Sprite.TRANS_NONE); 
    return frames;
  }
  
  static Image loadTitleBackground() {
    return load("title");
  }
  
  static Image loadGameBackground() {
    return load("menu");
  }
  
  static Image loadEndingBackground() {
    return load("ending");
  }
  
  static Image loadHudBar() {
    return load("hud");
  }
  
  static Image loadDialogBox() {
    return load("dialog");
  }
  
  static Image loadCursor() {
    return load("cursor");
  }
  
  static Image loadPortrait() {
    return load("portrait");
  }
  
  static Image[] loadEventImages() {
    return slice("faces", 40);
  }
  
  static Image loadBanner(int id) {
    // Banners sit side by side 128 pixels apart in one strip, so place -3 is cut from x = 256; the
    // strip is loaded again on each call.
    return Image.createImage(load("places"), (-id - 1) * 128, 0, 128, 76, Sprite.TRANS_NONE);
  }
  
  static Image loadBannerAlt(int id) {
    // Same scheme with 48-pixel cells: place -2 starts at x = 48.
    return Image.createImage(load("figures"), (-id - 1) * 48, 0, 48, 76, Sprite.TRANS_NONE);
  }
  
  static Image loadBannerSpecial() {
    return load("special");
  }
  
  static Image[] loadGroundTiles() {
    return slice("ground", 16);
  }
  
  static Image[] loadDecorTiles() {
    return slice("decor", 16);
  }
  
  static Image[] loadTopTiles() {
    return slice("roof", 16);
  }
  
  static Image[] loadPlayerImages() {
    return slice("player", 16);
  }
  
  static Image loadCloud() {
    return load("cloud");
  }
  
  static Image[] loadAnimFrames() {
    return slice("bird", 16);
  }
  
  static String getLocationName(int id) {
    return locationNames[-id - 1];
  }
  
  static String[] getEndingTexts() {
    // The dayPhase 2 text is checked first, so it is chosen even when stamina has also dropped to
    // 0; otherwise stamina at or below 0 picks the second set, and anything else the third.
    if (GameCanvas.dayPhase == 2)
      return new String[] { "你凑足了赎金，", "为金莲赎了身，", "风风光光地", "娶她过了门。" }; 
    if (GameCanvas.stamina <= 0)
      return new String[] { "你累倒在街头，", "一病不起。", "王员外趁机", "娶走了金莲。" }; 
    return new String[] { "一个月过去了，", "你没能为金莲", "赎身，王员外", "娶走了她。" };
  }
  
  static String[] getEventTexts(int id) {
    Vector script = script(id);
    String[] texts = new String[script.size()];
    for (int i = 0; i < texts.length; i++)
      texts[i] = ((String)script.elementAt(i)).substring(1); 
    return texts;
  }
  
  static int[] getPortraitIndexes(int id) {
    Vector script = script(id);
    int[] indexes = new int[script.size()];
    for (int i = 0; i < indexes.length; i++)
      indexes[i] = ((String)script.elementAt(i)).charAt(0); 
    return indexes;
  }
  
  private static void say(Vector script, int portrait, String text) {
    // A char plus a String concatenates into one String whose first char carries the portrait
    // number; a value above 65535 would wrap in the cast.
    script.addElement((char)portrait + text);
  }
  
  /**
   * Follows handleEvent: where it takes no input the script is plain text, a "_A_B" entry is a
   * choice, and a plain line follows every choice. The entries before eventIndex keep their place
   * when a field changes during a visit.
   */
  private static Vector script(int id) {
    Vector script = new Vector();
    // choice is read once here and decides every line after a choice entry, so the lines that
    // follow a pick change whenever GameCanvas.choice does.
    int choice = GameCanvas.choice;
    int day = GameCanvas.day;
    switch (id) {
      case -1:
        // dayPhase 3 replaces the home menu with two narrator lines and no choice.
        if (GameCanvas.dayPhase == 3) {
          say(script, NARRATOR, "一个月过去了。");
          say(script, NARRATOR, "你没能凑足赎金，金莲被王员外娶走了。");
          break;
        } 
        say(script, PLAYER, "_休息_用物品");
        if (choice == 0) {
          say(script, NARRATOR, "睡了一觉，体力恢复了。");
        } else {
          say(script, NARRATOR, "确定键使用，右软键离开");
          say(script, NARRATOR, "收好了东西。");
        } 
        break;
      case -2:
        say(script, PLAYER, "_押200两_离开");
        // Leaving at the stake prompt (diceState 0, choice 1) ends the script at entry 1, before
        // the bet and the dice.
        if (GameCanvas.diceState == 0 && choice == 1) {
          say(script, 7, "不赌就请回吧。");
          break;
        } 
        say(script, PLAYER, "_押大_押小");
        int total = GameCanvas.dice1 + GameCanvas.dice2 + GameCanvas.dice3;
        // Choice 0 bets on a total above 9: dice 3, 4 and 5 make 12, so choice 0 wins; dice 2, 3
        // and 4 make 9, so choice 1 wins.
        say(script, NARRATOR, "骰子" + GameCanvas.dice1 + "、" + GameCanvas.dice2 + "、" + GameCanvas.dice3 + "，共" + total + "点，" + ((choice == ((total > 9) ? 0 : 1)) ? "赢了400两！" : "输了。"));
        say(script, 7, "客官慢走，下次再来。");
        break;
      case -3:
        // The pearl sale is offered when dateStage is 3, or when it is 2 and the player holds item
        // 8; otherwise the visit is the shop.
        if (GameCanvas.dateStage == 3 || (GameCanvas.dateStage == 2 && GameCanvas.itemData[8][1] > 0)) {
          say(script, 2, "官人，夜明珠带来了吗？");
          say(script, PLAYER, "_卖给她_不卖");
          say(script, 2, (choice == 0) ? "好，3000两归你了。" : "官人慢走。");
          break;
        } 
        // After a refusal the deal is off; this first line keeps the shop's choice at entry 1.
        if (GameCanvas.dateStage == 5)
          say(script, 2, "夜明珠不卖也罢。"); 
        shop(script, 2, "_买东西_离开");
        // The offer line is added only at dateStage 1, after the shop's own lines.
        if (GameCanvas.dateStage == 1)
          say(script, 2, "若有夜明珠，我出3000两买下。"); 
        break;
      case -4:
        if (GameCanvas.dayPhase == 0) {
          say(script, NARRATOR, "龙凤楼里，老鸨拦住了你。");
          say(script, 1, "王员外要纳金莲为妾了！");
          say(script, 0, "官人，快救救我！");
          say(script, 1, "想给她赎身？拿10000两来！");
          say(script, 1, "还得金莲真心爱你，好感要到100。");
          say(script, 1, "给你30天。");
          break;
        } 
        // Ransom needs favor of at least 100 and money of at least 10000. Failing that, days
        // divisible by 7 (7, 14, 21, 28) give the gift visit, and other days ask a fee of 1000
        // when money is at least 10000, else 500.
        if (GameCanvas.favor >= 100 && GameCanvas.money >= 10000) {
          say(script, 0, "官人，钱凑够了吗？");
          say(script, PLAYER, "_为金莲赎身_再等等");
          say(script, 0, (choice == 0) ? "官人，我们走吧！" : "我等着官人。");
        } else if (day % 7 == 0) {
          say(script, PLAYER, "_送礼物_陪她说话");
          if (choice == 0)
            say(script, 0, "确定键送，右软键离开"); 
          say(script, 0, (choice == 0) ? "官人常来啊。" : "和官人说话真开心。");
        } else {
          say(script, 1, "见金莲先交" + ((GameCanvas.money >= 10000) ? 1000 : 500) + "两。");
          say(script, PLAYER, "_给钱_离开");
          if (choice == 0) {
            say(script, 0, "随我到屋里去吧～～～");
            say(script, NARRATOR, "你和金莲共度了良宵。");
          } else {
            say(script, 1, "没钱就别来。");
          } 
        } 
        break;
      case -5:
      case -8:
        int teacher = (id == -5) ? 3 : 6;
        int stat = (id == -5) ? GameCanvas.martialStat : GameCanvas.literaryStat;
        if (id == -8 && GameCanvas.romanceStage == 1)
          say(script, 6, "小姐的信？这100两谢你。"); 
        if (id == -8 && GameCanvas.romanceStage == 2 && day > 21 && day <= 28)
          say(script, 6, "劳烦把回信带给小姐。"); 
        if (id == -8 && GameCanvas.romanceStage == 4)
          say(script, 6, "我要和小姐成亲了，这1000两是谢礼。"); 
        // Each exam pays once: it needs a day past 28 and a zero reward flag for that school. A
        // stat of 95 takes the top tier, 60 the middle one and 40 none.
        if (day > 28 && ((id == -5) ? GameCanvas.martialRewardFlag : GameCanvas.literaryRewardFlag) == 0)
          say(script, teacher, "考考你的" + ((id == -5) ? "武功" : "文才") + "：" + ((stat >= 90) ? "上佳，赏2000两。" : ((stat >= 50) ? "尚可，赏500两。" : "太差，没有赏钱。"))); 
        // When any letter or exam line was added, the visit is only those lines and the training
        // choice is skipped.
        if (script.size() > 0)
          break; 
        say(script, PLAYER, (id == -5) ? "_习武(100两)_帮工" : "_读书(100两)_抄书");
        say(script, teacher, (choice == 1) ? "这是你的工钱。" : ((id == -5) ? "武功长进了。" : "文才长进了。"));
        break;
      case -6:
        // The brawl shows on days 14 to 21 while fightEventFlag is 0, and on any day while the
        // flag is 1.
        if ((day >= 14 && day <= 21 && GameCanvas.fightEventFlag == 0) || GameCanvas.fightEventFlag == 1) {
          say(script, 4, "有恶霸在店里闹事！");
          say(script, PLAYER, "_出手_躲开");
          // Fighting wins only with martialStat above 60; exactly 60 loses.
          say(script, NARRATOR, (choice == 1) ? "你躲到了一边。" : ((GameCanvas.martialStat > 60) ? "你打跑了恶霸，掌柜谢你500两。" : "你被打伤了，体力-40。"));
          break;
        } 
        say(script, PLAYER, "_吃饭(100两)_离开");
        say(script, 4, (choice == 0) ? "吃饱了，体力+15。" : "客官慢走。");
        break;
      case -7:
        // Between days 14 and 21, at romanceStage 0, the visit is the letter handover with no
        // shop.
        if (day >= 14 && day <= 21 && GameCanvas.romanceStage == 0) {
          say(script, 5, "小女有封信，烦请交给书院先生。");
          say(script, NARRATOR, "你收下了信。");
          break;
        } 
        if (GameCanvas.romanceStage == 3)
          say(script, 5, "先生的回信？这100两谢你。"); 
        shop(script, 5, "_买药_离开");
        break;
      case -9:
        say(script, PLAYER, "_四处走走_挖宝");
        // The roll indexes a four-entry array, so randomRoll must be 0 to 3 here.
        say(script, NARRATOR, ((choice == 0) ? walkOutcomes : digOutcomes)[GameCanvas.randomRoll]);
        break;
      case -10:
        say(script, PLAYER, "_扛活_离开");
        // A roll of 0 pays 100 and any other roll 200.
        say(script, 8, (choice == 0) ? ("干得好，这是" + ((GameCanvas.randomRoll == 0) ? 100 : 200) + "两工钱。") : "慢走。");
        if (GameCanvas.bonusEventFlag == 1)
          say(script, 8, "你干活勤快，多赏你100两。"); 
        break;
      case -11:
        shop(script, 9, "_看看货_不买");
        break;
      case -12:
        if (GameCanvas.flowerStage == 0) {
          say(script, NARRATOR, "几个混混在欺负卖花姑娘。");
          say(script, PLAYER, "_出手相救_走开");
          // Choice 0 gives the line to the rogues' label, choice 1 to the narrator.
          say(script, (choice == 0) ? ROGUE : NARRATOR, (choice == 0) ? "小子，你给我等着！" : "你装作没看见。");
        } else if (GameCanvas.flowerStage == 1) {
          say(script, ROGUE, "小子，上次的账该算了！");
          say(script, PLAYER, "_讲和_拼了");
          // A martialStat above 70 wins the fight; 70 or less loses.
          say(script, (choice == 0) ? ROGUE : NARRATOR, (choice == 0) ? "不打不相识，这100两送你。" : ((GameCanvas.martialStat > 70) ? "你打翻了混混，得了1000两。" : "你被打得只剩一口气。"));
        } else {
          say(script, ROGUE, "大哥，这是小的们的孝敬。");
          say(script, PLAYER, "_收下孝敬_不要");
          say(script, NARRATOR, (choice == 0) ? "收下了500两。" : "你把钱推了回去。");
        } 
        break;
    } 
    // An id outside -1 to -12 matches no case and returns an empty Vector, so both getters return
    // empty arrays.
    return script;
  }
  
  // A shop: the choice, then the panel with its prompt and a closing line, or a leave line.
  private static void shop(Vector script, int seller, String question) {
    say(script, PLAYER, question);
    // Choice 0 yields three entries (the choice, the panel prompt and a closing line); choice 1
    // yields two.
    if (GameCanvas.choice == 0) {
      say(script, seller, "确定键买，右软键离开");
      say(script, seller, "多谢惠顾。");
    } else {
      say(script, seller, "欢迎再来。");
    } 
  }
}
