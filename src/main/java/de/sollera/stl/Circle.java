package de.sollera.stl;

public class Circle extends PointVec2D implements Comparable<Circle>
{
 public double radius;

 public Circle(PointVec2D p, double rad)
  {
   super(p.x,p.y);
   radius=rad;
  }

 /** extract a circle plane intersection from given Sphere sphere and Plane pl*/
 public Circle(Sphere sphere, Plane pl){
  // The centre is the sphere centre projected onto pl. The radius follows from r² - d². For
  // example, sphere radius 5 at distance 3 gives 4.
  super(pl.project(sphere));
  // squared distance from sphere centre to the plane
  double cpSquareDist= pl.embed(this).distanceSq(sphere);
  double squareRadius= sphere.radius*sphere.radius- cpSquareDist;
  // check if sphere cuts Plane
  if (squareRadius<0)
   radius=java.lang.Double.NaN;
  else
   radius=Math.sqrt(squareRadius);
  }
  
 public Circle(double coords[], double rad)
  {
  super(coords);
  radius=rad;
  }

 public Circle(double x2, double y2, double rad)
  { super(x2,y2);
    radius=rad;
  }

 /** returns the area of the circle */
 public double area(){
  return Math.PI*radius*radius;
  }
  
 /** returns true if point is within circle */
 public boolean contains(PointVec2D pv) {
  double distSquared= distanceSq(pv); 
  // Points exactly on the circle count as inside.
  if (distSquared>radius*radius) 
   return false;
  else return true;
  }
  
 public String toString()
  { return super.toString()+" r "+radius; 
  }
  
 /* compareTo() {{{ */
 /** for sorting circles after their radius, largest first */
 public int compareTo(Circle c)
  { if (radius>c.radius) return -1;
    // Equal radii are ordered by y, then x, so only circles with the same centre and radius
    // compare as 0.
    if (radius<c.radius) return 1;
    if (this.y<c.y) return -1;
    if (this.y>c.y) return 1;
    if (this.x<c.x) return -1;
    if (this.x>c.x) return 1;
    return 0;
  } /*}}}*/
}
