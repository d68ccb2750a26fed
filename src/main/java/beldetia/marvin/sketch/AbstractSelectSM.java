package beldetia.marvin.sketch;

/**
 * Base of the selection tools. The selection work is done by SelectSM: a click selects, a drag
 * on the selection moves or rotates it, a drag on empty space selects an area.
 */
public abstract class AbstractSelectSM extends SelectSM {

    /**
     * Serialized forms stay readable as long as this value is kept.
     */
    private static final long serialVersionUID = -3209381874466227162L;

    protected AbstractSelectSM(MolEditor editor) {
        super(editor);
    }

    /**
     * Copy constructor for the clone of subclasses.
     */
    protected AbstractSelectSM(AbstractSelectSM sm) {
        super(sm);
    }
}
