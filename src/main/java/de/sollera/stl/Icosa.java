/*
 * Builds triangle meshes that approximate a sphere, starting from an icosahedron. vertices(ori, d)
 * places twelve corner points, and toStl(ori, d) joins them into twenty faces. Each split method
 * starts from that solid at the origin with d = 1 and subdivides every face. It moves each new
 * point onto the unit sphere with normalize, and only then scales by d and translates by ori. The
 * Sphere overloads pass the sphere itself as the centre, with its radius as d. main writes meshes
 * for split factors 1 to 29 and prints their volumes.
 */
package de.sollera.stl;

import java.util.Vector;

public class Icosa {

	public static double rOverA  = 0.9510565162951535;

	public static double M_PHI = 1.61803398874989484820;
	 // dunno why Java does not have M_1SQRT3 and M_3_4PI
	public static double M_1SQRT3 = 0.5773502691896257645091487805019574556476;
	public static double M_3_4PI  = 0.238732414637843;
	
	public static double  gamma1 = 1.1071487177940906;
	
	/**
	 * Chord length on a unit circle for the angle gamma1/nEdg, computed as 2·sin of half that
	 * angle; nEdg = 0 makes the angle infinite and the result NaN.
	 */
	public static double edgLen(final int nEdg) {
			return 2*Math.sin(0.5*(gamma1/nEdg));
	}
	
	public static double[] fillV = 
	{
		0.0, 
		0.6054613363499379, 
		0.8734531572568146, 
		0.940937980462699, 
		0.9661513525327989, 
		0.9781456043865354, 
		0.9847499976633832, 
		0.9887631475697125, 
		0.9913804153616913, 
		0.9931805702198415, 
		0.9944710832704472, 
		0.9954274991296925, 
		0.9961557683695544, 
		0.9967230698442204, 
		0.9971735894942888, 
		0.9975372574499379, 
		0.9978350051727248, 
		0.9980818795060252, 
		0.9982887969478118, 
		0.9984640249423729, 
		0.9986136160417198, 
		0.9987424117844248, 
		0.9988540291122261, 
		0.9989514391059972, 
		0.9990369304981792, 
		0.999112416650542, 
		0.9991792961037931, 
		0.9992389378174121, 
		0.999292311975776, 
		0.9993402666308299
	};

	public static Vector<StlTriF> toStl(final Sphere sph)
	{
		return toStl(sph,sph.radius);
	}
	
	/**
	 * The point order fixes the indices that toStl uses: points 0–3 have x = 0, points 4–7 have z
	 * = 0 and points 8–11 have y = 0, and in each group the first sign runs slowest. For example,
	 * pt[1] = (0, −a, φa) and pt[6] = (a, −φa, 0). With d = 1, a ≈ 0.5257 and φa ≈ 0.8507, because
	 * 2·rOverA ≈ 1.9021 ≈ sqrt(1 + M_PHI²).
	 */
	public static Point3F[] vertices(final Point3D ori, double d)
	{
		final Point3F[] pts = new Point3F[12];
		int i = 0;
		
		// vertices (0,±1,±PHI), (±1,±PHI,0), (±PHI,0,±1), scaled to circumradius d
		for (int sx=-1;sx<=1;sx+=2)
			for (int sz=-1;sz<=1;sz+=2) {
				pts[i++] = new Point3F(0,d*sx/2.0/rOverA,d*sz*M_PHI/2.0/rOverA).add(ori);
		}
		for (int sx=-1;sx<=1;sx+=2)
			for (int sz=-1;sz<=1;sz+=2) {
				pts[i++] = new Point3F(d*sx/2.0/rOverA,d*sz*M_PHI/2.0/rOverA,0).add(ori);
		}
		for (int sx=-1;sx<=1;sx+=2)
			for (int sz=-1;sz<=1;sz+=2) {
				pts[i++] = new Point3F(d*sx*M_PHI/2.0/rOverA,0,d*sz/2.0/rOverA).add(ori);
		}
		return pts;
	}
	
	/**
	 * Gathers the grid points of toStlSplitS. Each unit face gives (s+1)(s+2)/2 points, for
	 * example 6 for s = 2 or 120 over all faces, and a point on a shared edge or corner is
	 * produced once for every face that holds it. s must be at least 1, because every coordinate
	 * is divided by s.
	 */
	public static Point3F[] vertices(final Point3F ori, final double d, int s)
	{
		final Vector<StlTriF> buffer1 = toStl(Point3D.ORIG,1.0);
		final Vector<Point3F> buffer2 = new Vector<Point3F>();
		
		double[] t3d = new double[3];
		for (StlTriF t:buffer1) {
			for (int i=0;i<=s;i++)
				for (int j=0;j<=s-i;j++) {

					// point coordinates, barycentric
					for (int k=0;k<3;k++)
						t3d[k] = ((s-i-j)*t.pts[0].coo[k] + i*t.pts[1].coo[k] + j*t.pts[2].coo[k])/s;
					buffer2.add(new Point3F(t3d).normalize());
				}
		}
		
		// remove duplicates shared by neighbouring faces
		Point3F.toSet(buffer2, 0.06/s);
		
		// The duplicate tolerance shrinks as 1/s, as the grid spacing does; the array is sized
		// from whatever buffer2 holds after toSet.
		final Point3F[] pts = new Point3F[buffer2.size()];
		for (int i=0;i<buffer2.size();i++)
			pts[i] = buffer2.elementAt(i).multiply(d).add(ori);
		return pts;
	}
	
	/**
	 * Each face lists its corners in one fixed rotation; for example, 0, 6, 4 is (0, −a, −φa), (a,
	 * −φa, 0), (−a, −φa, 0). Every index here depends on the point order in vertices.
	 */
	public static Vector<StlTriF> toStl(final Point3D ori, double d)
	{
		Point3F[] pt = vertices(ori,d);
		
		final Vector<StlTriF> buffer1 = new Vector<StlTriF>(20);

		// for each of the 20 generating tri's
		buffer1.add(new StlTriF(pt[0],pt[6],pt[4]));
		buffer1.add(new StlTriF(pt[0],pt[10],pt[6]));
		buffer1.add(new StlTriF(pt[0],pt[2],pt[10]));
		buffer1.add(new StlTriF(pt[0],pt[4],pt[8]));
		buffer1.add(new StlTriF(pt[0],pt[8],pt[2]));

		buffer1.add(new StlTriF(pt[6],pt[1],pt[4]));
		buffer1.add(new StlTriF(pt[6],pt[10],pt[11]));
		buffer1.add(new StlTriF(pt[6],pt[11],pt[1]));

		buffer1.add(new StlTriF(pt[4],pt[1],pt[9]));
		buffer1.add(new StlTriF(pt[4],pt[9],pt[8]));

		buffer1.add(new StlTriF(pt[10],pt[7],pt[11]));
		buffer1.add(new StlTriF(pt[10],pt[2],pt[7]));

		buffer1.add(new StlTriF(pt[8],pt[9],pt[5]));
		buffer1.add(new StlTriF(pt[8],pt[5],pt[2]));

		buffer1.add(new StlTriF(pt[1],pt[3],pt[9]));
		buffer1.add(new StlTriF(pt[1],pt[11],pt[3]));

		buffer1.add(new StlTriF(pt[7],pt[5],pt[3]));
		buffer1.add(new StlTriF(pt[7],pt[3],pt[11]));

		buffer1.add(new StlTriF(pt[7],pt[2],pt[5]));

		buffer1.add(new StlTriF(pt[5],pt[9],pt[3]));
		return buffer1;
	}

	public static Vector<StlTriF> toStlSplit4(final Sphere sph)
	{
		return toStlSplit4(sph,sph.radius);
	}

	public static Vector<StlTriF> toStlSplit9(final Sphere sph)
	{
		return toStlSplit9(sph,sph.radius);
	}

	public static Vector<StlTriF> toStlSplitS(final Sphere sph, int s)
	{
		return toStlSplitS(sph,sph.radius, s);
	}
	
	/**
	 * pt[i] is the midpoint of the edge from corner i to corner i+1, moved onto the unit sphere.
	 * The four children keep the parent's corner rotation, so the 20 faces become 80.
	 */
	public static Vector<StlTriF> toStlSplit4(final Point3D ori, final double d)
	{
		final Vector<StlTriF> buffer1 = toStl(Point3D.ORIG,1.0);
		final Vector<StlTriF> buffer2 = new Vector<StlTriF>(4*buffer1.size());
		
		for (StlTriF t:buffer1) {

			Point3F[] pt = new Point3F[3];
			
			for (int i=0;i<3;i++) pt[i] = t.pts[i].add(t.pts[(i+1)%3]).normalize();
						
			buffer2.add( new StlTriF(t.pts[0].multiply(d),pt[0].multiply(d),pt[2].multiply(d)).translate(ori)); // CRN
			buffer2.add( new StlTriF(pt[0].multiply(d),t.pts[1].multiply(d),pt[1].multiply(d)).translate(ori)); // CTE
			buffer2.add( new StlTriF(pt[0].multiply(d),pt[1].multiply(d),pt[2].multiply(d)).translate(ori)); // CEN
			buffer2.add( new StlTriF(pt[2].multiply(d),pt[1].multiply(d),t.pts[2].multiply(d)).translate(ori)); // CER
		}
		return buffer2;			
	}
	
	/**
	 * Cuts each edge into thirds: pt[2i] lies one third and pt[2i+1] two thirds of the way from
	 * corner i to corner i+1. So pt[4] and pt[5] sit on the edge from corner 2 back to corner 0.
	 */
	public static Vector<StlTriF> toStlSplit9(final Point3D ori, final double d)
	{
		final Vector<StlTriF> buffer1 = toStl(Point3D.ORIG,1.0);
		final Vector<StlTriF> buffer2 = new Vector<StlTriF>(9*buffer1.size());
		
		double[] t3d = new double[3];
		for (StlTriF t:buffer1) {

			Point3F[] pt = new Point3F[7];
			
			for (int i=0;i<3;i++) {
				
				for (int j=0;j<3;j++)
					t3d[j] = (t.pts[i].coo[j]*2+t.pts[(i+1)%3].coo[j])/3.0;
				pt[2*i] = new Point3F(t3d).normalize();
				
				for (int j=0;j<3;j++)
					t3d[j] = (t.pts[i].coo[j]+t.pts[(i+1)%3].coo[j]*2)/3.0;
				pt[2*i+1] = new Point3F(t3d).normalize();
				
			}
			
			// On a flat face, pt[0] = (2p0+p1)/3 and pt[3] = (p1+2p2)/3 average to (p0+p1+p2)/3,
			// the centre of the face. Because the inputs are already normalized, the average is
			// only near that centre before normalize moves it onto the sphere.
			for (int j=0;j<3;j++)
				t3d[j] = (pt[0].coo[j]+pt[3].coo[j])/2.0;
			pt[6] = new Point3F(t3d).normalize();
			
			buffer2.add( new StlTriF(t.pts[0].multiply(d),pt[0].multiply(d),pt[5].multiply(d)).translate(ori)); // L1
			buffer2.add( new StlTriF(pt[0].multiply(d),pt[6].multiply(d),pt[5].multiply(d)).translate(ori)); // L2
			buffer2.add( new StlTriF(pt[0].multiply(d),pt[1].multiply(d),pt[6].multiply(d)).translate(ori)); // L3

			buffer2.add( new StlTriF(pt[1].multiply(d),pt[2].multiply(d),pt[6].multiply(d)).translate(ori)); // M1
			buffer2.add( new StlTriF(pt[1].multiply(d),t.pts[1].multiply(d),pt[2].multiply(d)).translate(ori)); // M2

			buffer2.add( new StlTriF(pt[6].multiply(d),pt[2].multiply(d),pt[3].multiply(d)).translate(ori)); // R3
			buffer2.add( new StlTriF(pt[6].multiply(d),pt[3].multiply(d),pt[4].multiply(d)).translate(ori)); // R2
			buffer2.add( new StlTriF(pt[5].multiply(d),pt[6].multiply(d),pt[4].multiply(d)).translate(ori)); // R1

			buffer2.add( new StlTriF(pt[4].multiply(d),pt[3].multiply(d),t.pts[2].multiply(d)).translate(ori)); // C
		}
		return buffer2;			
	}

	/**
	 * pt[i][j] carries barycentric weights s−i−j, i and j on corners 0, 1 and 2, so pt[0][0],
	 * pt[s][0] and pt[0][s] are the corners. Only entries with i + j ≤ s are filled.
	 */
	public static Vector<StlTriF> toStlSplitS(final Point3D ori, final double d, int s)
	{
		final Vector<StlTriF> buffer1 = toStl(Point3D.ORIG,1.0);
		final Vector<StlTriF> buffer2 = new Vector<StlTriF>(s*s*buffer1.size());
		
		double[] t3d = new double[3];
		for (StlTriF t:buffer1) {

			final Point3F[][] pt = new Point3F[s+1][s+1];
			
			for (int i=0;i<=s;i++) 		// for each i on left, from above
				for (int j=0;j<=s-i;j++) { // for each j on right, from above right

					// point coordinates, barycentric
					for (int k=0;k<3;k++)
						t3d[k] = ((s-i-j)*t.pts[0].coo[k] + i*t.pts[1].coo[k] + j*t.pts[2].coo[k])/s;
					pt[i][j] = new Point3F(t3d).normalize(); 
					
				}
			
			// Each cell gives one upward triangle, and from i = 1 on also a downward one reaching
			// back to row i−1. That makes s(s+1)/2 + s(s−1)/2 = s² triangles per face, for example
			// 4 for s = 2, matching the Vector's capacity.
			for (int i=0;i<s;i++)
				for (int j=0;j<s-i;j++) {

					if (i+1<=s && j+1<=s && i+j+1<=s)
						buffer2.add( new StlTriF(pt[i][j].multiply(d),pt[i+1][j].multiply(d),pt[i][j+1].multiply(d)).translate(ori)); // rotation anti-ClockWise
					if (i-1>=0 && j+1<=s && i+j+1<=s)
						buffer2.add( new StlTriF(pt[i][j].multiply(d),pt[i][j+1].multiply(d),pt[i-1][j+1].multiply(d)).translate(ori)); // rotation anti-ClockWise
					
				}

		}
		return buffer2;			
	}
	
	public static void main(String[] args) {
		
		Point3D ori = Point3D.ORIG;
		double d = 1.0;
		
		for (int i=1;i<30;i++) {
		
			// Prints s, the mesh volume, and that volume times 3/(4π), which is its ratio to a
			// unit ball because d = 1.
			Vector<StlTriF> buffer2 = Icosa.toStlSplitS(ori, d, i);
			StlF s2 = new StlF(buffer2,"Icosa");
			System.out.println(""+i+" "+s2.volume()+" "+s2.volume()*0.75/Math.PI);
			
			s2.writeBin("IcosaSplit"+i+".stl",true);

		}
	}

}
