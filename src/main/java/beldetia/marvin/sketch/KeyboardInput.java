package beldetia.marvin.sketch;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.graphics.MTextBox;

import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * Keyboard-driven molecule sketching.
 */
public class KeyboardInput {

    /**
     * Prefixes of these names are accepted as enhanced stereo input; "or", "&" and "and" also take
     * a group number after them.
     */
    static final private String[] STGRP_NAMES = new String[] {"abs", "or","&","and"};

    private StringBuffer keysSbuf = new StringBuffer();

    private String keysString;
    private String[] possibleCompletions;
    private String completion;
    private SketchMode sketchObject;
    private int templateNumber;
    private boolean isAbbrevGroup;
    private Molecule[] abbrevGroups = null;
    /**
     * Kept index-aligned with abbrevGroups and abbrevGroupNames; null whenever no groups are set.
     */
    private String[] abbrevGroupNamesLC = null;// lowercase == for searching
    private String[] abbrevGroupNames = null;
    private MolEditor molEditor;
    private Molecule[] myTemplates = null;
    /**
     * Kept index-aligned with myTemplates and myTemplateNames.
     */
    private String[] myTemplateNamesLC = null;// lowercase == for searching
    private String[] myTemplateNames = null;
    /**
     * Abbreviated group names come first, then own template names, so an index below the group
     * count refers to a group.
     */
    private String[] groupAndTemplateNamesLC = null;// lowercase == for searching
    private String[] groupAndTemplateNames = null;

    private String temporaryTextClipboard = null;

    /**
     * Creates a new KeyboardInput object.
     *
     * @param molEditor The MolEditor.
     */
    public KeyboardInput(MolEditor molEditor) {
        this.molEditor = molEditor;
        clear();
    }

    /**
     * Clears the accumulated characters and the current results.
     */
    public void clear() {
        keysSbuf.setLength(0);
        clear0();
    }

    /**
     * Sets the abbreviated groups.
     *
     * @param abbrevGroups The abbreviated groups.
     */
    public void setAbbrevGroups(Molecule[] abbrevGroups) {
        this.abbrevGroups = abbrevGroups;
        if (abbrevGroups == null) {
            abbrevGroupNamesLC = null;
            abbrevGroupNames = null;
        } else {
            abbrevGroupNamesLC = new String[abbrevGroups.length];
            abbrevGroupNames = new String[abbrevGroups.length];

            for (int i = 0; i < abbrevGroups.length; i++) {
                // Each group must carry at least one S-group; its subscript is taken as the typed
                // name.
                String name = abbrevGroups[i].getSgroup(0).getSubscript();
                abbrevGroupNamesLC[i] = name.toLowerCase();
                abbrevGroupNames[i] = name;
            }
        }

        // The merged name arrays must be rebuilt after either source list changes, or completions
        // would use stale names.
        setGroupAndTemplateNames();
    }

    /**
     * Sets own templates.
     *
     * @param templates The own template structures.
     */
    public void setMyTemplates(Molecule[] templates) {
        // myTemplates keeps its previous array here; only the name arrays are cleared, which is
        // enough because every lookup checks the name arrays first.
        if (templates == null) {
            myTemplateNamesLC = null;
            myTemplateNames = null;
        } else {
            // Collect pairs of the molecule and its name:
            Vector temp = new Vector();
            int num = 0;

            for (int i = 0; i < templates.length; i++) {
                String name = templates[i].getProperty("abbreviation");
                // The "abbreviation" property wins over the molecule name; a template with neither
                // is left out and never gets an index.
                if (name == null || name.length() == 0) {
                    name = templates[i].getName();
                }
                if (name != null && name.length() != 0) {
                    temp.addElement(templates[i]);
                    temp.addElement(name);
                    num++;
                }
            }

            myTemplates = new Molecule[num];
            myTemplateNamesLC = new String[num];
            myTemplateNames = new String[num];

            for (int i = 0; i < num; i++) {
                myTemplates[i] = (Molecule) temp.elementAt(2 * i);

                String name = (String) temp.elementAt((2 * i) + 1);
                myTemplateNamesLC[i] = name.toLowerCase();
                myTemplateNames[i] = name;
            }
        }

        setGroupAndTemplateNames();
    }

    /**
     * Always allocates new arrays, so with no groups and no templates the arrays are empty, not
     * null.
     */
    private void setGroupAndTemplateNames() {
        int abbrevLength = (abbrevGroupNames != null) ? abbrevGroupNames.length
                                                      : 0;
        int templatesLength = (myTemplateNames != null) ? myTemplateNames.length
                                                        : 0;
        
        groupAndTemplateNames = new String[abbrevLength + templatesLength];
        groupAndTemplateNamesLC = new String[abbrevLength + templatesLength];

        if (abbrevLength != 0) {
            System.arraycopy(abbrevGroupNames, 0, groupAndTemplateNames, 0,
                    abbrevLength);
            System.arraycopy(abbrevGroupNamesLC, 0, groupAndTemplateNamesLC, 0,
                    abbrevLength);
        }

        if (templatesLength != 0) {
            System.arraycopy(myTemplateNames, 0, groupAndTemplateNames,
                    abbrevLength, templatesLength);
            System.arraycopy(myTemplateNamesLC, 0, groupAndTemplateNamesLC,
                    abbrevLength, templatesLength);
        }
    }

    /**
     * Adds the typed character. It collects characters until
     * it recognizes something on which some action can be done (like creating
     * an atom, transforming an atom, or typing in a Text&Box field).
     *
     * @param keyChar The typed character. Returned by
     *        <code>KeyEvent.getKeyChar()</code>.
     * @param otherCallbacks Additional callbacks.
     * @see #getSketchMode
     */
    public void add(char keyChar, CallbackIface otherCallbacks) {
        // Get the focused text box:
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        // A text box in edit mode takes every key; nothing is collected for sketching while one
        // has focus.
        if (focusedMTextBox != null) {
            // If there is a TextBox in edit mode we type the
            // character in it.
            if (keyChar == KeyEvent.VK_BACK_SPACE) {
                focusedMTextBox.deleteCharBackward();
            } else if (keyChar != KeyEvent.CHAR_UNDEFINED) {
                focusedMTextBox.addChar(keyChar);
            }
            setSelection(focusedMTextBox);
        } else {
            // Else we collect the keys and give visual(graphic and textual)
            // feedback about the current possibilities.
            if (keyChar == KeyEvent.CHAR_UNDEFINED) {
                return;
            }

            // Tab completes the typed name.
            if (keyChar == KeyEvent.VK_TAB) {
                complete();
                return;
            }

            // The key is appended before the check below, so a key that breaks the current prefix
            // starts a new one. For example "C" then "3" gives "C3", which nothing accepts, so the
            // buffer becomes "3".
            keysSbuf.append(keyChar);

            // If the collected keys cannot start any known input,
            // restart the collection with the last key.
            String keysStringFeat = keysSbuf.toString();
            // "lp" is listed on its own because no canBe method accepts it, yet tryLP needs the
            // two keys to survive together.
            if (!canBeBond(keysStringFeat)
                    && !canBeEraser(keysStringFeat)
                    && !canBeTemplate(keysStringFeat)
                    && !canBeCharge(keysStringFeat)
                    && !canBeAnyAtom(keysStringFeat)
                    && !canBeEnhancedStereo(keysStringFeat)
                    && !canBeRgroupOrMap(keysStringFeat)
                    && !canBeElement(keysStringFeat)
                    && !canBeAbbrevGroup(keysStringFeat)
                    && !canBeMyTemplate(keysStringFeat)
                    && !keysStringFeat.equals("lp")) {
                keysSbuf.setLength(0);
                keysSbuf.append(keyChar);
            }

            // Results are reset on every key, so a getter only reports a SketchMode when this key
            // produced one.
            clear0();
            keysString = keysSbuf.toString();

            findCompletions();

            // Trying each object types:
            if (tryBond()) {
                return;
            }

            if (tryEraser(otherCallbacks)) {
                return;
            }

            if (tryTemplate()) {
                return;
            }

            if (tryLP()) {
                return;
            }

            if (tryCharge()) {
                return;
            }

            if (tryAnyAtom()) {
                return;
            }

            if (tryEnhancedStereo()) {
                return;
            }

            if (tryRgroupAndMap()) {
                return;
            }

            if (tryAbbrevGroup()) {
                return;
            }

            if (tryElement()) {
                return;
            }

            if (tryMyTemplate()) {
                return;
            }
        }
    }

    /**
     * Moves the cursor left.
     *
     * @param expand If the selection should be expanded.
     */
    public void cursorLeft(boolean expand) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            int cursorPos = focusedMTextBox.getCursorPos();
            if (cursorPos > 0) {
                focusedMTextBox.setCursorPos(cursorPos - 1, expand);
                setSelection(focusedMTextBox);
            }
        }
    }

    /**
     * Moves the cursor right.
     *
     * @param expand If the selection should be expanded.
     */
    public void cursorRight(boolean expand) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            int cursorPos = focusedMTextBox.getCursorPos();
            if (cursorPos < focusedMTextBox.getText().length()) {
                focusedMTextBox.setCursorPos(cursorPos + 1, expand);
                setSelection(focusedMTextBox);
            }
        }
    }

    /**
     * Moves the cursor to the line start.
     *
     * @param expand If the selection should be expanded.
     */
    public boolean cursorHome(boolean expand) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            focusedMTextBox.setCursorPos(0, expand);
            setSelection(focusedMTextBox);
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the line end.
     *
     * @param expand If the selection should be expanded.
     */
    public boolean cursorEnd(boolean expand) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            focusedMTextBox.setCursorPos(focusedMTextBox.getText().length(),
                    expand);
            setSelection(focusedMTextBox);
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor up.
     *
     * @param expand If the selection should be expanded.
     */
    public boolean cursorUp(boolean expand) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            focusedMTextBox.cursorUp(expand);
            setSelection(focusedMTextBox);
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor down.
     *
     * @param expand If the selection should be expanded.
     */
    public boolean cursorDown(boolean expand) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            focusedMTextBox.cursorDown(expand);
            setSelection(focusedMTextBox);
            return true;
        }
        return false;
    }

    /**
     * Inserts a new line into the focused text box.
     */
    public boolean enter() {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            focusedMTextBox.addChar('\n');
            setSelection(focusedMTextBox);
            molEditor.historize();
            return true;
        }
        return false;
    }
    
    /**
     * Deletes a character.
     */
    public boolean deleteChar(boolean deleteToClipboard) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            if (deleteToClipboard)
                temporaryTextClipboard = focusedMTextBox.getSelectedString();
            focusedMTextBox.deleteChar();
            setSelection(focusedMTextBox);
            molEditor.historize();
            return true;
        }
        return false;
    }
    
    /**
     * Stores the selection of the focused text box if requested.
     */
    public boolean insertChar(boolean addToClipboard) {
        MTextBox focusedMTextBox = molEditor.getFocusedMTextBox();
        if (focusedMTextBox != null) {
            if (addToClipboard)
                temporaryTextClipboard = focusedMTextBox.getSelectedString();
            return true;
        }
        return false;
    }
    
    public String getTemporaryTextClipboardContents() {
        String s = temporaryTextClipboard;
        temporaryTextClipboard = null;
        return s;
    }

    /**
     * Sets the selection in document to the TextBox selection string.
     * 
     * @param focusedMTextBox The TextBox with the new selection.
     */
    public void setSelection(MTextBox focusedMTextBox) {
        if (focusedMTextBox.hasSelection()) {
            // The edit code 15 is only sent when the box has a selection; otherwise the document
            // is told no object holds the selection.
            molEditor.edit(15);
        } else
            focusedMTextBox = null;
        molEditor.getDocument().setObjectContainingSelection(focusedMTextBox);
        molEditor.getSelectionDocument().setObjectContainingSelection(focusedMTextBox);
    }

    /**
     * Returns the string accumulated so far.
     *
     * @return The string accumulated so far.
     * @see #add
     */
    public String getString() {
        return keysString;
    }

    /**
     * Returns the possible completions.
     *
     * @return An array with the possible word endings.
     * @see #getString
     * @see #getCompletion
     */
    public String[] getPossibleCompletions() {
        return possibleCompletions;
    }

    /**
     * Returns the set of common starting characters of all possible
     * completions.
     *
     * @return The most completed word.
     */
    public String getCompletion() {
        return completion;
    }

    /**
     * Tells the host that the completion of the word is needed.
     * 
     * @return Whether the typed string is non-empty and differs in length
     *         from its completion.
     */
    public boolean isUnfinishedButCompletionPossible() {
        int stringLength = keysString.length();
        // True when more can be filled in by Tab, e.g. typed "me" with completion "meth" gives 2
        // != 4.
        return stringLength != 0 && stringLength != completion.length();
    }

    /**
     * Returns the collected <code>SketchMode</code>.
     *
     * @return The SketchMode which can be put into the
     *         <code>molEditor</code>.
     */
    public SketchMode getSketchMode() {
        // SketchMode:
        SketchMode resultSM = sketchObject;

        // The group molecule is prepared in place before a new SketchMode is made from it; other
        // results are cloned so callers never share sketchObject.
        if (isAbbrevGroup) { // Instantiate a copy because abbrevGroups is
                             // commonly used and shared:
            Molecule toGet = resultSM.getMol();
            prepareAbbrevGroup(toGet);
            return molEditor.createSM(toGet, false, null);
        } else {
            return (resultSM != null) ? (SketchMode) resultSM.clone() : null;
        }
    }

    /**
     * Prepares an abbreviated group to typing. Useful at instantiated
     * structures, too.
     *
     * @param mol Abbreviated group.
     */
    public void prepareAbbrevGroup(Molecule mol) {
        // Coordinates are computed on the expanded form, then contracted, and the first atom is
        // put at the origin so the cursor attaches there.
        mol.expandSgroups();

        int molDim = molEditor.getMolDim();
        if (mol.getDim() != molDim)
            mol.clean(molDim, null);

        // Cursor will point to first atom:
        mol.moveTo(mol.calcCenter());
        mol.setLocation(new DPoint3(0.0, 0.0, 0.0));
        mol.contractSgroups();
        mol.getAtom(0).setXYZ(0.0, 0.0, 0.0);
    }

    /**
     * Returns the number of the typed template.
     *
     * @return Number of the template.
     *
     * @see #getSketchMode
     */
    public int getTemplateNumber() {
        return templateNumber;
    }

    /**
     * Completes the string to the possible parts.
     */
    public void complete() {
        // Compares references, not contents; after findCompletions the two are separate strings,
        // so this normally runs and replaces the typed text with the common prefix.
        if (keysString != completion) {
            keysString = completion;

            keysSbuf.setLength(0);
            keysSbuf.append(keysString);

            // Only an abbreviated group is tried after completing; a template name that completes
            // is not turned into a SketchMode here.
            if (tryAbbrevGroup()) {
                return;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Private methods and variables
    /////////////////////////////////////////////////////////////////////////

    // Compute possibilities:

    /**
     * The possibilities for completion to the <code>keysString</code> are
     * computed here.
     */
    private void findCompletions() {
        Vector work = new Vector();

        // Stays MAX_VALUE while there is one match, which means the whole single name can be taken
        // as the completion.
        int currCompleteLength = Integer.MAX_VALUE;

        String keysStringLC = keysString.toLowerCase();
        if (groupAndTemplateNamesLC != null) {
            for (int i = 0; i < groupAndTemplateNamesLC.length; i++) {
                String templateNameLC = groupAndTemplateNamesLC[i];

                // If the current name is a possibility:
                if (templateNameLC.startsWith(keysStringLC)) {
                    // If the first completion found:
                    if (work.size() == 0) {
                        // With a single match the whole lowercase name length is used, e.g. "et"
                        // matching only "Ethyl" completes to "Ethyl".
                        currCompleteLength = templateNameLC.length();
                    } else { // Else, let's recompute the common length, if
                             // needed:
                        for (int j = 0; j < work.size(); j++) {
                            String selected = ((String) work.elementAt(j)).toLowerCase();
                            int maxi = (selected.length() < templateNameLC.length())
                                ? selected.length() : templateNameLC.length();
                            if (maxi < currCompleteLength) {
                                currCompleteLength = maxi;
                            }
                            // Capped at the shorter name, then shortened by a mismatch before it,
                            // the result is the common prefix length of all matches, e.g. "Me" and
                            // "Mes" give 2.
                            for (int k = 0; k < maxi; k++)
                                if ((selected.charAt(k) != templateNameLC.charAt(k))
                                        && k < currCompleteLength) {
                                    currCompleteLength = k;
                                }
                        }
                    }
                    work.addElement(groupAndTemplateNames[i]);
                }
            }
        }

        // With no match the completion is the lowercased typed text, so its length equals
        // keysString and no completion is reported.
        if (work.size() == 0 || currCompleteLength == Integer.MAX_VALUE) {
            completion = keysStringLC;
        } else {
            // The completion keeps the letter case of the first matching name.
            completion = ((String) work.elementAt(0)).substring(0,
                    currCompleteLength);
        }

        possibleCompletions = new String[work.size()];
        work.copyInto(possibleCompletions);
    }

    // Compute objects:

    /**
     * Clears the current results.
     */
    private void clear0() {
        keysString = "";
        completion = "";
        possibleCompletions = new String[0];
        sketchObject = null;
        templateNumber = 0;
        isAbbrevGroup = false;
    }

    // Currently we have many try* and canBe* methods.

    /**
     * Sets current SketchMode. Used by the try* methods.
     *
     * @param sketchObject The new SketchMode.
     */
    private void setSketchMode(SketchMode sketchObject) {
        this.sketchObject = sketchObject;
    }

    /**
     * Sets the current SM to the given atom.
     *
     * @param atom The given atom.
     */
    private void setAtomSM(MolAtom atom) {
        setSketchMode(new AtomSM(molEditor, atom));
    }

    // _0_ : Bond:

    private static boolean canBeBond(String keysString) {
        // Besides single digits only "12", "14" and "24" are bond input.
        if (keysString.length() != 1) {
            return keysString.equals("12") || keysString.equals("14")
                    || keysString.equals("24");
        }

        char ch = keysString.charAt(0);
        return ch >= '0' && ch <= '4';
    }

    private boolean tryBond() {
        String keysStringLC = keysString;

        if (!canBeBond(keysStringLC)) {
            return false;
        }

        int bondOrder = -1;

        if (keysStringLC.equals("12")) {
            // The two-digit inputs map to bond orders 5, 6 and 7; single digits 0 to 4 give their
            // own value.
            bondOrder = 5;
        } else if (keysStringLC.equals("14")) {
            bondOrder = 6;
        } else if (keysStringLC.equals("24")) {
            bondOrder = 7;
        } else {
            if (keysStringLC.length() == 1) {
                bondOrder = keysStringLC.charAt(0) - '0';
            } else {
                return false;
            }
        }

        if (bondOrder >= 0) {
            setSketchMode(new BondSM(molEditor, bondOrder));
            return true;
        } else {
            return false;
        }
    }

    // _1_ : Eraser:

    private static boolean canBeEraser(String keysString) {
        // Only the Delete character (0x7F) selects the eraser.
        return keysString.equals("\u007f");
    }

    /**
     * @param otherCallbacks Additional callbacks; not used.
     */
    public boolean tryEraser(CallbackIface otherCallbacks) {
        if (canBeEraser(keysString)) {
            setSketchMode(new RubberSM(molEditor));
            return true;
        } else {
            return false;
        }
    }

    // _2_ : Template:

    private static boolean canBeTemplate(String keysString) {
        int strl = keysString.length();
        if (strl != 1 && strl != 2) {
            return false;
        }

        // A template is a digit 1 to 9 pressed once or twice; only the doubled digit selects it,
        // e.g. "33" gives template 3.
        char ch = keysString.charAt(0);
        if (ch < '1' || ch > '9') {
            return false;
        }

        return (strl == 1)
                || (strl == 2 && keysString.charAt(1) == ch);
    }

    private boolean tryTemplate() {
        String keysStringLC = keysString;

        if (!canBeTemplate(keysStringLC)) {
            return false;
        }

        if (keysStringLC.length() == 2) {
            templateNumber = keysStringLC.charAt(0) - '0';
            // True is returned without setting a SketchMode; the caller reads templateNumber
            // instead.
            return true;
        } else {
            return false;
        }
    }

    // _3_ : Charge:

    private static boolean canBeCharge(String keysString) {
        return keysString.equals("-") || keysString.equals("+");
    }

    private boolean tryCharge() {
        String keysStringFeat = keysString;

        // Charge:
        if (canBeCharge(keysStringFeat)) {
            char ch = keysStringFeat.charAt(0);

            // Create Atom:
            MolAtom blackAtom = new MolAtom(0);
            // Element number 0 with a charge: the charge is what gets applied.
            blackAtom.setCharge((ch == '-') ? (-1) : 1);

            // Atom:
            setAtomSM(blackAtom);
            return true;
        } else {
            return false;
        }
    }

    // _4_ : AnyAtom:

    private static boolean canBeAnyAtom(String keysString) {
        return keysString.equals("*") || keysString.toUpperCase().equals("Q");
    }

    private boolean tryAnyAtom() {
        String keysStringFeat = keysString;

        if (canBeAnyAtom(keysStringFeat)) {
            // Create Atom:
            int anyAtomNo = (keysStringFeat.charAt(0) == '*')
                    ? 112 : 113;

            // Atom:
            setAtomSM(new MolAtom(anyAtomNo));
            return true;
        } else {
            return false;
        }
    }

    // _4.5_ : LonePairs:

    private boolean tryLP() {
        if (keysString.toUpperCase().equals("LP")) {
            // Atom:
            setAtomSM(new MolAtom(111));
            return true;
        } else {
            return false;
        }
    }

    // _5_ : R-Group and AtomMap:

    private static boolean canBeRgroupOrMap(String keysString) {
        if (keysString.length() < 1) {
            return false;
        }

        char currChar = Character.toUpperCase(keysString.charAt(0));
        if (currChar != 'R' && currChar != 'M') {
            return false;
        }

        String restString = keysString.substring(1);
        // A lone "R" or "M" is kept as a prefix but creates nothing until tryRgroupAndMap sees at
        // least two characters.
        if (restString.length() == 0) {
            return true;
        }

        // Auto-mapping macro pattern (M= or M+):
        if (currChar == 'M' && (restString.equals("=") || restString.equals("+"))) {
            return true;
        }

        int number = getPositiveInteger(restString);

        // R-group numbers are accepted from 1 to 32 and map numbers from 0 to 1023.
        return (currChar == 'R' && number >= 1 && number <= 32)
                || (currChar == 'M' && number >= 0 && number <= 1023);
    }

    private boolean tryRgroupAndMap() {
        String keysStringFeat = keysString;

        if (!canBeRgroupOrMap(keysStringFeat) || keysStringFeat.length() < 2) {
            return false;
        }

        try {
            MolAtom blackAtom = null;
            char currChar = Character.toUpperCase(keysStringFeat.charAt(0));

            if (currChar == 'R') { // R#:
                // Atom:
                blackAtom = new MolAtom(115);
                // "R" followed by "+" or "=" passes canBeRgroupOrMap and fails here with
                // NumberFormatException, which returns false.
                blackAtom.setRgroup(Integer.parseInt(keysStringFeat.substring(1)));
            } else if (currChar == 'M') { // M#
                currChar = keysStringFeat.charAt(1);
                // Auto-mapping macro:
                if ((currChar == '+') || (currChar == '=')) {
                    blackAtom = new MolAtom(210);
                    // The "M=" and "M+" macros use the next free map number from the editor
                    // instead of a typed one.
                    blackAtom.setAtomMap(molEditor.findFreeAtomMap());
                } else {
                    blackAtom = new MolAtom(209);
                    blackAtom.setAtomMap(Integer.parseInt(keysStringFeat.substring(1)));
                }
            }

            setAtomSM(blackAtom);
            return true;
        } catch (NumberFormatException errnum) {
            return false;
        }
    }

    // _6_ : Enhanced Stereo:

    private static boolean canBeEnhancedStereo(String keysString) {
        if (keysString.length() < 2) {
            return false;
        }

        String keysStringLC = keysString.toLowerCase();

        // Prefix of a fixed name:
        for (int i = 0; i < STGRP_NAMES.length; i++) {
            // Any prefix of a fixed name counts, e.g. "an" for "and"; a single character is
            // rejected above, so "a" and "o" go to the other types.
            if (STGRP_NAMES[i].startsWith(keysStringLC)) {
                return true;
            }
        }

        // 'or#', 'and#' and '&#' with #: valid number:
        return (keysStringLC.startsWith("or") && getPositiveInteger(keysStringLC.substring(2)) > 0)
                || (keysStringLC.startsWith("and") && getPositiveInteger(keysStringLC.substring(3)) > 0)
                || (keysStringLC.startsWith("&") && getPositiveInteger(keysStringLC.substring(1)) > 0);
    }

    private boolean tryEnhancedStereo() {
        String keysStringFeat = keysString;
        if (keysStringFeat.length() < 2) {
            return false;
        }

        String keysStringLC = keysStringFeat.toLowerCase();

        int stgrptype = 0;
        int stgrpnum = 0;

        if (keysStringLC.equals("abs")) {
            stgrptype = 1;
        } else if (keysStringLC.startsWith("or")) { // but not "or"
            stgrptype = 2;
            stgrpnum = getPositiveInteger(keysStringLC.substring(2));
        } else if (keysStringLC.startsWith("and")) {
            stgrptype = 3;
            stgrpnum = getPositiveInteger(keysStringLC.substring(3));
        } else if (keysStringLC.startsWith("&")) { // one ampersand means AND
            stgrptype = 3;
            stgrpnum = getPositiveInteger(keysStringLC.substring(1));
        }

        // Invalid number:
        if (stgrpnum < 0) {
            return false;
        }

        if (stgrptype == 0
                || ((stgrptype == 2 || stgrptype == 3)
                && stgrpnum < 1)) {
            return false;
        } else {
            // Create Atom:
            MolAtom blackAtom = new MolAtom(0);
            blackAtom.setStereoGroupType(stgrptype);
            if (stgrpnum > 0) {
                blackAtom.setStereoGroupNumber(stgrpnum);
            }

            // Atom:
            setAtomSM(blackAtom);
            return true;
        }
    }

    // _7_ : Element:

    private static boolean canBeElement(String keysString) {
        int strl = keysString.length();

        if (strl == 1) {
            char ch = Character.toUpperCase(keysString.charAt(0));
            return ch >= 'A' && ch <= 'Z';
        } else if (strl == 2) {
            // A two-character element needs a known symbol; the second letter's case is kept, so
            // "cl" becomes "Cl" but "CL" is looked up as typed.
            return MolAtom.numOf(new String(new char[] {
                        Character.toUpperCase(keysString.charAt(0)),
                        keysString.charAt(1)
                    })) > 0;
        } else {
            return false;
        }
    }

    private boolean tryElement() {
        String keysStringFeat = keysString;
        if (!canBeElement(keysStringFeat)) {
            return false;
        }

        int atno = 0;
        int massno = 0;

        int strl = keysStringFeat.length();

        if (strl == 1) {
            char ch = Character.toUpperCase(keysStringFeat.charAt(0));
            atno = MolAtom.numOf("" + ch);
            // "D" and "T" become hydrogen with mass 2 and 3.
            if (ch == 'D') {
                atno = 1;
                massno = 2;
            } else if (ch == 'T') {
                atno = 1;
                massno = 3;
            }
        } else if (strl == 2) {
            atno = MolAtom.numOf(new String(new char[] {
                        Character.toUpperCase(keysStringFeat.charAt(0)),
                        (keysStringFeat.charAt(1))
                    }));
        }

        // Only atomic numbers 1 to 109 create an atom; a letter with no element symbol gives
        // nothing here.
        if (atno >= 1 && atno <= 109) {
            // Create the Atom:
            MolAtom blackAtom = new MolAtom(atno);

            if (massno != 0) {
                blackAtom.setMassno(massno);
            }

            // Atom:
            setAtomSM(blackAtom);
            return true;
        }

        return false;
    }

    // _8_ : AbbrevGroup:

    // The identicalCase specifies if the user used capitals.
    private boolean canBeAbbrevGroup(String keysString) {
        // Input with any capital A to Z is matched case-sensitively; all-lowercase input matches
        // any case.
        boolean identicalCase = isCaseSensitiveInput(keysString);
        String keysStringLC = keysString.toLowerCase();

        if (abbrevGroupNamesLC != null) {
            for (int i = 0; i < abbrevGroupNames.length; i++) {
                String abbrevGroup = abbrevGroupNames[i];

                if ((identicalCase && abbrevGroup.startsWith(keysString))
                        || (!identicalCase
                        && abbrevGroupNamesLC[i].startsWith(keysStringLC))) {
                    return true;
                }
            }
        }

        return false;
    }

    // _9_ : MyTemplate:

    // The identicalCase specifies if the user used capitals.
    private boolean canBeMyTemplate(String keysString) {
        boolean identicalCase = isCaseSensitiveInput(keysString);
        String keysStringLC = keysString.toLowerCase();

        if (myTemplateNamesLC != null) {

            for (int i = 0; i < myTemplateNames.length; i++) {

                String templateName = myTemplateNames[i];

                if ((identicalCase && templateName.startsWith(keysString))
                        || (!identicalCase
                        && myTemplateNamesLC[i].startsWith(keysStringLC))) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean tryAbbrevGroup() {
        String keysStringFeat = keysString;
        if (keysStringFeat.length() < 1) {
            return false;
        }
        boolean identicalCase = isCaseSensitiveInput(keysStringFeat);
        String keysStringLC = keysStringFeat.toLowerCase();

        if (abbrevGroupNamesLC != null) {

            for (int i = 0; i < abbrevGroupNames.length; i++) {
                String abbrevGroupName = abbrevGroupNames[i];

                // In the case-insensitive branch the lowercase name is compared with the typed
                // text unchanged, which works because that text has no capitals.
                if ((identicalCase && abbrevGroupName.equals(keysStringFeat))
                        || (!identicalCase
                        && abbrevGroupNamesLC[i].equals(keysStringFeat))) {
                    // We find the given abbreviated group here.
                    isAbbrevGroup = true;
                    // The shared group molecule goes in here; getSketchMode prepares it before
                    // returning.
                    setSketchMode(molEditor.createSM(abbrevGroups[i], false,
                            null));
                    return true;
                }
            }
        }

        return false;
    }

    private boolean tryMyTemplate() {
        String keysStringFeat = keysString;
        if (keysStringFeat.length() < 1) {
            return false;
        }

        boolean identicalCase = isCaseSensitiveInput(keysStringFeat);
        String keysStringLC = keysStringFeat.toLowerCase();

        if (myTemplateNamesLC != null) {

            for (int i = 0; i < myTemplateNames.length; i++) {
                String templateName = myTemplateNames[i];

                if ((identicalCase && templateName.equals(keysStringFeat))
                        || (!identicalCase
                        && myTemplateNamesLC[i].equals(keysStringFeat))) {
                    // We find the given template here.
                    setSketchMode(molEditor.createSM(myTemplates[i], false,
                            null));
                    return true;
                }
            }
        }

        return false;
    }

    // UTILITY FUNCTIONS:
    private static boolean isCaseSensitiveInput(String keysString) {
        boolean capitalUsed = false;
        for (int i = 0; i < keysString.length() && !capitalUsed; i++) {
            char ch = keysString.charAt(i);

            if (ch >= 'A' && ch <= 'Z') {
                capitalUsed = true;
            }
        }
        return capitalUsed;
    }

    /**
     * Returns 0 for "" or "0", -1 for anything not a decimal without leading zero or too large for
     * int, else the value.
     */
    private static int getPositiveInteger(String keysString) {
        if (keysString.length() == 0) {
            return 0;
        }

        char firstChar = keysString.charAt(0);

        if (keysString.equals("0")) {
            return 0;
        }

        if (firstChar < '1' || firstChar > '9') {
            return -1;
        }

        for (int i = 1; i < keysString.length(); i++) {
            if (firstChar < '0' || firstChar > '9') {
                return -1;
            }
        }

        try {
            return Integer.parseInt(keysString);
        } catch (NumberFormatException err) {
            return -1;
        }
    }
}
