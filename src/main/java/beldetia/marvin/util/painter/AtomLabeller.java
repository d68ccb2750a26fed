/*
 * Builds the subscript label text beside an atom and decides which parts of an atom's drawing are
 * visible. The constructor picks label providers from the painter's display options, and setMol
 * passes the molecule on to each of them. getLabels joins the query label, each provider's text,
 * the repetition range and the extra label into one "_{...}" string. getLabelVisibility folds
 * symbol, label and hydrogen visibility into bit flags.
 */
package beldetia.marvin.util.painter;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

/**
 * Constructs the additional label part of atoms
 * (query label, stereo group, atom mapping, repetitions, extra label, etc.).
 */
public class AtomLabeller {
    /**
     * Bit flags OR-ed together by getLabelVisibility.
     */
    public static final int SYMBOL_VISIBLE = 1;
    public static final int LABEL_VISIBLE = 2;
    public static final int H_VISIBLE = 4;
    
    /**
     * Providers, in the order their text is appended; atomLabellerCount counts the filled slots.
     */
    private AtomLabelProp[] atomLabellers;
    private int atomLabellerCount;
    /**
     * The MolPainterCommon this labeller is created for,
     * it is used to get the display settings.
     */
    private MolPainterCommon painterCommon;

    public AtomLabeller(MolPainterCommon painter) {
        painterCommon = painter;
        int dispopts = painter.getDispopts();
        // The size is counted from the same conditions that add providers below, with 1 for the
        // stereo group provider, so the array is filled exactly; the add order fixes the label
        // order.
        int len = 1;
        if ((dispopts & 0x800) != 0) {
            len++;
        }
        if ((dispopts & 0x200) != 0) {
            len++;
        }
        if (painter.isAtomMappingVisible()) {
            len++;
        }
        atomLabellers = new AtomLabelProp[len];
        if ((dispopts & 0x800) != 0) {
            addLabeller("AtomIndexLabeller");
        }
        addLabeller(new AtomStereoGroupLabeller());
        if (painter.isAtomMappingVisible()) {
            addLabeller(new AtomMapLabeller());
        }
        if ((dispopts & 0x200) != 0) {
            addLabeller("AtomGrinvLabeller");
        }
    }

    public void setMol(MoleculeGraph mb) {
        for (int i = 0; i < atomLabellerCount; i++) {
            atomLabellers[i].setMol(mb);
        }
    }

    /**
     * A module that fails to load throws, so construction fails rather than skipping that part.
     */
    private void addLabeller(String labeller) {
        AtomLabelProp il = (AtomLabelProp)MarvinModule.load(labeller, null);
        if (il == null) {
            throw new RuntimeException("cannot load atom labeller module " + labeller);
        }
        addLabeller(il);
    }

    /**
     * Grows the array by one slot and warns on stderr if the constructor's count was too small.
     */
    private void addLabeller(AtomLabelProp labeller) {
        if (atomLabellerCount >= atomLabellers.length) {
            AtomLabelProp[] comps = new AtomLabelProp[atomLabellerCount + 1];

            System.arraycopy(atomLabellers, 0, comps, 0, atomLabellerCount);
            atomLabellers = comps;
            System.err.println("WARNING: atom labeller array size increased to " + atomLabellerCount + " by " + labeller);
        }
        atomLabellers[atomLabellerCount++] = labeller;
    }

    /**
     * Each part ends in a comma and the last comma is dropped, e.g. stereo group abs with
     * repetitions 1 to 3 gives "_{abs,(L1-3)}"; with no parts the result is "".
     */
    public String getLabels(MolAtom atom, int visibility_flags) {
        StringBuffer sb = new StringBuffer();

        sb.append("_{");
        int atno = atom.getAtno();
        String elsym = "";
        sb.append(atom.getQueryLabel());

        // A length above 2 means the query label added text, so a separator is needed.
        if (sb.length() > 2) {
            sb.append(',');
        }
        
        for (int i = 0; i < atomLabellers.length; i++) {
            atomLabellers[i].appendLabel(sb, atom, visibility_flags);
        }
        if (atom.getMaxRepetitions() != 1) {
            sb.append("(L");
            sb.append(atom.getMinRepetitions());
            sb.append('-');
            sb.append(atom.getMaxRepetitions());
            sb.append("),");
        }
        if ((atom.getExtraLabel() != null) &&
            !atom.getExtraLabel().equals("")) {
            sb.append(atom.getExtraLabel());
            sb.append(",");
        }
        //if all labels are empty - return an empty label
        if (sb.length() > 2) {
            if (sb.charAt(sb.length() - 1) == ',') {
                sb = new StringBuffer(sb.toString().substring(0, sb.length() - 1));
            }
            sb.append("}");
        }
        else {
            return "";
        }
        return sb.toString();
    }

    /**
     * Returns the visibility flags for the given atom for painter settings.
     */
    public int getLabelVisibility(MolAtom atom, int symbol_style, int dimension) {
        MolPainterCommon painter = painterCommon;
        int visibility_flags = 0;
        int rendering_style = painter.getRenderingStyle();
        int hcount = atom.getImplicitHcount() + atom.getExplicitHcount();

        boolean is_h_visible = false;

        // Hydrogens count only in rendering styles up to 2 and only if the atom has any H.
        if (rendering_style <= 2) {
            is_h_visible = isHvisible(atom) && (hcount != 0);
            if (is_h_visible) {
                visibility_flags |= H_VISIBLE;
            }
        }

        int atno = atom.getAtno();
        int dispopts = painterCommon.getDispopts();
        boolean is_atom_symbol_visible = false;
        boolean has_valence_error = painter.isValenceErrorVisible() &&
                                        painter.isErrorVisible() &&
                                        atom.hasValenceError();
        // In 3D the symbol stays hidden unless 3D atom symbols are enabled.
        if ((dimension != 3) || painter.isAtomSymbolsVisible3D()) {
            // Carbon and atno 0 show a symbol only when symbol_style is 0 or the atom stands out
            // through charge, shown H, selection, valence error, alias, query or isotope; other
            // elements always show it.
            if ((atno == 6) || (atno == 0)) {
                if ((symbol_style == 0) ||
                    (atom.getCharge() != 0) ||
                    (is_h_visible &&
                     (((dispopts & 4) == 0) ||
                      (atom.getImplicitHcount() != 0))) ||
                    atom.isSelected() ||
                    has_valence_error ||
                    (atom.getAliasstr() != null) ||
                    atom.isQuery() ||
                    (atom.getMassno() != 0)) {
                    is_atom_symbol_visible = true;
                }
            }
            else {
                is_atom_symbol_visible = true;
            }
        }        
        // A radical forces the symbol on, even in 3D.
        if (atom.getRadical() != 0)  {
             is_atom_symbol_visible = true;
        }
        if (is_atom_symbol_visible) {
            visibility_flags |= SYMBOL_VISIBLE;
        }
        if (isLabelVisible(atom)) {
            visibility_flags |= LABEL_VISIBLE;
        }
        return visibility_flags;
    }

    private boolean isLabelVisible(MolAtom atom) {
        for (int i = 0; i < atomLabellers.length; i++) {
            if (atomLabellers[i].isVisible(atom)) {
                return true;
            }
        }
        
        return ((!atom.getQueryLabel().equals("")) ||
                (atom.getExtraLabel() != null) ||
                (atom.getMaxRepetitions() != 1));
    }

    private boolean isHvisible(MolAtom atom) {
        int atno = atom.getAtno();
        int degree = atom.getBondCount() - atom.getExplicitHcount();
        // The low two bits pick the H mode: 3 shows H on every atom, and 1 or 2 on non-carbon or
        // charged, radical or isotope carbons. Mode 2 also shows H where the degree is 0 or 1,
        // e.g. a terminal methyl.
        int dispopts = painterCommon.getDispopts() & 3;
        return ((dispopts == 3) ||
                (((dispopts >= 1) &&
                  ((atno != 6) ||
                   (atom.getCharge() != 0) ||
                   (atom.getRadical() != 0) ||
                   (atom.getMassno() != 0)))) ||
                ((dispopts == 2) && (degree <= 1)));
    }

}
