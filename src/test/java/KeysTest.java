/*
 * Checks key handling in level 1: keyPressed sets lastKey to an action code, the queue takes at
 * most four presses and popKey gives them oldest first, then -10000 once empty. A fire press left
 * from play must not confirm the result screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {

  @Test
  public void keysMapToActionsAndTheQueueHoldsFour() throws Throwable {
    Host.inGame(KeysTest.class, "keys");
  }

  static void keys() throws Exception {
    Host.toLevelOneIntro();
    Host.startPlay();
    // play reads the held key and pops nothing, so the queue can be read here
    cGame.clearKeys();
    cGame.instance.keyPressed(-4);
    assertEquals("right arrow: right", 5, cGame.lastKey);
    cGame.instance.keyPressed(Canvas.KEY_NUM2);
    assertEquals("2: up", 1, cGame.lastKey);
    cGame.instance.keyPressed(-7);
    assertEquals("soft key as it is", -7, cGame.lastKey);
    cGame.instance.keyPressed(Canvas.KEY_NUM5);
    // Four presses leave keyQueueSize at 3; the fifth, NUM8 mapped to 6, is not queued, yet
    // lastKey shows it until its release sets -10000.
    assertEquals("full", 3, cGame.keyQueueSize);
    cGame.instance.keyPressed(Canvas.KEY_NUM8);
    assertEquals("full: dropped", 3, cGame.keyQueueSize);
    assertEquals("but held", 6, cGame.lastKey);
    cGame.instance.keyReleased(Canvas.KEY_NUM8);
    assertEquals(-10000, cGame.lastKey);
    int[] order = { 5, 1, -7, 8 };
    for (int i = 0; i < 4; i++) {
      assertEquals("oldest first", order[i], cGame.popKey());
    }
    assertEquals("empty", -10000, cGame.popKey());
    // a fire press left from play does not confirm the result screen
    cGame.instance.keyPressed(Canvas.KEY_NUM5);
    // State -1 on the hero ends the level into the result state 14.
    cGame.player.state = -1;
    Host.waitState(14);
    Host.waitFrames(8);
    assertEquals("waits for a new key", 14, cGame.state);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(12);
  }
}
