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
    assertEquals(3, cGame.keyQueueSize);
    cGame.instance.keyPressed(Canvas.KEY_NUM5);
    assertEquals("full: dropped", 3, cGame.keyQueueSize);
    assertEquals("but held", 8, cGame.lastKey);
    cGame.instance.keyReleased(Canvas.KEY_NUM5);
    assertEquals(-10000, cGame.lastKey);
    for (int i = 0; i < 4; i++) {
      cGame.popKey();
    }
    assertEquals("empty", -10000, cGame.popKey());
  }
}
