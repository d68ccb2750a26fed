/*
 * Measures the distance between two selected items, labelled in ångström, and draws a solid line
 * joining them. measurement asks GeomCalc for the distance once and caches it in the inherited
 * field.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GeomCalc;

public class DistanceMonitor extends MeasurementMonitor {

    private static final int ITEM_COUNT = 2;

    /**
     * The constructor of DistanceMonitor.
     */
    public DistanceMonitor() {
        measure = "Å";
    }

    public int maximumItemCount() {
        return ITEM_COUNT;
    }

    /**
     * Returns the distance of the selected atoms,
     * the distance is calculated by GeomCalc.
     */
    public double measurement() {
        // -1 marks the value as not yet computed. A distance is never negative, so a real result
        // cannot be mistaken for the marker.
        if (measurement != -1) {
            return measurement;
        }
        measurement = GeomCalc.distance(selectedItemCoordinates[0], selectedItemCoordinates[1]);
        return measurement;
    }

    /**
     * Nothing is drawn when the monitor is hidden or any selected item is invisible. Lighting is
     * off so the line keeps its flat colour, and it is re-enabled at the end for later drawing.
     */
    public void draw() {
        if (!visible || hasInvisibleItem()) {
            return;
        }
        gl.glDisable(gl.GL_LIGHTING);
        gl.glEnable(gl.GL_BLEND);
        gl.glBlendFunc(gl.GL_SRC_ALPHA, gl.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(gl.GL_LINE_SMOOTH);
        gl.glLineWidth(2f);
        gl.glColor3bv(getColor());
        gl.glBegin(gl.GL_LINES);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]));
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]));
        gl.glEnd();
        gl.glDisable(gl.GL_BLEND);
        gl.glEnable(gl.GL_LIGHTING);
    }

}
