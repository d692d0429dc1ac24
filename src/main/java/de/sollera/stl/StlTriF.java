package de.sollera.stl;

import de.jreality.scene.Transformation;

import java.util.Locale;
import java.util.Vector;

/**
 * Triangle with float vertices and a 5-bit-per-channel colour. Normal, area and volume are
 * computed on first use and never cleared, so they describe pts as they were at that time.
 * Vertices are held by reference, and several triangles may share one Point3F object.
 */
public class StlTriF {
  
  /** The vertices of the triangle */
  public Point3F[] pts;
  
  /** stored norm-vector element */
  protected float[] norm;
    
  /** Cache for area */
  protected float A;
  
  /** Cache for volume */
  protected float V;

  /** color 
   * Format: ARRRRRGGGGGBBBBB, 5 bits per channel; the top bit is set
   * by rgbColToShort. 0 stands for the default grey.
   */
  public short col;
  
  public StlTriF(Point3F pt0, Point3F pt1, Point3F pt2, short col) {
    this.col = col;
    pts = new Point3F[3];
    pts[0] = pt0;
    pts[1] = pt1;
    pts[2] = pt2;
    norm = null;
    A = Float.NaN;
    V = Float.NaN;    
  }

  public StlTriF(Point3D pt0D, Point3D pt1D, Point3D pt2D, short col) {
    this( new Point3F(pt0D), new Point3F(pt1D), new Point3F(pt2D), col);
  }
  
  public StlTriF(Point3F pt0, Point3F pt1, Point3F pt2) {
    this(pt0, pt1, pt2, (short)0);
  }  
  
  public StlTriF(Point3D pt0, Point3D pt1, Point3D pt2) {
    this(pt0, pt1, pt2, (short)0);
  }  

  public StlTriF(StlTri stlTri) {
    this(stlTri.pts[0], stlTri.pts[1], stlTri.pts[2], stlTri.col);
  }

  public double minEdge() {
    double minEdge = -1.0;
    for (int i = 0; i < 3; i++) {
      Point3F sideV = pts[i].to(pts[(i + 1) % 3]);
      double sideLen = sideV.len();
      // i == 0 seeds the minimum, so the initial -1 is never returned.
      if (i == 0 || sideLen < minEdge)
        minEdge = sideLen;
    }
    return minEdge;
  }

  public double maxEdge() {
    double maxEdge = -1.0;
    for (int i = 0; i < 3; i++) {
      Point3F sideV = pts[i].to(pts[(i + 1) % 3]);
      double sideLen = sideV.len();
      maxEdge = Math.max(maxEdge, sideLen);
    }
    return maxEdge;
  }

  /**
   * Index i of the longest edge pts[i]→pts[i+1]. Ties keep the lower index, and if every length is
   * NaN the result stays -1.
   */
  public int maxEdgeIdx() {
    double maxEdge = -1.0;
    int maxEdgeIdx = -1;
    for (int i = 0; i < 3; i++) {
      Point3F sideV = pts[i].to(pts[(i + 1) % 3]);
      double sideLen = sideV.len();
      if (sideLen > maxEdge) {
        maxEdgeIdx = i;
        maxEdge = sideLen;
      }
    }
    return maxEdgeIdx;
  }

  public Point3F normPt() {
    getNorm();
    return new Point3F(norm[0], norm[1], norm[2]);
  }

  public StlTriF translate(Point3F offset) {
    return new StlTriF(pts[0].add(offset), pts[1].add(offset), pts[2]
        .add(offset), col);
  }
  
  public StlTriF translate(Point3D offset) {
    return new StlTriF(pts[0].add(offset), pts[1].add(offset), pts[2]
        .add(offset), col);
  }

  /**
   * Translates triangles
   * @param trias
   * @param offset
   * @return new vector of translated triangles
   */
  public static Vector<StlTriF> translate(Vector<StlTriF> trias, Point3F offset) {
    Vector<StlTriF> res = new Vector<StlTriF>();
    for (StlTriF stlTria : trias)
      res.add(stlTria.translate(offset));
    return res;
  }
  
  /**
   * Translates triangles
   * @param trias
   * @param offset
   * @return new vector of translated triangles
   */
  public static Vector<StlTriF> translate(Vector<StlTriF> trias, Point3D offset) {
    return translate(trias, new Point3F(offset));
  }
  
  /**
   * translate contour triangle for vertical offset
   * @param dist the desired vertical distance
   * @return the moved contour triangle
   */
  public StlTriF translate(double[] dist) {
    Point3F n = normPt();
    Point3F[] mpts = new Point3F[3];
    for (int j=0; j<3; ++j) {
      if (pts[j].coo[2]<dist[2])
        mpts[j]=pts[j].add(n,dist[0]);
      else
        mpts[j]=pts[j].add(n,dist[1]);
    }
    return new StlTriF(mpts[0], mpts[1], mpts[2], col);
  }

  /**
   * flip orientation of triangle
   * @return flipped triangle
   */
  public StlTriF flip() {
    // Swapping vertices 1 and 2 reverses the winding, and with it the normal and the sign of
    // volume(). The point objects are shared with this triangle.
    return new StlTriF(pts[0], pts[2], pts[1], col);
  }

  /*
   * @return area, cached
   */
  public double area() {
    if (Float.isNaN(A)) {
      Point3F p01 = pts[0].to(pts[1]);
      Point3F p12 = pts[1].to(pts[2]);
      double[] norm = new double[3];
      norm[0] = (p01.coo[1] * p12.coo[2] - p01.coo[2] * p12.coo[1]);
      norm[1] = (p01.coo[2] * p12.coo[0] - p01.coo[0] * p12.coo[2]);
      norm[2] = (p01.coo[0] * p12.coo[1] - p01.coo[1] * p12.coo[0]);
      A = (float) (0.5 * Math.sqrt(norm[0] * norm[0] + norm[1]
          * norm[1] + norm[2] * norm[2]));
    }
    return A;
  }  

  /**
   * signed volume of the tetrahedron spanned by the triangle and the origin
   * @return volume, cached */
  public double volume() {
    if (Float.isNaN(V)) {
      Point3F cp = pts[0].crossprod(pts[1]);
      V = (float) (pts[2].dotprod(cp)/6.0) ;
    }
    return V;
  }  

  
  /**
   * volume towards the origin, with the parts outside the plane
   * projected onto it
   * @return volume */
  public double volume(Plane plane) {
    int nIn = 0;
    boolean[] in = new boolean[3];
    for (int i=0; i<3; ++i) {
      if (plane.isInside(pts[i])) {
        in[i]=true;
        ++nIn;
      } else {
        in[i]=false;
      }
    }
    double volume=0.0;
    switch (nIn) {
      case 3:
        volume += volume();
        break;
      case 0:
        // für den projezierten Punkt gilt:
        // ref -  res = pt, res.plane
        // res = pt. (ref.plane)/(pt.plane)
        volume += projectOrig(plane).volume();
        break;
      case 1:
        // idx is the only inside vertex. Edge idx→idx+1 gives prx and edge idx+2→idx gives prm. a
        // is the inside piece, and b and c are the outside quadrilateral.
        int idx;
        if (in[0])
          idx=0;
        else if (in[1]) {
          idx=1;
        } else {
          idx=2;
        }
        LineSeg3D pLine = new LineSeg3D(pts[idx], pts[(idx+1)%3]);
        Point3F prx = new Point3F(plane.inters(pLine));
        LineSeg3D mLine = new LineSeg3D(pts[(idx+2) % 3], pts[idx]);
        Point3F prm = new Point3F(plane.inters(mLine));
        StlTriF a = new StlTriF(pts[idx],prx,prm);
        StlTriF b = new StlTriF(prx,pts[(idx+1) % 3],prm);
        StlTriF c = new StlTriF(prm,pts[(idx+1) % 3],pts[(idx+2) % 3]);
        volume += a.volume();
        volume += b.projectOrig(plane).volume();
        volume += c.projectOrig(plane).volume();
        break;
      case 2:
        // idx is the only outside vertex. m1 and m2 cover the inside quadrilateral, and p1 is the
        // outside corner.
        if (!in[0])
          idx=0;
        else if (!in[1]) {
          idx=1;
        } else {
          idx=2;
        }
        pLine = new LineSeg3D(pts[idx], pts[(idx+1)%3]);
        prx = new Point3F(plane.inters(pLine));
        mLine = new LineSeg3D(pts[(idx+2) % 3], pts[idx]);
        prm = new Point3F(plane.inters(mLine));
        StlTriF m1 = new StlTriF(prx,pts[(idx+1) % 3],prm);
        StlTriF m2 = new StlTriF(pts[(idx+1) % 3],pts[(idx+2) % 3], prm);
        StlTriF p1 = new StlTriF(prx, prm, pts[idx]);
        volume += m1.volume();
        volume += m2.volume();
        volume += p1.projectOrig(plane).volume();
        break;
    }
    
    return volume;
  }
  
  /** 
   * magnify towards center (linear Streck)
   * @param s multiplication factor, 1.0 means to be the same 
   * */
  public StlTriF magnify(double s) {
    if (s==1.0) return this;
    double[] cm = cm();
    double[][] mv = new double[3][3];
    for (int i=0; i<3; ++i)
      for (int j=0; j<3; ++j)
        mv[i][j] = s*pts[i].coo[j]+(1-s)*cm[j];
    Point3F[] fs = new Point3F[3];
    for (int i=0; i<3; ++i) {
      fs[i]=new Point3F(mv[i]);
    }
    return new StlTriF(fs[0], fs[1], fs[2], col);
  }

  public double[] cm() {
    double[] ms = new double[3];
    for (int i=0; i<3; ++i)
      ms[i]=(pts[0].coo[i]+pts[1].coo[i]+pts[2].coo[i])/3.0;
    return ms;
  }
  
  public Point3F cmPt() {
    double[] coms = cm();
    return new Point3F(coms[0], coms[1], coms[2]);
  }

  /** Largest distance of a vertex from the center of mass.
   */
  public double cmRad() {
    Point3F cm = cmPt();
    double rad=0.0;
    for (int i = 0; i<3; ++i)
      rad=Math.max(rad, cm.distance(pts[i]));
    return rad;
  }
  
  /**
   * splits triangle into 4 at the edge midpoints
   * @return splitted triangle into 4
   */
  public StlTriF[] split() {
    Point3F[] split = new Point3F[3];
    for (int j=0; j<3; ++j) {
      Point3F diff = pts[j].to(pts[(j+1) % 3]);
      split[j]=pts[j].add(diff,0.5);
    }
    StlTriF[] trias = new StlTriF[4];
    trias[0]=new StlTriF(pts[0], split[0], split[2], col);
    trias[1]=new StlTriF(split[0], split[1], split[2], col);
    trias[2]=new StlTriF(split[0], pts[1], split[1], col);
    trias[3]=new StlTriF(pts[2],split[2],split[1], col);
    return trias;
  }

  /**
   * splits triangle into 2 at the midpoint of its longest edge
   * @return splitted triangle into 2
   */
  public StlTriF[] split2() {
    int maxEdgeIdx=maxEdgeIdx();
    Point3F diff = pts[maxEdgeIdx].to(pts[(maxEdgeIdx+1) % 3]);
    Point3F split = pts[maxEdgeIdx].add(diff,0.5);
    StlTriF[] trias=new StlTriF[2];
    trias[0]=new StlTriF(pts[maxEdgeIdx], split, pts[(maxEdgeIdx+2) % 3], col);
    trias[1]=new StlTriF(split, pts[(maxEdgeIdx+1) % 3], pts[(maxEdgeIdx+2) % 3], col);
    return trias;
  }

  /**
   * splits the triangle into newly allocated subtriangles such that no triangle
   * has a larger area than maxArea
   * 
   * @return vector of splitted triangle
   */
  public Vector<StlTriF> splitArea(double maxArea) {
    Vector<StlTriF> subtrias = new Vector<StlTriF>();
    if (maxArea > 0) {
      if (area() <= maxArea) {
        subtrias.add(this);
      } else {
        StlTriF[] trias = split();
        for (int i = 0; i < trias.length; ++i) {
          if (trias[i].area() <= maxArea) {
            subtrias.add(trias[i]);
          } else {
            subtrias.addAll(trias[i].splitArea(maxArea));
          }
        }
      }
    }
    return subtrias;
  }
  
  /**
   * splits the triangle into newly allocated subtriangles until the area is
   * at most maxArea or the shortest edge is at most minLen
   * 
   * @return vector of splitted triangle
   */
  public Vector<StlTriF> splitArea(double maxArea, double minLen) {
    Vector<StlTriF> subtrias = new Vector<StlTriF>();
    if (maxArea > 0 && minLen > 0) {
      if (area() <= maxArea || minEdge()<=minLen) {
        subtrias.add(this);
      } else {
        StlTriF[] trias = split();
        for (int i = 0; i < trias.length; ++i) {
          if (trias[i].area() <= maxArea || trias[i].minEdge()<=minLen) {
            subtrias.add(trias[i]);
          } else {
            subtrias.addAll(trias[i].splitArea(maxArea, minLen));
          }
        }
      }
    }
    return subtrias;
  }
  
  /**
   * splits the triangle into newly allocated subtriangles such that no triangle
   * has a edge larger maxEdge
   * 
   * @param maxEdge length of longest edge of triangles, if >0 of course
   * @return vector of splitted subtriangles
   */
  public Vector<StlTriF> splitEdge(double maxEdge) {
    Vector<StlTriF> subtrias = new Vector<StlTriF>();
    if (maxEdge > 0) {
      if (maxEdge() <= maxEdge) {
        subtrias.add(this);
      } else {
        StlTriF[] trias = split2();
        for (int i = 0; i < trias.length; ++i) {
          if (trias[i].maxEdge() <= maxEdge) {
            subtrias.add(trias[i]);
          } else {
            subtrias.addAll(trias[i].splitEdge(maxEdge));
          }
        }
      }
    }
    return subtrias;
  }
  
    
  /** project triangle centrally from the origin onto the plane
   * @param plane plane to project onto
   */
  public StlTriF projectOrig(Plane plane) {
    Point3F[] fs = new Point3F[3];
    getNorm();
    for (int i=0; i<3; ++i) {
      double f= plane.ref.dotprod(plane.norm)/pts[i].dotprod(plane.norm);
      fs[i]=pts[i].multiply(f);
    }
    return new StlTriF(fs[0],fs[1],fs[2], col);
  }
  /**
   * cuts out the intersection of one side of a plane through a triangle
   * the triangle must not be entirely on the 'other' side (of the side
   * towards which the planb normal points)
   * @param plane the plane to cut with
   * @param cut may be Null, if given the intersection is added to cut 
   * @return vector of Tris
   * @see minus(Plane plane)
   */
  public Vector<StlTriF> minus(Plane plane, Vector<LineSeg3D> cut) {
    return minus(plane, -1.0,cut);
  }
  /**
   * cuts out the intersection of one side of a plane through a triangle
   * the triangle must not be entirely on the 'other' side (of the side
   * towards which the planb normal points)
   * @param plane the plane to cut with
   * @return vector of Tris
   */
  public Vector<StlTriF> minus(Plane plane) {
    return minus(plane, -1.0, null);
  }
  /**
   * cuts out the intersection of one side of a plane through a triangle
   * the triangle must not be entirely on the 'other' side (of the side
   * towards which the planb normal points)
   * @param plane the plane to cut with
   * @param minArea dropping anything smaller than this
   * @param cut may be Null, if given the intersection is added to cut
   * @return vector of Tris
   */
  public Vector<StlTriF> minus(Plane plane, double minArea, Vector<LineSeg3D> cut) {
    int nIn = 0;
    boolean[] in = new boolean[3];
    for (int i=0; i<3; ++i) {
      if (plane.isInside(pts[i])) {
        in[i]=true;
        ++nIn;
      } else {
        in[i]=false;
      }
    }
    Vector<StlTriF> trias = new Vector<StlTriF>();
    switch (nIn) {
      case 3: // selber
        if (area()>=minArea)
          trias.add(this);
        break;
      case 0: // nix
        break;
      case 1:
        int idx;
        if (in[0])
          idx=0;
        else if (in[1]) {
          idx=1;
        } else {
          idx=2;
        }
        // pLine and mLine are the two edges that touch vertex idx. They are the only edges that
        // cross the plane.
        LineSeg3D pLine = new LineSeg3D(pts[idx], pts[(idx+1)%3]);
        Point3D prx = plane.inters(pLine);
        LineSeg3D mLine = new LineSeg3D(pts[(idx+2) % 3], pts[idx]);
        Point3D prm = plane.inters(mLine);
        // area of new triangle
        if (prx!=null && prm!=null) {
          StlTriF resTria = new StlTriF(pts[idx],new Point3F(prx),new Point3F(prm), col);
          if (resTria.area()>=minArea) trias.add(resTria);
        }
        // In both cases the cut segment runs opposite to the kept piece's own boundary direction
        // along the cut: prm→prx here, prx→prm in case 2.
        if (cut!=null && prm!=null && prx!=null)
          cut.add(new LineSeg3D(prm,prx));
        break;
      case 2:
        if (!in[0])
          idx=0;
        else if (!in[1]) {
          idx=1;
        } else {
          idx=2;
        }
        pLine = new LineSeg3D(pts[idx], pts[(idx+1)%3]);
        prx = plane.inters(pLine);
        mLine = new LineSeg3D(pts[(idx+2) % 3], pts[idx]);
        prm = plane.inters(mLine);
        if (prx!=null && prm!=null) {
          // new triangles
          StlTriF resTria1 = new StlTriF(new Point3F(prx),pts[(idx+1) % 3],new Point3F(prm), col);
          StlTriF resTria2 = new StlTriF(pts[(idx+1) % 3],pts[(idx+2) % 3], new Point3F(prm), col);
          if (resTria1.area()>=minArea) trias.add(resTria1);
          if (resTria2.area()>=minArea) trias.add(resTria2);
        } else {
          // If either crossing point is not found in case 2, the whole triangle is kept. In case 1
          // nothing is kept.
          if (area()>=minArea) trias.add(this);
        }
        if (cut!=null && prx!=null && prm!=null)
          cut.add(new LineSeg3D(prx,prm));
        break;
    }
    return trias;
  }
  
  /**
   * intersection between a triangle and a plane
   * @param plane the cutting plane
   * @return the line segment where the plane cuts the triangle, or null if
   * it does not cut it
   */
  public LineSeg3D interc(Plane plane) {
    int nIn = 0;
    boolean[] in = new boolean[3];
    for (int i=0; i<3; ++i) {
      if (plane.isInside(pts[i])) {
        in[i]=true;
        ++nIn;
      } else {
        in[i]=false;
      }
    }
    int idx;
    Point3D prx,prm;
    switch (nIn) {
      case 1:
        if (in[0])
          idx=0;
        else if (in[1]) {
          idx=1;
        } else {
          idx=2;
        }
        LineSeg3D pLine = new LineSeg3D(pts[idx], pts[(idx+1)%3]);
        prx = plane.inters(pLine);
        LineSeg3D mLine = new LineSeg3D(pts[(idx+2) % 3], pts[idx]);
        prm = plane.inters(mLine);
        if (prx!=null && prm!=null) {
          return new LineSeg3D(prx,prm);
        }
        break;
      case 2:
        if (!in[0])
          idx=0;
        else if (!in[1]) {
          idx=1;
        } else {
          idx=2;
        }
        pLine = new LineSeg3D(pts[idx], pts[(idx+1)%3]);
        prx = plane.inters(pLine);
        mLine = new LineSeg3D(pts[(idx+2) % 3], pts[idx]);
        prm = plane.inters(mLine);
        if (prx!=null && prm!=null) {
          return new LineSeg3D(prx,prm);
        }
        break;
    }
    return null;
  }

  @Override
  public String toString() {
    String lSep = System.getProperty("line.separator");
    String prnt = "";
    for (int i=0; i<3; ++i) {
      prnt+=pts[i].toString()+lSep;
    }
    return prnt;
  }
  
  public StlTriF rotatez(double cos, double sin) {
    return new StlTriF(pts[0].rotatez(cos, sin), pts[1].rotatez(cos, sin), pts[2].rotatez(cos, sin), col);
  }

  public StlTriF rotate(double[][] mat) {
    return new StlTriF(pts[0].rotate(mat), pts[1].rotate(mat), pts[2].rotate(mat), col);
  }

  public StlTriF rotate(Transformation tr) {
    Point3F[] fs = new Point3F[3];
    for (int i=0; i<3; ++i)
      fs[i] = pts[i].rotate(tr);
    return new StlTriF(fs[0], fs[1], fs[2], col);
  }

  public StlTriF rotateB(double[][] mat) {
    return new StlTriF(pts[0].rotateB(mat), pts[1].rotateB(mat), pts[2].rotateB(mat), col);
  }
  
  /** 
   * StlTris for a quadrangle
   * 1 2
   * 0 3
   */
  public static StlTriF[] quadr(Point3F pt0, Point3F pt1, Point3F pt2, Point3F pt3) {
    return quadr(pt0, pt1, pt2, pt3, (short)0);
  }

  /** 
   * StlTris for a quadrangle
   * 1 2
   * 0 3
   */
  public static StlTriF[] quadr(Point3F pt0, Point3F pt1, Point3F pt2, Point3F pt3, short col) {
    StlTriF[] trias = new StlTriF[2];
    trias[0]=new StlTriF(pt0, pt1, pt2, col);
    trias[1]=new StlTriF(pt0, pt2, pt3, col);
    return trias;
  }
  
  public static StlTriF[] quadr(Point3D pt0, Point3D pt1, Point3D pt2, Point3D pt3, short col) {
    StlTriF[] trias = new StlTriF[2];
    trias[0]=new StlTriF(pt0, pt1, pt2, col);
    trias[1]=new StlTriF(pt0, pt2, pt3, col);
    return trias;
  }
  

  /** from point to triangle
   */
  public double distance(Point3F pt) {
    return distance(pt, -1.0);
  }

  /** from point to triangle 
   */
  public double distance(Point3D pt) {
    return distance(new Point3F(pt));
  }

  /** from SphereSet to minimal Sphere
   */
  public double distance(SphereSet ss) {
    return distance(ss.sphs);
  }

  /** from SphereSet to minimal Sphere
   */
  public double distance(Vector<Sphere> sphs) {
    double minDistance = Double.POSITIVE_INFINITY;
    double maxDistance = -1.0;
    for (Sphere sph : sphs) {
      // The limit is the best gap so far plus this sphere's radius. A sphere whose plane distance
      // alone exceeds that limit returns the limit, which cannot improve the minimum. Any overlap
      // returns 0, and an empty vector gives +∞.
      double dist=distance(sph, (maxDistance< 0)? -1.0: maxDistance+sph.radius);
      if (dist-sph.radius<=0.0) return 0.0;
      minDistance = Math.min(minDistance, dist-sph.radius);
      maxDistance=minDistance;
    }
    return minDistance;
  }
  
  /** from point to triangle or limit, 
   * if that is >0
   */
  public double distance(Point3F pt, double lim) {
    Plane plane=null;
    double dToPlane;
    if (area()==0.0) {
      return Math.min(Math.min(pt.distance(pts[0]), pt.distance(pts[1])), pt.distance(pts[2]));
    } else {
      // project pt is on plane
      plane = new Plane(this);
      Point3F[] splt = plane.splitF(pt);
      dToPlane = splt[1].len();
      if (lim>=0 && dToPlane>lim) return lim;
    }
    // u and v are the coordinates of projected pt in the basis p1, p2, found by Cramer's rule with
    // denominator mBot. The tests treat projected pts[0] as the 2D origin. Each branch clamps onto
    // one edge, and the result combines the plane distance and the in-plane distance by hypot.
    PointVec2D p1 = plane.project(pts[1]);
    PointVec2D p2 = plane.project(pts[2]);
    PointVec2D p3 = plane.project(pt);
    double mBot = StlTri.determinant(p1.x,p2.x,p1.y,p2.y);
    double u = StlTri.determinant(p3.x,p2.x,p3.y,p2.y)/mBot;
    double v = StlTri.determinant(p1.x,p3.x,p1.y,p3.y)/mBot;
    double distance=0.0;
    if (u>=0 && v>=0 && (u+v)<=1.0) {
      // distance already ok.
    } else if (v<=0) {
      // project on p0 to p1 line. ma/|p1|^2
      // ma = (p3 dot p1)
      double scale = p3.dotproduct(p1);
      scale/=p1.lenSq();
      if (scale<0.0) scale = 0.0;
      else if (scale>1.0) scale = 1.0;
      distance = p3.distance(p1.multiply(scale));
    } else if (u<=0) {
      double scale = p3.dotproduct(p2)/p2.lenSq();
      if (scale<0.0) scale = 0.0;
      else if (scale>1.0) scale = 1.0;
      distance = p3.distance(p2.multiply(scale));
    } else {
      // von p2 weg => positiv.
      PointVec2D dif = p2.subtract(p1);
      PointVec2D dif2 = p3.subtract(p1);
      double scale = dif2.dotproduct(dif)/dif.lenSq();
      if (scale<0.0) scale = 0.0;
      else if (scale>1.0) scale = 1.0;
      distance = dif2.distance(dif.multiply(scale));
    }

    return Math.hypot(dToPlane, distance);
  }
  
  /** 
   * enclosing distance of two triangls 
   * 
   * */
  double distanceEncl(StlTriF tria) {
  	Point3F[] pts = new Point3F[2];
  	pts[0]=cmPt();
  	pts[1]=tria.cmPt();
  	double[] rads = new double[2];
  	double rad0 = 0.0;
  	for (int j=0; j<3; ++j) 
  		rad0=Math.max(rad0,pts[0].distance(this.pts[j]));
  	rads[0]=rad0;
  	double rad1 = 0.0;
  	for (int j=0; j<3; ++j) 
  		rad1=Math.max(rad1,pts[1].distance(tria.pts[j]));
  	rads[1]=rad1;
  	return pts[0].distance(pts[1])-rads[0]-rads[1];
  }
  
  
  public double distance(Point3D pt, double lim) {
    return distance(new Point3F(pt), lim);
  }
  
  
  /** closest point on the triangle to pt
   * */
  public Point3D closPt(Point3D pt, double lim) {
    return closPt(new Point3F(pt), lim);
  }

  /** closest point on the triangle to pt
   * @param lim negative for no limit; otherwise null is returned if pt is
   * farther than lim from the plane of the triangle
   * */
  public Point3D closPt(Point3F pt, double lim) {
    Plane plane=null;
    if (area()==0.0) {
      // pick the first side which is != 0 (none if idx stays < 0)
      int idx=-1;
      if (pts[0].distance(pts[1])>0) {
        idx=0;
      } else if (pts[1].distance(pts[2])>0) {
        idx=1;
      } else if (pts[2].distance(pts[0])>0) {
        idx=2;
      }
      if (idx<0) {
        return new Point3D(pts[0]);
      } else {
        // project pt onto that side
        Point3F dif = pts[idx % 3].to(pts[(idx+1) % 3]);
        Point3F dif2 = pt.subtract(pts[idx]);
        double scale = dif2.dotprod(dif)/dif.lenSq();
        if (scale<0.0) scale = 0.0;
        else if (scale>1.0) scale = 1.0;
        return new Point3D(pts[idx].add(dif,scale));
      }
    } else {
      // project pt is on plane
      plane = new Plane(this);
      Point3F[] splt = plane.splitF(pt);
      double dToPlane = splt[1].len();
      if (lim>=0 && dToPlane>lim) return null;
    }
    PointVec2D p1 = plane.project(pts[1]);
    PointVec2D p2 = plane.project(pts[2]);
    PointVec2D p3 = plane.project(pt);
    double mBot = StlTri.determinant(p1.x,p2.x,p1.y,p2.y);
    double u = StlTri.determinant(p3.x,p2.x,p3.y,p2.y)/mBot;
    double v = StlTri.determinant(p1.x,p3.x,p1.y,p3.y)/mBot;
    PointVec2D pAnchor;
    if (u>=0 && v>=0 && (u+v)<=1.0) {
      // distance already ok.
      pAnchor = new PointVec2D(u*p1.x+v*p2.x,u*p1.y+v*p2.y);
    } else if (v<=0) {
      // project on p0 to p1 line. ma/|p1|^2
      // ma = (p3 dot p1)
      double scale = p3.dotproduct(p1);
      scale/=p1.lenSq();
      if (scale<0.0) scale = 0.0;
      else if (scale>1.0) scale = 1.0;
      pAnchor = p1.multiply(scale);
    } else if (u<=0) {
      double scale = p3.dotproduct(p2)/p2.lenSq();
      if (scale<0.0) scale = 0.0;
      else if (scale>1.0) scale = 1.0;
      pAnchor = p2.multiply(scale);
    } else {
      // von p2 weg => positiv.
      PointVec2D dif = p2.subtract(p1);
      PointVec2D dif2 = p3.subtract(p1);
      double scale = dif2.dotproduct(dif)/dif.lenSq();
      if (scale<0.0) scale = 0.0;
      else if (scale>1.0) scale = 1.0;
      pAnchor = p1.add(dif.multiply(scale));
    }
    return plane.embed(pAnchor);
  }
  
  /**
   * Repeats the first vertex at the end so the outline is closed.
   */
  public String toPltString() {
    String lSep = System.getProperty("line.separator");
    String prnt = "";
    for (int i=0; i<3; ++i) {
      prnt+=pts[i].toString()+lSep;
    }
    prnt+=pts[0].toString()+lSep;
    return prnt;
  }

  /**
   * Unit normal from the right-hand rule on edges 0→1 and 1→2. For example,
   * (0,0,0),(1,0,0),(1,1,0) gives (0,0,1). Zero area divides by 0 and caches NaNs. The cached
   * array itself is returned, so writes by the caller change the cache.
   */
  public float[] getNorm() {
    if (norm==null) {
      Point3F p01 = pts[0].to(pts[1]);
      Point3F p12 = pts[1].to(pts[2]);
      norm = new float[3];
      norm[0]=p01.coo[1]*p12.coo[2]-p01.coo[2]*p12.coo[1];
      norm[1]=p01.coo[2]*p12.coo[0]-p01.coo[0]*p12.coo[2];
      norm[2]=p01.coo[0]*p12.coo[1]-p01.coo[1]*p12.coo[0];
      double len = Math.sqrt(norm[0]*norm[0]+norm[1]*norm[1]+norm[2]*norm[2]);
      for (int i=0; i<3; ++i) norm[i]/=len;
    }
    return norm;
  }

  public static float[] rgbCol(short shortCol) {
    float[] rgb = new float[3];

    if (shortCol==0) {
      for (int j=0; j<3; ++j) rgb[j]=0.8f;
    } else {
      // The short is sign-extended on promotion to int, and the 5-bit mask discards those bits.
      // Each channel gives 0..31/32, and bit 15 is ignored.
      rgb[0]=(float)((shortCol >>> 10) & ((1<<5)-1))/(float)(1<<5);
      rgb[1]=(float)((shortCol >>> 5) & ((1<<5)-1))/(float)(1<<5);
      rgb[2]=(float)(shortCol & ((1<<5)-1))/(float)(1<<5);
    }
    return rgb;
  }
  
  public float[] rgbCol() {
    return rgbCol(col);
  }
  
  public void setRgbCol(float r, float g, float b) {
    col = rgbColToShort(r,g,b);
  }

  /**
   * Each channel is scaled by 32 and masked to 5 bits, so inputs belong in [0,1): 1.0 gives 32,
   * whose low five bits are 0. For example, (0.5, 0.25, 0) gives 16,8,0 → 0x4100, and bit 15 makes
   * it 0xC100. The set top bit keeps the result from ever being 0, which means default grey.
   */
  public static short rgbColToShort(float r, float g, float b) {
    int[] irgb = new int[3];
    irgb[0] = (int)(r*32);
    irgb[1] = (int)(g*32);
    irgb[2] = (int)(b*32);
    short col=0;
    for (int j=0; j<3; j++) col = (short)((col << 5) | (irgb[j] & ((1<<5)-1)));
    // turn on colour bit
    return (short)( col | (1 <<15) );
  }
  
  public String vrmlAppea(int flo, String sep) {
    String prnt = new String("Appearance { material Material { diffuseColor");
    prnt += rgbColStr();
    // transparency 0.1 is added unless the bit with value 4 is set in flo.
    if ((flo & 4)==0) {
      prnt += " transparency 0.1 ";
    }
    prnt += " } }";
    return prnt;
  }
  
  public String x3dAppea(int flo, String sep) {
    String prnt = new String("<Appearance>" + sep);
    prnt += "<Material diffuseColor='";
    prnt += rgbColStr();
    prnt += "'/>" + sep;
    prnt += "</Appearance>" +sep;
    return prnt;
  }
  
  public String rgbColStr() {
    String prn = "";
    float[] col = rgbCol();
    for (int i=0; i<3; ++i) {
      // Locale.US forces a decimal point whatever the default locale, for the VRML and X3D text.
      // Default grey gives " 0.80 0.80 0.80".
      prn +=" "+String.format(Locale.US, "%.2f", col[i]);
    }
    return prn;
  }

  /**
   * Angle between the unit normals in radians, 0..π. A cosine pushed past ±1 by rounding gives
   * NaN.
   */
  public double tilt(StlTriF tria) {
    Point3F norm=normPt();
    Point3F norm2=tria.normPt();
    double cos = norm.dotprod(norm2);
    return Math.acos(cos);
  }
  
  /** chop off x forward and backward projected parts */
  public Vector<StlTriF> chopProjx(StlTriF tria) {
    // matches those which are behind the triangle from viewpoint
    Point3F[] difs = new Point3F[3];
    difs[0]=tria.pts[0].to(tria.pts[1]);
    difs[1]=tria.pts[1].to(tria.pts[2]);
    difs[2]=tria.pts[2].to(tria.pts[0]);
    // Edge vector rotated a quarter turn in the y-z plane with x set to 0, for example (1,2,3) →
    // (0,3,-2).
    Point3F  v1 = new Point3F(0.0,difs[0].coo[2],-difs[0].coo[1]);
    if (v1.dotprod(difs[1])>0.0)
      v1=v1.multiply(-1.0);
    Vector<StlTriF> v1Trias = minus(new Plane(tria.pts[0], v1));
    Point3F  v2 = new Point3F(0.0,difs[1].coo[2],-difs[1].coo[1]);
    if (v2.dotprod(difs[2])>0.0)
      v2=v2.multiply(-1.0);
    Plane p2 = new Plane(tria.pts[1], v2);
    Vector<StlTriF> v2Trias = new Vector<StlTriF>();
    for (StlTriF sta : v1Trias)
      v2Trias.addAll(sta.minus(p2));
    Point3F  v3 = new Point3F(0.0,difs[2].coo[2],-difs[2].coo[1]);
    if (v3.dotprod(difs[0])>0.0)
      v3=v3.multiply(-1.0);
    Plane p3 = new Plane(tria.pts[2], v3);
    Vector<StlTriF> v3Trias = new Vector<StlTriF>();
    for (StlTriF sta : v2Trias)
      v3Trias.addAll(sta.minus(p3));
    return v3Trias;
  }

  /** chop off forward and backward projected parts */
  public Vector<StlTriF> chopProj(StlTriF tria, Point3D dirP, boolean dirN) {
    // matches those triangles,which this triangle is 'behind' (with respect to dir)
    Vector<StlTriF> trias = minus(new Plane(tria, 0,dirP,dirN));
    // If a plane leaves nothing, the remaining planes are skipped and the empty vector is
    // returned.
    if (trias.size()==0) return trias;
    Plane p1 = new Plane(tria, 1,dirP,dirN);
    Vector<StlTriF> v1Trias = new Vector<StlTriF>();
    for (StlTriF sta : trias)
      v1Trias.addAll(sta.minus(p1));
    if (v1Trias.size()==0) return v1Trias;
    Plane p2 = new Plane(tria, 2,dirP,dirN);
    Vector<StlTriF> v2Trias = new Vector<StlTriF>();
    for (StlTriF sta : v1Trias)
      v2Trias.addAll(sta.minus(p2));
    return v2Trias;
  }  
  
  /** chop off part of forward and backward projected triangle according to
   * view point
   */
  public Vector<StlTriF> chopProjz(StlTriF tria, int view) {
    // matches those which are behind the triangle from viewpoint
    Point3F[] difs = new Point3F[3];
    difs[0]=tria.pts[0].to(tria.pts[1]);
    difs[1]=tria.pts[1].to(tria.pts[2]);
    difs[2]=tria.pts[2].to(tria.pts[0]);
    Point3F  v1;
    // view 1 drops y, view 2 drops z and any other value drops x, as in chopProjx. For example,
    // with view 2, edge (1,2,3) gives (2,-1,0).
    switch (view) {
    case 1:
      v1 = new Point3F(difs[0].coo[2],0.0F,-difs[0].coo[0]);
      break;
    case 2:
      v1 = new Point3F(difs[0].coo[1],-difs[0].coo[0],0.0F);
      break;
    default:
      v1 = new Point3F(0.0F,difs[0].coo[2],-difs[0].coo[1]);
    }
    if (v1.dotprod(difs[1])>0.0)
      v1=v1.multiply(-1.0);
    Vector<StlTriF> v1Trias = minus(new Plane(tria.pts[0], v1));
    Point3F  v2;
    switch (view) {
    case 1:
       v2 = new Point3F(difs[1].coo[2],0.0F,-difs[1].coo[0]);
      break;
    case 2:
       v2 = new Point3F(difs[1].coo[1],-difs[1].coo[0],0.0F);
      break;
    default:
       v2 = new Point3F(0.0F,difs[1].coo[2],-difs[1].coo[1]);
    }
    if (v2.dotprod(difs[2])>0.0)
      v2=v2.multiply(-1.0);
    Plane p2 = new Plane(tria.pts[1], v2);
    Vector<StlTriF> v2Trias = new Vector<StlTriF>();
    for (StlTriF sta : v1Trias)
      v2Trias.addAll(sta.minus(p2));
    Point3F  v3;
    switch (view) {
    case 1:
       v3 = new Point3F(difs[2].coo[2],0.0F,-difs[2].coo[0]);
      break;
    case 2:
       v3 = new Point3F(difs[2].coo[1],-difs[2].coo[0],0.0F);
      break;
    default:
       v3 = new Point3F(0.0F,difs[2].coo[2],-difs[2].coo[1]);
    }
    if (v3.dotprod(difs[0])>0.0)
      v3=v3.multiply(-1.0);
    Plane p3 = new Plane(tria.pts[2], v3);
    Vector<StlTriF> v3Trias = new Vector<StlTriF>();
    for (StlTriF sta : v2Trias)
      v3Trias.addAll(sta.minus(p3));
    return v3Trias;
  }
  
  /** distance this triangle can move along dir before it hits tria;
   * 0 if they already collide */
  public double Collides(StlTriF tria, Point3D dir) {
    double time = Double.POSITIVE_INFINITY;
    // The exact == 0.0 test catches a direction that lies in tria's plane. If it also lies in this
    // triangle's plane, the result is 0. Otherwise the roles are swapped and the direction
    // reversed, so tria moves towards this triangle.
    if (dir.dotprod(tria.getNorm())==0.0) {
      if (dir.dotprod(getNorm())==0.0) return 0.0;
      else {
        return tria.Collides(this, dir.flip());
      }
    }
    Point3D diry = dir.normalize();
    Vector<StlTriF> chopped = chopProj(tria, diry, true);
    if (chopped.size()==0) return time;
    boolean fromPos=false;
    double[][] m = new double[3][3];
    
    Point3F v0 = tria.pts[1].to(tria.pts[0]);
    Point3F v1 = tria.pts[2].to(tria.pts[0]);
    for (int i=0; i<3; ++i) {
      m[i][0] = diry.coo[i];
      m[i][1] = v0.coo[i];
      m[i][2] = v1.coo[i];
    }
    double d = LineSeg3D.det(m[0][0], m[0][1], m[0][2],
        m[1][0], m[1][1], m[1][2],
        m[2][0], m[2][1], m[2][2]);
    // d equals diry·(v0×v1). It is 0 when diry lies in tria's plane or when tria has zero area. In
    // that case a 2D test in a plane through tria.pts[0] that contains dir is used instead.
    if (d==0.0) {
      Point3D perp = tria.normPt().crossprod(dir);
      Plane plane = new Plane(new Point3D(tria.pts[0]), dir, perp);
      LineSeg3D cut = interc(plane);
      if (cut==null) return time;
      else return plane.project(cut).leftCollides(plane.project(tria),false);
    }
    for (StlTriF sta : chopped) {
      for (int i=0; i<3; ++i) { // we shift l by pt_i1
        // Solves rt*diry + ru*(p0-p1) + rv*(p0-p2) = p0 - vertex by Cramer's rule, with p0, p1 and
        // p2 taken from tria. This means vertex + rt*diry = (1-ru-rv)*p0 + ru*p1 + rv*p2. So rt is
        // the signed travel to tria's plane, and ru and rv are barycentric weights inside tria.
        double[] lb = new double[3];
        for (int j=0; j<3; ++j)
          lb[j]=tria.pts[0].coo[j]-sta.pts[i].coo[j];
        // first coordinate positive
        double rt = LineSeg3D.det(lb[0], m[0][1], m[0][2],lb[1], m[1][1], m[1][2], lb[2], m[2][1], m[2][2])/d;
        double ru = LineSeg3D.det(m[0][0], lb[0], m[0][2],m[1][0], lb[1], m[1][2], m[2][0], lb[2], m[2][2])/d;
        double rv = LineSeg3D.det(m[0][0], m[0][1], lb[0],m[1][0], m[1][1], lb[1], m[2][0], m[2][1], lb[2])/d;
        // The bounds -0.1 and 1.3 widen the barycentric test, so hits slightly outside tria's
        // edges still count.
        if (ru>=-0.1 && rv>=-0.1 && (rv+ru)<=1.3) { // in tria
          // Vertices on both sides of the plane, in either order, return 0 and count as a
          // collision. Vertices in front only lower time.
          if (rt>=0.0) {
            if (fromPos) {
              return 0.0;
            } else {
              time=Math.min(time,rt);
            }
          } else {
            if (time != Double.POSITIVE_INFINITY) return 0.0;
            fromPos=true;
          }
        }
      }
    }
    return time;
  }
  
  /** Collides this triangle with another */
  public double Collides(Vector<StlTriF> tri, Point3D dir) {
    // Distances are never below 0, so the loop stops at the first 0. An empty vector gives +∞.
    double time = Double.POSITIVE_INFINITY;
      for (StlTriF stri : tri) {
        time=Math.min(time,Collides(stri, dir));
        if (time==0.0) return time;
      }
    return time;
  }
  
  /** Collides triangle with set, together with a subtracted part.
   * tri is set of sides. cutTri sets of triangles, which surrounds the
   * points in tri. so their number is few.
   * */
  public static double Collides(Vector<StlTriF> tri, Vector<StlTriF> cutTri, Point3D dir) {
    if (tri.size()>0) {
      StlTriF first = tri.firstElement();
      Plane firstPlane = new Plane(first.pts[0], dir);
      return Collides(tri, cutTri, firstPlane);
    }
    return Double.POSITIVE_INFINITY;
  }
    
  /**
   * Obstacles are first cut to the prism over the bounding rectangle of body projected onto p1.
   * This reduces the pairwise tests, after which each body triangle is tested along p1.norm. If
   * either vector is empty, the result is +∞.
   */
  public static double Collides(Vector<StlTriF> body, Vector<StlTriF> obstacles, Plane p1) {
    if (body.size()==0 || obstacles.size()==0) return Double.POSITIVE_INFINITY;
    Bbox2D bb = new Bbox2D();
    for (StlTriF fTri : body) {
      for (int i=0; i<3; ++i) {
        PointVec2D p2 = p1.project(fTri.pts[i]);
        bb.extend(p2);
      }
    }
    Point3D[] p3s = new Point3D[4];
    p3s[0] = p1.embed(bb.bb[0].x, bb.bb[0].y);
    p3s[1] = p1.embed(bb.bb[1].x, bb.bb[0].y);
    p3s[2] = p1.embed(bb.bb[1].x, bb.bb[1].y);
    p3s[3] = p1.embed(bb.bb[0].x, bb.bb[1].y);
    StlF[] side = new StlF[5];
    side[0]=new StlF(obstacles, "");
    for (int i=0; i<4; ++i) {
      Point3D dir2 = p3s[i].to(p3s[(i+1) % 4]);
      Plane plane = new Plane(p3s[i], dir2, p1.norm);
      side[i+1]=side[i].minus(plane, -1.0, false, false);
    }
    // jetzt den Sonnenschirm durch obstacles tauchen.
    double time = Double.POSITIVE_INFINITY;
    for (StlTriF sta : body) {
      time=Math.min(time, sta.Collides(side[4].trias, p1.norm));
      if (time==0.0) {
        return time;
      }
    }
    return time;
  }
  
  /** isIn any of the stlFs
   * 
   */
  public boolean isInAny(Vector<StlF> subs) {
    for (StlF sub : subs) {
      if (isIn(sub)) return true;
    }
    return false;
  }
  
  /**
   * Inside means hitting something at a positive finite distance along both normal directions.
   * Touching (0) or missing (+∞) gives false.
   */
  private boolean isIn(Vector<StlTriF> subs) {
    double[] rs = new double[2];
    Point3D dir = new Point3D(normPt());
    rs[0]=Collides(subs, dir);
    if (Double.isInfinite(rs[0]) || rs[0]==0.0) return false;
    rs[1]=Collides(subs, dir.flip());
    if (Double.isInfinite(rs[1]) || rs[1]==0.0) return false;
    return true;
  }

  public boolean isIn(StlF sub) {
    double[] rs = new double[2];
    Point3D dir = new Point3D(normPt());
    rs[0]=Collides(sub.trias, dir);
    if (Double.isInfinite(rs[0])  || rs[0]==0.0) return false;
    rs[1]=Collides(sub.trias, dir.flip());
    if (Double.isInfinite(rs[1]) || rs[1]==0.0) return false;
    return sub.contains(pts[0]);
  }
  
  public Vector<StlTriF> intersected(StlF other) {
    return intersected(other.trias);
  }

  /** Intersection of a set of triangles (which are coplanar)
   * with a triangle
   */
  Vector<StlTriF> intersected(Vector<StlTriF> trias) {
    Vector<StlTriF> pieces = new Vector<StlTriF>();
    Vector<StlTriF> current = new Vector<StlTriF>();
    current.add(this);
    pieces.add(this);
    for (StlTriF otria : trias) {
      pieces.clear();
      for (StlTriF tria : current) {
        pieces.addAll(tria.intersected(otria));
      }
      current.clear();
      current.addAll(pieces);
    }
    return pieces;
  }

  /**
   * The pieces of this triangle on both sides of tria's plane. A triangle entirely on one side
   * comes back as itself from one call and as nothing from the other.
   */
  Vector<StlTriF> intersected(StlTriF tria) {
    Plane oP = new Plane(tria);
    Vector<StlTriF> pieces = new Vector<StlTriF>();
    pieces.addAll(minus(oP));
    pieces.addAll(minus(oP.negate()));
    return pieces;
  }
  
  
  /**
   * Both triangles are projected into tPs[0] and intersected with line t2. An intercept of +∞ from
   * the first edge makes the third edge supply the first bound; otherwise the third edge replaces
   * the second. If the two intervals are disjoint or only touch, this triangle is kept whole;
   * otherwise it is split by tPs[1].
   */
  Vector<StlTriF> intersected(Plane[] tPs, StlTriF tria) {
    Vector<StlTriF> pieces = new Vector<StlTriF>();
    LineSeg3D line =new LineSeg3D(tPs[0], tPs[1]);
    // Alle auf eine Ebene (nur eine mit einer Seite von this verschnitten)
    LineSeg2D[] thisEdges = tPs[0].project(this);
    LineSeg2D[] triaEdges = tPs[0].project(tria);
    LineSeg2D t2 = tPs[0].project(line);
    double[][] bnds = new double[2][2];
    bnds[0][0]=t2.interceptCoo(thisEdges[0]);
    bnds[0][1]=t2.interceptCoo(thisEdges[1]);
    if (bnds[0][0]==Double.POSITIVE_INFINITY) {
        bnds[0][0]=t2.interceptCoo(thisEdges[2]);
    } else {
        bnds[0][1]=t2.interceptCoo(thisEdges[2]);
    }
    bnds[1][0]=t2.interceptCoo(triaEdges[0]);
    bnds[1][1]=t2.interceptCoo(triaEdges[1]);
    if (bnds[1][0]==Double.POSITIVE_INFINITY) {
        bnds[1][0]=t2.interceptCoo(triaEdges[2]);
    } else {
        bnds[1][1]=t2.interceptCoo(triaEdges[2]);
    }
    if (Math.max(bnds[0][0], bnds[0][1])<= Math.min(bnds[1][0], bnds[1][1]))
        pieces.add(this);
    else if (Math.min(bnds[0][0], bnds[0][1])>= Math.max(bnds[1][0], bnds[1][1]))
        pieces.add(this);
    else {
        pieces.addAll(minus(tPs[1]));
        pieces.addAll(minus( tPs[1].negate()));
    }
    return pieces;
  }
  
  /** LeftCollides this triangle with another */
  public double leftCollides(StlTriF tri, boolean positiv) {
    double time = Double.POSITIVE_INFINITY;

    if (tri.getNorm()[0]==0) {
      if  (getNorm()[0]==0) {
        return 0.0;
      } else {
        return tri.leftCollides(this, !positiv);
      }
    }
    // else
    Vector<StlTriF> chopped = chopProjx(tri);
    if (chopped.size()==0) return time;
  
    boolean fromPos=false;
    double[] lb = new double[3];
    Point3F v0 = tri.pts[0].to(tri.pts[1]);
    Point3F v1 = tri.pts[0].to(tri.pts[2]);
    double d = LineSeg2D.det(v0.coo[1], v1.coo[1], v0.coo[2], v1.coo[2]);
    for (StlTriF chopt : chopped) {
      for (int i=0; i<3; ++i) { // we shift l by pt_i1
        double x=chopt.pts[i].coo[0];
        double y=chopt.pts[i].coo[1];
        double z=chopt.pts[i].coo[2];
        lb[1]=y-tri.pts[0].coo[1];
        lb[2]=z-tri.pts[0].coo[2];
        double ru = LineSeg2D.det(lb[1], v1.coo[1], lb[2], v1.coo[2])/d;
        double rv = LineSeg2D.det(v0.coo[1], lb[1], v0.coo[2],lb[2])/d;
        // use y = 0 + ru*v0+rv*v1;
        // use z = 0 + ru*v0+rv*v1;
        double spY=tri.pts[0].coo[0]+ru*v0.coo[0]+rv*v1.coo[0];
        double rt = x-spY;
        if (rt >= 0 && positiv) {
          if (fromPos) {
            return 0.0;
          } else {
            time=Math.min(time,rt);
          }
        } else if (rt <= 0 && !positiv) {
          if (fromPos) {
            return 0.0;
          } else {
            time=Math.min(time,-rt);
          }
        } else {
          if (time != Double.POSITIVE_INFINITY) return 0.0;
          fromPos=true;
        }
      }
    }
    return time;
  }
   
  /** Collides this triangle with another */
  public double downCollides(StlTriF tri, boolean positiv) {
    double time = Double.POSITIVE_INFINITY;
    if (tri.getNorm()[2]==0) {
      if  (getNorm()[2]==0) {
        return 0.0;
      } else {
        return tri.downCollides(this, !positiv);
      }
    }
    // else
    Vector<StlTriF> projected = chopProjz(tri,2);
    if (projected.size()==0) return time;

    boolean fromPos=false;
    double[] lb = new double[3];
    Point3F v0 = tri.pts[0].to(tri.pts[1]);
    Point3F v1 = tri.pts[0].to(tri.pts[2]);
    double d = LineSeg2D.det(v0.coo[0], v1.coo[0], v0.coo[1], v1.coo[1]);
    for (StlTriF sta : projected) {
      for (int i=0; i<3; ++i) { // we shift l by pt_i1
        double x=sta.pts[i].coo[0];
        double y=sta.pts[i].coo[1];
        double z=sta.pts[i].coo[2];
        lb[0]=x-tri.pts[0].coo[0];
        lb[1]=y-tri.pts[0].coo[1];
        double ru = LineSeg2D.det(lb[0], v1.coo[0], lb[1], v1.coo[1])/d;
        double rv = LineSeg2D.det(v0.coo[0], lb[0], v0.coo[1],lb[1])/d;
        if (ru>-0.1 && rv>-0.1 && (rv+ru)<1.3) {
          double spZ=tri.pts[0].coo[2]+ru*v0.coo[2]+rv*v1.coo[2];
          double rt = z-spZ;
          if (rt >= 0 && positiv) { // in tria
            if (fromPos) {
              return 0.0;
            } else {
              time=Math.min(time,rt);
            }
          } else if (rt <= 0 && !positiv) {
            if (fromPos) {
              return 0.0;
            } else {
              time=Math.min(time,-rt);
            }
          } else {
            if (time != Double.POSITIVE_INFINITY) return 0.0;
            fromPos=true;
          }
        }
      }
    }
    return time;
  }
  
  
  public double leftCollides(Vector<StlTriF> tri, boolean positiv) {
    double time = Double.POSITIVE_INFINITY;
    for (StlTriF stri : tri) {
      time = Math.min(time,leftCollides(stri,positiv));
      if (time==0.0) return time;
    }
    return time;
  }
  
  public double downCollides(Vector<StlTriF> tri) {
    double time = Double.POSITIVE_INFINITY;
    for (StlTriF stri : tri) {
      time = Math.min(time,downCollides(stri,true));
      if (time==0.0) return time;
    }
    return time;
  }
  
  
  /** moving body moves in positiv x-direction, obstacles are fixed
   * in negative of (positive for positiv=false)
   * @return closest collision;
 * @param positiv 
   */
  public static double leftCollides(Vector<StlTriF> body, Vector<StlTriF> obstacles, boolean positiv) {
    Bbox3D box = new Bbox3D(body);
    Point3F nx = new Point3F(0,-1,0);
    Plane p1 = new Plane(box.bb[0],nx);
    StlF side = new StlF(obstacles, "");
    side = side.minus(p1, -1.0, false, false);
    nx = new Point3F(0,1,0);
    p1 = new Plane(box.bb[1],nx);
    side = side.minus(p1, -1.0, false, false);
    double time = Double.POSITIVE_INFINITY;
    for (StlTriF sta : body) {
      time = Math.min(time,sta.leftCollides(side.trias,positiv));
      if (time==0.0f)
        return time;
    }
    return time;
  }
   
  /** moving body moves in z-direction, obstacles are fixed
   * @return closest collision;
   */
  public static double downCollides(Vector<StlTriF> body, Vector<StlTriF> obstacles) {
    Bbox3D box = new Bbox3D(body);
    Point3F nx = new Point3F(-1,0,0);
    Plane p1 = new Plane(box.bb[0],nx);
    StlF side = new StlF(obstacles, "");
    side = side.minus(p1, -1.0, false, false);
    nx = new Point3F(1,0,0);
    p1 = new Plane(box.bb[1],nx);
    side = side.minus(p1, -1.0, false, false);
    nx = new Point3F(0,-1,0);
    p1 = new Plane(box.bb[0],nx);
    side = side.minus(p1, -1.0, false, false);
    nx = new Point3F(0,1,0);
    p1 = new Plane(box.bb[1],nx);
    side = side.minus(p1, -1.0, false, false);
    double time = Double.POSITIVE_INFINITY;
    for (StlTriF sta : body) {
      time = Math.min(time,sta.downCollides(side.trias));
      if (time==0.0f)
        return time;
    }
    return time;
  }
  
  
 /**
  * The tolerance is the box's space diagonal divided by 3.3E07. For example, a diagonal of 330
  * gives 1e-5.
  */
 public static void uniq(Vector<StlTriF> trias) {
	 uniq(trias, (float) (new Bbox3D(trias).spaceDiag() / 3.3E07));
 }
  
  public static void uniq(Vector<StlTriF> trias, float delta) {
	  uniq(trias, 1, 20, delta);
  }
  
  /**
   * Search for equal points in set and replace them with the first earlier equal one
   * @param trias vector of triangles
   * @param skip nr of kept items (minimum 1)
   * @param winsiz window size to be considered (search for previous points)
   * @param epsilon accuracy 
   */
  public static void uniq(Vector<StlTriF> trias, int skip, int winsiz, float epsilon) {
	int n=  Math.max(skip,1);
	while (n<trias.size()) {
		StlTriF tria = trias.elementAt(n);
		for (int i=0; i<3; ++i) {
			int[] nm = StlTriF.firstPt(trias, tria.pts[i], n-winsiz, n, epsilon);
			if (nm[0]>=0) {
				// The vertex becomes the same Point3F object as the earlier one, not a copy. The
				// cached normal, area and volume of tria are not recomputed.
				tria.pts[i]=trias.elementAt(nm[0]).pts[nm[1]];
			}
		}
		++n;
	}
  
  }
  
  
/*
 * searches the point in trias from, to (not including);
 * returns index of tria and of the point in that tria, or -1 for both
 */
	public static int[] firstPt(Vector<StlTriF> trias, Point3F p, int from,
			int to, float epsilon) {
		int[] nm = new int[2];
		nm[0] = -1;
		nm[1] = -1;
		int ts = Math.min(to, trias.size());
		int n = Math.max(from, 0);
		while (n < ts) {
			StlTriF tria = trias.elementAt(n);
			for (int i = 0; i < 3; ++i) {
				if (tria.pts[i].distance(p) <= epsilon) {
					nm[0] = n;
					nm[1] = i;
					return nm;
				}
			}
			++n;
		}
		return nm;
	}

	public static int[] firstPt(Vector<StlTriF> trias, Point3F p, int to, float epsilon) {
		return firstPt(trias, p, 0, to, epsilon);
	}
      
}
