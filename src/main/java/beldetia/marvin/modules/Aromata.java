package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Vector;

/**
 * Finds aromatic rings either by ring search up to a maximal size with an electron count per ring,
 * or, in the Daylight model, on the SSSR, where undecided rings are tested as fused systems. Also
 * answers string commands through callback.
 */
public final class Aromata extends FindAllRings implements CallbackIface {

    private static final int[] rgElectrons;
    private Vector aromRing;
    private Vector nonAromRing;
    private int[][] aromRingIdxes = null;
    private int[][] nonAromRingIdxes = null;

    private int[] originalBondType = null;
    private int[][] ctab;
    private long grinvCC = 0;
    private long daylightGrinvCC = 0; 

    static {
        rgElectrons = new int[118];
        for (int i=0; i<118; i++) {
        	rgElectrons[i] = 0;
        }
        rgElectrons[7] = 2;
        rgElectrons[8] = 2;
        rgElectrons[16] = 2;
        rgElectrons[34] = 2;
        rgElectrons[52] = 2;
    }
    
    public Aromata() {
        init();
    }

    public Aromata(final MoleculeGraph m) {
        super(m);
        init();
    }

    /**
     * A null call sets data as the molecule and aromatizes with marking. "aromatize" clears
     * earlier results first. Integer data is the maximal ring size without marking, and Object[]
     * {Boolean, Integer} gives the search flag and size; an array of another shape aromatizes
     * nothing. Other non-null data aromatizes without marking.
     */
    public Object callback(final String call, final Object data) {
        if (call == null) {
            setMol((MoleculeGraph)data);
            aromatize();
            grinvCC = m.getGrinvCC();
            return null;
        }
        if (call.equals("setMol")) {
            setMol((MoleculeGraph) data);
        
        } else if (call.equals("aromatize")) {
            init();
            if (data == null) {
                aromatize();
            } else if (data instanceof Integer) {
                aromatize(false,true,((Integer) data).intValue(), false);
            } else if (data instanceof Object[]) {
                final Object[] params = (Object[]) data;
                if (params.length > 1 && params[0] instanceof Boolean && params[1] instanceof Integer) {
                	aromatize(false, ((Boolean) params[0]).booleanValue(), ((Integer) params[1]).intValue(), false);
                }
            } else {
                aromatize(false, false);
            }
            grinvCC = m.getGrinvCC();
            
        } else if (call.equals("getAromRings")) {
            return getAromRings();
            
        } else if (call.equals("getNonAromRings")) {
            return getNonAromRings();
        
        } else if (call.equals("getGrinvCC")) {
            return new Long(grinvCC);
            
        } else if (call.equals("setGrinvCC")) {
        	grinvCC = ((Long)data).longValue();
        	
        } else if (call.equals("getDaylightGrinvCC")) {
            return new Long(daylightGrinvCC);
        	
        } else if (call.equals("setDaylightGrinvCC")) {
        	daylightGrinvCC = ((Long)data).longValue();
        	
        } else if (call.equals("daylightAromatize")) {
            setMol((MoleculeGraph) data);
            aromatize(true, true, 18, true);
            daylightGrinvCC = m.getGrinvCC();
            return null;

        } else if (call.equals("getDaylightAromRings")) {
            // The ring lists are cleared first, so only the rings of this run are returned.
            init();
            if (data instanceof Integer) {
            	aromatize(false, true,((Integer) data).intValue(), true);
            } else {
            	aromatize(false, true,18, true);            	
            }
            daylightGrinvCC = m.getGrinvCC(); 
            return getAromRings();
        }
        return null;
    }


    private void init() {
        // ctab is refreshed only when a molecule is set. The ring lists are emptied in place, so
        // they stay non-null once created.
        if (m != null)
            ctab = m.getCtab();
        if (aromRing == null)
            aromRing = new Vector();
        else
            aromRing.removeAllElements();
        if (nonAromRing == null)
            nonAromRing = new Vector();
        else
            nonAromRing.removeAllElements();
        
        aromRingIdxes = null;
        nonAromRingIdxes = null;
        originalBondType = null;
    }

    public void setMol(final MoleculeGraph m) {
        setGraph(m);
        // -1 marks both stored grinvCC values as not belonging to the new molecule.
        grinvCC = -1;
        daylightGrinvCC = grinvCC;
        init();
    }

    /**
     * Returns the rings found non aromatic by the last aromatization.
     * @return array of rings, each given as an array of atom indexes,
     * or null if there are none collected.
     */
    public int[][] getNonAromRings() {

        if (nonAromRing == null) {
            return null;
        }

        // A new outer array is built on each call; the ring arrays inside are the stored ones.
        nonAromRingIdxes = new int[nonAromRing.size()][];
        nonAromRing.copyInto(nonAromRingIdxes);
        return nonAromRingIdxes;
    }

    /**
     * Returns the rings found aromatic by the last aromatization.
     * @return array of rings, each given as an array of atom indexes,
     * or null if there are none collected.
     */
    public int[][] getAromRings() {

        if (aromRing == null) {
            return null;
        }

        aromRingIdxes = new int[aromRing.size()][];
        aromRing.copyInto(aromRingIdxes);
        return aromRingIdxes;
    }

    /**
     * Aromatizes the molecule and marks the aromatic bonds.
     * 
     * @see #aromatize(boolean)
     * @see #aromatize(boolean, boolean)
     */
    public void aromatize() {
        aromatize(true, true, 18, false);
    }

    /**
     * Aromatizes the molecule. If <em>mark</em> is true, the bonds of the
     * aromatic rings are set to AROMATIC, otherwise the original bond types
     * are kept.
     * 
     * @param mark If true, then the aromatic bond types are marked by setting
     *            the bond type to AROMATIC.
     * @see #aromatize()
     * @see #aromatize(boolean,boolean)
     */
    public void aromatize(final boolean mark) {
        aromatize(mark, true, 18, false);
    }

    /**
     * Aromatizes the molecule and collects the aromatic and non aromatic rings.
     * 
     * @param mark If true, then the aromatic bond types are marked by setting
     *            the bond type to AROMATIC.
     * @param generateNbgRings ring search flag passed to the ring search
     * @see #getNonAromRings
     * @see #getAromRings
     * @see #aromatize()
     * @see #aromatize(boolean)
     */
    public void aromatize(final boolean mark, final boolean generateNbgRings) {
        aromatize(mark, generateNbgRings, 18, false);
    }

    /**
     * Aromatizes the molecule.
     * @param mark if true, the aromatic bond types are set to AROMATIC
     * @param generateNbgRings ring search flag passed to the ring search
     * @param rs maximal ring size for the ring search
     * @param daylight if true, the Daylight model is used on the SSSR
     */
    public void aromatize(final boolean mark, final boolean generateNbgRings, final int rs, final boolean daylight) {
        stepCount = 0;
        final int bnum = m.getBondCount();
        final int anum = m.getAtomCount();
        // Bond types are saved before any ring is marked, so resetToOriginal can restore them when
        // mark is false.
        originalBondType = new int[bnum];

        for (int i = 0; i < bnum; i++) {
            final int type = m.getBond(i).getType();
            originalBondType[i] = type;
        }
        if (daylight) {
        	final int[][] ringIdxes = m.getSSSR();
        	// Marks atoms lying on any SSSR ring, so hasDoubleOrAromBond can tell which double
        	// bonds leave the ring system.
        	final boolean[] sssrAtoms = new boolean[anum];
        	for (int i = 0; i < ringIdxes.length; i++) {
        		final int[] rigi = ringIdxes[i];
        		for (int j = 0; j < rigi.length; j++) {
        			sssrAtoms[rigi[j]] = true;
        		}
        	}
        	final boolean[] trueArom = new boolean[ringIdxes.length];
        	final boolean[] noArom = new boolean[ringIdxes.length];
        	// eliminate rings containing a non aromatizable atom
        	for (int i = 0; i < ringIdxes.length; i++) {
        		final int[] rigi = ringIdxes[i];
        		int ringClass = isDaylightAromatic(rigi, m, sssrAtoms);
        		
        		// The first pass classifies each SSSR ring alone. Rings made only of aromatic
        		// bonds are kept as aromatic, aliphatic ones go to noArom, and unknown ones are
        		// retried later as parts of fused systems. This branch never fills nonAromRing.
        		if (ringClass == DL_AROMATIC || hasOnlyAromBonds(rigi, m, btab)) {
        			aromRing.addElement(rigi);
        			trueArom[i] = true;
        		} else if (ringClass != DL_UNKNOWN) {
        			noArom[i] = true;
        		} 
        	}
        	// check sets of rings
        	for (int i = 0; i < ringIdxes.length; i++) {
        		if (!trueArom[i] && !noArom[i]) {
        			final boolean[] doneA = new boolean[anum];
        			final boolean[] doneR = new boolean[ringIdxes.length];
        			final boolean[] aromR = new boolean[ringIdxes.length];
        			// The start ring's atoms seed the system. doneR, passed as the last argument,
        			// keeps the ring from being added again.
        			addToSystem(doneA, ringIdxes, i, doneR);
					aromR[i] = true;
					// A result of 2 means the step limit was hit; rings not yet resolved stay
					// unclassified.
					if (generateSystem(doneA, ringIdxes, doneR, aromR, trueArom, noArom, ringIdxes.length - 1, m, sssrAtoms, aromRing) == 2) {
						break;
					}
        		}
        	}
        	
        	if (mark) {
	        	for (int i = 0; i < aromRing.size(); i++) {
	        		setAromRing((int[])aromRing.elementAt(i));
	        		setAromAtoms((int[])aromRing.elementAt(i));
	        	}
        	}
        	
        } else {
	        startRingSearch(rs, generateNbgRings);
	
	        for (int i = ringIdxes.length - 1; i >= 0; i--) {
	            if (isAromatic(ringIdxes[i], m, btab)) {
	                aromRing.addElement(ringIdxes[i]);
	                setAromRing(ringIdxes[i]);
	            } else
	                nonAromRing.addElement(ringIdxes[i]);
	        }
	
	        // Marking a ring aromatic changes its bond types, which can let a neighbouring ring
	        // pass hasOnlyAromBonds or isAzuleneRing on the next pass. The scan repeats until a
	        // pass moves no ring.
	        int tmpSmall;
	        do {
	            tmpSmall = nonAromRing.size();
	            // Walking backwards keeps removeElementAt(i) from shifting rings this pass has not
	            // visited yet.
	            for (int i = tmpSmall - 1; i >= 0; i--) {
	                int[] tnri = (int[]) nonAromRing.elementAt(i);
	                if (isAromatic(tnri, m, btab) || hasOnlyAromBonds(tnri, m, btab)
	                                || isAzuleneRing(tnri, m, btab)) {
	                    setAromRing(tnri);
	                    aromRing.addElement(tnri);
	                    nonAromRing.removeElementAt(i);
	                }
	            }
	        } while (tmpSmall > nonAromRing.size());
	
	        // setAromRing above has already rewritten the bonds of every aromatic ring, since
	        // later passes read those aromatic types. When mark is false they are undone here from
	        // the copy taken at the start.
	        if (!mark) {
	            resetToOriginal(originalBondType, m);
	        } else {
	            for (int i = 0; i < aromRing.size(); i++) {
	                setAromAtoms((int[]) aromRing.elementAt(i));
	            }
	        }
        }

        // Only built here when generateNbgRings is false; the getters rebuild both arrays on
        // request.
        if (!generateNbgRings) {
            nonAromRingIdxes = new int[nonAromRing.size()][];
            nonAromRing.copyInto(nonAromRingIdxes);
        }
        aromRingIdxes = new int[aromRing.size()][];
        aromRing.copyInto(aromRingIdxes);
    }

    /**
     * Marks the ring's atoms in done and the ring itself in the last array, which callers pass as
     * doneR.
     */
    static void addToSystem(boolean[] done, int[][] ringIdxes, int idx, boolean[] aromR) {
		int[] rigi = ringIdxes[idx];
		for (int j = 0; j < rigi.length; j++) {
			done[rigi[j]] = true;
		}
		aromR[idx] = true;			
	}

    private int stepCount; 
    
    private static final int DAYLIGHT_STEP_COUNT_LIMIT = 1000000;
    
    /**
     * Grows a ring system from the atoms in done by adding rings fused to it, meaning rings that
     * share at least two atoms. Returns 1 when the grown system passes isDaylightAromatic, after
     * moving every ring flagged in aromR into ar and trueArom. Returns 2 only once the step limit
     * is exceeded, and 0 when no combination within depth j works.
     */
    int generateSystem(boolean[] done, int[][] ringIdxes, boolean[] doneR, boolean[] aromR, boolean[] trueArom, boolean[] noArom, int j, MoleculeGraph m2, boolean[] sssrAtoms, Vector ar) {
    // Returns 1 if arom. ring system found, 2 if no more ring combinations are possible
    	
    	stepCount++;
    	// The counter is reset only at the start of aromatize, so the limit covers all recursion
    	// of one Daylight run, not each start ring. When it is exceeded the structure is printed,
    	// and 2 makes the caller stop trying further rings.
    	if (stepCount > DAYLIGHT_STEP_COUNT_LIMIT) {
    		System.err.println("\nWarning: timeout in Daylight Atromatization.");
    		System.err.println("The structure:");
    		System.err.println(((Molecule)m2).toFormat("mrv"));
    		System.err.println("\n\n");
    		return 2;
    	}
    	
    	int anum = m2.getAtomCount();
    	// Snapshot of the atom set on entry; each rejected ring is undone by copying it back.
    	boolean[] store = new boolean[done.length];
    	System.arraycopy(done, 0, store, 0, done.length);
    	
    	for (int i = 0; i < ringIdxes.length; i++) {
    		if (!doneR[i] && !noArom[i] && hasTwoCommonAtom(done, ringIdxes[i])) {
    			// adding i-th 
    			addToSystem(done, ringIdxes, i, doneR);
    			// Rings already found aromatic may join the system to help it, but are not flagged
    			// in aromR, so they are not added to ar a second time.
    			if (!trueArom[i]) {
    				aromR[i] = true;
    			}
    			// The whole system is tested as one atom set. isDaylightAromatic never uses atom
    			// order, so the ascending index list from toInt serves as well as a ring path.
    			if (isDaylightAromatic(toInt(done, anum), m2, sssrAtoms) == DL_AROMATIC) {
        			for (int j2 = 0; j2 < ringIdxes.length; j2++) {
           				if (aromR[j2]) {
            				ar.addElement(ringIdxes[j2]);
            				trueArom[j2] = true;
            				aromR[j2] = false;
            			}
        			}
        			return 1;
    			} else {
    				aromR[i] = false;
    				System.arraycopy(store, 0, done, 0, store.length);
    				doneR[i] = false;
    			}
    		}
    	}
        	
    	// j limits recursion depth. It starts at ring count minus one, so a system can take in at
    	// most every other ring. This loop does not skip rings in noArom, so such rings can still
    	// link to further rings.
    	j--;
    	if (j > 0) {
    		// check if there are at least two common atoms.
    		for (int i = 0; i < ringIdxes.length; i++) {
    			if (!doneR[i] && hasTwoCommonAtom(done, ringIdxes[i])) {
    				if (!trueArom[i]) {
    					aromR[i] = true;
    				}
    				addToSystem(done, ringIdxes, i, doneR);
        			int gsResult = generateSystem(done, ringIdxes, doneR, aromR, trueArom, noArom, j, m2, sssrAtoms, ar);
        			if (gsResult > 0) {
        				return gsResult;
        			}
        			aromR[i] = false;
    				System.arraycopy(store, 0, done, 0, store.length);
    				doneR[i] = false;
    			}
    		}
    	}
    	return 0;
    }
    
    /**
     * Returns true if the given ring is aromatic.
     * @param rig ring to check.
     * @param m the molecule.
     */
    boolean isAromatic(final int[] rig, final MoleculeGraph m, final int[][] btab) {
        int aromElectron = 0;
        int lastElectron = 0;
        int queryAromAtom = 0;

        if (rig.length < 5) {
            return false;
        }

        for (int i = 0; i < rig.length; i++) {
            int anum;
            final MolAtom a = m.getAtom((rig[i]));

            anum = a.getAtno();
            if (!aromAtom(a)) {
                return false;
            }

            final int dblBond = doubleBondNumberInRing(i, rig, m, btab);

            if (dblBond == 1) {
                aromElectron++;
            } else if (dblBond == 0) {
                // An atom with no double bond inside the ring is rejected when it has more than
                // one double bond elsewhere.
                if (doubleBond(a, m) > 1) {
                    return false;
                }

                if (a.getQueryAromaticity() == 1) {
                    queryAromAtom++;
                }

                if (anum == 238) {
                	return false;
                }

                // For atom lists (code 110), every member must give the same count as the first,
                // and only the first member's count is added.
                int listLength = 1;
                int[] atlist = null;

                if (anum == 110) {
                    atlist = a.getList();
                    listLength = atlist.length;
                }

                for (int j2 = 0; j2 < listLength; j2++) {
                    int currentElectron = 0;
                    anum = (atlist != null ? atlist[j2] : anum);

                    final int charge = a.getCharge();

                    if (charge == 0) {
                        // Charged atoms take nothing from the table; only the charge cases below
                        // may add electrons.
                        currentElectron = rgElectrons[anum];
                    }

                    if (j2 != 0 && currentElectron != lastElectron) {
                        return false;
                    }

                    if (currentElectron != 0) {
                        if (j2 == 0) {
                            aromElectron += currentElectron;
                        }
                    } else {
                        if (anum == 5) {
                            if (a.getCharge() != 0) {
                                return false;
                            }
                        } else if (anum == 6) {
                            if (a.getCharge() == -1 && j2 == 0) {
                                aromElectron += 2;
                            } else if (a.getCharge() == 1) {
                                
                            } else {
                                return false;
                            }
                        } else if (anum == 7) {
                            if (a.getCharge() == -1 && j2 == 0) {
                                aromElectron += 2;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                    lastElectron = currentElectron;
                }
            }
        }
        // A count modulo 4 equal to 2 is the 4n+2 rule. A six-ring with one ring double bond on
        // every atom gives 6, and 6 % 4 = 2; a five-ring with four such atoms plus one atom worth
        // 2 also gives 6.
        aromElectron %= 4;
        if (aromElectron == 2) {
            return true;
        }
        // Atoms with query aromaticity 1 can make up a shortfall: a residue of 0 with one such
        // atom still passes.
        if (aromElectron < queryAromAtom) {
            return true;
        }

        return false;
    }
    
    private static int DL_ALIPHATIC = 0;
    private static int DL_AROMATIC = 1;
    private static int DL_UNKNOWN = 2;
    
    
    static int isDaylightAromatic(final int[] rig, final MoleculeGraph m,  final boolean[] sssrAtoms) {
    	
        int aromElectron = 0;
        int lastElectron = 0;
        int queryAromAtom = 0;

        for (int i = 0; i < rig.length; i++) {
            int currentElectron = 0;
            final MolAtom a = m.getAtom((rig[i]));
            int charge = a.getCharge();
            int anum = a.getAtno();

            
            if (!aromElements(anum) || !sp2(a)) {
        		return DL_ALIPHATIC;
            }
            int[] dba;
            if ((dba = hasDoubleOrAromBond(a, m, sssrAtoms))[0] != 0) {
            	int lv2 = dba[2];
            	// More than one double bond leaving the ring system, or more than one inside it,
            	// makes the atom aliphatic.
            	if (dba[1] > 1 || dba[0] - dba[1] > 1) {
            		return DL_ALIPHATIC;
            	}
        		aromElectron++;
        		// For a neutral atom with a double bond leaving the system, atomic numbers 7, 8
        		// and 16 add one more electron, and a partner other than carbon takes one away. A
        		// carbon double bonded to an outside atom of number 8 counts 1 - 1 = 0.
        		if (lv2 != -1 && charge == 0) {
        			if (anum == 7 || anum == 8 || anum == 16) {
        				aromElectron++;
        			}
        			if (m.getAtom(lv2).getAtno() != 6) {
        				aromElectron--;
        			}
        		}
        	} else { // atoms without double or aromatic bonds
        		
        		
                if (a.getQueryAromaticity() == 1) {
                    queryAromAtom++;
                }

                anum = a.getAtno();
                if (anum == 238) {
                	return DL_ALIPHATIC;
                }

                int listLength = 1;
                int[] atlist = null;

                if (anum == 110) {
                    atlist = a.getList();
                    listLength = atlist.length;
                }

                for (int j = 0; j < listLength; j++) {
                	
                	anum = (atlist != null ? atlist[j] : anum);
                	// Atomic number 16 with more than two bonds is never aromatic in this model.
                	if (anum == 16 && a.getEdgeCount() > 2) {
                		return DL_ALIPHATIC;
                	}
                	
                    // Unlike isAromatic, a negative charge also takes the table value here.
                    if (charge <= 0) {
                        currentElectron = rgElectrons[anum];
                    }

                    if (j != 0 && currentElectron != lastElectron) {
                        return DL_ALIPHATIC;
                    }

                    if (currentElectron != 0) {
                        if (j == 0) {
                            aromElectron += currentElectron;
                        }
                    } else {
                        if (anum == 6) {
                            if (a.getCharge() == -1 && j == 0) {
                                aromElectron += 2;
                            } else if (a.getCharge() == 1) {
                            	
                            } else {
                            	return DL_ALIPHATIC;
                            }
                        } else {
                        	return DL_ALIPHATIC;
                        }
                    }
                    lastElectron = currentElectron;
                }
        	}
        }
        aromElectron %= 4;
        if (aromElectron == 2) {
            return DL_AROMATIC;
        }
        if (aromElectron < queryAromAtom) {
            return DL_AROMATIC;
        }

        // A failed count gives UNKNOWN rather than ALIPHATIC, so the ring can still become
        // aromatic as part of a fused system.
        return DL_UNKNOWN;
    }

    /**
     * 
     * returns with how many double bonds the given atom is in the given ring.
     */
    static int doubleBondNumberInRing(final int i, final int[] rig, final MoleculeGraph m, final int[][] btab) {
        int ni, pi;
        int nbFlag, pbFlag;
        final int rigiLength = rig.length;
        final int ai = rig[i];

        pi = rig[((i + rigiLength - 1) % rigiLength)];
        ni = rig[((i + 1) % rigiLength)];

        nbFlag = m.getBond(btab[ai][ni]).getType();
        // Type 7 counts as double and 6 as single. The result is 0 for two single ring bonds, and
        // 1 for one double or aromatic bond beside a single or aromatic one, so two aromatic bonds
        // give 1. It is 2 for any other pair, such as two double bonds.
        nbFlag = (nbFlag == 7 ? 2 : (nbFlag == 6 ? 1 : nbFlag));
        pbFlag = m.getBond(btab[ai][pi]).getType();
        pbFlag = (pbFlag == 7 ? 2 : (pbFlag == 6 ? 1 : pbFlag));

        if (pbFlag == 1 && nbFlag == 1) {
            return 0;
        }
        if ((nbFlag == 2 || nbFlag == 4)
                        && (pbFlag == 1 || pbFlag == 4)) {
            return 1;
        }
        if ((pbFlag == 2 || pbFlag == 4)
                        && (nbFlag == 1 || nbFlag == 4)) {
            return 1;
        }

        return 2;
    }

    /**
     * @return search result, as in an int array, the fields have the following
     * meaning: 0- the number of double bonds (1 if an aromatic bond is found),
     * 1- the number of double bonds whose other end is outside the rings,
     * 2- the other end of the last such bond, or -1.
     */
    static int[] hasDoubleOrAromBond(final MolAtom a, final MoleculeGraph m, final boolean[] sssrAtoms) {
        // An aromatic bond returns {1, 0, -1} at once, discarding doubles counted before it. With
        // sssrAtoms null, no double bond is counted as leaving the rings.
        int doubleOutsider = 0, doubleSum = 0, loneVertex = -1;
        int[] ret = new int[3];
        int bt;
        for (int ie = 0; ie < a.getEdgeCount(); ie++) {
            bt = a.getBond(ie).getType();

            if (bt == 2 || bt == 7) {
                doubleSum++;

                if (sssrAtoms != null) {
                	int lv = m.indexOf(a.getLigand(ie));
                	if (!sssrAtoms[lv]) {
                		doubleOutsider++;
                		loneVertex = lv;
                	}
                }
            } else if (bt == 4) {
            	ret[0] = 1;
            	ret[1] = 0;
            	ret[2] = -1;
            	return ret;
            }
        }
        ret[0] = doubleSum;
        ret[1] = doubleOutsider;
        ret[2] = loneVertex;
        return ret;
    }

    /**
     * Number of double bonds connected to <code>a</code>.
     */
    static int doubleBond(final MolAtom a, final MoleculeGraph m) {
        int conn = 0;
        int bt;

        for (int ie = 0; ie < a.getEdgeCount(); ie++) {
            bt = a.getBond(ie).getType();

            if (bt == 2 || bt == 7) {
                conn++;
            }
        }
        return conn;
    }

    /**
     * Checks whether a 5 length ring is an AzuleneRing.
     * 
     * @return true if the ring is a 5 atom ring with exactly one single bond
     * and aromatic bonds otherwise
     */
    static boolean isAzuleneRing(final int[] rig, final MoleculeGraph m, final int[][] btab) {
        if (rig.length != 5) {
            return false;
        }

        final int rigiLength = rig.length;
        int single = 0;
        int ai, aj;
        MolBond bond;

        for (int i = 0; i < rigiLength; i++) {
            ai = rig[i];
            aj = rig[(i + 1) % rigiLength];
            bond = m.getBond(btab[ai][aj]);
            if (bond.getType() == 1) {
                single++;
            } else if (bond.getType() != 4) {
                return false;
            }
        }

        if (single != 1) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether a ring has only aromatic bond types.
     * 
     * @return true if the ring has only aromatic bond types.
     */
    static boolean hasOnlyAromBonds(final int[] rig, final MoleculeGraph m, final int[][] btab) {
        final int rigiLength = rig.length;

        for (int i = 0; i < rigiLength; i++) {
            final int ai = rig[i];
            final int aj = rig[((i + 1) % rigiLength)];

            if (m.getBond(btab[ai][aj]).getType() != 4) {
                return false;
            }
        }
        return true;
    }

    /**
     * sets the order type of all bonds in a given ring to aromatic.
     */
    void setAromRing(final int[] ar) {
    	int ai, aj;

        for (int i = 0; i < ar.length; i++) {
	        ai = ar[i];
			// The last atom pairs with the first to close the ring.
			aj = (i == ar.length - 1 ? ar[0] : ar[i + 1]);
	        MolBond mb = m.getBond((btab[ai][aj]));
	        // clear the type bits and bits 0x1f8, then set the aromatic type
	        mb.setFlags((mb.getFlags() & ~7 & ~0x1f8) | 4);
        }
    }

    /**
     * Sets the query aromaticity of the given atoms to none.
     */
    void setAromAtoms(final int[] ar) {
        for (int i = 0; i < ar.length; i++) {
            m.getAtom(ar[i]).setQueryAromaticity(0);
        }
    }

    /**
     * @return false if the atom is not allowed to be member of any aromatic ring.
     */
    public boolean aromAtom(final MolAtom a) {

        if (a.hasValenceError()) {
            return false;
        }

        if (a.isLinkNode()) {
            return false;
        }

        int anum = a.getAtno();

        // Denied atoms 
        if (a.getQueryAromaticity() == 2) {
            return false;
        }

        if (anum == 110 || anum == 238) {
        	return true;
        } else if (anum == 6) { // charged carbon is allowed
            // checks the atom has a sp2 carbon or not.
            if (a.getCharge() == 0) {
                // An uncharged carbon qualifies with any aromatic bond or exactly one double bond;
                // a charged carbon always qualifies.
                int conn = 0;

                for (int ib = 0; ib < a.getEdgeCount(); ib++) {
                    final int btype = ((MolBond) a.getEdge(ib)).getType();

                    if (btype == 2 || btype == 7) {
                        conn++;
                    }

                    if (btype == 4) {
                        return true;
                    }
                }
                return (conn == 1);
            } else {
                return true;
            }
        } else if (!aromElements(anum)) { // other atoms
            // Atoms outside aromElements are allowed only with atomic number 112 or 113.
            return anum == 112 || anum == 113;
        }

        // five or more bonds are not allowed.
        if (a.getEdgeCount() < 5) {
            return true;
        }

        return false;
    }
    
    static boolean aromElements(int anum) {
    	// Accepts atomic numbers 5 to 8, 14 to 16, 33, 34, 52 and the list code 110.
    	return (anum > 4 && anum < 9) || (anum > 13 && anum < 17) || anum == 33 || anum == 34 || anum == 52 || anum == 110;
    }
    
    /**
     * @param a
     * @return true if a is sp2
     */
    static boolean sp2(MolAtom a) {
        if (a.hasValenceError()) {
            return false;
        }
        if (a.isLinkNode()) {
            return false;
        }
        int anum = a.getAtno();
        if (anum == 15 || anum == 16) {
        	
            // Atomic numbers 15 and 16 count as sp2 only while twicesumbonds(true, false) is below
            // 7.
            return (a.twicesumbonds(true, false) < 7);
        } else {
        	return true;
        }
    }

    /**
     * Aromatizes the molecule.
     * 
     * @see #aromatize()
     */
    public static MoleculeGraph toAromatic(final MoleculeGraph m) {
        final Aromata ar = new Aromata(m);

        ar.aromatize();

        // The same instance is returned, modified in place.
        return m;
    }

    /**
     * sets the final ( original ) bond types of the molecule.
     */
    static void resetToOriginal(final int[] originalBondType, final MoleculeGraph m) {
        MolBond bond = null;

        for (int i = 0; i < originalBondType.length; i++) {
            bond = m.getBond(i);
            // Only the bits under mask 7 are written back; the 0x1f8 bits cleared by setAromRing
            // stay cleared. The array is indexed by bond index, so the bond count must not change
            // between saving and restoring.
            bond.setFlags(originalBondType[i], 7);
        }
    }

	static int getOnes(boolean[] done, int nowNum2) {
		int num = 0;
		for (int i2 = 0; i2 < nowNum2; i2++) {
			if (done[i2])
				num++;
		}
		return num;
	}

	static int[] toInt(boolean[] done, int nowNum2) {
		// Ascending indexes of set flags below nowNum2, e.g. {false, true, true} gives {1, 2}.
		int[] ret = new int[getOnes(done, nowNum2)];
		int num = 0;
		for (int j = 0; j < nowNum2; j++) {
			if (done[j])
				ret[num++] = j;
		}
		return ret;
	}
	
	static boolean hasTwoCommonAtom(boolean[] done, int[] rigi) {
		int cnt = 0;
		for (int j = 0; j < rigi.length; j++) {
			if (done[rigi[j]])
				cnt++;
			// Stops at two shared atoms; a ring touching the system at one atom only is not fused
			// to it.
			if (cnt == 2) {
				return true;
			}
		}
		return false;
	}
}
