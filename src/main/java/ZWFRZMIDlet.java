/*
 * The MIDlet builds its GameCanvas on the first start and shows it on every start. destroyApp
 * clears the canvas's game thread, and quitApp lets static code end the app through the instance
 * the constructor keeps.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class ZWFRZMIDlet extends MIDlet {
  private static ZWFRZMIDlet midlet;
  
  GameCanvas canvas;
  
  public ZWFRZMIDlet() {
    midlet = this;
  }
  
  protected final void startApp() {
    if (this.canvas == null)
      this.canvas = new GameCanvas(this); 
    Display.getDisplay(this).setCurrent(this.canvas);
  }
  
  protected final void pauseApp() {}
  
  // Clearing the game thread ends GameCanvas's loop.
  protected final void destroyApp(boolean unconditional) {
    if (this.canvas != null)
      this.canvas.gameThread = null; 
  }
  
  public static void quitApp() {
    midlet.destroyApp(true);
    midlet.notifyDestroyed();
  }
}
