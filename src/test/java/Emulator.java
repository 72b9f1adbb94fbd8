import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless host in-process once (again after a test has quit the game),
 * finds the GameCanvas and drives it with keys, handed to the host's event thread so that they
 * take turns with painting as on a phone.
 */
class Emulator {
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  static GameCanvas canvas;

  static synchronized GameCanvas game() throws Exception {
    if (!(MIDletBridge.getCurrentMIDlet() instanceof ZWFRZMIDlet)) {
      GameCanvas.state = -100;
      if (canvas == null) {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "ZWFRZMIDlet" });
      } else {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }
      waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof ZWFRZMIDlet
          && display().getCurrent() instanceof GameCanvas && GameCanvas.state == 0);
      canvas = (GameCanvas) display().getCurrent();
    }
    return canvas;
  }

  static Display display() {
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
  }

  static void onEventThread(Runnable action) throws Exception {
    FutureTask<Void> task = new FutureTask<>(action, null);
    display().callSerially(task);
    task.get(10, TimeUnit.SECONDS);
  }

  /** Presses each key once the message box is gone: while it shows, a place ignores moves. */
  static void press(int... keys) throws Exception {
    for (int key : keys) {
      waitUntil(() -> !canvas.showMessage);
      onEventThread(() -> {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
      });
    }
  }

  /** From the title through the paywall's intro and prompt to the sending screen. */
  static void passPaywall() throws Exception {
    press(SELECT);
    waitForState(18);
    press(SELECT, SELECT);
    waitForState(19);
    press(SELECT);
  }

  /** The main menu, with the paywall passed once through the billing stand-in set to paid. */
  static void mainMenu() throws Exception {
    game();
    canvas.setState(0);
    ChapterLoader.paid = true;
    if (canvas.unlockedChapter < 4)
      passPaywall();
    else
      press(SELECT);
    waitForState(1);
    ChapterLoader.paid = false;
    canvas.menuCursor = 0;
  }

  /**
   * A fresh game through the end screen's left soft key, which resets it to the main menu. The key
   * waits for a game-loop frame begun after the state is set: one still in the map reads it as the
   * map's own left soft key.
   */
  static void newGame() throws Exception {
    if (canvas == null || canvas.unlockedChapter < 4)
      mainMenu();
    canvas.setState(17);
    long set = System.currentTimeMillis();
    waitUntil(() -> canvas.frameStart > set);
    press(LEFT_SOFT);
    waitForState(1);
    GameCanvas.dayPhase = 1;
    GameCanvas.day = 2;
  }

  /** The day screen, which leads to the map, or after day 30 home at the month's end. */
  static void newDay() throws Exception {
    canvas.animStep = 0;
    canvas.setState(16);
    waitUntil(() -> GameCanvas.state == 14 || GameCanvas.state == 15);
  }

  /**
   * Place id opened from the map as its door does, with no turn used yet today, once its text is
   * drawn: a key pressed while it loads would page by the last visit's page count.
   */
  static void open(int id) throws Exception {
    canvas.setState(14);
    GameCanvas.turnCount = 0;
    GameCanvas.currentEvent = id;
    canvas.lineTop = null;
    canvas.setState(15);
    waitUntil(() -> canvas.lineTop != null);
  }

  static void choose(int option) throws Exception {
    waitUntil(() -> GameCanvas.selectState == 1);
    if (GameCanvas.choice != option)
      press(DOWN);
    press(SELECT);
    // the panel's list is filled when it is drawn
    if (GameCanvas.selectState == 2) {
      canvas.shopData = null;
      waitUntil(() -> canvas.shopData != null);
    }
  }

  static void read() throws Exception {
    press(SELECT);
  }

  /** Reads the plain lines left until the visit ends. */
  static void finish() throws Exception {
    while (GameCanvas.state == 15) {
      read();
      if (GameCanvas.eventIndex >= ResourceLoader.getEventTexts(GameCanvas.currentEvent).length)
        waitUntil(() -> GameCanvas.state != 15);
    }
  }

  static String shown() {
    return ResourceLoader.getEventTexts(GameCanvas.currentEvent)[GameCanvas.eventIndex];
  }

  static void deleteStore(String store) {
    try {
      RecordStore.deleteRecordStore(store);
    } catch (Exception absent) {
    }
  }

  static int records(String store) throws Exception {
    RecordStore records = RecordStore.openRecordStore(store, true);
    int count = records.getNumRecords();
    records.closeRecordStore();
    return count;
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitUntil(Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out in state " + GameCanvas.state + " at place " + GameCanvas.currentEvent
            + ", entry " + GameCanvas.eventIndex + ", selectState " + GameCanvas.selectState);
      Thread.sleep(5);
    }
  }

  static void waitForState(int state) throws Exception {
    waitUntil(() -> GameCanvas.state == state);
  }
}
