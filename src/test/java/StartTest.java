import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;

public class StartTest {

  @Test
  public void soundQuestionLeadsToMainMenu() throws Throwable {
    Host.inGame(StartTest.class, "soundQuestionLeadsToMainMenu_");
  }

  static void soundQuestionLeadsToMainMenu_() throws Exception {
    Host.toMainMenu(true);
    // the canvas is full screen, so the soft keys reach the game
    DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
    assertEquals(display.getFullWidth(), cGame.screenWidth);
    assertEquals(display.getFullHeight(), cGame.screenHeight);
    assertTrue(cGame.soundEnabled[0]);
    assertEquals(0, cGame.menuIndex);
    assertEquals("PLAY", cGame.textLines.elementAt(0));
    // the menu's panel bar, image 26, is drawn in the buffer
    assertEquals(0x8C7E74, Host.pixel(20, 7 * (cGame.screenHeight / 10) + 4));
  }
}
