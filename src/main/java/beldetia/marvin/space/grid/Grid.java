package beldetia.marvin.space.grid;

import beldetia.marvin.modules.VolumetricData;
import beldetia.marvin.space.GeomCalc;

import java.text.NumberFormat;

import net.java.games.jogl.GL;

/**
 * A regular 3D scalar grid. Values are stored as grid[z][y][x], while every accessor takes its
 * arguments in x, y, z order.
 */
public class Grid{
	/**System independent line separator.*/
	private static final String NL = System.getProperty("line.separator");

	protected float startX = 0, startY = 0, startZ = 0;//cell[0][0][0]' coordinates in real grid
	protected float stepX = 1, stepY = 1, stepZ = 1;//distance between grid points in x, y and z directions
	protected int sizeX = 0, sizeY = 0, sizeZ = 0;

	float[][][] grid;

	/**Creates an empty grid.*/
	public Grid(){
	}

	/**Constructor with predefined sizes.
	 * @param szx grid size in x direction
	 * @param szy grid size in y direction
	 * @param szz grid size in z direction*/
	public Grid(int szx, int szy, int szz){
		// The array is indexed z first, so the z size is the outermost dimension.
		grid = new float[szz][szy][szx];
		sizeX = szx;
		sizeY = szy;
		sizeZ = szz;
	}

	/**Creates a grid with the same sizes and parameters than the argument grid.
	 * @param grid the grid used as prototype*/
	public Grid(Grid grid){
		this.stepX = grid.stepX;
		this.stepY = grid.stepY;
		this.stepZ = grid.stepZ;
		this.startX = grid.startX;
		this.startY = grid.startY;
		this.startZ = grid.startZ;
		sizeX = grid.sizeX;
		sizeY = grid.sizeY;
		sizeZ = grid.sizeZ;
		this.grid = new float[sizeZ][sizeY][sizeX];
	}

	/**Creates a grid from the VolumetricData data; the value array is shared.*/
	public Grid(VolumetricData volumetricData){
		// Shares the value array with the volumetric data, so writes to this grid change that
		// data. Only the diagonal of the axes is used, so skewed axes are treated as orthogonal.
		this.grid = volumetricData.grid;
		this.startX = volumetricData.origo[0];
		this.startY = volumetricData.origo[1];
		this.startZ = volumetricData.origo[2];
		this.stepX = volumetricData.axes[0][0];
		this.stepY = volumetricData.axes[1][1];
		this.stepZ = volumetricData.axes[2][2];
		// glen lists the sizes in z, y, x order, matching the array layout.
		this.sizeX = volumetricData.glen[2];
		this.sizeY = volumetricData.glen[1];
		this.sizeZ = volumetricData.glen[0];
	}

	/**Returns the grid unit of the given real x coordinate.
	 * @param x real x coordinate
	 * @return grid unit in x direction.*/
	public int getCellX(double x){
		// Rounds to the nearest cell. A point half a step before the start gives index 0; points
		// farther out give negative indices, and the caller must check them.
		return (int)Math.round((x-startX)/stepX);
	}

	/**Returns the grid unit of the given real y coordinate.
	 * @param y real y coordinate
	 * @return grid unit in y direction.*/
	public int getCellY(double y){
		return (int)Math.round((y-startY)/stepY);
	}

	/**Returns the grid unit of the given real z coordinate.
	 * @param z real z coordinate
	 * @return grid unit in z direction.*/
	public int getCellZ(double z){
		return (int)Math.round((z-startZ)/stepZ);
	}


	/**Returns the real x coordinate of the given grid unit.
	 * @param x given grid unit
	 * @return real x coordinate.*/
	public float getWorldX(int x){
		return startX+x*stepX;
	}

	/**Returns the real y coordinate of the given grid unit.
	 * @param y given grid unit
	 * @return real y coordinate.*/
	public float getWorldY(int y){
		return startY+y*stepY;
	}

	/**Returns the real z coordinate of the given grid unit.
	 * @param z given grid unit
	 * @return real z coordinate.*/
	public float getWorldZ(int z){
		return startZ+z*stepZ;
	}

	/**Returns the grid value at the cell (x,y,z).
	 * @param x x index of the cell
	 * @param y y index of the cell
	 * @param z z index of the cell
	 * @return value of the cell.*/
	public float get(int x, int y, int z){
		return grid[z][y][x];
	}

	/**Returns the grid value at the given point (x, y, z).
	 * @param x x coordinate of the given point
	 * @param y y coordinate of the given point
	 * @param z z coordinate of the given point
	 * @return value of the nearest grid cell.*/
	public float get(double x, double y, double z){
		// No bounds check is made; a point outside the grid throws ArrayIndexOutOfBoundsException.
		return grid[getCellZ(z)][getCellY(y)][getCellX(x)];
	}

	/**Returns the average of positive grid values at the given point (x, y, z).
	 * Considered grid cells: the nearest cell and its 6 neighbours.
	 * @param x x coordinate of the given point
	 * @param y y coordinate of the given point
	 * @param z z coordinate of the given point
	 * @return average of the positive values among the considered cells, 0 if there is none.*/
	public float getAverage6(double x, double y, double z){
		int szz = getCellZ(z);
		int szy = getCellY(y);
		int szx = getCellX(x);
		float sum = 0;
		int act = 0;
		// Only positive values count, so zero and negative cells do not pull the average down. The
		// point must be at least one cell in from every edge.
		if(grid[szz][szy][szx] > 0){
			sum += grid[szz][szy][szx];
			act++;
		}
		if(grid[szz][szy][szx+1] > 0){
			sum += grid[szz][szy][szx+1];
			act++;
		}
		if(grid[szz][szy][szx-1] > 0){
			sum += grid[szz][szy][szx-1];
			act++;
		}
		if(grid[szz][szy+1][szx] > 0){
			sum += grid[szz][szy+1][szx];
			act++;
		}
		if(grid[szz][szy-1][szx] > 0){
			sum += grid[szz][szy-1][szx];
			act++;
		}
		if(grid[szz+1][szy][szx] > 0){
			sum += grid[szz+1][szy][szx];
			act++;
		}
		if(grid[szz-1][szy][szx] > 0){
			sum += grid[szz-1][szy][szx];
			act++;
		}
		if(act == 0) return 0;
		return sum/(float)act;
	}

	/**Calculates a weighing from the grid values.
	 * @param x x coordinate of the given point
	 * @param y y coordinate of the given point
	 * @param z z coordinate of the given point
	 * @return grid value after linear weighing to the closest eigth grid values.*/
	public float getLinearWeighted(float x, float y, float z){
		// The index comes from flooring, so the weights lie between 0 and 1. Index +1 must exist
		// on every axis.
		int szz = (int)Math.floor((z-startZ)/stepZ);
		int szy = (int)Math.floor((y-startY)/stepY);
		int szx = (int)Math.floor((x-startX)/stepX);

		//weighings
		float wz = (z-getWorldZ(szz))/stepZ;
		float wy = (y-getWorldY(szy))/stepY;
		float wx = (x-getWorldX(szx))/stepX;
		return (1-wz)*((1-wy)*((1-wx)*grid[szz][szy][szx]+wx*grid[szz][szy][szx+1])
				   +wy*((1-wx)*grid[szz][szy+1][szx]+wx*grid[szz][szy+1][szx+1]))
			  +wz*((1-wy)*((1-wx)*grid[szz+1][szy][szx]+wx*grid[szz+1][szy][szx+1])
			   +wy*((1-wx)*grid[szz+1][szy+1][szx]+wx*grid[szz+1][szy+1][szx+1]));
	}

	/**Sets the grid[z][y][x] to the value value.*/
	public void set(int x, int y, int z, float value){
		grid[z][y][x] = value;
	}

	/**Returns grid point coordinates of given grid unit.*/
	public float[] getCoordinates(int x, int y, int z){
		float[] co = new float[3];
		co[0] = startX+x*stepX;
		co[1] = startY+y*stepY;
		co[2] = startZ+z*stepZ;
		return co;
	}

	/**
	 * Returns grid units of given coordinates.
	 * returns the cell coordinates of given point
	 * @param coordinates of point given in Angstrom
	 */
	public int[] getCellCoordinates(double x, double y, double z){
		int[] cellCoord = new int[3];
		cellCoord[0] = getCellX(x);
		cellCoord[1] = getCellY(y);
		cellCoord[2] = getCellZ(z);
		return cellCoord;
	}

	/**returns the cell coordinates of given point*/
	public void getCellCoordinates(double x, double y, double z, int[] cellCoord){
		cellCoord[0] = getCellX(x);
		cellCoord[1] = getCellY(y);
		cellCoord[2] = getCellZ(z);
	}

	/**returns the cell coordinates of given point*/
	public void getCellCoordinates(float[] coordinate, int[] cellCoord){
		cellCoord[0] = getCellX(coordinate[0]);
		cellCoord[1] = getCellY(coordinate[1]);
		cellCoord[2] = getCellZ(coordinate[2]);
	}

	/**Returns true if the real point (x, y, z) is inside the grid. Else otherwise.*/
	public boolean isInside(double x, double y, double z){
		int szx = getCellX(x);
		// An index equal to the size is one past the last cell and counts as outside.
		if(szx < 0 || szx >= sizeX) return false;
		int szy = getCellY(y);
		if(szy < 0 || szy >= sizeY) return false;
		int szz = getCellZ(z);
		if(szz < 0 || szz >= sizeZ) return false;
		return true;
	}

	/**Returns true if the point of the given GeomCalc vector is inside the grid. Else otherwise.*/
	public boolean isInside(int vectorIndex){
		int szx = getCellX(GeomCalc.getX(vectorIndex));
		if(szx < 0 || szx >= sizeX) return false;
		int szy = getCellY(GeomCalc.getY(vectorIndex));
		if(szy < 0 || szy >= sizeY) return false;
		int szz = getCellZ(GeomCalc.getZ(vectorIndex));
		if(szz < 0 || szz >= sizeZ) return false;
		return true;
	}

	public float getStartX(){
		return startX;
	}

	public float getStartY(){
		return startY;
	}

	public float getStartZ(){
		return startZ;
	}


	public void setStart(float x, float y, float z){
		startX = x;
		startY = y;
		startZ = z;
	}

	public float getStepX(){
		return stepX;
	}

	public float getStepY(){
		return stepY;
	}

	public float getStepZ(){
		return stepZ;
	}

	public void setStep(float x, float y, float z){
		stepX = x;
		stepY = y;
		stepZ = z;
	}

	public void setStepX(float x){
		stepX = x;
	}

	public void setStepY(float y){
		stepY = y;
	}

	public void setStepZ(float z){
		stepZ = z;
	}

	public int getSizeX(){
		return sizeX;
	}

	public int getSizeY(){
		return sizeY;
	}

	public int getSizeZ(){
		return sizeZ;
	}

	/**Sets the grid size to the argument values.*/
	public void setSize(int sizeX, int sizeY, int sizeZ){
		// Reallocating discards all previous values; the start and step values are kept.
		grid = new float[sizeZ][sizeY][sizeX];
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.sizeZ = sizeZ;
	}

	/**Returns a description of grid parameters.*/
	public String toString(){
		String s = "";
		s += "Size: "+sizeX+", "+sizeY+", "+sizeZ+NL;
		s += "Step: "+stepX+", "+stepY+", "+stepZ+NL;
		s += "Start: "+startX+", "+startY+", "+startZ+NL;
		return s;
	}

	/**Prints the grid values.*/
	public void printGridValues(){
		for(int z=0; z<sizeZ; z++){
			// Rows are printed from the top y down, so each layer reads like a picture with y
			// pointing up.
			for(int y=sizeY-1; y>=0; y--){
				for(int x=0; x<sizeX; x++)
					System.out.print(grid[z][y][x]+" ");
				System.out.println("");
			}
			System.out.println("");
		}
	}

	/**Returns the grid values as a string. Each value is rounded to two decimal digits.
	 * Colums are separated by space, rows by newlines and layers by double newlines.
	 * @return a string contains the grid values rounded to two decimal digits.*/
	public String gridValuesToFormattedString(){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);

		String s = "";
		// String concatenation in the loop grows quadratically with grid size; this is meant for
		// small grids.
		for(int z=0; z<sizeZ; z++){
			for(int y=sizeY-1; y>=0; y--){
				for(int x=0; x<sizeX; x++)
					s += nf.format(grid[z][y][x])+" ";
				s += NL;
			}
			s += NL;
		}
		return s;
	}

	/**Draws the nonzero points of the grid using the GL instance.
	 * @param gl the GL instance*/
	public void drawGrid(GL gl){
		// Lighting is switched off only while the points are drawn, and switched back on
		// unconditionally afterwards.
		gl.glDisable(gl.GL_LIGHTING);
		gl.glPointSize(2.0f);
		gl.glBegin(gl.GL_POINTS);
		for(int z=0; z<sizeZ; z++){
			for(int y=sizeY-1; y>=0; y--){
				for(int x=0; x<sizeX; x++){
					if(grid[z][y][x] != 0){
						gl.glVertex3fv(getCoordinates(x,y,z));
					}
				}
			}
		}
		gl.glEnd();
		gl.glEnable(gl.GL_LIGHTING);
	}

	/**Empty the grid. Set all grid values to default value (0).*/
	public void emptyGrid(){
		for(int z=0; z<sizeZ; z++){
			for(int y=0; y<sizeY; y++){
				for(int x=0; x<sizeX; x++){
					grid[z][y][x]=0.0f;
				}
			}
		}
	}

	//returns the square of the distance between the grid point (a,b,c) and the given vector in the original coordinate system
	protected double distance2(int a, int b, int c, int vector){
		// Allocates a temporary GeomCalc vector that must be deleted after use, so a thrown
		// exception would leak it.
		int newVector = GeomCalc.newVector(a*stepX+startX, b*stepY+startY, c*stepZ+startZ);
		double dist2 = GeomCalc.distance2(newVector, vector);
		GeomCalc.deleteVector(newVector);
		return dist2;
	}

	//returns the square of the length of the grid offset (a,b,c) in the original coordinate system
	protected double distance2(int a, int b, int c){
		int newVector = GeomCalc.newVector(a*stepX, b*stepY, c*stepZ);
		double dist2 = GeomCalc.length2(newVector);
		GeomCalc.deleteVector(newVector);
		return dist2;
	}
}
