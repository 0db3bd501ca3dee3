/**
 * An integer point in world or screen pixels. Directions: 1 up (y falls), 2 down, 3 toward +x,
 * 4 toward -x, 5 up and toward +x, 6 up and toward -x.
 */
class Point2D {

  int x;
  int y;

  Point2D() {
  }

  Point2D(int x, int y) {
    set(x, y);
  }

  Point2D(Point2D p) {
    set(p);
  }

  final void set(int x, int y) {
    this.x = x;
    this.y = y;
  }

  final void set(Point2D p) {
    set(p.x, p.y);
  }

  // straight-line distance, rounded down
  final int distanceTo(int px, int py) {
    return (int) Math.sqrt((double) (px - x) * (px - x) + (double) (py - y) * (py - y));
  }

  final void move(byte direction, int step) {
    if (direction == 1 || direction == 5 || direction == 6) {
      y -= step;
    }
    if (direction == 2) {
      y += step;
    }
    if (direction == 3 || direction == 5) {
      x += step;
    }
    if (direction == 4 || direction == 6) {
      x -= step;
    }
  }

  // 3 when to lies toward +x of from, else 4
  static byte directionTo(Point2D from, Point2D to) {
    return (byte) (to.x > from.x ? 3 : 4);
  }

  // Takes (x, x2) and (y, y2) of a level entry and answers the way along x from x to x2, 3 or 4,
  // which starts the object facing that way.
  static byte facing(Point2D xs, Point2D ys) {
    return directionTo(new Point2D(xs.x, ys.x), new Point2D(xs.y, ys.y));
  }
}
