/*
 * Represents a line segment by its end points and tests whether it meets triangles of STL facet
 * lists. Every test solves the same 3×3 system, lim[0] + ζ·(lim[1] − lim[0]) = p0 + η·(p1 − p0) +
 * ξ·(p2 − p0), by Cramer's rule using det. A hit needs η ≥ 0, ξ ≥ 0 and η + ξ ≤ 1, and the sign of
 * ζ tells on which side of lim[0] the facet lies. The list methods apply the single-facet tests to
 * each facet and count or combine the results. hitDist turns ζ into a distance, which firstHit
 * uses to choose the nearest facet.
 */
package de.sollera.stl;

import java.util.Vector;

public class LineSeg3D {

	/**
	 * lim[0] is the start point and lim[1] − lim[0] is the direction every test uses; the Point3D
	 * constructor stores the given objects, while the other constructors build new points.
	 */
	public Point3D[] lim;

	public LineSeg3D(Point3D p1, Point3D p2) {
		lim = new Point3D[2];
		lim[0] = p1; lim[1] = p2;
	}
	
	public LineSeg3D(Point3F p1, Point3F p2) {
		lim = new Point3D[2];
		lim[0] = new Point3D(p1.coo[0],p1.coo[1],p1.coo[2]);
		lim[1] = new Point3D(p2.coo[0],p2.coo[1],p2.coo[2]);
	}

	/**
	 * phi = 0 gives lim[1] = p + r·pl.xax, and phi = π/2 gives p + r·pl.yax; the segment is r long
	 * only if those axes are perpendicular unit vectors.
	 */
	public LineSeg3D(Point3F p, Plane pl, double phi, double r) {
		lim = new Point3D[2];
		lim[0] = new Point3D(p.coo[0],p.coo[1],p.coo[2]);
		
		double ca = Math.cos(phi);
		double sa = Math.sin(phi);
		
		// direction at angle phi within the plane, length r
		Point3D v = pl.xax.multiply(ca*r).add(pl.yax, sa*r);
		
		lim[1] = lim[0].add(v);
	}	
	
	
	/**
	 * The segment lies on the line where the two planes meet, with direction n1 × n2 left
	 * unnormalized, so its length is |n1|·|n2|·sin of the angle between them.
	 */
	public LineSeg3D(Plane p1, Plane p2) {

		Point3D v = p1.norm.crossprod(p2.norm);
		
		Point3D p1p2 = p1.ref.to(p2.ref);
		
		// v1 lies in p1 across the meeting line, so the line p1.ref + k·v1 meets p2 unless the
		// planes are parallel; k follows from (p1.ref + k·v1 - p2.ref)·p2.norm = 0.
		Point3D v1 = v.crossprod(p1.norm);
		double v1n2 = v1.dotprod(p2.norm);

		lim = new Point3D[2];

		// v1·n2 = (v × n1)·n2 = v·(n1 × n2) = |v|², so it is zero only for parallel planes; then v
		// is zero and both ends fall on p1.ref.
		if (v1n2==0.0)
			lim[0] = p1.ref;
		else
			lim[0] = p1.ref.add(v1, p1p2.dotprod(p2.norm)/v1n2);
		lim[1] = lim[0].add(v);
	}

	public double len() {
		return lim[1].subtract(lim[0]).len();
	}
	
	/**
	 * True when the facet is met at ζ ≥ 0, that is, on lim[1]'s side of lim[0] at any distance,
	 * not only up to lim[1].
	 */
	public boolean intercepts(final StlTri t) {

		// define lim[0] - ηl - t.p0 + ξ(t.p0 - t.p1) + ζ(t.p0 - t.p2) = 0
		final double[][] coef = new double[3][3];
		final double[] rhs = new double[3];
		
		for (int i=0;i<3;i++) {
			coef[i][0] = lim[1].coo[i]-lim[0].coo[i];
			coef[i][1] = t.pts[0].coo[i]-t.pts[1].coo[i];
			coef[i][2] = t.pts[0].coo[i]-t.pts[2].coo[i];
			rhs[i]     = t.pts[0].coo[i]-lim[0].coo[i];
		}
		
		return LineSeg3D.intercepts(coef,rhs);
	}
	
	/**
	 * Determinant of the matrix with rows (A,B,C), (D,E,F) and (G,H,I), expanded along the first
	 * row.
	 */
	public static double det(
			final double A,
			final double B,
			final double C,
			final double D,
			final double E,
			final double F,
			final double G,
			final double H,
			final double I
			) {
		return 
		    		A*(E*I-F*H)	
			   -B*(D*I-F*G )
	    	   +C*(D*H-E*G);
	}		
	
	/**
	 * Replacing column 1 of coef with rhs gives η, column 2 gives ξ, and column 0 gives ζ. If the
	 * direction is parallel to the facet, n is 0 and the quotients are infinite or NaN. The
	 * negated range tests reject both cases, so the method returns false.
	 */
	private static boolean intercepts(final double[][] coef, final double[] rhs) {
	
		final double n = det(coef[0][0], coef[0][1], coef[0][2], coef[1][0], coef[1][1], coef[1][2], coef[2][0], coef[2][1], coef[2][2]);
		final double eta  = det(  coef[0][0],   rhs[0],   coef[0][2],   coef[1][0],   rhs[1],   coef[1][2],   coef[2][0],   rhs[2],   coef[2][2])/n;
		if (!(eta >= 0.0 && eta <= 1.0)) return false;
		final double xi   = det(  coef[0][0],   coef[0][1],   rhs[0],   coef[1][0],   coef[1][1],   rhs[1],   coef[2][0],   coef[2][1],   rhs[2])/n;
		if (!(xi >= 0.0 && xi <= 1.0)) return false;
		if (!(xi + eta <= 1.0)) return false;
		final double  zeta = det(   rhs[0],   coef[0][1],   coef[0][2],   rhs[1],   coef[1][1],   coef[1][2],   rhs[2],   coef[2][1],   coef[2][2])/n;
		if (!(zeta >= 0.0)) return false; // right side (minus side)
		
		return true;
		
	}

	public boolean intercepts(final StlTriF t) {

		// define p0 - ηl - t.p0 + ξ(t.p0 - t.p1) + ζ(t.p0 - t.p2) = 0
		final double[][] coef = new double[3][3];
		final double[] rhs = new double[3];
		
		for (int i=0;i<3;i++) {
			coef[i][0] = lim[1].coo[i]-lim[0].coo[i];
			coef[i][1] = t.pts[0].coo[i]-t.pts[1].coo[i];
			coef[i][2] = t.pts[0].coo[i]-t.pts[2].coo[i];
			rhs[i]     = t.pts[0].coo[i]-lim[0].coo[i];
		}
		
		return LineSeg3D.intercepts(coef,rhs);
	}
	
	public boolean[] interceptsTwoWay(final StlTri t) {

		// define p0 - ηl - t.p0 + ξ(t.p0 - t.p1) + ζ(t.p0 - t.p2) = 0
		final double[][] coef = new double[3][3];
		final double[] rhs = new double[3];
		
		for (int i=0;i<3;i++) {
			coef[i][0] = lim[1].coo[i]-lim[0].coo[i];
			coef[i][1] = t.pts[0].coo[i]-t.pts[1].coo[i];
			coef[i][2] = t.pts[0].coo[i]-t.pts[2].coo[i];
			rhs[i]     = t.pts[0].coo[i]-lim[0].coo[i];
		}
		
		return LineSeg3D.interceptsTwoWay(coef,rhs);
	}
	
	/**
	 * Both flags stay false on a miss; a facet through lim[0] (ζ = 0) sets both.
	 */
	private static boolean[] interceptsTwoWay(final double[][] coef, final double[] rhs) {
	
		boolean[] res = new boolean[2];
		res[0] = false;
		res[1] = false;
		
		final double n = det(coef[0][0], coef[0][1], coef[0][2], coef[1][0], coef[1][1], coef[1][2], coef[2][0], coef[2][1], coef[2][2]);
		final double eta  = det(  coef[0][0],   rhs[0],   coef[0][2],   coef[1][0],   rhs[1],   coef[1][2],   coef[2][0],   rhs[2],   coef[2][2])/n;
		if (!(eta >= 0.0 && eta <= 1.0)) return res;
		final double xi   = det(  coef[0][0],   coef[0][1],   rhs[0],   coef[1][0],   coef[1][1],   rhs[1],   coef[2][0],   coef[2][1],   rhs[2])/n;
		if (!(xi >= 0.0 && xi <= 1.0)) return res;
		if (!(xi + eta <= 1.0)) return res;
		final double  zeta = det(   rhs[0],   coef[0][1],   coef[0][2],   rhs[1],   coef[1][1],   coef[1][2],   rhs[2],   coef[2][1],   coef[2][2])/n;
		if (zeta>=0.0) res[0] = true; // right side       (plus)
		if (zeta<=0.0) res[1] = true; // wrong side, left (minus)
		
		return res;	
	}
	
	public boolean[] interceptsTwoWay(final StlTriF t) {

		// define p0 - ηl - t.p0 + ξ(t.p0 - t.p1) + ζ(t.p0 - t.p2) = 0
		final double[][] coef = new double[3][3];
		final double[] rhs = new double[3];
		
		for (int i=0;i<3;i++) {
			coef[i][0] = lim[1].coo[i]-lim[0].coo[i];
			coef[i][1] = t.pts[0].coo[i]-t.pts[1].coo[i];
			coef[i][2] = t.pts[0].coo[i]-t.pts[2].coo[i];
			rhs[i]     = t.pts[0].coo[i]-lim[0].coo[i];
		}
		
		return LineSeg3D.interceptsTwoWay(coef,rhs);
	}

	/**
	 * @return number of right facets hit: minus (left) are not counted
	 */
	public<T> int intercepts(final Vector<T> t) {
		return interceptsTwoWay(t)[0];
	}
	
	/**
	 * @return number of facets hit: right and left
	 */
	public<T> int[] interceptsTwoWay(final Vector<T> t) {

		int[] n = new int[2];
		n[0] = 0;
		n[1] = 0;

		if (t.size()<=0) return n;
		
		// The first element's type chooses the cast for the whole list, so every element must have
		// that type. n[0] counts facets met at ζ ≥ 0 and n[1] counts those met at ζ ≤ 0.
		if (t.firstElement() instanceof StlTri) 
			for (int i=0;i<t.size();i++) {
				boolean[] res = interceptsTwoWay(((StlTri) t.elementAt(i)));
				if (res[0]) n[0]++;
				if (res[1]) n[1]++;
			}
		else
			for (int i=0;i<t.size();i++) {
				boolean[] res = interceptsTwoWay(((StlTriF) t.elementAt(i)));
				if (res[0]) n[0]++;
				if (res[1]) n[1]++;
			}
		
		return n;		
		
	}
	
	/**
	 * Returns 1 at the first facet met at ζ ≥ 0; otherwise, including for an empty list, it
	 * returns 0.
	 */
	public int intercepts0(final Vector<StlTri> t) {
		for (int i=0;i<t.size();i++)
			if (intercepts(t.elementAt(i))) return 1;
		return 0;
	}
	
	/**
	 * Returns 1 as soon as the facets seen so far cover both sides of lim[0]; otherwise it returns
	 * 0, even when facets are hit on one side.
	 */
	public<T> int intercepts0TwoWay(final Vector<T> t) {
		
		boolean[] res = new boolean[2];
		res[0] = false;
		res[1] = false;

		if (t.size()<=0) return 0;
		
		if (t.firstElement() instanceof StlTri) {
			for (int i=0;i<t.size();i++) {
				boolean[] newRes = interceptsTwoWay(((StlTri) t.elementAt(i)));
				res[0] = res[0] || newRes[0];
				res[1] = res[1] || newRes[1];
				if (res[0] && res[1]) return 1;
			}
		} else {
			for (int i=0;i<t.size();i++) {
				boolean[] newRes = interceptsTwoWay(((StlTriF) t.elementAt(i)));
				res[0] = res[0] || newRes[0];
				res[1] = res[1] || newRes[1];
				if (res[0] && res[1]) return 1;
			}
		}
		return 0;		
	}
	
	/**
	 * 
	 * @param t facets of the volume
	 * @return for line inside volume: 0 not at all, 1 at boundary, 2 in volume
	 */
	public<T> int intercepts1TwoWay(final Vector<T> t) {

		boolean[] res = new boolean[2];
		res[0] = false;
		res[1] = false;

		if (t.size()<=0) return 0;
		
		if (t.firstElement() instanceof StlTri) {
			for (int i=0;i<t.size();i++) {
				boolean[] newRes = interceptsTwoWay(((StlTri) t.elementAt(i)));
				res[0] = res[0] || newRes[0];
				res[1] = res[1] || newRes[1];
				if (res[0] && res[1]) return 2;
			}
		} else {
			for (int i=0;i<t.size();i++) {
				boolean[] newRes = interceptsTwoWay(((StlTriF) t.elementAt(i)));
				res[0] = res[0] || newRes[0];
				res[1] = res[1] || newRes[1];
				if (res[0] && res[1]) return 2;
			}
		}
		
		// Reached only if the hits never covered both sides: 0 means nothing was hit, 1 means hits
		// on one side only.
		if (!res[0] && !res[1]) return 0;
		
		return 1;		
		
	}
	
	/**
	 * Index of the facet with the smallest hitDist; strict < keeps the earliest of equal
	 * distances. It returns −1 for an empty list or when every distance is infinite.
	 */
	public int firstHit(final Vector<StlTriF> t) {
		int nearestI = -1;
		double nearestL = Double.POSITIVE_INFINITY;
		
		for (int i=0; i<t.size(); i++) {
			double d = hitDist(t.elementAt(i));
			if (d<nearestL) {				
				nearestI = i;
				nearestL = d;
			}
		}
		
		return nearestI;
	}
	
	/**
	 * @return distance of nearest hit, starting at lim[0] 
	 */
	public double hitDist(final StlTriF t) {

		// define p0 - ηl - t.p0 + ξ(t.p0 - t.p1) + ζ(t.p0 - t.p2) = 0
		final double[][] coef = new double[3][3];
		final double[] rhs = new double[3];
		
		for (int i=0;i<3;i++) {
			coef[i][0] = lim[1].coo[i]-lim[0].coo[i];
			coef[i][1] = t.pts[0].coo[i]-t.pts[1].coo[i];
			coef[i][2] = t.pts[0].coo[i]-t.pts[2].coo[i];
			rhs[i]     = t.pts[0].coo[i]-lim[0].coo[i];
		}
		
		return LineSeg3D.hitDist(coef,rhs);
	}
	
	/**
	 * A miss or a facet behind lim[0] gives positive infinity, which firstHit never selects.
	 */
	private static double hitDist(final double[][] coef, final double[] rhs) {
	
		final double n = det(coef[0][0], coef[0][1], coef[0][2], coef[1][0], coef[1][1], coef[1][2], coef[2][0], coef[2][1], coef[2][2]);
		final double eta  = det(  coef[0][0],   rhs[0],   coef[0][2],   coef[1][0],   rhs[1],   coef[1][2],   coef[2][0],   rhs[2],   coef[2][2])/n;
		if (!(eta >= 0.0 && eta <= 1.0)) return Double.POSITIVE_INFINITY;
		final double xi   = det(  coef[0][0],   coef[0][1],   rhs[0],   coef[1][0],   coef[1][1],   rhs[1],   coef[2][0],   coef[2][1],   rhs[2])/n;
		if (!(xi >= 0.0 && xi <= 1.0)) return Double.POSITIVE_INFINITY;
		if (!(xi + eta <= 1.0)) return Double.POSITIVE_INFINITY;
		final double  zeta = det(   rhs[0],   coef[0][1],   coef[0][2],   rhs[1],   coef[1][1],   coef[1][2],   rhs[2],   coef[2][1],   coef[2][2])/n;
		if (!(zeta >= 0.0)) return Double.POSITIVE_INFINITY; // right side (minus side)
		
		// Distance is ζ times the direction length: lim[0] = (0,0,0), lim[1] = (0,0,2) and a facet
		// in the plane z = 3 give ζ = 1.5 and a distance of 3.
		return zeta*Math.sqrt( coef[0][0]*coef[0][0]+coef[1][0]*coef[1][0]+coef[2][0]*coef[2][0] );
		
	}
	
}
