package graph.animation;

import javax.swing.JComponent;

/**
 * The component that shows a {@link RealizedGraph} and lets the user edit it.
 */
public abstract class OverviewPanel extends JComponent implements Handler {
    /**
     * Ends the edit in progress, such as the editing of a label text.
     */
    public abstract void finishEdit();
}
