/*
 * Turns the pages of help, the main menu's third item, and about, its fourth, checking both lead
 * back to the main menu and that help's second page draws left-aligned text while its first is
 * centred.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PagesTest {

  @Test
  public void helpAndAboutTurnTheirPagesAndReturn() throws Throwable {
    Host.inGame(PagesTest.class, "pages");
  }

  /** Whether text is drawn left-aligned at the layout's x of 4 on the page now shown. */
  static boolean leftAlignedText() {
    // Scans columns 3 to 7, from 30 percent of the screen height down to 20 pixels above the
    // bottom, for a pure white pixel.
    for (int y = 3 * (cGame.screenHeight / 10); y < cGame.screenHeight - 20; y++) {
      for (int x = 3; x < 8; x++) {
        if (Host.pixel(x, y) == 0xFFFFFF) {
          return true;
        }
      }
    }
    return false;
  }

  static void pages() throws Exception {
    Host.toMainMenu(false);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(7);
    assertFalse("a plain page is centred", leftAlignedText());
    Host.press(Canvas.KEY_NUM5);
    assertEquals(1, cGame.menuIndex);
    assertTrue("the layout page places its text", leftAlignedText());
    Host.press(Canvas.KEY_NUM5);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(1);
    for (int i = 0; i < 3; i++) {
      Host.press(Canvas.KEY_NUM6);
    }
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(8);
    Host.press(Canvas.KEY_NUM5);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(1);
  }
}
