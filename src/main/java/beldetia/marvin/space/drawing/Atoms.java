/*
 * Builds one drawable per visible atom of a molecule and bundles them into a single static
 * drawable. The constructor walks the atom iterator, places a reference ball or joint at each
 * atom's coordinates, then scales, colors and selects it from the settings provider and stores it
 * under the iterator's current index. The map is copied into a DrawableCollection, which the
 * factory wraps, and init runs last. Drawing, vertex counts and cleanup go through that wrapper,
 * while selection goes straight to the collection by index.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.drawing.iface.IDrawable;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.struc.PeriodicSystem;

import java.util.HashMap;

public class Atoms implements IDrawable {
    /**
     * Marker in the per-atom draw type array for atoms that get no drawable and so no map key.
     */
    protected static final int HIDDEN = -1;
    protected static final int FADED = -2;
    protected static final int LONE_PAIR_TYPE = 130;
    
    protected DrawableCollection _drawableCollection;
    protected IDrawable _drawable;
    private HashMap<Integer, IDrawable> _atoms;
    
    /**
     * atomDrawTypes is indexed by the iterator's current atom id, so it must cover every id the
     * iterator returns; whether hydrogens are iterated at all comes from the settings provider.
     */
    public Atoms(int drawType, int[] atomDrawTypes, MoleculeIterators.MoleculeInterface molecule) throws Exception {
        ISettingsProvider sp = DrawableFactory.GetSettingsProvider();
        MoleculeIterators.AtomIteratorInterface ai = molecule.getAtomIterator(sp.GetDrawHydrogens());
        HashMap<Integer, IDrawable> atoms = new HashMap<Integer, IDrawable>(ai.getCount());
        byte[] color;
        ai.reset();
        while (ai.hasNext()) {
            if (atomDrawTypes[ai.getCurrentAtomId()] != HIDDEN) {
                // draw type 4 uses joints instead of balls
                IDrawable atom = (drawType == 4) ? DrawableFactory.Get().GetReferenceJoint() : DrawableFactory.Get().GetReferenceBall();
                Transform transform = new Transform(atom);
                transform.getTransform().setPos(ai.getX(), ai.getY(), ai.getZ());
                if (drawType != 4) {
                    // scaling atoms
                    if (sp.GetScaledBalls()) {
                        double f = PeriodicSystem.getAtomicRadius(ai.getAtomType());
                        if (ai.getAtomType() == LONE_PAIR_TYPE) {
                            f *= 0.5;
                        }
                        transform.getTransform().setScale((float)f, (float)f, (float)f);
                    } else {
                        if (ai.getAtomType() == 1 || ai.getAtomType() == LONE_PAIR_TYPE) {
                            transform.getTransform().setScale(0.5f, 0.5f, 0.5f);
                        }
                    }
                }

                atom = new Atom(transform);
                color = sp.getColor(ai, molecule);
                atom.setColor(color);
                atom.select(sp.isSelectedAtom(ai.current()));
                atoms.put(ai.current(), atom);
            }
            ai.next();
        }
        _atoms = atoms;
        // The collection takes its own copy of the map, while _atoms keeps the original for the
        // key walk in select, so both hold the same atoms under the same keys.
        _drawable = DrawableFactory.Get()._CreateStaticDrawable(
                (_drawableCollection = new DrawableCollection(atoms)));
                
        init();
    }
    public void cleanup() {
        _drawable.cleanup();
    }
    public void select(boolean select) {
        for (Integer key : _atoms.keySet()) {
            // Each atom is checked by the same key it was stored under in the constructor.
            if (DrawableFactory.GetSettingsProvider().isSelectedAtom(key)) {
                _drawableCollection.select(key, select);
            }
        }
    }
    public void select(int[] arr, boolean select) {
        for (int i : arr) {
            _drawableCollection.select(i, select);
        }
    }
    public void select(int i, boolean select) {
        _drawableCollection.select(i, select);
    }
    public void setColor(byte[] color) {
    }
    public void init() {
        _drawable.init();
    }
    public void draw() {
        _drawable.draw();
    }
    public DrawType getDrawType() {
        return _drawable.getDrawType();
    }
    public int getVertexCount() {
        return _drawable.getVertexCount();
    }
}
