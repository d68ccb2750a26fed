package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.Vector;

/**
* Creates bonds from the atom coordinates and fixes bond types and charges.
*/
public class BondsFromCoords  implements CallbackIface{

	/**
	 * Integer.MAX_VALUE means no limit. This table is used when calc gets null limits.
	 */
	private static int[] maxBonds0 = new int[256];
	private int[] maxBonds;
	private double bondFudge;
	private int xyzBonds;

	static {
		for (int i = 0; i < maxBonds0.length; ++i)
			maxBonds0[i] = Integer.MAX_VALUE;
	}

	public BondsFromCoords(){
	}

	/**
	 * Must run before parseOption, because element limits are written into maxBonds, which this
	 * call allocates.
	 */
	public void initParser(){
		maxBonds = new int[256];
		for (int i = 0; i < maxBonds.length; ++i)
			maxBonds[i] = Integer.MAX_VALUE;
		bondFudge = 1.12;
		xyzBonds = 0;
	}

	/**
	* Parses the option starting at the given index and returns the index
	* after it (or the same index if the option is not recognized).
	*/
	public int parseOption(String options, int n){
		// 'b' enables bond typing. 'f' followed by digits and dots sets the fudge factor. An
		// element symbol followed by digits sets its bond limit: for example, "C4" limits carbon
		// to 4 bonds and returns index 2.
		char c = options.charAt(n);
		if (c == 'b'){
			xyzBonds = 1;
			n++;
		}
		else if (c == 'f'){
			int start = n;
			for (n = start + 1; n < options.length(); ++n){
				c = options.charAt(n);
				if (c != '.' && (c < '0' || c > '9'))
					break;
			}
			// "f" with no number, or with an unparsable one, leaves the fudge factor unchanged.
			if (n > start + 1){
				try{
					bondFudge = Double.valueOf(options.substring(start + 1, n)).
					doubleValue();
				} catch (NumberFormatException e){
				}
			}
		} else if (c >= 'A' && c <= 'Z' && n < options.length() - 1){
			int start = n;
			// The scan stops before the last character, so at least one character is left for the
			// digits.
			for (n = start; n < options.length() - 1; ++n){
				c = options.charAt(n);
				if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z'))
					break;
			}
			if (n > start){
				int atno = MolAtom.numOf(options.substring(start, n));
				if (atno > 0){
					start = n;
					int maxb = 0;
					for (; n < options.length(); ++n){
						c = options.charAt(n);
						if (c < '0' || c > '9')
							break;
						maxb = 10 * maxb + (c - '0');
					}
					if (n > start)
						maxBonds[atno] = maxb;
					return n;
				}
			}
			// An unknown symbol skips only its first character.
			return start + 1;
		}
		return n;
	}

	public boolean getFixBonds(){
		return xyzBonds != 0;
	}

	public void calc(Molecule mol){
		calc(mol, bondFudge, xyzBonds, maxBonds);
	}

	/**
	 * args: a Molecule or Molecule[], Double fudge, Integer xbonds, and int[] limits (null means
	 * no limits).
	 */
	public Object callback(String cmd, Object params){
		Object[] args = (Object[])params;
		double fudge = ((Double)args[1]).doubleValue();
		int xbonds = ((Integer)args[2]).intValue();
		int[] maxbonds = (int[])args[3];
		if (args[0] instanceof Molecule [])
		{
			Molecule[] mols = (Molecule[])args[0];
			if (mols != null){
				for (int i = 0; i < mols.length; ++i)
					calc(mols[i], fudge, xbonds, maxbonds);
			}
		}
		else{
			Molecule mol = (Molecule)args[0];
			if (mol != null)
				calc(mol, fudge, xbonds, maxbonds);
		}
		return null;
	}

	/**
	 * xbonds 0 makes bonds with flags 0 and clears charges and implicit H. A positive value makes
	 * single bonds, then fixes charges, valences and bond orders. A negative value does neither.
	 */
	public static void calc(Molecule mol, double fudge, int xbonds, int[] maxbonds){
		if (maxbonds == null)
			maxbonds = maxBonds0;

		// --- initializing
		DPoint3 origin = new DPoint3(Double.MAX_VALUE, Double.MAX_VALUE,
			Double.MAX_VALUE);
		DPoint3 max = new DPoint3(-Double.MAX_VALUE, -Double.MAX_VALUE,
			-Double.MAX_VALUE);

		int n = mol.getAtomCount();
		int[] cx = new int[n];
		int[] cy = new int[n];
		int[] cz = new int[n];

		// --- putting the atoms to cells
		Vector[][][] cell = createCells(mol, cx, cy, cz);

		// --- creating bonds
		for (int i = 0; i < n; ++i)
		{
			MolAtom atom1 = mol.getAtom(i);
			// --- neighbouring cells are checked
			int cx1 = cx[i];
			int cy1 = cy[i];
			int cz1 = cz[i];
			int cx12, cy12, cz12, cx2, cy2, cz2;
			// The neighbour range is clamped to the lattice edges.
			cx12 = cx1 > 0 ? cx1 - 1 : 0;
			cy12 = cy1 > 0 ? cy1 - 1 : 0;
			cz12 = cz1 > 0 ? cz1 - 1 : 0;
			cx2 = cx1 < cell.length - 1 ? cx1 + 1 : cell.length - 1;
			cy2 = cy1 < cell[0].length - 1 ? cy1 + 1 : cell[0].length - 1;
			cz2 = cz1 < cell[0][0].length - 1 ? cz1 + 1 : cell[0][0].length - 1;

			for (int x = cx12; x <= cx2; ++x)
			{
				for (int y = cy12; y <= cy2; ++y)
				{
					for (int z = cz12; z <= cz2; ++z)
					{
						Vector v = cell[x][y][z];
						if (v != null)
						{
							int k = v.size() - 1;
							while (k >= 0)
							{
								int j = ((Integer)v.elementAt(k)).intValue();
								// Cell lists hold ascending atom indices, so scanning from the end
								// and stopping at j <= i tries each pair once.
								if (j <= i)
									break;
								MolAtom atom2 = mol.getAtom(j);
								tryToBond(mol, atom1, atom2, fudge, xbonds);
								--k;
							}
						}
					}
				}
			}
		}

		// --- fixing bond max
		fixBondMax(mol, maxbonds);

		if (xbonds == 0){
			for (int i = 0; i < n; ++i){
				MolAtom atom = mol.getAtom(i);
				atom.setCharge(0);
				atom.setImplicitHcount(0);
			}
			mol.setProperty("anyBondsFromCoords", "true");
		}
		else if (xbonds > 0){
			fixIonCharges(mol);
			mol.valenceCheck();
			fixBondTypes(mol);
			mol.setProperty("anyBondsFromCoords", null);
		}

	}

	/**
	* Puts the atoms into the cells of a virtual lattice; the cell indices of
	* each atom are stored in cellx, celly and cellz.
	*/
	private static Vector[][][] createCells(MoleculeGraph mol, int[] cellx,
		int[] celly, int[] cellz){
		int n = mol.getAtomCount();

		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double minZ = Double.MAX_VALUE;

		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;

		// --- determine space boundaries
		for (int i = 0; i < n; ++i){
			MolAtom a = mol.getAtom(i);
			double x = a.getX();
			double y = a.getY();
			double z = a.getZ();
			if (x < minX)
				minX = x;
			if (y < minY)
				minY = y;
			if (z < minZ)
				minZ = z;
			if (x > maxX)
				maxX = x;
			if (y > maxY)
				maxY = y;
			if (z > maxZ)
				maxZ = z;
		}

		double xSize = maxX - minX;
		double ySize = maxY - minY;
		double zSize = maxZ - minZ;

		// --- the optimal cell size is calculated from number of atoms
		// to have 1 atoms in a cubic cell in average
		double cellSize = Math.pow(xSize * ySize * zSize / (double)n,
			1.0 / 3.0);

		if (cellSize < 5.0)
			cellSize = 5.0;

		int cellCountX = (int)((xSize / cellSize) + 0.5);
		int cellCountY = (int)((ySize / cellSize) + 0.5);
		int cellCountZ = (int)((zSize / cellSize) + 0.5);

		// An extent under half a cell rounds to 0, so each axis gets at least one cell.
		if (cellCountX == 0)
			cellCountX = 1;
		if (cellCountY == 0)
			cellCountY = 1;
		if (cellCountZ == 0)
			cellCountZ = 1;

		Vector[][][] cell = new Vector[cellCountX][cellCountY][cellCountZ];
		// The padding keeps the atom at the maximum coordinate below cellCount, inside the array.
		xSize += 0.001;
		ySize += 0.001;
		zSize += 0.001;

		// --- cell references for each atoms
		for (int i = 0; i < n; ++i){
			MolAtom a = mol.getAtom(i);
			int cx = (int)(cellCountX * (a.getX() - minX) / xSize);
			int cy = (int)(cellCountY * (a.getY() - minY) / ySize);
			int cz = (int)(cellCountZ * (a.getZ() - minZ) / zSize);

			Vector v = cell[cx][cy][cz];
			if (v == null)
				cell[cx][cy][cz] = v = new Vector();
			v.addElement(new Integer(i));
			cellx[i] = cx;
			celly[i] = cy;
			cellz[i] = cz;
		}

		return cell;
	}

	private static void tryToBond(MoleculeGraph mol, MolAtom a1, MolAtom a2,
		double fudge, int xbonds){

		double dx = a2.getX() - a1.getX();
		double dy = a2.getY() - a1.getY();
		double dz = a2.getZ() - a1.getZ();
		double r2 = dx * dx + dy * dy + dz * dz;

		double dist = mol.getDesiredLength(a1.getAtno(), a2.getAtno(),
			1) * fudge;

		// Squared distances are compared, so no square root is needed. Example: a desired length
		// of 1.5 with fudge 1.12 gives a limit of 1.68.
		if (r2 < dist * dist)
		{
			MolBond bond = new MolBond(a1, a2);

			// --- any bond, or a single bond whose order fixBondTypes guesses
			bond.setFlags(xbonds == 0 ? 0 : MolBond.SINGLE);
			mol.add(bond);
		}
	}

	/**
	* Removes the bonds exceeding the max bond number given by maxBonds,
	* starting with those longest relative to their desired length.
	*/
	private static void fixBondMax(Molecule mol, int[] maxBonds){

		for (int i = 0; i < mol.getNodeCount(); ++i){
			MolAtom atom = mol.getAtom(i);
			int atno = atom.getAtno();
			int conn = atom.getBondCount();
			int conn0 = maxBonds[atno];
			// Equality also enters, so an atom exactly at its limit still gets its bonds reset to
			// single.
			if ((conn >= conn0)){
				// --- removing bonds having ratio longer than ideal
				while (conn > conn0){
					// Each pass removes the bond with the largest ratio of length to desired
					// length.
					MolBond bond0 = atom.getBond(0);
					double ratio0 = bond0.getLength() /
						mol.getDesiredLength(bond0);
					for (int k = 1; k < conn; ++k){
						MolBond b = atom.getBond(k);
						double ratio = b.getLength() /
							mol.getDesiredLength(b);
						if (ratio > ratio0){
							ratio0 = ratio;
							bond0 = b;
						}
					}
					mol.removeEdge(bond0);
					--conn;
				}
				for (int k = 0; k < conn; ++k){
					MolBond b = atom.getBond(k);
					b.setFlags(MolBond.SINGLE);
				}
			}
		}
	}

	/** Isolated atoms (except C)
	* are given their ion charge.
	*/
	private static void fixIonCharges(Molecule mol){
		for (int i = 0; i < mol.getAtomCount(); ++i){
			MolAtom atom = mol.getAtom(i);
			int atno = atom.getAtno();
			// Carbon is never given an ion charge.
			if (atom.getBondCount() == 0 && atno != 6)
				atom.setCharge(MolAtom.ionChargeOf(atno));
		}
	}

	/**
	* Guesses the bond orders from the bond lengths where the valences leave
	* room for them (the implicit hydrogens of the single bonded atoms).
	*/
	private static void fixBondTypes(Molecule mol){
		MacroMolecule.fixBondTypes(mol, new Vector(Arrays.asList(mol.getAtomArray())));
		for (int i = 0; i < mol.getNodeCount(); ++i)
			fixNplusCH(mol.getAtom(i));
	}

	/**
	* Turns the single bonds of a singly charged atom to neighbours having one
	* implicit H into double bonds and neutralizes the atom.
	*/
	private static void fixNplusCH(MolAtom atom){
		int charge = atom.getCharge();
		int negOx = 0;
		// negOxOf is consulted only for atno 0 to 115. Other atoms count as 0, which flips the
		// sign so that a charge of -1 is handled.
		if (atom.getAtno() >= 0 && atom.getAtno() < 116)
			negOx = MolAtom.negOxOf(atom.getAtno());
		if (negOx == 0)
			charge = -charge;

		if (charge == 1){
			for (int i = 0; i < atom.getBondCount(); ++i){
				MolBond bond = atom.getBond(i);
				MolAtom nei = bond.getOtherAtom(atom);
				if (bond.getType() == MolBond.SINGLE
					&& nei.getImplicitHcount() == charge){
					bond.setType(MolBond.DOUBLE);
					atom.setCharge(0);
				}
			}
		}
	}
};
