/*
 * Follows the tracks the game requests with sound first off, then on: none while off, 0 and then 1
 * in the menus, 2 at the level intro and 9 in play. The level track sets musicBusy and holds other
 * sounds back until the host reports its end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class MusicTest {

  @Test
  public void screensRequestTheirTracksOnlyWithSoundOnAndALevelTrackHoldsTheRest() throws Throwable {
    Host.inGame(MusicTest.class, "music");
  }

  /** Waits for the game to request a track; creating a player takes the host a while. */
  static void track(int id) throws InterruptedException {
    for (int i = 0; i < 100 && cGame.currentMusic != id; i++) {
      Thread.sleep(50);
    }
    assertEquals(id, cGame.currentMusic);
  }

  static void music() throws Exception {
    Host.toMainMenu(false);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(9);
    assertNull("sound off: nothing requested", cGame.musicPlayer);
    Host.press(Canvas.KEY_NUM5);
    // Sound was switched on by the press before, so leaving the options with -7 requests track 0
    // and starts its player.
    Host.press(-7);
    track(0);
    assertEquals(Player.STARTED, cGame.musicPlayer.getState());
    Host.press(Canvas.KEY_NUM6);
    track(1);
    Host.press(Canvas.KEY_NUM4);
    Host.campaignToLevelOne();
    assertEquals("select", 2, cGame.currentMusic);
    Host.startPlay();
    track(9);
    assertEquals(1, cGame.musicBusy);
    cGame.instance.keyPressed(-6);
    Host.waitState(16);
    Host.press(Canvas.KEY_NUM6);
    assertEquals("the level track holds other sounds back", 9, cGame.currentMusic);
    // The end-of-media event clears musicBusy, so the next menu move can request track 1.
    cGame.instance.playerUpdate(cGame.musicPlayer, PlayerListener.END_OF_MEDIA, null);
    assertEquals(0, cGame.musicBusy);
    Host.press(Canvas.KEY_NUM6);
    track(1);
  }
}
