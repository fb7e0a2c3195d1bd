/*
 * Removes node overlaps as a layout module. createOptionHandler builds the options, seeded from a
 * fresh shuffle layouter's defaults. mainrun reads them back, stores the chosen minimal distance
 * for every node in a temporary node map registered on the graph, and maps the overlap criterion
 * to a layouter mode. It then launches the layouter inside an undo transaction, optionally wrapped
 * so that bends move as well.
 */
package dalrarel.graph.transform;

import dalrarel.binding.BindingContext;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.NodeCursor;
import dalrarel.clipboard.UndoTransaction;
import dalrarel.graph.layout.BendLayouter;
import dalrarel.graph.layout.MoveMetric;
import layout.organic.shuffle.ConfigurableShuffleLayouter;

/**
 * Module for moving overlapping nodes
 * 
 */

public class ShuffleLayouter extends LayoutModule {

	/**
	 * The order of these names fixes the choice indices that createOptionHandler and mainrun
	 * convert to and from layouter modes, so reordering them changes which mode each choice
	 * selects.
	 */
	final String[] layoutModeNames =
		{
			SHORTEST_MOVE_MODE,
			INTERSECTION_BOX_MODE,
			NODE_CENTER_MODE };

	private static final String MODULE_NAME = "SHUFFLELAYOUT";

	private static final String NODE_CENTER_MODE = "NODE_CENTER";
	private static final String INTERSECTION_BOX_MODE = "INTERSECTION_BOX";
	private static final String HORIZONTAL_OVERLAP_OPTION =
		"HORIZONTAL_OVERLAP_CRITERIUM";
	private static final String SHORTEST_MOVE_MODE = "SHORTEST_MOVE";
	private static final String MINIMAL_NODE_DISTANCE_OPTION =
		"MINIMAL_NODE_DISTANCE";
	private static final String MOVE_BENDS_OPTION = "MOVE_BENDS";

	public ShuffleLayouter() {
		super(MODULE_NAME, "Alex Example, Sam Sample", "Removes Node Overlaps");
	}

	public BindingContext createOptionHandler() {

		// get default settings from the layouter
		layout.organic.shuffle.ShuffleLayouter shuffleLayouter = new layout.organic.shuffle.ShuffleLayouter();

		// create a new option handler for this module
		BindingContext oh = new BindingContext(getModuleName());

		// Allowed range is 0 to 200; the default is the fresh layouter's minimal distance,
		// truncated to an int.
		oh.addInt(
			MINIMAL_NODE_DISTANCE_OPTION,
			(int) shuffleLayouter.getMinimalDistance(),
			0,
			200);
		// The choices are listed in the order of the modes 2, 0, 1 (see mainrun), so mode m is the
		// choice (m + 1) % 3.
		oh.addChoice(
			HORIZONTAL_OVERLAP_OPTION,
			layoutModeNames,
			(shuffleLayouter.getMode() + 1) % 3);
		oh.addBoolOption(MOVE_BENDS_OPTION, true);

		return oh;
	}

	protected void mainrun() {
		BindingContext oh = getOptionHandler();

		layout.organic.shuffle.ShuffleLayouter shuffleLayouter = new layout.organic.shuffle.ShuffleLayouter();

		Graph g2d = getGraph2D();
		NodeMap nodeMinimalDistanceMap = g2d.createNodeMap();
		g2d.setProvider(
			layout.organic.shuffle.ShuffleLayouter.minimalDistanceKey,
			nodeMinimalDistanceMap);

		double minimalDistance = oh.getDouble(MINIMAL_NODE_DISTANCE_OPTION);

		NodeCursor nc = g2d.nodes();
		while (nc.ok()) {
			nodeMinimalDistanceMap.setDouble(nc.node(), minimalDistance);
			nc.next();
		}
		// The global minimum is zeroed, so the chosen distance reaches the layouter only through
		// the per-node map registered above.
		shuffleLayouter.setMinimalDistance(0.0);

		shuffleLayouter.setCompact(false);
		shuffleLayouter.setAlternating(true);

		// map the chosen overlap criterium to the layouter's mode
		if (oh
			.getString(HORIZONTAL_OVERLAP_OPTION)
			.equals(layoutModeNames[1]))
			shuffleLayouter.setMode((byte) 0);
		else if (
			oh.getString(HORIZONTAL_OVERLAP_OPTION).equals(layoutModeNames[2]))
			shuffleLayouter.setMode((byte) 1);
		else
			shuffleLayouter.setMode((byte) 2);

		UndoTransaction transaction = new UndoTransaction(getGraph2D());
		try {
			transaction.install();
			if (oh.getBoolean(MOVE_BENDS_OPTION)) {
				BendLayouter blayouter =
					new BendLayouter(new MoveMetric(1.0), shuffleLayouter);
				// The bend layouter wraps the shuffle layouter, so bends are moved together with
				// the nodes.
				launchLayouter(new ConfigurableShuffleLayouter(blayouter), true);
			} else
				launchLayouter(
					new ConfigurableShuffleLayouter(shuffleLayouter),
					true);
		} finally {
			// Runs in finally so the transaction, provider and node map are released even if the
			// layout throws.
			transaction.uninstall();

			g2d.removeDataProvider(layout.organic.shuffle.ShuffleLayouter.minimalDistanceKey);
			// The provider is removed first, so the graph never keeps a reference to the disposed
			// map.
			g2d.disposeNodeMap(nodeMinimalDistanceMap);
		}
	}

}
