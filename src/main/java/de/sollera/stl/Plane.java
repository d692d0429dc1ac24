package de.sollera.stl;

import java.util.Vector;

/**
 * A plane is described by its ref point and two orthogonal
 * axes x and y in the plane, and a normal to the plane.
 *
 */
public class Plane {

    /** A ref point that the plane passes through */
    public Point3D ref;
    
    /** A unit normal to the plane */
    public Point3D norm;
    
    /** An axis in the plane */
    public Point3D xax;

    /** Another axis in the plane */
    public Point3D yax;
      
    /** The Global plane is the global x/y plane */
    public static final Plane GLOBAL = new Plane();

    /** The XY plane is the global x/y plane */
    public static final Plane XY = new Plane(Point3D.ORIG, Point3D.XDIR, Point3D.YDIR);

    /** The YZ plane is the global y/z plane */
    public static final Plane YZ = new Plane(Point3D.ORIG, Point3D.YDIR, Point3D.ZDIR);

    /** The ZY plane is the global y/z plane with z as first and y as second axis */
    public static final Plane ZY = new Plane(Point3D.ORIG, Point3D.ZDIR, Point3D.YDIR);

    /** The XZ plane is the global x/z plane */
    public static final Plane XZ = new Plane(Point3D.ORIG, Point3D.XDIR, Point3D.ZDIR);

    /** transformation Matrix */
    private double M[][];

    /**
     * Create plane in which a certain point p has a certain direction.
     *
     * Sets ref to p. Sets z axis to dir. Sets x axis to a suitable x0/y0 global X/Y
     * plane, by using init().
     */
    public Plane(Point3D p, Point3D dir) {
	ref = p;
	norm = dir.normalize();
	init();
	M = null;
    }

    public Plane(Point3F p, Point3F dir) {
	this(new Point3D(p), new Point3D(dir));
    }
   
    public Plane(Point3D p, Point3F dir) {
	this(p, new Point3D(dir));
    }
   
    public Plane(Point3F p, Point3D dir) {
	this(new Point3D(p), dir);
    }
   
    public Plane(Point3D p, Point3D xdir, Point3D ydir) {
	ref  = p;
	xax = xdir.normalize();
	yax = ydir.normalize();
	// Both axes are unit length, but the normal is unit length only if xdir and ydir are
	// orthogonal.
	norm = xax.crossprod(yax);
	M = null;
    }
   
    public Plane(double[] nf) {
	norm = new Point3D(nf[0],nf[1],nf[2]);
	double l = norm.len();
	for (int i = 0; i < 3; i++) {
	    norm.coo[i] /= l;
	}
	// normalForm() writes a unit normal and -n·ref, so [0,0,1,-5] gives ref (0,0,5) again.
	ref = norm.multiply(-nf[3]/l);
	init();
	M = null;
    }

    public Plane() {
	ref = Point3D.ORIG;
	xax = Point3D.XDIR;
	yax = Point3D.YDIR;
	norm = Point3D.ZDIR;
	M = new double[3][3];
	for (int i = 0; i < 3; i++) {
	    for (int j = 0; j < 3; j++) {
		M[i][j] = (i == j) ? 1.0 : 0.0;
	    }
	}
    }

    public Plane(StlTriF t) {
	ref = new Point3D(t.pts[0]);
	xax = new Point3D(t.pts[1].coo[0] - t.pts[0].coo[0],
			  t.pts[1].coo[1] - t.pts[0].coo[1],
			  t.pts[1].coo[2] - t.pts[0].coo[2]).normalize();
	t.getNorm();
	norm = new Point3D(t.norm[0], t.norm[1], t.norm[2]);
	// With yax = norm × xax, xax × yax gives norm back, matching the three-axis constructor.
	yax = norm.crossprod(xax);
	M = null;
    }
   
    public Plane(StlTriF t, int ptIdx, Point3F xAxis, boolean xAxisNormalized) {
	this( t, ptIdx, new Point3D(xAxis), xAxisNormalized );
    }
    
    public Plane(StlTriF t, int ptIdx, Point3D xAxis, boolean xAxisNormalized) {
	//
	// point is a vertex of the triangle. 
	// xAxis is a local axis (y being perpendicular to the 
	// plane normal and to xAxis) 
	//

	ref = new Point3D(t.pts[ptIdx]);
	if (xAxisNormalized) {
	    xax = xAxis;
	} else {
	    xax = xAxis.normalize();
	}
	
	Point3D p2 = ref.to(t.pts[(ptIdx+1)%3]);
	norm = p2.normalize().crossprod(xax);
	
	Point3D phi = ref.to(t.pts[(ptIdx+2)%3]);

	/* the cross product does not necessarily point in the wanted
	 * direction. Flip the normal if the third vertex of the
	 * triangle lies on its positive side. */
	if (phi.dotprod(norm) > 0) {
	    norm = norm.flip();
	}
	
	yax = norm.crossprod(xax);
	M = null;
    }
   

    public Plane(double[][] m, double d) {
	xax = new Point3D(m[0][0], m[1][0], m[2][0]);
	yax = new Point3D(m[0][1], m[1][1], m[2][1]);
	norm = new Point3D(m[0][2], m[1][2], m[2][2]);
	ref = norm.multiply(d);
	// m is stored as passed, so rotMat() returns that same array.
	M = m;
    }
    
    /**
     * Plane between two spheres.
     */
    public Plane(Sphere s0, Sphere s1) {
	if (s0.overlaps(s1)) {
	    Point3D d = s0.to(s1);
	    Point3D dst = d.normalize();
	    double dist = d.len();
	    // Law of cosines: the circle where the spheres cut lies cosAngle*r0 from s0's centre. With
	    // r0=r1=5 and a distance of 6, cosAngle=0.6 and ref lies 3 from s0, halfway.
	    double cosAngle = (s0.radius*s0.radius
			   + dist*dist
			   - s1.radius*s1.radius)/(2.0*s0.radius*dist);

	    // Outside [-1,1] the spheres have no intersection circle, so ref is placed on one sphere's
	    // surface instead.
	    if (cosAngle < -1) {
		ref = s1.add(dst.flip(), s1.radius);
	    } else if (cosAngle > 1) {
		ref = s0.add(dst, s0.radius);
	    } else {
		// regular, overlapping spheres
		ref = s0.add(dst, cosAngle*s0.radius);
	    }
	    // The normal points from s1 back towards s0.
	    norm = dst.flip();
	} else {
	    Point3D d = s0.to(s1);
	    Point3D dst = d.normalize();
	    // For separate spheres ref lies midway in the gap. With distance 10, r0=2 and r1=4 it lies
	    // 4 from s0's centre, between the surfaces at 2 and 6.
	    ref = s0.add(dst, 0.5*(d.len()+s0.radius-s1.radius));
	    norm = dst.flip();
	}
	init();
	M = null;
    }
   
    /**
     * Rotate the in-plane axes about the normal by the given angle.
     */
    public Plane rotatez(double phi) {
	return rotatez(Math.cos(phi),Math.sin(phi));
    }

    /**
     * Rotate the in-plane axes about the normal, given cosine and sine
     * of the angle.
     */
    public Plane rotatez(double cosphi, double sinphi) {
	// A positive angle turns xax towards yax. At pi/2, xax becomes the old yax and yax becomes
	// minus the old xax.
	Point3D xax1 = xax.multiply(cosphi).add(yax,sinphi);
	Point3D yax1 = xax.multiply(-sinphi).add(yax,cosphi);
	return new Plane(ref, xax1, yax1);
    }

    public double[][] rotMat() {
	// Built once, with xax, yax and norm as columns. Later changes to the public axis fields are
	// not reflected in it.
	if (M == null) {
	    M = new double[3][3];
	    for (int i = 0; i < 3; i++) {
		M[i][0] = xax.coo[i];
		M[i][1] = yax.coo[i];
		M[i][2] = norm.coo[i];
	    }
	}
	return M;
    }
   
    /**
     * Convert a Point given in plane's LCS to WCS.
     */
    public Point3D toWCS(Point3D p) {
	return p.multiply(rotMat()).add(ref);
    }
   
    public Vector<StlTriF> toWCS(Vector<StlTriF> tv) {
	double[][] M = rotMat();
	Vector<StlTriF> res = new Vector<StlTriF>(tv.size());
	for (StlTriF t : tv) {
	    res.add(t.rotate(M).translate(ref));
	}
	return res;
    }

    /**
     * Convert a Point given in plane's LCS to WCS.
     */
    public Point3D toWCS(double x, double y, double z) {
	return toWCS(new Point3D(x, y, z));
    }
    
    /**
     * Derive the in-plane axes from the normal.
     */
    private void init() {
	// This is an exact zero test. Otherwise yax is horizontal and turned 90 degrees from the
	// normal's x/y direction: a normal (1,0,0) gives yax (0,1,0).
	if ((norm.coo[0] == 0) && (norm.coo[1] == 0)) {
	    /* the normal is parallel to the global z axis; use (0,1,0)
	     * as y axis
	     */
	    yax = new Point3D(0,1,0);
	} else {
	    /* yax is the horizontal direction perpendicular to the x/y
	     * projection of the normal
	     */
	    double p = Math.atan2(norm.coo[1], norm.coo[0]) + Math.PI/2;
	    yax = new Point3D(Math.cos(p), Math.sin(p), 0);
	}
	/* xax is the crossprod of yax and norm. */
	xax = yax.crossprod(norm);
    }

    /**
     * Obtain the normal form of this plane.
     */
    public double[] normalForm() {
	double a[] = new double[4];
	a[0] = norm.coo[0];
	a[1] = norm.coo[1];
	a[2] = norm.coo[2];
	// For points in the plane, a·(x,y,z,1) is 0. Ref (0,0,5) with normal z gives [0,0,1,-5].
	a[3] = -norm.dotprod(ref);
	return a;
    }
   
    /**
     * Flip direction of plane
     */
    public Plane negate() {
	// The axes are derived again through init() instead of being mirrored from this plane.
	return new Plane(ref, norm.multiply(-1.0));
    }
   
    /** 
     * Given a point in WCS, split into two point vectors, one of which
     * is parallel to the normal of this plane, and the other is 
     * perpendicular
     */
    public Point3D[] split(Point3D p) {
	// Components are taken relative to ref, not the origin: res[1] is along the normal and res[0]
	// lies in the plane.
	Point3D ref = this.ref.to(p);
	double k = ref.dotprod(norm);
	Point3D[] res = new Point3D[2];
	res[1] = norm.multiply(k);
	res[0] = ref.subtract(res[1]);
	return res;
    }

    /** 
     * see split
     */
    public Point3F[] splitF(Point3F p) {
	Point3F ref = new Point3F(this.ref.to(p));
	double k = ref.dotprod(norm);
	Point3F[] res = new Point3F[2];
	res[1] = new Point3F(norm.multiply(k));
	res[0] = ref.subtract(res[1]);
	return res;
    }

    public double zCompon(Point3D p) {
	return ref.to(p).dotprod(norm);
    }
   
    /**
     * Project a 3D point through this plane to a 2D point (on this plane).
     */
    public PointVec2D project(Point3D p) {
	Point3D po = ref.to(p);
	double x = po.dotprod(xax);
	double y = po.dotprod(yax);
	return new PointVec2D(x,y);
    }

    public PointVec2D project(Point3F p) {
	return project(new Point3D(p));
    }

    public LineSeg2D project(LineSeg3D seg) {
	PointVec2D p1 = this.project(seg.lim[0]);
	PointVec2D p2 = this.project(seg.lim[1]);
	return new LineSeg2D(p1, p2);
    }

    public Vector<LineSeg2D> project(Vector<LineSeg3D> lv) {
	Vector<LineSeg2D> res = new Vector<LineSeg2D>();
	for (LineSeg3D l : lv) {
	    res.add(this.project(l));
	}
	return res;
    }

    public LineSeg2D[] project(StlTri t) {
	PointVec2D n = project(t.normPt());
	PointVec2D[] ps = new PointVec2D[3];
	for (int i = 0; i < 3; i++) {
	    ps[i] = project(t.pts[i]);
	}
	LineSeg2D[] ls = new LineSeg2D[3];
	for (int i = 0; i < 3; i++) {
	    int i0 = i;
	    int i1 = (i+1)%3;
	    PointVec2D dir = ps[i0].to(ps[i1]);
	    // Each edge is stored in the direction that makes the 2D cross product with n positive; a
	    // zero value takes the reversed order.
	    double sign = n.x*dir.y - n.y*dir.x;
	    if (sign > 0) {
		ls[i] = new LineSeg2D(ps[i0],ps[i1]);
	    } else {
		ls[i] = new LineSeg2D(ps[i1],ps[i0]);
	    }
	}
	return ls;
    }

    public LineSeg2D[] project(StlTriF t) {
	StlTri t1 = new StlTri(t);
	return project(t1);
    }

    /**
     * return vector of linesegs
     */
    public Vector<LineSeg2D> project(Stl stl) {
	Vector<LineSeg2D> ls = new Vector<LineSeg2D>(3*stl.trias.size());
	for (StlTri t : stl.trias) {
	    LineSeg2D[] ls1 = project(t);
	    for (int i = 0; i < 3; i++) {
		ls.add(ls1[i]);
	    }
	}
	return ls;
    }

    public Vector<LineSeg2D> project(StlF stl) {
	Vector<LineSeg2D> ls = new Vector<LineSeg2D>(3*stl.trias.size());
	for (StlTriF t : stl.trias) {
	    LineSeg2D[] ls1 = project(t);
	    for (int i = 0; i < 3; i++) {
		ls.add(ls1[i]);
	    }
	}
	return ls;
    }

    public PointVec2D[] project(Bbox3D b) {
	Point3D[] boxPts = b.vertices();
	// The fixed length of 8 holds the corners of a box.
	PointVec2D p[] = new PointVec2D[8];
	for (int i = 0; i < boxPts.length; i++) {
	    p[i] = project(boxPts[i]);
	}
	return p;
    }

    /**
     * Returns a quadrilateral in this plane that is a bit larger than
     * the projection of the box.
     */
    public StlTri[] chop(Bbox3D b) {
	PointVec2D[] p = project(b);
	Bbox2D bb = new Bbox2D(p);
	Point3D[] pr = new Point3D[4];
	// The quad extends 10 units beyond the projected box on every side.
	pr[0] = embed(bb.bb[0].x-10, bb.bb[0].y-10);
	pr[1] = embed(bb.bb[1].x+10, bb.bb[0].y-10);
	pr[2] = embed(bb.bb[1].x+10, bb.bb[1].y+10);
	pr[3] = embed(bb.bb[0].x-10, bb.bb[1].y+10);
	return StlTri.quadr(pr[0], pr[1], pr[2], pr[3]);
    }
   
    /**
     * Embed 2D point to this (3D) plane.
     */
    public Point3D embed(PointVec2D p) {
	double x = p.x;
	double y = p.y;
	return ref.add(xax, x).add(yax, y);
    }

    /**
     * Embed 2D point to this (3D) plane.
     */
    public Point3D embed(double x, double y) {
	return ref.add(xax, x).add(yax, y);
    }

    /**
     * Embed 2D line segment to this (3D) plane.
     */
    public LineSeg3D embed(LineSeg2D l) {
	return new LineSeg3D( embed(l.lim[0]), embed(l.lim[1]) );
    }

    /**
     * Is point on the side of the plane the normal points to (or on the plane).
     */
    public boolean isOutside(Point3D p) {
	// Points on the plane count as both outside and inside.
	return (ref.to(p).dotprod(norm) >= 0);
    }

    /**
     * Is point on the side of the plane opposite to the normal (or on the plane).
     */
    public boolean isInside(Point3D p) {
	return (ref.to(p).dotprod(norm) <= 0);
    }

    /**
     * Is point on the side of the plane opposite to the normal (or on the plane).
     */
    public boolean isInside(Point3F p) {
	return isInside(new Point3D(p));
    }

    /**
     * Intersect plane with line segment. Return intersection point if it's on the line.
     */
    public Point3D inters(LineSeg3D ls) {
	Point3D AB = ref.subtract(ls.lim[0]);
	Point3D CD = ls.lim[1].subtract(ls.lim[0]);
	// k is where the plane cuts the line, as a fraction of the segment. Ref (0,0,5) with normal z
	// and a segment from z=0 to z=10 gives k=0.5. Both ends count as on the segment.
	double k = AB.dotprod(norm)/CD.dotprod(norm);
	if ((k < 0) || (k > 1)) {
	    return null;
	}
	return ls.lim[0].add(CD, k);
    }

    /**
     * Ordered by the offset first, then by the normal's z, y and x parts, compared exactly with no
     * tolerance.
     */
    public int compareTo(Plane plane) {
	double f0[] = normalForm();
	double f1[] = plane.normalForm();
	if (f0[3] > f1[3]) return(1);
	if (f0[3] < f1[3]) return(-1); 
	if (f0[2] > f1[2]) return(1);
	if (f0[2] < f1[2]) return(-1);
	if (f0[1] > f1[1]) return(1);
	if (f0[1] < f1[1]) return(-1);
	if (f0[0] > f1[0]) return(1);
	if (f0[0] < f1[0]) return(-1);
	return 0;
    }
   
    @Override
    public String toString() {
	String s = new String();
	s += "o " + ref.toString();
	s += " x " + xax.toString();
	s += " y " + yax.toString();
	s += " n " + norm.toString();
	return s;
    }
}
