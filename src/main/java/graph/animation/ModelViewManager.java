package graph.animation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.GraphListener;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.NodeMap;
import dalrarel.graph.layout.DefaultCopyFactory;
import dalrarel.graph.util.DataValues;
import dalrarel.graph.util.GraphCopier;
import dalrarel.graph.util.MapWrapper;

/**
 * Coordinates a model graph and various views on the model. Each view is represented by a
 * separate {@link Graph} instance.
 * <p>
 * The manager copies all changes to the model to the views as determined by a
 * {@link ViewFilter} instance. Changes made on a synchronized view are propagated
 * to the model and, subsequently, to the other views.
 * To this end, the manager utilizes a {@link GraphCopier.Factory} that records the
 * source/target association from a model to a copy.
 * </p>
 */
public class ModelViewManager {
    private static final Object managerKey = "y.view.ModelViewManager.MANAGER_KEY";
    private static final Object modelKey = "y.view.ModelViewManager.MODEL_KEY";
    private static final Object model2ViewEdgesKey = "y.view.ModelViewManager.MODEL_2_VIEW_EDGES";
    private static final Object model2ViewNodesKey = "y.view.ModelViewManager.MODEL_2_VIEW_NODES";
    private static final Object view2ModelEdgesKey = "y.view.ModelViewManager.VIEW_2_MODEL_EDGES";
    private static final Object view2ModelNodesKey = "y.view.ModelViewManager.VIEW_2_MODEL_NODES";

    private final Graph graph;
    private final TrackingFactory modelCopier;
    private final EventDispatcher modelListener = new EventDispatcher(
                        new ActionHandler() {
                            public void handle(Action2 action) {
                                applyViewChange(action);
                            }
                        });
    private final EventDispatcher viewListener = new EventDispatcher(
                        new ActionHandler() {
                            public void handle(Action2 action) {
                                applyModelChange(action);
                            }
                        });
    private final List views;
    private final Map viewStates;
    private TrackingFactory defaultFactory;

    private ModelViewManager(final Graph model) {
        this.graph = model;
        this.graph.addGraphListener(modelListener);
        this.modelCopier = new TrackingFactory(graph.getFactory());
        this.views = new ArrayList(2);
        this.viewStates = new HashMap();
        this.defaultFactory = new TrackingFactory(null);
    }

    /**
     * Returns the model graph
     *
     * @return a non-<code>null</code> reference of the model
     */
    public Graph getGraph() {
        return graph;
    }

    /**
     * Creates a new view for the model
     *
     * @param factory the factory used to create the view, or <code>null</code>
     *                to use the default factory.
     * @param filter  the filter that selects the partial model, or <code>null</code>
     *                for the complete graph.
     * @param synchronize <code>true</code> to automatically  synchronize changes done
     *                directly on the view with the model.
     * @return a graph, i.e. the view instance.
     */
    public Graph createView(final GraphCopier.Factory factory, final ViewFilter filter,
                            final boolean synchronize) {
        return createViewGraph(null, factory, filter, synchronize, true);
    }

    /**
     * Attaches an existing graph as view of the model
     *
     * @param graph the graph to be used as view.
     * @param filter  the filter that selects the partial model, or <code>null</code>
     *                for the complete graph.
     * @param synchronize <code>true</code> to automatically  synchronize changes done
     *                directly on the view with the model.
     */
    public void attachView(final Graph graph, final ViewFilter filter,
                           final boolean synchronize)
    {
        if (graph == null) {
            throw new IllegalArgumentException("null");
        }
        // A graph can be a view of only one model, as the model key marks ownership.
        if (graph.getDataMap(modelKey) != null) {
            throw new IllegalArgumentException("view already associated to a model");
        }
        createViewGraph(graph, graph.getFactory(), filter, synchronize, false);
    }

    private Graph createViewGraph(Graph viewGraph, final GraphCopier.Factory graphFactory,
                                  final ViewFilter viewFilter, final boolean synchronize, boolean transferModel)
    {
        // create view
        final TrackingFactory viewFactory = (graphFactory != null) ? new TrackingFactory(graphFactory) : defaultFactory;
        if (viewGraph == null) {
            viewGraph = viewFactory.createGraph();
        }
        // The view's own factory is the plain delegate. Tracking happens only through copy passes
        // made by this manager.
        viewGraph.setFactory(viewFactory.getDelegate());
        viewGraph.setProvider(modelKey, DataValues.wrap(graph));

        // create node/edge maps
        viewGraph.setProvider(model2ViewEdgesKey, MapWrapper.edgeMap(new WeakHashMap()));
        viewGraph.setProvider(model2ViewNodesKey, MapWrapper.nodeMap(new WeakHashMap()));
        viewGraph.setProvider(view2ModelEdgesKey, MapWrapper.edgeMap(new WeakHashMap()));
        viewGraph.setProvider(view2ModelNodesKey, MapWrapper.nodeMap(new WeakHashMap()));

        // Attached graphs keep their content and start with empty maps. Their elements are linked
        // only by linkNodes or linkEdges or by a later rebuild.
        if (transferModel) {
            // transfer model graph, filtered
            final FilteredCopier copier = new FilteredCopier(viewFactory, viewFilter);
            copier.copy(graph, viewGraph);
        }

        // register listeners
        if (synchronize) {
            viewGraph.addGraphListener(viewListener);
        }
        views.add(viewGraph);
        viewStates.put(viewGraph, new ViewState(viewFactory, viewFilter, synchronize));
        return viewGraph;
    }

    /**
     * Removes a view from the model
     *
     * @param view a view of the model.
     */
    public void removeView(final Graph view) {
        if (view == null) {
            return;
        }
        checkView(view);

        // unregister listeners and delete maps
        detachView(view);
        viewStates.remove(view);
        views.remove(view);
    }

    /**
     * Returns an iterator of the model's views
     *
     * @return an iterator that provides views according to {@link #createView(GraphCopier.Factory,ViewFilter,boolean)},
     * or {@link #attachView(Graph,ModelViewManager.ViewFilter,boolean)}
     */
    public Iterator viewIterator() {
        // A wrapper that blocks remove, so callers cannot drop views without clearing their state.
        return new Iterator() {
            private final Iterator iterator = views.iterator();

            public boolean hasNext() {
                return iterator.hasNext();
            }

            public Object next() {
                return iterator.next();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Returns an iterator of view edges for a given model edge
     *
     * @param edge the model edge
     * @return an iterator that provides edges according to {@link #modelEdgeToView(Edge,Graph)}
     */
    public Iterator viewEdges(final Edge edge) {
        return new ViewIterator() {
            Object viewOf(final Graph view) {
                return translateEdge(graph, edge, view);
            }
        };
    }

    /**
     * Returns an iterator of view nodes for a given model node
     *
     * @param node the model node
     * @return an iterator that provides nodes according to {@link #modelNodeToView(Node,Graph)}
     */
    public Iterator viewNodes(final Node node) {
        return new ViewIterator() {
            Object viewOf(final Graph view) {
                return translateNode(graph, node, view);
            }
        };
    }

    /**
     * Returns the current default factory
     */
    public GraphCopier.Factory getDefaultFactory() {
        return defaultFactory.getDelegate();
    }

    /**
     * Sets the default graph factory for this manager
     *
     * @param factory the factory to be used e.g. when no explicit factory is supplied when creating
     *                a new view.
     */
    public void setDefaultFactory(final GraphCopier.Factory factory) {
        defaultFactory = new TrackingFactory(factory);
    }

    /**
     * Tells which view edge represents the given model edge
     *
     * @param edge  the edge to be checked
     * @param view  the view to be used
     * @return the view edge if that edge is part of the view, or <code>null</code> otherwise
     */
    public Edge modelEdgeToView(final Edge edge, final Graph view) {
        checkView(view);
        return translateEdge(graph, edge, view);
    }

    /**
     * Tells which model edge represents the given view edge
     *
     * @param edge  the edge to be checked
     * @return the model edge if the view edge is part of a view, or <code>null</code> otherwise
     * @throws IllegalArgumentException if <code>edge</code> does not belong to a graph
     */
    public Edge viewEdgeToModel(final Edge edge) {
        final Graph view = edge.getGraph();
        if (view == null) {
            throw new IllegalArgumentException("view does not belong to a graph");
        }
        checkView(view);
        return translateEdge(view, edge, graph);
    }

    /**
     * Tells which view node represents the given model node
     *
     * @param node  the node to be checked
     * @param view  the view to be used
     * @return the view node if that node is part of the view, or <code>null</code> otherwise
     */
    public Node modelNodeToView(final Node node, final Graph view) {
        checkView(view);
        return translateNode(graph, node, view);
    }

    /**
     * Tells which model node represents the given view node
     *
     * @param node  the node to be checked
     * @return the model node if the view node is part of a view, or <code>null</code> otherwise
     * @throws IllegalArgumentException if <code>node</code> does not belong to a graph
     */
    public Node viewNodeToModel(final Node node) {
        final Graph view = node.getGraph();
        if (view == null) {
            throw new IllegalArgumentException("view does not belong to a graph");
        }
        checkView(view);
        return translateNode(view, node, graph);
    }

    /**
     * Creates a new node in the model graph
     *
     * @param consider flag that determines whether listeners of the model get notified.
     * @return a non-<code>null</code> reference of the new node
     */
    public Node createModelNode(boolean consider) {
        if (consider) {
            return graph.createNode();
        } else {
            // The previous state is restored rather than set to true, so calls nested inside a
            // suppressed section keep notification off.
            final boolean wasEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);    // suppress notification
                return graph.createNode();
            } finally {
                modelListener.setEnabled(wasEnabled);    // reset notification state
            }
        }
    }

    /**
     * Creates a new edge in the model graph
     *
     * @param source  the model graph's source node
     * @param target  the model graph's target node
     * @param consider flag that determines whether listeners of the model get notified.
     * @return a non-<code>null</code> reference of the new edge
     */
    public Edge createModelEdge(final Node source, final Node target, boolean consider) {
        if (source == null || target == null) {
            throw new IllegalArgumentException("null");
        }
        if (consider) {
            return graph.createEdge(source, target);
        } else {
            final boolean wasEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);    // suppress notification
                return graph.createEdge(source, target);
            } finally {
                modelListener.setEnabled(wasEnabled);    // reset notification state
            }
        }
    }

    /**
     * Creates a new node in a view graph
     *
     * @param view     an existing view of the model
     * @param consider flag that determines whether listeners of the view get notified.
     * @return a non-<code>null</code> reference of the new node
     */
    public Node createViewNode(final Graph view, boolean consider) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);
        // The view listener is changed only when the requested notification differs from the
        // view's synchronization mode. When they match, the view's normal listening already
        // behaves as asked.
        if (((ViewState) viewStates.get(view)).synced != consider) {
            final boolean wasEnabled = modelListener.isEnabled();
            Node node;
            // The listener is attached only for this one creation and removed afterwards, so an
            // unsynchronized view stays unsynchronized.
            if (consider) { // attach the view listener temporarily
                try {
                    view.addGraphListener(viewListener);
                    viewListener.setEnabled(true);
                    node = view.createNode();
                } finally {
                    viewListener.setEnabled(wasEnabled);
                    view.removeGraphListener(viewListener);
                }
            } else {
                try {
                    viewListener.setEnabled(false);
                    node = view.createNode();
                } finally {
                    viewListener.setEnabled(wasEnabled);
                }
            }
            return node;
        }
        return view.createNode();
    }

    /**
     * Creates a new edge in a view graph
     *
     * @param source  the view graph's source node
     * @param target  the view graph's target node
     * @param consider flag that determines whether listeners of the view get notified.
     * @return a non-<code>null</code> reference of the new edge
     */
    public Edge createViewEdge(final Node source, final Node target, boolean consider) {
        if (source == null || target == null) {
            throw new IllegalArgumentException("null");
        }
        Graph graph = source.getGraph();
        if (graph == null) {
            throw new IllegalArgumentException("source node does not belong to a graph");
        }
        checkView(graph);
        // The listener is added or removed temporarily so that consider takes precedence over the
        // view's synchronization mode for this single edge. The finally block restores the mode
        // even when creation throws.
        if (((ViewState) viewStates.get(graph)).synced != consider) {
            if (consider) { // attach the view listener temporarily
                try {
                    graph.addGraphListener(viewListener);
                    return graph.createEdge(source, target);
                } finally {
                    graph.removeGraphListener(viewListener);
                }
            } else { // detach the view listener temporarily
                try {
                    graph.removeGraphListener(viewListener);
                    return graph.createEdge(source, target);
                } finally {
                    graph.addGraphListener(viewListener);
                }
            }
        } else {
            return graph.createEdge(source, target);
        }
    }

    /**
     * Removes an edge from the model's graph
     *
     * @param edge    the edge to be removed
     * @param consider flag that determines whether listeners of the model get notified.
     */
    public void removeModelEdge(final Edge edge, boolean consider) {
        if (consider) {
            graph.removeEdge(edge);
        } else {
            final boolean wasEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);  // suppress notification
                graph.removeEdge(edge);
            } finally {
                modelListener.setEnabled(wasEnabled);
            }
        }
    }

    /**
     * Removes a node from the model's graph
     *
     * @param node    the node to be removed
     * @param consider flag that determines whether listeners of the model get notified.
     */
    public void removeModelNode(final Node node, boolean consider) {
        if (consider) {
            graph.removeNode(node);
        } else {
            final boolean wasEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);    // suppress notification
                graph.removeNode(node);
            } finally {
                modelListener.setEnabled(wasEnabled);    // reset notification state
            }
        }
    }

    /**
     * Removes an edge from a given view
     *
     * @param edge    the edge to be removed
     * @param consider flag that determines whether listeners of the view get notified.
     */
    public void removeViewEdge(final Edge edge, boolean consider) {
        final Graph graph = edge.getGraph();
        if (graph == null) {
            throw new IllegalArgumentException("edge does not belong to a graph");
        }
        checkView(graph);
        // Same temporary listener switch as in createViewEdge, here for removal.
        if (((ViewState) viewStates.get(graph)).synced != consider) {
            if (consider) { // attach the view listener temporarily
                try {
                    graph.addGraphListener(viewListener);
                    graph.removeEdge(edge);
                } finally {
                    graph.removeGraphListener(viewListener);
                }
            } else { // detach the view listener temporarily
                try {
                    graph.removeGraphListener(viewListener);
                    graph.removeEdge(edge);
                } finally {
                    graph.addGraphListener(viewListener);
                }
            }
        } else {
            graph.removeEdge(edge);
        }
    }

    /**
     * Removes a node from a given view
     *
     * @param node    the node to be removed
     * @param consider flag that determines whether listeners of the view get notified.
     */
    public void removeViewNode(final Node node, boolean consider) {
        final Graph graph = node.getGraph();
        if (graph == null) {
            throw new IllegalArgumentException("node does not belong to a graph");
        }
        checkView(graph);
        // Same temporary listener switch as in createViewEdge, here for node removal.
        if (((ViewState) viewStates.get(graph)).synced != consider) {
            if (consider) { // attach the view listener temporarily
                try {
                    graph.addGraphListener(viewListener);
                    graph.removeNode(node);
                } finally {
                    graph.removeGraphListener(viewListener);
                }
            } else { // detach the view listener temporarily
                try {
                    graph.removeGraphListener(viewListener);
                    graph.removeNode(node);
                } finally {
                    graph.addGraphListener(viewListener);
                }
            }
        } else {
            graph.removeNode(node);
        }
    }

    /**
     * Establishes a source/target node association between a view and the model
     *
     * @param modelNode the model's node
     * @param viewNode  the view's node
     */
    public void linkNodes(final Node modelNode, final Node viewNode) {
        // Both map directions are filled so translation works either way. An older link for either
        // element is overwritten, not cleared.
        if (modelNode.getGraph() != graph) {
            throw new IllegalArgumentException("model node not in model graph");
        }
        final Graph view = viewNode.getGraph();
        if (view == null) {
            throw new IllegalArgumentException("view node does not belong to a graph");
        }
        checkView(view);
        ((NodeMap) view.getDataMap(model2ViewNodesKey)).set(modelNode, viewNode);
        ((NodeMap) view.getDataMap(view2ModelNodesKey)).set(viewNode, modelNode);
    }

    /**
     * Establishes a source/target edge association between a view and the model
     *
     * @param modelEdge the model's edge
     * @param viewEdge  the view's edge
     */
    public void linkEdges(final Edge modelEdge, final Edge viewEdge) {
        if (modelEdge.getGraph() != graph) {
            throw new IllegalArgumentException("model edge not in model graph");
        }
        final Graph view = viewEdge.getGraph();
        if (view == null) {
            throw new IllegalArgumentException("view edge does not belong to a graph");
        }
        checkView(view);
        ((EdgeMap) view.getDataMap(model2ViewEdgesKey)).set(modelEdge, viewEdge);
        ((EdgeMap) view.getDataMap(view2ModelEdgesKey)).set(viewEdge, modelEdge);
    }

    /**
     * Rebuilds all views from the model
     */
    public void refreshAll() {
        applyViewChange(new RebuildAction(graph));
    }

    /**
     * Reloads a given view from the model
     *
     * @param view an existing view of the model
     */
    public void reloadView(final Graph view) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);

        // Turning the view listener off keeps the rebuild from being sent back to the model. It is
        // turned back on afterwards whatever its earlier state was.
        viewListener.setEnabled(false);
        final RebuildAction action = new RebuildAction(graph);
        // A rebuild owned by the model accepts every view, so the view is always rebuilt here.
        if (action.accepts(view)) {
            action.apply(view);
        }
        viewListener.setEnabled(true);
    }

    /**
     * Rebuilds the model and the other views from a given view.
     *
     * @param view an existing view of the model
     */
    public void rebuildView(final Graph view) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);
        applyModelChange(new RebuildAction(view));
    }

    /**
     * Tells whether a given view is synchronized
     *
     * @param view an existing view of the model
     */
    public boolean isSynchronized(final Graph view) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);
        return ((ViewState) viewStates.get(view)).synced;
    }

    /**
     * Sets whether changes to a given view are immediately
     * synchronized with the model.
     *
     * @param view an existing view of the model
     * @param flag the new synchronization mode.
     */
    public void setSynchronized(final Graph view, final boolean flag) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);
        final ViewState state = (ViewState) viewStates.get(view);
        if (state.synced != flag) {
            if (flag) {
                view.addGraphListener(viewListener);
            } else {
                view.removeGraphListener(viewListener);
            }
            state.synced = flag;
        }
    }

    /**
     * Returns the view filter used for a given view
     *
     * @param view an existing view of the model
     */
    public ViewFilter getFilter(final Graph view) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);
        return ((ViewState) viewStates.get(view)).filter;
    }

    /**
     * Sets the view filter for a given view
     *
     * @param view   an existing view of the model
     * @param filter the filter to be used.
     */
    public void setFilter(final Graph view, final ViewFilter filter) {
        if (view == null) {
            throw new IllegalArgumentException("null");
        }
        checkView(view);
        ((ViewState) viewStates.get(view)).filter = filter;
    }

    /**
     * Unregisters all listeners and deletes all graph maps
     */
    public void dispose() {
        // After dispose, the model has no manager entry, so getManager creates a new one.
        graph.removeGraphListener(modelListener);
        graph.removeDataProvider(managerKey);
        for (final Iterator it = views.iterator(); it.hasNext();) {
            final Graph view = (Graph) it.next();
            detachView(view);
        }
        viewStates.clear();
        views.clear();
    }

    /**
     * Unregisters all listeners and deletes the view maps
     */
    private void detachView(final Graph view) {
        view.removeGraphListener(viewListener);
        view.removeDataProvider(modelKey);
        view.removeDataProvider(model2ViewEdgesKey);
        view.removeDataProvider(model2ViewNodesKey);
        view.removeDataProvider(view2ModelEdgesKey);
        view.removeDataProvider(view2ModelNodesKey);
    }

    /**
     * Applies a change to the model graph and all views
     *
     * @param action the action to be applied
     */
    private void applyModelChange(final Action2 action) {
        modelListener.setEnabled(false);
        graph.firePreEvent();
        // fork both applies the change to the model and returns an action whose element lists
        // refer to the model's elements, which is what the views need to translate.
        final DelegatingAction newAction = new DelegatingAction(((BaseAction) action).owner, action.fork(graph));
        graph.firePostEvent();
        modelListener.setEnabled(true);
        applyViewChange(newAction);
    }

    /**
     * Applies a change not affecting the model to all views
     *
     * @param action the action to be applied
     */
    private void applyViewChange(final Action2 action) {
        viewListener.setEnabled(false);
        for (final Iterator it = views.iterator(); it.hasNext();) {
            final Graph view = (Graph) it.next();
            if (action.accepts(view)) {
                view.firePreEvent();
                action.apply(view);
                view.firePostEvent();
            }
        }
        viewListener.setEnabled(true);
    }

    /**
     * Returns the copy factory for a given graph
     */
    private GraphCopier.Factory factoryFor(final Graph graph) {
        // The model always uses modelCopier. A view without stored state falls back to
        // defaultFactory.
        if (graph == this.graph) {
            return modelCopier;
        }
        final ViewState state = (ViewState) viewStates.get(graph);
        return (state != null && state.copier != null) ? state.copier : defaultFactory;
    }

    /**
     * Returns the filter for a given view
     */
    private ViewFilter filterFor(final Graph graph) {
        // The model is never filtered.
        if (graph == this.graph) {
            return null;
        }
        final ViewState state = (ViewState) viewStates.get(graph);
        return (state != null) ? state.filter : null;
    }

    /**
     * Returns the node of the target graph that corresponds to a node of the source graph,
     * or null if there is none in the target graph.
     */
    private Node translateNode(final Graph source, final Node node, final Graph target) {
        // The lookup maps can hold elements that have since been removed from the target or moved
        // to another graph. Only an image that currently lives in the target is returned.
        final Node result = translateNodeChecked(source, node, target);
        return (result != null && result.getGraph() == target) ? result : null;
    }

    /**
     * Looks up the image of a source node for the target graph, or null.
     */
    private Node translateNodeChecked(final Graph source, final Node node, final Graph target) {
        if (source == graph) {
            return (Node) target.getDataMap(model2ViewNodesKey).get(node);
        }
        if (target == graph) {
            return (Node) source.getDataMap(view2ModelNodesKey).get(node);
        }
        // View-to-view lookup goes through the model: source view to model element, then model
        // element to target view. It yields null when either step has no entry.
        return (Node) target.getDataMap(model2ViewNodesKey).get(source.getDataMap(view2ModelNodesKey).get(node));
    }

    /**
     * Returns the edge of the target graph that corresponds to an edge of the source graph,
     * or null if there is none in the target graph.
     */
    private Edge translateEdge(final Graph source, final Edge edge, final Graph target) {
        final Edge result = translateEdgeChecked(source, edge, target);
        return (result != null && result.getGraph() == target) ? result : null;
    }

    /**
     * Looks up the image of a source edge for the target graph, or null.
     */
    private Edge translateEdgeChecked(final Graph source, final Edge edge, final Graph target) {
        if (source == graph) {
            return (Edge) target.getDataMap(model2ViewEdgesKey).get(edge);
        }
        if (target == graph) {
            return (Edge) source.getDataMap(view2ModelEdgesKey).get(edge);
        }
        // Same two-step route through the model as for nodes.
        return (Edge) target.getDataMap(model2ViewEdgesKey).get(source.getDataMap(view2ModelEdgesKey).get(edge));
    }

    /**
     * Tests whether a graph is a view of the model
     *
     * @throws IllegalArgumentException if the graph is no view of the model
     */
    private void checkView(final Graph view) {
        if (!viewStates.containsKey(view)) {
            throw new IllegalArgumentException("not a view of model");
        }
    }

    /**
     * Returns the manager instance for a given model
     *
     * @param model    the single model of that manager
     * @return a non-<code>null</code> type.
     */
    public static ModelViewManager getManager(final Graph model) {
        if (model == null) {
            throw new IllegalArgumentException("null");
        }
        // One manager per model is stored on the model itself, so repeated calls return the same
        // instance until dispose removes the entry.
        final DataMap provider = model.getDataMap(managerKey);
        if (provider != null) {
            return (ModelViewManager) provider.get(model);
        }
        final ModelViewManager manager = new ModelViewManager(model);
        model.setProvider(managerKey, DataValues.wrap(manager));
        return manager;
    }

    /**
     * Selects the part of the model that a view shows.
     */
    public interface ViewFilter {

        /** Tells whether a node is copied into the view. */
        boolean matchesNode(Node node);

        /** Tells whether an edge is copied into the view. */
        boolean matchesEdge(Edge edge);

        /** Tells whether the removal of a node is passed on to the view. */
        boolean acceptsNode(Node node);

        /** Tells whether the removal of an edge is passed on to the view. */
        boolean acceptsEdge(Edge edge);
    }

    /**
     * Mutable per-view settings. The filter and the synchronization flag can change after the view
     * is created.
     */
    private static final class ViewState {
        TrackingFactory copier;
        ViewFilter filter;
        boolean synced;

        ViewState(final TrackingFactory copier, final ViewFilter filter, final boolean synced) {
            this.copier = copier;
            this.filter = filter;
            this.synced = synced;
        }
    }

    /**
     * Lazily skips views in which the element has no image, so next() yields only real images.
     * hasPending buffers one found image between hasNext and next.
     */
    private abstract class ViewIterator implements Iterator {
        private final Iterator views;
        private boolean hasPending;
        private Object pending;

        ViewIterator() {
            this.views = ModelViewManager.this.views.iterator();
        }

        public boolean hasNext() {
            if (!hasPending) {
                advance();
            }
            return hasPending;
        }

        public Object next() {
            if (!hasPending) {
                advance();
            }
            if (hasPending) {
                hasPending = false;
                return pending;
            } else {
                throw new NoSuchElementException();
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        abstract Object viewOf(final Graph view);

        private void advance() {
            while (views.hasNext() && !hasPending) {
                final Object next = viewOf((Graph) views.next());
                if (next != null) {
                    pending = next;
                    hasPending = true;
                }
            }
        }
    }

    private interface ActionHandler {

        void handle(final Action2 action);

    }

    private interface Action2 {

        public boolean accepts(final Graph view);

        public Action2 fork(final Graph view);

        public void apply(final Graph view);
    }

    /**
     * The owner is the graph where a change came from. accepts() keeps an action from being
     * applied back to its source.
     */
    private abstract static class BaseAction implements Action2 {
        final Graph owner;

        BaseAction(final Graph owner) {
            this.owner = owner;
        }

        public boolean accepts(final Graph view) {
            return view != owner;
        }

    }

    private abstract static class EdgeAction extends BaseAction {
        final EdgeList edgeList;

        EdgeAction(final Graph owner) {
            super(owner);
            this.edgeList = new EdgeList();
        }

        EdgeAction(final Graph owner, final Edge edge) {
            super(owner);
            this.edgeList = new EdgeList(edge);
        }

        void addEdge(final Edge edge) {
            edgeList.add(edge);
        }
    }

    private abstract static class NodeAction extends BaseAction {
        final NodeQueue nodeList;

        NodeAction(final Graph owner) {
            super(owner);
            this.nodeList = new NodeQueue();
        }

        NodeAction(final Graph owner, final Node node) {
            super(owner);
            this.nodeList = new NodeQueue(node);
        }

        NodeAction(final Graph owner, final NodeQueue list) {
            super(owner);
            this.nodeList = list;
        }

        void addNode(final Node node) {
            nodeList.add(node);
        }
    }

    private final class EventDispatcher implements GraphListener {
        private final ActionHandler callback;
        private boolean enabled;

        EventDispatcher(final ActionHandler callback) {
            this.callback = callback;
            this.enabled = true;
        }

        /**
         * Events are ignored while the dispatcher is disabled or when they come from a graph this
         * manager does not manage. Each handled event type becomes one action holding the affected
         * element or list. Other event types are dropped.
         */
        public void onEvent(final GraphEvent event) {
            if (!enabled || !isManagedGraph(event.getGraph())) {
                return;
            }
            switch (event.getType()) {
                case 0:
                    callback.handle(new NodeCreator(event.getGraph(), (Node) event.getData()));
                    break;
                case 1:
                    callback.handle(new EdgeCreator(event.getGraph(), (Edge) event.getData()));
                    break;
                case 3:
                    callback.handle(new ViewNodeRemover(event.getGraph(), (Node) event.getData()));
                    break;
                case 5:
                    callback.handle(new ViewEdgeRemover(event.getGraph(), (Edge) event.getData()));
                    break;
                case 6:
                    callback.handle(new NodeAdder(event.getGraph(), (Node) event.getData()));
                    break;
                case 7:
                    callback.handle(new EdgeAdder(event.getGraph(), (Edge) event.getData()));
                    break;
                case 9:
                    callback.handle(new EdgeSyncAction(event.getGraph(), (Edge) event.getData()));
                    break;
                case 10:
                    callback.handle(new NodeSyncAction(event.getGraph(), (NodeQueue) event.getData()));
                    break;
                case 11:
                    callback.handle(new ViewNodeRemover(event.getGraph(), (NodeQueue) event.getData()));
                    break;
            }
        }

        boolean isEnabled() {
            return enabled;
        }

        void setEnabled(final boolean flag) {
            enabled = flag;
        }

        /**
         * A view counts as managed until removeView or dispose drops its state.
         */
        private boolean isManagedGraph(final Graph graph) {
            return (graph == ModelViewManager.this.graph) ||
                    viewStates.containsKey(graph);
        }
    }

    private final class EdgeCreator extends EdgeAction {
        EdgeCreator(final Graph owner) {
            super(owner);
        }

        EdgeCreator(final Graph owner, final Edge edge) {
            super(owner, edge);
        }

        public Action2 fork(final Graph view) {
            final EdgeCreator action = new EdgeCreator(view);
            createEdges(view, action);
            return action;
        }

        public void apply(final Graph view) {
            createEdges(view, null);
        }

        private void createEdges(final Graph view, final EdgeCreator action) {
            final GraphCopier.Factory copier = factoryFor(view);
            final ViewFilter filter = filterFor(view);
            final FilteredCopier filteredCopier = new FilteredCopier(copier, filter);

            filteredCopier.copyEdgeSet(owner, edgeList.cursor(), view,
                    (action != null) ? action.edgeList : null);
        }
    }

    private final class NodeCreator extends NodeAction {
        NodeCreator(final Graph owner) {
            super(owner);
        }

        NodeCreator(final Graph owner, final Node node) {
            super(owner, node);
        }

        public Action2 fork(final Graph view) {
            final NodeCreator action = new NodeCreator(view);
            createNodes(view, action);
            return action;
        }

        public void apply(final Graph view) {
            createNodes(view, null);
        }

        private void createNodes(final Graph view, final NodeCreator action) {
            final GraphCopier.Factory copier = factoryFor(view);
            final ViewFilter filter = filterFor(view);
            final FilteredCopier filteredCopier = new FilteredCopier(copier, filter);

            filteredCopier.copyNodeSet(owner, nodeList.cursor(), view,
                    (action != null) ? action.nodeList : null);
        }
    }

    private final class EdgeAdder extends EdgeAction {
        EdgeAdder(final Graph owner) {
            super(owner);
        }

        EdgeAdder(final Graph owner, final Edge edge) {
            super(owner, edge);
        }

        public Action2 fork(final Graph view) {
            final EdgeAdder action = new EdgeAdder(view);
            addEdges(view, action);
            return action;
        }

        public void apply(final Graph view) {
            addEdges(view, null);
        }

        private void addEdges(final Graph view, final EdgeAdder action) {
            EdgeList copies = null;
            for (EdgeCursor ec = edgeList.cursor(); ec.ok(); ec.next()) {
                final Edge edge = ec.edge();
                // Three cases per edge. If a copy exists but has been removed from its graph and
                // both its endpoints are in this view, it is restored, which keeps the existing
                // model-view link. If it is detached with endpoints elsewhere, or it sits in
                // another graph, or it has no copy at all, a fresh copy is made.
                final Edge edgeCopy = translateEdgeChecked(owner, edge, view);
                if (edgeCopy != null) {
                    if (edgeCopy.getGraph() == null) {
                        final Node targetNewSource = edgeCopy.source();
                        final Node targetNewTarget = edgeCopy.target();
                        if (targetNewSource != null && targetNewSource.getGraph() == view &&
                                targetNewTarget != null && targetNewTarget.getGraph() == view) {
                            view.addEdge(edgeCopy);
                        } else {
                            if (copies == null) {
                                copies = new EdgeList();
                            }
                            copies.add(edge);
                        }
                    } else if (edgeCopy.getGraph() != view) {
                        if (copies == null) {
                            copies = new EdgeList();
                        }
                        copies.add(edge);
                    }
                } else {
                    if (copies == null) {
                        copies = new EdgeList();
                    }
                    copies.add(edge);
                }
            }
            if (copies != null) {
                final GraphCopier.Factory copier = factoryFor(view);
                final ViewFilter filter = filterFor(view);
                final FilteredCopier filteredCopier = new FilteredCopier(copier, filter);
                filteredCopier.copyEdgeSet(owner, copies.cursor(), view, null);
            }

            // When forking onto the model, the resulting action lists the model-side edges,
            // restored and new alike, for the views to apply.
            if (action != null) {
                for (EdgeCursor ec = edgeList.cursor(); ec.ok(); ec.next()) {
                    final Edge edgeCopy = translateEdge(owner, ec.edge(), view);
                    if (edgeCopy != null) {
                        action.addEdge(edgeCopy);
                    }
                }
            }
        }
    }

    private final class NodeAdder extends NodeAction {
        NodeAdder(final Graph owner) {
            super(owner);
        }

        NodeAdder(final Graph owner, final Node node) {
            super(owner, node);
        }

        public Action2 fork(final Graph view) {
            final NodeAdder action = new NodeAdder(view);
            addNodes(view, action);
            return action;
        }

        public void apply(final Graph view) {
            addNodes(view, null);
        }

        private void addNodes(final Graph view, final NodeAdder action) {

            NodeQueue missing = null;
            for (NodeCursor nc = nodeList.cursor(); nc.ok(); nc.next()) {
                final Node node = nc.node();
                // A detached copy is reinserted as is. A copy in another graph, or no copy, is
                // collected and copied again.
                final Node nodeCopy = translateNodeChecked(owner, node, view);
                if (nodeCopy != null) {
                    if (nodeCopy.getGraph() == null) {
                        view.addNode(nodeCopy);
                    } else if (nodeCopy.getGraph() != view) {
                        if (missing == null) {
                            missing = new NodeQueue();
                        }
                        missing.add(node);
                    }
                } else {
                    if (missing == null) {
                        missing = new NodeQueue();
                    }
                    missing.add(node);
                }
            }
            if (missing != null) {
                // found "orphans": copy & insert
                final GraphCopier.Factory copier = factoryFor(view);
                final ViewFilter filter = filterFor(view);
                final FilteredCopier filteredCopier = new FilteredCopier(copier, filter);
                filteredCopier.copyNodeSet(owner, missing.cursor(), view, null);
            }

            if (action != null) {
                for (NodeCursor nc = nodeList.cursor(); nc.ok(); nc.next()) {
                    final Node nodeCopy = translateNode(owner, nc.node(), view);
                    if (nodeCopy != null) {
                        action.addNode(nodeCopy);
                    }
                }
            }
        }
    }

    private final class ViewEdgeRemover extends EdgeAction {
        ViewEdgeRemover(final Graph owner) {
            super(owner);
        }

        ViewEdgeRemover(final Graph owner, final Edge edge) {
            super(owner, edge);
        }

        public Action2 fork(final Graph view) {
            final ViewEdgeRemover action = new ViewEdgeRemover(view);
            removeEdges(view, action);
            return action;
        }

        public void apply(final Graph view) {
            removeEdges(view, null);
        }

        private void removeEdges(final Graph view, final ViewEdgeRemover action) {
            final ViewFilter filter = filterFor(view);
            for (EdgeCursor ec = edgeList.cursor(); ec.ok(); ec.next()) {
                // The filter's accepts methods decide whether a removal is passed on. With no
                // filter, which is always the case for the model, every removal is passed on.
                if (filter == null || filter.acceptsEdge(ec.edge())) {
                    final Edge edge = translateEdge(owner, ec.edge(), view);
                    if (edge != null) {
                        view.removeEdge(edge);
                        if (action != null) {
                            action.addEdge(edge);
                        }
                    }
                }
            }
        }
    }

    private final class ViewNodeRemover extends NodeAction {
        ViewNodeRemover(final Graph owner) {
            super(owner);
        }

        ViewNodeRemover(final Graph owner, final Node node) {
            super(owner, node);
        }

        ViewNodeRemover(final Graph owner, final NodeQueue list) {
            super(owner, list);
        }

        public Action2 fork(final Graph view) {
            final ViewNodeRemover action = new ViewNodeRemover(view);
            removeNodes(view, action);
            return action;
        }

        public void apply(final Graph view) {
            removeNodes(view, null);
        }

        private void removeNodes(final Graph view, final ViewNodeRemover action) {
            final ViewFilter filter = filterFor(view);
            for (NodeCursor nc = nodeList.cursor(); nc.ok(); nc.next()) {
                // Only nodes that currently have an image in this view are removed and recorded.
                if (filter == null || filter.acceptsNode(nc.node())) {
                    final Node node = translateNode(owner, nc.node(), view);
                    if (node != null) {
                        view.removeNode(node);
                        if (action != null) {
                            action.addNode(node);
                        }
                    }
                }
            }
        }
    }

    private final class EdgeSyncAction extends EdgeAction {
        EdgeSyncAction(final Graph owner) {
            super(owner);
        }

        EdgeSyncAction(final Graph owner, final Edge edge) {
            super(owner, edge);
        }

        public void apply(final Graph view) {
            syncEdges(view, null);
        }

        public Action2 fork(final Graph view) {
            final EdgeSyncAction action = new EdgeSyncAction(view);
            syncEdges(view, action);
            return action;
        }

        /**
         * Reconnects each view copy to the current images of the owner edge's endpoints. If an
         * endpoint has no image in this view, for example because it was filtered out, the copy is
         * removed instead. Only reconnected edges go into a forked action.
         */
        private void syncEdges(final Graph view, final EdgeSyncAction action) {
            for (EdgeCursor ec = edgeList.cursor(); ec.ok(); ec.next()) {
                final Edge edge = ec.edge();
                final Edge copy = translateEdge(owner, edge, view);
                if (copy != null) {
                    final Node copySource = translateNode(owner, edge.source(), view);
                    final Node copyTarget = translateNode(owner, edge.target(), view);

                    if (copySource != null && copyTarget != null) {
                        view.changeEdge(copy, copySource, copyTarget);
                        if (action != null) {
                            action.addEdge(copy);
                        }
                    } else {
                        view.removeEdge(copy);
                    }
                }
            }
        }
    }

    private final class NodeSyncAction extends NodeAction {
        NodeSyncAction(final Graph owner) {
            super(owner);
        }

        NodeSyncAction(final Graph owner, final NodeQueue list) {
            super(owner, list);
        }

        public void apply(final Graph view) {
            syncNodes(view, null);
        }

        public Action2 fork(final Graph view) {
            final NodeSyncAction action = new NodeSyncAction(view);
            syncNodes(view, action);
            return action;
        }

        /**
         * First pass: nodes from the event are re-added if their image is detached, and marked for
         * copying if they have no image in this view. orphans holds all event nodes, so the second
         * pass only handles edges whose two ends are both in the event's set.
         */
        private void syncNodes(final Graph view, final NodeSyncAction action) {
            final HashSet orphans = new HashSet();
            final NodeQueue viewNodesToModel = new NodeQueue();
            for (NodeCursor nc = nodeList.cursor(); nc.ok(); nc.next()) {
                final Node modelNode = nc.node();
                orphans.add(modelNode);
                final Node viewNode = translateNodeChecked(owner, modelNode, view);
                if (viewNode != null) {
                    if (viewNode.getGraph() == null) {
                        view.addNode(viewNode);
                        if (action != null) {
                            action.addNode(viewNode);
                        }
                    } else if (viewNode.getGraph() != view) {
                        viewNodesToModel.add(modelNode);
                    }
                } else {
                    viewNodesToModel.add(modelNode);
                }
            }
            final HashSet visited = new HashSet();
            final EdgeList viewEdgesToModel = new EdgeList();
            // visited keeps an edge between two event nodes from being handled twice, once from
            // each endpoint.
            for (NodeCursor nc = nodeList.cursor(); nc.ok(); nc.next()) {
                for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
                    final Edge modelEdge = ec.edge();
                    if (!visited.contains(modelEdge)) {
                        if (orphans.contains(modelEdge.opposite(nc.node()))) {
                            visited.add(modelEdge);
                            final Edge viewEdge = translateEdge(owner, modelEdge, view);
                            if (viewEdge != null) {
                                if (viewEdge.getGraph() == null) {
                                    final Node targetNewSource = viewEdge.source();
                                    final Node targetNewTarget = viewEdge.target();
                                    // A detached edge copy is restored only when both its
                                    // endpoints are already in this view. Otherwise the model edge
                                    // is copied again.
                                    if (targetNewSource != null && targetNewSource.getGraph() == view &&
                                            targetNewTarget != null && targetNewTarget.getGraph() == view) {
                                        view.addEdge(viewEdge);
                                    } else {
                                        viewEdgesToModel.add(modelEdge);
                                    }
                                } else if (viewEdge.getGraph() != view) {
                                    viewEdgesToModel.add(modelEdge);
                                }
                            } else {
                                viewEdgesToModel.add(modelEdge);
                            }
                        }
                    }
                }
            }

            final GraphCopier.Factory copier = factoryFor(view);
            final ViewFilter filter = filterFor(view);
            final FilteredCopier filteredCopier = new FilteredCopier(copier, filter);
            // Nodes and edges are copied in one pass, so edges can reach nodes that are copied in
            // the same pass through the node map.
            filteredCopier.copySelection(owner, viewNodesToModel.cursor(),
                    viewEdgesToModel.cursor(), view, (action != null) ? action.nodeList : null, null);
        }
    }

    private final class RebuildAction extends BaseAction {
        RebuildAction(final Graph owner) {
            super(owner);
        }

        /**
         * Rebuilds the model from the view. The returned action is owned by the model, so every
         * other view, but not the model, is then rebuilt from the model.
         */
        public Action2 fork(final Graph view) {
            rebuild(view);
            return new RebuildAction(view);
        }

        public void apply(final Graph view) {
            rebuild(view);
        }

        private void rebuild(final Graph view) {
            // The filter applies only when rebuilding from the model. When a view is the owner,
            // the model is rebuilt without filtering, as it must mirror the whole view.
            final ViewFilter filter = (owner == graph) ? filterFor(view) : null;

            // Stale nodes are collected first and removed afterwards, so the node cursor is not
            // changed while it is being walked. Removing the nodes first also drops their edges
            // before the edge scan.
            final NodeQueue deadWood = new NodeQueue();
            for (NodeCursor nc = view.nodes(); nc.ok(); nc.next()) {
                final Node node = translateNode(view, nc.node(), owner);
                if (node == null || (filter != null && !filter.matchesNode(node))) {
                    deadWood.add(nc.node());
                }
            }
            for (NodeCursor nc = deadWood.cursor(); nc.ok(); nc.next()) {
                view.removeNode(nc.node());
            }

            final EdgeList deadEdgesWood = new EdgeList();
            for (EdgeCursor ec = view.edges(); ec.ok(); ec.next()) {
                final Edge edge = translateEdge(view, ec.edge(), owner);
                if (edge == null || (filter != null && !filter.matchesEdge(edge))) {
                    deadEdgesWood.add(ec.edge());
                }
            }
            for (EdgeCursor ec = deadEdgesWood.cursor(); ec.ok(); ec.next()) {
                view.removeEdge(ec.edge());
            }

            // After pruning, every owner element that passes the filter and has no image in the
            // view is copied. Edges to existing nodes are resolved by mapNode through translation.
            final NodeQueue missingNodes = new NodeQueue();
            for (NodeCursor nc = owner.nodes(); nc.ok(); nc.next()) {
                if (translateNode(owner, nc.node(), view) == null) {
                    if (filter == null || filter.matchesNode(nc.node())) {
                        missingNodes.add(nc.node());
                    }
                }
            }

            final EdgeList missingEdges = new EdgeList();
            for (EdgeCursor ec = owner.edges(); ec.ok(); ec.next()) {
                if (translateEdge(owner, ec.edge(), view) == null) {
                    if (filter == null || filter.matchesEdge(ec.edge())) {
                        missingEdges.add(ec.edge());
                    }
                }
            }

            final GraphCopier.Factory copier = factoryFor(view);
            final FilteredCopier copyAction = new FilteredCopier(copier, filter);
            copyAction.copySelection(owner, missingNodes.cursor(), missingEdges.cursor(), view, null, null);
        }
    }

    /**
     * Replaces the owner of a forked action with the originating view, while its element lists
     * still refer to the model.
     */
    private static final class DelegatingAction extends BaseAction {
        private final Action2 delegate;

        DelegatingAction(final Graph owner, final Action2 action) {
            super(owner);
            delegate = action;
        }

        public Action2 fork(final Graph view) {
            return delegate.fork(view);
        }

        public void apply(final Graph view) {
            delegate.apply(view);
        }
    }

    /**
     * Wraps a copy factory and records which elements it copies during one copy pass, so that
     * postCopyGraphData can link them in the model-view maps.
     */
    private final class TrackingFactory implements GraphCopier.Factory {
        private final GraphCopier.Factory delegate;
        private EdgeList addedEdges;
        private NodeQueue addedNodes;

        TrackingFactory(final GraphCopier.Factory factory) {
            // A null factory gets a default factory, so the delegate is never null.
            delegate = (factory != null) ? factory : createDefaultFactory();
            this.addedEdges = null;
            this.addedNodes = null;
        }

        public Node copyNode(final Graph target, final Node node) {
            // addedNodes exists only between preCopyGraphData and postCopyGraphData. A copyNode
            // call outside that window would dereference null.
            addedNodes.add(node);
            return delegate.copyNode(target, node);
        }

        public Edge copyEdge(final Graph target, final Node source, final Node target2, final Edge edge) {
            // As with copyNode, this is only valid inside a copy pass that preCopyGraphData has
            // opened.
            addedEdges.add(edge);
            return delegate.copyEdge(target, source, target2, edge);
        }

        public Graph createGraph() {
            return delegate.createGraph();
        }

        public void preCopyGraphData(final Graph source, final Graph target) {
            delegate.preCopyGraphData(source, target);
            // The tracking lists are created after the delegate's pre-copy hook. Each copy pass
            // therefore records only its own elements.
            addedEdges = new EdgeList();
            addedNodes = new NodeQueue();
        }

        /**
         * Fills the model-to-view and view-to-model maps for every element copied since
         * preCopyGraphData. There are three directions. When the model is the source, the target
         * view's maps are filled. When the model is the target, the source view's maps are filled.
         * Between two views, the model element is found through the source view's map and then
         * linked to the new copy in the target view. The maps must be filled before the delegate's
         * post-copy hook runs, so that translation already works for newly copied elements.
         */
        public void postCopyGraphData(final Graph source, final Graph target,
                                      final Map nodeMap, final Map edgeMap) {
            final boolean isModelSource = source == graph;
            final boolean isModelTarget = target == graph;

            // update maps
            if (!addedNodes.isEmpty()) {
                if (isModelSource) {
                    final NodeMap modelToView = (NodeMap) target.getDataMap(model2ViewNodesKey);
                    final NodeMap viewToModel = (NodeMap) target.getDataMap(view2ModelNodesKey);
                    for (NodeCursor nc = addedNodes.cursor(); nc.ok(); nc.next()) {
                        final Node node = nc.node();
                        final Object copy = nodeMap.get(node);
                        modelToView.set(node, copy);
                        viewToModel.set(copy, node);
                    }
                } else if (isModelTarget) {
                    final NodeMap modelToView = (NodeMap) source.getDataMap(model2ViewNodesKey);
                    final NodeMap viewToModel = (NodeMap) source.getDataMap(view2ModelNodesKey);
                    for (NodeCursor nc = addedNodes.cursor(); nc.ok(); nc.next()) {
                        final Node node = nc.node();
                        final Object copy = nodeMap.get(node);
                        modelToView.set(copy, node);
                        viewToModel.set(node, copy);
                    }
                } else {
                    final DataMap sourceV2M = source.getDataMap(view2ModelNodesKey);
                    final NodeMap targetM2V = (NodeMap) target.getDataMap(model2ViewNodesKey);
                    final NodeMap targetV2M = (NodeMap) target.getDataMap(view2ModelNodesKey);
                    for (NodeCursor nc = addedNodes.cursor(); nc.ok(); nc.next()) {
                        // In the view-to-view case, m is the model element behind the source
                        // view's element. The target view is linked to that model element, so both
                        // views share one model element as their hub.
                        final Object m = sourceV2M.get(nc.node());
                        final Object v = nodeMap.get(nc.node());
                        targetM2V.set(m, v);
                        targetV2M.set(v, m);
                    }
                }
            }

            if (!addedEdges.isEmpty()) {
                if (isModelSource) {
                    final EdgeMap modelToView = (EdgeMap) target.getDataMap(model2ViewEdgesKey);
                    final EdgeMap viewToModel = (EdgeMap) target.getDataMap(view2ModelEdgesKey);
                    for (EdgeCursor ec = addedEdges.cursor(); ec.ok(); ec.next()) {
                        final Edge edge = ec.edge();
                        final Object copy = edgeMap.get(edge);
                        modelToView.set(edge, copy);
                        viewToModel.set(copy, edge);
                    }
                } else if (isModelTarget) {
                    final EdgeMap modelToView = (EdgeMap) source.getDataMap(model2ViewEdgesKey);
                    final EdgeMap viewToModel = (EdgeMap) source.getDataMap(view2ModelEdgesKey);
                    for (EdgeCursor ec = addedEdges.cursor(); ec.ok(); ec.next()) {
                        final Edge edge = ec.edge();
                        final Object copy = edgeMap.get(edge);
                        modelToView.set(copy, edge);
                        viewToModel.set(edge, copy);
                    }
                } else {
                    final EdgeMap sourceV2M = (EdgeMap) source.getDataMap(view2ModelEdgesKey);
                    final EdgeMap targetM2V = (EdgeMap) target.getDataMap(model2ViewEdgesKey);
                    final EdgeMap targetV2M = (EdgeMap) target.getDataMap(view2ModelEdgesKey);
                    for (EdgeCursor ec = addedEdges.cursor(); ec.ok(); ec.next()) {
                        final Object m = sourceV2M.get(ec.edge());
                        final Object v = edgeMap.get(ec.edge());
                        targetM2V.set(m, v);
                        targetV2M.set(v, m);
                    }
                }
            }

            // Clearing the lists marks the end of the copy pass. Any later copyNode or copyEdge
            // call without a new preCopyGraphData fails at once instead of leaking into the next
            // pass.
            addedNodes = null;
            addedEdges = null;

            delegate.postCopyGraphData(source, target, nodeMap, edgeMap);
        }


        GraphCopier.Factory getDelegate() {
            return delegate;
        }

        private GraphCopier.Factory createDefaultFactory() {
            return new DefaultCopyFactory();
        }
    }

    private final class FilteredCopier extends GraphCopier {
        private final ViewFilter filter;

        FilteredCopier(final GraphCopier.Factory factory, final ViewFilter filter) {
            super(factory);
            this.filter = filter;
        }

        /**
         * Restricts whole-graph copies, as in createViewGraph, to the elements the filter matches.
         * A null filter copies everything.
         */
        protected NodeCursor copyNodes(final Graph source) {
            final NodeQueue result = new NodeQueue();
            for (NodeCursor nc = source.nodes(); nc.ok(); nc.next()) {
                final Node node = nc.node();
                if (filter == null || filter.matchesNode(node)) {
                    result.add(node);
                }
            }
            return result.cursor();
        }


        protected EdgeCursor copyEdges(final Graph source) {
            final EdgeList result = new EdgeList();
            for (EdgeCursor ec = source.edges(); ec.ok(); ec.next()) {
                final Edge edge = ec.edge();
                if (filter == null || filter.matchesEdge(edge)) {
                    result.add(edge);
                }
            }
            return result.cursor();
        }

        void copyNodeSet(
                final Graph source, final NodeCursor nc, final Graph target, final NodeQueue copies) {
            copySelection(factory(), source, nc, null, target, copies, null);
        }

        void copyEdgeSet(
                final Graph source, final EdgeCursor ec, final Graph target, final EdgeList copies) {
            copySelection(factory(), source, null, ec, target, null, copies);
        }

        void copySelection(
                final Graph source, final NodeCursor nc, final EdgeCursor ec,
                final Graph target, final NodeQueue nodeCopies, final EdgeList edgeCopies) {
            copySelection(factory(), source, nc, ec, target, nodeCopies, edgeCopies);
        }

        private void copySelection(
                final GraphCopier.Factory copier, final Graph source, final NodeCursor nc, final EdgeCursor ec,
                final Graph target, final NodeQueue nodeCopies, final EdgeList edgeCopies) {
            // prepareCopy is expected to trigger the factory's pre-copy hook and finishCopy its
            // post-copy hook, which bracket the TrackingFactory's recording window.
            prepareCopy(copier, source, target);

            final Map m = nodeMap();
            if (nc != null) {
                for (; nc.ok(); nc.next()) {
                    final Node node = nc.node();
                    // The filter is checked again here. Node sets passed in by actions are
                    // filtered too, not only whole-graph copies.
                    if (filter == null || filter.matchesNode(node)) {
                        final Node copy = copyNode(copier, target, node);
                        if (copy != null) {
                            m.put(node, copy);
                            if (nodeCopies != null) {
                                nodeCopies.add(copy);
                            }
                        }
                    }
                }
            }

            final Map mm = edgeMap();
            if (ec != null) {
                for (; ec.ok(); ec.next()) {
                    final Edge edge = ec.edge();
                    if (filter == null || filter.matchesEdge(edge)) {
                        final Node edgeCopySource = mapNode(source, edge.source(), target, m);
                        final Node edgeCopyTarget = mapNode(source, edge.target(), target, m);
                        if (edgeCopySource != null && edgeCopyTarget != null) {
                            final Edge copy = copyEdge(copier, target, edgeCopySource, edgeCopyTarget, edge);
                            if (copy != null) {
                                mm.put(edge, copy);
                                if (edgeCopies != null) {
                                    edgeCopies.add(copy);
                                }
                            }
                        }
                    }
                }
            }

            finishCopy(copier, source, target, m, mm);
        }

        /**
         * Endpoints copied in this pass are looked up in the local map first. Endpoints copied
         * earlier are found through the model-view maps. When neither gives a node, the edge is
         * skipped.
         */
        private Node mapNode(final Graph source, final Node node, final Graph target, final Map nodeMap) {
            final Node copy = (Node) nodeMap.get(node);
            return (copy != null) ? copy : translateNode(source, node, target);
        }
    }
}
