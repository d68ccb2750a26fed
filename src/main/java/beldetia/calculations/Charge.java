/*
 * Computes partial atomic charges for a Molecule by iterative electronegativity equalisation,
 * first over every sigma bond and then over the atoms marked delocalisable, and derives atomic and
 * molecular polarizabilities from those charges. calcCharges drives the flow: initChargeCalc
 * builds per-atom tables (symbols, aromatic rings, functional-group codes in carboxy,
 * delocalisable flags, sigma and pi atom types), setInitialCharge spreads formal charges over
 * small neighbour islands, then calcSigmaCharge and calcPiCharge each run nine damped sweeps that
 * fill Qsigma, Qpi and Qsum. The breadth-first island searches share sAtoms, sphereSize and
 * delocIsland, so each search replaces the result the previous one left for its callers. Indices
 * at or above MOLATOMS address implicit hydrogens in the charge arrays and in cHtab.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Charge {	
	/**
	 * Enumerates resonance structures for calcMajorResonanceCharge, which hands it the molecule
	 * and reads back structures and an index map.
	 */
	private Tautomerization resonance;
	protected Molecule mol;
	/**
	 * Copy of the input molecule taken before calcMajorResonanceCharge points mol at each
	 * resonance structure, and put back into mol once the loop ends.
	 */
	private Molecule oMol;
	public MolAtom[] atomArray;
	private MolAtom[] oAtoms;
	private int[] atomIndexMap;
	/**
	 * Running sums of damped charge steps, one slot per heavy atom and implicit hydrogen; after
	 * each sweep calcSigmaCharge or calcPiCharge copies it into Qsigma or Qpi, while mesomerEffect
	 * adds ring shares into it directly during a sweep.
	 */
	private double[] accumCharge;	
	/**
	 * Scratch for mesomerEffect holding the pi electronegativity of each filled stereoPos slot in
	 * order; its 28 slots match stereoPos, and it is allocated only when the molecule has at least
	 * one aromatic ring.
	 */
	private double[] arEleNe;
	/**
	 * Atom lists of the aromatic rings in the order held by ringOrder; findSmallestAraRing and the
	 * other first-hit helpers take the first ring containing an atom, getLargestAraRingIndex takes
	 * the last.
	 */
	protected int[][] aAtoms;     
	private double molPol;
	private boolean polCharge;
	/**
	 * True for atoms in any aromatic ring; isArA reads it and returns false for implicit
	 * hydrogens, which lie outside this array.
	 */
	protected boolean[] isArom;   
	/**
	 * True for atoms in any non-aromatic ring listed in nonAring.
	 */
	protected boolean[] isInRing;
	protected int[][] nonAring;
	/**
	 * Bond index for each atom pair, passed to mol.getBond; getValenceState treats an entry of -2
	 * as a bond of order one.
	 */
	protected int[][] bHtab;
	/**
	 * Neighbour lists per atom, including implicit hydrogens as indices at or above MOLATOMS; most
	 * loops skip those with an obj < MOLATOMS test.
	 */
	public int[][] cHtab;
	/**
	 * Sigma part of each atom's charge; slots past MOLATOMS belong to implicit hydrogens.
	 */
	protected double[] Qsigma;
	protected double[] Qpi;
	/**
	 * Total charge per atom, kept equal to Qsigma plus Qpi by setTotalCharge after each change.
	 */
	protected double[] Qsum;
	protected String[] aSymbol; 
	private boolean complexAtomCharge=false;
	/**
	 * Part of a formal charge beyond plus or minus one, per atom, added by setComplexCharge after
	 * the pi pass.
	 */
	private int[] complexCharge=null; 
	public int MOLATOMS; 
	protected int IMPLICITH;
	protected int aRingNumber;
	/**
	 * When true, initChargeCalc skips rebuilding symbols, rings, group codes and delocalisable
	 * flags and reuses them; finishChargeCalc sets it from pKaCalc.
	 */
	protected boolean baseInfoAvailable=false;
	/**
	 * Ring atoms that receive a share of a mesomeric charge step, -1 marking an empty slot; its 28
	 * slots hold four blocks of seven in setStereoPosSMR.
	 */
	private int[] stereoPos=null; 
	private int[] ringOrder;
	/**
	 * 1 marks carboxylate oxygens found by setEquivalence, -1 otherwise; reset each initChargeCalc
	 * and read by chargeDispersion and setSigmaEleNeType.
	 */
	private int[] equivalentAtom;
	/**
	 * 1 marks atoms that take part in the pi pass and the island searches, -1 atoms that do not.
	 */
	public int[] delocAble;
	/**
	 * Breadth-first distance from the origin of the latest island search; 0 means unvisited, and
	 * the origin itself is left at 0.
	 */
	private int[] delocIsland;
	/**
	 * Row of AOE used for each atom's sigma electronegativity.
	 */
	protected int[] sigmaAtomType;
	/**
	 * Row of piAOE used for each delocalisable atom's pi electronegativity.
	 */
	private int[] piAtomType;
	/**
	 * For each nitrogen, the index of a nitrogen bonded to it, or -1.
	 */
	protected int[] aza;
	/**
	 * Functional-group code per atom from setCarboxylGroup, using the KETO to HALOGEN constants,
	 * or -1.
	 */
	protected int[] carboxy=null; 
	/**
	 * Number shared by all atoms of one detected group; groupType and groupProperty refine the
	 * code for some groups.
	 */
	protected int[] groupIndex;
	protected int[] groupType;
	protected int[] groupProperty;	
	/**
	 * Per atom up to three triples (neighbour, ring index, ring size) from setRingResonance that
	 * route pi charge steps across fused rings; -1 marks an empty triple.
	 */
	protected int[][] RRPairs;
	public double[] haloInc=null; 
	public double[] cyanoInc=null;
	/**
	 * Atoms grouped by distance along aromatic bonds by getAtomDistances: row is the distance,
	 * with up to seven atoms per row.
	 */
	private int[][] araDist=null;
	/**
	 * Atoms found by the latest island search in visiting order; only the first sphereSize entries
	 * are filled.
	 */
	public int[] sAtoms=null;
	/**
	 * Records which reduction setDecreasedEleNeType applied to an atom (1 to 4, or 100) so
	 * reSetDecreasedEleNeType can repeat it when base information is reused.
	 */
	private int[] piDecType=null; 
	private int sphereSize;
	/**
	 * Set by setSigmaEleNeType when a hydrogen has more than one neighbour.
	 */
	boolean hValenceError;
	public boolean criticalError;
	/**
	 * Ring size and ring index that mesomerEffect works on, set by setRing or taken from RRPairs
	 * just before each call.
	 */
	protected int ringSize;
	protected int ringIndex;
	private boolean hyperconjugate;
	/**
	 * Number of atoms in the latest resonance or extended island, read by calcHMO to decide
	 * whether an HMO run is needed.
	 */
	public int maxDelocLength=0; 
	/**
	 * Marks carbons that extendWithHyperCon added to delocAble, so delFalseHyperC can undo the
	 * change.
	 */
	public int[] hyperC; 
	/**
	 * Marks four-coordinate carbons that isHyperconjugate accepted as delocalisable.
	 */
	public int[] hconj;
	private HMO hmo;
	/**
	 * Per-atom orbital densities and their sum from the last full calcHMO run, kept for the reuse
	 * path of the next one.
	 */
	private double [] cc;
	private double ccsum=0;
	private boolean HMOCalcAvailable=false;    
	private boolean pKaCalc=false;
	/**
	 * Incremented per charged carbon each time setInitialCharge runs outside pKa mode.
	 */
	private int ionizedCarbonCount=0;
	protected boolean nitroFlag=false;
	protected boolean esterFlag=false;
	protected boolean etherFlag=false;
	protected boolean ketoFlag=false;
	protected boolean cyanoFlag=false;
	private boolean vinilPathBreaked=false;
	/**
	 * Working copy of PIAOE for the current calculation.
	 */
	private double[][] piAOE;
	boolean takeMajorRes;
	/**
	 * 1 marks atoms whose pi parameters reParametrization replaces when first evaluated; null
	 * until setReparametrizableAtoms runs.
	 */
	int [] reParAtom=null;

	/**
	 * Codes from here through HALOGEN are stored in carboxy; the plain numbers below from
	 * CARBAMIDE to CSOR go into groupType, and RCONHR to RNHCONHR into groupProperty.
	 */
	protected final int ALKOXY=3; 
	protected final int ESTER=2;  
	protected final int KETO=1;   
	protected final int NO2=100;  
	protected final int CONH2=200; 
	protected final int CARBOXYL=300; 
	protected final int CYANO=400;    
	protected final int PhCONH2=500;  
	protected final int CARBAMOYL=600; 
	protected final int PhCARBAMOYL=700;
	protected final int RNHSO2=800;	
	protected final int ROH=900;
	protected final int ROR=1000;
	protected final int ArOAr=1100;	
	protected final int RNO=1200;		
	protected final int ARNO2=1300;
	protected final int HALOGEN=1400;
	protected final int CARBAMIDE=10;   
	protected final int THIOAMIDE=11;   
	protected final int THIOCARBAMIDE=12;
	protected final int AMIDE=13;		 
	protected final int COOR=14;		 
	protected final int ARNHCOOR=15;	 
	protected final int RNHCOOR=16;		 
	protected final int CARBACID=17;	 
	protected final int THIOKETO=18;	 
	protected final int SULFATEESTER=19; 
	protected final int PHOSPHATEESTER=20;
	protected final int OKETO=21;      
	protected final int CSOR=22;
	protected final int RCONHR=409;
	protected final int RCONHCOR=410;
	protected final int RNHCONHR=411;
	
	/**
	 * Sigma electronegativity coefficients {a, b, c} giving chi(q) = a + b*q + c*q*q, indexed by
	 * sigmaAtomType (0 to 64); row 0 serves hydrogen, explicit or implicit.
	 */
	private static final double AOE[][] = {
			{7.17,  6.24, -0.56}, 
			{7.98,  9.18,  1.88}, 
			{8.79,  9.32,  1.51}, 
			{10.39, 9.45,  0.73}, 
			{11.54, 10.82, 1.36}, 
			{12.87, 11.15, 0.85}, 
			{15.68, 11.7, -0.27}, 
			{14.18, 12.92, 1.39}, 
			{17.07, 13.79, 0.47}, 
			{14.66, 13.85, 2.31}, 
			{11.00, 9.69,  1.35}, 
			{10.08, 8.47,  1.16}, 
			{9.9, 7.96,  0.96},   
			{10.14, 9.13, 1.38},  
			{12.32, 11.195, 1.335},
			{15.68, 11.7, -0.27}, 
			{12.76, 11.62, 1.25}, 
			{7.1, 6.57, 2.63},    
			{7.9, 6.81, 2.04},    
			{9.06, 7.07, 0.05},   
			{5.98, 6.82, 1.6},    
			{6.33, 7.16, 1.42},   
			{7.33, 7.75, 1.47},   
			{7.11, 7.13, 1.3},    
			{6.42, 6.81, 1.32},   
			{11.24,  9.02,  0.26},   
			{9.66,  8.53,  0.73},    
			{9.47,  8.52,  0.93},   
			{8.9,  8.23,  0.95},    
			{4.09,  3.805, 0.25},   
			{4.04,  3.88,  0.23},   
			{3.3,   3.99,  0.85},   
			{6.52,  5.45,  0.75},   
			{5.37,  4.95,  0.86},   
			{4.47,  4.95,  0.94},   
			{3.8,   5.05,  1.46},   
			{10.88,  9.34,  1.2},   
			{8.79,  9.32,  1.51},    
			{10.12, 8.12,  0.234},    
			{8.69, 7.68,  0.65},    
			{8.52, 7.67,  0.83},    
			{8.01, 7.41,  0.85},    
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75},   
			{6.52,  5.45,  0.75}    
	};
	
	/**
	 * Pi orbital electronegativity coefficients {a, b, c} per pi atom type, used like AOE.
	 * calcCharges copies them into piAOE, where reParametrization overwrites rows 12, 13 and 15
	 * to 18 for that calculation only.
	 */
	private static final double PIAOE[][] = {
			{10.09, 11.73,  2.87},
			{7.73,   8.16,  1.81},
			{7.95,   9.73,  2.67},
			{5.60,   8.93,  2.94},
			{10.09, 11.73,  2.87},
			{ 5.9,   6.1,   1.26},
			{ 4.95,  6.23,  2.03},
			{ 6.77,  7.42,  1.57},
			{ 2.6,   3.8,   1.22},
			{ 4.63,  4.28,  1.08},
			{ 3.27,  5.05,  0.68},
			{ 5.26,  8.4,   2.76},
			{ 7.91, 14.76,  6.85},
			{ 6.6,  10.32,  3.72},
			{ 4.54, 11.86,  7.32},
			{ 7.34, 13.86,  9.64},
			{ 6.5,   9.69,  5.49},
			{ 5.2,   9.68,  4.48},
			{ 4.95,  8.81,  3.86},
			{ 5.07,  5.56,  1.17},
			{ 7.34, 13.86,  9.64},
			{ 7.91,  8.38,  1.36},
			{ 6.5,   9.69,  5.49},
			{ 4.54, 11.86,  7.32}
	};

	/**
	 * Leaves every table unset; a molecule must be supplied through setMolecule or the Charge
	 * method before any calculation.
	 */
	public Charge() 
	{		
	}
	
	/**
	 * Despite the class name this has a void return type, so Java treats it as an ordinary method;
	 * it stores the molecule, runs the valence check and computes charges only when the check
	 * passes.
	 */
	public void Charge(Molecule mol) 
	{
		this.mol=mol;
		setCriticalErrorFlag(); 
		if(criticalError != true)
			calcCharges(); 
	}
	
	public boolean getCriticalErrorFlag() 
	{
		return criticalError;
	}
	
	public void setTakeMajorResonanceContributors(boolean fl) 
	{
		takeMajorRes=fl;
	}
	
	/**
	 * Flags the molecule as unusable on the first atom that the MolAtom reports with a valence
	 * error beyond these limits: hydrogen over 1, atomic number up to 10 over 4 unless it is a
	 * nitrogen with a double bond, heavier atoms over 8. For example a carbon of valence 5 stops
	 * the calculation, a nitrogen of valence 5 carrying a double bond does not.
	 */
	protected void setCriticalErrorFlag() 
	{		
		criticalError=false;
		int i;		
		for(i=0; i < mol.getAtomCount(); i++) 
		{			
			MolAtom atom=mol.getAtom(i);		
			if(atom.hasValenceError()) 
			{				
				int val=atom.getValence();
				int atno=atom.getAtno();			
				if((atno == 1) && (val > 1)) 
				{ 
					criticalError=true;
					return;
				}
				else if((atno <= 10) && (val > 4)) 
				{	
					if(!isRNO(atom)) 
					{
						criticalError=true;
						return;
					}
				}
				else if((atno > 10) && (val > 8)) 
				{
					criticalError=true;
					return;
				}
			}			
		}
	}
	
	/**
	 * Replaces the molecule and reruns the valence check; baseInfoAvailable is left as it is, so
	 * tables are rebuilt for the new molecule only when it is false.
	 */
	public void setMolecule(Molecule mol) 
	{
		this.mol=mol;
		hValenceError=false;
		setCriticalErrorFlag();	
	}
	
	public Molecule getMolecule() 
	{
		return mol;
	}
	
	public boolean getHValenceError() 
	{
		return hValenceError;
	}
	
	/**
	 * Prepares every per-atom table calcCharges needs. initArrays must come first because all
	 * later steps read atomArray, cHtab and bHtab; rings precede group detection because
	 * setCarboxylGroup calls isArA, and groups precede setDelocAbleAtoms because isRightAtom reads
	 * carboxy and fills hconj.
	 */
	public void initChargeCalc()
	{					
		MOLATOMS=mol.getAtomCount();
		IMPLICITH=mol.getImplicitHcount();
		initArrays();
		// criticalError was set by setMolecule or Charge; checking it after initArrays means the
		// fresh charge arrays exist even for a rejected molecule.
		if(criticalError) return;	 
		if(!baseInfoAvailable)
		{	
			carboxy=new int[MOLATOMS];	
			groupIndex=new int[MOLATOMS];
			groupType=new int[MOLATOMS];
			groupProperty=new int[MOLATOMS];
			cyanoInc=new double[MOLATOMS];
			complexCharge=new int[MOLATOMS];
			// Nine distance rows of seven atoms each for getAtomDistances.
			araDist=new int[9][7];
			// Four blocks of seven slots, matching the four odd distances setStereoPosSMR copies
			// from araDist.
			stereoPos=new int[28]; 
			hconj=new int[MOLATOMS];
			equivalentAtom=new int[MOLATOMS];  
			piAtomType=new int[MOLATOMS];	   
			sigmaAtomType=new int[MOLATOMS];   
			piDecType=new int[MOLATOMS];		
			aSymbol=new String[MOLATOMS];	
			setProtonCount();
			getAromaticRings();
			setCarboxylGroup();
			aza=new int[MOLATOMS];
			setAzaBonds();		
			complexAtomCharge=false;   
			getComplexAtomCharge();
		}		
		if(!baseInfoAvailable)
		{			
			setDelocAbleAtoms(); 	
			cancelFalseHConjCarbon();
		}				
		else
		{			
			// With reused base information only nitrogen, phosphorus and carbon flags are
			// re-evaluated; other atoms keep the flags from the earlier run.
			resetDelocAbleAtoms();
		}		
		if(!baseInfoAvailable)
		{					
			setRingResonance();  
			setHalogenIncrement();
		}		
		// Carboxylate marks are rebuilt on every call because atom charges can differ between
		// calls on the same structure.
		for(int i=0; i < MOLATOMS; i++)
		{
			equivalentAtom[i]=-1; 
		}		
		setEquivalence();
		// Atom types come last since they read equivalentAtom, carboxy, delocAble and hconj.
		setEleneType();	
	}
	
	private void setProtonCount() 
	{
		for(int i=0; i < MOLATOMS; i++)
			aSymbol[i]=atomArray[i].getSymbol();
	}
	
	/**
	 * Types every atom for the sigma pass, then only delocalisable atoms for the pi pass, applying
	 * or replaying the reductions for amine-like nitrogens.
	 */
	private void setEleneType() 
	{
		for(int i=0; i < MOLATOMS; i++) 
			setSigmaEleNeType(i);		
		for(int i=0; i < MOLATOMS; i++)
			if(delocAble[i] == 1) 
			{ 
				setPiEleNeType(i);	
				if(!baseInfoAvailable) 
					setDecreasedEleNeType(i);	
				else
					reSetDecreasedEleNeType(i);	
			}
	}
	
	/**
	 * Repeats the type change and the 0.2 sigma shift that setDecreasedEleNeType stored in
	 * piDecType, without repeating the island search; Qsigma is a new array on each call, so the
	 * shift is not applied twice.
	 */
	private void reSetDecreasedEleNeType(int i) 
	{
		switch(piDecType[i]) 
		{
		case 1: piAtomType[i]=21;
		break;
		case 2: piAtomType[i]=20;
		break;
		case 3: Qsigma[i]+=0.2;
		piAtomType[i]=22;
		break;
		case 4: Qsigma[i]+=0.2;
		piAtomType[i]=17;
		break;
		case 100: sigmaAtomType[i]=2;
		break;
		}		
	}
	
	/**
	 * Only a nitrogen typed 14 for pi and 4 for sigma qualifies, that is a neutral
	 * three-coordinate non-aromatic nitrogen, and only when isAraConnect holds.
	 * isVinilAliphaticIsland runs in both cases and its sAtoms and delocIsland are what
	 * setSimpleAliPiDecreas then scans.
	 */
	private void setDecreasedEleNeType(int i) 
	{		
		if((piAtomType[i] == 14) && (sigmaAtomType[i] == 4) && isAraConnect(i)) 
		{			
			if(isVinilAliphaticIsland(i, 3))
				setVinilAliPiDecreas(i);	
			else
				setSimpleAliPiDecreas(i);	
		}
	}
	
	/**
	 * Walks the island in visiting order and stops at the first atom two or three bonds away that
	 * carries one of the listed group codes. At distance 2 the pi type is swapped; at distance 3
	 * the sigma charge also rises by 0.2, e.g. a keto carbon three bonds away gives type 17 and
	 * +0.2.
	 */
	private void setSimpleAliPiDecreas(int i) 
	{
		int done=0;
		for(int k=0; ((k < sphereSize) && (done == 0)); k++) 
		{
			int iEle=sAtoms[k];
			int level=delocIsland[iEle];
			if(level == 2) 
			{
				int carbox=carboxy[iEle];
				if((carbox == RNO) || (carbox == NO2) || (carbox == CYANO)) 
				{
					piAtomType[i]=21; 
					done=1;		
					piDecType[i]=1;
				}
				else if((carbox == KETO) || (carbox == ESTER)) 
				{
					piAtomType[i]=20; 
					done=1;	   
					piDecType[i]=2;
				}
			}
			else if(level == 3) 
			{
				int carbox=carboxy[iEle];
				if((carbox == RNO) || (carbox == NO2) || (carbox == CYANO)) 
				{
					Qsigma[i]+=0.2;
					piAtomType[i]=22; 
					done=1;		  
					piDecType[i]=3;
				}
				else if((carbox == KETO) || (carbox == ESTER)) 
				{			
					Qsigma[i]+=0.2;
					piAtomType[i]=17; 
					done=1;			 
					piDecType[i]=4;
				}
			}
		}
	}
	
	/**
	 * Every match, at distance 2 or 3, makes the atom sigma type 2 and records code 100; unlike
	 * setSimpleAliPiDecreas, CARBOXYL also counts here.
	 */
	private void setVinilAliPiDecreas(int i) 
	{
		int done=0;
		for(int k=0; ((k < sphereSize) && (done == 0)); k++) 
		{
			int iEle=sAtoms[k];
			int level=delocIsland[iEle];
			if(level == 2) 
			{
				int carbox=carboxy[iEle];
				if((carbox == RNO) || (carbox == NO2) || (carbox == CYANO)) 
				{			
					sigmaAtomType[i]=2; 
					done=1;	
					piDecType[i]=100;
				}
				else if((carbox == KETO) || (carbox == ESTER) || (carbox == CARBOXYL)) 
				{			
					sigmaAtomType[i]=2; 
					done=1;	
					piDecType[i]=100;
				}
			}
			else if(level == 3) 
			{
				int carbox=carboxy[iEle];
				if((carbox == RNO) || (carbox == NO2) || (carbox == CYANO)) 
				{		
					sigmaAtomType[i]=2; 
					done=1;		   
					piDecType[i]=100;
				}
				else if((carbox == KETO) || (carbox == ESTER) || (carbox == CARBOXYL)) 
				{			
					sigmaAtomType[i]=2; 
					done=1;			   
					piDecType[i]=100;
				}
			}
		}
	}
	
	/**
	 * Returns false for an aromatic atom. For each aromatic neighbour it takes the first ring
	 * containing that neighbour; if that ring holds any non-carbon atom the result is true at
	 * once. Carbocyclic neighbours only count, and then the atom must lie in a non-aromatic ring
	 * that isSemiAromaticRing rates as an aromatic-like ring.
	 */
	private boolean isAraConnect(int i) 
	{
		if(isArA(i)) return false;
		int araFlag=0;
		int ringTrue;
		for(int k=0; k < cHtab[i].length; k++) 
		{
			int conn=cHtab[i][k];
			if(conn < MOLATOMS) 
			{
				if(isArA(conn)) 
				{ 
					int araRingInd=findSmallestAraRing(conn);	
					ringTrue=0;
					for(int j=0; j < aAtoms[araRingInd].length; j++)
						if(!(getSymbol(aAtoms[araRingInd][j]).equals("C"))) 
						{
							ringTrue=1;
							// Setting j to the length ends the scan after the first heteroatom.
							j=aAtoms[araRingInd].length;
						}				
					if(ringTrue == 1) return true;
					else araFlag++;
				}
			}
		} 
		if(araFlag != 0)
			if(isInRing[i]) 
			{		
				// isSemiAromaticRing reuses the CONH2 and NO2 codes as its two "aromatic-like"
				// results.
				int ringType=isSemiAromaticRing(getLargestRingIndex(i));
				if((ringType == CONH2) || (ringType == NO2)) 
					return true;
			}	
		return false;
	}
	
	public void calcCharges()  
	{			
		// Runs before the error check because initChargeCalc fills MOLATOMS and the arrays that
		// the getters read.
		initChargeCalc(); 	   		
		if(criticalError) 
			return;	  		
		// A fresh copy per run means the row replacements made by reParametrization start from the
		// table values each time.
		piAOE=new double[PIAOE.length][];
		for(int i=0; i < PIAOE.length; i++)
			piAOE[i]=PIAOE[i].clone();
		// In pKa mode reParAtom is not rebuilt, so it keeps whatever an earlier run left, null if
		// none.
		if(!pKaCalc)
			setReparametrizableAtoms();		
		HMOCalcAvailable=false;
		// The first seeding places formal charges into Qsigma so the first sigma sweep sees them;
		// calcSigmaCharge then overwrites Qsigma with its own accumulated steps, so the formal
		// charges are seeded again afterwards to end up in the final sigma charges.
		setInitialCharge();
		calcSigmaCharge();
		// With exactly one charged carbon counted, the second seeding reuses the orbital densities
		// from the first calcHMO run instead of rerunning HMO.
		if(ionizedCarbonCount == 1) HMOCalcAvailable=true;
		setInitialCharge();
		calcPiCharge();
		// Charge beyond plus or minus one is added last, after both iteration loops have finished
		// writing Qsigma.
		if(complexAtomCharge)
			setComplexCharge();	
		finishChargeCalc();		
	}
	
	/**
	 * Marks oxygen and sulfur atoms bonded to an aromatic atom, and halogens (group code HALOGEN)
	 * bonded to one; every other atom stays 0.
	 */
	private void setReparametrizableAtoms() 
	{
		reParAtom=new int[MOLATOMS]; 
		for(int i=0; i < MOLATOMS; i++) 
		{			
			if((!getSymbol(i).equals("O")) && 
			   (!getSymbol(i).equals("S")) )
			{
				if(carboxy[i] == HALOGEN)
				{				
					if(isAraNb(i))
						reParAtom[i]=1;  
				}	
			}				
			else 
			{
				if(isAraNb(i))
					reParAtom[i]=1;
			}	
		}
	}
	
	/**
	 * True when any heavy neighbour is aromatic; implicit hydrogens are skipped.
	 */
	private boolean isAraNb(int i) 
	{
		for(int k=0; k < cHtab[i].length; k++) 
		{
			int conn=cHtab[i][k];
			if(conn < MOLATOMS) 
				if(isArA(conn)) 
					return true;
		} 
		return false;
	}
	
	private void reParametrization(int i) 
	{		
		if(getSymbol(i).equals("O")) 
		{	
			piAOE[12][0]=4.54; 
			piAOE[12][1]=11.86; 
			piAOE[12][2]=7.32;  
		}
		else if(getSymbol(i).equals("S")) 
		{	
			piAOE[13][0]=6.6;  
			piAOE[13][1]=10.32;
			piAOE[13][2]=3.72;	 
		}	
		else if(getSymbol(i).equals("F"))
		{
			piAOE[15][0]=4.04; 
			piAOE[15][1]=10.46;
			piAOE[15][2]=6.02;
		}
		else if(getSymbol(i).equals("Cl"))
		{
			piAOE[16][0]=5.44; 
			piAOE[16][1]=12.56;
			piAOE[16][2]=8.22;
		}	
		else if(getSymbol(i).equals("Br"))
		{
			piAOE[17][0]=5.2;  
			piAOE[17][1]=9.68;
			piAOE[17][2]=4.48;
		}
		else if(getSymbol(i).equals("I"))
		{
			piAOE[18][0]=4.95; 
			piAOE[18][1]=8.81;
			piAOE[18][2]=3.86;
		}	
	}
	
	/**
	 * Averages charges over the major resonance structures. Each structure is aromatised and
	 * calculated in turn, and its values are summed into the slot given by atomIndexMap; the
	 * original molecule is then recalculated with rebuilt tables and its charges replaced by the
	 * averages. For example contributions of 0.2 and 0.4 for one atom over two structures give
	 * 0.3.
	 */
	public void calcMajorResonanceCharge() 
	{			
		oMol=(Molecule)mol.clone(); 
		resonance=new Tautomerization();
		resonance.setMolecule(mol);
		resonance.setSymmetryFiltering(false); 
		resonance.setResonantCalc(true);	   
		resonance.setMajorResonantCalc(true);  
		resonance.setStoreAtomIndex(true);    
		resonance.createDACouples();	
		int [] atomIndexMap=resonance.getAtomIndexMap();		
		double [] sumSum=new double[atomIndexMap.length];
		double [] sumSigma=new double[atomIndexMap.length];
		double [] sumPi=new double[atomIndexMap.length];	
		int tCount=resonance.getTCount();
		// A single structure is treated as none, so the result is the plain calculation of the
		// original molecule.
		if(tCount == 1) tCount=0;	
		for(int t=0; t < tCount; t++) 
		{			
			mol=resonance.getTMolecule(t);		
			mol.aromatize(1);
			// In pKa mode finishChargeCalc leaves baseInfoAvailable true, so later structures
			// reuse the tables built for the first one.
			calcCharges();		
			for(int k=0; k < MOLATOMS+IMPLICITH; k++) 
			{
				sumSum[k]=sumSum[k]+Qsum[atomIndexMap[k]];
				sumSigma[k]=sumSigma[k]+Qsigma[atomIndexMap[k]];
				sumPi[k]=sumPi[k]+Qpi[atomIndexMap[k]];
			}	
		}		
		mol=oMol; 
		// Forces the original molecule's tables to be rebuilt rather than reused from the last
		// resonance structure.
		baseInfoAvailable=false;
		calcCharges();	
		if(tCount != 0) 
		{
			for(int i=0; i < MOLATOMS+IMPLICITH; i++) 
			{
				Qsum[i]=(1/(double)tCount)*sumSum[i];
				Qsigma[i]=(1/(double)tCount)*sumSigma[i];
				Qpi[i]=(1/(double)tCount)*sumPi[i];
			}
		}	
	}
	
	/**
	 * Records the part of a formal charge beyond plus or minus one, e.g. +2 records 1 and -3
	 * records -2, since setInitialCharge caps the charge it places on those atoms at plus or minus
	 * one.
	 */
	private void getComplexAtomCharge() 
	{
		for(int i=0; i < MOLATOMS; i++) 
		{		
			int atCharge=atomArray[i].getCharge();
			if(atCharge > 1) 
			{
				complexCharge[i]=(atCharge-1);
				complexAtomCharge=true;
			}
			else if(atCharge < -1) 
			{
				complexCharge[i]=(atCharge+1);
				complexAtomCharge=true;
			}	
		}	
	}
	
	/**
	 * Adds the recorded excess straight to the atom's sigma charge, so with the capped seed a +2
	 * atom of the capped kind ends with the full +2 in formal terms.
	 */
	private void setComplexCharge() 
	{	
		for(int i=0; i < MOLATOMS; i++) 
		{		
			if(complexCharge[i] != 0) 
			{
				Qsigma[i]+=complexCharge[i];
				setTotalCharge(i);
			}	
		}	
	}
	
	/**
	 * Outside pKa mode the next calcCharges rebuilds every table; in pKa mode it reuses them.
	 */
	private void finishChargeCalc() 
	{	
		if(!pKaCalc) baseInfoAvailable=false;
		else baseInfoAvailable=true;
	}
	
	/**
	 * Removes hyperconjugation from a marked carbon when a withdrawing group lies within three
	 * bonds along non-delocalisable atoms, and takes the carbon out of the pi pass.
	 */
	private void cancelFalseHConjCarbon() 
	{
		for(int i=0; i < MOLATOMS; i++) 
		{
			if((hconj[i] == 1) && (isHyperConjugationBreaked(i,3))) 
			{
				hconj[i]=0;
				delocAble[i]=-1;
			}	
		}
	}
	
	public int getAtomCount()
	{
		return mol.getAtomCount();
	}
	
	/**
	 * Any index at or above MOLATOMS is an implicit hydrogen, which has no entry in aSymbol.
	 */
	public String getSymbol(int m)
	{	
		if(m >= MOLATOMS) return "H";   
		return aSymbol[m];			
	}
	
	public double getSigmaCharge(int m)
	{
		return Qsigma[m];			
	}
	
	public double getPiCharge(int m)
	{
		return Qpi[m];		
	}
	
	public double getTotalCharge(int m)
	{
		return Qsum[m];		
	}
	
	private void setDelocAbleAtoms()
	{
		delocAble=new int[MOLATOMS];	
		for(int i=0; i < MOLATOMS; i++)
		{			
			delocAble[i]=-1;
			if(isRightAtom(i))
				delocAble[i]=1;			
		}		
	}
	
	/**
	 * Re-derives flags for N, P and C from current charges and neighbour counts. A four-coordinate
	 * carbon keeps its flag only when hconj marks it; a positive phosphorus with a neighbour count
	 * other than four keeps its earlier flag.
	 */
	private void resetDelocAbleAtoms()
	{	
		for(int i=0; i < MOLATOMS; i++)
		{	
			if(getSymbol(i).equals("N")) 
			{
				if(carboxy[i] == RNO)
				{
					delocAble[i]=1; 
				}			
				else if(cHtab[i].length != 4)
				{		
					delocAble[i]=1;
				}		
				else 			
					delocAble[i]=-1;		
			}
			else if(getSymbol(i).equals("P")) 
			{
				if(atomArray[i].getCharge() > 0)
				{
					if(cHtab[i].length == 4)						
						delocAble[i]=-1;		
				}	
				else
					delocAble[i]=1;
			}
			else if(getSymbol(i).equals("C"))
			{		
				if(cHtab[i].length == 4)
				{					
					if(hconj[i] != 1)	
						delocAble[i]=-1;																
				}									
				else
				{
					delocAble[i]=1;
				}	
			}			
		}		
	}	
	
	/**
	 * Sums total charges of the implicit hydrogens on an atom; a sum of exactly 0, which includes
	 * atoms with no implicit hydrogens, is reported as NaN.
	 */
	public double getResultantImplicitHCharge(int i)
	{
		double charge=0;
		for(int k=0; k < cHtab[i].length; k++)
		{				
			int obj=cHtab[i][k];		
			if(obj >= MOLATOMS)							
				charge+=Qsum[obj];												
		}	
		if(charge == 0)
			charge=Double.NaN;
		return charge;
	}
	
	/**
	 * param 0 sums total, 1 sigma and 2 pi charges over the last aromatic ring in aAtoms order
	 * containing the atom; other param values or a non-aromatic atom give 0.
	 */
	public double getAromaticSystemCharge(int i,int param)
	{
		double charge=0;
		if(isArA(i)) 
		{
			int ind=getLargestAraRingIndex(i);
			for(int k=0; k < aAtoms[ind].length; k++)
			{				
				if(param == 0)
					charge+=Qsum[aAtoms[ind][k]];	
				else if(param == 1)
					charge+=Qsigma[aAtoms[ind][k]];	
				else if(param == 2)
					charge+=Qpi[aAtoms[ind][k]];
			}						
		} 
		return charge;
	}
	
	/**
	 * Same sums as getAromaticSystemCharge, but over the first ring containing the atom.
	 */
	public double getAromaticRingCharge(int i,int param)
	{
		double charge=0;
		if(isArA(i)) 
		{
			int ind=findSmallestAraRing(i);
			for(int k=0; k < aAtoms[ind].length; k++)
			{				
				if(param == 0)
					charge+=Qsum[aAtoms[ind][k]];	
				else if(param == 1)
					charge+=Qsigma[aAtoms[ind][k]];	
				else if(param == 2)
					charge+=Qpi[aAtoms[ind][k]];
			}						
		} 
		return charge;
	}	
	
	/**
	 * Adds the total charge of each hydrogen neighbour, explicit or implicit, to the atom's own
	 * total charge.
	 */
	public double getAccumulatedCharge(int i) 
	{	
		 double acc=getTotalCharge(i);
		 for(int k=0; k < cHtab[i].length; k++) 
			 if(getSymbol(cHtab[i][k]).equals("H")) 
				 acc+=getTotalCharge(cHtab[i][k]);
		 return acc;
	}   
	
	private void getAromaticRings()
	{		
		// nonAring is filled even when there is no aromatic ring; aAtoms, ringOrder and arEleNe
		// are allocated only when there is at least one.
		int[][] arings=mol.getAromrings(14);  
		nonAring=mol.getNonAromrings(14); 
		aRingNumber=arings.length;	 
		if(aRingNumber >= 1)
		{
			arEleNe=new double[28];	
			aAtoms=new int[aRingNumber][]; 
			ringOrder=new int[aRingNumber];
		}	
		for(int i=0; i < aRingNumber; i++) 
		{
			ringOrder[i]=i;
		}	
		// Each pair whose later ring is shorter calls changeRingOrder, which moves the shorter
		// ring ahead of the longer one in ringOrder.
		for(int i=0; i < aRingNumber; i++)
			for(int k=i+1; k < aRingNumber; k++)
				if(arings[k].length < arings[i].length)
					changeRingOrder(i,k);		
		for(int i=0; i < aRingNumber; i++) 
		{
			aAtoms[i]=new int[arings[ringOrder[i]].length];	
			aAtoms[i]=arings[ringOrder[i]];	  
		}					
		isArom=new boolean[MOLATOMS];	 
		isInRing=new boolean[MOLATOMS];	  
		for(int i=0; i < MOLATOMS; i++)
		{ 
			isArom[i]=false;
			isInRing[i]=false; 
		}	
		for(int i=0; i < aRingNumber; i++)
			for(int k=0; k < aAtoms[i].length; k++)
				isArom[aAtoms[i][k]]=true;	
		for(int i=0; i < nonAring.length; i++)
			for(int j=0; j < nonAring[i].length; j++)
				isInRing[nonAring[i][j]]=true;		
	}
	
	/**
	 * Scores a non-aromatic ring by adding, per delocalisable non-hyperconjugating atom, a
	 * contribution chosen by its sigma type and group code. When every ring atom counted, not all
	 * of them were plain type-2 carbons, and the sum is one of 6, 10, 14, 18 or 22, it returns
	 * CONH2 if a thioketo atom is in the ring, else NO2; otherwise the raw sum. For example four
	 * plain type-2 carbons (1 each) and one type-4 nitrogen (2) give 6, so NO2 is returned.
	 */
	protected int isSemiAromaticRing(int ringIndex) 
	{
		// -1 is passed through for an atom in no non-aromatic ring.
		if(ringIndex == -1) return -1;
		int inDuced=0;
		int freeVec=0;
		int onlyAtomsInRing=0;
		int size=0;
		for(int j=0; j < nonAring[ringIndex].length; j++)
		{
			int elemInd=nonAring[ringIndex][j];
			if((delocAble[elemInd] == 1) && (hconj[elemInd] != 1))
			{
				freeVec++;
				if(groupType[elemInd] == THIOKETO)
					size=1;
				switch(sigmaAtomType[elemInd])
				{
				case 2: if(getSymbol(elemInd).equals("N")) 
				{
					inDuced+=2; 
				}	
				else 
				{
					if(carboxy[elemInd] == -1) 
					{
						inDuced+=1; 
						onlyAtomsInRing++;
					}
				}
				break;
				case 4: 
					if(carboxy[elemInd] != RNO) 
					{
						inDuced+=2;
					}
					break;
				case 5: 
					inDuced++;
					break;
				case 7: 
					if(carboxy[elemInd] == ROR) 
					{
						inDuced+=2;
					}	
					else if(carboxy[elemInd] == ESTER) 
					{
						inDuced+=2;
					}
					break;
				case 13: 
					if(carboxy[elemInd] == ROR) 
					{
						inDuced+=2;
					}	
					else if(carboxy[elemInd] == ESTER)
					{
						inDuced+=2;
					}
					break;	 
				case 18: 
					if(carboxy[elemInd] == -1) 
					{
						inDuced+=1; 
					}
					break;	 
				case 22: if(carboxy[elemInd] == -1) 
				{
					inDuced+=1; 
				}
				break;	 
				case 26: if(carboxy[elemInd] == -1) 
				{
					inDuced+=1; 
				}
				break;							 	
				}	
			}
		}	
		if(freeVec == nonAring[ringIndex].length) 
			if(onlyAtomsInRing != freeVec) 
				if((inDuced == 6) || (inDuced == 10) || 
						(inDuced == 14) || (inDuced == 18) || 
						(inDuced == 22)) {					
					if(size == 1)
						return CONH2; 
					else
						return NO2;   
				}	
		return inDuced;
	}
	
	public int getARingNum()
	{
		return aRingNumber;	
	}
	
	/**
	 * Returns 1.23 as soon as a 4- or 5-membered non-aromatic ring containing the atom is found, 0
	 * otherwise.
	 */
	public double getSpecNonARingIncrement(int i)
	{
		for(int k=0; k < nonAring.length; k++) 
		{
			 for(int j=0; j < nonAring[k].length; j++) 
			 {
				 if(nonAring[k][j] == i)
				 {
					 if(nonAring[k].length == 5) return 1.23; 
					 if(nonAring[k].length == 4) return 1.23; 
				 }	 
			 }	 
		}
		return 0;
	}
	
	/**
	 * Index of the smallest non-aromatic ring containing the atom, or -1; 1000 is only a start
	 * value larger than any ring size expected.
	 */
	protected int getNonARingIndex(int i)
	{
		int index=-1;
		int iCount=1000;	
		for(int k=0; k < nonAring.length; k++) 
		{
			 for(int j=0; j < nonAring[k].length; j++) 
			 {
				 if(nonAring[k][j] == i)
				 {
					 if(nonAring[k].length < iCount) 
					 { 
						 iCount=nonAring[k].length;
						 index=k;
					 }	 
				 }	 
			 }	 
		}
		return index;
	}	
	
	public int getLargestRingIndex(int i)
	{
		int index=-1;
		int iCount=0;		 
		for(int k=0; k < nonAring.length; k++) 
		{
			 for(int j=0; j < nonAring[k].length; j++) 
			 {
				 if(nonAring[k][j] == i)
				 {
					 if(nonAring[k].length > iCount) 
					 { 
						 iCount=nonAring[k].length;
						 index=k;
					 }	 
				 }	 
			 }	 
		}
		return index;
	}	
	
	/**
	 * Counts the non-aromatic rings of at most six atoms that contain the atom.
	 */
	public int getAllNonAringIndex(int i)
	{
		int index=0;	
		int atomInd=0;
		int iCount=0;
		for(int k=0; k < nonAring.length; k++) 
		{
			 for(int j=0; j < nonAring[k].length; j++) 
			 {
				  atomInd=nonAring[k][j];		   
				  iCount=nonAring[k].length;
				  if(atomInd == i)		
					  if(iCount <= 6) index++;				
			 }	 
		}
		return index;
	}	
	
	/**
	 * Finds the positions of ring numbers i and k in ringOrder. If k sits more than one place
	 * after i, k moves to i's place and the entries between shift one place back; if it sits
	 * directly after, the two swap; if it sits before, nothing changes. For example {0,1,2} with
	 * (0,2) becomes {2,0,1}.
	 */
	private void changeRingOrder(int i,int k) 
	{ 
		int i1=0; 
		int i2=0;
		int val=0;	
		while(ringOrder[i1] != i) 
		{
			i1++;	
		}	
		while(ringOrder[i2] != k) 
		{
			i2++;	
		}
		if((i2-i1) > 1)          
		{
			val=ringOrder[i2];
			int iter=0;
			while((i2-iter) > i1) 
			{
				ringOrder[i2-iter]=ringOrder[i2-1-iter]; 
				iter++;
			}		
			ringOrder[i1]=val;        
		}
		else if(i2 > i1)
		{
			val=ringOrder[i1];
			ringOrder[i1]=ringOrder[i2];
			ringOrder[i2]=val;	   
		}
	}
	
	/**
	 * All charge arrays are recreated here, so every calculation starts from zero charges.
	 */
	protected void initArrays()
	{
		accumCharge=new double[MOLATOMS+IMPLICITH];   
		atomArray=mol.getAtomArray();
		Qsigma=new double[MOLATOMS+IMPLICITH];
		Qpi=new double[MOLATOMS+IMPLICITH];
		Qsum=new double[MOLATOMS+IMPLICITH];	
		bHtab=mol.createBHtab();
		cHtab=mol.createCHtab();						
	}
	
	/**
	 * true selects pKa mode: charged carbons use carbonDispersion instead of HMO,
	 * reparametrisation is skipped and tables are kept between calls.
	 */
	public void setChargeCalcType(boolean calcType) 
	{
		pKaCalc=calcType;			
	}
	
	/**
	 * Lighter setup for HMO callers that builds symbols, rings, groups and delocalisable flags,
	 * then also adds bromine, iodine and every +1 atom to the pi set; it does not allocate the
	 * atom-type arrays used by calcCharges.
	 */
	public void initHMOCalc()
	{	
		MOLATOMS=mol.getAtomCount();
		IMPLICITH=mol.getImplicitHcount();
		hconj=new int[MOLATOMS];
		atomArray=mol.getAtomArray();
		bHtab=mol.createBHtab();
		cHtab=mol.createCHtab();
		carboxy=new int[MOLATOMS];
		groupIndex=new int[MOLATOMS];
		groupType=new int[MOLATOMS];
		groupProperty=new int[MOLATOMS];
		aSymbol=new String[MOLATOMS];
		setProtonCount();		
		getAromaticRings();
		setCarboxylGroup();
		setDelocAbleAtoms();
		addBrI();
		addAminCations();		
		aza=new int[MOLATOMS];
		setAzaBonds();
	}	
	
	/**
	 * For a four-coordinate carbon the neighbours are checked in order and the first aromatic
	 * heavy neighbour decides: false if it is negatively charged, true otherwise; with no aromatic
	 * neighbour the result is false.
	 */
	private boolean isSuperConjugate(int i)
	{
		if(getSymbol(i).equals("C") & (cHtab[i].length == 4))
		{
			for(int k=0; k < 4; k++)
			{ 
				int obj=cHtab[i][k];
				if(obj < MOLATOMS) 	
					if(isArA(obj))	
						if(atomArray[obj].getCharge() < 0)				
							return false;
						else
							return true;
			}	
		}
		return false;
	}
	
	private void addBrI()
	{
		for(int i=0; i < MOLATOMS; i++)	
			if((getSymbol(i).equals("I")) || (getSymbol(i).equals("Br")))
				delocAble[i]=1;	
	}
	
	/**
	 * Marks every atom with charge exactly +1 as delocalisable, whatever its element.
	 */
	private void addAminCations()
	{
		int cat=0;
		for(int i=0; i < MOLATOMS; i++)	
		{
			if(atomArray[i].getCharge() == 1)
			{
				delocAble[i]=1;	 
			}	
		}
	}
	
	/**
	 * Extends the pi set with hyperconjugating carbons, runs an island search with no practical
	 * length limit, then undoes the extension, leaving sAtoms, sphereSize and maxDelocLength for
	 * calcHMO.
	 */
	public void calcHMODelocIsland(int i)
	{	
		extendWithHyperCon();	
		calcExtendedDelocPath(i,MOLATOMS);
		delFalseHyperC();
	}
	
	/**
	 * Carbons added only for the search go back to -1; those that isHyperconjugate had accepted go
	 * back to 1.
	 */
	private void delFalseHyperC() 
	{
		for(int indi=0; indi < MOLATOMS; indi++) 
		{
			if(hyperC[indi] == 1) 
			{
				delocAble[indi]=(hconj[indi] == 1) ? 1 : -1; 
				hyperC[indi]=0;
			}
		}
	}
	
	/**
	 * Spreads a charged carbon's formal charge over its conjugated island. With more than one
	 * island atom, HMO gives eigenvectors, each island atom's weight is the sum of squared
	 * coefficients over orbitals 0 to highestOcc, and the charge is split in proportion; e.g.
	 * weights 0.5, 0.25 and 0.25 split -1 into -0.5, -0.25 and -0.25. A single-atom island keeps
	 * the whole charge.
	 */
	private void calcHMO(int i)
	{		
		int charge=atomArray[i].getCharge();
		int oatomCount=0;		
		double [] qq=new double[MOLATOMS];
		if(!HMOCalcAvailable) 
		{
			calcHMODelocIsland(i);
			if(maxDelocLength > 1)
			{
				hmo=new HMO(mol); 
				hmo.setHMOCalcType(false); 
				hmo.setHMOVariables(MOLATOMS,mol,sAtoms,maxDelocLength,
						hyperC,carboxy,aza); 
				hmo.calcHMO(mol); 
				if(hmo.getTotalCharge() != null)
				{
					double orbOE [][];
					double mo [][];	
					orbOE=new double[maxDelocLength+1][maxDelocLength+1]; 	 
					mo=hmo.getEigenVector();
					int highestOcc=0; 			
					for(int k=0; k < maxDelocLength+1; k++) 
					{ 
						// highestOcc ends as one less than the last orbital index whose orbType is
						// 1.
						if(hmo.orbType[k] == 1) highestOcc=k-1; 
					}	 
					int curAt;
					int indQ=0; 
					ccsum=0; 
					cc=new double[maxDelocLength+1]; 
					// electron density of the occupied orbitals on each island atom
					for(int k=0; k < sphereSize; k++) 
					{	
						curAt=sAtoms[k]; 
						// hmo.map holds 1-based positions, hence the minus one.
						indQ=hmo.map[curAt]-1;
						for(int j=0; j <= highestOcc; j++)
							cc[k]+=mo[indQ][j]*mo[indQ][j]; 
						ccsum=ccsum+cc[k];
					}	
					int f=0;
					for(int k=0; k < sphereSize; k++) 
					{	
						indQ=sAtoms[k];
						qq[indQ]=charge*cc[f]/ccsum; 
						f++;
					}		
					for(int k=0; k < sphereSize; k++) 
					{	
						oatomCount=sAtoms[k];
						Qsigma[oatomCount]+=qq[oatomCount]; 
					}
				}	
			}
			else
				Qsigma[i]+=charge;  
		} 
		else
		{
			// Reuse path: cc and ccsum from the last calcHMO are used with the island rebuilt for
			// this atom, which is only valid for the same single ionized carbon.
			calcHMODelocIsland(i);
			// An island of one atom leaves the charge on the carbon itself, as in the full path.
			if(maxDelocLength > 1)
			{
				int f=0;
				for(int k=0; k < sphereSize; k++) 
				{	
					oatomCount=sAtoms[k];
					qq[oatomCount]=charge*cc[f]/ccsum; 
					f++;	
				}
				for(int k=0; k < sphereSize; k++) 
				{	
					oatomCount=sAtoms[k];
					Qsigma[oatomCount]+=qq[oatomCount]; 
				}
			}
			else
				Qsigma[i]+=charge;  
		}
	}
	
	/**
	 * Routes each nonzero formal charge by element: carbon to HMO or carbonDispersion, nitrogen
	 * and phosphorus to ring, neighbour or island spreading, oxygen and sulfur to island spreading
	 * unless aromatic, and every other element straight onto the atom capped at plus or minus one.
	 * Each route adds to Qsigma and refreshes Qsum.
	 */
	public void setInitialCharge()
	{
		for(int i=0; i < MOLATOMS; i++) 	
		{			
			double oCharge=atomArray[i].getCharge(); 
			if(oCharge != 0) 				
			{								 
				if((!getSymbol(i).equals("O")) && 
				   (!getSymbol(i).equals("S")) )
				{					 
					if(getSymbol(i).equals("C")) 
					{												
						if(!pKaCalc) 
						{
							calcHMO(i); 
							// Counted per call, so the count read by calcCharges after the first
							// seeding is the number of charged carbons.
							ionizedCarbonCount++;	
						}	
						else
							carbonDispersion(i,oCharge);  
					}							
					else if((getSymbol(i).equals("N")) || 
						(getSymbol(i).equals("P"))) 
					{		
						if(isArA(i))
							heteroDispersion(i,oCharge);	 
						else if(oCharge > 0) 
							setAzaCorrection(i,oCharge); 
						else if((groupType[i] == THIOAMIDE) || 
							(groupType[i] == THIOCARBAMIDE))
						{
							Qsigma[i]+=oCharge;	
							setTotalCharge(i);
						}
						else 
						{
							// A negative non-aromatic N or P outside thio groups spreads over its
							// island up to two bonds.
							chargeDispersion(i,oCharge,2);
						}
					}	
					else 
					{
						// The excess over one is added later by setComplexCharge.
						if(oCharge > 1) oCharge=1;
						else if(oCharge < -1) oCharge=-1;
						Qsigma[i]+=oCharge;   
						setTotalCharge(i);	  
					}	
				}
				else if(!isArA(i))
				{	 								
					if(oCharge < 0)
					{			
						if(isVinilLike(i))
						{ 							 	
							// A negative O or S next to a ring or a double bond spreads over its
							// resonance island up to four bonds; when that is refused the charge
							// stays on the atom.
							if(!setVinilCharge(i,4))
							{ 								
								Qsigma[i]+=oCharge;						 
								setTotalCharge(i);
							}
						}
						else chargeDispersion(i,oCharge,3);
					}
					else if(oCharge > 0) 							
						chargeDispersion(i,oCharge,3);
				}
				else 
				{	
					Qsigma[i]+=oCharge; 
					setTotalCharge(i);  
				}
			}
		}
	}
	
	/**
	 * Looks only at the first neighbour: true if it is aromatic, or if it is a carbon with a
	 * doubly bonded carbon or nitrogen neighbour. An atom with no neighbours lands in the catch
	 * and yields false.
	 */
	private boolean isVinilLike(int i)
	{
		try
		{
			int conn=cHtab[i][0];
			if(isArA(conn))	
			{
				return true;  
			}
			else
			{
				if(getSymbol(conn).equals("C")) 
					for(int k=0; k < cHtab[conn].length; k++)
					{			 					 
						int conAt=cHtab[conn][k];
						if(getSymbol(conAt).equals("C") || 			
						   getSymbol(conAt).equals("N")) 			
						{					 
							if(mol.getBond(bHtab[conn][conAt]).getType() == 2) 	
								return true;				
						}			
					}	
				return false; 
			}	
		}catch(ArrayIndexOutOfBoundsException e){return false;}
	}
	
	/**
	 * Splits the charge evenly between the atom and every N or P neighbour not next to a group;
	 * e.g. a +1 nitrogen with two such neighbours gives each of the three +1/3. With none, the
	 * whole charge stays on the atom.
	 */
	private void setAzaCorrection(int i,double oCharge)
	{
		int azaNum=1; 
		for(int k=0; k < cHtab[i].length; k++)
		{			
			int obj=cHtab[i][k];			
			if((getSymbol(obj).equals("N")) || 
			   (getSymbol(obj).equals("P"))) 
				if(!isWithDrawed(obj) == true) 
					azaNum++; 								
		} 
		if(azaNum != 1) 
			for(int k=0; k < cHtab[i].length; k++) 					
			{										
				int conAt=cHtab[i][k];						
				if((getSymbol(conAt).equals("N")) || 
				   (getSymbol(conAt).equals("P"))) 
					if(!isWithDrawed(conAt) == true) 							 
					{
						Qsigma[conAt]+=oCharge/azaNum; 
						setTotalCharge(conAt);
					}	
			}
		Qsigma[i]+=oCharge/azaNum; 
		setTotalCharge(i);
	}
	
	/**
	 * True when the atom itself or any heavy neighbour carries a group code.
	 */
	private boolean isWithDrawed(int con) 
	{
		boolean with=false;	
		if(carboxy[con] != -1)
			return true;
		for(int j=0; j < cHtab[con].length; j++)
		{			
			int obj=cHtab[con][j];			
			if((obj < MOLATOMS) && (carboxy[obj] != -1))
				with=true;									
		}	
		return with;
	}
	
	/**
	 * With several nitrogen neighbours, the last one visited is kept in aza.
	 */
	private void setAzaBonds() 
	{
		for(int i=0; i < MOLATOMS; i++)
			aza[i]=-1; 
		for(int i=0; i < MOLATOMS; i++) 					
			if(getSymbol(i).equals("N")) 
				for(int k=0; k < cHtab[i].length; k++) 			
				{										
					int conAt=cHtab[i][k];						
					if(getSymbol(conAt).equals("N")) 		
					{					
						aza[i]=conAt;
						aza[conAt]=i;
					}					
				}
	}
	
	/**
	 * Only a negative charge is spread: the carbon plus any neighbouring NO2-coded atom and that
	 * atom's other neighbours share it in proportion to sigma electronegativity. For example
	 * weights 8 on the carbon and 40 on the nitro atoms give the carbon -8/48 of the charge. A
	 * positive charge stays on the carbon.
	 */
	private void carbonDispersion(int i,double aCharge)
	{ 
		double [] ps=new double[2];
		double sum1=0;
		double [] psigma=new double[MOLATOMS];
		if(aCharge < 0)
		{			
			psigma[i]=getSigmaTypeEleNe(i)[0];	
			sum1+=psigma[i];	
			for(int k=0; k < cHtab[i].length; k++) 
			{
				int obj=cHtab[i][k];
				if(obj < MOLATOMS)	
				if(carboxy[obj] == NO2)
				{
					for(int ii=0; ii < cHtab[obj].length; ii++) 
					{
						int o2=cHtab[obj][ii]; 
						if(o2 != i) 
						{								
							psigma[o2]=getSigmaTypeEleNe(o2)[0];
							sum1+=psigma[o2];
						}	
					}
					psigma[obj]=getSigmaTypeEleNe(obj)[0];
					sum1+=psigma[obj];	
				}	
			}	
			// Atoms never given a weight stay at zero and are skipped.
			for(int k=0; k < MOLATOMS; k++)
				if(psigma[k] != 0) 
				{
					Qsigma[k]+=(aCharge*psigma[k])/sum1;
					setTotalCharge(k);
				}	
		}
		else 
		{
			Qsigma[i]+=aCharge;
			setTotalCharge(i);
		}	
	}
	
	/**
	 * Builds a resonance island of up to isl bonds and, unless it holds a nitrogen without a group
	 * code, spreads exactly -1 over it in proportion to sigma electronegativity; returning false
	 * leaves the charge for the caller to place.
	 */
	private boolean setVinilCharge(int i,int isl)
	{
		getResonanceIsland(i,isl); 
		double [] ps=new double[2];
		double sum1=0;
		double [] psigma=new double[MOLATOMS];
		for(int k=0; k < sphereSize; k++) 
		{
			int iEle=sAtoms[k];
			if(getSymbol(iEle).equals("N")) 
			{
				if(carboxy[iEle] == -1)	
				 return false; 
			}
			psigma[iEle]=getSigmaTypeEleNe(iEle)[0];	
			sum1=sum1+psigma[iEle];	 
		}	 
		for(int k=0; k < sphereSize; k++) 
		{
			int indAt=sAtoms[k];
			Qsigma[indAt]+=(-1*psigma[indAt])/sum1; 
			setTotalCharge(indAt);
		}
		return true;
	}
	
	private boolean isAllowedChgDispersion(int i)
	{	 
		if(pKaCalc) return true;
		return false;
	}
	
	/**
	 * Carboxylate oxygens spread over their O-C-O set, other atoms over an island of icharge
	 * bonds. A negative charge goes in proportion to electronegativity, a positive one in inverse
	 * proportion: with weights 8 and 12, -1 splits into -0.4 and -0.6, while +1 splits into +0.6
	 * and +0.4. An empty island adds nothing.
	 */
	private void chargeDispersion(int i,double aCharge,int icharge)
	{ 
		if(equivalentAtom[i] != -1)
			getCarboxyDelIsland(i);
		else getDelocalizationIsland(i,icharge);	
		double [] ps=new double[2];
		double sum1=0;
		double sum2=0;
		double [] psigma=new double[MOLATOMS];	
		for(int k=0; k < sphereSize; k++) 
		{
			int iEle=sAtoms[k];
			psigma[iEle]=getSigmaTypeEleNe(iEle)[0];	
			sum1+=psigma[iEle]; 
		}	
		if(aCharge < 0)  
		{	
			for(int k=0; k < sphereSize; k++) 
			{
				int iEle=sAtoms[k];
				Qsigma[iEle]+=(aCharge*psigma[iEle])/sum1; 
				setTotalCharge(iEle);
			}
		}	
		else if(aCharge > 0) 
		{
			for(int k=0; k < sphereSize; k++) 
				sum2+=sum1/psigma[sAtoms[k]]; 
			for(int k=0; k < sphereSize; k++) 
			{
				int iEle=sAtoms[k];
				Qsigma[iEle]+=(aCharge*sum1)/(sum2*psigma[iEle]);
				setTotalCharge(iEle);
			}
		}
	}
	
	/**
	 * True for an oxygen of charge -1 that is singly bonded to a heavy first neighbour, when that
	 * neighbour also carries a neutral one-neighbour oxygen.
	 */
	private boolean isCarboxyl(int i,double aCharge)
	{
		if(getSymbol(i).equals("O")) 
		{
			int carbon=cHtab[i][0];					
			if((carbon < MOLATOMS) && 
			   (mol.getBond(bHtab[carbon][i]).getType() == 1) && 
			   (aCharge == -1)) 
			{			 
				for(int k=0; k < cHtab[carbon].length; k++)
				{
					int obj=cHtab[carbon][k];
					if((getSymbol(obj).equals("O")) && 
					   (isKeto(obj,atomArray[obj].getCharge())==true))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The island is the oxygen, its first neighbour and that neighbour's other oxygens that are
	 * anionic, keto-like or coded CARBOXYL; delocIsland is not touched.
	 */
	private void getCarboxyDelIsland(int i)
	{
		sAtoms=new int[MOLATOMS];
		sphereSize=0;  
		sAtoms[sphereSize]=i;
		sphereSize++; 
		int carbon=cHtab[i][0];
		
		sAtoms[sphereSize]=carbon; 
		sphereSize++; 
		int o2;
		for(int k=0; k < cHtab[carbon].length; k++)
		{
			o2=cHtab[carbon][k];
			if((o2 < MOLATOMS) && (o2 != i) && (getSymbol(o2).equals("O"))) 
			{
				double oCharge=atomArray[o2].getCharge();
				if(oCharge == -1)
				{
					sAtoms[sphereSize]=o2; 
					sphereSize++;  
				} 	
				else if(isKeto(o2,oCharge) == true) 
				{
					sAtoms[sphereSize]=o2; 
					sphereSize++;	  
				}	
				else if(carboxy[o2] == CARBOXYL)
				{
					sAtoms[sphereSize]=o2;
					sphereSize++;
				}	
			}
		}						
	}	
	
	/**
	 * Marks each carboxylate oxygen and its partner oxygens so that their charges are spread
	 * together and their sigma types match.
	 */
	private void setEquivalence() 
	{
		for(int i=0; i < MOLATOMS; i++) 		
		{
			if(getSymbol(i).equals("O")) 
			{
				double oCharge=atomArray[i].getCharge(); 
				if((oCharge == -1) && (isCarboxyl(i,oCharge) == true)) 
					setEquivalentAtoms(i);	
			}	
		}
	}
	
	private void setEquivalentAtoms(int i) 
	{		
		equivalentAtom[i]=1;
		int o2;		
		int carbon=cHtab[i][0];
		for(int k=0; k < cHtab[carbon].length; k++)
		{
			o2=cHtab[carbon][k];
			if((o2 < MOLATOMS) && (o2 != i) && (getSymbol(o2).equals("O"))) 
			{
				double oCharge=atomArray[o2].getCharge();
				if((isKeto(o2,oCharge) == true) || (oCharge == -1))
					equivalentAtom[o2]=1;	
			}
		}	
	}
	
	/**
	 * Neutral atoms with exactly one neighbour count as keto-like, whatever the bond order.
	 */
	private boolean isKeto(int i,double aCharge) 
	{
		if((aCharge == 0) && (cHtab[i].length == 1)) return true;
		return false;
	}
	
	/**
	 * Marks in hyperC which carbons were added so that delFalseHyperC can restore them.
	 */
	public void extendWithHyperCon()  
	{
		hyperC=new int[MOLATOMS]; 
		for(int i=0; i < MOLATOMS; i++)
			if(isSuperConjugate(i))
			{
				delocAble[i]=1;
				hyperC[i]=1; 
			}
	}
	
	/**
	 * Breadth-first search from atom i over delocalisable, non-aromatic, non-halogen heavy atoms
	 * up to len bonds, recording distances in delocIsland. If i itself is not delocalisable the
	 * island stays empty. For len 2 on a chain i-a-b-c, a gets 1, b gets 2 and c is not reached.
	 */
	private void getDelocalizationIsland(int i,int len)
	{
		int index=i;			
		delocIsland=new int[MOLATOMS];
		sAtoms=new int[MOLATOMS];
		for(int k=0; k < MOLATOMS; k++)
			sAtoms[k]=-1;		
		int level=1;
		boolean isAtomFound=true;
		int listIndex=0;
		sphereSize=0; 
		if(delocAble[i] == 1)
		{
			sAtoms[sphereSize]=i;
			sphereSize++; 
		}
		else
			isAtomFound=false;	 
		// & evaluates both operands; the loop ends once the atom taken from the queue lies len
		// bonds away or the queue is empty.
		while(((level < len+1) & isAtomFound))
		{ 				
			if(index != -1)  
			{	 	
				int length=cHtab[index].length;				 
				for(int k=0; k < length; k++)
				{					
					int obj=cHtab[index][k];
					if((obj < MOLATOMS) && 
					   (delocIsland[obj] == 0) & 
					   (obj != i) && 
					   (delocAble[obj] == 1) && 
					   (!isArA(obj)) && 
					   (carboxy[obj] != HALOGEN))
					{	
						delocIsland[obj]=level;
					   	sAtoms[sphereSize]=obj; 
						sphereSize++;	 
					}									
				}	
			} 		
			// sAtoms doubles as the queue; its first entry is i again, whose second expansion adds
			// nothing because its neighbours are already marked.
			if((sAtoms[listIndex] != -1)) 			
			{	 			 						
				index=sAtoms[listIndex];
				level=delocIsland[index]+1; 
				isAtomFound=true;	 
			}	
			else 				
				isAtomFound=false;	
			listIndex++; 
			if (listIndex == MOLATOMS)	isAtomFound=false;
		}	
		delocIsland[i]=0;			 
	}
	
	/**
	 * Like getDelocalizationIsland, but halogens may join and, beyond the first shell, a neighbour
	 * joins only if its bond from the current atom differs in order from the bond leading into the
	 * current atom and it has a multiple bond itself, or if it is coded ESTER. For O-C=C the
	 * second carbon joins because the single bond is followed by a double one.
	 */
	protected void getResonanceIsland(int i,int len)
	{
		int index=i;			
		delocIsland=new int[MOLATOMS];
		sAtoms=new int[MOLATOMS];		
		int [] parent=new int[MOLATOMS];
		for(int k=0; k < MOLATOMS; k++)
			sAtoms[k]=-1;	
		int level=1;
		boolean isAtomFound=true;
		int listIndex=0;
		int levelPar=-1;       
		sphereSize=0; 
		if(delocAble[i] == 1)
		{
			sAtoms[sphereSize]=i;
			sphereSize++; 
		}
		else
			isAtomFound=false;	 
		while(((level < len+1) & isAtomFound))
		{	 			 		 		 
			if(index != -1)  
			{	 	
				int length=cHtab[index].length;				 
				for(int k=0; k < length; k++)
				{					
					int obj=cHtab[index][k];
					if((obj < MOLATOMS) && (delocIsland[obj] == 0) 
					&& (obj != i) && (delocAble[obj] == 1) 
					&& (!isArA(obj))) 
					{
						if(levelPar == -1)	 
						{	 
							delocIsland[obj]=level;
						   	sAtoms[sphereSize]=obj; 
							parent[obj]=index;
							sphereSize++; 
						}
						else
						{
							boolean isAdjacentBond=false;
							int bt1=mol.getBond(bHtab[index][levelPar]).getType();
							int bt2=mol.getBond(bHtab[index][obj]).getType();
							boolean sing=isSingleBonded(obj);
							if(carboxy[obj] == ESTER) isAdjacentBond=true;
							else if((bt1 != bt2) && (sing != true)) isAdjacentBond=true;
							if(isAdjacentBond)
							{	
								delocIsland[obj]=level;
							   	sAtoms[sphereSize]=obj; 
								parent[obj]=index;
								sphereSize++;	 
							}	
						}								
					}									
				}	
			}					
			// Looks one queue slot ahead so that the origin is not expanded a second time.
			if((listIndex+1) == MOLATOMS)	
				isAtomFound=false;
			else if((sAtoms[listIndex+1] != -1)) 			
			{	 			 						
				index=sAtoms[listIndex+1];
				levelPar=parent[index]; 
				level=delocIsland[index]+1; 
				isAtomFound=true;	 
			}	
			else 				
				isAtomFound=false;	
			listIndex++; 
			if (listIndex == MOLATOMS)	isAtomFound=false;
		}		
		delocIsland[i]=0;
		maxDelocLength=sphereSize; 
	}
	
	/**
	 * True when every bond to a heavy neighbour has order one; implicit hydrogens are ignored.
	 */
	protected boolean isSingleBonded(int i)
	{
		int obj,bond;
				 
		for(int k=0; k < cHtab[i].length; k++)
		{					
			obj=cHtab[i][k];
			if(obj < MOLATOMS)
			{
				bond=mol.getBond(bHtab[obj][i]).getType();	
				if(bond != 1) 
					return false;	
			} 
		}	
		return true;
	}
	
	/**
	 * Unrestricted island search over all delocalisable atoms, aromatic ones included;
	 * maxDelocLength stays 0 when the origin is not delocalisable.
	 */
	public void calcExtendedDelocPath(int i,int len)
	{	
		int index=i;			
		delocIsland=new int[MOLATOMS];
		sAtoms=new int[MOLATOMS];
		for(int k=0; k < MOLATOMS; k++)
			sAtoms[k]=-1;		
		int level=1;
		boolean isAtomFound=true;
		int listIndex=0;   
		maxDelocLength=0;
		sphereSize=0; 
		if(delocAble[i] == 1)
		{
			sAtoms[sphereSize]=i;
			sphereSize++; 
		}
		else
			isAtomFound=false;	 
		while(((level < len+1) & isAtomFound))
		{ 				
			if(index != -1)  
			{	 	 						
				int length=cHtab[index].length;				 
				for(int k=0; k < length; k++)
				{					
					int obj=cHtab[index][k];
					if((obj < MOLATOMS) && 
					   (delocIsland[obj] == 0) && 
					   (obj != i) && 
					   (delocAble[obj] == 1))
					{
						delocIsland[obj]=level;
					   	sAtoms[sphereSize]=obj; 
						sphereSize++;	 
					}									
				}	
			} 		
			if((sAtoms[listIndex] != -1)) 			
			{	 			 						
				index=sAtoms[listIndex];
				level=delocIsland[index]+1; 
				isAtomFound=true;	 
			}	
			else 					
				isAtomFound=false;	
			listIndex++; 
			if (listIndex == MOLATOMS)	isAtomFound=false;
		}	
		if(sphereSize != 0) 
		{
			delocIsland[i]=0;	
			maxDelocLength=sphereSize;
		}
	}
	
	/**
	 * Walks from a hyperconjugating carbon through non-delocalisable atoms only, for up to len
	 * bonds, and answers true as soon as it meets a delocalisable atom carrying a withdrawing
	 * group code. The first step skips aromatic neighbours, so the ring the carbon hangs on is not
	 * searched.
	 */
	private boolean isHyperConjugationBreaked(int i,int len) 
	{
		int index=i;			
		delocIsland=new int[MOLATOMS];
		sAtoms=new int[MOLATOMS];
		for(int k=0; k < MOLATOMS; k++)
			sAtoms[k]=-1;
		int level=1;
		boolean isAtomFound=true;			
		int listIndex=0;
		boolean pass=false;
		sphereSize=0;  
		if(delocAble[i] == 1)
		{
			sAtoms[sphereSize]=i;
			sphereSize++; 
		}
		else
			isAtomFound=false;	 
		while(((level < len+1) & isAtomFound))
		{ 				
			if(index != -1)  
			{	 	 						 
				int length=cHtab[index].length;				 				
				for(int k=0; k < length; k++)
				{					
					int obj=cHtab[index][k];
					if((obj < MOLATOMS)) 
					{
						if(index == i)	
						{
							if(!isArA(obj)) pass=true;
							else pass=false;
						}	
						if((pass) && (delocIsland[obj] == 0) && (obj != i)) 
						{
							if(delocAble[obj] == -1)	 
							{	 
								delocIsland[obj]=level;
								sAtoms[sphereSize]=obj; 
								sphereSize++; 
							}
							else if(isHyperConjBreaker(obj)) 
							{
								return true; 
							}
						}	
					}	
				}	
			}					
			if((sAtoms[listIndex] != -1)) 			
			{	 						
				index=sAtoms[listIndex];
				level=delocIsland[index]+1; 
				isAtomFound=true;
				// Every atom after the origin passes its neighbours on unconditionally.
				pass=true;
			}
			else			 	
				isAtomFound=false;	
			listIndex++; 
			if (listIndex == MOLATOMS)	isAtomFound=false;	
		}	
		delocIsland[i]=0;
		return false;
	}
	
	/**
	 * Every group code in carboxy except ROH, ROR, ArOAr and HALOGEN counts as breaking
	 * hyperconjugation.
	 */
	private boolean isHyperConjBreaker(int i)
	{
		switch(carboxy[i])
		{
		case KETO:
			return true;
		case ESTER:
			return true;
		case NO2:  
			return true;
		case CONH2: 
			return true;
		case CARBOXYL:
			return true;
		case CYANO: 
			return true;
		case PhCONH2:  
			return true;
		case CARBAMOYL: 
			return true;
		case PhCARBAMOYL: 
			return true;
		case RNHSO2:  
			return true;
		case RNO:	   
			return true;
		case ARNO2:	 
			return true; 
		default: return false;
		}	
	}	
	
	/**
	 * Breadth-first walk over all heavy atoms up to len bonds, skipping the origin's aromatic
	 * neighbours; unlike the other searches the origin is not put into sAtoms. path marks atoms
	 * joined to the origin through delocalisable atoms only, and the result is true when such an
	 * atom two or more bonds away carries a withdrawing group code.
	 */
	private boolean isVinilAliphaticIsland(int i,int len) 
	{ 
		int index=i;			
		sphereSize=0;				
		delocIsland=new int[MOLATOMS];
		sAtoms=new int[MOLATOMS];
		int [] path=new int[MOLATOMS];
		for(int k=0; k < MOLATOMS; k++) 
		{
			sAtoms[k]=-1;
			path[k]=-1;
		}	
		int level=1;
		boolean isAtomFound=true;	 
		boolean pass=false;
		int listIndex=0;	 
		boolean endPoint=false;  
		if(delocAble[i] != -1) 
			path[index]=1; 
		while(((level < len+1) & isAtomFound))
		{ 				
			if(index != -1)  
			{	 	 						
				int length=cHtab[index].length;				
				for(int k=0; k < length; k++)
				{					
					int obj=cHtab[index][k];
					if((obj < MOLATOMS)) 
					{
						if(index == i)	
						{
							if(!isArA(obj)) pass=true;
							else pass=false;
						}	
						if((pass) && (delocIsland[obj] == 0) && (obj != i)) 
						{
							delocIsland[obj]=level;
							sAtoms[sphereSize]=obj; 
							sphereSize++;
							if((delocAble[obj] != -1) && (path[index] == 1)) 
							{
								path[obj]=1; 
								if(level > 1) 
								{
									if(isVinilBrakerGroup(obj))
										endPoint=true;	
								}
							}	
						}	
					}	
				}	
			}					
			if((sAtoms[listIndex] != -1)) 			
			{		
				index=sAtoms[listIndex]; 
				level=delocIsland[index]+1; 
				isAtomFound=true;
				pass=true;
			}	 	
			else	 	
				isAtomFound=false;
			listIndex++;
		}	
		delocIsland[i]=0;
		return endPoint;
	}	
	
	/**
	 * Holds the same code set as isHyperConjBreaker.
	 */
	private boolean isVinilBrakerGroup(int i)
	{
		switch(carboxy[i])
		{
		case KETO:
			return true;
		case ESTER:
			return true;
		case NO2:  
			return true;
		case CONH2: 
			return true;
		case CARBOXYL:
			return true;
		case CYANO: 
			return true;
		case PhCONH2:  
			return true;
		case CARBAMOYL: 
			return true;
		case PhCARBAMOYL: 
			return true;
		case RNHSO2:  
			return true;
		case RNO:	   
			return true;
		case ARNO2:	 
			return true; 
		default: return false;
		}	
	}	
	
	/**
	 * Breadth-first walk from atom i along bonds of type 4, listing each reached atom in araDist
	 * under its distance; k1 tracks the next free column of the row being filled.
	 */
	private void getAtomDistances(int i,int len)
	{
		int index=i;		
		int listIndex=0;	
		int readIndex=0;
		int [] iArr=new int[MOLATOMS]; 
		int [] process=new int[MOLATOMS];
		int [] list=new int[MOLATOMS];
		for(int k=0; k < MOLATOMS; k++) 
		{
			list[k]=-1;
		}	
		for(int k=0; k < 8; k++) 
		{
			araDist[k][0]=-1;  
			araDist[k][1]=-1;
			araDist[k][2]=-1;
			araDist[k][3]=-1;
			araDist[k][4]=-1;
			araDist[k][5]=-1;
			araDist[k][6]=-1;			
		}	
		int level=1;
		int k1=0;				
		boolean isAtomFound=true;	  
		int obj; 
		// breadth-first walk along aromatic bonds, collecting atoms by distance
		while(((level < len+1) & isAtomFound)) 
		{					 			 										 			
			if(index != -1)  
			{	 	 						
				int length=cHtab[index].length;				
				for(int k=0; k < length; k++)
				{					
					obj=cHtab[index][k];
					if(obj < MOLATOMS)
					{
						if (mol.getBond(bHtab[obj][index]).getType() ==	4) 
							if((process[obj] != 1) && (obj != i))
							{
								iArr[obj]=level; 
								process[obj]=1; 
								araDist[level][k1]=obj; 
								list[listIndex]=obj; 
								listIndex++;
								k1++; 
							}	
					}	
				}	
			}		 					
			if(list[readIndex] != -1) 
			{	 						
				index=list[readIndex];
				level=iArr[index]+1; 
				// Moving to a new atom recomputes the free column of the next distance row, since
				// several atoms feed the same row.
				k1=0;   
				while(((k1 <= 6) && (araDist[level][k1] != -1)))
					k1++;	
				isAtomFound=true;		  
			}	
			else			 			 			
				isAtomFound=false;							
			readIndex++;			
		}	
	}	
	
	/**
	 * Index of the last ring in aAtoms order containing the atom, or -1.
	 */
	protected int getLargestAraRingIndex(int indx)
	{
		int ind=-1;
		for(int k=0; k < aRingNumber; k++) 
			for(int j=0; j < aAtoms[k].length; j++) 
				if(aAtoms[k][j] == indx)
					ind=k;	
		return ind;
	}	
	
	/**
	 * Returns {ring, hetero flag, nitrogen count, nitrogen index} for the first ring in aAtoms
	 * order containing the atom: the flag is 1 if the ring holds any non-carbon, the count is its
	 * nitrogens and the last slot the last nitrogen seen; -1 fills unset slots.
	 */
	public int[] findLargestRing(int indx)
	{
		int[] fRing=new int[4];
		boolean t=true;
		fRing[0]=-1; 
		fRing[1]=-1; 
		fRing[2]=-1; 
		fRing[3]=-1; 
		for(int k=0; ((t == true) && (k < aRingNumber)); k++)	
			for(int j=0;j < aAtoms[k].length; j++)
				if(aAtoms[k][j] == indx)
				{
					fRing[0]=k; 
					t=false;			
				}	
		if(fRing[0] != -1)
		{		
			int indi=fRing[0];
			int cou=0;
			for(int k=0; k < aAtoms[indi].length; k++)
				if(!(getSymbol(aAtoms[indi][k]).equals("C")))
				{					 
					fRing[1]=1; 
					if(getSymbol(aAtoms[indi][k]).equals("N")) 
					{
						cou++;
						fRing[3]=aAtoms[indi][k];
					}	 
				}	
			fRing[2]=cou;
		}	
		return fRing;
	}	
	
	protected int findSmallestAraRing(int indx)
	{
		int ind=-1;		
		for(int k=0; k < aRingNumber; k++) 
		{
			for(int j=0; j < aAtoms[k].length; j++) 
			 	if(aAtoms[k][j] == indx)
			 	{
			 		ind=k;	
			 		return k;	
			 	}
		}	
		return -1;
	}
	
	/**
	 * Compares ring lengths with the ringSize field rather than with ins, so the result depends on
	 * the ringSize left by the latest setRing call; ringIndex is updated together with ins.
	 */
	protected int getLargestRing(int indx) 
	{
		int ins=0;
		if(isArA(indx) !=  false) 
		{
			for(int k=0; k < aRingNumber; k++) 
			{
				for(int j=0; j < aAtoms[k].length; j++) 
				{
					if(aAtoms[k][j] == indx)	
					{
						if(ringSize < aAtoms[k].length) 
						{	
							ins=aAtoms[k].length;
							ringIndex=k; 
						}	
					}	
				}
			}
		}	
		return ins;
	}
	
	/**
	 * For an aromatic N or P the first ring containing it always holds a non-carbon, the atom
	 * itself, so araRings[1] is 1 whenever a ring was found. A negative charge is shared by all
	 * ring atoms in proportion to sigma electronegativity, e.g. the nitrogen of a five-membered
	 * ring with weights 8, 8, 8, 8 and 12 gets -12/44 of -1; a positive charge stays on the atom.
	 */
	private void heteroDispersion(int i,double Charge)
	{
		int [] araRings=findLargestRing(i); 
		double totPsigma=0;
		double [] sigma=new double[2]; 
		if(araRings[1] == 1) 
		{
			int length=aAtoms[araRings[0]].length;
			for(int k=0; k < length; k++)
		 		totPsigma=totPsigma+getSigmaTypeEleNe(aAtoms[araRings[0]][k])[0]; 
			if(Charge < 0)  
			{			
				for(int k=0; k < length; k++)
				{
					int iEle=aAtoms[araRings[0]][k]; 
					sigma=getSigmaTypeEleNe(iEle); 
					Qsigma[iEle]+=(sigma[0]*Charge)/totPsigma; 
					setTotalCharge(iEle); 
				}		
			}	
			if(Charge > 0)
			{		
				Qsigma[i]+=(Charge); 
				setTotalCharge(i); 
			}												
		}	
	}	
	
	/**
	 * Same layout as findLargestRing, but the ring is the last one in aAtoms order containing the
	 * atom, since the scan runs backwards and stops at the first hit.
	 */
	public int[] findLargestHeteroRing(int indx)
	{		
		int[] fRing=new int[4];
		fRing[0]=-1; 
		fRing[1]=-1; 
		fRing[2]=-1; 
		fRing[3]=-1;		
		int lh=0;
		boolean t=false;
		for(int k=aRingNumber-1; ((k > -1) & (t == false)); k--) 
			for(int j=0; ((j < aAtoms[k].length) & (t==false)); j++) 
				if(aAtoms[k][j] == indx)
				{
					fRing[lh++]=k; 
					t=true; 
				}
		if(fRing[0] != -1)
		{
			int indi=fRing[0]; 
			int cou=0;
			for(int k=0; k < aAtoms[indi].length; k++)
				if(!(getSymbol(aAtoms[indi][k]).equals("C")))
				{					 
					fRing[1]=1; 
					if(getSymbol(aAtoms[indi][k]).equals("N")) 
					{
						cou++;
						fRing[3]=aAtoms[indi][k];
					}	
				}	
			fRing[2]=cou;
		}	
		return fRing;
	}
	
	private void setSigmaCharge(int i, double val) 
	{
		Qsigma[i]=val;			
	}	
	
	private void setPiCharge(int i, double val) 
	{
		Qpi[i]=val;			
	}
	
	private void setTotalCharge(int i) 		  
	{
		Qsum[i]=Qpi[i]+Qsigma[i];		
	}
	
	/**
	 * Takes the first ring containing the atom; for a non-aromatic atom ringSize becomes 0 and
	 * ringIndex is left unchanged.
	 */
	protected void setRing(int indx) 
	{
		ringSize=0;
		if(isArA(indx) !=  false) 
		{
			for(int k=0; ((k < aRingNumber) && (ringSize == 0)); k++) 
				for(int j=0; j < aAtoms[k].length; j++) 
					if(aAtoms[k][j] == indx)	
					{
						ringSize=aAtoms[k].length; 
						ringIndex=k; 	  		
					}
		}	
	}
	
	/**
	 * Distributes a pi charge step of atom iCharge over ring positions chosen for a five-membered
	 * or other ring. Negative steps go in proportion to pi electronegativity, positive ones in
	 * inverse proportion, damped by 0.5 to the power Iterator. For positions of 8 and 12, a step
	 * of -0.1 in sweep 1 adds -0.02 and -0.03 to accumCharge.
	 */
	private void mesomerEffect(int iCharge,double pCharge, double Iterator,boolean radi)
	{
		double [] p=new double[2];
		double ee = 0;
	 	double sum1 = 0; 
		int i=0, n;
		// For ringSize 0 neither helper runs, and the positions left in stereoPos by the previous
		// call are used.
		if(ringSize == 5)
			setStereoPosFMR(iCharge,ringIndex);
		else if(ringSize != 0) 
			setStereoPosSMR(iCharge,ringIndex,radi); 
		for(int l=0; l < stereoPos.length; l++) 
		{
			if(stereoPos[l] != -1) 
			{		
				p=getPiTypeEleNe(piAtomType[stereoPos[l]],stereoPos[l]); 
				ee+=p[0];
				sum1+=1/p[0];				 			
				arEleNe[i]=p[0]; 
				i++;
			}	
		}
		n=0;		
		for(int l=0; l < stereoPos.length; l++)
		{
			if(stereoPos[l] != -1) 
			{
				double chF=0;
				if(pCharge < 0)		
					chF=arEleNe[n]/ee;
				else
					chF=1/(arEleNe[n]*sum1); 					
				double value=chF*pCharge*Math.pow(0.5,Iterator);
				accumCharge[stereoPos[l]]+=value; 
				n++;
			}			
		}	
	}
	
	protected boolean isArA(int i)
	{	
		if(i >= MOLATOMS) return false;
		return isArom[i];
	}
	
	protected boolean isHeteroArA(int i)
	{	
		if(i >= MOLATOMS) return false;
		if((isArom[i]) && (getSymbol(i).equals("N"))) return true;
		return false;
	}	
	
	/**
	 * Each sweep covers heavy atoms and implicit hydrogens; for every bond the difference in
	 * electronegativity is divided by the +1 value of the less electronegative partner, so both
	 * atoms of a bond get equal and opposite steps. For a four-coordinate carbon (row 1) and a
	 * hydrogen (row 0) at zero charge, the hydrogen gains (7.98-7.17)/20.02 = 0.0405, times 0.5,
	 * and the carbon loses the same.
	 */
	private void calcSigmaCharge()
	{
		int i;  double [] sigma;
		double sigmaUK;
		double hsigma;
		double t = 1;
		int j;
		do
		{		
			for(i=0; i < MOLATOMS + IMPLICITH; i++)
			{
				sigma = getSigmaTypeEleNe(i); 
				sigmaUK=0;
				for(j=0; j < cHtab[i].length; j++) 
				{	hsigma = getSigmaTypeEleNe(cHtab[i][j])[0];
					if(hsigma > sigma[0]) 				
				  	sigmaUK+=(hsigma-sigma[0])/sigma[1]; 
					else
						sigmaUK+=(hsigma-sigma[0])/getSigmaTypeEleNe(cHtab[i][j])[1];	
				}	
				// The damping halves each sweep, t running from 1 to 9, so later sweeps only
				// fine-tune.
				accumCharge[i]+=(sigmaUK*Math.pow(0.5,t));				
			}
			t=t+1;	 		 
			// Charges are written only after a full sweep, so every atom in a sweep sees the
			// previous sweep's values.
			for(i=0; i < MOLATOMS + IMPLICITH; i++)
			{
				setSigmaCharge(i, accumCharge[i]);
				setTotalCharge(i);
			}				
		}while(t < 10) ; 
	}
	
	/**
	 * Decides pi membership by element: hydrogen, iodine and bromine are out, nitrogen is in
	 * unless four-coordinate without the RNO code, a positive four-coordinate phosphorus is out,
	 * carbon is in unless four-coordinate and not hyperconjugating, and every remaining element
	 * except Si, Ge and Sn is in. As a side effect it marks accepted four-coordinate carbons in
	 * hconj.
	 */
	public boolean isRightAtom(int i)
	{
		if(getSymbol(i).equals("H")) return false;
		if(getSymbol(i).equals("I")) return false;
		if(getSymbol(i).equals("Br")) return false;
		if(getSymbol(i).equals("N"))
		{
			if(carboxy[i] == RNO) return true;
			if(cHtab[i].length != 4) return true;
			return false;
		}
		if(getSymbol(i).equals("P"))
		{
			if((atomArray[i].getCharge() > 0) && (cHtab[i].length == 4)) return false;
			return true;
		}
		if(getSymbol(i).equals("C"))
		{
			if(cHtab[i].length != 4) return true;
			if(isHyperconjugate(i))
			{
				hconj[i]=1;
				return true;
			}
			return false;
		}
		if((!getSymbol(i).equals("Si")) && (!getSymbol(i).equals("Ge")) && 
		   (!getSymbol(i).equals("Sn")))
			return true;
		return false;
	}
	
	/**
	 * A four-coordinate carbon qualifies when each neighbour is a non-anionic aromatic atom, a
	 * four-coordinate carbon or a hydrogen, and at least one is aromatic; for example a carbon
	 * bonded to one ring atom and three hydrogens. Any other neighbour, including a carbon with
	 * fewer than four neighbours, rejects it.
	 */
	private boolean isHyperconjugate(int i)
	{
		hyperconjugate=false;
		boolean araNeighbour=false;
		int neighbours=0;
		if(getSymbol(i).equals("C") && (cHtab[i].length == 4))
		{
			for(int k=0; k < cHtab[i].length; k++)
			{
				int obj=cHtab[i][k];
				String symb;
				if(obj >= MOLATOMS) symb="H";
				else symb=getSymbol(obj);
				if(isArA(obj))
				{
					if(atomArray[obj].getCharge() < 0) return false;
					neighbours++;
					araNeighbour=true;
				}
				else
				{
					if((!symb.equals("C")) && (!symb.equals("H"))) return false;
					if(symb.equals("C") && (cHtab[obj].length == 4)) 
						neighbours++;
					else
					{
						if(!symb.equals("H")) return false;
						neighbours++;
					}
				}
			}
			if((neighbours == 4) && araNeighbour)
			{
				hyperconjugate=true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For each aromatic atom, inspects neighbours whose bond orders add to 12, such as three bonds
	 * of type 4. When that neighbour's rings pass CheckHeteroAtoms and include a ring not shared
	 * with the atom, the first such ring is stored in the neighbour's first free RRPairs triple,
	 * so calcPiCharge can send pi steps across into that ring.
	 */
	private void setRingResonance()
	{
		RRPairs=new int[MOLATOMS][9];
		for(int k=0; k < 9; k++)
			for(int j=0; j < MOLATOMS; j++)
				RRPairs[j][k]=-1;
		for(int i=0; i < MOLATOMS; i++)
		{
			if(isArA(i))
			{
				int length=cHtab[i].length;
				for(int k=0; k < length; k++)
				{
					int obj=cHtab[i][k];
					if(getValenceState(obj) == 12)
					{
						int [] rings=getRings(obj);
						if(CheckHeteroAtoms(rings))
						{
							int [] rings2=getRings(i);
							boolean done=!findRingDiff(rings,rings2);
							for(int j=0; (j < 3) && !done; j++)
							{
								if((rings[j] != rings2[j]) && (rings[j] != -1))
								{
									done=true;
									if(RRPairs[obj][0] == -1)
									{
										RRPairs[obj][0]=i;
										RRPairs[obj][1]=rings[j];
										RRPairs[obj][2]=aAtoms[rings[j]].length;
									}
									else if(RRPairs[obj][3] == -1)
									{
										RRPairs[obj][3]=i;
										RRPairs[obj][4]=rings[j];
										RRPairs[obj][5]=aAtoms[rings[j]].length;
									}
									else if(RRPairs[obj][6] == -1)
									{
										RRPairs[obj][6]=i;
										RRPairs[obj][7]=rings[j];
										RRPairs[obj][8]=aAtoms[rings[j]].length;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Counts entries of rings1 found in rings2 plus empty slots of rings1; fewer than three means
	 * rings1 holds a ring that rings2 lacks. For example {0,1,-1} against {0,-1,-1} gives 2, so
	 * the result is true.
	 */
	private boolean findRingDiff(int [] rings1,int [] rings2)
	{
		int same=0;
		for(int k=0; k < 3; k++)
			for(int j=0; j < 3; j++)
				if((rings1[j] == rings2[k]) && (rings1[j] != -1))
					same++;
		for(int k=0; k < 3; k++)
			if(rings1[k] == -1)
				same++;
		if(same < 3) return true;
		return false;
	}
	
	/**
	 * Counts heteroatoms over up to three rings, with sixRings counting six-membered rings holding
	 * any heteroatom and fiveRings five-membered rings holding exactly one. The ordered checks at
	 * the end decide: a six-membered ring with one nitrogen next to a carbocyclic ring matches
	 * none of them and stays true, while rings with no heteroatom give false.
	 */
	private boolean CheckHeteroAtoms(int [] rings)
	{
		int hetero=0;
		boolean ok=true;
		int sixRings=0;
		int fiveRings=0;
		for(int k=0; k < 3; k++)
		{
			int ringHetero=0;
			if(rings[k] != -1)
			{
				for(int j=0; j < aAtoms[rings[k]].length; j++)
					if(!getSymbol(aAtoms[rings[k]][j]).equals("C"))
					{
						ringHetero++;
						hetero++;
					}
				if(ringHetero > 1)
				{
					if(aAtoms[rings[k]].length == 6) sixRings++;
					if(aAtoms[rings[k]].length == 5) ok=false;
				}
				else if(ringHetero == 1)
				{
					if(aAtoms[rings[k]].length == 6) sixRings++;
					if(aAtoms[rings[k]].length == 5) fiveRings++;
				}
			}
		}
		if(sixRings > 1) ok=false;
		else if((fiveRings == 1) && (hetero == 1)) ok=false;
		else if((sixRings == 1) && (hetero > 1) && (fiveRings == 0)) ok=true;
		else if(hetero == 0) ok=false;
		return ok;
	}
	
	/**
	 * Up to three aromatic rings of at most six atoms containing the atom, padded with -1.
	 */
	private int[] getRings(int indx)
	{
		int found=0;
		int [] rings={-1,-1,-1};
		for(int k=0; (found < 3) && (k < aRingNumber); k++)
		{
			boolean inRing=false;
			for(int j=0; (j < aAtoms[k].length) && !inRing; j++)
				if((aAtoms[k][j] == indx) && (aAtoms[k].length <= 6))
				{
					rings[found]=k;
					inRing=true;
					found++;
				}
		}
		return rings;
	}
	
	/**
	 * Same damped scheme as the sigma pass, but only between delocalisable heavy atoms, with pi
	 * electronegativities. Steps between an aromatic atom and a non-aromatic neighbour, across a
	 * biphenyl-type bond, or across a fused ring recorded in RRPairs go to ring positions through
	 * mesomerEffect instead of onto the atom itself.
	 */
	private void calcPiCharge()
	{
		double t=1;
		for(int i=0; i < MOLATOMS; i++)
			accumCharge[i]=0;
		do
		{
			for(int i=0; i < MOLATOMS; i++)
			{
				if(delocAble[i] == 1)
				{
					double [] pi=getPiTypeEleNe(piAtomType[i],i);
					double piUK=0;
					for(int k=0; k < cHtab[i].length; k++)
					{
						int obj=cHtab[i][k];
						if((obj < MOLATOMS) && (delocAble[obj] == 1))
						{
							double [] hpi=getPiTypeEleNe(piAtomType[obj],obj);
							double diff=hpi[0]-pi[0];
							double pCharge;
							// Positive when the neighbour is more electronegative, which draws
							// charge away from atom i.
							if(hpi[0] > pi[0]) pCharge=diff/pi[1];
							else pCharge=diff/hpi[1];
							if(isArA(i) && !isArA(obj))
							{
								setRing(i);
								mesomerEffect(i,pCharge,t,false);
							}
							else if(isArA(i) && isArA(obj))
							{
								// An aromatic-aromatic bond not of type 4 that is not
								// biphenyl-type contributes nothing at all.
								if(mol.getBond(bHtab[obj][i]).getType() != 4)
								{
									if(isBiphenylBond(i,obj))
									{
										setRing(i);
										mesomerEffect(i,pCharge,t,true);
									}
								}
								else if(RRPairs[i][0] == obj)
								{
									ringIndex=RRPairs[i][1];
									ringSize=RRPairs[i][2];
									mesomerEffect(i,pCharge,t,true);
								}
								else if(RRPairs[i][3] == obj)
								{
									ringIndex=RRPairs[i][4];
									ringSize=RRPairs[i][5];
									mesomerEffect(i,pCharge,t,true);
								}
								else if(RRPairs[i][6] == obj)
								{
									ringIndex=RRPairs[i][7];
									ringSize=RRPairs[i][8];
									mesomerEffect(i,pCharge,t,true);
								}
								else
									piUK+=pCharge;
							}
							else
								piUK+=pCharge;
						}
					}
					accumCharge[i]+=(piUK*Math.pow(0.5,t));
				}
			}
			t=t+1;
			for(int i=0; i < MOLATOMS; i++)
			{
				setPiCharge(i, accumCharge[i]);
				setTotalCharge(i);
			}
		}while(t < 10);
	}
	
	/**
	 * Needs the two atoms to have different first rings and each to have exactly two aromatic-bond
	 * neighbours.
	 */
	private boolean isBiphenylBond(int i,int i2)
	{
		if(findSmallestAraRing(i) == findSmallestAraRing(i2)) return false;
		if(isDiAra(i) && isDiAra(i2)) return true;
		return false;
	}
	
	private boolean isDiAra(int i)
	{
		int araCount=0;
		for(int k=0; k < cHtab[i].length; k++)
		{
			int obj=cHtab[i][k];
			if(isArA(obj) && (mol.getBond(bHtab[i][obj]).getType() == 4))
				araCount++;
		}
		if(araCount == 2) return true;
		return false;
	}
	
	/**
	 * Sums bond orders to all neighbours, counting an implicit hydrogen as one; e.g. an aromatic
	 * carbon with two type-4 bonds and one implicit hydrogen gives 9.
	 */
	protected int getValenceState(int i)
	{
		int length=cHtab[i].length;
		int valence=0;
		for(int k=0; k < length; k++)
		{
			int obj=cHtab[i][k];
			if(bHtab[i][obj] == -2)
				valence++;
			else
				valence+=mol.getBond(bHtab[i][obj]).getType();
		}
		return valence;
	}
	
	/**
	 * For a five-membered ring, x1 and x2 are the atom's ring neighbours and x3 and x4 the ring
	 * atoms beyond them. The first rule that fits (a nitrogen with three neighbours or another
	 * atom with two, checked at x3, x4, x1, x2 in turn) fixes the two or three positions; if none
	 * fits, stereoPos stays empty and no charge is moved. The while loops assume those ring
	 * neighbours exist.
	 */
	private int[] setStereoPosFMR(int indx,int ring)
	{
		int t = 0;
		for(int k=0;k < stereoPos.length; k++) 
			stereoPos[k]=-1; 
		int x1, x2, x3, x4;
		int isNA, isNB, isNC, isND;
		// With a single aromatic ring any aromatic neighbour is taken; otherwise neighbours must
		// lie in ring ringIndex.
		if(aRingNumber == 1) 			  
		{								 
			while (!isArA(cHtab[indx][t]))t++; 
		 	x1=cHtab[indx][t]; t=0; 
			while ((cHtab[indx][t] == x1) || (!isArA(cHtab[indx][t]))) t++; 			
			x2=cHtab[indx][t]; 
			t=0; 
			while ((cHtab[x1][t] == indx) || (!isArA(cHtab[x1][t]))) t++; 			
			x3=cHtab[x1][t]; t=0; 
			while ((cHtab[x2][t] == indx) || (!isArA(cHtab[x2][t]))) t++; 			
			x4=cHtab[x2][t]; 
			isNA = getSymbol(x3).equals("N") ? 1 : 0;
			isNB = getSymbol(x4).equals("N") ? 1 : 0;
			isNC = getSymbol(x1).equals("N") ? 1 : 0;
			isND = getSymbol(x2).equals("N") ? 1 : 0;
		}								
		else
		{								
			while (!isArA(cHtab[indx][t]) || !getRingIndexOfAtom(cHtab[indx][t])) t++; 
		 	x1=cHtab[indx][t]; 
		 	t=0; 
			while ((cHtab[indx][t] == x1) || (!isArA(cHtab[indx][t]) || !getRingIndexOfAtom(cHtab[indx][t]))) 
				t++; 				
			x2=cHtab[indx][t]; 
			t=0; 
			while ((cHtab[x1][t] == indx) || (!isArA(cHtab[x1][t])|| !getRingIndexOfAtom(cHtab[x1][t]))) 
				t++; 				
			x3=cHtab[x1][t]; 
			t=0; 
			while ((cHtab[x2][t] == indx) || (!isArA(cHtab[x2][t]) || !getRingIndexOfAtom(cHtab[x2][t]))) 
				t++; 				
			x4=cHtab[x2][t]; 
			isNA = getSymbol(x3).equals("N") ? 1 : 0;
			isNB = getSymbol(x4).equals("N") ? 1 : 0;
			isNC = getSymbol(x1).equals("N") ? 1 : 0;
			isND = getSymbol(x2).equals("N") ? 1 : 0;
		}	
		if((isNA != 0) && (cHtab[x3].length == 3)) 
		{	
			stereoPos[0]=x1; 
			stereoPos[1]=x3; 
		}		
		else if((isNA == 0) && (cHtab[x3].length == 2)) 
		{			
			stereoPos[0]=x1; 
			stereoPos[1]=x3; 
		}
		else if((isNB != 0) && (cHtab[x4].length == 3)) 
		{			
			stereoPos[0]=x2; 
			stereoPos[1]=x4;	
		}	
		else if((isNB == 0) && (cHtab[x4].length == 2)) 
		{			
			stereoPos[0]=x2; 
			stereoPos[1]=x4;
		} 
		else if((isNC != 0) && (cHtab[x1].length == 3)) 
		{
			stereoPos[0]=x1; 
			stereoPos[1]=x3; 
			stereoPos[2]=x2; 
		}		
		else if((isNC == 0) && (cHtab[x1].length == 2)) 
		{			
			stereoPos[0]=x1; 
			stereoPos[1]=x3; 
			stereoPos[2]=x2; 
		}
		else if((isND != 0) && (cHtab[x2].length == 3)) 
		{			
			stereoPos[0]=x2; 
			stereoPos[1]=x4;
			stereoPos[2]=x1; 		
		}	
		else if((isND == 0) && (cHtab[x2].length == 2)) 
		{			
			stereoPos[0]=x2; 
			stereoPos[1]=x4;	
			stereoPos[2]=x1; 				    
		}
		return stereoPos;	
	}	
	
	/**
	 * True when the atom belongs to ring ringIndex, whatever other rings contain it.
	 */
	private boolean getRingIndexOfAtom(int indxa) 
	{
		for(int k=0; k < aRingNumber; k++) 
			for(int j=0;j < aAtoms[k].length; j++ ) 
				if(aAtoms[k][j] == indxa) 
					if(k == ringIndex) return true;								
		return false;
	}
	
	/**
	 * Positions for rings other than five-membered: set3Pos is used for biphenyl and fused-ring
	 * steps, for heteroatomic rings, and when the last ring containing the atom is carbocyclic.
	 * Otherwise araDist rows 1, 3, 5 and 7 fill the four blocks at offsets 0, 7, 14 and 21.
	 */
	private int[] setStereoPosSMR(int indx,int ring,boolean th)
	{
		for(int k=0; k < stereoPos.length; k++)
			stereoPos[k]=-1; 		
		if(th != true)
		{	
			if(isHeteroRing(ring)) 
			{
				set3Pos(ring,indx);
			}
			else
			{						
				if(!isLargestHeteroRing(indx))
					set3Pos(ring,indx);	
				else
				{
					getAtomDistances(indx,7);	 
					int j=0;			
					// take the atoms at odd distances (1, 3, 5, 7)
					for(int k=0; k < stereoPos.length; k+=7)
					{
						int row=2*j+1; 
						stereoPos[k]=araDist[row][0];
						stereoPos[k+1]=araDist[row][1];
						stereoPos[k+2]=araDist[row][2];
						stereoPos[k+3]=araDist[row][3];
						stereoPos[k+4]=araDist[row][4];
						stereoPos[k+5]=araDist[row][5];
						stereoPos[k+6]=araDist[row][6];
						j++;
					}
				}
			}
		}
		else set3Pos(ring,indx); 		 
		return stereoPos;
	}
	
	/**
	 * Puts the atom's ring neighbours among its first three neighbours into slots 0 and 1, then
	 * slot 2 gets the first ring atom that is neither of them nor bonded to them. For the atom's
	 * own six-membered ring this gives its two ring neighbours and the ring atom opposite it.
	 * Needs at least three neighbours.
	 */
	private void set3Pos(int ring,int indx) 
	{
		int x1,x2,x3;
		x1=cHtab[indx][0]; 
		x2=cHtab[indx][1];
		x3=cHtab[indx][2];	 
		for(int k=0; k < aAtoms[ring].length; k++)		
		{
			if(aAtoms[ring][k] == x1) 
			{ 
				if(stereoPos[0] == -1)
				{
					stereoPos[0]=x1;
				}	
				else
				{
					stereoPos[1]=x1; 
				}	
			}
			else if(aAtoms[ring][k] == x2)  
			{	
				if(stereoPos[0] == -1)
				{
					stereoPos[0]=x2;
				}
				else
				{
					stereoPos[1]=x2; 
				}	
			}	
			else if(aAtoms[ring][k] == x3)  
			{ 	
				if(stereoPos[0] == -1)
				{
					stereoPos[0]=x3;
				}
				else
				{
					stereoPos[1]=x3; 
				}
			}	
		}
		boolean t=false;
		for(int k=0; ((k < aAtoms[ring].length) && (t == false)); k++)	
		{
			int iPot=aAtoms[ring][k];
			t=true;
			for(int l=0; l < cHtab[iPot].length; l++)	
			{
				int check=cHtab[iPot][l];
				if(check == stereoPos[0])
					t=false;
				else if(check == stereoPos[1])
					t=false;
				else if((iPot == stereoPos[0]) || (iPot == stereoPos[1])) 
					t=false;		 
			}
			if(t == true)
				stereoPos[2]=iPot;
		}		
	}
	
	/**
	 * Checks only the last ring in aAtoms order containing the atom, since the scan stops at its
	 * first hit.
	 */
	private boolean isLargestHeteroRing(int indx)
	{		
		boolean t=false;
		int[] fRing=new int[4];
		fRing[0]=-1; 
		fRing[1]=-1; 
		fRing[2]=-1; 
		fRing[3]=-1;		
		int lh=0;
		for(int k=aRingNumber-1; ((k > -1) & (t == false)); k--)
			for(int j=0; ((j < aAtoms[k].length) & (t ==false)); j++ )
				if(aAtoms[k][j] == indx)
				{
					fRing[lh++]=k;
					t=true;  
					if(isHeteroRing(k)) 
						return true;
				}	
		return false;
	}
	
	private boolean isHeteroRing(int i)
	{
		for(int k=0; k < aAtoms[i].length; k++)	
			if(!(getSymbol(aAtoms[i][k]).equals("C")))
				return true;
		return false;
	}	
	
	/**
	 * Chooses the piAOE row for a delocalisable atom by deciding between getPzEleNe and
	 * getFreeEleNe from symbol, aromaticity, neighbour count, valence state and charge. For
	 * example an aromatic nitrogen with two neighbours goes to getPzEleNe (row 2), one with three
	 * neighbours, no charge and no RNO code to getFreeEleNe (row 14), and a four-coordinate carbon
	 * takes row 14 directly.
	 */
	private void setPiEleNeType(int i)
	{
		int valenceState;
		int iCount=cHtab[i].length;	
		valenceState=getValenceState(i);
		String symbol=getSymbol(i);		
		if(symbol.equals("N"))
			if(isArA(i))
			{	  
				if(iCount == 3)
				{	 
					if(atomArray[i].getCharge() == 1)
					{ 
						getPzEleNe(i,valenceState,symbol); 
					}
					else 
						if(carboxy[i] == RNO)  
						{							
							getPzEleNe(i,valenceState,symbol);
						}
						else 
							getFreeEleNe(i,symbol);					
				}
				else 
				{	
					if(atomArray[i].getCharge() == -1) 
						getFreeEleNe(i,symbol); 
					else 
						getPzEleNe(i,valenceState,symbol); 						
				}					
			}
			else {											 
				if(iCount < 3) getPzEleNe(i,valenceState,symbol); 
				else if(valenceState == 5)
				{
					getPzEleNe(i,valenceState,symbol);  
				}
				else 
					if(carboxy[i] == RNO)					
					{
						getPzEleNe(i,valenceState,symbol); 
					}
					else 
						getFreeEleNe(i,symbol); 
				
			}
		else if(symbol.equals("C"))
		{				
			if(iCount < 4)				
				getPzEleNe(i,valenceState,symbol);  
			else
				piAtomType[i]=14;  
		}	
		else if(symbol.equals("Si")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("B")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("P")) 
		{
			if(valenceState == 3) 
				getFreeEleNe(i,symbol);	
			else
				getPzEleNe(i,valenceState,symbol); 
		}	
		else if(symbol.equals("As")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("Mg")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("Al")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("Hg")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("Be")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("Na")) 
			getPzEleNe(i,valenceState,symbol); 
		else if(symbol.equals("O"))
		{	 
			if(isArA(i)) 
			{	 
				getPzEleNe(i,valenceState,symbol); 
			}	
			else 
				if(iCount == 1) 
				{
					getPzEleNe(i,valenceState,symbol);  
				}
				else if((iCount == 2) & (valenceState == 3))
				{						
					getPzEleNe(i,valenceState,symbol);			
				}	
				else 
					getFreeEleNe(i,symbol);	
		}	
		else if((symbol.equals("S")) || (symbol.equals("Se")))
		{					
			if(isArA(i)) 
			{	
				getPzEleNe(i,valenceState,symbol);			
			}
			else 
				if(iCount == valenceState)		
				{					
					if(atomArray[i].getCharge() == -1)
						getPzEleNe(i,valenceState,symbol);
					else getFreeEleNe(i,symbol);	
				}	
				else
					getPzEleNe(i,valenceState,symbol);			
		}		
		else if(symbol.equals("F")) 		
			getFreeEleNe(i,symbol); 			
		else if(symbol.equals("Cl")) 
			getFreeEleNe(i,symbol); 
		else if(symbol.equals("Br")) 
			getFreeEleNe(i,symbol); 
		else if(symbol.equals("I")) 
			getFreeEleNe(i,symbol); 				
		else 
			getPzEleNe(i,valenceState,symbol); 			
	}
	
	/**
	 * Rows for atoms routed here: O 12, S and Se 13, N 14 or 20 inside aryl amide and carbamate
	 * groups, P 23, F 15, Cl 16, Br 17, I 18; other symbols keep their previous row.
	 */
	protected void getFreeEleNe(int i,String symbol)
	{
		if(symbol.equals("O"))	 
			piAtomType[i]=12; 
		else if((symbol.equals("S")) || (symbol.equals("Se"))) 
			piAtomType[i]=13; 	
		else if(symbol.equals("N")) 
		{
			if((carboxy[i] == PhCONH2) || (carboxy[i] == PhCARBAMOYL)) 
			 		piAtomType[i]=20;   
			else 
			 		piAtomType[i]=14; 	 
		}	
		else if(symbol.equals("P")) 
			piAtomType[i]=23; 	
		else if(symbol.equals("F")) 			
			piAtomType[i]=15; 			
		else if(symbol.equals("Cl")) 
			piAtomType[i]=16; 
		else if(symbol.equals("Br")) 
			piAtomType[i]=17; 
		else if(symbol.equals("I")) 
			piAtomType[i]=18; 				
	}
		
	private void getPzEleNe(int i,int valenceState,String symbol)
	{		
		int iCount=cHtab[i].length;
		// Row 9 is the default for symbols not matched below.
		piAtomType[i]=9; 
		if(symbol.equals("O")) 
		{
			int val=0;
			if(atomArray[i].getCharge() == -1) val=4;
			piAtomType[i]=val;   	
		}	
		else if((symbol.equals("S")) || (symbol.equals("Se")))		
		{
			if (iCount == 3) piAtomType[i]=11;
			else 			 piAtomType[i]=1; 
		}	
		else if(symbol.equals("N")) 
			piAtomType[i]=2; 
		else if(symbol.equals("Si")) 
			piAtomType[i]=5; 
		else if(symbol.equals("C")) 
		{
			if(atomArray[i].getCharge() == 1) piAtomType[i]=8;
			else 							  piAtomType[i]=3;
		}	
		else if(symbol.equals("B")) 
			piAtomType[i]=6; 
		else if(symbol.equals("P")) 
			piAtomType[i]=7; 
		// This second chain starts a new if, so As and the metals override row 9 after the first
		// chain has run.
		if(symbol.equals("As")) 
			piAtomType[i]=19;  
		else if(symbol.equals("Mg")) 
			piAtomType[i]=8;  
		else if(symbol.equals("Al")) 
			piAtomType[i]=9; 
		else if(symbol.equals("Hg")) 
			piAtomType[i]=9; 
		else if(symbol.equals("Na")) 
			piAtomType[i]=9; 
		else if(symbol.equals("Co")) 
			piAtomType[i]=9; 
		else if(symbol.equals("Be")) 
			piAtomType[i]=10; 
	}	
	
	/**
	 * Returns {chi at the current charge, divisor for charge steps}. Hydrogens use row 0, their
	 * sigma charge only and a fixed divisor of 20.02; other atoms use sigma plus pi charge and the
	 * value at charge +1 as divisor. For a four-coordinate carbon (row 1) at charge 0.1 this gives
	 * 7.98 + 0.918 + 0.0188 = 8.917 and divisor 19.04.
	 */
	private double [] getSigmaTypeEleNe(int i) 
	{
		double Qh;
		double [] p = new double[2];
		int ATOMTYPE;
		if(i >= MOLATOMS)
		{
			ATOMTYPE=0;		
			Qh=Qsigma[i];
			p[0]=AOE[ATOMTYPE][0]+ (AOE[ATOMTYPE][1])*Qh + 
				(AOE[ATOMTYPE][2])*Qh*Qh;
			p[1]=20.02;  
		}
		else
		{
			ATOMTYPE=sigmaAtomType[i];	
			if(ATOMTYPE == 0) 
			{	
				Qh=Qsigma[i]; 
				p[0]=AOE[ATOMTYPE][0]+ (AOE[ATOMTYPE][1])*Qh + 
					(AOE[ATOMTYPE][2])*Qh*Qh;
				p[1]=20.02; 
			}	
			else			
			{
   	 			Qh=Qpi[i]+Qsigma[i]; 
   	 			p[0]=AOE[ATOMTYPE][0]+ (AOE[ATOMTYPE][1])*Qh + 
   	 				(AOE[ATOMTYPE][2])*Qh*Qh;
   	 			p[1]=AOE[ATOMTYPE][0]+ (AOE[ATOMTYPE][1]) + 
   	 				(AOE[ATOMTYPE][2]);
			}	
		}	 
		return p; 
	}	
		
	/**
	 * Returns {chi(q), chi(+1)} for the given pi row; replacing parameters first for marked atoms
	 * changes this calculation's table.
	 */
	private double [] getPiTypeEleNe(int ATOMTYPE,int i)
	{
		// The pi electronegativity uses the atom's total charge, so sigma charge shifts it too.
		double Qh;
		double [] p = new double[2];
		Qh=Qpi[i]+Qsigma[i]; 
		// Reparametrisation happens lazily, on the first pi evaluation of a marked atom, which is
		// during calcPiCharge or mesomerEffect.
		if(reParAtom != null)
		{
			if(reParAtom[i] == 1)
				reParametrization(i); 			
		}	
		p[0]=piAOE[ATOMTYPE][0]+ (piAOE[ATOMTYPE][1])*Qh + 
			(piAOE[ATOMTYPE][2])*Qh*Qh;
		p[1]=piAOE[ATOMTYPE][0]+ (piAOE[ATOMTYPE][1]) + 
			(piAOE[ATOMTYPE][2]);
		return p;	 
	}
	
	/**
	 * Picks the AOE row from symbol, neighbour count, valence state, charge, aromaticity and group
	 * code; for example a carbon with four neighbours, or a +1 carbon with three, gets row 1 and a
	 * neutral three-coordinate carbon row 2. Hydrogen with more than one neighbour sets
	 * hValenceError but is still typed.
	 */
	protected void setSigmaEleNeType(int i)
	{
		String symbol=getSymbol(i);
		atomArray[i].getAtno();
		int iCount=cHtab[i].length;
		int valenceState=getValenceState(i);
		if(symbol.equals("H")) 
		{
			sigmaAtomType[i]=0; 
			if(iCount > 1)
				hValenceError=true;
		}
		else if(symbol.equals("C"))
		{
			if(iCount == 4)
				sigmaAtomType[i]=1;	
			else if(iCount == 3)
			{	
				if(atomArray[i].getCharge() == 1)
					sigmaAtomType[i]=1; 
				else
					sigmaAtomType[i]=2; 
			}
			else if(iCount == 2)
				sigmaAtomType[i]=3; 
		}
		else if(symbol.equals("N"))
		{
			if(iCount == 4)
			{		
				if(carboxy[i] == RNO)
				{
					sigmaAtomType[i]=5;  
				}
				else 
					sigmaAtomType[i]=15; 
			}	
			else if( iCount==3)
			{							
				if(isArA(i)) 
				{
					int val=0;
					if(atomArray[i].getCharge() == 1) 
						val=5;
					else
					{
						if(valenceState == 10)
							val=5;
						else
							val=14;  
					}						
					sigmaAtomType[i]=val; 
				}
				else
					if(valenceState == 5) 
						sigmaAtomType[i]=5; 	
					else if(atomArray[i].getCharge()==1) 
						sigmaAtomType[i]=5; 
					else
						if(carboxy[i] == RNO) 
						{
							sigmaAtomType[i]=5;
						}	
						else sigmaAtomType[i]=4; 
						
			}
			else if(iCount == 2)
				sigmaAtomType[i]=5; 
			else if(iCount == 1)
				sigmaAtomType[i]=6; 
		}
		else if(symbol.equals("O"))
		{
			if(iCount==2)
			{
				if(valenceState == 3) 
					sigmaAtomType[i]=7; 
				else
					sigmaAtomType[i]=7;	   
			}	
			else if(iCount == 1)
			{
				// A singly bonded terminal oxygen takes row 16; a doubly bonded one takes 16 only
				// as part of a carboxylate pair, else row 8.
				if(valenceState == 1)  
					sigmaAtomType[i]=16;			
				else
				{  
					if(equivalentAtom[i] != -1)
						sigmaAtomType[i]=16;
					else
						sigmaAtomType[i]=8;
				}	 
			}		
		}
		else if(symbol.equals("F"))
			sigmaAtomType[i]=9; 
		else if(symbol.equals("Cl"))
			sigmaAtomType[i]=10; 
		else if(symbol.equals("Br"))
			sigmaAtomType[i]=11; 
		else if(symbol.equals("I"))
			sigmaAtomType[i]=12; 
		else if(symbol.equals("Si"))
		{
			if(iCount == 4)
				sigmaAtomType[i]=17; 
			else if(iCount == 3) 
				sigmaAtomType[i]=18; 
			else if(iCount == 2)  
				sigmaAtomType[i]=19;	 
		}	
		else if(symbol.equals("B"))
		{
			if(iCount == 1)
				sigmaAtomType[i]=23; 
			else if(iCount == 2)
			{	
				if(!isArA(i)) 
					sigmaAtomType[i]=22;  
				else
					sigmaAtomType[i]=24;   
			}	
			else if(iCount == 3) 	
				sigmaAtomType[i]=21;   
			else
				sigmaAtomType[i]=20;   
		}	
		else if(symbol.equals("P"))
		{
			if(iCount == 1)
				sigmaAtomType[i]=25; 
			else if(iCount == 2)
				sigmaAtomType[i]=26; 
			else if(iCount == 3)
			{	
				if(!isArA(i)) sigmaAtomType[i]=28; 
			}	
			else 
				sigmaAtomType[i]=27; 
		}	
		else if(symbol.equals("Mg"))
		{
			if(iCount == 1)
				sigmaAtomType[i]=30; 
			else if(iCount == 2)
				sigmaAtomType[i]=29; 
			else
				sigmaAtomType[i]=31; 
		}	
		else if(symbol.equals("Al"))
		{
			if(iCount == 2)
				sigmaAtomType[i]=32; 
			else
				sigmaAtomType[i]=33; 
		}
		else if(symbol.equals("Be"))
		{
			if(iCount == 1)
				sigmaAtomType[i]=34; 
			else if(iCount == 2)
				sigmaAtomType[i]=35; 
		}
		else if((symbol.equals("S")) || (symbol.equals("Se")))
		{
			if(iCount == 3)
				sigmaAtomType[i]=37; 
			else if((iCount == 1) || (iCount == 4))
				sigmaAtomType[i]=36; 
		    else if(iCount == 2)
			{	
		    	if(!isArA(i))
		    		sigmaAtomType[i]=13; 
		    	else
		    		sigmaAtomType[i]=36; 
			}  
		}
		else if(symbol.equals("As"))
		{
			if(iCount == 1)
				sigmaAtomType[i]=38; 
			else if(iCount == 2)
				sigmaAtomType[i]=39; 
			else if(iCount == 3)
			{	
				if(!isArA(i)) sigmaAtomType[i]=41; 
			}	
			else 
				sigmaAtomType[i]=40; 
		}
		else if(symbol.equals("Se"))
			sigmaAtomType[i]=42; 
		else if(symbol.equals("Hg"))
			sigmaAtomType[i]=43; 
		else if(symbol.equals("Na"))
			sigmaAtomType[i]=44; 
		else if(symbol.equals("Co"))
			sigmaAtomType[i]=45; 
		else if(symbol.equals("Ca"))
			sigmaAtomType[i]=46; 
		else if(symbol.equals("Bi"))
			sigmaAtomType[i]=47; 
		else if(symbol.equals("Cd"))
			sigmaAtomType[i]=48; 
		else if(symbol.equals("Fe"))
			sigmaAtomType[i]=49; 
		else if(symbol.equals("Ag"))
			sigmaAtomType[i]=50; 
		else if(symbol.equals("Pb"))
			sigmaAtomType[i]=51; 
		else if(symbol.equals("K"))
			sigmaAtomType[i]=52; 
		else if(symbol.equals("Ba"))
			sigmaAtomType[i]=53; 
		else if(symbol.equals("Sr"))
			sigmaAtomType[i]=54; 
		else if(symbol.equals("Zn"))
			sigmaAtomType[i]=55; 
		else if(symbol.equals("Ni"))
			sigmaAtomType[i]=56; 
		else if(symbol.equals("Tl"))
			sigmaAtomType[i]=57; 
		else if(symbol.equals("Sb"))
			sigmaAtomType[i]=58; 
		else if(symbol.equals("Cu"))			 
			sigmaAtomType[i]=59; 
		else if(symbol.equals("Mn"))
			sigmaAtomType[i]=60; 
		else if(symbol.equals("Au"))
			sigmaAtomType[i]=61; 
		else if(symbol.equals("Cr"))
			sigmaAtomType[i]=62; 
		else if(symbol.equals("Pt"))
			sigmaAtomType[i]=63; 		 
		else sigmaAtomType[i]=64; 	
	}
	
	/**
	 * Returns {polarizability term, atomic number, 4*term*term/atomic number} for pKa use; the
	 * fixed numbers follow the same formula, e.g. 6.697744 = 4*1.294*1.294 and 0.394384 =
	 * 4*0.314*0.314. Several terms scale with charge as (1 + f*(offset - charge)), so fluorine at
	 * a total charge of -0.2545 gets exactly 1.046.
	 */
	public double [] getAtomPol_pKa(int i) 
	{
		double [] p1={0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 
		              1.304, 1.29, 1.216, 1.099, 1.046, 1.42, 3.077, 4.82, 
		              3.0, 2.496, 2.982, 2.967, 1.8, 4.0, 3.5, 1.046};
		String symbol=getSymbol(i);	
		double [] c = {0.0, 0.0, 0.0};
		int preKount=cHtab[i].length;
		int ati; 
		if(i < MOLATOMS) ati=atomArray[i].getAtno();
		else ati=1;
		c[1]=ati;
		if(symbol.equals("H")) 
		{
			c[0]=p1[0];
			c[2]=(0.394384/((double)ati));
			return c;
		}	
		if(symbol.equals("C")) 
		{
			switch(preKount)
			{
			case 2: c[0]=((1+3*(-0.1234-getTotalCharge(i)))*p1[4]);
			c[2]=(4*c[0]*c[0]/ati);
			return c;
			case 3: if(isArA(i))
			{
				c[0]=((1+3*(-0.0622-getTotalCharge(i)))*p1[2]);
				// Non-short-circuit & still reads all three neighbours; when all are aromatic the
				// charge-scaled value is replaced by the fixed 1.8.
				if(isArA(cHtab[i][0]) &
						isArA(cHtab[i][1]) &
						isArA(cHtab[i][2])) c[0]=p1[3];
			}	
			else
				c[0]=p1[2];	
			c[2]=(4*c[0]*c[0]/ati);
			return c;
			case 4: c[0]=p1[1]; 
			c[2]=(6.697744/ati);		   
			return c;
			default: break;
			}
		}
		else
		{
			if(symbol.equals("F")) 
			{
				c[0]=((1+3*(-0.2545-getTotalCharge(i)))*p1[12]);
				c[2]=(4*c[0]*c[0]/ati);
				return c;
			}	
			if(symbol.equals("Cl")) 
			{
				c[0]=((1+3*(-0.1303-getTotalCharge(i)))*p1[13]);
				c[2]=(4*c[0]*c[0]/ati); 
				return c;
			}	
			if(symbol.equals("Br")) 
			{
				c[0]=((1+3*(-0.0964-getTotalCharge(i)))*p1[14]);
				c[2]=(4*c[0]*c[0]/ati); 
				return c;
			}	
			if(symbol.equals("I")) 
			{
				c[0]=((1+3*(-0.09-getTotalCharge(i)))*p1[15]);
				c[2]=(4*c[0]*c[0]/ati); 
				return c;
			}	
			if(symbol.equals("P")) 
			{
				c[0]=p1[16];
				c[2]=(36.0/ati); 
				return c;
			}	
		}
		if(symbol.equals("O")) 
		{
			switch(preKount)
			{
			case 1: 
			{		
				int val;
				if(atomArray[i].getCharge() == -1) val=20;
				else val=10;
				c[0]=p1[val]; 
				c[2]=(4*c[0]*c[0]/ati);
				return c;
			}
			case 2: 
			{
				int val;
				if(isArA(i)) val=11;
				else 		 val=9;	
				c[0]=p1[val];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
			}
			default: break;
			} 
		}
		else
		{
			if(symbol.equals("N")) 
			{
				switch(preKount)
				{
				case 1: c[0]=p1[8];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				case 2: c[0]=p1[6];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				case 3: 
				{
					int val;  
					if(isArA(i)) val=7;
					else if((carboxy[i] != ARNO2) && (carboxy[i] != NO2))
						val=5;
					else
						val=12;
					c[0]=p1[val];
					c[2]=(4*c[0]*c[0]/ati);
					return c;
				}
				case 4: c[0]=0.2;
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				default: c[0]=p1[5];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				}
			}	
			if((symbol.equals("S")) || (symbol.equals("Se")) )
			{
				switch(preKount)
				{
				case 1: c[0]=p1[19];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				case 2: 
				if(isArA(i)) 
				{
					c[0]=(1+5*(-0.231-getTotalCharge(i)))*p1[18];
					c[2]=(4*c[0]*c[0]/ati);
				}
				else
				{
					c[0]=(1+1*(-0.1968-getTotalCharge(i)))*p1[17];
					c[2]=(4*c[0]*c[0]/ati);
				}
				return c;
				default: break;
				}
			}
		}
		// Atoms not covered above get 0.5*(0.1493*Z + 0.713).
		if(c[0] == 0) c[0]=0.5*(0.1493*ati+0.713);
		c[2]=(4*c[0]*c[0]/ati);
		return c;
	}
	
	// Detects functional groups from their terminal atoms and stores group codes
	private void setCarboxylGroup() 
	{		
		// Group numbers count up as groups are found; every atom of one group shares the same
		// groupIndex.
		int group=0;
		for(int k=0; k < MOLATOMS; k++) 
		{
			carboxy[k]=-1;
			groupIndex[k]=-1;
			groupType[k]=-1;
			groupProperty[k]=-1;
		}	
		int [] amideN={-1,-1,-1,-1,-1,-1};
		int [] amideNType={-1,-1,-1,-1,-1,-1};
		int [] etherList={-1,-1,-1,-1,-1,-1};
		int arylN=1;
		int alkylN=2;
		for(int atom=0; atom < MOLATOMS; atom++)	
		{			
			// Each pattern is found from a terminal atom that is not anionic; the atom's single
			// neighbour is the center whose other neighbours are classified.
			if((cHtab[atom].length == 1) && (atomArray[atom].getCharge() != -1))
			{	
				String symbol=getSymbol(atom);
				int center=cHtab[atom][0];
				boolean isArylAmide=false;
				boolean isEther=false;
				boolean isChalcogen=false;
				boolean isAlcohol=false;
				boolean isAmide=false;
				boolean isNO=false;
				boolean isNitrosoGroup=false;
				boolean isNitrile=false;
				boolean isTerminal=false;
				boolean isHalogen=false;
				int etherO=-1;
				int alcoholO=-1;
				int terminalO=-1;
				int nCount=0;
				int carbonNb=-1;
				int etherCount=0;
				for(int k=0; k < 6; k++)
				{
					amideNType[k]=-1;
					amideN[k]=-1;
					etherList[k]=-1;
				}	
				// Any non-hydrogen terminal nitrogen is flagged as a nitrile, whatever its bond
				// order, and later coded CYANO.
				if((!symbol.equals("H")) && (center < MOLATOMS))
				{
					if((!symbol.equals("O")) && (!symbol.equals("S")))
					{
						if(symbol.equals("N"))
							isNitrile=true;
						else if((symbol.equals("F")) || (symbol.equals("Cl")) ||
								(symbol.equals("Br")) || (symbol.equals("I")))
							isHalogen=true;
					}
					else
					{
						if(getSymbol(center).equals("N")) 
							isNO=true; 
						isChalcogen=true;
						for(int j=0; j < cHtab[center].length; j++)
						{								
							int obj=cHtab[center][j];	   	
							if((obj != atom) && (obj < MOLATOMS)) 
							{
								String symbol1=getSymbol(obj);	
								if((!symbol1.equals("O")) && (!symbol1.equals("S"))) 
								{
									if(symbol1.equals("N"))
									{
										// Only neutral three-coordinate nitrogens count as amide
										// nitrogens; one with an aromatic neighbour makes the
										// amide an aryl amide.
										if((cHtab[obj].length == 3) && (atomArray[obj].getCharge() != 1))
										{
											isAmide=true;
											amideN[nCount]=obj;
											amideNType[nCount]=alkylN;
											for(int l=0; l < cHtab[obj].length; l++)
											{
												if(isArA(cHtab[obj][l]))
												{
													isArylAmide=true;
													amideNType[nCount]=arylN;
												}
											}
											nCount++;
										}
									}
									else if(symbol1.equals("C"))
										carbonNb=obj;
								}
								else if(cHtab[obj].length == 2)
								{
									int alCondit=isAlkohol(obj);
									if(alCondit == ROH) 
									{
										alcoholO=obj;
										isAlcohol=true; 
									}
									else if(alCondit == ROR)     
									{
										etherO=obj;
										isEther=true;
										etherList[etherCount]=etherO;
										etherCount++;
									}
								}	
								else if(cHtab[obj].length == 1)
								{
									// An anionic terminal partner is not taken as terminal.
									int chAr=atomArray[obj].getCharge();
									if(chAr == 0)
									{	
										isTerminal=true; 
										terminalO=obj;  
									}
									else if(chAr > 0) 
									{
										isTerminal=true;
										terminalO=obj;
									}	
								}
							}	
						}
					}
				}
				// A nitrogen center is a nitroso group when exactly one terminal non-anionic O or
				// S hangs on it, and a nitro group otherwise.
				if(isNO)
				{
					if(isNitroso(center))
						isNitrosoGroup=true;
					else
						isNitrosoGroup=false;
				}
				// The branches are tried in order and only the first match applies, so e.g. an
				// amide nitrogen together with a second terminal oxygen makes the sulfonamide code
				// RNHSO2 win over plain amide codes.
				if(isAmide && isTerminal)
				{
					carboxy[atom]=RNHSO2;
					groupIndex[atom]=group;
					carboxy[center]=RNHSO2;
					groupIndex[center]=group;
					carboxy[terminalO]=RNHSO2;
					groupIndex[terminalO]=group;
					int nAtom=amideN[0];
					carboxy[nAtom]=RNHSO2;
					groupIndex[nAtom]=group;
					group++;
				}
				else if(isAmide && (isEther || isAlcohol) && !isArylAmide)
				{
					carboxy[atom]=CARBAMOYL;
					groupIndex[atom]=group;
					groupType[atom]=RNHCOOR;
					int oAtom=isEther ? etherO : alcoholO;
					carboxy[oAtom]=CARBAMOYL;
					groupIndex[oAtom]=group;
					groupType[oAtom]=RNHCOOR;
					int nAtom=amideN[0];
					carboxy[nAtom]=CARBAMOYL;
					groupIndex[nAtom]=group;
					groupType[nAtom]=RNHCOOR;
					carboxy[center]=CARBAMOYL;
					groupIndex[center]=group;
					groupType[center]=RNHCOOR;
					group++;
				}
				else if(isAmide && (isEther || isAlcohol) && isArylAmide)
				{
					carboxy[atom]=PhCARBAMOYL;
					groupIndex[atom]=group;
					groupType[atom]=ARNHCOOR;
					int oAtom=isEther ? etherO : alcoholO;
					carboxy[oAtom]=PhCARBAMOYL;
					groupIndex[oAtom]=group;
					groupType[oAtom]=ARNHCOOR;
					int nAtom=amideN[0];
					carboxy[nAtom]=PhCARBAMOYL;
					groupIndex[nAtom]=group;
					groupType[nAtom]=ARNHCOOR;
					carboxy[center]=PhCARBAMOYL;
					groupIndex[center]=group;
					groupType[center]=ARNHCOOR;
					group++;
				}
				else if(isAmide && isArylAmide && (nCount == 1))
				{
					int type=getSymbol(atom).equals("O") ? AMIDE : THIOAMIDE;
					carboxy[atom]=PhCONH2;
					carboxy[amideN[0]]=PhCONH2;
					carboxy[center]=PhCONH2;
					// Looks up whether atoms of this amide already belong to a group, so that an N
					// shared by two carbonyls merges both into one group instead of opening a
					// second.
					int [] assigned=isGroupAssignedYet(atom,amideN,center);
					if(assigned[0] == -1)
					{
						groupIndex[atom]=group;
						groupIndex[amideN[0]]=group;
						groupIndex[center]=group;
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[center]=type;
						groupProperty[atom]=RCONHR;
						groupProperty[amideN[0]]=RCONHR;
						groupProperty[center]=RCONHR;
						group++;
					}
					else if(assigned[0] == RCONHR)
					{
						// Second carbonyl on an already recorded N: the whole earlier group
						// becomes RCONHCOR and this carbonyl joins it with the earlier index. For
						// example the first C=O on an N gets RCONHR and a new index, the second
						// relabels both as RCONHCOR.
						for(int j=0; j < MOLATOMS; j++)
						{
							if(groupIndex[j] == assigned[2])
							{
								groupType[j]=type;
								groupProperty[j]=RCONHCOR;
							}
						}
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
					else if(assigned[0] == RCONHCOR)
					{
						groupProperty[atom]=assigned[0];
						groupProperty[amideN[0]]=assigned[0];
						groupProperty[center]=assigned[0];
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
					else if(assigned[0] == RNHCONHR)
					{
						for(int j=0; j < MOLATOMS; j++)
						{
							if(groupIndex[j] == assigned[2])
							{
								groupType[j]=type;
								groupProperty[j]=RCONHCOR;
							}
						}
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[center]=assigned[2];
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[center]=type;
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
					}
				}
				else if(isAmide && isArylAmide && (nCount == 2))
				{
					int type=getSymbol(atom).equals("O") ? CARBAMIDE : THIOCARBAMIDE;
					carboxy[atom]=PhCONH2;
					carboxy[center]=PhCONH2;
					carboxy[amideN[0]]=(amideNType[0] == arylN) ? PhCONH2 : CONH2;
					carboxy[amideN[1]]=(amideNType[1] == arylN) ? PhCONH2 : CONH2;
					int [] assigned=isGroupAssignedYet(atom,amideN,center);
					if(assigned[0] == -1)
					{
						groupIndex[atom]=group;
						groupIndex[amideN[0]]=group;
						groupIndex[amideN[1]]=group;
						groupIndex[center]=group;
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[amideN[1]]=type;
						groupType[center]=type;
						groupProperty[atom]=RNHCONHR;
						groupProperty[amideN[0]]=RNHCONHR;
						groupProperty[amideN[1]]=RNHCONHR;
						groupProperty[center]=RNHCONHR;
						group++;
					}
					else if((assigned[0] != RCONHCOR) && (assigned[0] != RCONHR))
					{
						if(assigned[0] == RNHCONHR)
						{
							for(int j=0; j < MOLATOMS; j++)
							{
								if(groupIndex[j] == assigned[2])
								{
									groupType[j]=type;
									groupProperty[j]=RCONHR;
								}
							}
							groupIndex[atom]=assigned[2];
							groupIndex[amideN[0]]=assigned[2];
							groupIndex[amideN[1]]=assigned[2];
							groupIndex[center]=assigned[2];
							groupType[atom]=type;
							groupType[amideN[0]]=type;
							groupType[amideN[1]]=type;
							groupType[center]=type;
							groupProperty[atom]=RCONHR;
							groupProperty[amideN[0]]=RCONHR;
							groupProperty[amideN[1]]=RCONHR;
							groupProperty[center]=RCONHR;
						}
					}
					else
					{
						if(assigned[0] == RCONHR)
						{
							for(int j=0; j < MOLATOMS; j++)
							{
								if(groupIndex[j] == assigned[2])
								{
									groupType[j]=type;
									groupProperty[j]=RCONHCOR;
								}
							}
						}
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[amideN[1]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[amideN[1]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[amideN[1]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
				}
				else if(isAmide && isChalcogen && (nCount == 1) && !isNO)
				{
					int type=getSymbol(atom).equals("O") ? AMIDE : THIOAMIDE;
					carboxy[atom]=CONH2;
					carboxy[amideN[0]]=CONH2;
					carboxy[center]=CONH2;
					int [] assigned=isGroupAssignedYet(atom,amideN,center);
					if(assigned[0] == -1)
					{
						groupIndex[atom]=group;
						groupIndex[amideN[0]]=group;
						groupIndex[center]=group;
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[center]=type;
						groupProperty[atom]=RCONHR;
						groupProperty[amideN[0]]=RCONHR;
						groupProperty[center]=RCONHR;
						group++;
					}
					else if(assigned[0] == RCONHR)
					{
						for(int j=0; j < MOLATOMS; j++)
						{
							if(groupIndex[j] == assigned[2])
							{
								groupType[j]=type;
								groupProperty[j]=RCONHCOR;
							}
						}
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
					else if(assigned[0] == RCONHCOR)
					{
						groupProperty[atom]=assigned[0];
						groupProperty[amideN[0]]=assigned[0];
						groupProperty[center]=assigned[0];
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
					else if(assigned[0] == RNHCONHR)
					{
						for(int j=0; j < MOLATOMS; j++)
						{
							if(groupIndex[j] == assigned[2])
							{
								groupType[j]=type;
								groupProperty[j]=RCONHCOR;
							}
						}
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[center]=assigned[2];
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[center]=type;
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
					}
				}
				else if(isAmide && isChalcogen && (nCount == 2) && !isNO)
				{
					int type=getSymbol(atom).equals("O") ? AMIDE : THIOAMIDE;
					carboxy[atom]=CONH2;
					carboxy[amideN[0]]=CONH2;
					carboxy[amideN[1]]=CONH2;
					carboxy[center]=CONH2;
					int [] assigned=isGroupAssignedYet(atom,amideN,center);
					if(assigned[0] == -1)
					{
						groupIndex[atom]=group;
						groupIndex[amideN[0]]=group;
						groupIndex[amideN[1]]=group;
						groupIndex[center]=group;
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[amideN[1]]=type;
						groupType[center]=type;
						groupProperty[atom]=RCONHR;
						groupProperty[amideN[0]]=RCONHR;
						groupProperty[amideN[1]]=RCONHR;
						groupProperty[center]=RCONHR;
						group++;
					}
					else if(assigned[0] == RCONHR)
					{
						for(int j=0; j < MOLATOMS; j++)
						{
							if(groupIndex[j] == assigned[2])
							{
								groupType[j]=type;
								groupProperty[j]=RCONHCOR;
							}
						}
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[amideN[1]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[amideN[1]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[amideN[1]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
					else if(assigned[0] == RCONHCOR)
					{
						groupProperty[atom]=assigned[0];
						groupProperty[amideN[0]]=assigned[0];
						groupProperty[amideN[1]]=assigned[0];
						groupProperty[center]=assigned[0];
						groupType[atom]=assigned[1];
						groupType[amideN[0]]=assigned[1];
						groupType[amideN[1]]=assigned[1];
						groupType[center]=assigned[1];
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[amideN[1]]=assigned[2];
						groupIndex[center]=assigned[2];
					}
					else if(assigned[0] == RNHCONHR)
					{
						for(int j=0; j < MOLATOMS; j++)
						{
							if(groupIndex[j] == assigned[2])
							{
								groupType[j]=type;
								groupProperty[j]=RCONHCOR;
							}
						}
						groupIndex[atom]=assigned[2];
						groupIndex[amideN[0]]=assigned[2];
						groupIndex[amideN[1]]=assigned[2];
						groupIndex[center]=assigned[2];
						groupType[atom]=type;
						groupType[amideN[0]]=type;
						groupType[amideN[1]]=type;
						groupType[center]=type;
						groupProperty[atom]=RCONHCOR;
						groupProperty[amideN[0]]=RCONHCOR;
						groupProperty[amideN[1]]=RCONHCOR;
						groupProperty[center]=RCONHCOR;
					}
				}
				else if(isAlcohol && isNitrosoGroup)
				{
					carboxy[atom]=CARBOXYL;
					groupIndex[atom]=group;
					carboxy[alcoholO]=CARBOXYL;
					groupIndex[alcoholO]=group;
					carboxy[center]=CARBOXYL;
					groupIndex[center]=group;
					group++;
				}
				else if(isEther && isNitrosoGroup)
				{
					carboxy[atom]=ESTER;
					groupIndex[atom]=group;
					groupType[atom]=COOR;
					carboxy[etherO]=ESTER;
					groupIndex[etherO]=group;
					groupType[etherO]=COOR;
					carboxy[center]=ESTER;
					groupIndex[center]=group;
					groupType[center]=COOR;
					esterFlag=true;
					group++;
				}
				else if(isNitrosoGroup)
				{
					carboxy[atom]=RNO;
					groupIndex[atom]=group;
					carboxy[center]=RNO;
					groupIndex[center]=group;
					group++;
				}
				else if(isNO)
				{
					// Nitro groups on an aromatic carbon get ARNO2, others NO2; terminalO is the
					// second terminal O or S found on the nitrogen.
					int nitroType=NO2;
					if((carbonNb != -1) && isArA(carbonNb))
						nitroType=ARNO2;
					carboxy[atom]=nitroType;
					groupIndex[atom]=group;
					carboxy[center]=nitroType;
					groupIndex[center]=group;
					carboxy[terminalO]=nitroType;
					groupIndex[terminalO]=group;
					nitroFlag=true;
					group++;
				}
				else if(isNitrile)
				{
					carboxy[atom]=CYANO;
					groupIndex[atom]=group;
					carboxy[center]=CYANO;
					groupIndex[center]=group;
					cyanoFlag=true;
					group++;
				}
				else if(isEther && isChalcogen)
				{
					// With an extra terminal O or S on the center, every ether oxygen found joins
					// the ester, typed SULFATEESTER for a sulfur center and PHOSPHATEESTER
					// otherwise; without one, only the last ether oxygen found joins.
					int e=0;
					if(isTerminal)
					{
						int type;
						if(getSymbol(center).equals("S"))
							type=SULFATEESTER;
						else
							type=PHOSPHATEESTER;
						carboxy[atom]=ESTER;
						groupIndex[atom]=group;
						groupType[atom]=type;
						carboxy[center]=ESTER;
						groupIndex[center]=group;
						groupType[center]=type;
						for(; (etherList[e] != -1) && (e < 6); e++)
						{
							carboxy[etherList[e]]=ESTER;
							groupIndex[etherList[e]]=group;
							groupType[etherList[e]]=type;
						}
					}
					else
					{
						carboxy[atom]=ESTER;
						groupIndex[atom]=group;
						carboxy[etherO]=ESTER;
						groupIndex[etherO]=group;
						carboxy[center]=ESTER;
						groupIndex[center]=group;
						if(getSymbol(atom).equals("S"))
						{
							groupType[atom]=CSOR;
							groupType[etherO]=CSOR;
							groupType[center]=CSOR;
						}
						else
						{
							groupType[atom]=COOR;
							groupType[etherO]=COOR;
							groupType[center]=COOR;
						}
					}
					esterFlag=true;
					group++;
				}
				else if(isAlcohol && isChalcogen)
				{
					carboxy[atom]=CARBOXYL;
					groupIndex[atom]=group;
					groupType[atom]=CARBACID;
					carboxy[alcoholO]=CARBOXYL;
					groupIndex[alcoholO]=group;
					groupType[alcoholO]=CARBACID;
					carboxy[center]=CARBOXYL;
					groupIndex[center]=group;
					groupType[center]=CARBACID;
					group++;
				}
				else if(isChalcogen)
				{
					int type;
					if(getSymbol(atom).equals("O"))
						type=OKETO;
					else
						type=THIOKETO;
					carboxy[atom]=KETO;
					carboxy[center]=KETO;
					groupIndex[center]=group;
					groupIndex[atom]=group;
					groupType[atom]=type;
					groupType[center]=type;
					ketoFlag=true;
					group++;
				}
				// Halogens are coded independently of the chain above, which they never enter.
				if(isHalogen)
				{
					carboxy[atom]=HALOGEN;
					groupIndex[atom]=group;
					group++;
				}
			}
			else if((cHtab[atom].length == 2) && (carboxy[atom] == -1))
			{
				String symbol=getSymbol(atom);
				if((symbol.equals("S")) || (symbol.equals("O")))
				{
					if(atomArray[atom].getCharge() == 1)
					{
						int nitrosoN=chargedNitroso(atom);
						if(nitrosoN != -1)
						{
							carboxy[atom]=RNO;
							groupIndex[atom]=group;
							carboxy[nitrosoN]=RNO;
							groupIndex[nitrosoN]=group;
							group++;
						}
					}
					else
					{
						carboxy[atom]=isAlkohol(atom);
						groupIndex[atom]=group;
						if(carboxy[atom] == ROR)
						{
							etherFlag=true;
							if(isDiArylEther(atom))
							{
								carboxy[atom]=ArOAr;
								groupIndex[atom]=group;
							}
						}
						group++;
					}
				}
			}
		}
		resetAlcohol();
	}
	
	/**
	 * A hydroxyl oxygen next to an atom coded KETO, CARBOXYL or RNO takes over that neighbour's
	 * code, so it is counted as part of that group.
	 */
	private void resetAlcohol()
	{
		for(int i=0; i < MOLATOMS; i++)
		{
			if(carboxy[i] == ROH)
			{
				for(int k=0; k < cHtab[i].length; k++)
				{
					int obj=cHtab[i][k];
					if((obj < MOLATOMS) && ((carboxy[obj] == KETO) || 
					   (carboxy[obj] == CARBOXYL) || (carboxy[obj] == RNO)))
						carboxy[i]=carboxy[obj];
				}
			}
		}
	}
	
	/**
	 * Returns {groupProperty, groupType, groupIndex} of the first of the terminal atom, amideN[0]
	 * and amideN[1] that already holds a property; failing that it returns the center atom's three
	 * values, which are all -1 when the center has no group yet.
	 */
	private int[] isGroupAssignedYet(int index, int[] k, int k1) 
	{
		int[] group={-1,-1,-1};
		int groupInd=index;
		if(groupProperty[groupInd] != -1) 
		{
			group[0]=groupProperty[groupInd];
			group[1]=groupType[groupInd];
			group[2]=groupIndex[groupInd];
			return group;
		}	
		groupInd=k[0];
		if((groupInd != -1) && (groupProperty[groupInd] != -1)) 
		{
			group[0]=groupProperty[groupInd];
			group[1]=groupType[groupInd];
			group[2]=groupIndex[groupInd];
			return group;
		}	
		groupInd=k[1];
		if((groupInd != -1) && (groupProperty[groupInd] != -1)) 
		{
			group[0]=groupProperty[groupInd];
			group[1]=groupType[groupInd];
			group[2]=groupIndex[groupInd];
			return group;
		}	
		groupInd=index;
		if(groupProperty[groupInd] != k1) 
		{
			group[0]=groupProperty[k1];
			group[1]=groupType[k1];
			group[2]=groupIndex[k1];
			return group;
		}
		return group; 
	}	

	/**
	 * Index of the first nitrogen among the first two neighbours, or -1.
	 */
	private int chargedNitroso(int i) 
	{
		String s1="";
		String s2="";
		if(cHtab[i][0] < MOLATOMS) s1=getSymbol(cHtab[i][0]);
		if(cHtab[i][1] < MOLATOMS) s2=getSymbol(cHtab[i][1]);
		if(s1.equals("N")) return cHtab[i][0];
		if(s2.equals("N")) return cHtab[i][1];
		return -1;
	}	
	
	/**
	 * True when exactly one neighbour is a terminal, non-anionic O or S; two such neighbours give
	 * false.
	 */
	private boolean isNitroso(int i) 
	{
		int nitroso=0;
		for(int k=0; k < cHtab[i].length; k++) 
		{
			int atNum=cHtab[i][k];
			if((getSymbol(atNum).equals("O")) || (getSymbol(atNum).equals("S"))) 			 		
				if((cHtab[atNum].length == 1) & (atomArray[atNum].getCharge() != -1)) 	
							nitroso++;
		}
		if(nitroso == 1)
			return true;
		return false;
	}
	
	/**
	 * Used by setCriticalErrorFlag so that a nitrogen drawn with a double bond may exceed valence
	 * 4.
	 */
	private boolean isRNO(MolAtom atom) 
	{
		String symbol=atom.getSymbol();
		if(symbol.equals("N"))
		{ 
			int bondCount=atom.getBondCount();
			for(int i=0;i < bondCount; i++) 
			{
				if(atom.getBond(i).getType() == 2)				
					return true;
			}
		}	
		return false;
	}
	
	private boolean isDiArylEther(int i) 
	{
		if((isArA(cHtab[i][0]) & (isArA(cHtab[i][1])))) return true;		
		return false;
	}
	
	/**
	 * ROR when neither of the first two neighbours is hydrogen, explicit or implicit, ROH
	 * otherwise.
	 */
	private int isAlkohol(int i) 
	{
		int conn1=cHtab[i][0];
		int conn2=cHtab[i][1];
		if((!getSymbol(conn1).equals("H")) &&
				(!getSymbol(conn2).equals("H"))) 
			return ROR;
		return ROH;
	} 
	
	public boolean getNitroFlag() 
	{
		return nitroFlag;
	}
	
	/**
	 * For each halogen on an aromatic atom whose first ring is six-membered with exactly one
	 * nitrogen, that nitrogen's increment drops by 0.8; each aromatic nitrogen also drops by
	 * setPyrazinCorrection.
	 */
	private void setHalogenIncrement()
	{
		haloInc=new double[MOLATOMS];
		for(int i=0; i < MOLATOMS; i++) 
		{								
			if(carboxy[i] == HALOGEN) 
			{
				if(cHtab[i].length >= 1) 
				{
					int o=cHtab[i][0];
					if(isArA(o)) 
					{
						int index[]=findLargestRing(o); 
						if(index[1] != -1) 
						{
							if((aAtoms[index[0]].length == 6) && 
									(index[2] == 1))
								haloInc[index[3]]-=0.8;
						}	
					}	
				}
			}
			else if(getSymbol(i).equals("N")) 
			{
				if(isArA(i))
					haloInc[i]-=setPyrazinCorrection(i);
			}	
		}	
	}
	
	/**
	 * ka2 is the first and ka the last ring containing the atom. If ka2 holds exactly two
	 * nitrogens, the first has no nitrogen neighbour and the two share no neighbour, the
	 * correction is 2.4 when ka is six-membered and 1.2 otherwise. In a six-membered ring with
	 * nitrogens opposite each other this gives 2.4; with one carbon between them they share it and
	 * the result is 0.
	 */
	private double setPyrazinCorrection(int i) 
	{
		boolean stop=false;
		boolean kt=true;
		int ka=-1;
		int ka2=-1;
		int azaDiv=0;
		for(int k=0; k < aRingNumber; k++) 
			for(int iii=0; iii < aAtoms[k].length; iii++) 
			{						 	
				if(aAtoms[k][iii] == i) 
				{
					stop=true;
					ka=k;
					if(kt)
					{
						ka2=k;
						kt=false;
					}	
				}
			}
		if(stop==true)
		{								
			azaDiv=0;			
			// This local aza shadows the field, hence this.aza below.
			int aza=0; 
			int aza2=0; 
			for(int iii=0; iii < aAtoms[(ka2)].length; iii++) 
			{
				int obj=aAtoms[(ka2)][iii];
				if((getSymbol(obj)).equals("N")) 
				{
					azaDiv++;
					if(azaDiv == 1)
					{
						aza=obj; 
					}
					if(azaDiv == 2)
					{
						aza2=obj; 
					}
				}
			}	
			if((azaDiv == 2) && (this.aza[aza] == -1) && 
					(isCommonAtom(aza,aza2) == false)) 
				{			
					if(aAtoms[ka].length == 6) 
						return 2.4; 
					else
						return 1.2;
				}
		}	
		return 0;
	}
	
	/**
	 * Compares the first two, or three when it has three, neighbours of i with all neighbours of
	 * i2.
	 */
	private boolean isCommonAtom(int i,int i2) 
	{
		int conAt1=cHtab[i][0]; 
		int conAt2=cHtab[i][1]; 
		boolean checkAt=false;
		int conAt3=-1;
		if(cHtab[i].length == 3) 
		{
			checkAt=true;
			conAt3=cHtab[i][2];
		}
		int conAt=-1;
		for(int k=0; k < cHtab[i2].length; k++) 
		{
			conAt=cHtab[i2][k];
			if(conAt1 == conAt) 
				return true;
			else if(conAt2 == conAt) 
				return true;
			else if(checkAt) 
				if(conAt3 == conAt) 
					return true;
		} 
		return false;
	}	
	
	/**
	 * Recalculates charges with charge-scaled terms switched on, then sets molPol to 4*(sum of
	 * terms)^2 / (sum of atomic numbers) over all atoms including implicit hydrogens. For methane:
	 * 1.294 + 4*0.314 = 2.55, atomic numbers 10, so 4*6.5025/10 = 2.601.
	 */
	public void calcMolPolarizability()
	{
		if(criticalError)
		{
			molPol=Double.NaN;
			return;
		}	
		double [] ps=new double[3];
		double nom=0;
		int denom=0;
		molPol=0;
		polCharge=true;
		calcCharges();
		for(int k=0; k < MOLATOMS+IMPLICITH; k++)
		{
			ps=getAtomPol(k);
			nom+=ps[0]; 
			denom+=ps[1];
		}	
		molPol=4*nom*nom/(double)denom;
		return;		
	}
	
	public double getMolPolarizability()
	{
		return molPol; 
	}	
	
	/**
	 * Same layout as getAtomPol_pKa with a larger coefficient table and smaller charge scaling,
	 * applied only while polCharge is set; returns zeros for a rejected molecule.
	 */
	public double [] getAtomPol(int i) 
	{
		double [] c = {0.0, 0.0, 0.0};
		if(criticalError) return c;
		double [] p1={0.314, 1.294, 1.428, 1.8, 1.393, 1.435, 1.262, 1.22, 
		              1.304, 1.29, 1.216, 1.099, 1.046, 3.13, 5.577, 8.82, 
		              3.0, 3.496, 2.982, 3.967, 1.29, 1.29, 3.5, 1.32, 
		              1.38, 1.47, 1.333, 1.32, 1.15, 1.25, 1.3, 1.25, 
		              1.316, 3.5}; 	
		String symbol=getSymbol(i);	
		int preKount=cHtab[i].length;
		int ati;  
		if(i < MOLATOMS) ati=atomArray[i].getAtno();
		else ati=1;
		c[1]=ati; 
		if(symbol.equals("H")) 
		{
			c[0]=p1[0];
			c[2]=(0.394384/(double)ati);
			return c;
		}	
		if(symbol.equals("C")) 
		{
			switch(preKount)
			{
			// A cyano carbon not bonded to a ring uses p1[30] unless it also carries a hydrogen.
			case 2: if((carboxy[i] == CYANO) && !isArAConnected(i))
				{
					if(!isHCN(i))
						c[0]=p1[30]; 
					else
						c[0]=p1[4];
				}	
				else 
					c[0]=p1[4];
			c[2]=(4*c[0]*c[0]/ati);
			return c;
			case 3: if(isArA(i))
				{	
					if(polCharge)
						c[0]=(1+0.05*(-0.0622-getTotalCharge(i)))*p1[2];
					else
						c[0]=p1[2];
					if(isArA(cHtab[i][0]) && isArA(cHtab[i][1]) &&
							isArA(cHtab[i][2])) 
					{
						if(isTwoC(i))
							c[0]=p1[3];	
						else
							c[0]=p1[2];		
					}
				}	
				else if(isArAConnected(i) && carboxy[i] ==  -1)
					c[0]=p1[25];	 
				else if(isArAConnected(i) && carboxy[i] ==  CONH2)
					c[0]=p1[27];
				else
					c[0]=p1[2];	
			c[2]=(4*c[0]*c[0]/ati);
			return c;
			case 4: 
				if(hconj[i] == 1) c[0]=p1[31];
				else c[0]=p1[1];	  
			c[2]=(6.697744/ati);		   
			return c;
			default: break;
			}
		}	
		else
		{
			if(symbol.equals("F")) 
			{
				if(polCharge)
				{
					if(isArAConnected(i)) 
						c[0]=(1+0.1*(-0.1656-getTotalCharge(i)))*p1[12];
					else
						c[0]=(1-0.05*(-0.2545-getTotalCharge(i)))*p1[12];
				}
				else
					c[0]=p1[12];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
			}
			if(symbol.equals("Cl")) 
			{
				if(polCharge)
				{
					if(isArAConnected(i)) 
						c[0]=(1-0.25*(-0.1303-getTotalCharge(i)))*p1[13];
					else
						c[0]=(1-0.05*(-0.1303-getTotalCharge(i)))*p1[13];
				}
				else
					c[0]=p1[13];			
				c[2]=(4*c[0]*c[0]/ati); 
				return c;
			}	
			if(symbol.equals("Br")) 
			{
				if(polCharge)
				{
					if(isArAConnected(i)) 
						c[0]=(1-0.25*(-0.0964-getTotalCharge(i)))*p1[14];
					else
						c[0]=(1-0.05*(-0.0964-getTotalCharge(i)))*p1[14];
				}
				else
					c[0]=p1[14];				
				c[2]=(4*c[0]*c[0]/ati); 
				return c;
			}	
			if(symbol.equals("I")) 
			{
				if(polCharge)
				{
					if(isArAConnected(i)) 
						c[0]=(1-0.25*(-0.09-getTotalCharge(i)))*p1[15];
					else
						c[0]=(1-0.05*(-0.09-getTotalCharge(i)))*p1[15];
				}
				else
					c[0]=p1[15];	
				c[2]=(4*c[0]*c[0]/ati); 
				return c;
			}	
			if(symbol.equals("P")) 
			{
				c[0]=p1[16];
				c[2]=(36.0/ati); 
				return c;
			}	
		}
		if(symbol.equals("O")) 
		{
			switch(preKount)
			{
			case 1: 
			{		
				int val=10;
				if(atomArray[i].getCharge() == -1) val=20;
				else if(carboxy[i] == KETO) 
				{
					if(isTwoC(cHtab[i][0]))
						val=32; 
				}
				else if(carboxy[i] == ARNO2 || carboxy[i] ==  NO2)
					val=23; 
				c[0]=p1[val];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
			}
			case 2: 
			{
				int val=9; 
				if(isArA(i)) val=11;
				else if(carboxy[i] == ArOAr) val=26;
				else if(carboxy[i] == CARBOXYL) 
					val=28; 
				else if((carboxy[i] == ROH) && !isWater(i)) 
					val=29; 
				c[0]=p1[val];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
			}
			default: break;
			} 
		}
		else
		{
			if(symbol.equals("N")) 
			{									
				switch(preKount)
				{											
				case 1: c[0]=p1[8];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				case 2: c[0]=p1[6];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				case 3: 
				{
					int val;			
					if(isArA(i)) 
						val=7;
					else if((carboxy[i] != ARNO2) && (carboxy[i] != NO2)) 
					{
						if((carboxy[i] != CONH2) && (carboxy[i] != PhCONH2)) 
						{
							if(nbIsDelocAble(i) == true)
								val=7;
							else if(isArAConnected(i)) 
								val=7;
							else if(atomArray[i].getCharge() == 1)
								val=6;
							else if(aza[i] != -1) 
								val=24;
							else 
								val=5;
						}
						else
							val=7;
					}	
					else
						val=7;
					c[0]=p1[val];
					c[2]=(4*c[0]*c[0]/ati);
					return c;
				}
				case 4: 
					c[0]=1.2; 
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				default: c[0]=p1[5];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				}
			}	
			if((symbol.equals("S")) || (symbol.equals("Se")) )
			{
				switch(preKount)
				{
				case 1:  
				if(polCharge) 
					c[0]=(1-0.05*(-0.17-getTotalCharge(i)))*p1[19]; 
				else
					c[0]=p1[19];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				case 2: 
				if(isArA(i)) 
				{
					if(polCharge)
						c[0]=(1-0.05*(-0.231-getTotalCharge(i)))*p1[18];
					else
						c[0]=p1[18];	
					c[2]=(4*c[0]*c[0]/ati);
				}
				else
				{
					if(polCharge)
					{
						if(isArAConnected(i))
							c[0]=(1-0.05*(-0.131-getTotalCharge(i)))*p1[17];
						else
							c[0]=(1-0.05*(-0.1968-getTotalCharge(i)))*p1[17];
					}
					else
						c[0]=p1[17];	
					c[2]=(4*c[0]*c[0]/ati);
				}
				return c;
				case 3: 
				case 4: c[0]=p1[33];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				default: c[0]=p1[17];
				c[2]=(4*c[0]*c[0]/ati);
				return c;
				} 
			}
		}
		// Atoms not covered above get 0.1493*Z + 0.713, without the halving used in
		// getAtomPol_pKa.
		if(c[0] == 0) c[0]=0.1493*ati+0.713;	
		c[2]=(4*c[0]*c[0]/ati);
		return c;
	}
	
	/**
	 * True when the atom has a hydrogen neighbour, implicit or explicit.
	 */
	private boolean isHCN(int i)
	{
		for(int k=0; k < cHtab[i].length; k++)
		{			
			int obj=cHtab[i][k];
			if(obj >= MOLATOMS) return true;				
			if(getSymbol(obj).equals("H")) return true;							
		}
		return false;
	}
	
	/**
	 * True when every heavy neighbour is a hydrogen, which includes an oxygen carrying only
	 * implicit hydrogens.
	 */
	private boolean isWater(int i)
	{
		for(int k=0; k < cHtab[i].length; k++)
		{			
			int obj=cHtab[i][k];		
			if(obj < MOLATOMS)				
			{
				if(!getSymbol(obj).equals("H")) return false;
			}	
		}
		return true;
	}
	
	private boolean nbIsDelocAble(int i)
	{
		for(int k=0; k < cHtab[i].length; k++)
		{			
			int obj=cHtab[i][k];
			if(obj < MOLATOMS)
			{	
				if((delocAble[obj] == 1) && (getSymbol(obj).equals("C")))
					return true;
			}	
		}	
		return false;
	}	
	public void setChargePolEffect(boolean polEff) 
	{
		polCharge=polEff; 	
	}
	
	private boolean isArAConnected(int i) 
	{
		for(int k=0; k < cHtab[i].length; k++)
		{
			int obj=cHtab[i][k];
			if(obj < MOLATOMS)
				if(isArA(obj))
						return true;
		}
		return false;
	}	
	
	/**
	 * True when at least two heavy neighbours are aromatic carbons.
	 */
	private boolean isTwoC(int i) 
	{
		int sum = 0;
		for(int k=0; k < cHtab[i].length; k++)
		{
			int obj=cHtab[i][k];
			if(obj < MOLATOMS)
				if(getSymbol(obj).equals("C")) 
					if(isArA(obj)) sum++;
		}
		if(sum >= 2) return true;
		return false;
	}	
}
