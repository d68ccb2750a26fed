package beldetia.marvin.space.grid;

import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.Colors;
import beldetia.marvin.space.SurfaceComponent;
import beldetia.marvin.space.util.Palette;

/**
 * Accumulates a Coulomb-like potential from atomic partial charges into the grid cells around each
 * atom.
 */
public class ElectrostaticPotentialGrid extends PropertyGrid{
	/**Default maximum of electrostatic potential grid distance.*/
	public static final float MAX_DISTANCE_CONSIDERED = 12;

	/**Maximum of electrostatic potential grid distance.*/
	private float maxDistanceConsidered = MAX_DISTANCE_CONSIDERED;

	/**
	 * These fields are not used by the code shown here.
	 */
	int nc, pc;

	/**Creates an electrostatic potential grid with the given atom grid.
	 * @param atomGrid atom grid.*/
	public ElectrostaticPotentialGrid(AtomGrid atomGrid){
		super(atomGrid);
		setPalette();
	}

	/**Sets the maximum considered distance from a charge to the given grid point.
	 * @param maxDistanceConsidered given distance.*/
	public void setMaxDistanceConsidered(float maxDistanceConsidered){
		this.maxDistanceConsidered = maxDistanceConsidered;
	}

	/**Sets the static electric potential grid values of a molecule. This method considers
	 * the maxDistanceConsidered variable.
	 * @param molecule molecule
	 * @throws Exception molecule exception.*/
	public void setMolecule(MoleculeIterators.MoleculeInterface molecule) throws Exception{
		MoleculeIterators.AtomIteratorInterface atomIterator = molecule.getAtomIterator(true);
		MoleculeIterators.AtomPropertyInterface atomProperty = molecule.getAtomProperty();
		int[] cell = new int[3];
		float[] coordinate = new float[3];
		atomIterator.reset();
		while(atomIterator.hasNext()){
			atomIterator.getCoords(coordinate);
			// Each atom's charge goes to the nearest cell, so the atom position is rounded to the
			// grid before the potential is spread.
			getCellCoordinates(coordinate,cell);
			set(cell[0], cell[1], cell[2], atomProperty.getPartialAtomCharge(atomIterator.current()));
			atomIterator.next();
		}
	}

	public void set(float x, float y, float z, float value){
	}

	/**Sets the grid values around the cell (x,y,z) considering the given charge.
	 * @param x x index of the considered cell
	 * @param y y index of the considered cell
	 * @param z z index of the considered cell
	 * @param charge given charge.*/
	public void set(int x, int y, int z, float charge){
		double dist;
		double dist2;

		double stepsize = getStepX();

		double max2 = (maxDistanceConsidered/stepsize)*(maxDistanceConsidered/stepsize);
		// max and max2 are both in cells, so the radius test covers the considered distance
		// whatever the step size.
		int max = (int)Math.ceil(maxDistanceConsidered/stepsize);
		for(int a=-max; a<=max; a++){
			if(a*a > max2) continue;
			for(int b=-max; b<=max; b++){
				if(a*a+b*b > max2) continue;
				for(int c=-max; c<=max; c++){
					dist2 = a*a+b*b+c*c;
					if(dist2 > max2) continue;
					dist =  Math.sqrt(dist2)*stepsize;
					// The centre cell is skipped so there is no division by zero; the charge's own
					// cell gets no contribution.
					if(dist==0) continue;
					// dist is converted from cells to length units, so the value does not depend on
					// the step size.
					add(x+a, y+b, z+c, (float)(0.008987742437988219*(charge/dist)));
				}
			}
		}
	}

	public void setPalette(){
		// Colours run from blue through light gray to red over -0.5…0.5, with 0 in the middle.
		pal = new Palette(-0.5, 0.5, 0.0);
		pal.clear();
		pal.putColor(Colors.blueF);
		pal.putColor(Colors.lightgrayF);
		pal.putColor(Colors.redF);
	}

	protected void dump(){
		for(int z=0; z<sizeZ; z++){
			for(int y=0; y<sizeY; y++){
				for(int x=0; x<sizeX; x++) System.out.print(grid[z][y][x]+" ");
				System.out.println();
			}
			System.out.println();
		}
	}

	public void setNegativeCriterium(double value){
		pal.setLowerCutoff(value);
	}

	public void setPositiveCriterium(double value){
		pal.setUpperCutoff(value);
	}

	public void coloringSurface(SurfaceComponent surface){
		surface.coloring(true);
		for(int i=0; i<surface.getVertexCount(); i++){
			double epot = get(surface.getVertexX(i), surface.getVertexY(i),surface.getVertexZ(i));
			// Values outside the palette cutoffs keep the surface's base colour.
			if(pal.inside(epot)) surface.putColor(pal.getByteColor(epot));
			else surface.putColor(surface.getColor3());
		}
	}

}
