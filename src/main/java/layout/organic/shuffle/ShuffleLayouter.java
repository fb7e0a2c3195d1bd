package layout.organic.shuffle;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;

import dalrarel.core.base.Chain;
import dalrarel.core.base.ChainNode;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutModule;
import dalrarel.layout.NodeBox;

/**
 * 节点不重叠算法, 使放置节点的核心算法
 */
public class ShuffleLayouter implements LayoutModule
{

	public static final Object minimalDistanceKey = "y.layout.organic.ShuffleLayouter.MINIMAL_DISTANCE_DPKEY";

	public static final Object fixedNodeKey = "y.layout.organic.ShuffleLayouter.FIXED_NODE_DPKEY";

	private static final boolean enabled = false;

	private EdgeLayouter coreLayouter;

	private double minimalDistance;

	private boolean compact;

	private byte mode;

	private Rectangle[] rects;

	private int[] savedWidths;

	private int[] savedXs;

	private Node[] nodes;

	private Comparator comparator;

	/**
	 * A flag specifying that only area information is used for overlap removal.
	 * @see #setMode(byte)
	 */
	public static final byte MODE_WIDTH = 0;

	/**
	 * A flag specifying that area information and the relative position of the
	 * center points is used for overlap removal.
	 * @see #setMode(byte)
	 */
	public static final byte MODE_CENTER = 1;

	/**
	 * A flag specifying that area information and overlapping information is
	 * used for overlap removal.
	 * @see #setMode(byte)
	 */
	public static final byte MODE_OVERLAP = 2;

	private boolean alternating;

	private DataMap fixedNodes;

	private boolean repeatPasses = true;

	/**
	 * Creates a new instance of ShuffleLayouter.
	 */
	public ShuffleLayouter()
	{
		minimalDistance = 5.0d;
		compact = false;
		mode = MODE_OVERLAP;
	}

	/**
	 * Lays out the given graph.
	 * @param graph the graph to be layout
	 */
	public void doLayout(final LayoutGraph graph)
	{
		if (coreLayouter != null)
		{
			coreLayouter.doLayout(graph);
		}
		if (graph.nodeCount() > 0)
		{
			doShuffle(graph);
		}
	}

	/**
	 * Returns true if this layouter can arrange the specified graph;
	 * false otherwise.
	 * @return true if this layouter can arrange the specified graph;
	 * false otherwise
	 * @param graph the graph to layout
	 */
	public boolean canLayout(final LayoutGraph graph)
	{
		if (coreLayouter != null)
		{
			return coreLayouter.canLayout(graph);
		}
		return graph != null;
	}

	/**
	 * Sets the core layout algorithm used for this ShuffleLayouter.
	 * @param coreLayouter the layout algorithm
	 */
	public void setNext(final EdgeLayouter coreLayouter)
	{
		this.coreLayouter = coreLayouter;
	}

	/**
	 * Returns the layout algorithm used for this ShuffleLayouter.
	 * @return the layout algorithm used
	 */
	public EdgeLayouter getNext()
	{
		return coreLayouter;
	}

	/**
	 * Specifies the algorithm mode.
	 * @param mode Legal values are {@link #MODE_WIDTH},
	 * {@link #MODE_CENTER}, and {@link #MODE_OVERLAP}
	 */
	public void setMode(final byte mode)
	{
		this.mode = mode;
	}

	/**
	 * Returns the current algorithm mode.
	 * @return legal values are {@link #MODE_WIDTH}
	 * {@link #MODE_CENTER}, and {@link #MODE_OVERLAP}
	 */
	public byte getMode()
	{
		return mode;
	}

	/**
	 * Sets the minimal distance to maintain around the final position of the
	 * nodes.
	 * @param minimalDistance the new minimal distance
	 */
	public void setMinimalDistance(final double minimalDistance)
	{
		if (minimalDistance < 0.0d)
		{
			throw new IllegalArgumentException("Minimal distance must be non-negative");
		}
		this.minimalDistance = minimalDistance;
	}

	/**
	 * Returns the minimal distance to maintain around the final position of the
	 * nodes.
	 * @return the minimal distance
	 */
	public double getMinimalDistance()
	{
		return minimalDistance;
	}

	/**
	 * Specifies whether a compact layout should be produced.
	 * @param compact the flag
	 */
	public void setCompact(final boolean compact)
	{
		this.compact = compact;
	}

	/**
	 * Indicates whether produced layouts are compact.
	 * @return the flag
	 */
	public boolean isCompact()
	{
		return compact;
	}

	/**
	 * 消除节点重叠的方法
	 * @param graph 要布局的图
	 */
	private void doShuffle(final LayoutGraph graph)
	{
		// nodes is re-sorted in place many times below, while rects, whs and nps stay indexed by
		// the original node index; node.index() links the two.
		nodes = graph.getNodeArray();
		rects = new Rectangle[graph.nodeCount()];

		// Width and height of node i are stored at 2i and 2i+1, e.g. node 3 uses slots 6 and 7.
		final double[] whs = new double[graph.nodeCount() * 2];
		final double[] nps = new double[graph.nodeCount() * 2];

		// 判断点固定
		fixedNodes = graph.getDataMap(fixedNodeKey);

		final DataMap contour = graph.getDataMap(minimalDistanceKey);
		final double minimalDistance = getMinimalDistance();
		// 设置矩形参数
		if ((minimalDistance == 0.0d) && (contour == null))
		{
			// With no margin the node box is snapped outward to whole pixels, so a box at x=1.4,
			// width 2 becomes x=1, width 3.
			for (int i = nodes.length - 1; i >= 0; i--)
			{
				final NodeBox nr = graph.getNodeLayout(nodes[i]);
				whs[i << 1] = nr.getWidth();
				whs[(i << 1) + 1] = nr.getHeight();
				final int x1 = (int) Math.floor(nr.getX());
				final int y1 = (int) Math.floor(nr.getY());
				final int x2 = (int) Math.ceil(nr.getX() + nr.getWidth());
				final int y2 = (int) Math.ceil(nr.getY() + nr.getHeight());
				rects[i] = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			}
		} else
		{
			// Half the margin is added on each side, so two neighbouring boxes end up at least the
			// full margin apart.
			double half = minimalDistance * 0.5d;
			for (int i = nodes.length - 1; i >= 0; i--)
			{
				if (contour != null)
				{
					// A positive per-node margin overrides the global distance; zero or negative
					// falls back to it.
					final double margin = contour.getDouble(nodes[i]);
					if (margin > 0.0d)
					{
						half = margin * 0.5d;
					} else
					{
						half = minimalDistance * 0.5d;
					}
				}
				final NodeBox nr = graph.getNodeLayout(nodes[i]);
				whs[i << 1] = nr.getWidth();
				whs[(i << 1) + 1] = nr.getHeight();
				nps[i << 1] = nr.getX();
				nps[(i << 1) + 1] = nr.getY();
				final int x1 = (int) Math.floor(nr.getX() - half);
				final int y1 = (int) Math.floor(nr.getY() - half);
				final int x2 = (int) Math.ceil(nr.getX() + nr.getWidth() + half);
				final int y2 = (int) Math.ceil(nr.getY() + nr.getHeight() + half);
				rects[i] = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			}
		}

		// The comparator reads rects by node index, so it must be created after rects is filled.
		comparator = new OverlapComparator();
		if (isCompact())
		{
			if (alternating)
			{
				final int[] vx = new int[rects.length];
				final int[] vy = new int[rects.length];

				final int[] ox = new int[rects.length];
				final int[] oy = new int[rects.length];

				savePositions(rects, vx, vy);
				// Rows are packed top-down, then flipped and packed bottom-up in reverse order;
				// the two results are averaged.
				Arrays.sort(nodes, comparator);
				packRows();
				savePositions(rects, ox, oy);
				loadPositions(vx, vy, rects);

				flipY();
				reverseArray(nodes);
				packRows();
				flipY();

				averagePositions(ox, oy, rects);
			} else
			{
				Arrays.sort(nodes, comparator);
				packRows();
			}

		} else
		{
			if (alternating)
			{
				final int[] vx = new int[rects.length];
				final int[] vy = new int[rects.length];

				final int[] ox = new int[rects.length];
				final int[] oy = new int[rects.length];

				// first horizontal layout
				doubleRects(rects);
				// removeOverlaps saves widths and x positions that restoreWidths needs later, so
				// it must run first.
				removeOverlaps();
				savePositions(rects, vx, vy);
				Arrays.sort(nodes, comparator);
				packRows();
				savePositions(rects, ox, oy);
				loadPositions(vx, vy, rects);

				flipY();
				reverseArray(nodes);
				packRows();
				flipY();

				averagePositions(ox, oy, rects);

				// then vertical layout
				restoreWidths();
				// Doubling again before the vertical pass keeps the averaging precise; the two
				// halvings at the end undo both doublings.
				doubleRects(rects);

				transpose();
				savePositions(rects, vx, vy);
				Arrays.sort(nodes, comparator);
				packRows();
				savePositions(rects, ox, oy);
				loadPositions(vx, vy, rects);

				flipY();
				reverseArray(nodes);
				packRows();
				flipY();

				averagePositions(ox, oy, rects);
				transpose();
				halveRects(rects);
				halveRects(rects);
			} else
			{
				removeOverlaps();

				Arrays.sort(nodes, comparator);
				packRows();
				// The extra flipped passes only run when fixed nodes exist, so free nodes can also
				// move past fixed ones from the other side.
				final boolean flag = repeatPasses && (fixedNodes != null);
				if (flag)
				{
					flipY();
					Arrays.sort(nodes, comparator);
					packRows();
					flipY();
				}
				// removeOverlaps only shrank widths, so the true widths are restored before
				// packing along the other axis.
				restoreWidths();

				transpose();
				Arrays.sort(nodes, comparator);
				packRows();
				if (flag)
				{
					flipY();
					Arrays.sort(nodes, comparator);
					packRows();
					flipY();
				}

				transpose();
				if (flag)
				{
					Arrays.sort(nodes, comparator);
					packRows();
					flipY();
					Arrays.sort(nodes, comparator);
					packRows();
					flipY();
				}
			}
		}

		// Rectangles are centred on the margin-grown box, so the final centre matches the node
		// even when the margin varied.
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			final Node node = nodes[i];
			final int index = node.index();
			graph.setSize(node, whs[index << 1], whs[(index << 1) + 1]);
			graph.setCenter(node, rects[index].x + (rects[index].width * 0.5d), rects[index].y + (rects[index].height * 0.5d));
		}

		nodes = null;
		rects = null;
		fixedNodes = null;
	}

	private void reverseArray(final Object[] array)
	{
		// For an odd length the middle element swaps with itself, which does no harm.
		for (int i = (array.length - 1) / 2; i >= 0; i--)
		{
			final Object obj = array[i];
			array[i] = array[array.length - 1 - i];
			array[array.length - 1 - i] = obj;
		}
	}

	/**
	 * Only valid after removeOverlaps; it clears the saved arrays, so a second call would fail.
	 */
	private void restoreWidths()
	{
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			rects[i].width = savedWidths[i];
			rects[i].x = savedXs[i];
		}
		savedWidths = null;
		savedXs = null;
	}

	private void doubleRects(final Rectangle[] rects)
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			// Positions and sizes are doubled so that the later shift-by-one averaging loses no
			// precision.
			rects[i].x <<= 1;
			rects[i].y <<= 1;
			rects[i].width <<= 1;
			rects[i].height <<= 1;
		}
	}

	private void halveRects(final Rectangle[] rects)
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			rects[i].x >>= 1;
			rects[i].y >>= 1;
			rects[i].width >>= 1;
			rects[i].height >>= 1;
		}
	}

	/**
	 * Overlaps are settled by splitting the shared x range between the two rectangles, keeping
	 * both at least 1 wide.
	 */
	private void removeOverlaps()
	{
		savedWidths = new int[rects.length];
		savedXs = new int[rects.length];
		// The save loop indexes by position, not node index, so the sort only changes the order in
		// which rectangles are added to the chain.
		Arrays.sort(nodes, comparator);
		final Chain chain = new Chain();
		for (int i = nodes.length - 1; i >= 0; i--)
		{
			savedWidths[i] = rects[i].width;
			savedXs[i] = rects[i].x;
			chain.add(new RectNode(rects[i]));
		}

		dalrarel.hull.Points.resolve(chain, new dalrarel.hull.Points.Handler()
		{
			public void handle(final Object r1, final Object r2)
			{
				final Rectangle a = ((RectNode) r1).rect;
				final Rectangle b = ((RectNode) r2).rect;
				final Rectangle r = a.intersection(b);

				// Rectangles that only touch give an empty intersection and are left alone.
				if ((r.width != 0) && (r.height != 0))
				{
					boolean flag;
					if (mode == MODE_WIDTH)
					{
						flag = r.width < r.height;
					} else if (mode == MODE_CENTER)
					{
						// Compares the offset between the centres in x and y; a larger x offset
						// resolves the overlap horizontally.
						flag = Math.abs(a.x - b.x + ((a.width - b.width) / 2)) > Math.abs(a.y - b.y
								+ ((a.height - b.height) / 2));
					} else
					{
						if (contains(a, b))
						{
							// When one rectangle holds the other, the shorter escape distance on
							// each axis decides the direction.
							final int up = Math.min(b.y + b.height - a.y, a.y + a.height - b.y);
							final int ar = Math.min(b.x + b.width - a.x, a.x + a.width - b.x);
							flag = ar < up;
						} else if (contains(b, a))
						{
							final int left = Math.min(a.y + a.height - b.y, b.y + b.height - a.y);
							final int ar = Math.min(a.x + a.width - b.x, b.x + b.width - a.x);
							flag = ar < left;
						} else
						{
							// 常规 overlap
							flag = r.width < r.height;
						}
					}
					if (flag)
					{
						int d;
						if ((b.x >= a.x) && (b.x < a.x + a.width))
						{
							// Half the overlap, rounded up: an overlap of 5 gives d=3.
							d = (1 + a.x + a.width - b.x) / 2;
							if ((d < a.width) && (d < b.width))
							{
								a.width -= d;
								b.x += d;
								b.width -= d;
							}
						} else if ((a.x >= b.x) && (a.x < b.x + b.width))
						{
							d = (1 + b.x + b.width - a.x) / 2;
							if ((d < a.width) && (d < b.width))
							{
								b.width -= d;
								a.x += d;
								a.width -= d;
							}
						}
					}
				}
			}
		});
	}

	private void transpose()
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			final Rectangle rect = rects[i];
			final int x = rect.x;
			final int y = rect.y;
			final int w = rect.width;
			final int h = rect.height;
			rect.x = y;
			rect.y = x;
			rect.width = h;
			rect.height = w;
		}
	}

	private void averagePositions(final int[] ox, final int[] oy, final Rectangle[] rects)
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			rects[i].x = (rects[i].x + ox[i]) >> 1;
			rects[i].y = (rects[i].y + oy[i]) >> 1;
		}
	}

	private void savePositions(final Rectangle[] rects, final int[] xs, final int[] ys)
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			xs[i] = rects[i].x;
			ys[i] = rects[i].y;
		}
	}

	private void loadPositions(final int[] xs, final int[] ys, final Rectangle[] rects)
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			rects[i].x = xs[i];
			rects[i].y = ys[i];
		}
	}

	private void flipY()
	{
		for (int i = rects.length - 1; i >= 0; i--)
		{
			final Rectangle r = rects[i];
			// Mirrors about y=0, so a second flip restores the exact position.
			r.y = -(r.y + r.height);
		}
	}

	/**
	 * Drops each rectangle, in nodes order, onto a skyline of segments and places it just below
	 * the highest segment it spans.
	 */
	private void packRows()
	{
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = rects.length - 1; i >= 0; i--)
		{
			final Rectangle rect = rects[i];
			if (rect.x < minX)
			{
				minX = rect.x;
			}
			if (rect.y < minY)
			{
				minY = rect.y;
			}
			if ((rect.x + rect.width) > maxX)
			{
				maxX = rect.x + rect.width;
			}
			if ((rect.y + rect.height) > maxY)
			{
				maxY = rect.y + rect.height;
			}
		}

		final Rectangle total = new Rectangle(minX, minY, maxX - minX, maxY - minY);

		//build chain
		final Chain chain = new Chain();
		//初始线段比总范围左右各宽10
		chain.add(new Segment(total.y, total.x - 10, total.x + total.width + 10));

		for (int i = 0; i < nodes.length; i++)
		{
			final int index = nodes[i].index();
			final Rectangle r = rects[index];
			final int top = r.y;
			final int left = r.x;
			final int right = r.x + r.width;
			ChainNode left_node = null;
			ChainNode right_node = null;
			int y = total.y;

			ChainNode iterator = chain.firstCell();
			while ((iterator != null))
			{
				final Segment segment = (Segment) iterator.getInfo();
				// This is the first segment reaching past the rectangle's left edge; the search
				// then continues to the segment covering its right edge.
				if (left < segment.x2)
				{
					left_node = iterator;
					y = Math.max(y, segment.y);
					break;
				}
				iterator = iterator.next();
			}

			while ((iterator != null))
			{
				final Segment segment = (Segment) iterator.getInfo();
				y = Math.max(y, segment.y);
				if (right <= segment.x2)
				{
					right_node = iterator;
					break;
				}
				iterator = iterator.next();
			}

			// A fixed node keeps its y and only raises the skyline under itself; segments already
			// lower than its bottom are left unchanged.
			if (isFixed(nodes[i]) && (y > top))
			{
				// 固定点 且有点重叠
				y = top + r.height;
				final Segment segment = new Segment(y, left, right);
				final Segment s_left = (Segment) left_node.getInfo();
				final Segment s_right = (Segment) right_node.getInfo();

				if (left_node == right_node)
				{
					// we must split one chain node
					if (s_left.y < segment.y)
					{
						// we have not yet packed the node
						if ((s_left.x1 == left) && (s_left.x2 == right))
						{
							// replace the node in only one segment ... easy!
							left_node.setElement(segment);
						} else
						{
							// we must really split the node ...
							final Segment one = s_left;
							final Segment two = new Segment(one.y, right, one.x2);
							one.x2 = left;
							final ChainNode new_node = chain.insertAfter(two, left_node);

							chain.insertAfter(segment, left_node);
							if (one.x2 == one.x1)
							{
								chain.removeCell(left_node);
							}
							if (two.x2 == two.x1)
							{
								chain.removeCell(new_node);
							}
						}
					}
				} else
				{
					// left != right for the more general case
					// for each segment between left and right node
					// we update its y value to be segment.y.
					// if its s before the first or after the last segment we extend it.
					// otherwise we omit it.
					Segment cur_seg = s_left;
					ChainNode node = left_node.next();

					if (s_left.y < segment.y)
					{
						cur_seg = new Segment(y, left, s_left.x2);
						s_left.x2 = left;
						chain.insertAfter(cur_seg, left_node);
					}
					if (s_right.y < segment.y)
					{
						chain.insertBefore(new Segment(y, s_right.x1, right), right_node);
						s_right.x1 = right;
					}
					while (node != right_node)
					{
						final Segment seg = (Segment) node.getInfo();
						if (seg.y > y)
						{
							cur_seg = seg;
							node = node.next();
						} else
						{
							final ChainNode k = node;
							seg.y = y;
							node = node.next();
							if (cur_seg.y == y)
							{
								chain.removeCell(k);
								cur_seg.x2 = seg.x2;
							} else
							{
								cur_seg = seg;
							}
						}
					}
					if (s_left.x2 == s_left.x1)
					{
						chain.removeCell(left_node);
					}
					if (s_right.x2 == s_right.x1)
					{
						chain.removeCell(right_node);
					}
				}
			} else
			{
				// 非固定点, 或固定点无重叠
				y = Math.max(top, y);
				// A free node moves down only, never above its own top.
				int t = y + r.height;
				r.y = y;
				final Segment segment = new Segment(t, left, right);
				final Segment s_left = (Segment) left_node.getInfo();
				final Segment s_right = (Segment) right_node.getInfo();

				if (left_node == right_node)
				{
					// we must split one chain node
					if ((s_left.x1 == left) && (s_left.x2 == right))
					{
						// replace the node in only one segment ... easy!
						left_node.setElement(segment);
					} else
					{
						// we must really split the node ...
						final Segment one = s_left;
						final Segment two = new Segment(one.y, right, one.x2);
						one.x2 = left;
						final ChainNode new_node = chain.insertAfter(two, left_node);

						chain.insertAfter(segment, left_node);
						if (one.x2 == one.x1)
						{
							chain.removeCell(left_node);
						}
						if (two.x2 == two.x1)
						{
							chain.removeCell(new_node);
						}
					}
				} else
				{
					// kill midde chain nodes
					s_left.x2 = left;
					s_right.x1 = right;
					ChainNode node = left_node.next();
					while (node != right_node)
					{
						chain.removeCell(node);
						// This relies on a removed cell still returning its old successor.
						node = node.next();
					}
					chain.insertAfter(segment, left_node);
					if (s_left.x2 == s_left.x1)
					{
						chain.removeCell(left_node);
					}
					if (s_right.x2 == s_right.x1)
					{
						chain.removeCell(right_node);
					}
				}
			}
		}
	}

	private boolean isFixed(final Node node)
	{
		if (fixedNodes != null)
		{
			return fixedNodes.getBool(node);
		}
		return false;
	}

	/**
	 * Determines whether the nodes are packed in both directions and the
	 * resulting positions are averaged.
	 * @return the flag
	 */
	public boolean isAlternating()
	{
		return alternating;
	}

	/**
	 * Determines whether the nodes are packed in both directions and the
	 * resulting positions are averaged.
	 * @param alternating the flag
	 */
	public void setAlternating(final boolean alternating)
	{
		this.alternating = alternating;
	}

	static final boolean contains(final Rectangle a, final Rectangle b)
	{
		// Only strictly positive sizes count; a zero-size rectangle is never contained.
		return (a.width > 0) && (a.height > 0) && (b.width > 0) && (b.height > 0) && (b.x >= a.x)
				&& (b.x + b.width <= a.x + a.width) && (b.y >= a.y) && (b.y + b.height <= a.y + a.height);
	}

	static class RectNode implements dalrarel.hull.PathInfo
	{
		public Rectangle rect;

		private dalrarel.hull.EdgeInfo node;

		/**
		 * Creates a new instance of RectNode.
		 */
		RectNode(final Rectangle rect)
		{
			this.rect = rect;
			node = new dalrarel.hull.EdgeInfo(rect.x, rect.y, rect.width, rect.height);
		}

		public dalrarel.hull.EdgeInfo getBounds()
		{
			return node;
		}
	}

	final class OverlapComparator implements Comparator
	{
		public int compare(final Object n1, final Object n2)
		{
			final Node node1 = (Node) n1;
			final Rectangle r1 = rects[node1.index()];

			final Node node2 = (Node) n2;
			final Rectangle r2 = rects[node2.index()];

			// 检测是否只有一个是固定点
			final boolean fixed = isFixed(node1);
			// A fixed and a free node that overlap in x are ordered by which lies above, so the
			// fixed one keeps its place.
			if ((fixed != isFixed(node2))
					&& ((r1.x <= (r2.x + r2.width)) && (((r1.x + r1.width)) >= r2.x)))
			{

				if (fixed)
				{
					return ((r2.y + r2.height) < r1.y) ? 1 : -1;
				} else
				{
					return ((r1.y + r1.height) < r2.y) ? -1 : 1;
				}
			}
			// Orders by vertical centre; ties fall back to node index for a stable total order.
			final int dy = (r1.y - r2.y) + ((r1.height - r2.height) / 2);
			if (dy != 0)
			{
				return dy;
			}
			return node2.index() - node1.index();
		}
	}

	static class Segment
	{
		int y;

		int x1;

		int x2;

		/**
		 * Creates a new instance of Segment.
		 */
		Segment(final int y, final int x1, final int x2)
		{
			this.y = y;
			this.x1 = x1;
			this.x2 = x2;
		}

		public String toString()
		{
			return new StringBuffer().append("y=").append(y).append(" x1=").append(x1).append(" x2=").append(x2)
					.toString();
		}
	}
}
