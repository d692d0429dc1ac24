/*
 * Builds a regular tetrahedron of a given edge length as four STL triangles and writes it as a
 * binary STL file named after the edge.
 */
package de.sollera.stl;

import java.util.Vector;

public class Tetra 
{ public static double M_SQRT3_2 = 0.8660254037844386;
  public static double M_SQRT23 = 0.816496580927726;
  public static double M_2POW23 = 2.8284271247461903;
  public double elen;

  public Tetra (double e)
    { elen = e; }
  public double volume()
    { return Math.pow(elen,3.)/3./M_2POW23; }
  public Point3F[] vertices()
    { Point3F[] verts = new Point3F[4];
      verts[0] = new Point3F (0.,0.,0.);
      verts[1] = new Point3F (elen,0.,0.);
      verts[2] = new Point3F (elen*0.5,elen*M_SQRT3_2,0.);
      // The apex sits above the base centroid, at y = elen/(2*sqrt(3)) and height elen*sqrt(2/3).
      verts[3] = new Point3F (elen*0.5,elen/M_SQRT3_2/4.,elen*M_SQRT23);
      return verts;
    }
  public Vector<StlTriF> toStl()
    { Point3F[] verts = vertices();
      Vector<StlTriF> tris = new Vector<StlTriF>(4);
      // Each face lists its vertices counter-clockwise as seen from outside, so its right-hand
      // normal points away from the fourth vertex.
      tris.add (new StlTriF(verts[0], verts[2], verts[1]));
      tris.add (new StlTriF(verts[0], verts[1], verts[3]));
      tris.add (new StlTriF(verts[1], verts[2], verts[3]));
      tris.add (new StlTriF(verts[2], verts[0], verts[3]));
      return tris;
    }
  public static void main (String[] args)
    { double e = (new Double(args[0])).doubleValue();
      Tetra tet = new Tetra(e);
      Vector<StlTriF> stlt = tet.toStl();      
      String tetName = "Tetra";
      StlF stlf = new StlF(stlt,tetName);      
      // The edge is truncated for the name: 2.5 gives Tetra2.stl.
      stlf.writeBin (tetName+((int)e)+".stl", true);
    }
}
