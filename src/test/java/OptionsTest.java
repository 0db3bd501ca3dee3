/*
 * Toggles sound on and off in the options, then rebinds the five keys in the key screen, which
 * refuses a key already bound. The new keys then drive the options menu while the old 6 does
 * nothing, and the hero walks right on the new right key in level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {

  @Test
  public void soundTogglesAndNewKeysDriveMenusAndPlay() throws Throwable {
    Host.inGame(OptionsTest.class, "options");
  }

  static void options() throws Exception {
    Host.toMainMenu(false);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(9);
    Host.press(Canvas.KEY_NUM5);
    assertTrue(cGame.soundEnabled[0]);
    Host.press(Canvas.KEY_NUM5);
    // with sound on, the press first creates the select sound's player, which takes the host a while
    Host.waitFrames(20);
    assertTrue(!cGame.soundEnabled[0]);
    Host.press(Canvas.KEY_NUM8);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(10);
    // Binds go up, down, left, right, fire, as the asserts read them; the second 1 is refused, so
    // menuIndex stays at 1.
    Host.press(Canvas.KEY_NUM1);
    Host.press(Canvas.KEY_NUM1);
    assertEquals("a key already taken is refused", 1, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM7);
    Host.press(Canvas.KEY_NUM3);
    Host.press(Canvas.KEY_NUM9);
    Host.press(Canvas.KEY_NUM0);
    Host.waitState(9);
    assertEquals(Canvas.KEY_NUM1, cGame.keyUpCode);
    assertEquals(Canvas.KEY_NUM7, cGame.keyDownCode);
    assertEquals(Canvas.KEY_NUM3, cGame.keyLeftCode);
    assertEquals(Canvas.KEY_NUM9, cGame.keyRightCode);
    assertEquals(Canvas.KEY_NUM0, cGame.keyFireCode);
    Host.press(Canvas.KEY_NUM6);
    assertEquals("the old key does nothing", 0, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM9);
    assertEquals(1, cGame.menuIndex);
    // -7 leaves the options for the main menu.
    Host.press(-7);
    Host.waitState(1);
    Host.campaignToLevelOne();
    Host.startPlay();
    int x = cGame.player.pos.x;
    Host.hold(Canvas.KEY_NUM9, 8);
    assertTrue("walks right on the new key", cGame.player.pos.x > x + 10);
  }
}
