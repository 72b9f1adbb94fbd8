/*
 * Drives the game in the emulator by pressing keys and waiting on GameCanvas state numbers, across
 * the title, paywall and main menu. The ChapterLoader stub's static paid flag decides the
 * paywall's outcome, and the "sms" record store carries the unlocked chapter between canvases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Emulator {
  /**
   * Waits for state 6, then until the emulator's current MIDlet is no longer the game.
   */
  private static void assertQuits() throws Exception {
    waitForState(6);
    waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof ZWFRZMIDlet));
  }

  @Test
  public void titleShowsAndRightSoftKeyQuits() throws Exception {
    game();
    canvas.setState(0);
    press(RIGHT_SOFT);
    assertQuits();
  }

  @Test
  public void unpaidPaywallEndsBackAtTheTitle() throws Exception {
    game();
    ChapterLoader.paid = false;
    canvas.unlockedChapter = 0;
    // Clears any stored unlock so the record count checked at the end starts from zero.
    deleteStore("sms");
    canvas.setState(0);
    press(SELECT);
    waitForState(18);
    press(SELECT, SELECT);
    waitForState(19);
    press(RIGHT_SOFT);
    assertEquals(0, GameCanvas.state);
    passPaywall();
    waitForState(0);
    assertEquals(0, canvas.unlockedChapter);
    assertEquals(0, records("sms"));
  }

  @Test
  public void paidPaywallUnlocksForGood() throws Exception {
    game();
    canvas.unlockedChapter = 0;
    canvas.setState(0);
    ChapterLoader.paid = true;
    passPaywall();
    waitForState(1);
    // Reset so later tests see unpaid, and so the new canvas's 4 can only come from the store.
    ChapterLoader.paid = false;
    assertEquals(4, canvas.unlockedChapter);
    RecordStore sms = RecordStore.openRecordStore("sms", false);
    assertEquals(4, sms.getRecord(1)[0]);
    sms.closeRecordStore();
    GameCanvas next = new GameCanvas((ZWFRZMIDlet) MIDletBridge.getCurrentMIDlet());
    assertEquals(4, next.unlockedChapter);
    canvas.setState(0);
    next.keyPressed(SELECT);
    // state is static, so the fresh canvas's key press shows here.
    assertEquals(1, GameCanvas.state);
  }

  @Test
  public void mainMenuWrapsAndQuits() throws Exception {
    mainMenu();
    press(UP);
    // UP from the first entry wraps to index 4, and DOWN wraps back to 0.
    assertEquals(4, canvas.menuCursor);
    press(DOWN);
    assertEquals(0, canvas.menuCursor);
    press(UP, SELECT);
    assertQuits();
  }
}
