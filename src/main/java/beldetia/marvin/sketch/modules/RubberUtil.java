package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MObject;
import beldetia.struc.graphics.MChemicalStruct;

/**
 * The eraser's press: deletes the pointed atom, bond or graphics object (not a structure), or
 * starts a rectangle whose atoms are deleted when the button is released.
 */
public class RubberUtil implements CallbackIface {

    private MolEditor medit = null;

    /**
     * Handles "init" with the editor and "buttonDown" with {SelectUtil, Boolean double click,
     * Integer modifiers}, returning an Integer: 2 if something was deleted, 0 otherwise.
     */
    public Object callback(String func, Object data) {
        if (func.equals("init")) {
            medit = (MolEditor) data;
        } else if (func.equals("buttonDown")) {
            Object[] args = (Object[]) data;
            return new Integer(buttonDown((SelectUtil) args[0]));
        }
        return null;
    }

    /**
     * Returns 2 only when an edit succeeded; a started rectangle returns 0.
     */
    private int buttonDown(SelectUtil selectUtil) {
        PointedObject po = medit.getPointedObject();
        boolean done = false;
        synchronized (medit.getMol().getLock()) {
            if (po instanceof AtomPO) {
                done = medit.edit0(MolEditor.RMNODE, medit.indexOf(((AtomPO) po).getAtom()));
            } else if (po instanceof BondPO) {
                done = medit.edit0(MolEditor.RMEDGE, medit.indexOf(((BondPO) po).getBond()));
            } else if (po instanceof MObjectPO
                       && !(((MObjectPO) po).getMObject() instanceof MChemicalStruct)) {
                MObject obj = ((MObjectPO) po).getMObject();
                done = medit.edit0(MolEditor.REMOVEOBJECT, medit.getDocument().indexOf(obj), 0);
            } else {
                // Only the rectangle begins here; its atoms are deleted when the button is
                // released.
                selectUtil.begRS();
            }
        }
        if (done) {
            // the pointed object is gone
            medit.edit0(MolEditor.RESET0);
            return 2;
        }
        return 0;
    }
}
