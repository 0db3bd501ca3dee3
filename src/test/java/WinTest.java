/*
 * Plays level one to a win and checks the score, the track, the best results and the move to level
 * 2. The level's track end is fed in by hand, and Bot.play must end in state 14. Keys then lead
 * through state 15, where bestScores[0] and bestTimes[0] take the score and timer, to state 12
 * with currentLevel 2.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class WinTest {

  @Test
  public void reachingTheTargetPastTheBlockerCompletesTheLevel() throws Throwable {
    Host.inGame(WinTest.class, "win");
  }

  static void win() throws Exception {
    Host.toLevelOneIntro(true);
    Host.startPlay();
    // the level's track ends, as the host reports it
    cGame.instance.playerUpdate(cGame.musicPlayer, PlayerListener.END_OF_MEDIA, null);
    assertEquals(14, Bot.play(120));
    assertEquals("won", 1, cGame.checkWinState());
    assertEquals("the win's track", 3, cGame.currentMusic);
    // Read at the win, before the key presses in state 14.
    short score = cGame.score;
    short time = cGame.timer;
    assertEquals(500, score);
    Host.waitState(14);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(15);
    Host.waitFrames(3);
    assertEquals(score, cGame.bestScores[0]);
    assertEquals(time, cGame.bestTimes[0]);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(12);
    assertEquals("the next level", 2, cGame.currentLevel);
  }
}
