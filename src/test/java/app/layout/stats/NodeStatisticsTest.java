/*
 * Checks NodeStatistics averages, clamping and variance on a few nodes.
 */
package app.layout.stats;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import dalrarel.layout.DefaultGraph;

public class NodeStatisticsTest {

  @Test
  public void averageIsClampedToTheRangeAndVarianceFollowsTheSums() {
    DefaultGraph g = new DefaultGraph();
    NodeStatistics stats = new NodeStatistics(0, 100, 0, 50);
    assertEquals(50, stats.averageX(), 0);
    stats.addNode(g.createNode(), 10, 20);
    stats.addNode(g.createNode(), 30, 40);
    assertEquals(20, stats.averageX(), 1e-9);
    // Population variance: ((10-20)^2 + (30-20)^2) / 2 = 100.
    assertEquals(100, stats.varianceX(), 1e-9);
    stats.addNode(g.createNode(), 500, 300);
    // Y values average (20+40+300)/3 = 120, clamped down to 50.
    assertEquals(50, stats.averageY(), 1e-9);
  }
}
