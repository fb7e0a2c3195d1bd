/*
 * Checks that animations from Animator move node realizers over normalized time and leave the
 * graph in a given state when they end. Each test builds a RealizedGraph and hands it to the
 * Animator inside an OverviewPanel. The first test steps a sequence by hand in the required order:
 * prepareLayout, then interpolate, then resetView. The second runs a wave to its end through an
 * AnimationPlayer.
 */
package graph.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.graph.anim.Animation;
import dalrarel.graph.anim.AnimationFactory;
import dalrarel.graph.anim.AnimationGroup;
import dalrarel.graph.anim.AnimationPlayer;
import dalrarel.graph.motion.Vec2;

public class AnimatorTest {

  /**
   * Builds a Vec2 that always reports the given fixed coordinates; it serves as the target point
   * of a curve animation.
   */
  static Vec2 point(final double x, final double y) {
    return new Vec2() {
      public double x() {
        return x;
      }

      public double y() {
        return y;
      }
    };
  }

  @Test
  public void aSequenceMovesANodeThenSwapsItWithAnother() {
    RealizedGraph g = new RealizedGraph();
    NodeInfo a = g.realizerOf(g.createNodeAt(0, 0));
    NodeInfo b = g.realizerOf(g.createNodeAt(200, 0));
    Animator animator = new Animator(new OverviewPanel(g));
    AnimationGroup sequence = AnimationFactory.createSequence();
    sequence.add(animator.animateNodeCurve(a, point(100, 50), Animator.keepVisibility, 100));
    sequence.add(animator.animateNodeSwap(a, b, Animator.keepVisibility, 100));

    sequence.prepareLayout();
    // Both steps last 100, so 0.25 of the sequence is halfway through the curve from (0, 0) to
    // (100, 50), and the test expects (50, 25).
    sequence.interpolate(0.25);
    assertEquals(50, a.getCenterX(), 1e-9);
    assertEquals(25, a.getCenterY(), 1e-9);
    // 0.75 is halfway through the swap, so a is expected halfway from x 100 to b's x 200, which is
    // 150.
    sequence.interpolate(0.75);
    assertEquals(150, a.getCenterX(), 1e-9);
    // After resetView the swap is complete: a sits at b's old x 200, and b sits where the curve
    // left a, at (100, 50).
    sequence.resetView();
    assertEquals(200, a.getCenterX(), 1e-9);
    assertEquals(100, b.getCenterX(), 1e-9);
    assertEquals(50, b.getCenterY(), 1e-9);
  }

  @Test
  public void aWaveShowsTheGraphAsItWasWhenItEnds() {
    RealizedGraph g = new RealizedGraph();
    Node a = g.createNodeAt(0, 0);
    Node b = g.createSizedNode(200, 0, 40, 20, "b");
    Edge e = g.createEdge(a, b);
    Animator animator = new Animator(new OverviewPanel(g));
    Animation wave = animator.animateWaveIn(g, Animator.linearMetric, true, 0.5, 60);
    // The wave hides the nodes when it is created, before it plays.
    assertTrue(!g.realizerOf(a).isVisible());
    new AnimationPlayer().animate(wave);
    assertTrue(g.realizerOf(a).isVisible());
    assertTrue(g.realizerOf(b).isVisible());
    assertTrue(g.edgeRealizerOf(e).isVisible());
    // b was created at 40 by 20, and the test expects the wave to restore that size when it ends.
    assertEquals(40, g.getNodeWidth(b), 1e-9);
    assertEquals(20, g.getNodeHeight(b), 1e-9);
    assertTrue(!g.getOverlays().ok());
  }
}
