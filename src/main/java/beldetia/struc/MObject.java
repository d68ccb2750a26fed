/*
 * Base class for objects that can be drawn, selected, transformed and measured, holding a fill
 * color, line color, background and a selection flag. Subclasses supply points, transformation,
 * center and distance; most other methods are defaults returning false, true or zero or doing
 * nothing, for subclasses to override. Colors are read and written as "#rrggbb" attribute strings
 * through makeColorString and makeColor. All fields are transient and serialized by hand: a
 * version byte, a flag byte saying which colors follow, then one RGB int per present color, read
 * back in the same order; the selection flag is not written.
 */
package beldetia.struc;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public abstract class MObject implements Serializable, Cloneable {

	private static final long serialVersionUID = 2435517510938087080L;

	/**
	 *  Bit flag for {@link #paint(Graphics, CTransform3D, int, Color, Color, Color)}.
	 */
	public static final int  
		PAINT_ANTIALIAS = 0x0001, 
		PAINT_FOCUSED   = 0x0002;

	/**
	 *  Flag for translate/scale/mirror transformations to distort
	 *  geometry.
	 */
	public static final int
		TRANSFORM_DISTORT = 1;

	private transient Color color = null;
	private transient Color lineColor = null;
	private transient Color background = null;

	private transient boolean selected = false;

	protected MObject(Color col, Color lcol, Color bkg) {

		color = col;
		lineColor = lcol;
		background = bkg;

		selected = false;
	}

	/**
	 * Takes over the color references and the selection state of mold.
	 */
	protected MObject(MObject mold) {

		color = mold.color;
		lineColor = mold.lineColor;
		background = mold.background;

		selected = mold.selected;
	}

	public abstract Object clone();

	public boolean isEmpty() {
		return false;
	}

	public boolean isChildOf(MObject superObj) {

		return false;
	}

	/**
    *  Calls any validity checks.
    */
   public boolean checkValidity(MDocument doc, Vector errors) {
       return true;
   }


	public void removeChild(MObject obj) {
	}

	public boolean containsAtom(MolAtom atom) {
		return false;
	}

	public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
	}

	public boolean isTransformable() {
		return true;
	}

	public boolean isInternalSelectable() {
		return false;
	}

	public boolean isSelectableNow() {
		return true;
	}

	public void addNotify() {
	}

	public void removeNotify() {
	}

	public abstract int getPointCount();

	public abstract MPoint getPoint(int index);

	public int getPointRefCount() {
		return 0;
	}

	/**
	 * The default getPointRefCount is 0, so every index is out of range here.
	 */
	public MPoint getPointRef(int index) {
		throw new ArrayIndexOutOfBoundsException("No point references in object");
	}

	public void addAttributeKeys(Vector v) {

		v.addElement("color");
		v.addElement("background");
		v.addElement("lineColor");
	}

	public void addCdataAttributeKeys(Vector v) {
	}

	/**
	 * Unknown keys give null, and so does a known key whose color is unset.
	 */
	public String getAttribute(String key) {

		if (key.equals("color"))
			return makeColorString(color);
		else if (key.equals("background"))
			return makeColorString(background);
		else if (key.equals("lineColor"))
			return makeColorString(lineColor);

		return null;
	}

	/**
	 * Unknown keys are ignored; a value that makeColor rejects throws IllegalArgumentException and
	 * leaves the color unchanged.
	 */
	public void setAttribute(String key, String value) {

		if (key.equals("color"))
			color = makeColor(value);
		else if (key.equals("background"))
			background = makeColor(value);
		else if (key.equals("lineColor"))
			lineColor = makeColor(value);
	}

	public abstract void transform(CTransform3D xform, int tflag);

	public abstract void calcCenter(DPoint3 cntr);

	public double distanceFrom(double x, double y) {
		// Measures in untransformed coordinates by passing a null transformation.
		return distanceFrom(x, y, null);
	}

	public abstract double distanceFrom(double x, double y,
			CTransform3D xform);

	public void paint(Graphics g, CTransform3D xform, int pflag, Color lineColor,
				Color bkgColor, Color selColor) {

		// Only sets the drawing color; subclasses draw the shape.
		if (lineColor != null)
			g.setColor(lineColor);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean sel) {
		selected = sel;
	}

	public void unselectContents() {
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color col) {
		color = col;
	}

	public Color getLineColor() {
		return lineColor;
	}

	public void setLineColor(Color lcol) {
		lineColor = lcol;
	}

	public boolean hasColor() {
		return false;
	}

	public boolean hasLineColor() {
		return false;
	}

	public boolean hasBackground() {
		return false;
	}

	public Color getBackground() {
		return background;
	}

	public void setBackground(Color bkg) {
		background = bkg;
	}

	public void finishCloning(MDocument doc1, MDocument doc2) {
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {

		// Version 0; readObject rejects higher versions and reads the fields in this order, so
		// both methods must change together.
		oos.writeByte(0); // version

		// bit flags telling which colors follow
		byte flg = (byte)0;
		if (color != null)
			flg |= 1;
		if (lineColor != null)
			flg |= 2;
		if (background != null)
			flg |= 4;

		oos.writeByte(flg);
		if ((flg & 1) != 0)
			oos.writeInt(color.getRGB());
		if ((flg & 2) != 0)
			oos.writeInt(lineColor.getRGB());
		if ((flg & 4) != 0)
			oos.writeInt(background.getRGB());
	}

	/**
	 * The selection flag is not written, so a deserialized object comes back unselected.
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

		int v = ois.readByte(); // version
		if (v > 0)
			throw new IOException("Cannot deserialize paintable object " +
					"with future version (" + v + ")");

		byte flg = ois.readByte();
		if ((flg & 1) == 0)
			color = null;
		else {
			int rgb = ois.readInt();
			color = new Color(rgb);
		}

		if ((flg & 2) == 0)
			lineColor = null;
		else {
			int rgb = ois.readInt();
			lineColor = new Color(rgb);
		}

		if ((flg & 4) == 0)
			background = null;
		else {
			int rgb = ois.readInt();
			background = new Color(rgb);
		}
	}

	/**
	 * Accepts only "#" followed by hex digits: "#ff8000" gives RGB 0xff8000, while anything else,
	 * including a value too large for an int such as "#ffffffff", throws IllegalArgumentException.
	 * Color(int) makes the color opaque.
	 */
	protected static Color makeColor(String name) {
		if (name.startsWith("#")) {
			try {
				int rgb = Integer.parseInt(name.substring(1), 16);
				return new Color(rgb);
			} catch (NumberFormatException ignored) {
			}
		}

		throw new IllegalArgumentException("bad color value " + name);
	}

	protected static String makeColorString(Color col) {

		if (col == null)
			return null;

		// Alpha is dropped; padding with six zeros and keeping the last six digits gives a fixed
		// width, so blue 0xff becomes "000000ff", then "0000ff", then "#0000ff".
		int rgbval = col.getRGB() & 0xffffff;
		StringBuffer sb = new StringBuffer();
		String num = "000000" + Integer.toString(rgbval,16);
		sb.append("#");
		sb.append(num.substring(num.length()-6,num.length()));
		return sb.toString();
	}
}
