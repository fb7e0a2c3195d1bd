/*
 * Writes a port constraint for each chosen edge into two edge maps, one for the source end and one
 * for the target end. Both maps are registered on the graph under the layout keys
 * SOURCE_PORT_CONSTRAINTS and TARGET_PORT_CONSTRAINTS. mainrun first reuses or creates these maps.
 * If the REMOVE_ALL option is set, it removes both maps instead. Otherwise it picks edges by scope
 * and fills the maps either from the current drawing, through PortSketchApplier, or from the
 * chosen sides and fixed flags. For the selected-nodes scope, the maps are wrapped in
 * ConditionalPutter for the duration of the write, then restored.
 */
package dalrarel.graph.transform;

import java.util.WeakHashMap;

import dalrarel.binding.BindingContext;
import dalrarel.binding.BindingManager;
import dalrarel.binding.Key;
import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.graph.util.EdgeMapAdapter;
import dalrarel.graph.util.DataValues;
import dalrarel.graph.util.EdgeValuesFactory;
import graph.animation.SelectionUtils;
import graph.animation.RealizedGraph;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.LayoutKeys;
import dalrarel.layout.PortConstraint;
import dalrarel.layout.PortSketchApplier;

/**
 *  Module for adding possible (port) constraints to edges.
 */

public class PortConstraintsModule extends LayoutModule {

  /**
   * These strings are both option keys in the handler and choice values that mainrun compares with
   * equals. Renaming one changes both uses.
   */
  static final String PORT_CONSTRAINTS = "PORT_CONSTRAINTS";
  static final String CONFIGURATION_METHOD = "CONFIGURATION_METHOD";
  static final String FROM_SKETCH = "FROM_SKETCH";
  static final String ENTER_MANUALLY = "ENTER_MANUALLY";
  static final String NORTH = "NORTH";
  static final String SOUTH = "SOUTH";
  static final String WEST = "WEST";
  static final String EAST = "EAST";
  static final String ANYSIDE = "ANYSIDE";
  static final String ALL = "ALL";
  static final String SELECTED_EDGES = "SELECTED_EDGES";
  static final String SELECTED_NODES = "SELECTED_NODES";
  static final String SIDE_AT_SOURCE = "SIDE_AT_SOURCE";
  static final String SIDE_AT_TARGET = "SIDE_AT_TARGET";
  static final String SOURCE_PORT_FIXED = "SOURCE_PORT_FIXED";
  static final String TARGET_PORT_FIXED = "TARGET_PORT_FIXED";
  static final String SPHERE_OF_ACTION = "SPHERE_OF_ACTION";
  static final String REMOVE_ALL = "REMOVE_ALL";
  /**
   * Order matters. Index 0 of each array is the default in createOptionHandler, and
   * configurationMethods[1] (ENTER_MANUALLY) is the value the manual-entry condition tests.
   */
  static final String[] configurationMethods = {FROM_SKETCH, ENTER_MANUALLY};
  static final String[] sideChoices = {NORTH, SOUTH, EAST, WEST, ANYSIDE};
  static final String[] sphereChoices = {ALL, SELECTED_EDGES, SELECTED_NODES};
  private RealizedGraph graph;
  private EdgeMap sourceConstraints;
  private EdgeMap targetConstraints;


  public PortConstraintsModule() {
    super(PORT_CONSTRAINTS, "Sample Graph Tools", "Configures port constraints.");
  }

  /**
   * (non-Javadoc)
   *
   * @see dalrarel.graph.transform.Module#createOptionHandler()
   */
  protected BindingContext createOptionHandler() {
    // With index 0 as the default, the initial choices are FROM_SKETCH, NORTH for both sides, and
    // ALL.
    BindingContext optionHandler = new BindingContext(getModuleName());
    optionHandler.addChoice(CONFIGURATION_METHOD, configurationMethods, 0);
    Key sideAtSourceBinding = optionHandler.addChoice(SIDE_AT_SOURCE, sideChoices, 0);
    Key sideAtTargetBinding = optionHandler.addChoice(SIDE_AT_TARGET, sideChoices, 0);
    optionHandler.addBoolOption(SOURCE_PORT_FIXED, false);
    optionHandler.addBoolOption(TARGET_PORT_FIXED, false);
    optionHandler.addChoice(SPHERE_OF_ACTION, sphereChoices, 0);
    optionHandler.addBoolOption(REMOVE_ALL, false);
    BindingManager bindingManager = new BindingManager(optionHandler);
    // Every setting apart from REMOVE_ALL is bound to REMOVE_ALL being false. The two side choices
    // are further bound to ENTER_MANUALLY being the chosen configuration method.
    bindingManager.bindProperty(REMOVE_ALL, Boolean.FALSE, CONFIGURATION_METHOD);
    BindingManager.Condition removeAllFalse = bindingManager.valueEquals(REMOVE_ALL, Boolean.FALSE);
    BindingManager.Condition manualEntryCondition = bindingManager.valueEquals(CONFIGURATION_METHOD, configurationMethods[1]).and(removeAllFalse);
    bindingManager.bindCondition(manualEntryCondition, sideAtSourceBinding);
    bindingManager.bindCondition(manualEntryCondition, sideAtTargetBinding);
    bindingManager.bindProperty(REMOVE_ALL, Boolean.FALSE, SPHERE_OF_ACTION);
    bindingManager.bindProperty(REMOVE_ALL, Boolean.FALSE, SOURCE_PORT_FIXED);
    bindingManager.bindProperty(REMOVE_ALL, Boolean.FALSE, TARGET_PORT_FIXED);
    return optionHandler;
  }

  /**
   * (non-Javadoc)
   *
   * @see dalrarel.graph.transform.Module#mainrun()
   */
  protected void mainrun() {
    // Runs even when REMOVE_ALL is set, so both fields are non-null when clearConstraintMaps
    // disposes them. This includes maps that were created only moments before.
    initConstraintMaps();
    BindingContext ctx = getOptionHandler();
    if (ctx.getBoolean(REMOVE_ALL)) {
      clearConstraintMaps();
      return;
    }

    EdgeMap previousSource = null;
    EdgeMap previousTarget = null;
    EdgeCursor ec;
    String sphereOfAction = ctx.getString(SPHERE_OF_ACTION);
    // ALL walks every edge and SELECTED_EDGES walks the graph's edge selection. Any other value,
    // namely SELECTED_NODES, walks every edge but filters the writes.
    if (sphereOfAction.equals(ALL)) {
      ec = graph.edges();
    } else if (sphereOfAction.equals(SELECTED_EDGES)) {
      ec = graph.getSelectedEdges();
    } else {
      previousSource = sourceConstraints;
      previousTarget = targetConstraints;
      // Writes reach the real maps only where the filter's getBool is true for the edge. The
      // source side and target side are therefore filtered independently.
      sourceConstraints = new ConditionalPutter(sourceConstraints, DataValues.createSourceFilter(SelectionUtils.selectedNodes(graph)));
      targetConstraints = new ConditionalPutter(targetConstraints, DataValues.createTargetFilter(SelectionUtils.selectedNodes(graph)));
      ec = graph.edges();
    }
    String s = ctx.getString(CONFIGURATION_METHOD);
    boolean sourceFixed = ctx.getBoolean(SOURCE_PORT_FIXED);
    boolean targetFixed = ctx.getBoolean(TARGET_PORT_FIXED);
    if (s.equals(FROM_SKETCH)) {
      applySketch(graph, ec, sourceConstraints, sourceFixed, targetConstraints, targetFixed);
    } else {
      // Index 0 holds the source side and index 1 the target side. NORTH, SOUTH, EAST and WEST map
      // to 1, 2, 4 and 8; ANYSIDE or any other value maps to 0. For example, EAST at the source
      // and ANYSIDE at the target give {4, 0}.
      byte[] sides = new byte[2];
      String[] keys = {SIDE_AT_SOURCE, SIDE_AT_TARGET};
      for (int i = 0; i < sides.length; i++) {
        String side = ctx.getString(keys[i]);
        if (side.equals(NORTH)) {
          sides[i] = 1;
        } else if (side.equals(SOUTH)) {
          sides[i] = 2;
        } else if (side.equals(EAST)) {
          sides[i] = 4;
        } else if (side.equals(WEST)) {
          sides[i] = 8;
        } else {
          sides[i] = 0;
        }
      }
      applySideConstraints(graph, ec, sourceConstraints, sides[0], sourceFixed, targetConstraints, sides[1], targetFixed);
    }
    // previousSource is non-null only after the SELECTED_NODES branch. Putting the unwrapped maps
    // back keeps the fields pointing at the maps registered on the graph.
    if (previousSource != null) {
      sourceConstraints = previousSource;
      previousSource = null;
      targetConstraints = previousTarget;
      previousTarget = null;
    }
  }


  /**
   * Reuses an EdgeMap already stored under each layout key. A missing entry or one of
   * another type is replaced by a new map created by the graph and stored under that key.
   */
  private void initConstraintMaps() {
    // The graph is re-read on each run, so the module follows whichever graph start last stored.
    graph = getGraph2D();
    DataMap dm = graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
    if (dm == null || !(dm instanceof EdgeMap)) {
      sourceConstraints = graph.createEdgeMap();
      graph.setProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS, sourceConstraints);
    }
    else {
      sourceConstraints = (EdgeMap) dm;
    }
    dm = graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS);
    if (dm == null || !(dm instanceof EdgeMap)) {
      targetConstraints = graph.createEdgeMap();
      graph.setProvider(LayoutKeys.TARGET_PORT_CONSTRAINTS, targetConstraints);
    }
    else {
      targetConstraints = (EdgeMap) dm;
    }
  }

  /**
   * Removes any provider present under either key, even one this module did not register, then
   * disposes the maps it holds.
   */
  private void clearConstraintMaps() {
    graph = getGraph2D();
    if (graph.getDataMap(LayoutKeys.SOURCE_PORT_CONSTRAINTS) != null) {
      graph.removeDataProvider(LayoutKeys.SOURCE_PORT_CONSTRAINTS);
    }
    if (graph.getDataMap(LayoutKeys.TARGET_PORT_CONSTRAINTS) != null) {
      graph.removeDataProvider(LayoutKeys.TARGET_PORT_CONSTRAINTS);
    }
    if (sourceConstraints != null) {
      graph.disposeEdgeMap(sourceConstraints);
      sourceConstraints = null;
    }
    if (targetConstraints != null) {
      graph.disposeEdgeMap(targetConstraints);
      targetConstraints = null;
    }
  }

  private void applySketch(LayoutGraph lg, EdgeCursor ec, EdgeMap sourcePortConstraintEdgeMap, boolean sourceFixed,
                           EdgeMap targetPortConstraintEdgeMap, boolean targetFixed) {
    PortSketchApplier applier = new PortSketchApplier();
    applier.apply(lg, ec, sourcePortConstraintEdgeMap, sourceFixed, targetPortConstraintEdgeMap, targetFixed);
  }

  /**
   * Consumes the cursor. Each edge it visits has both entries overwritten; edges it does not visit
   * keep their existing constraints.
   */
  private void applySideConstraints(LayoutGraph lg, EdgeCursor ec, EdgeMap srcConstraint, byte srcSide, boolean srcFixed, EdgeMap tgtConstraint, byte tgtSide, boolean tgtFixed) {
    Edge e;
    while (ec.ok()) {
      e = ec.edge();
      srcConstraint.set(e, PortConstraint.of(srcSide, srcFixed));
      tgtConstraint.set(e, PortConstraint.of(tgtSide, tgtFixed));
      ec.next();
    }
  }


  /**
   * Forwards a set call only when the filter's boolean value for that key is true; other entries
   * are left untouched.
   */
  static class ConditionalPutter extends EdgeMapAdapter {
    EdgeMap m;
    DataMap filter;

    ConditionalPutter(EdgeMap m, DataMap filter) {
      this.m = m;
      this.filter = filter;
    }

    public void set(Object key, Object value) {
      if (filter.getBool(key)) {
        m.set(key, value);
      }
    }
  }

}
