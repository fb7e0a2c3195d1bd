/*
 * These tests drive a layout core on straight paths of nodes and check three parts of it: a
 * weighted stop criterion that caps the number of steps, a cooling schedule that sets its
 * thresholds from a temperature, and a circular cage that keeps node centers near the origin. Each
 * layout test builds its own graph through path, so the tests share no state.
 */
package dalrarel.layout.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import dalrarel.core.base.Node;
import dalrarel.layout.DefaultGraph;

public class LayoutEngineTest {

  /**
   * Builds n nodes of 20 by 20 with centers 300 apart on the x axis, each joined to the one before
   * it; path(4) puts its centers at 0, 300, 600 and 900 and adds three edges.
   */
  private static DefaultGraph path(int n) {
    DefaultGraph g = new DefaultGraph();
    Node last = null;
    for (int i = 0; i < n; i++) {
      Node v = g.createNode();
      g.setSize(v, 20, 20);
      g.setCenter(v, i * 300, 0);
      // The first node has no predecessor, so it gets no edge.
      if (last != null) {
        g.createEdge(last, v);
      }
      last = v;
    }
    return g;
  }

  @Test
  public void runEndsWhenTheStepLimitOfTheCriterionIsReached() {
    LayoutCore core = new LayoutCore(true);
    WeightedCriterion criterion = new WeightedCriterion();
    criterion.setMaxSteps(3);
    core.setStopCriterion(criterion);
    DefaultGraph g = path(4);
    core.doLayout(g);
    // The step count is read from the core after the run; the last node starts at x 900, so a
    // center below 900 shows that the three steps moved it.
    assertEquals(3, core.getStepState().getStepCount());
    assertTrue(g.getCenterX(g.getNodeArray()[3]) < 900);
  }

  @Test
  public void temperatureSetsTheThresholdsOfTheCoolingSchedule() {
    CoolingSchedule schedule = new CoolingSchedule();
    schedule.setTemperature(0.5);
    // Both thresholds are computed doubles, so they are compared with a tolerance.
    assertEquals(0.26, schedule.getThreshold(), 1e-9);
    assertEquals(0.11, schedule.getMinChange(), 1e-9);
  }

  @Test
  public void cageKeepsTheNodesInsideTheCircle() {
    LayoutCore core = new LayoutCore(true);
    CageConstraint cage = new CageConstraint();
    cage.setCircle(0, 0, 100);
    core.addItem(cage);
    DefaultGraph g = path(5);
    // path(5) starts nodes as far as 1200 from the origin, so the cage must pull them in; the
    // check then asks for each center to be within 90 of the origin, which is less than the cage
    // radius of 100.
    core.doLayout(g);
    for (int i = 0; i < 5; i++) {
      Node v = g.getNodeArray()[i];
      double r = Math.hypot(g.getCenterX(v), g.getCenterY(v));
      assertTrue(r <= 90 + 1e-6);
    }
  }
}
