/*
 * Writes abbreviated groups as tab-separated lines of name, SMILES and up to two attachment-point
 * positions. When a molecule has no Sgroups, it becomes one line named by its "abbreviation"
 * property, or "Noname" if that is missing. Otherwise each Sgroup becomes a line named by its
 * subscript. Attachment atoms are written as 1-based positions in SMILES atom order, the numbering
 * AbbrevgroupImport reads back.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MolExportException;
import beldetia.marvin.util.MolExportModule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

/**
 * Save abbreviated groups
 */
public class AbbrevgroupExport extends MolExportModule {
    SmilesExport smilesExport = new SmilesExport();

    public AbbrevgroupExport() {
    }

    /**
     * open must run before convert so the inner SMILES exporter is ready.
     */
    public Object open(String expmtr)
        throws IllegalArgumentException {
        super.open(expmtr);
        smilesExport.open(null);
        return null;
    }

    public Object convert(final Molecule mol) throws MolExportException {
        // Clearing the shared buffer makes each convert result hold only this molecule's lines.
        stringBuffer.setLength(0);
        if (mol.getSgroupCount() == 0) {
            String name = mol.getProperty("abbreviation");
            if (name == null) {
                name = "Noname";
            }
            export(mol, name);
        } else {
            for (int i = 0; i < mol.getSgroupCount(); i++) {
                Sgroup sgroup = mol.getSgroup(i);
                export(sgroup.cloneStructure(), sgroup.getSubscript());
            }
        }
        return stringBuffer.toString();
    }

    private void export(final MoleculeGraph mol, String name)
        throws MolExportException {
        stringBuffer.append(name);
        stringBuffer.append('\t');
        String smiles = smilesExport.toSMILES(mol);
        // smilesAtomOrder[j] is the graph atom index written at SMILES position j, so it must be
        // read right after toSMILES.
        int[] smilesAtomOrder = smilesExport.getSmilesAtomOrder();
        if (smiles.endsWith("\n")) {
            smiles = smiles.substring(0, smiles.length()-1);
        }
        stringBuffer.append(smiles);
        
        // indexes of attachment points (start from 1)
        int[] point = new int[4];
        for (int i = 0; i < mol.getAtomCount(); i++) {
            int t = mol.getAtom(i).getAttach();
            if (t > 0) {
                for (int j=0; j<smilesAtomOrder.length; j++) {
                    if (smilesAtomOrder[j] == i) {
                        point[t] = j + 1;
                        break;
                    }
                }
            }
        }
        // Example: attach 1 on the atom at SMILES position 1 and attach 2 at position 4 give
        // "\t1\t4". Attach 3 at position 2 gives "\t2\t2".
        for (int i = 1; i < point.length; i++) {
            int index = point[i];
            if (index > 0) {
                stringBuffer.append('\t');
                stringBuffer.append(String.valueOf(index));
                if (i == 3) {
                    // both attachment points are on the same atom
                    stringBuffer.append('\t');
                    stringBuffer.append(String.valueOf(index));
                }
            }
        }
        stringBuffer.append('\n');
    }
}
