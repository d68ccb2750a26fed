package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.MolecularSurfaceComponent;
import beldetia.marvin.space.PharmacophoreArrow;
import beldetia.marvin.space.PharmacophorePoint;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Selection panel: the tree of the scene's components (molecules, macromolecules with their
 * polymers, ligands, water and ions, surfaces, pharmacophores). Each node shows the colour of its
 * object in a square, filled while the object is visible; a click on the square hides or shows
 * the object. Selecting a node highlights its object and activates its cell; the popup trigger
 * opens JMSpaceTreePopup with the properties of the node's object.
 */
public class JMSpaceTree extends JPanel {
    private static final int ICON_SIZE = 12;

    private final GraphicScene graphicScene;
    private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("Scene");
    private final DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
    private final JTree tree = new JTree(treeModel);
    private final JMSpaceTreePopup popup;

    public JMSpaceTree(GraphicScene gs) {
	super(new BorderLayout());
	graphicScene = gs;
	popup = new JMSpaceTreePopup(gs, this);
	// the popup's items may rename or recolour the node; they act after the popup closes
	popup.addPopupMenuListener(new PopupMenuListener() {
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		    // Deferred so that the refresh runs after the chosen item's action and shows its
		    // changes.
		    SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				refreshTree();
			    }
			});
		}
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	    });
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
	tree.setCellRenderer(new Renderer());
	tree.addTreeSelectionListener(new TreeSelectionListener() {
		public void valueChanged(TreeSelectionEvent e) {
		    DefaultMutableTreeNode node = getLastSelectedNode();
		    // Also returns for nodes whose user object is not a UserObject.
		    if (node == null || getLastSelectedObject() == null) {
			return;
		    }
		    MSpaceEventHandler handler = graphicScene.getEventHandler();
		    // The old highlighting is cleared before the new node is highlighted.
		    handler.clearHighLighting(node, false);
		    highlight(getLastSelectedObject());
		    handler.selectionOccured(node);
		}
	    });
	tree.addMouseListener(new MouseAdapter() {
		// Swing raises the popup trigger on press on some platforms and on release on others, so
		// both are checked.
		public void mousePressed(MouseEvent e) {
		    showPopup(e);
		}
		public void mouseReleased(MouseEvent e) {
		    showPopup(e);
		}
		public void mouseClicked(MouseEvent e) {
		    TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		    if (path == null || !SwingUtilities.isLeftMouseButton(e)) {
			return;
		    }
		    Rectangle bounds = tree.getPathBounds(path);
		    // A click within the icon width plus a 2-pixel gap from the node's left edge counts as
		    // a click on the square.
		    if (e.getX() < bounds.x + ICON_SIZE + 2) {
			graphicScene.getEventHandler().iconClicked((DefaultMutableTreeNode) path.getLastPathComponent());
			refreshTree();
		    }
		}
	    });
	add(new JScrollPane(tree), BorderLayout.CENTER);
	// Only the width matters; the height is left to the enclosing layout.
	setPreferredSize(new Dimension(200, 0));
    }

    /**
     * The popup trigger selects the node under the mouse and opens the popup with its properties.
     */
    private void showPopup(MouseEvent e) {
	if (!e.isPopupTrigger()) {
	    return;
	}
	TreePath path = tree.getPathForLocation(e.getX(), e.getY());
	if (path == null) {
	    return;
	}
	// Selecting first fires valueChanged, so the node is highlighted and is the selected object
	// when the menu is built.
	tree.setSelectionPath(path);
	// Drops the last popup's items so they do not pile up.
	popup.removePreviouslyAddedMenu();
	popup.addMenu(popup.getMenu());
	popup.show(tree, e.getX(), e.getY());
    }

    /**
     * The node's object drawn highlighted: a macromolecule with all its parts.
     */
    private void highlight(UserObject uo) {
	if (uo.isMacroMoleculeComponent()) {
	    Iterator it = uo.getMacroMoleculeComponent().getComponentIterator();
	    while (it.hasNext()) {
		((MacroMoleculeComponent.MoleculeVisualizer) it.next()).setHighlighted(true);
	    }
	} else if (uo.isMoleculeVisualizer()) {
	    uo.getMoleculeVisualizer().setHighlighted(true);
	} else if (uo.isPharmacophoreType()) {
	    uo.getPharmacophore().setHighlighted(true);
	} else if (uo.isPharmacophoreArrowType()) {
	    uo.getPharmacophoreArrow().setHighlighted(true);
	}
    }

    public UserObject createUserObject(Object object, String name) {
	return new UserObject(object, name, null);
    }

    public UserObject createUserObject(Object object, String name, Color color) {
	return new UserObject(object, name, color);
    }

    public DefaultMutableTreeNode getRootNode() {
	return rootNode;
    }

    /**
     * Adds a node of the user object as the last child of the parent (the root when null).
     *
     * @param shouldBeVisible scrolls the tree to the new node
     * @return the new node
     */
    public DefaultMutableTreeNode addObject(DefaultMutableTreeNode parent, UserObject child, boolean shouldBeVisible) {
	DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
	if (parent == null) {
	    parent = rootNode;
	}
	// Inserting through the model notifies the JTree. Adding to the node directly would not.
	treeModel.insertNodeInto(childNode, parent, parent.getChildCount());
	if (shouldBeVisible) {
	    tree.scrollPathToVisible(new TreePath(childNode.getPath()));
	}
	return childNode;
    }

    /**
     * Adds a node with its children (a macromolecule and its parts) under the root, expanded.
     */
    public void addSubTreeToParent(DefaultMutableTreeNode node) {
	treeModel.insertNodeInto(node, rootNode, rootNode.getChildCount());
	// The node must already be in the model before its path can be expanded.
	tree.expandPath(new TreePath(node.getPath()));
    }

    /**
     * The node of an object of the scene, or null if the tree does not hold it.
     */
    public DefaultMutableTreeNode getNode(Object object) {
	// Compares by identity, not equals, and returns the first match in breadth-first order.
	for (Enumeration e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
	    if (node.getUserObject() instanceof UserObject &&
		((UserObject) node.getUserObject()).getObject() == object) {
		return node;
	    }
	}
	return null;
    }

    public void removeNode(DefaultMutableTreeNode node) {
	treeModel.removeNodeFromParent(node);
    }

    public void removeCurrentNode() {
	DefaultMutableTreeNode node = getLastSelectedNode();
	// The root and detached nodes are skipped; removeNodeFromParent throws for a node without a
	// parent.
	if (node != null && node.getParent() != null) {
	    treeModel.removeNodeFromParent(node);
	}
    }

    public void clear() {
	rootNode.removeAllChildren();
	// removeAllChildren does not notify the tree; reload makes it rebuild.
	treeModel.reload();
    }

    public DefaultMutableTreeNode getLastSelectedNode() {
	return (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
    }

    /**
     * The user object of the selected node, or null when none is selected.
     */
    public UserObject getLastSelectedObject() {
	DefaultMutableTreeNode node = getLastSelectedNode();
	if (node == null || !(node.getUserObject() instanceof UserObject)) {
	    return null;
	}
	return (UserObject) node.getUserObject();
    }

    /**
     * Shows the names, colours and visibility of the objects anew; the open nodes stay open.
     */
    public void refreshTree() {
	// nodeChanged repaints each node and keeps expansion, which reload would collapse.
	for (Enumeration e = rootNode.breadthFirstEnumeration(); e.hasMoreElements();) {
	    treeModel.nodeChanged((DefaultMutableTreeNode) e.nextElement());
	}
    }

    /**
     * Draws a node as its object's name after a square of the object's colour (grey without
     * one), filled while the object is visible.
     */
    private static class Renderer extends DefaultTreeCellRenderer implements Icon {
	private UserObject userObject;

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
						      boolean expanded, boolean leaf, int row, boolean hasFocus) {
	    // One renderer serves every row. The super call sets the text from toString and resets the
	    // icon, so rows that are not UserObject nodes keep the default icon.
	    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
	    Object uo = ((DefaultMutableTreeNode) value).getUserObject();
	    if (uo instanceof UserObject) {
		userObject = (UserObject) uo;
		// paintIcon reads userObject, which holds the row configured last.
		setIcon(this);
	    }
	    return this;
	}

	public int getIconWidth() {
	    return ICON_SIZE;
	}

	public int getIconHeight() {
	    return ICON_SIZE;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
	    g.setColor(userObject.color == null ? Color.gray : userObject.color);
	    if (userObject.isVisible()) {
		// Size minus 1, because drawRect covers width+1 pixels. Fill and outline then fit the
		// 12-pixel square.
		g.fillRect(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
	    }
	    g.setColor(Color.black);
	    g.drawRect(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
	}
    }

    /**
     * An object of the scene in the tree: a GraphicComponent or a part of a macromolecule
     * (MoleculeVisualizer), with the name and the colour the tree shows.
     */
    public static class UserObject {
	private final Object object;
	private String name;
	private Color color;

	UserObject(Object object, String name, Color color) {
	    this.object = object;
	    this.name = name;
	    this.color = color;
	}

	public Object getObject() {
	    return object;
	}

	public void setName(String name) {
	    this.name = name;
	}

	public String toString() {
	    return name;
	}

	public void setColor(Color color) {
	    this.color = color;
	}

	public void setColor(int red, int green, int blue) {
	    color = new Color(red, green, blue);
	}

	public boolean isVisible() {
	    // Any object that is not a GraphicComponent must be a MoleculeVisualizer, or the cast
	    // throws.
	    return isGraphicComponent() ? getGraphicComponent().isVisible() : getMoleculeVisualizer().isVisible();
	}

	public void setVisible(boolean visible) {
	    if (isGraphicComponent()) {
		getGraphicComponent().setVisible(visible);
	    } else {
		getMoleculeVisualizer().setVisible(visible);
	    }
	}

	public void setSelected() {
	    if (isGraphicComponent()) {
		getGraphicComponent().select();
	    } else {
		getMoleculeVisualizer().select();
	    }
	}

	public void setUnSelected() {
	    if (isGraphicComponent()) {
		getGraphicComponent().unSelect();
	    } else {
		getMoleculeVisualizer().unSelect();
	    }
	}

	public boolean isGraphicComponent() {
	    return object instanceof GraphicComponent;
	}

	public GraphicComponent getGraphicComponent() {
	    return (GraphicComponent) object;
	}

	public boolean isMoleculeVisualizer() {
	    return object instanceof MacroMoleculeComponent.MoleculeVisualizer;
	}

	public MacroMoleculeComponent.MoleculeVisualizer getMoleculeVisualizer() {
	    return (MacroMoleculeComponent.MoleculeVisualizer) object;
	}

	public boolean isMacroMoleculeComponent() {
	    return object instanceof MacroMoleculeComponent;
	}

	public MacroMoleculeComponent getMacroMoleculeComponent() {
	    return (MacroMoleculeComponent) object;
	}

	public boolean isSurfaceType() {
	    return object instanceof MolecularSurfaceComponent;
	}

	public MolecularSurfaceComponent getSurface() {
	    return (MolecularSurfaceComponent) object;
	}

	public boolean isPharmacophoreType() {
	    return object instanceof PharmacophorePoint;
	}

	public PharmacophorePoint getPharmacophore() {
	    return (PharmacophorePoint) object;
	}

	public boolean isPharmacophoreArrowType() {
	    return object instanceof PharmacophoreArrow;
	}

	public PharmacophoreArrow getPharmacophoreArrow() {
	    return (PharmacophoreArrow) object;
	}
    }
}
