/*
 * Turns a molecule graph, a reaction or the root of an R-group molecule into a SMILES or SMARTS
 * line, optionally followed by the name and property fields. For one graph, singleMolToSMILES does
 * the work in a fixed order. It loads the connection and bond tables and ranks the atoms
 * canonically. It then walks them depth first to fix the atom order, branch marks and ring-closure
 * pairs, and numbers the ring closures. Next it works out the double bond slash recipes, and
 * finally generateSmilesString writes everything into the inherited stringBuffer. These steps
 * share their results through instance fields indexed by atom index or by SMILES position, so they
 * must run in that order and one instance serves one conversion at a time. Query aromaticity
 * changed during the walk and query bond strings flipped for slashes are put back on the molecule
 * after writing, and reactions are written component by component through a second SmilesExport
 * instance.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.StereoConstants;

import java.util.StringTokenizer;

/**
 * SMILES and SMARTS export module.
 * R-group members are written as recursive SMARTS alternatives.
 */
public class SmilesExport extends MolExportModule implements StereoConstants
{
    // double bond stereo flags
    private static final int FFINAL       = 0x0001;
    /**
     * FFINAL, FACTIVE and FDOUBLE occupy the three lowest bits, so the code often tests them
     * together with the mask 0x07. A value of 0x07 picks a final active double bond, FACTIVE alone
     * an open active single bond, and FFINAL | FACTIVE a finished single bond whose slash is
     * written.
     */
    private static final int FACTIVE      = 0x0002;
    private static final int FDOUBLE      = 0x0004;
    private static final int FTERMINAL    = 0x0008;
    private static final int FRING        = 0x0010;
    private static final int FBETWEEN     = 0x0020;
    private static final int FSMARI       = 0x0040;
    private static final int FWARIBO      = 0x0080;
    /**
     * Set on a stereo single bond that is written as '/'; when clear the bond is written as '\'.
     * writeRecipe turns this flag into recipe bit 0x02.
     */
    private static final int FSLASH       = 0x0100;
    private static final int FUNSPEC      = 0x0200;
    private static final int FDEFAULT     = 0x0400;
    private static final int FCARE        = 0x0800;
    private static final int FFSBON1      = 0x1000;
    /**
     * FFSBON1 and FFSBON2 mark that the single bond at end 1 or end 2 of a double bond has been
     * fixed. The index of that single bond is then kept in slot 5 or slot 6 of dbsActiveBonds.
     */
    private static final int FFSBON2      = 0x2000;
    private static final int FALLEN       = 0x4000;
    private static final int FN1HV        = 0x8000;
    private static final int FN2HV        = 0x10000;
    /**
     * These two are package visible and are set only on active ring double bonds in
     * grabDBSActiveBonds, from the transformCT result.
     */
    final static int FCXCIS     = 0x20000;
    final static int FCXTRANS   = 0x40000;

    /**
     * Flat atom-pair table of size n*n, where n is the node count. Entry i*n+k holds the flags of
     * the bond between atoms i and k, masked with 0x6e7 and marked with QUERY_STR when needed, or
     * -1 where there is no bond. createBtab2 fills both i*n+k and k*n+i, so a lookup works from
     * either end.
     */
    int[] bondTable2;
    /**
     * Maps SMILES position to atom index and is filled in walk order by determineSmilesAtomOrder.
     * ctab2smi is its inverse.
     */
    int[] smilesAtoms;
    /**
     * Both arrays are indexed by atom and have one slot per neighbor. ringNumbers holds the
     * ring-closure number in a slot, or -1 when the slot is free. ringAtoms holds the partner atom
     * for the same slot, so the slot count equals the atom's degree.
     */
    int[][] ringAtoms, ringNumbers;
    
    /**
     * The graph being written. singleMolToSMILES sets it before any table is built, and
     * canonicalize, createBtab2 and the stereo steps read it.
     */
    MoleculeGraph molecule;
    
    /**
     * Neighbor lists from getCtab: connectionTable[i] lists the atoms bonded to atom i. Its length
     * is the atom's degree, which sizes the ring slots and drives the parity logic.
     */
    private int[][] connectionTable;
    private int[][] bondTable;
    // maps ctab atom indexes to their position in the smiles string
    int[] ctab2smi;
    
    /**
     * Offset above the atom count ac, used by tetrahedralMol2Smi and orderMolType. Hydrogens and a
     * missing fourth neighbor become ac+10, and the spare fifth entry or the first atom becomes
     * ac+11, so all of them sort after every real atom. For 20 atoms those values are 30 and 31.
     */
    private static final int H_OFFSET = 10;
    
    // per bond state for double bond stereo: [0] flags, [1],[2] end atoms,
    // [3],[4] neighbor counts, [5],[6] adjacent single bonds, [7] ring slot
    int[][] dbsActiveBonds;
    /**
     * Ring membership of each bond, taken from the SSSR and filled only when double bond stereo is
     * off. In that case dbsActiveBonds is not built, so generateSmilesString reads this array
     * instead of the FRING flag.
     */
    private boolean[] ringbond;
    /**
     * Slash recipe per SMILES position. Bit 0x01 means a stereo single bond ends at this atom and
     * a slash goes in front of it, 0x02 selects '/' over '\', and 0x04 adds '?'. writeRecipe fills
     * this array and rearrangeQueryBondString may clear entries.
     */
    private int[] dbsActiveAtoms;
    /**
     * Holds the same recipe bits, but per SMILES position and ring slot, for stereo single bonds
     * that are written as ring closures.
     */
    private int[][] dbsActiveRingNumbers;
    
    /**
     * Bits of atomFlags, one word per SMILES position. They mark aromaticity, the begin and end of
     * a branch, the end of a fragment, and the begin and end of a parenthesised ring cluster
     * group. The bond to the next atom is stored above BOND_SHIFT.
     */
    private static final long F_AROMATIC    = 0x01;
    // these should be visible for CxsmilesExport
    static final long F_BEGINBRANCH = 0x02;
    static final long F_ENDBRANCH   = 0x04;
    static final long F_ENDFRAG     = 0x08;
    private static final long F_BEGINCLG    = 0x10;
    private static final long F_ENDCLG      = 0x20;

    /**
     * The bond to the next atom is stored as (type + 1) << 6, so 0 means no bond was recorded. A
     * double bond gives (2 + 1) << 6 = 0xC0.
     */
    private static final int BOND_SHIFT = 6;
    
    /**
     * This array holds three things in turn. It starts with the initial invariants from
     * makeInitial, then takes the tie-breaking values written by canonicalize. During the walk it
     * is overwritten one position at a time with the per-position output flags.
     */
    long[] atomFlags;
    
    /**
     * Branch nesting depth per SMILES position, counted before that position's own begin or end
     * branch mark.
     */
    private int[] branchDepth;
    
    // whether double bond stereo is written
    boolean wrdbsEnabled = true;
    // whether tetrahedral parity is written
    private boolean wrparEnabled = true;
    // passed to the stereo calculation of double bonds
    private boolean gInvCheck = false;
    
    // controls writing of cis/trans stereo of ring double bonds
    private boolean wCTinRings = false;
    // SMARTS output (query atoms, query aromaticity)
    boolean querySmarts = false;
    /**
     * Set by option S together with querySmarts. It makes every atom pass the SMILES and SMARTS
     * describability checks.
     */
    private boolean forceQuerySmarts = false;
    // writes the name of the molecule after the SMILES
    boolean writeMolName = false;
    
    /**
     * Marks a bondTable2 entry whose type bits are zero but which carries a query string;
     * appendBond then writes that string verbatim. The value lies above the 0x6e7 mask, so it
     * cannot clash with copied bond flags.
     */
    private static final int QUERY_STR = 0x800;
    
    /**
     * These are the lowest three bond flag bits. Values 1 to 4 are the plain types that appendBond
     * writes as '-', '=', '#' and ':', and 0 with no topology bits is written as '~'.
     */
    private static final int TYPE_MASK = 0x7;
    
    /**
     * Query bond types that share the TYPE_MASK bits with the plain types. appendBond writes them
     * as two-choice SMARTS, for example SINGLE_OR_DOUBLE as '-,='.
     */
    private static final int AROMATIC            = 0x4;
    private static final int SINGLE_OR_AROMATIC  = 0x6;
    private static final int DOUBLE_OR_AROMATIC  = 0x7;
    private static final int SINGLE_OR_DOUBLE    = 0x5;

    /**
     * These fields are set by options h, z and u. Option h converts explicit hydrogens into H
     * count query properties, and z writes bare element symbols only. Option u asks getGrinv for
     * mode 2 and makeInitial for its unique variant.
     */
    private boolean convExpToHCount = false;
    private boolean simplestForm = false;
    private boolean uniqueSm = false;

    // property names written after the SMILES
    String[] incFields = null;

    /**
     * True only when double bond stereo is written and some query bond string contains a slash.
     * singleMolToSMILES then rearranges those strings to the atom order, and restoreMolecule flips
     * them back.
     */
    private boolean queryBondStrRearrange = false;
    // bond indexes in smiles string order, used by the CXSMILES export
    int[] smilesBondIdx = null;

    private int startingIndex = -1;

    // fields for restoring the molecule to its original state
    private int[] originalQueryAromaticity = null;
    /**
     * True, per bond index, where rearrangeQueryBondString flipped the query string, so
     * restoreMolecule can flip exactly those back. originalQueryAromaticity above keeps each
     * atom's query aromaticity from before the walk.
     */
    private boolean[] flipQueryString  = null;
    
    static {
        // Loads GraphInvariants by name when this class is initialised. A failure is only printed
        // on standard error and is not rethrown.
        try {
            Class.forName("beldetia.marvin.modules.GraphInvariants");
        } catch (Exception e) {
            System.err.println("could not load module from SmilesExport: " + e.getMessage());
        }
    }

    /**
     * Decides whether the molecule can be written as plain SMILES. An R-group molecule with any
     * R-group definitions gives false. Otherwise the simplified molecule must be in absolute
     * stereo, every atom must pass the atom check below, and no bond may have both flag bits 0x18
     * set.
     */
    public boolean canBeDescribedBySmiles(Molecule mol) {
    	if (mol instanceof RgMolecule &&
    			((RgMolecule)mol).getRgroupCount()>0) {
    		return false;
    	}
        Molecule simp = mol.getSimplifiedMolecule();
        if (simp.isAbsStereo()) {
            for (int i=0,n=simp.getAtomCount(); i<n; ++i) {
                if (!canBeDescribedBySmiles(simp.getAtom(i))) {
                    return false;
                }
            }
            for (int i=0,n=simp.getBondCount(); i<n; ++i) {
                if ((simp.getBond(i).getFlags() & 0x18) == 0x18) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Atom-level test for SMILES mode. The atom must first pass the SMARTS test below. It is then
     * rejected for atomic numbers 110, 238 and 113, for an R-group atom whose R-group is defined,
     * for SMARTS properties other than 'av', for a query string, for flag bit 0x40, and for query
     * aromaticity 3 except on atomic number 112.
     */
    boolean canBeDescribedBySmiles(MolAtom atom) {
        if (forceQuerySmarts) {
            return true;
        }
        int atno = atom.getAtno();
        int qaromt = atom.getQueryAromaticity();
        return canBeDescribedBySmarts(atom)
                && 
                atno != 110 &&
                atno!=238 &&
                atno!=113 &&
                isNonDefinedRGroup(atom) &&
                !atom.hasSMARTSPropsExcluding("av") && 
                (atom.getQuerystr()==null || atom.getQuerystr()=="") && 
                (atom.getFlags() & 0x40) == 0 &&
                (qaromt!=3 || (qaromt==3 && atno==112));
    }
    
    /**
     * Accepts atomic numbers up to 109 and the listed special numbers, but only for atoms outside
     * any stereo group and without an alias.
     */
    boolean canBeDescribedBySmarts(MolAtom atom) {
    	int atno = atom.getAtno();
    	return (atno<=109 || atno==112 || atno==115 || atno==110 || atno==238 || atno==113)
    			&& 
        		atom.getStereoGroupType() == 0
        		&&
        		(atom.getAliasstr()==null || atom.getAliasstr()=="");
    }
    
    /**
     * True for every atom whose atomic number is not 115. For number 115 the owner is the atom's
     * grandparent graph if it is an RgMolecule, otherwise that graph's parent. The result is true
     * when findRgroupIndex returns a negative index, that is when no definition is found.
     */
    static boolean isNonDefinedRGroup(MolAtom atom) {
    	if (atom.getAtno()!=115) {
    		return true;
    	}
    	CGraph graph = atom.getParent().getParent();
    	if (graph==null) {
    		//no parent -> no rgroup relation
    		return true;
    	}
    	RgMolecule rmol = (graph instanceof RgMolecule) ? ((RgMolecule)graph) : ((RgMolecule)graph.getParent());
    	int idx = rmol.findRgroupIndex(atom.getRgroup());
    	return idx<0;
    }

    /**
     * Only the double bond stereo switch, the parity switch and the field list are reset before
     * super.open. querySmarts is then switched on when the format name is 'smarts', ignoring case.
     */
    @Override
    public Object open(String export) throws IllegalArgumentException {
        // open resets the stereo options and the fields         
        wrdbsEnabled = true;
        wrparEnabled = true;
        incFields = null;
        super.open(export);
        if (getFormat() != null && getFormat().toLowerCase().equals("smarts")) {
            querySmarts = true;
        }
        return null;
    }
    /**
     * Returns the indexes of atoms in the Molecule graph in smiles order.
     */
    public int[] getOriginalAtomIndexes() {
        return smilesAtoms;
    }
    
    /**
     * Inverse of getOriginalAtomIndexes: element i is the SMILES position of atom i.
     */
    public int[] getSmilesAtomIndexes() {
        return ctab2smi;
    }

    protected int parseOption(String option, int optionIndex) throws IllegalArgumentException {
        int newIndex = super.parseOption(option, optionIndex);
        if (newIndex != optionIndex) {
            return newIndex;
        }
        char ch = option.charAt(optionIndex);
        if (ch == '0') {
            // global off switch for double bond stereo and parity
            wrdbsEnabled = false;
            wrparEnabled = false;
            optionIndex++;
        } else if (ch == 'q') {
            gInvCheck = true;
            optionIndex++;
        } else if (ch == 'r') {
            wCTinRings = true;
            optionIndex++;
        } else if (ch == 'S') {
            forceQuerySmarts = true;
            querySmarts = true;
            optionIndex++;
        } else if (ch == 's') {
            querySmarts = true;
            optionIndex++;
        } else if (ch == 'z') {
            simplestForm = true;
            optionIndex++;
        } else if (ch == 'n') {
            writeMolName = true;
        	optionIndex++;
        } else if (ch == 'h') {
        	convExpToHCount = true;
        	optionIndex++;
        } else if ((!(this instanceof CxsmilesExport)) && (ch == 'e' || ch == 'l' || ch == 'w' || ch == 'd' || ch == 'f' || ch == 'p' || ch == 'R')) {
            // CXSMILES only options are skipped
            optionIndex++;
        } else if (ch== 'u') {
        	uniqueSm = true;
        	optionIndex++;
        } else if (ch == 'T') {
        	// T reads up to the next comma, space or line break and splits that text on ':' into
        	// property names, so 'Tmw:logp' gives incFields {mw, logp}. A bare T leaves incFields
        	// as it was.
        	int j = optionIndex + 1;
        	while (j < option.length()) {
        		ch = option.charAt(j);
        		if (ch == ',' || ch == ' ' || ch == '\n' || ch == '\r') {
        			break;
        		}
        		j++;
        	}
        	if (j > optionIndex + 1) {
        		StringTokenizer tok = new StringTokenizer(option.substring(optionIndex + 1, j), ":");
        		int ntok = tok.countTokens();
        		if (ntok > 0) {
        			incFields = new String[ntok];
        			for (int i = 0; i < ntok; i++) {
        				incFields[i] = tok.nextToken();
        			}
        		}
        	}
        	optionIndex = j;
        } else if (ch == 'I') {
            int j = optionIndex + 1;
            while (j < option.length()) {
                ch = option.charAt(j);
                if (ch == ',' || ch == ' ' || ch == '\n' || ch == '\r') {
                    break;
                }
                j++;
            }
            if (j > optionIndex + 1) {
                String s = option.substring(optionIndex + 1, j);
                startingIndex = new Integer(s);
            }
            optionIndex = j;
        }
        return optionIndex;
    }
    
    /**
     * Writes the SMILES, then the name and requested properties when asked for, and ends the line
     * with a newline.
     */
    public Object convert(Molecule pMol) throws MolExportException {
        toSMILES(pMol);
        if (incFields!=null || writeMolName) {
            writeSDFFields(pMol, incFields, stringBuffer, writeMolName);
        }
        stringBuffer.append('\n');
        return stringBuffer.toString();
    }
    
    /**
     * Removing explicit lone pairs changes the graph. When preconvert returned the caller's own
     * graph, that graph is therefore first replaced by a clone, made from the document's main
     * graph when there is a document.
     */
    protected MoleculeGraph preconvert(MoleculeGraph source) {
        MoleculeGraph mol = preconvert(source, true, 0, false);
        if (mol.hasExplicitLonePairs()) {
            if (mol == source) {
                MDocument mdoc = mol.getDocument();
                mol = mdoc != null ? mdoc.cloneMainMoleculeGraph() : (MoleculeGraph) mol.clone();
            }
            mol.removeExplicitLonePairs();
        }
        return mol;
    }
    
    /**
     * Resets the buffer and the restore state, then chooses a path by the type of the argument. A
     * reaction goes through exportReaction. An R-group molecule is written through its root, which
     * may itself be a reaction, and anything else is written directly. Afterwards, molecule holds
     * the graph that was written.
     */
    String toSMILES      (MoleculeGraph pMol) throws MolExportException {
        stringBuffer.setLength(0);
        originalQueryAromaticity = null;
        // query bond strings containing slashes are rearranged only when double bond stereo is written
        flipQueryString = null;
        // The slash check is skipped when double bond stereo is off, because rearranging query
        // strings needs slash recipes, which are computed only in that case.
        queryBondStrRearrange = (wrdbsEnabled) ? checkQueryBond(pMol) : false;
        // singleMolToSMILES implicitizes hydrogens in place when convExpToHCount is set, so the
        // caller's molecule is cloned first.
        if (convExpToHCount) {
        	pMol = (MoleculeGraph) pMol.clone();
        }
        MoleculeGraph mol = preconvert(pMol);
        if (pMol instanceof RxnMolecule) {
            exportReaction((RxnMolecule)mol);
        } else if (pMol instanceof RgMolecule) {
        		Molecule m = ((RgMolecule)mol).getRoot();
        		mol = m;
        		if (m instanceof RxnMolecule) {
        			exportReaction((RxnMolecule)m);
        		} else {
        			singleMolToSMILES(m);
        		}
        } else {
        	if (mol instanceof RgMolecule) {
        		mol = ((RgMolecule)mol).getRoot();
        	}
        	singleMolToSMILES(mol);
        }
        molecule = mol;
        return stringBuffer.toString();
    }
    
    /**
     * Converts one graph, connected or not, and returns null when the walk fails to order every
     * atom. The order of steps matters: molecule and the tables must be set before createBtab2 and
     * the walk, and ctab2smi must exist before the stereo setup. Rearranging query strings in turn
     * needs the slash recipes from initStereo2.
     */
    String singleMolToSMILES      (MoleculeGraph pMol) throws MolExportException {
        stringBuffer.setLength(0);
        molecule = pMol;
        if (convExpToHCount) {
        	convertExplicitHToHCount(pMol);
        }

        final int ac = pMol.getAtomCount(); 
        connectionTable = pMol.getCtab();
        bondTable       = pMol.getBtab();

        // Scratch stack sized to the atom count, shared by rearrangeQueryBondString and
        // generateSmilesString.
        int[] branchStack = new int[ac];
        
        createBtab2();
        
        smilesAtoms     = new int[ac];
        
        atomFlags = GraphInvariants.makeInitial(pMol, uniqueSm, false);
        ringNumbers = new int[ac][];
        ringAtoms   = new int[ac][];
        // Each atom gets one ring slot per bond, and every slot starts free with the value -1.
        for (int i=0; i<ac; ++i) {
            int k = connectionTable[i].length;
            ringNumbers[i] = new int[k];
            for (int j=k-1; j>=0; --j) {
                ringNumbers[i][j] = -1;
            }
            ringAtoms  [i] = new int[k];
        }
        // A walk that stops early means some atom was never reached, so null is returned and
        // nothing is written.
        if (determineSmilesAtomOrder(atomFlags, ringAtoms) != ac) {
            return null;
        }
        // the ctab2smi array maps the ctab atom indexes to the smiles order
        ctab2smi = new int[ac];
        // Builds the inverse map; for smilesAtoms {2, 0, 1} this gives ctab2smi {1, 2, 0}.
        for (int i=0; i<ac; ++i) {
            ctab2smi[smilesAtoms[i]] = i;
        }
        
        // initStereo1 only records branch depths. The parity itself is computed per atom while
        // writing, in tetrahedralMol2Smi.
        if (wrparEnabled) {
            initStereo1();
        }
        if (wrdbsEnabled) {
            initStereo2(bondTable);
        } else {
        	ringbond = new boolean[pMol.getBondCount()];
        	int[][] rings = pMol.getSSSR();
        	for (int i=0; i<rings.length; ++i) {
        		int[] ring = rings[i];
        		int rs = ring.length;
        		for (int a=0; a<rs; ++a) {
        			int b1 = ring[a];
        			int b2 = ring[(a+1)%rs];
        			int bondIndex = bondTable[b1][b2];
        			ringbond[bondIndex] = true;
        		}
        	}
        }
        
        // query bond strings ('/' or '\') have to be rearranged to the atom order
        if (queryBondStrRearrange) {
        	flipQueryString = new boolean[pMol.getBondCount()];
        	rearrangeQueryBondString(branchStack, bondTable);
        }
        
        generateSmilesString(branchStack, ringAtoms);
        
        // restore the query aromaticity of atoms and the flipped query bond strings
        restoreMolecule(pMol, originalQueryAromaticity, flipQueryString, queryBondStrRearrange);
        
        return stringBuffer.toString();
    }
    
    /**
     * Gives every atom a distinct rank. getGrinv returns the number of distinct classes, and while
     * that is below the atom count, breakTies and then repeated splitting are applied. Each pass
     * finds the lowest rank shared by several atoms and turns all ranks into even flags (rank + 1)
     * << 1. It then lowers the flag of the first atom of that class by one and recomputes the
     * ranks with makeRanks. For ranks {0, 1, 1, 2}, class 1 is chosen, the flags become {2, 4, 4,
     * 6}, and atom 1 gets 3.
     */
    private void canonicalize(long[] flags, int[] ranks) {
        int i, j, k, cls, grinv;
        int vertexCount = ranks.length;
        int[][] ctab = connectionTable;
        // create the graph invariants 
        grinv = molecule.getGrinv(ranks, uniqueSm ? 2 : 0);
        if (grinv != vertexCount) {
            grinv = GraphInvariants.breakTies(molecule, flags, ranks, grinv, false);
        }
        while (grinv != vertexCount) {
            cls = -1;
            // Skips classes with exactly one member; the first class with another count is the one
            // to split.
            do {
                ++cls;
                for (k = 0, j = 0; j < vertexCount; ++j)
                    if (ranks[j] == cls)
                        ++k;
            } while (k == 1);
            for (j = 0; j < vertexCount; ++j)
                flags[j] = (ranks[j] + 1) << 1;
            i = (cls + 1) << 1;
            j = 0;
            while (flags[j] != i)
                ++j;
            --flags[j];
            grinv = GraphInvariants.makeRanks(ctab, flags, ranks, false);
        }
        
    }

    /**
     * Depth-first walk that fixes the SMILES order. At each atom it records the position, sets the
     * aromatic and ring-cluster bits, and moves to the lowest ranked unvisited neighbor, pushing a
     * branch when more neighbors remain. At a dead end it either pops back to the last branching
     * atom or starts the next fragment from the lowest ranked unvisited atom. Ring-closure pairs
     * gathered in rp are pruned and numbered at the end. The result is the number of ordered
     * atoms, which equals the atom count on success.
     */
    private int determineSmilesAtomOrder(long[] flags, int[][] ringAtoms) 
    {
        MoleculeGraph molecule = this.molecule;
        final int[][] ctab = connectionTable;
        int nvtx = ctab.length; 
        originalQueryAromaticity = new int[nvtx];
        final int[] btb2       = bondTable2;
        int seqcnt = 0,  // number of atoms ordered
                rbcnt = 0, // length of the ring bond pair list
                branchActive = 0; // number of elements in the branch stack
        boolean newSp = true;
        
        // Ring-closure pair list holding two ints per (from, to) pair. Its size 2n(n - 1) covers
        // every ordered atom pair; for 10 atoms that is 180 ints.
        int[] rp = new int[2 * nvtx * (nvtx - 1)];
        int[] branchStack = new int[nvtx];
        // scratch space for the ring search
        boolean[] scratch = new boolean[nvtx];
        boolean[] beenthere = new boolean[nvtx];
        // Maps atom index to walk position while walking; closeRings reads it afterwards.
        int[] smilesPos = new int[nvtx];
        int[] ranks = new int[nvtx];
        canonicalize(flags, ranks);
        int i;
        if (startingIndex >= 0 && startingIndex < molecule.getAtomCount()) {
            i = startingIndex;
        } else {
            // start with the canonically smallest atom
            i = findSmallestRankUnvisitedAtom(ranks, beenthere);	
        }

        while (seqcnt < nvtx && i!=-1) {
            smilesAtoms[seqcnt] = i;
            // Overwrites the invariant value at this position with output flags. canonicalize has
            // already consumed the invariants by this point.
            flags[seqcnt] = 0;
            
            MolAtom atom = molecule.getAtom(i);
            
            int numclosedRings;
            // The 'c' query property opens a ring cluster group only when newSp allows a new
            // group. That is the case at the very start, or after a fragment whose count differed
            // from the next one.
            if (((numclosedRings = atom.getQPropAsInt("c")) > 0) && newSp) {  
                flags[seqcnt] |= F_BEGINCLG;
            }
            
            int qarom_ = atom.getQueryAromaticity();
            originalQueryAromaticity[i] = qarom_;
            boolean aromatic = false;
            // Atoms with query aromaticity 2 or 3 skip aromatic detection. In SMILES mode the loop
            // stops at the first aromatic bond. In SMARTS mode it keeps going, so a combined
            // single-or-aromatic or double-or-aromatic bond can still set the local aromatic hint.
            if (qarom_ != 2 && qarom_ != 3) {
                for (int k = ctab[i].length-1; k >= 0; --k) {		
                    int s = btb2[i * nvtx + ctab[i][k]] & TYPE_MASK; 
                    if ((s & TYPE_MASK) == AROMATIC) {
                        flags[seqcnt] |= F_AROMATIC;
                        if (!querySmarts) {
                            break;
                        }
                    } else if (s == SINGLE_OR_AROMATIC || s == DOUBLE_OR_AROMATIC) {
                        aromatic = true;
                    }
                }
            }
            
            int iAtno      = atom.getAtno();
            boolean dummy = iAtno == 238;
            iAtno        = iAtno & 0x7F; 
            // Absolute value of the first listed oxidation state, or 4 when none is listed; it
            // feeds the SMARTS aromaticity test below.
            int propo       = MolAtom.numoxstatesOf(iAtno) > 0 ? Math.abs(MolAtom.oxstateOf(iAtno, 0)) 	: 4;
            
            // In SMARTS mode, a non-aromatic atom with query aromaticity 0 and no query string is
            // set to query aromaticity 3, which is written later as [#n]. This happens when its
            // propo is above 1 and its twicesumbonds is below 4, or when it touches a combined
            // aromatic query bond. The old value was saved above for restoreMolecule.
            if (querySmarts && !atom.isNobleGas() && !dummy && (qarom_ == 0) && (flags[seqcnt] & F_AROMATIC) == 0
                    && atom.getQuerystr() == null && (iAtno!=113)
                    && (propo > 1 && atom.twicesumbonds(true, false) < 4 || aromatic)) {
            	atom.setQueryAromaticity(3);
            }
            
            atom.getValenceProp();
            atom.getImplicitHcount();
            // set the traversal order for SMILES
            smilesPos[i] = seqcnt;
            beenthere[i] = true;
            // With no unvisited neighbor, either the fragment ends because no branch is open, or
            // the walk returns to the last branching atom.
            if (countUnvisitedNeighbors(ctab[i], beenthere) == 0) {
                if (branchActive <= 0) {
                    // end of a fragment
                    int cb2atom = 0;
                    // Except on the last atom, the fragment gets an end mark and the walk jumps to
                    // the lowest ranked unvisited atom anywhere. If that atom's 'c' count equals
                    // the current one, newSp stays false and the cluster group stays open across
                    // the '.'. Otherwise an open group is closed here.
                    if (seqcnt != nvtx-1) {
                        flags[seqcnt] |= F_ENDFRAG;
                        i = findSmallestRankUnvisitedAtom(ranks, beenthere);
                        cb2atom = molecule.getAtom(i).getQPropAsInt("c");
                    }
                    if (numclosedRings != cb2atom) {
                        newSp = true;
                        if (numclosedRings > 0) {
                            flags[seqcnt] |= F_ENDCLG;
                        }
                    } else {
                        newSp = false;
                    }
                    // i already points at the next fragment's start, so the loop continues without
                    // the neighbor step.
                    ++seqcnt;
                    continue;
                }
                // back to the last branching atom
                flags[seqcnt] |= F_ENDBRANCH;
                --branchActive;
                i = branchStack[branchActive];
            }

            // the next atom is the smallest ranked unvisited neighbor
            int next = findSmallestRankUnvisitedAtom(ranks, beenthere, ctab[i]);	
            if (next == -1) {
                continue;
            }
            newSp = false;
            
            int prevbonds = rbcnt;
            
            // j is another unvisited neighbor of i that lies on a ring through next, found by a
            // path search over unvisited atoms. A value of -1 means the bond to next is not on
            // such a ring.
            int j = findUnvisitedRing(i, next, beenthere, scratch);
            if(j != -1) { 					
                int s = btb2[i * nvtx + j] & TYPE_MASK; 		
                // Swapping makes the walk follow the double or triple bond and leaves the other
                // bond as the ring closure. If i–next is single and i–j is double, the walk goes
                // to j and i–next is closed by a digit.
                if(s == 2 || s == 3) {
                    // a double or triple bond should not be a ring closure
                    int tmp = next; 
                    next = j;
                    j = tmp;							
                }
                // Records the pair (i, j) and every other unvisited ring neighbor of i, excluding
                // next.
                rbcnt = pushRings(i, j, next, rbcnt, rp, beenthere, scratch);  
            }
            // branch if more than one neighbor is unvisited besides the opened rings
            if (countUnvisitedNeighbors(ctab[i], beenthere) - ((rbcnt - prevbonds)/2) > 1) {
                flags[seqcnt] |= F_BEGINBRANCH;
                branchStack[branchActive++] = i;
            }

            // The bond to next is walked as a chain bond, so any pair (i, next) recorded earlier
            // is dropped.
            rbcnt = removeRingClosure(rp, rbcnt, i, next);
            // Stores the type of the chain bond to next above BOND_SHIFT, plus one, so a single
            // bond gives 2 << 6.
            flags[seqcnt] |= (long) (((btb2[i * nvtx + next] & TYPE_MASK) + 1) << BOND_SHIFT);
            i = next;
            ++seqcnt;
        }

        // The same pair can be pushed from more than one atom; only its first occurrence is kept.
        rbcnt = removeSuperfluousRings(rp, rbcnt);

        // Ring numbers are assigned only after a complete walk, because smilesPos must hold every
        // atom's position.
        if (seqcnt == nvtx) {
            closeRings(rbcnt, rp, ringAtoms, btb2, smilesPos);
        }
        return(seqcnt);
        
    }

    int[] getSmilesAtomOrder() {
        return smilesAtoms;
    }

    /**
     * Writes the final string from the walk results, one SMILES position at a time. Each position
     * can get a cluster '(' , a slash from the recipe, the atom text and its ring-closure digits.
     * Then come a ')' for a branch or cluster end, and then either '.' or '(' and the bond to the
     * next atom. Features that plain SMILES cannot express throw a MolExportException unless
     * querySmarts is on.
     */
    private void generateSmilesString(int[] branchStack, int[][] ringAtoms) throws MolExportException {
        MoleculeGraph graph = molecule;
        boolean wrpar = wrparEnabled;
        boolean wrdbs = wrdbsEnabled;
        final int vertexCount = smilesAtoms.length;
        int branchActive = 0;
        for (int i=0; i<vertexCount; ++i) {
            int ids = smilesAtoms[i]; // the real atom id in the graph
            MolAtom graphAtom = graph.getAtom(ids);
            int atno = graphAtom.getAtno(); 
            long flags = atomFlags[i];
            boolean isaromatic = (flags & F_AROMATIC) != 0;
            int qarom = 0;
            // Cluster groups exist only in SMARTS, so in SMILES mode the call throws.
            if ((flags & F_BEGINCLG) != 0) {
                if (!querySmarts) {
                    throwMolExportException(graph);
                }
                stringBuffer.append('(');
            }

            // Option z writes just the element symbol, lower-cased for aromatic atoms, with no
            // brackets, charge or stereo. Atomic number 0 writes nothing here.
            if (simplestForm) {
                if (atno > 0) {
                    String symbol = MolAtom.symbolOf(atno);
                    if (isaromatic) {
                        symbol = symbol.toLowerCase();
                    }
                    stringBuffer.append(symbol);
                }
            } else {
                if (querySmarts) {
                    if (!(forceQuerySmarts || canBeDescribedBySmarts(graphAtom))) {
                        throwMolExportException(graph);
                    }
                } else {
                    if (!canBeDescribedBySmiles(graphAtom)) {
                        throwMolExportException(graph);
                    }
                }
                // atoms which may be written without brackets
                boolean common = (atno >= 5 && atno < 10 ||
                            atno >= 15 && atno < 18 ||
                            atno == 35 ||
                            atno == 53 ||
                            atno == 112 ||
                            atno == 117) && graphAtom.getRadical() == 0 && !graphAtom.hasValenceError();

                // N, P and S stay bracket-free only with their plain valence. N or P with a
                // valence other than 3 and some implicit H forces brackets, as does S with a
                // valence other than 2 and some H, or any valence of 0. For example, S with
                // valence 4 and one implicit H is written in brackets.
                if (common && !isaromatic && (atno == 7 || atno == 15 || atno == 16)) {
                    int valence = graphAtom.getValence();
                    int hCount = graphAtom.getImplicitHcount();
                    if ((atno == 15 || atno == 7) && ((valence != 3 && hCount != 0) || valence == 0)) {
                        common = false;
                    }
                    if (atno == 16 && ((valence != 2 && hCount != 0) || valence == 0)) {
                        common = false;
                    }
                }
                // Atomic numbers 112 and 117 are written as 'A' in SMARTS and '*' in SMILES; other
                // atoms use their element symbol.
                String graphStr = atno != 112 && atno != 117 ? MolAtom.symbolOf(atno) : querySmarts ? "A" : "*";
                qarom = graphAtom.getQueryAromaticity();
                // Aromatic atoms are lower-cased unless they are N, P, As or B with implicit
                // hydrogens in SMILES mode; those must be bracketed together with their H. Atomic
                // numbers 110 and 238 are not lower-cased; they get query aromaticity 1 instead,
                // which restoreMolecule reverts.
                if (isaromatic && qarom == 0) {
                    if (atno != 7 && atno != 15 && atno != 33 && atno != 5 || graphAtom.getImplicitHcount() == 0
                            || querySmarts) {
                        if (atno != 110 && atno != 238) {
                            if (atno != 112 && atno != 117) {
                                graphStr = graphStr.toLowerCase();
                            } else {
                                graphStr = querySmarts ? "a" : "*";
                            }
                        } else {
                            graphAtom.setQueryAromaticity(1);
                        }
                    } else {
                        // aromatic atom with implicit hydrogens is written in brackets
                        common = false;
                    }
                } else if (qarom == 1) {
                	if (atno != 112 && atno != 117) {
                        graphStr = graphStr.toLowerCase();
                	} else {
                		graphStr = querySmarts ? "a" : "*";
                	}
                } else if (qarom == 3) {
                    if (atno != 112 && atno != 117) {
                    	graphStr = new StringBuffer().append("[#").append(String.valueOf(atno)).append("]").toString();
                    } else {
                        graphStr = "*";
                    }
                }
                // The slash in front of the atom comes from the recipe of this position. If the
                // last character is a '-', written for a single bond between aromatic atoms, it is
                // replaced by the slash rather than followed by one.
                if (wrdbs) {
                    int recipe = dbsActiveAtoms[i];
                    if((recipe & 0x01) != 0) { // has bonds with double bond stereo
                        int len = stringBuffer.length();
                        if(((len-1) > 0) && (stringBuffer.charAt(len-1) == '-')) {
                            stringBuffer.setCharAt(len-1, ((recipe & 0x02) != 0) ? '/' : '\\');
                        } else {
                        	stringBuffer.append((recipe & 0x02) != 0 ? '/' : '\\');
                        }
                        if((recipe & 0x04) != 0) {
                            // write unspec flag
                            if (!querySmarts) {
                                throwMolExportException(graph);
                            }
                            stringBuffer.append('?');
                        }
                    }
                }

                // stereo parity
                int sProp_ = graphAtom.getFlags() & 0xffc0000;
                if(wrpar) {
                    sProp_ |= tetrahedralMol2Smi(smilesAtoms[i], ringAtoms);
                }
                // wph and wpl both force the bracket form. wph covers a charge, a mass number or
                // stereo bits. wpl covers atomic numbers 113 and 114, a masked 110, a query
                // string, or SMARTS properties other than 'a'.
                boolean wph = graphAtom.getCharge() != 0 ||
                        graphAtom.getMassno() != 0 ||
                        sProp_ != 0;
                boolean wpl = (atno > 112 && atno <= 114) || (atno & 0x7f) == 110 || graphAtom.getQuerystr()!=null || graphAtom.hasSMARTSPropsExcluding("a");
                if (common && !wph && !wpl && (atno <= 109 || atno == 112 || atno == 117)) {
                    stringBuffer.append(graphStr);
                } else if (atno == 115) {
                    CGraph parent = graphAtom.getParent().getParent();
                    if (parent==null) {
                    	if (!querySmarts) {
                    		stringBuffer.append("[*]");
                    	} else {
                    		stringBuffer.append("[$([#1,*])]");
                    	}
                    } else {
                    	RgMolecule rgmol = (parent instanceof RgMolecule) ? ((RgMolecule)parent) : ((RgMolecule)parent.getParent());
                    	int idx = rgmol.findRgroupIndex(graphAtom.getRgroup());
                    	int memberCount = (idx>=0) ? rgmol.getRgroupMemberCount(idx) : 0;
                    	// Each R-group member is exported as a recursive SMARTS alternative inside
                    	// one bracket atom, e.g. [$([#6]),$([#7])].
                    	if (memberCount>0) {
                    		stringBuffer.append("[");
                    		// Every member but the last is closed by '),' and the last one by the
                    		// ')]' after the loop. Two members therefore give '[$(' m0 '),$(' m1
                    		// ')]'.
                    		for (int memberIndex=0; memberIndex<memberCount; ++memberIndex) {
                    			stringBuffer.append("$(");
                    			stringBuffer.append(rgmol.getRgroupMember(idx, memberIndex).toFormat("smarts").trim());
                    			if (memberIndex<memberCount-1) {
                    				stringBuffer.append("),");
                    			}
                    		}
                    		stringBuffer.append(")]");
                    	} else if (!querySmarts) {
                    		stringBuffer.append("[*]");
                    	} else {
                        	stringBuffer.append("[$([#1,*])]");
                        }
                    }
                } else if (atno != 111) {
                    if(atno == 0) {
                        stringBuffer.append("[#0]");
                    } else if (atno == 112 && !wph && !wpl) {
                        stringBuffer.append(graphStr);
                    } else if (querySmarts) {
                    	stringBuffer.append(graphAtom.getAtomSymbol(17, sProp_, null, null));
                    } else {
                    	stringBuffer.append(graphAtom.getAtomSymbol(1, sProp_, null, null));
                    }
                }
            }
            
            // ring closures
            int[] btb2 = bondTable2;
            int[][] btab = graph.getBtab();
            int[] rings = ringNumbers[ids];
            for (int j=rings.length-1; j>=0; --j) {
                int k = rings[j];
                if (k != -1) {
                	int atom2 = ringAtoms[ids][j];
                	int bond = btb2[ids * vertexCount + atom2];
                	int btype = bond & TYPE_MASK;
                	MolAtom nextAtom = graph.getAtom(atom2);
                	int qarom2 = nextAtom.getQueryAromaticity();
                	String querystr2 = graph.getBond(btab[ids][atom2]).getQuerystr();

                	// query bonds of query atoms are written first
                	if (querySmarts && (graphAtom.getQuerystr()!=null || nextAtom.getQuerystr()!=null)) {
                		appendBond(stringBuffer, bond, querystr2, querySmarts, graph);
                	}

                	// Single and aromatic closures need no symbol, and neither does a
                	// single-or-aromatic closure between two atoms with query aromaticity 3. Other
                	// types are written before the digit.
                	if (btype != 1 && btype != AROMATIC && (btype != SINGLE_OR_AROMATIC || qarom != 3 || qarom2 != 3)) {
                		appendBond(stringBuffer, bond, querystr2, querySmarts, graph);
                	}
                	
                    // A single closure between two aromatic atoms gets an explicit '-' so it is
                    // not read as aromatic. Otherwise a ring-slot recipe may put a slash there.
                    if (btype == 1) {
                        if (isaromatic && (atomFlags[ctab2smi[atom2]] & F_AROMATIC) != 0) {
                            stringBuffer.append('-');
                        } else if(wrdbs) {
                            // double bond stereo on the ring closure
                            int recipe = dbsActiveRingNumbers[i][j];
                            if((recipe & 0x01) != 0) {
                                stringBuffer.append((recipe & 0x02) != 0 ? '/' : '\\');
                                if((recipe & 0x04) != 0) {
                                    // write unspec flag
                                    if (!querySmarts) {
                                        throwMolExportException(graph);
                                    }
                                    stringBuffer.append('?');
                                }
                            }
                        }
                    }
                    
                    // Numbers from 10 up need the '%' prefix, so ring 12 is written '%12' and ring
                    // 9 just '9'.
                    if (k >= 10) {
                        stringBuffer.append('%');
                    }
                    stringBuffer.append(k);    
                }
            }
            int nextAtomIndex = i+1;
            int nextId = (nextAtomIndex < vertexCount) ? smilesAtoms[nextAtomIndex] : -1;
            
            int branch = (int) (flags >> 4 & 0xf) - 1;
            boolean hasBondedBranchEdge = false;
            // Closes the branch; with option z an empty '()' pair is cut away.
            if ((flags & F_ENDBRANCH) != 0) {
                stringBuffer.append(')');
                if(simplestForm) {
                    // remove the empty branch
                    int len = stringBuffer.length();
                    if((stringBuffer.charAt(len-2))=='(') {
                        stringBuffer.setLength(len-2);
                    }
                }
                
                // branchStack holds the SMILES positions of open branching atoms; the top entry is
                // the atom this branch returns to.
                int activearom = branchStack[branchActive - 1];

                // When the chain after the branch joins two aromatic atoms by a single bond, that
                // bond is written here. It becomes a '-' or the slash from this position's recipe.
                // hasBondedBranchEdge then stops the bond code below from writing it again.
                if(branch == 1 && nextId != -1 && ((flags & F_BEGINBRANCH) == 0) && ((atomFlags[i + 1] & atomFlags[activearom] & F_AROMATIC) != 0)) {
                    // single bond between aromatic atoms after the branch
                    if (wrdbs) {
                        int recipe = dbsActiveAtoms[i];
                        if ((recipe & 0x01) != 0) {
                            stringBuffer.append((recipe & 0x02) != 0 ? '/' : '\\');
                            if ((recipe & 0x04) != 0) {
                                if (!querySmarts) {
                                    throwMolExportException(graph);
                                }
                                stringBuffer.append('?');
                            }
                        } else {
                            stringBuffer.append('-');
                        }
                    } else {
                        stringBuffer.append('-');
                    }
                    hasBondedBranchEdge = true; 
                }
            }

            if ((flags & F_ENDCLG) != 0) {
                // closing bracket of the ring cluster
                if (!querySmarts) {
                    throwMolExportException(graph);
                }
                stringBuffer.append(')');
            }

            // Nothing follows the last atom, so no bond is written.
            if (nextId == -1) {
                return;
            }
             
            // A fragment end is written as '.' with no bond.
            if ((flags & F_ENDFRAG) != 0) {
                stringBuffer.append('.');
            } else {
               // Opens a branch after this atom. If the atom also ends a branch, the current top
               // is duplicated so the pop just below still returns to the same branching atom.
               if ((flags & F_BEGINBRANCH) != 0) {
                    stringBuffer.append('(');
                    if ((flags & F_ENDBRANCH) == 0) {
                        branchStack[branchActive++] = i;
                    } else {
                        branchStack[branchActive] = branchStack[branchActive - 1];
                        ++branchActive;
                    }
                }

                int startAtomIndex;
                // After a branch end, the next atom bonds to the branching atom. ids, graphAtom,
                // aromaticity and qarom are therefore switched to that atom before the bond is
                // looked up.
                if ((flags & F_ENDBRANCH) != 0) {
                    // go back to the last branching atom
                    startAtomIndex = (branchActive - 1 >= 0) ? branchStack[branchActive - 1]
                        : branchStack[branchActive];
                    --branchActive;

                    ids = smilesAtoms[startAtomIndex]; 
                    graphAtom = graph.getAtom(ids);
                    isaromatic = (atomFlags[startAtomIndex] & F_AROMATIC) != 0;
                    qarom = graphAtom.getQueryAromaticity();
                } else {
                    startAtomIndex = i;
                }
                // write the bond to the next atom
                int bond2 = btb2[ids * vertexCount + nextId];
                int s = bond2 & TYPE_MASK; 
                String querystring2 = graph.getBond(btab[ids][nextId]).getQuerystr();
                MolAtom nextGraphAtom = graph.getAtom(nextId);
                // In SMARTS mode, bonds touching a query atom are written as stored. The other
                // cases below decide whether the symbol may be left out.
                if (querySmarts && (graphAtom.getQuerystr()!=null || nextGraphAtom.getQuerystr()!=null)) {
                	appendBond(stringBuffer, bond2, querystring2, querySmarts, graph);
                } else {
                    boolean nextAromatic = (atomFlags[nextAtomIndex] & F_AROMATIC) != 0;
                    int qarom2 = nextGraphAtom.getQueryAromaticity();
                    int bindex2 = bondTable[smilesAtoms[startAtomIndex]][nextId];
                    boolean inRing = wrdbsEnabled ? (dbsActiveBonds[bindex2][0] & FRING) != 0 : ringbond[bindex2];
                    boolean nextHasDbs = wrdbsEnabled && (dbsActiveAtoms[nextAtomIndex] & 0x01) != 0;

                    // A single bond is written when it carries extra flags. It is also written
                    // when both ends count as aromatic, so it is not read as aromatic, unless the
                    // next atom gets a slash or the branch code already wrote it.
                    if (s == 1 && (bond2 != 1
                            || (isaromatic || (qarom > 0 && qarom != 2))
                            && (nextAromatic || (qarom2 > 0 && qarom2 != 2))
                            && !nextHasDbs && !hasBondedBranchEdge)) {
                        appendBond(stringBuffer, bond2, querystring2, querySmarts, graph);
                    } 
                    // An aromatic bond is left out only inside a ring between two aromatic atoms,
                    // and only when it has no extra flags.
                    if (s == AROMATIC && (!inRing || !isaromatic || !nextAromatic || bond2 != AROMATIC)) {
                        appendBond(stringBuffer, bond2, querystring2, querySmarts, graph);
                    }
                    // A single-or-aromatic bond is left out only when it has no extra flags and
                    // both ends are aromatic or have query aromaticity 1 or 3.
                    if (s == SINGLE_OR_AROMATIC && (bond2 != SINGLE_OR_AROMATIC
                            || !isaromatic && qarom != 1 && qarom != 3
                            || !nextAromatic && qarom2 != 1 && qarom2 != 3)) {
                        appendBond(stringBuffer, bond2, querystring2, querySmarts, graph);
                    }
                    // Double, triple, single-or-double, double-or-aromatic and type 0 bonds are
                    // always written.
                    if (s == 0 || s == 2 || s == 3 || s == SINGLE_OR_DOUBLE || s == DOUBLE_OR_AROMATIC) {
                        appendBond(stringBuffer, bond2, querystring2, querySmarts, graph);
                    }
                }
            }
        }
    }

    /**
     * Appends one bond symbol. A QUERY_STR entry writes the raw query string and then throws in
     * SMILES mode. Otherwise, types 0 and 5 to 7 and the ring or chain topology bits are allowed
     * only in SMARTS. Topology is written first as '@' or '!@' and repeated before the second
     * choice of a combined type, so a single-or-double ring bond gives '@-,@='. Type 0 with
     * topology writes only the topology prefix.
     */
    static void appendBond(StringBuffer stringBuffer, int bond2, String querystring2, boolean querySmarts, MoleculeGraph graph) throws MolExportException {
    	if ((bond2 & QUERY_STR) == QUERY_STR) {
        	stringBuffer.append(querystring2);
        	if (!querySmarts) {
        		throwMolExportException(graph);
        	}
        	return;
        }
        // query bond types and ring topology can only be written in SMARTS
        int t = bond2 & TYPE_MASK;
        if ((t > 4 || t < 1) && !querySmarts) {
            throwMolExportException(graph);
        }
        // 0x200: ring bond, 0x400: chain bond
        int topology = bond2 & 0x600;
        if (topology != 0 && !querySmarts) {
            throwMolExportException(graph);
        }
        if (topology == 0x200) {
        	stringBuffer.append("@");
        } else if (topology == 0x400) {
        	stringBuffer.append("!@");
        }
        if (t == 1) {
        	stringBuffer.append("-");
        } else if (t == 2) {
        	stringBuffer.append("=");
        } else if (t == 3) {
        	stringBuffer.append("#");
        } else if (t == 4) {
        	stringBuffer.append(":");
        } else if (t == 0 && topology == 0) {
        	stringBuffer.append("~");
        } else if (t == SINGLE_OR_DOUBLE) {
        	stringBuffer.append("-,");
            if (topology == 0x200) {
            	stringBuffer.append("@");
            } else if (topology == 0x400) {
            	stringBuffer.append("!@");
            }
        	stringBuffer.append("=");
        } else if (t == SINGLE_OR_AROMATIC) {
        	stringBuffer.append("-,");
            if (topology == 0x200) {
            	stringBuffer.append("@");
            } else if (topology == 0x400) {
            	stringBuffer.append("!@");
            }
        	stringBuffer.append(":");
        } else if (t == DOUBLE_OR_AROMATIC) {
        	stringBuffer.append("=,");
            if (topology == 0x200) {
            	stringBuffer.append("@");
            } else if (topology == 0x400) {
            	stringBuffer.append("!@");
            }
        	stringBuffer.append(":");
        }
    }

    /**
     * Adds the ring bond pairs starting at the given atom to the ring bond list.
     * @return the new length of the ring bond list
     */
    private int pushRings(int travCtr_i, int other, int nonRing, 
                int rbcnt, int[] rp, boolean[] beenthere, boolean[] scratch) {
        rp[rbcnt++] = travCtr_i;
        rp[rbcnt++] = other;
        int[] nbs = this.connectionTable[travCtr_i];
        // The pair (atom, other) always goes in. Each further unvisited neighbor other than
        // nonRing and other is added only when findUnvisitedRing finds a ring through it.
        for(int j = 0; j < nbs.length; ++j) {
            int neigh = nbs[j];
            if(neigh == nonRing || neigh == other || beenthere[neigh])
                continue;
            int isOnRing = findUnvisitedRing(travCtr_i, neigh, beenthere, scratch); 
            if (isOnRing >= 0) {
        		rp[rbcnt++] = travCtr_i;
        		rp[rbcnt++] = neigh;
        	}
        }
        return rbcnt;

    }

    private int removeRingClosure(int[] rp, int rbcnt, int initvtx, int ringvtx) {
		// Scans the pairs from the end and removes every pair equal to (initvtx, ringvtx) in that
		// direction by shifting the tail down two places. The reversed pair stays.
		for(int pair = rbcnt; pair >= 2;) {
            int toAtom = rp[--pair];
			if(rp[--pair] == initvtx && toAtom == ringvtx) {	// throw out the pair
				rbcnt -= 2;
				System.arraycopy(rp, pair + 2, rp, pair, rbcnt - pair);
			}
		}
		return( rbcnt );
    }

    /**
     * Removes duplicated ring bond pairs from the ring bond list.
     * @param rp ring bond list
     * @param rbcnt length of the ring bond list
     * @return new length of rp
     */
    private int removeSuperfluousRings(int[] rp, int rbcnt) {
        // For each pair, starting from the end, looks for an equal earlier pair; if one exists,
        // the later pair is shifted out. The comparison depends on direction, so (a, b) and (b, a)
        // are both kept.
        for(int pair = rbcnt; pair >= 2;) {
            int to = rp[--pair];
            int fromatom = rp[--pair];
            for(int pair2 = pair; pair2 >= 2;) {
                int to2 = rp[--pair2];
                if (rp[--pair2] == fromatom && to2 == to) {	// throw out the pair
                    rbcnt -= 2;
                    System.arraycopy(rp, pair + 2, rp, pair, rbcnt - pair);
                    break;
                }
            }
        }
        return rbcnt;
    }

    /** 
     * Writes the numbers of ring closure bonds into the ringNumbers array.
     * @param rbcnt length of the ring bond list
     * @param rp ring bond list
     * @param arr ring atoms array
     * @param btb2 bond table by atom pairs
     * @param smilesPos smiles position of the atoms
     */
    private void closeRings(int rbcnt, int[] rp, int[][] arr, int[] btb2, int[] smilesPos) {
    	int[][] rngrec = this.ringNumbers;
        // Pairs are taken from the end of rp and numbered from rbcnt/2 down to 1, so the first
        // pair pushed gets ring number 1; three pairs receive 3, 2 and 1. Each end takes its first
        // free slot and stores the other atom in the same slot of arr, so each pair has its own
        // number. When atom1 already held a closure, fixUniqueness may swap numbers.
        for (int ringnr = rbcnt / 2; ringnr > 0; ringnr--) {
            int atom2 = rp[--rbcnt];
            int atom1 = rp[--rbcnt];
            int pos2 = smilesPos[atom2];
            int pos1 = smilesPos[atom1];
            int[] rings2 = rngrec[atom2];
            int slot2;
            for (slot2 = 0; slot2 < rings2.length && rings2[slot2] != -1; slot2++);
            rings2[slot2] = ringnr;
            arr[atom2][slot2] = atom1;
            int[] rings1 = rngrec[atom1];
            int slot1;
            for (slot1 = 0; slot1 < rings1.length && rings1[slot1] != -1; slot1++);
            rings1[slot1] = ringnr;
            arr[atom1][slot1] = atom2;
            if (slot1 != 0) {
                fixUniqueness(pos2, slot2, pos1, slot1, arr);
            }
        }
    }

    /**
     * Scans the atoms strictly between atom1 and atom2 in SMILES order. Suppose one of them
     * carries the number from atom1's previous slot. The new closure to atom2 then takes that
     * number and the in-between atom takes atom1's current number. atom1's partners in the two
     * slots are swapped, so its numbers and partners still match at both ends. The same check then
     * repeats for the slot before.
     */
    private void fixUniqueness(int pos2, int slot2, int pos1, int slot1, int[][] arr) {
        int[][] rngrec = this.ringNumbers;
        int atom1 = smilesAtoms[pos1];
        int atom2 = smilesAtoms[pos2];
        for (int p = pos1 + 1; p < pos2; p++) {
            int[] rings = rngrec[smilesAtoms[p]];
            for (int r = 0; r < rings.length; r++) {
                int nr = rings[r];
                if (nr != -1) {
                    int prev = slot1 - 1;
                    if (nr == rngrec[atom1][prev]) {
                        rngrec[atom2][slot2] = rngrec[atom1][prev];
                        rings[r] = rngrec[atom1][slot1];
                        int tmp = arr[atom1][prev];
                        arr[atom1][prev] = arr[atom1][slot1];
                        arr[atom1][slot1] = tmp;
                        if (prev > 0) {
                            fixUniqueness(pos2, slot2, pos1, prev, arr);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Finds the unvisited atom with the smallest rank.
     * @param ranks canonical ranks
     * @param beenthere visited atoms
     * @return the atom index, or -1 if all atoms are visited
     */
    private int findSmallestRankUnvisitedAtom(int[] ranks,  
                boolean[] beenthere) 
    {
        // Lowest rank among all unvisited atoms. On equal ranks the lowest index wins, because
        // only a strictly smaller rank replaces the current choice.
        int chosenidx = -1;
        int minrank = 0;
        for (int i=0; i<ranks.length; ++i) {
            if (!beenthere[i]) {
                if (chosenidx == -1 || ranks[i] < minrank) {
                    minrank = ranks[i];
                    chosenidx = i;
                }
            }
        }
        return chosenidx;
    }
    
    /**
     * Finds the unvisited neighbor with the smallest rank.
     * @param ranks canonical ranks
     * @param beenthere visited atoms
     * @param nbs neighbors
     * @return the atom index, or -1 if all neighbors are visited
     */
    private int findSmallestRankUnvisitedAtom(int[] ranks,  
                boolean[] beenthere, 
                int [] nbs)
    {
        int chosenidx = -1;
        // minrank starts above the atom count, so any neighbor rank below it is accepted.
        int minrank = beenthere.length+1;
        for (int i=0; i<nbs.length; ++i) {
            int neighbor = nbs[i];
            if (!beenthere[neighbor]) {
                if (ranks[neighbor] < minrank) {
                    minrank = ranks[neighbor];
                    chosenidx = neighbor;
                }
            }
        }
        return chosenidx;   
    }
    
    /**
     * Counts the unvisited neighbors.
     * @param nbs neighbors
     * @param beenthere visited atoms
     * @return number of unvisited neighbors
     */
    private int countUnvisitedNeighbors(
                int [] nbs,  
                boolean[] beenthere) 
    {
    	int cntr = 0;
        for (int i=nbs.length-1; i>=0; --i) {
            int neigh = nbs[i];
            if (!beenthere[neigh]) {
                ++cntr;
            }
        }
        return cntr;
    }

	/**
	 * Finds an unvisited neighbor k of vtxi (other than vtxj) such that k and vtxj are connected
	 * through unvisited atoms, i.e. there is a ring [vtxi-vtxj...k-vtxi].
	 * @param vtxi
	 * @param vtxj
	 * @param beenthere visited atoms
	 * @param scratch scratch array
	 * @return the neighbor closing the ring, or -1 if there is no such ring
	 */
	private int findUnvisitedRing(int vtxi, int vtxj, boolean[] beenthere, boolean[] scratch) {
		// Each candidate k gets a fresh copy of the visited flags in scratch. areConnected marks
		// atoms as it searches, and a failed search must not block the next candidate. vtxj itself
		// must be unvisited to be reached.
		int neighs[] = this.connectionTable[vtxi];
		for(int l = 0; l < neighs.length; ++l) {
			int k = neighs[l];
			if(k != vtxj && !beenthere[k]){
			    System.arraycopy( beenthere, 0, scratch, 0, beenthere.length);
                if (areConnected(vtxi, k, vtxj, scratch)) {
                    return k;
                }
			}
		}
		return -1;
	}

    /**
     * Tests whether middle and end are connected through unvisited atoms, not going back to start.     
     * @param start
     * @param middle
     * @param end
     * @param beenthere visited atoms, updated during the search
     * @return true if they are connected
     */
    private boolean areConnected(int start, int middle, int end, boolean[] beenthere) {
        // Depth-first search from middle that never steps straight back to start. Each atom is
        // marked before it is entered, so no atom is explored twice and the recursion depth is
        // bounded by the atom count.
        int[] neighs = connectionTable[middle];
        for(int l = 0; l < neighs.length; ++l) {
            int vt = neighs[l];
            if (vt != start && !beenthere[vt]) {
                beenthere[vt] = true; 
                if(vt == end || areConnected(middle, vt, end, beenthere)) {
                    return true;
                } 
            }
        }
        return false;
    }

    /**
     * Builds the n*n pair table, which for 1000 atoms is a million ints. Each row is first filled
     * with -1 by copying a prepared row. Each bond is then written from both ends with its flags
     * masked by 0x6e7.
     */
    private void createBtab2() {
    	MoleculeGraph molecule = this.molecule;
        int nah = molecule.getNodeCount();
        int[][] ctab = this.connectionTable;
        int[][] btab = this.bondTable;
    	int btb2[] = this.bondTable2 = new int[nah*nah];
    	int[] empty = new int[nah];
    	for(int i=0;i<nah;i++)
    		empty[i] = -1;
    	for(int i=0; i<nah; i++)
    		System.arraycopy(empty, 0, btb2, i*nah, nah);

        for (int i = 0; i < nah; i++) {
            molecule.getNode(i);
            int[] neigh = ctab[i];
            for (int j = 0; j < neigh.length; j++) {
                int k = neigh[j];
                MolBond bond = molecule.getBond(btab[i][k]);
                int b = bond.getFlags() & 0x6e7;       
                // A bond with no type bits but a query string is marked QUERY_STR, so it is
                // written verbatim.
                if ((b & TYPE_MASK) == 0 && bond.getQuerystr() != null) {
                    b |= QUERY_STR;
                }
                btb2[k*nah+i] = b;
                btb2[i*nah+k] = b;
            }
    	}
    }

    /**
     * Calculates the SMILES parity of a tetrahedral center from the molecule parity.
     * @param atom the atom index
     * @param ringAtoms ring closure partners of the atoms
     * @return the bits which represent stereo parity
     */
    private int tetrahedralMol2Smi(int atom, int[][] ringAtoms) {
        // Converts the molecule parity to the SMILES sense for an atom with at most four
        // neighbors. It takes the parity sign of the neighbors in ascending index order. It then
        // rebuilds the order in which the neighbors appear around this atom in the text: the
        // preceding atom, the ring-closure partners in digit order, then the rest by position.
        // When the two signs differ, 0x10 and 0x20 are swapped. Parities other than 0x10 or 0x20
        // give 0.
        MoleculeGraph graph = molecule;
        
        if (connectionTable[atom].length > 4) {
        	return 0;
        }
        // index used for implicit and explicit hydrogens
        final int curat = connectionTable.length + H_OFFSET;
        final int ac = connectionTable.length;

        // SMARTS uses the local parity and SMILES the molecule parity. Bit 0x40 is kept aside and
        // put back at the end.
        int parity = (querySmarts ? molecule.getLocalParity(atom) :
            molecule.getParity(atom));
        boolean improper = (parity & 0x40) == 0x40;
        parity = parity & 0x30;

        if (parity != 0x10 && parity != 0x20) { 
            parity = 0;
        } else {
            boolean[] neighflags = new boolean[2];
            int[] neigh = orderMolType(atom, neighflags, connectionTable, graph);
            int n1 = neigh[0];
            int n2 = neigh[1];
            int n3 = neigh[2];
            int n4 = neigh[3];
            boolean has3Neighbors = neighflags[0];
            boolean isExplIdx = neighflags[1];

            // SMILES position of the explicit hydrogen, if the atom has one.
            int explNeigh = isExplIdx ? ctab2smi[neigh[4]] : -1;

            int sign = MolAtom.paritySign(n1, n2, n3, n4);
            int currAtmSmiIdx = ctab2smi[atom];
            int firstAtom = -1;

            // For an atom that is not first in the string, firstAtom is the nearest earlier
            // position held by a neighbor. Setting j to ac ends the outer loop.
            if(currAtmSmiIdx > 0) {
                // the nearest neighbor placed before the atom
                int[] placed = new int[4];
                int cnt = 0;
                for(int j = 0; j < 5; j++) {
                    if(neigh[j] < ac && ctab2smi[neigh[j]] < currAtmSmiIdx) {
                        placed[cnt++] = ctab2smi[neigh[j]];
                    }
                }
                for (int j=1; currAtmSmiIdx-j >= 0; ++j) {
                    for (int l=0; l < cnt; ++l) {
                        if (currAtmSmiIdx-j == placed[l]) {
                            firstAtom = currAtmSmiIdx-j;
                            j = ac;
                            break;
                        }
                    }
                }
            } else if(has3Neighbors) {
                firstAtom = currAtmSmiIdx;
            } else { 
                // take the last ring closure atom
                int lastRingAtom = -1;
                int ix = 0;
                int len = ringNumbers[atom].length;
                while(ringNumbers[atom][ix] >= 0 && ix < len) {
                    lastRingAtom = ctab2smi[ringAtoms[atom][ix++]];      
                }
                if(lastRingAtom >= 0) {
                    firstAtom = lastRingAtom;
                } else {
                    // the nearest neighbor placed after the atom
                    int[] neighPos = new int[4];
                    int cnt = 0;
                    for(int j = 0; j < 5; j++) {
                        if(neigh[j] < ac) {
                            neighPos[cnt++] = ctab2smi[neigh[j]];
                        }
                    }
                    for (int j=1; currAtmSmiIdx+j < ac; ++j) {
                        for (int l=0; l < cnt; ++l) {
                            if (currAtmSmiIdx+j == neighPos[l]) {
                                firstAtom = currAtmSmiIdx + j;
                                j = ac;
                                break;
                            }
                        }
                    }
                }
            }
            // number of ring connections
            int ctr = 0;
            for(int j = 0; j < ringNumbers[atom].length; j++) {
                if(ringNumbers[atom][j] >= 0) {
                    ctr++;
                }
            }
            int i1 = ctab2smi[n1];
            int i2 = ctab2smi[n2];
            int i3 = ctab2smi[n3];
            int i4 = n4 < ac ? ctab2smi[n4] : -1;
            int ii1;
            int ii2;
            int ii3;
            int ii4;
            // Maps each neighbor to its rank around the atom in the written text. Earlier
            // neighbors keep their position, ring partners take the positions right after the atom
            // in digit order, and later neighbors shift by the number of closures. With three
            // neighbors, the missing fourth takes the atom's own position. Take one closure at an
            // atom in position 5: a neighbor at 4, the ring partner at 9 and a chain neighbor at 6
            // become 4, 6 and 7.
            if(ctr == 0) {
                ii1 = i1;
                ii2 = i2;
                ii3 = i3;
                ii4 = has3Neighbors ? currAtmSmiIdx : isExplIdx ? explNeigh : i4;
            } else if(ctr == 1) {   
                int a2 = ctab2smi[ringAtoms[atom][0]];
                ii1 = i1 == firstAtom ? i1 : i1 == a2 ? currAtmSmiIdx+1 : i1 < currAtmSmiIdx ? i1 : i1+1;
                ii2 = i2 == firstAtom ? i2 : i2 == a2 ? currAtmSmiIdx+1 : i2 < currAtmSmiIdx ? i2 : i2+1;
                ii3 = i3 == firstAtom ? i3 : i3 == a2 ? currAtmSmiIdx+1 : i3 < currAtmSmiIdx ? i3 : i3+1;
                ii4 = has3Neighbors ? currAtmSmiIdx : isExplIdx ? (explNeigh < currAtmSmiIdx 
                ? explNeigh : explNeigh+1) : i4 == firstAtom ? i4 : i4 == a2 ? currAtmSmiIdx+1 : i4 < currAtmSmiIdx ? i4 : i4+1;
            } else if(ctr == 2) {
                int a2 = ctab2smi[ringAtoms[atom][1]];
                int a3 = ctab2smi[ringAtoms[atom][0]];
                ii1 = i1 == firstAtom ? i1 : i1 == a2 ? currAtmSmiIdx+1 : i1 == a3 ? currAtmSmiIdx+2 : i1 < currAtmSmiIdx ? i1 : i1+2;
                ii2 = i2 == firstAtom ? i2 : i2 == a2 ? currAtmSmiIdx+1 : i2 == a3 ? currAtmSmiIdx+2 : i2 < currAtmSmiIdx ? i2 : i2+2;
                ii3 = i3 == firstAtom ? i3 : i3 == a2 ? currAtmSmiIdx+1 : i3 == a3 ? currAtmSmiIdx+2 : i3 < currAtmSmiIdx ? i3 : i3+2;
                ii4 = has3Neighbors ? currAtmSmiIdx : isExplIdx ? (explNeigh < currAtmSmiIdx 
                ? explNeigh : explNeigh+2) : i4 == firstAtom ? i4 : i4 == a2 ? currAtmSmiIdx+1 : i4 == a3 ? currAtmSmiIdx+2 : i4 < currAtmSmiIdx ? i4 : i4+2;
            } else {
                int a2 = ctab2smi[ringAtoms[atom][2]];
                int a3 = ctab2smi[ringAtoms[atom][1]];
                int a4 = ctab2smi[ringAtoms[atom][0]];
                ii1 = i1 == firstAtom ? i1 : i1 == a2 ? currAtmSmiIdx+1 : i1 == a3 ? currAtmSmiIdx+2 : i1 == a4 ? currAtmSmiIdx+3 : i1 < currAtmSmiIdx ? i1 : i1+3;
                ii2 = i2 == firstAtom ? i2 : i2 == a2 ? currAtmSmiIdx+1 : i2 == a3 ? currAtmSmiIdx+2 : i2 == a4 ? currAtmSmiIdx+3 : i2 < currAtmSmiIdx ? i2 : i2+3;
                ii3 = i3 == firstAtom ? i3 : i3 == a2 ? currAtmSmiIdx+1 : i3 == a3 ? currAtmSmiIdx+2  : i3 == a4 ? currAtmSmiIdx+3 : i3 < currAtmSmiIdx ? i3 : i3+3;
                ii4 = has3Neighbors ? currAtmSmiIdx : isExplIdx ? (explNeigh < currAtmSmiIdx ? explNeigh : explNeigh+3) : i4 == firstAtom ? i4 : i4 == a2 ? currAtmSmiIdx+1 : i4 == a3 ? currAtmSmiIdx+2 : i4 == a4 ? currAtmSmiIdx+3 : i4 < currAtmSmiIdx ? i4 : i4+3;
            }
            // the first atom is placed to the front of the neighbor order

            if (sign != MolAtom.paritySign(ii1 == firstAtom ? curat+1 : ii1, 
                    ii2 == firstAtom ? curat+1 : ii2, 
                    ii3 == firstAtom ? curat+1 : ii3, 
                    ii4 == firstAtom ? curat+1 : ii4)) {                                        
                // ~parity & 0x30 swaps the two parity values, so 0x10 becomes 0x20 and 0x20
                // becomes 0x10.
                parity = ~parity & 0x30;
            }
            if(improper) {
                parity |= 0x40;
            }
        }
        return parity;
    }
    
    /**
     * Returns the neighbors of the atom in ascending order, hydrogens and the missing fourth
     * neighbor replaced by a large index. The fifth element is the hydrogen neighbor, if any.
     */
    private static int[] orderMolType(int atom, boolean[] neighflags, int[][] ctab, MoleculeGraph mol) {
        // neighflags[0] reports three neighbors and neighflags[1] an explicit hydrogen. Hydrogens
        // with mass number 0 and the missing fourth slot become ac+10, so they sort last. The
        // fifth entry is the hydrogen's real index, or ac+11 when there is none. The sort restarts
        // after each swap, so {7, ac+10, 2, ac+10} becomes {2, 7, ac+10, ac+10}.
        final int curat = ctab.length + H_OFFSET;
        int neigh[] = new int[5];
        neigh[4] = curat+1;
        int nHydrogen = -1;

        if(ctab[atom].length == 3) {
            neigh[3] = curat;
            neighflags[0] = true;
        }

        for(int nCtr = 0; nCtr < ctab[atom].length; nCtr++) {
            int nb = ctab[atom][nCtr];
            MolAtom atomH = mol.getAtom(nb);
            if(atomH.getAtno() == 1 && atomH.getMassno() == 0) {
                neigh[nCtr] = curat;
                neighflags[1] = true;
                nHydrogen = nb;
            } else {
                neigh[nCtr] = nb;
            }
        }
        
        // ascending order of the first four
        int nCtr = 1;
        do {
            if(neigh[nCtr-1] > neigh[nCtr]) {
                int tmp = neigh[nCtr-1];
                neigh[nCtr-1] = neigh[nCtr];
                neigh[nCtr] = tmp;
                nCtr = 1;
            } else {
                nCtr++;
            }
        } while(nCtr < 4);

        if(neighflags[1]) {
            neigh[4] = nHydrogen;
        }
        return neigh;
    }

    /**
     * Returns the first neighbor of ringneigh whose ringNumbers slots contain the value atom, or
     * -1 if there is none.
     */
    private int findOtherRingAtom(int atom, int ringneigh) {
        int[] neigh = connectionTable[ringneigh];
        int[][] rgs = ringNumbers;
        for (int l = 0; l < neigh.length; l++) {
            int n = neigh[l];
            int[] neigh2 = rgs[n];
            for (int m = 0; m < neigh2.length; m++) {
                if (neigh2[m] == atom) {
                    return n;
                }
            }
        }
        return -1;
    }

    private void initStereo1() {

        final int vertexCount = connectionTable.length;
        
        branchDepth = new int[vertexCount];
        int branchActive = 0;
        // For example, with a branch opened at position 2 and closed at position 4, positions 0 to
        // 5 get depths 0, 0, 0, 1, 1, 0.
        for(int order = 0; order < vertexCount; order++){
            branchDepth[order] = branchActive;
            if((atomFlags[order] & F_BEGINBRANCH)!=0)
                ++branchActive;
            if((atomFlags[order] & F_ENDBRANCH )!=0)
                --branchActive;
        }
    }

    /**
     * Sets up double bond stereo on dbsActiveBonds in stages. Bonds of type 0, 1 or 2 start
     * active, and grabDBSActiveBonds fills the ring data, end atoms and neighbor counts.
     * walkIslands then gives slash directions along conjugated chains, and the unspec passes run
     * only when some double bond has flag 0x80. Finally every bond is marked final and writeRecipe
     * turns the result into per-position recipes.
     */
    private void initStereo2(int[][] btab) {
        
        MoleculeGraph graph = molecule;
        int[][] rgrec = ringNumbers;
        
        final int cbonds = graph.getBondCount();
        
        int[][] dbsBonds = new int[cbonds][8];
        dbsActiveBonds = dbsBonds;
        
        boolean ws = false;
        
        for (int i=0; i < cbonds; ++i) {
            MolBond bond = graph.getBond(i);
            int bondtyp = bond.getType();
            int fl = bond.getFlags();

            if (bondtyp == 1 || bondtyp == 2 || bondtyp == 0) {
                dbsBonds[i][0] = FACTIVE;
            }
            // ws records whether any double bond has bond flag 0x80; only then are the unspec
            // passes run.
            if (bondtyp == 2 && (fl & 0x80) == 0x80) { 
                ws = true;
            }
        }
        
        int vertexCount = connectionTable.length;

        dbsActiveAtoms = new int[vertexCount];
        dbsActiveRingNumbers = new int[vertexCount][];
        
        for (int i=0; i<vertexCount; ++i) {
            // Ring-slot recipes are indexed by SMILES position but sized by that atom's slot
            // count, matching the slot loop in generateSmilesString.
            dbsActiveRingNumbers[i] = new int[rgrec[smilesAtoms[i]].length];
        }
        grabDBSActiveBonds(btab);

        // FFINAL values set while gathering data are cleared, so the walk below starts with no
        // bond fixed.
        for (int i=0; i < dbsBonds.length; ++i) {
            dbsBonds[i][0] &= ~FFINAL;
        }

        walkIslands();
        if (ws) {
            setupUnspecForSingleBonds();
            removeUnspecAroundDoubleBonds();
            removeUnnecessaryUnspec();
            if (!checkUnspecAtSingleBonds()) {
                System.err.println("Warning: \nThe molecule has double bond with unspec flag which is supressed in the SMARTS string.");
            }
        }
        // Marking every bond final makes writeRecipe's (flags & 0x07) == (FFINAL | FACTIVE) test
        // select the active bonds that are not double bonds.
        for (int i=0; i < dbsBonds.length; ++i) {
            dbsBonds[i][0] |= FFINAL;
        }
        writeRecipe();
    }
    
    private void grabDBSActiveBonds(int[][] btab) {

    	int[][] dbsBonds = this.dbsActiveBonds;
    	MoleculeGraph molecule = this.molecule;
        // Every bond of each SSSR ring gets FRING. An active ring double bond with single bonds on
        // both ring sides stores them in slots 5 and 6 and gets its stereo from getStereo2 on the
        // outer ring atoms. Without option r, a 0x40 result sets FDEFAULT; a 0x60 or 0 result
        // deactivates the bond, and bit 0x80 sets FUNSPEC. Other ring double bonds are
        // deactivated, and rings under 7 atoms set FSMARI.
        int[][] rings = molecule.getSSSR();
        for (int i=0; i<rings.length; ++i) {
            int[] ring = rings[i];
            int rs = ring.length;
            for (int j=0; j<rs; ++j) {
                int a1 = ring[j];
                int a2 = ring[(j+1)%rs];
                int bindex = btab[a1][a2];
                MolBond bond = molecule.getBond(bindex);
                int typ = bond.getType();
                dbsBonds[bindex][0] |= FRING;
                if (typ == 2 && (dbsBonds[bindex][0] & FACTIVE) != 0) {
                    molecule.getAtom(a1);
                    molecule.getAtom(a2);
                    int b1 = ring[(j+rs-1)%rs];
                    int b2 = ring[(j+2)%rs];
                    int lindex = btab[b1][a1];
                    int rindex = btab[a2][b2];
                    MolBond ligand = molecule.getBond(lindex);
                    MolBond rigand = molecule.getBond(rindex);
                    setDBSProps4Bond(bindex);
                    if (ligand.getType() == 1 && rigand.getType() == 1) {        
                        MolAtom atom1 = molecule.getAtom(b1);
                        MolAtom atom2 = molecule.getAtom(b2);
                        dbsBonds[bindex][5] = lindex;
                        dbsBonds[bindex][6] = rindex;
                        int p = molecule.getStereo2(bond, atom1, atom2, gInvCheck);
                        int ctt = p & 0x60;
						if (!wCTinRings && ctt == 0x40) { 		 
							dbsBonds[bindex][0] |= FDEFAULT;
						} else if (ctt == 0x60 || ctt == 0) {
                            dbsBonds[bindex][0] &= ~FACTIVE;
						}
						if ((p & 0x80) == 0x80) {										
							dbsBonds[bindex][0] |= FUNSPEC;
                        }
                    } else {
						dbsBonds[bindex][0] &= ~FACTIVE;
                    }
                    if (rs < 7) {
                        dbsBonds[bindex][0] |= FSMARI;
                    }
                } 
            }
            // Second pass over the same ring. An active double bond gets FCXCIS when transformCT
            // returns 64 and FCXTRANS otherwise; the call passes 64 for FDEFAULT bonds and 32 for
            // the rest. Each ring bond then goes through forceDoubleBondStereoOptions.
            for (int j=0; j<rs; ++j) {
                int a1 = ring[j];
                int a2 = ring[(j+1)%rs];
                int bindex = btab[a1][a2];
                MolBond bond = molecule.getBond(bindex);
                int typ = bond.getType();
                int base = dbsBonds[bindex][0];
                if (typ == 2 && (base & FACTIVE) != 0) {
                    int b1 = ring[(j+rs-1)%rs];
                    int b2 = ring[(j+2)%rs];
                    if (bond.transformCT(molecule.getNode(b1), molecule.getNode(b2), (base & FDEFAULT) != 0 ? 64 : 32) == 64) {
                        dbsBonds[bindex][0] = base | FCXCIS;
                    } else {
                        dbsBonds[bindex][0] = base | FCXTRANS;
                    }
                }
                forceDoubleBondStereoOptions(bindex);
            } 
        }
        // For chain double bonds, once setDBSProps4Bond finds neighbors at both ends, getStereo2
        // on the CT atoms decides whether the bond stays active and whether it is unspecified.
        int bondCnt = dbsBonds.length;
        for (int i = 0; i < bondCnt; ++i) {
            MolBond bond = molecule.getBond(i);
            if (bond.getType() == 2 && (dbsBonds[i][0] & FRING) == 0) {
                setDBSProps4Bond(i);
                if ((dbsBonds[i][0] & FBETWEEN) != 0) {
                    int p = molecule.getStereo2(bond, bond.getCTAtom1(), bond.getCTAtom4(), gInvCheck);
                    int ctt = p & 0x60;
                    if (ctt == 0x60 || ctt == 0 || ctt == 0x100) {
                        dbsBonds[i][0] &= ~FACTIVE;
                    }
                    if ((p & 0x80) == 0x80) {
                        dbsBonds[i][0] |= FUNSPEC;
                    }
                }
                forceDoubleBondStereoOptions(i);
            }
        }                
        // Non-double bonds get their end atoms and counts, and active ring single bonds are
        // checked for being ring closures. loc is read before the call, so this test uses the
        // flags from the ring pass. Double bonds are already complete and are only marked final.
        for (int i = 0; i < bondCnt; ++i) {
            int loc = dbsBonds[i][0];
            if ((loc & FDOUBLE) == 0) {
                setDBSProps4Bond(i);
                if ((loc & (FRING | FACTIVE)) == (FRING | FACTIVE)) {
                    setDBSASBARB(i);
                }
            } else {
                dbsBonds[i][0] |= FFINAL;
            }                                   
        }
        // Each final active double bond keeps at most one stereo single bond at each end, first at
        // end slot 1, then at slot 2.
        for (int i=0; i < dbsBonds.length; ++i) {
            if ((dbsBonds[i][0] & 0x07) == 0x07) {
                uncrowd(i, 1);
                uncrowd(i, 2);  
            }
        }
    }          

    /**
     * Fills slots 1 to 4 and the flag word of one bond; once the bond is final it does nothing.
     * The ends are stored in SMILES order, earlier atom in slot 1. A double bond counts its
     * non-double neighbor bonds at each end; other bonds count the active double bonds next to
     * each end. A double bond becomes inactive when an end is terminal or has four or more
     * neighbors, or when it is cumulated without heavy valence. Any bond with no counted neighbors
     * at either end is also deactivated.
     */
    private void setDBSProps4Bond(int bindex) {
        
        final MoleculeGraph molecule = this.molecule;
        final int[][] ctab = this.connectionTable;
        final int[][] btab = this.bondTable;
 
        MolBond b = molecule.getBond(bindex);
        int t = b.getType();
        int[][] dbsBonds = this.dbsActiveBonds;
        int loc = dbsBonds[bindex][0];
        if ((loc & FFINAL) == 0) {
            CNode node1 = b.getNode1();
            CNode node4 = null;
            CNode node2 = null;
            int atomi = dbsBonds[bindex][1] = molecule.indexOf(node1);
            int[] neigh = ctab[atomi];
            int rs = neigh.length;
            int s = t;
            boolean doublebond = t == 2 && (loc & FRING) == 0;
            boolean bonded = rs < 4;

            if(rs == 1) {
                loc |= FTERMINAL;
            }

            for (int j=0; j<rs; ++j) {
                int l = btab[atomi][neigh[j]];
                MolBond bond = molecule.getBond(l);
                if (!b.equals(bond)) {
                    int m = bond.getType();
                    // s sums the bond orders at this end; above 4 it sets FN1HV, for example the
                    // double bond plus three single bonds gives 5.
                    s += m;
                    if (t != 2) {
                        if (m == 2 && (dbsBonds[l][0] & FACTIVE) != 0) {
                            ++dbsBonds[bindex][3];
                        }
                    } else if (m != 2) {
                        ++dbsBonds[bindex][3];
                        if (doublebond && rs == 2) { 
                            node4 = bond.getOtherNode(node1);
                        }
                    } else {
                        loc |= FALLEN;
                    }
                }
            }                                                                                                  
            if (s > 4) {
                loc |= FN1HV;
            }
            CNode node22 = b.getNode2();
            int atomj = dbsBonds[bindex][2] = molecule.indexOf(node22);
            // The ends are ordered by SMILES position, which is why ctab2smi must exist before
            // this runs.
            if (ctab2smi[atomi] > ctab2smi[atomj]) {
                dbsBonds[bindex][1] = atomj;
                dbsBonds[bindex][2] = atomi;
            }
            neigh = ctab[atomj];
            rs = neigh.length;
            s = t;
            bonded = bonded ? rs < 4 : false;

            if(rs == 1) {
                loc |= FTERMINAL;
            }
            for (int j=0; j<rs; ++j) {
                int l = btab[atomj][neigh[j]];
                MolBond bond = molecule.getBond(l);
                if (!b.equals(bond)) {
                    int m = bond.getType();
                    s += m;
                    if (t != 2) {
                        if (m == 2 && (dbsBonds[l][0] & FACTIVE) != 0) {
                            ++dbsBonds[bindex][4];
                        }
                    } else if (m != 2) {
                        ++dbsBonds[bindex][4];
                        if (doublebond && rs == 2 && node4 != null) { 
                            node2 = bond.getOtherNode(node22);
                        }
                    } else {
                        loc |= FALLEN;
                    }
                }
            }

            if (s > 4) {
                loc |= FN2HV;
            }

            // A chain double bond whose ends each have exactly one other neighbor gets FDEFAULT
            // when getStereo2 on those neighbors gives 0x20.
            if(doublebond && node4 != null && node2 != null
                    && (molecule.getStereo2(b, node4, node2, gInvCheck) & 0x60) == 0x20) {
            	loc |= FDEFAULT;
            }

            if ((loc & FALLEN) != 0) {    
                if ((loc & (FN1HV | FN2HV)) != 0) {      
                    loc &= ~FALLEN;
                } else {                                 
                    loc &= ~FACTIVE;
                }    
            }

            if (dbsBonds[bindex][3]==0 && dbsBonds[bindex][4]==0) {   
                loc &= ~FACTIVE;
            } else if (dbsBonds[bindex][3]>0 && dbsBonds[bindex][4]>0) {
                // both sides have neighbors
                loc |= FBETWEEN;
            }
        	
            if (t == 2) {                           
                if (!bonded) {
                    loc &= ~FACTIVE;
                }
                if ((loc & FTERMINAL) != 0) {
                    loc &= ~FACTIVE;
                }
                if ((b.getFlags() & 0x100) != 0) {
                    loc |= FCARE;
                }
                loc |= FDOUBLE;
            }
            // A non-double bond with active double bonds at both ends is FBETWEEN and becomes
            // final here.
            if(t != 2 && (loc & FBETWEEN) != 0) {
                loc |= FFINAL;
            }
            if ((dbsBonds[bindex][0] & FACTIVE) == 0) {
                dbsBonds[bindex][0] |= FFINAL;
            }
        }
        dbsBonds[bindex][0] = loc;
    }

    /**
     * Marks the bond as a ring closure bond if its end atoms share a ring number,
     * and stores the ring slot of the second atom.
     */
    private void setDBSASBARB(int bindex) {
        int[][] rgrec = this.ringNumbers;
        int[][] bnds = this.dbsActiveBonds;
        int ra = bnds[bindex][1];
        int rb = bnds[bindex][2];
        // Slot 7 keeps the slot index on the later atom, which is where writeRecipe stores the
        // ring-closure recipe.
        for (int k=0; k<rgrec[ra].length; ++k) {
            int i = rgrec[ra][k];           // ring number
            if (i != -1) {
                for (int l=0; l<rgrec[rb].length; ++l) {
                    if (i == rgrec[rb][l]) {
                        bnds[bindex][0] |= FWARIBO;
                        bnds[bindex][7] = l;
                        return;
                    }
                }
            }
        }
    }

    private void forceDoubleBondStereoOptions(int bindex) {
        int[] bond = dbsActiveBonds[bindex];
        int loc = bond[0];
        // Drops an active bond that lies in a ring under 7 atoms or is a default-flagged ring
        // bond, unless bond flag 0x100 set FCARE. A double bond in a six-membered ring is
        // therefore written without slashes unless that flag is set.
        if ((loc & FACTIVE) != 0 && (loc & FCARE) == 0
                && ((loc & FSMARI) != 0 || (loc & (FDEFAULT | FSMARI | FRING)) == (FDEFAULT | FRING))) {
            loc &= ~FACTIVE;
        }
        bond[0] = loc;
    }

    /**
     * Keeps at most one stereo single bond on the given end of a double bond.
     */
    private void uncrowd(int bindex, int pos) {
        final int[][] ctab = this.connectionTable;
        final int[][] btab = this.bondTable;
    	int[][] bnds = this.dbsActiveBonds;
        int atom = bnds[bindex][pos];
        int neigh[] = ctab[atom];
        int rs = neigh.length;
        // At an end with more than two neighbors, the non-double neighbor bonds are collected. The
        // bond kept active is an active ring bond that is not a ring closure, if there is one.
        // Otherwise it is the bond to SMILES position ctab2smi[atom] + 2*pos - 3: the previous
        // position for end 1 and the next for end 2 (for an atom at 5, that is 4 or 6). If any
        // neighbor bond is already final, none is kept; with no choice at all, the first one
        // stays. Every bond processed becomes final.
        if (rs > 2) {
            int finalCnt = 0;
            int wCtr = 0;
            int[] tab = new int[rs];
            int chosen = -1;
            int ringChosen = -1;
            for (int k=0; k<rs; ++k) {
                int nbond = btab[atom][neigh[k]];
                if (nbond != bindex) {
                    int loi = bnds[nbond][0];
                    if ((loi & FDOUBLE) == 0) {
                        if ((loi & FFINAL) != 0) {
                            ++finalCnt;
                        } else {  
                        	if ((loi & (FWARIBO | FRING | FACTIVE)) == (FRING | FACTIVE)) {
                                ringChosen = wCtr;
                            }
                            if (ringChosen == -1) {
                                int other = bnds[nbond][1];
                                if (other == atom) {
                                    other = bnds[nbond][2];
                                }
                                if (ctab2smi[atom] + (pos << 1) - 3 == ctab2smi[other]) {
                                    chosen = wCtr;
                                }
                            }
                        }
                        tab[wCtr++] = nbond;
                    }
                }
            }
            if (ringChosen != -1) {
                chosen = ringChosen;
            }
            // an already finalized neighbor carries the stereo
            if (finalCnt > 0) {
                chosen = -1;
            }
            boolean first = true;
            for (int j = 0; j < wCtr; ++j) {
                int k = tab[j];
                int loi = bnds[k][0];
                if ((loi & FFINAL) == 0) {
                    if (chosen != -1) {
                        if (chosen != j) {
                        	loi &= ~FACTIVE;
                        }
                    } else if (finalCnt == 0) {
                        if (first) {
                            first = false;
                        } else {
                            loi &= ~FACTIVE;
                        }
                    } else {
                        loi &= ~FACTIVE;
                    }
                    loi |= FFINAL;
                }
            	bnds[k][0] = loi;
            }
        } else {
            int bondc = btab[atom][neigh[0]];
            if (bondc != bindex) {
                bnds[bondc][0] |= FFINAL;
            } else if (rs == 2) {
                bnds[btab[atom][neigh[1]]][0] |= FFINAL;
            }
        }
    }

    private void walkIslands() {
        final int[][] ctab = this.connectionTable;
        final int[][] btab = this.bondTable;
        final int[][] dbsBonds = this.dbsActiveBonds;
        // Each pass takes a double bond at the end of a chain. If neither of its ends is fixed
        // yet, the first open active single bond at end 1 is finalized as the reference. setupDB
        // and findNextDoublebondWithFixedEnd then spread the directions through the chain. setupDB
        // marks the starting bond final, so it is not found again and the loop ends.
        for (int i = findIslandEndDoubleBond(); i > -1; i = findIslandEndDoubleBond()) {
        	if ((dbsBonds[i][0] & (FFSBON1 | FFSBON2)) == 0) {
        		int atom = dbsBonds[i][1];
        		int neigh[] = ctab[atom];
        		for (int k=0; k<neigh.length; ++k) {
        			int m = btab[atom][neigh[k]];
        			if ((dbsBonds[m][0] & 0x07) == FACTIVE) {
        				finalizeSB(m, true);
        				break;
        			}
        		}
        	}
        	for (int m = i; m > -1; m = findNextDoublebondWithFixedEnd()) {
        		setupDB(m, true);
        	}
        }
    }

    /**
     * Returns an active double bond that is not yet final and has one end with no other stereo
     * links, or -1 when none is left. The first pass rejects ends that have neighbor bonds with
     * FBETWEEN or FDOUBLE; the second pass rejects only FDOUBLE ones.
     */
    int findIslandEndDoubleBond() {
        final int[][] ctab = this.connectionTable;
        final int[][] btab = this.bondTable;
        final int[][] dbsBonds = this.dbsActiveBonds;
        int bl = dbsBonds.length;
        // first, search for an active double bond with no stereo neighbors on one side
        for (int i=0; i<bl; ++i) {
            if ((dbsBonds[i][0] & 0x07) == (FACTIVE | FDOUBLE)) {
                int atomA = dbsBonds[i][1];
                int atomB = dbsBonds[i][2];
                int[] neigh  = ctab[atomA];
                boolean island = true;
                for (int j=0; j<neigh.length; ++j) {
                    int k = neigh[j];
                    if (k != atomB && (dbsBonds[btab[k][atomA]][0] & (FBETWEEN | FDOUBLE)) != 0) {
                        island = false;
                        break;
                    }
                }
                if (island) {
                    return i;
                }
                neigh  = ctab[atomB];
                island = true;
                for (int j=0; j<neigh.length; ++j) {
                    int k = neigh[j];
                    if (k != atomA && (dbsBonds[btab[atomB][k]][0] & (FBETWEEN | FDOUBLE)) != 0) {
                        island = false;
                        break;
                    }
                }
                if (island) {
                    return i;
                }
            }
        }
        // second, search for one with no double bond neighbors on one side
        for (int i=0; i<bl; ++i) {
            if ((dbsBonds[i][0] & 0x07) == (FACTIVE | FDOUBLE)) {
                int atomA = dbsBonds[i][1];
                int atomB = dbsBonds[i][2];
                int[] neigh  = ctab[atomA];
                boolean island = true;
                for (int j=0; j<neigh.length; ++j) {
                    int k = neigh[j];
                    if (k != atomB && (dbsBonds[btab[k][atomA]][0] & FDOUBLE) != 0) {
                        island = false;
                    }
                }
                if (island) {
                    return i;
                }
                neigh  = ctab[atomB];
                island = true;
                for (int j=0; j<neigh.length; ++j) {
                    int k = neigh[j];
                    if (k != atomA && (dbsBonds[btab[atomB][k]][0] & FDOUBLE) != 0) {
                        island = false;
                    }
                }
                if (island) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first non-final double bond, active or not, that has a final neighbor bond at
     * either end, or -1 if there is none.
     */
    int findNextDoublebondWithFixedEnd() {
        final int[][] ctab = this.connectionTable;
        final int[][] btab = this.bondTable;
        final int[][] dbsBonds = this.dbsActiveBonds;
        int bl = dbsBonds.length;
        for (int i=0; i<bl; ++i) {
            if ((dbsBonds[i][0] & (FFINAL | FDOUBLE)) == FDOUBLE) {
                int atomA = dbsBonds[i][1];
                int atomB = dbsBonds[i][2];
                int[] neigh  = ctab[atomA];
                boolean fixed = false;
                for (int j=0; j<neigh.length; ++j) {
                    int k = neigh[j];
                    if (k != atomB && (dbsBonds[btab[k][atomA]][0] & FFINAL) != 0) {
                        fixed = true;
                        break;
                    }
                }
                if (fixed) {
                    return i;
                }
                neigh  = ctab[atomB];
                fixed = false;
                for (int j=0; j<neigh.length; ++j) {
                    int k = neigh[j];
                    if (k != atomA && (dbsBonds[btab[atomB][k]][0] & FFINAL) != 0) {
                        fixed = true;
                        break;
                    }
                }
                if (fixed) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Sets the slash directions of the single bonds around a double bond whose
     * one end is already fixed, and continues with the conjugated double bonds.
     */
    private void setupDB(int bondat, boolean defaultOnly) {
        // way is 0 when end 1 is the fixed end. ex is that end, ox the other end, mode the fixed
        // single bond and qf its slash. Open bonds at ex take a direction relative to qf from the
        // SMILES order of ex and ox, with corrections for ring closures. Open bonds at ox take
        // theirs from getStereo2 between the atoms beyond mode and beyond them, adjusted for order
        // and ring closures, then XORed with qf.
        MoleculeGraph molecule = this.molecule;
        int[][] ctab = this.connectionTable;
        int[][] btab = this.bondTable;
        final int[][] dbsBonds = this.dbsActiveBonds;
    
        int way = (dbsBonds[bondat][0] & FFSBON1) != 0 ? 0 : 1;
        dbsBonds[bondat][0] |= FFSBON1 | FFSBON2 | FFINAL;
        int sipat = -1;
        MolAtom sprat = null;
        int ex = dbsBonds[bondat][1+way];
        int ox = dbsBonds[bondat][2-way];
        int[] neigh = ctab[ex];
        int mode = dbsBonds[bondat][5+way];
        boolean qf = (dbsBonds[mode][0] & FSLASH) != 0;
    
        for (int k=0; k<neigh.length; ++k) {
            if (btab[ex][neigh[k]] == mode) {
                sipat = dbsBonds[mode][1];
                if (sipat == ex) {                      
                    sipat = dbsBonds[mode][2];
                }
                sprat = molecule.getAtom(sipat);
                break;
            }
        }
        for (int k=0; k<neigh.length; ++k) {
            int m = btab[ex][neigh[k]];
            int loi = dbsBonds[m][0];
            if (m != mode && (loi & (FFINAL | FACTIVE)) == FACTIVE) {
                if ((loi & FDOUBLE) == 0) {
                    boolean noRing = (loi & FWARIBO) == 0 && (dbsBonds[mode][0] & FWARIBO) == 0;
                    // Without ring closures, the new bond copies qf's slash when ex precedes ox
                    // and takes the opposite otherwise; the next two lines only adjust
                    // ring-closure cases.
                    boolean flag = noRing && ctab2smi[ex] < ctab2smi[ox];
                    flag = noRing || ctab2smi[ex] >= ctab2smi[ox] || ctab2smi[sipat] >= ctab2smi[ex] ? flag : !flag;
                    flag = noRing || ctab2smi[ox] >= ctab2smi[ex] || ctab2smi[ex] >= ctab2smi[sipat] ? flag : !flag;
                    if (flag) {
                        dbsBonds[m][0] = loi | (qf ? FSLASH : 0);
                    } else {
                        dbsBonds[m][0] = loi | (qf ? 0 : FSLASH);
                    }
                    finalizeSB(m, defaultOnly);
                } else {        
                    // A cumulated double bond at ex is fixed from the same reference bond mode and
                    // processed recursively, so the recursion depth follows the chain length.
                    boolean first = dbsBonds[m][1] == ex;
                    dbsBonds[m][0] |= first ? FFSBON1 : FFSBON2;
                    dbsBonds[m][5+(first ? 0 : 1)] = mode;
                    setupDB(m, defaultOnly);
                }
            }
        }
        neigh = ctab[ox];
        for (int k=0; k<neigh.length; ++k) {
            int m = btab[ox][neigh[k]];
            int loi = dbsBonds[m][0];
            if (m != bondat && (loi & (FFINAL | FACTIVE)) == FACTIVE) {
                if ((loi & FDOUBLE) == 0) {
                    int j = dbsBonds[m][1];
                    if (j == ox) {
                        j = dbsBonds[m][2];
                    }
                    MolAtom atom = molecule.getAtom(j);
                    if (sprat != null) {
                        boolean cis = (molecule.getStereo2(molecule.getBond(bondat), sprat, atom, gInvCheck) & 0x60) == 0x40;
                        boolean bothRing = (loi & FWARIBO) != 0 && (dbsBonds[mode][0] & FWARIBO) != 0;
                        boolean noRing = (loi & FWARIBO) == 0 && (dbsBonds[mode][0] & FWARIBO) == 0;
                        boolean u = bothRing
                                || (ctab2smi[ex] >= ctab2smi[ox] || ctab2smi[sipat] <= ctab2smi[ex])
                                && (ctab2smi[ox] >= ctab2smi[ex] || ctab2smi[j] <= ctab2smi[ox]) ? cis : !cis;
                        u = noRing
                                || (ctab2smi[ex] >= ctab2smi[ox] || ctab2smi[ox] >= ctab2smi[j])
                                && (ctab2smi[ox] >= ctab2smi[ex] || ctab2smi[ex] >= ctab2smi[sipat]) ? u : !u;
                        if ((bothRing ? !u : u) ^ qf) {
                            loi |= FSLASH;
                        }
                    }
                    dbsBonds[m][0] = loi;
                    finalizeSB(m, defaultOnly);
                } else {
                    boolean first = dbsBonds[m][1] == ox;
                    dbsBonds[m][0] |= first ? FFSBON1 : FFSBON2;
                    dbsBonds[m][5+(first ? 0 : 1)] = mode;
                    setupDB(m, defaultOnly);
                }
            }
        }
    }

    /**
     * Records the fixed single bond on every double bond sharing one of its atoms. When the shared
     * atom is end 1 it uses slot 5 and FFSBON1; otherwise it uses slot 6 and FFSBON2.
     */
    private void finalizeSB(int bindex, boolean defaultOnly) {
        final int[][] dbsBonds = this.dbsActiveBonds;
        final int atomA = dbsBonds[bindex][1];
        final int atomB = dbsBonds[bindex][2];
        for (int i=0; i < dbsBonds.length; ++i) {
            if ((dbsBonds[i][0] & FDOUBLE) == FDOUBLE) {
                if (dbsBonds[i][1] == atomA || dbsBonds[i][1] == atomB) {
                    dbsBonds[i][0] |= FFSBON1;
                    dbsBonds[i][5] = bindex;
                } else if (dbsBonds[i][2] == atomA || dbsBonds[i][2] == atomB) {
                    dbsBonds[i][0] |= FFSBON2;
                    dbsBonds[i][6] = bindex;
                }
            }
        }
        if (defaultOnly) {
            dbsBonds[bindex][0] |= FFINAL;
        }
    }

    /**
     * Sets the unspec flag on the single bonds next to each unspecified double bond.
     */
    private void setupUnspecForSingleBonds() {
        int[][] dbsBonds = this.dbsActiveBonds;
        int dbMask = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        
        // Runs after walkIslands, when slots 5 and 6 name the single bonds fixed for each double
        // bond.
        for (int i=0; i < dbsBonds.length; ++i) {
            if ((dbsBonds[i][0] & dbMask) == dbMask) {
                dbsBonds[dbsBonds[i][5]][0] |= FUNSPEC;
                dbsBonds[dbsBonds[i][6]][0] |= FUNSPEC;
            }
        }
    }
    
    /**
     * Removes the unspec flags around the specified double bonds.
     */
    private void removeUnspecAroundDoubleBonds() {
        int[][] dbsBonds = this.dbsActiveBonds;
        // Runs after the previous pass, so a single bond shared by a specified and an unspecified
        // double bond ends up without '?'.
        int dbMask = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        
        for (int i=0; i < dbsBonds.length; ++i) {
            int btype = dbsBonds[i][0];
            if ((btype & dbMask) == (FDOUBLE | FACTIVE | FFINAL)) {
                dbsBonds[dbsBonds[i][5]][0] &= ~FUNSPEC;
                dbsBonds[dbsBonds[i][6]][0] &= ~FUNSPEC;
            }   
        }
    }

    /**
     * Resets the walk flags and removes the unspec flags that are not needed, island by island.
     */
    private void removeUnnecessaryUnspec() {
        final int[][] dbsBonds = this.dbsActiveBonds;
        // Clearing FFINAL and the walk flags lets findIslandEndDoubleBond return the double bonds
        // again for this second walk. initStereo2 sets FFINAL on every bond afterwards.
        int flagmask = ~(FFSBON1 | FFSBON2 | FFINAL);
        
        for (int i=0; i < dbsBonds.length; ++i) {
            dbsBonds[i][0] &= flagmask;
        }
        for (int idbond = findIslandEndDoubleBond(); idbond > -1; idbond = findIslandEndDoubleBond()) {
            removeExtraUnspec(idbond);
        }
    }
    
    /**
     * Removes the extra unspec flag of a double bond and continues recursively
     * with the double bonds connected through its single bonds.
     * @param bindex the double bond index
     */
    private void removeExtraUnspec(int bindex) {
        final int[][] dbsBonds = this.dbsActiveBonds;
        final int loi = dbsBonds[bindex][0];
        
        final int bondA = dbsBonds[bindex][5];
        final int atomA = dbsBonds[bindex][1];
        final int atomB = dbsBonds[bindex][2];
        final int bondB = dbsBonds[bindex][6];
        final MoleculeGraph molecule = this.molecule;
        final int[][] ctab = this.connectionTable;
        final int[][] btab = this.bondTable;
        
        // At an island start with neither side visited, a '?' on both sides is reduced to side B
        // only. The bond is then marked visited and final. Through each FBETWEEN side, the walk
        // moves on to the bonds at the far atom.
        if ((loi & (FFSBON1 | FFSBON2)) == 0) {
            boolean hasFlag5 = ((dbsBonds[bondA][0] & FUNSPEC) != 0);
            boolean hasFlag6 = ((dbsBonds[bondB][0] & FUNSPEC) != 0);
            boolean between5 = ((dbsBonds[bondA][0] & FBETWEEN) != 0);
            boolean between6 = ((dbsBonds[bondB][0] & FBETWEEN) != 0);
            if (hasFlag5 && hasFlag6) {
                dbsBonds[bondA][0] &= ~FUNSPEC;
            }
            dbsBonds[bindex][0] |= FFSBON1 | FFSBON2 | FFINAL;
            if (between5) {
                MolBond bond = molecule.getBond(bondA);
                dbsBonds[bondA][0] |= FFINAL;
                final int avi = molecule.indexOf(bond.getOtherAtom(molecule.getAtom(atomA)));
                int[] neigh = ctab[avi];
                for (int m=0; m<neigh.length; ++m) {
                    int l = neigh[m];
                    int am = btab[avi][l];
                    if (l != atomA && (dbsBonds[am][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(am);
                    }
                }
            }
            if (between6) {
                MolBond bond = molecule.getBond(bondB);
                dbsBonds[bondB][0] |= FFINAL;
                final int avi = molecule.indexOf(bond.getOtherAtom(molecule.getAtom(atomB)));
                int[] neigh = ctab[avi];
                for (int m=0; m<neigh.length; ++m) {
                    int l = neigh[m];
                    int am = btab[avi][l];
                    if (l != atomB && (dbsBonds[am][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(am);
                    }
                }
            }
        } else if ((loi & FFSBON1) == 0) {
            if ((dbsBonds[bondA][0] & FBETWEEN) != 0) {
                MolBond bond = molecule.getBond(bondA);
                dbsBonds[bondA][0] |= FFINAL;
                final int avi = molecule.indexOf(bond.getOtherAtom(molecule.getAtom(atomA)));
                int[] neigh = ctab[avi];
                for (int m=0; m<neigh.length; ++m) {
                    int l = neigh[m];
                    int am = btab[avi][l];
                    if (l != atomA && (dbsBonds[am][0] | FDOUBLE) == FDOUBLE) {
                        removeExtraUnspec(am);
                    }
                }
            }
        } else if ((loi & FFSBON2) == 0 && (dbsBonds[bondB][0] & FBETWEEN) != 0) {
            MolBond bond = molecule.getBond(bondB);
            dbsBonds[bondB][0] |= FFINAL;
            final int avi = molecule.indexOf(bond.getOtherAtom(molecule.getAtom(atomB)));
            int[] neigh = ctab[avi];
            for (int m=0; m<neigh.length; ++m) {
                int l = neigh[m];
                int am = btab[avi][l];
                if (l != atomB && (dbsBonds[am][0] | FDOUBLE) == FDOUBLE) {
                    removeExtraUnspec(am);
                }
            }
        }
    }

    /**
     * Checks that every unspecified double bond has an adjacent single bond with unspec flag.
     * @return false if any unspecified double bond lacks such a single bond
     */
    private boolean checkUnspecAtSingleBonds() {
        int[][] dbsBonds = this.dbsActiveBonds;
        int dbMask = FUNSPEC | FDOUBLE | FACTIVE | FFINAL;
        
        // A false result only leads to a warning on standard error from initStereo2.
        for (int i=0; i < dbsBonds.length; ++i) {
            if ((dbsBonds[i][0] & dbMask) == dbMask) {
                boolean hasUnspec = false;
                if ((dbsBonds[dbsBonds[i][5]][0] & FUNSPEC) == FUNSPEC) {
                    hasUnspec = true;
                }
                if ((dbsBonds[dbsBonds[i][6]][0] & FUNSPEC) == FUNSPEC) {
                    hasUnspec = true;
                }
                if (!hasUnspec) {
                    return false;
                }
            }   
        }
        return true;
    }

    /**
     * Stores the slash directions of the active single bonds by smiles atom or ring closure.
     */
    private void writeRecipe() {
        // For example, a finished active single bond with FSLASH and FUNSPEC gives 0x07, which is
        // written as '/?'. The recipe goes to the SMILES position of the bond's later atom in slot
        // 2, because the slash is written just before that atom. For a ring closure it goes to the
        // ring slot kept in slot 7.
        int[][] dbsBonds = this.dbsActiveBonds;
        
        for (int i=0; i < dbsBonds.length; ++i) {
            int btype = dbsBonds[i][0];
            int recipevalue = 0;
            if ((btype & 0x07) == (FFINAL | FACTIVE)) {
                recipevalue = 0x01;
                if ((btype & FSLASH) != 0) {
                    recipevalue |= 0x02;
                }
                if ((btype & FUNSPEC) != 0) {
                    recipevalue |= 0x04;
                }
            } 
            if (recipevalue != 0) {
                int atomIdx = ctab2smi[dbsBonds[i][2]];
                if ((btype & FWARIBO) == 0) {
                    dbsActiveAtoms[atomIdx] = recipevalue;
                } else {
                    dbsActiveRingNumbers[atomIdx][dbsBonds[i][7]] = recipevalue;
                }
            }
        }
    }

    /**
     * Writes the components through a separate SmilesExport opened with the same format and
     * options, joining them with '.' inside a side and '>' between sides. Two reactants and one
     * product give 'R0.R1>>P0'. With no agents or products, a closing '>>' or '>' is added after
     * the loop. For CXSMILES it also merges each component's atom order, SMILES positions and
     * stereo slots into reaction-wide arrays by adding running offsets.
     */
    private String exportReaction(RxnMolecule rxn) throws MolExportException {
    	int ac = rxn.getAtomCount();
    	int bc = rxn.getBondCount();
        smilesAtoms = new int[ac];
        ctab2smi = new int[ac];
        dbsActiveBonds = new int[bc][8];
        int reactants = rxn.getReactantCount();
        int products = rxn.getProductCount();
        int agents = rxn.getAgentCount();
        int total = reactants+agents+products;
        int offset = 0;
        int dbsAtomOffset = 0;
        int dbsBondOffset = 0;
        smilesBondIdx = new int[rxn.getBondCount()];
        int bondIdxOffset = 0;
        SmilesExport converter = new SmilesExport();
        converter.querySmarts = querySmarts;
        String option = getFormat();
        String s = getOptions();
        if(s != null) {
            option = option + ":" + s;
        }
        converter.open(option);
        for (int j=0; j < total; ++j) {
            if (j == reactants) {
                stringBuffer.append('>');
            }
            if (j == reactants + agents) {
                stringBuffer.append('>');
            }
            if (j > 0 && j != reactants && j!=reactants + agents) {
            	stringBuffer.append('.');
            }
            MoleculeGraph mol = null;
            if (j < reactants) {
            	mol = rxn.getReactant(j);
            } else if (j < reactants+agents) {
            	mol = rxn.getAgent(j-reactants);
            } else {
            	mol = rxn.getProduct(j-reactants-agents);
            }
            String smipart = converter.singleMolToSMILES(mol);
            // A component whose walk fails stops the whole reaction with null.
            if (smipart == null) {
                return null;
            }
            stringBuffer.append(smipart.trim());
            if (this instanceof CxsmilesExport) {
                int[] submoleculeAtomIndexes = converter.getOriginalAtomIndexes();
                int[] submoleculeAtomIndexes2 = converter.getSmilesAtomIndexes();
                if (smilesBondIdx != null) {
                    int[] submoleculeBondIndexes = generateSmilesBonds(mol, converter.smilesAtoms, converter.ringAtoms,
                            converter.ringNumbers, converter.atomFlags);
                    for (int i = 0; i < submoleculeBondIndexes.length; ++i) {
                        submoleculeBondIndexes[i] += bondIdxOffset;
                    }
                    System.arraycopy(submoleculeBondIndexes, 0, smilesBondIdx, bondIdxOffset, submoleculeBondIndexes.length);
                    bondIdxOffset += submoleculeBondIndexes.length;
                }
                // Component indexes start at 0, so later components are shifted by the number of
                // atoms already placed; the converter's arrays are adjusted in place.
                if (offset > 0) {
                    for (int i = 0; i < submoleculeAtomIndexes.length; ++i) {
                        submoleculeAtomIndexes[i] += offset;
                        submoleculeAtomIndexes2[i] += offset;
                    }
                }
                System.arraycopy(submoleculeAtomIndexes, 0, smilesAtoms, offset, submoleculeAtomIndexes.length);
                System.arraycopy(submoleculeAtomIndexes2, 0, ctab2smi, offset, submoleculeAtomIndexes.length);
                offset += submoleculeAtomIndexes.length;
                int[][] submoleculedbs = converter.dbsActiveBonds;
                if (submoleculedbs != null) {
                    // Atom ends and fixed single bond slots are shifted by the atoms and bonds of
                    // earlier components.
                    for (int i = 0; i < submoleculedbs.length; ++i) {
                        submoleculedbs[i][1] += dbsAtomOffset;
                        submoleculedbs[i][2] += dbsAtomOffset;
                        submoleculedbs[i][5] += dbsBondOffset;
                        submoleculedbs[i][6] += dbsBondOffset;
                    }
                    System.arraycopy(submoleculedbs, 0, dbsActiveBonds, dbsBondOffset, submoleculedbs.length);
                    dbsAtomOffset += mol.getAtomCount();
                    dbsBondOffset += mol.getBondCount();
                }
            }
        }
        if (total == reactants) {
        	stringBuffer.append(">>");
        } else if (total == reactants+agents) {
        	stringBuffer.append(">");
        }

        int[] smilesAtomIdxDisposition = new int[rxn.getAtomCount()];
        for (int i = 0; i < smilesAtomIdxDisposition.length; ++i) {
            smilesAtomIdxDisposition[ctab2smi[i]] = i;
        }

        return stringBuffer.toString();
    }

    /**
     * Returns null here. exportReaction calls it only for CxsmilesExport instances whose
     * smilesBondIdx exists.
     */
    int[] generateSmilesBonds(MoleculeGraph mol, int[] smilesAtomIdx, int[][] ringAtoms, int[][] ringNumbers, long[] atomFlags) {
        return null;
    }

    /**
     * Restore the original molecule by resetting the original query aromaticity of atoms and the original bondstrings for query bonds.
     */
    private static void restoreMolecule(MoleculeGraph mol, int[] originalQueryAromaticity, boolean[] flipQueryString, boolean queryBondStrRearrange) {
        // Every atom whose query aromaticity differs from the value saved during the walk is reset
        // to that value.
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            if(atom.getQueryAromaticity() != originalQueryAromaticity[i]) {
                atom.setQueryAromaticity(originalQueryAromaticity[i]);
            }
        }
        // Flipping again restores the text, since flipBondInString swaps '/' and '\' in both
        // directions.
        if (queryBondStrRearrange) {
            for (int i = 0; i < mol.getBondCount(); ++i) {
                if (flipQueryString[i]) {
                    MolBond qBond = mol.getBond(i);
                    String s = qBond.getQuerystr();
                    ((QueryBond)qBond).setQuerystr(flipBondInString(s));
                }
            }
        }
    }
    
    private static void throwMolExportException(MoleculeGraph molecule) throws MolExportException  {
    	 // The message includes the molecule in SMARTS form written with option S.
    	 throw new MolExportException("\nSome features of " + ((Molecule)molecule).toFormat("smarts:S") + " cannot be converted to smiles/cxsmiles. Use the smarts or cxsmarts format.");
    }

	/**
	 * Flips the query bond strings (with bond chars '/' and '\')
	 * which are in the wrong direction for the smiles atom order.
	 * @param branchStack branch stack work array
	 * @param btab bond table
	 */
	public void rearrangeQueryBondString(int[] branchStack, int[][] btab) {
		// Replays the branch stack as generateSmilesString does, to find which atom each next atom
		// is bonded from. The bond must be a type 0 query bond with a string, and the next
		// position must have a slash recipe. The string is flipped if its first slash disagrees
		// with the recipe, and the recipe is cleared so no second slash is written. Recipe 0x03
		// with the string '\' gives checkFirstSlash 2, so the string is flipped to '/'.
		MoleculeGraph mol = molecule;
	    int vtxlen = smilesAtoms.length;
	    int branchActive = 0;                    
	    for (int order = 0; order < vtxlen-1; order++) {
	        int atomIdx = smilesAtoms[order]; 
	        long flags = atomFlags[order];
	           
	        if((flags & F_BEGINBRANCH) != 0) {
	    	    if((flags & F_ENDBRANCH ) == 0) {
	    		    branchStack[branchActive++] = order;
	    	   	} else {
	    	   	    branchStack[branchActive] = branchStack[branchActive - 1];
	    	   	    ++branchActive;
	    	   	}
	        }
	           
	        if((flags & F_ENDBRANCH) != 0) {
	            int rest = branchActive - 1 >= 0 ? branchStack[branchActive - 1] : branchStack[branchActive];
	            --branchActive;
	            atomIdx = smilesAtoms[rest]; 
	        }
	           
	        // the bond to the next atom
	        int bondidx = btab[atomIdx][smilesAtoms[order+1]];
	        // A value of -1 means there is no bond, as when the next position starts a new
	        // fragment.
	        if (bondidx != -1) {
	        	MolBond bond = mol.getBond(bondidx);
	        	String s = bond.getQuerystr();
	        	int recipe = dbsActiveAtoms[order+1];
	        	if((recipe & 0x01) != 0 && s!=null && bond.getType() == 0) {						
	        		int query = checkFirstSlash(s);
	        		if (((recipe & 0x02) != 0 && query == 2)
	        				|| ((recipe & 0x02) == 0 && query == 1)) {
	        			flipQueryString[bondidx] = true;
	        			((QueryBond)bond).setQuerystr(flipBondInString(s)); 
	        		}
	        		dbsActiveAtoms[order+1] = 0;
	        	}
	        }
	    }
	}

	/**
	 * Returns 1 if the first slash character of the string is '/', 2 if it is a backslash, 0 if there is none.
	 */
	static int checkFirstSlash(String s) {
		for (int i = 0; i < s.length() ; i++) {
			char c = s.charAt(i);
			if (c == '/') {
				return 1;
			}
			if (c == '\\') {
				return 2;
			}
		}
		return 0;
	}
	
	/**
	 * Swaps the slash and backslash characters in the string.
	 */
	static String flipBondInString(String str) {
		char[] newstr = str.toCharArray();
		
		// Each character is swapped on its own, so '-,/' becomes '-,\'.
		for (int i = 0; i < newstr.length; i++) {
			char c = newstr[i];
			if (c == '/') {
				newstr[i] = '\\';
			} else if (c == '\\') {
				newstr[i] = '/';
			}
		}
		
		return new String(newstr);
	}

	/**
     * Checks whether any query bond string contains a slash or backslash.
     * @param mol
     * @return true if such a query bond string exists
     */
    static boolean checkQueryBond(MoleculeGraph mol) {
        // Returns as soon as one slash or backslash is found; otherwise result stays false.
        boolean result = false;
		int bondCount = mol.getBondCount();
        for (int i=0; i<bondCount; ++i) {
        	MolBond bond = mol.getBond(i);
        	String s;
        	if (null != (s =  bond.getQuerystr())) {
        		for (int j=0, n=s.length(); j<n; ++j) {
        			char c = s.charAt(j);
	    			if (c == '/' || c == '\\') {
	    				return true;
	    			}
	    		}
	    	}
		}
        return result;
    }

	/**
	 * Writes the molecule name and property values after the SMILES string.
	 * @param mol the molecule
	 * @param fields names of the properties to write
	 * @param calcres buffer to write to
	 * @param writemolname true for writing the name of the molecule first
	 */
	static void writeSDFFields(MoleculeGraph mol, String[] fields, StringBuffer calcres, boolean writemolname) {
		// Only Molecule instances get fields. A missing property still gets its separator, so the
		// columns stay aligned. The name m1 with fields MW and ID, where only MW is set, gives a
		// space, m1, a tab, the MW value and a final tab.
		if (mol instanceof Molecule) {
			Molecule m = (Molecule)mol;
			if(writemolname) {
				calcres.append(" " + m.getName());
			}
			if (fields == null) {
				return;
			}
			for (int i=0; i< fields.length; ++i) {
				// the first field is separated by a space unless the name was written
				if(i == 0 && (!writemolname)) {
					calcres.append(" ");
				} else {
					calcres.append("\t");
				}
				String p = m.getProperty(fields[i]);
				if (p!=null) {
					calcres.append(quoteIfNeeded(p));
				}
			}
		}
	}

	private static String quoteIfNeeded(String s) {
		s.indexOf((int)' ');
		s.indexOf((int)'\t');
		
		// Only a space or a tab triggers quoting. The value is then wrapped in double quotes, and
		// each quote and backslash inside it is escaped by a backslash, so a b becomes "a b".
		for (int i=0; i<s.length(); ++i) {
			char c = s.charAt(i);
			if (c=='\t' || c==' ') {
				StringBuffer out = new StringBuffer("\"");
				for (int j=0; j<s.length(); ++j) {
					char cc = s.charAt(j);
					if (cc=='"' || cc=='\\') {
						out.append('\\');
					}
					out.append(cc);
				}
				out.append("\"");
				return out.toString();
			}
		}
		return s;
	}

    /**
     * Converts the explicit hydrogens to H count query properties of their neighbors.
     */
    static void convertExplicitHToHCount(MoleculeGraph mol) {
        // For each atom that implicitizeHydrogens(33) will keep, stores the larger of its explicit
        // H count and its 'H' query property, in atom order. After the hydrogens are removed, the
        // i-th remaining atom receives qhs[i] as its 'H' query property. The count check prints an
        // error on standard error when the number of remaining atoms differs from the number
        // recorded.
        int[] qhs = new int[mol.getNodeCount()];
        int ch = 0;
        for (int i = 0; i < mol.getNodeCount(); ++i) {
            MolAtom at = mol.getAtom(i);
            at.getImplicitHcount();
            if (!at.isImplicitizableH(33)) {
                int queryH = at.getQPropAsInt("H");
                int exph = at.getExplicitHcount();
                qhs[ch++] = (exph > queryH) ? exph : queryH;
            }
        }
        mol.implicitizeHydrogens(33);
        if (mol.getNodeCount() != ch) {
            System.err.println("Error converting Explicit H to H count");
        }
        for (int i=0; i<mol.getNodeCount(); ++i) {
            mol.getAtom(i).setQProp("H", qhs[i]);
        }
    }
}
