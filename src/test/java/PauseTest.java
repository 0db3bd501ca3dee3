/*
 * Opens the pause menu with soft key -6 in level 1 and tries its items: resume, restart, help,
 * options, exit and main menu. Hiding the canvas pauses play, restart resets health to 3, and
 * leaving for the main menu drops the world while image 2 stays loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {

  @Test
  public void thePauseMenuResumesRestartsHelpsSetsLeavesAndExits() throws Throwable {
    Host.inGame(PauseTest.class, "pause");
  }

  /** Opens item index of the pause menu. */
  static void item(int index) throws InterruptedException {
    for (int i = 0; i < index; i++) {
      Host.press(Canvas.KEY_NUM6);
    }
    Host.press(Canvas.KEY_NUM5);
  }

  static void pause() throws Exception {
    Host.toLevelOneIntro();
    Host.startPlay();
    cGame.instance.keyPressed(-6);
    Host.waitState(16);
    item(0);
    Host.waitState(13);
    cGame.instance.hideNotify();
    assertEquals("hidden: paused", 16, cGame.state);
    Host.waitFrames(3);
    // Health of 1 makes the restart's reset to 3 visible.
    cGame.player.health = 1;
    item(1);
    Host.waitState(12);
    assertEquals("restarted", 1, cGame.currentLevel);
    assertEquals(3, cGame.player.health);
    Host.startPlay();
    cGame.instance.keyPressed(-6);
    Host.waitState(16);
    item(2);
    Host.waitState(7);
    for (int page = 0; page < 3; page++) {
      Host.press(Canvas.KEY_NUM5);
    }
    Host.waitState(16);
    item(3);
    Host.waitState(9);
    // -7 backs out of the options, and later the exit question, to the pause menu.
    Host.press(-7);
    Host.waitState(16);
    item(5);
    Host.waitState(18);
    Host.press(-7);
    Host.waitState(16);
    item(4);
    Host.waitState(1);
    assertNull(cGame.world);
    assertTrue(cGame.images[2] != null);
  }
}
