package dalrarel.samelayer.layout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalrarel.core.base.Edge;

/**
 * Puts edge segments on parallel tracks. Each edge covers an interval of the main axis, between
 * its two end coordinates; edges whose intervals overlap get different tracks, at least their gap
 * (and half of each thickness) apart. Short edges are placed first, so they lie nearer to the
 * start and longer edges pass around them.
 * <p>
 * Tracks run from the start away from the nodes: to increasing coordinates, or to decreasing ones
 * in vertical mode. In the first case an edge's track is at least its lower bound, in the second
 * at most its upper bound.
 */
public class EdgeOrdering
{
  private double startGap;
  private boolean vertical;
  /**
   * NaN stands for no limit. Any number, even 0, is taken as a limit.
   */
  private double limit = Double.NaN;
  private final List entries = new ArrayList();
  /**
   * Holds only edges that got a track; getPosition relies on that.
   */
  private final Map positions = new HashMap();

  /** The data of one edge. */
  public static class EdgeEntry
  {
    /** The largest coordinate the track may have (vertical mode). */
    public double upperBound = Double.MAX_VALUE;
    /** The smallest coordinate the track may have. */
    public double lowerBound = -Double.MAX_VALUE;

    final Edge edge;
    final double thickness;
    final double gap;
    final double min;
    final double max;
    /**
     * NaN until solve() places the entry; it stays NaN for an entry beyond the limit.
     */
    double position = Double.NaN;

    EdgeEntry(Edge edge, double thickness, double gap, double a, double b)
    {
      this.edge = edge;
      this.thickness = thickness;
      this.gap = gap;
      this.min = Math.min(a, b);
      this.max = Math.max(a, b);
    }
  }

  /** The distance of the first track from 0. */
  public void setStartGap(double startGap)
  {
    this.startGap = startGap;
  }

  /** With true, tracks run to decreasing coordinates. */
  public void setVertical(boolean vertical)
  {
    this.vertical = vertical;
  }

  /**
   * The farthest distance from 0 a track may have; edges that do not fit get no position. NaN
   * means no limit.
   */
  public void setLimit(double limit)
  {
    this.limit = limit;
  }

  /**
   * Adds an edge that covers the interval between <code>a</code> and <code>b</code>.
   *
   * @param aAtStart whether the end at <code>a</code> lies at the start side of the tracks
   * @param bAtStart whether the end at <code>b</code> lies at the start side of the tracks
   */
  public EdgeEntry addEdge(Edge edge, double thickness, double gap, double a, boolean aAtStart,
                           double b, boolean bAtStart)
  {
    EdgeEntry entry = new EdgeEntry(edge, thickness, gap, a, b);
    entries.add(entry);
    return entry;
  }

  /** Assigns the tracks. */
  public void solve()
  {
    EdgeEntry[] sorted = (EdgeEntry[]) entries.toArray(new EdgeEntry[entries.size()]);
    Arrays.sort(sorted, new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        EdgeEntry e1 = (EdgeEntry) o1;
        EdgeEntry e2 = (EdgeEntry) o2;
        // Shortest interval first. Arrays.sort on objects is stable, so equal lengths keep their
        // order of addition.
        return Double.compare(e1.max - e1.min, e2.max - e2.min);
      }
    });
    // The loop works in distances away from 0; sign turns them back into coordinates when they are
    // stored.
    double sign = vertical ? -1 : 1;
    positions.clear();
    for (int i = 0; i < sorted.length; i++)
    {
      EdgeEntry entry = sorted[i];
      // the distance from 0 in the direction of the tracks
      double bound = vertical ? -entry.upperBound : entry.lowerBound;
      double candidate = Math.max(startGap, bound);
      boolean moved = true;
      // Repeats because pushing past one track can cause an overlap with a track already checked.
      // The candidate only grows, since it is always pushed to otherTrack + distance, which is
      // above it.
      while (moved)
      {
        moved = false;
        for (int j = 0; j < i; j++)
        {
          EdgeEntry other = sorted[j];
          // Unplaced entries never block. Intervals that only touch at an end still count as
          // overlapping.
          if (Double.isNaN(other.position) || other.max < entry.min || entry.max < other.min)
          {
            continue;
          }
          // For example, gaps 4 and 6 with thicknesses 2 and 2 give 6 + 2 = 8.
          double distance = Math.max(entry.gap, other.gap)
              + 0.5 * (entry.thickness + other.thickness);
          double otherTrack = sign * other.position;
          if (Math.abs(candidate - otherTrack) < distance)
          {
            candidate = otherTrack + distance;
            moved = true;
          }
        }
      }
      // An entry beyond the limit keeps a NaN position and no map entry, and later edges ignore
      // it.
      if (Double.isNaN(limit) || candidate <= limit)
      {
        entry.position = sign * candidate;
        positions.put(entry.edge, entry);
      }
    }
  }

  /** The track of the edge, or NaN if it has none. */
  public double getPosition(Edge edge)
  {
    EdgeEntry entry = (EdgeEntry) positions.get(edge);
    // NaN both for an unknown edge and for one that did not fit.
    return entry == null ? Double.NaN : entry.position;
  }
}
