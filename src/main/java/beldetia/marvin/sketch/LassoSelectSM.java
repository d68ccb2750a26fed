package beldetia.marvin.sketch;

import java.awt.Event;

/**
 * Selection tool whose drag on empty space selects the atoms and objects in the polygon drawn
 * by the pointer.
 */
public class LassoSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = -6144012876032390281L;

    public LassoSelectSM(MolEditor editor) {
        super(editor);
    }

    public LassoSelectSM(LassoSelectSM sm) {
        super(sm);
    }

    public Object clone() {
        // Cloning through the copy constructor keeps the copy a LassoSelectSM.
        return new LassoSelectSM(this);
    }

    /**
     * A press on empty space starts a polygon instead of a rectangle. Without Shift the old
     * selection is dropped first.
     */
    public int buttonDown(boolean buttonHeldDown, int mod) {
        int result = super.buttonDown(buttonHeldDown, mod);
        SelectUtil selectUtil = getSelectUtil();
        // After super, selRect is set only when the press began an area selection; that area is
        // turned into a polygon.
        if (selectUtil.selRect != null) {
            if ((mod & Event.SHIFT_MASK) == 0) {
                getEditor().edit0(MolEditor.UNSELECTALL);
            }
            selectUtil.begPS(mod);
        }
        return result;
    }

    public boolean pointerDrag(int mod) {
        // While a polygon is being drawn, dragging extends it instead of taking the rectangle path
        // of super.
        if (getSelectUtil().selPoly != null) {
            return getSelectUtil().doS();
        }
        return super.pointerDrag(mod);
    }
}
