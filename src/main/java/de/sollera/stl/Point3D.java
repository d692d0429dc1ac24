/*
 * Double-precision 3D point that also serves as a vector. Every arithmetic, product and rotation
 * method returns a fresh Point3D and leaves both operands unchanged. Overloads take the
 * float-based Point3F as the other operand and widen its coordinates. Rotation comes in three
 * forms: a 3x3 array multiplied as matrix times vector, its transpose in rotateB, and a flattened
 * 4x4 homogeneous matrix handled through jReality's Rn. The method inside links a point to
 * triangle meshes by counting crossings of a LineSeg3D.
 */
package de.sollera.stl;

import de.jreality.math.Rn;
import de.jreality.scene.Transformation;

import java.text.DecimalFormat;
import java.util.Vector;

public class Point3D {

	public double[] coo=new double[3];
	
	public static final Point3D ORIG=new Point3D(0,0,0);
	public static final Point3D XDIR=new Point3D(1,0,0);
	public static final Point3D YDIR=new Point3D(0,1,0);
	public static final Point3D ZDIR=new Point3D(0,0,1);
	/**
	 * Fixed far endpoint of the segment used by the crossing test in inside.
	 */
	public static final Point3D RAND=new Point3D(3.14159,2.71828,0.5772156);
	
	public Point3D() {
		coo[0]=coo[1]=coo[2]=0;
	}

	public Point3D(double x, double y, double z) {
		coo[0]=x;
		coo[1]=y;
		coo[2]=z;
	}

	public Point3D(Point3F pt) {
		coo[0]=pt.coo[0];
		coo[1]=pt.coo[1];
		coo[2]=pt.coo[2];		
	}

	public Point3D(Double x, Double y, Double z) {
		this( x.doubleValue(),y.doubleValue(),z.doubleValue() );
	}

	public Point3D(float x, float y, float z) {
		coo[0]=x;
		coo[1]=y;
		coo[2]=z;
	}

	public Point3D(double[] Coo) {
		coo[0]=Coo[0];
		coo[1]=Coo[1];
		coo[2]=Coo[2];
	}

	public Point3D(float[] Coo) {
		coo[0]=Coo[0];
		coo[1]=Coo[1];
		coo[2]=Coo[2];
	}

	/**
	 * Builds a unit vector from spherical angles: theta is measured from the z axis and phi around
	 * it in the xy plane, so theta=π/2 and phi=0 give about (1,0,0).
	 */
	public Point3D(double theta, double phi) {
		coo[0]=Math.sin(theta)*Math.cos(phi);
		coo[1]=Math.sin(theta)*Math.sin(phi);
		coo[2]=Math.cos(theta);
	}

	protected Point3D clone() {
		return new Point3D(coo);
	}

	/**
	 * Divides each coordinate by len(), so a zero vector yields NaN coordinates.
	 */
	public Point3D normalize() {
		double len=len();
		return new Point3D(coo[0]/len,coo[1]/len,coo[2]/len);
	}

	/**
	 * Gives the vector pointing from this to pt, that is pt minus this.
	 */
	public Point3D to(Point3D pt) {
		return new Point3D(pt.coo[0]-coo[0],pt.coo[1]-coo[1],pt.coo[2]-coo[2]);
	}

	public Point3D to(Point3F pt) {
		return new Point3D(pt.coo[0]-coo[0],pt.coo[1]-coo[1],pt.coo[2]-coo[2]);
	}
	
	public Point3D subtract(Point3D pt, double alpha) {
		return new Point3D(coo[0]-alpha*pt.coo[0],coo[1]-alpha*pt.coo[1],coo[2]-alpha*pt.coo[2]);
	}

	public Point3D subtract(Point3D pt) {
		return this.subtract(pt,1);
	}

	public Point3D add(Point3D pt) {
		return add(pt,1);
	}
	
	public Point3D add(Point3F pt) {
		return new Point3D(coo[0]+pt.coo[0],coo[1]+pt.coo[1],coo[2]+pt.coo[2]);
	}
	
	public Point3D add(Point3D pt, double alpha) {
		return new Point3D(coo[0]+alpha*pt.coo[0],coo[1]+alpha*pt.coo[1],coo[2]+alpha*pt.coo[2]);
	}
	
	public Point3D add(Point3F pt, double alpha) {
		return new Point3D(coo[0]+alpha*pt.coo[0],coo[1]+alpha*pt.coo[1],coo[2]+alpha*pt.coo[2]);
	}
	
	public Point3D multiply(double alpha) {
		return new Point3D(alpha*coo[0],alpha*coo[1],alpha*coo[2]);
	}

	public Point3D flip() {
		return new Point3D(-coo[0],-coo[1],-coo[2]);
	}

	public Point3D multiply(double[][] Rot) {
		double[] K=new double[3];
		for (int i=0; i<3; i++) K[i]=Rot[i][0]*coo[0]+Rot[i][1]*coo[1]+Rot[i][2]*coo[2];
		return new Point3D(K);
	}

	/**
	 * Right-handed cross product: XDIR crossed with YDIR gives (0*0-0*1, 0*0-1*0, 1*1-0*0) =
	 * (0,0,1), which equals ZDIR.
	 */
	public Point3D crossprod(Point3D B) {
		double[] K=new double[3];
		K[0]=coo[1]*B.coo[2]-coo[2]*B.coo[1]; K[1]=coo[2]*B.coo[0]-coo[0]*B.coo[2]; K[2]=coo[0]*B.coo[1]-coo[1]*B.coo[0];
		return new Point3D(K);
	}

	public double dotprod(Point3D B) {
		return coo[0]*B.coo[0]+coo[1]*B.coo[1]+coo[2]*B.coo[2];
	}

	public double dotprod(Point3F B) {
		return coo[0]*B.coo[0]+coo[1]*B.coo[1]+coo[2]*B.coo[2];
	}

	public double dotprod(float[] B) {
		return coo[0]*B[0]+coo[1]*B[1]+coo[2]*B[2];
	}
	
	public double distance(Point3D B) {
		return subtract(B).len();
	}
	
	/**
	 * Gives the same value as distance squared, without the square root or the temporary Point3D.
	 */
	public double distanceSq(Point3D B) {
		double A0= coo[0]-B.coo[0];
		double A1= coo[1]-B.coo[1];
		double A2= coo[2]-B.coo[2];
		return A0*A0+A1*A1+A2*A2;
	}
	
	public double len() {
		return Math.sqrt(coo[0]*coo[0]+coo[1]*coo[1]+coo[2]*coo[2]);
	}

	/**
	 * With cosa=1 and sina=0 the point comes back unchanged; z is never touched.
	 */
	public Point3D rotatez(double cosa, double sina) {
		return new Point3D(coo[0]*cosa-coo[1]*sina,coo[0]*sina+coo[1]*cosa,coo[2]);
	}

	/**
	 * Each result entry is row i of rotMatrix dotted with the point, so this matches
	 * multiply(double[][]).
	 */
	public Point3D rotate(double[][] rotMatrix) {
		double[] K=new double[3];
		for (int i=0; i<3; i++) K[i]=rotMatrix[i][0]*coo[0]+rotMatrix[i][1]*coo[1]+rotMatrix[i][2]*coo[2];
		return new Point3D(K);
	}

	public Point3D rotate(Transformation trafo) {
		return rotate(trafo.getMatrix());
	}
	
	/**
	 * Treats rotMatrix as a 4x4 homogeneous matrix. The point is extended with w=1,
	 * Rn.matrixTimesVector writes the product back into K, and x, y, z are divided by the new w,
	 * so translation and projective parts take effect. For an affine matrix w stays 1.
	 */
	public Point3D rotate(double[] rotMatrix) {
		double[] K=new double[4];
		for (int i=0; i<3; i++) K[i]=coo[i];
		K[3]=1;
		Rn.matrixTimesVector(K, rotMatrix, K);
		return new Point3D(K[0]/K[3], K[1]/K[3], K[2]/K[3]);
	}

	/**
	 * Uses column i instead of row i, which multiplies by the transpose; for an orthogonal matrix
	 * this undoes rotate with the same array.
	 */
	public Point3D rotateB(double[][] A) {
		double[] K=new double[3];
		for (int i=0; i<3; i++) K[i]=A[0][i]*coo[0]+A[1][i]*coo[1]+A[2][i]*coo[2];
		return new Point3D(K);
	}

	/**
	 * Scans in order and returns the index of the first element strictly closer than tolerance, or
	 * -1, which is also the result for an empty vector.
	 */
	public int isMember(Vector<Point3D> D, double tolerance) {
		for (int i=0; i<D.size(); i++)
			if (distance(D.elementAt(i))<tolerance) return i;
		return -1;
	}

	/**
	 * Parity test: the segment from this to RAND is checked against the triangles, and an odd
	 * count from intercepts means inside. An empty list returns false before the segment is built.
	 */
	public boolean inside(Vector<StlTriF> triangles) {
		if (triangles.size()==0) return false;
		LineSeg3D l=new LineSeg3D(this,Point3D.RAND);
		return (l.intercepts(triangles) % 2!=0);
	}

	public String toString() {
		return new String(coo[0]+" "+coo[1]+" "+coo[2]);
	}
	
	public String format(DecimalFormat df) {
		return new String(df.format(coo[0])+" "+df.format(coo[1])+" "+df.format(coo[2]));
	}
	
}
