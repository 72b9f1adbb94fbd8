/*
 * Drives the title menu, the game menu, help, status, the sound toggle, map walking and the save
 * and load paths through the emulator, checking GameCanvas fields after each key. Each test first
 * reaches the main menu or a fresh game through the Emulator helpers, then sets states and cursors
 * directly to skip screens it does not test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusAndMapTest extends Emulator {
  /**
   * Unlike press, the key stays down until the condition holds, so the game loop keeps moving the
   * player for as long as the wait lasts.
   */
  private static void hold(int key, Condition until) throws Exception {
    onEventThread(() -> canvas.keyPressed(key));
    waitUntil(until);
    onEventThread(() -> canvas.keyReleased(key));
  }

  /** The day's map with the peddler taken off the streets, so that no walk meets him. */
  private static void streetsClear() throws Exception {
    // Runs after newDay, which places the peddler, and zeroes every -11 cell so that a held key
    // never opens his shop mid-walk.
    newDay();
    for (int[] row : canvas.eventMap)
      for (int column = 0; column < row.length; column++)
        if (row[column] == -11)
          row[column] = 0;
  }

  private static int column() {
    // The player's map column from its screen x less the scroll offset, at 16 pixels a tile:
    // screenX 16 with offsetX 0 gives column 1.
    return (canvas.screenX - canvas.offsetX) / 16;
  }

  @Test
  public void menusMoveAndStartTheStory() throws Exception {
    mainMenu();
    press(DOWN);
    assertEquals(1, canvas.menuCursor);
    canvas.setState(12);
    press(UP, UP);
    assertEquals(5, canvas.menuCursor);
    mainMenu();
    GameCanvas.currentEvent = -4;
    GameCanvas.dayPhase = 0;
    press(SELECT);
    assertEquals(11, GameCanvas.state);
    waitForState(15);
    assertEquals(-4, GameCanvas.currentEvent);
  }

  @Test
  public void helpScrollsAndReturnsToItsMenu() throws Exception {
    mainMenu();
    press(DOWN, DOWN, DOWN, SELECT);
    assertEquals(4, GameCanvas.state);
    press(DOWN);
    assertEquals(-20, canvas.scrollY);
    press(UP);
    assertEquals(0, canvas.scrollY);
    press(RIGHT_SOFT);
    assertEquals(1, GameCanvas.state);
    canvas.setState(12);
    canvas.menuCursor = 3;
    press(SELECT, RIGHT_SOFT);
    assertEquals(12, GameCanvas.state);
  }

  @Test
  public void statusShowsAndReturns() throws Exception {
    mainMenu();
    canvas.setState(12);
    canvas.menuCursor = 4;
    press(SELECT);
    assertEquals(13, GameCanvas.state);
    press(RIGHT_SOFT);
    waitForState(12);
  }

  @Test
  public void soundTurnsOffAndOnInBothMenus() throws Exception {
    mainMenu();
    press(DOWN, DOWN, SELECT);
    assertEquals("音效：关", canvas.menuItems[2]);
    assertNull(canvas.music);
    press(SELECT);
    assertEquals("音效：开", canvas.menuItems[2]);
    canvas.setState(12);
    canvas.menuCursor = 2;
    press(SELECT);
    assertEquals("音效：关", canvas.gameMenuItems[2]);
    assertNull(canvas.music);
    press(SELECT);
    assertEquals("音效：开", canvas.gameMenuItems[2]);
  }

  @Test
  public void mapWalksScrollsStopsAtWallsAndOpensDoors() throws Exception {
    newGame();
    streetsClear();
    // From the start at row 14, column 17, moving up passes the street at row 13 and meets the 'a'
    // door at row 12, which opens place -1.
    hold(UP, () -> GameCanvas.state == 15);
    assertEquals(-1, GameCanvas.currentEvent);
    streetsClear();
    hold(LEFT, () -> canvas.offsetX == 0);
    assertEquals(3, canvas.facing);
    int tick = canvas.animTick;
    // Forty more ticks keep pushing left into the wall; column 0 is wall in every row, so the walk
    // stops at column 1.
    hold(LEFT, () -> canvas.animTick > tick + 40);
    assertEquals(1, column());
    press(LEFT_SOFT);
    waitForState(12);
    press(RIGHT_SOFT);
    waitForState(14);
    press('0', '9', '7');
    assertEquals(2000, GameCanvas.money);
    assertEquals(20, GameCanvas.literaryStat);
    assertEquals(55, GameCanvas.favor);
    assertEquals(100, GameCanvas.stamina);
  }

  @Test
  public void threeTurnsEndTheDayWhichPlacesPeddlerAndRoguesAndSaves() throws Exception {
    newGame();
    deleteStore("JPM_3");
    for (int turn = 0; turn < 3; turn++) {
      GameCanvas.currentEvent = -10;
      canvas.setState(15);
      choose(0);
      finish();
    }
    assertEquals(16, GameCanvas.state);
    waitForState(14);
    assertEquals(3, GameCanvas.day);
    // Cells are coded row * 100 + column: 1305 is row 13, column 5.
    assertEquals(-11, canvas.eventMap[GameCanvas.peddlerCell / 100][GameCanvas.peddlerCell % 100]);
    assertTrue(canvas.emptyCells.contains(new Integer(GameCanvas.peddlerCell)));
    assertEquals(-12, canvas.eventMap[GameCanvas.rogueCell / 100][GameCanvas.rogueCell % 100]);
    assertTrue(canvas.alleyCells.contains(new Integer(GameCanvas.rogueCell)));
    assertEquals(1, records("JPM_3"));
    int peddler = GameCanvas.peddlerCell;
    newGame();
    newDay();
    // The new game's first day either reuses the old peddler cell or clears it, so no stale
    // peddler is left there.
    assertTrue(peddler == GameCanvas.peddlerCell || canvas.eventMap[peddler / 100][peddler % 100] == 0);
  }

  @Test
  public void loadReadsTheDaysSaveFromEitherMenu() throws Exception {
    newGame();
    deleteStore("JPM_3");
    records("JPM_3"); // a store with no save in it, as a save that could not add its record leaves it
    mainMenu();
    // With the store empty the load fails, and the main menu stays in state 1.
    press(DOWN, SELECT);
    assertEquals(1, GameCanvas.state);
    RecordStore.deleteRecordStore("JPM_3"); // refused while the failed load has left the store open
    GameCanvas.money = 1234;
    GameCanvas.itemData[5][1] = 2;
    newDay();
    GameCanvas.money = 1;
    GameCanvas.day = 9;
    GameCanvas.itemData[5][1] = 0;
    mainMenu();
    press(DOWN, SELECT);
    waitForState(14);
    assertEquals(1234, GameCanvas.money);
    assertEquals(3, GameCanvas.day);
    assertEquals(2, GameCanvas.itemData[5][1]);
    // Loading must not add a peddler on top of the one already placed: exactly one -11 cell.
    int peddlers = 0;
    for (int[] row : canvas.eventMap)
      for (int cell : row)
        peddlers += (cell == -11) ? 1 : 0;
    assertEquals(1, peddlers);
    GameCanvas.money = 1;
    canvas.setState(12);
    // Entry 1 of the game menu loads the same save.
    canvas.menuCursor = 1;
    press(SELECT);
    waitForState(14);
    assertEquals(1234, GameCanvas.money);
  }
}
