package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Represents a full reaction with
 * <br>&#160;&#160;&#160;- Reactants
 * <br>&#160;&#160;&#160;- Products
 * <br>&#160;&#160;&#160;- Agents
 *
 * <br>There is a <I>floating point reactionarrow</I> joining the
 * reactants with the products. Agents are arranged above or under
 * the reaction arrow such that the distance of the <I>projection</I>
 * of their geometric center onto the arrow is in range (0.0, 1.0).
 * (The arrow starts at 0.0 and ends at 1.0)
 */
public class RxnMolecule extends Molecule
{
    /**
     * The index in this array is the arrow type value; getReactionArrowTypeName indexes it
     * directly, so an out-of-range type throws.
     */
    private static final String[] ARROW_TYPE_NAMES = new String[] {
		    "DEFAULT",
		    "RESONANCE",
		    "RETROSYNTHETIC",
		    "EQUILIBRIUM"
    };
	
    private static final long serialVersionUID = -2863036104564183121L;

	/**
	 * An empirical given distance between graphical centers of
     * reactants and products.
     */
    private static final double ODIST = 7.7;

    /**
     * The number of the different types of structures.
     */
    public static final int TYPE_COUNT = 3;

    /**
     * The type of the reactants. 
     */
    public static final int REACTANTS = 0;

    /**
     * The type of the products. 
     */
    public static final int PRODUCTS = 1;

    /**
     * The type of the agents.  
     */
    public static final int AGENTS = 2;

    /**
     * Flag to be OR'ed with the type to get
     * the Rgrouped version of the reactants, products or agents.
     */
    public static final int RGROUPED = 4;

    /**
     * A bitmask which extracts the structure type from a type value.
     */
    public static final int TYPE_MASK = 3;

    /**
     * The three types of structures:<br>
     * - reactants,<br>
     * - products and<br>
     * - agents.
     */
    private transient Vector[] strucVectors = null;
    
	/**
     * Where the reactant vector joins the center line.
     */
    private transient DPoint3 reactantsEdgePoint = new DPoint3(0.0, 0.0, 0.0);

    /**
     * Where the product vector starts from the center line.
     */
    private transient DPoint3 productsEdgePoint = new DPoint3(0.0, 0.0, 0.0);
    
    /**
     * Grinv coordinate changecount when the reactants/products edgepoints
     * were calculated.
     */
    private transient long reactionEdgePointsGrinvCC = -1;
    
    /**
     * Grinv coordinate changecount when calculating if the rxn is complete or not.
     */

    private transient long reactionCompleteGrinvCC = -1;

    /**
     * Indicates whether the rxn is complete with regards to to atom types and
     * the number of atoms with all possible molecular scopes.
     */
    private transient boolean reactionComplete = false;
    
    /**
     * Geometrical centers of structures.
     */
    private transient DPoint3[][] componentCenters = null;

    /**
     * Starting and ending points for the arrow joining reactants and products.
     */
    private transient DPoint3[] arrowPoints = null;

    /**
     * The type of the reaction arrow
     */
    private transient int arrowType = 0;

    /**
     * Checks the emptiness of the reaction which contains no reactants,
     * no products and no agents.
     *
     * @return true if the reaction contains no structures of any type.
     */
    public boolean isEmpty()
    {
        // Only the three structure vectors are checked; flags added to a type do not matter here.
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            if (getStructureCount(i) != 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false, as this is always a Reaction, no matter how simple or complex it is.
     *
     * @return false!
     */
    public boolean isAtom()
    {
        return false;
    }

    /**
     * Returns false, as this is always a Reaction, no matter how simple or complex it is.
     *
     * @return false!
     */
    public boolean isBond()
    {
        return false;
    }

    /**
     * Returns true, as this is always a Reaction, no matter how simple or complex it is.
     *
     * @return true!
     */
    public boolean isReaction()
    {
        return true;
    }
    
    /**
     * Returns the formula of this reaction, the components of the reaction are
     * separated by the &quot;->&quot; symbol:
     *
     * @return the formula of this reaction
     */
    public String getFormula()
    {
    	StringBuffer sbf = new StringBuffer();

    	appendFormula(sbf, REACTANTS);
    	sbf.append("->");

    	// The agent section and its second "->" appear only when there are agents. Example:
    	// "A+B->C->D" has agents C, and "A->D" has none.
    	if (getStructureCount(AGENTS) != 0)
    	{
    		appendFormula(sbf, AGENTS);
    		sbf.append("->");
    	}

    	appendFormula(sbf, PRODUCTS);
    	
    	return sbf.toString();
    }
    
    /**
     * Returns the mass of the reactants of this reaction.
     *
     * @return the mass of the reactants of the reaction
     */
    public double getMass()
    {
    	// Only reactants are summed; products and agents do not contribute.
    	double mass = 0;
    	
    	for (int i = 0; i < getReactantCount(); i++)
    	{
    		mass += getReactant(i).getMass();
    	}

        return mass;
    }
    
    private void appendFormula(StringBuffer sbf, int index)
    {
    	for (int i = 0; i < getStructureCount(index); i++)
    	{
    		if (i > 0)
    		{
    			sbf.append('+');
    		}
    		sbf.append(getStructure(index, i).getFormula());
    	}
    }

    /**
     * Tries to extract a an RxnMolecule from a CGraph. If the argument is not a
     * Molecule, null is returned. If the argument is a Molecule B with (<tt>B.isReaction()</tt>
     * and <tt>B instanceof RgMolecule</tt>), it returns the root RxnMolecule.
     * @param g the CGraph instance to extract the reaction from
     * @return the extracted RxnMolecule instance, or null
     */
    public static RxnMolecule getReaction(CGraph g)
    {
        if (g instanceof Molecule)
        {
            Molecule ru = ((Molecule)g).getSimplifiedMolecule();

            if (ru instanceof RgMolecule)
            {
                ru = ((RgMolecule)ru).getRoot();
            }
            if (ru instanceof RxnMolecule)
            {
                return (RxnMolecule)ru;
            }
        }
        return null;
    }

    /**
     * Returns the number of reactants of this RxnMolecule.
     *
     * @return the number of reactants for this RxnMolecule
     */
    public int getReactantCount()
    {
        return getStructureCount(REACTANTS);
    }

    /**
     * Returns the number of products of this RxnMolecule.
     *
     * @return the number of products for this RxnMolecule
     */
    public int getProductCount()
    {
        return getStructureCount(PRODUCTS);
    }

    /**
     * Returns the number of agents of this RxnMolecule.
     *
     * @return the number of agents for this RxnMolecule
     */
    public int getAgentCount()
    {
        return getStructureCount(AGENTS);
    }

    /**
     * Returns the number of the required structure type (reactants, products or agents).
     *
     * @param type always one of the following: REACTANTS, PRODUCTS or AGENTS.
     * @return the number of the required structure type
     */
    public int getStructureCount(final int type)
    {
        if (strucVectors == null)
        {
            return 0;
        }
        // The type is masked with TYPE_MASK, so REACTANTS|RGROUPED counts the same as REACTANTS.
        Vector v = strucVectors[type & TYPE_MASK];
        if (v == null)
        {
            return 0;
        }
        return v.size();
    }

    /**
     * Returns the required fragment of this RxnMolecule as a reactant.
     *
     * @param index the index of the required fragment
     * @return the required fragment of this RxnMolecule as a reactant.
     */
    public Molecule getReactant(final int index)
    {
        return getStructure(REACTANTS, index);
    }
    /**
     * Returns the required fragment of this RxnMolecule as a product.
     *
     * @param index the index of the required fragment
     * @return the required fragment of this RxnMolecule as a product.
     */
    public Molecule getProduct(final int index)
    {
        return getStructure(PRODUCTS, index);
    }

    /**
     * Returns the required fragment of this RxnMolecule as an agent.
     *
     * @param index the index of the required fragment
     * @return the required fragment of this RxnMolecule as an agent.
     */
    public Molecule getAgent(final int index)
    {
        return getStructure(AGENTS, index);
    }

    /**
     * Returns the required fragment of this RxnMolecule with the
     * required structure type.
     *
     * @param type the type of the fragment: REACTANT, PRODUCT, AGENT,
     * REACTANT.|RGROUPED, PRODUCT.|RGROUPED, AGENT.|RGROUPED
     * @param index the index of the required fragment
     * @return the required fragment of this RxnMolecule with the
     *   required structure type.
     */
    public Molecule getStructure(final int type, final int index)
    {
        // The type is masked, so a flag such as RGROUPED does not index past the three vectors.
        // This throws if strucVectors or that vector is null; check getStructureCount first.
        Molecule ruMol = (Molecule)strucVectors[type & TYPE_MASK].elementAt(index);
        if ((type & RGROUPED) != 0)
        {
            CGraph root = getParent();
            if (root instanceof RgMolecule)
            {
                if (((RgMolecule)root).getRgroupCount() > 0)
                {
                    // The R-grouped variant is built on a fresh copy, so the stored structure is
                    // never modified. Without R-groups in the parent, the stored instance itself
                    // is returned.
                    Molecule r = (Molecule)ruMol.newInstance();
                    ruMol.clonelesscopy(r);
                    Molecule r1 = ((RgMolecule)root).addRgroupsTo(r);
                    r1.setInputFormat(ruMol.getInputFormat());
                    return r1;
                }
            }
        }
        return ruMol;
    }

    /**
     * Returns the geometric center of the required structure.
     *
     * @param type either REACTANTS or PRODUCTS or AGENTS.
     * @param index the index of the required fragment.
     * @return the geometric center of the required structure.
     */
    public DPoint3 getCenter(final int type, final int index)
    {
        // Centers are cached together with the edge points and share the same change-count stamp.
        if (componentCenters == null || grinvCC != reactionEdgePointsGrinvCC)
        {
            recalcReactionEdgePoints();
        }
        // A copy is returned so that callers cannot alter the cached center.
        return new DPoint3(componentCenters[type & TYPE_MASK][index]);
    }

    /**
     * Returns the coordinates of the reaction arrow.
     *
     * @return the coordinates of the reaction arrow
     */
    private DPoint3[] getReactionArrow0()
    {
        DPoint3[] arrow = new DPoint3[2];
        if(arrowPoints != null)
        {
            arrow[0] = new DPoint3(arrowPoints[0]);
            arrow[1] = new DPoint3(arrowPoints[1]);
        }
        else
        {
            arrow[0] = getReactantsEdge();
            arrow[1] = getProductsEdge();
        }
        return arrow;
    }

    /**
     * Sets the current reaction arrow to the specified (non null) one.
     *
     * @param arrow sets the current reaction arrow to the specified (non null) one
     */
    private void setReactionArrow0(DPoint3[] arrow)
    {
        if(arrowPoints == null)
        {
            arrowPoints = new DPoint3[2];
        }
        arrowPoints[0] = new DPoint3(arrow[0]);
        arrowPoints[1] = new DPoint3(arrow[1]);
    }

    public void setReactionArrow0()
    {
		if(arrowPoints == null)
			arrowPoints = new DPoint3[2];
        arrowPoints[0] = getReactantsEdge();
        arrowPoints[1] = getProductsEdge();
	}
    
    /**
     * Redistributes all structures among the three structure-vectors
     * according to their position relative to the reaction arrow.
     */
    private void rebuildStructures0()
    {
        if(arrowPoints == null)
        {
            // The arrow is frozen from the current edge points before regrouping. Without this,
            // the edge points would be recomputed from the structure groups that are being
            // reassigned.
            arrowPoints = getReactionArrow0();
        }

		// The parent's change count is bumped so that its cached values are recalculated.
		if(parentGraph != null)
			parentGraph.grinvCC++;
        if(strucVectors == null) return;

        final int countRuAndPu = getReactantCount();
        final int countPu = getProductCount();
        final int countAg = getAgentCount();
        final int countAll = countRuAndPu + countPu + countAg;

        Vector allStructures = new Vector(countAll);
        for(int i = 0; i < countAll; i++)
        {
            if(i < countRuAndPu) allStructures.addElement(strucVectors[REACTANTS].elementAt(i));
            else if(i < (countRuAndPu + countPu)) allStructures.addElement(strucVectors[PRODUCTS].elementAt(i-countRuAndPu));
            else allStructures.addElement(strucVectors[AGENTS].elementAt(i-countRuAndPu-countPu));
        }

        strucVectors[0] = new Vector();
        strucVectors[1] = new Vector();
        strucVectors[2] = new Vector();
        double[][] distances = new double[TYPE_COUNT][];
        distances[0] = new double[countAll];
        distances[1] = new double[countAll];
        distances[2] = new double[countAll];

        for (int i = 0; i < countAll; i++)
        {
            Molecule current = (Molecule)allStructures.elementAt(i);
            DPoint3 p = current.calcCenter();
            double d = determineArrowDistance(p.x, p.y, p.z, this.arrowPoints);
            // A projection of 0 or less means reactant, 1 or more means product, and values
            // strictly in between mean agent, matching determineType. Example: with the arrow from
            // (0,0,0) to (10,0,0), a center at x = 5 gives d = 0.5 and is classified as an agent.
            int type = d <= 0 ? REACTANTS : (d < 1 ? AGENTS : PRODUCTS);
            // Within each type, distances is filled in the same order the structures are appended,
            // so index k of distances[type] always holds the key for element k of
            // strucVectors[type].
            distances[type][strucVectors[type].size()] = d;
            strucVectors[type].addElement(current);
        }

        for (int i = 0; i < TYPE_COUNT; i++)
        {
            // A type that received no structures is stored as null rather than as an empty Vector;
            // getStructureCount and every loop over the vectors check for null.
            if (strucVectors[i].isEmpty())
            {
                strucVectors[i] = null;
            }
            else
            {
                sortStructures(strucVectors[i], distances[i]);
            }
        }

        componentCenters = null;
        // componentCenters is cleared and grinvCC is bumped so that centers, edge points and the
        // completeness check are all recomputed after regrouping.
        grinvCC++;
    }

    /**
     * Rebuilds the reactants, products and the agents from the new set of
     * the arrowpoints.
     *
     * @param arrow a set of new arrow points
     * @param type   the type of the reaction arrow
     */
    private void rebuildStructures0(DPoint3[] arrow, int type)
    {
        setReactionArrow0(arrow);
        setReactionArrowType(type);
        rebuildStructures0();
    }

    /**
     * Returns the type of the reaction arrow. 
     * The default type is returned, if this flag is not set.
     */
    public int getReactionArrowType()
    {
        return arrowType;
    }

    /**
     * Returns the name of the reaction arrow type.
     */
    public String getReactionArrowTypeName()
    {
        return ARROW_TYPE_NAMES[arrowType];
    }

    /**
     * Sets the reactionarrow type.
     */
    public void setReactionArrowType(int arrowType)
    {
        this.arrowType = arrowType;
    }

    /**
     * Sets the reactionarrow type.
     */
    public void setReactionArrowType(String arrowType)
    {
        for (int i = 0; i < ARROW_TYPE_NAMES.length; ++i)
        {
            if (ARROW_TYPE_NAMES[i].equalsIgnoreCase(arrowType))
            {
                this.arrowType = i;
                return;
            }
        }
        throw new IllegalArgumentException("Invalid arrow type name: " + arrowType);
    }

    /**
     * Returns a copy of the two points defining the reaction arrow.
     *
     * @return a copy of the two points defining the reaction arrow
     */
    public DPoint3[] getReactionArrow()
    {
        return getReactionArrow0();
    }

    /**
     * Sets the endpoints of the reaction arrow to the given ones.
     */
    public void setReactionArrow(DPoint3[] newArrowPoints)
    {
        setReactionArrow0(newArrowPoints);
    }

    /**
     * Sets the endpoints of the reaction arrow to the current
     * endpoints of the left/right reactants groups.
     */
    public void setReactionArrow()
    {
        setReactionArrow0();
    }

    /**
     * Recalculates the reaction arrow endpoints.
     */
    public void recalcReactionArrow()
    {
        grinvCC++;
        setReactionArrow0();
    }
	
	/**
     * Rebuild the reactants, products and the agents from the current set of
     * the arrowpoints.
     */
    public void rebuildStructures()
    {
        rebuildStructures0();
    }

    /**
     * Rebuilds the reactants, products, agents from the new set of
     * the arrowpoints.
     *
     * @param arrowPointsAfter a set of new arrow points
     * @param type the type of the reaction arrow
     */
    public void rebuildStructures(DPoint3[] arrowPointsAfter, int type)
    {
        rebuildStructures0(arrowPointsAfter, type);
    }

	/**
	 * Returns the fragment of the specified type that contains the specified node/edge.
	 *
	 * @param o the node/edge
	 * @param type the structure type
	 */
	private Molecule whichStructureContains(Object o, int type)
	{
		if(o == null) return null;
        for (int i = getStructureCount(type)-1; i >= 0; i--)
        {
            Molecule a = getStructure(type, i);
            if(a.contains(o)) return a;
        }
        return null;
    }

	/**
	 * Returns the fragment that contains the specified node/edge.
	 *
	 * @param o the node/edge
	 */
	private Molecule whichStructureContains(Object o)
	{
		if(o == null || strucVectors == null) return null;
		for (int i = 0; i < strucVectors.length; i++)
		{
			Molecule a = whichStructureContains(o, i);
			if(a != null) return a;
		}
		return null;
    }

	/**
	 * Returns the fragment of the specified type that contains this node
	 * or one of its ligands.
	 *
	 * @param node the node
	 * @param type the structure type
	 */
	private Molecule whichStructureShouldContain(CNode node, int type)
	{
		if(node == null) return null;
		Molecule mol = whichStructureContains(node, type);
		if(mol != null) return mol;
		for (int i = node.getEdgeCount()-1; i >= 0; i--)
		{
			mol = whichStructureContains(node.getLigand(i), type);
			if(mol != null) return mol;
		}
		return null;
	}

	/**
	 * Returns the fragment that contains this node or one of its ligands.
	 *
	 * @param node the node
	 */
	private Molecule whichStructureShouldContain(CNode node)
	{
		if(node == null || strucVectors == null) return null;
		for (int i = 0; i < strucVectors.length; i++)
		{
			Molecule a = whichStructureShouldContain(node, i);
			if(a != null) return a;
		}
		return null;
	}

	/**
	 * Returns the fragment of the specified type that should contain the
	 * nodes of this graph.
	 *
	 * @param edge the graph
	 * @param type the structure type
	 */
	private Molecule whichStructureShouldContain(CGraph edge, int type)
	{
		if(edge == null) return null;
		for (int i = 0; i < edge.getNodeCount(); i++)
		{
			Molecule n = whichStructureShouldContain(edge.getNode(i), type);
			if(n != null) return n;
		}
		return null;
	}

	/**
	 * Returns the fragment that should contain the nodes of this graph.
	 *
	 * @param edge the graph
	 */
	private Molecule whichStructureShouldContain(CGraph edge)
	{
		if(edge == null || strucVectors == null) return null;
		for (int i = 0; i < strucVectors.length; i++)
		{
			Molecule a = whichStructureShouldContain(edge, i);
			if(a != null) return a;
		}
		return null;
	}

	/**
	 * Calculates the geometric center of all structures of type 'type' in this
	 * reaction.
	 *
	 * @param type the type of the structures which should be scanned
	 */
	private DPoint3 calcCenter(final int type)
	{
		if(strucVectors == null) return null;
		Vector v = strucVectors[type];
		if(v == null || v.size() == 0) return null;
		DPoint3 center = new DPoint3(0.0, 0.0, 0.0);
		int ac = 0;
		for (int i = v.size()-1; i >= 0; i--)
		{
			Molecule st = (Molecule)v.elementAt(i);
			for (int j = st.getAtomCount()-1; j >= 0; j--)
			{
				MolAtom a = st.getAtom(j);
				center.x += a.getX();
				center.y += a.getY();
				center.z += a.getZ();
				ac++;
			}
		}
		// The caller must ensure the vector holds at least one atom. With only atomless structures
		// ac stays 0, and the division yields NaN.
		center.x /= (double)ac;
		center.y /= (double)ac;
		center.z /= (double)ac;
		return center;
	}

    /**
     * Calculates the horizontal or vertical extent of the group of structures.
     *
     * @param type the type of the structures which should be scanned
     * @param first true for the x extent, false for the y extent
     */
    private double calcSize(final int type, boolean first)
    {
		if(strucVectors == null) return 0;
		double smallest = 0;
		double greatest = 0;
		Vector v = strucVectors[type];
		if(v != null)
		{
			int ac = 0;
            double cv;
			for (int i = v.size()-1; i >= 0; i--)
			{
				Molecule st = (Molecule)v.elementAt(i);
				for (int j = st.getAtomCount()-1; j >= 0; j--)
				{
					MolAtom a = st.getAtom(j);
                    if(first)
                    {
                        cv = a.getX();
                    }
                    else
                    {
                        cv = a.getY();
                    }
					// The first atom seeds both extremes. With no atoms, the extent is 0.
					if(ac == 0)
					{
						smallest = cv;
						greatest = cv;
						ac++;
					}
					if(cv > greatest) greatest = cv;
					if(cv < smallest) smallest = cv;
				}
			}
		}
		return greatest - smallest;
	}

    /**
     * Calculates horizontal width of the group of structures.
     *
     * @param type the type of the structures which should be scanned
     */
    private double calcXSize(final int type)
    {
        return calcSize(type, true);
    }
    
    /**
     * Calculates vertical height of the group of structures.
     *
     * @param type the type of the structures which should be scanned
     */
    private double calcYSize(final int type)
    {
        return calcSize(type, false);
    }

	/**
	 * Backup default value if nothing was found
	 */
	private double defval(int type, double co)
	{
		double dflt = 0.0;
		if(type == PRODUCTS) dflt =  1.0;
		else if(type == AGENTS && co == 1.0) dflt = 1.0;
		return dflt;
	}

	/**
	 * Returns the extreme projection parameter of the atoms of the given type
	 * onto the line from start to end: the maximum if co is 1.0, the minimum
	 * if co is -1.0.
	 */
	private double calcUMaxOrMin(DPoint3 start, DPoint3 end, int type, double co)
	{
		// When a group is missing, the fallback puts reactants at 0 and products at 1. For agents,
		// the fallback is 1 only when co is 1, and 0 otherwise.
		if(strucVectors == null) return defval(type, co);
		Vector v = strucVectors[type];
		if(v == null || v.size() == 0) return defval(type, co);
		final double dx = end.x - start.x;
		final double dy = end.y - start.y;
		final double dz = end.z - start.z;
		final double denom = dx*dx+dy*dy+dz*dz;
		// An arrow of zero length has no direction to project onto, so 0 is returned instead of
		// dividing by zero.
		if(denom == 0.0) return 0.0;
		final double kx = dx/denom;
		final double ky = dy/denom;
		final double kz = dz/denom;
		double res = 0.0;
		int ac = 0;
		for (int i = v.size()-1; i >= 0; i--)
		{
			Molecule st = (Molecule)v.elementAt(i);
			for (int j = st.getAtomCount()-1; j >= 0; j--)
			{
				MolAtom a = st.getAtom(j);
				// Multiplying by co makes the same "largest u" test find the maximum when co = 1
				// and the minimum when co = -1. The final multiplication by co restores the sign.
				// Example: projections 0.2 and 0.8 with co = -1 become -0.2 and -0.8; -0.2 wins,
				// and the result returned is 0.2.
				double u = co*(kx*(a.getX() - start.x) + ky*(a.getY() - start.y) + kz*(a.getZ() - start.z));
				if(ac == 0 || u > res)
				{
					res = u;
				}
				ac++;
			}
		}
		return res*co;
	}

    /**
     * Calculates the coordinates of the points
     * defining the arrow of the reaction.
     */
    private void recalcReactionEdgePoints()
    {
        DPoint3 start = null;
        DPoint3 end = null;
        double defUL = 0.0;
        double defUR = 0.0;
        double uDiv = 1.0;
        final DPoint3 cm = calcCenter(REACTANTS);
        final DPoint3 cp = calcCenter(PRODUCTS);
        final DPoint3 ca = calcCenter(AGENTS);

        // With neither reactant nor product centers, the arrow comes from the agents' box, or is a
        // fixed horizontal span of plus or minus ODIST when there are no structures at all.
        if((cm == null && cp == null))
        {
            if(ca == null)
            {
                start = new DPoint3(-ODIST, 0.0, 0.0);
                end = new DPoint3(ODIST, 0.0, 0.0);
            }
            else
            {
                double xSize = calcXSize(AGENTS);
                double ySize = calcYSize(AGENTS);

                // Both ends share the same y, lowered by 0.7 of the agents' height, so the arrow
                // is horizontal and sits below the agents' center. It extends 0.7 of their width
                // on each side.
                start = new DPoint3(ca.x - xSize*0.7, ca.y - ySize*0.7, ca.z);
                end = new DPoint3(ca.x + xSize*0.7, ca.y - ySize*0.7, ca.z);
            }
        }
        else if(cm == null)
        {
            double xSize = 0.0;
            if(ca == null)
            {
                xSize = calcXSize(PRODUCTS);
            }
            else
            {
                // When there are only products and agents, the arrow starts twice the
                // agent-to-product x offset to the left of the product center and ends at that
                // center.
                xSize = cp.x - ca.x;
            }
            start = new DPoint3(cp.x - xSize*2.0, cp.y, cp.z);
            end = cp;
        }
        else if(cp == null)
        {
            double xSize = 0.0;
            if(ca == null)
            {
                xSize = calcXSize(REACTANTS);
            }
            else
            {
                // When there are only reactants and agents, the arrow starts at the reactant
                // center and ends twice the reactant-to-agent x offset to the right of it.
                xSize = ca.x - cm.x;
            }
            start = cm;
            end = new DPoint3(cm.x + xSize*2.0, cm.y, cm.z);
        }
        else
        {
            start = cm;
            end = cp;
        }

        defUL = calcUMaxOrMin(start, end, REACTANTS,  1.0);
        defUR = calcUMaxOrMin(start, end, PRODUCTS,  -1.0);
        double defUAl = calcUMaxOrMin(start, end, AGENTS, -1.0);
        double defUAr = calcUMaxOrMin(start, end, AGENTS,  1.0);

        double uLeft = 0.0;
        double uRight = 0.0;

        // The parameters are swapped so that defUL is never greater than defUR; the edge-point
        // interpolation below assumes left is no greater than right.
        if (defUR < defUL)
        {
            double t = defUL;
            double tt = defUR;
            defUL = tt;
            defUR = t;
        }

        if (ca == null)
        {
            // Without agents, the edge points sit at one quarter and three quarters of the gap.
            // Example: defUL = 0.2 and defUR = 0.6 give uLeft = 0.3 and uRight = 0.5.
            uLeft = 0.75 * defUL + 0.25*defUR;
            uRight = 0.25 * defUL + 0.75*defUR;
        }
        else
        {
            // With agents, each edge point is the midpoint between the reactant or product extreme
            // and the nearest agent extreme.
            uLeft = 0.5 * (defUL + defUAl);
            uRight = 0.5 * (defUAr + defUR);
        }

        reactantsEdgePoint.x = start.x + (end.x - start.x) * uLeft;
        reactantsEdgePoint.y = start.y + (end.y - start.y) * uLeft;
        reactantsEdgePoint.z = start.z + (end.z - start.z) * uLeft;

        productsEdgePoint.x = start.x + (end.x - start.x) * uRight;
        productsEdgePoint.y = start.y + (end.y - start.y) * uRight;
        productsEdgePoint.z = start.z + (end.z - start.z) * uRight;

        recalcComponentCenters();
        // The stamp is stored last, so a failed computation leaves the cache marked stale.
        reactionEdgePointsGrinvCC = grinvCC;
    }

    /**
     * Recalculates the geometric center points of the components.
     */
    private void recalcComponentCenters()
    {
        componentCenters = new DPoint3[TYPE_COUNT][];
        for (int type = 0; type < componentCenters.length; type++)
        {
            DPoint3[] delatable = new DPoint3[getStructureCount(type)];
            componentCenters[type] = delatable;
            for (int i = 0; i < delatable.length; i++)
            {
                Molecule n = getStructure(type, i);
                delatable[i] = n.calcCenter();
            }
        }
    }

    /**
     * Returns where the reactant vector joins the center line.
     *
     * @return where the reactant vector joins the center line
     */
    private DPoint3 getReactantsEdge()
    {
        if (grinvCC != reactionEdgePointsGrinvCC)
        {
            recalcReactionEdgePoints();
        }
        return new DPoint3(reactantsEdgePoint);
    }

    /**
     * Returns where the product vector starts from the center line.
     *
     * @return where the product vector starts from the center line
     */
    private DPoint3 getProductsEdge()
    {
        if (grinvCC != reactionEdgePointsGrinvCC)
        {
            recalcReactionEdgePoints();
        }
        return new DPoint3(productsEdgePoint);
    }

    /**
     * Determines a position relative to the arrow. This will be a real number, so that:<br>
     * <ul><li><code>p</code> is a reactant if <code>t &lt;= 0</code></li>
     * <li><code>p</code> is a product if <code>t &gt;= 1</code></li>
     * <li><code>p</code> is an agent if <code>0 &lt; t &lt; 1</code></li></ul>
     *
     * @param x x-coord of the point to be classified
     * @param y y-coord of the point to be classified
     * @param z z-coord of the point to be classified
     * @param arrowPoints specifies the reaction arrow:
     * [0] -- start, [1] -- end point.
     * @return the projection parameter of the point onto the arrow, or 0
     * if the arrow has zero length.
     */
    public static double determineArrowDistance(double x, double y, double z, DPoint3[] arrowPoints)
    {
        final double dx = arrowPoints[1].x - arrowPoints[0].x;
        final double dy = arrowPoints[1].y - arrowPoints[0].y;
        final double dz = arrowPoints[1].z - arrowPoints[0].z;
        final double denomSq = dx * dx + dy * dy + dz * dz;

        // A zero-length arrow gives 0 for every point, so every point classifies as a reactant.
        if(denomSq == 0.0) return 0.0;

        return dx/denomSq*(x-arrowPoints[0].x) +
               dy/denomSq*(y-arrowPoints[0].y) +
               dz/denomSq*(z-arrowPoints[0].z);
    }

    /**
     * Classifies position relative to the arrow. Returns 0 if it's on the
     * left (a reactant), 1 if it's on the right (a product), 2 otherwise
     * (agent).
     *
     * @param x x-coord of the point to be classified
     * @param y y-coord of the point to be classified
     * @param z z-coord of the point to be classified
     * @param arrowPoints specifies the reaction arrow:
     * [0] -- start, [1] -- end point.
     * @return 0 if it's on the left (a reactant), 1 if it's on the right
     * (a product), 2 otherwise (agent).
     */
    private static int determineType(double x, double y, double z, DPoint3[] arrowPoints)
    {
        double t = determineArrowDistance(x, y, z, arrowPoints);
        if (t <= 0)
        {
            return REACTANTS;
        }
        else if (t < 1)
        {
            return AGENTS;
        }
        return PRODUCTS;
    }

    /**
     * Classifies position relative to the arrow. Returns 0 if it's on the
     * left (a reactant), 1 if it's on the right (a product), 2 otherwise
     * (agent).
     *
     * @param x x-coord of the point to be classified
     * @param y y-coord of the point to be classified
     * @param z z-coord of the point to be classified
     * @return 0 if it's on the left (a reactant), 1 if it's on the right
     * (a product), 2 otherwise (agent).
     */
    public int determineType(double x, double y, double z)
    {
        return determineType(x, y, z, getReactionArrow());
    }

	private int determineType(Molecule fragm)
	{
		// A fragment already stored in one of the structure vectors keeps
		// the type of that vector, otherwise its center decides.
		if(strucVectors != null)
		{
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector v = strucVectors[i];
				if(v != null)
				{
					for (int j = v.size()-1; j >= 0; j--)
					{
						// The check is by identity, so only the stored instance keeps its vector's
						// type; an equal copy is classified by its center.
						if(v.elementAt(j) == fragm) return i;
					}
				}
			}
		}
		DPoint3 p = fragm.calcCenter();
		return determineType(p.x, p.y, p.z);
	}

    /**
     * Adds the fragment with the type determined by the position of its
     * geometric center relative to the given arrow.
     *
     * @param fragm the fragment to add.
     * @param arrowPoints the arrow used for classification.
     */
    private void addStructure(Molecule fragm, DPoint3[] arrowPoints)
    {
		DPoint3 cc = fragm.calcCenter();
		int type = determineType(cc.x, cc.y, cc.z, arrowPoints);

        addStructure(fragm, type);
    }

    /**
     * Adds a fragment to this reaction with the given type.
     *
     * @param fragm the fragment to add
     * @param type the structure type
     */
    public void addStructure(Molecule fragm, int type)
    {
        addStructure(fragm, type, false);
    }

    /**
     * Adds a fragment to this reaction with the given type. If an existing
     * structure contains the fragment or is bonded to it, the fragment is
     * fused into that structure, unless force is true.
     *
     * @param fragm the fragment to add
     * @param type the structure type
     * @param force if true, any suitable Molecule already present of type
     * type will be ignored.
     */
    public void addStructure(Molecule fragm, int type, boolean force)
    {
        // The fragment is attached to this reaction before the lookup, so later containment and
        // parent checks already see it as a child of this reaction.
        fragm.superGraph = superGraph;
        fragm.parentGraph = this;
        fragm.setLocation(getLocation());
        if(strucVectors == null)
        {
            strucVectors = new Vector[TYPE_COUNT];
        }
       
        Vector vect = strucVectors[type];
        if(vect == null)
        {
        	vect = new Vector();
        	strucVectors[type] = vect;
        }

        // Looks for a structure that contains the fragment or
        // a fragment it is bonded to.
        Molecule cm = whichStructureShouldContain(fragm, type);


        if(cm != null)
		{
			// With force set, cm becomes null, so the loop strips the fragment's nodes and edges
			// from every structure, including the match. The fragment is then added as a new
			// structure.
			if(force) cm = null;
			// Remove the nodes and edges of the fragment from every other structure.
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector dv = strucVectors[i];
				if(dv != null)
				{
					for (int j = dv.size()-1; j >= 0; j--)
					{
						CGraph dec = (CGraph)dv.elementAt(j);
						if(dec != cm)
						{
							// Edges are removed before nodes. Removed structures that become empty
							// are dropped, and the reverse index loop keeps positions valid during
							// removal.
							for (int k = fragm.getEdgeCount()-1; k >= 0; k--)
							{
								dec.removeEdge(fragm.getEdge(k), 0);
							}
							for (int k = fragm.getNodeCount()-1; k >= 0; k--)
							{
								dec.removeNode(fragm.getNode(k), 0);
							}
							if(dec.isEmpty())
							{
								dv.removeElementAt(j);
							}
						}
					}
				}
			}
		}
        if(cm == null)
        {
            // Prepare this fragment as a separate structure.
            for (int i = fragm.getNodeCount()-1; i >= 0; i--)
            {
                CNode n = fragm.getNode(i);
                n.parentGraph = fragm;
                n.index = i;
            }
            for (int i = fragm.getEdgeCount()-1; i >= 0; i--)
            {
                CEdge e = fragm.getEdge(i);
                e.setParent(fragm);
                e.setIndex(i);
            }
            
            vect.addElement(fragm);
        }
        else
		{
			cm.fuse(fragm);
		}
		// The fragment's S-groups are registered here, and the connection table is reset after any
		// change.
		addSgroupsOf(fragm);
		resetCtab();
    }

    /**
     * Removes a structure from this reaction.
     *
     * @param type the type of the structure
     * @param index the index of the molecule for the given type
     * @return the removed Molecule instance
     */
    public Molecule removeStructure(final int type, final int index)
    {
        Molecule struct = getStructure(type, index);
        // The structure is removed from its vector before its atoms are removed, so removeNode no
        // longer finds it in the vectors.
        strucVectors[type & TYPE_MASK].removeElementAt(index);
        struct.parentGraph = null;
        for (int j = struct.getAtomCount()-1; j >= 0; j--)
        {
            // Each atom is removed from the other structures too, which may drop structures that
            // become empty.
            removeNode(struct.getAtom(j));
        }
        return struct;
    }

	public void clearForImport(String format)
	{
		super.clearForImport(format);
		if(strucVectors != null)
		{
			for(int i = 0; i < strucVectors.length; i++)
			{
				Vector spack = strucVectors[i];
				if(spack != null)
				{
					spack.removeAllElements();
				}
			}
		}
		reactantsEdgePoint.x = 0.0;
        reactantsEdgePoint.y = 0.0;
        reactantsEdgePoint.z = 0.0;

        productsEdgePoint.x = 0.0;
        productsEdgePoint.y = 0.0;
        productsEdgePoint.z = 0.0;

        componentCenters = null;
        reactionEdgePointsGrinvCC = -1;
        reactionCompleteGrinvCC = -1;
        arrowPoints = null;
        arrowType = 0;
    }

	/**
	 * Sets the dimension of the reaction and of all its structures.
     *
     * @param newDim the new dimension
	 */
	public void setDim(int newDim)
	{
		// Only the low two bits of flags hold the dimension; the other flag bits are preserved.
		flags = (flags & (~(0x3)))|(newDim & 0x3);
		for (int i = 0; i < TYPE_COUNT; i++)
		{
			for (int j = 0; j < getStructureCount(i); j++)
			{
				getStructure(i, j).setDim(newDim);
			}
		}
	}
    
    /**
	 * Sets the absolute stereo flag of the reaction and of all its structures.
	 */
	public void setAbsStereo(boolean absolute)
	{
		super.setAbsStereo(absolute);
		for (int i = 0; i < TYPE_COUNT; i++)
		{
			for (int j = 0; j < getStructureCount(i); j++)
			{
				getStructure(i, j).setAbsStereo(absolute);
			}
		}
	}

	/**
	 * Returns a vector containing the nodes of all structures.
	 */
	public Vector getNodeVector()
	{
		return getGraphUnion().getNodeVector();
	}

	/**
	 * Returns a vector containing the edges of all structures.
     */
	public Vector getEdgeVector()
	{
		return getGraphUnion().getEdgeVector();
	}

	/**
	 * Returns the count of the nodes the reaction contains.
	 */
    public int getNodeCount()
    {
        return getGraphUnion().getNodeCount();        
    }

	/**
	 * Returns the nodes the reaction contains.
	 */
    public CNode getNode(int index)
    {
        return getGraphUnion().getNode(index);        
    }

    /**
     * Sets the specified node. The old node must exist in this
     * graph.
     */
    public void setNode(int index, CNode nnode)
    {
        // Indexes run across all structures in order: reactants, then products, then agents.
        // Example: reactants with 3 and 2 nodes make index 4 refer to node 1 of the second
        // reactant.
        int am = index;
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int cnt = getStructureCount(i);
            for (int j = 0; j < cnt; j++)
            {
                Molecule n = getStructure(i, j);
                int na = n.getNodeCount();
                if(am < na)
                {
                    n.setNode(am, nnode);
                    return;
                }
                am -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + index);
    }

	/**
	 * Returns a topologic table of the reaction. 
     */
	public int[][] getCtab()
	{
		return getGraphUnion().getCtab();
	}

	/**
	 * Returns the bond table of the reaction. 
	 */
	public int[][] getBtab()
	{
		return getGraphUnion().getBtab();
	}

	public int[][] createCHtab()
	{
		return getGraphUnion().createCHtab();
	}
	public int[][] createBHtab()
	{
		return getGraphUnion().createBHtab();
	}

    /**
	 * Returns the graph invariants of the union of all structures.
     */
    public int getGrinv(int[] degree)
    {
        return getGraphUnion().getGrinv(degree);
    }
    /**
     * Returns the graph invariants of the union of all structures.
     */
    protected int[] getGrinv()
    {
        return getGraphUnion().getGrinv();        
    }

	/**
	 * This method tells whether the given object is in one of the Molecule
	 * instances contained by this reaction.
	 *
	 * @param item the Object to look for
	 */
	public boolean contains(Object item)
	{
        for (int j = 0; j < TYPE_COUNT; j++)
        {
    		final int mc = getStructureCount(j);
            for (int i = 0; i < mc; i++)
            {
                Molecule d = getStructure(j, i);
                if(d.contains(item)) return true;
    		}
		}
		return false;
   	}

	/**
     * Checks if any of the Molecule instances has an atom set.
     */
    public boolean hasAtomSet() 
    {
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getStructureCount(i); j++)
            {
                if(getStructure(i, j).hasAtomSet()) return true;
            }
        }
        return false;
    }

	/**
     * Checks if any of the Molecule instances has a bond set.
     */
    public boolean hasBondSet() 
    {
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            for (int j = 0; j < getStructureCount(i); j++)
            {
                if(getStructure(i, j).hasBondSet()) return true;
            }
        }
        return false;
    }

    /**
     * @see CGraph#indexOf(CNode)
     */
    public int indexOf(CNode node)
    {
        int l = 0;
        CGraph p = node.getParent();
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int cc = getStructureCount(i);
            for (int j = 0; j < cc; j++)
            {
                Molecule g = getStructure(i, j);
                // Only the node's parent structure is searched. If the node is there but not
                // found, -1 is returned immediately, without scanning further.
                if(g == p)
                {
                    int which = g.indexOf(node);
                    if(which >= 0)
                    {
                        return l + which;
                    }
                    else
                    {
                        return -1;
                    }
                }
                l += g.getNodeCount();
            }
        }
        return -1;
    }

    /**
     * @see CGraph#indexOf(CEdge)
     */
    public int indexOf(CEdge edge)
    {
        int l = 0;
        CGraph p = edge.getParent();
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int cc = getStructureCount(i);
            for (int j = 0; j < cc; j++)
            {
                Molecule g = getStructure(i, j);
                if(g == p)
                {
                    int which = g.indexOf(edge);
                    if(which >= 0)
                    {
                        return l + which;
                    }
                    else
                    {
                        return -1;
                    }
                }
                l += g.getEdgeCount();
            }
        }
        return -1;
    }
    /**
     * Adds a node to the structure that contains it or one of its ligands,
     * or to a new structure whose type is determined by the node's position.
     */
    public void add(CNode org)
    {
        Molecule mol = whichStructureShouldContain(org);
        if(mol == null)
        {
            // allocate on the fly
            mol = new Molecule(this);
			// The cast assumes the node is a MolAtom, since its coordinates decide the type of the
			// new structure.
			MolAtom atom = (MolAtom)org;
            addStructure(mol, determineType(atom.getX(), atom.getY(), atom.getZ())); 
        }
        mol.add(org);
    }

    public int getEdgeCount()
    {
        return getGraphUnion().getEdgeCount();        
    }

    /**
     * Returns the edges the reaction contains.
     */
    public CEdge getEdge(int index)
    {
        return getGraphUnion().getEdge(index);        
    }

    /**
     * Sets the specified edge. The old edge must exist in this
     * graph.
     */
    public void setEdge(int index, CEdge nedge)
    {
        int am = index;
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int cnt = getStructureCount(i);
            for (int j = 0; j < cnt; j++)
            {
                Molecule n = getStructure(i, j);
                int na = n.getEdgeCount();
                if(am < na)
                {
                    n.setEdge(am, nedge);
                    return;
                }
                am -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + index);
    }

    /**
     * Adds an edge to the structure containing its ends. If the ends are
     * in two different structures, these are fused first. If neither end
     * is contained, the edge is not added.
     * @see CGraph#add(CEdge edge)
     */
    public void add(CEdge edge0)
    {
        MolAtom a1 = (MolAtom)edge0.getNode1();
        MolAtom a2 = (MolAtom)edge0.getNode2();
        Molecule mol1 = whichStructureContains(a1);
        CGraph mol2 = whichStructureContains(a2);
        if(mol1 != null && mol2 != null && mol1 != mol2)
        {   // The two structures are joined by this edge: merge the second
            // into the first and drop it from the structure vectors.
            mol1.fuse0(mol2);
            mol1.add(edge0);
            if(strucVectors != null)
            {
	            for (int i = 0; i < strucVectors.length; i++)
	            {
                    if(strucVectors[i] != null) strucVectors[i].removeElement(mol2);
                }
            }
        }
        else
        {
            // If only one end is contained, the edge goes into that structure. If neither is, the
            // edge is ignored.
            CGraph mol = mol1 != null ? mol1 : mol2;
            if(mol != null)
			{
                mol.add(edge0);
			}
        }
    }

	/**
     * Returns the only structure if the reaction contains exactly one,
     * otherwise this reaction.
	 */
    public Molecule simplifyIncompleteReactionToMolecule()
    {
		int fragCount = 0;
		Molecule incOne = null;
		// The constant 3 equals TYPE_COUNT. A single structure of any type is returned by itself;
		// with none or several, this reaction is returned.
		for (int i = 0; i < 3; i++)
		{
			int t = getStructureCount(i);
			if(t == 1)
			{
				incOne = getStructure(i, 0);
			}
			fragCount += t;
		}
		return fragCount == 1 ? incOne : this;
    }
    /**
     * Removes the node from all structures. Structures that become empty
     * are dropped.
     */
	public void removeNode(CNode sr, int how)
	{
		if(strucVectors == null) return;
		for (int i = 0; i < strucVectors.length; i++)
		{
			Vector v = strucVectors[i];
			if(v != null)
			{
				// The loop runs in reverse, so dropping an emptied structure does not skip the
				// next one.
				for (int j = v.size()-1; j >= 0; j--)
				{
					CGraph mol = (CGraph)v.elementAt(j);
					mol.removeNode(sr, how);
					if(mol.isEmpty())
					{
						v.removeElementAt(j);
					}
					resetCtab();
				}
			}
		}
   	}

	/**
     * Removes the node with the given index. A structure that becomes
     * empty is dropped.
     */
	public void removeNode(int index, int how)
	{
        int am = index;
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int cnt = getStructureCount(i);
            for (int j = 0; j < cnt; j++)
            {
                Molecule n = getStructure(i, j);
                int na = n.getNodeCount();
                if(am < na)
                {
                    n.removeNode(am, how);
                    if(n.isEmpty())
                    {
                        // An emptied structure is dropped. Its index lookup used getStructure, so
                        // the vector is non-null here.
                        strucVectors[i].removeElementAt(j);
                    }
                    resetCtab();
                    return;
                }
                am -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid node index " + index);
    }

	/**
	 * Removes the given edge from all structures.
	 */
	protected void removeEdge(CEdge simpleBond, int how)
	{
		if(strucVectors == null) return;
		for (int i = 0; i < strucVectors.length; i++)
		{
			Vector v = strucVectors[i];
			if(v != null)
			{
				// The loop runs forward without dropping structures, so edge removal never
				// shortens the vector.
				for (int j = 0; j < v.size(); j++)
				{
					CGraph mol = (CGraph)v.elementAt(j);
					mol.removeEdge(simpleBond, how);
					resetCtab();
				}
			}
		}
   	}

	/**
     * Removes the edge with the given index.
     */
	protected void removeEdge(int index, int how)
	{
        int am = index;
        for (int i = 0; i < TYPE_COUNT; i++)
        {
            int cnt = getStructureCount(i);
            for (int j = 0; j < cnt; j++)
            {
                Molecule n = getStructure(i, j);
                int na = n.getEdgeCount();
                if(am < na)
                {
                    n.removeEdge(am, how);
                    resetCtab();
                    return;
                }
                am -= na;
            }
        }
        throw new ArrayIndexOutOfBoundsException("Invalid edge index " + index);
	}
	
	/**
	 * Removes all edges from each structure.
	 */
	public void removeAllEdges()
	{
		if(strucVectors != null)
		{
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector v = strucVectors[i];
				if(v != null)
				{
					for (int j = 0; j < v.size(); j++)
					{
						CGraph mol = (CGraph)v.elementAt(j);
						mol.removeAllEdges();
					}
				}
			}
		}
   	}
    
 	/**
     * Removes all nodes and their references from 
     * each fragment vector.
     */
	public void removeAll()
	{
		super.removeAll();
		if(strucVectors != null)
		{
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector v = strucVectors[i];
				if(v != null)
				{
					for (int j = 0; j < v.size(); j++)
					{
						CGraph mol = (CGraph)v.elementAt(j);
						mol.removeAll();
					}
					v.removeAllElements();
				}
			}
		}
    }
      
    protected boolean isRealNodeParent()
    {
        return false;
    }
    
	public void regenEdges()
	{
		if(strucVectors != null)
		{
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector v = strucVectors[i];
				if(v != null)
				{
			    	for (int j = 0; j < v.size(); j++)
					{
						CGraph mol = (CGraph)v.elementAt(j);
						mol.regenEdges();
					}
				}
			}
		}
	}

	/**
	 * Sorts the edges in the substructures according to the given
	 * guidances.
     *
	 * @param guide the order of edges
	 */
	public void sortEdgesAccordingTo(CEdge[] guide)
	{
		if(strucVectors != null)
		{
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector v = strucVectors[i];
				if(v != null)
				{
					for (int j = 0; j < v.size(); j++)
					{
						CGraph mol = (CGraph)v.elementAt(j);
						mol.sortEdgesAccordingTo(guide);
					}
				}
			}
		}
	}

    /**
     * Sets the location of the reaction and of all its structures.
     */
	public void setLocation(DPoint3 location)
	{
		super.setLocation(location);
		if(strucVectors != null)
		{
			for (int i = 0; i < strucVectors.length; i++)
			{
				Vector v = strucVectors[i];
				if(v != null)
				{
					for (int j = 0; j < v.size(); j++)
					{
						((Molecule)v.elementAt(j)).setLocation(location);
					}
				}
			}
		}
    }

    /**
     * Merges the two nodes in the structure containing them, then
     * regroups the affected fragment and restores the bonds that belong to it.
     * @param a1 the node to keep
     * @param a2 the node to merge into a1
     */
	public void mergeNodes(CNode a1, CNode a2) 
	{
		// The caller must pass nodes contained in some structure; otherwise mr is null and
		// mergeNodes throws.
		Molecule mr = whichStructureContains(a1);
		if(mr == null) mr = whichStructureContains(a2);
		mr.mergeNodes(a1, a2);
		if(a1 != a2) 
		{
			removeNode(a2);
            // The type is taken before the fragment is rebuilt, so the merged fragment stays in
            // its current group.
            int tt = determineType(mr);
            SelectionMolecule mp = new SelectionMolecule();
            // The bond set is snapshotted before fixStructure, because re-extracting the fragment
            // can drop bonds that touched a2. Those bonds are added back to a1's fragment below.
            fillSelectionMolecule(mp);
            int i = 0;
            fixStructure(a1, tt);
            Molecule fra1 = whichStructureContains(a1);

            int bcount = mp.getBondCount();
            for (i = 0; i < bcount; i++)
            {
                MolBond bond = mp.getBond(i);
                MolAtom abond1 = bond.getAtom1();
                MolAtom abond2 = bond.getAtom2();
                // Bonds between a1 and a2 maybe were dropped (going out from a2)-> we also need to take all these.
                if(fra1.contains(abond1) || fra1.contains(abond2))
                {
                    if(!fra1.contains(bond))	{
                        fra1.add(bond);
                    }
                }
            }
            fixOrder(tt);
            
		}
	}

	/**
	 * Fuses the graph union of the given graph into this reaction.
     *
	 * @param part2 the graph snippet
	 */
	public void fuse(CGraph part2)
	{
		fuse0(((MoleculeGraph)part2).getGraphUnion());
	}

	/**
	 * Fuses the given graph into the structure that should contain it, or
	 * into a new structure whose type is determined by the graph's center.
     * @param part2 the graph to fuse
	 */
	protected void fuse0(CGraph part2)
	{
		if (part2.isEmpty()) return;
		if (part2 instanceof MoleculeGraph)
		{
			updateDim((MoleculeGraph)part2);
		}
		int fragType = -1;
		// An existing structure holding any node of the graph (or one of its ligands) absorbs it.
		// Otherwise the graph's center decides the type of the new structure.
		Molecule mr = whichStructureShouldContain(part2);
		if(mr == null)
		{
			Molecule mn = new Molecule(this);
			DPoint3 cc = ((MoleculeGraph)part2).calcCenter();
			fragType = determineType(cc.x, cc.y, cc.z);
			mn.fuse0(part2);
			if(strucVectors == null)
			{
				strucVectors = new Vector[TYPE_COUNT];
			}
			Vector vect = strucVectors[fragType];
			if(vect == null)
			{
				vect = new Vector();
				strucVectors[fragType] = vect;
			}
			vect.addElement(mn);
			grinvCC++;
		}
		else
		{   
    		mr.fuse0(part2);
    		fragType = determineType(mr);
     		// After fusion the fragment is re-extracted from node 0, so its structure holds
     		// exactly one connected piece of the type it belongs to.
     		fixStructure(mr.getNode(0), fragType);    
		}
		// fragType is always set in both branches, so fixOrder receives a valid index here.
		fixOrder(fragType);
		if(part2 instanceof Molecule)
		{
			addSgroupsOf((Molecule)part2);
		}
	}
	
	/**
	 * Sets the Sgroup parent in the structure that contains the given atom.
	 *
	 * @throws IllegalArgumentException if no structure contains the atom
	 */
	public void setSgroupParent(MolAtom parent, Sgroup sgroup, boolean isStretch)
	{
		Molecule mol = whichStructureContains(parent);
		if(mol == null)
		{
			throw new IllegalArgumentException("Neither reactants, nor products or agents contain atom " + parent);
		}
		
		mol.setSgroupParent(parent, sgroup, isStretch);
	}

    public void clonecopy(CGraph another)
    {
        if(another instanceof RxnMolecule)
        {
            RxnMolecule anotherRu = (RxnMolecule)another;
            // Atoms are cloned by super while S-groups are cleared. Each structure's S-groups are
            // re-added from its clone, so they refer to the cloned atoms.
            super.clonecopyWithoutSgroups(anotherRu);
            anotherRu.removeAllSgroups();
            anotherRu.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            anotherRu.productsEdgePoint = new DPoint3(productsEdgePoint);
            anotherRu.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            anotherRu.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            anotherRu.componentCenters = null;
            if(arrowPoints == null)
            {
                anotherRu.arrowPoints = null;
            }
            else
            {
                anotherRu.arrowPoints = new DPoint3[2];
                anotherRu.arrowPoints[0] = new DPoint3(arrowPoints[0]);
                anotherRu.arrowPoints[1] = new DPoint3(arrowPoints[1]);
            }
            anotherRu.arrowType = arrowType;
            if(strucVectors == null)
            {
                anotherRu.strucVectors = null;
            }
            else
            {
                anotherRu.strucVectors = new Vector[TYPE_COUNT];
                for (int i = 0; i < strucVectors.length; i++)
                {
                    Vector v = strucVectors[i];
                    if(v == null)
                    {
                        anotherRu.strucVectors[i] = null;
                    }
                    else
                    {
                        Vector avect = anotherRu.strucVectors[i];

                        if(avect == null)
                        {
                    		avect = new Vector();
                            anotherRu.strucVectors[i] = avect;
                        }
                        else
                        {
                            avect.removeAllElements();
                        }
                		for (int j = 0; j < v.size(); j++)
                        {
                            Molecule mol =(Molecule)v.elementAt(j);
                            Molecule amol = mol.cloneMolecule();
                            amol.superGraph = anotherRu.superGraph;
                            amol.parentGraph = anotherRu;
                            avect.addElement(amol);
                            anotherRu.addSgroupClones(this, mol, amol);
                        }
                    }
                }
            }
        }
        else super.clonecopy(another);
   	}

	/**
	 * Copies this reaction into the given graph without cloning the atoms.
	 *
	 * @param another the target graph
	 */
	public void clonelesscopy(CGraph another)
	{
        super.clonelesscopy(another);
        if(another instanceof RxnMolecule)
        {
            RxnMolecule anotherRu = (RxnMolecule)another;
        
            anotherRu.reactantsEdgePoint = new DPoint3(reactantsEdgePoint);
            anotherRu.productsEdgePoint = new DPoint3(productsEdgePoint);
            anotherRu.reactionEdgePointsGrinvCC = reactionEdgePointsGrinvCC;
            anotherRu.reactionCompleteGrinvCC = reactionCompleteGrinvCC;
            anotherRu.componentCenters = null;
            // The arrow array is shared, not copied. A later setReactionArrow0 on either object
            // writes the same DPoint3 slots.
            anotherRu.arrowPoints = arrowPoints;
            anotherRu.arrowType = arrowType;
            if(strucVectors == null)
            {
                anotherRu.strucVectors = null;
            }
            else
            {
				if(anotherRu.strucVectors == null)
				{
					anotherRu.strucVectors = new Vector[TYPE_COUNT];
				}
                for (int i = 0; i < strucVectors.length; i++)
                {
                    Vector v = strucVectors[i];
                    if(v == null)
                    {
                        anotherRu.strucVectors[i] = null;
                    }
                    else
                    {
                        Vector avect = anotherRu.strucVectors[i];

                        if(avect == null)
                        {
                    		avect = new Vector();
                            anotherRu.strucVectors[i] = avect;
                        }
                        else
                        {
                            avect.removeAllElements();
                        }
                		for (int j = 0; j < v.size(); j++)
                        {
                            CGraph mol =(CGraph)v.elementAt(j);
                            CGraph amol = mol.newInstance();
                            mol.clonelesscopy(amol);
                            amol.superGraph = anotherRu.superGraph;
                            amol.parentGraph = anotherRu;
                            avect.addElement(amol);
                        }
                    }
                }
            }
        }
	}

    public Molecule cloneMolecule()
    {
        RxnMolecule anotherRu = new RxnMolecule();
        clonecopy(anotherRu);
        return anotherRu;
    }

    public CGraph newInstance()
    {
        RxnMolecule anotherRu = new RxnMolecule();
        makeItSimilar(anotherRu);
        return anotherRu;
    }

    protected void makeItSimilar(CGraph ar)
    {
        super.makeItSimilar(ar);
        if(ar instanceof RxnMolecule)
        {
            RxnMolecule arr = (RxnMolecule)ar;
            arr.setReactionArrow(getReactionArrow());
        }
    }

	/**
	 * Moves the connected fragment containing the given node into a new
	 * structure of the given type.
     *
	 * @param node a node of the fragment
	 * @param newType the type in which this fragment should belong to
	 * @return false if the node is not in this reaction
	 */
	private boolean fixStructure(CNode node, int newType)
	{
		SelectionMolecule saved = new SelectionMolecule();
		fillSelectionMolecule(saved);
		// Node indexes are taken from a snapshot of all structures, so findFrag can follow bonds
		// that cross structure boundaries.
		int root = saved.indexOf(node);
		if(root >= 0)
		{
			Molecule mol = new Molecule(this);
			mol.setDim(getDim());
			saved.findFrag(root, mol);
            // Remove the fragment's nodes and edges from the current structures
			for (int i = mol.getNodeCount()-1; i >= 0; i--)
			{
				removeNode(mol.getNode(i), 0);
			}
			for (int i = mol.getEdgeCount()-1; i >= 0; i--)
			{
				removeEdge(mol.getEdge(i), 0);
			}
			reparentSgroups(mol);
            addStructure(mol, newType);
            return true;
        }
        else
        {
            return false;
		}
	}

	/**
	 * Splits the structure at the given index into its connected fragments,
     * each added as a separate structure of the given type.
	 */
	private void fixFragments(int choice, int type)
	{
        if(strucVectors == null || strucVectors[type] == null) return;
        CGraph wmol = (CGraph)strucVectors[type].elementAt(choice);
        if(wmol.getFragCount() > 1)
        {
            removeStructure(type, choice);
		    // The split-off pieces keep the runtime class of the original structure.
		    CGraph[] clayers = wmol.findFrags(wmol.getClass());
            for (int i2 = 0; i2 < clayers.length; i2++)
            {
              addStructure((Molecule)clayers[i2], type);
            }

            fixOrder(type);
        }
	}

	private void fixOrder(int type)
	{
        if(strucVectors == null || strucVectors[type] == null) return;
        if(arrowPoints == null)
        {
            arrowPoints = getReactionArrow0();
        }
        
        Vector expackb = strucVectors[type];
        int packCount = expackb.size();
        double[] distances = new double[packCount];
        
        for(int i = 0; i < packCount; i++)
        {
            DPoint3 cm = ((Molecule)expackb.elementAt(i)).calcCenter();
            // A missing arrow is frozen first, so sorting uses the same reference as
            // classification.
            distances[i] = determineArrowDistance(cm.x, cm.y, cm.z, arrowPoints);
        }
                    
        sortStructures(expackb, distances);
	}
	/**
	 * Sorts the given vector by increasing key, keeping the keys in step.
	 */
	private static void sortStructures(Vector v, double[] b)
	{
		int pCount = v.size();
		
		// Stable insertion sort by ascending projection key. An element moves in front of earlier
		// ones only when its key is smaller or equal, scanning back from i-1. Structures nearer
		// the arrow start come first.
		for(int i = 1; i < pCount; i++)
		{
			Object firstO = v.elementAt(i);
			double firstK = b[i];
			int j = 0;
			for(int ij = i-1; ij >= 0; ij--)
			{
				// j defaults to 0, so if no earlier key is strictly smaller, the element goes to
				// the front.
				if(firstK > b[ij])
				{
					j = ij+1;
					break;
				}
			}
			for(int ij = i; ij > j; ij--)
			{
				v.setElementAt(v.elementAt(ij-1), ij);
				b[ij] = b[ij-1];
			}
			v.setElementAt(firstO, j);
			b[j] = firstK;
		}
	}
	
	/**
	 * Transforms this reaction, its structures and its reaction arrow.
     *
	 * @param tr the transformation
	 * @param center_c passed on to the structures' transform
	 */
	public void transform(CTransform3D tr, boolean center_c)
	{
		super.transform(tr, center_c);
		for (int i = 0; i < TYPE_COUNT; i++)
		{
			for (int j = 0; j < getStructureCount(i); j++)
			{
				getStructure(i, j).transform(tr, center_c);
			}
		}
        // The cached edge points and the explicit arrow move with the atoms, so classification by
        // arrow position stays consistent after the transform.
        transformReactionArrow(tr);
    }

    protected void transformReactionArrow(CTransform3D tr)
    {
        tr.transform(reactantsEdgePoint);
        tr.transform(productsEdgePoint);
        componentCenters = null;
        if(arrowPoints != null)
        {
            for(int i = 0; i < arrowPoints.length; i++)
            {
                if(arrowPoints[i] != null)
				{
					tr.transform(arrowPoints[i]);
				}
            }
        }
	}

    private void addMolecule(Molecule mol, DPoint3[] arrowOrds)
    {
	    final CGraph[] chunks = mol.findFrags(mol.getClass());
        for(int i = 0; i < chunks.length; i++)
        {
            addStructure((Molecule)chunks[i], arrowOrds);
        }
	    // After the fragments are added one by one, everything is regrouped and sorted along the
	    // same arrow.
	    rebuildStructures0(arrowOrds, arrowType);
   	}

    private void addMolecule(Molecule mol)
    {
        addMolecule(mol, getReactionArrow());
    }

    /**
     * Returns a RxnMolecule whose arrow is positioned according to the given
     * points and whose structures are the fragments of the given molecule.
     */
    public static RxnMolecule createReaction(Molecule mol, DPoint3[] arrowOrds, int type)
    {
        RxnMolecule r = new RxnMolecule();
        // The arrow is fixed before any fragment is added, so classification uses the given points
        // instead of points derived from empty groups.
        r.setReactionArrow0(arrowOrds);
        r.setReactionArrowType(type);
        r.addMolecule(mol, arrowOrds);
        return r;
    }

	/**
     * Returns a Molecule which is the topological union of
     * its structure vectors.
     */
	public MoleculeGraph getGraphUnion()
	{
		return getGraphUnionAsSelection();
    }

    protected void fillSelectionMolecule(SelectionMolecule fill)
    {
        for (int j = 0; j < TYPE_COUNT; j++)
        {
            final int mc = getStructureCount(j);
            for (int i = 0; i < mc; i++)
            {
                Molecule d = getStructure(j, i);
                d.fillSelectionMolecule(fill);
            }
        }
    }
	
	/**
	 * Serialize contents to stream.
	 *
	 * @param out Output stream for serialization
	 * @exception IOException a serious I/O error
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// serialization format version
		out.writeByte(1);
		
		if(strucVectors == null)
		{
			out.writeInt(0); out.writeInt(0); out.writeInt(0);
		}
		else
		{
			for (int i = 0; i < TYPE_COUNT; i++)
			{
				Vector veb = strucVectors[i];
				if(veb == null)
				{
					out.writeInt(0);
				}
				else
				{
					out.writeInt(veb.size());
					for (int j = 0; j < veb.size(); j++)
					{
						Object type = veb.elementAt(j);
						out.writeObject(type);
					}
				}
			}
		}
		out.writeDouble(reactantsEdgePoint.x);
    	out.writeDouble(reactantsEdgePoint.y);
    	out.writeDouble(reactantsEdgePoint.z);

    	out.writeDouble(productsEdgePoint.x);
    	out.writeDouble(productsEdgePoint.y);
    	out.writeDouble(productsEdgePoint.z);

    	out.writeLong(reactionEdgePointsGrinvCC);
    	
    	if(arrowPoints == null)
    	{
    		out.writeByte(0);
    	}
    	else
    	{
        	out.writeByte(1);
        	for (int i = 0; i < 2; i++)
        	{
        		out.writeDouble(arrowPoints[i].x);
        		out.writeDouble(arrowPoints[i].y);
        		out.writeDouble(arrowPoints[i].z);
        	}
    	}
        out.writeByte(reactionComplete ? 1 : 0);
        out.writeLong(reactionCompleteGrinvCC);
        out.writeInt(arrowType);
    }

    /**
	 * Deserialize contents from stream.
	 *
	 * @param in Input stream for deserialization
	 * @exception ClassNotFoundException critical 'reconstruction failed' situation
	 * @exception IOException a serious I/O error
	 */
	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
	{
		final byte serialVersion = in.readByte();
		// Versions newer than 1 are rejected. Version 0 streams stop after the arrow, so
		// completeness and arrow type keep their defaults.
		if(serialVersion > 1) throw new IOException("Cannot deserialize reaction with future version (" + serialVersion + ")"); 
		for (int i = 0; i < TYPE_COUNT; i++)
		{
			int cnt = in.readInt();
			// A count of 0 leaves that vector null, matching the convention that an empty type is
			// stored as null.
			if(cnt != 0)
			{
				if(strucVectors == null)
				{
					strucVectors = new Vector[TYPE_COUNT];
				}
				strucVectors[i] = new Vector();
				for (int j = 0; j < cnt; j++)
				{
					strucVectors[i].addElement(in.readObject());
				}
			}
		}
		double x = in.readDouble();
    	double y = in.readDouble();
    	double z = in.readDouble();
    	reactantsEdgePoint = new DPoint3(x, y, z);

    	x = in.readDouble();
    	y = in.readDouble();
    	z = in.readDouble();
    	productsEdgePoint = new DPoint3(x, y, z);

    	reactionEdgePointsGrinvCC = in.readLong();
    	// Only the low bit of the flag byte is tested.
    	if((in.readByte() & 0x1) == 1)
    	{
    		arrowPoints = new DPoint3[2];
			for (int i = 0; i < 2; i++)
			{
				x = in.readDouble();
				y = in.readDouble();
				z = in.readDouble();
		    	arrowPoints[i] = new DPoint3(x, y, z);
			}
    	}
        if(serialVersion > 0)
        {
            reactionComplete = ((in.readByte() & 0x1) != 0);
            reactionCompleteGrinvCC = in.readLong();
            arrowType = in.readInt();
        }
    }

    public void implicitizeHydrogens(int ml)
    {
        for (int i = 0; i < getReactantCount(); i++)
        {
            getReactant(i).implicitizeHydrogens(ml);
        }
        for (int i = 0; i < getProductCount(); i++)
        {
            getProduct(i).implicitizeHydrogens(ml);
        }
        for (int i = 0; i < getAgentCount(); i++)
        {
            getAgent(i).implicitizeHydrogens(ml);
        }
    }

    /**
     * Cached per graph-invariant change count: the balance is recomputed only when grinvCC differs
     * from the value stored at the last check, so any coordinate or topology change that bumps
     * grinvCC invalidates the result.
     */
    public boolean isIncompleteReaction()
    {
        if(grinvCC != reactionCompleteGrinvCC)
        {
            RgMolecule rgm = getParent() instanceof RgMolecule ? (RgMolecule)getParent() : null;
            // [0] atom count, [1] charge, [2] implicit H count, [atno+2] count per atomic number;
            // reactants are subtracted, products added
            final int[] a1 = new int[130];
            for(int i = 0; i < TYPE_COUNT-1; i++)
            {
                // prt is -1 for reactants (i = 0) and +1 for products (i = 1); agents (i = 2) are
                // excluded by the loop bound TYPE_COUNT-1, so they never affect the balance.
                int prt = 2*i-1;
                for(int j = getStructureCount(i)-1; j >= 0; j--)
                {
                    calcNumbers(getStructure(i, j), rgm, a1, prt);
                }
            }
            reactionComplete = true;
            // Implicit hydrogens are folded into the total atom count and into slot 3 (index
            // atno+2 for atomic number 1) before slot 2 is cleared, so an explicit H on one side
            // balances an implicit H on the other. Example: reactants with 2 implicit H and
            // products with 2 explicit H give a1[2] = -2 and a1[3] = +2, so a1[3] ends at 0.
            if(a1[2] != 0)
            {
                a1[0] += a1[2];
                a1[3] += a1[2];
            }
            // After folding, the implicit H slot must be zero so that only atom count, charge and
            // per-element counts decide completeness.
            a1[2] = 0;
            for(int i = 0; i < a1.length; i++)
            {
                if(a1[i] != 0)
                {
                    reactionComplete = false;
                    break;
                }
            }
            reactionCompleteGrinvCC = grinvCC;
        }
        return !reactionComplete;
    }

    private void calcNumbers(Molecule mol, RgMolecule rgm, int[] res, int prt)
    {
        for (int j = mol.getAtomCount()-1; j >= 0; j--)
        {
            MolAtom a = mol.getAtom(j);
            int cnp = a.getAtno();
            // Atomic number 115 is treated as an R-group atom here: with a matching R-group in the
            // parent, the first member of that group is counted in its place; otherwise it counts
            // as one atom in slot 117.
            if (cnp == 115)
            {
               int rg = a.getRgroup();
               int ir = rgm != null ? rgm.findRgroupIndex(rg) : -1;
               if(ir >= 0)
               {
                   // Only member 0 of the R-group is counted, and the recursion continues into it,
                   // so nested R-groups are expanded the same way.
                   calcNumbers(rgm.getRgroupMember(ir, 0), rgm, res, prt);
               }
               else
               {
                   res[0] += prt;
                   res[115+2] += prt;
               }
            }
            else if(cnp != 111 && cnp > 0 && cnp < res.length-2)
            {
                res[0] += prt;
                res[1] += a.getCharge()*prt;
                res[2] += a.getImplicitHcount()*prt;
                res[cnp+2] += prt;
            }
        }
    }
}
