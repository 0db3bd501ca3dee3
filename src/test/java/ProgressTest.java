/*
 * Checks that the sound setting, a key binding, best results and the saved game survive a restart
 * of the JVM. The test wipes a home directory and runs main in a child JVM whose user.home points
 * there. In that child, firstRun turns sound on, rebinds the keys, wins level one and waits for
 * level two to load. The parent then points its own user.home at the same directory, starts the
 * host with the same store, and secondRun checks the values that came back and that the campaign
 * continues at level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ProgressTest {

  /**
   * Absolute, so the child, which gets it as user.home, and the parent, after setProperty, name
   * the same directory whatever their working directory.
   */
  static final File HOME = new File("target/progress-home").getAbsoluteFile();

  /** The first run, in a JVM of its own with the file store. */
  public static void main(String[] args) throws Throwable {
    Host.start("file");
    Host.inGame(ProgressTest.class, "firstRun");
    System.exit(0);
  }

  @Test
  public void soundScoresTheSavedGameAndKeysAreReadBackAfterARestart() throws Throwable {
    delete(HOME);
    // The child reuses this JVM's java binary and class path and runs headless, so it loads the
    // same game and test classes; inheritIO puts its output in the test log.
    Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
        "-Duser.home=" + HOME, "-cp", System.getProperty("java.class.path"), "ProgressTest").inheritIO().start();
    // Exit code 0 comes only from main's System.exit, which runs after firstRun returns; a
    // Throwable thrown out of main never reaches it.
    assertEquals(0, first.waitFor());
    // Set before Host.start, matching the -Duser.home the child was given on its command line.
    System.setProperty("user.home", HOME.getPath());
    Host.start("file");
    Host.inGame(ProgressTest.class, "secondRun");
  }

  /**
   * Depth first, so each directory is emptied before File.delete is called on it; listFiles gives
   * null for a plain file or a missing path, which ends the recursion.
   */
  static void delete(File f) {
    File[] inside = f.listFiles();
    for (int i = 0; inside != null && i < inside.length; i++) {
      delete(inside[i]);
    }
    f.delete();
  }

  static void firstRun() throws Exception {
    Host.toMainMenu(true);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(9);
    Host.press(Canvas.KEY_NUM8);
    Host.press(Canvas.KEY_NUM5);
    Host.waitState(10);
    // secondRun expects KEY_NUM1, the last of these five, to come back as the fire key.
    int[] keys = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM1 };
    for (int i = 0; i < keys.length; i++) {
      Host.press(keys[i]);
    }
    Host.waitState(9);
    // -7 is a raw key code rather than a Canvas constant; it takes the game from state 9 back to
    // state 1.
    Host.press(-7);
    Host.waitState(1);
    Host.campaignToLevelOne();
    Host.startPlay();
    assertEquals(14, Bot.play(120));
    Host.waitState(14);
    Host.press(Canvas.KEY_NUM1);
    Host.waitState(15);
    Host.press(Canvas.KEY_NUM1);
    // level 2 loads, and its load writes the records
    Host.waitState(12);
  }

  static void secondRun() throws Exception {
    // This game starts fresh in this JVM, so each value asserted below can only come from what the
    // child stored.
    Host.waitSoundQuestion();
    assertTrue("sound", cGame.soundEnabled[0]);
    assertEquals("keys", Canvas.KEY_NUM1, cGame.keyFireCode);
    assertEquals("best score", 500, cGame.bestScores[0]);
    assertTrue("best time", cGame.bestTimes[0] < 999);
    assertEquals("the saved game", 2, cGame.levelIndex);
    Host.press(Canvas.KEY_NUM4);
    Host.press(Canvas.KEY_NUM1);
    Host.waitState(1);
    Host.press(Canvas.KEY_NUM1);
    Host.waitState(2);
    // Reaching state 6 here needs 6 then 1 in state 2; a second 6 and 1 must leave the state
    // unchanged after three frames.
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM1);
    Host.waitState(6);
    Host.press(Canvas.KEY_NUM6);
    Host.press(Canvas.KEY_NUM1);
    Host.waitFrames(3);
    assertEquals("level 2 not completed yet", 6, cGame.state);
    Host.press(Canvas.KEY_NUM4);
    Host.press(Canvas.KEY_NUM1);
    Host.waitState(5);
    // Two presses of -7 back out from state 5 to 6, then to 1.
    Host.press(-7);
    Host.waitState(6);
    Host.press(-7);
    Host.waitState(1);
    Host.continueCampaign();
    assertEquals("continues at level 2", 2, cGame.currentLevel);
  }
}
