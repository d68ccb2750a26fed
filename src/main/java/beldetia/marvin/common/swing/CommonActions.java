package beldetia.marvin.common.swing;

import java.util.ResourceBundle;

import javax.swing.JComponent;

/**
 * The actions of a pane (menu and tool bar items) that its host program asks for by id.
 * MSketchPane asks for none (an empty id list), so it holds the panel and the ids only.
 */
public class CommonActions {
    private JComponent panel;
    private int[] actionIds;
    private ResourceBundle texts;

    /**
     * @param panel the panel the actions work on
     * @param actionIds the ids of the actions wanted
     * @param texts the labels of the actions, or null
     */
    public CommonActions(JComponent panel, int[] actionIds, ResourceBundle texts) {
        // The array and the bundle are kept by reference, so later changes to the caller's array
        // show here.
        this.panel = panel;
        this.actionIds = actionIds;
        this.texts = texts;
    }
}
