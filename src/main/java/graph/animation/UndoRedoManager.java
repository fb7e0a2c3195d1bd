/*
 * Turns graph edit events and realizer changes into undoable edits kept in a bounded history, and
 * replays them on undo or redo. Structural events arrive through onEvent, which maps each handled
 * event type to a small edit class; realizer changes arrive through onNodesChanged and
 * onEdgesChanged. recordEdit either pushes an edit at once or, while a pre/post event pair is
 * open, gathers it in pendingEdits, which commitPending pushes as one entry when the outermost
 * pair closes. During undo and redo, busyCount makes recordEdit drop the edits raised by the
 * replayed changes. After each change the Swing undo and redo actions are enabled from canUndo and
 * canRedo, and edit listeners hear of each pushed entry.
 */
package graph.animation;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import dalrarel.core.base.BoundedStack;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.GraphListener;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.base.UndoableEdit;

/**
 * Keeps track of editing operations that can be undone or redone.
 */
public class UndoRedoManager implements GraphListener, RealizedGraph.GraphChangeListener
{
    /**
     * Edits gathered while postDepth is above zero; after a commit a new Chain takes its place,
     * because a CompoundEdit keeps the old one as its list.
     */
    private Chain pendingEdits;
    private EditHistory history;

    /**
     * Raised only around history.undo and history.redo; while it is above zero recordEdit drops
     * every edit, so the graph changes made by replay do not become new entries.
     */
    private int busyCount;
    /**
     * Nesting depth of open pre/post event pairs: type 12 raises it, type 13 lowers it, and
     * clearPending sets it back to zero.
     */
    private int postDepth;

    private Action redoAction;

    private Action undoAction;

    /**
     * Chooses between one state edit per changed node or edge and a single SnapshotEdit for all of
     * them.
     */
    private boolean batchMode = false;
    private List listeners;

    /**
     * Optional; only when it is set do the undo and redo actions refresh the host view's handlers
     * afterwards.
     */
    private ViewSettings host;
    /**
     * Read when a state or snapshot edit is built, so changing it later does not affect edits
     * already in the history.
     */
    private boolean syncSelection = true;

    /**
     * Creates a manager with an empty history.
     */
    public UndoRedoManager()
    {
        pendingEdits = new Chain();
        history = new EditHistory();
        // Both actions start disabled, and updateActions enables them once the history has
        // something to undo or redo.
        undoAction = new UndoAction(this);
        redoAction = new RedoAction(this);
        listeners = new ArrayList();
    }
    
    /**
     * connect undo/redo also to selection modes?
     */
    public boolean isSyncSelection() {
        return syncSelection;
    }

    /**
     * When true, the current selection state is kept when realizers are
     * swapped by an undo or redo.
     */
    public void setSyncSelection(boolean syncSelection) {
        this.syncSelection = syncSelection;
    }

    /**
     * Set whether realizer changes are recorded as one edit per item instead
     * of a single snapshot edit.
     */
    public void setBatchMode(boolean mode)
    {
        batchMode = mode;
    }

    /**
     * Indicate whether realizer changes are recorded as one edit per item.
     */
    public boolean isBatchMode()
    {
        return batchMode;
    }

    /**
     * Determine if any edit can be undone.
     */
    public boolean canUndo()
    {
        return history.canUndo();
    }

    /**
     * Determine if any edit can be redone.
     */
    public boolean canRedo()
    {
        return history.canRedo();
    }

    /**
     * Record a potential edit. Edits will be either recorded directly or added
     * to a group of edits to be committed later.
     */
    public void recordEdit(UndoableEdit edit)
    {
        if (getHistorySize() < 1) {
            return;
        }
        // A group is open when postDepth is above zero; the edit then waits in pendingEdits and is
        // neither pushed nor sent to listeners until the group closes.
        if (busyCount == 0) {
            if (postDepth == 0) {
                history.push(edit);
                fireEdit(edit);
                updateActions();
            } else {
                pendingEdits.add(edit);
            }
        }
    }

    /**
     * Set the maximum size of the history.
     */
    public void setUndoLimit(int levels)
    {
        // The actions are refreshed because a new capacity can change whether anything can be
        // undone or redone.
        history.setCapacity(levels);
        updateActions();
    }

    /**
     * Remove all history entries.
     */
    public void flushHistory()
    {
        // Capacity goes to zero and then back to the earlier size() value, and the actions are
        // enabled again from the resulting history state.
        int level = history.size();

        history.setCapacity(0);
        history.setCapacity(level);
        updateActions();
    }

    /**
     * Get the number of levels the history can hold.
     */
    public int getHistorySize()
    {
        return history.size();
    }

    /**
     * Undo the last edit operation.
     */
    public void undo()
    {
        // Edits still gathered in an open group are committed first, without wrapper edits, so
        // they are in the history before it is stepped.
        clearPending();
        // The count is raised only around the history step itself, so edits raised by the replayed
        // graph changes are dropped.
        busyCount++;
        history.undo();
        busyCount--;
        updateActions();
    }

    /**
     * Redo the edit operation.
     */
    public void redo()
    {
        clearPending();
        busyCount++;
        history.redo();
        busyCount--;
        updateActions();
    }

    /**
     * Closes any open group early: the depth is reset, and commitPending gets a null graph, so no
     * open and close wrapper edits are added.
     */
    protected void clearPending()
    {
        postDepth = 0;
        commitPending(null);
        updateActions();
    }

    /**
     * Get the last undoable edit event.
     */
    public Object getCurrentEdit()
    {
        return history.peek();
    }

    /**
     * Remove the specified item from the history.
     */
    public boolean removeEdit(Object item)
    {
        return history.remove(item);
    }

    /**
     * Indicate if we're currently in an undo or redo operation.
     */
    public boolean isBusy()
    {
        return busyCount > 0;
    }

    /**
     * Translates a graph edit event into an undoable edit.
     */
    public void onEvent(GraphEvent eEvent)
    {
        if (getHistorySize() < 1) {
            return;
        }

        // Each handled type builds an edit from the event's graph and data; types without a case
        // reach default and are not recorded.
        switch (eEvent.getType())
        {
            case 0:
                recordEdit(new NodeAddEdit(eEvent.getGraph(), (Node) eEvent.getData()));
                break;
            case 1:
                recordEdit(new EdgeAddEdit(eEvent.getGraph(), (Edge) eEvent.getData()));
                break;
            case 3:
                recordEdit(new NodeRemoveEdit(eEvent.getGraph(), (Node) eEvent.getData()));
                break;
            case 5:
                recordEdit(new EdgeRemoveEdit(eEvent.getGraph(), (Edge) eEvent.getData()));
                break;
            case 6:
                recordEdit(new NodeInsertEdit(eEvent.getGraph(), (Node) eEvent.getData()));
                break;
            case 7:
                recordEdit(new EdgeRestoreEdit(eEvent.getGraph(), (Edge) eEvent.getData()));
                break;
            case 8:
                recordEdit(new EdgeEndpointEdit(eEvent.getGraph(), (Edge) eEvent.getData()));
                break;
            case 11:
                // The event graph is kept as the parent graph, and the NodeQueue holds the nodes
                // that were moved.
                recordEdit(new NodeGroupEdit(eEvent.getGraph(), (NodeQueue) eEvent.getData()));
                break;
            case 12:
                // pre event: start collecting edits
                postDepth++;
                break;
            case 13:
                // post event: commit once the outermost group is closed
                postDepth--;
                // Only the outermost close commits: after pre, pre, post the depth is 1 and
                // nothing happens; the second post brings it to 0 and the gathered edits become
                // one entry.
                if (postDepth == 0) {
                    commitPending(eEvent.getGraph());
                    break;
                }
                // A value below zero means a post event arrived without a matching pre event.
                if (postDepth < 0) {
                    throw new IllegalStateException("Too many POST_EVENTs!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Get an action that performs an undo operation.
     */
    public Action getUndoAction()
    {
        return undoAction;
    }

    /**
     * Get an action that performs an redo operation.
     */
    public Action getRedoAction()
    {
        return redoAction;
    }

    public void addEditListener(EditListener l)
    {
        listeners.add(l);
    }

    public void removeEditListener(EditListener l)
    {
        listeners.remove(l);
    }

    /**
     * Listeners are called in the order they were added, once for each pushed entry, so a
     * committed group is reported once as a whole, not edit by edit.
     */
    protected void fireEdit(UndoableEdit edit)
    {
        for (int i = 0; i < listeners.size(); i++) {
            ((EditListener) listeners.get(i)).edited(edit);
        }
    }

    private void updateActions()
    {
        undoAction.setEnabled(canUndo());
        redoAction.setEnabled(canRedo());
    }

    /**
     * One pending edit is pushed as it is; with none the method returns without pushing or
     * notifying. Three edits with a graph become open, e1, e2, e3, close, and undoing them runs
     * close, e3, e2, e1, open.
     */
    private void commitPending(Graph graph)
    {
        UndoableEdit edit = null;
        if (pendingEdits.size() == 1) {
            edit = (UndoableEdit) pendingEdits.first();
            pendingEdits = new Chain();
        } else if (pendingEdits.size() > 1) {
            // With a graph, the open wrapper goes first and the close wrapper last. CompoundEdit
            // undoes in reverse order, so either replay fires a pre event, then runs the edits,
            // then fires a post event.
            if (graph != null) {
                pendingEdits.addFirst(new GroupOpenEdit(graph));
                pendingEdits.add(new GroupCloseEdit(graph));
            }
            edit = new CompoundEdit(pendingEdits);
            pendingEdits = new Chain();
        } else if (pendingEdits.size() == 0) {
            return;
        }
        history.push(edit);
        fireEdit(edit);
        updateActions();
    }
    
    /**
     * Reaches the graph through the host's view and updates its handlers; without a host it does
     * nothing.
     */
    private void refreshHost()
    {
        if (host != null) {
            host.getView().getGraph().updateHandlers();
        }
    }

    /**
     * <p>Mark the history with a reference to the owning view-component.</p>
     * Setting a host reference will cause some update operations to be invoked
     * after an undo/redo operation
     */
    public void setHost(ViewSettings host)
    {
        this.host = host;
    }

    public ViewSettings getHost()
    {
        return host;
    }

    /**
     * Records changed node realizers, as one edit per node in batch mode or
     * as a single snapshot edit otherwise.
     */
    public void onNodesChanged(RealizedGraph rg, NodeCursor nc)
    {
        if (getHistorySize() == 0) {
            return;
        }

        // Each node's current realizer becomes the before-state and a fresh copy is installed, so
        // later changes to the node's realizer go to the copy and the kept original still holds
        // the earlier state. Each node yields its own entry unless a group is open.
        if (batchMode) {
            if (!nc.ok())
                return;

            Node n0 = nc.node();
            while (nc.ok()) {
                Node n = nc.node();
                NodeInfo oNr = rg.realizerOf(nc.node());
                NodeInfo nNr = oNr.createCopy();
                rg.setRealizerOfNode(n, nNr);
                recordEdit(new NodeStateEdit(oNr, nNr, syncSelection));
                nc.next();
            }
            // This leaves the cursor on the node the caller had; if that node is not found, the
            // loop ends with the cursor no longer ok.
            nc.toFirst();
            // move the cursor back to the node it started at
            while (nc.ok() && nc.node() != n0)
                nc.next();

        } else {
            // The SnapshotEdit constructor steps the cursor to its end and does not move it back,
            // so here the cursor is left used up.
            recordEdit(new SnapshotEdit(rg, nc, null, syncSelection));
        }
    }

    /**
     * Records changed edge realizers, as one edit per edge in batch mode or
     * as a single snapshot edit otherwise.
     */
    public void onEdgesChanged(RealizedGraph rg, EdgeCursor ec)
    {
        if (getHistorySize() == 0) {
            return;
        }

        // Same as the node case: each edge keeps its old realizer as the before-state and gets a
        // copy as its live realizer.
        if (batchMode) {
            if (!ec.ok())
                return;

            Edge e0 = ec.edge();
            while (ec.ok()) {
                Edge d = ec.edge();
                EdgeRealizer oNr = rg.edgeRealizerOf(ec.edge());
                EdgeRealizer nNr = oNr.createCopy();
                rg.setRealizerOfEdge(d, nNr);
                recordEdit(new EdgeStateEdit(oNr, nNr, syncSelection));
                ec.next();
            }
            ec.toFirst();
            // move the cursor back to the edge it started at
            while (ec.ok() && ec.edge() != e0)
                ec.next();

        } else {
            // The node cursor is null, so only edge realizers are copied into the snapshot.
            recordEdit(new SnapshotEdit(rg, null, ec, syncSelection));
        }
    }

    /**
     * Thin wrapper around a BoundedStack that starts with room for 40 entries. undo steps back and
     * undoes the edit it gets; redo steps forward and redoes it.
     */
    static class EditHistory
    {
        BoundedStack stack;

        public EditHistory()
        {
            this.stack = new BoundedStack();
            this.stack.setCapacity(40);
        }

        public void setCapacity(int capacity)
        {
            this.stack.setCapacity(capacity);
        }

        public int size()
        {
            return this.stack.size();
        }

        public void push(UndoableEdit edit)
        {
            this.stack.push(edit);
        }

        public void redo()
        {
            // A null result means there was nothing to redo, and it is skipped without error.
            UndoableEdit action = this.stack.advance();

            if (action != null) {
                action.redo();
            }
        }

        public boolean canUndo()
        {
            return this.stack.canRetreat();
        }

        public boolean canRedo()
        {
            return this.stack.canAdvance();
        }

        public void undo()
        {
            // A null from retreat is skipped in the same way.
            UndoableEdit action = this.stack.retreat();
            if (action != null) {
                action.undo();
            }
        }

        public Object peek()
        {
            return this.stack.peek();
        }

        public boolean remove(Object edit)
        {
            return this.stack.remove(edit);
        }
    }

    /**
     * Provided to easyly override selected mehtods; and not overriding everithing else.
     */
    abstract static class AbstractEdit implements UndoableEdit
    {
        /**
         * No edit in this class holds anything that must be released, so discard does nothing.
         */
        public void discard()
        {
            // nothing to release
        }
    }

    /**
     * Placed last in a grouped compound edit. Since undo runs in reverse, its undo fires the pre
     * event first and its redo fires the post event last, so either replay is bracketed.
     */
    private static class GroupCloseEdit extends AbstractEdit
    {
        private Graph group;
    
        GroupCloseEdit(Graph group)
        {
            this.group = group;
        }
    
        public void undo()
        {
            group.firePreEvent();
        }
    
        public void redo()
        {
            group.firePostEvent();
        }
    }

    /**
     * Placed first in a grouped compound edit: its redo fires the opening pre event, and its undo,
     * run last in reverse order, fires the closing post event.
     */
    private static class GroupOpenEdit extends AbstractEdit
    {
        private Graph group;
    
        GroupOpenEdit(Graph group)
        {
            this.group = group;
        }
    
        public void undo()
        {
            group.firePostEvent();
        }
    
        public void redo()
        {
            group.firePreEvent();
        }
    }

    private static class EdgeRestoreEdit extends AbstractEdit
    {
        Edge edge;
        Graph graph;
    
        EdgeRestoreEdit(Graph graph, Edge edge)
        {
            this.edge = edge;
            this.graph = graph;
        }
    
        public void undo()
        {
            graph.removeEdge(edge);
        }
    
        public void redo()
        {
            graph.addEdge(edge);
        }
    }

    /**
     * Reversing an edge twice restores it, so undo and redo make the same call.
     */
    private static class EdgeFlipEdit extends AbstractEdit
    {
        Edge edge;
        Graph graph;
    
        EdgeFlipEdit(Graph graph, Edge edge)
        {
            this.edge = edge;
            this.graph = graph;
        }
    
        public void undo()
        {
            graph.reverseEdge(edge);
        }
    
        public void redo()
        {
            graph.reverseEdge(edge);
        }
    }

    /**
     * Undo removes the same Node object that was added, and redo adds that object back, so
     * references to the node stay valid across replays.
     */
    private static class NodeAddEdit extends AbstractEdit
    {
        Node node;
        Graph graph;
    
        NodeAddEdit(Graph graph, Node n)
        {
            this.node = n;
            this.graph = graph;
        }
    
        public void undo()
        {
            graph.removeNode(node);
        }
    
        public void redo()
        {
            graph.addNode(node);
        }
    }

    private static class NodeRemoveEdit extends AbstractEdit
    {
        Node node;
        Graph graph;
    
        NodeRemoveEdit(Graph graph, Node node)
        {
            this.node = node;
            this.graph = graph;
        }
    
        public void undo()
        {
            graph.addNode(node);
        }
    
        public void redo()
        {
            graph.removeNode(node);
        }
    }

    private static class NodeInsertEdit extends AbstractEdit
    {
        Node node;
        Graph graph;
    
        NodeInsertEdit(Graph graph, Node node)
        {
            this.node = node;
            this.graph = graph;
        }
    
        public void undo()
        {
            graph.removeNode(node);
        }
    
        public void redo()
        {
            graph.addNode(node);
        }
    }

    private static class EdgeAddEdit extends AbstractEdit
    {
        Edge edge;
        Graph graph;

        EdgeAddEdit(Graph graph, Edge edge)
        {
            this.graph = graph;
            this.edge = edge;
        }

        public void undo()
        {
            graph.removeEdge(edge);
        }

        public void redo()
        {
            graph.addEdge(edge);
        }
    }

    private static class EdgeRemoveEdit extends AbstractEdit
    {
        Edge edge;
        Graph graph;

        EdgeRemoveEdit(Graph graph, Edge edge)
        {
            this.edge = edge;
            this.graph = graph;
        }

        public void undo()
        {
            graph.addEdge(edge);
        }

        public void redo()
        {
            graph.removeEdge(edge);
        }
    }

    /**
     * Each call moves the nodes from the graph they are in now, read from the first node, into
     * parentGraph, then keeps the graph they came from. If the nodes now sit in G2 and parentGraph
     * is G1, undo moves them to G1 and keeps G2, and redo moves them back to G2. An empty queue
     * changes nothing.
     */
    private static class NodeGroupEdit extends AbstractEdit
    {
        NodeQueue nodes;
        Graph parentGraph;

        NodeGroupEdit(Graph parentGraph, NodeQueue nodes)
        {
            this.parentGraph = parentGraph;
            this.nodes = nodes;
        }

        public void undo()
        {
            if (nodes.size() > 0) {
                Graph graphClass = nodes.first().getGraph();
                graphClass.moveNodes(nodes, parentGraph);
                parentGraph = graphClass;
            }
        }

        public void redo()
        {
            undo();
        }
    }

    /**
     * The endpoints are captured when the event is recorded. Each call sets the stored pair on the
     * edge and keeps the pair it replaced: recorded (A, B) with the edge now (A, C) gives (A, B)
     * on undo and (A, C) on redo.
     */
    private static class EdgeEndpointEdit extends AbstractEdit
    {
        Node sourceNode;
        Node targetNode;
        Graph graph;
        Edge edge;

        EdgeEndpointEdit(Graph graph, Edge edge)
        {
            this.graph = graph;
            this.edge = edge;
            this.sourceNode = edge.source();
            this.targetNode = edge.target();
        }

        public void undo()
        {
            Node source = edge.source();
            Node target = edge.target();

            graph.changeEdge(edge, sourceNode, targetNode);
            sourceNode = source;
            targetNode = target;
        }

        public void redo()
        {
            undo();
        }
    }

    /**
     * Undo walks the list from last to first so later edits are reversed before the ones they
     * depend on; redo walks from first to last.
     */
    private static class CompoundEdit extends AbstractEdit
    {
        Chain edits;
    
        CompoundEdit(Chain edits)
        {
            this.edits = edits;
        }
    
        public void undo()
        {
            Cursor2 ec = edits.cursor();
    
            ec.toLast();
            while (ec.ok()) {
                ((UndoableEdit) ec.current()).undo();
                ec.prev();
            }
    
        }
    
        public void redo()
        {
            Cursor2 ec = edits.cursor();
            while (ec.ok()) {
                ((UndoableEdit) ec.current()).redo();
                ec.next();
            }
        }
    }

    /**
     * Starts disabled and is enabled only through updateActions; after undoing, it also refreshes
     * the host view.
     */
    private static final class UndoAction extends AbstractAction
    {
        private final UndoRedoManager manager;

        UndoAction(UndoRedoManager mgr)
        {
            super("Undo");
            this.manager = mgr;
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            manager.undo();
            manager.refreshHost();
        }
    }

    /**
     * Mirrors UndoAction: it redoes, then refreshes the host view.
     */
    private static final class RedoAction extends AbstractAction
    {
        private final UndoRedoManager manager;

        RedoAction(UndoRedoManager mgr)
        {
            super("Redo");
            this.manager = mgr;
            setEnabled(false);
        }

        public void actionPerformed(ActionEvent e)
        {
            manager.redo();
            manager.refreshHost();
        }
    }

    /**
     * Swaps whole realizer objects on the edge, which is taken from the realizer being put back.
     * With syncSelection the incoming realizer takes the selection flag of the outgoing one, so
     * undo and redo leave the selection as it is.
     */
    private static class EdgeStateEdit extends AbstractEdit
    {
        EdgeRealizer beforeState, afterState;
        private boolean syncSelection;

        EdgeStateEdit(EdgeRealizer beforeState, EdgeRealizer afterState, boolean sync)
        {
            this.syncSelection = sync;
            this.beforeState = beforeState;
            this.afterState = afterState;
        }

        public void undo()
        {
            Edge undoRef = afterState.getEdge();
            RealizedGraph rge = (RealizedGraph) undoRef.getGraph();
            if (syncSelection) {
                beforeState.setSelected(afterState.isSelected());
            }
            rge.setRealizerOfEdge(undoRef, beforeState);
        }

        public void redo()
        {
            Edge undoRef = beforeState.getEdge();
            RealizedGraph rge = (RealizedGraph) undoRef.getGraph();
            if (syncSelection) {
                afterState.setSelected(beforeState.isSelected());
            }
            rge.setRealizerOfEdge(undoRef, afterState);
        }
    }

    /**
     * Works like EdgeStateEdit for nodes, exchanging NodeInfo objects and copying the selection
     * flag across when syncSelection is set.
     */
    private static class NodeStateEdit extends AbstractEdit
    {
        NodeInfo beforeNode, afterNode;
        private boolean syncSelection;

        NodeStateEdit(NodeInfo beforeNode, NodeInfo afterNode, boolean sync)
        {
            this.syncSelection = sync;
            this.beforeNode = beforeNode;
            this.afterNode = afterNode;
        }

        public void undo()
        {
            Node undoRef = afterNode.getNode();
            RealizedGraph rge = (RealizedGraph) undoRef.getGraph();
            if (syncSelection) {
                beforeNode.setSelected(afterNode.isSelected());
            }
            rge.setRealizerOfNode(undoRef, beforeNode);
        }

        public void redo()
        {
            Node undoRef = beforeNode.getNode();
            RealizedGraph rge = (RealizedGraph) undoRef.getGraph();
            if (syncSelection) {
                afterNode.setSelected(beforeNode.isSelected());
            }
            rge.setRealizerOfNode(undoRef, afterNode);
        }
    }

    /**
     * The constructor stores a copy of each given realizer, keyed by its node or edge. Undo keeps
     * the live realizers in currentStates and installs the copies; redo puts the kept realizers
     * back.
     */
    private static class SnapshotEdit extends AbstractEdit
    {
        Hashtable savedStates;
        Hashtable currentStates;
        RealizedGraph graph;
        private boolean syncSelection;
    
        SnapshotEdit(RealizedGraph realizedGraph, NodeCursor nodes, EdgeCursor edges, boolean sync)
        {
            syncSelection = sync;
            graph = realizedGraph;
    
            // A null cursor counts as zero items, and the table starts at twice the item count.
            int numNodes = (nodes == null) ? 0 : nodes.size();
            int numEdges = (edges == null) ? 0 : edges.size();
            savedStates = new Hashtable(2 * (numNodes + numEdges));
    
            if (nodes != null) {
                while (nodes.ok()) {
                    savedStates.put(nodes.node(), graph.realizerOf(nodes.node()).createCopy());
                    nodes.next();
                }
            }
            if (edges != null) {
                while (edges.ok()) {
                    savedStates.put(edges.edge(), graph.edgeRealizerOf(edges.edge()).createCopy());
                    edges.next();
                }
            }
        }
    
        public void undo()
        {
            // currentStates is made on the first undo and reused after that; put replaces each
            // entry, so it always holds the realizers from the latest undo. redo reads it, so redo
            // needs an undo to have run first.
            if (currentStates == null) {
                currentStates = new Hashtable(savedStates.size());
            }
    
            for (Enumeration e = savedStates.keys(); e.hasMoreElements();) {
                Object itemRef = e.nextElement();
                if (itemRef instanceof Node) {
                    NodeInfo _current = graph.realizerOf((Node) itemRef);
                    currentStates.put(itemRef, _current);
    
                    NodeInfo _saved = (NodeInfo) savedStates.get(itemRef);
                    if (syncSelection) {
                        _saved.setSelected(_current.isSelected());
                    }
                    graph.setRealizerOfNode((Node) itemRef, _saved);
                } else if (itemRef instanceof Edge) {
                    EdgeRealizer _current = graph.edgeRealizerOf((Edge) itemRef);
                    currentStates.put(itemRef, _current);
    
                    EdgeRealizer _saved = (EdgeRealizer) savedStates.get(itemRef);
                    if (syncSelection) {
                        _saved.setSelected(_current.isSelected());
                    }
                    graph.setRealizerOfEdge((Edge) itemRef, _saved);
                }
            }
        }
    
        public void redo()
        {
            for (Enumeration e = currentStates.keys(); e.hasMoreElements();) {
                Object itemRef = e.nextElement();
                if (itemRef instanceof Node) {
                    NodeInfo _current = graph.realizerOf((Node) itemRef);
                    NodeInfo _saved = (NodeInfo) currentStates.get(itemRef);
                    if (syncSelection) {
                        _saved.setSelected(_current.isSelected());
                    }
                    graph.setRealizerOfNode((Node) itemRef, _saved);
                } else if (itemRef instanceof Edge) {
                    EdgeRealizer _current = graph.edgeRealizerOf((Edge) itemRef);
                    EdgeRealizer _saved = (EdgeRealizer) currentStates.get(itemRef);
                    if (syncSelection) {
                        _saved.setSelected(_current.isSelected());
                    }
                    graph.setRealizerOfEdge((Edge) itemRef, _saved);
                }
            }
        }
    }

    /**
     * Notified of each edit recorded in the history.
     */
    public static interface EditListener
    {
        /**
         * Called by fireEdit with each entry pushed onto the history, either a single edit or a
         * committed group.
         */
        public void edited(UndoableEdit editEvent);
    }
}
