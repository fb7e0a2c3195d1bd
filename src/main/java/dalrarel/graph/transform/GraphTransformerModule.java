package dalrarel.graph.transform;

import java.awt.Dimension;

import dalrarel.binding.BindingContext;
import dalrarel.binding.BindingManager;
import dalrarel.binding.OptionGroup;
import dalrarel.clipboard.UndoTransaction;
import dalrarel.layout.transform.TransformLayouter;

public class GraphTransformerModule extends LayoutModule
{
	private boolean bestFitApplied = false;

	/**
	 * The key under which scale can be changed.
	 */
	private static final String scaleFactorKey = "SCALE_FACTOR";
	/**
	 * The key under which it is possible to choose if only the selection shall get transformed or not.
	 */
	private static final String actOnSelectionOnlyKey = "ACT_ON_SELECTION_ONLY";
	/**
	 * The key for a switch to allow for node size changes.
	 */
	private static final String scaleNodeSizeKey = "SCALE_NODE_SIZE";
	/**
	 * The key of a flag that triggers to apply the best compact angle.
	 */
	private static final String applyBestFitRotationKey = "APPLY_BEST_FIT_ROTATION";
	/**
	 * The key to access the rotation angle.
	 */
	private static final String rotationAngleKey = "ROTATION_ANGLE";
	/**
	 * The key of the operation choice.
	 */
	private static final String operationKey = "OPERATION";
	/**
	 * The name of this module.
	 */
	private static final String graphTransformerKey = "GRAPH_TRANSFORMER";

	private static final String scaleKey = "SCALE";
	private static final String rotateKey = "ROTATE";
	// Mirror on y Axis means to mirror all nodes at a vertical axis
	private static final String mirrorOnYAxisKey = "MIRROR_ON_Y-AXIS";
	// Mirror on x Axis means to mirror all nodes at a horizontal Axis
	private static final String mirrorOnXAxisKey = "MIRROR_ON_X-AXIS";

	/**
	 * The Layouter used by this module.
	 */
	private TransformLayouter layouter = new TransformLayouter();
	/**
	 * The internal names of the supported operations.
	 */
	private static String[] operationValues = new String[] {mirrorOnXAxisKey, mirrorOnYAxisKey, rotateKey, scaleKey};
 
	public GraphTransformerModule()
	{
		super(graphTransformerKey, "Alex Example", "Mirrors or rotates a (sub-)graph");
	}


	public BindingContext createOptionHandler()
	{
		BindingContext context = new BindingContext(getModuleName());
		context.addChoice(operationKey, operationValues, layouter.getMode());
		BindingManager manager = new BindingManager(context);

		OptionGroup transformerOptions = new OptionGroup();
		transformerOptions.setProperty("OptionGroup.title", rotateKey);
		// The angle option is seeded with the layouter's current angle truncated to an int and
		// limited to -360..360.
		transformerOptions.add(context.numberProperty(rotationAngleKey, (int) layouter.getAngle(), -360, 360));
		transformerOptions.add(context.addBoolOption(applyBestFitRotationKey, bestFitApplied));
		/** Hide the options according to the current mode **/
		manager.bindSelector(operationKey, rotateKey, transformerOptions);

		transformerOptions = new OptionGroup();
		transformerOptions.setProperty("OptionGroup.title", scaleKey);
		// The scale factor is limited to 0.1..10 and starts from the layouter's current x scale.
		transformerOptions.add(context.numberProperty(scaleFactorKey, layouter.getScaleX(), 0.1d, 10d));
		transformerOptions.add(context.addBoolOption(scaleNodeSizeKey, layouter.isResizeNodes()));
		manager.bindSelector(operationKey, scaleKey, transformerOptions);
		context.addBoolOption(actOnSelectionOnlyKey, false);
		return context;
	}

	public void mainrun()
	{
		BindingContext context = getOptionHandler();
		// The choice index follows the order of operationValues: mirror on x, mirror on y, rotate,
		// scale.
		layouter.setMode(context.getInt(operationKey));
		layouter.setAngle(context.getDouble(rotationAngleKey));
		// One factor is passed as a uniform scale, so both axes change by the same amount, e.g.
		// 2.0 doubles width and height.
		layouter.setUniformScale(context.getDouble(scaleFactorKey));
		layouter.setResizeNodes(context.getBoolean(scaleNodeSizeKey));
		layouter.setSubgraphLayouterEnabled(context.getBoolean(actOnSelectionOnlyKey));

		// Best-fit rotation is applied only when the chosen operation is rotate; in every other
		// case the flag is cleared so the next dialog starts unchecked.
		if(context.getBoolean(applyBestFitRotationKey) && context.getString(operationKey).equals(rotateKey))
		{
			bestFitApplied = true;
			Dimension d = getGraph2DView().getSize();
			// The computed angle overrides the angle read from the options, using the current
			// view's width and height as the target area.
			layouter.setAngle(TransformLayouter.findBestCompactAngle(getGraph2D(), d.width, d.height));
		}
		else
		{
			bestFitApplied = false;
		}
		// The transform runs inside one undo transaction so the whole mirror, rotate or scale is
		// reverted in a single step.
		UndoTransaction undoTransaction = new UndoTransaction(getGraph2D());

		try
		{
			undoTransaction.install();
			launchLayouter(layouter);
		}
		finally
		{
			// Ending in finally closes the transaction even when the layouter throws, so no
			// transaction is left open.
			undoTransaction.uninstall();
		}
	}
}
