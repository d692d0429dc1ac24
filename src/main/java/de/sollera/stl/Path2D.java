package de.sollera.stl;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Vector;

class Path2D {
   /**
     * Vertices of the path.
     */
    Vector<PointVec2D> vert;

    /**
     * Cached area, NaN while not computed.
     */
    private double areaCache;

    /**
     * Bounding box of the vertices.
     */
    Bbox2D bbox;

    /**
     * Create an empty Path2D.
     */
    Path2D() {
	this.areaCache = Double.NaN;
	this.vert = new Vector<PointVec2D>();
	this.bbox = new Bbox2D();
    }

    /**
     * Create a Path2D from a vector of vertices.
     */
    Path2D(Vector<PointVec2D> v) {
	// Only the list is copied; the point objects are shared with v.
	this.vert = new Vector<PointVec2D>(v.size());
	for (int i = 0; i < v.size(); i++) {
	    this.vert.add(v.elementAt(i));
	}
	this.areaCache = Double.NaN;
	this.bbox = new Bbox2D();
	for (PointVec2D p : v) {
	    this.bbox.extend(p);
	}
    }

    /**
     * Add a new point to end of the path.
     */
    void append(PointVec2D p) {
	// The bounding box only grows; no method here shrinks it.
	this.areaCache = Double.NaN;
	this.vert.add(p);
	this.bbox.extend(p);
    }

    /**
     * Add a new path to end of the path.
     */
    void append(Path2D p) {
	for (int i = 0; i < p.vert.size(); i++) {
	    this.append(p.vert.elementAt(i));
	}
    }

    /**
     * Add a new point to beginning of the path.
     */
    void prepend(PointVec2D p) {
	this.areaCache = Double.NaN;
	this.vert.insertElementAt(p, 0);
	this.bbox.extend(p);
    }

    void prepend(Path2D p) {
	// Prepending back to front keeps p's order. With this=[c,d] and p=[a,b] the result is
	// [a,b,c,d].
	for (int i = p.vert.size()-1; i >= 0; i--) {
	    this.prepend(p.vert.elementAt(i));
	}
    }

    /**
     * Convert to vector of linesegs.
     */
    Vector<LineSeg2D> toLineSeg2D() {
	int size = vert.size();
	Vector<LineSeg2D> res = new Vector<LineSeg2D>(size);
	for (int i = 0; i < size; i++) {
	    PointVec2D p1 = vert.elementAt(i);
	    // The modulo closes the path, so n vertices give n segments, the last one ending at vertex
	    // 0. One vertex gives a single zero-length segment.
	    PointVec2D p2 = vert.elementAt((i+1)%size);
	    res.add(new LineSeg2D(p1, p2));
	}
	return res;
    }

    /**
     * The area of the 2d shape.
     */
    double area() {
	// The cache is NaN after any append or prepend, so the sum is rebuilt only after a change.
	// Callers treat a positive sign as an outer contour and a negative sign as a hole.
	if (Double.isNaN(this.areaCache)) {
	    areaCache = 0;
	    for (int i = 0; i < vert.size(); i++) {
		LineSeg2D l = new LineSeg2D((Point2D.Double)vert.elementAt(i),
					    vert.elementAt( (i+1)%vert.size() ));
		areaCache += l.area();
	    }
	}
	return areaCache;
    }
    
    /**
     * Is p inside the area that is enclosed by this Path2D. Draws a
     * line through p and counts number of path segments we cross.
     * 
     * If we cross odd number of path segments, then we're inside.
     */
    boolean encloses(PointVec2D p) {
	if (bbox == null) return false;
	if (! bbox.contains(p)) return false;
	PointVec2D interior;
	interior = (new LineSeg2D((Point2D.Double)vert.elementAt(0),
				  vert.elementAt(1))).midPoint();
	LineSeg2D l = new LineSeg2D(p, interior);
	// The test line ends at the midpoint of segment 0, so that segment starts the count at 1 and
	// the loop starts at segment 1. Needs at least two vertices.
	int crosscount = 1;
	for (int i = 1; i < vert.size(); i++) {
	    LineSeg2D p1 
		= new LineSeg2D((Point2D.Double)vert.elementAt(i),
				vert.elementAt((i+1)%vert.size()));
	    if (l.intercepts(p1)) {
		crosscount++;
	    }
	}
	if (crosscount % 2 == 1) {
	    return true;
	} else {
	    return false;
	}
    }

    int inside(Path2D P) {
	// Returns 0 unless this path has the smaller absolute area and P encloses this path's first
	// vertex. Only that one vertex is tested.
	if (Math.abs(area()) >= Math.abs(P.area())) return 0;
	if (P.encloses(vert.firstElement())) {
	    if ((P.area() > 0) && (area() < 0)) {
		return 1; /* this is inside P */
	    } else {
		return 2; /* this is inside P */
	    }
	} else return 0;
    }
   
    /**
     * Duplicate this path.
     */
    @Override
    protected Path2D clone() {
	Path2D res = new Path2D();
	// Calling area() first means the copy starts with a filled cache.
	res.areaCache = this.area();
	res.vert = new Vector<PointVec2D>();
	for (int i = 0; i < this.vert.size(); i++) {
	    res.vert.add(this.vert.elementAt(i).clone());
	}
	res.bbox = this.bbox.clone();
	return res;
    }

    /**
     * Is vertex idx1 visible from vertex idx: the connecting line
     * crosses no other path segment and lies within the cone at idx.
     */
    boolean isVisible(int idx, int idx1) {
	// A repeated join vertex of a path with a hole would give a diagonal of zero length.
	if (vert.elementAt(idx).equals(vert.elementAt(idx1))) return false;
	boolean intact = true;
	int size = vert.size();
	Line2D.Double l = new Line2D.Double(
	   (Point2D.Double)vert.elementAt(idx),
	   (Point2D.Double)vert.elementAt(idx1));
	
	for (int i = 1; i < size; i++) {
	    int idxb = (idx + i) % size;
	    int idxe = (idxb+1) % size;
	    
	    // Segments touching either endpoint meet the diagonal at a shared vertex and would always
	    // count as crossings, so they are skipped.
	    if ((idxb != idx) && (idxb != idx1) && (idxe != idx) && (idxe != idx1)) {
		Line2D.Double m = new Line2D.Double(
		 (Point2D.Double)vert.elementAt(idxb), 
		 (Point2D.Double)vert.elementAt(idxe));
		
		if (l.intersectsLine(m)) {
		    intact = false;
		    break;
		}
	    }
	}
	
	if (!intact) {
	    return false;
	}
	
	// A neighbour is joined by a path edge, so once no segment is crossed it counts as visible
	// without the cone test.
	if (idx1 == (idx+1)%size) {
	    return true;
	}

	if (idx1 == (idx-1+size)%size) {
	    return true;
	}

	return vert.elementAt(idx).inCone(vert.elementAt((idx+1)%size), 
					  vert.elementAt(idx1), 
					  vert.elementAt((idx-1+size)%size));
    }
    
    /**
     * Is index from P visible for point vert idx from this.
     */
    boolean isVisible(int idx, Path2D P, int idxP) {
	boolean intact = true;
	int size = vert.size();
	int sizeP = P.vert.size();
	Line2D.Double l = new Line2D.Double((Point2D.Double)vert.elementAt(idx),
			  (Point2D.Double)P.vert.elementAt(idxP));
	
	for (int i = 1; i < size; i++) {
	    int idxb = (idx + i) % size;
	    int idxe = (idxb+1) % size;
	    
	    if ((idxb != idx) && (idxe != idx)) {
		Line2D.Double m = new Line2D.Double(
			      (Point2D.Double) vert.elementAt(idxb), 
			      (Point2D.Double) vert.elementAt(idxe));
		if (l.intersectsLine(m)) {
		    intact = false;
		    break;
		}
	    }
	}
	
	if (!intact) {
	    return false;
	}
	
	for (int i = 1; i < sizeP; i++) {
	    int idxbP = (idxP + i) % sizeP;
	    int idxeP = (idxbP+1) % sizeP;
	    
	    if ((idxbP != idxP) && (idxeP != idxP)) {
		Line2D.Double m = new Line2D.Double(
			    (Point2D.Double) P.vert.elementAt(idxbP), 
			    (Point2D.Double) P.vert.elementAt(idxeP));
		if (l.intersectsLine(m)) {
		    intact = false;
		    break;
		}
	    }
	}
	
	if (!intact) {
	    return false;
	}
	
	// The link must pass the cone test at both ends, first at this path's vertex and then at P's
	// vertex.
	if (!vert.elementAt(idx).inCone(
		    vert.elementAt((idx+1)%size), 
		    P.vert.elementAt(idxP), 
		    vert.elementAt((idx-1+size)%size))) {
	    return false;
	} else {
	    return P.vert.elementAt(idxP)
		.inCone(
		   P.vert.elementAt((idxP+1)%sizeP), 
		   vert.elementAt(idx),
		   P.vert.elementAt((idxP-1+sizeP)%sizeP)
		       );
	}
    }


    /* Returns a list of triangles that fill the interior of this face.
     */
    Vector<Tri2D> triangulateNoHole() {
	return triangulateNoHole(0);
    }

    /* Returns a list of triangles that fill the interior of this face.
     */
    Vector<Tri2D> triangulateNoHole(int idx) {
	Vector<Tri2D> res = new Vector<Tri2D>();
	
	// Only positive area is triangulated, so empty, degenerate or hole-oriented paths give an
	// empty result.
	if (!(area() > 0)) {
	    return res;
	}
	
	if (vert.size() == 3) {
	    res.add(new Tri2D(vert.elementAt(0), vert.elementAt(1), vert.elementAt(2)));
	} else if (vert.size() > 3) {
	    int n;
	    int st = idx;
	    n = -1;
	    while ((n < 0) && (true)) {
		for (int i = 0; i < vert.size(); i++) {
		    // Candidates start a third of the way round from st so splits tend to be balanced;
		    // with 9 vertices and st=0 the first candidate is 3.
		    int n1 = (st+i+vert.size()/3) % vert.size();
		    // skip st and its neighbours
		    if ((n1 == st) || (n1 == (st+1)%vert.size()) || (n1 == (st-1+vert.size())%vert.size())) {
			continue;
		    }
		    if (this.isVisible(st, n1)) {
			n = n1;
			break;
		    }
		}
		if (n >= 0) {
		    // need to split
		    Vector<PointVec2D> v1 = new Vector<PointVec2D>();
		    // v1 runs from st to n and v2 from n back to st, both inclusive, so the diagonal st-n
		    // is an edge of both. Each part is smaller because n is never st or a neighbour.
		    int j = st;
		    do {
			v1.add(vert.elementAt(j));
			if (j == n) break; 
			j = (j+1) % vert.size();
		    } while (true);
		    res.addAll((new Path2D(v1)).triangulateNoHole(v1.size()-1));
		    Vector<PointVec2D> v2 = new Vector<PointVec2D>();
		    j = n;
		    do {
			v2.add(vert.elementAt(j));
			if (j == st) break; 
			j = (j+1) % vert.size();
		    } while (true);
		    res.addAll((new Path2D(v2)).triangulateNoHole(0));
		    return res;
		} else {
		    st = (st+1) % vert.size();
		    // A full lap without a diagonal from any start vertex ends the search and returns
		    // whatever triangles are already in res.
		    if (st == idx) { 
			System.out.println(" cannot diag " + vert.size()); 
			return res;
		    }
		}
	    }
	}
       
	return res;
    }

    Vector<Tri2D> triangulateOneH(Path2D p) {
	Vector<Tri2D> res = new Vector<Tri2D>();
	// we can only triangulate facets that have no holes or one hole.  
	// if there are multiple holes, then we need to subdivide.  
	// and we cannot triangulate facets with negative area. 
	if (!(area() > 0) || !(p.area() < 0)) {
	    return res;
	}
	
	/* determine a suitable point on the hole to begin 
	 * with, based on the centroid point of the hole */
	int idm = nearest(new PointVec2D(p.bbox.centr())), 
	idn = p.nearest(vert.elementAt(idm));
	
	/* determine a visible pair of nodes on the two contours
	 * the first that is visible is used. It's not necessarily
	 * the shortest distance, and that may lead to a poor triangulation
	 */
	int i = 0;
	// Each search makes at most one lap. If nothing is visible, the index ends up back where it
	// started.
	for (i = 0; i < vert.size(); i++) {
	    if (isVisible(idm, p, idn)) break;
	    idm = (idm+1) % vert.size();
	}

	for (i = 0; i < p.vert.size(); i++) {
	    if (isVisible(idm, p, idn)) break;
	    idn = (idn+1) % p.vert.size();
	}

	/* join the outer contour and the hole into one path and hand
	 * it over to triangulateNoHole
	 */
	Vector<PointVec2D> v = new Vector<PointVec2D>();
	
	// The joined path goes round the whole outer contour from idm back to idm, then round the
	// hole from idn back to idn.
	for (i = 0; i <= vert.size(); i++) v.add(vert.elementAt((idm+i) % vert.size()));
	for (i = 0; i <= p.vert.size(); i++) v.add(p.vert.elementAt((idn+i) % p.vert.size()));
	Path2D p1 = new Path2D(v);
	res.addAll(p1.triangulateNoHole());
	return res;
    }

    Vector<Tri2D> triangulate(Vector<Path2D> H) {
	Vector<Tri2D> res = new Vector<Tri2D>();
	// Only exactly one hole is handled; zero or several holes give an empty result.
	if (H.size() == 1) {
	    return triangulateOneH(H.firstElement());
	} else {
	    System.out.println(" triang " + H.size() + " notimplemnted");
	}
	return res;
    }

    /**
     * Returns the index of the vertex that is nearest to p. This is
     * used when creating the fusion path for a hole.
     */
    int nearest(PointVec2D p) {
	int idm = 0;
	double dist = p.distance(vert.firstElement());
	for (int idx = 1; idx < vert.size(); idx++) {
	    double d1 = p.distance(vert.elementAt(idx));
	    // The strict comparison keeps the lowest index on ties. An empty path throws from
	    // firstElement().
	    if (d1 < dist) {
		idm = idx;
		dist = d1;
	    } 
	}
	return idm;
    }

}
