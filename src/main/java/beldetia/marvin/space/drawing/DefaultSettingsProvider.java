/*
 * Supplies drawing settings and colors for one VisibleMolecule, mostly by reading its fields on
 * each call, with fixed values for volume data and ring insets. Atom and bond-end color lookups
 * switch on the molecule's color type: each recognised type picks a palette or lookup and the rest
 * fall back to a constant color or gray. Faded atoms turn gray before any scheme applies in the
 * atom and setGetColor paths. Several branches cast the molecule to MoleculeVisualizer or
 * PolymerVisualizer, so callers must pass a molecule of that kind when those color types are
 * active.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.VisibleMolecule;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;

import java.awt.Color;

public class DefaultSettingsProvider implements ISettingsProvider {

    /**
     * Source of every setting read here; values are read on each call, so changes to the molecule
     * show up at the next query.
     */
    VisibleMolecule _visibleMolecule;

    public DefaultSettingsProvider(VisibleMolecule visibleMolecule) {
        _visibleMolecule = visibleMolecule;
    }

    private MoleculeIterators.MoleculeInterface GetMoleculeInterface() {
        return _visibleMolecule.molecule;
    }
    
    public float GetBondRadius() {
        return (float)_visibleMolecule.bondRadius;
    }

    public float GetJointRadius() {
        return (float)_visibleMolecule.jointRadius;
    }

    public float GetDoubleBondRadius() {
        return GetBondRadius() / 2.0f;
    }

    public float GetStickRadius() {
        return (float)_visibleMolecule.stickRadius;
    }

    public float GetLineWidth() {
        return (float)_visibleMolecule.lineWidth;
    }

    public float GetSelectedLineWidth() {
        return GetLineWidth() + 1;
    }

    public int GetBondDistance() {
        return _visibleMolecule.bondDistance;
    }

    /**
     * Fixed values used for volume data, independent of the molecule.
     */
    public float GetIsoPropForVolData() {
        return 0.8f;
    }

    public float GetVolDataScale() {
        return 2f;
    }

    public float GetVolDataMargin() {
        return 2f;
    }

    public float GetVolDataBin() {
        return 0.28f;
    }

    public boolean SmoothStickColoring() {
        return !_visibleMolecule.oldStyleStickColoring;
    }

    /**
     * Offset of one strand of a multiple bond, scaled by bw = bondDistance × bondRadius / 100; for
     * distance 50 and radius 0.2, bw is 0.1. Double bonds put strands 1 and 2 at -bw and +bw on x;
     * triple bonds sit at -1.5bw, 0 and +1.5bw on x when bonds are orthogonal, or form a triangle
     * at (-bw,-bw), (bw,-bw), (0,bw). drawType is not read.
     */
    public float[] GetBondShifting(int bondNo, int bondType, int drawType) {
        float bw = GetBondDistance() * GetBondRadius() / 100.0f;

        if (bondType == 2) {
            switch (bondNo) {
                case 1:
                    return new float[]{-bw, (float) 0.0, (float) 0.0};
                case 2:
                    return new float[]{bw, (float) 0.0, (float) 0.0};
            }
        } else if (bondType == 3) {
            if (OrthogonalBonds()) {
                switch (bondNo) {
                    case 1:
                        return new float[]{-bw * 1.5f, (float) 0.0, (float) 0.0};
                    case 2:
                        return new float[]{(float) 0.0, (float) 0.0, (float) 0.0};
                    case 3:
                        return new float[]{bw * 1.5f, (float) 0.0, (float) 0.0};
                }
            } else {
                switch (bondNo) {
                    case 1:
                        return new float[]{-bw, -bw, (float) 0.0};
                    case 2:
                        return new float[]{bw, -bw, (float) 0.0};
                    case 3:
                        return new float[]{(float) 0.0, bw, (float) 0.0};
                }
            }
        }

        // Single bonds, other bond types and strand numbers outside the cases above are not
        // shifted.
        return new float[]{(float) 0.0, (float) 0.0, (float) 0.0};
    }

    public int GetBondWidth() {
        return _visibleMolecule.bondWidth;
    }

    public int GetColorType() {
        return _visibleMolecule.colorType;
    }

    public float GetBallRadius() {
        return (float)_visibleMolecule.ballRadius;
    }

    public int GetBallPrecision() {
        return _visibleMolecule.ballPrecision;
    }

    public int GetSpacefillPrecision() {
        return _visibleMolecule.spacefillPrecision;
    }

    public int GetBondSlicePrecision() {
        return _visibleMolecule.bondSlicePrecision;
    }

    public int GetStickSlicePrecision() {
        return _visibleMolecule.stickSlicePrecision;
    }

    public int GetJointPrecision() {
        return _visibleMolecule.jointPrecision;
    }

    public float GetDefaultInset() {
        return (float) (0.1);
    }

    public float GetARingInset() {
        return GetDefaultInset();
    }

    public float GetARingR1() {
        return GetBondRadius();
    }

    public float GetARingDefaultR2() {
        return 1.0f;
    }

    /**
     * May be null; the type 12 color lookups check for that before use.
     */
    public Palette GetFactorPalette() {
        return _visibleMolecule.bfactorPalette;
    }
    
    public boolean GetDrawHydrogens() {
        return _visibleMolecule.drawHydrogens;
    }
    
    public boolean GetDrawLonePairs() {
        return _visibleMolecule.drawLonePairs;
    }
    
    public boolean GetScaledBalls() {
        return _visibleMolecule.scaledBalls;
    }
    
    /**
     * Decides in GetBondShifting whether triple-bond strands sit in a row along x or in a
     * triangle.
     */
    public boolean OrthogonalBonds() {
        return _visibleMolecule.bondFacing;
    }

    private MoleculeIterators.AtomPropertyInterface GetAtomPropertyInterface() {
        return _visibleMolecule.props;
    }
    
    public byte[] getConstantColor() {
        return getConstantColor(GetMoleculeInterface());
    }

    /**
     * Integer division by 2 keeps every channel in 0..127, so 200 becomes 100 and 255 becomes 127;
     * any other color type gives silver, and the cast to MoleculeVisualizer happens only in the
     * type 2 branch.
     */
    public byte[] getConstantColor(MoleculeIterators.MoleculeInterface molecule) {
        // color type 2: the molecule's own color, darkened to half
        if (GetColorType() == 2) {
            Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
            byte[] ret = new byte[3];
            ret[0] = (byte) (color.getRed() / 2);
            ret[1] = (byte) (color.getGreen() / 2);
            ret[2] = (byte) (color.getBlue() / 2);
            return ret;
        }
        return Colors.silver;

    }

    public byte[] getColor(MoleculeIterators.BondIteratorInterface bi, int which) {
        return getColor(GetMoleculeInterface(), bi, which);
    }

    /**
     * Color for one end of a bond by color type: 1 looks up by atom type, 3 by residue, 4 by chain
     * number, 5 by secondary structure, and 12 by the B factor of that end's atom through the
     * factor palette. Types 3 and 5 need a polymer bond iterator; for other iterators they return
     * the molecule color halved. Type 12 with no palette and all other types end in
     * getConstantColor, which is where type 2 is handled.
     */
    public byte[] getColor(MoleculeIterators.MoleculeInterface molecule, MoleculeIterators.BondIteratorInterface bi, int which) {
        if (GetColorType() == 1) {
            return Colors.getCPKByteColor(bi.getAtomType(which));
        } else if (GetColorType() == 3) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)) {
                Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
                byte[] ret = new byte[3];
                ret[0] = (byte) (color.getRed() / 2);
                ret[1] = (byte) (color.getGreen() / 2);
                ret[2] = (byte) (color.getBlue() / 2);
                return ret;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getResidueByteColor(bondIterator.getResidueType(which));
        } else if (GetColorType() == 4) {
            // Chain coloring ignores the bond and requires the molecule to be a PolymerVisualizer.
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            return Colors.getChainColor(cn);
        } else if (GetColorType() == 5) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)) {
                Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
                byte[] ret = new byte[3];
                ret[0] = (byte) (color.getRed() / 2);
                ret[1] = (byte) (color.getGreen() / 2);
                ret[2] = (byte) (color.getBlue() / 2);
                return ret;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getSecondaryTypeColor(bondIterator.getSecondaryStructureType(which));
        } else if (GetColorType() == 12 && GetFactorPalette() != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(which));
            return GetFactorPalette().getByteColor(bf);
        }

        return getConstantColor(molecule);

    }

    /**
     * Types 1, 3 and 12 compare the two ends by atom type, residue type and B factor, the same
     * values the color lookup reads for those types; every other type, including 4 and 5, returns
     * true.
     */
    public boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi) {

        switch (GetColorType()) {
            case 1:
                return bi.getAtomType(1) == bi.getAtomType(2);
            case 3:
                return bi.getResidueType(1) == bi.getResidueType(2);
            case 12:
                return GetAtomPropertyInterface().getBFactor(bi.getAtomIndex(1)) ==
                        GetAtomPropertyInterface().getBFactor(bi.getAtomIndex(2));
            default:
                return true;
        }
    }

    /**
     * Atom color: a faded atom is gray whatever the color type. Type 3 with a non-polymer iterator
     * uses the molecule color at full strength, unlike the halved value in the bond lookup, and
     * type 5 reads the secondary structure from the iterator directly.
     */
    public byte[] getColor(MoleculeIterators.AtomIteratorInterface ai, MoleculeIterators.MoleculeInterface molecule) {
        if (_visibleMolecule.isAtomFaded(ai.current())) {
            return Colors.gray;
        }

        if (GetColorType() == 1) {
            return Colors.getCPKByteColor(ai.getAtomType());
        } else if (GetColorType() == 3) {
            if (!(ai instanceof MacroMolecule.Polymer.AtomIterator)) {
                Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
                return new byte[]{(byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue()};
            }
            MacroMolecule.Polymer.AtomIterator atomIterator = (MacroMolecule.Polymer.AtomIterator) ai;
            return Colors.getResidueByteColor(atomIterator.getResidueType());
        } else if (GetColorType() == 4) {
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            return Colors.getChainColor(cn);
        } else if (GetColorType() == 5) {
            return Colors.getSecondaryTypeColor(ai.getSecondaryStructureType());
        } else if (GetColorType() == 11 &&
                ai instanceof MacroMolecule.Protein.AtomIterator && _visibleMolecule.rainbowPalette != null) {
            // Rainbow coloring counts atoms of getCAlphaAtomIterator until one shares a residue
            // with the current atom and uses startIndex plus that count; if the third one matches
            // and startIndex is 10, the palette index is 12. With no match the loop ends and the
            // atom gets the constant color.
            int i = 0;
            MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
            MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
            for (atoms.reset(); atoms.hasNext(); atoms.next(), ++i) {
                if (atoms.sameResidue(atoms.current(), ai.current())) {
                    return _visibleMolecule.rainbowPalette.getByteColor(_visibleMolecule.startIndex + i);
                }

            }
        } else if (GetColorType() == 12 && _visibleMolecule.bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(ai.current());
            return _visibleMolecule.bfactorPalette.getByteColor(bf);
        }

        return getConstantColor(molecule);

    }

    /**
     * Bond-end counterpart of the atom lookup: faded ends are gray, type 3 without a polymer
     * iterator gives the full molecule color, and any unmatched case, including type 2 and a
     * rainbow search with no match, returns gray rather than the constant color.
     */
    public byte[] setGetColor(MoleculeIterators.BondIteratorInterface bi, int which, MoleculeIterators.MoleculeInterface molecule) {
        if (_visibleMolecule.isAtomFaded(bi.getAtomIndex(which))) {
            return Colors.gray;
        }
        if (GetColorType() == 1) {
            return Colors.getCPKByteColor(bi.getAtomType(which));
        } else if (GetColorType() == 3) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)) {
                Color color = ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColor();
                return new byte[]{(byte) color.getRed(), (byte) color.getGreen(), (byte) color.getBlue()};
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getResidueByteColor(bondIterator.getResidueType(which));
        } else if (GetColorType() == 4) {
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            return Colors.getChainColor(cn);

        } else if (GetColorType() == 5) {
            return Colors.getSecondaryTypeColor(bi.getSecondaryStructureType(which));
        } else if (GetColorType() == 11 &&
                bi instanceof MacroMolecule.Protein.BondIterator && _visibleMolecule.rainbowPalette != null) {
            int i = 0;
            MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
            MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
            for (atoms.reset(); atoms.hasNext(); atoms.next(), ++i) {
                // The residue match always uses atom 1 of the bond, so both ends get the same
                // rainbow color whatever which is.
                if (atoms.sameResidue(atoms.current(), bi.getAtomIndex(1))) {
                    return _visibleMolecule.rainbowPalette.getByteColor(_visibleMolecule.startIndex + i);
                }
            }
        } else if (GetColorType() == 12 && _visibleMolecule.bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(which));
            return _visibleMolecule.bfactorPalette.getByteColor(bf);
        }
        return Colors.gray;
    }

    public byte[] getSelectedColor() {
        return Colors.selected;
    }

    public boolean isSelectedAtom(int i) {
        return _visibleMolecule.isSelectedAtom(i);
    }

    public int getDrawType() {
        return _visibleMolecule.drawType;
    }
}
