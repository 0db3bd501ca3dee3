import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void soundQuestionLeadsToMainMenu() throws Throwable {
    Host.inGame(StartTest.class, "soundQuestionLeadsToMainMenu_");
  }

  static void soundQuestionLeadsToMainMenu_() throws Exception {
    Host.toMainMenu(true);
    assertTrue(cGame.soundEnabled[0]);
    assertEquals(0, cGame.menuIndex);
    assertEquals("PLAY", cGame.textLines.elementAt(0));
    // the menu's panel bar, image 26, is drawn in the buffer
    int[] pixel = new int[1];
    cGame.offscreenImage.getRGB(pixel, 0, 1, 20, 7 * (cGame.screenHeight / 10) + 4, 1, 1);
    assertEquals(0x8C7E74, pixel[0] & 0xFFFFFF);
  }
}
