/*
 * Creates a Swing component for a node shown in an OverviewPanel.
 */
package graph.animation;

import javax.swing.JComponent;

public interface ViewComponentFactory {
    JComponent createComponent(OverviewPanel v, NodeInfo ni, Object arg, boolean load);
}
