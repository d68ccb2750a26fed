/*
 * Abstract base for the handles a monitor draws on screen so the user can manipulate a component.
 * Subclasses keep the handle's window position in x and y, and pick tests pointer positions
 * against it. The two control methods turn a pointer drag or a single delta into a change on the
 * component set by setComponent. projectVector forwards to the owning monitor, so monitor must be
 * assigned before any control call.
 */
package beldetia.marvin.space.monitor;

import beldetia.marvin.space.GraphicComponent;

import net.java.games.jogl.GL;

/**
 * An abstract base class of monitor controls.
 */
public abstract class Control {

    protected static final int DEFAULT_SIZE = 15;

    protected static float[] ambient = {0.329412f, 0.223529f, 0.027451f, 1.0f};
    protected static float[] diffuse = {0.780392f, 0.568627f, 0.113725f, 1.0f};
    protected static float[] specular = {0.992157f, 0.941176f, 0.807843f, 1.0f};
    protected static float shininess = 27.8974f;

    protected double x;
    protected double y;
    protected int size = DEFAULT_SIZE;

    protected float[] center = null;

    /**
     * The owner of the control.
     */
    protected Monitor monitor = null;
    protected GraphicComponent component = null;

    public float[] getCenter() {
        return center;
    }

    public void setCenter(float[] center) {
        this.center = center;
    }

    public void setComponent(GraphicComponent component) {
        this.component = component;
    }

    abstract void draw(GL gl);

    abstract void drawAxes(GL gl);

    public abstract void control(int dx, int dy);

    public abstract void control(int delta);

    /**
     * The hit area is a square of half-width size around (x, y), and both tests are strict. With
     * the default 15, a pointer 14 pixels off on both axes hits; one 15 pixels off misses.
     */
    boolean pick(int xa, int ya) {
        return Math.abs(x - xa) < size && Math.abs(y - ya) < size;
    }

    protected void projectVector(float[] xyz) {
        monitor.projectVector(xyz);
    }

    /**
     * Returns the color of the control.
     *
     * @return the color of the control
     */
    public abstract byte[] getColor();


}
