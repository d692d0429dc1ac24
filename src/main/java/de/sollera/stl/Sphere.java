package de.sollera.stl;

import de.jreality.scene.Transformation;

import java.util.Vector;

/**
 * A sphere with a center and a radius
 *
 */
public class Sphere extends Point3D implements Comparable<Sphere> {

    /** sphere radius */
    public double radius;

    /**
     * Sphere from point and radius
     *
     * @param p The center
     * @param r The radius
     */
    public Sphere(Point3D p, double r) {
        super(p.coo[0], p.coo[1], p.coo[2]);
        radius = r;
    }

    /**
     * Sphere from vector and radius
     *
     * @param p The center
     * @param r The radius
     */
    public Sphere(double[] p, double r) {
        super(p);
        radius = r;
    }

    /**
     * Sphere from coordinates and radius
     *
     * @param x The center x
     * @param y The center y
     * @param z The center z
     * @param r The radius
     */
    public Sphere(double x, double y, double z, double r) {
        super(x, y, z);
        radius = r;
    }

    /**
     * Volume of a sphere
     *
     * @return Volume of sphere
     */
    public double volume() {
        // π/12 · 16 = 4π/3. For r = 1 this gives about 4.18879.
        return 0.2617993877991494 * 16 * Math.pow(radius, 3.0);
    }

    /**
     * Volume of intersection of two spheres
     *
     * @param s Sphere
     * @return Volume of intersection
     */
    public double volume(Sphere s) {
        // This is the lens volume π(R+r−d)²(d²+2d(R+r)−3(R−r)²)/(12d). It applies only while d <
        // R+r; spheres that do not overlap give 0.
        double d = distance(s);
        if (d < radius + s.radius)
            return 0.2617993877991494 / d * Math.pow(d - radius - s.radius, 2.0)
                    * (d * (d + 2 * (radius + s.radius)) - 3.0 * Math.pow(radius - s.radius, 2.0));
        else
            return 0.0;
    }

    /**
     * Check if point is in the sphere
     *
     * @param p Point
     * @return Point inside sphere
     */
    public boolean contains(Point3D p) {
        // Squared distances avoid a square root. Points on the surface count as contained.
        return distanceSq(p) <= radius * radius;
    }

    /**
     * Check if sphere is in the sphere
     *
     * @param s Sphere
     * @return Sphere inside sphere
     */
    public boolean contains(Sphere s) {
        // Touching from inside still counts as contained.
        return distance(s) + s.radius <= radius;
    }

    /**
     * Check if sphere overlaps another sphere
     *
     * @param s Sphere
     * @return Spheres overlap if true
     */
    public boolean overlaps(Sphere s) {
        double dx = coo[0] - s.coo[0];
        double dy = coo[1] - s.coo[1];
        double dz = coo[2] - s.coo[2];
        double r = radius + s.radius;
        return dx * dx + dy * dy + dz * dz <= r * r;
    }

    /**
     * Check if sphere is near another sphere
     *
     * @param s    Sphere
     * @param dmin Minimum distance
     * @return Spheres are near if true
     */
    public boolean overlaps(Sphere s, double dmin) {
        // True when the overlap depth R+r−d is at least dmin. For example, radii 2 and 1 at
        // distance 2.5 overlap by 0.5.
        return distance(s) + dmin <= radius + s.radius;
    }

    /**
     * Find first overlap of sphere with sphere-set
     *
     * @param ss   Sphere set
     * @param dmax Minimal overlap depth
     * @return Index in sphere set or -1
     */
    public int overlaps(SphereSet ss, double dmax) {
        for (int j = 0; j < ss.sphs.size(); j++) {
            if (overlaps(ss.sphs.elementAt(j), dmax))
                return j;
        }
        return -1;
    }

    /**
     * Check if sphere overlaps with face approximately
     *
     * @param tt Vector of faces
     * @return Sphere overlaps with a face
     */
    public boolean overlaps(Vector<StlTriF> tt) {
        if (tt.size() == 0) return false;
        double dmin = -1.;
        for (StlTriF t : tt) {
            // The smallest distance found so far is passed to each face, with -1 before any is
            // known.
            double d = t.distance(this, dmin);
            dmin = dmin < 0 ? d : Math.min(dmin, d);
            // The method returns on the first face that comes within the radius.
            if (dmin <= radius)
                return true;
        }
        return false;
    }

    /**
     * Rotate a sphere about the z axis
     *
     * @param cosa cosine of the angle
     * @param sina sine of the angle
     * @return Rotated sphere
     */
    @Override
    public Sphere rotatez(double cosa, double sina) {
        // Rotation moves only the centre, so the radius is carried over unchanged.
        return new Sphere(super.rotatez(cosa, sina), radius);
    }

    /**
     * Rotate a sphere in 3 dimensions with a matrix
     *
     * @param m Rotation matrix
     * @return Sphere
     */
    @Override
    public Sphere rotate(double[][] m) {
        return new Sphere(super.rotate(m), radius);
    }

    /**
     * Rotate a sphere in 3 dimensions with a Transformation
     *
     * @param m Transformation
     * @return Rotated sphere
     */
    @Override
    public Sphere rotate(Transformation m) {
        return new Sphere(super.rotate(m), radius);
    }

    /**
     * Inverse rotate a sphere in 3 dimensions with a matrix
     *
     * @param m Rotation matrix
     * @return Rotated sphere
     */
    @Override
    public Sphere rotateB(double[][] m) {
        return new Sphere(super.rotateB(m), radius);
    }

    /**
     * Convert sphere to string
     *
     * @return sphere with radius
     */
    @Override
    public String toString() {
        return super.toString() + " r " + radius;
    }

    /**
     * Compare with another sphere, larger radius first
     *
     * @param s Other sphere
     * @return -1 when ordered before, 0 if identical, 1 when ordered after
     */
    @Override
    public int compareTo(Sphere s) {
        // Order is larger radius first, then smaller z, then smaller x. y is not compared, so
        // spheres differing only in y compare as 0.
        if (radius > s.radius) return -1;
        if (radius < s.radius) return 1;
        if (coo[2] < s.coo[2]) return -1;
        if (coo[2] > s.coo[2]) return 1;
        if (coo[0] < s.coo[0]) return -1;
        if (coo[0] > s.coo[0]) return 1;
        return 0;
    }
}
