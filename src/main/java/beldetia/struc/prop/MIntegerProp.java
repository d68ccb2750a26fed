package beldetia.struc.prop;

import java.io.Serializable;

/**
 * An integer property value; <code>toString</code> gives the number, which is how
 * <code>MPropertyContainer.getString</code> and the file formats see it.
 */
public class MIntegerProp implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * There is no getter; the value is seen only through toString.
     */
    private int value;

    public MIntegerProp(int value) {
        this.value = value;
    }

    public String toString() {
        return Integer.toString(value);
    }
}
