/*
 * Plays a sound-on campaign through all ten levels, checking for each its track, tile sheet,
 * blocker, standing hero and camera bounds, then moves on by setting currentLevel before the pause
 * menu's restart. Across levels it marks which object types and tiles appear: every type 0 to 12
 * but 5, every tile 0 to 6 but 2 and 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

public class LevelsTest {

  @Test
  public void everyLevelLoadsShowsItsIntroPlaysItsTrackAndTogetherTheyHoldEveryTypeAndTile() throws Throwable {
    Host.inGame(LevelsTest.class, "levels");
  }

  static void levels() throws Exception {
    Host.toMainMenu(true);
    cGame.savedHero = 0;
    cGame.levelIndex = 1;
    Host.continueCampaign();
    boolean[] types = new boolean[13];
    boolean[] tiles = new boolean[7];
    // The tile sheet expected for each level, indexed by level number; entry 0 is not read.
    int[] sheets = { 0, 5, 5, 5, 5, 6, 7, 7, 8, 8, 9 };
    for (int n = 1; n <= 10; n++) {
      Host.waitState(12);
      assertEquals(n, cGame.currentLevel);
      // the last level's track ends, as the host reports it
      cGame.instance.playerUpdate(cGame.musicPlayer, PlayerListener.END_OF_MEDIA, null);
      Host.startPlay();
      // Track 9 for levels 1 to 5, 10 for levels 6 and 7, 11 for levels 8 to 10.
      assertEquals("the level's track", n < 6 ? 9 : n < 8 ? 10 : 11, cGame.currentMusic);
      cWorld w = cGame.world;
      assertEquals(sheets[n], w.tileImage);
      assertNotNull(cGame.images[w.tileImage]);
      assertTrue("a blocker guards level " + n, cGame.specialObject != null);
      assertTrue("the hero stands", cGame.player.state == 0 || cGame.player.state == 1);
      // On a map narrower than the view maxX falls below minX, so the upper bound is the larger of
      // the two.
      assertTrue(cGame.camera.x >= w.minX && cGame.camera.x <= Math.max(w.minX, w.maxX));
      for (int i = 0; i < cGame.gameObjects.length; i++) {
        types[cGame.gameObjects[i].type] = true;
      }
      for (int i = 0; i < w.tiles.length; i++) {
        tiles[w.tiles[i]] = true;
      }
      // to the next level through the pause menu's restart
      cGame.instance.keyPressed(-6);
      Host.waitState(16);
      cGame.currentLevel = (byte) (n + 1);
      Host.press(Canvas.KEY_NUM6);
      Host.press(Canvas.KEY_NUM5);
    }
    for (int t = 0; t < 13; t++) {
      assertEquals("object type " + t, t != 5, types[t]);
    }
    for (int t = 0; t < 7; t++) {
      assertEquals("tile " + t, t != 2 && t != 3, tiles[t]);
    }
  }
}
