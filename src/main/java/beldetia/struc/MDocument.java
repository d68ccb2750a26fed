package beldetia.struc;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * This class represents the document to be edited by Marvin Applet.
 * One can combine the following objects in a single document:<br>
 * <ul>
 * <li>regular molecule (MoleculeGraph)</li>
 * <li>movie (MMoleculeMovie)</li>
 * </ul>
 * The class is a container class for these objects.
 */
public class MDocument implements Cloneable, Serializable {
    private static final long serialVersionUID = 553557622036381832L;
    /*
     * This field is true while serialization is going on. Elements of this
     * class should know about this and allow serialization of all elements in
     * their class, and only return the references of objects from other classes
     * They can ask this using the isBeingSerialized() method.
     */
    private transient boolean serializing = false;

    /*
     * This is a Vector containing all objects, including mainMChemicalStruct,
     * that are contained in the document.
     */
    protected transient Vector objects;

    /** Reference to the molecule being edited. */
    protected transient MChemicalStruct mainMChemicalStruct;
    protected transient MMoleculeMovie mainMMoleculeMovie;

    /** Reference to the currently highlighted objects. */
    private transient Vector highlightedObjects;

    /**
     * Reference to the object that has the mouse focus, or
     * null if no object has the focus.
     */
    private transient MObject focusedObject;
    private transient MObject draggedObject;

    /** The chemical file format of the document. */
    private transient String inputFormat;

    /** Starting position of the document in the input file. */
    private transient long fileStartPosition;

    /** Ending position of the document in the input file. */
    private transient long fileEndPosition;
    
    private transient MPropertyContainer propertyContainer;

    /** Properties of the program's windows (MRV <code>guiProperties</code>), or null. */
    private transient MPropertyContainer guiPropertyContainer;

    /** 
     * Wrapper pointing to the object containing the selection. 
     * It is null if no object is containing selection. 
     */
    protected transient MObject objectContainingSelection;

    /* colors (RGB) associated with the atom and bond sets */
    private transient int[] atomSetRGBs = null;
    private transient int[] bondSetRGBs = null;
    /* colors associated with the atom and bond sets.
     * The array itself or one of its elements may be null;
     * the actual colors are determined from the corresponding RGB values. */
    private transient Color[] atomSetColors = null;
    private transient Color[] bondSetColors = null;


    /**
     * Constructs a new document with the given molecule graph.
     * @param molecule the MoleculeGraph to be contained in the
     * document
     */
    public MDocument(MoleculeGraph molecule) {
        objects = new Vector();
        mainMChemicalStruct = new MChemicalStruct(molecule);
        mainMMoleculeMovie = null;
        propertyContainer = new MPropertyContainer();
        molecule.parentDocument = this;
        objects.addElement(mainMChemicalStruct);        
    }


    /**
     * Constructs a new document with a movie containing the given
     * molecules.
     * @param molecules The molecules to be contained in the movie
     */
    public MDocument(Molecule[] molecules) {
        objects = new Vector();
        Molecule molecule = new Molecule();
        mainMChemicalStruct = new MChemicalStruct(molecule);
        mainMMoleculeMovie = new MMoleculeMovie(molecules);
        propertyContainer = new MPropertyContainer();
        molecule.parentDocument = this;
        for (int i = 0; i < molecules.length; i++) {
            molecules[i].parentDocument = this;
        }
        objects.addElement(mainMChemicalStruct);
        objects.addElement(mainMMoleculeMovie);
    }

    
    /**
     *  Creates a deep copy.
     */
    public MDocument(MDocument documentToClone) {
        this(documentToClone, true);
    }
    
    /**
     * Constructs a clone of the documentToClone.
     * @param deep if true the clone will be deep.
     */
    protected MDocument(MDocument documentToClone, boolean deep) {
    	// The vector is copied shallowly first. In a deep copy each slot is then replaced by its
    	// clone, while a shallow copy shares the element objects with the source.
    	objects = (Vector)documentToClone.objects.clone();
    	inputFormat = documentToClone.inputFormat;
    	fileStartPosition = documentToClone.fileStartPosition;
    	fileEndPosition = documentToClone.fileEndPosition;
    	// The highlight, focus and drag state and the Color caches are not copied, so the new
    	// document starts with none of them.
    	serializing = documentToClone.serializing;

        if (deep) {
            int i;
            MObject obj; //a registered object in the original document
            MObject cobj; //its clone in the new document

            for (i = 0; i<objects.size(); i++) {
                    obj = (MObject)objects.elementAt(i);
                    // Each element is cloned in place, so the clone keeps the same index as its
                    // original. finishCloning and the selection lookup below rely on this.
                    cobj = (MObject)obj.clone();
                    objects.setElementAt(cobj, i);

                    if (cobj instanceof MChemicalStruct) {
                        MChemicalStruct chemObj = (MChemicalStruct)obj; //the original object
                        MChemicalStruct cchemObj = (MChemicalStruct)cobj; //its clone in the new document

                        // parentDocument is moved to this document only if the original graph
                        // belonged to the source document. Graphs owned elsewhere keep their
                        // owner.
                        if (chemObj.getMoleculeGraph().parentDocument==documentToClone)
                             cchemObj.getMoleculeGraph().parentDocument = this;
                        // The main struct is found by identity with the original, so exactly the
                        // clone at the same position becomes this document's main struct.
                        if (chemObj == documentToClone.mainMChemicalStruct)
                            /* if the original object is the main MChemicalStruct
                             * in the original document
                             * then its clone is the main MChemicalStruct
                             * in the new document. */
                            this.mainMChemicalStruct = cchemObj;
                    }
                    else if (cobj instanceof MMoleculeMovie) {
                        MMoleculeMovie movieObj = (MMoleculeMovie)obj; //the original object
                        MMoleculeMovie cmovieobj = (MMoleculeMovie)cobj; //its clone in the new document

                            for (int j=0; j < movieObj.getMoleculeCount(); j++) {
                                if (movieObj.getMolecule(j).parentDocument == documentToClone)
                                    cmovieobj.getMolecule(j).parentDocument = this;
                            }
                            if (movieObj == documentToClone.mainMMoleculeMovie) {
                                this.mainMMoleculeMovie = cmovieobj;
                            }

                        }
            }

            this.propertyContainer = (MPropertyContainer)documentToClone.propertyContainer.clone();

            // This runs only after every element has been cloned, so finishCloning can resolve
            // references between objects through the shared indices of both documents.
            for (i = 0; i < objects.size(); i++) {
                this.getObject(i).finishCloning(documentToClone, this);
            }
            
            MObject retro = documentToClone.objectContainingSelection;
            if (retro != null) {
                // If the selection holder is a document element, its clone is reused so that both
                // references point to one object. Otherwise a separate clone is made.
                i = documentToClone.indexOf(retro);
                if (i >= 0) {
                    this.objectContainingSelection = this.getObject(i);
                }
                else {
                    this.objectContainingSelection = (MObject)retro.clone();
                }                    
            }
    
            if (documentToClone.atomSetRGBs != null) {
                this.atomSetRGBs = new int[documentToClone.atomSetRGBs.length];
                System.arraycopy(documentToClone.atomSetRGBs, 0,
                                 this.atomSetRGBs, 0, documentToClone.atomSetRGBs.length);
            }
    
            if (documentToClone.bondSetRGBs != null) {
                this.bondSetRGBs = new int[documentToClone.bondSetRGBs.length];
                System.arraycopy(documentToClone.bondSetRGBs, 0,
                                 this.bondSetRGBs, 0, documentToClone.bondSetRGBs.length);
            }
        }
        else {
        	// if deep copy is not required then the graphical elements (and other
        	// related properties) are collected from documentToClone. 
    		mainMChemicalStruct = documentToClone.mainMChemicalStruct;
    		mainMMoleculeMovie = documentToClone.mainMMoleculeMovie;
    		propertyContainer = documentToClone.propertyContainer;
    		objectContainingSelection = documentToClone.objectContainingSelection;
    		atomSetRGBs = documentToClone.atomSetRGBs;
    		bondSetRGBs = documentToClone.bondSetRGBs;
        }
    }
    
    /**
     * Creates a deep copy of the document.
     * @return a copy of the document with the same objects in it.
     */
    public MDocument cloneDocument() {
    	return new MDocument(this);
    }
    
    /**
     * @return a copy of the main MoleculeGraph of the document.
     */
    public final Molecule cloneMainMolecule() {
    	return (Molecule)cloneMainMoleculeGraph();
    }

    /**
     * @return a copy of the main MoleculeGraph of the document.
     */
    public final MoleculeGraph cloneMainMoleculeGraph() {
    	return cloneDocument().getMainMoleculeGraph();
    }

	/**
	 * Creates a deep copy of the document.
	 * @return a copy of the document with the same objects in it. The method is
	 * equivalent to {@link #cloneDocument()}.
	 */
    public final Object clone() {
    	return cloneDocument();
    }

    /**
     *  This method goes through all the MChemicalStruct, and
     *  removes the specified node from the molecule graph inside.
     *  In case of the movie, this node is removed from all molecules.
     **/
    public void removeNodeFromGraphs(CNode n) {
        for (int i = 0; i < getObjectCount(); i++) {
            MObject o = getObject(i);
            if (o instanceof MChemicalStruct)
                ((MChemicalStruct)o).getMoleculeGraph().removeNode(n);
            else if (o instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)o;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    mm.getMolecule(j).removeNode(n);
                }
            }
        }
    }

    /** Selects/deselects all objects in this document. */
    public void selectAllObjects(boolean isSelected) {
        for (int i = 0; i < getObjectCount(); ++i) {
            getObject(i).setSelected(isSelected);
        }
    }

    /** Returns the object currently containing the selection. */
    public MObject getObjectContainingSelection() {
        return objectContainingSelection;
    }

    /** Sets the object containing the selection. */
    public void setObjectContainingSelection(MObject obj) {
        for(int i = 0; i < getObjectCount(); i++) {
            MObject mobj = getObject(i);

            /* Remove current selection if selection is not to be removed on one
             * particular object */
            if (obj != null)
                mobj.setSelected(false);

            if (mobj != obj)
                mobj.unselectContents();
        }
        this.objectContainingSelection = obj;
    }

    /**
     * Returns true if the specified object is <CODE>highlight</CODE>ed.
     * @see MDocument#highlight
     * @see MDocument#unhighlight
     */
    public boolean isHighlighted(MObject obj) {
        return highlightedObjects != null && highlightedObjects.contains(obj);
    }

    /**
     * Constructs a vector for the highlighted objects if needed and adds the
     * specified object to it if it is not already in the vector.
     */
    public void highlight(MObject obj) {
        Vector v = highlightedObjects;
        if (v == null)
            v = highlightedObjects = new Vector();

        if (!v.contains(obj))
            v.addElement(obj);
    }

    /**
     * Removes the specified object from the vector of the highlighted objects.
     * If this is the empty vector it is deleted also.
     */
    public void unhighlight(MObject obj) {
        Vector v = highlightedObjects;
        if (v != null) {
            int index = v.indexOf(obj);
            if (index >= 0)
                v.removeElementAt(index);
            if (v.size() == 0)
                highlightedObjects = null;
        }
    }

    /**
     * Removes the references to the highlighted objects.
     */
    public void unhighlightAll() {
        highlightedObjects = null;
    }

    /**
     * Gets the object that the mouse dragged across last time.
     */
    public MObject getDraggedObject() {
        return draggedObject;
    }

    /**
     * Stores the last object that the mouse is dragged over.
     */
    public void setDraggedObject(MObject obj) {
        draggedObject = obj;
    }

    /**
     * Gets the object that has the mouse focus, or null if no object has
     * the focus.
     */
    public MObject getFocus() {
        return focusedObject;
    }

    /**
     * Moves the mouse focus to the specified object.
     */
    public void setFocus(MObject obj) {
        focusedObject = obj;
    }

    /** Returns the main molecule graph of the document. */
    public MoleculeGraph getMainMoleculeGraph() {
        return mainMChemicalStruct.getMoleculeGraph();
    }

    /**
     * Sets the main molecule graph of the document.
     */
    public void setMainMoleculeGraph(MoleculeGraph molecule) {
        // A new wrapper is created only when the graph actually changes. The validity pass below
        // still runs even if the same graph is passed in.
        if (molecule != mainMChemicalStruct.getMoleculeGraph()) {
            int index = indexOf(mainMChemicalStruct);
            mainMChemicalStruct = new MChemicalStruct(molecule);
            molecule.parentDocument = this;
            setObject(mainMChemicalStruct, index);
        }
        Vector v = new Vector();

        // The loop runs backwards because removeObject(i) shifts later elements down. Going
        // forwards would skip the object that follows each removal.
        for (int i = getObjectCount() - 1; i >= 0; --i) {
            MObject obj = getObject(i);
            // checkValidity collects into v the atoms that no longer belong to the document. Each
            // one is remapped to its clone in the new graph, and the object is removed only if it
            // is still invalid after remapping.
            if (!obj.checkValidity(this, v)) {
                for (int vi = 0; vi < v.size(); vi++) {
                    MolAtom a1 = (MolAtom) v.elementAt(vi);
                    MolAtom a2 = molecule.findAtomClone(a1);
                    if (a2 != a1 && a2 != null)
                        replaceAtomInGraphicsObjects(a1, a2);
                }
                // v is emptied before the second check so that atoms left over from this object do
                // not carry over to the next one.
                v.setSize(0);
                if (!obj.checkValidity(this, null))
                    removeObject(i);
            }
        }
    }

    /**
     * Returns the main molecule movie of this document, or null if there
     * is none.
     */
    public MMoleculeMovie getMoleculeMovie() {
        return mainMMoleculeMovie;
    }

    /**
     * Returns the primary real, styled molecule of the document. This may be a
     * new empty molecule if the document doesn't contain a real molecule.
     * The returned molecule should be cloned when it is used at more than one place.
     */
    public Molecule getPrimaryMolecule() {
        MoleculeGraph mol = mainMChemicalStruct.getMoleculeGraph();
        // When the main graph is empty but a movie exists, the movie's current frame is returned
        // instead, even if that frame is empty.
        if (mol.isEmpty() && mainMMoleculeMovie != null)
            return mainMMoleculeMovie.getCurrentMolecule();
        if (mol instanceof Molecule)
            return (Molecule)mol;
        // A non-Molecule graph gives a fresh empty Molecule, never null. This fresh molecule is
        // not part of the document.
        return new Molecule();
    }

    /**
     * Returns the primary real, styled molecules of the document. This may be a
     * new empty molecule if the document doesn't contain a real molecule.
     * The returned molecule should be cloned when it is used at more than one place.
     */
    public Molecule[] getPrimaryMolecules() {
        MoleculeGraph mol = mainMChemicalStruct.getMoleculeGraph();
        if (mol.isEmpty() && mainMMoleculeMovie != null)
        	return mainMMoleculeMovie.getMolecules();
        Molecule[] ret = new Molecule[1];
        if (mol instanceof Molecule)
            ret[0] = (Molecule)mol;
        else
            ret[0] = new Molecule();
        return ret;
    }

    /**
     * Returns all the real, styled molecules of the document. The list is
     * obtained by going through all the document objects. The order of the
     * molecules in the returned array is the same as in the document.
     */
    public Molecule[] getAllMolecules() {
        //Searching for the number of molecules in the document
        int nmol = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);
            if (object instanceof MChemicalStruct) {
                if (((MChemicalStruct)object).getMoleculeGraph() instanceof Molecule)
                    nmol++;
            }
            else if (object instanceof MMoleculeMovie) {
                nmol +=((MMoleculeMovie)object).getMoleculeCount();
            }
        }
        Molecule[] res = new Molecule[nmol];

        //Filling the array
        int num = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);
            if (object instanceof MChemicalStruct) {
                MoleculeGraph mol = ((MChemicalStruct)object).getMoleculeGraph();
                if (mol instanceof Molecule)
                    res[num++] = (Molecule)mol;
            }
            else if (object instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)object;
                for (int j=0 ; j < mm.getMoleculeCount(); j++) {
                    Molecule mol = mm.getMolecule(j);
                    res[num++] = mol;
                }
            }
        }
        return res;
    }

    /**
     * Returns all the nonempty, styled molecules of the document. The
     * list is obtained by going through all the document objects. The
     * order of the molecules in the returned array is the same as in
     * the document.
     */
    public Molecule[] getAllNonEmptyMolecules() {
        //Searching for the number of nonempty molecules in the document
        int nmol = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);
            if (object instanceof MChemicalStruct) {
                MoleculeGraph mol = ((MChemicalStruct)object).getMoleculeGraph();
                if (mol instanceof Molecule && !mol.isEmpty())
                    nmol++;
            }
            else if (object instanceof MMoleculeMovie) {
		MMoleculeMovie mm = (MMoleculeMovie)object;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    if (!mm.getMolecule(j).isEmpty())
                        nmol++;
                }
            }
        }
        Molecule[] res = new Molecule[nmol];

        //Filling the array
        int num = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);
            if (object instanceof MChemicalStruct) {
                MoleculeGraph mol = ((MChemicalStruct)object).getMoleculeGraph();
                if (mol instanceof Molecule && !mol.isEmpty())
                    res[num++] = (Molecule)mol;
            }
            else if (object instanceof MMoleculeMovie) {
                MMoleculeMovie mm = (MMoleculeMovie)object;
                for (int j = 0; j < mm.getMoleculeCount(); j++) {
                    Molecule mol = mm.getMolecule(j);
                    if (!mol.isEmpty())
                        res[num++] = mol;
                }
            }
        }
        return res;
    }

    /**
     * Sets the molecule movie informatio of the document.
     * Molecule movie set to null will be removed from the object stack.
     */
    public void setMoleculeMovie(MMoleculeMovie movie) {
        // The old movie's index is found before the field is replaced. The new movie therefore
        // takes the old one's slot, is appended, or the old one is removed when null is passed.
        int index = indexOf(mainMMoleculeMovie);
        mainMMoleculeMovie = movie;
        if (movie!=null) {
         	for(int i=0; i<movie.getMoleculeCount(); i++) {
        		movie.getMolecule(i).parentDocument = this;
            }

            if (index >= 0)
                setObject(mainMMoleculeMovie, index);
            else
                addObject(mainMMoleculeMovie);
        }
        else if (index >= 0) {
            removeObject(index);
        }

        Vector v = new Vector();
        for (int i = getObjectCount() - 1; i >= 0; --i) {
            MObject obj = getObject(i);
            if (!obj.checkValidity(this, v)) {
                if (movie != null) {
                    for (int vi = 0; vi < v.size(); vi++) {
                        MolAtom a1 = (MolAtom) v.elementAt(vi);
                        MolAtom a2 = null;
                        // The search stops at the first movie frame that has a clone of the atom.
                        for (int k = 0, km = movie.getMoleculeCount(); k < km && a2 == null; ++k)
                            a2 = movie.getMolecule(k).findAtomClone(a1);
                        if (a2 != a1 && a2 != null)
                            replaceAtomInGraphicsObjects(a1, a2);
                    }
                }
                v.setSize(0);
                if (!obj.checkValidity(this, null))
                    removeObject(i);
            }
        }
    }

    /** Returns the index of the specified object in the object vector. */
    public int indexOf(MObject object) {
        return objects.indexOf(object);
    }

    /** Moves the specified object to the given position in the vector. */
    public void moveObject(MObject object, int destination) {
        objects.removeElement(object);
        objects.insertElementAt(object, destination);
    }

    public void moveMainMoleculeGraphToFront() {
	// Despite the name, "front" here is the end of the vector. The method does nothing if the
	// object is absent or already last.
	int index = objects.indexOf(mainMChemicalStruct);
	if (index<0 || index>=objects.size()-1)
	    return;
	objects.removeElementAt(index);
	objects.addElement(mainMChemicalStruct);
    }

    public void moveMoleculeMovieToFront() {
        if (mainMMoleculeMovie == null)
            return;
	int index = objects.indexOf(mainMMoleculeMovie);
	if (index<0 || index>=objects.size()-1)
	    return;
	objects.removeElementAt(index);
	objects.addElement(mainMMoleculeMovie);
    }


    /**
     * Returns true if this document contains the specified object.
     */
    public boolean contains(MObject obj) {
        return objects.contains(obj);
    }


    /**
     * Every object of doc must be in this document, either by identity or, for chemical structs,
     * as a graph contained in one of this document's struct graphs. An empty doc returns true.
     */
    public boolean contains(MDocument doc) {
        int j;
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject d_o = doc.getObject(i);
            boolean found = this.contains(d_o);
            if (!found) {
                if (d_o instanceof MChemicalStruct) {
                    MoleculeGraph mol_graph = ((MChemicalStruct)d_o).getMoleculeGraph();
                    for (j = 0; j < this.getObjectCount() && !found; j++) {
                        MObject plain_o = this.getObject(j);
                        if (plain_o instanceof MChemicalStruct) {
                            MoleculeGraph mol_graph_cont = ((MChemicalStruct)plain_o).getMoleculeGraph();
                            found = mol_graph_cont.contains(mol_graph);
                        }
                    }
                }
            }
            if (!found) return false;
        }

        return true;
    }

    /**
     * Returns true if this document contains exactly one non-empty object
     * and it is an instance of the specified class.
     */
    public boolean containsOnlyOne(Class clazz) {
        int count = 0;
        for (int i = 0; i < getObjectCount(); i++) {
            MObject object = getObject(i);
            // Empty objects are ignored. Any non-empty object of another class fails at once, so
            // the result is true only for exactly one matching non-empty object.
            if (!object.isEmpty()) {
                if (clazz.isInstance(object))
                    count++;
                else
                    return false;
            }
        }
        return count == 1;
    }

    /**
     * Adds an object to this document. This object is added to the end of the
     * vector. It must implement the addNotify() method.
     */
    public void addObject(MObject object) {
        objects.addElement(object);
        // Only chemical structs get their graph's parentDocument set here. Movie frames do not, so
        // setMoleculeMovie sets them itself.
        if (object instanceof MChemicalStruct)
            ((MChemicalStruct)object).getMoleculeGraph().parentDocument = this;
        object.addNotify();
    }

    /**
     * Removes the specified object from the document. This method removes the objects
     * from the contained objects as well, e.g. if we pass a MolAtom object to this
     * method then the MolAtom will be removed from the MoleculeGraph.
     * @see #removeAtom(MolAtom)
     */
    public void removeObject(MObject obj) {
        int ind = objects.indexOf(obj);
        if(ind >= 0) {
            removeObject(ind);
        } else {
            // Search through the objects whether one of them is the parent of the given object.
            for (int i=getObjectCount()-1; i>=0; --i) {
                MObject mobj = getObject(i);
                if (obj.isChildOf(mobj)) {
                    mobj.removeChild(obj);
                    if (mobj.isEmpty()) {
                        removeObject(i);
                    }
                }
            }
        }
    }

    /**
     * Removes the object with the specified index from the document. The object
     * must implement the removeNotify() method.
     */
    public void removeObject(int index) {
        MObject obj = getObject(index);
        // Removing the main struct leaves mainMChemicalStruct null. The main molecule accessors
        // and clear() then throw until a new main struct is set.
        if (obj == mainMChemicalStruct)
            mainMChemicalStruct = null;

        obj.removeNotify();
        objects.removeElementAt(index);
        unhighlight(obj);

        if (obj == focusedObject)
            focusedObject = null;
    }

    /**
     * Cycles through the objects and removes those objects from every object in the
     * document that contain this atom. In case of MoleculeGraph it calls the removeNode(CNode n)
     * method.
     * E.g.: if we pass a MolAtom that can be found in the MoleculeGraph the MolNode with the
     * corresponding MolAtom will be removed from the MoleculeGraph and the corresponding
     * graphical objects should be removed too.
     **/
    public void removeAtom(MolAtom atom) {
        // Graph atoms are removed from inside their structs, while other objects that refer to the
        // atom are dropped whole. The loop runs backwards for those removals.
        for (int i=getObjectCount()-1; i>=0; --i) {
            MObject mobj = getObject(i);
            if (mobj instanceof MChemicalStruct) {
                ((MChemicalStruct)mobj).getMoleculeGraph().removeNode(atom);
            } else if(mobj.containsAtom(atom)) {
                removeObject(i);
            }
        }
    }

    /** Returns the number of the objects contained by the document. */
    public int getObjectCount() {
        return objects.size();
    }

    /** Returns the object with the specified index. */
    public MObject getObject(int index) {
        return (MObject)objects.elementAt(index);
    }

    /**
     * Replaces the object with the specified index. The old object must
     * implement the removeNotify() method.
     */
    public void setObject(MObject newobj, int index) {
        MObject oldobj = getObject(index);
        if (oldobj != newobj) {
            /* TODO:
             * this is not really correct, because it says nothing on how to
             * handle old object which are references within others... */
            oldobj.removeNotify();

            unhighlight(oldobj);
            // The new object is not sent addNotify here, and its graph's parentDocument is not
            // updated. Callers do that themselves.
            objects.setElementAt(newobj, index);
        }
    }

    /**
     * Retruns true while this document is serialized. This state is needed by
     * some objects to recognize which references should be serialized and
     * which should not.
     */
    boolean isBeingSerialized() {
        return serializing;
    }

    /**
     * Clears the document. Every object in the document will be destroyed
     * including the molecule graph.
     */
    public void clear() {
        // After clearing, the vector again holds only the main struct, with its graph emptied. Any
        // movie is removed from the list, but mainMMoleculeMovie still refers to it.
        objectContainingSelection = null;
        for (int i = 0; i < getObjectCount(); i++)
            getObject(i).removeNotify();
        objects.removeAllElements();
        objects.addElement(mainMChemicalStruct);
        mainMChemicalStruct.getMoleculeGraph().removeAll();
        unhighlightAll();
    }

    /**
     * Returns true if this document does not contain any information, i.e.
     * it contains an empty molecule, no selection and nothing else.
     */
    public boolean isEmpty() {
        MoleculeGraph mol = getMainMoleculeGraph();
        // The document counts as empty only when its sole object is an empty main graph and
        // nothing holds a selection.
        return getObjectCount() == 1 && mol.isEmpty() && objectContainingSelection == null;
    }

    /**
     * Transforms all objects of this document with the specified CTransform3D.
     * This is typically a rotation. The options are 0.
     */
    public void transform(CTransform3D tr) {
        transform(tr, 0);
    }

    /**
     * Transforms all objects of this document with the specified CTransform3D.
     * This is typically a rotation.
     * @param tr CTransform3D to be applied
     * @param options Selection-type filter in bit flags.
     */
    public void transform(CTransform3D tr, int options) {
        for (int i = 0; i < getObjectCount(); i++)
            getObject(i).transform(tr, options);
    }

    /**
     * Calculates the center of the document with respect to all the screen-
     * visible objects. Non visible objects (object with empty molecule graph)
     * are ignored. If the document does not contain any visible object, the
     * returned DPoint3 is 0-0-0.
     */
    public DPoint3 calcCenter() {
        double sumx = 0;
        double sumy = 0;
        double sumz = 0;
        int    num  = 0;

        DPoint3 c = new DPoint3(0, 0, 0);
        for (int i = 0; i < getObjectCount(); i++) {
            MObject obj = getObject(i);
            // Only empty chemical structs are skipped. Other objects always count. For example,
            // two centres at x=0 and x=4 average to x=2.
            if (obj instanceof MChemicalStruct && ((MChemicalStruct)obj).getMoleculeGraph().isEmpty())
                continue;
            obj.calcCenter(c);
            sumx += c.x;
            sumy += c.y;
            sumz += c.z;
            ++num;
        }

        if (num == 0)
            return new DPoint3(0, 0, 0);
        return new DPoint3(sumx / num, sumy / num, sumz / num);
    }

    /**
     * Returns the starting position of the document in the file.
     */
    public long getStartPosition() {
        return fileStartPosition;
    }

    /**
     * Sets starting position of this document in the input file.
     */
    public void setStartPosition(long position) {
        fileStartPosition = position;
    }

    /**
     * Returns the ending position of this document in the input file.
     */
    public long getEndPosition() {
        return fileEndPosition;
    }

    /**
     * Sets the ending position of this document in the input file.
     */
    public void setEndPosition(long position) {
        fileEndPosition = position;
    }

    /**
     * Returns the format of this document. That is the file format if the
     * document was importet from a file. Otherwise it returns null.
     */
    public final String getInputFormat() {
        return inputFormat;
    }

    /**
     * Sets the format of this document, ie. the format of the file from which
     * this document was read, or <code>null</code>, if it was not read from a
     * file.
     */
    public void setInputFormat(String format) {
        inputFormat = format;
    }

    /**
     * This function exports the molecule to a String in
     * the given format. The format should be a MIME-type
     * like mol, sdf, smiles, etc.
     * @param format the required format
     */
    public final String exportToFormat(String format)
                throws MolExportException {
        Object tmp = exportToObject(format);
        if (tmp==null || !(tmp instanceof String))
            return null;
        String ret = (String)tmp;
        int len = ret.length();
        // A single newline is stripped only when it is the first newline in the string and also
        // its last character, i.e. one-line output. Multi-line output is left as it is.
        if (len>0 && ret.indexOf('\n')==len-1)
            ret = ret.substring(0, len-1);
        return ret;
    }

    /**
     * Export the molecule to a byte array in the given
     * molecule format.
     * @param format format of the desired exported molecule
     * @return exported molecule as byte array
     */
    public final byte[] exportToBinFormat(String format)
                            throws MolExportException {
        Object tmp = exportToObject(format);
        byte ret[] = null;
        if (tmp != null) {
            if (tmp instanceof String) {
                String tmps = (String) tmp;
                int len = tmps.length();
                ret = new byte[len];
                // Each char is cut to its low 8 bits, so characters above 255 lose information.
                for (int i=0; i<len; i++)
                    ret[i] = (byte)tmps.charAt(i);
            } else if (tmp instanceof byte[])
                ret = (byte[]) tmp;
        }

        return ret;
    }

    /**
     * Export the molecule to null or to String, byte[]
     * or java.awt.Image depending on the exporter used.
     * @param format format of the desired exported molecule
     * @return exported molecule in null or in String,
     *         in byte[] or in java.awt.Image
     */
    public Object exportToObject(String format)
                                   throws MolExportException {
        MolExportModule exporter = MolExportModule.loadMarvinModule(format);
        if (exporter == null)
            throw new MolExportException
                (( "Cannot export document in unknown format \""
                   + format + "\""));

        Molecule mols[] = null;

        // first check the MMoleculeMovie
        if (!exporter.isDocumentExport()) {
            MMoleculeMovie movie = getMoleculeMovie();
            if (movie != null) {
                mols = movie.getMolecules();
            }
        }

        if (mols == null) {
            MoleculeGraph mol = getMainMoleculeGraph();
            if (mol instanceof Molecule) {
                mols = new Molecule[1];
                mols[0] = (Molecule)mol;
            }
        }
        // Export is refused with an exception, rather than returning null, when there is no movie
        // and the main graph is not a Molecule.
        if (mols != null)
            return Molecule.exportToObject(mols, format, exporter);
        throw new MolExportException("Main molecule graph is not a real Molecule");
    }
    
    //[PROPERTIES]
    
    /**
     * Gets the list of properties associated with the document.
     * @return the list of properties associated with the document.
     */
    public MPropertyContainer properties() {
    	return propertyContainer;
    }

    public MPropertyContainer getGUIPropertyContainer() {
        return guiPropertyContainer;
    }

    public void setGUIPropertyContainer(MPropertyContainer guiProperties) {
        guiPropertyContainer = guiProperties;
    }
    
    /* See javadoc of setAtomSetRGB */
    public Color getAtomSetColor(int atomSet) {
        // The atomSet value must be within the array bounds, 0 to 63 once set. Otherwise the array
        // access throws.
        Color color = atomSetColors != null ? atomSetColors[atomSet] : null;
        /* The colors are created lazily from the rgb values. */
        if (color == null && atomSetRGBs != null && atomSetRGBs[atomSet] != -1) {
            if (atomSetColors == null)
                atomSetColors = new Color[atomSetRGBs.length];
            atomSetColors[atomSet] = 
                color = new Color(atomSetRGBs[atomSet]);
        }
        return color;
    }    
    
    /* See javadoc of setAtomSetRGB */
    public int getAtomSetRGB(int atomSet) {
        return atomSetRGBs != null ? atomSetRGBs[atomSet] : -1;
    }
    
    /**
     * Set the RGB value associated with the given atom set.
     * Only the valid atom sets can be set,
     * that is, the ones between 0 (inclusive) and 64 (exclusive).
     * The given RGB value will be used to paint atoms that are in the given atom set.
     * The value -1 means that no color is assigned to the set.
     */
    public void setAtomSetRGB(int atomSet, int atomSetRGB) {
        if (atomSetRGBs == null) {
            // The array is created on first use with 64 slots, all set to -1 (no colour).
            atomSetRGBs = new int[64];
            for (int i=0; i<atomSetRGBs.length; i++ )
                atomSetRGBs[i] = -1;
        }
        atomSetRGBs[atomSet] = atomSetRGB;
        // The cached Color is dropped so that the next get rebuilds it from the new RGB value.
        if (atomSetColors != null)
            atomSetColors[atomSet] = null;
    }
    
    /** See javadoc of setAtomSetRGB */
    public Color getBondSetColor(int bondSet) {
        Color color = bondSetColors != null ? bondSetColors[bondSet] : null;
        /* The colors are created lazily from the rgb values. */
        if (color == null && bondSetRGBs != null && bondSetRGBs[bondSet] != -1) {
            if (bondSetColors == null)
                bondSetColors = new Color[bondSetRGBs.length];
            bondSetColors[bondSet] =
                color = new Color(bondSetRGBs[bondSet]);
        }
        return color;
    }



    /** See javadoc of setAtomSetRGB */
    public int getBondSetRGB(int bondSet) {
        return bondSetRGBs != null ? bondSetRGBs[bondSet] : -1;
    }
    
    /**
     * Set the RGB value associated with the given bond set.
     * Only the valid bond sets can be set,
     * that is, the ones between 0 (inclusive) and 64 (exclusive).
     * The given RGB value will be used to paint bonds that are in the given bond set.
     * The value -1 means that no color is assigned to the set.
     */
    public void setBondSetRGB(int bondSet, int bondSetRGB) {
        if (bondSetRGBs == null) {
            // The bond set array is created on first use in the same way, with 64 slots all set to
            // -1.
            bondSetRGBs = new int[64];
            for (int i=0; i<bondSetRGBs.length; i++)
                bondSetRGBs[i] = -1;
        }
        bondSetRGBs[bondSet] = bondSetRGB;
        // The cached bond Color is invalidated here so it cannot go stale.
        if (bondSetColors != null)
            bondSetColors[bondSet] = null;
    }
    
    /**
     * Replaces the atom a1 with a2 in all graphics objects of the document.
     */
    void replaceAtomInGraphicsObjects(MolAtom a1, MolAtom a2) {
        // replaceAtom is applied to every object in the document, not only to the one found
        // invalid.
        for (int i = getObjectCount() - 1; i >= 0; --i) {
            MObject obj = getObject(i);
            obj.replaceAtom(a1, a2);
        }
    }    


    /* Custom serialization of the document. Objects are written one by one,
     *  the main MChemicalStruct is identified by its index.
     *
     *  NOTE THAT THE serialVersionUID MUST BE CHANGED EVERY TIME WHEN THE WRITE AND READ
     *  PROCEDURES CHANGE.
     */
    private void writeObject(ObjectOutputStream ostream) throws IOException {
        // The flag is raised before any object is written so that contained objects can ask
        // isBeingSerialized() while they are being written. If writing throws, the flag stays
        // true.
        serializing = true;
        // The version byte must stay first. readObject accepts 2 and 3, and only 3 carries the
        // property block written next.
        ostream.writeByte(3); //signs the current serialization version number (VNUM).

        // Writing properties VNUM 3
        propertyContainer.writeExternal(ostream);


        int l = getObjectCount();
        ostream.writeInt(l);
        int mainPos = -1;
        for (int i = 0; i < l; i++) {
            MObject obj = getObject(i);
            ostream.writeObject(obj);
            // Objects are written in vector order and the main struct is recorded by its position,
            // so readObject can re-link it without a separate reference. The value stays -1 if the
            // main struct is not in the vector.
            if (obj == mainMChemicalStruct)
                mainPos = i;
        }
        ostream.writeInt(mainPos);

        ostream.writeObject(inputFormat);
        ostream.writeLong(fileStartPosition);
        ostream.writeLong(fileEndPosition);
        int nho = highlightedObjects==null?0:highlightedObjects.size();
        ostream.writeInt(nho);
        for (int i = 0; i < nho; i++) {
            // Highlights are stored as indices into the object list, not as objects. A highlighted
            // object missing from the document is written as -1.
            int index = indexOf((MObject)highlightedObjects.elementAt(i));
            ostream.writeInt(index);
        }

        // The mask records which optional sections follow, so the reader knows what to expect. For
        // example, selection plus atom colours gives 0x03.
        byte bmask = objectContainingSelection != null ? (byte)0x01 : 0;
        if (atomSetRGBs != null) bmask |= 0x02;
        if (bondSetRGBs != null) bmask |= 0x04;
        ostream.writeByte(bmask);

        if ((bmask & 0x01) != 0)
            ostream.writeObject(objectContainingSelection);
        if ((bmask & 0x02) != 0) {
            ostream.writeInt(atomSetRGBs.length);
            for (int i=0; i<atomSetRGBs.length; i++) {
                ostream.writeInt(atomSetRGBs[i]);
            }
        }
        if ((bmask & 0x04) != 0) {
            ostream.writeInt(bondSetRGBs.length);
            for (int i=0; i<bondSetRGBs.length; i++) {
                ostream.writeInt(bondSetRGBs[i]);
            }
        }

        serializing = false;
    }

    /**
     * Reads the layout writeObject produces, in the same order. Version 2 streams have no property
     * block, so they get an empty container. Versions below 2 or above 3 are rejected.
     */
    private void readObject(ObjectInputStream istream) throws ClassNotFoundException, IOException {
        byte version = istream.readByte(); //signs the version number.
        if (version < 2)
            throw new IOException("Cannot deserialize document stored in obsolete format (" + version + ")");
        if (version > 3)
            throw new IOException("Cannot deserialize document with future version (" + version + ")");
        
        propertyContainer = new MPropertyContainer();
        if (version > 2)
            propertyContainer.readExternal(istream);        

        int l = istream.readInt();
        this.objects = new Vector();
        for (int i=0; i<l; i++) {
            // addObject also sets parentDocument on each chemical struct's graph to this document
            // and calls addNotify, so read objects are attached as if newly added.
            this.addObject((MObject)istream.readObject());
        }

        int mainPos = istream.readInt(); //The Main MChemicalStruct
        // A negative index means no main struct was written, and mainMChemicalStruct then stays
        // null. Methods that dereference it, such as getMainMoleculeGraph, will then fail.
        if (mainPos >= 0)
            this.mainMChemicalStruct = (MChemicalStruct)this.objects.elementAt(mainPos);

        inputFormat = (String)istream.readObject();
        fileStartPosition = istream.readLong();
        fileEndPosition = istream.readLong();
        int nho = istream.readInt();
        if (nho != 0)
            highlightedObjects = new Vector();
        else
            highlightedObjects = null;
        // Highlight indices refer to positions in the objects vector just rebuilt. An index of -1,
        // written for a highlighted object not in the document, makes getObject throw.
        for (int i = 0; i < nho; i++) {
            int index = istream.readInt();
            highlightedObjects.addElement(getObject(index));
        }

        // Bit 0x01 marks the selection holder, 0x02 the atom set colours and 0x04 the bond set
        // colours, matching the mask built in writeObject.
        byte bmask = istream.readByte();
        if ((bmask & 0x01) != 0)
            objectContainingSelection = (MObject)istream.readObject();

        if ((bmask & 0x02) != 0) {
            int n = istream.readInt();
            // Only the RGB arrays are restored. The Color caches stay null and are rebuilt lazily
            // by getAtomSetColor and getBondSetColor.
            atomSetRGBs = new int[n];
            for (int i=0; i<n; i++)
                atomSetRGBs[i] = istream.readInt();
        }
        if ((bmask & 0x04) != 0) {
            int n = istream.readInt();
            bondSetRGBs = new int[n];
            for (int i=0; i<n; i++)
                bondSetRGBs[i] = istream.readInt();
        }

    }
}
