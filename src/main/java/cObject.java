/*
 * Holds one game object's position, bounding box, health and animation, and runs its per-frame
 * behaviour as a state machine picked by type: the hero, walking enemies, shooters and items each
 * have a set*State method and an update* method. The set*State method loads frame timing for a new
 * state, and the update* method reads input or the hero's position to choose the next state.
 * update() is the per-frame entry: it skips removed or distant objects, calls the type's update
 * method, then applyGravity. draw() advances the animation and renders the sprite and any
 * projectile. Position changes mostly go through move(), which tests a candidate position against
 * cGame.world tiles with checkCollision before committing it. Hits travel through pendingDamage,
 * which an attacker writes and the victim's own update applies, and through invincibleTime, which
 * blocks new hits and drives blinking.
 */
import javax.microedition.lcdui.Graphics;

class cObject {

  // 0 = hero, 1..4 = walking enemies, 5 = static, 6..7 = shooters, 8..12 = items
  byte type;
  /**
   * -1 means the object is gone, and update and draw return at once. For the hero and walking
   * enemies, states come in pairs: the even member faces direction 4 and the odd member faces
   * direction 3. canSee shows that direction 3 is increasing x.
   */
  byte state;
  /**
   * Written by setState before every change. Hero states 12/13 use it to undo a switch that
   * collides, and the ladder state uses it to tell a fresh grab from a stop in climbing.
   */
  byte previousState;
  /**
   * Bottom centre of the bounding box: contains() spans pos.x ± size.x/2 horizontally and pos.y −
   * size.y to pos.y vertically.
   */
  Point2D pos;
  /**
   * size and offset are copied from cGame's per-frame tables by animate, so they change with the
   * current frame.
   */
  Point2D size;
  Point2D offset;
  byte health;
  byte damage;
  /**
   * Damage queued by another object. The owner's own update subtracts it from health on its next
   * turn, and discards it while invincibleTime is positive.
   */
  byte pendingDamage;
  /**
   * Milliseconds, counted down by cGame.frameTime. While positive, new hits are ignored and draw
   * hides the object whenever blinkPhase is 0. The dying states reset it to 0 and let it run
   * negative as a death timer.
   */
  int invincibleTime;
  /**
   * -1 means the object updates at any distance; otherwise update runs only while the hero is
   * within this distance.
   */
  int activeRadius;
  /**
   * Refreshed by every update call; the hero's attack damages only objects with this flag set.
   */
  boolean active;
  /**
   * Frames spent in the current state, reset by every set*State. The dying states reuse it as a
   * draw flag: -1 makes the sprite blink.
   */
  byte stepCounter;
  byte speed;
  /**
   * Equals speed − 1. applyGravity lifts pos.y by this much after landing, and draw adds it back.
   */
  byte spriteOffset;
  /**
   * Extra pixels added to every horizontal and vertical jump step; only the speed item sets it.
   */
  byte speedBonus;
  boolean falling;
  byte frameIndex;
  byte frameCount;
  /**
   * Milliseconds per animation frame: a whole-cycle time divided by frameCount.
   */
  int frameDelay;
  int frameTimer;
  /**
   * Becomes 1 when the frame index wraps to 0 and stays so until the next advance or reset. State
   * machines use it to end one-shot animations.
   */
  byte animFinished;
  Point2D[] jumpSteps;
  /**
   * For the hero, the spot where a ledge climb ends; for a shooter, the hero position captured
   * when a charge starts.
   */
  Point2D targetPoint;
  // sight range for enemies, elapsed time for items
  short sightRange;
  /**
   * Selects which of the two patrolPoints is the current goal; it alternates 0, 1, 0 as each point
   * is reached.
   */
  byte patrolIndex;
  Point2D[] patrolPoints;
  Point2D projectile = null;
  // projectile direction for enemies, landing marker for the hero
  byte projectileDirection;

  /**
   * Only facing values 3 and 4 choose a starting state through setState. Any other facing leaves
   * state at 0 with no frameCount, size or offset loaded until the first setState.
   */
  cObject(byte type, int x, int y, byte facing, byte health, byte damage, int activeRadius, byte speed) {
    this.type = type;
    pos = new Point2D(x, y);
    size = new Point2D();
    offset = new Point2D();
    this.health = health;
    this.damage = damage;
    this.activeRadius = activeRadius;
    this.speed = speed;
    // Example: speed 3 gives spriteOffset 2.
    spriteOffset = (byte) (this.speed - 1);
    pendingDamage = 0;
    frameTimer = 0;
    falling = true;
    speedBonus = 0;

    if (this.type == 0) {
      // Per-frame jump steps for the hero: x is the horizontal step and y the step in direction 1.
      // With speed 2 they are (4,6), (4,6), (4,2), (4,-2), (4,-2).
      jumpSteps = new Point2D[5];
      jumpSteps[0] = new Point2D(this.speed * 2, this.speed * 2 + this.speed);
      jumpSteps[1] = new Point2D(this.speed * 2, this.speed * 2 + this.speed);
      jumpSteps[2] = new Point2D(this.speed * 2, this.speed);
      jumpSteps[3] = new Point2D(this.speed * 2, -this.speed * 2 + this.speed);
      jumpSteps[4] = new Point2D(this.speed * 2, -this.speed * 2 + this.speed);

      // Only facing 3 and 4 pick a starting state here. Any other value leaves state at 0 without
      // loading frame data.
      switch (facing) {
        case 3:
          setState((byte) 7);
          break;
        case 4:
          setState((byte) 6);
          break;
      }
      // -1 means no pending landing on tile 6; applyGravity sets it to 1 when the hero lands on
      // such a tile.
      projectileDirection = -1;
      return;
    }
    // Non-hero objects map facing 3 to state 1 and facing 4 to state 0. For item types this means
    // facing 3 starts the item directly in its active state 1.
    switch (facing) {
      case 3:
        setState((byte) 1);
        break;
      case 4:
        setState((byte) 0);
        return;
    }
  }

  /**
   * Must run before an enemy or shooter enters a patrol state, because those states index
   * patrolPoints without a null check. Arrival at a point is tested on x distance alone.
   */
  final void initPatrol(short range, int leftX, int leftY, int rightX, int rightY) {
    sightRange = range;
    patrolIndex = 0;
    patrolPoints = new Point2D[2];
    patrolPoints[0] = new Point2D(leftX, leftY);
    patrolPoints[1] = new Point2D(rightX, rightY);
  }

  /**
   * Drops the object's point references. The try blocks cover fields that may be null for this
   * object. System.gc() only requests a collection.
   */
  final void release() {
    pos = null;
    size = null;
    offset = null;
    // Objects other than the hero have no jumpSteps, and objects never given initPatrol have no
    // patrolPoints. The catch blocks absorb the NullPointerException from .length.
    try {
      for (int idx = 0; idx < jumpSteps.length; idx++) {
        jumpSteps[idx] = null;
      }
      jumpSteps = null;
    } catch (Exception ee) {
    }
    targetPoint = null;
    try {
      for (int i = 0; i < patrolPoints.length; i++) {
        patrolPoints[i] = null;
      }
      patrolPoints = null;
    } catch (Exception ee) {
    }
    try {
      projectile = null;
    } catch (Exception ee) {
    }
    System.gc();
  }

  /**
   * Inclusive edges. Example: pos (100,50) and size (20,30) accept x 90..110 and y 20..50, so a
   * point exactly on the border counts as a hit.
   */
  final boolean contains(Point2D q) {
    if (((pos.x - (size.x >> 1) <= q.x) && (pos.y - (size.y) <= q.y)) && ((pos.x + (size.x >> 1) >= q.x) && (pos.y >= q.y))) {
      return true;
    }
    return false;
  }

  /**
   * Same box as contains but with strict edges, so in the example for contains the point (90,40)
   * is outside. Melee hitboxes use this test.
   */
  final boolean containsInside(int lx, int ly) {
    if ((pos.x - (size.x >> 1) < lx) && (pos.y - (size.y) < ly) && (pos.x + (size.x >> 1) > lx) && (pos.y > ly)) {
      return true;
    }
    return false;
  }

  // walks in 16 pixel steps towards the given direction looking for the hero
  final boolean canSee(Point2D hero, byte direction, short range) {
    // Only x is offset; the hero must be within 24 of a sampled point at the object's own height.
    // Example: range 40, direction 3 samples +16, +32 and +48, since the loop stops once |diff|
    // reaches range. A range of 0 still samples once. Any direction other than 3 searches towards
    // decreasing x.
    int diff = 0;
    do {
      if (direction == 3) {
        diff += 16;
      } else {
        diff -= 16;
      }
      if (hero.distanceTo(pos.x + diff, pos.y) < 24) {
        return true;
      }
    } while (Math.abs(diff) < range);
    return false;
  }

  /**
   * With reset false, the method adds frame time and advances one frame per elapsed frameDelay.
   * With reset true, it rewinds to frame 0. Both reload size and offset from the frame tables,
   * which must hold frameCount entries for [type][state].
   */
  final void animate(boolean reset) {
    if (!reset) {
      // The timer is zeroed, not reduced, on each advance, so leftover time is lost. Example:
      // frameDelay 125 and frameTime 50 give 50, 100, 150, so the frame advances on the third call
      // and the next frame starts from 0.
      frameTimer += cGame.frameTime;
      if (frameTimer >= frameDelay) {
        frameTimer = 0;
        frameIndex++;
        if (frameIndex >= frameCount) {
          frameIndex = 0;
          animFinished = 1;
        } else {
          animFinished = 0;
        }
        size.set(cGame.frameSizes[type][state][frameIndex][0], cGame.frameSizes[type][state][frameIndex][1]);
        offset.set(cGame.frameOffsets[type][state][frameIndex][0], cGame.frameOffsets[type][state][frameIndex][1]);
      }
    } else {
      frameTimer = 0;
      frameIndex = 0;
      animFinished = 0;
      size.set(cGame.frameSizes[type][state][frameIndex][0], cGame.frameSizes[type][state][frameIndex][1]);
      offset.set(cGame.frameOffsets[type][state][frameIndex][0], cGame.frameOffsets[type][state][frameIndex][1]);
    }
  }

  /**
   * previousState is saved before the type handler overwrites state. Type 5 has no handler, so
   * only the animation is rewound. animate(true) must follow so size matches the new state's first
   * frame before any collision test.
   */
  final void setState(byte newState) {
    previousState = state;
    switch (type) {
      case 0:
        setHeroState(newState);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        setEnemyState(newState);
        break;
      case 6:
      case 7:
        setShooterState(newState);
        break;
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        setItemState(newState);
        break;
    }
    animate(true);
  }

  // returns the first blocking tile touched by the parts of the bounding box selected by part
  final int checkCollision(Point2D objCoords, byte part) {
    // part selects the sample points: 0 uses all six (corners and side midpoints), 1 the left
    // side, 2 the right side, 3 the top corners, 4 the bottom corners and 5 the bottom corners
    // only. Tiles 0 and 6 never stop the scan. Except for part 5, the result is finally the tile
    // at objCoords itself. Part 6 matches no corner test, so it samples only that point.
    int tile = 0;
    if ((part == 1 || part == 3 || part == 0)
        && (tile = cGame.world.tileAt(objCoords.x - (size.x >> 1), objCoords.y - size.y)) != 0 && tile != 6) {
      return tile;
    }
    if ((part == 5 || part == 1 || part == 4 || part == 0)
        && (tile = cGame.world.tileAt(objCoords.x - (size.x >> 1), objCoords.y)) != 0 && tile != 6) {
      return tile;
    }
    if ((part == 2 || part == 3 || part == 0)
        && (tile = cGame.world.tileAt(objCoords.x + (size.x >> 1), objCoords.y - size.y)) != 0 && tile != 6) {
      return tile;
    }
    if ((part == 5 || part == 2 || part == 4 || part == 0)
        && (tile = cGame.world.tileAt(objCoords.x + (size.x >> 1), objCoords.y)) != 0 && tile != 6) {
      return tile;
    }
    if (part == 0 && (tile = cGame.world.tileAt(objCoords.x + (size.x >> 1), objCoords.y - (size.y >> 1))) != 0 && tile != 6) {
      return tile;
    }
    if (part == 0 && (tile = cGame.world.tileAt(objCoords.x - (size.x >> 1), objCoords.y - (size.y >> 1))) != 0 && tile != 6) {
      return tile;
    }
    // For part 5, tile still holds the last corner read (0 or 6), so a free probe returns one of
    // those.
    if (part != 5) {
      tile = cGame.world.tileAt(objCoords.x, objCoords.y);
    }
    return tile;
  }

  /**
   * Tests a copy of pos moved step pixels in direction. withIncr true commits the copy only when
   * the probe reports 0 or 6; false leaves pos untouched, so callers can ask what lies there. The
   * probed tile is returned. Any direction other than 1–4 returns 1 without probing.
   */
  final int move(byte direction, byte step, boolean withIncr, byte part) {
    Point2D test = new Point2D(pos);
    int tile;
    switch (direction) {
      case 1:
        test.move((byte) 1, step);
        if (((tile = checkCollision(test, part)) == 0 || tile == 6) && withIncr) {
          pos.set(test);
        }
        break;
      case 2:
        test.move((byte) 2, step);
        if (((tile = checkCollision(test, part)) == 0 || tile == 6) && withIncr) {
          pos.set(test);
        }
        break;
      case 3:
        test.move((byte) 3, step);
        // A tile 5 hit while moving in direction 3 is retried from the original pos in direction
        // 5, testing only the single point at the probe. falling is set so the next blocked
        // gravity step runs the settle loop. Direction 4 does the same with tile 4 and direction
        // 6.
        if ((tile = checkCollision(test, part)) == 5) {
          falling = true;
          test.set(pos);
          test.move((byte) 5, step);
          if (((tile = cGame.world.tileAt(test.x, test.y)) == 0 || tile == 6) && withIncr) {
            pos.set(test);
          }
          break;
        }
        if ((tile == 0 || tile == 6) && withIncr) {
          pos.set(test);
        }
        break;
      case 4:
        test.move((byte) 4, step);
        if ((tile = checkCollision(test, part)) == 4) {
          falling = true;
          test.set(pos);
          test.move((byte) 6, step);
          if (((tile = cGame.world.tileAt(test.x, test.y)) == 0 || tile == 6) && withIncr) {
            pos.set(test);
          }
          break;
        }
        if ((tile == 0 || tile == 6) && withIncr) {
          pos.set(test);
        }
        break;
      default:
        tile = 1;
        break;
    }
    return tile;
  }

  /**
   * Each call tries a full speed-pixel step in direction 2 using the caller's box part; a free
   * step marks the object as falling.
   */
  final void applyGravity(byte part) {
    int tile;
    if ((tile = move((byte) 2, speed, true, part)) == 0) {
      falling = true;
      return;
    }
    // The hero stops on tile 6 instead of settling and leaves a landing mark of 1, which
    // updateHero turns into a ladder grab on its next turn.
    if (type == 0 && tile == 6) {
      falling = false;
      projectileDirection = 1;
      return;
    }
    // Only the first blocked step after a fall runs the 1-pixel settle loop, so an object already
    // resting on ground stays put here.
    if (falling) {
      falling = false;
      // settle onto the ground pixel by pixel
      while (move((byte) 2, (byte) 1, true, part) == 0) {
      }
      // Lifts the settled object by speed − 1 pixels; draw adds the same amount back, so the
      // sprite appears at the settled point.
      pos.y -= spriteOffset;
    }
  }

  final void update() {
    // active is cleared first, so objects that return early below count as inactive for the hero's
    // attack.
    active = false;
    if (state == -1) {
      return;
    }
    if (activeRadius != -1 && pos.distanceTo(cGame.player.pos.x, cGame.player.pos.y) > activeRadius) {
      return;
    }
    active = true;
    switch (type) {
      case 0:
        updateHero();
        // Ladder states 16 and 17 skip gravity so the hero can hang on the ladder.
        if ((state != 17) && (state != 16)) {
          applyGravity((byte) 4);
          return;
        }
        break;
      case 1:
      case 2:
      case 3:
      case 4:
        updateEnemy();
        // Gravity box parts differ by type: the hero tests bottom corners plus centre (4), walking
        // enemies bottom corners only (5), and shooters and items only the bottom-centre point
        // (6).
        applyGravity((byte) 5);
        return;
      case 5:
        return;
      case 6:
      case 7:
        updateShooter();
        applyGravity((byte) 6);
        break;
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        updateItem();
        applyGravity((byte) 6);
        return;
    }
  }

  final void draw(Graphics g) {
    if (state == -1) {
      return;
    }
    // spriteOffset is added back here, undoing the lift applied by applyGravity after landing.
    Point2D renderPoint = cGame.worldToScreen(pos.x, pos.y + spriteOffset);
    // The animation advances once per draw call, not per update, so animFinished depends on
    // drawing.
    animate(false);
    // While invincible, the object is skipped on every frame where blinkPhase is 0, which makes it
    // blink.
    if (invincibleTime > 0 && cGame.blinkPhase == 0) {
      return;
    }
    // Dying objects blink once stepCounter turns -1, which happens 2000 ms into the death timer.
    if (health <= 0 && stepCounter < 0 && cGame.blinkPhase == 0) {
      return;
    }
    switch (type) {
      case 0:
        // Sprite index is 10 plus the object type for every type from 0 to 12.
        cGame.drawObjectSprite(g, 10, renderPoint, size, offset);
        break;
      case 1:
        cGame.drawObjectSprite(g, 11, renderPoint, size, offset);
        if (projectile != null) {
          Point2D q = cGame.toScreen(projectile);
          // The clip is set to the full screen before the 4-pixel projectile disc is drawn, filled
          // black with a white outline.
          g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
          g.setColor(0x00000000);
          g.fillArc(q.x - 2, q.y - 2, 4, 4, 0, 360);
          g.setColor(0x00FFFFFF);
          g.drawArc(q.x - 2, q.y - 2, 4, 4, 0, 360);
        }
        break;
      case 2:
        cGame.drawObjectSprite(g, 12, renderPoint, size, offset);
        break;
      case 3:
        cGame.drawObjectSprite(g, 13, renderPoint, size, offset);
        break;
      case 4:
        cGame.drawObjectSprite(g, 14, renderPoint, size, offset);
        break;
      case 5:
        cGame.drawObjectSprite(g, 15, renderPoint, size, offset);
        break;
      case 6:
        cGame.drawObjectSprite(g, 16, renderPoint, size, offset);
        if (projectile != null) {
          Point2D q = cGame.toScreen(projectile);
          g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
          g.setColor(0x00000000);
          g.fillArc(q.x - 2, q.y - 2, 4, 4, 0, 360);
          g.setColor(0x00FFFFFF);
          g.drawArc(q.x - 2, q.y - 2, 4, 4, 0, 360);
        }
        break;
      case 7:
        cGame.drawObjectSprite(g, 17, renderPoint, size, offset);
        if (projectile != null) {
          Point2D q = cGame.toScreen(projectile);
          g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
          g.setColor(0x00000000);
          g.fillArc(q.x - 2, q.y - 2, 4, 4, 0, 360);
          g.setColor(0x00FFFFFF);
          g.drawArc(q.x - 2, q.y - 2, 4, 4, 0, 360);
        }
        break;
      case 8:
        cGame.drawObjectSprite(g, 18, renderPoint, size, offset);
        break;
      case 9:
        cGame.drawObjectSprite(g, 19, renderPoint, size, offset);
        break;
      case 10:
        cGame.drawObjectSprite(g, 20, renderPoint, size, offset);
        break;
      case 11:
        cGame.drawObjectSprite(g, 21, renderPoint, size, offset);
        break;
      case 12:
        cGame.drawObjectSprite(g, 22, renderPoint, size, offset);
        break;
    }
  }

  final void setHeroState(byte newState) {
    stepCounter = 0;
    frameIndex = 0;
    state = newState;
    // Each delay is a total cycle time split over the frames: 500 ms over 4 frames gives 125 ms
    // per frame. frameCounts must be at least 1, or the division throws ArithmeticException.
    frameCount = cGame.frameCounts[type][state];
    // Cycle times by state: 500 ms for most states, 1000 ms for 4–9 and 20, and 700 ms for 10–11.
    // Example: 1000 ms over 5 frames gives 200 ms per frame.
    switch (state) {
      case 0:
      case 1:
        frameDelay = 500 / frameCount;
        break;
      case 2:
      case 3:
        frameDelay = 500 / frameCount;
        break;
      case 4:
      case 5:
        frameDelay = 1000 / frameCount;
        break;
      case 6:
      case 7:
        // Entering a fall sets falling, so the first blocked gravity step will run the settle
        // loop.
        falling = true;
        frameDelay = 1000 / frameCount;
        break;
      case 8:
      case 9:
        frameDelay = 1000 / frameCount;
        break;
      case 10:
      case 11:
        frameDelay = 700 / frameCount;
        break;
      case 12:
      case 13:
        frameDelay = 500 / frameCount;
        break;
      case 14:
      case 15:
        frameDelay = 500 / frameCount;
        break;
      case 16:
        // center on the ladder tile
        Point2D tPos = cGame.world.tileCoordsAt(pos.x, pos.y);
        // x snaps to the centre of the 16-pixel tile column. If tileCoordsAt reports column 2, x
        // becomes 2*16+8 = 40. y is kept.
        pos.set(tPos.x * 16 + 8, pos.y);
        frameDelay = 500 / frameCount;
        break;
      case 17:
        frameDelay = 500 / frameCount;
        break;
      case 18:
      case 19:
        // Both hurt states play the same sound through changeMusic.
        cGame.changeMusic(5, 1);
        frameDelay = 500 / frameCount;
        break;
      case 20:
        // The death timer starts from 0 and counts negative in updateHero.
        invincibleTime = 0;
        frameDelay = 1000 / frameCount;
        break;
    }
  }

  final void updateHero() {
    // While invincible, any damage queued this frame is thrown away before the state handlers see
    // it.
    if (invincibleTime > 0) {
      invincibleTime -= cGame.frameTime;
      pendingDamage = 0;
    }

    // Each grounded state checks in order: queued damage first, then the landing mark or ground
    // probe, then input. A damage or fall transition therefore wins over a key press on the same
    // frame.
    switch (state) {
      case 0:
      case 1:
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 0) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        // A landing mark from applyGravity is consumed here; the hero grabs the ladder only if
        // still standing on tile 6.
        if (projectileDirection > 0) {
          projectileDirection = -1;
          if (cGame.world.tileAt(pos.x, pos.y) == 6) {
            setState((byte) 16);
          }
          return;
        }
        // A probe with withIncr false: nothing below means the hero starts the fall state facing
        // the same way.
        if (move((byte) 2, speed, false, (byte) 5) == 0) {
          if (state == 0) {
            setState((byte) 6);
          } else {
            setState((byte) 7);
          }
          return;
        }

        // Key codes 2 and 5 face or walk towards direction 4 and direction 3, key 1 jumps, key 6
        // enters state 12/13 and key 8 attacks.
        switch (cGame.lastKey) {
          case 1:
            if (state == 0) {
              setState((byte) 4);
            } else {
              setState((byte) 5);
            }
            // On a ladder tile the jump is replaced by a ladder grab; previousState is then the
            // jump state, so the ladder refresh check at stepCounter 2 still fires.
            if (cGame.world.tileAt(pos.x, pos.y) == 6) {
              setState((byte) 16);
            }
            break;
          case 2:
            // From the opposite facing, key 2 only turns the hero; it starts walking on the next
            // press.
            if (state != 0) {
              setState((byte) 0);
            } else {
              setState((byte) 2);
            }
            break;
          case 5:
            if (state != 1) {
              setState((byte) 1);
            } else {
              setState((byte) 3);
            }
            break;
          case 6:
            if (state == 0) {
              setState((byte) 12);
            } else {
              setState((byte) 13);
            }
            break;
          case 8:
            if (state == 0) {
              setState((byte) 8);
            } else {
              setState((byte) 9);
            }
            break;
        }
        return;
      case 2:
      case 3:
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 2) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        if (projectileDirection > 0) {
          projectileDirection = -1;
          if (cGame.world.tileAt(pos.x, pos.y) == 6) {
            setState((byte) 16);
          }
          return;
        }
        if (move((byte) 2, speed, false, (byte) 5) == 0) {
          if (state == 2) {
            setState((byte) 6);
          } else {
            setState((byte) 7);
          }
          return;
        }
        switch (cGame.lastKey) {
          // Key value -10000 returns the walking hero to standing in the same facing.
          case -10000:
            if (state == 2) {
              setState((byte) 0);
            } else {
              setState((byte) 1);
            }
            break;
          case 2:
            if (state == 2) {
              // Walking tests only the leading side of the box: part 1 for direction 4 and part 2
              // for direction 3.
              move((byte) 4, speed, true, (byte) 1);
            } else {
              setState((byte) 1);
            }
            break;
          case 5:
            if (state == 3) {
              move((byte) 3, speed, true, (byte) 2);
            } else {
              setState((byte) 0);
            }
            break;
          case 8:
            if (state == 2) {
              setState((byte) 8);
            } else {
              setState((byte) 9);
            }
            break;
        }
        return;
      case 4:
      case 5: {
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 4) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        // a jump against a wall with free space above its top tile turns into a ledge climb
        if (state == 4) {
          int groundTile;
          // A ledge is found when the horizontal step hits tile 1, the tile one column beyond at
          // head height is free, and the tile 16 pixels lower is solid.
          if ((groundTile = move((byte) 4, (byte) (jumpSteps[stepCounter].x + speedBonus), true, (byte) 0)) == 1
              && ((groundTile = cGame.world.tileAt(pos.x - 16, pos.y - size.y)) == 0 || groundTile == 6)
              && (groundTile = cGame.world.tileAt(pos.x - 16, pos.y - size.y + 16)) == 1) {
            // Example: tile column 3, row 5 and speed 2 give a target of (3+1)*16−8 = 56 and
            // (5+1)*16−2 = 94. The climb pose is placed 8 pixels to the side of the target and
            // size.y/2 lower.
            targetPoint = new Point2D(cGame.world.tileCoordsAt(pos.x - 16, pos.y - size.y));
            targetPoint.set((targetPoint.x + 1) * 16 - 8, (targetPoint.y + 1) * 16 - speed);
            pos.set(targetPoint.x + 8, targetPoint.y + size.y / 2);
            setState((byte) 10);
            return;
          }
          // groundTile holds the last value the condition evaluated. When move itself reports 6,
          // the chain stops there. The ladder grab is allowed only from step 2 of the 5-step jump
          // (5 >> 1).
          if (groundTile == 6 && stepCounter >= jumpSteps.length >> 1) {
            setState((byte) 16);
            return;
          }
        } else {
          int groundTile;
          if ((groundTile = move((byte) 3, (byte) (jumpSteps[stepCounter].x + speedBonus), true, (byte) 0)) == 1
              && ((groundTile = cGame.world.tileAt(pos.x + 16, pos.y - size.y)) == 0 || groundTile == 6)
              && (groundTile = cGame.world.tileAt(pos.x + 16, pos.y - size.y + 16)) == 1) {
            targetPoint = new Point2D(cGame.world.tileCoordsAt(pos.x + 16, pos.y - size.y));
            targetPoint.set(targetPoint.x * 16 + 8, (targetPoint.y + 1) * 16 - speed);
            pos.set(targetPoint.x - 8, targetPoint.y + size.y / 2);
            setState((byte) 11);
            return;
          }
          if (groundTile == 6 && stepCounter >= jumpSteps.length >> 1) {
            setState((byte) 16);
            return;
          }
        }
        // The vertical jump step uses part 5 and does not stop the jump when blocked; the jump
        // always runs its 5 steps unless a ledge or ladder ends it.
        move((byte) 1, (byte) (jumpSteps[stepCounter].y + speedBonus), true, (byte) 5);
        stepCounter++;
        if (stepCounter >= jumpSteps.length) {
          // stepCounter reaching jumpSteps.length ends the jump, returning to standing in the
          // jump's facing.
          stepCounter = 0;
          if (state == 4) {
            setState((byte) 0);
          } else {
            setState((byte) 1);
          }
          return;
        }
        break;
      }
      case 6:
      case 7:
        // stepCounter counts frames spent falling and sets the fall damage on landing.
        stepCounter++;
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 6) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        if (move((byte) 2, speed, true, (byte) 5) != 0) {
          // fall damage grows with the length of the fall
          if (stepCounter > 10) {
            // Example: landing after 11 frames adds 1, after 15 adds 2 and after 20 adds 3. The
            // damage is applied on the next update in the standing state.
            pendingDamage += (stepCounter - 10) / 5 + 1;
          }
          if (state == 6) {
            setState((byte) 0);
          } else {
            setState((byte) 1);
          }
          return;
        }
        break;
      case 8:
      case 9:
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 8) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        // The attack lunges speed pixels only on its first frame.
        if (stepCounter == 0) {
          if (state == 8) {
            move((byte) 4, speed, true, (byte) 1);
          } else {
            move((byte) 3, speed, true, (byte) 2);
          }
        }
        stepCounter++;

        // The hitbox is two points on the leading edge, at mid-height and 1 pixel above the feet,
        // tested against every active live object in cGame.gameObjects.
        for (int i = 0; i < cGame.gameObjects.length; i++) {
          cObject other;
          if ((other = cGame.gameObjects[i]) != null && other.health > 0 && other.active) {
            if (state == 8) {
              if ((other.containsInside(pos.x - (size.x >> 1), pos.y - (size.y >> 1)) || other.containsInside(pos.x - (size.x >> 1), pos.y - 1))
                  && other.invincibleTime <= 0) {
                // Assignment rather than addition, so hitting the same target on several frames of
                // one swing queues damage only once.
                other.pendingDamage = damage;
              }
            } else if ((other.containsInside(pos.x + (size.x >> 1), pos.y - (size.y >> 1)) || other.containsInside(pos.x + (size.x >> 1), pos.y - 1))
                && other.invincibleTime <= 0) {
              other.pendingDamage = damage;
            }
          }
        }
        if (animFinished == 1) {
          if (state == 8) {
            setState((byte) 0);
          } else {
            setState((byte) 1);
          }
          return;
        }
        break;
      case 10:
      case 11:
        if (animFinished == 1) {
          // The hero is snapped to the ledge target only after the climb animation wraps, and the
          // world is flagged for refresh.
          cGame.world.refresh = 1;
          pos.set(targetPoint);
          if (state == 10) {
            setState((byte) 0);
          } else {
            setState((byte) 1);
          }
          return;
        }
        break;
      case 12:
      case 13:
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 12) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        if (move((byte) 2, speed, false, (byte) 5) == 0) {
          if (state == 12) {
            setState((byte) 6);
          } else {
            setState((byte) 7);
          }
          return;
        }
        switch (cGame.lastKey) {
          case 1: {
            if (state == 12) {
              setState((byte) 0);
            } else {
              setState((byte) 1);
            }
            int groundTile;
            // Standing up is undone when the full box at the current spot collides. previousState
            // is the state just set by setState(0 or 1), which is the original 12/13.
            if ((groundTile = checkCollision(pos, (byte) 0)) != 0 && groundTile != 6) {
              setState(previousState);
            }
            break;
          }
          case 2:
            if (state != 12) {
              setState((byte) 12);
            } else {
              setState((byte) 14);
            }
            break;
          case 5:
            if (state != 13) {
              setState((byte) 13);
            } else {
              setState((byte) 15);
            }
            break;
          case 8: {
            if (state == 12) {
              setState((byte) 8);
            } else {
              setState((byte) 9);
            }
            int groundTile;
            if ((groundTile = checkCollision(pos, (byte) 0)) != 0 && groundTile != 6) {
              setState(previousState);
            }
            break;
          }
        }
        return;
      case 14:
      case 15:
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (state == 14) {
            setState((byte) 18);
          } else {
            setState((byte) 19);
          }
          return;
        }
        if (move((byte) 2, speed, false, (byte) 5) == 0) {
          if (state == 14) {
            setState((byte) 6);
          } else {
            setState((byte) 7);
          }
          return;
        }
        switch (cGame.lastKey) {
          case -10000:
            if (state == 14) {
              setState((byte) 12);
            } else {
              setState((byte) 13);
            }
            break;
          case 2:
            if (state == 14) {
              move((byte) 4, speed, true, (byte) 1);
            } else {
              setState((byte) 13);
            }
            break;
          case 5:
            if (state == 15) {
              move((byte) 3, speed, true, (byte) 2);
            } else {
              setState((byte) 12);
            }
            break;
        }
        return;
      case 16:
      case 17:
        stepCounter++;
        // A fresh grab flags the world for refresh on the second ladder frame. Resuming from
        // climbing (previous state 17) skips the flag.
        if (stepCounter == 2 && state == 16 && previousState != 17) {
          cGame.world.refresh = 1;
        }
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          setState((byte) 18);
          return;
        }
        switch (cGame.lastKey) {
          case -10000:
            if (state == 17) {
              setState((byte) 16);
            }
            break;
          case 1:
            if (state == 16) {
              setState((byte) 17);
            }
            // When the first step upward is free, a second step checked against the full box
            // follows, so a clear climb can cover up to twice speed.
            if (move((byte) 1, speed, true, (byte) 3) == 0) {
              move((byte) 1, speed, true, (byte) 0);
            }
            break;
          case 2:
            setState((byte) 4);
            break;
          case 5:
            setState((byte) 5);
            break;
          case 6:
            if (state == 16) {
              setState((byte) 17);
            }
            // When the step in direction 2 is free, the hero leaves the ladder into standing,
            // where the next ground probe decides whether he falls.
            if (move((byte) 2, speed, true, (byte) 4) == 0) {
              setState((byte) 0);
            }
            break;
        }
        return;
      case 18:
      case 19:
        if (stepCounter == 0) {
          if (state == 18) {
            // Knockback of 2*speed on the first hurt frame: state 18 pushes towards direction 3,
            // state 19 towards direction 4.
            move((byte) 3, (byte) (2 * speed), true, (byte) 2);
          } else {
            move((byte) 4, (byte) (2 * speed), true, (byte) 1);
          }
        }
        stepCounter++;
        // invincibleTime is refilled every hurt frame, so the 5000 ms only start running down
        // after the hurt animation ends.
        invincibleTime = 5000;
        if (animFinished == 1) {
          if (health <= 0) {
            setState((byte) 20);
            return;
          }
          if (state == 18) {
            setState((byte) 0);
          } else {
            setState((byte) 1);
          }
          return;
        }
        break;
      case 20:
        invincibleTime -= cGame.frameTime;
        // Example at 50 ms per frame: after 41 frames the timer is -2050 and the hero blinks.
        // After 81 frames (-4050) the state becomes -1, set directly so no animation reset
        // happens.
        if (Math.abs(invincibleTime) > 2000) {
          stepCounter = -1;
        } else {
          stepCounter = 1;
        }
        if (Math.abs(invincibleTime) > 4000) {
          state = -1;
        }
        break;
    }
  }

  /**
   * Same pattern as setHeroState: the cycle time for the state is divided by frameCount from
   * cGame's table, which must not be 0.
   */
  final void setEnemyState(byte newState) {
    stepCounter = 0;
    frameIndex = 0;
    state = newState;
    frameCount = cGame.frameCounts[type][state];
    switch (state) {
      case 0:
      case 1:
        frameDelay = 500 / frameCount;
        break;
      case 2:
      case 3:
        frameDelay = 500 / frameCount;
        break;
      case 4:
      case 5:
        frameDelay = 1000 / frameCount;
        break;
      case 6:
      case 7:
        switch (type) {
          case 3:
          case 4:
            // Types 3 and 4 use hurt sound 8; the other enemy types use 6.
            cGame.changeMusic(8, 1);
            break;
          default:
            cGame.changeMusic(6, 1);
            break;
        }
        frameDelay = 1500 / frameCount;
        break;
      case 8:
        invincibleTime = 0;
        frameDelay = 1500 / frameCount;
        break;
    }
  }

  final void updateEnemy() {
    if (invincibleTime > 0) {
      invincibleTime -= cGame.frameTime;
      pendingDamage = 0;
    }

    // The projectile flies 8 pixels per frame. It vanishes on a tile other than 0 or 6, or when it
    // damages the hero.
    if (projectile != null) {
      projectile.move(projectileDirection, 8);
      if (cGame.player.contains(projectile)) {
        // While the hero is invincible, the projectile passes through him and keeps flying.
        if (cGame.player.invincibleTime <= 0) {
          cGame.player.pendingDamage += damage;
          projectile = null;
        }
      } else {
        int groundTile;
        if ((groundTile = cGame.world.tileAt(projectile.x, projectile.y)) != 0 && groundTile != 6) {
          projectile = null;
        }
      }
    }
    switch (state) {
      case 0:
      case 1: {
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          // A hit while the hero is in attack state 8 picks hurt state 7, whose knockback goes
          // towards direction 4; any other hit uses state 6 and direction 3.
          if (cGame.player.state == 8) {
            setState((byte) 7);
            return;
          }
          setState((byte) 6);
          return;
        }
        Point2D patrolPoint = patrolPoints[patrolIndex];
        byte direction;
        switch (direction = Point2D.directionTo(pos, patrolPoint)) {
          case 3:
            // Turning assigns state directly, so walking keeps its animation frame instead of
            // restarting.
            state = 1;
            move(direction, speed, true, (byte) 2);
            break;
          case 4:
            state = 0;
            move(direction, speed, true, (byte) 1);
            break;
        }
        // Example: speed 2 counts a waypoint as reached within 3 pixels of its x (|dx| < 4), then
        // switches to the other point.
        if (Math.abs(pos.x - patrolPoint.x) < speed << 1) {
          patrolIndex++;
          if (patrolIndex >= patrolPoints.length) {
            patrolIndex = 0;
          }
        }
        // Type 1 goes to its shooting states 4/5 on sight; types 2–4 start chasing in 2/3.
        if (canSee(cGame.player.pos, direction, sightRange)) {
          switch (type) {
            case 1:
              if (state == 0) {
                setState((byte) 4);
              } else {
                setState((byte) 5);
              }
              break;
            case 2:
            case 3:
            case 4:
              if (state == 0) {
                setState((byte) 2);
              } else {
                setState((byte) 3);
              }
              break;
          }
          return;
        }
        break;
      }
      case 2:
      case 3: {
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 7);
            return;
          }
          setState((byte) 6);
          return;
        }
        // The start position is kept so a step that would leave the ground can be undone.
        Point2D start = new Point2D(pos);
        byte direction;
        switch (direction = Point2D.directionTo(pos, cGame.player.pos)) {
          case 3:
            state = 3;
            move(direction, speed, true, (byte) 2);
            break;
          case 4:
            state = 2;
            move(direction, speed, true, (byte) 1);
            break;
        }
        // do not walk off an edge
        if (move((byte) 2, (byte) 8, false, (byte) 5) == 0) {
          // If nothing lies 8 pixels below after the step, the chaser is put back at the start.
          pos.set(start);
        }
        if (!canSee(cGame.player.pos, direction, sightRange)) {
          if (state == 2) {
            setState((byte) 0);
            return;
          }
          setState((byte) 1);
          return;
        }
        // Closer than its own width, the chaser switches to the attack state for its facing.
        if (pos.distanceTo(cGame.player.pos.x, cGame.player.pos.y) < size.x) {
          if (state == 2) {
            setState((byte) 4);
            return;
          }
          setState((byte) 5);
          return;
        }
        break;
      }
      case 4:
      case 5: {
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 7);
            return;
          }
          setState((byte) 6);
          return;
        }
        int facing;
        if (state == 4) {
          facing = 4;
        } else {
          facing = 3;
        }
        if (!canSee(cGame.player.pos, (byte) facing, sightRange)) {
          if (state == 4) {
            setState((byte) 0);
            return;
          }
          setState((byte) 1);
          return;
        }

        switch (type) {
          case 1:
            // Only one projectile exists at a time. It starts 15 pixels up, is advanced 8 pixels
            // at once and keeps flying after the shooter leaves this state.
            if (projectile == null) {
              projectile = new Point2D(pos.x, pos.y - 15);
              if (state == 4) {
                projectileDirection = 4;
              } else {
                projectileDirection = 3;
              }
              projectile.move(projectileDirection, 8);
            }
            break;
          case 2:
          case 3:
          case 4:
            if (state == 4) {
              // Melee types hit with one point at mid-height on the leading edge; the attack ends
              // when its animation wraps.
              if (cGame.player.containsInside(pos.x - (size.x >> 1), pos.y - (size.y >> 1)) && cGame.player.invincibleTime <= 0) {
                cGame.player.pendingDamage = damage;
              }
            } else if (cGame.player.containsInside(pos.x + (size.x >> 1), pos.y - (size.y >> 1)) && cGame.player.invincibleTime <= 0) {
              cGame.player.pendingDamage = damage;
            }
            if (animFinished == 1) {
              if (state == 4) {
                setState((byte) 0);
                break;
              }
              setState((byte) 1);
            }
            break;
        }
        return;
      }
      case 6:
      case 7:
        // Enemy knockback is 4*speed on the first hurt frame, twice the hero's.
        if (stepCounter == 0) {
          if (state == 6) {
            move((byte) 3, (byte) (speed << 2), true, (byte) 2);
          } else {
            move((byte) 4, (byte) (speed << 2), true, (byte) 1);
          }
        }
        stepCounter++;
        // Refilled each hurt frame, like the hero's, so 2000 ms of protection start after the hurt
        // animation.
        invincibleTime = 2000;
        if (animFinished == 1) {
          if (health <= 0) {
            setState((byte) 8);
            return;
          }
          if (state == 6) {
            setState((byte) 0);
            return;
          }
          setState((byte) 1);
          return;
        }
        break;
      case 8:
        invincibleTime -= cGame.frameTime;
        // Same death timeline as the hero: blinking after 2000 ms, removal after 4000 ms.
        if (Math.abs(invincibleTime) > 2000) {
          stepCounter = -1;
        } else {
          stepCounter = 1;
        }
        if (Math.abs(invincibleTime) > 4000) {
          state = -1;
          // 100 points for a walking enemy, versus 500 for a shooter.
          cGame.score += 100;
        }
        break;
    }
  }

  /**
   * Every state change zeroes the elapsed-time counter in sightRange, so an item's timers start
   * when it enters the state. health is forced to 0 for all items.
   */
  final void setItemState(byte newState) {
    sightRange = 0;
    health = 0;
    stepCounter = 0;
    frameIndex = 0;
    state = newState;
    frameCount = cGame.frameCounts[type][state];
    switch (state) {
      case 0:
        frameDelay = 2500 / frameCount;
        break;
      case 1:
        switch (type) {
          case 9:
            // Cycle times: state 0 lasts 2500 ms. State 1 lasts 10000 ms for type 9, 20000 ms for
            // type 10 and 500 ms otherwise. Example: type 9 with 4 frames shows each for 2500 ms.
            frameDelay = 10000 / frameCount;
            break;
          case 10:
            frameDelay = 20000 / frameCount;
            break;
          case 12:
            frameDelay = 500 / frameCount;
            break;
          default:
            frameDelay = 500 / frameCount;
            break;
        }
        break;
    }
  }

  final void updateItem() {
    switch (state) {
      case 0:
        switch (type) {
          case 8:
            // Items react when the hero's position is within the item's own width.
            if (cGame.player.pos.distanceTo(pos.x, pos.y) <= size.x) {
              // Health is raised by 1 and capped at 3.
              cGame.player.health++;
              if (cGame.player.health > 3) {
                cGame.player.health = 3;
              }
              setState((byte) 1);
            }
            break;
          case 9:
            if (cGame.player.pos.distanceTo(pos.x, pos.y) <= size.x) {
              setState((byte) 1);
            }
            break;
          case 10:
            if (cGame.player.pos.distanceTo(pos.x, pos.y) <= size.x) {
              setState((byte) 1);
            }
            break;
          case 11:
            // Type 11 hurts on contact and never leaves state 0.
            if (cGame.player.pos.distanceTo(pos.x, pos.y) <= size.x && cGame.player.invincibleTime <= 0) {
              cGame.player.pendingDamage = damage;
            }
            break;
          case 12:
            // Type 12 alternates: a harmless state 0 cycle, then a state 1 cycle that hurts on
            // contact, then back.
            if (animFinished == 1) {
              setState((byte) 1);
            }
            break;
        }
        return;
      case 1:
        switch (type) {
          case 8:
            // After pickup, type 8 moves 16 pixels per frame in direction 6 until its animation
            // wraps, then disappears.
            pos.move((byte) 6, 16);
            if (animFinished == 1) {
              state = -1;
              return;
            }
            break;
          case 9:
            // shield: follows the hero and keeps him invincible for a while
            sightRange += cGame.frameTime;
            // The hero's invincibility is refreshed every frame. The shield rides beside him until
            // 6000 ms, blinks until 9000 ms, then lets go and drifts off.
            cGame.player.invincibleTime = 5000;
            if (sightRange < 6000) {
              pos.set(cGame.player.pos.x - size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + size.y));
            } else if (sightRange < 9000) {
              // Setting the item's own invincibleTime to 1 makes draw blink it as a warning; items
              // never count this value down.
              invincibleTime = 1;
              pos.set(cGame.player.pos.x - size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + size.y));
            } else {
              invincibleTime = 0;
              cGame.player.invincibleTime = 0;
              pos.move((byte) 5, 16);
            }
            // Removal waits for the 10000 ms animation cycle to wrap, which comes after the 9000
            // ms drift start at the same frame rate.
            if (animFinished == 1) {
              cGame.player.invincibleTime = 0;
              state = -1;
              return;
            }
            break;
          case 10:
            // speed boost: follows the hero and doubles his step
            sightRange += cGame.frameTime;
            // The bonus equals the hero's speed and is reapplied every frame. It rides on the
            // other side of the hero until 16000 ms, blinks until 19000 ms, then stops and drifts
            // away.
            cGame.player.speedBonus = cGame.player.speed;
            if (sightRange < 16000) {
              pos.set(cGame.player.pos.x + size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + size.y));
            } else if (sightRange < 19000) {
              invincibleTime = 1;
              pos.set(cGame.player.pos.x + size.x, cGame.player.pos.y - ((cGame.player.size.y >> 1) + size.y));
            } else {
              invincibleTime = 0;
              cGame.player.speedBonus = 0;
              pos.move((byte) 1, 16);
            }
            if (animFinished == 1) {
              cGame.player.speedBonus = 0;
              state = -1;
              return;
            }
            break;
          case 11:
            return;
          case 12:
            if (cGame.player.pos.distanceTo(pos.x, pos.y) <= size.x && cGame.player.invincibleTime <= 0) {
              cGame.player.pendingDamage = damage;
            }
            if (animFinished == 1) {
              setState((byte) 0);
            }
            break;
        }
        break;
    }
  }

  /**
   * Shooter cycle times are 500 ms for states 0–8, 1000 ms for 9–10 and 1500 ms for 11–13.
   */
  final void setShooterState(byte newState) {
    stepCounter = 0;
    frameIndex = 0;
    state = newState;
    frameCount = cGame.frameCounts[type][state];
    switch (state) {
      case 0:
        frameDelay = 500 / frameCount;
        break;
      case 1:
      case 2:
        frameDelay = 500 / frameCount;
        break;
      case 3:
      case 4:
        frameDelay = 500 / frameCount;
        break;
      case 5:
      case 6:
        frameDelay = 500 / frameCount;
        break;
      case 7:
      case 8:
        frameDelay = 500 / frameCount;
        break;
      case 9:
      case 10:
        frameDelay = 1000 / frameCount;
        break;
      case 11:
      case 12:
        if (type == 7) {
          // Type 7 uses hurt sound 7; type 6 uses 6.
          cGame.changeMusic(7, 1);
        } else {
          cGame.changeMusic(6, 1);
        }
        frameDelay = 1500 / frameCount;
        break;
      case 13:
        invincibleTime = 0;
        frameDelay = 1500 / frameCount;
        break;
    }
  }

  final void updateShooter() {
    if (invincibleTime > 0) {
      invincibleTime -= cGame.frameTime;
      pendingDamage = 0;
    }

    if (projectile != null) {
      projectile.move(projectileDirection, 8);
      // Same projectile rules as updateEnemy: 8 pixels per frame, passing through an invincible
      // hero.
      if (cGame.player.contains(projectile)) {
        if (cGame.player.invincibleTime <= 0) {
          cGame.player.pendingDamage += damage;
          projectile = null;
        }
      } else if (cGame.world.tileAt(projectile.x, projectile.y) != 0 && cGame.world.tileAt(projectile.x, projectile.y) != 6) {
        projectile = null;
      }
    }

    switch (state) {
      case 0:
        // Only here, in idle state 0, does a hit reduce a shooter's health and lead to the hurt
        // states.
        if (pendingDamage > 0) {
          health -= pendingDamage;
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 11);
            return;
          }
          setState((byte) 12);
          return;
        }
        if (animFinished == 1) {
          stepCounter++;
          // stepCounter counts animation wraps, so patrol starts after 10 wraps (10 * 500 >=
          // 5000).
          if (stepCounter * 500 >= 5000) {
            setState((byte) 1);
            return;
          }
        }
        break;
      case 1:
      case 2: {
        if (pendingDamage > 0) {
          // In states 1 to 8 a hit is cleared without touching health and sends the shooter to
          // flinch states 9/10.
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 10);
            return;
          }
          setState((byte) 9);
          return;
        }
        Point2D patrolPoint = patrolPoints[patrolIndex];
        byte direction;
        switch (direction = Point2D.directionTo(pos, patrolPoint)) {
          case 3:
            // Shooter patrol numbering is the reverse of enemies: state 2 walks towards direction
            // 3, state 1 towards direction 4.
            state = 2;
            move(direction, speed, true, (byte) 2);
            break;
          case 4:
            state = 1;
            move(direction, speed, true, (byte) 1);
            break;
        }
        if (Math.abs(pos.x - patrolPoint.x) < speed << 1) {
          patrolIndex++;
          if (patrolIndex >= patrolPoints.length) {
            patrolIndex = 0;
          }
        }
        if (animFinished == 1) {
          stepCounter++;
          if (stepCounter * 500 >= 5000) {
            // After 10 patrol wraps, the hero's position is captured. blinkPhase at that moment
            // chooses a charge (states 3/4) or a shot (7/8) in the hero's direction.
            targetPoint = new Point2D(cGame.player.pos);
            byte targetDirection = Point2D.directionTo(pos, targetPoint);
            if (cGame.blinkPhase == 0) {
              if (targetDirection == 4) {
                setState((byte) 3);
                return;
              }
              setState((byte) 4);
              return;
            }
            if (targetDirection == 4) {
              setState((byte) 7);
              return;
            }
            setState((byte) 8);
            return;
          }
        }
        break;
      }
      case 3:
      case 4: {
        if (pendingDamage > 0) {
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 10);
            return;
          }
          setState((byte) 9);
          return;
        }
        byte direction;
        switch (direction = Point2D.directionTo(pos, targetPoint)) {
          case 3:
            state = 4;
            // A charge moves at twice speed towards the captured point, not the hero's current
            // position.
            move(direction, (byte) (speed << 1), true, (byte) 2);
            break;
          case 4:
            state = 3;
            move(direction, (byte) (speed << 1), true, (byte) 1);
            break;
        }
        // The charge ends in melee once the shooter is within its width of the captured point or
        // of the hero.
        if (pos.distanceTo(targetPoint.x, targetPoint.y) >= size.x && pos.distanceTo(cGame.player.pos.x, cGame.player.pos.y) >= size.x) {
          break;
        }
        if (state == 3) {
          setState((byte) 5);
          return;
        }
        setState((byte) 6);
        return;
      }
      case 5:
      case 6:
        if (pendingDamage > 0) {
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 10);
            return;
          }
          setState((byte) 9);
          return;
        }
        if (state == 5) {
          // The same two-point leading-edge hitbox as the hero's attack; the shooter returns to
          // idle when the animation wraps.
          if ((cGame.player.containsInside(pos.x - (size.x >> 1), pos.y - (size.y >> 1))
              || cGame.player.containsInside(pos.x - (size.x >> 1), pos.y - 1)) && cGame.player.invincibleTime <= 0) {
            cGame.player.pendingDamage = damage;
          }
        } else if ((cGame.player.containsInside(pos.x + (size.x >> 1), pos.y - (size.y >> 1))
            || cGame.player.containsInside(pos.x + (size.x >> 1), pos.y - 1)) && cGame.player.invincibleTime <= 0) {
          cGame.player.pendingDamage = damage;
        }
        if (animFinished == 1) {
          setState((byte) 0);
          return;
        }
        break;
      case 7:
      case 8:
        if (pendingDamage > 0) {
          pendingDamage = 0;
          if (cGame.player.state == 8) {
            setState((byte) 10);
            return;
          }
          setState((byte) 9);
          return;
        }
        if (projectile == null) {
          // The shot starts 8 pixels below the top of the box and is advanced 8 pixels at once.
          // Only one projectile exists at a time.
          projectile = new Point2D(pos.x, pos.y - (size.y - 8));
          if (state == 7) {
            projectileDirection = 4;
          } else {
            projectileDirection = 3;
          }
          projectile.move(projectileDirection, 8);
        }
        if (animFinished == 1) {
          setState((byte) 0);
          return;
        }
        break;
      case 9:
      case 10:
        // Flinching ends by resuming patrol: state 9 goes to 1 and state 10 to 2.
        if (animFinished == 1) {
          if (state == 9) {
            setState((byte) 1);
            return;
          }
          setState((byte) 2);
          return;
        }
        break;
      case 11:
      case 12:
        if (stepCounter == 0) {
          if (state == 11) {
            // Knockback of 4*speed: state 11, chosen while the hero attacks in state 8, pushes
            // towards direction 4.
            move((byte) 4, (byte) (speed << 2), true, (byte) 1);
          } else {
            move((byte) 3, (byte) (speed << 2), true, (byte) 2);
          }
        }
        stepCounter++;
        invincibleTime = 2000;
        if (animFinished == 1) {
          if (health <= 0) {
            setState((byte) 13);
            return;
          }
          if (state == 11) {
            setState((byte) 1);
            return;
          }
          setState((byte) 2);
          return;
        }
        break;
      case 13:
        invincibleTime -= cGame.frameTime;
        // Same death timeline as enemies, but removal awards 500 points.
        if (Math.abs(invincibleTime) > 2000) {
          stepCounter = -1;
        } else {
          stepCounter = 1;
        }
        if (Math.abs(invincibleTime) > 4000) {
          state = -1;
          cGame.score += 500;
        }
        break;
    }
  }
}
