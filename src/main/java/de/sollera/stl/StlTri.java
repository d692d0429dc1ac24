/*
 * Models one triangle of an STL mesh as three Point3D vertices plus a 16-bit color. The unit
 * normal, area and signed origin-tetrahedron volume are computed on first use and cached, and
 * nothing resets them later. Transforms, splitting and halfspace cuts build new triangles from the
 * vertices, plane intersections or the class's other geometry helpers. Collision checks clip one
 * triangle to another's x- or z-projection with chopProjx/chopProjz and then compare heights
 * solved by Cramer's rule; the static list versions first trim the shell with planes through the
 * part's bounding box.
 */
package de.sollera.stl;

import de.jreality.scene.Transformation;

import java.util.Locale;
import java.util.Vector;

/**
 * Elementary STL element: a single triangle (planar mesh element) in 3d
 * space.
 */
public class StlTri {
	/**
	 * Vertex order sets the direction of the normal and the sign of volume(); the array and its
	 * points are shared with any triangle built from them, and uniq replaces entries in place.
	 */
	public Point3D[] pts;
	/**
	 * Cached unit normal; null until getNorm fills it.
	 */
	protected double[] norm;
	/**
	 * Cached area; NaN means not yet computed.
	 */
	protected double A;
	/**
	 * Cached signed volume of the tetrahedron spanned with the origin; NaN means not yet computed.
	 */
	protected double V;
	/**
	 * Packed color: 0 means default grey in rgbCol, otherwise 5 bits each for red, green and blue,
	 * and setRgbCol/randCol also set bit 15.
	 */
	public short col;

	/**
	 * 
	 * @param p
	 *            first point
	 * @param q
	 *            second point
	 * @param r
	 *            third point
	 * @param c
	 *            uint16 color
	 */
	public StlTri(Point3D p, Point3D q, Point3D r, short c) {
		// Vertices are stored by reference, not copied; the caches start unset so the first query
		// computes them.
		col = c;
		pts = new Point3D[3];
		pts[0] = p;
		pts[1] = q;
		pts[2] = r;
		norm = null;
		A = Double.NaN;
		V = Double.NaN;
	}

	
	public StlTri(Point3F p, Point3F q, Point3F r, short c) {
		// Float points are widened to Point3D; the color is kept.
		this(new Point3D(p), new Point3D(q), new Point3D(r), c);
	}

	public StlTri(Point3D p, Point3D q, Point3D r) {
		this(p, q, r, (short) 0);

	}

	public StlTri(StlTriF f) {
		// The color of f is not carried over; the result always has color 0.
		this(f.pts[0], f.pts[1], f.pts[2], (short) 0);
	}

	public double minEdge(){
		// The -1 seed is never returned, because the i==0 branch always overwrites it with the
		// first edge length.
		double minlen = -1;
		for(int i=0;i<3;i++){
			// Edges are taken cyclically: 0→1, 1→2, 2→0.
			double len = pts[i].to(pts[(i+1)%3]).len();
			if(i==0 || len<minlen){
				minlen = len;
			};
		};
		return minlen;
	}
	
	public Point3D normPt() {
		// Called only to fill the norm cache before it is read.
		getNorm();
		return new Point3D(norm[0], norm[1], norm[2]);
	}

	/**
	 * Translate triangle by given vector.
	 * 
	 * @param p
	 *            translate by this vector
	 * @return new triangle translated
	 */
	public StlTri translate(Point3D p) {
		// Adds the same offset to every vertex; the color is kept and this triangle is unchanged.
		return new StlTri(pts[0].add(p), pts[1].add(p), pts[2].add(p), col);
	};



	public StlTri translate(Point3F p) {
		return new StlTri(pts[0].add(p), pts[1].add(p), pts[2].add(p), col);
	};
	public static Vector <StlTri> translate(Vector <StlTri> t, Point3D p) {
		// Builds a new vector and leaves the input vector and its triangles unchanged.
		Vector <StlTri> moved = new Vector <StlTri>();
		for (StlTri t1:t){
			moved.add(t1.translate(p));
		}
		return moved;
	};

	public static Vector <StlTri> translate(Vector <StlTri> t, Point3F p) {
		Vector <StlTri> moved = new Vector <StlTri>();
		for (StlTri t1:t){
			moved.add(t1.translate(p));
		}
		return moved;
	};
 
	/**
	 * Moves each vertex along the unit normal by d[0] when its z is below d[2], otherwise by d[1].
	 * For d = {1, 2, 0}, a vertex at z = -1 moves 1 unit and one at z = 3 moves 2 units, so a
	 * triangle crossing z = 0 can be distorted.
	 */
	public StlTri translate(double d[]) {

		Point3D n = normPt();

		Point3D nc[] = new Point3D[3];
		for (int i = 0; i < 3; i++) {
			if (pts[i].coo[2] < d[2])
				nc[i] = pts[i].add(n, d[0]);
			else
				nc[i] = pts[i].add(n, d[1]);
		}

		return new StlTri(nc[0], nc[1], nc[2], col);
	}

	public StlTri flip(){
		// Swapping the second and third vertex reverses the orientation, so the new triangle's
		// normal and signed volume have the opposite sign.
		return new StlTri(pts[0],pts[2],pts[1],col);
	}

	/**
	 * Half the length of the cross product of edges 0→1 and 1→2. For (0,0,0), (1,0,0), (1,1,0) the
	 * edges are (1,0,0) and (0,1,0), their product is (0,0,1), and A = 0.5.
	 */
	public double area() {
		if (Double.isNaN(A)) {

			Point3D aux[] = new Point3D[3];
			for (int i = 0; i < 3; i++) {
				aux[i] = pts[i];
			}
			Point3D t1 = aux[0].to(aux[1]);
			Point3D t2 = aux[1].to(aux[2]);
			double prod[] = new double[3];
			prod[0] = t1.coo[1] * t2.coo[2] - t1.coo[2] * t2.coo[1];
			prod[1] = t1.coo[2] * t2.coo[0] - t1.coo[0] * t2.coo[2];
			prod[2] = t1.coo[0] * t2.coo[1] - t1.coo[1] * t2.coo[0];
			A = 0.5*Math.sqrt(prod[0] * prod[0] + prod[1] * prod[1]
					+ prod[2] * prod[2]);

		}
		return A;
	}

	/**
	 * compute volume of tetrahedron {0,p0,p1,p2};
	 * 
	 * @return (signed) volume
	 */
	public double volume() {
		// Triple product p2·(p0×p1)/6. For (1,0,0), (0,1,0), (0,0,1) the cross product is (0,0,1),
		// the dot product is 1, and V = 1/6; summing V over a closed, consistently oriented mesh
		// gives its enclosed volume.
		if (Double.isNaN(V)) {
			Point3D v = pts[0].crossprod(pts[1]);
			V = pts[2].dotprod(v) / 6;
		}
		return V;
	}

	/**
	 * compute volume of tetrahedron contained in given halfspace. volume will
	 * be positive if choice of (outside, inside) normal is matching
	 * orientation of triangle otherwise negative.
	 * 
	 * @param pl
	 *            cutting plane with inside/outside
	 * @return (signed) volume
	 */
	public double volume(Plane pl) {
		// nIn counts vertices inside the halfspace and selects how the triangle is broken up
		// before the signed origin-tetrahedron volumes are summed.
		int nIn = 0;
		boolean[] in = new boolean[3];// in[i]=true means point i inside
										// halfspace, otherwise outside
		for (int i = 0; i < 3; i++) {
			boolean inside = pl.isInside(pts[i]);
			if (inside) {
				in[i] = true;
				nIn++;
			} else {
				in[i] = false;
			}
		}
		double vol = 0;
		switch (nIn) {
		case 3:
			// Fully inside: the plain signed volume.
			vol += volume(); // all 3 points inside
			break;
		case 2:// we have to compute volume of a polyhedron with 6 edges
				// (lying in plane, 2*2, 2*1)
			int idx;// contains bottom point (alone, not isInside pl)
			// idx is the single outside vertex; edges idx→idx+1 and idx+2→idx are the two that
			// cross the plane.
			if (!in[0])
				idx = 0;
			else if (!in[1])
				idx = 1;
			else
				idx = 2;
			Point3D in1 = pl.inters(new LineSeg3D(pts[idx], pts[(idx + 1) % 3]));
			Point3D in2 = pl.inters(new LineSeg3D(pts[(idx + 2) % 3], pts[idx]));
			// main triangle from bottom point
			StlTri tria1 = new StlTri(in1, pts[(idx + 1) % 3], in2);
			StlTri tria2 = new StlTri(pts[(idx + 1) % 3], pts[(idx + 2) % 3],
					in2);
			StlTri corner = new StlTri(in1, in2, pts[idx]);
			// The inside quadrilateral contributes through tria1 and tria2; the cut-off corner
			// triangle corner contributes only after central projection onto the plane.
			vol += tria1.volume() + tria2.volume() + corner.projectOrig(pl).volume();
			break;
		case 1:// we have to compute volume of tetrahedron with 3 flat and 3
				// non-flat edges
			int idx2;// contains top point (alone, isInside pl)
			// idx2 is the single inside vertex.
			if (in[0])
				idx2 = 0;
			else if (in[1])
				idx2 = 1;
			else
				idx2 = 2;
			Point3D out1 = pl.inters(new LineSeg3D(pts[idx2],
					pts[(idx2 + 1) % 3]));
			Point3D out2 = pl.inters(new LineSeg3D(pts[(idx2 + 2) % 3],
					pts[idx2]));
			// from top point
			tria2 = new StlTri(out1, pts[(idx2 + 1) % 3], out2);
			StlTri tria3 = new StlTri(out2, pts[(idx2 + 1) % 3],
					pts[(idx2 + 2) % 3]);
			// The inside corner triangle counts as it is; the two outside pieces count only after
			// central projection onto the plane.
			vol += new StlTri(pts[idx2], out1, out2).volume();// mostly not
																// flat
			vol += tria2.projectOrig(pl).volume();
			vol += tria3.projectOrig(pl).volume();
			break;
		case 0:
			// Fully outside: only the projection of the whole triangle onto the plane counts.
			vol += projectOrig(pl).volume();
			break;
		}
		return vol;
	}

	/**
	 * magnify a triangle such that the distance of its vertices to its center
	 * of mass is extended by factor ep
	 * 
	 * @param ep
	 *            multiply distance of vertices to com by ep
	 * @return new (magnify) triangle
	 */
	public StlTri magnify(double ep) {
		// ep == 1 returns this object itself rather than a copy.
		if (ep == 1)
			return this;
		double cm[] = cm();
		double dp[][] = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				// Each vertex moves to ep·p + (1−ep)·cm. With p = (3,0,0), cm = (1,0,0) and ep = 2
				// this gives (5,0,0), doubling the distance from 2 to 4; ep = 0 collapses the
				// triangle onto its centroid.
				dp[i][j] = ep * pts[i].coo[j] + (1 - ep) * cm[j];
			}
		}
		Point3D p[] = new Point3D[3];
		for (int i = 0; i < 3; i++) {
			p[i] = new Point3D(dp[i]);
		}
		return new StlTri(p[0], p[1], p[2], col);
	}

	public double[] cm() {
		double cm[] = new double[3];
		for (int i = 0; i < 3; i++) {
			// The centroid is the arithmetic mean of the three vertices.
			cm[i] = (pts[0].coo[i] + pts[1].coo[i] + pts[2].coo[i]) / 3;
		}
		return cm;
	}

	/**
	 * Midpoint subdivision: mc[i] halves edge i→i+1, which gives three corner triangles and one
	 * centre triangle. Each has a quarter of the area and keeps the parent's orientation and
	 * color.
	 */
	public StlTri[] split() {
		Point3D mc[] = new Point3D[3];
		for (int i = 0; i < 3; i++) {
			Point3D diff = pts[i].to(pts[(i + 1) % 3]);
			mc[i] = pts[i].add(diff, 0.5);
		}
		StlTri t[] = new StlTri[4];
		t[0] = new StlTri(pts[0], mc[0], mc[2], col);
		t[1] = new StlTri(mc[0], mc[1], mc[2], col);
		t[2] = new StlTri(mc[0], pts[1], mc[1], col);
		t[3] = new StlTri(pts[2], mc[2], mc[1], col);
		return t;
	}

	/**
	 * refine the triangle such that no individual area exceeds given bound
	 * 
	 * @param maxArea
	 *            upper bound >0
	 * @return vector of refined triangles
	 */
	public Vector<StlTri> splitArea(double maxArea) {
		Vector<StlTri> v = new Vector<StlTri>();
		// This negated test also rejects NaN as well as zero and negative bounds, returning an
		// empty vector.
		if (!(maxArea > 0))
			return v;
		if (this.area() <= maxArea)
			v.add(this);
		else
			for (StlTri t : split()) {
				if (t.area() <= maxArea)
					v.add(t);
				else
					v.addAll(t.splitArea(maxArea));
			}
		return v;
	}

	/**
	 * refine the triangle such that no individual area exceeds given bound
	 * 
	 * @param maxArea
	 *            upper bound >0
	 * @param minEdge
	 *            triangles with an edge not longer than this are not split
	 *            further, >0
	 * @return vector of refined triangles
	 */
	public Vector<StlTri> splitArea(double maxArea, double minEdge) {
		Vector<StlTri> v = new Vector<StlTri>();
		if (!(maxArea > 0) || !(minEdge > 0))
			return v;
		// Shortest-edge stop: pieces whose shortest edge is at most minEdge are kept even when
		// their area exceeds maxArea, which bounds the depth for slivers.
		if (this.area() <= maxArea || this.minEdge() <= minEdge)
			v.add(this);
		else
			for (StlTri t : split()) {
				if (t.area() <= maxArea || t.minEdge() <= minEdge)
					v.add(t);
				else
					v.addAll(t.splitArea(maxArea,minEdge));
			}
		return v;
	}

	
	/**
	 * cut away from this all point outside of halfspace
	 * @param pa plane to cut with and inside/outside specification
	 * @param  cuts cut lines are inserted here; gives opportunity to fill holes
	 * @return vector of arbitrary number of spatial triangles defining a 3D
	 *         mesh
	 */
	public Vector<StlTri> minus(Plane pa, Vector<LineSeg3D> cuts) {
		// small = -1 lets every piece pass the area test, so nothing is dropped.
		return minus(pa, -1, cuts);
	}

	/**
	 * cut away from this all point outside of halfspace
	 * @param pa plane to cut with and inside/outside specification
	 * @return vector of arbitrary number of spatial triangles defining a 3D
	 *         mesh
	 */
	public Vector<StlTri> minus(Plane pa) {
		// Same cut without dropping pieces and without collecting cut lines.
		return minus(pa, -1, null);
	}

	/**
	 * central projection of this triangle from the origin onto plane
	 * 
	 * @param pl
	 *            plane for projection
	 * @return projected triangle with same color
	 */
	public StlTri projectOrig(Plane pl) {
		Point3D p0[] = new Point3D[3];
		getNorm();
		for (int i = 0; i < 3; i++) {
			// Scales each vertex by (ref·n)/(p·n) so it lands on the plane along its ray from the
			// origin. For the plane z = 2 and the vertex (1,1,1) the factor is 2, which moves the
			// vertex to (2,2,2).
			double factor = pl.ref.dotprod(pl.norm) / pts[i].dotprod(pl.norm);
			p0[i] = pts[i].multiply(factor);
		}
		return new StlTri(p0[0], p0[1], p0[2], col);
	}

	/**
	 * cut away from this all point outside of halfspace
	 * @param pl plane to cut with and inside/outside specification
	 * @param small threshold for small triangles; triangles with a smaller area are dropped
	 * @param  cuts cut lines are inserted here; gives opportunity to fill holes
	 * @return vector of arbitrary number of spatial triangles defining a 3D
	 *         mesh
	 */
	public Vector<StlTri> minus(Plane pl, double small, Vector<LineSeg3D> cuts) {
		int nIn = 0;
		boolean[] in = new boolean[3];// in[i]=true means point i inside
										// halfspace, otherwise outside
		for (int i = 0; i < 3; i++) {
			boolean inside = pl.isInside(pts[i]);
			if (inside) {
				in[i] = true;
				nIn++;
			} else {
				in[i] = false;
			}
		}
		// Pieces are kept only when their area is at least small, so a negative small keeps
		// everything.
		Vector<StlTri> v = new Vector<StlTri>();
		switch (nIn) {
		case 3:
			if (area() >= small)
				v.add(this);
			// all 3 points inside
			break;
		case 2:
			int idx;// contains bottom point ( not isInside pl)
			if (!in[0])
				idx = 0;
			else if (!in[1])
				idx = 1;
			else
				idx = 2;
			Point3D in1 = pl.inters(new LineSeg3D(pts[idx], pts[(idx + 1) % 3]));
			Point3D in2 = pl.inters(new LineSeg3D(pts[(idx + 2) % 3], pts[idx]));
			// If either edge yields no intersection, the whole triangle is kept unsplit.
			if (in1 == null || in2 == null) {
				if (area() >= small)
					v.add(this);
			} else {
				// The inside quadrilateral in1, p(idx+1), p(idx+2), in2 is split into two
				// triangles along the diagonal from p(idx+1) to in2.
				StlTri tria1 = new StlTri(in1, pts[(idx + 1) % 3], in2, col);// main
																				// triangle
																				// from
																				// bottom
																				// point
				StlTri tria2 = new StlTri(pts[(idx + 1) % 3], pts[(idx + 2) % 3], in2, col);
				if (tria1.area() >= small)
					v.add(tria1);
				if (tria2.area() >= small)
					v.add(tria2);
			}
			if (cuts != null && in1 != null && in2 != null) {
				// The cut segment runs in1→in2, and is recorded only when both intersections
				// exist.
				cuts.add(new LineSeg3D(in1, in2));
			}
			break;
		case 1:
			int idx2;// contains top point
			if (in[0])
				idx2 = 0;
			else if (in[1])
				idx2 = 1;
			else
				idx2 = 2;
			Point3D out1 = pl.inters(new LineSeg3D(pts[idx2],
					pts[(idx2 + 1) % 3]));
			Point3D out2 = pl.inters(new LineSeg3D(pts[(idx2 + 2) % 3],
					pts[idx2]));
			// With one inside vertex only its corner triangle survives; if an intersection is
			// missing, nothing is kept.
			if (out1 != null && out2 != null) {
				StlTri tria2 = new StlTri(pts[idx2], out1, out2, col);// mostly
																		// not
																		// flat
				if (tria2.area() >= small)
					v.add(tria2);
			}
			if (cuts != null && out1 != null && out2 != null) {
				// This segment is stored as out2→out1, the reverse of the two-inside case.
				cuts.add(new LineSeg3D(out2, out1));
			}
			break;
		case 0:
			// All vertices outside: the result is empty.
			break;
		}
		return v;
	}

	public String toString() {
		// Writes one vertex per line using the platform line separator.
		final String l_sep = System.getProperty("line.separator");
		String s1 = new String();
		for (int i = 0; i < 3; i++) {
			s1 += pts[i].toString() + l_sep;
		}
		return s1;
	}

	public static short randCol() {
		// Random value from 0 to 32766 in the low 15 bits; setting bit 15 makes the short negative
		// and never 0, so rgbCol always decodes it rather than using grey.
		short col = (short) (Short.MAX_VALUE * Math.random());
		col |= 1 << 15;
		return col;
	}

	public StlTri rotatez(double cosa, double sina) {
		// Rotates each vertex with Point3D.rotatez using the same arguments; the color is kept.
		return new StlTri(pts[0].rotatez(cosa, sina),
				pts[1].rotatez(cosa, sina), pts[2].rotatez(cosa, sina),
				col);
	}

	public StlTri rotate(double rotMatrix[][]) {

		// Applies the same matrix to each vertex through Point3D.rotate.
		Point3D p0 = pts[0].rotate(rotMatrix), p1 = pts[1].rotate(rotMatrix), p2 = pts[2]
				.rotate(rotMatrix);
		return new StlTri(p0, p1, p2, col);
	}

	public StlTri rotate(Transformation tf){
		// Transforms each vertex with the jReality Transformation through Point3D.rotate.
		Point3D tmp[] = new Point3D[3];
		for(int i=0;i<3;i++){
			tmp[i] = pts[i].rotate(tf);
		}
		return new StlTri(tmp[0],tmp[1],tmp[2],col);
	}
	public StlTri rotateB(double rotMatrix[][]) {

		Point3D p0 = pts[0].rotateB(rotMatrix), p1 = pts[1].rotateB(rotMatrix), p2 = pts[2]
				.rotateB(rotMatrix);
		return new StlTri(p0, p1, p2, col);
	}

	public static StlTri[] quadr(Point3D p0, Point3D p1, Point3D p2, Point3D p3) {
		// Color 0 gives the default grey in rgbCol.
		return quadr(p0, p1, p2, p3, (short) 0);
	}

	public static StlTri[] quadr(Point3D p0, Point3D p1, Point3D p2,
			Point3D p3, short col) {// quadrilateral into two triangles
		// Splits the quadrilateral along the diagonal p0–p2; both triangles follow the cyclic
		// order p0..p3, so for a planar quad they share its orientation.
		StlTri quadr[] = new StlTri[2];
		quadr[0] = new StlTri(p0, p1, p2, col);
		quadr[1] = new StlTri(p0, p2, p3, col);
		return quadr;
	}

	public double distance(Point3D r) {
		// limit -1 disables the early exit.
		return distance(r, -1);
	}

	public double distance(Point3D r, double limit) {
		// A zero-area triangle has no usable plane, so the nearest vertex distance is returned
		// instead.
		if (this.area() == 0)
			return Math.min(Math.min(r.distance(this.pts[0]),
					r.distance(this.pts[1])), r.distance(this.pts[2]));

		Plane pl = new Plane(pts[0], normPt());
		// distance of r from the plane
		double len = pl.split(r)[1].len();
		// When the plane alone is already farther than limit, limit itself is returned rather than
		// the true distance.
		if (limit >= 0 && len > limit)
			return limit;
		
		PointVec2D b,c;//start points of edges
		// The edge segments below start at the 2D origin, so the code treats vertex 0 as that
		// origin.
		b=pl.project(pts[1]);c=pl.project(pts[2]);PointVec2D p=pl.project(r);
		double det = determinant(b.x,c.x,b.y,c.y);
		// Cramer's rule solves p = s·b + t·c, giving barycentric-style coordinates of the
		// projected point.
		double s = determinant(p.x,c.x,p.y,c.y)/det,t=determinant(b.x,p.x,b.y,p.y)/det;
		double dist2=Double.POSITIVE_INFINITY;
		// Inside when s, t ≥ 0 and s + t ≤ 1: only the plane distance remains.
		if (s >= 0 && t>=0 && (s+t)<=1){
			//p belongs to triangle
			return len;
		}
		if(t<=0){//lside
			//dist2 = distance in plane from p to segment 0->b
			double aux = p.dotproduct(b)/b.lenSq();
			// The projection parameter is clamped to [0,1] so the nearest point stays on the
			// segment, an endpoint included.
			if (aux < 0)
		        aux = 0;
		    else if (aux > 1)
		        aux = 1;
		    dist2 = p.distance(b.multiply(aux));
		}
		// Outside two edges, the nearer of both counts, so each edge that p lies beyond is measured.
		if(s<=0){//r-side
			//dist2 = distance in plane from p to segment 0->c
			double aux = p.dotproduct(c)/c.lenSq();
			if (aux < 0)
		        aux = 0;
		    else if (aux > 1)
		        aux = 1;
		    dist2 = Math.min(dist2, p.distance(c.multiply(aux)));
		}
		if(s+t>1){
			// The point lies beyond edge b→c and is measured against that edge.
			PointVec2D e = c.subtract(b);
			PointVec2D ep= p.subtract(b);
			// vector from b to point projected to line segment
		    double aux = ep.dotproduct(e)/e.lenSq();
		    if (aux < 0)
		        aux = 0;
		    else if (aux > 1)
		        aux = 1;
		    dist2= Math.min(dist2, ep.distance(e.multiply(aux)));
		}
		// Combines the plane distance and the in-plane distance; for len 3 and dist2 4 the result
		// is 5.
		return Math.hypot(len, dist2);
	}

	public String toPltString() {
		final String l_sep = System.getProperty("line.separator");
		String s1 = new String();
		for (int i = 0; i < 3; i++) {
			s1 += pts[i].toString() + l_sep;
		}
		// Repeats the first vertex so the output forms a closed polyline.
		return s1 + pts[0].toString() + l_sep;
	}

	/**
	 * Unit normal from the cross product of edges 0→1 and 1→2. A zero-area triangle gives length
	 * 0, so every component becomes NaN. The cached array itself is returned, so writing to it
	 * changes the cache.
	 */
	public double[] getNorm() {
		if (norm == null) {
			Point3D t1 = pts[0].to(pts[1]);
			Point3D t2 = pts[1].to(pts[2]);
			norm = new double[3];
			norm[0] = t1.coo[1] * t2.coo[2] - t1.coo[2] * t2.coo[1];
			norm[1] = t1.coo[2] * t2.coo[0] - t1.coo[0] * t2.coo[2];
			norm[2] = t1.coo[0] * t2.coo[1] - t1.coo[1] * t2.coo[0];
			double length = Math.sqrt(norm[0] * norm[0] + norm[1] * norm[1]
					+ norm[2] * norm[2]);
			for (int i = 0; i < 3; i++) {
				norm[i] /= length;
			}
		}
		return norm;
	}

	public float[] rgbCol() {
		float f[] = new float[3];
		if (col == 0) {
			f[0] = f[1] = f[2] = 0.8f;
		} else {

			// Red sits in bits 10–14, green in bits 5–9 and blue in bits 0–4. Each value is
			// divided by 32, so 31 maps to 0.96875 and 16 to 0.5.
			f[0] = ((col >>> 10) & 31) / 32.0f;
			f[1] = ((col >>> 5) & 31) / 32.0f;
			f[2] = (col & 31) / 32.0f;
		}
		return f;
	}

	public void setRgbCol(float r, float g, float b) {
		// Each channel is scaled by 32, truncated and masked to 5 bits, so 0.5 becomes 16.
		int i[] = { (int) (r * 32.0f), (int) (g * 32.0f), (int) (b * 32.0f) };
		col = (short) (i[0] & 31);
		col <<= 5;
		col |= (i[1] & 31);
		col <<= 5;
		col |= (i[2] & 31);
		// Bit 15 keeps the color nonzero even for black, so it is not read as the default grey.
		col |= 1 << 15;
	}

	public String vrmlAppea(int option, String DEF) {
		String s0 = new String();
		s0 = s0 + "Appearance { material Material { diffuseColor";
		s0 = s0 + rgbColStr();
		// Transparency 0.1 is added unless bit value 4 of option is set.
		if ((option & 4) == 0) {
			s0 = s0 + " transparency 0.1 ";
		}
		s0 = s0 + " } }";
		return s0;
	}

	public String x3dAppea(int option, String DEF) {
		String s0 = new String();
		// DEF is appended after each element.
		s0 = s0 + "<Appearance>" + DEF;
		s0 = s0 + "<Material diffuseColor='";
		s0 = s0 + rgbColStr() + "'/>" + DEF;
		s0 = s0 + "</Appearance>" + DEF;
		return s0;
	}

	public String rgbColStr() {
		float f[] = rgbCol();
		String s = "";
		for (int i = 0; i < 3; i++) {
			// Locale.US forces a dot as the decimal separator; each value gets a leading space,
			// which the material strings rely on.
			s += " " + String.format(Locale.US, "%.2f", f[i]);
		}
		return s;
	}

	/**
	 * compute the tilt angle (0 .. PI radians) between this triangle and
	 * another arg
	 * 
	 * @param arg
	 *            triangle for test
	 * @return tilt angle, 0 for parallel triangles of equal orientation
	 */
	public double tilt(StlTri arg) {
		// acos of the dot product of the two unit normals: 0 for the same orientation, PI for
		// opposite orientations.
		return Math.acos(this.normPt().dotprod(arg.normPt()));
	}

	public static double determinant(double x1, double x2, double y1, double y2) {
		// Determinant of the 2×2 matrix with rows (x1, x2) and (y1, y2).
		return x1 * y2 - x2 * y1;
	}


	/**
	 * project onto x-plane, then cut with one projected edge of argument at a
	 * time
	 * 
	 * @param arg
	 *            for projection and cutting
	 * @return list of resulting triangles
	 */
	public Vector<StlTri> chopProjx(StlTri arg) {
		Point3D e[] = new Point3D[3];
		for (int i = 0; i < 3; i++) {
			e[i] = arg.pts[i].to(arg.pts[(i + 1) % 3]);
		}
		// Each normal is perpendicular to one of arg's edges within the y-z plane and has x
		// component 0, so the plane contains the x direction and clips by the edge of arg's
		// x-projection.
		Point3D norm = new Point3D(0, e[0].coo[2], -e[0].coo[1]);
		// The sign is flipped so the next edge does not point along the normal, which orients all
		// three planes the same way relative to arg's projected triangle.
		if (norm.dotprod(e[1]) > 0)
			norm = norm.multiply(-1);
		Plane pl = new Plane(arg.pts[0], norm);
		// The three planes are applied in turn, each cutting every piece left by the previous one.
		Vector<StlTri> v1 = this.minus(pl);
		norm = new Point3D(0, e[1].coo[2], -e[1].coo[1]);
		if (norm.dotprod(e[2]) > 0)
			norm = norm.multiply(-1);
		pl = new Plane(arg.pts[1], norm);
		Vector<StlTri> v2 = new Vector<StlTri>();
		for (StlTri t1 : v1) {
			v2.addAll(t1.minus(pl));
		}
		norm = new Point3D(0, e[2].coo[2], -e[2].coo[1]);
		if (norm.dotprod(e[0]) > 0)
			norm = norm.multiply(-1);
		pl = new Plane(arg.pts[2], norm);
		Vector<StlTri> ret = new Vector<StlTri>();
		for (StlTri t1 : v2) {
			ret.addAll(t1.minus(pl));
		}
		return ret;
	}

	/**
	 * project onto X/Y/Z-plane depending, then cut with one projected edge of
	 * argument at a time
	 * 
	 * @param arg
	 *            for projection and cutting
	 * @param dir
	 *            0:x, 1:y, 2:z
	 * @return list of resulting triangles
	 */
	public Vector<StlTri> chopProjz(StlTri arg, int dir) {
		Point3D e[] = new Point3D[3];
		for (int i = 0; i < 3; i++) {
			e[i] = arg.pts[i].to(arg.pts[(i + 1) % 3]);
		}
		Point3D norm;
		switch (dir) {
		case 1:
			// Case 1 makes the planes contain the y direction and case 2 the z direction; any
			// other dir falls back to x as in chopProjx.
			norm = new Point3D(e[0].coo[2], 0, -e[0].coo[0]);
			break;
		case 2:
			norm = new Point3D(e[0].coo[1], -e[0].coo[0], 0);
			break;
		default:
			norm = new Point3D(0, e[0].coo[2], -e[0].coo[1]);
			break;
		}
		if (norm.dotprod(e[1]) > 0)
			norm = norm.multiply(-1);
		Plane pl = new Plane(arg.pts[0], norm);
		Vector<StlTri> v1 = this.minus(pl);
		switch (dir) {
		case 1:
			norm = new Point3D(e[1].coo[2], 0, -e[1].coo[0]);
			break;
		case 2:
			norm = new Point3D(e[1].coo[1], -e[1].coo[0], 0);
			break;
		default:
			norm = new Point3D(0, e[1].coo[2], -e[1].coo[1]);
			break;
		}
		if (norm.dotprod(e[2]) > 0)
			norm = norm.multiply(-1);
		pl = new Plane(arg.pts[1], norm);
		Vector<StlTri> v2 = new Vector<StlTri>();
		for (StlTri t1 : v1) {
			v2.addAll(t1.minus(pl));
		}
		switch (dir) {
		case 1:
			norm = new Point3D(e[2].coo[2], 0, -e[2].coo[0]);
			break;
		case 2:
			norm = new Point3D(e[2].coo[1], -e[2].coo[0], 0);
			break;
		default:
			norm = new Point3D(0, e[2].coo[2], -e[2].coo[1]);
			break;
		}
		if (norm.dotprod(e[0]) > 0)
			norm = norm.multiply(-1);
		pl = new Plane(arg.pts[2], norm);
		Vector<StlTri> ret = new Vector<StlTri>();
		for (StlTri t1 : v2) {
			ret.addAll(t1.minus(pl));
		}
		return ret;
	}

	/**
	 * parallel projection in x (for collision check between STLs)
	 * 
	 * @param arg
	 *            polytope
	 * @param tricut
	 *            with arg first?
	 * @return cut of projection of this against arg in x-projection
	 * 
	 */
	public double leftCollides(StlTri arg, boolean tricut) {
		double val = Double.POSITIVE_INFINITY;
		// arg's normal x component equals the det used below, up to scaling. When it is 0, arg's
		// x-projection is degenerate, so the roles are swapped with tricut inverted; if both
		// triangles are degenerate, 0 is returned.
		if (arg.getNorm()[0] == 0) {
			if (getNorm()[0] == 0)
				return 0;
			return arg.leftCollides(this, !tricut);
		};
		Vector<StlTri> v1 = chopProjx(arg);
		// No overlap of the projections means no collision, which is reported as infinity.
		if (v1.size() == 0)
			return val;
		boolean backcut = false;
		Point3D e[] = new Point3D[2];
		e[0] = arg.pts[0].to(arg.pts[1]);
		e[1] = arg.pts[0].to(arg.pts[2]);
		for (StlTri t1 : v1) {
			for (int p = 0; p < 3; p++) {
				double x = t1.pts[p].coo[0], y = t1.pts[p].coo[1], z = t1.pts[p].coo[2];
				y -= arg.pts[0].coo[1];
				z -= arg.pts[0].coo[2];
				// cramers rule
				double det = LineSeg2D.det(e[0].coo[1], e[1].coo[1],
						e[0].coo[2], e[1].coo[2]);
				// Cramer's rule writes the vertex's (y,z) offset from arg.pts[0] as a·e0 + a2·e1;
				// equ is then arg's plane x at that spot.
				double a = LineSeg2D.det(y, e[1].coo[1], z, e[1].coo[2]) / det;
				double a2 = LineSeg2D.det(e[0].coo[1], y, e[0].coo[2], z) / det;
				// plug into x equation
				double equ = arg.pts[0].coo[0] + a * e[0].coo[0] + a2
						* e[1].coo[0];
				// With tricut, vertices with x ≥ equ give a gap x − equ; otherwise vertices with x
				// ≤ equ give equ − x. val keeps the smallest gap, for example equ 2 and x 5 give
				// 3.
				if ((x >= equ && tricut)) {
					// collision detected ignore other points
					if (backcut)
						return 0;
					val = Math.min(val, x - equ);
					continue;
				} else if ((x <= equ && !tricut)) {
					if (backcut)
						return 0;
					// collision detected
					val = Math.min(val, equ - x);
					continue;
				} else {
					// A vertex on the other side, after or (through backcut) before one on the
					// expected side, means the pieces cross arg.
					if (val != Double.POSITIVE_INFINITY)
						return 0;
					backcut = true;// negative value found
				}
			}
		}
		return val;
	}

	
	/**
	 * vertical projection in z
	 * 
	 * @param arg
	 *            polytope
	 * @param tricut
	 *            with arg first?
	 * @return cut of projection of this against arg in z-projection
	 * 
	 */
	public double downCollides(StlTri arg, boolean tricut) {
		double val = Double.POSITIVE_INFINITY;
		// The same scheme as leftCollides, projected along z: the (x,y) offset is solved and arg's
		// plane z is compared with the vertex z.
		if (arg.getNorm()[2] == 0) {
			if (getNorm()[2] == 0)
				return 0;
			return arg.downCollides(this, !tricut);
		};
		Vector<StlTri> v1 = chopProjz(arg,2);
		if (v1.size() == 0)
			return val;
		boolean backcut = false;
		Point3D e[] = new Point3D[2];
		e[0] = arg.pts[0].to(arg.pts[1]);
		e[1] = arg.pts[0].to(arg.pts[2]);
		for (StlTri t1 : v1) {
			for (int p = 0; p < 3; p++) {
				double x = t1.pts[p].coo[0], y = t1.pts[p].coo[1], z = t1.pts[p].coo[2];
				x -= arg.pts[0].coo[0];
				y -= arg.pts[0].coo[1];
				// cramers rule
				double det = LineSeg2D.det(e[0].coo[0], e[1].coo[0],
						e[0].coo[1], e[1].coo[1]);
				double a = LineSeg2D.det(x, e[1].coo[0], y, e[1].coo[1]) / det;
				double a2 = LineSeg2D.det(e[0].coo[0], x, e[0].coo[1], y) / det;
				// plug into z equation
				double equ = arg.pts[0].coo[2] + a * e[0].coo[2] + a2
						* e[1].coo[2];
				if ((z >= equ && tricut)) {
					// collision detected ignore other points
					if (backcut)
						return 0;
					val = Math.min(val, z - equ);
					continue;
				} else if ((z <= equ && !tricut)) {
					if (backcut)
						return 0;
					// collision detected
					val = Math.min(val, equ - z);
					continue;
				} else {
					if (val != Double.POSITIVE_INFINITY)
						return 0;
					backcut = true;// negative value found
				}
			}
		}
		return val;
	}
	
	/**
	 * is this point cloud inside polytope arg (from left)?
	 * 
	 * @param arg
	 *            polytope as list of tetrahedra
	 * @param tricut
	 *            point cloud against arg first?
	 * @return distance if no collision happens, otherwise 0
	 */
	public double leftCollides(Vector<StlTri> arg, boolean tricut) {
		double min = Double.POSITIVE_INFINITY;
		// Minimum over all triangles of arg, stopping early at 0.
		for (StlTri t1 : arg) {
			min = Math.min(min, leftCollides(t1, tricut));
			if (min == 0)
				return 0;
		}
		return min;
	}
	
	/**
	 * is this point cloud inside polytope arg (from left/down)?
	 * 
	 * @param arg
	 *            polytope as list of tetrahedra
	 * @return distance if no collision happens, otherwise 0
	 */
	public double downCollides(Vector<StlTri> arg) {
		double min = Double.POSITIVE_INFINITY;
		for (StlTri t1 : arg) {
			// tricut is fixed to true here.
			min = Math.min(min, downCollides(t1, true));
			if (min == 0)
				return 0;
		}
		return min;
	}

	/**
	 * is this polytope inside polytope arg (from left)?
	 * 
	 * @param part
	 *            solid STL to check against wt
	 * @param wt
	 *            wide table STL
	 * @param tricut
	 *            point cloud against arg first?
	 * @return distance if no collision happens, otherwise 0
	 */
	public static double leftCollides(Vector<StlTri> part,
			Vector<StlTri> wt, boolean tricut) {
		// Clips wt with planes through the box corners bb[0] and bb[1] normal to y, using
		// Stl.minus with -1 and false, before the per-triangle checks.
		Bbox3D box = new Bbox3D(part);
		// remove triangles that cannot contribute (bounding-box aided cut)
		Point3D norm = new Point3D(0, -1, 0);
		Plane pl = new Plane(box.bb[0], norm);
		Stl stl = new Stl(wt,"").minus(pl,-1,false);
		norm = new Point3D(0, 1, 0);
		stl = stl.minus(new Plane(box.bb[1], norm),-1,false);

		double min = Double.POSITIVE_INFINITY;
		for (StlTri t1 : part) {
			// Checks each part triangle against the trimmed shell's triangles and keeps the
			// minimum.
			min = Math.min(min, t1.leftCollides(stl.trias, tricut));
			if (min == 0)
				return 0;
		}
		return min;
	}

	
	/**
	 * is this polytope inside polytope arg (from left/down)?
	 * 
	 * @param part
	 *            polytope as list of tetrahedra
	 * @param wt
	 *            shell as list of triangles
	 * @return distance if no collision happens, otherwise 0
	 */
	public static double downCollides(Vector<StlTri> part, Vector<StlTri> wt) {
		// The z-projection check trims wt in both x and y, using planes through the box corners.
		Bbox3D box = new Bbox3D(part);
		Point3D norm = new Point3D(-1, 0, 0);
		Plane pl = new Plane(box.bb[0], norm);
		Stl stl = new Stl(wt,"").minus(pl,-1,false);
		norm = new Point3D(1, 0, 0);
		stl = stl.minus(new Plane(box.bb[1], norm),-1,false);
		norm = new Point3D(0, -1, 0);
		stl = stl.minus(new Plane(box.bb[0], norm),-1,false);
		norm = new Point3D(0, 1, 0);
		stl = stl.minus(new Plane(box.bb[1], norm),-1,false);
		double min = Double.POSITIVE_INFINITY;
		for (StlTri t1 : part) {
			min = Math.min(min, t1.downCollides(stl.trias));
			if (min == 0)
				return 0;
		}
		return min;
	}
	/**
	 * merge duplicate vertices in a list of triangles by replacing later pts
	 * by first occurrence
	 * 
	 * @param v
	 *            vector of triangles
	 * @param begin
	 *            start processing at v[begin]
	 * @param end
	 *            number of preceding triangles searched for each triangle
	 * @param eps
	 *            points closer together than this are merged
	 */
	public static void uniq(Vector<StlTri> v, int begin, int end, float eps) {
		// Triangle 0 has no predecessors, so processing starts at index 1 or later. For i = 25 and
		// end = 20, triangles 5 to 24 are searched.
		for (int i = Math.max(begin, 1); i < v.size(); i++) {
			StlTri t1 = v.elementAt(i);
			for (int k = 0; k < 3; k++) {
				int ret[] = firstPt(v, t1.pts[k], i - end, i, eps);
				if (ret[0] < 0)
					continue;
				// The vertex is replaced by the earlier Point3D object itself, so merged triangles
				// share point instances. Cached norm, A and V of t1 are left as they were.
				t1.pts[k] = v.elementAt(ret[0]).pts[ret[1]];
			}
		}
	}
	/**
	 * merge duplicate vertices in a list of triangles by replacing later pts
	 * by first occurrence
	 * 
	 * @param v
	 *            vector of triangles
	 * @param eps
	 *            points closer together than this are merged
	 */
	public static void uniq(Vector<StlTri> v, float eps) {
		// Searches the 20 preceding triangles for each triangle, starting at index 1.
		uniq(v,1,20,eps);
	}

	/**
	 * search vertices of triangles in tt whether one of them equals Point3D p
	 * 
	 * @param tt
	 *            vector of triangles
	 * @param p
	 *            search vertices of tt for p
	 * @param end
	 *            stop before (excluding) tt[end]
	 * @param eps
	 *            equality region; two points within a region of eps are
	 *            declared equal
	 * @return pair of int: triangle_index, vertex_index; {-1,-1} if not found
	 */
	public static int[] firstPt(Vector<StlTri> tt, Point3D p, int end, float eps) {
		// Searches from the first triangle.
		return firstPt(tt,p,0,end,eps);
	}

	/**
	 * search vertices of triangles in tt whether one of them equals Point3D p
	 * 
	 * @param tt
	 *            vector of triangles
	 * @param p
	 *            search vertices of tt for p
	 * @param begin
	 *            start search at tt[begin]
	 * @param end
	 *            stop before (excluding) tt[end]
	 * @param eps
	 *            equality region; two points within a region of eps are
	 *            declared equal
	 * @return pair of int: triangle_index, vertex_index; {-1,-1} if not found
	 */
	public static int[] firstPt(Vector<StlTri> tt, Point3D p, int begin, int end, float eps) {
		int ret[] = new int[2];
		ret[0] = -1;
		ret[1] = -1;
		// end is clamped to the vector size and begin to 0, so out-of-range bounds cannot fail.
		end = Math.min(end, tt.size());
		for (int i = Math.max(begin, 0); i < end; i++) {
			StlTri t1 = tt.elementAt(i);
			for (int j = 0; j < 3; j++) {
				// The first match in triangle order, then vertex order, wins; the test is
				// inclusive, so eps 0 matches only points at distance 0.
				if (t1.pts[j].distance(p) <= eps) {
					ret[0] = i;
					ret[1] = j;
					return ret;
				}
			}
		}
		return ret;
	}

}
