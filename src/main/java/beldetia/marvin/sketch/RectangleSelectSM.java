package beldetia.marvin.sketch;

/**
 * Selection tool whose drag on empty space selects the atoms and objects in a rectangle.
 */
public class RectangleSelectSM extends AbstractSelectSM {

    private static final long serialVersionUID = 2870463123466710035L;

    public RectangleSelectSM(MolEditor editor) {
        super(editor);
    }

    public RectangleSelectSM(RectangleSelectSM sm) {
        super(sm);
    }

    /**
     * The copy comes from the copy constructor, so a cloned tool is again a rectangle selection
     * tool.
     */
    public Object clone() {
        return new RectangleSelectSM(this);
    }
}
