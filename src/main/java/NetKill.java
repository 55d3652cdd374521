/*
 * Shows a GameCanvas and starts its Runnable on a separate thread when the MIDlet is constructed,
 * and offers static and instance ways to shut the application down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class NetKill extends MIDlet{

  static NetKill instance;

  // create Canvas
  GameCanvas canvas = new GameCanvas(this);

  Thread thread = new Thread(canvas);

  public NetKill() {
    instance = this;

    Display.getDisplay(this).setCurrent(canvas);

    // start Thread
    thread.start();

  }

  public void startApp()    {       }

  public void pauseApp()    {       }

  public void destroyApp(boolean unconditional){

  }

  /**
   * Relies on instance set by the constructor; it is nulled at the end, so only the first call can
   * reach the MIDlet.
   */
  public static void exitApp() {
    instance.destroyApp(true);

    instance
    .notifyDestroyed();

    instance = null;
  }

  public void exit() {
    destroyApp(true);

    notifyDestroyed();
  }
}
