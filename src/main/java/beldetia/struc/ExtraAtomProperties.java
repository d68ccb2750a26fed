/*
 * Holds the less common properties of a single atom, packing most of them into four int bit fields
 * and the rest into strings, an int list and a table of query properties keyed by short strings.
 * Each bit-field getter masks and shifts its field, and each setter clears that field's bits
 * before OR-ing in the new value, so fields sharing an int stay independent. Several values are
 * stored with an offset (charge plus 128, R-group, stereo group number and repetitions minus 1,
 * outer bond indices plus 1), so the initial state reads as charge 0, R-group 1, group 1, one
 * repetition and no outer bond. equals, clone and merge work over these same fields, and merge
 * fills in only those still at their default.
 */
package beldetia.struc;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class ExtraAtomProperties implements Serializable {

	private static final long serialVersionUID = 7322033412129514023L;
	/**
	 * Not read by equals, clone or merge, so copies and merged objects leave it at null.
	 */
	Sgroup attachParentSgroup = null; 
	/**
	 * merge treats 0 as unset and takes the other object's value; equals does not compare it.
	 */
	short valence1 = 0;
	// keys, values for query atom props
	Hashtable qprops = null;
	/**
	 * Any non-null value makes isQuery return true, whatever the table holds.
	 */
	String querystr = null;
	String aliasstr = null;
	String extrastr = null;
	
	/**
	 * merge treats 0 as unset and takes the other object's value.
	 */
	long extrargbs = 0;
	/**
	 * Kept as a private copy: setList copies in, getList copies out, and an empty array is stored
	 * as null.
	 */
	private int[] list = null;
	/*
	 * bits   0.. 4   R-group
	 * bits   5.. 6   Attachment point
	 * bits   7.. 8   Reaction stereo
	 * bits   9..14   Extended xyz parity
	 * bits  15..16   Stereochem grp type
	 * bits  17..23   Reserved
	 * bits  24..31   Reserved
	 */
	private int flags = 0;
	/**
	 * Starts at 0x80 so the charge byte holds 128, which getCharge reads as charge 0; the zero
	 * upper bits give implicit H count 0 and stereo group number 1.
	 */
	private int countFlags = 0x80;
	/*
	 * bits   0.. 7   Charge+128
	 * bits   8..15   Implicit H count
	 * bits  16..31   Stereochem grp number - 1
	 */
	private int repetitionBits = 0; // link node repetition
	/*
	 * bits   0..15   link node min repetitions - 1
	 * bits  16..31   link node max repetitions - 1
	 */
	private int linkNodeOuterBonds = 0; //link node outer bond atoms
	/*
	 * bits   0..15   link node outer bond atom idx + 1
	 * bits  16..31   link node outer bond atom idx + 1
	 */
	
	public static final int
		ATNO_MIN = 200,
		SMARTS_H = 200,
		SMARTS_VAL = 201,
		SMARTS_CONN = 202,
		SMARTS_RINGS = 203,
		SMARTS_SRS = 204,
		SMARTS_ALIPHATIC = 205,
		SMARTS_AROMATIC = 206,
		SMARTS_STRING = 207,
		ATNO_ALIAS = 208,
		ATNO_AAMAP = 209,
		ATNO_AIMAP = 210,
		ATNO_MAX = ATNO_AIMAP,
		MDL_SUBST = 211,
		MDL_RBCNT = 212,
		MDL_UNSAT = 213,
		SMARTS_IMP_HYDR = 214,
		SMARTS_EXP_CONN = 215;
		
	static final int RGROUP_MASK = 0x0000001f;  // 31

	static final int ATTACH_OFF = 5;
	static final int ATTACH_MASK = 0x00000060;
	
	static final int RXNSTEREO_OFF = 7;
	static final int RXNSTEREO_MASK = 0x00000180;
	
	static final int XPARITY_OFF = 9;
	static final int XPARITY_MASK = 0x00007e00;
	
	static final int STGRP_TYPE_OFF = 15;
	static final int STGRP_TYPE_MASK = 0x00018000;
	
	/**
	 * Charge is stored as ch + 128 in the low byte, so -128..127 round-trip: setCharge(-1) stores
	 * 127 and getCharge gives 127 - 128 = -1, while setCharge(200) stores 328 & 0xff = 72 and
	 * reads back as -56.
	 */
	static final int CHARGE_OFF = 0;
	static final int CHARGE_MASK = 0x000000ff;
	private static final int CHARGE0 = 128;
	
	static final int HCOUNT_OFF = 8;
	static final int HCOUNT_MASK = 0x0000FF00;
	
	static final int STGRP_NUMBER_OFF = 16;
	static final int STGRP_NUMBER_MASK = 0xFFFF0000;
	
	static final int LINKNODE_MINREP_MASK = 0x0000FFFF;
	
	static final int LINKNODE_MAXREP_OFF = 16;
	static final int LINKNODE_MAXREP_MASK = 0xFFFF0000;
	
	static final int LINKNODE_OUTERBOND_1_MASK = 0x0000FFFF;	
	
	static final int LINKNODE_OUTERBOND_2_OFF = 16;
	static final int LINKNODE_OUTERBOND_2_MASK = 0xFFFF0000;
	
	static final int EXTRARGB_MASK = 0xffffffff;
	static final int EXTRARGB_OFF = 32;

/**
 * Returns null both when the key is absent and when no table exists yet.
 */
Object getQProp(String key) {
    return ((qprops != null) ? qprops.get(key) : null);
}

int getQPropAsInt(String key) {
    // Absent keys give -1; a present value must be an Integer or the cast throws
    // ClassCastException.
    Integer ii = ((qprops != null) ? (Integer)qprops.get(key) : null);
    return (ii != null ? ii.intValue() : -1);
}

/**
 * Returns a fresh copy so callers cannot change the stored list; null stands for both no list and
 * an empty one.
 */
int[] getList() {
    if (list != null && list.length != 0) {
        int[] rv = new int[list.length];
        for (int ii=0; ii<list.length; ii++) {
            rv[ii] = list[ii];
        }
        return rv;

    } else {
        return null;
    }
}

/**
 * Copies the first length elements of arr, so length must not exceed arr.length; a null array or a
 * non-positive length clears the list.
 */
void setList(int[] arr, int length) {
        if (arr != null && length > 0) {
            list = new int[length];
            for (int ii=0; ii<length; ii++) {
                list[ii] = arr[ii];
            }
        } else {
            list = null;
        }
}

void setList(int[] arr) {
    if (arr != null) {
        setList(arr, arr.length);
    } else {
        list = null;
    }
}

/**
 * A null value removes the key, and removing the last key sets qprops back to null; compareObjects
 * treats a null table and an empty one as different, so this keeps such objects equal.
 */
void setQProp(String key, Object value) {
    Hashtable ht = qprops;
    if (value == null) {
        if (ht != null) {
            ht.remove(key);
            if (ht.isEmpty()) {
                qprops = null;
            }
        }
    } else {
        if (ht == null) {
            qprops = ht = new Hashtable();
        }
        ht.put(key, value);
    }
}

boolean isQuery() {
    return hasKnownQueryProps() || querystr != null;
}

/**
 * True when the table has one of the single-character keys listed below or the key "rb"; other
 * keys are ignored, so a table holding only unknown keys does not make the atom a query.
 */
private boolean hasKnownQueryProps() {
    if (qprops == null)
        return false;

    for (Enumeration en=qprops.keys(); en.hasMoreElements();) {
        String key = (String)en.nextElement();
        if (key.length() == 1) {
			switch (key.charAt(0)) {
			case 'X':
			case 'r': case 's': case 'H': case 'R':
			case 'D': case 'h': case 'c':
			case 'a': case 'u': return true;
			default:
			}
        } else if ("rb".equals(key)) {
				return true;
        }
    }
    return false;
}

/**
 * Stored as rg - 1 in bits 0..4, so the zero default reads as R-group 1 and values 1..32
 * round-trip.
 */
int getRgroup() {
        return ((flags & RGROUP_MASK) + 1);
}

void setRgroup(int rg) {
        flags = (flags & ~RGROUP_MASK)
                | (rg - 1);
}

int getAttach() {
        return ((flags & ATTACH_MASK) >> ATTACH_OFF);
}

/**
 * The value is shifted into bits 5..6 and masked, so only its low two bits are kept: setAttach(5)
 * stores 1.
 */
void setAttach(int attach) {
        flags = (flags & ~ATTACH_MASK)
                | (((attach << ATTACH_OFF) & ATTACH_MASK));
}

int getReactionStereo() {
        return ((flags & RXNSTEREO_MASK) >> RXNSTEREO_OFF);
}

void setReactionStereo(int stereo) {
        flags = (flags & ~RXNSTEREO_MASK)
                | (((stereo << RXNSTEREO_OFF) & RXNSTEREO_MASK));
}

public int getStereoGroupType() {
        return ((flags & STGRP_TYPE_MASK) >> STGRP_TYPE_OFF);
}

public void setStereoGroupType(int sgrpType) {
        flags = (flags & ~STGRP_TYPE_MASK)
                | (((sgrpType << STGRP_TYPE_OFF) & STGRP_TYPE_MASK));
}

/**
 * The field is shifted back with a signed >>, so numbers 1..32768 round-trip; the zero default
 * reads as group 1.
 */
public int getStereoGroupNumber() {
    return (((countFlags & STGRP_NUMBER_MASK) >> STGRP_NUMBER_OFF) + 1);
}

/**
 * Numbers below 1 are rejected because the stored value is id - 1.
 */
public void setStereoGroupNumber(int id) {
        if (id < 1) {
                throw new IllegalArgumentException(
                                "Invalid stereochemical group number "
                                                + id);
        }
        countFlags = (countFlags & ~STGRP_NUMBER_MASK)
                | (((id - 1) << STGRP_NUMBER_OFF) & STGRP_NUMBER_MASK);
}

int getXParity() {
        return ((flags & XPARITY_MASK) >> XPARITY_OFF);
}

void setXParity(int parity) {
        flags = (flags & ~XPARITY_MASK)
                | (((parity << XPARITY_OFF) & XPARITY_MASK));
}

int getCharge() {
        return ((countFlags & CHARGE_MASK) >> CHARGE_OFF) - CHARGE0;
}

void setCharge(int ch) {
        countFlags = (countFlags & ~CHARGE_MASK)
                | ((((ch + CHARGE0) << CHARGE_OFF) & CHARGE_MASK));
}

int getImplicitHcount() {
    return ((countFlags & HCOUNT_MASK) >> HCOUNT_OFF);
}

/**
 * Also removes any "H" query property, so a plain count replaces a hydrogen query;
 * setNonQueryImplicitHcount changes only the count. Counts are masked to one byte, so 0..255
 * round-trip.
 */
void setImplicitHcount(int nHs) {
        setNonQueryImplicitHcount(nHs);
        if (qprops != null) {
            qprops.remove("H");
        }
}

void setNonQueryImplicitHcount(int nHs) {
        countFlags = (countFlags & ~HCOUNT_MASK)
                | (((nHs << HCOUNT_OFF) & HCOUNT_MASK));
}

// repeatings ---

int getMinRepetitions() {
        // Both counts are stored minus one in 16 bits each, so the zero default means exactly one
        // repetition.
        return (repetitionBits & LINKNODE_MINREP_MASK) + 1;
}

/**
 * Accepts 1..65536 and raises the maximum when it is below the new minimum, keeping min <= max:
 * starting from defaults, setMinRepetitions(3) stores 2 in the low half and then sets the maximum
 * to 3.
 */
void setMinRepetitions(int min) throws IllegalArgumentException {
        if (min < 1 || min > (LINKNODE_MINREP_MASK + 1)) {
                throw new IllegalArgumentException("illegal link node minimum repetition value " + min);
        }
        repetitionBits = (repetitionBits & ~LINKNODE_MINREP_MASK) |
                                                        (min - 1);
        if (getMaxRepetitions() < min) {
                setMaxRepetitions(min);
        }
}

int getMaxRepetitions() {
        return ((repetitionBits & LINKNODE_MAXREP_MASK) >>> LINKNODE_MAXREP_OFF) + 1;
}

/**
 * Rebuilds the word from the kept minimum bits and max - 1 in the high half, then lowers the
 * minimum if it exceeds the new maximum; each setter calls the other only to correct that case, so
 * the recursion stops after one step.
 */
void setMaxRepetitions(int max) throws IllegalArgumentException {
        if (max < 1 || max > (LINKNODE_MAXREP_MASK >>> LINKNODE_MAXREP_OFF) + 1) {
                throw new IllegalArgumentException("illegal link node maximum repetition value " + max);
        }
        repetitionBits = (repetitionBits & LINKNODE_MINREP_MASK) |
                                        ((max - 1) << LINKNODE_MAXREP_OFF);
        if (getMinRepetitions() > max) {
                setMinRepetitions(max);
        }
}
        
// linkNodeOuterBonds ---

int getLinkNodeOuterBondIdx(int leftOrRightBond) {
        // Selector 0 reads the low half and 1 the high half; the stored value is index + 1, so an
        // unset half returns -1.
        int idx;
        if (leftOrRightBond == 0) {
                idx = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
        } else if (leftOrRightBond == 1) {
                idx = (linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK)
                                        >>> LINKNODE_OUTERBOND_2_OFF;
        } else {
                throw new IllegalArgumentException("illegal link node outer bond index " + leftOrRightBond);
        }
        return idx - 1;
}

void setLinkNodeOuterBondIdx(int leftOrRightBond, int idx) {
        // Indices -1..65534 are accepted because idx + 1 must fit in 16 bits; the other half is
        // kept, e.g. setLinkNodeOuterBondIdx(1, 5) puts 6 << 16 in the high half and leaves the
        // low half as it was.
        if (idx < -1 || idx > LINKNODE_OUTERBOND_1_MASK - 1) {
                throw new IllegalArgumentException("illegal link node outer bond " + idx);
        }
        int leftIdx;
        int rightIdx;
        if (leftOrRightBond == 0) {
                leftIdx = idx + 1;
                rightIdx = linkNodeOuterBonds & LINKNODE_OUTERBOND_2_MASK;
        } else if (leftOrRightBond == 1) {
                leftIdx = linkNodeOuterBonds & LINKNODE_OUTERBOND_1_MASK;
                rightIdx = (idx + 1) << LINKNODE_OUTERBOND_2_OFF;
        } else {
                throw new IllegalArgumentException("illegal link node outer bond index " + leftOrRightBond);
        }
        linkNodeOuterBonds = (rightIdx | leftIdx);
}
        
/**
 * Compares every packed word and value field except valence1 and attachParentSgroup.
 */
public boolean equals(Object obj) {
        if (!(obj instanceof ExtraAtomProperties))
                return false;
        ExtraAtomProperties e = (ExtraAtomProperties)obj;

        return compareObjects(qprops, e.qprops) &&
                compareObjects(querystr, e.querystr) &&
                compareObjects(aliasstr, e.aliasstr) &&
                compareObjects(extrastr, e.extrastr) &&
                compareObjects(list, e.list) &&
                (extrargbs == e.extrargbs) &&
                (flags == e.flags) &&
                (countFlags == e.countFlags) &&
                (repetitionBits == e.repetitionBits) &&
                    (linkNodeOuterBonds == e.linkNodeOuterBonds);
}

	/**
	 * Null equals only null; tables match by size and by equals on each key's value, arrays
	 * element by element, and other objects through their own equals.
	 */
	private static boolean compareObjects(Object a, Object b) {
		if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof Hashtable) {
            if (!(b instanceof Hashtable))
                return false;
            Hashtable qa = (Hashtable)a;
            Hashtable qb = (Hashtable)b;
            if (qa.size() != qb.size())
                return false;
            for (Enumeration qen=qa.keys(); qen.hasMoreElements();) {
                Object key = qen.nextElement();
                if (!qa.get(key).equals(qb.get(key)))
                    return false;
            }
            return true;
        } else if (a instanceof int[]) {
            if (!(b instanceof int[]))
                return false;
            int[] ia = (int[])a;
            int[] ib = (int[])b;
            if (ia.length != ib.length)
                return false;
            for (int jj=0; jj<ia.length; jj++)
                if (ia[jj] != ib[jj])
                    return false;
            return true;
        } else
                return a.equals(b) ;
	}
	
/**
 * Builds a new object rather than calling super.clone; the query table is shallow-copied, the list
 * copied through getList, and attachParentSgroup left null.
 */
public Object clone() {
        ExtraAtomProperties ret = new ExtraAtomProperties();

        ret.valence1 = valence1;
        ret.qprops = ((qprops != null) ? (Hashtable)qprops.clone() : null);
        ret.list = getList();
        ret.querystr = querystr; // String
        ret.aliasstr = aliasstr; // String
        ret.extrastr = extrastr; // String
        ret.extrargbs = extrargbs; // long
        ret.countFlags = countFlags;
        ret.flags = flags;
        ret.repetitionBits = repetitionBits;
        ret.linkNodeOuterBonds = linkNodeOuterBonds;
        return ret;
}

/**
 *  Merges unset properties with those of another
 *  ExtraAtomProperties.
 */
public void merge(ExtraAtomProperties eap) {
    if (eap == null) {
        return;
    }

    // Each field below is taken from eap only while this object still holds its default, so values
    // already set here win.
    if (valence1 == 0) {
        valence1 = eap.valence1;
    }
    if (list == null) {
        list = eap.getList();
    }
    if (querystr == null) {
        querystr = eap.querystr;
    }
    if (aliasstr == null) {
        aliasstr = eap.aliasstr;
    }
    if (extrastr == null) {
        extrastr = eap.extrastr;
    }
    if (extrargbs == 0) {
        extrargbs = eap.extrargbs;
    }
    if (getCharge() == 0) {
        setCharge(eap.getCharge());
    }
    // A zero count is replaced only when there is no "H" query property, because setImplicitHcount
    // would remove that property.
    if (getImplicitHcount() == 0) {
        if (qprops == null || !qprops.containsKey("H")) {
            setImplicitHcount(eap.getImplicitHcount());
        }
    }
    // Checked before the stereo group type may be replaced further down, so it depends on this
    // object's own type being 0 or 1.
    if (getStereoGroupType() <= 1) {
        setStereoGroupNumber(eap.getStereoGroupNumber());
    }
    if (getRgroup() == 1) {
        setRgroup(eap.getRgroup());
    }
    if (getAttach() == 0) {
        setAttach(eap.getAttach());
    }
    // The extended parity is copied together with the reaction stereo value, replacing any parity
    // this object had.
    if (getReactionStereo() == 0) {
        setReactionStereo(eap.getReactionStereo());
        setXParity(eap.getXParity());
    }
    if (getStereoGroupType() == 0) {
        setStereoGroupType(eap.getStereoGroupType());
    }
    // Zero repetition bits mean the default of one repetition; in that case the outer bond indices
    // are taken over as well.
    if (repetitionBits == 0) {
        repetitionBits = eap.repetitionBits;
        linkNodeOuterBonds = eap.linkNodeOuterBonds;
    }

    // Keys already present here keep their values; missing keys are added through setQProp.
    if (eap.qprops != null) {
        if (qprops == null) {
            qprops = (Hashtable)eap.qprops.clone();
        } else {
            for (Enumeration en=eap.qprops.keys();
                     en.hasMoreElements();) {
                String key = (String)en.nextElement();
                if (!qprops.containsKey(key))
                    setQProp(key, eap.getQProp(key));
            }
        }
    }
    // Ends with a fresh shallow copy of the table, so references to the table taken before merge
    // do not see later changes.
    qprops = (qprops != null) ? (Hashtable)qprops.clone() : null;
}

}
