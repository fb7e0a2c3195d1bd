/*
 * Carries per-edge up, down, mark and bend-cost values over to the edges that replace one edge on
 * a split, or several edges on a merge. The maps and the view given to the constructor are written
 * in place. The view's getReverse supplies each edge's opposite, and that opposite's values are
 * updated as well. Face events change nothing.
 */
package dalrarel.orthoshape;

import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeMap;
import dalrarel.layout.orthogonal.Graph2DView;
import dalrarel.layout.orthogonal.Face;
import dalrarel.core.layout.planar.EdgeEventListener;

/**
 * A EdgeCrossing is an EdgeEventListener that carries the up, down, mark and bend
 * cost values of edges and their opposite edges over to the edges that
 * replace them.
 */
public class EdgeCrossing implements EdgeEventListener
{

  private EdgeMap upFlags;
  private EdgeMap markFlags;
  private EdgeMap downFlags;
  private EdgeMap bendCosts;
  private Graph2DView oppositeMap;
  
  public EdgeCrossing(Graph2DView oppositeMap, EdgeMap upFlags, EdgeMap downFlags, EdgeMap markFlags, EdgeMap bendCosts)
  {
    this.upFlags = upFlags;
    this.downFlags = downFlags;
    this.markFlags = markFlags;
    this.bendCosts = bendCosts;
    this.oppositeMap = oppositeMap;
  }
  
  /**
   * Each piece gets the source's up, down and bend cost, and each piece's reverse gets the
   * opposite's up and down and the same bend cost. Marks go to one edge only: trg[0] gets the
   * source mark, and the reverse of the last piece, still held in otrg after the loop, gets the
   * opposite mark.
   */
  public void edgeSplit(Edge src, Edge[] trg)
  {
    boolean up = upFlags.getBool(src);
    boolean down = downFlags.getBool(src);
    boolean marked = markFlags.getBool(src);
    int bc = bendCosts.getInt(src);

    Edge osrc = oppositeMap.getReverse(src);
    boolean oup = osrc != null && upFlags.getBool(osrc);
    boolean odown = osrc != null && downFlags.getBool(osrc);
    boolean omarked = osrc != null && markFlags.getBool(oppositeMap.getReverse(src));
    
    Edge otrg = null;
    for (int i = 0; i < trg.length; i++)
    {
      Edge t = trg[i];
      otrg = oppositeMap.getReverse(t);

      upFlags.setBool(t, up);
      upFlags.setBool(otrg, oup);

      downFlags.setBool(t, down);
      downFlags.setBool(otrg, odown);

      bendCosts.setInt(t, bc);
      bendCosts.setInt(otrg, bc);
    }
    if (omarked)
      markFlags.setBool(otrg, true);

    if (marked)
    {
      markFlags.setBool(trg[0], true);
    }
  }
  
  /**
   * A mark on any source, or on any source's reverse, marks trg or its reverse; for src {a,b} with
   * only b marked, trg is marked. Up, down and bend cost come from src[0] and its reverse alone.
   */
  public void edgesMerged(Edge[] src, Edge trg)
  {
    boolean smarked = false;
    boolean omarked = false;
    
    for (int i = 0; i < src.length; i++)
    {
      Edge e = src[i];
      Edge oe = oppositeMap.getReverse(e);
      
      if (markFlags.getBool(e))
        smarked = true;
      if (markFlags.getBool(oe))
        omarked = true;
    }
    
    if (smarked)
      markFlags.setBool(trg, true);
    if (omarked)
      markFlags.setBool(oppositeMap.getReverse(trg), true);
    
    boolean up = upFlags.getBool(src[0]);
    boolean down = downFlags.getBool(src[0]);
    int bc = bendCosts.getInt(src[0]);

    Edge osrc = oppositeMap.getReverse(src[0]);
    boolean oup = upFlags.getBool(osrc);
    boolean odown = downFlags.getBool(osrc);
    
    Edge otrg = oppositeMap.getReverse(trg);
    
    upFlags.setBool(trg, up);
    upFlags.setBool(otrg, oup);

    downFlags.setBool(trg, down);
    downFlags.setBool(otrg, odown);

    bendCosts.setInt(trg, bc);
    bendCosts.setInt(otrg, bc);
  }

  public void facesChanged(Edge src, Face[] srcp, Face[] trgp)
  {
    // nothing to do here - just keep everything.
  }

  public void facesRestored(Edge src, Face[] srcp, Face[] trgp)
  {
  }
}
