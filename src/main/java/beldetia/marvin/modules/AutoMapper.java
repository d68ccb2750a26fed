package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * <p>
 *  A reaction based atom mapper implementation.
 *
 */

public class AutoMapper extends MarvinModule {

	public static final int ORPHANS = 1;

	public static final int COMPLETE = 2;

	public static final float DEFAULT_COMPLEXITY_THRESHOLD = 1000000f;

	/** maximum number of atoms in a single reactant or product */
	private static final int MAX_FRAGMENT_ATOM = 1024;

	private static final int MAX_FRAGMENT = 6;

	/** maximum number of solutions stored, ie the best ten will be stored */
	private static final int MAX_MAP_STORED = 10;

	/** maximum map id */
	private static final int MAX_MAP_INDEX = 1023;

	/** base-2 logarithm of the fragment part of composite ids, used by compositeIdToFragId() */
	private static final int[] LOG = new int[]{-1, 0, 1, -1, 2, -1, -1,
		-1, 3, -1, -1, -1, -1, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -2, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, 6};

	/** RXNMolecule to be mapped */
	private RxnMolecule reaction = null;

	/** type of the mapping solutions */
	private int mappingMode = COMPLETE;

	private RxnMoleculeAtomIterator iterator = null;

	private RxnMoleculeAtomIterator embeddedIterator = null;

	//to avoid the call of getAtomCount() on the product side
	private int productAtomCount = 0;

	//to avoid the call of getAtomCount() on the reactant side
	private int reactantAtomCount = 0;

	private int carbonCount = 0;

	/** list of mapped product and reactant atoms on both sides pairwise*/
	private int[][] preMappedAtoms = null;

	private int preMappedAtomCount = 0;

	//to avoid the counting of mapped atoms
	private int preMappedReactantAtomCount = 0;

	private int[][] mcsMappedAtoms = null;

	private int mcsMappedAtomCount = 0;

	private boolean[] initialMapIndex = new boolean[MAX_MAP_INDEX];

	private boolean[] fixedMapIndex = new boolean[MAX_MAP_INDEX];

	/** number of reactant atoms added to the backtracking so far */
	private int currentSize = 0;

	/** number of reactant atoms to be mapped */
	private int size = 0;

	private int maxMapIndex = 0;

	private int currentMapIndex = -1;

	private float complexityThreshold = DEFAULT_COMPLEXITY_THRESHOLD;

	// temporary array, stores the state of backtracking during the find() method
	private int[] state = null;

	private int[] baseNumber = null;

	private boolean carry = false;

	private int pos = 0;

	/** true if the reactant atom at the given position may remain unmapped */
	private boolean[] isWidow = null;

	private int[] positionToReactantAtom = null;

	/** backtracking position --> candidate product atoms as composite ids
	 */
	private int[][] valueToProductAtom = null;

	/** product fragment index, atom index --> map index
	 */
	private int[][] productAtomMap = null;

	/** reactant fragment index, atom index --> map index
	 */
	private int[][] reactantAtomMap = null;

	private int[] productAtoms = null;

	/** used by calcScore */
	private int[] reactantMapMatrix = null;

	private int[] productMapMatrix = null;

	/** best ten maps */
	private int[][] maps = null;

	/** scores belonging to the top ten maps */
	private float[] scores = null;

	/** number of maps stored in maps[][] */
	private int storedMapsCount = 0;

	private CommonStructureSearch css = null;

	public AutoMapper() {
		super();
		this.css = new CommonStructureSearch();
		// Bond type, hybridization and charge are ignored but isotopes are not, in line with the
		// backtracking, which pairs atoms only of equal atomic and mass number.
		css.setMCESMode(true);
		css.setIgnoreBondType(true);
		css.setIgnoreIsotopes(false);
		css.setIgnoreHybridization(true);
		css.setIgnoreCharge(true);
		this.iterator = new RxnMoleculeAtomIterator();
		this.embeddedIterator = new RxnMoleculeAtomIterator();
		resetMapIndicesInUse();
	}

	public void setMappingMode(int mappingMode) {
		this.mappingMode = mappingMode;
	}

	public void setComplexityThreshold(float complexityThreshold) {
		this.complexityThreshold = complexityThreshold;
	}

	public void setReaction(RxnMolecule reaction) throws AutoMapperException {
		// Limited to MAX_FRAGMENT because the per-fragment arrays have six rows and the composite
		// id shifts by the fragment index.
		if (reaction.getReactantCount() > MAX_FRAGMENT
			|| reaction.getProductCount() > MAX_FRAGMENT) {
			throw new AutoMapperException("RxnMolecule too big: at most "
				+ MAX_FRAGMENT + " reactants/products per reaction are allowed.");
		}
		this.reaction = reaction;
		this.iterator.setRxnMolecule(this.reaction);
		this.embeddedIterator.setRxnMolecule(this.reaction);
		init();
		// Outside COMPLETE mode, or when nothing is left to enumerate, no maps are stored; setMap
		// then only fills in fresh ids.
		if (size == 0 || productAtomCount == 0 || mappingMode != COMPLETE) {
			return;
		}

		carry = false;
		pos = 0;
		while (!carry) {
			if (find()) {
				saveMap(calcScore());
			}
			next();
		}
	}

	/**
	 * Module entry point.
	 * @param obj Integer or RxnMolecule
	 * @return the mapped reaction, or null
	 */
	public Object modfunc(Object obj) {
		if (obj instanceof Integer) {
			// An Integer only forbids a map id, and the call returns null.
			setForbiddenMap(((Integer) obj).intValue());
		} else if (obj instanceof RxnMolecule) {
			try {
				map((RxnMolecule) obj);
				return obj;
			} catch (AutoMapperException ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Excludes the specified atom-map id from the ones to be automatically allocated
	 * @param mapCode atom-map id
	 */
	public void setForbiddenMap(int mapCode) {
		// mapCode must be below MAX_MAP_INDEX (1023), or the array access throws. Both flags are
		// cleared again at the end of every map() call, so forbidden ids must be set again before
		// each mapping.
		this.initialMapIndex[mapCode] = true;
		this.fixedMapIndex[mapCode] = true;
	}

	/**
	 * Maps the given reaction.
	 * @param reaction RxnMolecule to be mapped
	 */
	public void map(RxnMolecule reaction) throws AutoMapperException {
		setReaction(reaction);
		if (getMapCount() == 0 &&
			//i.e. no pre-mapped atoms occured
			preMappedAtomCount + mcsMappedAtomCount == 0 &&
			productAtomCount != 0 && reactantAtomCount != 0 && mappingMode == COMPLETE) {
			throw new AutoMapperException("No valid mapping found.");
		}
		setMap(0);
		// Clears the forbidden ids and the pre-mapped ids of this reaction, so the next call
		// starts with every id free.
		resetMapIndicesInUse();
	}

	/**
	 * Uses a default instance of this class for automatic atom mapping.
	 */
	public static void mapReaction(RxnMolecule reaction) throws AutoMapperException {
		new AutoMapper().map(reaction);
	}

	/**
	 * Gives the number of stored automatic mappings.
	 * @return number of stored mappings.
	 */
	public int getMapCount() {
		return this.storedMapsCount;
	}

	/**
	 * Sets the requested map. Set map to 0 for the best one.
	 * @param i number of map to be set. This number is between 0 and getMapCount() - 1.
	 */
	public void setMap(int i) {
		resetMapIndex();
		if (this.mappingMode == COMPLETE) {
			setFullMap(i);
		}
		iterator.setReactantSide();
		iterator.reset();
		while (iterator.hasNext()) {
			MolAtom a = iterator.getAtom();
			// After setFullMap, any atom still at 0 gets a fresh id, so every atom on both sides
			// ends with a nonzero map id. Unmatched atoms get distinct ids on each side.
			if (a.getAtomMap() == 0) {
				a.setAtomMap(nextMapIndex(initialMapIndex));
			}
			iterator.next();
		}
		iterator.setProductSide();
		iterator.reset();
		while (iterator.hasNext()) {
			MolAtom a = iterator.getAtom();
			if (a.getAtomMap() == 0) {
				a.setAtomMap(nextMapIndex(initialMapIndex));
			}
			iterator.next();
		}
	}

	private void setFullMap(final int i) {
		iterator.setReactantSide();
		iterator.reset();
		while (iterator.hasNext()) {
			MolAtom a = iterator.getAtom();
			// Every id not reserved in initialMapIndex is wiped first, so only pre-mapped ids and
			// forbidden ids survive from the input.
			if (!initialMapIndex[a.getAtomMap()]) {
				a.setAtomMap(0);
			}
			iterator.next();
		}
		iterator.setProductSide();
		iterator.reset();
		while (iterator.hasNext()) {
			MolAtom a = iterator.getAtom();
			if (!initialMapIndex[a.getAtomMap()]) {
				a.setAtomMap(0);
			}
			iterator.next();
		}
		// MCS pairs are numbered before the backtracking pairs, so they receive the lower free
		// ids.
		for (int j = 0; j < mcsMappedAtomCount; j++) {
			Molecule reactant = reaction.getReactant(compositeIdToFragId(
				mcsMappedAtoms[j][0]));
			int mapIndex = nextMapIndex(initialMapIndex);
			reactant.getAtom(compositeIdToAtomId(
				mcsMappedAtoms[j][0])).setAtomMap(mapIndex);
			reaction.getProduct(compositeIdToFragId(mcsMappedAtoms[j][1])).getAtom(
				compositeIdToAtomId(mcsMappedAtoms[j][1])).setAtomMap(mapIndex);
		}
		if(productAtomCount > 0 && reactantAtomCount > 0) {
			int[] map = maps[i];
			for (int j = 0; j < size; j++) {
				// A widow on its last value stays unmapped here; setMap later gives it its own id.
				if (isWidow[j] && map[j] == baseNumber[j] - 1) {
					continue;
				}
				//reactant atom
				int fragId = compositeIdToFragId(positionToReactantAtom[j]);
				int atomId = compositeIdToAtomId(positionToReactantAtom[j]);
				Molecule reactant = reaction.getReactant(fragId);
				int mapIndex = nextMapIndex(initialMapIndex);
				reactant.getAtom(atomId).setAtomMap(mapIndex);
				//product atom
				fragId = compositeIdToFragId(valueToProductAtom[j][map[j]]);
				if (fragId == -1) {
					continue;
				}
				atomId = compositeIdToAtomId(valueToProductAtom[j][map[j]]);
				reaction.getProduct(fragId).getAtom(atomId).setAtomMap(mapIndex);
			}
		}
	}

	private void setInternalMap() {
		// Only ids from the current state are cleared; pre-mapped and MCS ids stay, because they
		// are marked in fixedMapIndex.
		clearInternalMaps();
		resetMapIndex();
		for (int j = 0; j < size; j++) {
			if (isWidow[j] && state[j] == baseNumber[j] - 1) {
				continue;
			}
			//reactant atom
			int fragId = compositeIdToFragId(positionToReactantAtom[j]);
			int atomId = compositeIdToAtomId(positionToReactantAtom[j]);
			// Ids come from fixedMapIndex so they cannot collide with pre-mapped or MCS ids.
			int mapIndex = nextMapIndex(fixedMapIndex);
			reactantAtomMap[fragId][atomId] = mapIndex;
			//product atom
			fragId = compositeIdToFragId(valueToProductAtom[j][state[j]]);
			if (fragId == -1) {
				continue;
			}
			atomId = compositeIdToAtomId(valueToProductAtom[j][state[j]]);
			productAtomMap[fragId][atomId] = mapIndex;
		}
		// Every remaining atom also gets an id, because setMapMatrix indexes by map id and an id
		// of 0 would give index -1.
		iterator.setReactantSide();
		iterator.reset();
		while (iterator.hasNext()) {
			int fragId = iterator.getFragId();
			int atomId = iterator.getAtomId();
			if (reactantAtomMap[fragId][atomId] == 0) {
				reactantAtomMap[fragId][atomId] = nextMapIndex(fixedMapIndex);
			}
			iterator.next();
		}
		iterator.setProductSide();
		iterator.reset();
		while (iterator.hasNext()) {
			int fragId = iterator.getFragId();
			int atomId = iterator.getAtomId();
			if (productAtomMap[fragId][atomId] == 0) {
				productAtomMap[fragId][atomId] = nextMapIndex(fixedMapIndex);
			}
			iterator.next();
		}
	}

	private void clearInternalMaps() {
		for(int i = 0; i < MAX_FRAGMENT ; i++) {
			for(int j = 0; j < productAtomCount ; j++) {
				if(!fixedMapIndex[productAtomMap[i][j]]) {
					productAtomMap[i][j] = 0;
				}
			}
			for(int j = 0; j < reactantAtomCount ; j++) {
				if(!fixedMapIndex[reactantAtomMap[i][j]]) {
					reactantAtomMap[i][j] = 0;
				}
			}
		}
	}

	/** initializing (re-initializing) the map ids in use. called
	 * in the constructor and after mapping
	 */
	private void resetMapIndicesInUse() {
		for (int i = 0; i < MAX_MAP_INDEX; i++) {
			initialMapIndex[i] = false;
			fixedMapIndex[i] = false;
		}
	}

	private boolean find() {
		// Steps back one so that the loop re-tests the position next() just changed before moving
		// on. From a fresh start pos goes 0 to -1 and the loop begins at 0. It returns true only
		// when every position up to size - 1 passes good().
		pos--;
		boolean good = true;
		while (good && pos != size - 1) {
			pos++;
			good = good();
		}
		return good;
	}

	private boolean good() {
		// Keeps the assignment injective: no two earlier positions may pick the same product atom.
		// A widow position holding its last value means "left unmapped", so it takes no product
		// atom and is skipped.
		for (int i = 0; i < pos; i++) {
			if (isWidow[i] && state[i] == baseNumber[i] - 1) {
				continue;
			}
			if (valueToProductAtom[i][state[i]] ==
			   valueToProductAtom[pos][state[pos]]) {
				return false;
			}
		}
		return true;
	}

	private void next() {
		carry = true;
		while (carry && pos != -1) {
			// Mixed-radix odometer: each position counts from 0 to baseNumber - 1, and a wrap
			// carries into the position to its left. When position 0 wraps, pos reaches -1 with
			// carry still true, which ends the enumeration loop in setReaction.
			if (state[pos] == baseNumber[pos] - 1) {
				state[pos] = 0;
				pos--;
			} else {
				state[pos]++;
				carry = false;
			}
		}
	}

	private float calcScore() {
		setInternalMap();
		float score = 0;
		calcReactantMapMatrix();
		calcProductMapMatrix();
		for (int i = 0; i < reactantMapMatrix.length; i++) {
			// Score is minus the summed difference of bond codes between map-id pairs on the two
			// sides, so 0 means identical bonding and larger is better.
			score -= Math.abs(productMapMatrix[i] - reactantMapMatrix[i]);
		}
		return score;
	}

	private void calcReactantMapMatrix() {
		calcMapMatrix(true);
	}

	private void calcProductMapMatrix() {
		calcMapMatrix(false);
	}

	private void calcMapMatrix(boolean isReactant) {
		clearMapMatrix(isReactant);
		int moleculeCount = isReactant ?
			reaction.getReactantCount() : reaction.getProductCount();
		for (int i = 0; i < moleculeCount; i++) {
			Molecule m = isReactant ?
				reaction.getReactant(i) : reaction.getProduct(i);
			int btab[][] = m.getBtab();
			for (int j = 0; j < btab.length; j++) {
				// Only the lower triangle of btab is visited, so each bond is counted once; -1
				// marks an absent bond.
				for (int k = 0; k < j; k++) {
					if (btab[j][k] == -1) {
						continue;
					}
					// Only the low three bits of the bond flags are compared.
					int bondType = m.getBond(btab[j][k]).getFlags() & 7;
					setMapMatrix(isReactant, i, j, k, bondType);
				}
			}
		}
	}

	private void clearMapMatrix(boolean isReactant) {
		int[] matrix = isReactant ? reactantMapMatrix : productMapMatrix;
		for (int i = 0; i < matrix.length; i++) {
			matrix[i] = 0;
		}
	}

	private void setMapMatrix(boolean isReactant, int fragId, int atom1, int atom2, int bondType) {
		int map[][] = isReactant ? reactantAtomMap : productAtomMap;
		int n1 = map[fragId][atom1] - 1;
		int n2 = map[fragId][atom2] - 1;
		int matrix[] = isReactant ? reactantMapMatrix : productMapMatrix;
		if (n1 < n2) {
			// Packed lower-triangular index for map ids taken as zero-based. For map ids 5 and 3:
			// n1 = 4, n2 = 2, index 4 * 3 / 2 + 2 = 8. Both atoms must already carry a nonzero map
			// id.
			matrix[n2 * (n2 - 1) / 2 + n1] = bondType;
		} else {
			matrix[n1 * (n1 - 1) / 2 + n2] = bondType;
		}
	}

	private void saveMap(float sc) {
		// When ten maps are stored, the count drops to nine so that the tenth slot is overwritten
		// by the insertion. Scores are kept in descending order, and a new score equal to a stored
		// one goes in front of it.
		if (this.storedMapsCount == MAX_MAP_STORED) {
			this.storedMapsCount -= 1;
		}
		int i = 0;
		for (; i < this.storedMapsCount && this.scores[i] > sc; i++) {
			;
		}
		for (int j = this.storedMapsCount; j > i; j--) {
			this.scores[j] = this.scores[j - 1];
			System.arraycopy(maps[j - 1], 0, maps[j], 0, maps[j - 1].length);
		}
		this.scores[i] = sc;
		System.arraycopy(state, 0, maps[i], 0, state.length);
		storedMapsCount += 1;
	}

	private void init() {
		storedMapsCount = 0;
		preMappedAtomCount = 0;
		mcsMappedAtomCount = 0;
		maxMapIndex = 0;
		calcProblemSize();
		alloc();
		findMappedAtoms();
		// MCS seeding runs only in COMPLETE mode, with more than five product atoms not yet
		// pre-mapped and at least six carbons on the richer side.
		if (mappingMode == COMPLETE && productAtomCount - preMappedAtomCount > 5 && carbonCount >= 6) {
			perceiveMCSMaps();
		}
		// Backtracking positions are the reactant atoms that were neither pre-mapped nor fixed by
		// the MCS step.
		size = reactantAtomCount - preMappedReactantAtomCount - mcsMappedAtomCount;
		if (mappingMode == COMPLETE && size != 0 && productAtomCount != 0) {
			//initialising the backtracking (ordering, setting allowed products, etc.)
			currentSize = 0;
			iterator.setReactantSide();
			iterator.reset();
			while (iterator.hasNext()) {
				int id = idsToCompositeId(iterator.getFragId(), iterator.getAtomId());
				MolAtom a = iterator.getAtom();
				if (!isReactantAtomMapped(id) && a.isMappable()) {
					//only if this reactant atom was not mapped and it is mappable
					addAtomToBacktracking(id, a.getAtno(), a.getMassno());
				}
				iterator.next();
			}
			// The search space is the product of all candidate counts. For example, ten positions
			// with 4 candidates each give 4^10 = 1048576, above the default threshold of 1e6.
			// Setting size to 0 then skips backtracking entirely, and map() throws unless
			// pre-mapped or MCS atoms exist.
			if (estimatedComplexity() > complexityThreshold) {
				size = 0;
			}
			return;
		}
	}

	private float estimatedComplexity() {
		float product = 1.0f;
		for (int i = 0; i < size; i++) {
			product *= baseNumber[i];
		}
		return product;
	}

	private void findMappedAtoms() {
		preMappedAtomCount = 0;
		preMappedReactantAtomCount = 0;
		for (int i = 0; i < reactantAtomMap.length; i++) {
			for (int j = 0; j < reactantAtomMap[i].length; j++) {
				reactantAtomMap[i][j] = 0;
			}
		}
		for (int i = 0; i < productAtomMap.length; i++) {
			for (int j = 0; j < productAtomMap[i].length; j++) {
				productAtomMap[i][j] = 0;
			}
		}
		iterator.setReactantSide();
		iterator.reset();
		while (iterator.hasNext()) {
			int map = iterator.getAtom().getAtomMap();
			if (map == 0) {
				iterator.next();
				continue;
			}
			// Only the first product atom carrying this id is paired. Without a match the pair
			// keeps -1 on the product side.
			int productId = findMappedProductAtom(map);
			preMappedAtoms[preMappedAtomCount][0] =
				idsToCompositeId(iterator.getFragId(), iterator.getAtomId());
			preMappedAtoms[preMappedAtomCount][1] = productId;
			preMappedAtomCount += 1;
			//only reactant mapping
			preMappedReactantAtomCount += 1;
			initialMapIndex[map] = true;
			fixedMapIndex[map] = true;
			//reactant atoms
			reactantAtomMap[iterator.getFragId()][iterator.getAtomId()] = map;
			//product atoms
			if (productId != -1) {
				productAtomMap[compositeIdToFragId(productId)]
					[compositeIdToAtomId(productId)] = map;
			}
			iterator.next();
		}
		//mapped atoms occuring only at the product side
		iterator.setProductSide();
		iterator.reset();
		// Product atoms whose id has no reactant partner are recorded with -1 on the reactant
		// side, so their ids stay reserved.
		while (iterator.hasNext()) {
			int map = iterator.getAtom().getAtomMap();
			int productId = idsToCompositeId(iterator.getFragId(), iterator.getAtomId());
			if (map != 0 && !isProductAtomMapped(productId)) {
				preMappedAtoms[preMappedAtomCount][0] = -1;
				preMappedAtoms[preMappedAtomCount][1] = productId;
				preMappedAtomCount += 1;
				initialMapIndex[map] = true;
				fixedMapIndex[map] = true;
				productAtomMap[iterator.getFragId()][iterator.getAtomId()] = map;
			}
			iterator.next();
		}
	}

	private int findMappedProductAtom(int map) {
		embeddedIterator.setProductSide();
		embeddedIterator.reset();
		while (embeddedIterator.hasNext()) {
			if (embeddedIterator.getAtom().getAtomMap() == map) {
				return idsToCompositeId(embeddedIterator.getFragId(), embeddedIterator.getAtomId());
			}
			embeddedIterator.next();
		}
		return -1;
	}

	private void perceiveMCSMaps() {
		int reactantCount = reaction.getReactantCount();
		int productCount = reaction.getProductCount();
		resetMapIndex();
		int[][][] mcsMaps = new int[reactantCount][productCount][];
		boolean[][] isPairUsed = new boolean[reactantCount][productCount];
		boolean[][] isPairDone = new boolean[reactantCount][productCount];
		boolean[][] isPairOfSmallComplexity = new boolean[reactantCount][productCount];
		while(calculatePairWiseMCS(mcsMaps, isPairUsed, isPairDone,
				isPairOfSmallComplexity)) {
			// Greedy loop: each round recomputes pairwise MCS over atoms that have no id yet, then
			// takes the largest result. A pair may be chosen twice: the first use marks it used,
			// the second marks it done, and done pairs are skipped. The loop ends when no pair
			// yields an MCS.
			int maxMCSMap[] = findMaxMCS(mcsMaps, isPairUsed, isPairDone);
			int reactant = maxMCSMap[0];
			int product = maxMCSMap[1];
			appendMCSMap(reactant, product, mcsMaps[reactant][product]);
			if (isPairUsed[reactant][product]) {
				isPairDone[reactant][product] = true;
			}
			isPairUsed[reactant][product] = true;
			for (int i = 0; i < reactantCount; i++) {
				for (int j = 0; j < isPairOfSmallComplexity[i].length; j++) {
					isPairOfSmallComplexity[i][j] = false;
				}
			}
		}
	}

	/**
	 * Calculates MCS between reactant-product pairs
	 * @param mcsMaps array of mappings
	 * @param isPairUsed boolean array to indicate pairs already used
	 * @param isPairDone boolean array to indicate pairs done
	 * @param isPairOfSmallComplexity boolean array for complexity
	 * @return true if any pairwise MCS mapping has been found
	 */
	private boolean calculatePairWiseMCS(int[][][] mcsMaps, boolean[][] isPairUsed,
								 boolean[][] isPairDone, boolean[][] isPairOfSmallComplexity) {
		int reactantCount = reaction.getReactantCount();
		int productCount = reaction.getProductCount();
		int mcsResult[] = null;
		for (int reactantId = 0;reactantId < reactantCount; reactantId++) {
			Molecule reactant = reaction.getReactant(reactantId);
			for (int productId = 0; productId < productCount;productId++) {
				if (isPairUsed[reactantId][productId] &&
					isPairDone[reactantId][productId]) {
					continue; //already calculated
				}
				if (isPairOfSmallComplexity[reactantId][productId]) {
					continue; //ignored
				}
				Molecule product = reaction.getProduct(productId);
				mcsMaps[reactantId][productId] = null;
				css.setMolecules(reactant, product);
				updateAllowedAtomsInCSS(reactantId, productId);
				if (css.search()) {
					//MCS found
					mcsResult = css.getResult();
					mcsMaps[reactantId][productId] = mcsResult;
				}
			}
		}
		return mcsResult != null;
	}

	private int[] findMaxMCS(int[][][] mcsMaps, boolean[][] isPairUsed,
							 boolean[][] isPairDone) {
		int maxMCSSize = 0;
		int reactantCount = reaction.getReactantCount();
		int productCount = reaction.getProductCount();
		int maxReactant = -1;
		int maxProduct = -1;
		for (int reactantId = 0; reactantId < reactantCount; reactantId++) {
			for (int productId = 0; productId < productCount;
				productId++) {
				if (isPairUsed[reactantId][productId] &&
					isPairDone[reactantId][productId]) {
					continue; //already used
				}
				//assume the mcsMaps were calculated for the current reactant map already
				int currentMCSSize = getMCSSize(mcsMaps[reactantId][productId]);
				if (currentMCSSize > maxMCSSize) {
					maxMCSSize = currentMCSSize;
					maxReactant = reactantId;
					maxProduct = productId;
				}
			}
		}
		int result[] = new int[2];
		result[0] = maxReactant;
		result[1] = maxProduct;
		return result;
	}

	private void updateAllowedAtomsInCSS(int reactantId, int productId) {
		int map[] = reactantAtomMap[reactantId];
		for (int i = 0; i < map.length; i++) {
			if (map[i] != 0) {
				// Atoms that already carry an id are hidden from the search, so each round can
				// only match atoms still unmapped.
				css.excludeQueryAtom(i);
			}
		}
		map = productAtomMap[productId];
		for (int i = 0; i < map.length; i++) {
			if (map[i] != 0) {
				css.excludeTargetAtom(i);
			}
		}
	}

	private int getMCSSize(int[] map) {
		if (map == null) {
			return 0;
		}
		int sum = 0;
		for (int i = 0; i < map.length; i++) {
			sum += (map[i] != -1) ? 1 : 0;
		}
		return sum;
	}

	private void appendMCSMap(int reactantId, int productId, int[] map) {
		for (int atomId = 0; atomId < map.length; atomId++) {
			if (map[atomId] == -1) {
				continue;
			}
			// Atoms already mapped on either side and non-mappable atoms are skipped, so an MCS
			// result never overrides an earlier assignment.
			if (isReactantAtomMapped(idsToCompositeId(reactantId, atomId))
				|| isProductAtomMapped(idsToCompositeId(productId, map[atomId])) ||
					!reaction.getReactant(reactantId).getAtom(atomId).isMappable() ||
					!reaction.getProduct(productId).getAtom(map[atomId]).isMappable()) {
				continue;
			}
			mcsMappedAtoms[mcsMappedAtomCount][0] = idsToCompositeId(reactantId, atomId);
			mcsMappedAtoms[mcsMappedAtomCount][1] = idsToCompositeId(productId, map[atomId]);
			mcsMappedAtomCount += 1;
			int mapCode = nextMapIndex(fixedMapIndex);
			// These ids are internal and reserved only in fixedMapIndex; setFullMap hands out the
			// final ids for MCS pairs again from initialMapIndex.
			fixedMapIndex[mapCode] = true;
			reactantAtomMap[reactantId][atomId] = mapCode;
			productAtomMap[productId][map[atomId]] = mapCode;
		}
	}

	private boolean isReactantAtomMapped(int atomId) {
		return isAtomMapped(atomId, 0);
	}

	private boolean isProductAtomMapped(int atomId) {
		return isAtomMapped(atomId, 1);
	}

	private boolean isAtomMapped(int atomId, int reaction_side) {
		for (int i = 0; i < preMappedAtomCount; i++) {
			if (preMappedAtoms[i][reaction_side] == atomId) {
				return true;
			}
		}
		for (int i = 0; i < mcsMappedAtomCount; i++) {
			if (mcsMappedAtoms[i][reaction_side] == atomId) {
				return true;
			}
		}
		return false;
	}

	private void addAtomToBacktracking(int fromAtomId, int atno, int massno) {
		int currentPosition = 0;
		embeddedIterator.setProductSide();
		embeddedIterator.reset();
		MolAtom a;
		while (embeddedIterator.hasNext()) {
			a = embeddedIterator.getAtom();
			if (a.getAtno() == atno && a.getMassno() == massno) {
				int productAtomId = idsToCompositeId(embeddedIterator.getFragId(),
													 embeddedIterator.getAtomId());
				//only if this product atom was not mapped yet and it is mappable
				if (!isProductAtomMapped(productAtomId) && a.isMappable()) {
					productAtoms[currentPosition++] = productAtomId;
				}
			}
			embeddedIterator.next();
		}
		//isWidow: there are more unmapped reactant atoms than unmapped product atoms
		//of this type (atno and massno), so this reactant atom may remain unmapped
		boolean isAtomNumberWidow = getAtomCount(atno, massno, false) >
			getAtomCount(atno, massno, true);
		currentPosition += isAtomNumberWidow ? 1 : 0;
		//positions are kept ordered by the number of candidates
		int place = 0;
		// Insertion keeps positions sorted by ascending candidate count, so the positions with
		// fewest choices come first and the odometer fails early on them.
		for (; place < currentSize && baseNumber[place] < currentPosition; place++) {
			;
		}
		// moving elements to ensure there is a place for the new elements
		for (int i = currentSize; i > place; i--) {
			baseNumber[i] = baseNumber[i - 1];
			isWidow[i] = isWidow[i - 1];
			positionToReactantAtom[i] = positionToReactantAtom[i - 1];
			System.arraycopy(valueToProductAtom[i - 1], 0, valueToProductAtom[i], 0,
							 valueToProductAtom[i - 1].length);
		}
		isWidow[place] = isAtomNumberWidow;
		//the reactant atom can be mapped to the current product atoms..
		baseNumber[place] = currentPosition;
		positionToReactantAtom[place] = fromAtomId;
		//..in valueToProductAtom array.
		System.arraycopy(productAtoms, 0, valueToProductAtom[place], 0,
						 currentPosition - (isAtomNumberWidow ? 1 : 0));
		currentSize += 1;
	}
	/**
	 * Restarts the allocation of atom-map ids.
	 */
	private void resetMapIndex() {
		currentMapIndex = 0;
	}

	/**
	 * Gives the next atom-map id that is not marked as in use.
	 * @param mapIndexInUse map ids in use
	 * @return an unused atom-map id
	 */
	private int nextMapIndex(boolean[] mapIndexInUse) {
		do {
			// Ids run on from the last one handed out, until resetMapIndex sets the counter back
			// to 0. Id 0 means "unmapped" and is never returned.
			currentMapIndex += 1;
		} while (mapIndexInUse[currentMapIndex] || currentMapIndex == 0);
		return currentMapIndex;
	}
	/**
	 * Gives back how many not yet mapped atoms with the given atomic number and mass number
	 * occur on the product side (if productSide is true) or on the reactant side
	 * (if productSide is false).
	 * @param atno atomic number
	 * @param massno mass number
	 * @param productSide specifies the side of the reaction to use
	 * @return number of occurrences of a given atom type on one side of the reaction
	 */
	private int getAtomCount(int atno, int massno, boolean productSide) {
		int count = 0;
		// setSide expects "is reactant side", hence the negation.
		embeddedIterator.setSide(!productSide);
		embeddedIterator.reset();
		MolAtom a;
		while (embeddedIterator.hasNext()) {
			a = embeddedIterator.getAtom();
			if(a.getAtno() == atno && a.getMassno() == massno) {
				int atomId =
					idsToCompositeId(embeddedIterator.getFragId(), embeddedIterator.getAtomId());
				// Side index 1 checks the product column of the mapped pairs, 0 the reactant
				// column.
				if (!isAtomMapped(atomId, productSide ? 1 : 0)) {
					count += 1;
				}
			}
			embeddedIterator.next();
		}
		return count;
	}

	private int idsToCompositeId(int from, int to) {
		// Packs a fragment index and an atom index into one int: the fragment sets a single bit at
		// or above bit 10 and the atom index fills the low ten bits, so the atom index must stay
		// below 1024 and the fragment below 6. Example: fragment 2, atom 7 gives (1024 << 2) + 7 =
		// 4103.
		return (MAX_FRAGMENT_ATOM << from) + to;
	}

	private int compositeIdToFragId(int key) {
		// Inverts idsToCompositeId through the LOG table: 4103 >> 10 is 4 and LOG[4] is 2. Every
		// valid composite id is at least 1024, so a key of 0 yields -1 here; callers test for -1
		// to skip such slots.
		return LOG[key >> 10];
	}

	private int compositeIdToAtomId(int key) {
		// Low ten bits of the composite id: 4103 % 1024 is 7.
		return key % MAX_FRAGMENT_ATOM;
	}

	/**
	 * Counts the atoms on both sides of the reaction, the carbon atoms on the richer side,
	 * and determines the upper bound of atom-map ids.
	 * @see AutoMapper#setComplexityThreshold(float)
	 */
	private void calcProblemSize() {
		//counting atoms on the both sides
		reactantAtomCount = 0;
		for (int i = 0; i < reaction.getReactantCount(); i++) {
			Molecule m = reaction.getReactant(i);
			reactantAtomCount += m.getAtomCount();
		}
		productAtomCount = 0;
		for (int i = 0; i < reaction.getProductCount(); i++) {
			Molecule m = reaction.getProduct(i);
			productAtomCount += m.getAtomCount();
		}
		//number of carbon atoms on the reactant and on the product side
		int maxReactantCarbon = 0;
		//determining the greatest atom map code used in this reaction
		iterator.setReactantSide();
		iterator.reset();
		while (iterator.hasNext()) {
			MolAtom a = iterator.getAtom();
			if (a.getAtomMap() > maxMapIndex) {
				maxMapIndex = iterator.getAtom().getAtomMap();
			}
			maxReactantCarbon += (a.getAtno() == 6) ? 1 : 0;
			iterator.next();
		}
		int maxProductCarbon = 0;
		iterator.setProductSide();
		iterator.reset();
		while (iterator.hasNext()) {
			MolAtom a = iterator.getAtom();
			if (a.getAtomMap() > maxMapIndex) {
				maxMapIndex = iterator.getAtom().getAtomMap();
			}
			maxProductCarbon += (a.getAtno() == 6) ? 1 : 0;
			iterator.next();
		}
		carbonCount = Math.max(maxReactantCarbon, maxProductCarbon);
		// Upper bound on any id handed out: the largest existing id plus one per atom. For
		// example, largest id 3 with 10 reactant and 12 product atoms gives 26, and a matrix of 26
		// * 25 / 2 = 325 cells.
		maxMapIndex += 1 + productAtomCount + reactantAtomCount;
	}

	// memory allocation. avoid reorganisation of reactant and product arrays
	private void alloc() {
		int prodMatrixSize = maxMapIndex * (maxMapIndex - 1) / 2;
		// Arrays are reused while large enough and only grow, so one instance can map several
		// reactions.
		if (this.state == null || this.state.length < this.reactantAtomCount) {
			this.state = new int[this.reactantAtomCount];
			this.baseNumber = new int[this.reactantAtomCount];
			this.isWidow = new boolean[this.reactantAtomCount];
			this.positionToReactantAtom = new int[this.reactantAtomCount];
			this.valueToProductAtom = new int[this.reactantAtomCount][this.productAtomCount + 1];
			this.productAtomMap = new int[MAX_FRAGMENT][this.productAtomCount];
			this.reactantAtomMap = new int[MAX_FRAGMENT][this.reactantAtomCount];
			this.productAtoms = new int[this.productAtomCount];
			this.maps = new int[MAX_MAP_STORED][this.reactantAtomCount];
			this.preMappedAtoms = new int[maxMapIndex][2];
			this.mcsMappedAtoms = new int[this.reactantAtomCount][2];
			this.scores = new float[MAX_MAP_STORED];
			this.reactantMapMatrix = new int[prodMatrixSize];
			this.productMapMatrix = new int[prodMatrixSize];
		} else {
			int minProductAtomSlots = productAtomMap[0].length;
			for(int i = 1 ; i < MAX_FRAGMENT; i++) {
				if(minProductAtomSlots > productAtomMap[i].length) {
					minProductAtomSlots = productAtomMap[i].length;
				}
			}
			if(productAtomCount > minProductAtomSlots) {
				this.valueToProductAtom = new int[this.state.length][this.productAtomCount + 1];
				this.preMappedAtoms = new int[this.reactantAtomCount + this.productAtomCount][2];
				this.productAtomMap = new int[MAX_FRAGMENT][this.productAtomCount];
				this.productAtoms = new int[this.productAtomCount];
			}
			if (prodMatrixSize > this.productMapMatrix.length) {
				this.productMapMatrix = new int[prodMatrixSize];
				this.reactantMapMatrix = new int[prodMatrixSize];
			}
		}
	}

	protected void dump() {
		System.err.println("=== dump ===");
		System.err.println("size = " + size);
		System.err.println("reactantAtomCount = " + reactantAtomCount);
		System.err.println("productAtomCount = " + productAtomCount);
		System.err.println("maxMapIndex = " + maxMapIndex);
		System.err.println("preMappedAtomCount = " + preMappedAtomCount);
		System.err.println("mcsMappedAtomCount = " + mcsMappedAtomCount);
		System.err.print("preMappedAtoms = ");
		for (int i = 0; i < preMappedAtomCount; i++) {
			System.err.print(compositeIdToString(preMappedAtoms[i][0]) + " -> " +
			   compositeIdToString(preMappedAtoms[i][1]) + " ");
		}
		System.err.println();
		System.err.print("mcsMappedAtoms = ");
		for (int i = 0; i < mcsMappedAtomCount; i++) {
			System.err.print(compositeIdToString(mcsMappedAtoms[i][0]) + " -> " +
			   compositeIdToString(mcsMappedAtoms[i][1]) + " ");
		}
		System.err.println();
		iterator.setReactantSide();
		iterator.reset();
		while (iterator.hasNext()) {
			System.err.println("reactantAtomMap[ " + iterator.getFragId() +
				" ][ " + iterator.getAtomId() + " ] = " +
				reactantAtomMap[iterator.getFragId()][iterator.getAtomId()]);
			iterator.next();
		}
		iterator.setProductSide();
		iterator.reset();
		while (iterator.hasNext()) {
			System.err.println("productAtomMap[ " + iterator.getFragId() +
				" ][ " + iterator.getAtomId() + " ] = " +
				productAtomMap[iterator.getFragId()][iterator.getAtomId()]);
			iterator.next();
		}
		System.err.print("state = ");
		for (int i = 0; i < size; i++) {
			System.err.print(state[i] + ", ");
		}
		System.err.println();
		System.err.print("baseNumber = ");
		for (int i = 0; i < size; i++) {
			System.err.print(baseNumber[i] + ", ");
		}
		System.err.println();
		System.err.print("positionToReactantAtom = ");
		for (int i = 0; i < size; i++) {
			System.err.print(compositeIdToString(positionToReactantAtom[i]) + ", ");
		}
		System.err.println();
		System.err.println("valueToProductAtom = ");
		for (int i = 0; i < size; i++) {
			for (int j = 0; j < baseNumber[i]; j++) {
				System.err.print(compositeIdToString(valueToProductAtom[i][j]) + ", ");
			}
			System.err.println();
		}
		System.err.println("productMapMatrix[][] = ");
		for (int i = 0; i < maxMapIndex; i++) {
			for (int j = 0; j < i; j++) {
				System.err.print(productMapMatrix[i * (i - 1) / 2 + j] + " ");
			}
			System.err.println();
		}
		System.err.println("reactantMapMatrix[][] = ");
		for (int i = 0; i < maxMapIndex; i++) {
			for (int j = 0; j < i; j++) {
				System.err.print(reactantMapMatrix[i * (i - 1) / 2 + j] + " ");
			}
			System.err.println();
		}
		System.err.println("maps=");
		for (int i = 0; i < storedMapsCount; i++) {
			System.err.print("scores[" + i + "]=" + scores[i] + " map = ");
			for (int j = 0; j < size; j++) {
				System.err.print(compositeIdToString(positionToReactantAtom[j]) + "->" +
				   compositeIdToString(valueToProductAtom[j][maps[i][j]]) + ", ");
			}
			System.err.println();
		}
		System.err.println("=== ---- ===");
	}

	private String compositeIdToString(int id) {
		if (id == -1) {
			return "-1";
		}
		return compositeIdToFragId(id) + ":" + compositeIdToAtomId(id);
	}

	private class RxnMoleculeAtomIterator {

		private RxnMolecule react;

		private boolean reactantSide;

		private int fragId = -1;

		private int atomId = -1;

		public RxnMoleculeAtomIterator() {
		}

		public void setRxnMolecule(RxnMolecule rxn) {
			this.react = rxn;
			reset();
		}

		public void setReactantSide() {
			this.reactantSide = true;
		}

		public void setProductSide() {
			this.reactantSide = false;
		}

		public void setSide(boolean isReactantSide) {
			this.reactantSide = isReactantSide;
		}

		//serves the iterating process
		public void reset() {
			fragId = 0;
			atomId = 0;
		}

		public boolean hasNext() {
			if (fragId >= (reactantSide ? react.getReactantCount() : react.getProductCount())) {
				return false;
			}
			Molecule frag = reactantSide ? react.getReactant(fragId) : react.getProduct(fragId);
			if (atomId < frag.getAtomCount()) {
				return true;
			}
			// At the end of a fragment there are still atoms left if another fragment follows;
			// next() performs the move into it.
			return (fragId + 1 < (reactantSide ? react.getReactantCount() : react.getProductCount()));
		}

		public int getFragId() {
			return fragId;
		}

		public int getAtomId() {
			return atomId;
		}

		public MolAtom getAtom() {
			return reactantSide ? react.getReactant(fragId).getAtom(atomId) :
					react.getProduct(fragId).getAtom(atomId);
		}

		//serves the iterating process
		public void next() {
			Molecule frag = reactantSide ? react.getReactant(fragId) : react.getProduct(fragId);
			atomId += 1;
			if (atomId == frag.getAtomCount()) {
				atomId = 0;
				fragId += 1;
			}
		}
	}
}
