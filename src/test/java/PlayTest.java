/*
 * Drives the hero in level 1 with held keys: 6 walks right, 4 turns him to state 2 and walks left,
 * 2 jumps ahead and lands at the same height, 8 crouches to state 13 and 5 strikes to state 9,
 * while the level timer runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

  @Test
  public void theHeroWalksTurnsJumpsCrouchesAndStrikesByKeysWhileTheClockRuns() throws Throwable {
    Host.inGame(PlayTest.class, "play");
  }

  static void play() throws Exception {
    Host.toLevelOneIntro();
    Host.startPlay();
    cObject h = cGame.player;
    // shielded, so the blocker's shots from afar do not knock him about mid-test
    h.invincibleTime = 30000;
    int x = h.pos.x;
    Host.hold(Canvas.KEY_NUM6, 8);
    assertTrue("walked right", h.pos.x > x + 10);
    x = h.pos.x;
    Host.hold(Canvas.KEY_NUM4, 5);
    assertEquals("turned and walked left", 2, h.state);
    assertTrue(h.pos.x < x);
    // Facing right again, so the jump is expected to carry him toward +x.
    Host.hold(Canvas.KEY_NUM6, 2);
    Host.waitFrames(2);
    x = h.pos.x;
    int y = h.pos.y;
    cGame.instance.keyPressed(Canvas.KEY_NUM2);
    Host.waitFrames(3);
    cGame.instance.keyReleased(Canvas.KEY_NUM2);
    assertTrue("jumped ahead", h.pos.y < y && h.pos.x > x);
    Host.waitFrames(10);
    assertEquals("landed", y, h.pos.y);
    Host.hold(Canvas.KEY_NUM8, 2);
    assertEquals("crouched", 13, h.state);
    Host.hold(Canvas.KEY_NUM5, 2);
    assertEquals("struck", 9, h.state);
    Host.waitFrames(12);
    assertTrue("the level clock runs", cGame.timer > 0);
  }
}
