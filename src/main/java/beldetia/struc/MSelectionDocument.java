package beldetia.struc;

import beldetia.struc.graphics.MChemicalStruct;

public class MSelectionDocument extends MDocument {
	private static final long serialVersionUID = 2379294894434293119L;

        /**
         * <code>SelectionMolecule</code>-alapú dokumentum inicializálása.
         * @param topMol molekula, amibe a kiválasztott részletek tartoznak
         * @see beldetia.struc.SelectionMolecule
         */
	public MSelectionDocument(SelectionMolecule topMol) {
		super(topMol);
	}

        /**
         * Klónozza paraméterként kapott dokumentumot.
         */
	public MSelectionDocument(MSelectionDocument source) {
		super(source, false);

            // clone all objects if they exist 

		for (int i = 0; i < objects.size(); ++i) {
			MObject obj = (MObject)objects.elementAt(i);
			if (obj instanceof MChemicalStruct) {
				MChemicalStruct srcMol = (MChemicalStruct)obj;
				MChemicalStruct clonedMol = (MChemicalStruct)srcMol.clone();

				objects.setElementAt(clonedMol, i);

				// Only back-references that pointed to the source document are redirected to the
				// copy.
				if (srcMol.getMoleculeGraph().parentDocument == source) {
					clonedMol.getMoleculeGraph().parentDocument = this;
				}
				if (srcMol == source.mainMChemicalStruct) {
					mainMChemicalStruct = clonedMol;
				}

				// Now the new molecule is identical with the source
				// but all atom/bond objects are distinct.

                // replace the molecule graph in the cloned mol with the clone of the molecule graph in the source mol
                MoleculeGraph srcMolgraph = srcMol.getMoleculeGraph();
                MoleculeGraph clonedMolgraph = clonedMol.getMoleculeGraph();

                // The clone's graph is emptied and refilled from the source graph, so its atoms
                // and bonds are distinct from the source's.
                clonedMolgraph.clear();
                clonedMolgraph.fuse(srcMolgraph);
			}
		}
	}

        public MDocument cloneDocument() {
            return new MSelectionDocument(this);
	}

	public void addObject(MObject obj) {
		objects.addElement(obj);
	}

	public void removeObject(MObject m) {
		int idx = objects.indexOf(m);
		if (idx >= 0) {
			removeObject(idx);
		}
	}

	public void removeObject(int idx) {
		MObject o = getObject(idx);
		// The main-structure reference is dropped before removal so it never points to an object
		// outside the list.
		if (o == mainMChemicalStruct) {
			mainMChemicalStruct = null;
		}
		objects.removeElementAt(idx);
		unhighlight(o);
	}

	public void setObject(MObject m, int pos) {
		MObject o = getObject(pos);

       /*ha o nem egyezik meg m-el, akkor kivesszük highlight-ból, az objects
        * vektorba pedig betesszük az m-et
        */

		if (o != m) {
			unhighlight(o);
			objects.setElementAt(m, pos);
		}
	}

	/**
	 * The main structure stays as the only object, emptied of atoms and bonds; a removed main
	 * structure is replaced by a new empty one.
	 */
	public void clear() {
		objectContainingSelection = null;
		objects.removeAllElements();
		if (mainMChemicalStruct == null) {
			mainMChemicalStruct = new MChemicalStruct(new SelectionMolecule());
			mainMChemicalStruct.getMoleculeGraph().parentDocument = this;
		}
		objects.addElement(mainMChemicalStruct);
		mainMChemicalStruct.getMoleculeGraph().removeAll();
		unhighlightAll();
	}
}
