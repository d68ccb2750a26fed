/*
 * A single annotation point whose location is a mutable DPoint3: transform changes it in place,
 * while getLocation, getPoint and distanceFrom work on copies. The point is its own only point
 * reference, which isChildOf uses to test whether a container refers to this exact instance. paint
 * draws it as a white circle whose size follows the transformation's scale. Serialization writes a
 * version byte and the three coordinates after MObject has written its colors.
 */
package beldetia.struc;

import beldetia.marvin.util.GraphicsUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *  <code>MPoint</code> marks a location.
 *
 *
 *  @see MObject
 *
 */
public class MPoint extends MObject  {

	private static final long serialVersionUID = -3067277054033050963L;

	/**
	 * Transient; writeObject stores it as three doubles.
	 */
	private transient DPoint3 location;

	private static final double ANNOTPOINT_SIZE = 0.2;

    public MPoint(double x, double y, double z) {
		super(null,null,null);
		location = new DPoint3(x,y,z);
    }

    /**
     * Copies the coordinates, so later changes to the argument do not move this point.
     */
    public MPoint(DPoint3 location) {
		this(location.x, location.y, location.z);
    }

    public MPoint(MPoint mptmp) {
		super(mptmp);
		this.location = new DPoint3(mptmp.location);
    }

	/**
	 * Equality depends on the location only; colors and selection are ignored.
	 */
	public boolean equals(MPoint mp) {
		return location.equals(mp.location);
	}

	public boolean equals(Object obj) {
		return ((obj instanceof MPoint) && equals((MPoint)obj));
	}

	public boolean isChildOf(MObject superObj) {

		// Compares by identity, so an equal point at the same location that the container does not
		// hold is not a child.
		for (int ic = 0; ic < superObj.getPointRefCount(); ic++) {
			if (superObj.getPointRef(ic) == this)
				return true;
		}

		return false;
	}

	public boolean isInternalSelectable() {
		return true;
	}

	public Object clone() {
		return new MPoint(this);
	}

	public double getX() {
		return location.x;
	}

	public double getY() {
		return location.y;
	}

	public double getZ() {
		return location.z;
	}

	public final DPoint3 getLocation() {
		return new DPoint3(getX(), getY(), getZ());
	}

	public void setXYZ(double x, double y, double z) {
		location.x = x;
		location.y = y;
		location.z = z;
	}

	public int getPointCount() {
		return 1;
	}

	public MPoint getPoint(int index) {
		// Returns a new MPoint, so changes to the result do not move this one; getPointRef returns
		// the point itself.
		return new MPoint(getPointRef(index));
	}

	public int getPointRefCount() {
		return 1;
	}

	public MPoint getPointRef(int index) {
		if (index != 0)
			throw new ArrayIndexOutOfBoundsException("MPoint stores only one point");
		return this;
	}

	public void transform(CTransform3D xform, int tflag) {
		// Moves the stored location in place; tflag is not used.
		xform.transform(location);
	}

	public final void calcCenter(DPoint3 cntr) {
		cntr.x = getX(); cntr.y = getY(); cntr.z = getZ();
	}

	public final double distanceFrom(double x, double y, CTransform3D xform) {
		// Transforms a copy, leaving the stored location unchanged.
		DPoint3 p = getLocation();
		if (xform != null)
			xform.transform(p);
		x = p.x - x; y = p.y - y;
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * xform must not be null, since both the radius and the screen position come from it.
	 */
	public void paint(Graphics g, CTransform3D xform, int pflag, Color lineColor,
									Color bkgColor, Color selColor) {

		// radius of the marker circle in screen units
		final double circleSize = ANNOTPOINT_SIZE * xform.getScale();
		DPoint3 p = getLocation();
		xform.transform(p);

		// Rounding both corners and taking min and abs gives a valid box even with a negative
		// scale; scale 20 gives radius 4, so a centre at x 10.3 gives corners 6 and 14 and a width
		// of 8.
		final int ix1 = (int)Math.round(p.x - circleSize);
		final int iy1 = (int)Math.round(p.y - circleSize);
		final int ix2 = (int)Math.round(p.x + circleSize);
		final int iy2 = (int)Math.round(p.y + circleSize);
		final int xx = (ix1 < ix2 ? ix1 : ix2);
		final int yy = (iy1 < iy2 ? iy1 : iy2);
		final int ww = Math.abs(ix1 - ix2);
		final int hh = Math.abs(iy1 - iy2);

		final Color orig = g.getColor();

		if ((pflag & PAINT_ANTIALIAS) != 0)
			GraphicsUtil.setAntialias(g, true);

		g.setColor(Color.white);
		g.fillOval(xx, yy, ww, hh);
		// The outline uses selColor when selected, otherwise the given line color, falling back to
		// the color the Graphics had on entry, which is restored afterwards.
		g.setColor(isSelected() ? selColor : ((lineColor != null) ? lineColor : orig));
		g.drawOval(xx, yy, ww, hh);
		g.setColor(orig);

		// Antialiasing is switched off afterwards, whatever its state was before the call.
		if ((pflag & PAINT_ANTIALIAS) != 0)
			GraphicsUtil.setAntialias(g, false);
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {

		// Only the coordinates are written here; MObject's own writeObject handles the colors.
		oos.writeByte(0); // version
		oos.writeDouble(location.x);
		oos.writeDouble(location.y);
		oos.writeDouble(location.z);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

		int v = ois.readByte(); // version
		if (v > 0)
			throw new IOException("Cannot deserialize point object " +
					"with future version (" + v + ")");

		double x = ois.readDouble();
		double y = ois.readDouble();
		double z = ois.readDouble();

		location = new DPoint3(x, y, z);
    }
}
