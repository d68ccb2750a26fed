package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.GeomCalc;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * AtomTypeColorGrid is a Grid containing the color of the atom types (CPK colors) around the
 * atoms. Each atom places a colored sphere into the grid; where spheres overlap, the cell keeps
 * the color of the sphere it lies deepest in, that is of the nearest centre for equal radii.
 * The grid values hold that depth (radius minus distance).
 */
public class AtomTypeColorGrid extends Grid
{
    /** Atom type of lone pairs, which get no sphere. */
    private static final int LONE_PAIR = 111;
    /** An atom's sphere reaches this far beyond its van der Waals radius, so it covers the
     *  surface also where the surface swells between atoms. */
    private static final double RADIUS_EXTENSION = 1.0;

    protected AtomGrid atomGrid;
    /** grid step, the same on all axes */
    protected float step;
    /** GeomCalc vector of the coordinates of cell (0,0,0) */
    protected int start;
    /** radius extension of the spheres for surfaces outside the atoms */
    protected double sas = 0;
    /** the molecule whose spheres are being placed */
    protected MoleculeIterators.MoleculeInterface mc;

    /** color of each cell, indexed [z][y][x]; null where no sphere reached */
    private float[][][][] colors;
    private int carbonColorStyle;
    /** spheres by atomic number */
    private HashMap atomSpheres = new HashMap();

    /**
     * Takes the geometry from the given AtomGrid; the subclass places the spheres.
     * @param grid              the AtomGrid object
     * @param surfaceTypeName   Van der Waals, Connolly, etc.
     */
    protected AtomTypeColorGrid(AtomGrid grid, String surfaceTypeName)
    {
        atomGrid=grid;

        // necessary information about the grid
        step=atomGrid.getStepX();
        // Only the X step is copied, so the grid is assumed to be cubic with equal steps on all
        // axes.
        start=GeomCalc.newVector(atomGrid.getStartX(),
                                 atomGrid.getStartY(),
                                 atomGrid.getStartZ());
        // Calls the overridden setSize, so colors is allocated here with the same size as the
        // values.
        setSize(atomGrid.getSizeX(), atomGrid.getSizeY(), atomGrid.getSizeZ());

        // For these surface types, spheres are enlarged by the probe radius so they reach the
        // shifted surface.
        if (surfaceTypeName.equals("Solvent-accessible") ||
            surfaceTypeName.equals("Gaussian Cube"))
            sas=atomGrid.getProbeRadius();
    }

    /**
     * Constructor. Takes its geometry from the given AtomGrid.
     * @param mcs               molecules on which to set color
     * @param grid              the AtomGrid object
     * @param surfaceTypeName   Van der Waals, Connolly, etc.
     * @param carbonColorStyle  color of carbon atoms, one of Colors.CARBON_*
     */
    public AtomTypeColorGrid(ArrayList mcs, AtomGrid grid, String surfaceTypeName,
                             int carbonColorStyle)
    {
        this(grid, surfaceTypeName);
        // Set before any sphere is made, because placeSpheres reads it for the CPK colour.
        this.carbonColorStyle=carbonColorStyle;

        // Molecules are placed in turn. A later one takes a cell only where it lies deeper or the
        // cell is still empty.
        Iterator iter=mcs.iterator();
        while (iter.hasNext()) {
            mc=(MoleculeIterators.MoleculeInterface)iter.next();
            placeSpheres();
        }
    }

    /** Allocates the color cells together with the grid values. */
    public void setSize(int sizeX, int sizeY, int sizeZ)
    {
        super.setSize(sizeX, sizeY, sizeZ);
        colors=new float[sizeZ][sizeY][sizeX][];
    }

    private void placeSpheres()
    {
        MoleculeIterators.AtomIteratorInterface iter=mc.getAtomIterator(true);
        iter.reset();
        while (iter.hasNext()) {
            int type=iter.getAtomType();
            if (type != LONE_PAIR) {
                double r=PeriodicSystem.getVanDerWaalsRadius(type)+RADIUS_EXTENSION+sas;
                // Cached by atom type alone. This holds only while the radius and colour depend on
                // nothing but the type, since sas and carbonColorStyle are fixed per grid.
                Integer key=new Integer(type);
                float[][] sphere=(float[][])atomSpheres.get(key);
                if (sphere == null) {
                    sphere=createSphere(r, Colors.getCPKColor(type, carbonColorStyle));
                    atomSpheres.put(key, sphere);
                }
                placeSphere(iter.getX(), iter.getY(), iter.getZ(), sphere, r);
            }
            iter.next();
        }
    }

    /**
     * Creates a sphere of the given color: a cube of cells around the centre cell, 2R+1 cells
     * wide with R = ceil(radius/step), where the cells within the radius hold the color and the
     * others null.
     * @param radius  sphere radius
     * @param rgb     color, components from 0 to 1
     * @return the cells of the sphere, x varying fastest
     */
    protected float[][] createSphere(double radius, float[] rgb)
    {
        // Example: radius 2.7 with step 0.5 gives r = 6, a cube 13 cells wide, 2197 cells.
        int r=(int)Math.ceil(radius/step);
        int d=2*r+1;
        // Squared radius in cell units, so it can be compared with integer cell offsets.
        double r2=radius*radius/(step*step);
        // Cells left null lie outside the sphere. All inside cells share the one rgb array.
        float[][] sphere=new float[d*d*d][];
        for (int z=-r; z<=r; z++)
            for (int y=-r; y<=r; y++)
                for (int x=-r; x<=r; x++)
                    if (x*x+y*y+z*z <= r2)
                        sphere[((z+r)*d+y+r)*d+x+r]=rgb;
        return sphere;
    }

    /**
     * Places a sphere made by createSphere at the point (x,y,z). A cell takes the sphere's color
     * unless it already lies deeper in another sphere.
     * @param radius  the radius the sphere was created with
     */
    protected void placeSphere(double x, double y, double z, float[][] sphere, double radius)
    {
        // Must repeat createSphere's r and d exactly, so radius must be the one the sphere was
        // made with, or the indices go wrong.
        int r=(int)Math.ceil(radius/step);
        int d=2*r+1;
        // The mask is centred on the nearest cell, while depth uses the exact centre.
        int cx=(int)Math.round((x-GeomCalc.getX(start))/step);
        int cy=(int)Math.round((y-GeomCalc.getY(start))/step);
        int cz=(int)Math.round((z-GeomCalc.getZ(start))/step);
        for (int k=-r; k<=r; k++) {
            int gz=cz+k;
            if (gz < 0 || gz >= sizeZ) continue;
            double dz=GeomCalc.getZ(start)+gz*step-z;
            for (int j=-r; j<=r; j++) {
                int gy=cy+j;
                if (gy < 0 || gy >= sizeY) continue;
                double dy=GeomCalc.getY(start)+gy*step-y;
                for (int i=-r; i<=r; i++) {
                    int gx=cx+i;
                    float[] rgb=sphere[((k+r)*d+j+r)*d+i+r];
                    // Parts of the sphere outside the grid are dropped.
                    if (rgb == null || gx < 0 || gx >= sizeX) continue;
                    double dx=GeomCalc.getX(start)+gx*step-x;
                    float depth=(float)(radius-Math.sqrt(dx*dx+dy*dy+dz*dz));
                    // The null test lets the first sphere always claim a cell. Its depth can be
                    // slightly negative, because the mask follows the rounded centre.
                    if (colors[gz][gy][gx] == null || depth > grid[gz][gy][gx]) {
                        grid[gz][gy][gx]=depth;
                        colors[gz][gy][gx]=rgb;
                    }
                }
            }
        }
    }

    /** Colors each vertex by the color of the nearest grid cell. Vertices no sphere reached keep
     *  the surface's own color. */
    public void coloringSurface(SurfaceComponent sc)
    {
        sc.coloring(true);
        byte[] rgb=new byte[3];
        for (int i=0; i<sc.getVertexCount(); i++) {
            // Nearest cell to the vertex. Vertices outside the grid fall through to the surface
            // colour.
            int x=Math.round((sc.getVertexX(i)-GeomCalc.getX(start))/step);
            int y=Math.round((sc.getVertexY(i)-GeomCalc.getY(start))/step);
            int z=Math.round((sc.getVertexZ(i)-GeomCalc.getZ(start))/step);
            float[] c=null;
            if (x >= 0 && x < sizeX && y >= 0 && y < sizeY && z >= 0 && z < sizeZ)
                c=colors[z][y][x];
            if (c == null) {
                // Both branches call putColor exactly once per vertex, in vertex order.
                sc.putColor(sc.getColor3());
            }
            else {
                // Byte colors use 127 as full intensity, like those of Colors.
                for (int k=0; k<3; k++)
                    rgb[k]=(byte)Math.round(c[k]*127);
                sc.putColor(rgb);
            }
        }
    }
}
