package graph.animation;

import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * Saves the state of a graphics context (paint, stroke, font, composite, transform and rendering
 * hints) and puts it back, so that drawing code can change it freely in between. Saves nest: each
 * restore puts back the state of the latest save not yet restored on the same thread.
 */
class GraphicsState {
    /**
     * Each thread has its own stack of saves, so saves and restores on different threads never
     * mix.
     */
    private static final ThreadLocal saved = new ThreadLocal() {
        protected Object initialValue() {
            return new ArrayList();
        }
    };

    private final Paint paint;
    private final Stroke stroke;
    private final Font font;
    private final Composite composite;
    private final AffineTransform transform;
    private final RenderingHints hints;

    private GraphicsState(Graphics2D g) {
        paint = g.getPaint();
        stroke = g.getStroke();
        font = g.getFont();
        composite = g.getComposite();
        transform = g.getTransform();
        // The hints are cloned so that later changes to the hints object the context returned
        // cannot alter the saved state.
        hints = (RenderingHints) g.getRenderingHints().clone();
    }

    static void save(Graphics2D g) {
        ((ArrayList) saved.get()).add(new GraphicsState(g));
    }

    static void restore(Graphics2D g) {
        ArrayList stack = (ArrayList) saved.get();
        // A restore needs a save not yet restored on this thread; on an empty stack the removal at
        // index -1 throws.
        GraphicsState s = (GraphicsState) stack.remove(stack.size() - 1);
        g.setPaint(s.paint);
        g.setStroke(s.stroke);
        g.setFont(s.font);
        g.setComposite(s.composite);
        g.setTransform(s.transform);
        g.setRenderingHints(s.hints);
    }
}
