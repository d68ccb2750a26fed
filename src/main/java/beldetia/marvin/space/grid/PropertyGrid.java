package beldetia.marvin.space.grid;

import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;

import net.java.games.jogl.GL;

/**
 * PropertyGrid is a Grid that maps a given property to every position of the grid.
 * A Palette instance provides colors for the property values.
 */
public class PropertyGrid extends Grid
{
    public Palette pal;                        // color palette between min and max

    public PropertyGrid()
    {
        pal = new Palette();
    }

    public PropertyGrid(AtomGrid ag)
    {
        super(ag);
        pal = new Palette();
    }

    /**
     * Adds a property value.
     *
     * @param x    grid index
     * @param y    grid index
     * @param z    grid index
     * @param val  property value
     */
    public void add(int x, int y, int z, float val)
    {
        // Indices outside the grid are dropped silently, so values from points off the grid are
        // lost rather than clamped to the border.
        if (0 <= x  &&  x < sizeX  &&  0 <= y  &&  y < sizeY  &&  0 <= z  &&  z < sizeZ)
            grid[z][y][x] += val;
    }

    public float[] getColor(int x, int y, int z)
    {
        return pal.getColor(grid[z][y][x]);
    }

    /**
     * Maps a world coordinate to the nearest grid point by rounding. There is no bounds check, so
     * a point more than half a step outside the grid indexes out of the array.
     */
    public float[] getColor(double x, double y, double z)
    {
        return getColor((int)Math.round((x-getStartX())/stepX),
                        (int)Math.round((y-getStartY())/stepY),
                        (int)Math.round((z-getStartZ())/stepZ));
    }

    /**
     * Set a palette for the property grid.
     * !!! Not implemented yet !!!
     */
    public void setPalette()
    {
    }

    /** Colors each vertex by the grid value at its position. */
    public void coloringSurface(SurfaceComponent sc)
    {
        sc.coloring(true);
        double val;

        for (int i=0; i<sc.getVertexCount(); i++) {
            val = get(sc.getVertexX(i), sc.getVertexY(i), sc.getVertexZ(i));
            // Values outside the palette range keep the surface's own color instead of being
            // clamped to an end color.
            if (pal.inside(val))
                sc.putColor(pal.getByteColor(val));
            else
                sc.putColor(sc.getColor3());
        }
    }

    /** Assigning to all vertices the average of the value for the six adjacent grid points. */
    public void coloringSurfaceWithAverage(SurfaceComponent sc)
    {
        sc.coloring(true);
        double val;

        for (int i=0; i<sc.getVertexCount(); i++) {
            val = getAverage6(sc.getVertexX(i), sc.getVertexY(i), sc.getVertexZ(i));
            if (pal.inside(val))
                sc.putColor(pal.getByteColor(val));
            else
                sc.putColor(sc.getColor3());
        }
    }

    public void drawGrid(GL gl)
    {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glPointSize(2);
        gl.glBegin(GL.GL_POINTS);
        // Points are drawn unlit so the palette color shows as is. Lighting is re-enabled
        // afterwards, so it ends up on even if it was off before.
        for (int z=0; z<sizeZ; z++)
            for (int y=sizeY-1; y>=0; y--)
                for (int x=0; x<sizeX; x++) {
                    gl.glColor3fv(pal.getColor(grid[z][y][x]));
                    gl.glVertex3fv(getCoordinates(x,y,z));
                }
        gl.glEnd();
        gl.glEnable(GL.GL_LIGHTING);
    }
}
