/*
 * Holds a 2D triangle with its signed area, computed once at construction, plus its centroid and a
 * text form.
 */
package de.sollera.stl;

import java.awt.geom.Point2D;

class Tri2D
{
 public PointVec2D[] pts= new PointVec2D[3];
 public double A;
 Tri2D (Point2D.Double ins1, Point2D.Double ins2, Point2D.Double ins3)
 {pts[0] = new PointVec2D (ins1);
  pts[1] = new PointVec2D (ins2);
  pts[2] = new PointVec2D (ins3);
  A = area();
 }
 private double area()
 { PointVec2D s1 = pts[0].to (pts[1]);
   PointVec2D s2 = pts[1].to (pts[2]);
   // Half the 2D cross product of the two vectors from to, so the sign follows the vertex order.
   return (s1.x * s2.y - s1.y * s2.x)/2.;
 }
 public Point2D.Double cm()
 { double[] xcm = new double[2];
   xcm[0] = (pts[0].x + pts[1].x + pts[2].x)/3.;
   xcm[1] = (pts[0].y + pts[1].y + pts[2].y)/3.;
   return (new Point2D.Double (xcm[0], xcm[1]));
 }
 public String toString()
 { String rs = new String();
   for (int ipt=0; ipt<3; ipt++)
    rs += pts[ipt].toString()+"\r\n";
   return rs;
 }
}
