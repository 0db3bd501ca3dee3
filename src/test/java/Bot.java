/** Test helper in the game's loader: plays the running level by its bound keys, toward its blocker, then its target. */
class Bot {

  static int held = -10000;

  static void hold(int key) {
    if (held == key) {
      return;
    }
    if (held != -10000) {
      cGame.instance.keyReleased(held);
    }
    held = key;
    if (key != -10000) {
      cGame.instance.keyPressed(key);
    }
  }

  static boolean solid(int x, int y) {
    int t = cGame.world.tileAt(x, y);
    return t != 0 && t != 6;
  }

  /**
   * Plays until the level ends or seconds pass, with the hero kept invincible as the shield item
   * keeps him; returns the state then.
   */
  static int play(int seconds) throws InterruptedException {
    int lastX = -1;
    int still = 0;
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (cGame.state == 13 && System.currentTimeMillis() < end) {
      cObject h = cGame.player;
      h.invincibleTime = 5000;
      Point2D goal = cGame.specialObject != null ? cGame.specialObject.pos : cGame.targetPoint;
      int dir = goal.x > h.pos.x ? 1 : -1;
      int right = cGame.keyRightCode;
      int left = cGame.keyLeftCode;
      int toward = dir > 0 ? right : left;
      boolean facing = (h.state & 1) == (dir > 0 ? 1 : 0);
      // an enemy in reach ahead
      cObject foe = null;
      for (int i = 1; i < cGame.gameObjects.length; i++) {
        cObject o = cGame.gameObjects[i];
        if (o != null && o.state != -1 && o.health > 0 && o.type <= 7 && Math.abs(o.pos.y - h.pos.y) < 16 && (o.pos.x - h.pos.x) * dir > -4 && Math.abs(o.pos.x - h.pos.x) < 24) {
          foe = o;
        }
      }
      int key;
      cObject b = cGame.specialObject;
      boolean standing = h.state <= 3 || (h.state >= 12 && h.state <= 15);
      if (h.state == 16 || h.state == 17) {
        // on a ladder: up while the goal is above, off toward it once the floor beside is at the feet
        key = goal.y < h.pos.y - 4 && !solid(h.pos.x + dir * 16, h.pos.y) ? cGame.keyUpCode : toward;
      } else if (b != null && standing && Math.abs(b.pos.x - h.pos.x) < 48 && Math.abs(b.pos.y - h.pos.y) < 16) {
        // the blocker takes damage only while it rests: strike then, keep clear and low otherwise
        if (b.state == 0) {
          key = !facing || Math.abs(b.pos.x - h.pos.x) > 20 ? toward : cGame.keyFireCode;
        } else {
          key = b.projectile != null ? cGame.keyDownCode : -10000;
        }
      } else if (foe != null && h.state <= 3 && foe.type <= 4) {
        key = facing ? cGame.keyFireCode : toward;
      } else if (h.state >= 12 && h.state <= 15) {
        // crouching: crawl on until the head is free
        key = solid(h.pos.x - 8, h.pos.y - 24) || solid(h.pos.x + 8, h.pos.y - 24) || solid(h.pos.x + dir * 12, h.pos.y - 20) ? toward : cGame.keyUpCode;
      } else if (h.state <= 3 && cGame.world.tileAt(h.pos.x, h.pos.y) == 6 && goal.y < h.pos.y - 16) {
        key = cGame.keyUpCode;
      } else if (h.state <= 3 && still > 2) {
        // blocked: crawl under a low ceiling, otherwise jump
        key = solid(h.pos.x + dir * 10, h.pos.y - 20) && !solid(h.pos.x + dir * 10, h.pos.y - 4) ? cGame.keyDownCode : cGame.keyUpCode;
        still = 0;
      } else {
        key = toward;
      }
      if (key == cGame.keyUpCode || key == cGame.keyDownCode || key == cGame.keyFireCode) {
        hold(-10000);
        Thread.sleep(100);
        hold(key);
        Thread.sleep(200);
        hold(-10000);
      } else {
        hold(key);
      }
      still = h.pos.x == lastX && key == toward ? still + 1 : 0;
      lastX = h.pos.x;
      Thread.sleep(90);
    }
    hold(-10000);
    return cGame.state;
  }
}
