/*
 * Measures and draws the signed dihedral angle defined by four selected items, and can rotate the
 * structure about the central bond. measurement computes the angle once and caches it in the
 * inherited field while that field is not -1. The first select creates a DihedralControl through
 * setControl. That control is kept only if correctElements accepts the selection. Later selects
 * flip which side the control moves. draw renders a dashed chain through the four points, plus a
 * three-quarter arc around the central bond whose arrowhead shows the sign of the angle.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MoleculeComponent;

public class DihedralMonitor extends MeasurementMonitor {

    /**
     * Radius of the drawn arc, in model units.
     */
    private static final double DEFAULT_RADIUS = 0.5;
    private static final int ITEM_COUNT = 4;

    protected DihedralControl control = null;

    private MoleculeComponent mc = null;
    private double radius = DEFAULT_RADIUS;

    public DihedralMonitor() {
        measure = "°";
    }

    public int maximumItemCount() {
        return ITEM_COUNT;
    }

    /**
     * Writes the midpoint of items 1 and 2, the central bond, into v. When fewer than four items
     * are selected, v is left unchanged.
     */
    public void getCoordinates(float[] v) {
        if ( !isFull()) {
            return;
        }

        int a = GeomCalc.half(selectedItemCoordinates[1],
                              selectedItemCoordinates[2]);

        v[0] = GeomCalc.getX(a);
        v[1] = GeomCalc.getY(a);
        v[2] = GeomCalc.getZ(a);
        GeomCalc.deleteVector(a);
    }

    /**
     * The first call activates the monitor and tries to attach a control. Later calls, while still
     * active, only flip the moving side, and do so only if a control survived validation.
     */
    public void select() {
        if ( !active) {
            active = true;
            setControl(new DihedralControl(this));
        } else {
            if (control != null) {
                control.flip();
            }
        }
    }

    public void unSelect() {
        super.unSelect();
        this.control = null;
    }

    public GraphicComponent getComponent() {
        return mc;
    }

    /**
     * correctElements must run before getComponent. Besides checking the selection, it assigns mc
     * as a side effect. The control's atoms are items 1 and 2, the ends of the central bond.
     */
    public void setControl(DihedralControl control) {
        this.control = control;
        if (correctElements()) {
            this.control.setComponent(getComponent());
            this.control.setAtoms(selectedItems[1].getElementIndex(), selectedItems[2].getElementIndex());
        } else {
            this.control = null;
        }
    }

    public void control(int delta) {
        if (control != null) {
            control.control(delta);
        }
    }

    /**
     * n1 is the normal of the plane through items 0, 1 and 2, and n2 is the normal of the plane
     * through items 1, 2 and 3. The unsigned angle lies between these normals. Example: points
     * (1,0,0), (0,0,0), (0,0,1) and (0,1,1) give n1=(0,-1,0), n2=(1,0,0), an angle of 90, and
     * v4=(0,1,0).
     */
    public double measurement() {
        if (measurement != -1) {
            return measurement;
        }
        int v1 = GeomCalc.sub(selectedItemCoordinates[0], selectedItemCoordinates[1]);
        int v2 = GeomCalc.sub(selectedItemCoordinates[2], selectedItemCoordinates[1]);
        int n1 = GeomCalc.cross(v1, v2);

        int v3 = GeomCalc.sub(selectedItemCoordinates[1], selectedItemCoordinates[2]);
        int v4 = GeomCalc.sub(selectedItemCoordinates[3], selectedItemCoordinates[2]);
        int n2 = GeomCalc.cross(v3, v4);

        measurement = GeomCalc.angle(n1, n2);
        // The sign comes from which side of the first plane item 3 lies on. In the example, n1·v4
        // = -1, so the result is -90.
        measurement = (GeomCalc.dot(n1, v4) < 0) ? -measurement : measurement;
        GeomCalc.deleteVector(v1);
        GeomCalc.deleteVector(v2);
        GeomCalc.deleteVector(v3);
        GeomCalc.deleteVector(v4);
        GeomCalc.deleteVector(n1);
        GeomCalc.deleteVector(n2);

        return measurement;
    }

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
        gl.glEnable(gl.GL_LINE_STIPPLE);
        gl.glLineStipple(1, (short) 0xf0f0);
        gl.glBegin(gl.GL_LINE_STRIP);
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[0]));
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[1]));
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[2]));
        gl.glVertex3fv(GeomCalc.getVector(selectedItemCoordinates[3]));
        gl.glEnd();

        gl.glDisable(gl.GL_LINE_STIPPLE);
        drawCircle(selectedItemCoordinates[0], selectedItemCoordinates[1], selectedItemCoordinates[2], selectedItemCoordinates[3]);
        gl.glDisable(gl.GL_BLEND);
        gl.glEnable(gl.GL_LIGHTING);
    }

    /**
     * While a control is attached, its colour replaces the monitor's own.
     */
    protected byte[] getColor() {
        if (control != null) {
            return control.getColor();
        }
        return super.getColor();
    }

    /**
     * va is the unit direction from item 1 to item 2. Without a control, the arc is centred on the
     * bond midpoint. With a control, it moves a third of the way toward the end on the moving
     * side. Example: a=(0,0,0) and v=(3,0,0) give the midpoint (1.5,0,0), and the unflipped centre
     * (1.005,0,0).
     */
    private void drawCircle(int u, int a, int v, int w) {
        int va = GeomCalc.sub(v, a);
        GeomCalc.normalize(va);

        int center = GeomCalc.half(a, v);

        gl.glPushMatrix();
        if (control == null) {
            gl.glTranslated(GeomCalc.getX(center), GeomCalc.getY(center), GeomCalc.getZ(center));
        } else {
            int c;
            if (control.flipped) {
                c = GeomCalc.sub(v, center);
            } else {
                c = GeomCalc.sub(a, center);
            }
            GeomCalc.scale(c, 0.33f);
            GeomCalc.increase(c, center);
            gl.glTranslated(GeomCalc.getX(c), GeomCalc.getY(c), GeomCalc.getZ(c));
            GeomCalc.deleteVector(c);
        }

        // Rotates local z onto va. The angle is acos of va's z component in degrees, and the axis
        // (-y, x, 0) is z crossed with va. The arc drawn in the local xy plane therefore circles
        // the bond.
        double angle = Math.acos(GeomCalc.getZ(va)) * 180 / Math.PI;
        gl.glRotated(angle, -GeomCalc.getY(va), GeomCalc.getX(va), 0);

        final int radSteps = 40;

        gl.glBegin(gl.GL_LINE_STRIP);
        for (int i = 0; i < radSteps + 1; i++) {
            // 41 vertices trace 270 degrees, leaving a gap so the arrowhead's direction reads
            // clearly.
            double rad = Math.PI * 3 / 2 * i / radSteps; //0 to 3PI/2
            gl.glVertex3d(radius * Math.cos(rad), radius * Math.sin(rad), 0.0);
        }
        gl.glEnd();

        // For a negative angle, the arrowhead sits at the arc's end (0, -radius). Otherwise it
        // sits at the start (radius, 0).
        if (measurement < 0) {
            gl.glBegin(gl.GL_LINE_STRIP);
            gl.glVertex3d(-0.07, -(radius-0.07), 0);
            gl.glVertex3d(0, -radius, 0.0);
            gl.glVertex3d(-0.1, -(radius+0.05), 0);
            gl.glEnd();
        } else {
            gl.glBegin(gl.GL_LINE_STRIP);
            gl.glVertex3d(radius-0.07, 0.07, 0);
            gl.glVertex3d(radius, 0.0, 0.0);
            gl.glVertex3d(radius+0.05, 0.1, 0);
            gl.glEnd();
        }

        gl.glPopMatrix();
        GeomCalc.deleteVector(va);
        GeomCalc.deleteVector(center);
    }

    /**
     * Accepts the selection only when all four items share one component and items 0 to 2 share
     * one part id. correctType must also resolve item 0 to a MoleculeComponent.
     */
    private boolean correctElements() {
        if (selectedItems[0].getComponent() == selectedItems[1].getComponent() &&
            selectedItems[0].getComponent() == selectedItems[2].getComponent() &&
            selectedItems[0].getComponent() == selectedItems[3].getComponent() &&
            selectedItems[0].getComponentPartId() == selectedItems[1].getComponentPartId() &&
            selectedItems[0].getComponentPartId() == selectedItems[2].getComponentPartId() &&
            correctType(selectedItems[0])) {
            return true;
        }
        return false;
    }

    /**
     * Resolves either a plain MoleculeComponent or the part of a MacroMoleculeComponent named by
     * the element's part id. On success the result is stored in mc.
     */
    private boolean correctType(ComponentElement element) {
        if (element.getComponent() instanceof MoleculeComponent) {
            mc = (MoleculeComponent)element.getComponent();
            return true;
        } else if (element.getComponent() instanceof MacroMoleculeComponent) {
            MacroMoleculeComponent.MoleculeVisualizer visualizer = ((MacroMoleculeComponent)element.getComponent()).getComponent(element.getComponentPartId());
            if (visualizer instanceof MoleculeComponent) {
                this.mc = (MoleculeComponent)visualizer;
                return true;
            }
        }
        return false;
    }

}
