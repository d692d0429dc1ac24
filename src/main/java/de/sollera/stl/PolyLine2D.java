/*
 * Builds closed polylines from unordered 2D line segments and turns them back into segments or
 * triangles. Each constructor fills the shared path list pts. The first chains segments greedily
 * by endpoint distance. The second pairs each segment with its nearest successor and predecessor,
 * walks mutual pairs into paths, and then joins leftover fragments end to start. triangulate
 * consumes pts: it removes every path it triangulates, so area() and toLineSeg2D() afterwards see
 * only what is left.
 */
package de.sollera.stl;

import java.util.Vector;

/**
 * Collect line segments to closed polylines
 */
class PolyLine2D {
    /** paths */
    Vector<Path2D> pts;

    PolyLine2D() {
        pts = new Vector<>();
    }

    void add(Path2D i) {
        pts.add(i);
    }

    /**
     * Convert line segment list to polyline
     *
     * @param s Line segment list
     */
    PolyLine2D(Vector<LineSeg2D> s) {
        pts = new Vector<>();
        // With fewer than two segments pts stays empty, so a single segment produces no path.
        if (s.size() > 1) {
            boolean[] used = new boolean[s.size()];
            Vector<PointVec2D> v = new Vector<>();
            // Each pass either starts a chain, extends it by one segment, or closes it; the loop
            // ends when unUsed finds no unused segment.
            for (int j = 0; j >= 0; j = unUsed(used)) {
                // A new chain takes both endpoints of the first unused segment, and j moves to the
                // next unused one.
                if (v.size() == 0) {
                    v.add(s.elementAt(j).lim[0]);
                    v.add(s.elementAt(j).lim[1]);
                    used[j] = true;
                    j = unUsed(used);
                }
                PointVec2D last = v.lastElement();
                // When every segment is used, the chain still held in v is stored before returning.
                if (j < 0) {
                    pts.add(new Path2D(v));
                    return;
                }
                // j is the lowest unused index, so scanning from j covers every unused segment;
                // imin is the one whose start lies nearest the chain's tail.
                int imin = j;
                double dmin = s.elementAt(imin).lim[0].distance(last);
                for (int i = j + 1; i < s.size(); i++) if (!used[i]) {
                    double d = s.elementAt(i).lim[0].distance(last);
                    if (d < dmin) {
                        dmin = d;
                        imin = i;
                    }
                }
                PointVec2D first = v.firstElement();
                // jmin is the unused segment whose end lies nearest the chain's head, the best
                // candidate to close the loop.
                int jmin = j;
                double dminj = s.elementAt(jmin).lim[1].distance(first);
                for (int i = j + 1; i < s.size(); i++) if (!used[i]) {
                    double d = s.elementAt(i).lim[1].distance(first);
                    if (d < dminj) {
                        dminj = d;
                        jmin = i;
                    }
                }
                // When one segment both continues the tail and returns to the head, it closes the
                // chain. The chain is stored without that segment's points, and the next pass
                // starts a fresh chain.
                if (imin == jmin) {
                    if (v.size() > 0) pts.add(new Path2D(v));
                    v = new Vector<>(0, 0);
                    used[imin] = true;
                    continue;
                }
                if (imin >= 0) {
                    // Only the end point is appended; the segment's start is taken to coincide
                    // with the current tail.
                    v.add(s.elementAt(imin).lim[1]);
                    used[imin] = true;
                }
            }
        }
    }

    /**
     * Convert line segment list to polyline
     *
     * @param s    Line segment list
     * @param tres Threshold for vertex accuracy
     */
    PolyLine2D(Vector<LineSeg2D> s, double tres) {
        Vector<Path2D> small = new Vector<>();
        pts = new Vector<>();
        if (s.size() > 1) {
            // nbr[j][0] is the segment whose start is nearest j's end (successor), and nbr[j][1]
            // is the segment whose end is nearest j's start (predecessor). With at least two
            // segments every row is assigned, and never to j itself.
            int nbr[][] = new int[s.size()][2];
            for (int j = 0; j < s.size(); j++) {
                PointVec2D x1 = s.elementAt(j).lim[1];
                double dmin = Double.MAX_VALUE;
                for (int i = 0; i < s.size(); i++) if (j != i) {
                    double d = x1.distance(s.elementAt(i).lim[0]);
                    if (d < dmin) {
                        dmin = d;
                        nbr[j][0] = i;
                    }
                }
                x1 = s.elementAt(j).lim[0];
                dmin = Double.MAX_VALUE;
                for (int i = 0; i < s.size(); i++) if (j != i) {
                    double d = s.elementAt(i).lim[1].distance(x1);
                    if (d < dmin) {
                        dmin = d;
                        nbr[j][1] = i;
                    }
                }
            }
            boolean[] used = new boolean[s.size()];
            for (int j = 0; j >= 0; j = unUsed(used)) {
                Path2D v = new Path2D();
                PointVec2D x;
                int i, jm;
                v.append(s.elementAt(j).lim[0]);
                v.append(s.elementAt(j).lim[1]);
                used[j] = true;
                // follow the successors of segment j
                for (i = j; nbr[i][0] != j; i = nbr[i][0]) {
                    // The walk goes on only while the link is mutual, meaning the successor also
                    // names i as its predecessor; otherwise the path is left open at this end.
                    if (nbr[nbr[i][0]][1] != i) break;
                    used[nbr[i][0]] = true;
                    x = s.elementAt(i).lim[1];
                    PointVec2D xp = s.elementAt(nbr[i][0]).lim[0];
                    // A joint point is added only when the gap exceeds tres. For example, with
                    // tres 0.01, a gap of 0.001 merges the two vertices, while a gap of 0.1 keeps
                    // both.
                    if (x.distance(xp) > tres) v.append(xp);
                    v.append(s.elementAt(nbr[i][0]).lim[1]);
                }
                // follow the predecessors of segment j
                jm = j;
                // If the successor walk never moved, i equals j and the predecessor walk is
                // skipped.
                if (i != j) {
                    // Prepending stops when the predecessor is the tail segment i, so the head and
                    // tail walks meet without duplicating segments.
                    for (; nbr[jm][1] != i; jm = nbr[jm][1]) {
                        if (nbr[nbr[jm][1]][0] != jm) break;
                        used[nbr[jm][1]] = true;
                        x = s.elementAt(jm).lim[0];
                        if (s.elementAt(nbr[jm][1]).lim[1].distance(x) > tres)
                            v.prepend(s.elementAt(nbr[jm][1]).lim[1]);
                        v.prepend(s.elementAt(nbr[jm][1]).lim[0]);
                    }
                }
                // The path is closed only when tail and head name each other as successor and
                // predecessor; open paths are collected for joining.
                if (nbr[i][0] == jm && nbr[jm][1] == i) {
                    pts.add(v);
                } else {
                    small.add(v);
                }
            }
            // A single open fragment is kept as it is; several are joined by nearest end-to-start
            // distance.
            switch (small.size()) {
                case 0:
                    break;
                case 1:
                    pts.add(small.firstElement());
                    break;
                default:
                    while (small.size() > 0) {
                        PointVec2D lp = small.firstElement().vert.lastElement();
                        // The first fragment's own start is the baseline. A later fragment
                        // replaces it only when its start is strictly nearer to the first
                        // fragment's end.
                        double dmin = lp.distance(small.firstElement().vert.firstElement());
                        int kmin = 0;
                        for (int k = 1; k < small.size(); k++) {
                            PointVec2D fp = small.elementAt(k).vert.firstElement();
                            if (lp.distance(fp) < dmin) {
                                dmin = lp.distance(fp);
                                kmin = k;
                            }
                        }
                        // If kmin is above zero, the nearer fragment is appended to the first one.
                        // If kmin is zero, the first fragment's own start is nearest, so it counts
                        // as finished and goes to pts.
                        if (kmin > 0)
                            small.firstElement().append(small.elementAt(kmin));
                        else
                            pts.add(small.firstElement());
                        // Either the merged fragment or the finished first fragment is removed, so
                        // the list shrinks on every pass.
                        small.removeElementAt(kmin);
                    }
            }
        }
    }

    /**
     * Convert polylines to line segments
     *
     * @return Line segment list
     */
    Vector<LineSeg2D> toLineSeg2D() {
        Vector<LineSeg2D> ls = new Vector<>();
        for (Path2D p : pts) {
            ls.addAll(p.toLineSeg2D());
        }
        return ls;
    }

    /**
     * Triangulation of outlines and holes
     *
     * @return Vector with triangles
     */
    Vector<Tri2D> triangulate() {
        Vector<Tri2D> tris = new Vector<>();
        while (pts.size() > 0) {
            // Paths with fewer than three vertices are dropped. The scan runs backwards so that
            // removals do not shift the indices still to visit.
            for (int j = pts.size() - 1; j >= 0; j--)
                if (pts.elementAt(j).vert.size() < 3) pts.removeElementAt(j);
            for (int j = pts.size() - 1; j >= 0; j--)
                if (pts.elementAt(j).area() > 0.0 && child(j) == -1) {
                    tris.addAll(pts.elementAt(j).triangulateNoHole());
                    pts.removeElementAt(j);
                }
            // The smallest positive-area path left is the innermost outline that still encloses
            // other paths.
            int smallest = -1;
            for (int j = 0; j < pts.size(); j++) {
                System.out.println(" with holes " + j + " area " + pts.elementAt(j).area());
                if (pts.elementAt(j).area() > 0.0)
                    if (smallest < 0)
                        smallest = j;
                    else if (pts.elementAt(j).area() < pts.elementAt(smallest).area())
                        smallest = j;
            }
            // Without any positive-area path the loop stops, and paths still in pts are not
            // triangulated.
            if (smallest < 0) break;
            Vector<Path2D> holes = new Vector<>();
            for (int j = 0; j < pts.size(); j++)
                if (j != smallest && pts.elementAt(j).inside(pts.elementAt(smallest)) == 1) {
                    holes.add(pts.elementAt(j));
                }
            tris.addAll(pts.elementAt(smallest).triangulate(holes));
            // The outline is removed by index before the holes, and the holes are removed by
            // object, because earlier removals shift indices.
            pts.removeElementAt(smallest);
            for (int j = 0; j < holes.size(); j++)
                pts.removeElement(holes.elementAt(j));
        }
        return tris;
    }

    /**
     * Calculate area with holes
     *
     * @return Area
     */
    double area() {
        double area = 0.0;
        // Areas are summed with their signs, so the result is each path's area() added together.
        for (Path2D p : pts)
            area += p.area();
        return area;
    }

    /**
     * Find outline of hole
     *
     * @param j Hole index
     * @return Outline index
     */
    int parent(int j) {
        int nearest = -1;
        // Among the paths that contain path j, the one with the smallest absolute area is chosen
        // as its parent; -1 is returned when none contains it.
        for (int i = 0; i < pts.size(); i++)
            if (i != j && pts.elementAt(j).inside(pts.elementAt(i)) > 0)
                if (nearest < 0)
                    nearest = i;
                else if (Math.abs(pts.elementAt(i).area()) < Math.abs(pts.elementAt(nearest).area()))
                    nearest = i;
        return nearest;
    }

    /**
     * Find hole of outline
     *
     * @param j Outline index
     * @return Hole index
     */
    int child(int j) {
        int largest = -1;
        // Among the paths inside path j, the one with the largest absolute area is chosen;
        // triangulate treats -1 as "has no holes".
        for (int i = 0; i < pts.size(); i++)
            if (i != j && pts.elementAt(i).inside(pts.elementAt(j)) > 0)
                if (largest < 0)
                    largest = i;
                else if (Math.abs(pts.elementAt(i).area()) > Math.abs(pts.elementAt(largest).area()))
                    largest = i;
        return largest;
    }

    /**
     * Find array index of unused point
     *
     * @param b Use flags
     * @return Unused index
     */
    private static int unUsed(boolean[] b) {
        // The lowest index still false is returned, which keeps the scans in the first constructor
        // in ascending order.
        for (int j = 0; j < b.length; j++)
            if (!b[j]) return j;
        return -1;
    }
}
