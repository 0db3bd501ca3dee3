/*
 * Marks level 3 complete with a best score of 100 and a best time of 900, then checks level
 * select: the cursor wraps between levels 1 and 10, level 1, never completed, cannot be entered,
 * and level 3 replays outside campaign mode. A won replay keeps the higher score and the lower
 * time, and a quick loss leaves the best time as it was.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LevelSelectTest {

  @Test
  public void completedLevelsReplayAndKeepTheirBest() throws Throwable {
    Host.inGame(LevelSelectTest.class, "select");
  }

  static void select() throws Exception {
    Host.toMainMenu(false);
    // level 3 completed before, with a low score and a slow time
    cGame.bestScores[2] = 100;
    cGame.bestTimes[2] = 900;
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(2);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(6);
    Host.press(Canvas.KEY_NUM4);
    assertEquals("wraps to level 10", 9, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM6);
    assertEquals("and back to level 1", 0, cGame.menuIndex);
    Host.press(Canvas.KEY_NUM5);
    Host.waitFrames(3);
    assertEquals("level 1 never completed", 6, cGame.state);
    // Two presses of 6 take the cursor from index 0 to index 2, level 3.
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(5);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(12);
    assertEquals(3, cGame.currentLevel);
    assertEquals("a replay", 0, cGame.campaignMode);
    Host.startPlay();
    assertEquals(14, Bot.play(150));
    short score = cGame.score;
    short time = cGame.timer;
    Host.waitState(14);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(6);
    assertEquals(Math.max(100, score), cGame.bestScores[2]);
    assertEquals(Math.min(900, time), cGame.bestTimes[2]);
    // a quick loss stores neither its time nor its score
    short bestTime = cGame.bestTimes[2];
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(5);
    Host.press(Canvas.KEY_NUM5);
    Host.startPlay();
    // State -1 on the hero loses the level at once.
    cGame.player.state = -1;
    Host.waitState(14);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(6);
    assertEquals(bestTime, cGame.bestTimes[2]);
  }
}
