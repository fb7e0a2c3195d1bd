/*
 * Wraps an edge layouter (a new ShuffleLayouter by default) in a GroupNodeHider, which holds it as
 * its next stage together with a NodePlacer config. Neither value is kept on this class; the
 * getters and setters read and write the hider. doLayout runs this router's own next stage first,
 * then the hider.
 */
package layout.organic.shuffle;

import dalrarel.layout.AbstractEdgeRouter;
import dalrarel.layout.EdgeLayouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.core.layout.grouping.GroupNodeHider;
import dalrarel.layout.grouping.NodePlacer;

/**
 * {@link ShuffleLayouter}包装类
 * 
 * @see ShuffleLayouter
 */
public class ConfigurableShuffleLayouter extends AbstractEdgeRouter
{

	private EdgeLayouter layouter;

	/**
	 * Initialized at declaration so it already exists when the constructor calls
	 * setWrappedLayouter.
	 */
	private GroupNodeHider delegate = new GroupNodeHider();

	/**
	 * Creates a new instance of ConfigurableShuffleLayouter.
	 */
	public ConfigurableShuffleLayouter()
	{
		this(new ShuffleLayouter());
	}

	/**
	 * Creates a new instance of ConfigurableShuffleLayouter.
	 */
	public ConfigurableShuffleLayouter(final EdgeLayouter layouter)
	{
		setWrappedLayouter(layouter);
	}

	public boolean canLayout(final LayoutGraph graph)
	{
		// Checks only that the graph is non-null, that any next stage accepts it, and that a
		// wrapped layouter is set; the wrapped layouter is not asked.
		return (graph != null) && ((getNext() == null) || getNext().canLayout(graph))
				&& (getWrappedLayouter() != null);
	}

	public void doLayout(final LayoutGraph graph)
	{
		final EdgeLayouter proc = getNext();
		if (proc != null)
		{
			proc.doLayout(graph);
		}
		// Runs after the next stage, so the hider works on that stage's result.
		delegate.doLayout(graph);
	}

	public NodePlacer getWrappedConfig()
	{
		return delegate.getConfig();
	}

	public void setWrappedConfig(final NodePlacer config)
	{
		delegate.setConfig(config);
	}

	public EdgeLayouter getWrappedLayouter()
	{
		return delegate.getNext();
	}

	public void setWrappedLayouter(final EdgeLayouter layouter)
	{
		delegate.setNext(layouter);
	}

}
