/*
 * Keeps an axis-aligned box as min and max corner arrays, grows it point by point or box by box
 * through setWithCondition, and draws its twelve edges with JOGL. The center and boundingRadius
 * are cached values that only ready recomputes; extend also calls ready. Callers must therefore
 * call ready after changing the corners and before reading either value. translate shifts the
 * corners and center together and leaves the radius alone, since the box size does not change.
 * clear resets the corners, so the next setWithCondition starts a new box.
 */
package beldetia.marvin.space;

import net.java.games.jogl.GL;

public class BoundingBox {
    /**
     * Extremes: min[0]=min x, min[1]=min y, min[2]=min z,
     * max[0]=max x, max[1]=max y, max[2]=max z;
     * center is the middle point, boundingRadius is half of the diagonal
     */
    private float[] min = new float[3];
    private float[] max = new float[3];
    private float[] center = new float[3];
    private double boundingRadius;
    /**
     * False until the first setWithCondition call after construction or clear. That call copies
     * its input instead of comparing it with the zeroed corners, so a box whose points all lie
     * above zero does not keep 0 as its minimum.
     */
    private boolean initialised = false;

    public void finalize() {
    }

    /**
     * Draws the edges in white as GL_LINES vertex pairs, with lighting off and blending on.
     * Afterwards, blending is disabled and lighting enabled whatever their state was before the
     * call.
     */
    public void draw(GL gl) {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glColor3d(1, 1, 1);

        gl.glBegin(GL.GL_LINES);
        // edges meeting at the min corner
        gl.glVertex3fv(min);
        gl.glVertex3f(min[0], min[1], max[2]);

        gl.glVertex3fv(min);
        gl.glVertex3f(min[0], max[1], min[2]);

        gl.glVertex3fv(min);
        gl.glVertex3f(max[0], min[1], min[2]);

        // edges meeting at the max corner
        gl.glVertex3fv(max);
        gl.glVertex3f(max[0], max[1], min[2]);

        gl.glVertex3fv(max);
        gl.glVertex3f(max[0], min[1], max[2]);

        gl.glVertex3fv(max);
        gl.glVertex3f(min[0], max[1], max[2]);

        // remaining 6 edges
        gl.glVertex3f(min[0], max[1], max[2]);
        gl.glVertex3f(min[0], max[1], min[2]);

        gl.glVertex3f(min[0], max[1], max[2]);
        gl.glVertex3f(min[0], min[1], max[2]);

        gl.glVertex3f(max[0], min[1], max[2]);
        gl.glVertex3f(min[0], min[1], max[2]);

        gl.glVertex3f(max[0], min[1], max[2]);
        gl.glVertex3f(max[0], min[1], min[2]);

        gl.glVertex3f(max[0], max[1], min[2]);
        gl.glVertex3f(min[0], max[1], min[2]);

        gl.glVertex3f(max[0], max[1], min[2]);
        gl.glVertex3f(max[0], min[1], min[2]);

        gl.glEnd();
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    public float minx() {return min[0];}

    public float miny() {return min[1];}

    public float minz() {return min[2];}

    public float getMinX() {return min[0];}

    public float getMinY() {return min[1];}

    public float getMinZ() {return min[2];}

    public void setMin(float x, float y, float z) {
        min[0] = x;
        min[1] = y;
        min[2] = z;
    }

    public void setMinX(float x) {min[0] = x;}

    public void setMinY(float y) {min[1] = y;}

    public void setMinZ(float z) {min[2] = z;}

    public float maxx() {return max[0];}

    public float maxy() {return max[1];}

    public float maxz() {return max[2];}

    public float getMaxX() {return max[0];}

    public float getMaxY() {return max[1];}

    public float getMaxZ() {return max[2];}

    public void setMax(float x, float y, float z) {
        max[0] = x;
        max[1] = y;
        max[2] = z;
    }

    public void setMaxX(float x) {max[0] = x;}

    public void setMaxY(float y) {max[1] = y;}

    public void setMaxZ(float z) {max[2] = z;}

    public float centerx() {return center[0];}

    public float centery() {return center[1];}

    public float centerz() {return center[2];}

    /**
     * boundingRadius keeps its old value until ready runs again.
     */
    public void clear() {
        min[0] = 0f; min[1] = 0f; min[2] = 0f;
        max[0] = 0f; max[1] = 0f; max[2] = 0f;
        center[0] = 0f; center[1] = 0f; center[2] = 0f;
        initialised = false;
    }

    /**
     * Example: min (0,0,0) and max (2,3,6) give center (1, 1.5, 3) and boundingRadius
     * sqrt(4+9+36)/2 = 3.5.
     */
    public void ready() {
        setCenter();
        setD();
    }

    public void set(float min_x, float min_y, float min_z,
                                float max_x, float max_y, float max_z) {
        setMin(min_x, min_y, min_z);
        setMax(max_x, max_y, max_z);
    }

    /**
     * Example: the points (1,2,3) and then (0,5,1) give min (0,2,1) and max (1,5,3).
     */
    public void setWithCondition(float x, float y, float z) {
        if (!initialised) {
            set(x, y, z, x, y, z);
            initialised = true;

            return;
        }

        if (min[0] > x) min[0] = x;

        if (max[0] < x) max[0] = x;

        if (min[1] > y) min[1] = y;

        if (max[1] < y) max[1] = y;

        if (min[2] > z) min[2] = z;

        if (max[2] < z) max[2] = z;
    }

    public void setWithCondition(BoundingBox bb) {
        // Boxes with no positive x extent are skipped, such as a cleared box or one built from a
        // single point, even if their y or z extent is positive.
        if (bb.maxx() - bb.minx() <= 0) return;

        if (!initialised) {
            set(bb.getMinX(), bb.getMinY(), bb.getMinZ(),
                    bb.getMaxX(), bb.getMaxY(), bb.getMaxZ());
            initialised = true;

            return;
        }

        if (min[0] > bb.getMinX()) min[0] = bb.getMinX();

        if (max[0] < bb.getMaxX()) max[0] = bb.getMaxX();

        if (min[1] > bb.getMinY()) min[1] = bb.getMinY();

        if (max[1] < bb.getMaxY()) max[1] = bb.getMaxY();

        if (min[2] > bb.getMinZ()) min[2] = bb.getMinZ();

        if (max[2] < bb.getMaxZ()) max[2] = bb.getMaxZ();
    }

    /**
     * Moves every face outward by factor, so min x 0 and max x 2 with factor 1 become -1 and 3. A
     * negative factor shrinks the box.
     */
    public void extend(float factor) {
        for (int i = 0; i < 3; i++) {
            min[i] -= factor;
            max[i] += factor;
        }

        ready();
    }

    /**
     * Returns the internal array itself, so writing to it changes this box's center.
     */
    public float[] getBoundingCenter() {
        return center;
    }

    private void setCenter() {
        center[0] = (min[0] + max[0]) / 2f;
        center[1] = (min[1] + max[1]) / 2f;
        center[2] = (min[2] + max[2]) / 2f;
    }

    public double getBoundingRadius() {
        return boundingRadius;
    }

    /**
     * Bounds are inclusive, so points lying on a face count as inside.
     */
    public boolean contains(float x, float y, float z) {
        return ((x >= minx()) && (y >= miny()) && (z >= minz())) &&
                ((x <= maxx()) && (y <= maxy()) && (z <= maxz()));
    }

    /**
     * translation must have at least three elements, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public void translate(float[] translation) {
        min[0] += translation[0];
        max[0] += translation[0];
        center[0] += translation[0];

        min[1] += translation[1];
        max[1] += translation[1];
        center[1] += translation[1];

        min[2] += translation[2];
        max[2] += translation[2];
        center[2] += translation[2];
    }

    private void setD() {
        boundingRadius = Math.sqrt(Math.pow(max[2] - min[2], 2) +
                Math.pow(max[1] - min[1], 2) + Math.pow(max[0] - min[0], 2));
        boundingRadius /= 2;
    }

    /**
     * Returns two lines, one per corner, each ending with a newline.
     */
    public String toString() {
        String s = "";
        s+= "Min: " + minx() + ", " + miny() + ", " + minz() + "\n";
        s+= "Max: " + maxx() + ", " + maxy() + ", " + maxz() + "\n";
        return s;
    }
}
