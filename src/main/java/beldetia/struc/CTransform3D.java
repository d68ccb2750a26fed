package beldetia.struc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Affine transformation of 3D space: a 4x4 matrix whose last row is not used when points
 * are transformed, so the upper 3x3 part holds the linear map and the last column the
 * translation.
 */
public class CTransform3D implements Externalizable {
	private static final long serialVersionUID = 1L;

	/**
	 * Fields are named m<row><column>.
	 */
	public double m00, m01, m02, m03;
	public double m10, m11, m12, m13;
	public double m20, m21, m22, m23;
	/**
	 * The last row is stored and serialized but never read by transform; invert resets it to 0 0 0
	 * 1.
	 */
	public double m30, m31, m32, m33;

	/** Creates an identity transformation. */
	public CTransform3D() {
		setIdentity();
	}

	public CTransform3D(CTransform3D t) {
		set(t);
	}

	public void setIdentity() {
		set(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
	}

	public void set(CTransform3D t) {
		set(t.toArray());
	}

	/**
	 * Row-major, index 4*row + column. writeExternal and readExternal use this order, so changing
	 * it changes the stream format.
	 */
	private double[] toArray() {
		return new double[] {m00, m01, m02, m03, m10, m11, m12, m13,
			m20, m21, m22, m23, m30, m31, m32, m33};
	}

	private void set(double[] a) {
		m00 = a[0];  m01 = a[1];  m02 = a[2];  m03 = a[3];
		m10 = a[4];  m11 = a[5];  m12 = a[6];  m13 = a[7];
		m20 = a[8];  m21 = a[9];  m22 = a[10]; m23 = a[11];
		m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
	}

	/** Transforms a point in place. */
	public void transform(DPoint3 p) {
		// The new values go into locals first, because p.x is still needed for y and z.
		double x = m00*p.x + m01*p.y + m02*p.z + m03;
		double y = m10*p.x + m11*p.y + m12*p.z + m13;
		double z = m20*p.x + m21*p.y + m22*p.z + m23;
		p.x = x;
		p.y = y;
		p.z = z;
	}

	/** Sets this to this * t, so that t is applied first. */
	public void mul(CTransform3D t) {
		// Working on copies lets t be this object itself (mul(this) squares the transformation).
		double[] a = toArray(), b = t.toArray(), c = new double[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					c[4*i + j] += a[4*i + k] * b[4*k + j];
		set(c);
	}

	/** Inverts the affine transformation in place. */
	public void invert() {
		// The linear part is inverted through its adjugate over the determinant, and the
		// translation becomes -A⁻¹t. Example: identity with translation (1,2,3) gives translation
		// (-1,-2,-3). A singular linear part (d = 0) yields infinite or NaN entries.
		double d = det3();
		double i00 = (m11*m22 - m12*m21)/d, i01 = (m02*m21 - m01*m22)/d, i02 = (m01*m12 - m02*m11)/d;
		double i10 = (m12*m20 - m10*m22)/d, i11 = (m00*m22 - m02*m20)/d, i12 = (m02*m10 - m00*m12)/d;
		double i20 = (m10*m21 - m11*m20)/d, i21 = (m01*m20 - m00*m21)/d, i22 = (m00*m11 - m01*m10)/d;
		double t0 = -(i00*m03 + i01*m13 + i02*m23);
		double t1 = -(i10*m03 + i11*m13 + i12*m23);
		double t2 = -(i20*m03 + i21*m13 + i22*m23);
		set(new double[] {i00, i01, i02, t0, i10, i11, i12, t1, i20, i21, i22, t2, 0, 0, 0, 1});
	}

	private double det3() {
		return m00*(m11*m22 - m12*m21) - m01*(m10*m22 - m12*m20) + m02*(m10*m21 - m11*m20);
	}

	/** Sets the translation part, keeping the linear part. */
	public void setTranslation(double x, double y, double z) {
		m03 = x;
		m13 = y;
		m23 = z;
	}

	public void setTranslation(DPoint3 p) {
		setTranslation(p.x, p.y, p.z);
	}

	/**
	 * Sets the linear part to a rotation about the axis (ax, ay, az).
	 * @param phi the angle in radians
	 */
	public void setRotation(double ax, double ay, double az, double phi) {
		// The axis need not be a unit vector, but a zero axis gives NaNs. The translation is left
		// unchanged; call setRotationCenter afterwards to rotate about a point.
		double n = Math.sqrt(ax*ax + ay*ay + az*az);
		ax /= n;
		ay /= n;
		az /= n;
		// Rotation about a unit axis (Rodrigues). Example: phi = pi/2 about z gives m00 = 0, m01 =
		// -1, m10 = 1, so (1,0,0) goes to (0,1,0).
		double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
		m00 = t*ax*ax + c;    m01 = t*ax*ay - s*az; m02 = t*ax*az + s*ay;
		m10 = t*ax*ay + s*az; m11 = t*ay*ay + c;    m12 = t*ay*az - s*ax;
		m20 = t*ax*az - s*ay; m21 = t*ay*az + s*ax; m22 = t*az*az + c;
	}

	/** Sets the translation so that the point c stays where it is. */
	public void setRotationCenter(DPoint3 c) {
		// t = c - A c, so that A c + t = c. It uses the current linear part, so call it after
		// setRotation or setScale.
		m03 = c.x - (m00*c.x + m01*c.y + m02*c.z);
		m13 = c.y - (m10*c.x + m11*c.y + m12*c.z);
		m23 = c.z - (m20*c.x + m21*c.y + m22*c.z);
	}

	/** Uniform scale factor of the linear part; negative if it mirrors. */
	public double getScale() {
		// For a uniform scale k the determinant is k³. Example: k = 2 gives det 8 and a result of
		// 2. cbrt keeps the sign of the determinant.
		return Math.cbrt(det3());
	}

	/** Rescales the linear part to the given magnitude, keeping its rotation. */
	public void setScale(double s) {
		// Dividing by the magnitude keeps a mirroring sign. A zero determinant gives an infinite
		// factor.
		double f = s / Math.abs(getScale());
		m00 *= f; m01 *= f; m02 *= f;
		m10 *= f; m11 *= f; m12 *= f;
		m20 *= f; m21 *= f; m22 *= f;
	}

	/** Whether the transformation takes points out of the xy plane. */
	public boolean is3d() {
		// m02 and m12 let z feed into x and y; m20, m21 and m23 move points off z = 0. m22 alone
		// only scales z, so it leaves points of the plane in the plane.
		return m02 != 0 || m12 != 0 || m20 != 0 || m21 != 0 || m23 != 0;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		for (double d : toArray())
			out.writeDouble(d);
	}

	public void readExternal(ObjectInput in) throws IOException {
		// Sixteen doubles in the same row-major order that writeExternal writes.
		double[] a = new double[16];
		for (int i = 0; i < 16; i++)
			a[i] = in.readDouble();
		set(a);
	}

	/** Four lines, one for each row, written as [a, b, c, d]. */
	public String toString() {
		double[] a = toArray();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 4; i++)
			sb.append(i == 0 ? "[" : "\n[").append(a[4*i]).append(", ").append(a[4*i + 1])
				.append(", ").append(a[4*i + 2]).append(", ").append(a[4*i + 3]).append("]");
		return sb.toString();
	}
}
