package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.modules.VolumetricData;
import beldetia.marvin.space.BoundingBox;
import beldetia.struc.PeriodicSystem;

/**
 * A grid whose values describe how deep each point lies inside the atoms of one or more
 * molecules. MarchingCubes turns it into a molecular surface: the surface is where the values
 * cross surfaceThreshold, larger values lie inside. A grid made from volumetric data holds the
 * data values instead, and its surface is their isosurface.
 */
public class AtomGrid extends Grid{
	/**Atom type of lone pairs, which get no sphere.*/
	private static final int LONE_PAIR = 111;
	/**The largest value an atom sphere writes; it stays below 1, so no sphere value is a whole
	 * number, which Connolly keeps apart from its own cell markers.*/
	private static final float MAX_SPHERE_VALUE = 0.99f;
	/**Blobbiness of the Blobby surface: the larger, the closer it is to the van der Waals surface.*/
	private static final double BLOBBINESS = 2.0;
	/**A Blobby atom is left out where its density falls below this part of the threshold.*/
	private static final double BLOBBY_CUTOFF = 0.01;
	/**Isovalue of a grid made from volumetric data (the same as the MarchingCubes default).*/
	private static final float DATA_THRESHOLD = 0.02f;

	/**The surface lies where the values cross this threshold.*/
	public float surfaceThreshold = 0.5f;
	/**A value just inside the surface.*/
	public float thresholdPlusEpsilon = 0.501f;

	private float probeRadius = 1.4f;
	private MoleculeIterators.MoleculeInterface molecule;
	/**The data a cube file grid comes from, null for an atom grid.*/
	private VolumetricData volumetricData;

	/**Creates a grid holding a copy of the values of the given volumetric data.
	 * @param volumetricData data of a cube file*/
	public AtomGrid(VolumetricData volumetricData){
		super(volumetricData);
		this.volumetricData = volumetricData;
		surfaceThreshold = DATA_THRESHOLD;
		// Same relative offset as the atom grid's pair, where 0.5*1.002 = 0.501; here 0.02*1.002 =
		// 0.02004.
		thresholdPlusEpsilon = DATA_THRESHOLD*1.002f;
		// The volumetric branch of realloc never reads the box, so null is enough here.
		realloc(null);
	}

	/**Creates an empty grid covering the box with a margin wide enough for the probe.
	 * @param box box of the atoms
	 * @param stepX grid step in x direction
	 * @param stepY grid step in y direction
	 * @param stepZ grid step in z direction
	 * @param probeRadius radius of the solvent probe*/
	public AtomGrid(BoundingBox box, float stepX, float stepY, float stepZ, float probeRadius){
		setStep(stepX, stepY, stepZ);
		// Set before realloc, whose margin depends on it and on the steps set just above.
		this.probeRadius = probeRadius;
		realloc(box);
	}

	/**Empties the grid and sizes it to the given box. A grid of volumetric data keeps its own
	 * place and gets the data values back instead.
	 * @param box box of the atoms*/
	public void realloc(BoundingBox box){
		if(volumetricData != null){
			// A fresh array, so later writes into grid leave volumetricData.grid unchanged.
			grid = new float[sizeZ][sizeY][sizeX];
			for(int z=0; z<sizeZ; z++)
				for(int y=0; y<sizeY; y++)
					System.arraycopy(volumetricData.grid[z][y], 0, grid[z][y], 0, sizeX);
			return;
		}
		// The atoms' solvent-accessible spheres, an empty layer around them and the border layer
		// that MarchingCubes clears must all fit into the grid.
		float margin = probeRadius+3*Math.max(stepX, Math.max(stepY, stepZ));
		setStart(box.minx()-margin, box.miny()-margin, box.minz()-margin);
		// +1 because points sit at both ends: an extent of 10 with step 0.5 needs 21 points.
		setSize((int)Math.ceil((box.maxx()-box.minx()+2*margin)/stepX)+1,
			(int)Math.ceil((box.maxy()-box.miny()+2*margin)/stepY)+1,
			(int)Math.ceil((box.maxz()-box.minz()+2*margin)/stepZ)+1);
	}

	/**Sets the molecule that createGrid writes into the grid.*/
	public void setMoleculeInterface(MoleculeIterators.MoleculeInterface molecule){
		this.molecule = molecule;
	}

	/**Writes the atoms of the molecule into the grid, adding to what the grid already holds.
	 * @param surfaceType "van der Waals", "Solvent-accessible", "Blobby" or "Connolly"; any other
	 * type (a cube file's grid) leaves the grid as it is*/
	public void createGrid(String surfaceType){
		if(surfaceType.equals("van der Waals")){
			placeSpheres(0, false);
		}
		else if(surfaceType.equals("Solvent-accessible")){
			placeSpheres(probeRadius, false);
		}
		else if(surfaceType.equals("Blobby")){
			placeSpheres(0, true);
		}
		else if(surfaceType.equals("Connolly")){
			// Connolly rolls the probe over the van der Waals spheres and keeps their values.
			placeSpheres(0, false);
			// Runs after the spheres are placed, because it works on the values they wrote.
			new Connolly(this, molecule, probeRadius).calculate();
		}
	}

	public float getProbeRadius(){
		return probeRadius;
	}

	/**Writes a sphere for each atom: van der Waals radius plus the given extension.
	 * A sphere's value falls linearly with the distance from the centre and crosses the threshold
	 * at the radius; where spheres overlap the larger value counts. Blobby spheres are Gaussian
	 * densities that add up, so the surface swells between near atoms.*/
	private void placeSpheres(double extension, boolean blobby){
		// Over one grid step on either side of the radius the values stay linear, so MarchingCubes
		// interpolates the surface onto the sphere.
		double ramp = Math.max(stepX, Math.max(stepY, stepZ));
		MoleculeIterators.AtomIteratorInterface atoms = molecule.getAtomIterator(true);
		atoms.reset();
		while(atoms.hasNext()){
			if(atoms.getAtomType() != LONE_PAIR){
				double r = PeriodicSystem.getVanDerWaalsRadius(atoms.getAtomType())+extension;
				// A Blobby value falls to BLOBBY_CUTOFF*threshold at r*sqrt(1-ln(0.01)/2), about
				// 1.82r. A linear sphere reaches 0 one ramp beyond r.
				double reach = blobby ? r*Math.sqrt(1-Math.log(BLOBBY_CUTOFF)/BLOBBINESS) : r+ramp;
				double ax = atoms.getX(), ay = atoms.getY(), az = atoms.getZ();
				// Clamped so atoms near or past the grid edge only write the cells inside it.
				int x0 = Math.max(0, getCellX(ax-reach)), x1 = Math.min(sizeX-1, getCellX(ax+reach));
				int y0 = Math.max(0, getCellY(ay-reach)), y1 = Math.min(sizeY-1, getCellY(ay+reach));
				int z0 = Math.max(0, getCellZ(az-reach)), z1 = Math.min(sizeZ-1, getCellZ(az+reach));
				for(int z=z0; z<=z1; z++){
					double dz = getWorldZ(z)-az;
					for(int y=y0; y<=y1; y++){
						double dy = getWorldY(y)-ay;
						for(int x=x0; x<=x1; x++){
							double dx = getWorldX(x)-ax;
							double d2 = dx*dx+dy*dy+dz*dz;
							if(d2 > reach*reach) continue;
							if(blobby){
								// Equals surfaceThreshold exactly at d = r. Values add, so
								// overlapping atoms raise each other.
								grid[z][y][x] += (float)(surfaceThreshold*Math.exp(-BLOBBINESS*(d2/(r*r)-1)));
							}
							else{
								// Threshold at d = r, 0 at r+ramp and twice the threshold at
								// r-ramp. With threshold 0.5 the centre side is capped at 0.99.
								double value = surfaceThreshold*(1+(r-Math.sqrt(d2))/ramp);
								float v = (float)Math.min(MAX_SPHERE_VALUE, value);
								// Keeping the maximum makes the result independent of atom order
								// and of what the grid already held below it.
								if(v > grid[z][y][x]) grid[z][y][x] = v;
							}
						}
					}
				}
			}
			// Also reached for lone pairs, so the iterator always advances.
			atoms.next();
		}
	}
}
