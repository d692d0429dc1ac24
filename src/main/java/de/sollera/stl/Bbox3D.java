package de.sollera.stl;

import java.util.Vector;

/** bounding Box in 3D */
public class Bbox3D
{
 /** [0]-[1]: corner points of smallest cube */
 public Point3D bb[];
 
 /**
  * bb stays null until extended. contains treats a null box as containing nothing, but most other
  * methods read bb directly.
  */
 public Bbox3D()
 { bb=null;
 }

 /** is constructed from coordinate ranges [i0]..[i1] ~ x-Range, [i2]..[i3] ~ y-Range, and [i4]..[i5] ~ z-Range)*/
 public Bbox3D(double i0, double i1, double i2, double i3, double i4, double i5)
 { Point3D[] newBb=new Point3D[2];

   Point3D p0=new Point3D(i0, i2, i4);
   Point3D p1=new Point3D(i1, i3, i5);
   newBb[0]=p0;
   newBb[1]=p1;
   bb=newBb;
 }

 /** is constructed from coordinate ranges [i0]..[i1] ~ x-Range, [i2]..[i3] ~ y-Range; z-Range is unbounded */
 public Bbox3D(double i0, double i1, double i2, double i3)
 { Point3D[] newBb=new Point3D[2];

   // An infinite z range makes the box a prism over the x-y rectangle. extend never narrows an
   // infinite bound.
   Point3D p0=new Point3D(i0, i2, Double.NEGATIVE_INFINITY);
   Point3D p1=new Point3D(i1, i3, Double.POSITIVE_INFINITY);
   newBb[0]=p0;
   newBb[1]=p1;
   bb=newBb;
 }

   
/* getBbox() {{{ */
/** constructs Bbox containing given triangles */
@SuppressWarnings("unchecked")
public <T> Bbox3D(Vector<T> z)
   {  bb=null;
      // Only the first element's type is checked. Every element must then be StlTri, or StlTriF in
      // the other branch, or the cast fails. An empty vector leaves bb null.
      if ( z.size()>0)
         {  StlTri t;
            if (z.firstElement() instanceof StlTri){
               for(T o : z)
                  {  t=(StlTri) o;
                     for(int j=0;j<3;j++) //3 should be global constant
                        {  extend(t.pts[j]);
                        }
                  }
            }else{
               StlTriF tf;
               for(T o : z)
                  {  tf=(StlTriF) o;
                     for(int j=0;j<3;j++) //3 should be global constant
                        {  extend(tf.pts[j]);
                        }
                  }
            }
         }
   } /*}}}*/

/* Bbox of rotated triangles. calculates the Bbox of the triangle points transformed by shMat*/
@SuppressWarnings("unchecked")
public <T> Bbox3D(Vector<T> z, double shMat[][] )
   {  bb=null;
      // Each point is extended after rotateB(shMat), so the box lies in the transformed frame, not
      // around the original triangles.
      if ( z.size()>0)
         {  StlTri t;
            if (z.firstElement() instanceof StlTri){
               for(T o : z)
                  {  t=(StlTri) o;
                     for(int j=0;j<3;j++) //3 should be global constant
                        {  extend(t.pts[j].rotateB(shMat));
                        }
                  }
            } else{
               StlTriF tf;
               for(T o : z)
                  {  tf=(StlTriF) o;
                     for(int j=0;j<3;j++) //3 should be global constant
                        {  extend(tf.pts[j].rotateB(shMat));
                        }
                  }
            }
         }
   } /*}}}*/
   
 /** construct from sphere */
 public Bbox3D(Sphere s){
  // Centre ± radius on each axis. For example, centre (1,2,3) with radius 2 gives x -1..3, y 0..4,
  // z 1..5.
  this(s.coo[0]-s.radius,s.coo[0]+s.radius,s.coo[1]-s.radius,s.coo[1]+s.radius,s.coo[2]-s.radius,s.coo[2]+s.radius);
  }
  
 /** construct from sphere set*/
 public Bbox3D(SphereSet s){
  if (s.sphs.size()==0)
   bb=null;
  else{
   double xyz[][]= new double[3][2];
   Sphere a= s.sphs.firstElement();
   for (int i=0; i<3;i++){
    xyz[i][0]=a.coo[i]-a.radius;
    xyz[i][1]=a.coo[i]+a.radius;
   }
   // The first sphere is visited again here, which leaves the min/max unchanged.
   for (Sphere c:s.sphs){
    for (int i=0; i<3;i++){
     xyz[i][0]=Math.min(xyz[i][0],c.coo[i]-c.radius);
     xyz[i][1]=Math.max(xyz[i][1],c.coo[i]+c.radius);
    }
   }
   this.bb=new Point3D[2];
   this.bb[0]= new Point3D(xyz[0][0],xyz[1][0],xyz[2][0]);
   this.bb[1]= new Point3D(xyz[0][1],xyz[1][1],xyz[2][1]);
   }
  }

 /** determine maximum of all absolute values of the bounding box */
 public double maxCoo()
  { double rval=0;
    // The start at 0 makes the result non-negative. For example, corners (-5,1,2)..(3,4,6) give 6.
    for(int cd=0;cd<3;cd++)
     { for(int i=0; i<bb.length;i++)  rval = Math.max( rval, Math.abs(bb[i].coo[cd]));
      }
    return rval;
  }
 
/* vertices() {{{ */
/** returns the vertices of the bounding box in the following order, given as (x,y,z) indices into bb[..]: v[0]: (0,0,0), v[1]: (0,0,1), v[2]: (0,1,0), v[3]: (0,1,1), v[4]: (1,0,0) ... v[7]: (1,1,1) */
public Point3D[] vertices(){
    Point3D verts[]=new Point3D[8];
    for(int xpls=0;xpls<2;xpls++)
            for(int ypls=0;ypls<2;ypls++)
               for(int zpls=0;zpls<2;zpls++) 
                 verts[zpls+ypls*2+xpls*4]= new Point3D(bb[xpls].coo[0],bb[ypls].coo[1], bb[zpls].coo[2]);
    return verts;
 } /*}}}*/


/* centr() {{{ */
/** return center of bounding box */
public Point3D centr()
   {  return new Point3D((bb[0].coo[0]+bb[1].coo[0])/2,(bb[0].coo[1]+bb[1].coo[1])/2,(bb[0].coo[2]+bb[1].coo[2])/2);
   } /*}}}*/
  
/* isPointInside() {{{ */
/** check if point is contained in Bbox */
public boolean contains(Point3D bl)
   { if (bb==null) return false;
     else
      {  for(int i=0;i<3;i++)
            {  if ((bl.coo[i]<bb[0].coo[i])
               || (bl.coo[i]>bb[1].coo[i]))
                  return false;
            }
         // Bounds are inclusive, so points on a face count as contained.
         return true;
      }
   } /*}}}*/

/* isPointInside() {{{ */
/** check if point is contained in Bbox */
public boolean contains(Point3F bl)
   { if (bb==null) return false;
     else
      {  for(int i=0;i<3;i++)
            {  if ((bl.coo[i]<bb[0].coo[i])
               || (bl.coo[i]>bb[1].coo[i]))
                  return false;
            }
         return true;
      }
   } /*}}}*/
   
/* Bbox volume() {{{ */
public double volume()
   { return (bb[1].coo[0]-bb[0].coo[0])*(bb[1].coo[1]-bb[0].coo[1])*(bb[1].coo[2]-bb[0].coo[2]);
   } /*}}}*/
/** space diagonal*/
public double spaceDiag()
 { return bb[0].distance(bb[1]);
 }
  
/* translate() {{{ */
public void translate(Point3D offset)
   {  bb[0]=bb[0].add(offset);
      bb[1]=bb[1].add(offset);
   } /*}}}*/

public void translate(Point3F offset)
   {  bb[0]=bb[0].add(offset);
      bb[1]=bb[1].add(offset);
   } /*}}}*/
 
/* extend() {{{ */
/** extend Bbox to include point */
public void extend(Point3D p)
   {  if (bb==null) 
         {  bb=new Point3D[2];
            // Copies are taken because the loop below changes the corner coordinates in place.
            bb[0]=p.clone();
            bb[1]=p.clone();
         }
      else for(int j=0;j<3;j++) // 3 should be global constant
         { if (bb[0].coo[j]!=Double.NEGATIVE_INFINITY)
            {  if (p.coo[j]==Double.NEGATIVE_INFINITY) 
                  bb[0].coo[j]=Double.NEGATIVE_INFINITY; 
               else bb[0].coo[j]= Math.min(bb[0].coo[j], p.coo[j]);
            }
           if (bb[1].coo[j]!=Double.POSITIVE_INFINITY)
            {  if (p.coo[j]==Double.POSITIVE_INFINITY) 
                  bb[1].coo[j]=Double.POSITIVE_INFINITY; 
               else bb[1].coo[j]= Math.max(bb[1].coo[j], p.coo[j]);
            }
         }
   } /*}}}*/

/* extend() {{{ */
/** extend Bbox to include point */
public void extend(Point3F p)
   {  extend(new Point3D(p.coo[0],p.coo[1],p.coo[2]));
   } /*}}}*/

/* extend() {{{ */
/** extend Bbox to include triangle */
public void extend(StlTri t)
   {  for(int j=0;j<t.pts.length;j++)
         { extend(t.pts[j]);
         }
   } /*}}}*/
   
/* extend() {{{ */
/** extend Bbox to include triangle */
public void extend(StlTriF t)
   {  for(int j=0;j<t.pts.length;j++)
         { extend(t.pts[j]);
         }
   } /*}}}*/

public void extend(Bbox3D b)
{  
 // An empty box takes copies of b's corners, since later extends change the corners in place.
 if (bb==null) 
  bb=(b.bb==null) ? null : new Point3D[] {b.bb[0].clone(), b.bb[1].clone()};
 else if (b.bb==null) 
  return; 
 else 
  for(int j=0;j<3;j++) // 3 should be global constant
        { if (bb[0].coo[j]!=Double.NEGATIVE_INFINITY)
           {  if (b.bb[0].coo[j]==Double.NEGATIVE_INFINITY) 
                 bb[0].coo[j]=Double.NEGATIVE_INFINITY; 
              else bb[0].coo[j]= Math.min(bb[0].coo[j], b.bb[0].coo[j]);
           }
          // The lower corner is merged with b's lower corner and the upper corner with b's upper
          // corner. Infinite bounds stay fixed as in extend(Point3D).
          if (bb[1].coo[j]!=Double.POSITIVE_INFINITY)
           {  if (b.bb[1].coo[j]==Double.POSITIVE_INFINITY) 
                 bb[1].coo[j]=Double.POSITIVE_INFINITY; 
              else bb[1].coo[j]= Math.max(bb[1].coo[j], b.bb[1].coo[j]);
           }
        }
}

 /** computes the Bbox delimiting planes
  * @return array of the six bounding planes
  */
 public Plane[] toPlanes()
  { Plane rval[] = new Plane[6];
    // Planes 0, 3 and 4 pass through the lower corner (y, x and z minimum). Planes 2, 1 and 5 pass
    // through the upper corner (y, x and z maximum).
    rval[0] = new Plane( bb[0], Point3D.XDIR, Point3D.ZDIR);
    rval[1] = new Plane( bb[1], Point3D.YDIR, Point3D.ZDIR);
    rval[2] = new Plane( bb[1], Point3D.ZDIR, Point3D.XDIR);
    rval[3] = new Plane( bb[0], Point3D.ZDIR, Point3D.YDIR);
    rval[4] = new Plane( bb[0], Point3D.YDIR, Point3D.XDIR);
    rval[5] = new Plane( bb[1], Point3D.XDIR, Point3D.YDIR);
    return rval;
  }

@Override
public String toString(){
	return new String (
			 "["+bb[0].toString()+"]..["+bb[1].toString()+"]" );
}

}
