/*
 * Runs each core layouter on a small graph and checks the drawing with
 * OrthogonalDrawings.assertOrthogonal; two tests also check an edge count or a node's width
 * afterwards.
 */
package app.layout.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.layout.DefaultGraph;
import dalrarel.layout.orthogonal.OrthogonalDrawings;

public class CoreLayoutersTest {

    @Test
    public void compactLayouterDrawsOrthogonally() {
        DefaultGraph g = OrthogonalDrawings.cube();
        new CompactLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
    }

    @Test
    public void edgeDirectionLayouterDrawsOrthogonally() {
        DefaultGraph g = OrthogonalDrawings.cube();
        EdgeDirectionLayouter layouter = new EdgeDirectionLayouter();
        layouter.setDirected(true);
        layouter.doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        // A cube has 12 edges, so the directed layout must leave the count unchanged.
        assertEquals(12, g.edgeCount());
    }

    @Test
    public void scaledLayouterDrawsOrthogonally() {
        DefaultGraph g = OrthogonalDrawings.cube();
        new ScaledLayouter().doLayout(g);
        OrthogonalDrawings.assertOrthogonal(g);
        // Zero tolerance: the value must be exactly 30.
        assertEquals(30.0, g.getWidth2(g.firstNode()), 0.0);
    }

    /** Every style draws a tree orthogonally, the styles with an external graph as well. */
    @Test
    public void styledLayouterDrawsEveryStyleOrthogonally() {
        // Seven styles, each without and with an external graph: fourteen layouts.
        for (int style = 0; style <= 6; style++) {
            for (int external = 0; external < 2; external++) {
                // A fresh tree each run, so no layout starts from an earlier one: root 0, children
                // 1 and 2, leaves 3 to 5.
                DefaultGraph g = OrthogonalDrawings.graph(6, new int[][] {{0, 1}, {0, 2}, {1, 3}, {1, 4}, {2, 5}});
                StyledLayouter layouter = new StyledLayouter();
                layouter.setLayoutStyle(style);
                layouter.setUsesExternalGraph(external == 1);
                layouter.doLayout(g);
                OrthogonalDrawings.assertOrthogonal(g);
            }
        }
    }
}
