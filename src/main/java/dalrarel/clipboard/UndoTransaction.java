package dalrarel.clipboard;

import java.awt.Insets;
import java.util.HashMap;

import graph.animation.RealizedGraph;
import graph.animation.SizeConstraintProvider;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Dimension2;
import dalrarel.core.layout.grouping.GroupingKeys;
import dalrarel.graph.util.DataProvider;

/**
 * Temporarily replaces the grouping providers of a graph with providers
 * backed by its HierarchyCopy and its node realizers, and suspends the
 * auto bounds features of the node realizers while installed.
 * Does nothing if the graph has no HierarchyCopy.
 */
public class UndoTransaction 
{
	private RealizedGraph graph;
	private HierarchyCopy autoBoundsHelper;
	private DataMap savedBoundsProvider;
	private DataMap savedLabelProvider;
	private DataMap savedNodeProvider;
	
	private DataMap savedAutoBoundsProvider;
	private DataMap savedMinSizeProvider;
	private HashMap disabledNodes;
	
	/**
	 * Creates a new UndoTransaction for the given graph.
	 */
	public UndoTransaction( RealizedGraph graph )
	{
		this.graph = graph;
		// HierarchyCopy.of may return null. Every public method then does nothing, so install()
		// and uninstall() are harmless on graphs without a hierarchy copy.
		this.autoBoundsHelper = HierarchyCopy.forGraph( graph );
	}

	/**
	 * Redirects the grouping providers (group flags, node ids and parent ids) to the HierarchyCopy.
	 */
	public void installProviders()
	{
		if (autoBoundsHelper != null)
		{
			// Saved before removal so that restoreProviders() can reinstate them. A null saved
			// value means no provider was registered, and restoring then removes the key again.
			savedBoundsProvider = graph.getDataMap( GroupingKeys.GROUP_FLAG_KEY );
			savedLabelProvider = graph.getDataMap( GroupingKeys.PARENT_ID_KEY );
			savedNodeProvider = graph.getDataMap( GroupingKeys.NODE_ID_KEY );

			if ( savedBoundsProvider != null )
			{
				graph.removeDataProvider( GroupingKeys.GROUP_FLAG_KEY );
			}
			if ( savedLabelProvider != null )
			{
				graph.removeDataProvider( GroupingKeys.PARENT_ID_KEY );
			}
			if ( savedNodeProvider != null )
			{
				graph.removeDataProvider( GroupingKeys.NODE_ID_KEY );
			}

			graph.setProvider( GroupingKeys.GROUP_FLAG_KEY, autoBoundsHelper.getNodeFilter() );
			graph.setProvider( GroupingKeys.NODE_ID_KEY, autoBoundsHelper.getIdMap() );
			graph.setProvider( GroupingKeys.PARENT_ID_KEY, autoBoundsHelper.getParentMap() );
		}
	}

	/**
	 * Redirects the provider for group insets to the auto bounds margins of the node realizers.
	 */
	public void installAutoBounds()
	{
		if (autoBoundsHelper != null)
		{
			savedAutoBoundsProvider = graph.getDataMap( GroupingKeys.INSETS_KEY );
			// Nodes with an auto bounds feature report their own margin. All other nodes get a
			// fixed inset of 15 on every side.
			graph.setProvider( GroupingKeys.INSETS_KEY, new DataProvider() {
				private Insets margins = new Insets(15, 15, 15, 15);
				public Object get(Object node)
				{
					final MarginBounds autoBoundsFeature = graph.realizerOf( (Node) node ).getAutoBoundsFeature();
					return autoBoundsFeature != null ? autoBoundsFeature.getMargin(): margins;
				}
			} );
		}
	}

	/**
	 * Redirects the provider for minimum node sizes to the node size constraints.
	 */
	public void installMinSize()
	{
		if (autoBoundsHelper != null)
		{
			savedMinSizeProvider = graph.getDataMap( GroupingKeys.MIN_SIZE_KEY );
			graph.setProvider( GroupingKeys.MIN_SIZE_KEY, new MinSizeProvider( graph ) );
		}
	}

	/**
	 * Sets original provider, that were in place before calling installProviders().
	 */
	public void restoreProviders()
	{
		if (autoBoundsHelper != null)
		{
			if ( savedBoundsProvider == null )
			{
				graph.removeDataProvider( GroupingKeys.GROUP_FLAG_KEY );
			}
			else
			{
				graph.setProvider( GroupingKeys.GROUP_FLAG_KEY, savedBoundsProvider );
			}

			if ( savedNodeProvider == null )
			{
				graph.removeDataProvider( GroupingKeys.NODE_ID_KEY );
			}
			else
			{
				graph.setProvider( GroupingKeys.NODE_ID_KEY, savedNodeProvider );
			}

			if ( savedLabelProvider == null )
			{
				graph.removeDataProvider( GroupingKeys.PARENT_ID_KEY );
			}
			else
			{
				graph.setProvider( GroupingKeys.PARENT_ID_KEY, savedLabelProvider );
			}

			// Cleared after restoring. A second call without a new installProviders() therefore
			// removes all three keys.
			savedBoundsProvider = null;
			savedLabelProvider = null;
			savedNodeProvider = null;
		}
	}

	/**
	 * Disables the auto bounds feature on all node realizers and remembers
	 * the nodes whose feature was already disabled.
	 */
	public void suspendAutoBounds()
	{
		if (autoBoundsHelper != null)
		{
			updateAutoBounds( true );
		}
	}

	/**
	 * Re-enables the auto bounds features on all node realizers that have previously
	 * been switched off by suspendAutoBounds().
	 */
	public void resumeAutoBounds()
	{
		if (autoBoundsHelper != null)
		{
			updateAutoBounds( false );
		}
	}

	/**
	 * Restores the auto bounds provider that was in place before installAutoBounds().
	 */
	public void restoreAutoBounds()
	{
		if (autoBoundsHelper != null)
		{
			if ( savedAutoBoundsProvider != null )
			{
				graph.setProvider( GroupingKeys.INSETS_KEY, savedAutoBoundsProvider );
			}
			else
			{
				graph.removeDataProvider( GroupingKeys.INSETS_KEY );
			}
		}
	}

	/**
	 * Restores the min size provider that was in place before installMinSize().
	 */
	public void restoreMinSize()
	{
		if (autoBoundsHelper != null)
		{
			if ( savedMinSizeProvider != null )
			{
				graph.setProvider( GroupingKeys.MIN_SIZE_KEY, savedMinSizeProvider );
			}
			else
			{
				graph.removeDataProvider( GroupingKeys.MIN_SIZE_KEY );
			}
		}
	}
	
	/**
	 * With suspend true, this switches off every visible feature and records the nodes whose
	 * feature was already off. With suspend false, it switches on every feature not recorded, then
	 * drops the record. A resume without a prior suspend returns early, so features that were off
	 * before the suspend stay off.
	 */
	private void updateAutoBounds(boolean suspend)
	{
		if ( suspend )
		{
			//remember old modes
			disabledNodes = new HashMap();
		}
		else if ( disabledNodes == null )
		{
			return;
		}

		for ( NodeCursor nc = graph.nodes(); nc.ok(); nc.next() )
		{
			final Node n = nc.node();
			final MarginBounds autoBoundsFeature = graph.realizerOf( n ).getAutoBoundsFeature();
			if ( autoBoundsFeature != null )
			{
				if ( suspend )
				{
					if ( autoBoundsFeature.isVisible() )
					{
						autoBoundsFeature.setVisible( false );
					}
					else
					{
						disabledNodes.put( n, Boolean.TRUE );
					}
				}
				else if ( disabledNodes.get( n ) != Boolean.TRUE )
				{
					autoBoundsFeature.setVisible( true );
				}
			}
		}
		
		if ( !suspend )
		{
			//remove old modes
			disabledNodes = null;
		}
	}

	/**
	 * Installs all providers and suspends the auto bounds features.
	 */
	public void install()
	{
		if (autoBoundsHelper != null)
		{
			// Providers go in before the auto bounds features are suspended.
			installProviders();
			installAutoBounds();
			suspendAutoBounds();
			installMinSize();
		}
	}
	
	/**
	 * Restores the previous program state, before {@link UndoTransaction#install()} 
	 * has been called.
	 */
	public void uninstall()
	{
		if (autoBoundsHelper != null)
		{
			// Runs in roughly the reverse order of install(): features are switched back on before
			// their providers are restored.
			resumeAutoBounds();
			restoreAutoBounds();
			restoreProviders();
			restoreMinSize();
		}			
	}
	
	/**
	 * DataProvider that serves the minimum sizes from the size constraints
	 * of the node realizers of the operated graph.
	 */
	public static class MinSizeProvider extends DataProvider 
	{
		private final RealizedGraph graph;
		/**
		 * Used for nodes without a size constraint provider, so they have no minimum size.
		 */
		private Dimension2 fallbackSize = new Dimension2(0.0, 0.0); 
		public MinSizeProvider(RealizedGraph graph)
		{
			this.graph = graph;
		}
		public Object get(Object node)
		{
			final SizeConstraintProvider scp = graph.realizerOf( (Node) node ).getSizeConstraintProvider();
			return scp != null ? scp.getMinimumSize() : fallbackSize;
		}
	}
}
