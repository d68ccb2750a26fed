/*
 * The option constants are distinct bits that can be combined; for example MDL_EXPAND |
 * NONRECURSIVE_EXPAND gives 5.
 */
package beldetia.struc.sgroup;

public interface Expandable {
    int DEFAULT_OPTIONS = 0;
    int MDL_EXPAND = 1;
    int REVERSIBLE_EXPAND = 2;
    int NONRECURSIVE_EXPAND = 4;
    
    boolean isExpanded();
    boolean expand(int options);
    boolean contract(int options);
}
