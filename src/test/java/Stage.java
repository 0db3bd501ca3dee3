/**
 * Test helper in the game's loader: a world of the test's own tiles ('.' free, '#' solid, '/' tile
 * 5, '\' tile 4, 'H' ladder), the game's frame tables and sheets, and objects made as loadLevel
 * makes them. It runs while the game waits at the sound question, which touches none of these.
 */
class Stage {

  static final int[] FRAMES = { 21, 9, 9, 9, 9, 0, 14, 14, 2, 2, 2, 2, 2 };

  static void world(String... rows) throws Exception {
    Host.waitSoundQuestion();
    cWorld w = new cWorld(5, 0, 0, 0, 0);
    w.columns = rows[0].length();
    w.rows = rows.length;
    w.tiles = new byte[w.columns * w.rows];
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < w.columns; c++) {
        w.tiles[r * w.columns + c] = (byte) new int[] { 0, 1, 5, 4, 6 }[".#/\\H".indexOf(rows[r].charAt(c))];
      }
    }
    cGame.world = w;
    cGame.frameCounts = new byte[13][];
    cGame.frameSizes = new byte[13][][][];
    cGame.frameOffsets = new byte[13][][][];
    for (int t = 0; t < 13; t++) {
      if (FRAMES[t] > 0) {
        cGame.frameCounts[t] = new byte[FRAMES[t]];
        cGame.frameSizes[t] = new byte[FRAMES[t]][2][2];
        cGame.frameOffsets[t] = new byte[FRAMES[t]][2][2];
        cGame.loadFrames("/res/a" + t + ".bin", t, FRAMES[t]);
        cGame.ensureImage(t < 8 ? 10 + t : 10);
      }
    }
    cGame.gameObjects = new cObject[0];
    cGame.specialObject = null;
    cGame.score = 0;
  }

  static cObject add(cObject o) {
    cObject[] all = new cObject[cGame.gameObjects.length + 1];
    System.arraycopy(cGame.gameObjects, 0, all, 0, cGame.gameObjects.length);
    all[all.length - 1] = o;
    cGame.gameObjects = all;
    return o;
  }

  /** The hero, standing on the ground below tile (column, row), facing +x. */
  static cObject hero(int column, int row) {
    cGame.player = add(new cObject((byte) 0, column * 16 + 8, row * 16 + 12, (byte) 3, (byte) 3, (byte) 3, -1, (byte) 3));
    cGame.camera = new Point2D(cGame.player.pos);
    step(10, -10000);
    return cGame.player;
  }

  /** A walker of type 1 to 4 patrolling from its tile to toColumn, settled as state 12 settles it. */
  static cObject walker(int type, int column, int row, int toColumn) {
    int x = column * 16 + 8;
    int y = row * 16 + 12;
    cObject o = add(new cObject((byte) type, x, y, Point2D.facing(new Point2D(x, toColumn * 16 + 8), new Point2D(y, y)), (byte) 3, (byte) 1, 112, (byte) 2));
    o.initPatrol((short) (type == 1 ? 64 : 48), x, y, toColumn * 16 + 8, y);
    while (o.move((byte) 2, (byte) 1, true, (byte) 4) == 0) {
    }
    return o;
  }

  /** A shooter of type 6, the blocker, patrolling from its tile to toColumn. */
  static cObject shooter(int column, int row, int toColumn) {
    return shooter(6, column, row, toColumn);
  }

  /** A shooter of type 6 or 7, the blocker, made as loadLevel makes it. */
  static cObject shooter(int type, int column, int row, int toColumn) {
    cObject o = add(type == 6 ? new cObject((byte) 6, column * 16 + 8, row * 16 + 12, (byte) 4, (byte) 5, (byte) 1, 3584, (byte) 3)
        : new cObject((byte) 7, column * 16 + 8, row * 16 + 12, (byte) 4, (byte) 8, (byte) 1, 3584, (byte) 4));
    o.initPatrol((short) 512, column * 16 + 8, row * 16 + 12, toColumn * 16 + 8, row * 16 + 12);
    cGame.specialObject = o;
    return o;
  }

  /** An item of type 8 to 12 on its tile. */
  static cObject item(int type, int column, int row) {
    cObject o = add(new cObject((byte) type, column * 16 + 8, row * 16 + 12, (byte) 4, (byte) 3, (byte) 1, 112, (byte) 2));
    o.initPatrol((short) 0, 0, 0, 0, 0);
    while (o.move((byte) 2, (byte) 1, true, (byte) 4) == 0) {
    }
    return o;
  }

  /** Runs frames as state 13 does, with key held: each object updates, then draws. */
  static void step(int frames, int key) {
    cGame.lastKey = key;
    for (int f = 0; f < frames; f++) {
      for (int i = 0; i < cGame.gameObjects.length; i++) {
        cGame.gameObjects[i].update();
      }
      for (int i = 0; i < cGame.gameObjects.length; i++) {
        cGame.gameObjects[i].draw(cGame.altGraphics);
      }
    }
    cGame.lastKey = -10000;
  }
}
