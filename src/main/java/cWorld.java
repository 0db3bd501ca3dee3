import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level's tile map. Tiles are 16x16: 0 is free, 6 a ladder, 4 and 5 slopes, anything else
 * solid, and everything outside the map is solid. /res/l<n>.bin holds the column and row counts
 * as ints, then one byte a tile, row by row. Tile t is drawn as frame t of the sheet tileImage.
 */
class cWorld {

  int tileImage;
  // the camera bounds that cGame.clampCamera reads
  int minX;
  int minY;
  int maxX;
  int maxY;
  // any of these set makes the next render draw the tiles again
  byte fullRedraw;
  byte refreshPending;
  byte refresh;
  int columns;
  int rows;
  byte[] tiles;
  // the tiles kept out of the view on the left, top, right and bottom
  int[] margins;
  // the camera of the last drawing
  Point2D drawnAt = new Point2D(Integer.MIN_VALUE, Integer.MIN_VALUE);

  // left, top, right and bottom are the numbers of map tiles kept out of the view on each side.
  cWorld(int tileImage, int left, int top, int right, int bottom) {
    this.tileImage = tileImage;
    margins = new int[] { left, top, right, bottom };
  }

  final void load(String path) throws IOException {
    InputStream in = path.getClass().getResourceAsStream(path);
    columns = cGame.readInt(in);
    rows = cGame.readInt(in);
    tiles = new byte[columns * rows];
    for (int i = 0; i < tiles.length; i++) {
      tiles[i] = (byte) in.read();
    }
    in.close();
    // The camera is the screen centre and the view spans halfWidth and halfHeight around it.
    int halfWidth = (cGame.screenWidth >> 1) - cGame.hudX;
    int halfHeight = (cGame.screenHeight >> 1) - cGame.hudY;
    minX = margins[0] * 16 + halfWidth;
    minY = margins[1] * 16 + halfHeight;
    maxX = (columns - margins[2]) * 16 - halfWidth;
    maxY = (rows - margins[3]) * 16 - halfHeight;
  }

  final int tileAt(int x, int y) {
    if (x < 0 || y < 0 || x >= columns * 16 || y >= rows * 16) {
      return 1;
    }
    return tiles[(y >> 4) * columns + (x >> 4)];
  }

  final Point2D tileCoordsAt(int x, int y) {
    return new Point2D(x >> 4, y >> 4);
  }

  /**
   * Draws the tiles under the view into cGame.offscreenGraphics, only when a flag is set or the
   * camera has moved since the last drawing, so what was drawn over them meanwhile stays.
   */
  final void render() {
    Point2D camera = cGame.camera;
    if (fullRedraw == 0 && refreshPending == 0 && refresh == 0 && camera.x == drawnAt.x && camera.y == drawnAt.y) {
      return;
    }
    fullRedraw = 0;
    refreshPending = 0;
    refresh = 0;
    drawnAt.set(camera);
    Graphics g = cGame.offscreenGraphics;
    // the world pixel at the screen's top-left corner
    int left = camera.x - (cGame.screenWidth >> 1);
    int top = camera.y - (cGame.screenHeight >> 1);
    for (int row = (top + cGame.hudY) >> 4; row <= (top + cGame.screenHeight - cGame.hudY) >> 4; row++) {
      for (int column = (left + cGame.hudX) >> 4; column <= (left + cGame.screenWidth - cGame.hudX) >> 4; column++) {
        cGame.drawSprite(g, tileImage, column * 16 - left, row * 16 - top, tileAt(column * 16, row * 16));
      }
    }
  }

  final void release() {
    tiles = null;
  }
}
