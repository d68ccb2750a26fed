/*
 * Computes and edits stereo parity and chirality of atoms for a molecule handed in through the
 * single dispatch method modfunc. Passing a molecule runs initMolecule, which caches connection
 * and bond tables, ring data, coordinates and per-atom flags saying which atoms can carry parity
 * or chirality; later int[] requests read or change per-atom values against that cached state. In
 * 2D, setting parity means choosing single bonds around each stereo atom and stepping their wedge
 * flags until the parity recomputed from the drawing matches the request, cluster by cluster with
 * backtracking. Chirality is derived lazily from parity and a CIP-style neighbour ranking built by
 * growing a digraph one level at a time around the atom. Static helpers answer queries on any
 * given molecule without using the cached state.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.StereoConstants;

import java.util.Vector;

public class Parity extends MarvinModule implements StereoConstants
{	static
	{	try
		{	Class.forName("beldetia.marvin.modules.DiGraphElement");
		}
		catch(Exception e)
		{	System.err.println("could not load module from Parity: "+e.getMessage());
		}
	}
	
//-------------------------------------------------	

	final static int ATOM_LIST = 110;
	/**
	 * Atom numbers that mark query atoms; hasNoQuery stops an atom from being chiral when any
	 * neighbour has one of them. setParity0D also passes ATOM_ANY as a mask, and 112 equals 0x70,
	 * the bits read as parity elsewhere.
	 */
	final static int ATOM_NOTLIST = 238;
	final static int ATOM_ANY = 112;
	final static int ATOM_HETERO= 113;
	final static int ATOM_RGROUP = 115;
	/**
	 * Wedge bits of a bond's flags: BOND_EITHER is BOND_UP|BOND_DOWN (8|16 = 24) and serves as the
	 * mask for the whole wedge field, while BOND_ANY (0) clears it.
	 */
	final static int BOND_UP = 8;
	final static int BOND_DOWN = 16;
	final static int BOND_EITHER = 24;
	final static int BOND_ANY = 0;
	
	/**
	 * Molecule all cached arrays refer to; when initMolecule expands S-groups this is a clone, and
	 * later parity edits then go to that clone, not to the caller's object.
	 */
	private MoleculeGraph mol = null;
	/**
	 * getGrinvCC of the molecule passed to modfunc, read at initialization and returned unchanged
	 * by request 10.
	 */
	private long lastGrinvCC = 0;
	/**
	 * Aromatized clone used only for chirality ranking; built on first use by
	 * chiralityCalculation.
	 */
	private MoleculeGraph arommol = null; // aromatized mol
	/**
	 * Set once chirality2D has been filled for every candidate atom, so later getChirality calls
	 * read the cache; reset() clears it.
	 */
	private boolean chiralityCalculated;
	/**
	 * ctab[i] lists the neighbour atom indices of atom i, and btab[i][j] gives the index of the
	 * bond joining atoms i and j.
	 */
	private int[][] ctab=null;
	private int[][] btab=null;
	/**
	 * Per-atom parity for 0D molecules: stored parity bits, 48 when the atom can have parity but
	 * none is stored, 0 when it cannot.
	 */
	private int[] parity0D =null;
	
	//for 2D and 3D structures
	private boolean[] canbechiral =null;
	/**
	 * True for atoms that pass both the substitution test and the symmetry test of initMolecule.
	 */
	private boolean[] canhaveparity =null; 
	/**
	 * For 2D, true when the atom can have parity and at least one of its bonds has wedge bits;
	 * kept in step by the parity setters because getChirality reads it.
	 */
	private boolean[] hasWedge=null;
	/**
	 * Coordinates flattened as x, y, z per atom, so atom i starts at 3*i.
	 */
	private double[] xyz=null;
	/**
	 * Hydrogen here means atomic number 1 with mass number 0; isotopes are not counted.
	 */
	private boolean[] isHydrogen=null;
	/**
	 * Parity computed from coordinates and wedges for non-0D molecules, 48 when possible but not
	 * shown.
	 */
	private int[] parity3D=null;
	//for all dimension tab
	private int[] chirality2D=null;
	
	/**
	 * Set for each atom lying in any SSSR ring.
	 */
	private boolean[] isRingAtom =null;
	/**
	 * Size of the first SSSR ring listed that contains the atom; stays 0 for non-ring atoms, which
	 * makes them win the size comparison in locateSmallestRingBond.
	 */
	private int[] atomInSmallestRing = null;
	
	/**
	 * Remembers whether openSgroups switched off GUI contraction, so closeSgroups switches it back
	 * on only then.
	 */
	private boolean hasContractedGroup=false;
    
    //--------------------------------------------------------------------------
    
	public Object modfunc(Object ob)
	{	
		// The argument's type picks the operation: an int[] is a request on the cached molecule
		// whose first element selects the variant, a MoleculeGraph (re)initializes the cache, and
		// an Object[] queries a given molecule through static helpers. Anything unmatched returns
		// null.
		if (ob instanceof int[])
		{	/*** variant 0 ***/
		
			// Every int[] variant reads mol and the cached arrays, so a MoleculeGraph must have
			// been passed first.
			int[] ja = (int[]) ob;
			if ( ja[0] == 0 ) 
			{
			}
			/*** variant 1: getParity ***/
			else if ( ja[0] == 1 )
			{
				// ja[1] is the atom index; the result follows getParity's rules for 0D and other
				// dimensions.
				int parity = getParity(ja[1]);
				return new Integer(parity);
			}
			/*** variant 2: setParity ***/
			else if ( ja[0] == 2 )
			{
				// ja[1] is the atom index and ja[2] the requested parity.
				boolean parity = setParity(ja[1],ja[2]);
				return new Boolean(parity);
			}			
			/*** variant 3: getChirality ***/
			else if ( ja[0] == 3 )
			{
				// Chirality is computed on first request and cached for all atoms.
				int chirality = getChirality(ja[1]);
				return new Integer(chirality);
			}
			/*** variant 4: setChirality ***/
			else if ( ja[0] == 4 )
			{
				boolean chirality = setChirality(ja[1],ja[2]);
				return new Boolean(chirality);
			}
			/*** variant 5: canHaveParity ***/
			else if ( ja[0] == 5 )
			{
				boolean canHaveParity = canHaveParity(ja[1]);
				return new Boolean(canHaveParity);
			}
			
			/*** variant 6: setParities ***/
			else if ( ja[0] == 6 )
			{
				// The elements after the selector form one parity per atom; setParity returns
				// false unless there is exactly one per atom.
				int[] pars = new int[ja.length-1];
				System.arraycopy(ja,1,pars,0,pars.length);
				boolean p = setParity(pars,false);
				return new Boolean(p);			
			}

			/*** variant 8: setParities with Wedges ***/
			else if ( ja[0] == 8 )
			{
				// Same layout as variant 6, but existing wedges are kept and only atoms whose
				// parity differs are edited first.
				int[] pars = new int[ja.length-1];
				System.arraycopy(ja,1,pars,0,pars.length);
				boolean p = setParity(pars,true);
				return new Boolean(p);			
			}
			
			
			/*** variant 7: reset/arrange parity ***/
			else if ( ja[0] == 7 )
			{
				// Rebuilds the drawing or the flags from the parities currently computed, which
				// removes wedges that carry no parity.
				boolean result = resetParity();
				return new Boolean(result);
			}
			/*** variant 10: get GrinvCC ***/
			else if ( ja[0] == 10 )
			{
				return new Long(lastGrinvCC);
			}
		}
		else if ( ob instanceof MoleculeGraph )
		{	/*** init molecule ***/
			// Shadows the field; initMolecule decides whether the field gets this object or an
			// expanded clone.
			MoleculeGraph mol = (MoleculeGraph) ob;
			initMolecule(mol);
			// Read from the molecule as passed, not from any expanded clone.
			lastGrinvCC = mol.getGrinvCC();
		}
		else if ( ob instanceof Object[] )
		{	/*** queries on a given molecule ***/

			Object[] args = (Object[]) ob;
			// args[0] is the molecule to inspect; the type of args[1] picks the query.
			MoleculeGraph mol = (MoleculeGraph) args[0];
			/*** return parity ***/
			if (args[1] instanceof MolAtom)
			{	MolAtom a = (MolAtom) args[1];
				// Computed straight from this molecule's coordinates and wedges, without the
				// cache.
				return new Integer(parity3D(mol, a));
			}
			/*** return the index of the atom with preceding
				 parity for the given bond index array ***/
			else if (args[1] instanceof int[])
			{	int ia[] = (int[]) args[1];
				// 0 is the bond index of dbond, 1 stands for atom index
				// 2++ atoms for dbond. We should find the atom which has preceding
				// parity from the given array
				// 1. Check whether bond is double
				// 2. Order atoms according to CIP rules
				// 3. Extract the atom with lowest score
				int bondIdx = ia[0];
				// Layout example: {7, 3, 5, 9} asks, for double bond 7 seen from atom 3, which of
				// atoms 5 and 9 ranks first.
				int atomIdx = ia[1];
				int[] opAtoms = new int[ia.length-2];
				System.arraycopy(ia,2,opAtoms,0,opAtoms.length);
			
				// Only a double bond (type 2) gets a ranking; any other type answers -1.
				if(mol.getBond(bondIdx).getType()!=2)
					return new Integer(-1);
			
				// Ranks the candidate atoms with the digraph rooted at atomIdx; a lower number is
				// the higher priority.
				int[] newic = orderCIPRules(opAtoms,atomIdx,mol,false,null);
				// minimumOf gives -3 when a value repeats the running minimum, which becomes -1
				// below. Example: ranks {2, 1} give index 1, so opAtoms[1] is returned.
				int minIdx = minimumOf(newic);
				return new Integer(minIdx<0?-1:opAtoms[minIdx]);
			}
			/*** return local chirality ***/
			else if (args[1] instanceof Integer)
			{
				// args[2] supplies a value per atom used as an extra ranking key for neighbours,
				// as in the second pass of chiralityCalculation.
				int atomIdx = ((Integer)args[1]).intValue();
				if (args[2] instanceof int[])
				{
					int[] gr = (int[]) args[2];
					return new Integer(getLocalChirality(mol,atomIdx, gr));
				}
			}
		}
		return null;
	}
	
	//---------------------------------------------------------
	
	boolean canHaveParity(int atomIdx)
	{
		// Below four atoms initMolecule allocates no flag arrays, so the count test must come
		// before any array access.
		if (mol.getAtomCount() < 4)
			return false;
		return canhaveparity[atomIdx];
	}
	
	/**
	 * Returns the cached value, not a fresh computation: parity0D for 0D, parity3D for any other
	 * dimension.
	 */
	int getParity(int atomIdx)
	{
		if (mol.getAtomCount() < 4)
			return 0;
		else if (mol.getDim()==0)
			return parity0D[atomIdx];
		else
			return parity3D[atomIdx];
	}
	
	private int getLocalParity(int atomIdx)
	{
		// Unlike getParity, 0D maps 48 to 0, and other dimensions recompute from the current
		// wedges, giving 48 when no bond of the atom is wedged.
		if (mol.getAtomCount() < 4)
			return 0;
		else if (mol.getDim()==0)
		{
			int par = parity0D[atomIdx];
			if(par==48)
				par = 0;
			return par;
		}
		else
		{
			if(!canhaveparity[atomIdx])
				return 0;
			else if(!hasWedge(mol.getAtom(atomIdx)))
				return 48;
			else return parity3D(atomIdx);
		}
		
	}
	
	
	private static int getLocalParity2D(MoleculeGraph mol, int atomIdx)
	{
		// Recomputes parity from mol's present wedges and coordinates, with 48 folded to 0 so that
		// unspecified compares equal to a requested 0; 0D always yields 0. The parity setters use
		// it as their success test after each wedge change.
		if (mol.getAtomCount() < 4)
			return 0;
		else if (mol.getDim()==0)
		{
			return 0;
		}
		else
		{
			int par = parity3D(mol,mol.getAtom(atomIdx));
			if(par==48)
				par = 0;
			return par;
		}
	}
	
	boolean resetParity ()
	{
		// Snapshot of the cached parities, used as the target that is reapplied.
		int[] gr = new int[mol.getAtomCount()];
		for(int i=0;i<mol.getAtomCount();i++)
			gr[i] = getParity(i);
		
		int dim = mol.getDim();
		
		if(dim==2)
			return setParity2D(gr);
		if(dim==0)
			return setParity0D(gr);
		
		// 3D coordinates already fix parity, so nothing is rewritten and false is returned.
		return false;
	}

	
	/**
	 * With inclWedges, atoms are first fixed one by one on top of the existing wedges, and only if
	 * any fails are whole clusters cleared and rebuilt; without it the drawing is rebuilt from
	 * scratch.
	 */
	boolean setParity(int[] gr, boolean inclWedges)
	{
		if ((gr.length != mol.getAtomCount()) || (mol.getAtomCount() < 4)) 
			return false;
		
		int dim = mol.getDim();
		
		if(dim==0)
			return setParity0D(gr);
		if(dim==2)
		{	boolean[] isBridge = setBridgeAtoms(gr);
			boolean check = true;
			
			if(inclWedges)
			{
				for (int ind = 0; ind < gr.length; ind++)
				{
					// 48 is compared as 0, matching getLocalParity2D.
					int par = gr[ind]==48?0:gr[ind];
					// Atoms whose drawn parity already matches are left untouched.
					if (par == getLocalParity2D(mol,ind))
						continue;
					
					// Returns null when the atom already has more than one wedged bond, which
					// sends the whole call to the cluster rebuild.
					MolBond bond = locateBondForParitySettings(
						mol,ind,ctab,canhaveparity,isRingAtom,isBridge,atomInSmallestRing);
					if (bond != null)
						check &= setWedge(mol.getAtom(ind),bond,par,ind);
					else
						check = false;
				}
				if(check) return true;
				// Fallback: clusters of neighbouring parity atoms are solved together because a
				// wedge on a shared bond affects both ends.
				Vector chiralClusters = findChiralClusters(gr);
				
				for (int cl = 0; cl < chiralClusters.size(); cl++)
				{
					int[] chiralAtoms = (int[]) chiralClusters.elementAt(cl);
					// A cluster whose drawn parities all match is left as drawn.
					boolean cluequal = isParityEqual(chiralAtoms,gr,mol);
					if(cluequal) continue;
					// Wedges on every bond of the cluster atoms are removed before new ones are
					// searched.
					clearWedges(mol,chiralAtoms);
					MolBond[][] bta = setupStereoBonds(
						chiralAtoms,isBridge,canhaveparity,isRingAtom,atomInSmallestRing,gr
					);
					// Backtracking over wedge settings for the whole cluster; failure leaves the
					// wedges of this cluster as last tried and stops the loop.
					if (!setStereoAtoms(bta,chiralAtoms,0,gr))
					{	System.err.println(
								"Warning: Partial parity information is applied. "
						);
						return false;
					}
				}
				return true;
			}
			else
			{
				return setParity2D(gr);
			}

		}	
		
		
		// Only 0D and 2D can store parity; 1D and 3D return false.
		return false;
		
	}
	
	//********************************************************************************
	
	boolean isParityEqual(int[] cluster,int[] gr, MoleculeGraph mg)
	{
		// True when every cluster atom's drawn parity equals its target, with 48 counted as 0.
		for(int i=0;i<cluster.length;i++)
		{
			int atIdx = cluster[i];
			int par = gr[atIdx];
			if(par == 48)
				par = 0;
				
			if(par!=getLocalParity2D(mg,atIdx)) return false;	
		}
		return true;
	}
	
	static void clearWedges (MoleculeGraph mg,int[] cluster)
	{
		for(int i=0;i<cluster.length;i++)
		{
			MolAtom am = mg.getAtom(cluster[i]);
			for(int j=0;j<am.getBondCount();j++)
			{
				MolBond bond = am.getBond(j);
				int flag = bond.getFlags();
				// Clears only the wedge bits, keeping any other flag bits of the bond.
				bond.setFlags(flag & (~BOND_EITHER));
			}
		}
	
	}
	
	
	//---------------------------------------------------------
	boolean setParity0D(int[] gr)
	{
		// Same guard as the other setters: one value per atom and at least four atoms.
		if ((gr.length != mol.getAtomCount()) || (mol.getAtomCount() < 4)) 
			return false;
		for (int ind = 0; ind < mol.getAtomCount(); ind++)
		{
			// Only the atom flags change here; parity0D keeps its values until initMolecule runs
			// again.
			mol.getAtom(ind).setFlags(gr[ind],ATOM_ANY);
		}
		return true;
	}
	
	boolean setParity2D(int[] gr)
	{
		
		// Rebuilds every 2D wedge from the target parities, in three steps.
		if ((gr.length != mol.getAtomCount()) || (mol.getAtomCount() < 4)) 
			return false;
		
		// 1. reset wedges to unknown stereo for safe
		for (int ind = 0; ind < mol.getBondCount(); ind++)
		{	MolBond bond = mol.getBond(ind);
			// Only bonds whose wedge bits are not both set are cleared, so a bond already marked
			// with both bits keeps them.
			if((bond.getFlags() & BOND_EITHER) != BOND_EITHER)
				bond.setFlags(BOND_ANY, BOND_EITHER);
		}
	 	
	 	// Refreshed now because the clearing above changed which atoms carry wedges.
	 	for (int ind = 0; ind < mol.getAtomCount(); ind++)
			hasWedge[ind] = hasWedge(mol.getAtom(ind));
		// 2. find chiral atoms
		
		Vector chiralClusters = findChiralClusters(gr);
			
		boolean[] isBridge = setBridgeAtoms(gr);
		// 3. arrange stereo for chiral atoms
		for (int cl = 0; cl < chiralClusters.size(); cl++)
		{
			int[] chiralAtoms = (int[]) chiralClusters.elementAt(cl);
			
			MolBond[][] bta = setupStereoBonds(
				chiralAtoms,isBridge,canhaveparity,isRingAtom,atomInSmallestRing,gr
			);
			// Clusters are solved in the order found; the first unsolvable one stops the loop and
			// leaves later clusters cleared.
			if (!setStereoAtoms(bta,chiralAtoms,0,gr))
			{	System.err.println(
						"Warning: Partial parity information is applied. "
				);
				return false;
			}
		}
		
		return true;
	}
	
	//---------------------------------------------------------

	boolean setParity(int atomIdx, int parity)
	{
		// Single-atom setter: 0D writes the flag bits directly, and 2D rebuilds only the cluster
		// containing the atom.
		if (mol.getAtomCount() < 4)
			return false;
		else if (mol.getDim()==0)
		{
			// Writes the parity bits through the ATOM_ANY mask; the cached parity0D is not
			// touched.
			mol.getAtom(atomIdx).setFlags(parity,ATOM_ANY);
			return true;
		}
		else if (mol.getDim()==2)
		{
			// No change requested, so the drawing is left as it is.
			int curpar = getParity(atomIdx);
			if (curpar == parity) 
				return true;

			// All other atoms keep their current parity as target, so the rebuilt cluster must
			// reproduce them too.
			int[] gr = new int[mol.getAtomCount()];
			for(int i=0;i<mol.getAtomCount();i++)
			{
				gr[i] = getParity(i);
			}
			gr[atomIdx] = parity;
			
			// Only atoms linked to atomIdx through parity atoms are rearranged; the rest of the
			// drawing stays.
			int[] chiralAtoms = findChiralClusters(gr,atomIdx);
			// 1. reset stereo for safe
						
			mol.getCtab();
			
			
			for (int ind = 0; ind < chiralAtoms.length; ind++)
			{
				MolAtom a = mol.getAtom(chiralAtoms[ind]);
				// Wedges are cleared on every bond of every cluster atom, including bonds that
				// leave the cluster.
				for(int b =0;b<a.getEdgeCount();b++)
				{
					MolBond d = (MolBond)a.getEdge(b);
					if((d.getFlags() & BOND_EITHER) != BOND_EITHER)
						d.setFlags(BOND_ANY, BOND_EITHER);
						
				}
				
				// Kept current because getChirality reads hasWedge.
				hasWedge[chiralAtoms[ind]] = hasWedge(mol.getAtom(chiralAtoms[ind]));
			}
			boolean[] isBridge = setBridgeAtoms(gr);
			
			// 2. arrange stereo for chiral atoms
			
			MolBond[][] bta = setupStereoBonds(
				chiralAtoms,isBridge,canhaveparity,isRingAtom,atomInSmallestRing,gr
			);
			
			// Failure leaves this cluster partially wedged and returns false after the warning.
			if (!setStereoAtoms(bta,chiralAtoms,0,gr))
			{	System.err.println(
						"Warning: Partial parity information is applied. "
				);
				return false;
			}

		}	
		
		
		return true;
	}
	
	
	/**
	* Find the cluster of atoms with parity that includes this central atom
	 * @return atoms of the cluster for parity setting
	 * @param pa parity array
	* @param atomIdx
	*/
	int[] findChiralClusters (int[] pa, int atomIdx)
	{
	 		// nu array holds -1 for atoms not to be processed,
	 		// otherwise the number of neighbours with parity
	 		
 			int[] nu = new int[mol.getAtomCount()];
 			// Eligible atoms have only single bonds and a positive parity other than 48; each gets
 			// the count of its neighbours with positive parity, and all others get -1.
 			for (int ind = 0; ind < nu.length; ind++)
	 		{
	 			MolAtom atom = mol.getAtom(ind);
	 			// parity to be checked:
	 			int par = pa[ind];
				if(!hasSingleBondsOnly(atom) || par<=0 || par==48 )
					nu[ind] = -1;
				else
 				{
 					int nu0 = 0;
 					for (int k = 0; k < ctab[ind].length; k++)
 					{	Integer in = new Integer(pa[ctab[ind][k]]);
						if(in.intValue()>0) nu0++;
 					}
 					nu[ind] = nu0;

 				}
	 		}
	
	 		// The start atom is marked taken so it is not added again.
	 		nu[atomIdx] = -1; // the central atom is the start of the cluster
			int[] chrl = new int[1];
			chrl[0] = atomIdx;
			
			// chrl grows while it is walked, and the loop bound is re-read each pass, so this is a
			// breadth-first flood over eligible neighbours.
			for (int ind = 0; ind < chrl.length; ind++)
			{
				chrl = findChiralAtoms(ind,nu,pa,chrl);
			}
			return chrl;
	}
	
	
	/**
	* Find chiral clusters for a parity array
	 * @param gr parity array
	* @return vector of the clusters
	*/
	Vector findChiralClusters(int[] gr)
	{
		// Splits all eligible parity atoms into connected clusters; each atom lands in at most one
		// cluster because it is marked -1 when taken.
		Vector chiralClusters = new Vector();
	 		// nu array holds -1 for finished atom or sp2,
	 		//other is nu array
	 		
 			int[] nu = new int[mol.getAtomCount()];
 			
 			for (int ind = 0; ind < nu.length; ind++)
	 		{
	 			MolAtom atom = mol.getAtom(ind);
	 			
	 			int par = gr[ind];
				if((!hasSingleBondsOnly(atom)) || par<=0 || par==48)
					nu[ind] = -1;
				else
 				{
 					int nu0 = 0;
 					for (int k = 0; k < ctab[ind].length; k++)
 					{	Integer in = new Integer(gr[ctab[ind][k]]);
						if(in.intValue() > 0 ) nu0++;
 					}
 					nu[ind] = nu0;
 				}
	 		}
	 		
			int atom;
			
			// Each cluster is seeded at the untaken atom with the most parity neighbours, ties
			// going to the lowest index; an isolated atom with count 0 still forms a cluster of
			// one.
			while( (atom=findMaxNu(nu)) >-1 )
			{	
				nu[atom] = -1;
				int[] chrl = new int[1];
				chrl[0] = atom;
				for (int ind = 0; ind < chrl.length; ind++)
				{
					chrl = findChiralAtoms(ind,nu,gr,chrl);
				}
				chiralClusters.addElement(chrl);
			}
			return chiralClusters;
	}
	//------------------------------------------------------------------
	
	int[] findChiralAtoms(int index, int[] nu, int[] par, int[] chrl)
	{
		// First pass counts untaken neighbours so the result array can be sized exactly.
		int atom = chrl[index];
		MolAtom a = mol.getAtom(atom);
		int neighbours = 0;
		for (int k = 0; k < ctab[atom].length; k++)
 		{
 			if(nu[ctab[atom][k]] > -1)
 				neighbours++;
	 	}
	 	
	 	
	 	// Example: chrl {5} with eligible neighbours 3 and 7 becomes {5, 3, 7}, and nu for 3 and 7
	 	// becomes -1.
	 	int[] res = new int[chrl.length+neighbours];
	 	System.arraycopy(chrl,0,res,0,chrl.length);
	 	
	 	int top = chrl.length;
	 	neighbours = 0;
	 	
 		for (int k = 0; k < ctab[atom].length; k++)
 		{
 			if(nu[ctab[atom][k]] > -1)
 			{
 				// Marking at once stops a later cluster member from adding the same atom twice.
 				nu[ctab[atom][k]] = -1;
 				res[top+neighbours] = ctab[atom][k];
 				neighbours++;
 			}
	 	}
	 	
	 return res;
	}

	boolean[] setBridgeAtoms(int[] gr)
	{
		// Counts neighbours with any positive target parity, 48 included, and reads a fresh
		// connection table from the molecule.
		boolean[] isBridge = new boolean[mol.getNodeCount()];
		int[][] ctab = mol.getCtab();
		for (int ind = 0; ind < mol.getNodeCount(); ind++)
		{	
			int count = 0;
			for (int k = 0; k < ctab[ind].length; k++)
			{	Integer in = new Integer(gr[ctab[ind][k]]);
				if(in.intValue()>0) count++;
			}
			if (count > 1) isBridge[ind] = true;	
		}
		return isBridge;
	}
	
	
	MolBond[][] setupStereoBonds(	int[] chrl, 
									boolean[] isBridge, 
									boolean[] canHavePar, 
									boolean[] isRingAt, 
									int[] atomInSmallestRing,
									int[] gr)

	{
		// One bond list per cluster atom, in the order setStereoAtoms will try to wedge them.
		MolBond[][] bonds = new MolBond[chrl.length][];		
		// Shared across the cluster, so a bond between two cluster atoms is given only to the
		// first atom that lists it.
		boolean[] taken = new boolean[mol.getEdgeCount()];
		for (int ind = 0; ind < chrl.length; ind++)
		{
			MolAtom atom = mol.getAtom(chrl[ind]);
			int count = 0;
			int[] buf = new int[atom.getEdgeCount()];
			for (int k = 0; k < ctab[chrl[ind]].length; k++)
	 		{
	 			// only single bonds to atoms without blurred parity
	 			int atIdx = ctab[chrl[ind]][k];
	 			int bIdx = btab[chrl[ind]][atIdx];
	 			
	 			// Only single bonds to neighbours whose target is not 48 may carry a wedge.
	 			if(mol.getBond(bIdx).getType()!=1 || gr[atIdx]==48) continue;
	 			
	 			if(!taken[bIdx]) buf[count++] = bIdx;
	 			taken[bIdx] = true;
	 		}
	 		
	 		int[] ba = new int[count];
	 		System.arraycopy(buf,0,ba,0,count);
			
			buf = null;
	 	
			// Each preferred bond below is moved to the front in turn, so the last one found ends
			// first: terminal, then ring-ignoring lowest atomic number, bridge, smallest ring, and
			// finally any lowest atomic number.
			MolBond atnoBond = locateBondBasedOnAtno(
				mol,atom,chrl[ind],ctab[chrl[ind]],canHavePar,isRingAt,false
			);
			if (atnoBond != null)
				ba = putToTheTop(ba,
					indexOf( mol.indexOf(atnoBond), ba));

			MolBond smBond = locateSmallestRingBond(mol,
				atom,ctab[chrl[ind]],canHavePar,atomInSmallestRing
			);
			if (smBond != null)
				ba = putToTheTop(ba,
					indexOf( mol.indexOf(smBond),ba));
	
			MolBond bridgeBond = locateBridgeBond(
				mol,atom,ctab[chrl[ind]],canHavePar,isBridge
			);
			if (bridgeBond != null)
				ba = putToTheTop(ba,
					indexOf( mol.indexOf(bridgeBond),ba));
	
			MolBond ringAtnoBond = locateBondBasedOnAtno(
				mol,atom,chrl[ind],ctab[chrl[ind]],canHavePar,isRingAt,true
			);
			if (ringAtnoBond != null)
				ba = putToTheTop(ba,
					indexOf( mol.indexOf(ringAtnoBond),ba));

			MolBond terminalBond = locateBondToTerminal(
				mol,atom,ctab[chrl[ind]],canHavePar
			);
			if (terminalBond != null)
				ba = putToTheTop(ba,
					indexOf( mol.indexOf(terminalBond),ba));
			// Orients each bond to start at this atom, flipping up and down so the drawn meaning
			// stays the same.
			for (int k=0;k<count;k++)	swapBond(atom,mol.getBond(ba[k]));
			
			MolBond[] mba = new MolBond[count];
			for (int k=0;k<count;k++)	mba[k] = mol.getBond(ba[k]);
			bonds[ind] = mba;
		}
		return bonds;
	}
	
	
	boolean setStereoAtoms(MolBond[][] bonds, int[] chrl, int ind,
				int[] gr)
	{
		// Depth-first backtracking: the atom at position ind cycles through wedge settings of its
		// bonds, and for each one that makes atoms 0..ind match, the next atom is solved.
		MolBond[] bta = bonds[ind];
		do
		{
			// Checks the whole prefix, because wedges on shared bonds can change parities already
			// settled.
			if(!parityCheck(ind,chrl,gr))
			{
				// A false result from stepWedge is treated as no setting left, so this level fails
				// and the caller steps its own bonds.
				if (!MolBond.stepWedge(bta))
				{
					hasWedge[chrl[ind]] = false;
					return false;
				}
				hasWedge[chrl[ind]] = true;
				continue;
			}
			boolean dass = true;

			if (ind + 1 < chrl.length) 
			{
				// Deeper failure makes this atom try its next setting and re-check the prefix.
				dass = setStereoAtoms(bonds,chrl,ind+1,gr);

				if(!dass) 
				{
					if (!MolBond.stepWedge(bta))
					{
						hasWedge[chrl[ind]] = false;
						return false;
					}
					hasWedge[chrl[ind]] = true;
				}
			}
			if(dass) return true;
		}
		while (true);
	}
	
	//**********************************************************************

	/**
	* Returns the chirality of the atom
	*
	* @return  0 - none, 48 - blurred (no wedge in 2D), otherwise the calculated chirality.
	*/
	int getChirality(int atomIdx)
	{
		// Values: 0 when the atom cannot be chiral, 48 in 2D when it has no wedge, otherwise from
		// chiralityCalculation. The dim test comes first because hasWedge is not allocated for 0D.
		if (mol.getAtomCount() < 4) 
			return 0;
			
		else if (mol.getDim() != 2) 
			return canbechiral[atomIdx] ? chiralityCalculation(atomIdx) : 0;
			
		else 
			return canbechiral[atomIdx] 
				? (hasWedge[atomIdx] 
				? chiralityCalculation(atomIdx) : 48): 0;
	}
	
	/**
	* Set chirality and parity of the atom
	* for 2D arrange wedges according to parity
	* if not represented, or change parity for represented wedges
	*
	*
	*/
	boolean setChirality(int atomIdx, int chirality)
	{
		// Read before any change so the current state can be compared and flipped.
		int oldchirality = getChirality(atomIdx);
		if (mol.getDim() == 0) return false;
		else if (mol.getDim() == 2) 
		{
			// Nothing to do when the requested value already holds.
			if (oldchirality == chirality) return true;
			
			// Keeps only the 128 and 256 bits (0x180); any other value is passed on as a parity.
			int chiral = chirality & 0x180;
			
			if (chiral > 0)
			{
				int curpar  = getParity(atomIdx);
				// With chirality already present, XOR with 0x30 swaps the parities: 16 ^ 48 = 32
				// and 32 ^ 48 = 16.
				if (( oldchirality & 0x180) > 0)
				{
					// already has a parity to change
					setParity(atomIdx,curpar ^ 0x30);
				}
				else
				{
					// setup a new parity for 2D arrangement
					int[] ctr = ctab[atomIdx];
					// Neighbour ranks in CIP order, aligned with ctr.
					int[] cto = orderCIPRules(ctr,atomIdx,mol,false,null);
					
					// Sign of the neighbour order by atom index versus by CIP rank; opposite signs
					// mean the index-based parity and chirality run in opposite senses.
					int parity0 = MolAtom.paritySign(ctr[0],ctr[1],ctr[2],ctr.length ==4 ? ctr[3] : -1);
					int parity1 = MolAtom.paritySign(cto[0],cto[1],cto[2],cto.length ==4 ? cto[3] : -1);
					
					// Example: request 128 with parity0 = 1 and parity1 = -1 becomes 256, then
					// stored as parity 32.
					chirality = parity0 == -parity1 ? 
						(chirality == 128 ? 256
						: (chirality == 256 ? 128
						: chirality)): chirality;
					
					setParity(atomIdx,
						chirality == 128?
						16 : 
						chirality == 256?
						32 : 
						0);
				}
			}
			else
				setParity(atomIdx,chirality);
			
		}
		// Dimensions other than 0 and 2 report true without any change.
		return true;
	}
	
	static int getLocalChirality(MoleculeGraph mg, int atomIdx, int[] gr)
	{
	 	MolAtom atom = mg.getAtom(atomIdx);
	 	int dim = mg.getDim();
	 	int[][] t = mg.getCtab();
		int[] ctr = t[atomIdx];
		int[] cto= null;

 		// In 2D an atom with no wedge keeps cto null, which calculateChiralirtyFromOrder turns
 		// into 0.
 		if ((dim==2 && hasWedge(atom)) || dim!=2)
		{
 			// dependant mode ranks neighbours with gr as an extra weight per atom.
 			cto= orderCIPRules(ctr,atomIdx,mg,true,gr);
		}
		return calculateChiralirtyFromOrder(cto,dim,mg,atomIdx,ctr);
	}

	private int chiralityCalculation(int atomIdx)
	{
		// Clone and aromatize once; S-groups are opened first so the clone carries their expanded
		// atoms.
		if(arommol == null)
		{
			openSgroups(mol);
			arommol = (MoleculeGraph)mol.clone();
			arommol.aromatize();
		}

		if(!chiralityCalculated)
		{	 
		 	//here we invoke the Grinv method
		 	int natoms = mol.getAtomCount();

			int[] gridx = new int[natoms];
		 	// Graph invariants of the aromatized clone; neighbours with equal values cannot be
		 	// told apart by them.
		 	arommol.getGrinv(gridx,9);

		 	int[] chiralatoms = new int[natoms];
		 	int naa=0;
		 	int[] notchiralatoms = new int[natoms];
		 	int nca=0;

		 	for(int i=0; i < natoms; i++)
		 	{
		 		if(canbechiral[i])
		 		{
					// Atoms whose neighbours all have distinct invariants are solved first; the
					// others need those results as tie-breakers.
					if(hasEqualGriv(i,ctab[i],gridx)) 
					{
						notchiralatoms[nca++]=i;
					}
					else
						chiralatoms[naa++]=i;
		 		}
			}

			// trim the collected atoms into arrays
			int chiralarr[] = new int[naa];
			System.arraycopy(chiralatoms, 0, chiralarr, 0, naa);
			
			int notchiralarr[] = new int[nca];
			System.arraycopy(notchiralatoms, 0, notchiralarr, 0, nca);
			
			// for all dimension
			int dim= mol.getDim();

//--------------------------------------------------------------------------
		 	for(int i = 0; i < chiralarr.length; i++)
		 	{	int ind = chiralarr[i];
				int[] ctr = ctab[ind];
				int[] cto = null;
		 		  		
				// In 2D an atom without wedges keeps cto null and so gets 0.
				if( (dim==2 && hasWedge[ind]) || dim != 2) 
				{
		 			cto= orderCIPRules(ctr,ind,arommol,false,null);
				}
				chirality2D[ind] = calculateChiralirtyFromOrder(cto,dim,arommol,ind,ctr);
				
			}
			
			for(int i = 0; i < notchiralarr.length; i++)
		 	{
		 		int ind = notchiralarr[i];
		 		int[] ctr = ctab[ind];
		 		int[] cto = null;
		 		if( (dim==2 && hasWedge[ind]) || dim != 2) 
		 		{
					// Second pass ranks with chirality2D of the first pass as extra weights, so
					// neighbours that differ only by their own chirality can be ordered.
					cto = orderCIPRules(ctr,ind,arommol,true,chirality2D);
				}
				chirality2D[ind] = calculateChiralirtyFromOrder(cto,dim,arommol,ind,ctr);
    		}

		closeSgroups(mol);
//--------------------------------------------------------------------------
 		}
 		
//------------------------------------------------------		 		
		chiralityCalculated = true;	
		// Reads the cache filled on the first call, for this or any later atom.
		return chirality2D[atomIdx];
	}

	static int calculateChiralirtyFromOrder(int[] order,int dim, MoleculeGraph mol, 
			int atomIdx, int[] ctr)
	{
		// A missing order or tied ranks mean no defined chirality, giving 0.
		if(order!=null && allDifferentIn(order)) 
		{
			int cip_par=0;
			// 0D has no geometry, so the stored parity bits are reinterpreted in CIP order.
			if(dim<2)
			{
				int[] cto2 = new int[ctr.length];
				for (int i=0; i<ctr.length;i++)
				{
					// Hydrogens get Integer.MAX_VALUE; sort then puts the ranks in descending
					// order of these keys, which is the neighbour order the stored parity refers
					// to.
					cto2[i] = isHydrogen(mol,ctr[i])?Integer.MAX_VALUE:ctr[i];
				}
				
				sort(cto2,order);
				int par0 = mol.getAtom(atomIdx).getFlags() 
							& 0x70;
				
				int par1 = MolAtom.paritySign(order[0],order[1],order[2],
					ctr.length==4?order[3]:-1);
				
				// A negative sign flips 16 and 32; a stored 0 becomes 48, and the next line also
				// maps 0 to 48.
				if(par1 <0) par0^=0x30;
				par0 = par0==0?48:par0;
				
				cip_par = par0;
				
			}
			else cip_par = stereoCalculation(mol,atomIdx,
									order[0],order[1],order[2],
									ctr.length==4?order[3]:-1);
			// Maps parity to chirality: 16 to 128, 32 to 256, while 48 and 0 pass through.
			int real_par= cip_par & 0x30;
			int real_chir = real_par == 16 ?
					128 : 
					(real_par == 32) ? 
					256 : real_par;
					
			// keep the 0x40 flag of the parity
			return (cip_par & 0x40) | real_chir;
		}
		else return 0;

	}
		//-------------------------------------------------------------------------
		
	private static int parity3D(MoleculeGraph mol , MolAtom atom)
	{
		// Static path reading coordinates from the atoms of mg; only atoms with three or four
		// neighbours get a parity.
		int atomIdx = mol.indexOf(atom);
		int[] ctr = mol.getCtab()[atomIdx];
		
		int parity_order_4 =-1;
	 	
	 	if(ctr.length==4)
	 		parity_order_4 = isHydrogen(mol,ctr[3])?Integer.MAX_VALUE:ctr[3];
		else if (ctr.length!=3) return 0;
		
		int parity_order_0 = isHydrogen(mol,ctr[0])?Integer.MAX_VALUE:ctr[0];
		int parity_order_1 = isHydrogen(mol,ctr[1])?Integer.MAX_VALUE:ctr[1];
		int parity_order_2 = isHydrogen(mol,ctr[2])?Integer.MAX_VALUE:ctr[2];
		
		return stereoCalculation(mol,atomIdx,
								parity_order_0,parity_order_1,
								parity_order_2,parity_order_4);
	}
	
	private int parity3D(int atomIdx)
	{
		// Cached path using ctab, isHydrogen and xyz.
		int[] ctr = ctab[atomIdx];

		int parity_order_4 =-1;
		int idx3=-1;

	 	if(ctr.length==4)
	 	{
			parity_order_4 = isHydrogen[ctr[3]]
								?Integer.MAX_VALUE:ctr[3];
			// With four neighbours the fourth neighbour's coordinates are the reference point for
			// the vectors; with three, the atom's own.
			idx3 = 3*ctr[3];
		}	
		else if (ctr.length!=3) return 0;
		else
		{	
			idx3 = 3*atomIdx;			
		}
		
		int parity_order_0 = isHydrogen[ctr[0]]
								?Integer.MAX_VALUE:ctr[0];
		int parity_order_1 = isHydrogen[ctr[1]]
								?Integer.MAX_VALUE:ctr[1];
		int parity_order_2 = isHydrogen[ctr[2]]
								?Integer.MAX_VALUE:ctr[2];
		
		return stereoCalculation(atomIdx,
								parity_order_0,parity_order_1,
								parity_order_2,parity_order_4,
								idx3);
	}

private int stereoCalculation(int atomIdx,
	int a,int b,int c, int d, int idx3)
{
	
	
	// Pulls the reference point and the first three neighbours from the xyz cache, plus each
	// bond's wedge as seen from the atom.
	MolAtom atom = mol.getAtom(atomIdx);
	int m_dim = mol.getDim();
	int[] atomBondTab = ctab[atomIdx];
		
	int[] bondtab = btab[atomIdx];

	int facetIdx = idx3;
	double x3 = xyz[facetIdx];
	double y3 = xyz[facetIdx+1];
	double z3 = xyz[facetIdx+2];
		
	facetIdx = 3*atomBondTab[0];
	double x0 = xyz[facetIdx];
	double y0 = xyz[facetIdx+1];
	double z0 = xyz[facetIdx+2];

	facetIdx = 3*atomBondTab[1];
	double x1 = xyz[facetIdx];
	double y1 = xyz[facetIdx+1];
	double z1 = xyz[facetIdx+2];
		
	facetIdx = 3*atomBondTab[2];
	double x2 = xyz[facetIdx];
	double y2 = xyz[facetIdx+1];
	double z2 = xyz[facetIdx+2];
		
	double x4 = 0; 
	double y4 = 0;
		 
	int sgn0 = mol.getBond(bondtab[atomBondTab[0]]).getStereo1(atom);
	int sgn1 = mol.getBond(bondtab[atomBondTab[1]]).getStereo1(atom);
	int sgn2 = mol.getBond(bondtab[atomBondTab[2]]).getStereo1(atom);
	int sgn3 = atomBondTab.length==4
		? mol.getBond(bondtab[atomBondTab[3]]).getStereo1(atom): -1;
		
	// The fourth ligand's x and y are loaded only for a four-neighbour atom, where d is not -1.
	if(d>=0)
	{
	 	facetIdx = 3*atomBondTab[3];
	 	x4 = xyz[facetIdx];
		y4 = xyz[facetIdx+1];
	}
	return determinantToParity(m_dim,atom,a,b,c,d,
		sgn0,sgn1,sgn2,sgn3,
		x0,y0,z0,x1,y1,z1,x2,y2,z2,x4,y4,x3,y3,z3,mol);
}

//------------------------------------------------------------------------------------------
	
private static int stereoCalculation(MoleculeGraph mg, int centerAtomIdx, 
									int a,int b,int c, 
									int d)
{
	// Same geometry as the cached version, read straight from ligands and bonds in their stored
	// order.
	MolAtom atom = mg.getAtom(centerAtomIdx);
		
	
	// Reference point: the fourth ligand for four neighbours, the centre atom otherwise.
	MolAtom a4 = d==-1?atom:(MolAtom) atom.getLigand(3);
	
	MolAtom a0 = (MolAtom) atom.getLigand(0);
	MolAtom a1 = (MolAtom) atom.getLigand(1);
	MolAtom a2 = (MolAtom) atom.getLigand(2);
	MolAtom a3 = (d>=0)?(MolAtom) atom.getLigand(3):null;	
		
	double x3 = a4.getX();			
	double y3 = a4.getY();
	double z3 = a4.getZ();
		
	double x0 = a0.getX();
	double y0 = a0.getY();
	double z0 = a0.getZ();
	
	double x1 = a1.getX();
	double y1 = a1.getY();
	double z1 = a1.getZ();
		
	double x2 = a2.getX();
	double y2 = a2.getY();
	double z2 = a2.getZ();
		
	double x4 = (a3==null)?0:a3.getX(); 
	double y4 = (a3==null)?0:a3.getY(); 
	
	int sgn0 = atom.getBond(0).getStereo1(atom);
	int sgn1 = atom.getBond(1).getStereo1(atom);
	int sgn2 = atom.getBond(2).getStereo1(atom);
	int sgn3 = d>=0?
		atom.getBond(3).getStereo1(atom):-1;

	int ret = determinantToParity(mg.getDim(),atom,a,b,c,d,
			sgn0,sgn1,sgn2,sgn3,x0,y0,z0,x1,y1,z1,x2,y2,z2,
			x4,y4,x3,y3,z3,
			mg);
	
	return ret;
}

private static int determinantToParity(int m_dim,MolAtom atom,
	int a,int b,int c,int d, int sgn0, int sgn1, int sgn2, int sgn3,
	double x0,double y0,double z0,double x1,double y1,double z1,double x2,double y2,double z2,
	double x4,double y4, double x3,double y3,double z3,
	MoleculeGraph mg
	)
{
	// The 0x40 bit of the atom flags is carried into the result unchanged.
	int facetFlag = atom.getFlags() & 0x40;
	
	// ligand coordinates relative to the center
	double rx0 = x0 - x3;
	double ry0 = y0 - y3;
	double rz0 = z0 - z3;
	double rx1 = x1 - x3;
	double ry1 = y1 - y3;
	double rz1 = z1 - z3;
	double rx2 = x2 - x3;
	double ry2 = y2 - y3;
	double rz2 = z2 - z3;
		
	// 2D has no depth, so z is rebuilt from wedges: up adds 1, down subtracts 1, relative to the
	// reference's own wedge. Any bond with both wedge bits makes parity unknown (48).
	if(m_dim==2)
	{
		double z3_flat = 0;
		int el=0;
		int ga=0;
		
		if(d>=0 && sgn3!=0)
		{
			if(sgn3==BOND_UP)
			{	z3_flat = 1.;ga++;}
			else if(sgn3==BOND_DOWN)
			{	z3_flat = -1.;el++;}
			else if(sgn3==BOND_EITHER) return 48;
		}
		
		rz0 = -z3_flat;
		if(sgn0!=0)
		{
			if(sgn0==BOND_UP)
			{	rz0 +=1.;ga++;}
			else if(sgn0==BOND_DOWN)
			{	rz0 -=1.;el++;}
			else if(sgn0==BOND_EITHER) return 48;
		}

		rz1 = -z3_flat;
		if(sgn1!=0)
		{
			if(sgn1==BOND_UP)
			{	rz1 +=1.;ga++;}
			else if(sgn1==BOND_DOWN)
			{	rz1 -=1.;el++;}
			else if(sgn1==BOND_EITHER) return 48;
		}
		
		rz2 = -z3_flat;
		if(sgn2!=0)
		{
			if(sgn2==BOND_UP)
			{	rz2 +=1.;ga++;}
			else if(sgn2==BOND_DOWN)
			{	rz2 -=1.;el++;}
			else if(sgn2==BOND_EITHER) return 48;
		}
		
		// With three neighbours, two collinear vectors give a zero determinant; they are given the
		// depth opposite to the third to avoid it.
		if(d<0)
		{
			//calculate coordinates for disubstitutions to calculate determinant with zeros
			if(rx0*ry1==ry0*rx1 && rx0*rz1==rz0*rx1 && rz2!=0) {rz0 = -rz2;rz1 = -rz2;}
			else if(rx0*ry2==ry0*rx2 && rx0*rz2==rz0*rx2 && rz1!=0){rz0 = -rz1;rz2 = -rz1;}
			else if(rx1*ry2==ry1*rx2 && rx1*rz2==rz1*rx2 && rz0!=0){rz1 = -rz0;rz2 = -rz0;}
		}
		// Without any wedge the drawing does not fix parity.
		if((ga==0 && el==0))
		{
			return 48;	
		}
		else if(d>=0)
		{ 
			// All four bonds wedged the same way give no depth difference.
			if(ga==4 || el ==4) return 48; 
			// Equal up and down counts can contradict each other, so each wedge is judged on its
			// own.
			if(ga==el)
			{	//+/- side: with no blurring, substitute the plane with
				//the plane suggested by up/down wedge
				return keepOneWedgeOnly(m_dim,atom,a,b,c,d,
						sgn0,sgn1,sgn2,sgn3,x0,y0,z0,x1,y1,z1,x2,y2,z2,
						x4,y4, x3,y3,z3_flat,mg);
			}
		}
		else if((ga!=0 && el!=0))
		{	
			return keepOneWedgeOnly(m_dim,atom,a,b,c,d,
						sgn0,sgn1,sgn2,sgn3,x0,y0,z0,x1,y1,z1,x2,y2,z2,
						x4,y4, x3,y3,z3_flat,mg);
		}
	}

	// determinant is the triple product (r0 × r1) · r2. Example: one up wedge to (1,0) and plain
	// bonds to (0,1) and (-1,-1) give 1, so the index-order sign is kept.
	double d0 = ry0*rz1 - rz0*ry1;
	double d1 = rx0*rz1 - rz0*rx1;
	double d2 = rx0*ry1 - ry0*rx1;
	double determinant = d0*rx2 - d1*ry2 + d2*rz2;
		
	// A missing fourth ligand sorts as Integer.MAX_VALUE in paritySign.
	if(d<0) d=Integer.MAX_VALUE;
	int atompar = MolAtom.paritySign(a,b,c,d);
	
	if(determinant<0.) atompar=-atompar;
	else if(determinant==0)
	{
		// Flat geometry: 48 unless the index-order sign is itself 0.
		atompar = atompar==0? 0:48;

		return atompar;
	}
	// Positive sign gives 0x20 (32), negative 0x10 (16), each with the 0x40 bit.
	return atompar>0 ?
		0x20 | facetFlag: atompar<0 ?
			0x10 | facetFlag : 0;			
}


//---------------------------------------------------------------

private static int keepOneWedgeOnly(int m_dim,MolAtom atom,
	int a,int b,int c,int d, int sgn0, int sgn1, int sgn2, int sgn3,
	// only one wedge is taken into account per calculation
	double x0,double y0,double z0,double x1,double y1,double z1,double x2,double y2,double z2,
	double x4,double y4, double x3,double y3,double z3,
	MoleculeGraph mg
)
{
	// Computes parity once per wedged bond with the other wedges zeroed; each call has a single
	// wedge, so it cannot come back here.
	int[] parities = new int[4];
	int p=0;
	
	if(sgn0>0)
		parities[p++]=determinantToParity(m_dim,atom,a,b,c,d,sgn0,0,0,0,
			x0,y0,z0,x1,y1,z1,x2,y2,z2,
			x4,y4, x3,y3,z3,
			mg);
	if(sgn1>0)
		parities[p++]=determinantToParity(m_dim,atom,a,b,c,d,0,sgn1,0,0,
			x0,y0,z0,x1,y1,z1,x2,y2,z2,
			x4,y4, x3,y3,z3,
			mg);

	if(sgn2>0)
		parities[p++]=determinantToParity(m_dim,atom,a,b,c,d,0,0,sgn2,0,
			x0,y0,z0,x1,y1,z1,x2,y2,z2,
			x4,y4, x3,y3,z3,
			mg);
	
	if(sgn3>0)
		parities[p++]=determinantToParity(m_dim,atom,a,b,c,d,0,0,0,sgn3,
			x0,y0,z0,x1,y1,z1,x2,y2,z2,
			x4,y4, x3,y3,z3,
			mg);
	
	// Agreeing results are kept; any disagreement gives 48.
	return allEquals(parities,p)?parities[0]:48;
}

	private static boolean hasEqualGriv(int chrl, int[] ctr, int[] gridx)
	{	
		// True when any two of the three or four neighbours share an invariant.
		int i0 = gridx[ctr[0]];
		int i1 = gridx[ctr[1]];
		int i2 = gridx[ctr[2]];

		if(ctr.length==4)
	 	{
			int i3 = gridx[ctr[3]];
			if(i0==i3 || i1==i3 || i2==i3) return true;
		}	
		return i0==i1 || i0==i2 || i1==i2;
	}

	/**
	 * True when two non-ring neighbours share an invariant; with four neighbours and none off the
	 * ring it is true, while one non-ring neighbour, or three ring neighbours, gives false.
	 */
	private static boolean equalChainGrinv(int atomIdx,int[] chains, int[] gridx, boolean[] isRingAt)
	{	
		// counts the non-ring neighbours and compares their graph invariants
		int dimension =0;
		
		for (int i=0;i<chains.length;i++)
		{
			int at= chains[i];
			if(!isRingAt[at]) dimension++;
		}
		if (dimension ==1 || (dimension==0 && chains.length == 3))
			return false;
		if(dimension==0)
		{
			return true;
		}
		
		
		int a = chains[0];int b = chains[1];int c = chains[2];
		
		int i0 = gridx[a];
		int i1 = gridx[b];
		int i2 = gridx[c];
		
		if(chains.length == 4)
	 	{
			int d = chains[3];
			int i3 = gridx[d];
			if( ((i0==i3) && !isRingAt[a] && !isRingAt[d])
				|| ((i1==i3) && !isRingAt[b] && !isRingAt[d])
				|| ((i2==i3) && !isRingAt[c] && !isRingAt[d])
				) return true;
		}
		
		return ((i0==i1) && !isRingAt[a] && !isRingAt[b])
				|| ((i0==i2) && !isRingAt[a] && !isRingAt[c])
				|| ((i1==i2) && !isRingAt[b] && !isRingAt[c]);
	}

	/**
	 * Walks the rings around the atom to the atom across each one; a parity-capable opposite atom
	 * without equal chains makes the result false, otherwise true.
	 */
	static boolean catercornerHasEqualChainGrinv(int atomIdx, int[][] ss,int[][] chains, int[] gridx, boolean[] isRingAt,
		boolean[] canHavePar)
	{	
		boolean[] closedRings = new boolean[ss.length];
		int feltetel = 0;		
		// Each call closes at least one ring, so the loop ends when none containing the atom is
		// left.
		while(feltetel!=-1)
		{
			feltetel = locateOppositeAtomIdx(atomIdx,ss,closedRings);
			if(feltetel!=-1 && canHavePar[feltetel])
			{
				boolean chainTest = equalChainGrinv(feltetel,chains[feltetel],gridx,isRingAt);
				if(!chainTest) return false;
			}
		}
		return true;
	}
	
	/**
	 * In an even ring the opposite atom lies half the ring away, e.g. position 1 in a six-ring
	 * gives position 4. In an odd ring the opposite is a bond, and the search moves into an
	 * unclosed ring sharing that bond.
	 */
	static int locateOppositeAtomIdx(int atomIdx,int[][] ring,boolean[] closedRings)
	{
		for(int i=0;i<ring.length;i++)
		{
			if(closedRings[i]) continue;
			int[] ri = ring[i];
			for(int j=0;j<ri.length;j++)
			{
				if(ri[j]==atomIdx)
				{
					closedRings[i]=true;
					int len = ri.length;
					int modd = len%2;
					if(modd==0) return ri[(j+len/2)%len];
					return locateOppositeAtomIdx(ri[(j+len/2)%len],ri[(j+len/2+1)%len],ring,closedRings);
				}
			}
		}
		return -1;
	}
	
	/**
	 * Finds an unclosed ring containing both atoms and records their positions, stopping once both
	 * are seen.
	 */
	static int locateOppositeAtomIdx(int atom1,int atom2,int[][] ring,boolean[] closedRings)
	{
		for(int i=0;i<ring.length;i++)
		{
			int[] ri = ring[i];
			if(closedRings[i]) continue;
			if(contains(ri,atom1) && contains(ri,atom2))
			{
				closedRings[i]=true;
				int len = ri.length;
				
				int it2 = -1; int it1=-1;
				boolean found_it1 = false;
	
				for(int j=0;j<len;j++)
				{
					if(ri[j]==atom1)
					{
						it1 = j;
						if(found_it1) break;
						else found_it1 = true;
					}
					if(ri[j]==atom2)
					{
						it2=j;
						if(found_it1) break;
						else found_it1 = true;
					}
				}
				int modd = len%2;
				if(modd==0) 
				{
					//sugarak fedes
					return locateOppositeAtomIdx(ri[(it1+len/2)%len],
						ri[(it2+len/2)%len],ring,closedRings);
				}
				else
				{
					//kozrefog
					int ndst = (it1 + 1 == it2) ? -1 : 1;
					int ret = ri[(it1+ndst*(len/2) + len)%len];
					return ret;
				}
			}
		}
		return -1;
	}


	//*******************************************************
	
	
	// memory cleaning
	private void reset()
	{
		// Drops the previous molecule's arrays and forces chirality to be recomputed on the next
		// request.
		mol = null;
		xyz = null;
		canbechiral = null;
		canhaveparity = null; 
		hasWedge=null;
		parity0D = null;
		parity3D =null;
		chirality2D= null;
		ctab=null;
		btab=null;
		chiralityCalculated = false;
		arommol = null;
		isRingAtom = null;
	}
	
	//----------------------------------------------------------
	private void initMolecule(MoleculeGraph mg)
	{
		reset();
		
		int dim = mg.getDim();
		// An expandable Molecule in 1D to 3D is cloned and expanded, so the caller's object keeps
		// its S-groups.
		if(dim !=0 &&
			mg instanceof Molecule && ((Molecule)mg).isExpandable(0))
		{
			Molecule mgg = (Molecule) mg.clone();
			mgg.expandSgroups();
			this.mol = mgg;
		}
		else
			this.mol = mg;
		
			
		int natoms = mol.getAtomCount();
		
		// Below four atoms only parity0D (for 0D) is allocated; the public getters test the atom
		// count before any other array.
		if(natoms<4)
		{
			if(dim==0)
				parity0D = new int[natoms];
			return;
		}
			
		hasContractedGroup=false;
		openSgroups(mol);
		

		// Stays true only while no atom has stored parity bits.
		boolean dependant=true;

		int natomsin = mol.getAtomCount();
		int[] atomsFlags = new int [natomsin];

		if(dim==0)
		{
			canbechiral = new boolean [natomsin];
			for(int i=0;i<natomsin;i++)
			{	
				int par = mol.getAtom(i).getFlags() & 0x70;
				// save stereo info as it can be input for setChirality
				atomsFlags[i] = par;
				if (!dependant)
					continue;
				dependant = par == 0;
			}
			parity0D = new int[natomsin];
			if(dependant)
			{
				// no atom has parity information
				canhaveparity = new boolean[natomsin];
				// 0D with no stored parity: parity0D is all zero and canhaveparity all false, with
				// no ring data or tables built.
				return;
			}
		}
		canhaveparity = new boolean [natomsin];
		
		ctab = mol.getCtab();
		btab = mol.getBtab();
		int[][] ss = mol.getSSSR(); //sssr
		
		
		isRingAtom = new boolean[natomsin];
		
		boolean[] isringbond = new boolean[mol.getEdgeCount()];
		atomInSmallestRing = new int[natomsin];
		
		// Consecutive ring members, with wrap-around, mark both the ring atoms and the bonds
		// between them.
		for(int i=0;i<ss.length;i++)
		{
			int[] ra = ss[i];
			int rl = ra.length;
			
			for(int j=0;j<rl;j++)
			{
				int a1 = ra[j];
				int a2 = ra[(j+1)%rl];
				if(!isRingAtom[a1]) atomInSmallestRing[a1] = ss[i].length;
				isRingAtom[a1]=true;
				//ringbonds marking
				isringbond[btab[a1][a2]]=true;
			}
		}
		
	 	int[] gridx = new int[natomsin]; 
	 	mol.getGrinv(gridx,3);		
			
		if(dim==0)
		{
			chirality2D = new int[natomsin];
		}
		else
		{
			canbechiral = new boolean [natomsin];
			
			//for additional information
			hasWedge = new boolean[natomsin];
			isHydrogen = new boolean [natomsin]; 
			xyz = new double[3*natomsin];
			
	
			parity3D = new int[natomsin];
			chirality2D = new int[natomsin];
		}
		
		//-------------------------------------
		
		for (int ind = 0;ind<natomsin;ind++)
		{
			MolAtom atom = mol.getAtom(ind);
			int[] ctr = ctab[ind]; 
			int dg = ctr.length;
			// Counts explicit hydrogen neighbours, isotopes excluded.
			int nahc = 0;
			
			for(int i=0;i<dg;i++)
			{
				MolAtom a = mol.getAtom(ctr[i]);
				if (a.getAtno()==1 && a.getMassno()==0) nahc++;
			}
			
			int rgvc = atom.getImplicitHcount();
			
			// Candidate when fewer than two hydrogens in total and neighbours plus implicit
			// hydrogens come to four, e.g. CH with three heavy neighbours; a CH2 fails. A ring
			// nitrogen passes through checkFixedN.
			boolean f0 = (rgvc+nahc<2 && (rgvc+dg)==4 )
						|| checkFixedN(atom,ind,btab[ind],ctr,isRingAtom,isringbond) ;
			
			canhaveparity[ind]=f0;
		}


	for(int ind=0;ind<natomsin;ind++)
	{	
	 	MolAtom atom = mol.getAtom(ind);
	 	int[] ctr = ctab[ind];
		boolean f0 = canhaveparity[ind];
		boolean couldHaveParity = f0;
		if(f0)
		{
			boolean heqf = false;

			// Ring atoms may keep parity despite equal neighbour invariants unless equal non-ring
			// chains or matching atoms across the rings show symmetry.
			if(isRingAtom[ind])
			{
				heqf = hasEqualGriv(ind,ctr,gridx);
				if (heqf)
				{
					// exoEquals
					if(equalChainGrinv(ind,ctr,gridx,isRingAtom))
					{ f0 = false;}
					else if(!containsMoreTimes(gridx,gridx[ind]))
					{
						if (
						catercornerHasEqualChainGrinv(
							ind,ss,ctab,gridx,isRingAtom,canhaveparity
						)
						) f0 = false;
					}
				}
				else f0 = true;
			}
			else
				f0 = !hasEqualGriv(ind,ctr,gridx);
		
		}
		boolean ch0 = false;
		if (couldHaveParity)
		{
			// Uses the substitution test alone, so an atom failing only the symmetry test can
			// still be chiral.
			ch0 = hasNoQuery(ctr,mol);
			
		}
		
		canhaveparity[ind] = f0;
		canbechiral[ind]=ch0;
			
	 	if(dim==0)
	 	{
	 		int par = atomsFlags[ind];
	 		// 48 marks possible but unset, stored bits mark set, 0 marks impossible.
	 		parity0D[ind] = f0?(par==0?48:par):0;
	 	}
	 	else
	 	{
	 		int atno = atom.getAtno();
	 		boolean whge = true;
	 		
	 		if(dim==2)
	 		{
	 			// 3D keeps whge true, since coordinates fix parity without wedges.
	 			if (f0)
	 				whge= hasWedge(atom);
				else whge = false;
			}			
			
	 		isHydrogen[ind] = atno ==1 && atom.getMassno()==0;
			hasWedge[ind] = whge;
			
			int facetIdx = 3*ind;

			xyz[facetIdx]=atom.getX();
			xyz[facetIdx+1]=atom.getY();
			xyz[facetIdx+2]=atom.getZ();
		}
	}
	
	//3D parities
	
	if(dim!=0)
	{
		for (int ind = 0; ind < natomsin; ind++)
		{
			// Possible parity without wedges is stored as 48 without computing.
			parity3D[ind] = canhaveparity[ind] ? (
				hasWedge[ind] ? parity3D(ind) : 
								48
				): 0 ;
		}
	}
	
	// Restores GUI contraction after the expanded atoms have been read.
	closeSgroups(mol);
	}

//************************************************************************
	
	private boolean parityCheck(int ind, int[] chrl, int[] gr)
	{
		// Checks positions 0..ind of the cluster, with 48 counted as 0.
		for (int i=0;i<=ind;i++)
		{
			int par = 	gr[chrl[i]];
			par = par==48 ?
					0: par;
			if(par!=getLocalParity2D(mol,chrl[i]))
				return false;
		}
		return true;
	}
	
	
	static int[] orderCIPRules (
								int[] ctr, 
								int ind, 
								MoleculeGraph mg,
								boolean dependant,
								int[] chirality2D)
	{
		// Grows the digraph one level per round until ranks differ, nothing can be added, or depth
		// reaches 10.
		int depth = 1;
		int[][] ctab = mg.getCtab();
		boolean is_odd = false;
		
		boolean[] taken = new boolean [mg.getNodeCount()];

		DiGraphElement dg = new DiGraphElement();
		while(!is_odd && depth<10 && 
				generateDigraph(dg,depth,ind,-1,mg,ctab,taken,dependant,chirality2D))
		{
			is_odd = compareLevel(dg,depth);		
			depth++;
		}
		// Result is aligned with ctr, each entry the rank of that neighbour's branch.
		int[] ret = new int[ctr.length];
		for(int i=0;i< ctr.length;i++)
		{	
			MolAtom atom = mg.getAtom(ctr[i]);
			DiGraphElement elem = dg.getBranch(atom);
			ret[i] = elem.getOrder();
		}
		return ret;
	}
	
	/**
	* Generally a DFS algorithm with special enhancements
	*
	*/
	private static boolean generateDigraph(DiGraphElement dg, int depth, int ind, int oldind,
									MoleculeGraph mg, int[][] ctab, boolean[] taken,
									boolean dependant, int[] chirality2D)
	{
		boolean ret = false;	
		// taken marks only the current path and is cleared on return, so other branches may pass
		// through the same atom again.
		taken[ind] = true;
		MolAtom atom = mg.getAtom(ind);
		int dg_size = atom.getBondCount();
		
		if(depth==1)
		{	//stop extension
			int size = dg_size;

			// The parent is not a child, so it leaves one slot.
			if(oldind!=-1 ) size--;
			
			DiGraphElement ne[] = null;
			
			int imphydr = atom.getImplicitHcount();
			int implithings = numberOfImplicitAtoms(atom);
			
			// Slots also for implicit hydrogens and for the duplicate atoms added for multiple
			// bonds.
			size+=imphydr + implithings;
			
			// No children means this branch cannot grow.
			if(size==0) 
			{
				return false;
			}
			else
			{
				ne = new DiGraphElement[size];
				
				int newcount = 0;
				for(int i=0;i< dg_size;i++)
				{
					int nxtat =ctab[ind][i];
					MolAtom neigh = mg.getAtom(nxtat);
					int order = 0;
					// In dependant mode a neighbour's weight comes from chirality2D, the extra key
					// of the second pass.
					if(dependant)
					{
						order = chirality2D[nxtat];
					}
					if(!taken[nxtat]) 
						// not taken atoms in DFS sense
						ne[newcount++] = new DiGraphElement(neigh,order);
					else
					if(nxtat!=oldind) //not the parent atom, but visited
						ne[newcount++] = new DiGraphElement(neigh,order,true);
				}
				
				for(int i=0;i<imphydr;i++,newcount++)
					ne[newcount] = new DiGraphElement(10000);	
				
				int atnosum = 0;
				int count = 0;
				
				for(int i=0;i<dg_size;i++)
				{
					MolAtom neigh=mg.getAtom(ctab[ind][i]);
					int bondType = atom.getBond(i).getType();
					// Triple bonds add two duplicate nodes and double bonds one, as in CIP
					// duplication.
					if(bondType == 3)
					{
						ne[newcount++] = new DiGraphElement(neigh,true);
						ne[newcount++] = new DiGraphElement(neigh,true);
					}
					else if(bondType == 2)
						ne[newcount++] = new DiGraphElement(neigh,true);
					else if(bondType == 4)
					{
						atnosum += neigh.getAtno();
						count++;
					}
				}
				
				if(atnosum!=0)
				{
					// Aromatic bonds share one node weighted by mean atomic number times 10000,
					// e.g. two carbons give (6+6)*10000/2 = 60000.
					ne[newcount++] = new DiGraphElement(atnosum*10000/count);
				}
				dg.setBranches(ne);	
				ret = true;
			}
		}
		else
		{	
			// Deeper levels recurse only into existing branches of atoms not on the path; ret is
			// true if any branch grew.
			for(int i=0;i< dg_size;i++)
			{	int atom_idx = ctab[ind][i];
				if(!taken[atom_idx])
				{
					DiGraphElement dbt = dg.getBranch(mg.getAtom(atom_idx));
					ret |= generateDigraph(dbt,depth-1,atom_idx,ind,mg,ctab,taken,dependant,chirality2D);
				}	
			}
		}
		taken[ind] = false;
		return ret;
	}
	
	
	//***********************************************************************
	
	
	static boolean compareLevel(DiGraphElement dd, int level)
	{
		DiGraphElement[] dgs = dd.getBranches();
	
		// No branches means nothing to rank, which counts as decided.
		if(dgs == null) return true;
		
		// Level 1: sort branches by weight descending and replace weights by ranks; true when all
		// ranks differ.
		if(level == 1)
		{
			int[] s = new int[dgs.length];
			for(int i=0;i<dgs.length;i++)
			{	
				DiGraphElement dg = dgs[i];
				s[i] = dg.getWeight();
			}
			
			sort(s,dgs);
			replaceNumbers(s);
			for(int i=0;i<s.length;i++)
			{
				DiGraphElement dg = dgs[i];
				dg.setOrder(s[i]);
			}
			return allDifferentIn(s);
		}
		else
		{
			// Sub-levels are ranked first so their order fixes which sub-branch is compared at
			// each step.
			for(int i=0;i<dgs.length;i++)
			{
				DiGraphElement dg = dgs[i];
				compareLevel(dg,level-1);
			}
						
			int maxlevel = level;
			
			boolean proceed = true;
			boolean ordered;
			
			int[] calculated = new int[dgs.length];
			// similars[d] is a cursor for branch d, one index per deeper level, choosing which
			// sub-branch to compare next.
			int[][] similars = new int[calculated.length][];
			for(int i=0;i<similars.length;i++)
				similars[i] = new int[maxlevel-1];
	
			//now refine the branches
			do
			{
				for(int d=0;d<dgs.length;d++)
				{
					calculated[d] = getWeight(dgs[d],similars[d],maxlevel-1);
				}
				
				// Stops once every branch has run out at the deepest cursor level.
				if(allEqual(-(maxlevel-1),calculated)) 
					proceed = false;
				else if (allNegative(calculated))
				{
					// Like an odometer: branches that ran out at the shallowest level advance the
					// next index and reset the lower ones.
					int lo = getNegMax(calculated);
					for(int i=0;i<similars.length;i++)
					{
						if(calculated[i]==lo)
						{
							similars[i][-lo] ++;
							for(int j=0;j<-lo;j++)
								similars[i][j] = 0;
						}
					}
				}
				else
				{
					// Branches still giving weights move to their next sub-branch at the first
					// level.
					for(int i=0;i<similars.length;i++)
					{
						if(calculated[i]>0)
							similars[i][0] ++;
					}
				}	
				// Re-ranks after each step; the loop ends when all ranks differ or the cursors are
				// used up.
				ordered = order(calculated,dgs,similars);
			}
			while(proceed && !ordered);
			
			return ordered;
		}
	}
	
	
	
	/**
	 * Follows the cursor one level down per call; returns the leaf weight, or -level when the
	 * cursor runs off the branches at that level.
	 */
	static int getWeight(DiGraphElement dg,int[] similar, int level)
	{
		DiGraphElement[] dgs = dg.getBranches();
		if(dgs != null && similar[level-1] <= dgs.length-1)
		{
			if(level == 1) 
			{	
				return dgs[similar[level-1]].getWeight();
			}	
			else
			{
				int wght = getWeight(dgs[similar[level-1]],similar,level-1);
				if(wght <0 && similar[level-1] > dgs.length-1 ) return -level;
				else return wght;
			}
		}
		else
		{
			return -level;
		}
	}
	
	
	static boolean order(int[] s, DiGraphElement[] dgs,int[][] similars)
	{
		// Nothing new to compare, so the order is left as is.
		if(allNegative(s)) return false;

		// Earlier rank dominates and the new weight only breaks ties. Example: weights {3, 7} with
		// ranks {1, 1}: max 7, factor 12, keys 51 and 55, so the second branch ranks first.
		int lowestorder = 5;
		int lowestmax = lowestorder + getMax(s);
		for(int k=0;k<s.length;k++)
		{
			if (s[k] < 0) s[k] =0;
			
			s[k] += lowestmax * 
				(lowestorder-dgs[k].getOrder());
		}
		
		sort(s,dgs,similars);

		
		replaceNumbers(s);

		for(int i=0;i<s.length;i++)
		{
			DiGraphElement dgi = dgs[i];
			dgi.setOrder(s[i]);
		}
		return allDifferentIn(s);
	}
	
	
	static int numberOfImplicitAtoms(MolAtom atom)
	{
		// Counts duplicate slots: one per double bond, two per triple bond, and one for all
		// aromatic bonds together.
		int result = 0;
		boolean deloc = true;
		for(int i=0;i<atom.getBondCount();i++)
		{
			MolBond bond = atom.getBond(i);
			
			int bondtype = bond.getType();
			if(bondtype>0 && bondtype<4)
				result += bondtype-1;
			
			if(bondtype==4 && deloc )
			{
				result++;
				deloc = false;
			}	
		}
		
		return result;
	
	}
	
	
	static void replaceNumbers(int[] s)
	{
		// Turns values into ranks in descending order, ties sharing the same rank: {30, 10, 30}
		// becomes {1, 3, 1}.
		int size = s.length;
		int[] newarr = new int [size];
		
		for(int i=0;i<size;i++)
		{
			// The shift by the length keeps ranks already written, which are at most the length,
			// from matching values still to be replaced when inputs are positive.
			s[i] = s[i]+size;
			newarr[i] = s[i];
		}

		sort(newarr);
		int old_el = -1;
        for (int k=0;k<newarr.length;k++)
        {
	    	int el = newarr[k];

	    	if(old_el!=el)
	    	{
		    	for(int i=0;i<s.length;i++)
		    	{
		        	if(s[i]==el)
		        	{
		       			s[i] = k+1;
		       		}
		        }
			}
			old_el = el;
		}
	}

	
	/**
	 * Insertion sort, descending; the strict comparison keeps equal values in their original
	 * order.
	 */
	static void sort(int[] s)
	{     
		// insertion sort in descending order
    	int n = s.length;
    	for  (int i=1; i<n; i++)
    	{	
        	int temp = s[i];
        	int j = i-1;
        	
        	while  (j>=0 && s[j] < temp)
        	{
	    		s[j+1] = s[j];
	    		j--;
        	}

        	s[j+1] = temp;
    	}
	}
	

	/**
	 * Same sort, moving s1 along with s.
	 */
	static void sort(int[] s, int[] s1)
	{
		int n = s.length;
		for (int i=1; i<n; i++)
		{
        	int temp = s[i];
        	int temp1 = s1[i];

        	int j = i-1;
        	
        	while  (j>=0 && s[j] < temp)
        	{
        	    s[j+1] = s[j];
        	    s1[j+1] = s1[j];
        	    j--;
        	}
        	s[j+1] = temp;
        	s1[j+1] = temp1;
        }
    }	

	
	/**
	 * Same sort, keeping the objects in s1 aligned with their keys.
	 */
	static void sort(int[] s, Object[] s1)
	{
		int n = s.length;
		for (int i=1; i<n; i++)
		{
        	int temp = s[i];
			Object b = s1[i];        	
			int j = i-1;
        	
        	while  (j>=0 && s[j] < temp)
        	{
        	    s[j+1] = s[j];
					s1[j+1] = s1[j];
        	    j--;
        	}
        	s[j+1] = temp;
			s1[j+1] = b;        	
        }
    }	

    /**
     * Same sort, also moving the cursor rows in s2.
     */
    static void sort(int[] s, Object[] s1, int[][] s2)
	{
		int n = s.length;
		for (int i=1; i<n; i++)
		{
        	int temp = s[i];
			Object b = s1[i];
			int[] ia = s2[i];        	
			int j = i-1;
        	
        	while  (j>=0 && s[j] < temp)
        	{
        	    s[j+1] = s[j];
					s1[j+1] = s1[j];
					s2[j+1] = s2[j];
        	    j--;
        	}
        	s[j+1] = temp;
			s1[j+1] = b;        	
			s2[j+1] = ia;
        }
    }	
	
	//***********************************************************************
	
    static boolean allDifferentIn(int[] s)
    {
    	// null counts as not all different, so a missing order gives no chirality.
    	if(s==null) return false;
		for(int i =0;i< s.length;i++)
		{
			int elem = s[i];
			for(int j =i+1;j< s.length;j++)
			{
				if(elem == s[j]) return false;
			}
		}
		return true;
    }    
    
	static int getNegMax(int[] s)
	{
		// Returns the negative value closest to zero, or Integer.MIN_VALUE when there is none.
		int ret = 0x80000000;
		for(int i=0;i<s.length;i++)
		{
			int elem = s[i];
			if(elem<0 && elem>ret)
				ret = s[i];
		}
		return ret;
	}
		

	static int getMax(int[] s)
	{
		// Integer.MIN_VALUE for an empty array.
		int ret = 0x80000000;
		for(int i=0;i<s.length;i++)
		{
			if(s[i]>ret) ret = s[i];
		}
		return ret;
	}

	static int getMin(int[] s)
	{
		// Integer.MAX_VALUE for an empty array.
		int ret = 0x7FFFFFFF;
		for(int i=0;i<s.length;i++)
		{
			if(s[i]<ret)
				ret = s[i];
		}
		return ret;
	}
	
    static boolean allNegative(int[] s)
    {
		// Zero counts as negative here, so only a positive weight makes this false.
		boolean ret = true;
		for(int i=0;i<s.length;i++)
		{
			if (s[i]>0) ret = false;
		}
		return ret;
	}
	
    static boolean allEqual(int equals, int[] s)
    {
		for(int i=0;i<s.length;i++)
			if (s[i]!=equals) return false;
		return true;
	}
	
	static boolean contains(MolBond[] s, MolBond el)
	{
		for(int i=0;i<s.length;i++)
			if(s[i]==el) return true;
		return false;
	}

	static boolean contains(int[] s, int el)
	{
		for(int i=0;i<s.length;i++)
			if(s[i]==el) return true;
		return false;
	}
	
	/**
	 * True once val appears a second time; a single occurrence means the value is unique.
	 */
	static boolean containsMoreTimes(int[] g, int val)
	{
		int counter = 0;
		for(int i=0;i<g.length;i++)
			if(g[i]==val && ++counter>1) return true;
		return false;
	}
	
	
	static boolean hasSingleBondsOnly(MolAtom atom)
	{
		// Bond type 1 only; an atom with no bonds passes.
		boolean ret = true;
		for(int i=0;i<atom.getBondCount();i++)
		{
			if (atom.getBond(i).getType()!=1)
				return false;
		}
		return ret;
	}
	
	static boolean hasWedge(MolAtom atom)
	{
		boolean ret = false;
		for(int i=0;i<atom.getBondCount();i++)
		{
			// Either wedge bit counts.
			if ((atom.getBond(i).getFlags()&BOND_EITHER)!=0) 
				return true;
		}
		return ret;
	}
	
    	
	boolean hasNoQuery(int[] molindex, MoleculeGraph mg)
	{
		// Checks the listed atoms of the cached mol; any query atom or query atom number fails the
		// atom.
		for(int i=0;i<molindex.length;i++)
		{
			MolAtom atom = mol.getAtom(molindex[i]);
			int a = atom.getAtno();
			boolean nmo = atom.isQuery() || a== ATOM_ANY || a == ATOM_HETERO
				|| a == ATOM_LIST || a == ATOM_NOTLIST || a == ATOM_RGROUP;
			if(
				nmo
				)
				return false;
		}
		return true;
	}

	int minimumOf(int[] ja)
	{
		// Index of the smallest value, or -3 when any element repeats the running minimum, even if
		// a smaller one follows.
		int min = Integer.MAX_VALUE;
		int mindex = -1;
		boolean same=false;

		for(int i=0;i< ja.length;i++)
		{
			int ji = ja[i];
			if(ji == min)
				same=true;
			else if(ji<min)
			{
				mindex = i;
				min = ji;		
			}
		}
		return same ? -3: mindex;
	}
		
	static void set(int i, int[] ib)
	{	if(i<0) return;
		ib[i/32] |= 1 << (31-i%32);
	}
	

	static boolean get(int i, int [] ib)
	{
		// Reads the bit at the same place set writes it.
		int info = ib[i/32] &  (1 << (31-i%32));
		return info != 0;
	}
	
	static boolean hasTwoDoubleBond(int ind, int[][] ctab, int[][] btab, MoleculeGraph mol)
	{
		// True only for exactly two double bonds.
		int count = 0;		
		for(int i=0;i< ctab[ind].length;i++)
		{
			int atom = ctab[ind][i];
			int bondIdx = btab[ind][atom];
			
			if( mol.getBond(bondIdx).getType() == 2)
				count++;
		}
		return count==2;
	}

	int[] putToTheTop(int[] ia, int i)
	{
		// Moves element i to the front and keeps the others' order: {4, 7, 9} with i = 2 becomes
		// {9, 4, 7}.
		int[] newarr = new int[ia.length];
		newarr[0] = ia[i];
		
		System.arraycopy(ia,0,newarr,1,i);
		System.arraycopy(ia,i+1,newarr,i+1,ia.length-i-1);

		return newarr;
	}


	MolBond[] putToTheTop(MolBond[] ib, int i)
	{
		// Same move for a bond array.
		MolBond[] newarr = new MolBond[ib.length];
		newarr[0] = ib[i];
		
		System.arraycopy(ib,0,newarr,1,i);
		System.arraycopy(ib,i+1,newarr,i+1,ib.length-i-1);
		return newarr;
	}
	
	int findMaxNu(int[] nu)
	{
		// First index holding the largest value; -1 when every entry is -1.
		int maxs = -1;
		int maxindex = -1;
		for(int i=0;i<nu.length;i++)
		{
			if(nu[i]>maxs)
			{
				maxs = nu[i];
				maxindex = i;
			}
		}
		return maxindex;
	}
	
	static void swapBond(MolAtom atom, MolBond bond)
	{
		// After the swap the atom is the first node, and up and down are exchanged so the wedge
		// still points the same way.
		if(atom != bond.getNode1())
		{
			bond.swap();
			if ( (bond.getFlags() &
					BOND_EITHER) == BOND_UP
			)
			{	
				bond.setFlags(BOND_DOWN,BOND_EITHER);
			}
			else if((bond.getFlags() &
					BOND_EITHER) == BOND_DOWN	
			)
			{
				bond.setFlags(BOND_UP,BOND_EITHER);
			}
		}
	}
	
	void openSgroups(MoleculeGraph mg)
	{
		// Expands GUI-contracted groups while their atoms are read; closeSgroups must follow to
		// restore them.
		if(mg instanceof Molecule) 
		{
			hasContractedGroup = ((Molecule)mg).isGUIContracted();
			if(hasContractedGroup)
				((Molecule)mg).setGUIContracted(false);
		}
	}
	void closeSgroups(MoleculeGraph mg)
	{
		// Restores only what openSgroups changed, then forgets it.
		if(hasContractedGroup)
			((Molecule)mg).setGUIContracted(true);
		hasContractedGroup=false;
	}


	static MolBond locateBondForParitySettings(MoleculeGraph mg,int ind, 
		int[][] ct,boolean[] canHavePar, boolean[] isRingAt,
		boolean[] isBridge,int[] atomInSmallestRing)
	{
		// Picks one bond on which to set the atom's parity; null means the caller cannot do it one
		// atom at a time.
		MolAtom a = mg.getAtom(ind);
		int[] ta = ct[ind];
		int fc = 0;
		
		for(int i = 0;i < ta.length;i++)
		{
			int fl = a.getBond(i).getFlags(); 
			if((fl & BOND_EITHER)!=0)
				fc++;
		}
		// With more than one wedge the effects overlap, so no single bond is chosen.
		if (fc>1) return null;
		if (fc==1) 
		{
			for(int i = 0;i < ta.length;i++)
			{
				int attmp = ta[i];
				MolBond mb = a.getBond(i);
				// One existing wedge is reused only if it leads to a neighbour without parity, and
				// its wedge bits are cleared first.
				if(!canHavePar[attmp] && (mb.getFlags() & BOND_EITHER)!=0)
				{
					mb.setFlags(BOND_ANY, BOND_EITHER);
					return mb;
				}
			}
			return null;		
		}

		
		return locateBondAccordingToPriority(mg,a,ind,ct,canHavePar,isRingAt,isBridge,atomInSmallestRing);
	}	

	static MolBond locateBondAccordingToPriority(MoleculeGraph mg, MolAtom ma, int ind, 
												int[][] ctab, boolean[] canHavePar,
												boolean[] isRingAt, boolean[] isBridge,
												int[] atomInSmallestRing)
	{
		// The first rule that finds a bond wins; each rule skips neighbours that can have parity
		// themselves.
		MolBond mb = null;
		// 1. Bond to H or terminal atom?
		mb = locateBondToTerminal(mg,ma,ctab[ind],canHavePar);
		if (mb != null)
			return mb;
		// 2. free non-ring bond, preferring non-C atoms
		mb = locateBondBasedOnAtno(mg,ma,ind,ctab[ind],canHavePar,isRingAt,true);
		if (mb != null)
			return mb;
		// 3. Bridge bond?
		mb = locateBridgeBond(mg,ma,ctab[ind],canHavePar,isBridge);
		if (mb != null)
			return mb;
		// 4. Bond in smallest ring (SSSR) 
		mb = locateSmallestRingBond(mg,ma,ctab[ind],canHavePar,atomInSmallestRing);
		if (mb != null)
			return mb;
		// 5. free bond to non-C atom anyway?
		mb = locateBondBasedOnAtno(mg,ma,ind,ctab[ind],canHavePar,isRingAt,false);
		return mb;
	}
	
	// free: no bearing on parity
	
	static MolBond locateBondToTerminal (MoleculeGraph mg,MolAtom ma,
		int[] ctr, boolean[] canHavePar)
	{
		// Any hydrogen neighbour wins at once; otherwise the lowest non-carbon atomic number among
		// terminal-looking neighbours without parity, with the last such carbon as fallback.
		int curratno = 99999;
		int currindex = -1;
		int cs = -1;
		
		for(int i=0;i<ctr.length;i++)
		{
			MolAtom a = (MolAtom)ma.getLigand(i);
			int atno= a.getAtno();
			int m_n = ctr[i];
			if(atno ==1)
				return ma.getBond(i);
			if(atno==6)
			{
				if(!canHavePar[m_n] && seemsTerminal(a))
					cs = i;
			}
			else if(!canHavePar[m_n])
			{
				if(atno < curratno && seemsTerminal(a))
				{
					curratno = atno;
					currindex = i;
				}
			}
		}
		if (currindex == -1) currindex = cs;
		
		return currindex==-1 ? null : ma.getBond(currindex);
	}

	static boolean seemsTerminal(MolAtom a)
	{
		// Counts only non-hydrogen neighbours, so a CH3 still looks terminal.
		int edge = 0;
		for(int i=0;i<a.getEdgeCount();i++)
		{
			 MolAtom m_l = (MolAtom) a.getLigand(i);
			 if(m_l.getAtno()!=1)
			 	edge ++;
		}
		return edge<2;
	}


	static boolean isTerminal(MolAtom a)
	{
		return a.getEdgeCount()==1;
	}

	static MolBond locateBondBasedOnAtno(MoleculeGraph mg,MolAtom ma,int ind,
		int[] ctr, boolean[] canHavePar, boolean[] isRingAt, boolean ringMatter)
	{
		// Skips parity-capable neighbours and, with ringMatter, ring neighbours; prefers the
		// lowest non-carbon atomic number, and if all candidates are carbon the last one is used.
		int curratno = 99999;
		int currindex = -1;
		int cs = -1;
		
		for(int i=0;i<ctr.length;i++)
		{
			MolAtom m_a = (MolAtom)ma.getLigand(i);
			int atno= m_a.getAtno();
			int m_n = ctr[i];

			if(canHavePar[m_n] || (ringMatter && isRingAt[m_n])) continue;

			if (atno!=6 && atno<curratno)
			{
				curratno = atno;
				currindex = i;	
			}
			else cs = i;
		}
		if (currindex == -1) currindex = cs;
		return currindex==-1 ? null : ma.getBond(currindex);
	}

	static MolBond locateBridgeBond(MoleculeGraph mg, MolAtom ma, int[] ctr, boolean[] canHavePar, boolean[] isBridge)
	{
		// First neighbour that is a bridge and cannot carry parity itself.
		MolBond mb = null;
			for(int i=0;i<ctr.length;i++)
			{
				int m_n = ctr[i];
				if(!canHavePar[m_n] && isBridge[m_n])
				{
					mb = ma.getBond(i);
					return mb;
				}
			}
		return null;
	}
	
	static MolBond locateSmallestRingBond(MoleculeGraph mg,MolAtom ma, int[] ctr,
		boolean[] canHavePar, int[] atomInSmallestRing)
	{
		// Chooses by the smallest atomInSmallestRing value, so non-ring neighbours (0) beat ring
		// ones; within a size the lowest non-carbon atomic number wins, with carbon as fallback.
		int curratno = 99999;
		int currindex = -1;
		int smallestRingSize = 99999;
		int cs = -1;
		for(int i=0;i<ctr.length;i++)
		{
			int m_n = ctr[i];
			if(canHavePar[m_n]) continue;
			MolAtom m_a = (MolAtom)ma.getLigand(i);
			int atno = m_a.getAtno();
			
			if( atomInSmallestRing[m_n] < smallestRingSize)
			{
				smallestRingSize = atomInSmallestRing[m_n];
				if (atno!=6)
				{
					currindex = i;
					curratno = atno;
				}
				else cs = i;
			}
			else if(atomInSmallestRing[m_n] == smallestRingSize)
			{
				if (atno!=6 && atno<curratno) 
				{
					curratno = atno;
					currindex = i;
				}
				else cs = i;
			}
		}
		if (currindex == -1) currindex = cs;
		return currindex==-1 ? null : ma.getBond(currindex);
	}
	
	boolean setWedge(MolAtom atom, MolBond bond, int parity, int atomIdx)
	{
		// Clears the bond's wedge, orients it from the atom, then steps its wedge state until the
		// drawn parity matches or no step is left; each check follows a step.
		int mdf = parity == 48 ?
			0 : parity;
		
		bond.setFlags(0,BOND_EITHER);
		swapBond(atom,bond);
		
		boolean stepped;
		
		boolean fails;
		
		do	stepped = bond.stepWedge();
		while((fails=mdf!=getLocalParity2D(mol,atomIdx)) && stepped);
		
		return !fails;
		
	}

//--------------------------------------------------------
//				support functions
//--------------------------------------------------------
	
	static int indexOf(int e,int[] array)
	{
		// -1 when e is absent.
		for (int k=0;k<array.length;k++)
		{
			if(array[k]==e) return k;
		}
		return -1;
	}

	static boolean isHydrogen(MoleculeGraph m_mol, int ind)
	{
		MolAtom a = m_mol.getAtom(ind);
		// Isotopic hydrogen is not counted.
		return a.getAtno()==1 && a.getMassno()==0;
	}

	static boolean checkFixedN(MolAtom a, int atomIndex, int[] btabLn, 
		int[] ctr, boolean[] isRingAt, boolean[] isringbond)
	{
		int dg = ctr.length;

		// Ring nitrogen with exactly three neighbours, each reached through a ring bond.
		if(a.getAtno()!=7 || dg!=3 || !isRingAt[atomIndex]) 
			return false;
		
		for(int i=0;i<dg;i++)
		{
			int m_n = ctr[i];
			if(!isringbond[btabLn[m_n]]) return false;
		}
	
		return true;
	}


	
	static boolean allEquals(int[] array, int s)
	{
		// Compares only the first s entries.
		int el = array[0];
		for(int i=1;i<s;i++)
		{
			if(el!=array[i])
				return false;
		}
		return true;
	}
	
//***********************************
	
	static void print(int[] stuff)
	{
		// Prints to standard error for debugging.
		for(int i=0;i<stuff.length;i++)
		{
			System.err.print(stuff[i] + " ");
		}
		System.err.println();
	}
	
	void printDiGraph (DiGraphElement dg, int indent)
	{
		MolAtom d = dg.getNode ();
		for(int i=0;i<indent;i++)
		System.err.print(" ");	
		// Prints the digraph with atom numbers counted from 1, one level of indent per depth.
		System.err.print((d!=null?(mol.indexOf(dg.getNode())+1):"null") + " : "+dg.getWeight()+" \n");
		if(dg.getBranches()==null || dg.getBranches().length==0) return;
		for(int i=0;i<dg.getBranches().length;i++)
		{
			printDiGraph(dg.getBranch(i),indent+1);			
		}
	}
	
	static void printorders(DiGraphElement[] dgs,MoleculeGraph mg)
	{
		
		for( int i=0;i<dgs.length;i++)
		{
			// Nodes without an atom show as 0.
			int index = dgs[i].getNode()==null?-1:
				mg.indexOf(dgs[i].getNode());
			
			System.err.println("  idx "+(index+1)+":"+dgs[i].getOrder());
		}
		System.err.println();	
	}
	
}
