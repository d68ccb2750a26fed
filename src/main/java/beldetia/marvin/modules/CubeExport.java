/*
 * Writes a molecule as Gaussian cube text into the inherited string buffer: two comment lines, the
 * atom count with the grid origin, three axis lines, one line per atom, then the grid values six
 * per line. The volumetric data come from the molecule's VOLUMETRIC_DATA property, or from dummy
 * data when that is absent. appendRight renders every real number in a 12-character right-aligned
 * field with six decimals.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.text.DecimalFormat;

public class CubeExport extends XyzExport{

	private DecimalFormat df = new DecimalFormat("0.00000E0");

	public Object convert(Molecule mol){
		StringBuffer sb = stringBuffer;
		sb.setLength(0);
		mol = preconvert(mol);

		VolumetricData vd =
			(VolumetricData)mol.getPropertyObject("VOLUMETRIC_DATA");
		if (vd == null){
			vd = new VolumetricData();
			vd.setDummyData();
		}

		sb.append(vd.comment1);
		sb.append("\n");
		sb.append(vd.comment2);
		sb.append("\n");

		int atomCount = mol.getNodeCount();
		if (atomCount < 10)
			sb.append(" ");
		sb.append("   ");
		sb.append(String.valueOf(atomCount));

		for (int i = 0; i < 3; ++i)
			appendRight(vd.origo[i]);

		sb.append("\n");

		// Axis i pairs with glen[2 - i], mirroring the reversed order CubeImport uses when
		// reading.
		for (int i = 0; i < 3; ++i){
			sb.append("   ");
			// a negative voxel count marks the second unit type
			sb.append(vd.units[i] == 0 ? (" " + vd.glen[2 - i]) :
				("" + (-vd.glen[2 - i])));

			for (int k = 0; k < 3; ++k)
				appendRight(vd.axes[i][k]);
			sb.append("\n");
		}

		for (int i = 0; i < atomCount; i++){
			MolAtom atom = mol.getAtom(i);
			int atno = atom.getAtno();

			if (atno < 100) sb.append(" ");
			if (atno < 10) sb.append(" ");
			sb.append("  ");
			sb.append(atno);

			// The atomic number is written a second time, as the real-valued charge column.
			appendRight(atno);

			double x = atom.getX();
			double y = atom.getY();
			double z = atom.getZ();
			appendRight(x);
			appendRight(y);
			appendRight(z);

			sb.append("\n");
		}

		int lineCount = 0;
		// z runs outermost and x innermost; the counter carries across rows, so a line of six
		// values can span two rows.
		for (int z = 0; z < vd.glen[2]; ++z){
			for (int y = 0; y < vd.glen[1]; ++y){
				for (int x = 0; x < vd.glen[0]; ++x){
					sb.append(vd.grid[x][y][z] > 0 ? "  " : " ");
					sb.append(df.format(vd.grid[x][y][z]));
					++lineCount;
					if (lineCount == 6){
						sb.append("\n");
						lineCount = 0;
					}
				}
			}
		}

		sb.append("\n");

		return sb.toString();
	}

	/**
	 * Rounds to six decimals: for 1.9999997, dec*10^6+0.5 reaches 10^6, so v becomes 2 and the
	 * digits become 000000. For 1.5 the text "      1.500000" is cut from the left to "
	 * 1.500000", 12 characters.
	 */
	private void appendRight(double value){
		double absVal = Math.abs(value);
		int v = (int)absVal;
		double dec = absVal - v;

		final int multi = 6;
		int m = 1;
		for (int i = 0; i < multi; ++i)
			m *= 10;

		int dval = (int)(dec * m + 0.5);
		if (dval == m){
			++v;
			dval = 0;
		}
		StringBuffer dsb = new StringBuffer("0000000");
		{
			dsb.append(dval);
			while (dsb.length() > multi)
				dsb.deleteCharAt(0);
		}
		String dstr = "." + dsb.toString();

		StringBuffer alignString = new StringBuffer();
		for (int i = 0; i < (value < 0.0 ? 5 : 6); ++i)
			alignString.append(" ");

		alignString.append((value < 0.0 ?  "-" : ""));
		alignString.append(v);
		alignString.append(dstr);

		while (alignString.length() > 12)
			alignString.deleteCharAt(0);

		stringBuffer.append(alignString.toString());

	}

}
