/*
 * Drives movement, combat, item and win rules frame by frame. Each scenario builds a world with
 * Stage, places the hero and other objects, then steps with a key held and asserts states,
 * positions and health. Positions are in pixels on 16-pixel tiles: an object placed in a column
 * has x = column * 16 + 8, and the hero resting on the floor below a row has y = row * 16 + 13.
 * run hands the scenario's name to Host.inGame, and until fails once its frames run out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules that play rests on, run on the game's own objects and frame tables in worlds of the
 * test's tiles (Stage), as state 13 runs them.
 */
public class RulesTest {

  /**
   * The same no-key value that Stage.step puts back in cGame.lastKey after each call.
   */
  static final int NONE = -10000;
  /**
   * These values go into cGame.lastKey, which step holds through every frame it runs.
   */
  static final int UP = 1;
  static final int LEFT = 2;
  static final int RIGHT = 5;
  static final int DOWN = 6;
  static final int FIRE = 8;

  private static void run(String scenario) throws Throwable {
    Host.inGame(RulesTest.class, scenario);
  }

  /** Steps frame by frame until the object is in state, at most frames; returns the frames taken. */
  static int until(cObject o, int state, int frames, int key) {
    // The state is tested after each frame, so the count returned is at least 1, even when the
    // object already holds the state on entry.
    for (int f = 1; f <= frames; f++) {
      Stage.step(1, key);
      if (o.state == state) {
        return f;
      }
    }
    throw new AssertionError("state " + o.state + " instead of " + state);
  }

  @Test
  public void heroWalksTurnsStopsAtWallsAndFallsOffEdges() throws Throwable {
    run("walking");
  }

  static void walking() throws Exception {
    Stage.world(
        "###########",
        "#.........#",
        "#.........#",
        "#...#.....#",
        "#...#.....#",
        "#####.....#",
        "###########");
    cObject h = Stage.hero(2, 4);
    Stage.step(10, NONE);
    assertEquals(1, h.state);
    // Placed at y 76, one frame of gravity settles the hero at 77, just above the floor tile that
    // starts at 80.
    assertEquals("rests on the floor", 4 * 16 + 13, h.pos.y);
    Stage.step(20, RIGHT);
    assertEquals(3, h.state);
    // The wall in column 4 starts at x 64, so the hero must stop with x between 55 and 57.
    assertTrue("stops at the wall", h.pos.x + 6 < 64 && h.pos.x + 9 >= 64);
    until(h, 2, 3, LEFT);
    int x = h.pos.x;
    Stage.step(5, LEFT);
    // After the turn, five frames to the left move 15 pixels, 3 a frame.
    assertEquals(x - 15, h.pos.x);
    // from the wall's top off its edge, down a drop too short to hurt
    h.pos.set(4 * 16 + 8, 2 * 16 + 12);
    Stage.step(5, NONE);
    assertEquals(2 * 16 + 13, h.pos.y);
    // Walking right off the wall gives state 7 and then state 1 on the floor at y 93, three tiles
    // lower, with all 3 health left.
    until(h, 7, 10, RIGHT);
    until(h, 1, 20, NONE);
    assertEquals(5 * 16 + 13, h.pos.y);
    assertEquals(3, h.health);
  }

  @Test
  public void slopesClimbOnlyTheirOwnWay() throws Throwable {
    run("slopes");
  }

  static void slopes() throws Exception {
    Stage.world(
        "##########",
        "#........#",
        "#........#",
        "#.../#####",
        "##########");
    cObject h = Stage.hero(1, 3);
    Stage.step(30, RIGHT);
    // '/' in column 4 is tile 5; walking +x climbs it onto the step at y 45 and goes on past x 86.
    assertTrue("up tile 5 toward +x", h.pos.x > 5 * 16 + 6 && h.pos.y == 2 * 16 + 13);
    Stage.world(
        "##########",
        "#........#",
        "#........#",
        "#####\\...#",
        "##########");
    h = Stage.hero(8, 3);
    Stage.step(30, LEFT);
    // The mirror case: '\' in column 5 is tile 4, climbed going -x to y 45, left of x 74.
    assertTrue("up tile 4 toward -x", h.pos.x < 5 * 16 - 6 && h.pos.y == 2 * 16 + 13);
    Stage.world(
        "##########",
        "#........#",
        "#........#",
        "#../.....#",
        "##########");
    h = Stage.hero(7, 3);
    Stage.step(30, LEFT);
    // Met from +x, tile 5 in column 3 stops the hero with x - 6 at 64 or more, still on the floor
    // at y 61.
    assertTrue("tile 5 is a wall toward -x", h.pos.x - 6 >= 4 * 16 && h.pos.y == 3 * 16 + 13);
  }

  @Test
  public void laddersHoldTheHeroAndLeadUp() throws Throwable {
    run("ladders");
  }

  static void ladders() throws Exception {
    Stage.world(
        "#######",
        "#.....#",
        "#.H####",
        "#.H...#",
        "#.H...#",
        "#######");
    cObject h = Stage.hero(2, 4);
    Stage.step(10, NONE);
    // Three pixels off centre, so the snap back to x 40 on the ladder shows up.
    h.pos.x += 3;
    until(h, 16, 2, UP);
    assertEquals("centred on the ladder", 2 * 16 + 8, h.pos.x);
    int y = h.pos.y;
    Stage.step(3, UP);
    assertEquals(17, h.state);
    assertTrue(h.pos.y < y);
    y = h.pos.y;
    Stage.step(5, NONE);
    assertEquals("no gravity on a ladder", y, h.pos.y);
    assertEquals(16, h.state);
    // Climbs while y is 32 or more, that is, in row 2 or below, for at most 20 frames.
    for (int i = 0; i < 20 && h.pos.y >= 2 * 16; i++) {
      Stage.step(1, UP);
    }
    // RIGHT at the top gives state 5 in one frame, and the hero then lands on the upper floor at y
    // 29, past x 48.
    until(h, 5, 1, RIGHT);
    until(h, 1, 30, NONE);
    assertEquals("on the upper floor", 1 * 16 + 13, h.pos.y);
    assertTrue(h.pos.x > 3 * 16);
  }

  @Test
  public void aJumpGrabsAndClimbsALedgeTwoTilesHighOnly() throws Throwable {
    run("ledges");
  }

  static void ledges() throws Exception {
    String[] low = { "########", "#......#", "#......#", "#......#", "#...####", "#...####", "########" };
    // The block in rows 4 and 5 is two tiles high; the hero walks into it, stops, and UP must grab
    // it (state 11) and climb.
    Stage.world(low);
    cObject h = Stage.hero(1, 5);
    Stage.step(10, RIGHT);
    Stage.step(2, NONE);
    until(h, 11, 4, UP);
    until(h, 1, 20, NONE);
    // Climbing ends at x 72, centred on column 4, standing at y 61 on the block's top at 64.
    assertEquals("on the ledge", 4 * 16 + 8, h.pos.x);
    assertEquals(4 * 16 - 3, h.pos.y);
    // Making row 3 solid too gives a block three tiles high; the same UP then leaves the hero on
    // the floor at y 93.
    low[3] = "#...####";
    Stage.world(low);
    h = Stage.hero(1, 5);
    Stage.step(10, RIGHT);
    Stage.step(2, NONE);
    Stage.step(1, UP);
    Stage.step(30, NONE);
    assertEquals("three tiles are too high", 5 * 16 + 13, h.pos.y);
    assertEquals(1, h.state);
  }

  @Test
  public void heroCrouchesCrawlsAndStaysLowUnderACeiling() throws Throwable {
    run("crawling");
  }

  static void crawling() throws Exception {
    Stage.world(
        "##########",
        "#........#",
        "#...######",
        "#........#",
        "##########");
    cObject h = Stage.hero(2, 3);
    Stage.step(15, RIGHT);
    // Row 2 is solid from column 4, leaving only row 3 open under it; standing, the hero stays
    // left of x 64.
    assertTrue("the ceiling stops him upright", h.pos.x + 6 < 4 * 16);
    Stage.step(1, NONE);
    // DOWN gives state 13 and a height of 12, and holding RIGHT from there turns it into state 15,
    // which passes under the ceiling beyond x 80.
    until(h, 13, 2, DOWN);
    assertEquals(12, h.size.y);
    Stage.step(10, RIGHT);
    assertEquals(15, h.state);
    assertTrue("crawls under", h.pos.x > 5 * 16);
    // Under the ceiling, neither UP nor FIRE may leave state 15.
    Stage.step(1, UP);
    assertEquals("cannot stand up", 15, h.state);
    Stage.step(1, FIRE);
    assertEquals("cannot strike", 15, h.state);
    Stage.step(20, RIGHT);
    // The crawl carries on past x 120, toward the right wall at 144.
    assertTrue(h.pos.x > 8 * 16 - 8);
  }

  @Test
  public void fallsHurtByTheirLengthUnlessShielded() throws Throwable {
    run("falls");
  }

  static void falls() throws Exception {
    String[] shaft = { "#####", "#...#", "#...#", "#...#", "#...#", "#...#", "#...#", "#...#", "#...#", "#...#", "#...#", "#####" };
    Stage.world(shaft);
    // From row 7, the hero falls three tiles to the floor of the shaft at y 173 and keeps 3
    // health; from row 1, the nine-tile fall costs health.
    cObject h = Stage.hero(2, 7);
    Stage.step(30, NONE);
    assertEquals("three tiles", 3, h.health);
    Stage.world(shaft);
    h = Stage.hero(2, 1);
    Stage.step(30, NONE);
    assertTrue("nine tiles", h.health < 3);
    Stage.world(shaft);
    h = Stage.hero(2, 1);
    for (int i = 0; i < 30; i++) {
      // Refilled every frame, so the shield is still up at the landing, whenever that comes.
      h.invincibleTime = 5000;
      Stage.step(1, NONE);
    }
    assertEquals("shielded", 3, h.health);
  }

  @Test
  public void aStrikeHurtsWhatIsAheadAndAKillScores() throws Throwable {
    run("striking");
  }

  static void striking() throws Exception {
    Stage.world(
        "##########",
        "#........#",
        "#........#",
        "##########");
    cObject h = Stage.hero(4, 2);
    // Type 2 at column 5 is right ahead of the hero at column 4, who faces +x; type 3 at column 2
    // is behind.
    cObject ahead = Stage.walker(2, 5, 2, 5);
    cObject behind = Stage.walker(3, 2, 2, 2);
    // One frame of FIRE starts the strike, and three more frames let it land.
    Stage.step(1, FIRE);
    Stage.step(3, NONE);
    assertEquals(0, ahead.health);
    assertEquals(6, ahead.state);
    assertEquals(3, behind.health);
    // Then state 8 and state -1 within 90 frames; the kill makes the score 100, starting from the
    // 0 that Stage.world sets.
    until(ahead, 8, 30, NONE);
    until(ahead, -1, 60, NONE);
    assertEquals(100, cGame.score);
  }

  @Test
  public void walkersPatrolSeeChaseAndStrike() throws Throwable {
    run("walkers");
  }

  static void walkers() throws Exception {
    Stage.world(
        "################",
        "#..............#",
        "#..............#",
        "################");
    cObject h = Stage.hero(8, 2);
    // Patrols from x 40 to x 56, while the hero at x 136 is far off.
    cObject w = Stage.walker(2, 2, 2, 3);
    Stage.step(6, NONE);
    assertEquals(1, w.state);
    // State 1 heads out toward x 56, and state 0 brings it back, below x 54 after 14 frames.
    assertTrue("out toward its far point", w.pos.x > 2 * 16 + 8);
    Stage.step(8, NONE);
    assertEquals(0, w.state);
    assertTrue("and back", w.pos.x < 3 * 16 + 6);
    assertEquals(3, h.health);
    // At x 88 the hero comes near enough: the walker goes to state 3, then 5, and three frames
    // later the hero has 2 health.
    h.pos.x = 5 * 16 + 8;
    until(w, 3, 20, NONE);
    until(w, 5, 30, NONE);
    Stage.step(3, NONE);
    assertEquals("struck", 2, h.health);
  }

  @Test
  public void type1ShootsAndACrouchDodgesTheShot() throws Throwable {
    run("shots");
  }

  static void shots() throws Exception {
    String[] hall = { "############", "#..........#", "#..........#", "############" };
    Stage.world(hall);
    cObject h = Stage.hero(6, 2);
    cObject w = Stage.walker(1, 2, 2, 3);
    // Type 1 reaches state 5 with the hero five columns off, and projectile is set on the next
    // frame.
    until(w, 5, 10, NONE);
    Stage.step(1, NONE);
    assertNotNull(w.projectile);
    Stage.step(8, NONE);
    assertEquals("shot", 2, h.health);
    Stage.world(hall);
    h = Stage.hero(6, 2);
    // Crouched in state 13 before the walker is placed, the hero keeps 3 health through twenty
    // frames.
    until(h, 13, 2, DOWN);
    w = Stage.walker(1, 2, 2, 3);
    Stage.step(20, NONE);
    assertEquals("the shot passes over", 3, h.health);
  }

  @Test
  public void shootersRestPatrolAttackAndTakeDamageOnlyAtRest() throws Throwable {
    run("shooters");
  }

  static void shooters() throws Exception {
    String[] hall = { "############", "#..........#", "#..........#", "############" };
    Stage.world(hall);
    cObject h = Stage.hero(1, 2);
    cObject s = Stage.shooter(8, 2, 9);
    assertEquals(0, s.state);
    Stage.step(5, NONE);
    int f = 0;
    // Stops at the first state above 2, or after 60 frames.
    while (f++ < 60 && s.state <= 2) {
      Stage.step(1, NONE);
    }
    assertTrue("attacks: charge or shot", s.state == 3 || s.state == 4 || s.state == 7 || s.state == 8);
    // a strike at rest costs health
    Stage.world(hall);
    h = Stage.hero(3, 2);
    // Placed next to the hero, with no patrol span, one strike takes health from 5 to 2 and sets
    // state 12.
    s = Stage.shooter(4, 2, 4);
    Stage.step(1, FIRE);
    Stage.step(2, NONE);
    assertEquals(2, s.health);
    assertEquals(12, s.state);
    // a strike while it patrols only turns it back
    Stage.world(hall);
    h = Stage.hero(3, 2);
    s = Stage.shooter(6, 2, 9);
    // Waits until state 0 is left, so the strike lands while the shooter patrols; it is then 14
    // pixels ahead of the hero.
    while (s.state == 0) {
      Stage.step(1, NONE);
    }
    h.pos.x = s.pos.x - 14;
    Stage.step(1, FIRE);
    Stage.step(2, NONE);
    assertTrue(s.state == 9 || s.state == 10);
    assertEquals(5, s.health);
    // killed at rest, it clears the way to the target
    s.state = 0;
    s.health = 2;
    s.pendingDamage = 3;
    until(s, 13, 30, NONE);
    until(s, -1, 60, NONE);
    assertEquals(500, cGame.score);
  }

  @Test
  public void itemsHealShieldSpeedUpAndHurt() throws Throwable {
    run("items");
  }

  static void items() throws Exception {
    String[] hall = { "##########", "#........#", "#........#", "##########" };
    Stage.world(hall);
    cObject h = Stage.hero(2, 2);
    h.health = 2;
    // The type 8 item at column 4 heals from 2 to 3; a second one at column 7 cannot raise health
    // past 3, and the first is in state 1 once taken.
    cObject heart = Stage.item(8, 4, 2);
    Stage.step(10, RIGHT);
    assertEquals("healed", 3, h.health);
    Stage.item(8, 7, 2);
    Stage.step(10, RIGHT);
    assertEquals("at most three", 3, h.health);
    assertEquals(1, heart.state);

    Stage.world(hall);
    h = Stage.hero(2, 2);
    // Types 9 and 10, at columns 4 and 6, set invincibleTime and a speedBonus of 3; the pending
    // damage then costs nothing.
    Stage.item(9, 4, 2);
    Stage.item(10, 6, 2);
    Stage.step(24, RIGHT);
    assertTrue("shielded", h.invincibleTime > 0);
    h.pendingDamage = 1;
    Stage.step(2, NONE);
    assertEquals(3, h.health);
    assertEquals("sped up", 3, h.speedBonus);

    Stage.world(hall);
    h = Stage.hero(2, 2);
    // Type 11 costs 1 health when the hero walks onto it.
    Stage.item(11, 4, 2);
    Stage.step(8, RIGHT);
    Stage.step(2, NONE);
    assertEquals("spikes", 2, h.health);

    Stage.world(hall);
    h = Stage.hero(4, 2);
    // Type 12, beside the hero, takes more than 20 frames to reach state 1 and does no harm
    // before; three frames later it has cost 1 health.
    cObject trap = Stage.item(12, 4, 2);
    int f = until(trap, 1, 40, NONE);
    assertTrue("harmless at rest", f > 20);
    assertEquals(3, h.health);
    Stage.step(3, NONE);
    assertEquals("sprung", 2, h.health);
  }

  @Test
  public void hurtsAndHitsRequestTheirSoundsWithSoundOn() throws Throwable {
    run("sounds");
  }

  static void sounds() throws Exception {
    Stage.world("############", "#..........#", "#..........#", "############");
    cGame.soundEnabled[0] = true;
    // With sound on and musicBusy 0, each hurt requests its own track: 5 for the hero, 6 for type
    // 2, 8 for type 3, and 7 for the type 7 shooter.
    cGame.musicBusy = 0;
    try {
      cObject h = Stage.hero(2, 2);
      cObject walker = Stage.walker(2, 4, 2, 4);
      cObject heavy = Stage.walker(3, 6, 2, 6);
      cObject shooter = Stage.shooter(7, 9, 2, 9);
      h.pendingDamage = 1;
      Stage.step(1, NONE);
      assertEquals("hurt", 5, cGame.currentMusic);
      walker.pendingDamage = 1;
      Stage.step(1, NONE);
      assertEquals("a walker hit", 6, cGame.currentMusic);
      heavy.pendingDamage = 1;
      Stage.step(1, NONE);
      assertEquals("a heavy walker hit", 8, cGame.currentMusic);
      shooter.pendingDamage = 1;
      Stage.step(1, NONE);
      assertEquals("a shooter of type 7 hit", 7, cGame.currentMusic);
    } finally {
      // cGame's fields are static, so sound is switched off again whether or not an assertion
      // fails.
      cGame.soundEnabled[0] = false;
    }
  }

  @Test
  public void theTargetCountsOnlyOnceTheBlockerIsGone() throws Throwable {
    run("winning");
  }

  static void winning() throws Exception {
    Stage.world("######", "#....#", "#....#", "######");
    cObject h = Stage.hero(2, 2);
    cObject s = Stage.shooter(4, 2, 4);
    cGame.targetPoint = new Point2D(h.pos.x + 8, h.pos.y);
    // -1 while the shooter stands; after its state is set to -1, the next call clears
    // specialObject and still gives -1, and only the call after that gives 1.
    assertEquals(-1, cGame.checkWinState());
    s.state = -1;
    assertEquals("clears the blocker first", -1, cGame.checkWinState());
    assertNull(cGame.specialObject);
    assertEquals(1, cGame.checkWinState());
    // 20 pixels further on, the target is out of reach and gives -1; with the hero in state -1 the
    // result is 0.
    cGame.targetPoint.x += 20;
    assertEquals(-1, cGame.checkWinState());
    h.state = -1;
    assertEquals(0, cGame.checkWinState());
  }

  @Test
  public void theCameraKeepsTheViewInsideTheLevelAndRenderKeepsWhatWasDrawn() throws Throwable {
    run("camera");
  }

  static void camera() throws Exception {
    Host.waitSoundQuestion();
    cWorld w = new cWorld(8, 7, 7, 9, 4);
    w.load("/res/l8.bin");
    cGame.world = w;
    cGame.camera = new Point2D();
    cGame.previousCamera = new Point2D();
    // the view is the 100x100 square inside the borders, centred on the camera
    cGame.clampCamera(0, 0);
    // At the low end: 7 tiles of 16 plus half the 100-pixel view, 162.
    assertEquals(7 * 16 + 50, cGame.camera.x);
    assertEquals(7 * 16 + 50, cGame.camera.y);
    // At the far end, the limits are the columns less 9 tiles and the rows less 4, minus 50;
    // previousCamera keeps 162 from the call before.
    cGame.clampCamera(9999, 9999);
    assertEquals((w.columns - 9) * 16 - 50, cGame.camera.x);
    assertEquals((w.rows - 4) * 16 - 50, cGame.camera.y);
    assertEquals("keeps the last position", 7 * 16 + 50, cGame.previousCamera.x);
    cGame.ensureImage(8);
    int cx = cGame.screenWidth / 2;
    int cy = cGame.screenHeight / 2;
    w.render();
    cGame.offscreenGraphics.setColor(0x123456);
    cGame.offscreenGraphics.fillRect(cx, cy, 1, 1);
    // With the camera unchanged, a second render keeps the marked pixel; refresh 1 makes the third
    // render draw over it.
    w.render();
    assertEquals("unchanged camera: kept", 0x123456, Host.pixel(cx, cy));
    w.refresh = 1;
    w.render();
    assertTrue("flagged: drawn again", Host.pixel(cx, cy) != 0x123456);
  }
}
