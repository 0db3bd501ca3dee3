/*
 * Plays a campaign saved at level 10 through to a win with the Bot, then follows the screens after
 * the result and checks the record store "SimbadC" before returning to the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CampaignEndTest {

  @Test
  public void afterLevelTenTheEndIsSavedThenTheAboutPagesLeadToTheMenu() throws Throwable {
    Host.inGame(CampaignEndTest.class, "end");
  }

  static void end() throws Exception {
    Host.toMainMenu(false);
    // a campaign saved at level 10, continued from the play menu
    cGame.savedHero = 0;
    cGame.levelIndex = 10;
    Host.continueCampaign();
    assertEquals(10, cGame.currentLevel);
    Host.startPlay();
    // Bot.play gives the state when the level ends or 150 seconds pass; 14 is the result state.
    assertEquals(14, Bot.play(150));
    assertEquals(1, cGame.checkWinState());
    short score = cGame.score;
    Host.waitState(14);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(15);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(17);
    Host.waitFrames(3);
    // Opened with false, so the store must already exist; record 11 holds the score as decimal
    // text and record 23 the level to resume, here 11.
    RecordStore store = RecordStore.openRecordStore("SimbadC", false);
    assertEquals(30, store.getNumRecords());
    assertEquals("" + score, new String(store.getRecord(11)));
    assertEquals("resumes past the end", "11", new String(store.getRecord(23)));
    store.closeRecordStore();
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(8);
    Host.press(Canvas.KEY_NUM5);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(1);
  }
}
