package graph.animation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import dalrarel.graph.anim.AnimationGroup;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeMap;
import dalrarel.hull.Corner;
import dalrarel.graph.motion.Accessor;
import dalrarel.graph.motion.Curve;
import dalrarel.graph.motion.Timing;
import dalrarel.graph.motion.Vec2;

/**
 * Creates animations for the graph elements and the view of a canvas.
 */
public class Animator
{

	/**
	 * Orders nodes from left to right.
	 */
	public static final Metric linearMetric = new LinearMetric();

	/**
	 * Orders nodes from right to left.
	 */
	public static final Metric reversedLinearMetric = new LinearMetric(true);

	/**
	 * Orders nodes by their angle around the center of the graph bounds.
	 */
	public static final Metric radialMetric = new RadialMetric();

	/**
	 * Orders nodes by their angle around the center of the graph bounds, in the other direction.
	 */
	public static final Metric reversedRadialMetric = new RadialMetric(true);

	/**
	 * Quality for which flip, rotate and edge color animations use exact transitions.
	 */
	public static final Quality exactQuality = new Quality();

	/**
	 * The quality a new animator starts with.
	 */
	public static final Quality defaultQuality = new Quality();

	/**
	 * Quality for which transitions are approximate.
	 */
	public static final Quality approximateQuality = new Quality();

	/**
	 * Policy: restore the visibility the elements had when the callback was created
	 */
	public static final FadePolicy keepVisibility = new FadePolicy()
	{
		AnimationImpl.Callback none()
		{
			return null;
		}

		AnimationImpl.Callback forEdge(EdgeRealizer edge)
		{
			return new AnimationImpl.EdgeVisibility(edge, edge.isVisible());
		}

		AnimationImpl.Callback forEdgePair(EdgeRealizer when, EdgeRealizer then)
		{
			return null;
		}

		AnimationImpl.Callback forNode(NodeInfo node)
		{
			return new AnimationImpl.NodeVisibility(node, node.isVisible());
		}
	};

	/**
	 * Policy: leave the animated nodes and edges hidden
	 */
	public static final FadePolicy fadeVisibility = new FadePolicy()
	{
		private final AnimationImpl.EmptyCallback sharedCallback = new AnimationImpl.EmptyCallback();

		AnimationImpl.Callback none()
		{
			return sharedCallback;
		}

		AnimationImpl.Callback forEdge(EdgeRealizer edge)
		{
			return new AnimationImpl.EdgeVisibility(edge, false);
		}

		AnimationImpl.Callback forEdgePair(EdgeRealizer when, EdgeRealizer then)
		{
			return new AnimationImpl.EdgePairCallback(when, then);
		}

		AnimationImpl.Callback forNode(NodeInfo node)
		{
			return new AnimationImpl.NodeVisibility(node, false);
		}
	};

	/**
	 * Policy: use hiding callbacks for nodes and edges
	 */
	public static final FadePolicy growVisibility = new FadePolicy()
	{
		private final AnimationImpl.EmptyCallback sharedCallback = new AnimationImpl.EmptyCallback();

		AnimationImpl.Callback none()
		{
			return sharedCallback;
		}

		AnimationImpl.Callback forEdge(EdgeRealizer edge)
		{
			return new AnimationImpl.EdgeHide(edge);
		}

		AnimationImpl.Callback forEdgePair(EdgeRealizer when, EdgeRealizer then)
		{
			return new AnimationImpl.EdgePairCallback(when, then);
		}

		AnimationImpl.Callback forNode(NodeInfo node)
		{
			return new AnimationImpl.NodeHide(node);
		}
	};

	/**
	 * Builds a wave: each visible node and its labels start after a delay given by the metric, and each visible
	 * edge and its labels follow the delays of its end nodes.
	 */
	private dalrarel.graph.anim.Animation buildWave(
			RealizedGraph graph, boolean in, Metric metric,
			boolean forward, double intensity, long preferredDuration)
	{
		// Holds the start delay of each visible node, so the edge pass can look up the delays of
		// both end nodes; it is released before returning.
		NodeMap times = graph.createNodeMap();
		// Works on a copy so preparing it for this graph leaves the caller's metric, and the
		// shared static metrics, unchanged.
		final Metric m = metric.copy();
		m.prepare(graph);
		// Each element animates for intensity times the preferred duration; the rest is spread
		// over the wave. For 1000 ms and intensity 0.25, each element takes 250 ms and start
		// delays range over 750 ms.
		final long intensityDuration = (long) (preferredDuration * intensity);
		// Clamped so that an intensity above 1 gives a wave of zero length instead of negative
		// delays.
		final long waveDuration = Math.max(0, preferredDuration - intensityDuration);
		final AnimationGroup group = dalrarel.graph.anim.AnimationFactory.createParallel();
		// One shared 1 ms delay closes every sequence; the same instance is added to each inner
		// group.
		final dalrarel.graph.anim.Animation waveDelay = dalrarel.graph.anim.AnimationFactory.createDelay(1);
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
		{
			NodeInfo node = graph.realizerOf(nc.node());
			if (node.isVisible())
			{
				// The metric fraction scales the delay, e.g. 0.5 of a 750 ms wave starts the node
				// after 375 ms.
				long delayed = (long) (m.fraction(node) * waveDuration);
				AnimationImpl.NodeMoveTo animation;
				if (in)
				{
					// Grows the node from zero size to the size it had when the wave was built;
					// both the target and the callback are this object.
					final class Grow implements Vec2, AnimationImpl.Callback
					{
						private final double width;
						private final double height;
						private final NodeInfo node;

						Grow(NodeInfo node)
						{
							width = node.getWidth();
							height = node.getHeight();
							this.node = node;
						}

						public double x() {return width;}

						public double y() {return height;}

						/**
						 * The node is shrunk before it is made visible, so it never shows at full
						 * size for a frame.
						 */
						public void onStart() {node.setSize(0, 0); node.setVisible(true);}

						public void onEnd() {node.setSize(width, height);}
					}
					Grow grow = new Grow(node);
					animation = new AnimationImpl.NodeMoveTo(node, grow, grow, intensityDuration, listener);
					// Hidden until its delayed start, after which onStart shows it again at zero
					// size.
					node.setVisible(false);
				} else
				{
					// Shrinks the node to zero and then restores its size while hiding it, so the
					// node keeps its layout size once it is gone.
					final class Shrink extends AnimationImpl.EmptyCallback implements Vec2
					{
						private final double width;
						private final double height;
						private final NodeInfo node;

						Shrink(NodeInfo node)
						{
							width = node.getWidth();
							height = node.getHeight();
							this.node = node;
						}

						public double x() {return 0.0;}

						public double y() {return 0.0;}

						public void onEnd() {node.setSize(width, height); node.setVisible(false);}
					}
					Shrink shrink = new Shrink(node);
					animation = new AnimationImpl.NodeMoveTo(node, shrink, shrink, intensityDuration, listener);
				}

				final AnimationGroup inner = dalrarel.graph.anim.AnimationFactory.createSequence();
				// Recorded for every visible node; the edge pass reads these values, so hidden
				// nodes have no entry.
				times.set(nc.node(), new Long(delayed));
				// A zero delay adds no delay step to the sequence.
				if (0 < delayed)
					inner.add(dalrarel.graph.anim.AnimationFactory.createDelay(delayed));
				inner.add(animation);
				inner.add(waveDelay);
				group.add(inner);
				final int labelCount = node.labelCount();
				for (int i = 0; i < labelCount; ++i)
				{
					Label label = node.getLabel(i);
					// Only visible labels with text are animated; they switch visibility at their
					// own delayed start.
					if (label.isVisible() && 1 <= label.getText().length())
					{
						AnimationImpl.Transition transition = new AnimationImpl.Transition(in);
						AnimationImpl.ExactTransition labelAnimation = new AnimationImpl.ExactTransition(
								new AnimationImpl.LabelDrawable(label), getGraph(), transition,
								new AnimationImpl.LabelVisibility(label, in),
								intensityDuration, listener
						);
						// The label begins in the state opposite to the target state, and the
						// transition callback sets the target state.
						label.setVisible(!in);
						final AnimationGroup laa = dalrarel.graph.anim.AnimationFactory.createSequence();
						laa.add(dalrarel.graph.anim.AnimationFactory.createDelay(delayed));
						laa.add(labelAnimation);
						laa.add(waveDelay);
						group.add(laa);
					}
				}
			}
		}
		for (EdgeCursor e = graph.edges(); e.ok(); e.next())
		{
			NodeInfo a = graph.realizerOf(e.edge().source());
			NodeInfo b = graph.realizerOf(e.edge().target());
			EdgeRealizer reach = graph.edgeRealizerOf(e.edge());
			if (reach.isVisible())
			{
				// Two copies of the edge, one in the target visibility state and one in the
				// opposite state, are what the edge morphs between.
				EdgeRealizer t = reach.createCopy();
				t.setVisible(in);
				EdgeRealizer f = reach.createCopy();
				f.setVisible(!in);
				// Both end nodes must have been visible in the node pass, else there is no
				// recorded delay here.
				long t1 = ((Long) times.get(a.getNode())).longValue();
				long t2 = ((Long) times.get(b.getNode())).longValue();
				// When forward, the edge always runs from its source; otherwise it runs from
				// whichever end starts first.
				final boolean x = forward || t1 <= t2;
				// Growing in, the edge starts once its first end node has finished growing;
				// shrinking out, it starts one element duration earlier. Delays of zero or less
				// add no delay step.
				final long delayed = (x ? t1 : t2) + (in ? intensityDuration : -intensityDuration);
				// The edge takes the gap between its end node delays, but at least 250 ms; e.g.
				// delays 100 and 600 give 500 ms, delays 100 and 200 give 250 ms.
				final long computeDuration = Math.max((x ? t2 - t1 : t1 - t2), 250);
				AnimationImpl.EdgeMove animation = new AnimationImpl.EdgeMove(
						reach, t, f, x, new AnimationImpl.EdgePairCallback(reach, t), computeDuration, listener
				);
				// Hides the real edge for growing in, or keeps it shown for shrinking out, until
				// its animation begins.
				reach.setVisible(!in);
				final AnimationGroup inner = dalrarel.graph.anim.AnimationFactory.createSequence();
				if (0 < delayed)
					inner.add(dalrarel.graph.anim.AnimationFactory.createDelay(delayed));
				inner.add(animation);
				inner.add(waveDelay);
				group.add(inner);
				final int labelCount = reach.labelCount();
				for (int i = 0; i < labelCount; ++i)
				{
					Label label = reach.getLabel(i);
					if (label.isVisible() && 1 <= label.getText().length())
					{
						AnimationImpl.Transition transition = new AnimationImpl.Transition(in);
						AnimationImpl.ExactTransition labelAnimation = new AnimationImpl.ExactTransition(
								new AnimationImpl.LabelDrawable(label), getGraph(), transition,
								new AnimationImpl.LabelVisibility(label, in),
								intensityDuration, listener
						);
						label.setVisible(!in);
						final AnimationGroup laa = dalrarel.graph.anim.AnimationFactory.createSequence();
						// Edge labels begin only after the edge itself has finished moving.
						laa.add(dalrarel.graph.anim.AnimationFactory.createDelay(Math.max(0, delayed) + computeDuration));
						laa.add(labelAnimation);
						laa.add(waveDelay);
						group.add(laa);
					}
				}
			}
		}
		// The map is only needed while the groups are built; the animations hold the delays
		// themselves.
		graph.disposeNodeMap(times);
		return group;
	}

	/**
	 * Returns the quality hint of this animator.
	 *
	 * @return the quality used for transitions
	 */
	public Quality getQuality()
	{
		return quality;
	}

	/**
	 * Sets the quality hint for transitions.
	 *
	 * @throws IllegalArgumentException if q is <code>null</code>
	 */
	public void setQuality(Quality q)
	{
		// Null is rejected because the transition methods compare the quality by identity.
		if (q == null) throw new IllegalArgumentException("quality = null");
		this.quality = q;
	}

	/**
	 * Returns the canvas this animator works on.
	 */
	public OverviewPanel getCanvas()
	{
		return canvas;
	}

	/**
	 * Returns the listener this animator was created with, or <code>null</code>.
	 */
	public AnimationListener getListener()
	{
		return listener;
	}

	/**
	 * Fades a drawable in.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to appear
	 */
	public dalrarel.graph.anim.Animation fadeIn(final Drawable drawable, final long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.EaseCurve in = new AnimationImpl.EaseCurve(true);
		return new AnimationImpl.BidirectionalTransition(
				AnimationImpl.wrap(drawable), getGraph(), in, in, true, null, duration, listener
		);
	}

	/**
	 * Fades a drawable out.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to remove
	 */
	public dalrarel.graph.anim.Animation fadeOut(final Drawable drawable, final long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.EaseCurve out = new AnimationImpl.EaseCurve(false);
		return new AnimationImpl.BidirectionalTransition(
				AnimationImpl.wrap(drawable), getGraph(), out, out, false, null, duration, listener
		);
	}

	/**
	 * Flips a drawable in.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to appear
	 */
	public dalrarel.graph.anim.Animation flipIn(final Drawable drawable, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.Transition in = new AnimationImpl.Transition(true);
		// Only the exactQuality instance gives exact transitions; any other quality, including the
		// default, gives approximate ones.
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(AnimationImpl.wrap(drawable), getGraph(), in, null, duration, listener);
		else
			return new AnimationImpl.ApproximateTransition(AnimationImpl.wrap(drawable), getGraph(), in, null, duration, listener);
	}

	/**
	 * Flips a drawable out.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to remove
	 */
	public dalrarel.graph.anim.Animation flipOut(final Drawable drawable, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.Transition out = new AnimationImpl.Transition(false);
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(AnimationImpl.wrap(drawable), getGraph(), out, null, duration, listener);
		else
			return new AnimationImpl.ApproximateTransition(AnimationImpl.wrap(drawable), getGraph(), out, null, duration, listener);
	}

	/**
	 * Steps a drawable in.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to appear
	 */
	public dalrarel.graph.anim.Animation stepIn(final Drawable drawable, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		return new AnimationImpl.Fade(AnimationImpl.wrap(drawable), getGraph(), true, null, duration, listener);
	}

	/**
	 * Steps a drawable out.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to remove
	 */
	public dalrarel.graph.anim.Animation stepOut(final Drawable drawable, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		return new AnimationImpl.Fade(AnimationImpl.wrap(drawable), getGraph(), false, null, duration, listener);
	}

	/**
	 * Rotates a drawable in.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to appear
	 */
	public dalrarel.graph.anim.Animation rotateIn(final Drawable drawable, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.Transition in = new AnimationImpl.Transition(
				new AnimationImpl.EaseCurve(true),
				new AnimationImpl.Oscillation(31.41592653589793),
				AnimationImpl.Anchors.START,
				new AnimationImpl.Range(0, 1));
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(AnimationImpl.wrap(drawable), getGraph(), in, null, duration, listener);
		else
			return new AnimationImpl.ApproximateTransition(AnimationImpl.wrap(drawable), getGraph(), in, null, duration, listener);
	}

	/**
	 * Rotates a drawable out.
	 *
	 * @param duration the duration the animation should take, in milliseconds; must not be negative
	 * @param drawable the item to remove
	 */
	public dalrarel.graph.anim.Animation rotateOut(final Drawable drawable, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.Transition out = new AnimationImpl.Transition(
				new AnimationImpl.EaseCurve(false),
				new AnimationImpl.Oscillation(31.41592653589793),
				AnimationImpl.Anchors.START,
				new AnimationImpl.Range(1, 0));
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(AnimationImpl.wrap(drawable), getGraph(), out, null, duration, listener);
		else
			return new AnimationImpl.ApproximateTransition(AnimationImpl.wrap(drawable), getGraph(), out, null, duration, listener);
	}

	private dalrarel.graph.anim.Animation buildTransition(final Drawable drawable, Curve startCurve, Curve endCurve,
			Vec2 startValue, Vec2 endValue, Timing time, long preferredDuration)
	{
		// Null arguments take the default curves and anchors.
		if (startCurve == null) startCurve = AnimationImpl.Curves.DEFAULT_START;
		if (endCurve == null) endCurve = AnimationImpl.Curves.DEFAULT_END;
		if (startValue == null) startValue = AnimationImpl.Anchors.START;
		if (endValue == null) endValue = AnimationImpl.Anchors.END;
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(AnimationImpl.wrap(drawable), getGraph(), startCurve, endCurve, startValue, endValue, time,
					null, preferredDuration, listener);
		else
			return new AnimationImpl.ApproximateTransition(AnimationImpl.wrap(drawable), getGraph(), startCurve, endCurve, startValue, endValue, time,
					null, preferredDuration, listener);
	}

	/**
	 * Moves a drawable along a path, without fade and hide.
	 *
	 * @param path         the path along which the drawable will be animated
	 * @param progressTime the time this animation should take, in milliseconds; must not be negative
	 */
	public dalrarel.graph.anim.Animation animatePathWithCallbacks(
			GeneralPath path, boolean forward,
			final Drawable node,
			long progressTime)
	{
		if (progressTime < 0) throw new IllegalArgumentException("preferredDuration  = " + progressTime + " < 0");
		// Without fade the secondary accessor is not animated, and the wrapper is built with hide
		// set to false.
		return animatePathWithCallbacks(path, forward, node, false, false, progressTime);
	}

	/**
	 * Moves a wrapper of a drawable along a path. The wrapper is added to the graph while the animation runs.
	 *
	 * @param path         the path along which the drawable will be animated
	 * @param fade         if <code>true</code>, the secondary accessor of the wrapper is animated as well
	 * @param hide         passed to the wrapper of the drawable
	 * @param progressTime the time this animation should take, in milliseconds; must not be negative
	 */
	public dalrarel.graph.anim.Animation animatePathWithCallbacks(
			GeneralPath path, boolean forward,
			final Drawable node,
			boolean fade,
			final boolean hide,
			long progressTime)
	{
		if (progressTime < 0) throw new IllegalArgumentException("preferredDuration  = " + progressTime + " < 0");
		final AnimationImpl.DrawableWrapper wrapper = new AnimationImpl.DrawableWrapper(AnimationImpl.wrap(node), hide);
		return new AnimationImpl.PathAnimation(path, forward,
				wrapper.primaryAccessor(),
				fade ? wrapper.secondaryAccessor() : AnimationImpl.NO_OP,
				new AnimationImpl.Callback()
				{
					public void onStart()
					{
						// The wrapper is drawn as an overlay only while the animation runs; the
						// listener sees it after it is added and before it is removed.
						getGraph().addOverlay(wrapper);
						if (listener != null) listener.onWrapperStart(wrapper);
					}

					public void onEnd()
					{
						if (listener != null) listener.onWrapperEnd(wrapper);
						getGraph().removeOverlay(wrapper);
					}
				}, progressTime
		);
	}

	/**
	 * Moves a node to a destination.
	 *
	 * @param destination the coordinate for the node
	 * @param fadePolicy  the policy whose callback is used for the animation
	 * @param t2Time      the animation time; must not be negative
	 * @param node        the node to move
	 */
	public dalrarel.graph.anim.Animation animateNodeCurve(NodeInfo node, Vec2 destination, FadePolicy fadePolicy, long t2Time)
	{
		if (t2Time < 0) throw new IllegalArgumentException("preferredDuration  = " + t2Time + " < 0");
		// Only the policy's none callback is used, which is null for keepVisibility.
		return new AnimationImpl.NodeMove(node, destination, fadePolicy.none(), t2Time, listener);
	}

	/**
	 * Moves each node to the target at the same index, all in parallel.
	 *
	 * @param fadePolicy        the policy whose callback is used for each animation
	 * @param preferredDuration the time this animation should take; must not be negative
	 * @param targets           the target coordinates of the respective nodes
	 * @param nodes             the nodes to animate
	 * @throws IllegalArgumentException if the arrays differ in length
	 */
	public dalrarel.graph.anim.Animation animateNodes(NodeInfo[] nodes, Vec2[] targets, FadePolicy fadePolicy, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		// Nodes and targets are matched by index, so the arrays must be the same length.
		if (nodes.length != targets.length) throw new IllegalArgumentException("array lengths do not match");
		final AnimationGroup group = dalrarel.graph.anim.AnimationFactory.createParallel();
		for (int i = 0; i < nodes.length; ++i)
			group.add(new AnimationImpl.NodeMove(nodes[i], targets[i], fadePolicy.none(), preferredDuration, listener));
		return group;
	}

	/**
	 * Swaps two nodes.
	 *
	 * @param fadePolicy the policy whose callback is used for the animation
	 * @param t1         the first node
	 * @param t2         the second node
	 * @param t2Time     the animation time; must not be negative
	 */
	public dalrarel.graph.anim.Animation animateNodeSwap(NodeInfo t1, NodeInfo t2, FadePolicy fadePolicy, long t2Time)
	{
		if (t2Time < 0) throw new IllegalArgumentException("preferredDuration  = " + t2Time + " < 0");
		return new AnimationImpl.NodeSwap(t1, t2, fadePolicy.none(), t2Time, listener);
	}

	/**
	 * Moves a node to the given value.
	 *
	 * @param t2Time     the animation time; must not be negative
	 * @param fadePolicy the policy whose callback is used for the animation
	 * @param t2         the target value
	 * @param node       the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeTo(final NodeInfo node, Vec2 t2, FadePolicy fadePolicy, long t2Time)
	{
		if (t2Time < 0) throw new IllegalArgumentException("preferredDuration  = " + t2Time + " < 0");
		return new AnimationImpl.NodeMoveTo(node, t2, fadePolicy.none(), t2Time, listener);
	}

	/**
	 * Moves a node from the given value.
	 *
	 * @param t2Time     the animation time; must not be negative
	 * @param fadePolicy the policy whose callback is used for the animation
	 * @param t2         the start value
	 * @param node       the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeFrom(final NodeInfo node, Vec2 t2, FadePolicy fadePolicy, long t2Time)
	{
		if (t2Time < 0) throw new IllegalArgumentException("preferredDuration  = " + t2Time + " < 0");
		return new AnimationImpl.NodeMoveFrom(node, t2, fadePolicy.none(), t2Time, listener);
	}

	/**
	 * Animates the removal of a node.
	 *
	 * @param preferredDuration the animation time; must not be negative
	 * @param node              the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeRemoval(final NodeInfo node, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		return new AnimationImpl.NodeRemoval(node, preferredDuration, listener);
	}

	/**
	 * Fades a node in; the node is made visible afterwards.
	 *
	 * @param t2Time the animation time; must not be negative
	 * @param node   the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeWithEdges(NodeInfo node, long t2Time)
	{
		if (t2Time < 0) throw new IllegalArgumentException("preferredDuration  = " + t2Time + " < 0");
		AnimationImpl.EaseCurve in = new AnimationImpl.EaseCurve(true);
		return new AnimationImpl.BidirectionalTransition(
				new AnimationImpl.NodeDrawable(node), getGraph(), in, in, true, new AnimationImpl.NodeVisibility(node, true),
				t2Time, listener
		);
	}

	/**
	 * Fades a node out.
	 *
	 * @param fadePolicy the policy whose node callback is used
	 * @param duration   the animation time; must not be negative
	 * @param node       the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeHighlight(NodeInfo node, FadePolicy fadePolicy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.EaseCurve out = new AnimationImpl.EaseCurve(false);
		return new AnimationImpl.BidirectionalTransition(
				new AnimationImpl.NodeDrawable(node), getGraph(), out, out, false, fadePolicy.forNode(node), duration,
				listener
		);
	}

	/**
	 * Steps a node in; the node is made visible afterwards.
	 *
	 * @param preferredDuration the animation time; must not be negative
	 * @param node              the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeShow(NodeInfo node, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		return new AnimationImpl.Fade(new AnimationImpl.NodeDrawable(node), getGraph(), true,
				new AnimationImpl.NodeVisibility(node, true), preferredDuration, listener
		);
	}

	/**
	 * Steps a node out.
	 *
	 * @param fadePolicy  the policy whose node callback is used
	 * @param node        the node to animate
	 * @param timePerStep the animation time; must not be negative
	 */
	public dalrarel.graph.anim.Animation animateNodeLabelFade(NodeInfo node, FadePolicy fadePolicy, long timePerStep)
	{
		if (timePerStep < 0) throw new IllegalArgumentException("preferredDuration  = " + timePerStep + " < 0");
		return new AnimationImpl.Fade(new AnimationImpl.NodeDrawable(node), getGraph(), false, fadePolicy.forNode(node),
				timePerStep, listener
		);
	}

	/**
	 * Flips a node in; the node is made visible afterwards.
	 *
	 * @param preferredDuration the animation time; must not be negative
	 * @param node              the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeFlash(NodeInfo node, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		AnimationImpl.Transition in = new AnimationImpl.Transition(true);
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(new AnimationImpl.NodeDrawable(node), getGraph(), in,
					new AnimationImpl.NodeVisibility(node, true), preferredDuration, listener
			);
		else
			return new AnimationImpl.ApproximateTransition(new AnimationImpl.NodeDrawable(node), getGraph(), in,
					new AnimationImpl.NodeVisibility(node, true), preferredDuration, listener
			);
	}

	/**
	 * Flips a node out.
	 *
	 * @param preferredDuration the animation time; must not be negative
	 * @param fadePolicy        the policy whose node callback is used
	 * @param node              the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeFlashWithPolicy(NodeInfo node, FadePolicy fadePolicy, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		AnimationImpl.Transition in = new AnimationImpl.Transition(false);
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(new AnimationImpl.NodeDrawable(node), getGraph(), in,
					fadePolicy.forNode(node), preferredDuration, listener
			);
		else
			return new AnimationImpl.ApproximateTransition(new AnimationImpl.NodeDrawable(node), getGraph(), in,
					fadePolicy.forNode(node), preferredDuration, listener
			);
	}

	/**
	 * Rotates a node in; the node is made visible afterwards.
	 *
	 * @param preferredDuration the animation time; must not be negative
	 * @param node              the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeHide(NodeInfo node, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		AnimationImpl.Transition out = new AnimationImpl.Transition(
				new AnimationImpl.EaseCurve(true),
				new AnimationImpl.Oscillation(31.41592653589793),
				AnimationImpl.Anchors.START,
				new AnimationImpl.Range(0, 1));
		// Always exact, whatever quality is set.
		return new AnimationImpl.ExactTransition(new AnimationImpl.NodeDrawable(node), getGraph(), out,
				new AnimationImpl.NodeVisibility(node, true), preferredDuration, listener
		);
	}

	/**
	 * Rotates a node out.
	 *
	 * @param preferredDuration the animation time; must not be negative
	 * @param fadePolicy        the policy whose node callback is used
	 * @param node              the node to animate
	 */
	public dalrarel.graph.anim.Animation animateNodeFade(NodeInfo node, FadePolicy fadePolicy, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		AnimationImpl.Transition out = new AnimationImpl.Transition(
				new AnimationImpl.EaseCurve(false),
				new AnimationImpl.Oscillation(31.41592653589793),
				AnimationImpl.Anchors.START,
				new AnimationImpl.Range(1, 0));
		return new AnimationImpl.ExactTransition(new AnimationImpl.NodeDrawable(node), getGraph(), out,
				fadePolicy.forNode(node), preferredDuration, listener
		);
	}

	private dalrarel.graph.anim.Animation buildNodeTransition(NodeInfo node, Curve ec1, Curve ec2, Vec2 md1, Vec2 md2, Timing ec,
			long preferredDuration)
	{
		if (ec1 == null) ec1 = AnimationImpl.Curves.DEFAULT_START;
		if (ec2 == null) ec2 = AnimationImpl.Curves.DEFAULT_END;
		// The visibility callback restores the visibility the node had when this transition was
		// built.
		if (md1 == null) md1 = AnimationImpl.Anchors.START;
		if (md2 == null) md2 = AnimationImpl.Anchors.END;
		if (this.quality == exactQuality)
			return new AnimationImpl.ExactTransition(new AnimationImpl.NodeDrawable(node), getGraph(), ec1, ec2, md1, md2,
					ec, new AnimationImpl.NodeVisibility(node, node.isVisible()), preferredDuration, listener
			);
		else
			return new AnimationImpl.ApproximateTransition(new AnimationImpl.NodeDrawable(node), getGraph(), ec1, ec2, md1, md2,
					ec, new AnimationImpl.NodeVisibility(node, node.isVisible()), preferredDuration, listener
			);
	}

	/**
	 * Moves a node along a path.
	 *
	 * @param target            the node to move
	 * @param preferredDuration the animation time; must not be negative
	 * @param path              the path along which the node will be animated
	 */
	public dalrarel.graph.anim.Animation animatePathToNode(GeneralPath path, boolean consecutiveMove, final NodeInfo target,
			long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		return new AnimationImpl.PathAnimation(path, consecutiveMove, new AnimationImpl.NodeAccessor(target),
				AnimationImpl.NO_OP, new AnimationImpl.Callback()
				{
					public void onStart()
					{
						if (listener != null)
							listener.onNodeStart(target);
					}

					public void onEnd()
					{
						if (listener != null)
							listener.onNodeEnd(target);
					}
				}, preferredDuration
		);
	}

	/**
	 * Fades an edge in; the edge is made visible afterwards.
	 *
	 * @param duration the animation time in milliseconds; must not be negative
	 * @param t2       the edge to animate
	 */
	public dalrarel.graph.anim.Animation animateEdgeRemoval(EdgeRealizer t2, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.EaseCurve out = new AnimationImpl.EaseCurve(true);
		return new AnimationImpl.BidirectionalTransition(
				new AnimationImpl.EdgeDrawable(t2), getGraph(), out, out, true, new AnimationImpl.EdgeVisibility(t2, true),
				duration, listener
		);
	}

	/**
	 * Fades an edge out.
	 *
	 * @param duration the animation time in milliseconds; must not be negative
	 * @param t2       the edge to animate
	 * @param policy   the policy whose edge callback is used
	 */
	public dalrarel.graph.anim.Animation animateEdgeRemovalWithPolicy(final EdgeRealizer t2, final FadePolicy policy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		AnimationImpl.EaseCurve out = new AnimationImpl.EaseCurve(false);
		return new AnimationImpl.BidirectionalTransition(
				new AnimationImpl.EdgeDrawable(t2), getGraph(), out, out, false, policy.forEdge(t2), duration, listener
		);
	}

	/**
	 * Steps an edge in; the edge is made visible afterwards.
	 *
	 * @param edge the edge to show
	 */
	public dalrarel.graph.anim.Animation animateEdgeShow(EdgeRealizer edge, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		return new AnimationImpl.Fade(new AnimationImpl.EdgeDrawable(edge), getGraph(), true,
				new AnimationImpl.EdgeVisibility(edge, true), duration, listener
		);
	}

	/**
	 * Steps an edge out.
	 *
	 * @param edge       the edge to animate
	 * @param fadePolicy the policy whose edge callback is used
	 */
	public dalrarel.graph.anim.Animation animateEdgeShowWithPolicy(EdgeRealizer edge, FadePolicy fadePolicy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		return new AnimationImpl.Fade(new AnimationImpl.EdgeDrawable(edge), getGraph(), false,
				fadePolicy.forEdge(edge), duration, listener
		);
	}

	/**
	 * Fades an edge in. With exact quality the edge is flipped in, else its line color is faded in.
	 *
	 * @param duration the animation time; must not be negative
	 */
	public dalrarel.graph.anim.Animation fadeEdgeColor(final EdgeRealizer edge, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		if (this.quality == exactQuality)
		{
			AnimationImpl.Transition in = new AnimationImpl.Transition(true);
			return new AnimationImpl.ExactTransition(new AnimationImpl.EdgeDrawable(edge), getGraph(), in,
					new AnimationImpl.EdgeVisibility(edge, true), duration, listener
			);
		} else
		{
			AnimationImpl.EaseCurve ec = new AnimationImpl.EaseCurve(true);
			return new AnimationImpl.EdgeColorFade(edge, ec, ec, new AnimationImpl.Callback()
			{
				// Captured when the callback is created, so the start and end colors use the color
				// the edge had when this method was called.
				private final Color lineColor = edge.getLineColor();

				public void onStart()
				{
					// Same color with zero alpha, so the edge is shown fully transparent before
					// the fade.
					edge.setLineColor(new Color(lineColor.getRed(), lineColor.getGreen(), lineColor.getBlue(), 0));
					edge.setVisible(true);
				}

				public void onEnd()
				{
					edge.setLineColor(lineColor);
					edge.setVisible(true);
				}
			}, duration, listener);
		}
	}

	/**
	 * Fades an edge out. With exact quality the edge is flipped out, else its line color is faded out.
	 *
	 * @param fadePolicy        the policy that decides what happens to the edge afterwards
	 * @param preferredDuration the animation time; must not be negative
	 */
	public dalrarel.graph.anim.Animation animateEdgeWithHandler(final EdgeRealizer edge, final FadePolicy fadePolicy, long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		if (this.quality == exactQuality)
		{
			AnimationImpl.Transition out = new AnimationImpl.Transition(false);
			return new AnimationImpl.ExactTransition(new AnimationImpl.EdgeDrawable(edge), getGraph(), out,
					fadePolicy.forEdge(edge), preferredDuration, listener
			);
		} else
		{
			EdgeHandler handler;
			// The policies are compared by identity; any policy other than the two named ones
			// restores a copy of the edge into the graph at the end.
			if (fadePolicy == keepVisibility)
				handler = new EdgeHandler(this, edge)
				{
					// Captured when the handler is made, before onStart shows the edge.
					private final boolean wasVisible = edge.isVisible();

					public void onEnd()
					{
						edge.setLineColor(originalColor);
						edge.setVisible(wasVisible);
					}
				};
			else if (fadePolicy == fadeVisibility)
				handler = new EdgeHandler(this, edge)
				{
					public void onEnd()
					{
						edge.setLineColor(originalColor);
						edge.setVisible(false);
					}
				};
			else
				handler = new EdgeHandler(this, edge)
				{
					private final RealizedGraph graph = getGraph();

					public void onEnd()
					{
						edge.setLineColor(originalColor);
						graph.setRealizerOfEdge(edge.getEdge(), edge.createCopy());
					}
				};
			AnimationImpl.EaseCurve out = new AnimationImpl.EaseCurve(false);
			return new AnimationImpl.EdgeColorFade(edge, out, out, handler, preferredDuration, listener);
		}
	}

	/**
	 * Moves an edge from a visible copy to a hidden copy of itself.
	 *
	 * @param duration the animation time; must not be negative
	 * @param edge     the edge to animate
	 */
	public dalrarel.graph.anim.Animation animateEdgeFlip(EdgeRealizer edge, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		// Morphs from a visible copy to a hidden copy, and the callback leaves the real edge
		// visible.
		final EdgeRealizer b = edge.createCopy();
		b.setVisible(true);
		final EdgeRealizer a = edge.createCopy();
		a.setVisible(false);
		return new AnimationImpl.EdgeMove(edge, b, a, true, new AnimationImpl.EdgeVisibility(edge, true), duration,
				listener
		);
	}

	/**
	 * Moves an edge between a hidden copy of itself and the edge.
	 *
	 * @param duration   the animation time; must not be negative
	 * @param edge       the edge to animate
	 * @param fadePolicy the policy whose edge callback is used
	 */
	public dalrarel.graph.anim.Animation animateEdgeFlipWithPolicy(EdgeRealizer edge,
			FadePolicy fadePolicy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		final EdgeRealizer a = edge.createCopy();
		a.setVisible(false);
		return new AnimationImpl.EdgeMove(edge, a, edge, false, fadePolicy.forEdge(edge), duration, listener);
	}

	/**
	 * Moves an edge to the given realizer, using a copy of the edge without arrows.
	 *
	 * @param fadePolicy the policy whose edge pair callback is used
	 * @param duration   the animation time; must not be negative
	 * @param t2         the edge realizer to transform to
	 * @param edge       the edge to animate
	 */
	public dalrarel.graph.anim.Animation animateEdgeMove(EdgeRealizer edge, EdgeRealizer t2, FadePolicy fadePolicy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		final EdgeRealizer t = edge.createCopy();
		// The copy has no arrows at either end.
		t.setSourceArrow(Arrow.NONE);
		t.setTargetArrow(Arrow.NONE);
		return new AnimationImpl.EdgeMove(edge, t2, t, true, fadePolicy.forEdgePair(edge, t2), duration, listener);
	}

	public dalrarel.graph.anim.Animation animateEdgeMoveTo(EdgeRealizer a, EdgeRealizer b, EdgeRealizer dummy,
			boolean reverse, FadePolicy fadePolicy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		return new AnimationImpl.EdgeMove(a, b, dummy, reverse, fadePolicy.forEdgePair(a, b), duration, listener);
	}

	/**
	 * Animates two accessors along a path.
	 *
	 * @param accessor1    the first accessor
	 * @param accessor2    the second accessor
	 * @param path         the path to animate along
	 * @param progressTime the animation time in milliseconds; must not be negative
	 */
	public dalrarel.graph.anim.Animation animatePathWithTargets(GeneralPath path, boolean forward, Accessor accessor1, Accessor accessor2,
			long progressTime)
	{
		if (progressTime < 0) throw new IllegalArgumentException("preferredDuration  = " + progressTime + " < 0");
		// Null callback: no start or end actions are run.
		return new AnimationImpl.PathAnimation(path, forward,
				accessor1,
				accessor2,
				null, progressTime
		);
	}

	/**
	 * Moves the view to the given coordinates and scrolls the canvas there at the end.
	 *
	 * @param duration the animation time; must not be negative
	 * @param coord    the coordinates to move to
	 */
	public dalrarel.graph.anim.Animation animateZoomTo(final Vec2 coord, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		return new AnimationImpl.ViewTo(coord, canvas, new AnimationImpl.EmptyCallback()
		{
			public void onEnd()
			{
				// The view is scrolled to the exact destination at the end.
				canvas.setCenter(coord.x(), coord.y());
			}
		}, duration, listener);
	}

	/**
	 * Moves the view along a path.
	 *
	 * @param duration the running time in milliseconds; must not be negative
	 * @param path     the path to animate along
	 */
	public dalrarel.graph.anim.Animation animatePathWithView(GeneralPath path, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		Accessor primary = new Accessor()
		{
			private final Accessor viewport = new AnimationImpl.ViewportAccessor(canvas);

			// Every coordinate update notifies the listener, so the view is reported changed twice
			// per step.
			public void setX(double x)
			{
				viewport.setX(x);
				if (listener != null) listener.onViewChanged();
			}

			public void setY(double y)
			{
				viewport.setY(y);
				if (listener != null) listener.onViewChanged();
			}
		};
		return new AnimationImpl.PathAnimation(path, false,
				primary, AnimationImpl.NO_OP,
				new AnimationImpl.EmptyCallback(), duration
		);
	}

	/**
	 * Zooms the canvas to the given factor.
	 *
	 * @param duration   the animation time; must not be negative
	 * @param newZoom    the factor to zoom to; must not be negative
	 * @param fadePolicy unless this is keepVisibility, the zoom is set on the canvas at the end
	 */
	public dalrarel.graph.anim.Animation animateZoom(final double newZoom, FadePolicy fadePolicy, long duration)
	{
		if (duration < 0) throw new IllegalArgumentException("preferredDuration  = " + duration + " < 0");
		if (newZoom < 0.0d) throw new IllegalArgumentException("specified zoom factor < 0: " + newZoom);
		AnimationImpl.EmptyCallback callback;
		// With keepVisibility the zoom is only animated and not set on the canvas at the end.
		if (fadePolicy == keepVisibility)
			callback = new AnimationImpl.EmptyCallback();
		else
			callback = new AnimationImpl.EmptyCallback()
			{
				public void onEnd()
				{
					canvas.setZoom(newZoom);
				}
			};
		return new AnimationImpl.Zoom(canvas, newZoom, callback, duration, listener);
	}

	/**
	 * Wave animation that grows all visible elements of a graph in.
	 *
	 * @param durationPerElement if <code>true</code>, every edge is animated from its source; else from its earlier end
	 * @param metric             the metric to guide the wave. Will be copied and must not be null.
	 * @param preferredDuration  the total animation time; must not be negative
	 * @param intensity          the part of the duration each single element takes
	 * @param graph              the graph to animate
	 */
	public dalrarel.graph.anim.Animation animateWaveIn(RealizedGraph graph, Metric metric, boolean durationPerElement, double intensity,
			long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		return buildWave(graph, true, metric, durationPerElement, intensity, preferredDuration);
	}

	/**
	 * Wave animation that shrinks all visible elements of a graph out.
	 *
	 * @param durationPerElement if <code>true</code>, every edge is animated from its source; else from its earlier end
	 * @param metric             the metric to guide the wave. Will be copied and must not be null.
	 * @param preferredDuration  the total animation time; must not be negative
	 * @param intensity          the part of the duration each single element takes
	 * @param graph              the graph to animate
	 */
	public dalrarel.graph.anim.Animation animateWaveOut(RealizedGraph graph, Metric metric, boolean durationPerElement, double intensity,
			long preferredDuration)
	{
		if (preferredDuration < 0) throw new IllegalArgumentException("preferredDuration  = " + preferredDuration + " < 0");
		return buildWave(graph, false, metric, durationPerElement, intensity, preferredDuration);
	}

	/**
	 * Snapshot a node for use with animations that require a standalone graph element.
	 * <p/>
	 * Changes made to the source node after this method was called are not reflected in the result.
	 *
	 * @param node a node realizer
	 * @return a new, detached node drawable
	 */
	public static Drawable snapshotNode(NodeInfo node)
	{
		return new AnimationImpl.NodeDrawable(node.createCopy());
	}

	/**
	 * Snapshot an edge together with its end nodes for use with animations that require a standalone graph element.
	 *
	 * @param edge a edge realizer
	 * @return a new, detached edge drawable
	 */
	public static Drawable snapshotEdge(EdgeRealizer edge)
	{
		final AnimationImpl.SnapshotBuilder builder = new AnimationImpl.SnapshotBuilder();
		EdgeRealizer t = edge.createCopy();
		// The copy uses default corners at both ends, matching the node snapshots drawn by the
		// builder.
		t.setSourcePoint(Corner.ZERO);
		t.setTargetPoint(Corner.ZERO);
		builder.drawEdge(builder.drawNode(edge.sourceNode()), builder.drawNode(edge.targetNode()), t);
		return builder;
	}

	/**
	 * Render an image for the given label and return a drawable image.
	 * <p/>
	 * Changes made to the label after this method was called are not reflected in the drawable.
	 *
	 * @param label the label to render
	 * @return a new, detached label drawable
	 */
	public static Drawable renderSnapshot(final Label label)
	{
		// A negative size marks the rectangle as empty before the label measures itself into it.
		final Rectangle bounds = new Rectangle(-1, -1);
		label.includeBounds(bounds);
		// One pixel of margin on each side keeps antialiased edges of the text inside the image.
		bounds.grow(1, 1);
		final BufferedImage image = AnimationImpl.createImage(bounds);
		Graphics2D g = image.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Moves the label's origin so its bounds start at the image's top left corner.
			g.translate(-bounds.x, -bounds.y);
			label.paint(g);
		} finally
		{
			// Disposed even when painting throws.
			g.dispose();
		}
		return (new DrawableBase()
		{
			public void paintBackground(Graphics2D graphics)
			{
			}

			public void paint(Graphics2D graphics2D)
			{
				graphics2D.drawImage(image, bounds.x, bounds.y, null);
			}

			public Rectangle getBounds()
			{
				// Returns a copy so callers cannot change the stored bounds.
				return new Rectangle(bounds);
			}
		});
	}

	/**
	 * Creates a player that has the listener of this animator registered, or the canvas if there is no listener.
	 */
	public dalrarel.graph.anim.AnimationPlayer createPlayer()
	{
		dalrarel.graph.anim.AnimationPlayer player = new dalrarel.graph.anim.AnimationPlayer(false);
		// The canvas receives player events only when this animator has no listener.
		player.addAnimationListener(listener != null ? listener : canvas);
		return player;
	}

	OverviewPanel canvas;
	AnimationListener listener;
	Quality quality;

	private RealizedGraph getGraph()
	{
		return canvas.getGraph();
	}

	public Animator(final OverviewPanel canvas)
	{
		this.canvas = canvas;
		this.listener = null;
		this.quality = defaultQuality;
	}

	public Animator(final AnimationListener listener)
	{
		// The canvas is taken from the listener, which must not be null.
		this.canvas = listener.getCanvas();
		this.listener = listener;
		this.quality = defaultQuality;
	}

	/**
	 * Quality hint for transitions.
	 */
	public static final class Quality
	{
		private Quality()
		{
		}
	}

	/**
	 * Supplies the callbacks that animations run for the animated nodes and edges.
	 */
	public static abstract class FadePolicy
	{
		abstract AnimationImpl.Callback none();

		/**
		 * Returns the callback for an animation of the given edge.
		 *
		 * @param edge the animated edge
		 */
		abstract AnimationImpl.Callback forEdge(EdgeRealizer edge);

		/**
		 * Returns the callback for an animation of an edge towards another realizer.
		 *
		 * @param when the animated edge
		 * @param then the realizer the edge is animated to
		 */
		abstract AnimationImpl.Callback forEdgePair(EdgeRealizer when, EdgeRealizer then);

		/**
		 * Returns the callback for an animation of the given node.
		 *
		 * @param node the animated node
		 */
		abstract AnimationImpl.Callback forNode(NodeInfo node);

		private FadePolicy()
		{
		}
	}

	/**
	 * Orders the nodes of a wave animation; see {@link #animateWaveIn(RealizedGraph, Metric, boolean, double, long)}.
	 */
	public static abstract class Metric
	{
		/**
		 * Called first on this metric before any node is measured.
		 *
		 * @param graph the graph to prepare this metric for
		 */
		abstract void prepare(RealizedGraph graph);

		/**
		 * Returns the position of the node in the wave; nodes with 0.0 start first, nodes with 1.0 last.
		 *
		 * @param node the node to measure
		 * @return approximately [0.0, 1.0]
		 */
		abstract double fraction(NodeInfo node);

		/**
		 * Returns a new metric of the same kind and direction.
		 *
		 * @return the new metric
		 */
		abstract Metric copy();

		private Metric()
		{
		}
	}

	/**
	 * Orders nodes by the angle of their center around the center of the graph bounds.
	 */
	private static final class RadialMetric extends Metric
	{
		private double originX = 0, originY = 0;
		private final boolean clockwise;

		public RadialMetric()
		{
			this(false);
		}

		/**
		 * @param clockwise if <code>true</code>, the angle is taken in the other direction.
		 */
		public RadialMetric(boolean clockwise)
		{
			this.clockwise = clockwise;
		}

		public void prepare(RealizedGraph graph)
		{
			originX = graph.getBounds().getCenterX();
			originY = graph.getBounds().getCenterY();
		}

		public double fraction(NodeInfo node)
		{
			// The angle from atan2 lies in [-pi, pi]; offset by three quarters of a turn and
			// divided by a full turn it gives values in about [0.25, 1.25], not [0, 1].
			if (!clockwise)
				return (4.71238898038469 + Math.atan2(node.getCenterY() - originY, node.getCenterX() - originX))
						/ (2 * Math.PI);
			else
				return (4.71238898038469 - Math.atan2(node.getCenterY() - originY, node.getCenterX() - originX))
						/ (2 * Math.PI);
		}

		public Metric copy()
		{
			return new RadialMetric(clockwise);
		}
	}

	/**
	 * Orders nodes by their x coordinate within the width of the graph bounds.
	 */
	private static final class LinearMetric extends Metric
	{
		private double originX = 0;
		private double endX;
		/**
		 * A tiny nonzero width keeps the division in fraction from dividing by zero before prepare
		 * is called.
		 */
		private double width = 1e-16;
		private final boolean reversed;

		/**
		 * Constructs a linear metric from left to right.
		 */
		public LinearMetric()
		{
			this(false);
		}

		/**
		 * @param reverse if <code>true</code>, the metric goes from right to left.
		 */
		public LinearMetric(boolean reverse)
		{
			this.endX = originX + width;
			this.reversed = reverse;
		}

		public void prepare(RealizedGraph graph)
		{
			originX = graph.getBounds().getX();
			width = graph.getBounds().getWidth();
			// A graph of zero width would divide by zero; with the tiny width, nodes at the left
			// edge get 0.
			if (width == 0.0d) width = 1e-16;
			endX = originX + width;
		}

		public double fraction(NodeInfo node)
		{
			if (!reversed)
				return (node.getX() - originX) / width;
			else
				return (endX - node.getX()) / width;
		}

		public Metric copy()
		{
			return new LinearMetric(reversed);
		}
	}

}
