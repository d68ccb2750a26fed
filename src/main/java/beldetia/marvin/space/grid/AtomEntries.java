/*
 * Maps each vertex of a surface to the atoms lying near it, using a uniform grid whose cell edge
 * is step. setEntries first buckets the surface vertex indices by the grid cell their rounded
 * coordinates fall in. It then walks the atoms of each molecule and marks every vertex bucket
 * inside a radius-based cube around the atom's cell. Each hit appends a pair to a growable int
 * array per vertex, which getAtomEntries returns. The radius mode, extension and constant radius
 * must be set before setEntries, because they are read only while the entries are built.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.BoundingBox;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Hashtable;

public class AtomEntries {

    /**
     * Radius modes read by getRadius; any other value falls back to the constant radius.
     */
    public static final int RADIUS_VDW = 1;
    public static final int RADIUS_VDW_EXTENDED = 2;
    public static final int RADIUS_CONSTANT = 3;

    private int entryRadius = RADIUS_VDW;
    private float constantRadius = 2.0f;
    private float atomRadiusExtension = 0.0f;
    /**
     * Edge length of a grid cell in world units; a smaller step gives finer buckets and larger
     * search cubes.
     */
    private float step = 1.0f;

    private ArrayList molecules;
    private SurfaceComponent surface;
    /**
     * Indexed by surface vertex index; a slot stays null when no atom reached that vertex.
     */
    private int[][] entries;
    /**
     * Maps a grid cell EntryKey to an ArrayList of Integer vertex indices lying in that cell;
     * rebuilt on each setEntries call with a surface.
     */
    private Hashtable vertices;

    /**
     * Restores only the radius and step settings; the molecules, surface and computed entries are
     * kept.
     */
    public void reset() {
        entryRadius = RADIUS_VDW;
        constantRadius = 2.0f;
        atomRadiusExtension = 0.0f;
        step = 1.0f;
    }

    /**
     * Keeps the current step, so a step given to an earlier three-argument call still applies.
     */
    public void setEntries(ArrayList molecules, SurfaceComponent surface) {
        this.molecules = molecules;
        this.surface = surface;
        setEntries();
    }

    public void setEntries(ArrayList molecules, SurfaceComponent surface, float step) {
        this.molecules = molecules;
        this.surface = surface;
        this.step = step;
        setEntries();
    }

    /**
     * Sets the atom radius mode. The given mode is used in <code>setEntries()</code> method:<p>
     * RADIUS_VDW, RADIUS_VDW_EXTENDED or RADIUS_CONSTANT.
     * @param entryRadius atom radius mode
     */
    public void setEnrtyRadiusMode(int entryRadius) {
        this.entryRadius = entryRadius;
    }

    /**
     * Sets the extension of the Van der Waals atom radiuses.
     * @param atomRadiusExtension extension value
     */
    public void setAtomRadiusExtension(float atomRadiusExtension) {
        this.atomRadiusExtension = atomRadiusExtension;
    }

    /**
     * Sets a constant atom radius value.
     * @param constantRadius constant atom radius
     */
    public void setConstantAtomRadius(float constantRadius) {
        this.constantRadius = constantRadius;
    }

    /**
     * Returns the count-prefixed pair array, or null if no atom reached the vertex; before the
     * first setEntries with a surface, entries is null and this throws NullPointerException.
     */
    public int[] getAtomEntries(int surfacePointIndex) {
        return entries[surfacePointIndex];
    }

    private void setEntries() {

        if (surface != null) {
            // A fresh array on each build discards pairs from any previous build.
            entries = new int[surface.getVertexCount()][];

            vertices = new Hashtable(surface.getVertexCount());
            for (int i = 0; i < surface.getVertexCount(); i++) {
                // Vertices rounding to the same cell share one bucket, so an atom hit on that cell
                // reaches all of them.
                int x = getCellX(surface.getVertexX(i));
                int y = getCellY(surface.getVertexY(i));
                int z = getCellZ(surface.getVertexZ(i));
                if (vertices.get(new EntryKey(x, y, z)) == null) {
                    ArrayList al = new ArrayList();
                    al.add(new Integer(i));
                    vertices.put(new EntryKey(x, y, z), al);
                }
                else {
                    ((ArrayList)vertices.get(new EntryKey(x, y, z))).add(new Integer(i));
                }
            }
            fillEntryLists();
        }
        else {
            // Without a surface nothing is rebuilt, and entries and vertices keep their earlier
            // values.
            System.out.println("Surface must be set in AtomEntries.");
        }
    }

    private void fillEntryLists() {

        // When the surface is clipped, atoms outside its bounding box never appear in any entry.
        boolean surfaceClipped = surface.isClipped();
        BoundingBox box = null;
        if (surfaceClipped) {
            box = surface.getBoundingBox();
        }

        for (int molIndex = 0; molIndex < molecules.size(); molIndex++) {
            try {
                MoleculeIterators.AtomIteratorInterface itr = ((MoleculeIterators.MoleculeInterface)molecules.get(molIndex)).getAtomIterator(true);
                itr.reset();

                while (itr.hasNext()) {
                    // atom type 111 is skipped
                    if (itr.getAtomType() != 111) {
                        if (!surfaceClipped || box.contains(itr.getX(),itr.getY(),itr.getZ())) {
                            setCurrentEntry(molIndex, itr);
                        }
                    }
                    // next runs whether or not the atom was used, so skipped atoms do not stall
                    // the loop.
                    itr.next();
                }
            }
            catch (ClassCastException e) {
                // A list element that cannot be cast is reported and skipped, and the remaining
                // molecules are still processed.
                e.printStackTrace();
            }
        }
    }

    private void setCurrentEntry(int molIndex, MoleculeIterators.AtomIteratorInterface itr) {

        int cellCX = getCellX(itr.getX());
        int cellCY = getCellY(itr.getY());
        int cellCZ =getCellZ(itr.getZ());

        // The search radius in cells is 1.5 times the atom radius over step, truncated, plus one;
        // radius 1.7 and step 1.0 give (int)2.55 + 1 = 3, so radiusSq is 9.
        int radius = (int)(1.5 * getRadius(itr.getAtomType()) / step) + 1;
        int radiusSq = radius * radius;
        // The loops cover 2 * radius cells per axis starting at center - radius, so with radius 3
        // they span center-3 to center+2.
        int x0 = cellCX - radius;
        int y0 = cellCY - radius;
        int z0 = cellCZ - radius;

        for (int x = 0, worldX, worldY, worldZ; x < 2 * radius; x++) {
            for (int y = 0; y < 2 * radius; y++) {
                for (int z = 0; z < 2 * radius; z++) {
                    // cell coordinates of the current entry
                    worldZ = z0 + z;
                    worldY = y0 + y;
                    worldX = x0 + x;

                    // Cells holding no vertex are skipped before any distance test.
                    if (vertices.get(new EntryKey(worldX, worldY, worldZ)) != null) {
                        // The offset from the center cell is (x - radius), so this is the squared
                        // cell distance; offset (2,2,1) gives 9 <= 9 and is accepted.
                        if ((x - radius) * (x - radius) + (y - radius) * (y - radius) + (z - radius) * (z - radius) <= radiusSq) {
                            putEntry(worldX, worldY, worldZ, molIndex, itr.current());
                        }
                        else {
                            // Cells failing the integer test are retested in world units: the
                            // squared distance between scaled cell positions against (radius *
                            // step) squared.
                            if (Math.pow(getWorldZ(worldZ) - getWorldZ(cellCZ), 2) +
                                Math.pow(getWorldY(worldY) - getWorldY(cellCY), 2) +
                                Math.pow(getWorldX(worldX) - getWorldX(cellCX), 2) <= radiusSq * step * step)
                            {
                                putEntry(worldX, worldY, worldZ, molIndex, itr.current());
                            }
                        }
                    }
                }
            }
        }
    }

    // Each entry array holds the pair count at index 0, followed by (molecule index, atom index) pairs.
    private void putEntry(int x, int y, int z, int molIndex, int atomIndexInMol) {

        // Returns without change when the cell has no vertex bucket.
        Object o = vertices.get(new EntryKey(x, y, z));
        if (o == null) {
        	return;
        }
        ArrayList al = (ArrayList)o;
        // Every vertex in the cell receives the same pair.
        for (int i = 0, surfPointIndex; i < al.size(); i++) {
            surfPointIndex = ((Integer)al.get(i)).intValue();
            int[] currentEntries = entries[surfPointIndex];
            if (currentEntries == null) {
                entries[surfPointIndex] = new int[3];
                entries[surfPointIndex][0] = 1;
                entries[surfPointIndex][1] = molIndex;
                entries[surfPointIndex][2] = atomIndexInMol;
            }
            else if (currentEntries[0] == (currentEntries.length - 1) / 2) {
                int[] tmp = new int[(currentEntries.length - 1) * 2 + 1];
                System.arraycopy(currentEntries, 0, tmp, 0, currentEntries.length);
                entries[surfPointIndex] = tmp;
                entries[surfPointIndex][2*currentEntries[0] + 1] = molIndex;
                entries[surfPointIndex][2*currentEntries[0] + 2] = atomIndexInMol;
                entries[surfPointIndex][0]++;
            }
            else {
                // Room remains, so the pair goes in place at 2 * count + 1 and 2 * count + 2.
                currentEntries[2*currentEntries[0] + 1] = molIndex;
                currentEntries[2*currentEntries[0] + 2] = atomIndexInMol;
                currentEntries[0]++;
            }
        }
    }

    /**
     * Math.round gives the nearest long, cast to int; step 0.5 and x = 1.3 give 2.6, so cell 3.
     */
    int getCellX(double x) {
        return (int)(Math.round(x / step));
    }

    int getCellY(double y) {
        return (int)(Math.round(y / step));
    }

    int getCellZ(double z) {
        return (int)(Math.round(z / step));
    }

    /**
     * Converts a cell index back to world units; cell 3 at step 0.5 is 1.5.
     */
    private float getWorldX(int x) {
        return x * step;
    }

    private float getWorldY(int y) {
        return y * step;
    }

    private float getWorldZ(int z) {
        return z * step;
    }

    /**
     * Receives the iterator's atom type from setCurrentEntry; any mode other than RADIUS_VDW or
     * RADIUS_VDW_EXTENDED returns constantRadius.
     */
    float getRadius(int atomicNumber) {

        switch (entryRadius) {
            case RADIUS_VDW :
                return (float)PeriodicSystem.getVanDerWaalsRadius(atomicNumber);
            case RADIUS_VDW_EXTENDED :
                return (float)PeriodicSystem.getVanDerWaalsRadius(atomicNumber) + atomRadiusExtension;
            default : return constantRadius;
        }
    }

    /**
     * Hashtable key for a grid cell; equal coordinates make equal keys, so lookups with a new
     * instance find stored buckets.
     */
    private class EntryKey {

        private int x;
        private int y;
        private int z;

        public EntryKey(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Hashes the string "x y z", so keys equal under equals always hash alike.
         */
        public int hashCode() {
            return new StringBuffer().append("").append(x).append(" ").
                                      append(y).append(" ").append(z).toString().hashCode();
        }

        public boolean equals(Object o) {

            if (!(o instanceof EntryKey)) {
                return false;
            }
            EntryKey key = (EntryKey)o;
            return (key.x == x && key.y == y && key.z == z);
        }
    }
}
