package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GeomCalc;

public class AngleMonitor extends MeasurementMonitor {

    private static final int ITEM_COUNT = 3;

    /**
     * The constructor of AngleMonitor.
     */
    public AngleMonitor() {
        measure = "°";
    }

    /**
     * Calculates the measured value according to the selected items' coordinate sets.
     *
     * @return the angle between the two bonds defined by the three atoms
     */
    public double measurement() {
        // A cached value other than -1 is returned as is, so -1 marks a measurement that still has
        // to be computed.
        if (measurement != -1) {
            return measurement;
        }
        // Both vectors start at the middle item, so the angle is measured at item 1 between the
        // bonds to items 0 and 2.
        int v1 = GeomCalc.sub(selectedItemCoordinates[0],
                              selectedItemCoordinates[1]);
        int v2 = GeomCalc.sub(selectedItemCoordinates[2],
                              selectedItemCoordinates[1]);
        measurement = GeomCalc.angle(v1, v2);
        // GeomCalc vectors are handles that must be released with deleteVector once used, or they
        // stay allocated.
        GeomCalc.deleteVector(v1);
        GeomCalc.deleteVector(v2);
        return measurement;
    }

    /**
     * Returns the number of items necessary for the angle measurement.
     *
     * @return the number of items necessary for the angle measurement.
     */
    public int maximumItemCount() {
        return ITEM_COUNT;
    }

    /**
     * Sets the array parameter to the coordinates of the middle item.
     *
     * @param v a float array of length 3 that is set to the center of the measurement
     */
    public void getCoordinates(float[] v) {
        // Without all three items there is no middle item, so v is left unchanged.
        if ( !isFull()) {
            return;
        }
        // Item 1 is the vertex of the angle, so the monitor is anchored there.
        selectedItems[1].getCoordinates(v);
    }

    /**
     * Draws the lines of the angle and the circle indicating the angle value.
     */
    public void draw() {
        // Nothing is drawn while any measured item is hidden.
        if ( !visible || hasInvisibleItem()) {
            return;
        }
        gl.glDisable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_BLEND);
        gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(gl.GL_LINE_SMOOTH);
        gl.glLineWidth(2f);
        gl.glColor3bv(getColor());
        gl.glEnable(gl.GL_LINE_STIPPLE);
        // The pattern 0xf0f0 at factor 1 gives dashes and gaps of four pixels each.
        gl.glLineStipple(1, (short) 0xf0f0);
        gl.glBegin(gl.GL_LINE_STRIP);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]));
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]));
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]));
        gl.glEnd();

        gl.glDisable(gl.GL_LINE_STIPPLE);
        // Stippling is turned off first so the arc is drawn solid.
        drawCircle(selectedItemCoordinates[0], selectedItemCoordinates[1], selectedItemCoordinates[2]);
        gl.glDisable(gl.GL_BLEND);
        // Lighting and blending are restored to the state the rest of the scene expects.
        gl.glEnable(gl.GL_LIGHTING);
    }

    /**
     * Draws a circle indicating the angle value.
     */
    private void drawCircle(int u, int a, int v) {
        int va = GeomCalc.sub(u, a);
        int vb = GeomCalc.sub(v, a);
        GeomCalc.normalize(va);
        GeomCalc.normalize(vb);
        // The cross product is normal to the plane of the angle; crossing it with va again gives
        // vx, a unit vector in that plane perpendicular to va.
        int va_vb = GeomCalc.cross(va, vb);
        GeomCalc.normalize(va_vb);
        int vx = GeomCalc.cross(va_vb, va);
        GeomCalc.normalize(vx);

        gl.glPushMatrix();
        gl.glTranslated(GeomCalc.getX(a), GeomCalc.getY(a), GeomCalc.getZ(a));
        int xyz = GeomCalc.newVector();
        final int radSteps = 20;
        // The arc runs from va towards vb in radSteps equal steps; radSteps + 1 vertices close it
        // exactly at vb.
        double angle = GeomCalc.angleRadian(va, vb);

        gl.glBegin(gl.GL_LINE_STRIP);
        for (int i = 0; i < radSteps + 1; i++) {
            double rad = angle * i / radSteps;
            GeomCalc.setVector(xyz, 0, 0, 0);
            int p = GeomCalc.mult(va, (float) Math.cos(rad));
            GeomCalc.increase(xyz, p);
            int q = GeomCalc.mult(vx, (float) Math.sin(rad));
            GeomCalc.increase(xyz, q);
            GeomCalc.deleteVector(p);
            GeomCalc.deleteVector(q);
            // Angles above 90 degrees get a smaller arc, 0.7 of unit radius.
            if (angle > Math.PI / 2) {
                GeomCalc.scale(xyz, 0.7f);
            }
            gl.glVertex3fv(GeomCalc.getVector(xyz));
        }
        gl.glEnd();
        gl.glPopMatrix();

        GeomCalc.deleteVector(va);
        GeomCalc.deleteVector(vb);
        GeomCalc.deleteVector(va_vb);
        GeomCalc.deleteVector(vx);
        GeomCalc.deleteVector(xyz);
    }

}
