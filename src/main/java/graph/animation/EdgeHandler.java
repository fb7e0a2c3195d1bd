package graph.animation;

import java.awt.Color;

/**
 * Callback that makes the line color of an edge transparent and shows the edge when the animation starts.
 */
abstract class EdgeHandler implements AnimationImpl.Callback
{
	/**
	 * Read when the handler is built; subclasses put it back on the edge when the animation ends.
	 */
	final Color originalColor;
	private final EdgeRealizer edge;
	private final Animator animator;

	EdgeHandler(Animator animator, EdgeRealizer edge)
	{
		this.animator = animator;
		this.edge = edge;
		this.originalColor = edge.getLineColor();
	}

	public void onStart()
	{
		// The start color keeps the original red, green and blue with zero alpha, so the edge
		// becomes visible fully transparent.
		edge.setLineColor(new Color(originalColor.getRed(), originalColor.getGreen(), originalColor.getBlue(), 0));
		edge.setVisible(true);
	}
}
