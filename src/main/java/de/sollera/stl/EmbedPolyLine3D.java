package de.sollera.stl;

import java.util.Vector;

/** class that helps in triangulating closed PolyLines, 
 * by projecting 3 dimensional line segments into a 2 dimensional PolyLine
 * and embedding the resulting triangles back into 3D
 */
class EmbedPolyLine3D 
{ 
 PolyLine2D p2d;
 Plane pl;
 EmbedPolyLine3D(Vector<LineSeg3D> ps, Plane pl)
  { this.pl=pl;
    // Each segment is mapped to pl's 2D coordinates. Triangulation happens in 2D, and embed maps
    // the corners back, so all output triangles lie in pl.
    Vector v= new Vector<>();
    for (int i=0; i<ps.size();i++)
     { v.add(pl.project(ps.elementAt(i)));
     }
    p2d= new PolyLine2D(v);
  }
 
 Vector<StlTri> triangulate(){
  Vector t2d= p2d.triangulate();
  Vector<StlTri> t3d= new Vector<StlTri>();
  Point3D p[];
  for (int i=0;i<t2d.size(); i++)
   { p= new Point3D[3];
    for (int j=0;j<3;j++)
     p[j]= pl.embed(((Tri2D) t2d.elementAt(i)).pts[j]);
    t3d.add(new StlTri(p[0],p[1],p[2]));
   }
  return t3d;
 }
 Vector<StlTriF> triangulateF(){
  Vector t2d= p2d.triangulate();
  Vector<StlTriF> t3d= new Vector<StlTriF>();
  Point3D p[];
  for (int i=0;i<t2d.size(); i++)
   { p= new Point3D[3];
    for (int j=0;j<3;j++)
     p[j]= pl.embed(((Tri2D) t2d.elementAt(i)).pts[j]);
    t3d.add(new StlTriF(p[0],p[1],p[2]));
   }
  return t3d;
 }
}
