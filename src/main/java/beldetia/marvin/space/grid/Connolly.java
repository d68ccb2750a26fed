/*
 * Marks a molecular surface on an AtomGrid by writing integer cell codes and then turning them
 * into final values. The constructor builds one voxel cube per element, holding a van der Waals
 * core and a shell as thick as the probe radius, plus one cube for the probe. calculate then runs
 * four passes in a fixed order over the shared grid. It stamps each atom's cube, marks empty
 * face-neighbours of shell cells as boundary and records them, stamps the probe at each recorded
 * cell, and finally converts the codes into grid values.
 */
package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

public class Connolly{
	/**
	 * Each code is a separate bit, so rollSphere can test BOUNDARY_CELL with a mask; 0 means no
	 * pass has touched the cell.
	 */
	static final int ATOM_VDW_CELL = 16;
	static final int ATOM_SAS_CELL = 32;
	static final int PROBE_ATOM_CELL = 64;
	static final int BOUNDARY_CELL = 128;

	/**List of atoms.*/
	private MoleculeIterators.MoleculeInterface molecule;
	/**AtomGrid to work with.*/
	private AtomGrid atomGrid;
	/**Radius of the rolling probe sphere.*/
	private double probeRadius;
	/**
	 * Indexed like MoleculeComponent.elementList; each entry is a flattened cube whose side is
	 * twice the rounded outer radius in cells.
	 */
	private int[][] atomSpheres = null;
	private int[] probeSphere = null;
	private int probeSphereRadius;

	/**
	 * Holds boundary cell indices as consecutive x, y, z Integer triples, so each cell takes three
	 * entries.
	 */
	private ArrayList boundary = new ArrayList();

	public Connolly(AtomGrid atomGrid, MoleculeIterators.MoleculeInterface molecule, double probeRadius){
		this.molecule = molecule;
		this.atomGrid = atomGrid;
		this.probeRadius = probeRadius;
		atomSpheres = new int[MoleculeComponent.elementList.length][];
		for(int i=0; i<MoleculeComponent.elementList.length; i++){
			// The core out to the van der Waals radius gets ATOM_VDW_CELL; the shell out to that
			// radius plus probeRadius gets ATOM_SAS_CELL.
			atomSpheres[i] = createSphere(PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[i]),ATOM_VDW_CELL,probeRadius,ATOM_SAS_CELL,false);
		}
		// With zero thickness the outer radius equals the inner one, so every filled cell of the
		// probe cube is PROBE_ATOM_CELL.
		probeSphere = createSphere(probeRadius,PROBE_ATOM_CELL, 0.0, 0, false);
		// For example, probeRadius 1.4 with step 0.5 gives round(2.8) = 3 cells, the same
		// half-side the probe cube was built with.
		probeSphereRadius = getIntRadius(probeRadius);
	}

	/**Computes the Connolly surface values in the grid.*/
	public void calculate(){
		placeSASSpheres();
		detectBoundary();
		rollSphere();
		setConnollyValues();
	}

	/**Returns the index of the sphere of the given element, or the last index if the element is not listed.*/
	public int getElementSphereIndex(int element){
		int i=0;
		while(i<MoleculeComponent.elementList.length){
			if(MoleculeComponent.elementList[i] == element) return i;
			i++;
		}
		// After the loop i equals the list length, so i-1 selects the last sphere for any element
		// not in the list.
		return i-1;
	}

	/**Place all atom SAS spheres into the grid.*/
	private void placeSASSpheres(){
		int i = 0;
		MoleculeIterators.AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
		//place SAS spheres into the grid
		atomIterator.reset();
		while(atomIterator.hasNext()){
			if(atomIterator.getAtomType() != 111){
				int element = getElementSphereIndex(atomIterator.getAtomType());
				// The radius is read again so that placeSphere can recompute the same rounded
				// outer radius the cube was built with; a different radius would misread the cube
				// layout.
				double vdwRadiusAtom = PeriodicSystem.getVanDerWaalsRadius(MoleculeComponent.elementList[element]);
				placeSphere(atomIterator.getX(), atomIterator.getY(), atomIterator.getZ(), atomSpheres[element], vdwRadiusAtom, false);
			}
			atomIterator.next();
			i++;
		}
	}

	/**Detect the boundary cells around the SAS cells.*/
	private void detectBoundary(){
		// Each loop stops one cell short of both faces, so the six neighbour reads stay inside the
		// grid.
		for(int x=1; x<atomGrid.getSizeX()-1; x++){
			for(int y=1; y<atomGrid.getSizeY()-1; y++){
				for(int z=1; z<atomGrid.getSizeZ()-1; z++){
					// Only shell cells seed boundary cells, and only cells still at 0 are marked,
					// so a cell already marked is not recorded twice.
					if(atomGrid.get(x, y, z) == ATOM_SAS_CELL){
						if(atomGrid.get(x-1,y,z) == 0){
							atomGrid.set(x-1,y,z,BOUNDARY_CELL);
							putBoundary(x-1,y,z);
						}
						if(atomGrid.get(x+1,y,z) == 0){
							atomGrid.set(x+1,y,z,BOUNDARY_CELL);
							putBoundary(x+1,y,z);
						}
						if(atomGrid.get(x,y-1,z) == 0){
							atomGrid.set(x,y-1,z,BOUNDARY_CELL);
							putBoundary(x,y-1,z);
						}
						if(atomGrid.get(x,y+1,z) == 0){
							atomGrid.set(x,y+1,z,BOUNDARY_CELL);
							putBoundary(x,y+1,z);
						}
						if(atomGrid.get(x,y,z-1) == 0){
							atomGrid.set(x,y,z-1,BOUNDARY_CELL);
							putBoundary(x,y,z-1);
						}
						if(atomGrid.get(x,y,z+1) == 0){
							atomGrid.set(x,y,z+1,BOUNDARY_CELL);
							putBoundary(x,y,z+1);
						}
					}
				}
			}
		}
	}

	private void putBoundary(int x, int y, int z){
		boundary.add(new Integer(x));
		boundary.add(new Integer(y));
		boundary.add(new Integer(z));
	}

	private void rollSphere(){
		int[] coords = new int[3];

		int bCount = boundary.size()/3;
		for(int i=0; i<bCount; i++){
			coords[0] = ((Integer)boundary.get(i*3)).intValue();
			coords[1] = ((Integer)boundary.get(i*3+1)).intValue();
			coords[2] = ((Integer)boundary.get(i*3+2)).intValue();
			// Rolling placement never overwrites BOUNDARY_CELL, so cells recorded by
			// detectBoundary still carry this bit here.
			if(((int)atomGrid.get(coords[0],coords[1],coords[2]) & BOUNDARY_CELL) != 0){
				placeSphere(coords, probeSphere, probeSphereRadius, true);
			}
		}
	}

	private void setConnollyValues(){
		for(int x=0; x<atomGrid.getSizeX(); x++){
			for(int y=0; y<atomGrid.getSizeY(); y++){
				for(int z=0; z<atomGrid.getSizeZ(); z++){
					double value = atomGrid.get(x, y, z);
					// Shell cells the probe never reached become thresholdPlusEpsilon; every other
					// non-zero whole-number code (core, probe, boundary) is reset to 0, and
					// fractional values are left unchanged.
					if(value == ATOM_SAS_CELL) atomGrid.set(x, y, z, atomGrid.thresholdPlusEpsilon);
					else if(value == (int)value && value != 0) atomGrid.set(x, y, z, 0.0f);
				}
			}
		}
	}

	private void placeSphere(double x, double y, double z, int[] sphere, double vdwRadiusAtom, boolean rolling){
		// The outer radius is van der Waals plus probe, the same sum createSphere used, so the
		// cube's half-side matches.
		int sphereRadius = getIntRadius(vdwRadiusAtom + probeRadius);
		placeSphere(atomGrid.getCellCoordinates(x, y, z), sphere, sphereRadius, rolling);
	}

	/**Place an arbitrary sphere into the grid at cell[] point (x,y,z).*/
	private void placeSphere(int[] cell, int[] sphere, int intRadius, boolean rolling){
		//compute the location where the sphere is placed
		cell[0] = cell[0]-intRadius;
		// Together with the line above, this moves cell from the sphere centre to the cube's
		// lowest corner; the caller's array is changed in place.
		cell[1] = cell[1]-intRadius;
		cell[2] = cell[2]-intRadius;

		int intDiameter = 2*intRadius;
		// The index x*side²+y*side+z matches the layout that setCell writes.
		int sizeSqr = intDiameter*intDiameter;

		for(int x=0; x<intDiameter; x++){
			for(int y=0; y<intDiameter; y++){
				for(int z=0; z<intDiameter; z++){
					int value = sphere[x*sizeSqr+y*intDiameter+z];
					// Zero entries lie outside the ball and are skipped, and parts of the cube
					// beyond the grid edge are clipped.
					if(value != 0 && isValidIndex(x+cell[0], y+cell[1], z+cell[2])){
						if(rolling){
							int atomGridValue = (int)atomGrid.get(x+cell[0],y+cell[1],z+cell[2]);
							// Probe cells overwrite shell, core and empty cells but never boundary
							// cells.
							if(atomGridValue != BOUNDARY_CELL && !(value == PROBE_ATOM_CELL && atomGridValue == PROBE_ATOM_CELL)) atomGrid.set(x+cell[0],y+cell[1],z+cell[2],value);
						}
						else{
							// Outside rolling, a cell is written only while its current value is
							// below surfaceThreshold.
							if(atomGrid.get(x+cell[0],y+cell[1],z+cell[2]) < atomGrid.surfaceThreshold) atomGrid.set(x+cell[0],y+cell[1],z+cell[2], value);
						}
					}
				}
			}
		}
	}

	/**Decides whether the point (x,y,z) is valid, i.e. it located inside the grid.*/
	private boolean isValidIndex(int x, int y, int z){
		if(x>=0 && x<atomGrid.getSizeX() && y>=0 && y<atomGrid.getSizeY() && z>=0 && z<atomGrid.getSizeZ()) return true;
		else return false;
	}

	/**Creates a sphere in a cubic cell array. Only a 1/8 part is calculated, the rest is mirrored.*/
	private int[] createSphere(double radius, int innerValue, double thickness, int outerValue, boolean onlySurface){
		int intRadiusInnerSphere = getIntRadius(radius);
		double outerRadius = radius +thickness;
		int intRadiusOuterSphere = getIntRadius(outerRadius);
		int intDiameter = 2*intRadiusOuterSphere;

		int[] sphere = new int[intDiameter*intDiameter*intDiameter];
		int intRadiusInnerSphereSqr = intRadiusInnerSphere*intRadiusInnerSphere;
		int intRadiusOuterSphereSqr = intRadiusOuterSphere*intRadiusOuterSphere;
		// Only offsets 0..R-1 are scanned and mirrored into eight cells. For R=3 and side 6 this
		// fills indices 1..5, so the index-0 planes stay 0.
		for(int x=0; x<intRadiusOuterSphere; x++){
			int xSqr = x*x;
			for(int y=0; y<intRadiusOuterSphere; y++){
				int ySqr = y*y;
				// Once x²+y² exceeds R², larger y only increases the sum, so the y loop can stop
				// early.
				if(ySqr+xSqr > intRadiusOuterSphereSqr) break;
				for(int z=0; z<intRadiusOuterSphere; z++){
					int dist2 = ySqr+xSqr+z*z;
					if(dist2 <= intRadiusOuterSphereSqr){
						// With onlySurface, the inner ball is skipped and left at 0.
						if(onlySurface && (dist2 <= intRadiusInnerSphereSqr)) continue;
						int value;
						if(dist2 <= intRadiusInnerSphereSqr) value = innerValue;
						else value = outerValue;
						setCell(sphere, intDiameter, intRadiusOuterSphere+x,intRadiusOuterSphere+y,intRadiusOuterSphere+z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere+x,intRadiusOuterSphere+y,intRadiusOuterSphere-z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere+x,intRadiusOuterSphere-y,intRadiusOuterSphere+z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere+x,intRadiusOuterSphere-y,intRadiusOuterSphere-z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere-x,intRadiusOuterSphere+y,intRadiusOuterSphere+z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere-x,intRadiusOuterSphere+y,intRadiusOuterSphere-z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere-x,intRadiusOuterSphere-y,intRadiusOuterSphere+z, value);
						setCell(sphere, intDiameter, intRadiusOuterSphere-x,intRadiusOuterSphere-y,intRadiusOuterSphere-z, value);
					}
				}
			}
		}
		return sphere;
	}

	private void setCell(int[] sphere, int intDiameter, int i, int j, int k, int value){
		sphere[i*intDiameter*intDiameter+j*intDiameter+k] = value;
	}

	private int getIntRadius(double radius){
		// Every radius is converted using the x step alone.
		return (int)Math.round(radius/atomGrid.getStepX());
	}
}
