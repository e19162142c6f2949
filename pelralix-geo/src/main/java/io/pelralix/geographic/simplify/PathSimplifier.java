/*
 * Keeps both endpoints, then repeatedly takes a span between kept indices and finds its interior
 * point farthest from the chord. If that distance exceeds maxDistance, the point is marked and the
 * span split in two. Survivors are returned in their original order as the same array objects.
 */
package io.pelralix.geographic.simplify;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Reduces the number of points in a polyline (Ramer-Douglas-Peucker). */
public final class PathSimplifier {

  private PathSimplifier() {
  }

  /**
   * Simplifies the polyline.
   *
   * @param pathPoints list of vertices {@code [x, y]}
   * @param maxDistance maximum allowed deviation
   * @return simplified polyline
   */
  public static List<double[]> simplify(List<double[]> pathPoints, double maxDistance) {
    // Inputs with two or fewer points, or a non-positive tolerance, come back as the same list
    // instance.
    if (pathPoints.size() <= 2 || maxDistance <= 0) {
      return pathPoints;
    }
    boolean[] keep = new boolean[pathPoints.size()];
    keep[0] = true;
    keep[pathPoints.size() - 1] = true;

    // An explicit stack instead of recursion.
    ArrayDeque<int[]> segments = new ArrayDeque<>();
    segments.push(new int[] {0, pathPoints.size() - 1});
    while (!segments.isEmpty()) {
      int[] segment = segments.pop();
      double[] start = pathPoints.get(segment[0]);
      double[] end = pathPoints.get(segment[1]);
      double max = -1.0;
      int index = -1;
      for (int i = segment[0] + 1; i < segment[1]; i++) {
        double distance = distance(pathPoints.get(i), start, end);
        if (distance > max) {
          max = distance;
          index = i;
        }
      }
      // index stays -1 when the span has no interior points, e.g. indices 3 and 4.
      if (index > 0 && max > maxDistance) {
        keep[index] = true;
        segments.push(new int[] {index, segment[1]});
        segments.push(new int[] {segment[0], index});
      }
    }

    List<double[]> result = new ArrayList<>();
    for (int i = 0; i < pathPoints.size(); i++) {
      if (keep[i]) {
        result.add(pathPoints.get(i));
      }
    }
    return result;
  }

  /**
   * Measures the distance to the segment, not the infinite line, because t is clamped to [0, 1].
   * For start (0,0), end (4,0) and point (6,3), t = 24/16 = 1.5 clamps to 1, giving √13 ≈ 3.61. A
   * zero-length segment measures to start.
   */
  private static double distance(double[] point, double[] start, double[] end) {
    double t;
    double dX = end[0] - start[0];
    double dY = end[1] - start[1];
    double eX, eY;
    double squaredLength = dX * dX + dY * dY;
    if (squaredLength == 0) {
      t = 0;
    } else {
      t = ((point[0] - start[0]) * dX + (point[1] - start[1]) * dY) / squaredLength;
      t = Math.max(0, Math.min(1, t));
    }
    eX = start[0] + t * dX - point[0];
    eY = start[1] + t * dY - point[1];
    return Math.sqrt(eX * eX + eY * eY);
  }
}
