/*
 * Stereo flags are packed into fixed bit fields, most of them paired with a mask for extracting
 * the field, alongside small plain codes for chirality support, double-bond stereo scope and
 * stereo groups.
 */
package beldetia.struc;

/**
 *  Defines stereo specific constants.
 */
public interface StereoConstants {
    public final static int PARITY_ODD = 1 << 4;
    public final static int PARITY_EVEN = 2 << 4;
    public final static int PARITY_UNSPEC = 4 << 4;
    /**
     * PARITY_EITHER equals PARITY_ODD | PARITY_EVEN (16 | 32 = 48), and PARITY_MASK (112) spans
     * bits 4 to 6.
     */
    public final static int PARITY_EITHER = 3 << 4;
    public final static int PARITY_MASK = 7 << 4;
    
    public final static int CHIRALITYSUPPORT_NONE = 0;
    public final static int CHIRALITYSUPPORT_SELECTED = 1;
    public final static int CHIRALITYSUPPORT_ALL = 2;
    
    public final static int CHIRALITY_R = 1 << 7;
    public final static int CHIRALITY_S = 2 << 7;
    public final static int CHIRALITY_MASK = 3 << 7;

    public final static int ATOMSTEREO_MASK = 3 << 9;
    public final static int ATOMSTEREO_NONE = 0;
    public final static int ATOMSTEREO_SPECIFIC = 1 << 9;
    public final static int ATOMSTEREO_EITHER = 2 << 9;

    /**
     * The cis/trans flags use bits 5 to 7, the same bits as parity bits 5 and 6 and chirality bit
     * 7.
     */
    public final static int TRANS = 1 << 5;
    public final static int CIS = 2 << 5;
    public final static int CTUNSPEC = 4 << 5;
    public final static int CTUMASK = 7 << 5;
    /**
     * CTUNKNOWN (256) is bit 8, outside CTUMASK (224), so masking with CTUMASK drops it.
     */
    public final static int CTUNKNOWN = 8 << 5;

    public final static int DBS_ALL = 0;
    public final static int DBS_MARKED = 1;
    public final static int DBS_NONE = 2;
    
	/**
	 * no stereo group
	 */
	final static int STGRP_NONE = 0;
	/**
	 * absolute configuration
	 */
	final static int STGRP_ABS = 1;
	/**
	 * "or" group
	 */
	final static int STGRP_OR = 2;
	/**
	 * "and" group
	 */
	final static int STGRP_AND = 3;
}
