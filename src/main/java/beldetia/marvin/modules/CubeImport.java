/*
 * Reads one cube-format molecule per stream into a VolumetricData: the header, the atom count, the
 * origin and three voxel axes, then the atoms, then the grid only when the format string contains
 * "V". Lengths in Bohr are converted to Angstrom. Any remaining lines are consumed, and bonds are
 * finally derived from the coordinates.
 */
package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

import java.io.IOException;

public class CubeImport extends XyzImport{

	/** Angstrom per Bohr. */
	private static final double BOHR = 0.52917721;

	private boolean readVolumetricData;

	public CubeImport(){
		readVolumetricData = false;
	}

	public void initMolImport(MolInputStream istream, String format)
		throws IOException{
		super.initMolImport(istream, format);
		if (format != null && format.indexOf("V") != -1)
			readVolumetricData = true;
	}

	public boolean readMol(Molecule mol) throws IOException{
		mol.setStartPosition(istream.getFilePointer());
		VolumetricData vd = new VolumetricData();
		mol.clearForImport("cube");
		mol.setDim(3);

		if (readVolumetricData){
			mol.setPropertyObject("VOLUMETRIC_DATA", vd);

			vd.comment1 = readLine();
			if (vd.comment1 == null)
				return false;
			vd.comment2 = readLine();
			if (vd.comment2 == null)
				return false;
		}
		else{
			if (!skipLines(2))
				return false;
		}

		if (readLine() == null)
			return false;

		int atomCount = readInteger();
		// A negative atom count means an extra line precedes the grid; that line is skipped only
		// when the grid is read.
		boolean orbitalLine = atomCount < 0;
		if (atomCount < 0)
			atomCount = -atomCount;

		for (int i = 0; i < 3; ++i)
			vd.origo[i] = (float)readCoordinate();

		for (int i = 0; i < 3; ++i){
			if (readLine() == null) return false;
			vd.glen[2 - i] = readInteger();
			// A non-negative voxel count marks Bohr units and a negative one Angstrom; only the
			// first axis decides the scale below.
			if (vd.glen[2 - i] >= 0)
				vd.units[i] = 0;
			else{
				vd.units[i] = 1;
				vd.glen[2 - i] = -vd.glen[2 - i];
			}
			for (int k = 0; k < 3; ++k)
				vd.axes[i][k] = (float)readCoordinate();
		}

		// a file in Bohr (positive voxel count) is converted to Angstrom
		double scale = vd.units[0] == 0 ? BOHR : 1;
		for (int i = 0; i < 3; ++i){
			vd.origo[i] *= scale;
			// Units are reset to Angstrom after scaling, so CubeExport later writes these counts
			// as negatives.
			vd.units[i] = 1;
			for (int k = 0; k < 3; ++k)
				vd.axes[i][k] *= scale;
		}

		int count;
		for (count = 0; count < atomCount; ++count){

			if (readLine() == null) return false;
			int atno = readInteger();
			// The charge column is parsed only to move past it; its value is not used.
			double charge = readCoordinate(); //charge
			double x = readCoordinate();
			double y = readCoordinate();
			double z = readCoordinate();

			(mol.reuseAtom(atno, count)).setXYZ(scale * x, scale * y, scale * z);
		}

		if (readVolumetricData){
			if (orbitalLine && readLine() == null)
				return false;
			if (readLine() == null)
				return false;

			if (!isValidGridSize(vd.glen))
				throw new IOException("Invalid volumetric grid size");

			vd.grid = new float[vd.glen[0]][vd.glen[1]][vd.glen[2]];
			for (int z = 0; z < vd.glen[2]; ++z)
				for (int y = 0; y < vd.glen[1]; ++y)
					for (int x = 0; x < vd.glen[0]; ++x)
						vd.grid[x][y][z] = (float)readCoordinate(true);
		}
		// Consumes the rest of the input, so a later read finds no further molecule.
		skipLines();

		mol.endReuse(count);
		mol.setEndPosition(istream.getFilePointer());
		bondsFromCoords.calc(mol);

		return true;
	}

	private boolean skipLines(int count) throws IOException{
		for (int i = 0; i < count; ++i){
			if (readLine() == null)
				return false;
		}
		return true;
	}

	/**
	 * Rejects negative sizes and any grid with more cells than Integer.MAX_VALUE. The product is
	 * kept in a long and checked after each factor, so 2000 x 2000 x 1000 = 4,000,000,000 fails.
	 */
	private static boolean isValidGridSize(int[] glen){
		long size = 1L;
		for (int i = 0; i < 3; ++i){
			if (glen[i] < 0)
				return false;
			size *= glen[i];
			if (size > Integer.MAX_VALUE)
				return false;
		}
		return true;
	}

	private void skipLines() throws IOException{
		while (true){
			if (readLine() == null)
				break;
		}
	}
}
