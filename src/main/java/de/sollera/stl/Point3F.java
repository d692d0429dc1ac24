/*
 * Single-precision counterpart of Point3D with an extra flags byte. Coordinates are stored as
 * floats, so every double argument or intermediate result is rounded on construction. Methods
 * return new points. Flags are copied into the results of clone, normalize, add, multiply,
 * rotatez, rotate and rotateB, while the results of to, subtract, crossprod and the constructors
 * without a flag argument start at 0. toSet and isMember compare points by distance against a
 * tolerance.
 */
package de.sollera.stl;

import de.jreality.math.Rn;
import de.jreality.scene.Transformation;

import java.text.DecimalFormat;
import java.util.Vector;

public class Point3F {

	public float[] coo=new float[3];
	/**
	 * Stored as a plain byte; no method here reads it, they only copy it or set it to 0.
	 */
	public byte flags;
	
	public static Point3F XDIR=new Point3F(1,0,0);
	public static Point3F YDIR=new Point3F(0,1,0);
	public static Point3F ZDIR=new Point3F(0,0,1);
	public static Point3F ORIG=new Point3F(0,0,0);
	
	public Point3F() {
		coo[0]=coo[1]=coo[2]=0;
		flags=0;
	}

	public Point3F(double x, double y, double z) {
		coo[0]=(float)x;
		coo[1]=(float)y;
		coo[2]=(float)z;
		flags=0;
	}
	
	public Point3F(double x, double y, double z, byte fl) {
		coo[0]=(float)x;
		coo[1]=(float)y;
		coo[2]=(float)z;
		flags=fl;
	}

	public Point3F(Double x, Double y, Double z) {
		this(x.floatValue(),y.floatValue(),z.floatValue());
	}

	public Point3F(Point3D point) {
		this(point.coo[0],point.coo[1],point.coo[2]);
	}
	
	public Point3F(float x, float y, float z) {
		coo[0]=x;
		coo[1]=y;
		coo[2]=z;
		flags=0;
	}

	public Point3F(double[] Coo) {
		coo[0]=(float)Coo[0];
		coo[1]=(float)Coo[1];
		coo[2]=(float)Coo[2];
		flags=0;
	}

	public Point3F(double[] Coo, byte flgs) {
		coo[0]=(float)Coo[0];
		coo[1]=(float)Coo[1];
		coo[2]=(float)Coo[2];
		flags=flgs;
	}

	public Point3F(float[] Coo) {
		coo[0]=Coo[0];
		coo[1]=Coo[1];
		coo[2]=Coo[2];
		flags=0;
	}

	public Point3F(float[] Coo, byte flgs) {
		coo[0]=Coo[0];
		coo[1]=Coo[1];
		coo[2]=Coo[2];
		flags=flgs;
	}
	
	public Point3F(double theta, double phi) {
		coo[0]=(float)(Math.sin(theta)*Math.cos(phi));
		coo[1]=(float)(Math.sin(theta)*Math.sin(phi));
		coo[2]=(float)Math.cos(theta);
		flags=0;
	}

	protected Point3F clone() {
		return new Point3F(coo,flags);
	}

	/**
	 * Computes the length in double and rounds the quotients back to float. A zero vector gives
	 * NaN coordinates and keeps its flags.
	 */
	public Point3F normalize() {
		double len=len();
		return new Point3F(coo[0]/len,coo[1]/len,coo[2]/len,flags);
	}

	public Point3F to(Point3F pt) {
		return new Point3F(pt.coo[0]-coo[0],pt.coo[1]-coo[1],pt.coo[2]-coo[2]);
	}

	public Point3F to(Point3D pt) {
		return new Point3F(pt.coo[0]-coo[0],pt.coo[1]-coo[1],pt.coo[2]-coo[2]);
	}

	public Point3F subtract(Point3F pt, double alpha) {
		return new Point3F(coo[0]-alpha*pt.coo[0],coo[1]-alpha*pt.coo[1],coo[2]-alpha*pt.coo[2]);
	}

	/**
	 * Unlike add(Point3F), this path goes through the three-argument constructor, so the result's
	 * flags are 0.
	 */
	public Point3F subtract(Point3F pt) {
		return this.subtract(pt,1);
	}

	public Point3F subtract(Point3D pt) {
		return new Point3F(coo[0]-pt.coo[0],coo[1]-pt.coo[1],coo[2]-pt.coo[2]);
	}

	public Point3F add(Point3F pt) {
		return add(pt,1);
	}

	public Point3F add(Point3D pt) {
		return new Point3F(coo[0]+pt.coo[0],coo[1]+pt.coo[1],coo[2]+pt.coo[2],flags);
	}

	public Point3F add(Point3F pt, double alpha) {
		return new Point3F(coo[0]+alpha*pt.coo[0],coo[1]+alpha*pt.coo[1],coo[2]+alpha*pt.coo[2],flags);
	}

	public Point3F add(Point3D pt, double alpha) {
		return new Point3F(coo[0]+alpha*pt.coo[0],coo[1]+alpha*pt.coo[1],coo[2]+alpha*pt.coo[2],flags);
	}
	
	public Point3F multiply(double alpha) {
		return new Point3F(alpha*coo[0],alpha*coo[1],alpha*coo[2],flags);
	}

	public Point3F multiply(double[][] Rot) {
		float[] K=new float[3];
		for (int i=0; i<3; i++)
			K[i]=(float)(Rot[i][0]*coo[0]+Rot[i][1]*coo[1]+Rot[i][2]*coo[2]);
		return new Point3F(K,flags);
	}

	public Point3F crossprod(Point3F B) {
		float[] K=new float[3];
		K[0]=coo[1]*B.coo[2]-coo[2]*B.coo[1]; K[1]=coo[2]*B.coo[0]-coo[0]*B.coo[2]; K[2]=coo[0]*B.coo[1]-coo[1]*B.coo[0];
		return new Point3F(K);
	}

	public Point3D crossprod(Point3D B) {
		double[] K=new double[3];
		K[0]=coo[1]*B.coo[2]-coo[2]*B.coo[1]; K[1]=coo[2]*B.coo[0]-coo[0]*B.coo[2]; K[2]=coo[0]*B.coo[1]-coo[1]*B.coo[0];
		return new Point3D(K);
	}

	/**
	 * Multiplies and adds in float, so the result carries float rounding; the Point3D overload
	 * below widens to double.
	 */
	public float dotprod(Point3F B) {
		return coo[0]*B.coo[0]+coo[1]*B.coo[1]+coo[2]*B.coo[2];
	}

	public float dotprod(float[] B) {
		return coo[0]*B[0]+coo[1]*B[1]+coo[2]*B[2];
	}

	public double dotprod(Point3D B) {
		return coo[0]*B.coo[0]+coo[1]*B.coo[1]+coo[2]*B.coo[2];
	}

	/**
	 * The difference is formed and rounded as a Point3F before len() takes the square root in
	 * double.
	 */
	public double distance(Point3F B) {
		return subtract(B).len();
	}

	public double distance(Point3D B) {
		return subtract(B).len();
	}
	
	public double len() {
		return Math.sqrt(coo[0]*coo[0]+coo[1]*coo[1]+coo[2]*coo[2]);
	}
	
	/**
	 * Returns the squared length without the square root that len() takes.
	 */
	public double lenSq() {
		return coo[0]*coo[0]+coo[1]*coo[1]+coo[2]*coo[2];
	}
	
	/**
	 * cosa=1 and sina=0 leave the point unchanged; z and flags are kept.
	 */
	public Point3F rotatez(double cosa, double sina) {
		return new Point3F(coo[0]*cosa-coo[1]*sina,coo[0]*sina+coo[1]*cosa,coo[2],flags);
	}

	public Point3F rotate(double[][] rotMatrix) {
		float[] K=new float[3];
		for (int i=0; i<3; i++)
			K[i]=(float)(rotMatrix[i][0]*coo[0]+rotMatrix[i][1]*coo[1]+rotMatrix[i][2]*coo[2]);
		return new Point3F(K,flags);
	}

	public Point3F rotate(Transformation trafo) {
		return rotate(trafo.getMatrix());
	}

	/**
	 * Applies a homogeneous 4x4 transform as in Point3D.rotate(double[]): w=1 is appended,
	 * Rn.matrixTimesVector multiplies in place, and the result is divided by w before rounding to
	 * float.
	 */
	public Point3F rotate(double[] rotMatrix) {
		double[] K=new double[4];
		for (int i=0; i<3; i++) K[i]=coo[i];
		K[3]=1;
		Rn.matrixTimesVector(K, rotMatrix, K);
		return new Point3F(K[0]/K[3], K[1]/K[3], K[2]/K[3], flags);
	}

	/**
	 * Multiplies by the transpose of A, reading columns instead of rows.
	 */
	public Point3F rotateB(double[][] A) {
		float[] K=new float[3];
		for (int i=0; i<3; i++)
			K[i]=(float)(A[0][i]*coo[0]+A[1][i]*coo[1]+A[2][i]*coo[2]);
		return new Point3F(K,flags);
	}

	public int isMember(Vector<Point3F> D, double tolerance) {
		for (int i=0; i<D.size(); i++)
			if (distance(D.elementAt(i))<tolerance) return i;
		return -1;
	}

	/**
	 * Removes near-duplicates in place and keeps the earliest point of each group. Walking i
	 * downward means removing element i only shifts elements that were already examined. For
	 * example, with [a, b, a2] and a2 within tolerance of a, i=2 finds j=0 and drops a2, then i=1
	 * compares b with a and keeps it. Each i is compared with all lower elements, including ones
	 * removed later, so a chain a~b~c where only neighbours are close collapses to just a.
	 */
	public static void toSet(Vector<Point3F> A, double tolerance) {
	for (int i=(A.size()-1); i>0; i--)
		for (int j=0; j<i; j++) 
			if (A.elementAt(i).distance(A.elementAt(j))<tolerance) {
				A.removeElementAt(i);
				break;
			}
	}

	/**
	 * Uses the same parity rule as Point3D.inside, but the segment runs from this to this plus
	 * RAND, and an empty list is passed on to intercepts.
	 */
	public boolean isIn(Vector<StlTriF> triangles) {
		LineSeg3D l=new LineSeg3D(this,this.add(Point3D.RAND));
		return (l.intercepts(triangles) % 2!=0);
	}
	
	public String toString() {
		return new String(coo[0]+" "+coo[1]+" "+coo[2]);
	}
	
	public String format(DecimalFormat df) {
		return new String(df.format(coo[0])+" "+df.format(coo[1])+" "+df.format(coo[2]));
	}
	
}
