/*
 * Runs atom-mapping commands for a MolEditor through the generic callback interface. "init" stores
 * the editor; "mapAtoms" then either assigns maps through a lazily loaded AutoMapper module or
 * clears them. Mapping wraps the current structure, or a copy of the selection, in an RxnMolecule.
 * When a selection is mapped, the maps already present in the whole molecule are passed to the
 * module before the mapping call.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;

public class AtomMapper implements CallbackIface {

    /**
     * Set only by the "init" callback. mapAtoms and unmapAtoms both read it, so "init" must come
     * before any "mapAtoms" call.
     */
    private MolEditor medit = null;
    /**
     * Loaded on the first mapping request and reused by every later one.
     */
    private MarvinModule autoMapper = null;

    public AtomMapper() {
    }

    /**
     * For "mapAtoms", returns a Boolean telling whether anything was mapped or cleared. Returns
     * null for "init" and for any other function name.
     */
    public Object callback(String func, Object data) {
        if (func.equals("init")) {
            medit = (MolEditor)data;
        } else if (func.equals("mapAtoms")) {
            boolean ok;
            // data must be an Integer here, or the cast throws ClassCastException.
            int id = ((Integer)data).intValue();
            // 23 requests automatic mapping, anything else removes the maps
            if (id == 23) {
                ok = mapAtoms();
            } else {
                ok = unmapAtoms();
            }
            return new Boolean(ok);

        }else
            return null;

        return null;
    }

    /**
     * A selection is copied into a new Molecule. For a reaction, that copy is rebuilt as a
     * reaction with the original arrow and arrow type. A plain molecule, or its selection copy,
     * becomes the structure at index 0 of a new reaction.
     */
    private boolean mapAtoms() {

        Molecule mol = medit.getMol();
        Molecule smol = null;
        MoleculeGraph selMolGraph = null;

        if (medit.hasSelection()) {
            selMolGraph = medit.getSelectionDocument().getMainMoleculeGraph();
        }

        RxnMolecule r = null;

        if (mol.isReaction()) {
            r = RxnMolecule.getReaction(mol);
            if (selMolGraph != null) {
                smol = new Molecule();
                selMolGraph.clonelesscopy(smol);
                r = RxnMolecule.createReaction(smol, r.getReactionArrow(), r.getReactionArrowType());
            }
        } else {
            r = new RxnMolecule();
            smol = null;
            if (selMolGraph != null) {
                smol = new Molecule();
                selMolGraph.clonelesscopy(smol);
            } else {
                smol = mol;
            }
            r.addStructure(smol, 0);
        }

        // GUI contraction is switched off only around the mapping call and switched back on
        // afterwards.
        r.setGUIContracted(false);
        // The whole molecule is handed over as the source of existing maps only when a selection
        // was mapped; otherwise null skips that step.
        boolean result = mapReaction(r, selMolGraph!=null?mol:null);
        r.setGUIContracted(true);
        return result;

    }


    /**
     * Clears each nonzero map in the selection copy, or in the whole molecule if nothing is
     * selected. Returns true only if at least one atom had a map.
     */
    private boolean unmapAtoms() {
        boolean modifed = false;
        Molecule smol = null;

        if (medit.hasSelection()) {
            MoleculeGraph selMolGraph = medit.getSelectionDocument().getMainMoleculeGraph();
            smol = new Molecule();
            selMolGraph.clonelesscopy(smol);
        } else {
             smol = medit.getMol();
        }

        smol.setGUIContracted(false);

        for (int i = 0; smol != null && i < smol.getAtomCount(); i++) {
            MolAtom a = smol.getAtom(i);
            if (a.getAtomMap() != 0) {
                a.setAtomMap(0);
                modifed = true;
            }

        }

        smol.setGUIContracted(true);

        return modifed;

    }

    private boolean mapReaction(RxnMolecule r, Molecule atOriginal) {

        if (autoMapper == null) {
            this.autoMapper = (MarvinModule)MarvinModule.load("AutoMapper", null);
        }

        if (atOriginal != null) {
            // pass the existing atom maps of the original molecule to the mapper
            for (int atNum = atOriginal.getAtomCount() - 1; atNum >= 0; atNum--) {
                // Atoms are visited from the last index down to 0, and only nonzero maps are sent.
                MolAtom atoma = atOriginal.getAtom(atNum);

                int map = atoma.getAtomMap();

                if (map != 0) {
                    this.autoMapper.modfunc(new Integer(map));
                }
            }
        }


        // A null result from the module counts as failure and is reported to the editor as an
        // internal error before returning false.
        if (this.autoMapper.modfunc(r) != null) {
            return true;

        } else {
            medit.internalError(new Exception("Could not map reaction."));
            return false;
        }
    }
}
