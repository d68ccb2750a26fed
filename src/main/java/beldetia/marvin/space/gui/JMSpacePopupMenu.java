/*
 * Builds a context menu for a GraphicScene, with eight items in four separator-divided groups:
 * best fit, show, hide and delete. Each item is given an action command string, and a single
 * shared listener compares that string against a fixed list and queues the matching GraphicScene
 * call with SwingUtilities.invokeLater. The command set on an item and the string tested in the
 * listener must match exactly. An item whose command matches no branch, or which is never
 * registered with the listener, still appears in the menu but does nothing when chosen.
 */
package beldetia.marvin.space.gui;

import beldetia.marvin.space.GraphicScene;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class JMSpacePopupMenu extends JPopupMenu {

    public JMSpacePopupMenu(final GraphicScene graphicScene) {
        super();
        // Forces a heavyweight popup window so the menu can appear on top of heavyweight
        // components, which a lightweight popup would be drawn beneath.
        setLightWeightPopupEnabled(false);

        // Dispatch uses the action command rather than the label, so the visible text can change
        // without affecting which scene method runs.
        JMenuItem bestFitMI = new JMenuItem("Best fit");
        bestFitMI.setActionCommand("ResetView");
        JMenuItem hideSelectedCompondnetsMI = new JMenuItem("Hide selected components");
        hideSelectedCompondnetsMI.setActionCommand("HideSelected");
        JMenuItem hideUnselectedCompondnetsMI = new JMenuItem("Hide unselected components");
        hideUnselectedCompondnetsMI.setActionCommand("HideUnselected");
        JMenuItem hideAllMonitorsMI = new JMenuItem("Hide all monitors");
        hideAllMonitorsMI.setActionCommand("HideAllMonitors");
        JMenuItem deleteSelectedCompondnetsMI = new JMenuItem("Delete selected components");
        deleteSelectedCompondnetsMI.setActionCommand("DeleteSelected");
        JMenuItem deteteUnselectedCompondnetsMI = new JMenuItem("Delete unselected components");
        deteteUnselectedCompondnetsMI.setActionCommand("DeleteUnselected");
        JMenuItem showAllComponentsMI = new JMenuItem("Show all components");
        showAllComponentsMI.setActionCommand("ShowAllComponents");
        JMenuItem showAllMonitorsMI = new JMenuItem("Show all monitors");
        showAllMonitorsMI.setActionCommand("ShowAllMonitors");

        // The menu shows items in the order they are added here, independent of the order in which
        // they were created above.
        add(bestFitMI);
        addSeparator();
        add(showAllComponentsMI);
        add(showAllMonitorsMI);
        addSeparator();
        add(hideSelectedCompondnetsMI);
        add(hideUnselectedCompondnetsMI);
        add(hideAllMonitorsMI);
        addSeparator();
        add(deleteSelectedCompondnetsMI);
        add(deteteUnselectedCompondnetsMI);

        // One listener serves all eight items; it tells them apart only by e.getActionCommand().
        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Branches are tested in sequence. For example, "HideSelected" fails the first
                // four comparisons and matches the fifth. A command that matches no branch is
                // ignored.
                if (e.getActionCommand().equals("ResetView")) {
                    // invokeLater queues the scene call on the event dispatch thread, to run after
                    // the current menu event has finished being handled.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.resetView();
                        }
                    });
                }
                else if (e.getActionCommand().equals("ShowAllComponents")) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.showAllComponents();
                        }
                    });
                }
                else if (e.getActionCommand().equals("ShowAllMonitors")) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.showAllMonitors();
                        }
                    });
                }
                else if (e.getActionCommand().equals("HideAllMonitors")) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.hideAllMonitors();
                        }
                    });
                }
                else if (e.getActionCommand().equals("HideSelected")) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.hideSelectedComponents();
                        }
                    });
                }
                else if (e.getActionCommand().equals("HideUnselected")) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.hideUnselectedComponents();
                        }
                    });
                }
                else if (e.getActionCommand().equals("DeleteSelected")) {
                    // The "Delete" menu labels map to the scene's remove methods.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.removeSelectedComponents();
                        }
                    });
                }
                else if (e.getActionCommand().equals("DeleteUnselected")) {
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            graphicScene.removeUnselectedComponents();
                        }
                    });
                }
            }
        };

        // Each item must be registered here; a menu item left out of this list would show in the
        // menu but trigger nothing.
        bestFitMI.addActionListener(actionListener);
        showAllComponentsMI.addActionListener(actionListener);
        showAllMonitorsMI.addActionListener(actionListener);
        hideAllMonitorsMI.addActionListener(actionListener);
        hideSelectedCompondnetsMI.addActionListener(actionListener);
        hideUnselectedCompondnetsMI.addActionListener(actionListener);
        deleteSelectedCompondnetsMI.addActionListener(actionListener);
        deteteUnselectedCompondnetsMI.addActionListener(actionListener);
    }
}
