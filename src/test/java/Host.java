import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.Device;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: runs the game in MicroEmulator's Headless host, once per test JVM, and runs test
 * code in the game's own class loader, where cGame is the running game's. Its static helpers
 * are called from that code.
 */
public class Host {

  static ClassLoader gameLoader;

  /** Starts the host with the given record store option, "memory" or "file". */
  static synchronized void start(final String rms) throws Exception {
    if (gameLoader != null) {
      return;
    }
    Thread host = new Thread() {
      public void run() {
        Headless.main(new String[] { "--rms", rms, "--propertiesjad", "Simbad.jad", "Simbad" });
      }
    };
    host.setDaemon(true);
    host.start();
    for (int i = 0; i < 400 && gameLoader == null; i++) {
      Thread.sleep(50);
      if (MIDletBridge.getCurrentMIDlet() != null) {
        gameLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
      }
    }
    // the game's loader reads the host's own device, not a fresh copy of its classes
    for (Class c : new Class[] { DeviceFactory.class, Device.class, DeviceDisplay.class }) {
      ((MIDletClassLoader) gameLoader).disableClassPreporcessing(c);
    }
  }

  /** Calls the static method of the test class as the game's class loader loads it. */
  static void inGame(Class test, String method) throws Throwable {
    start("memory");
    try {
      java.lang.reflect.Method m = gameLoader.loadClass(test.getName()).getDeclaredMethod(method);
      m.setAccessible(true);
      m.invoke(null);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  // ---- called in the game's loader ----

  static void waitFrames(int frames) throws InterruptedException {
    Thread.sleep(frames * 90L);
  }

  /** Waits until the game is in state, past the state's first steps; fails after 30 seconds. */
  static void waitState(int state) throws InterruptedException {
    for (int i = 0; i < 600 && (cGame.state != state || cGame.stateTimer < 3); i++) {
      Thread.sleep(50);
    }
    if (cGame.state != state) {
      throw new AssertionError("state " + cGame.state + " instead of " + state);
    }
  }

  /** The colour of one pixel of the game's screen buffer. */
  static int pixel(int x, int y) {
    int[] rgb = new int[1];
    cGame.offscreenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }

  /** Presses and releases a key, then gives the game two frames to read it. */
  static void press(int key) throws InterruptedException {
    cGame.instance.keyPressed(key);
    cGame.instance.keyReleased(key);
    waitFrames(2);
  }

  /** Holds a key down for the given number of frames. */
  static void hold(int key, int frames) throws InterruptedException {
    cGame.instance.keyPressed(key);
    waitFrames(frames);
    cGame.instance.keyReleased(key);
  }

  /** Waits for the sound question, where the game has read its records and waits for a key. */
  static void waitSoundQuestion() throws InterruptedException {
    for (int i = 0; i < 600 && (cGame.state != 0 || cGame.stateTimer < 10); i++) {
      Thread.sleep(50);
    }
  }

  /** From the start, answers the sound question and waits for the main menu. */
  static void toMainMenu(boolean sound) throws InterruptedException {
    waitSoundQuestion();
    press(sound ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6);
    press(Canvas.KEY_NUM5);
    waitState(1);
  }

  /** From the start, by keys: Play, Campaign, the story, the hero, to level 1's intro. */
  static void toLevelOneIntro() throws InterruptedException {
    toLevelOneIntro(false);
  }

  /** The same, with the sound question answered. */
  static void toLevelOneIntro(boolean sound) throws InterruptedException {
    toMainMenu(sound);
    campaignToLevelOne();
  }

  /** From the main menu with no saved game, by the bound fire key, to level 1's intro. */
  static void campaignToLevelOne() throws InterruptedException {
    press(cGame.keyFireCode);
    waitState(2);
    press(cGame.keyFireCode);
    waitState(4);
    for (int page = 0; page < 3; page++) {
      press(cGame.keyFireCode);
    }
    waitState(5);
    press(cGame.keyFireCode);
    waitState(12);
  }

  /** From the main menu with a saved game, by the bound fire key: Play, Campaign, continue. */
  static void continueCampaign() throws InterruptedException {
    press(cGame.keyFireCode);
    waitState(2);
    press(cGame.keyFireCode);
    waitState(3);
    press(cGame.keyFireCode);
    waitState(12);
  }

  /** Waits for a level's intro to show its description, then starts play with fire. */
  static void startPlay() throws InterruptedException {
    for (int i = 0; i < 200 && !(cGame.state == 12 && cGame.menuIndex == 0 && cGame.stateTimer > 48); i++) {
      Thread.sleep(50);
    }
    press(cGame.keyFireCode);
    waitState(13);
  }

  /** From play, by the pause menu's main menu item. */
  static void toMenuFromPlay() throws InterruptedException {
    cGame.instance.keyPressed(-6);
    waitState(16);
    for (int i = 0; i < 4; i++) {
      press(Canvas.KEY_NUM6);
    }
    press(Canvas.KEY_NUM5);
    waitState(1);
  }
}
