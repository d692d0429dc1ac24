/*
 * Bbox2D holds an axis-aligned rectangle as two corners, with the lower one in bb[0] and the upper
 * one in bb[1], or null while empty. The constructors set the corners from explicit ranges or from
 * one scan over a point array. The extend overloads grow the box in place, from a point, a
 * segment's two endpoints, or a vector of segments. Only centr and extend handle a null bb; the
 * other methods expect both corners to be set.
 */
package de.sollera.stl;

import java.awt.geom.Point2D;
import java.util.Iterator;
import java.util.Vector;

/** bounding Box in 2D */
public class Bbox2D
{
 /** [0]-[1]: corner points of smallest cube */
 public Point2D.Double bb[];
 
 public Bbox2D()
 { bb=null;
 }

 /** return deep clone */
 @Override
 public Bbox2D clone(){
  // New corner points are made so that translate or extend on the copy leaves this box unchanged.
  Bbox2D rval = new Bbox2D();
  rval.bb= new Point2D.Double[2];
  rval.bb[0]= new Point2D.Double(bb[0].x, bb[0].y);
  rval.bb[1]= new Point2D.Double(bb[1].x, bb[1].y);
  return rval;
 }
 
 
 /** is constructed from coordinate ranges [i0]..[i1] ~ x-Range, [i2]..[i3] ~ y-Range*/
 public Bbox2D(double i0, double i1, double i2, double i3)
 { Point2D.Double[] newBb=new Point2D.Double[2];

   // The corners are not sorted, so callers must pass i0<=i1 and i2<=i3 for contains to give
   // correct results.
   Point2D.Double p0=new Point2D.Double(i0, i2);
   Point2D.Double p1=new Point2D.Double(i1, i3);
   newBb[0]=p0;
   newBb[1]=p1;
   bb=newBb;
 }

   
/* getBbox() {{{ */
/** constructs Bbox containing given points */
public Bbox2D(PointVec2D pts[])
   {  if (pts.length>0){

         double newBb[][] = new double[2][2];
         // Both corners are seeded with the first point, so the loop starts at index 1; for
         // example, points (1,4) and (3,-2) give [1,-2]..[3,4].
         newBb[1][0]=newBb[0][0]=pts[0].x;
         newBb[1][1]=newBb[0][1]=pts[0].y;

         PointVec2D testPntP;
         for(int j=1;j<pts.length;j++)
            {  testPntP=pts[j];
               newBb[0][0]= Math.min(newBb[0][0], testPntP.x);
               newBb[0][1]= Math.min(newBb[0][1], testPntP.y);
               newBb[1][0]= Math.max(newBb[1][0], testPntP.x);
               newBb[1][1]= Math.max(newBb[1][1], testPntP.y);
            }
         Point2D.Double newBbox[]=new Point2D.Double[2];
         newBbox[0]= new Point2D.Double(newBb[0][0], newBb[0][1]);
         newBbox[1]= new Point2D.Double(newBb[1][0], newBb[1][1]);
         bb=newBbox;
      }else bb=null;
   } /*}}}*/
 
/* centr() {{{ */
/** return center of bounding box */
public Point2D.Double centr()
   {  if (bb==null) return null;
      else return new Point2D.Double((bb[0].x+bb[1].x)/2, (bb[0].y+bb[1].y)/2);
   } /*}}}*/
  
/** space diagonal*/
public double spaceDiag()
 { return bb[0].distance(bb[1]);
 }
  
/* translate() {{{ */
public void translate(Point2D.Double offset)
   {  for(int i=0;i<2;i++)
         {  bb[i].setLocation(bb[i].x+offset.x, bb[i].y+offset.y);
         }
   } /*}}}*/
 
/* extend() {{{ */
/** extend Bbox to include point */
public void extend(Point2D.Double p)
   {  if (bb==null) 
         {  bb=new Point2D.Double[2];
            // The point is cloned because later extends change the corners in place, which would
            // otherwise alter the caller's point.
            bb[0]=(Point2D.Double)p.clone();
            bb[1]=(Point2D.Double)p.clone();
         }
      else 
         { if (bb[0].x!=Double.NEGATIVE_INFINITY)
            {  if (p.x==Double.NEGATIVE_INFINITY) bb[0].x=Double.NEGATIVE_INFINITY; 
               else bb[0].x= Math.min(bb[0].x, p.x);
            }
           // Once a side is infinite it is left as is; an infinite coordinate in p sets that side
           // directly.
           if (bb[1].x!=Double.POSITIVE_INFINITY)
            {  if (p.x==Double.POSITIVE_INFINITY) bb[1].x=Double.POSITIVE_INFINITY; 
               else bb[1].x= Math.max(bb[1].x, p.x);
            }
           if (bb[0].y!=Double.NEGATIVE_INFINITY)
            {  if (p.y==Double.NEGATIVE_INFINITY) bb[0].y=Double.NEGATIVE_INFINITY; 
               else bb[0].y= Math.min(bb[0].y, p.y);
            }
           if (bb[1].y!=Double.POSITIVE_INFINITY)
            {  if (p.y==Double.POSITIVE_INFINITY) bb[1].y=Double.POSITIVE_INFINITY; 
               else bb[1].y= Math.max(bb[1].y, p.y);
            }
         }
   } /*}}}*/

/* extend() {{{ */
/** extend Bbox to include Segment */
public void extend(LineSeg2D seg)
   {  extend(seg.lim[0]);
      extend(seg.lim[1]);
   } /*}}}*/

/* extend() {{{ */
/** extend Bbox to include LineSegs  */
public void extend(Vector<LineSeg2D> lineVec)
  { LineSeg2D ls;
    // An empty vector leaves the box unchanged, so a null bb stays null.
    for(Iterator<LineSeg2D> lsi=lineVec.iterator(); lsi.hasNext();)
     { ls=lsi.next();
       extend(ls);
     }
  } /*}}}*/

/* contains() {{{ */
/** check if point is contained in Bbox */
public boolean contains(PointVec2D pv){
 // Both bounds are inclusive, so points on an edge count as inside.
 if (pv.x>=bb[0].x && pv.x<=bb[1].x){
  if (pv.y>=bb[0].y && pv.y<=bb[1].y)
   return true;
  else
   return false;
 }else
  return false;
 } /*}}}*/

@Override
public String toString(){
	// A box from 0..2 in x and 1..3 in y prints as [0.0,1.0]..[2.0,3.0].
	return new String (
			 "["+bb[0].x+","+bb[0].y+"]..["+bb[1].x+","+bb[1].y+"]" );
}

}
