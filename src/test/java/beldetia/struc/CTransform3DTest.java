/*
 * Checks CTransform3D by transforming DPoint3 values in place and comparing coordinates within
 * 1e-9. Each test starts from a new transform, sets a rotation, translation, scale or raw matrix
 * entries, and traces one point by hand. The last test covers DPoint3 on its own.
 */
package beldetia.struc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CTransform3DTest {

    private static void assertPoint(double x, double y, double z, DPoint3 p) {
        assertEquals(x, p.x, 1e-9);
        assertEquals(y, p.y, 1e-9);
        assertEquals(z, p.z, 1e-9);
    }

    @Test
    void mulAppliesTheArgumentFirst() {
        CTransform3D rot = new CTransform3D();
        rot.setRotation(0, 0, 1, Math.PI / 2);
        CTransform3D shift = new CTransform3D();
        shift.setTranslation(1, 0, 0);
        rot.mul(shift); // rot * shift: shift first, then rotate
        DPoint3 p = new DPoint3(0, 0, 0);
        rot.transform(p);
        // The shift moves the origin to (1,0,0), and the quarter turn about z then takes it to
        // (0,1,0). The opposite order would leave it at (1,0,0).
        assertPoint(0, 1, 0, p);
    }

    @Test
    void transformIsAffineSoTheLastRowIsIgnored() {
        CTransform3D t = new CTransform3D();
        t.m00 = t.m11 = t.m22 = t.m33 = 2; // the way MolImport scales
        DPoint3 p = new DPoint3(1, 2, 3);
        t.transform(p);
        // If m33 = 2 were used as a projective divisor, the point would come back as (1,2,3);
        // getting (2,4,6) shows the fourth row is not applied.
        assertPoint(2, 4, 6, p);
    }

    @Test
    void setTranslationKeepsTheLinearPartAndInvertUndoesIt() {
        CTransform3D t = new CTransform3D();
        t.m00 = 3;
        t.m11 = -2;
        t.setTranslation(new DPoint3(5, 6, 7));
        DPoint3 p = new DPoint3(1, 1, 1);
        t.transform(p);
        // x = 3·1+5 = 8, y = -2·1+6 = 4, z = 1·1+7 = 8, so the diagonal set before setTranslation
        // is kept.
        assertPoint(8, 4, 8, p);
        t.invert();
        // The inverse must undo both scale and shift: (8-5)/3 = 1, (4-6)/-2 = 1, 8-7 = 1.
        t.transform(p);
        assertPoint(1, 1, 1, p);
    }

    @Test
    void rotationCenterStaysFixed() {
        CTransform3D t = new CTransform3D();
        t.setRotation(1, 1, 0, 1.0);
        DPoint3 c = new DPoint3(2, -1, 4);
        t.setRotationCenter(c);
        DPoint3 p = new DPoint3(c);
        t.transform(p);
        assertEquals(c.x, p.x, 1e-9);
        assertEquals(c.y, p.y, 1e-9);
        assertEquals(c.z, p.z, 1e-9);
        // A rotation about (1,1,0) moves points out of the xy plane, and is3d is true for it. The
        // quarter turn about z in the next test leaves it false.
        assertTrue(t.is3d());
    }

    @Test
    void scaleIsSignedAndSetScaleKeepsTheRotation() {
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI / 2);
        t.setScale(2);
        assertEquals(2, t.getScale(), 1e-9);
        DPoint3 p = new DPoint3(1, 0, 0);
        t.transform(p);
        // The point (1,0,0) turns to (0,1,0) and is scaled to (0,2,0), so setScale kept the
        // rotation.
        assertPoint(0, 2, 0, p);
        assertFalse(t.is3d());
        t.m00 = -t.m00;
        t.m10 = -t.m10;
        // Negating the first column mirrors x, and getScale then shows this as the sign, -2,
        // rather than as a change in size.
        assertEquals(-2, t.getScale(), 1e-9);
    }

    @Test
    void toStringGivesFourRowsInBrackets() {
        CTransform3D t = new CTransform3D();
        t.setTranslation(1.5, 0, -2);
        String[] rows = t.toString().split("\n");
        assertEquals(4, rows.length);
        // Row 0 ends with the x translation 1.5 and row 2 with the z translation -2, and the
        // identity entries print as 1.0 and 0.0.
        assertEquals("[1.0, 0.0, 0.0, 1.5]", rows[0]);
        assertEquals("[0.0, 0.0, 1.0, -2.0]", rows[2]);
    }

    @Test
    void pointCloneEqualityAndAngle() {
        DPoint3 p = new DPoint3(1, 2, 3);
        DPoint3 q = (DPoint3) p.clone();
        assertEquals(p, q);
        assertNotSame(p, q);
        q.z = 0;
        assertNotEquals(p, q);
        // q differs from p only in z, which goes from 3 to 0, so the distance is 3.
        assertEquals(3, p.distance(q), 1e-12);
        // The expected values match the angle of the direction from p's x and y to the argument:
        // (0,2) minus (1,2) is (-1,0), giving π, and (1,0) minus (1,2) is (0,-2), giving -π/2.
        assertEquals(Math.PI, p.angle2D(0, 2), 1e-12);
        assertEquals(-Math.PI / 2, p.angle2D(1, 0), 1e-12);
    }
}
