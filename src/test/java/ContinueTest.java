/*
 * Checks a campaign saved at level 3: continue is the first choice of the campaign menu and
 * resumes level 3 in campaign mode, while the other choice clears the saved progress back to level
 * 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ContinueTest {

  @Test
  public void aSavedCampaignContinuesOrStartsAgain() throws Throwable {
    Host.inGame(ContinueTest.class, "resume");
  }

  static void resume() throws Exception {
    Host.toMainMenu(false);
    // a campaign saved at level 3, as the records hold it
    cGame.savedHero = 0;
    cGame.levelIndex = 3;
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(2);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(3);
    assertEquals("continue comes first", 1, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(12);
    assertEquals(3, cGame.currentLevel);
    assertEquals(1, cGame.campaignMode);
    Host.startPlay();
    Host.toMenuFromPlay();
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(2);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(3);
    // 4 moves the choice off continue before 5 confirms it.
    Host.press(Canvas.KEY_NUM4);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(4);
    assertEquals("progress cleared", -1, cGame.savedHero);
    assertEquals(1, cGame.levelIndex);
  }
}
