import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class LossTest {

  @Test
  public void losingTheLastLifeReplaysTheLevel() throws Throwable {
    Host.inGame(LossTest.class, "loss");
  }

  static void loss() throws Exception {
    Host.toLevelOneIntro(true);
    Host.startPlay();
    // the level's track ends, as the host reports it
    cGame.instance.playerUpdate(cGame.musicPlayer, PlayerListener.END_OF_MEDIA, null);
    // stand in the blocker's way until it has taken every life
    Host.hold(Canvas.KEY_NUM6, 20);
    for (int i = 0; i < 1800 && cGame.state == 13; i++) {
      Thread.sleep(50);
    }
    assertEquals(14, cGame.state);
    assertEquals("lost", 0, cGame.checkWinState());
    assertEquals("the loss's track", 4, cGame.currentMusic);
    Host.waitState(14);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(12);
    assertEquals("the same level", 1, cGame.currentLevel);
    assertEquals(3, cGame.player.health);
  }
}
