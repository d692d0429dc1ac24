/*
 * Adds vector arithmetic to java.awt.geom.Point2D.Double, so a PointVec2D can go wherever a
 * Point2D.Double is expected, and operand parameters accept plain Point2D.Double values. Each
 * operation returns a new object built from the inherited x and y fields. The instance rotate
 * methods return a PointVec2D typed as Point2D.Double, while the static ones build plain
 * Point2D.Double values.
 */
package de.sollera.stl;

import java.awt.geom.Point2D;
import java.util.Vector;

public class PointVec2D extends Point2D.Double {

	public PointVec2D(double x, double y) {
		super(x,y);
	}

	public PointVec2D(java.lang.Double xx, java.lang.Double yy) {
		this(xx.doubleValue(),yy.doubleValue());
	}

	public PointVec2D(float x, float y) {
		this( (double)x, (double)y);
	}

	public PointVec2D(double[] Coo) {
		this(Coo[0],Coo[1]);
	}
	
	public PointVec2D(float[] Coo) {
		this(Coo[0],Coo[1]);
	}
	
	public PointVec2D(Point2D.Double point) {
		super(point.x,point.y);
	}
	
	public PointVec2D clone() {
		return new PointVec2D(x,y);
	}

	public PointVec2D to(Point2D.Double b) {
		return new PointVec2D(b.x-x,b.y-y);
	}

	public PointVec2D subtract(Point2D.Double b, double alpha) {
		return new PointVec2D(x-alpha*b.x,y-alpha*b.y);
	}

	public PointVec2D subtract(Point2D.Double b) {
		return subtract(b,1);
	}

	public PointVec2D add(Point2D.Double b) {
		return add(b,1);
	}
	
	public PointVec2D add(Point2D.Double b, double alpha) {
		return new PointVec2D(x+alpha*b.x,y+alpha*b.y);
	}

	public PointVec2D multiply(double alpha) {
		return new PointVec2D(alpha*x,alpha*y);
	}

	public PointVec2D negate() {
		return new PointVec2D(-x,-y);
	}

	/**
	 * Math.hypot avoids overflow and underflow in the intermediate squares.
	 */
	public double len() {
		return Math.hypot(x,y);
	}
	
	public PointVec2D normalize() {
		double l=len();
		return new PointVec2D(x/l,y/l);
	}
	
	public double lenSq() {
		return x*x+y*y;
	}
	
	public double dotproduct(Point2D.Double B) {
		return B.x*x+B.y*y;
	}

	/*  true if, turning counterclockwise around **this** starting at the direction of "S", "A" is reached no later than "B"  */ 
	public boolean inCone(Point2D.Double S, Point2D.Double A, Point2D.Double B) {
		PointVec2D PS=this.to(S);
		PointVec2D PA=this.to(A);
		PointVec2D PB=this.to(B);
		// Takes the angles of A and B relative to S and shifts them into [0, 2π). For example,
		// with this at the origin and S=(1,0): A=(0,1) gives π/2 and B=(-1,0) gives π, so the
		// result is true; A=(0,-1) gives 3π/2, so the result is false. An A in the exact direction
		// of S gives 0 and always passes.
		double PhiS=Math.atan2(PS.y,PS.x);
		double PhiA=Math.atan2(PA.y,PA.x)-PhiS;
		double PhiB=Math.atan2(PB.y,PB.x)-PhiS;
		if (PhiA<0) PhiA+=2*Math.PI;
		if (PhiB<0) PhiB+=2*Math.PI;
		return (PhiB>=PhiA);
	}

	public Point2D.Double rotate(double angle) {
		return rotate( Math.cos(angle),Math.sin(angle) );
	}

	public Point2D.Double rotate(double costheta, double sintheta) {
		return new PointVec2D(costheta*x-sintheta*y,sintheta*x+costheta*y);
	}

	public static Point2D.Double rotate(Point2D.Double P, double costheta, double sintheta) {
		return new Point2D.Double(costheta*P.x-sintheta*P.y,sintheta*P.x+costheta*P.y);
	}
	
	/**
	 * Computes cos and sin once for the whole list. The input vector is not modified, and an empty
	 * input gives an empty result.
	 */
	public static Vector<Point2D.Double> rotate(Vector<Point2D.Double> Points, double phi) {
		Vector<Point2D.Double> Rotvec=new Vector<Point2D.Double>();
		double costheta=Math.cos(phi);
		double sintheta=Math.sin(phi);
		for (int i=0; i<Points.size(); i++)
			Rotvec.add(new PointVec2D(Points.elementAt(i)).rotate(costheta,sintheta));
		return Rotvec;
	}
	
	/*  distance between **this** and B  */ 
	public double distance(Point2D.Double B) {
		double DX=x-B.x;
		double DY=y-B.y;
		return Math.hypot(DX,DY);
	}

	public String toString() {
		return new String(x+" "+y);
	}
	
}
