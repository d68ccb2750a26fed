package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.Map;
import java.util.TreeMap;

/**
 * Elemental analysis of a molecule: formula, average mass and monoisotopic mass.
 * Implicit hydrogens are counted; pseudo and query atoms are skipped.
 */
public class ElementalAnalyser {

    private MoleculeGraph mol;

    public void setMolecule(MoleculeGraph mol) {
        this.mol = mol;
    }

    /**
     * Returns the formula in Hill order: C and H first if there is carbon, then the other
     * elements alphabetically. Isotopes follow their element: hydrogen isotopes as D and T,
     * others as the mass number and symbol in brackets, e.g. [13C].
     */
    public String formula() {
        Map<String, Integer> count = new TreeMap<String, Integer>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            // Atomic numbers outside the periodic table (pseudo and query atoms) are skipped
            // together with their implicit hydrogens.
            if (atno < 1 || atno > PeriodicSystem.getElementCount())
                continue;
            add(count, key(atno, a.getMassno()), 1);
            // Implicit hydrogens always count as natural H (key "H 000"). add ignores a count of
            // 0.
            add(count, key(1, 0), a.getImplicitHcount());
        }
        StringBuffer sb = new StringBuffer();
        boolean carbon = false;
        for (String k : count.keySet())
            carbon |= k.startsWith("C ");
        if (carbon) {
            append(sb, count, "C ");
            append(sb, count, "H ");
        }
        // Each pass takes the two-character symbol of the first remaining key and removes all of
        // that element's isotopes. The map therefore empties in alphabetical order of the
        // elements.
        while (!count.isEmpty())
            append(sb, count, count.keySet().iterator().next().substring(0, 2));
        return sb.toString();
    }

    /** Average molecular mass: isotopes count with their own mass. */
    public double mass() {
        return sum(false);
    }

    /** Monoisotopic mass: the most frequent natural isotope where no isotope is given. */
    public double exactMass() {
        return sum(true);
    }

    private double sum(boolean exact) {
        double m = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            int atno = a.getAtno();
            if (atno < 1 || atno > PeriodicSystem.getElementCount())
                continue;
            // Implicit hydrogens are always natural hydrogen, whatever isotope the heavy atom
            // carries.
            m += mass(atno, a.getMassno(), exact) + a.getImplicitHcount() * mass(1, 0, exact);
        }
        return m;
    }

    private static double mass(int atno, int massno, boolean exact) {
        // Only the exact mass replaces mass number 0 with the most frequent natural isotope. The
        // average mass passes 0 through for a natural atom.
        if (massno == 0 && exact)
            massno = PeriodicSystem.getMostFrequentNaturalIsotope(atno);
        return PeriodicSystem.getMass(atno, massno);
    }

    /** Sort key: the symbol padded to two characters, then the mass number (0 if natural). */
    private static String key(int atno, int massno) {
        // E.g. carbon-13 gives "C 013" and natural chlorine "Cl000". Zero-padding keeps the
        // natural entry (000) first and isotopes in increasing mass order.
        return String.format("%-2s%03d", PeriodicSystem.getSymbol(atno), massno);
    }

    private static void add(Map<String, Integer> count, String key, int n) {
        if (n > 0)
            count.put(key, (count.containsKey(key) ? count.get(key) : 0) + n);
    }

    /** Appends and removes all entries of an element, the natural one first. */
    private static void append(StringBuffer sb, Map<String, Integer> count, String element) {
        String sym = element.trim();
        // The loop runs over a copy of the keys because it removes entries. E.g. two C and one 13C
        // give "C2[13C]", deuterium gives "D".
        for (Object o : count.keySet().toArray()) {
            String k = (String)o;
            if (!k.startsWith(element))
                continue;
            int massno = Integer.parseInt(k.substring(2));
            int n = count.remove(k);
            if (massno == 0)
                sb.append(sym);
            else if (sym.equals("H") && (massno == 2 || massno == 3))
                sb.append(massno == 2 ? "D" : "T");
            else
                sb.append("[").append(massno).append(sym).append("]");
            if (n > 1)
                sb.append(n);
        }
    }
}
