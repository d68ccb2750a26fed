package beldetia.marvin.modules;

/**
 * Volumetric data of a Gaussian cube file: the two comment lines, the grid origin, the voxel
 * counts and axis vectors, and the values. CubeImport fills it (option V) and stores it as the
 * "VOLUMETRIC_DATA" property object of the molecule; CubeExport writes it back.
 */
public class VolumetricData {

	/** First comment line of the cube file. */
	public String comment1;

	/** Second comment line of the cube file. */
	public String comment2;

	/** Position of the first grid point. */
	public float[] origo;

	/**
	 * Voxel counts in grid array order: glen[2 - i] is the count along axis i of the file, so
	 * glen[0] belongs to the fastest varying (last) axis.
	 */
	public int[] glen;

	/**
	 * Unit type of axis i: 0 for a positive voxel count in the file (Bohr), 1 for a negative one
	 * (Angstrom). CubeImport converts a file in Bohr to Angstrom, so the data it reads say 1.
	 */
	public int[] units;

	/** axes[i] is the step vector of axis i. */
	public float[][] axes;

	/** The values, indexed grid[x][y][z] with x &lt; glen[0], y &lt; glen[1], z &lt; glen[2]. */
	public float[][][] grid;

	/**
	 * Only the fixed 3-element arrays are made; the comments and grid stay null until set.
	 */
	public VolumetricData() {
		origo = new float[3];
		glen = new int[3];
		units = new int[3];
		axes = new float[3][3];
	}

	/**
	 * Sets a grid of one zero-valued point at the origin with unit steps along x, y and z, for a
	 * molecule that has no volumetric data of its own.
	 */
	public void setDummyData() {
		comment1 = "Cube file";
		comment2 = "No volumetric data";
		for (int i = 0; i < 3; ++i) {
			origo[i] = 0f;
			// A count of 1 on every axis matches the 1 x 1 x 1 grid below.
			glen[i] = 1;
			// 1 marks Angstrom, the same as data read by CubeImport.
			units[i] = 1;
			for (int k = 0; k < 3; ++k) {
				// Identity axes: unit steps along x, y and z.
				axes[i][k] = i == k ? 1f : 0f;
			}
		}
		grid = new float[1][1][1];
	}
}
