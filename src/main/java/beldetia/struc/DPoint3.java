package beldetia.struc;

import java.io.Serializable;

/**
 * A point (or vector) in 3D space with double precision coordinates.
 */
public class DPoint3 implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public double x, y, z;

	public DPoint3() {
	}

	public DPoint3(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public DPoint3(DPoint3 p) {
		this(p.x, p.y, p.z);
	}

	public void set(DPoint3 p) {
		x = p.x;
		y = p.y;
		z = p.z;
	}

	/** Euclidean distance from another point. */
	public double distance(DPoint3 p) {
		double dx = p.x - x, dy = p.y - y, dz = p.z - z;
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}

	/**
	 * Angle of the vector pointing from this point to (px, py) in the xy plane.
	 * @return the angle in radians, in the range (-pi, pi]
	 */
	public double angle2D(double px, double py) {
		// Only x and y are used; z is ignored.
		return Math.atan2(py - y, px - x);
	}

	public Object clone() {
		// Built through the copy constructor, so a subclass's clone is a plain DPoint3.
		return new DPoint3(this);
	}

	public boolean equals(Object o) {
		if (!(o instanceof DPoint3))
			return false;
		DPoint3 p = (DPoint3)o;
		// Exact comparison of coordinates, with no tolerance.
		return x == p.x && y == p.y && z == p.z;
	}

	public int hashCode() {
		// Combines the 64-bit patterns of the coordinates with weights 1, 31 and 961 (31²), then
		// folds the high half into the low half.
		long h = Double.doubleToLongBits(x) + 31 * Double.doubleToLongBits(y)
			+ 961 * Double.doubleToLongBits(z);
		return (int)(h ^ (h >>> 32));
	}

	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
