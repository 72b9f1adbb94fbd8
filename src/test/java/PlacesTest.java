/*
 * Plays each place through the emulator from a fresh game (day 2, 1000 money, 100 stamina),
 * choosing options and reading lines. It then checks the money, stats, items and story stages that
 * the script's outcome lines promise. Each expected number is a starting value plus or minus the
 * place's price or reward, so a change to a price in GameCanvas or to a line in ResourceLoader
 * shows up here.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PlacesTest extends Emulator {
  @Before
  public void freshGame() throws Exception {
    newGame();
  }

  @Test
  public void newGamePlaysTheOpeningThenDayOne() throws Exception {
    canvas.setState(12);
    canvas.menuCursor = 0;
    press(SELECT);
    waitForState(15);
    assertEquals(-4, GameCanvas.currentEvent);
    assertEquals(0, GameCanvas.dayPhase);
    finish();
    waitForState(14);
    assertEquals(1, GameCanvas.day);
    assertEquals(1, GameCanvas.dayPhase);
  }

  @Test
  public void homeRestEndsTheDayAndItemsAreUsed() throws Exception {
    GameCanvas.stamina = 30;
    open(-1);
    choose(0);
    // Resting from 30 gives 80; restFillsStaminaByTier adds 70 to 100 and 120 to 125.
    assertEquals(80, GameCanvas.stamina);
    finish();
    assertEquals(16, GameCanvas.state);
    waitForState(14);
    // Resting ends the day, so newGame's day 2 becomes 3.
    assertEquals(3, GameCanvas.day);
    GameCanvas.itemData[0][1] = 1;
    GameCanvas.itemData[4][1] = 1;
    open(-1);
    choose(1);
    assertEquals(2, GameCanvas.selectState);
    read();
    assertEquals(100, GameCanvas.stamina);
    assertEquals(0, GameCanvas.itemData[0][1]);
    read();
    assertEquals("无法使用", canvas.message);
    // Four DOWNs move the panel's selection from item 0 to item 4, which cannot be used at home,
    // so its count stays 1.
    press(DOWN, DOWN, DOWN, DOWN);
    assertEquals(4, GameCanvas.selectedItem);
    read();
    assertEquals("无法使用", canvas.message);
    assertEquals(1, GameCanvas.itemData[4][1]);
    press(RIGHT_SOFT);
    assertEquals(0, GameCanvas.selectState);
    finish();
    assertEquals(14, GameCanvas.state);
  }

  @Test
  public void gamblingDenStakesAndPaysAWin() throws Exception {
    GameCanvas.money = 100;
    open(-2);
    choose(0);
    // 100 is below the 200 stake; the refusal leaves the entry at 0 so that the stake can be tried
    // again.
    assertEquals("钱不够", canvas.message);
    assertEquals(0, GameCanvas.eventIndex);
    GameCanvas.money = 1000;
    choose(0);
    assertEquals(800, GameCanvas.money);
    int total = GameCanvas.dice1 + GameCanvas.dice2 + GameCanvas.dice3;
    // Picks the winning side from the rolled total; the 400 win on top of 800 makes 1200.
    choose(total > 9 ? 0 : 1);
    assertEquals(1200, GameCanvas.money);
    finish();
    assertEquals(14, GameCanvas.state);
  }

  @Test
  public void rougeShopSellsAndBuysThePearl() throws Exception {
    open(-3);
    choose(0);
    read();
    assertEquals(900, GameCanvas.money);
    assertEquals(1, GameCanvas.itemData[4][1]);
    press(RIGHT_SOFT);
    finish();
    GameCanvas.day = 22;
    open(-3);
    // On day 22, declining at the shop moves dateStage to 1, which adds the offer line; finishing
    // the visit moves it to 2.
    choose(1);
    assertEquals(1, GameCanvas.dateStage);
    finish();
    assertEquals(2, GameCanvas.dateStage);
    GameCanvas.itemData[8][1] = 1;
    open(-3);
    read();
    choose(0);
    finish();
    assertEquals(4, GameCanvas.dateStage);
    // 900 after the first purchase plus 3000 for the pearl.
    assertEquals(3900, GameCanvas.money);
    assertEquals(0, GameCanvas.itemData[8][1]);
  }

  @Test
  public void brothelVisitsGiftsAndRansom() throws Exception {
    open(-4);
    read();
    choose(0);
    // The day-2 fee is 500 while money is under 10000: 1000 - 500 = 500.
    assertEquals(500, GameCanvas.money);
    assertEquals("随我到屋里去吧～～～", shown());
    finish();
    GameCanvas.money = 12000;
    open(-4);
    read();
    choose(0);
    // With 12000 the fee rises to 1000.
    assertEquals(11000, GameCanvas.money);
    finish();
    GameCanvas.day = 7;
    GameCanvas.favor = 50;
    GameCanvas.stamina = 100;
    GameCanvas.itemData[4][1] = 1;
    open(-4);
    choose(0);
    read();
    assertEquals(0, GameCanvas.itemData[4][1]);
    // Giving item 4 on day 7 raises favor from 50 to 58.
    assertEquals(58, GameCanvas.favor);
    finish();
    GameCanvas.favor = 100;
    GameCanvas.money = 10000;
    open(-4);
    read();
    choose(0);
    finish();
    // Favor 100 and money 10000 meet both ransom thresholds, so paying ends the game with dayPhase
    // 2.
    assertEquals(17, GameCanvas.state);
    assertEquals(2, GameCanvas.dayPhase);
  }

  @Test
  public void schoolsTrainPayAndExamine() throws Exception {
    open(-5);
    choose(0);
    // Training costs 100 and 10 stamina; the copying job that follows pays 100, taking money from
    // 900 back to 1000.
    assertEquals(12, GameCanvas.martialStat);
    assertEquals(900, GameCanvas.money);
    assertEquals(90, GameCanvas.stamina);
    finish();
    open(-8);
    choose(1);
    assertEquals(1000, GameCanvas.money);
    finish();
    GameCanvas.day = 29;
    GameCanvas.martialStat = 95;
    open(-5);
    finish();
    // Day 29 with martialStat 95 takes the top exam tier, 1000 + 2000 = 3000, and the visit shows
    // only the exam line.
    assertEquals(3000, GameCanvas.money);
    assertEquals(1, GameCanvas.martialRewardFlag);
  }

  @Test
  public void innFeedsAndHasOneBrawl() throws Exception {
    GameCanvas.stamina = 50;
    open(-6);
    choose(0);
    assertEquals(65, GameCanvas.stamina);
    assertEquals(900, GameCanvas.money);
    finish();
    GameCanvas.day = 15;
    GameCanvas.martialStat = 70;
    open(-6);
    read();
    choose(0);
    // martialStat 70 beats the needed 60, so the 500 reward lifts 900 to 1400; flag 2 then brings
    // back the meal menu.
    assertEquals(1400, GameCanvas.money);
    finish();
    assertEquals(2, GameCanvas.fightEventFlag);
    open(-6);
    assertTrue(shown().startsWith("_吃饭"));
  }

  @Test
  public void pharmacySellsAndCarriesTheLetters() throws Exception {
    open(-7);
    choose(0);
    read();
    assertEquals(600, GameCanvas.money);
    assertEquals(1, GameCanvas.itemData[0][1]);
    press(RIGHT_SOFT);
    finish();
    GameCanvas.day = 15;
    open(-7);
    finish();
    assertEquals(1, GameCanvas.romanceStage);
    open(-8);
    finish();
    assertEquals(2, GameCanvas.romanceStage);
    GameCanvas.day = 23;
    open(-8);
    finish();
    assertEquals(3, GameCanvas.romanceStage);
    open(-7);
    read();
    choose(1);
    finish();
    assertEquals(4, GameCanvas.romanceStage);
    open(-8);
    finish();
    assertEquals(5, GameCanvas.romanceStage);
    // Letter rewards: 600 after the purchase, plus 100 at stage 1, 100 at stage 3 and 1000 at
    // stage 4, giving 1800.
    assertEquals(1800, GameCanvas.money);
  }

  @Test
  public void hillsWanderAndDigWithAMap() throws Exception {
    open(-9);
    choose(1);
    // Digging without item 10 is refused and stays on entry 0; with the item, digging uses it up.
    assertEquals(0, GameCanvas.eventIndex);
    GameCanvas.itemData[10][1] = 1;
    choose(1);
    assertEquals(0, GameCanvas.itemData[10][1]);
    assertEquals(1000 + new int[] { 500, 1000, 3000, 0 }[GameCanvas.randomRoll], GameCanvas.money);
    finish();
    open(-9);
    choose(0);
    int roll = GameCanvas.randomRoll;
    // Walk outcomes by roll: +20, -20, and no stamina change for rolls 2 and 3.
    assertEquals(100 + new int[] { 20, -20, 0, 0 }[roll], GameCanvas.stamina);
    finish();
  }

  @Test
  public void docksPayAndGiveOneBonus() throws Exception {
    open(-10);
    choose(0);
    // The wage is 100 for roll 0 and 200 otherwise, which matches 1100 + 100 * roll for rolls 0
    // and 1.
    assertEquals(1100 + 100 * GameCanvas.randomRoll, GameCanvas.money);
    assertEquals(0, GameCanvas.bonusEventFlag);
    finish();
    GameCanvas.day = 5;
    GameCanvas.money = 1000;
    open(-10);
    choose(1);
    // On day 5 the 100 bonus is paid even though the player leaves, and flag 2 afterwards keeps it
    // to a single payment.
    assertEquals(1100, GameCanvas.money);
    finish();
    assertEquals(2, GameCanvas.bonusEventFlag);
  }

  @Test
  public void peddlerSellsOnceAndLeaves() throws Exception {
    newDay();
    int cell = GameCanvas.peddlerCell;
    open(-11);
    choose(0);
    read();
    // The peddler's item 2 costs 550 (1000 - 550 = 450), and one purchase closes the panel.
    assertEquals(450, GameCanvas.money);
    assertEquals(1, GameCanvas.itemData[2][1]);
    assertEquals(0, GameCanvas.selectState);
    finish();
    assertEquals(0, canvas.eventMap[cell / 100][cell % 100]);
  }

  @Test
  public void alleyRogueStages() throws Exception {
    open(-12);
    read();
    choose(0);
    finish();
    assertEquals(1, GameCanvas.flowerStage);
    GameCanvas.martialStat = 80;
    open(-12);
    read();
    choose(1);
    // martialStat 80 clears the 70 threshold, so 1000 + 1000 = 2000; the stage-2 tribute then adds
    // 500.
    assertEquals(2000, GameCanvas.money);
    finish();
    assertEquals(2, GameCanvas.flowerStage);
    open(-12);
    read();
    choose(0);
    assertEquals(2500, GameCanvas.money);
    finish();
  }

  @Test
  public void endScreensResetToTheMainMenu() throws Exception {
    GameCanvas.stamina = 5;
    open(-5);
    choose(0);
    // Training costs 10 stamina, so 5 drops to zero or below and the visit ends in state 17.
    finish();
    assertEquals(17, GameCanvas.state);
    press(LEFT_SOFT);
    waitForState(1);
    assertEquals(100, GameCanvas.stamina);
    GameCanvas.dayPhase = 1;
    GameCanvas.day = 30;
    canvas.lineTop = null;
    // After day 30 the day screen sends the player home for the month-end lines at dayPhase 3.
    newDay();
    waitUntil(() -> canvas.lineTop != null);
    assertEquals(-1, GameCanvas.currentEvent);
    assertEquals(3, GameCanvas.dayPhase);
    finish();
    assertEquals(17, GameCanvas.state);
  }

  @Test
  public void restFillsStaminaByTier() throws Exception {
    int[][] rests = { { 70, 100 }, { 120, 125 } };
    for (int[] rest : rests) {
      GameCanvas.stamina = rest[0];
      open(-1);
      choose(0);
      assertEquals(rest[1], GameCanvas.stamina);
      finish();
    }
  }

  @Test
  public void paidChoicesWithoutMoneyAreRefused() throws Exception {
    GameCanvas.money = 50;
    int[] places = { -5, -6, -4, -7 };
    for (int place : places) {
      open(place);
      if (place == -4)
        read();
      choose(0);
      if (place == -7)
        read();
      // The pharmacy refuses at its panel, after an item is chosen, and shows its own message;
      // setState(14) then drops each visit unfinished.
      assertEquals(place == -7 ? "钱不够" : "钱没带够", canvas.message);
      assertEquals(50, GameCanvas.money);
      canvas.setState(14);
    }
  }

  @Test
  public void refusedPearlClosesTheDealAndKeepsTheShop() throws Exception {
    GameCanvas.day = 22;
    GameCanvas.dateStage = 2;
    GameCanvas.itemData[8][1] = 1;
    open(-3);
    read();
    choose(1);
    assertEquals(5, GameCanvas.dateStage);
    // Entry 2 is the plain reply after the pearl choice at entry 1, and the pearl stays in the
    // inventory.
    assertEquals(2, GameCanvas.eventIndex);
    assertTrue(!shown().startsWith("_"));
    finish();
    assertEquals(1, GameCanvas.itemData[8][1]);
    open(-3);
    read();
    choose(0);
    assertEquals(2, GameCanvas.selectState);
  }

  @Test
  public void lostFightsCostStamina() throws Exception {
    GameCanvas.day = 15;
    open(-6);
    read();
    choose(0);
    // A fresh game's martialStat loses the brawl, which costs 40 stamina: 100 - 40 = 60.
    assertEquals(60, GameCanvas.stamina);
    finish();
    GameCanvas.flowerStage = 1;
    open(-12);
    read();
    choose(1);
    // Losing to the rogues leaves 1 stamina and keeps flowerStage at 1 for a rematch.
    assertEquals(1, GameCanvas.stamina);
    finish();
    assertEquals(1, GameCanvas.flowerStage);
  }

  @Test
  public void giftsMustBeOwnedAndSocksLowerFavour() throws Exception {
    GameCanvas.day = 7;
    GameCanvas.stamina = 1;
    GameCanvas.itemData[9][1] = 1;
    open(-4);
    choose(0);
    read();
    assertEquals("无此物品", canvas.message);
    press(DOWN, DOWN, DOWN, DOWN, DOWN);
    read();
    assertEquals("好感减少了", canvas.message);
    // This gift lowers favor from 50 to 40.
    assertEquals(40, GameCanvas.favor);
  }

  @Test
  public void examsPayByTier() throws Exception {
    GameCanvas.day = 29;
    GameCanvas.literaryStat = 60;
    open(-8);
    finish();
    assertEquals(1500, GameCanvas.money);
    open(-5);
    finish();
    assertEquals(1500, GameCanvas.money);
    // literaryStat 60 takes the middle tier of 500; the fresh martialStat earns nothing, yet its
    // flag is still set, so that exam runs only once.
    assertEquals(1, GameCanvas.martialRewardFlag);
  }
}
