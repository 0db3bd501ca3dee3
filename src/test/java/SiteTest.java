/*
 * Checks the menu's site item and that choosing it reaches the platform. An appender collects
 * microemu log messages, and the test passes only if one of them holds the local address. With
 * siteUrl null, moving from item 5 skips item 4, and the menu wraps between 0 and 5. With the
 * address restored, item 4 is chosen, state 19 shows the address, and a key gives state -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

public class SiteTest {

  static final Vector logged = new Vector();

  @Test
  public void theSiteItemHandsItsAddressToThePlatformOrIsSkippedWithoutOne() throws Throwable {
    Host.start("memory");
    // Added before inGame, so messages logged during the run are caught.
    Logger.addAppender(new LoggerAppender() {
      public void append(LoggingEvent event) {
        logged.addElement(String.valueOf(event.getMessage()));
      }
    });
    Host.inGame(SiteTest.class, "site");
    // Vector.toString joins every message, so indexOf finds the address in any one of them.
    assertTrue("asked the platform for " + logged, logged.toString().indexOf("http://localhost:8080/") != -1);
  }

  static void site() throws Exception {
    Host.toMainMenu(false);
    String url = cGame.siteUrl;
    Host.press(Canvas.KEY_NUM4);
    assertEquals("wraps to the last item", 5, cGame.menuIndex);
    cGame.siteUrl = null;
    Host.press(Canvas.KEY_NUM4);
    assertEquals("no site: skipped", 3, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM6);
    assertEquals(5, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM6);
    assertEquals(0, cGame.menuIndex);
    cGame.siteUrl = url;
    // Four presses of 6 from item 0 land on item 4 now that siteUrl is back.
    for (int i = 0; i < 4; i++) {
      Host.press(Canvas.KEY_NUM6);
    }
    assertEquals(4, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(19);
    Host.waitFrames(3);
    assertFalse("not taken over: the address is shown", cGame.infoMode);
    Host.press(Canvas.KEY_NUM5);
    assertEquals("a key exits", -1, cGame.state);
  }
}
