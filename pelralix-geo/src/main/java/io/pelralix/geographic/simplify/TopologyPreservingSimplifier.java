/*
 * Simplifies the rings of a polygon with Douglas–Peucker while keeping the result free of new
 * crossings. simplify builds one EdgeIndex over every ring's edges, then handles the rings in
 * input order. Each accepted chord tombstones the edges it replaces and is added to the index, so
 * later chords, in the same ring or later ones, are tested against the geometry already
 * simplified. Each result is then passed through removeDegeneracies. A hole left with fewer than
 * three distinct vertices is dropped, and a shell in that state makes the whole call return null.
 */
package io.pelralix.geographic.simplify;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Douglas–Peucker simplification of polygon rings under a no-self-intersection
 * guarantee, with optional holes: all rings share one edge index and a candidate
 * chord is accepted only if it crosses no live edge of the whole polygon and no other
 * ring ends up inside the removed lobe. Ring input/output is closed lists
 * ({@code v0, v1, ..., vn, v0}).
 */
public final class TopologyPreservingSimplifier {
    private TopologyPreservingSimplifier() {
    }

    /**
     * Drops consecutive-duplicate vertices and spikes (a vertex whose neighbours coincide)
     * until neither remains. Returns an empty list when fewer than three vertices are left.
     */
    public static List<double[]> removeDegeneracies(List<double[]> ring) {
        // Works on the open ring: the closing copy of v0 is cut off here and added back at the
        // end, so the wrap-around indices below treat the last vertex as adjacent to the first.
        List<double[]> pts = new ArrayList<>(ring.subList(0, Math.max(0, ring.size() - 1)));
        boolean changed = true;
        // Repeats both passes until a full round changes nothing, because removing a spike can
        // create a new duplicate and removing a duplicate can expose a new spike.
        while (changed && pts.size() > 2) {
            changed = false;
            // Walks backwards so a removal at i never shifts the indices still to be visited; the
            // size guard stops at a triangle.
            for (int i = pts.size() - 1; i >= 0 && pts.size() > 2; i--) {
                double[] self = pts.get(i);
                double[] next = pts.get((i + 1) % pts.size());
                if (self[0] == next[0] && self[1] == next[1]) {
                    pts.remove(i);
                    changed = true;
                }
            }
            // Trace for open A,B,C,D,C: at i=3, D's neighbours are C and C, so D goes, giving
            // A,B,C,C; j=3 then removes the second C, leaving A,B,C.
            for (int i = pts.size() - 1; i >= 0 && pts.size() > 2; i--) {
                double[] prev = pts.get((i - 1 + pts.size()) % pts.size());
                double[] next = pts.get((i + 1) % pts.size());
                if (prev[0] == next[0] && prev[1] == next[1]) {
                    pts.remove(i);
                    // the spike tip is gone; also drop one of the two now-adjacent equal vertices
                    int j = Math.min(i, pts.size() - 1);
                    if (pts.size() > 2) {
                        pts.remove(j % pts.size());
                    }
                    // Two vertices may have gone; the next index must stay within the list.
                    i = Math.min(i, pts.size());
                    changed = true;
                }
            }
        }
        if (pts.size() < 3) {
            return List.of();
        }
        List<double[]> out = new ArrayList<>(pts.size() + 1);
        out.addAll(pts);
        // The closing point is a fresh array rather than the same array as the first vertex.
        out.add(new double[]{pts.get(0)[0], pts.get(0)[1]});
        return out;
    }

    /** Signed shoelace area; callers use it once per ring to classify shell (+) vs hole (-). */
    public static double signedArea(List<double[]> ring) {
        // Sums the cross products of consecutive vertex pairs over the n = size-1 edges of the
        // closed list; a list with fewer than two points gives 0, which callers treat as a hole.
        double a = 0;
        int n = ring.size() - 1;
        for (int i = 0; i < n; i++) {
            double[] p = ring.get(i);
            double[] q = ring.get(i + 1);
            a += p[0] * q[1] - q[0] * p[1];
        }
        return a / 2;
    }

    /**
     * Simplifies every ring against one shared edge index (closed lists in, closed lists
     * out). Returns {@code null} when a shell ring would collapse below a triangle.
     */
    public static List<List<double[]>> simplify(List<List<double[]>> rings, double tolerance) {
        return simplify(rings, tolerance, 0.0);
    }

    /**
     * As {@link #simplify(List, double)}, but a chord is also rejected when it comes closer
     * than {@code clearance} to any live edge outside the span it replaces.
     */
    public static List<List<double[]>> simplify(List<List<double[]>> rings, double tolerance, double clearance) {
        EdgeIndex index = new EdgeIndex(rings, clearance);
        List<List<double[]>> out = new ArrayList<>(rings.size());
        for (int r = 0; r < rings.size(); r++) {
            List<double[]> ring = rings.get(r);
            // Orientation is read from the input ring, so a ring with positive area counts as a
            // shell even if simplification later flips it.
            boolean shell = signedArea(ring) > 0;
            List<double[]> s = removeDegeneracies(simplifyRingInPlace(index, r, ring, tolerance));
            // At least four entries means three distinct vertices plus the closing copy.
            if (s.size() >= 4) {
                out.add(s);
            } else if (shell) {
                return null;
            }
            // A hole that collapses away just loses its hole.
        }
        return out;
    }

    private static List<double[]> simplifyRingInPlace(EdgeIndex index, int r, List<double[]> ring,
            double tolerance) {
        // A closed triangle (four entries) or anything smaller is already minimal and skips the
        // index entirely.
        if (ring.size() <= 4) {
            return ring;
        }
        // Edge k of the ring runs from open[k] to open[k+1], with edge n-1 closing back to
        // open[0]; this matches the traced edge numbers stored in EdgeIndex.
        List<double[]> open = ring.subList(0, ring.size() - 1); // drop closing point
        int n = open.size();
        boolean[] keep = new boolean[n];
        keep[0] = true;
        // Seeds the recursion with vertex 0 and the vertex farthest from it, so the ring is split
        // into two chains and no chord ever degenerates to a single point.
        int far = farthestFromFirst(open);
        keep[far] = true;
        // Chords added from here on belong to this ring, and restore uses this mark to retire
        // them.
        int chordsBefore = index.size();
        ArrayDeque<int[]> sections = new ArrayDeque<>();
        // Pushed second and popped last: sections are handled from vertex 0 forward, and this
        // order matters because each accepted chord changes what later candidates are tested
        // against.
        sections.push(new int[]{far, n});
        sections.push(new int[]{0, far});
        while (!sections.isEmpty()) {
            int[] sec = sections.pop();
            int from = sec[0];
            int to = sec[1]; // may equal n, which wraps to vertex 0
            // A section with no interior vertex is a single edge and is kept as is.
            if (to - from < 2) {
                continue;
            }
            double[] a = open.get(from);
            double[] b = open.get(to % n);
            double worst = -1;
            int idx = -1;
            double minX = Math.min(a[0], b[0]);
            double maxX = Math.max(a[0], b[0]);
            double minY = Math.min(a[1], b[1]);
            double maxY = Math.max(a[1], b[1]);
            // Finds the interior vertex farthest from chord a–b. The same pass grows the lobe's
            // bounding box (chord ends plus interior vertices), which lobeSide uses as a quick
            // reject. Distances are never negative, so idx always ends at some interior vertex.
            for (int i = from + 1; i < to; i++) {
                double[] p = open.get(i);
                double d = pointSegDist(p, a, b);
                if (d > worst) {
                    worst = d;
                    idx = i;
                }
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
            // The chord replaces the whole chain only if it stays within tolerance, meets no live
            // edge outside the chain, and leaves no other ring's representative point inside the
            // removed lobe. Otherwise the farthest vertex is kept and both halves are tried again.
            if (worst <= tolerance
                    && !index.crosses(a, b, r, from, to)
                    && !index.cutsOffAnotherRing(open, r, from, to, minX, minY, maxX, maxY)) {
                // Tombstones edges from..to-1 of this ring and indexes the chord, so later
                // sections see it as a live edge.
                index.replace(r, from, to, a, b);
            } else {
                keep[idx] = true;
                sections.push(new int[]{idx, to});
                sections.push(new int[]{from, idx});
            }
        }
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) {
                out.add(open.get(i));
            }
        }
        // Vertex 0 and the far vertex are always kept, so this only triggers when just those two
        // survive. The index is rolled back to this ring's original edges and the ring is returned
        // unchanged.
        if (out.size() < 3) {
            index.restore(r, chordsBefore);
            return ring; // cannot simplify without risking validity
        }
        out.add(new double[]{out.get(0)[0], out.get(0)[1]});
        return out;
    }

    private static int farthestFromFirst(List<double[]> open) {
        int far = 1;
        double best = -1;
        // Uses squared distance, which gives the same order as true distance; the strict
        // comparison keeps the first of equally distant vertices.
        for (int i = 1; i < open.size(); i++) {
            double d = dist2(open.get(0), open.get(i));
            if (d > best) {
                best = d;
                far = i;
            }
        }
        return far;
    }

    /**
     * Grid-bucketed segment index shared by all rings of a geometry. Original ring edges are
     * tagged with their (ring, traced edge); chords are added as simplification proceeds and
     * the edges they replace are marked dead. Intersection tests skip dead edges and the span
     * the current candidate replaces, and the grid walk visits only cells the query segment
     * touches.
     */
    private static final class EdgeIndex {
        /**
         * Per-edge data lives in parallel arrays indexed by edge id (ax..dead). Each grid cell
         * holds a linked list threaded through head, next and entryEdge, and an edge appears once
         * in every cell it passes through.
         */
        private final List<List<double[]>> rings;
        private final double clearance;
        /**
         * All original edges are added in the constructor before any chord, so edge k of ring r
         * always has id firstEdge[r] + k.
         */
        private final int[] firstEdge; // ring -> id of its first edge
        private final int[] ringEdges; // ring -> edge count
        /**
         * The first vertex, plus the vertex farthest from it for rings of more than four entries.
         * Smaller rings repeat the first vertex in both slots.
         */
        private final double[][] reps; // per ring: {x1,y1, x2,y2} representative points
        private final double minX, minY, cell;
        private final int columns, rows;
        private final int[] head; // cell -> first entry, -1 if empty
        private int[] next = new int[1024];
        private int[] entryEdge = new int[1024];
        private int entries;
        private double[] ax = new double[1024], ay = new double[1024], bx = new double[1024], by = new double[1024];
        private int[] ringOf = new int[1024];
        private int[] traced = new int[1024]; // >=0 real edge span (ring-local), -1 chord
        private boolean[] dead = new boolean[1024];
        private int edges;

        EdgeIndex(List<List<double[]>> rings, double clearance) {
            this.rings = rings;
            this.clearance = clearance;
            firstEdge = new int[rings.size()];
            ringEdges = new int[rings.size()];
            reps = new double[rings.size()][];
            double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY;
            double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY;
            int total = 0;
            for (int r = 0; r < rings.size(); r++) {
                List<double[]> ring = rings.get(r);
                ringEdges[r] = Math.max(0, ring.size() - 1);
                total += ringEdges[r];
                if (!ring.isEmpty()) {
                    reps[r] = new double[]{ring.get(0)[0], ring.get(0)[1], ring.get(0)[0], ring.get(0)[1]};
                    if (ring.size() > 4) {
                        // second representative: the vertex farthest from the first
                        double[] far = ring.get(farthestFromFirst(ring.subList(0, ring.size() - 1)));
                        reps[r][2] = far[0];
                        reps[r][3] = far[1];
                    }
                }
                for (double[] p : ring) {
                    x0 = Math.min(x0, p[0]);
                    y0 = Math.min(y0, p[1]);
                    x1 = Math.max(x1, p[0]);
                    y1 = Math.max(y1, p[1]);
                }
            }
            // With no edges the bounds would stay infinite; pinning them to 0 gives a one-cell
            // grid.
            if (total == 0) {
                x0 = y0 = x1 = y1 = 0;
            }
            minX = x0;
            minY = y0;
            // Aims for about sqrt(total) cells along the longer side, with cells at least 1 unit
            // wide. Example: extent 100 and 25 edges gives ceil(sqrt 25) = 5, a cell of 20, and
            // floor(100/20)+1 = 6 columns.
            cell = Math.max(1, Math.max(x1 - x0, y1 - y0) / Math.max(1, Math.ceil(Math.sqrt(total))));
            columns = (int) Math.floor((x1 - x0) / cell) + 1;
            rows = (int) Math.floor((y1 - y0) / cell) + 1;
            head = new int[columns * rows];
            Arrays.fill(head, -1);
            for (int r = 0; r < rings.size(); r++) {
                firstEdge[r] = edges;
                List<double[]> ring = rings.get(r);
                for (int k = 0; k < ringEdges[r]; k++) {
                    add(r, k, ring.get(k), ring.get(k + 1));
                }
            }
        }

        int size() {
            return edges;
        }

        private void add(int r, int tracedEdge, double[] a, double[] b) {
            // The edge arrays grow together by doubling, so every id stays valid in all of them.
            if (edges == ax.length) {
                int cap = edges * 2;
                ax = Arrays.copyOf(ax, cap);
                ay = Arrays.copyOf(ay, cap);
                bx = Arrays.copyOf(bx, cap);
                by = Arrays.copyOf(by, cap);
                ringOf = Arrays.copyOf(ringOf, cap);
                traced = Arrays.copyOf(traced, cap);
                dead = Arrays.copyOf(dead, cap);
            }
            int e = edges++;
            ax[e] = a[0];
            ay[e] = a[1];
            bx[e] = b[0];
            by[e] = b[1];
            ringOf[e] = r;
            traced[e] = tracedEdge;
            // Prepends the new edge to each touched cell's list. The visitor returns false, so
            // every touched cell is visited.
            forEachCell(a, b, c -> {
                if (entries == next.length) {
                    next = Arrays.copyOf(next, entries * 2);
                    entryEdge = Arrays.copyOf(entryEdge, entries * 2);
                }
                next[entries] = head[c];
                entryEdge[entries] = e;
                head[c] = entries++;
                return false;
            });
        }

        /** Logically removes ring {@code r}'s traced edges [from, to) and adds the chord. */
        void replace(int r, int from, int to, double[] a, double[] b) {
            // Chords are tombstoned through firstEdge arithmetic, which only works because
            // sections of one ring never overlap, so each original edge is marked at most once.
            for (int k = from; k < to; k++) {
                dead[firstEdge[r] + k] = true;
            }
            add(r, -1, a, b);
        }

        /** Undoes the tombstones and chords added for ring {@code r} since {@code chordsBefore}. */
        void restore(int r, int chordsBefore) {
            // Edges are never removed, so the chords added for this ring are retired by marking
            // them dead; edges keeps growing.
            for (int e = chordsBefore; e < edges; e++) {
                dead[e] = true; // retire provisionally added chords
            }
            for (int k = 0; k < ringEdges[r]; k++) {
                dead[firstEdge[r] + k] = false;
            }
        }

        /** True if [a,b] touches/crosses a live edge not covered by the open window. */
        boolean crosses(double[] a, double[] b, int r, int from, int to) {
            double[] c = new double[2];
            double[] d = new double[2];
            return forEachCell(a, b, cellId -> {
                // An edge lying in several touched cells may be tested more than once, which
                // changes nothing in the result.
                for (int i = head[cellId]; i >= 0; i = next[i]) {
                    int e = entryEdge[i];
                    if (dead[e]) {
                        continue;
                    }
                    // Only original edges of this ring in [from, to) are skipped. Chords have
                    // traced -1, so chords from earlier sections of the same ring are still
                    // checked.
                    if (ringOf[e] == r && traced[e] >= from && traced[e] < to) {
                        continue; // spans the candidate window; will be replaced
                    }
                    c[0] = ax[e];
                    c[1] = ay[e];
                    d[0] = bx[e];
                    d[1] = by[e];
                    // a live edge the candidate runs too near counts as a crossing
                    if (meet(a, b, c, d) || (clearance > 0 && closerThan(a, b, c, d, clearance))) {
                        return true;
                    }
                }
                return false;
            });
        }

        /**
         * True when a representative point of another ring lies inside the lobe that the
         * chord would remove, or when neither representative can be classified.
         */
        boolean cutsOffAnotherRing(List<double[]> open, int r, int from, int to, double x0, double y0,
                double x1, double y1) {
            for (int q = 0; q < rings.size(); q++) {
                // A ring with no edges has no representative points to test.
                if (q == r || ringEdges[q] == 0) {
                    continue;
                }
                int side = lobeSide(open, from, to, reps[q][0], reps[q][1], x0, y0, x1, y1, clearance);
                // A first point on the lobe's boundary is ambiguous, so the second is tried. If
                // that is also ambiguous, side stays 0 and the chord is rejected.
                if (side == 0) {
                    side = lobeSide(open, from, to, reps[q][2], reps[q][3], x0, y0, x1, y1, clearance);
                }
                // Both inside (1) and unresolved (0) reject the chord; only a clear outside (-1)
                // lets it through.
                if (side >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Which side of the removed lobe — the chain {@code open[from..to]} closed by the chord
         * {@code (open[to % n], open[from])} — the point lies on. {@code 1} = inside the lobe,
         * {@code -1} = outside, {@code 0} = on (or within {@code clearance} of) its boundary.
         */
        private static int lobeSide(List<double[]> ring, int from, int to, double x, double y,
                double x0, double y0, double x1, double y1, double clearance) {
            if (x < x0 - clearance || x > x1 + clearance || y < y0 - clearance || y > y1 + clearance) {
                return -1; // outside the lobe's bounding box
            }
            int n = ring.size();
            double[] p = {x, y};
            boolean in = false;
            // Visits every edge of the closed lobe: at i == from, the closing chord from open[to %
            // n] to open[from]; after that, the chain edge from open[i-1] to open[i].
            for (int i = from; i < to + 1; i++) {
                double[] pi = ring.get(i % n);
                double[] pj = i == from ? ring.get(to % n) : ring.get(i - 1);
                boolean onEdge = clearance > 0
                        ? segmentDistance(p, pj, pi) <= clearance
                        : orient(pj, pi, p) == 0 && withinBounds(pj, pi, p);
                if (onEdge) {
                    return 0; // ambiguous: on the removed boundary
                }
                // Even–odd ray cast towards +x. The division only runs when the edge straddles y,
                // so its denominator is never zero.
                if ((pi[1] > y) != (pj[1] > y)
                        && x < (pj[0] - pi[0]) * (y - pi[1]) / (pj[1] - pi[1]) + pi[0]) {
                    in = !in;
                }
            }
            return in ? 1 : -1;
        }

        private boolean forEachCell(double[] a, double[] b, CellVisitor visitor) {
            double x0 = Math.min(a[0], b[0]);
            double x1 = Math.max(a[0], b[0]);
            // Padding widens the column and row ranges by the clearance, or by a sliver of a cell
            // when clearance is 0, so edges near a cell boundary are still found despite rounding.
            double pad = Math.max(cell * 1e-9, clearance);
            // Covers the columns spanned by the padded x-range. Example: cell 20, minX 0, x
            // from 5 to 45 gives columns 0 to 2.
            int c0 = clamp((int) Math.floor((x0 - pad - minX) / cell), columns);
            int c1 = clamp((int) Math.floor((x1 + pad - minX) / cell), columns);
            for (int c = c0; c <= c1; c++) {
                // y-range of the query segment within this column, widened by the padding
                double lo = Math.max(x0, minX + c * cell - pad);
                double hi = Math.min(x1, minX + (c + 1) * cell + pad);
                double ya, yb;
                // A vertical segment has no slope to interpolate and covers its full y-range in
                // its single column.
                if (a[0] == b[0]) {
                    ya = a[1];
                    yb = b[1];
                } else {
                    // The segment's y at the column's clipped left and right x gives the rows it
                    // crosses within that column.
                    ya = a[1] + (b[1] - a[1]) * (lo - a[0]) / (b[0] - a[0]);
                    yb = a[1] + (b[1] - a[1]) * (hi - a[0]) / (b[0] - a[0]);
                }
                int r0 = clamp((int) Math.floor((Math.min(ya, yb) - pad - minY) / cell), rows);
                int r1 = clamp((int) Math.floor((Math.max(ya, yb) + pad - minY) / cell), rows);
                for (int row = r0; row <= r1; row++) {
                    // Stops the walk as soon as a visitor reports a hit.
                    if (visitor.visit(row * columns + c)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static int clamp(int v, int size) {
            // Keeps rounded cell indices inside the grid.
            return Math.max(0, Math.min(size - 1, v));
        }
    }

    @FunctionalInterface
    private interface CellVisitor {
        /**
         * Returning true ends the cell walk early and makes forEachCell return true.
         */
        boolean visit(int cellId);
    }

    /**
     * True when segments a–b and c–d share any point other than an endpoint they have in common.
     * Example: a=(0,0), b=(2,0), c=(1,0), d=(1,1): o1 is 0 and c lies inside a–b, so the T-touch
     * counts.
     */
    public static boolean meet(double[] a, double[] b, double[] c, double[] d) {
        double o1 = orient(a, b, c);
        double o2 = orient(a, b, d);
        double o3 = orient(c, d, a);
        double o4 = orient(c, d, b);
        if (o1 == 0 && o2 == 0) {
            // collinear: overlap test along the dominant axis
            boolean useX = Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1]);
            int k = useX ? 0 : 1;
            double lo = Math.max(Math.min(a[k], b[k]), Math.min(c[k], d[k]));
            double hi = Math.min(Math.max(a[k], b[k]), Math.max(c[k], d[k]));
            if (hi > lo) {
                return true; // collinear overlap
            }
            if (hi < lo) {
                return false; // collinear, disjoint span
            }
            // collinear spans touching at a single coordinate: counts only when no endpoint is shared
            return !same(a, c) && !same(a, d) && !same(b, c) && !same(b, d);
        }
        // A proper crossing: each segment's endpoints lie strictly on opposite sides of the other
        // segment.
        if (((o1 > 0 && o2 < 0) || (o1 < 0 && o2 > 0))
                && ((o3 > 0 && o4 < 0) || (o3 < 0 && o4 > 0))) {
            return true;
        }
        // One endpoint lies on the other segment. Shared endpoints are excluded, so consecutive
        // ring edges never count as meeting.
        return (o1 == 0 && withinBounds(a, b, c) && !same(c, a) && !same(c, b))
                || (o2 == 0 && withinBounds(a, b, d) && !same(d, a) && !same(d, b))
                || (o3 == 0 && withinBounds(c, d, a) && !same(a, c) && !same(a, d))
                || (o4 == 0 && withinBounds(c, d, b) && !same(b, c) && !same(b, d));
    }

    /**
     * True when an endpoint of one segment lies closer than {@code clearance} to the other
     * segment, ignoring endpoints the two segments share.
     */
    static boolean closerThan(double[] a, double[] b, double[] c, double[] d, double clearance) {
        // If every endpoint is shared, as for the same segment, best stays at MAX_VALUE and the
        // result is false. The comparison is strict, so a distance exactly equal to clearance
        // passes.
        double best = Double.MAX_VALUE;
        if (!same(c, a) && !same(c, b)) {
            best = Math.min(best, segmentDistance(c, a, b));
        }
        if (!same(d, a) && !same(d, b)) {
            best = Math.min(best, segmentDistance(d, a, b));
        }
        if (!same(a, c) && !same(a, d)) {
            best = Math.min(best, segmentDistance(a, c, d));
        }
        if (!same(b, c) && !same(b, d)) {
            best = Math.min(best, segmentDistance(b, c, d));
        }
        return best < clearance;
    }

    private static double segmentDistance(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double len = dx * dx + dy * dy;
        // Projects p onto the line through a and b and clamps t to [0,1], so the nearest point
        // stays on the segment; a zero-length segment measures to a.
        double t = len == 0 ? 0 : ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len;
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(a[0] + t * dx - p[0], a[1] + t * dy - p[1]);
    }

    private static double orient(double[] p, double[] q, double[] r) {
        // Twice the signed area of triangle p, q, r: positive when r is left of p→q with y
        // pointing up, and 0 when the three points are collinear.
        return (q[0] - p[0]) * (r[1] - p[1]) - (q[1] - p[1]) * (r[0] - p[0]);
    }

    private static boolean withinBounds(double[] a, double[] b, double[] p) {
        // Only checks the bounding box, so callers pair it with a zero orientation to get a true
        // on-segment test.
        return p[0] >= Math.min(a[0], b[0]) && p[0] <= Math.max(a[0], b[0])
                && p[1] >= Math.min(a[1], b[1]) && p[1] <= Math.max(a[1], b[1]);
    }

    private static boolean same(double[] p, double[] q) {
        return p[0] == q[0] && p[1] == q[1];
    }

    private static double dist2(double[] a, double[] b) {
        double dx = a[0] - b[0];
        double dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    private static double pointSegDist(double[] p, double[] a, double[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double len2 = dx * dx + dy * dy;
        // A zero-length chord has no direction, so the distance falls back to the point-to-point
        // distance.
        if (len2 == 0) {
            return Math.sqrt(dist2(p, a));
        }
        double t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2;
        // Clamping makes the distance run to the nearer endpoint when the projection falls outside
        // the chord.
        t = Math.max(0, Math.min(1, t));
        double px = a[0] + t * dx, py = a[1] + t * dy;
        double ex = p[0] - px, ey = p[1] - py;
        return Math.sqrt(ex * ex + ey * ey);
    }
}
