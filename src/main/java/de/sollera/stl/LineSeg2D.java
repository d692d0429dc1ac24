package de.sollera.stl;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class LineSeg2D extends Line2D.Double
{
 /**
  * Angular tolerance in radians for 'betw' in 'split' and 'eorule'; 'area' scales it by half the
  * bounding-box diagonal.
  */
 static double ANG_RESOL_HEAL = 0.00005;
 
 
// starting and ending point
 public PointVec2D[] lim;
            
 // constructor by two 2D points
 public LineSeg2D(Point2D.Double p1, Point2D.Double p2)
 {
  lim = new PointVec2D[2];
  lim[0] = new PointVec2D(p1);
  lim[1] = new PointVec2D(p2);
 }

 // constructor by the two ending point's coordinates
 public LineSeg2D(double x1, double y1, double x2, double y2)
 {
  lim = new PointVec2D[2];
  lim[0] = new PointVec2D(x1, y1);
  lim[1] = new PointVec2D(x2, y2);
 }

 // project 's' starting at 'r' at angle 'a' (if (ekeep)-then keep ending point of 's', else keep starting point) 
 public LineSeg2D(PointVec2D r, LineSeg2D s, double a, boolean ekeep)
 {
  // Only the intercept on 's' is bounded to [0,1]; its coordinate on this helper line may be any
  // value, so the whole line through 'r' is used, not just the ray at angle 'a'.
  LineSeg2D _tmp = new LineSeg2D(r.x, r.y, r.x+1, r.y+Math.tan(a));
  double _coo = _tmp.interceptCoo(s);
  lim = new PointVec2D[2];
  
  if (ekeep)
  {
   lim[1] = s.lim[1];
   // Without an intercept the kept side is 's' unchanged. The kept endpoint is the same PointVec2D
   // object as in 's'.
   if (_coo == java.lang.Double.POSITIVE_INFINITY)
    lim[0] = s.lim[0];
   else 
    lim[0] = _tmp.at(_coo);
  }
  else
  {
   lim[0] = s.lim[0];
   if (_coo == java.lang.Double.POSITIVE_INFINITY)
    lim[1] = s.lim[1];
   else 
    lim[1] = _tmp.at(_coo);
  }
 }
 
 // projection of 3D-line onto given plane
 public LineSeg2D(LineSeg3D s3, Plane pl)
 {
  lim = new PointVec2D[2];
  lim[0] = pl.project(s3.lim[0]);
  lim[1] = pl.project(s3.lim[1]);
 }
 
 // duplication
 @Override
 public LineSeg2D clone()
 {
  // Fresh points from the coordinates, so the copy shares no point with this segment.
  return new LineSeg2D(new PointVec2D(lim[0].x, lim[0].y),
  					   new PointVec2D(lim[1].x, lim[1].y));
 }
 
 // return point of the line at parametric coordinate 't'
 public PointVec2D at(double t)
 {
  // t=0 gives lim[0], t=1 lim[1]; other values extend the line, e.g. t=2 on (0,0)-(1,1) gives
  // (2,2).
  return new PointVec2D(t*lim[1].x + (1.0-t)*lim[0].x, 
		 			    t*lim[1].y + (1.0-t)*lim[0].y);
 }
 
 // return flipped line, i.e. same segment but ending point exchanged by starting one 
 public LineSeg2D flip()
 {
  return new LineSeg2D(lim[1].x, lim[1].y, lim[0].x, lim[0].y);
 }
 
 // unit-length segment starting at the starting point, orthogonal to this one (rotated counterclockwise)
 public LineSeg2D ortho()
 {
  PointVec2D _dir = lim[1].subtract(lim[0]).normalize();
  // (-y, x) turns the unit direction by +90 degrees; e.g. (1,0) becomes (0,1).
  PointVec2D _nrm = new PointVec2D(-_dir.y, _dir.x);
  return new LineSeg2D(lim[0], lim[0].add(_nrm));
 }
 
 // line translated by (dx,dy)
 public LineSeg2D move(double dx, double dy)
 {
  return new LineSeg2D(lim[0].x + dx, lim[0].y + dy, 
  					   lim[1].x + dx, lim[1].y + dy);
 }
 
 // line's arithmetic center point
 public PointVec2D midPoint()
 {
  return new PointVec2D((lim[0].x + lim[1].x) / 2.0, 
		 			    (lim[0].y + lim[1].y) / 2.0);
 }
 
 // return length of itself
 public double len()
 {
  return lim[1].subtract(lim[0]).len();
 }
 
 // return area 'filled' by itself relatively to point (0,0)
 public double area()
 {
  return (new Tri2D(lim[0], lim[1], new Point2D.Double())).A;
 }
 
 // return area embraced by segment-vector 's' relatively to its wire center, which is stored in 'cm',
 // and set 'out' (if not null) to the healed segments the area was computed from
 public static double area(Vector<LineSeg2D> s, Vector<LineSeg2D> out, PointVec2D cm)
 {
  // 'cm' is output only and must be non-null; on empty input it is left untouched and 'out' only
  // cleared.
  if (out != null)
   out.clear();

  if (s.size() == 0)
  {
   out = null;
   return 0.0;
  }

  PointVec2D _tmp = LineSeg2D.cmWire(s);
  cm.x = _tmp.x;
  cm.y = _tmp.y;
  
  Bbox2D _bb = new Bbox2D();
  _bb.extend(s);
  // The tolerance scales with the input's extent: a bounding-box diagonal of 200 gives
  // 0.00005*200/2 = 0.005.
  final double ANG_RESOL = ANG_RESOL_HEAL*_bb.spaceDiag()/2;

  Vector<LineSeg2D> _ss = LineSeg2D.heal(s, cm, ANG_RESOL);
  Vector<LineSeg2D> _sp = new PolyLine2D(_ss, ANG_RESOL).toLineSeg2D();

  if (out != null)
  	out.addAll(_sp);

  return LineSeg2D.area(_sp, cm);
 }
 
 // return area embraced by segment-vector 's' relatively to point 'r'
 public static double area(Vector<LineSeg2D> s, Point2D.Double r)
 {
  double _area = 0.0;
  for (LineSeg2D _seg : s)
   _area += 
   (new LineSeg2D(_seg.lim[0].x-r.x, _seg.lim[0].y-r.y,
   				  _seg.lim[1].x-r.x, _seg.lim[1].y-r.y)).area();
  return _area;
 }

// return area embraced by segment-vector 's' relatively to point (0,0)
 static double area(Vector<LineSeg2D> s)
 {
  double _area = 0.0;
  for (int i=0; i<s.size(); i++)
   _area += s.elementAt(i).area();
  return _area;
 }

// ret center of mass of the area embraced by 's' relatively to 'r', or 'null' if 's' is empty
 public static PointVec2D cm(Vector<LineSeg2D> s, Point2D.Double r)
 {
  if (s.size() == 0)
   return null;

  PointVec2D _ar = new PointVec2D(0.0, 0.0);
  double _tot = 0.0;
  for (LineSeg2D _seg : s)
  {
   Tri2D _t = new Tri2D(_seg.lim[0], _seg.lim[1], r);
   _tot += _t.A;
   _ar = _ar.add(_t.cm(), _t.A);
  }
  _ar = _ar.multiply(1.0 / _tot);
  return _ar;
 }

// ret cm of 's' seen as a wire  or 'null' if 's' is empty
 public static PointVec2D cmWire(Vector<LineSeg2D> s)
 {
  if (s.size() == 0)
   return null;

  PointVec2D _ar = new PointVec2D(0.0, 0.0);
  double _tot = 0.0;
  for (LineSeg2D _seg : s)
  {
   double _l = _seg.len();
   _tot += _l;
   _ar = _ar.add(_seg.midPoint(), _l);
  }
  // Midpoints are weighted by length; if every segment has zero length, _tot is 0 and 1.0/_tot is
  // infinite.
  _ar = _ar.multiply(1.0 / _tot);
  return _ar;
 }

 /**
  * Empty or one-segment input is returned as given.
  */
 public static Vector<LineSeg2D> heal(Vector<LineSeg2D> s, PointVec2D c, double tolerance)
 {
//  fill the ordered ('set a<b<c') vector of directing angles (they are angles): each angle 'x' has
//  condition '-pi<=x<pi' since they're computed by atan2
  Vector<java.lang.Double> angles = new Vector<java.lang.Double>();
   
  double[] lr = new double[2];
   
  for(LineSeg2D _seg : s)
  {
   lr[0] = Math.atan2(_seg.lim[0].y - c.y, _seg.lim[0].x - c.x);
   angles.add(new java.lang.Double(lr[0]));
   lr[1] = Math.atan2(_seg.lim[1].y - c.y, _seg.lim[1].x - c.x);
   angles.add(new java.lang.Double(lr[1]));
  }

  // Ascending order makes consecutive entries the limits of the angular intervals used by
  // 'eorule'; duplicate angles remain.
  Collections.sort(angles);
   
// split the segments of 's' that are crossed in interior points by the rays from 'c' through the ending points
  if (s.size() > 1)
  {
  		s = split(s, angles, c);
  } 
  else
  {
   return s;
  }
   
// keep only the segments that bound the profile in each angular interval between consecutive rays
  return eorule(s, angles, c, tolerance);
 }

 // given the vector of directing angles '@', split the segments of 's' which are intercepted by the ray '@[i]' in 'c' in more
// n segments
 protected static Vector<LineSeg2D> split(Vector<LineSeg2D> s, Vector<java.lang.Double> a, PointVec2D c)
 {
  Vector<LineSeg2D> _split = new Vector<LineSeg2D>();
  double[] lr = new double[2];
  // Each pass cuts a segment at most once, at the first ray strictly inside its shorter angular
  // span, into the part up to the ray and the part after it; the ray list is not extended.
  for (int i=0; i<s.size(); i++)
  {
   LineSeg2D _seg = s.elementAt(i);
   boolean _cut = false;
   lr[0] = Math.atan2(_seg.lim[0].y - c.y, _seg.lim[0].x - c.x);
   lr[1] = Math.atan2(_seg.lim[1].y - c.y, _seg.lim[1].x - c.x);

   for (java.lang.Double angle : a)
   {
	double _an = angle.doubleValue();

	if (!LineSeg2D.betw(_an, lr[0], lr[1], ANG_RESOL_HEAL))
	 continue;

	 _split.add(new LineSeg2D(c, _seg, _an, false));
	 _split.add(new LineSeg2D(c, _seg, _an, true));
	 
	 _cut = true;
	 break;
   }
   
   if (_cut == false)
    _split.add(_seg);
  }
  // More pieces than input means some segment was cut, so the pieces are scanned again until no
  // ray lies strictly inside any of them.
  if (_split.size() > s.size())
   // must retry -> recursive call
   return split(_split, a, c);
  else 
   return _split;
 }

 // for each angular interval between consecutive rays of 'a' keep from 's' the segments crossed by the bisecting ray
 // (and by its opposite) whose orientations balance out when taken in order of distance from 'c'
 protected static Vector<LineSeg2D> eorule(Vector<LineSeg2D> s, Vector<java.lang.Double> a, PointVec2D c, double theta)
 {
  Vector<LineSeg2D> _er = new Vector<LineSeg2D>();
   
  double[] lr = new double[2];

   for (int i=0; i<a.size(); i++)
   {
    lr[0] = a.elementAt(i).doubleValue();
    lr[1] = a.elementAt((i+1)%a.size()).doubleValue();

    // The last interval wraps from the greatest angle to the smallest; e.g. 3.0 and -2.9 become
    // 3.0 and 3.383.
    if (lr[1] < lr[0])
      lr[1] += 2*Math.PI;
 
    // Intervals narrower than ANG_RESOL_HEAL, such as those between duplicate angles of shared
    // endpoints, are skipped.
    if ((lr[1]-lr[0]) > ANG_RESOL_HEAL)
    {
	 // After the 2*pi shift the bisector may exceed pi and is folded back; e.g. 3.1916 becomes
	 // -3.0916.
	 double an = (lr[1] + lr[0]) / 2.0;
     if (an > Math.PI)
	   an = an - 2*Math.PI;

     // crossed segments as signed (index+1): positive if counterclockwise as seen from 'c'
     Vector<Integer> da = new Vector<Integer>();
     Vector<java.lang.Double> adist = new Vector<java.lang.Double>();
     Vector<Integer> db = new Vector<Integer>();
     Vector<java.lang.Double> bdist = new Vector<java.lang.Double>();

   // Indexes are stored as j+1 so that segment 0 still carries a sign.
   for (int j=0; j<s.size(); j++)
   {
    LineSeg2D _seg = s.elementAt(j);
    lr[0] = Math.atan2(_seg.lim[0].y - c.y, _seg.lim[0].x - c.x);
    lr[1] = Math.atan2(_seg.lim[1].y - c.y, _seg.lim[1].x - c.x);

    if (LineSeg2D.betw(an, lr[0], lr[1], ANG_RESOL_HEAL))
    {
     // Positive when lim[0] to lim[1] runs counterclockwise from 'c' along the shorter arc; the
     // second clause covers arcs crossing the -pi/pi cut.
     if (((lr[1] > lr[0]) && (Math.abs(lr[1]-lr[0]) < Math.PI)) || 
		 ((lr[1] < lr[0]) && (Math.abs(lr[1]-lr[0]) > Math.PI)))
	  da.add(new Integer(j + 1));
     else	
      da.add(new Integer(-j - 1));

    // With ekeep set, lim[0] of the projection is where the segment meets the bisector, so this is
    // that point's distance from 'c'.
    LineSeg2D _adet = (new LineSeg2D(c, _seg, an, true));
    double _distanza = c.distance(_adet.lim[0]);

    adist.add(new java.lang.Double(_distanza));
     }
     else if (LineSeg2D.betw(an+Math.PI, lr[0], lr[1], ANG_RESOL_HEAL))
     {
      if (((lr[1] > lr[0]) && (Math.abs(lr[1]-lr[0]) < Math.PI)) || 
    		 ((lr[1] < lr[0]) && (Math.abs(lr[1]-lr[0]) > Math.PI)))
       db.add(new Integer(j + 1));
      else
       db.add(new Integer(-j - 1));

     LineSeg2D _bdet = (new LineSeg2D(c, _seg, an + Math.PI, true));
     double _distanza = c.distance(_bdet.lim[0]);

     bdist.add(new java.lang.Double(_distanza));
     }
    }

   // Both lists end up ordered nearest to 'c' first, each index still paired with its distance.
   LineSeg2D.sortKVal(da, adist);
   LineSeg2D.sortKVal(db, bdist);

    int _keep[] = new int[da.size()];
    for (int ix=0; ix < da.size(); ix++)
    {
     _keep[ix] = da.elementAt(ix).intValue();
    }

    int _resto[] = new int[db.size()];
    for (int ix=0; ix < db.size(); ix++)
    {
     _resto[ix] = db.elementAt(ix).intValue();
    }
    
    // Needs at least two crossings in total and at least one on the bisector side; a lone
    // crossing, or crossings only on the opposite ray, keep nothing for this interval.
    if ((da.size() + db.size() > 1) && (da.size() != 0))
    {
     // One crossing on each side: keep the bisector-side segment only when both run the same way
     // around 'c'.
     if ((da.size() == 1) && (db.size() == 1))
     {
      if ((_keep[0] * _resto[0]) > 0)
       _er.add(s.elementAt(Math.abs(_keep[0])-1));
     }
     else if ((da.size() == 2) && (db.size() == 0))
     {
      // Two crossings on the bisector side and none opposite: keep both only when they run
      // opposite ways around 'c'.
      if ((_keep[0] * _keep[1]) < 0)
      {
       _er.add(s.elementAt(Math.abs(_keep[0])-1));
       _er.add(s.elementAt(Math.abs(_keep[1])-1));
      }
     }
     else
     {
      boolean bOk = false;
      // Starting 'ns' with the parity of the crossing count leaves an even number of crossings to
      // balance, since a sum of +1/-1 terms can reach zero only for an even count; e.g. 5
      // crossings try ns = 1, then 3.
      int _ns = (da.size() + db.size()) % 2;
      for (int ns=_ns; (ns < (da.size() + db.size())) && (bOk == false); ns+=2)
      {
       // '_daStep' is the first candidate count, '_daEnd' the walking direction
       int _daStep = 0;
       int _daEnd = 0;
      	
      	// 'sp' is how many of the farthest 'da' entries are dropped and '_de = ns - sp' how many
      	// of the farthest 'db' ones. 'sp' never exceeds _keep.length-1, so at least one 'da'
      	// segment remains. With no more 'da' than 'db' entries, fewer drops are tried first,
      	// otherwise more.
      	if (_keep.length <= _resto.length)
      	{
      	 _daStep = 0;
      	 _daEnd = 1;
      	}
      	else
      	{
      	 _daStep = Math.min(_keep.length-1, ns);
      	 _daEnd = -1;
      	}
      	
      for (int sp=_daStep; (sp <= Math.min(_keep.length-1, ns)) && (sp >= 0) && (bOk == false); sp+=_daEnd)
       {  
        int _de = ns - sp;
        // The walk runs from the farthest kept 'da' crossing in toward 'c', then outward along the
        // opposite ray. It stops once the running sum goes negative, so a choice is accepted only
        // if the sum never drops below zero and ends at zero.
        int _det = 0;

        // balance the orientations of the kept 'da' segments against the 'db' ones
        for (int wx = da.size() - sp - 1; (wx >= 0) && (_det >= 0); wx--)
         _det += (_keep[wx] > 0) ? 1 : -1;
        for (int dx = 0; (dx < db.size() - _de) && (_det >= 0); dx++)
         _det += (_resto[dx] > 0) ? -1 : 1;

        // Only the kept 'da' segments are added; the 'db' side serves only for the balance.
        if (_det == 0)
        {
         for (int bx=0; bx < (da.size()-sp); bx++)
          _er.add(s.elementAt(Math.abs(_keep[bx])-1));
         bOk = true;
        }
       } // end for "sp"
      } // end for "ns"
     }
    }
   }
  }
  return _er;    	
 }


 private static void sortKVal(Vector<Integer> indices, 
					   		  Vector<java.lang.Double> dist)
 {
   if (indices.size() <= 1)
	 return;	
  
   // Exchange sort by ascending 'dist' that repeats each swap on 'indices', so both vectors need
   // equal size and stay paired.
   for (int i=0; i < indices.size()-1; i++)
   {
    for (int j=i+1; j < indices.size(); j++)
    {
     if (dist.elementAt(j).doubleValue() <
     	 dist.elementAt(i).doubleValue())
     {
      java.lang.Double temp = dist.elementAt(i);
      dist.set(i, dist.elementAt(j));
      dist.set(j, temp);

      Integer _temp = indices.elementAt(i);
      indices.set(i, indices.elementAt(j));
      indices.set(j, _temp);
     }
    }
   }
 }

 // true iff angle 'b' lies strictly (by more than 'theta') between angles 'a1' and 'a2'
 private static boolean betw(double b, double a1, double a2, double theta)
 {
  // Both differences are folded once into [-pi, pi]; one fold suffices for atan2 angles and for a
  // bisector plus pi. The arc tested is the shorter one from a1 to a2: e.g. a1=3.0, a2=-3.0 gives
  // _t2=0.283, and b=3.1 gives _t1=0.1, inside.
  double _t1 = b - a1;
  double _t2 = a2 - a1;
  if (_t1 < -java.lang.Math.PI)
   _t1 += 2*Math.PI;
   if (_t1 > Math.PI)
    _t1 -= 2*Math.PI;
   if (_t2 < -Math.PI)
    _t2 += 2*Math.PI;
   if (_t2 > Math.PI)
    _t2 -= 2*Math.PI;
   // 'theta' is a margin at both ends, so an angle equal to an endpoint never counts as between.
   if (_t2 >= 0)
    return (_t1 < (_t2 - theta)) && (_t1 > theta);
   else
    return (_t1 > (_t2 + theta)) && (_t1 < -theta);
 }

 // return true iff this segment intercepts 's'
 public boolean intercepts(LineSeg2D s)
 {
  PointVec2D _a = this.lim[1].subtract(this.lim[0]);
  PointVec2D _b = s.lim[1].subtract(s.lim[0]);
  PointVec2D _c = this.lim[0].subtract(s.lim[0]);

  double _d = LineSeg2D.det(-_a.x, _b.x,
		  					-_a.y, _b.y);
  if (_d == 0)
	return false; // parallel lines, no intercepts
  
  double _e;
  _e = LineSeg2D.det(_c.x, _b.x,
		  			 _c.y, _b.y);

  // Only u >= 0 is required, so 's' is tested against the ray from lim[0] through lim[1],
  // unbounded past lim[1]; the negated form also rejects NaN.
  if (!((_e / _d) >= 0))
	return false;
 
  double _f;
  _f = LineSeg2D.det(-_a.x, _c.x,
		  			 -_a.y, _c.y);
  
  if (((_f / _d) >= 0) && ((_f / _d) <= 1))
	return true;
  else
    return false;
  }

 // return the parametric coordinate on this segment of its intercept with 's', or +infinity if there is none
 public double interceptCoo(LineSeg2D s)
 {
  // Solves lim[0] + u*_a = s.lim[0] + v*_b by Cramer's rule; v must lie in [0,1], u is returned
  // unbounded. E.g. this (0,0)-(2,0) and s (1,-1)-(1,1): _d=-4, v=0.5, u=0.5, the point (1,0).
  PointVec2D _a = this.lim[1].subtract(this.lim[0]);
  PointVec2D _b = s.lim[1].subtract(s.lim[0]);
  PointVec2D _c = this.lim[0].subtract(s.lim[0]);

  double _d = LineSeg2D.det(-_a.x, _b.x,
		  					-_a.y, _b.y);
  // Exact zero test only: nearly parallel lines give large finite coordinates.
  if (_d == 0)
	return java.lang.Double.POSITIVE_INFINITY; // parallel lines, no intercept point

  double _e;
  _e = LineSeg2D.det(-_a.x, _c.x,
		  			 -_a.y, _c.y);

  if (!(((_e / _d) >= 0) && ((_e / _d) <= 1)))
	return java.lang.Double.POSITIVE_INFINITY; // intercept point outside 's'

  double _f;
  _f = LineSeg2D.det(_c.x, _b.x,
		  			 _c.y, _b.y);

  return (_f / _d);
  }

 // return the vector of clipped segments from 's' resulting by clipping 's' with a strip along x axes 
 // [straight line parallel to x-axes at y0] - [straight line parallel to x-axes at y1] 
 public static Vector<LineSeg2D> projStrip(Vector<LineSeg2D> s, double y0, double y1)
 {
  return projStrip(s, y0, y1, 1.0, 0.0);
 }
 
 // return the vector of clipped segments from 's' rotated by 'a' resulting by clipping with a strip along x axes 
 // [straight line parallel to x-axes at y0] - [straight line parallel to x-axes at y1] 
 public static Vector<LineSeg2D> projStrip(Vector<LineSeg2D> s, double y0, double y1, double a)
 {
  return projStrip(s, y0, y1, Math.cos(a), Math.sin(a));
 }
 
 // return the vector of clipped segments from 's' rotated by (ca, sa) resulting by clipping with a strip along x axes 
 // [straight line parallel to x-axes at y0] - [straight line parallel to x-axes at y1] 
 public static Vector<LineSeg2D> projStrip(Vector<LineSeg2D> s, double y0, double y1, 
		 								   double ca, double sa)
 {
  // 'minus' treats these as unbounded lines. The strip needs y0 <= y1, and results stay in the
  // rotated frame.
  LineSeg2D _p0 = new LineSeg2D(new PointVec2D(0.0, y0), new PointVec2D(1.0, y0));
  LineSeg2D _p1 = new LineSeg2D(new PointVec2D(0.0, y1), new PointVec2D(1.0, y1));
  Vector<LineSeg2D> _r = new Vector<LineSeg2D>();

  for (int i=0; i<s.size(); i++)
  {
   LineSeg2D _seg = s.elementAt(i).rotate(ca, sa);
   if (((_seg.lim[0].y < y0) && (_seg.lim[1].y < y0)))
	continue; // this segment is not intersecting the strip
   if ((_seg.lim[0].y > y1) && (_seg.lim[1].y > y1))
	continue; // this segment is not intersecting the strip

   // Each else binds to the nearest unmatched if, giving four cases: both ends inside, only the
   // start inside, only the end inside, or both outside on opposite sides. Added braces must keep
   // this pairing.
   if (inyReg(_seg.lim[0].y, y0, y1))
    if (inyReg(_seg.lim[1].y, y0, y1))
     // this segment is completely internal to the strip
     _r.add(_seg);  
   else if (_seg.lim[1].y > _seg.lim[0].y)
    _r.add(_seg.minus(_p1, true));
    else // _seg.lim[1].y < _seg.lim[0].y
    _r.add(_seg.minus(_p0, true));
   else 
    if (inyReg(_seg.lim[1].y, y0, y1))
     if (_seg.lim[1].y > _seg.lim[0].y)
      _r.add(_seg.minus(_p0, false));
     else // _seg.lim[1].y < _seg.lim[0].y
      _r.add(_seg.minus(_p1, false));
     else
      if (_seg.lim[1].y > _seg.lim[0].y)
       _r.add(_seg.minus(_p1, true).minus(_p0, false));
      else // _seg.lim[1].y < _seg.lim[0].y
       _r.add(_seg.minus(_p1, false).minus(_p0, true));
  }
  return _r;
 }

 static boolean inyReg(double y, double y0, double y1)
 {
  return (y >= y0) && (y <= y1);
 }
 
 // clip this segment at its intercept with the line through 's': if 'keepStart' keep the part from the starting point,
 // else the part up to the ending point; without intercept return the whole segment if 'keepStart', else null
 public LineSeg2D minus(LineSeg2D s, boolean keepStart)
 {
  PointVec2D _a = this.lim[1].subtract(this.lim[0]);
  PointVec2D _b = s.lim[1].subtract(s.lim[0]);
  PointVec2D _c = this.lim[0].subtract(s.lim[0]);
  double _d = LineSeg2D.det(-_a.x, _b.x,
		  					-_a.y, _b.y);
  double  _e;
  
  if (_d == 0)
  {
   if (keepStart)
    return this.clone(); // parallel lines, no intercept point, the whole segment is taken
   else
    return null;         // parallel lines, no intercept point, the null segment is taken		
  }
  
  _e = LineSeg2D.det(_c.x, _b.x,
		  			 _c.y, _b.y);


  // The intercept is with the unbounded line through 's'.
  if (((_e/_d) >= 0) && ((_e/_d) <= 1))
  {
    if (keepStart)
 	 return new LineSeg2D(this.lim[0], this.lim[0].add(_a, (_e/_d)));
	else
	 return new LineSeg2D(this.lim[0].add(_a, (_e/_d)), this.lim[1]);
  }
    
  if (keepStart)
   return this.clone(); // the whole segment is taken
  else
   return null; // the null segment is taken
 }

 // return rotated segment of angle 'ang' around the origin
 public LineSeg2D rotate(double ang)
 {
  return rotate(Math.cos(ang), Math.sin(ang));
 }
 
 // return rotated segment identified by the angle corresponding to the couple of trigonometric functions 
 // passed as args around the origin
 public LineSeg2D rotate(double cosa, double sina)
 {
  return new LineSeg2D(this.lim[0].rotate(cosa, sina), this.lim[1].rotate(cosa, sina));
 }

 // return the vector of segments 's' rotated by the angle given by (cosa, sina) along the counterclockwise sense 
 public static Vector<LineSeg2D> rotate(Vector<LineSeg2D> s, double cosa, double sina)
 {
  Vector<LineSeg2D> _r = new Vector<LineSeg2D>();
  for (int i=0; i<s.size(); i++)
   _r.add(s.elementAt(i).rotate(cosa, sina));
  
  return _r;
 }

 // return the vector of segments 's' rotated by 'ang' along the counterclockwise sense 
 public static Vector<LineSeg2D> rotate(Vector<LineSeg2D> s, double ang)
 {
  return rotate(s, Math.cos(ang), Math.sin(ang));
 }
 
 // return +INFINITY if the two segments do not overlap in 'y' or 's' is not on the side selected by 'left',
 // 0.0 if they collide, else the horizontal gap between them; if 'left' then 's' is expected at the left
 // of this segment, else at the right
 public double leftCollides(LineSeg2D s, boolean left)
 {
  final double No = java.lang.Double.POSITIVE_INFINITY;
  double[][] ylim = new double[2][2];
  ylim[0][0] = Math.min(this.lim[0].y, this.lim[1].y);
  ylim[0][1] = Math.max(this.lim[0].y, this.lim[1].y);
  ylim[1][0] = Math.min(s.lim[0].y, s.lim[1].y);
  ylim[1][1] = Math.max(s.lim[0].y, s.lim[1].y);

// guarantee that no collision can exist if the segs do not overlap in 'y'
  if (ylim[0][1] < ylim[1][0])
   return No;
  if (ylim[1][1] < ylim[0][0])
   return No;

// at this point at least collision as touch points is possible: search limits in 'y' where segs overlap
  double[] _yo = new double[2];
  // _yo[0] is the top of the y overlap, _yo[1] its bottom; equal values mean the segments only
  // touch in y.
  _yo[0] = Math.min(ylim[0][1], ylim[1][1]);
  _yo[1] = Math.max(ylim[0][0], ylim[1][0]);
  
  double[][] _o = new double[2][2];

// search min and max for the two segs in the interval above
  double _mnx0, _mxx0;
  double _mnx1, _mxx1;
  double _a;

  if (this.lim[1].y == this.lim[0].y) // this is horiz
  {
   _mnx0 = Math.min(this.lim[0].x, this.lim[1].x);
   _mxx0 = Math.max(this.lim[0].x, this.lim[1].x);
   if (s.lim[1].y == s.lim[0].y) // s is horiz
   {
    _mnx1 = Math.min(s.lim[0].x, s.lim[1].x);
    _mxx1 = Math.max(s.lim[0].x, s.lim[1].x);
   }
   else // s is oblique
   {
    // With overlapping y ranges, _yo[0] equals the horizontal segment's height, so this is the
    // oblique segment's x there.
    _a = (_yo[0]-s.lim[0].y)/(s.lim[1].y-s.lim[0].y);
    _mnx1 = s.lim[0].x + _a*(s.lim[1].x-s.lim[0].x);
    _mxx1 = _mnx1; 
   }
   if (_mxx0 < _mnx1)
    return (left) ? No : (_mnx1 - _mxx0);
   if (_mnx0 > _mxx1)
    return (left) ? (_mnx0 - _mxx1) : No;
   return 0.0;
  }

  if (s.lim[1].y == s.lim[0].y) // s is horiz
  {
   _mnx1 = Math.min(s.lim[0].x, s.lim[1].x);
   _mxx1 = Math.max(s.lim[0].x, s.lim[1].x);
   
   // this is oblique for sure 
   _a = (_yo[0]-this.lim[0].y)/(this.lim[1].y-this.lim[0].y);
   _mnx0 = this.lim[0].x + _a*(this.lim[1].x-this.lim[0].x);
   _mxx0 = _mnx0; 
     
   if (_mxx0 < _mnx1)
    return (left) ? No : (_mnx1 - _mxx0);
   if (_mnx0 > _mxx1)
    return (left) ? (_mnx0 - _mxx1) : No;
   return 0.0;
  }

// this and s are oblique

  for (int o=0; o<2; o++)
  {
   _a = (_yo[o]-this.lim[0].y)/(this.lim[1].y-this.lim[0].y);
   _o[0][o] = this.lim[0].x + _a*(this.lim[1].x-this.lim[0].x);

   _a = (_yo[o]-s.lim[0].y)/(s.lim[1].y-s.lim[0].y);
   _o[1][o] = s.lim[0].x + _a*(s.lim[1].x-s.lim[0].x);

   // The difference is linear in y, so equal signs at top and bottom mean no crossing inside the
   // band; e.g. -3 and -1 put this left of 's', and with left false the gap is 1.
   _o[0][o] = _o[0][o] - _o[1][o];
  }
  if ((_o[0][0] < 0) && (_o[0][1] < 0))
   return (left) ? No : Math.min(-_o[0][0], -_o[0][1]);
  if ((_o[0][0] > 0) && (_o[0][1] > 0))
   return (left) ? Math.min(_o[0][0], _o[0][1]) : No;

// at this point the interval marked by this segs is strictly internal
 return 0.0;
 }

 // return the smallest leftCollides() value between this segment and the segments of 'i' (0.0 as soon as one collides)
 public double leftCollides(Vector<LineSeg2D> i, boolean left)
 {
  // An empty 'i' leaves the result at +infinity.
  double d = java.lang.Double.POSITIVE_INFINITY;

  for (int j=0; j<i.size(); j++)
  {
   d = Math.min(d, this.leftCollides(i.elementAt(j), left));
   if (d == 0)
  	return 0.0;
  }
  return d;
 }

 // return the smallest leftCollides() value between this segment and the segments of 'i' (0.0 as soon as one collides)
 public double leftCollides(LineSeg2D[] i, boolean left)
 {
  double d = java.lang.Double.POSITIVE_INFINITY;

  for (int j=0; j<i.length; j++)
  {
   d = Math.min(d, this.leftCollides(i[j], left));
   if (d == 0)
  	return 0.0;
  }
  return d;
 }

 // return the smallest leftCollides() value between any segment of 'a' and any segment of 'b' (0.0 as soon as one collides)
 public static double leftCollides(Vector<LineSeg2D> a, Vector<LineSeg2D> b, boolean left)
 {
  double d = java.lang.Double.POSITIVE_INFINITY;

  for (int i=0; i<a.size(); i++)
  {
   d = Math.min(d, a.elementAt(i).leftCollides(b, left));
   if (d == 0)
  	return 0.0;
  }
  return d;
 }

 // return the smallest leftCollides() value between any segment of 'a' and any segment of 'b' (0.0 as soon as one collides)
 public static double leftCollides(LineSeg2D[] a, LineSeg2D[] b, boolean left)
 {
  double d = java.lang.Double.POSITIVE_INFINITY;

  for (int i=0; i<a.length; i++)
  {
   d = Math.min(d, a[i].leftCollides(b, left));
   if (d == 0)
  	return 0.0;
  }
  return d;
 }

 // determinant of [[a, b][c, d]]
 public static double det(double a, double b, double c, double d)
 {
  // Rows [a b] and [c d]; e.g. det(1,2,3,4) = 1*4 - 3*2 = -2.
  return (a*d - c*b);
 }

 @Override
 public String toString()
 {
  return new String(this.lim[0].toString() + ".." + this.lim[1].toString());
 }
 
 public String toPSString()
 {
  // 'm' and 'l' are the PostScript moveto and lineto operators; Locale.US keeps the decimal
  // point a '.'.
  return String.format(Locale.US, "%.8g %.8g m %.8g %.8g l", this.lim[0].x, this.lim[0].y, 
		  			   									this.lim[1].x, this.lim[1].y);
 }

 public String toPdfString()
 {
  return String.format(Locale.US, "%f %f m %f %f l", this.lim[0].x, this.lim[0].y, 
		  			   								  this.lim[1].x, this.lim[1].y);
 }

 public String toVrml(Plane p)
 {
  LineSeg3D _s3 = p.embed(this);
  
  // In coordIndex, -1 ends the polyline through points 0 and 1.
  String _buf = 
   new String(" Transform { children [ Shape { geometry IndexedLineSet { "+
   							  "coordIndex [ 0 1 -1 ] coord Coordinate { ");
  _buf += String.format(Locale.US, "point [ %f %f %f, %f %f %f ]", _s3.lim[0].coo[0], _s3.lim[0].coo[1], _s3.lim[0].coo[2], 
		  				_s3.lim[1].coo[0], _s3.lim[1].coo[1], _s3.lim[1].coo[2]);
  
  _buf += 
   new String(" } } } ] }");
  
  return _buf;
 }
}
