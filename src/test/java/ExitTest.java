/*
 * Opens the exit question from the main menu with soft key -7 and answers it back to the main
 * menu, then reaches it again by five presses of 6 and confirms. The test then polls for up to
 * five seconds until the emulator's current MIDlet is no longer Simbad.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

  @Test
  public void exitAsksThenEndsTheMidletWithItsMessage() throws Throwable {
    Host.inGame(ExitTest.class, "exit");
    for (int i = 0; i < 100 && "Simbad".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()); i++) {
      Thread.sleep(50);
    }
    assertTrue("the MIDlet has ended", !"Simbad".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()));
  }

  static void exit() throws Exception {
    Host.toMainMenu(false);
    Host.press(-7);
    Host.waitState(18);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(1);
    for (int i = 0; i < 5; i++) {
      Host.press(Canvas.KEY_NUM6);
    }
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(18);
    Host.press(Canvas.KEY_NUM5);
    assertEquals(-1, cGame.state);
    // 136 is the colour the exit screen leaves at the buffer's top-left pixel.
    assertEquals("the exit screen", 136, Host.pixel(0, 0));
  }
}
