/*
 * Builds a separate layout graph that mirrors a GraphModel, so layouters work on their own nodes
 * and edges while the source keeps its objects. The constructor creates one node per source node
 * object and then one edge per source edge object, recording the mapping in both directions and
 * giving each copy a layout built from the LayoutDataProvider. Every source data map is
 * re-registered through DelegatingProvider so that lookups on copies reach the source keys.
 * syncWithGraph reconciles the copy with later source changes, and writeBack pushes geometry and
 * label parameters back into the provider.
 */
package dalrarel.layout;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import dalrarel.core.base.DataMap;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeMap;
import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphModel;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.hull.Corner;
import dalrarel.graph.util.DataProvider;
import dalrarel.graph.util.GraphCopier;

public class LayoutGraphMapper extends LayoutGraph {
    private NodeMap nodeLayouts;
    private EdgeMap edgeLayouts;
    private NodeMap nodePorts;
    private EdgeMap edgePorts;
    /**
     * Label-to-owner lookups behind getLabelOwner and getLabelEdge, filled as nodes and edges are
     * created.
     */
    private Map nodeByPort;
    private Map edgeByPort;
    /**
     * Copy-to-source maps; copyMap holds the reverse direction, source object to copy, for nodes
     * and edges together.
     */
    private NodeMap nodeIds;
    private EdgeMap edgeIds;
    private Map copyMap;
    private GraphModel sourceGraph;
    private LayoutDataProvider dataProvider;

    public LayoutGraphMapper(LayoutGraph layoutGraph) {
        // The given LayoutGraph serves as both the structure and the layout source of the copy.
        this(layoutGraph, layoutGraph);
    }

    public LayoutGraphMapper(GraphModel graphModel, LayoutDataProvider layoutDataProvider) {
        this.nodeByPort = new HashMap();
        this.edgeByPort = new HashMap();
        this.sourceGraph = graphModel;
        this.dataProvider = layoutDataProvider;
        this.nodeLayouts = this.createNodeMap();
        this.nodePorts = this.createNodeMap();
        this.edgeLayouts = this.createEdgeMap();
        this.edgePorts = this.createEdgeMap();
        this.nodeIds = this.createNodeMap();
        this.edgeIds = this.createEdgeMap();
        this.copyMap = new HashMap();
        // Nodes must exist before edges, since createEdge finds its endpoints through copyMap.
        this.createNodes(graphModel);
        this.createEdges(graphModel);
        // If the source has maps under the two id keys, the providers set below replace their
        // delegating wrappers for those keys.
        this.copyNodeProviders(graphModel);
        // ids of copied nodes and edges are resolved through the source graph's id providers
        DataMap origNodeProvider = graphModel.getDataMap(EdgeLayouter.NODE_ID_DPKEY);
        this.setProvider(EdgeLayouter.NODE_ID_DPKEY, new DataProvider() {
            public Object get(Object o) {
                if (o instanceof Node) {
                    Object id = LayoutGraphMapper.this.nodeIds.get(o);
                    if (id != null) {
                        // With a source id map the copy answers with that map's value for its
                        // original; without one it answers with the original object itself, and a
                        // node without a recorded original yields null.
                        if (origNodeProvider != null) {
                            return origNodeProvider.get(id);
                        } else {
                            return id;
                        }
                    }
                }
                return null;
            }
        });
        final DataMap origEdgeProvider = graphModel.getDataMap(EdgeLayouter.EDGE_ID_DPKEY);
        this.setProvider(EdgeLayouter.EDGE_ID_DPKEY, new DataProvider() {
            public Object get(Object o) {
                if (o instanceof Edge) {
                    Object id = LayoutGraphMapper.this.edgeIds.get(o);
                    if (id != null) {
                        if (origEdgeProvider != null) {
                            return origEdgeProvider.get(id);
                        } else {
                            return id;
                        }
                    }
                }

                return null;
            }
        });
    }

    private void copyNodeProviders(GraphModel source) {
        Object[] dataKeys = source.getDataMapKeys();

        for(int i = 0; i < dataKeys.length; ++i) {
            DataMap provider = source.getDataMap(dataKeys[i]);
            // Every key of the source is wrapped, not only node maps, so each lookup on a copy is
            // turned into a lookup on its original.
            this.setProvider(dataKeys[i], new LayoutGraphMapper.DelegatingProvider(provider));
        }

    }

    private void createEdges(GraphModel source) {
        Iterator it = source.edgeObjects();

        while(it.hasNext()) {
            this.createEdge(it.next());
        }

    }

    public Edge createEdge(Object id) {
        // Both endpoints of id must already have copies in copyMap, which createEdges ensures by
        // running after createNodes.
        Edge newEdge = this.createEdge((Node)this.copyMap.get(this.sourceGraph.getSource(id)), (Node)this.copyMap.get(this.sourceGraph.getTarget(id)));
        this.edgeIds.set(newEdge, id);
        this.copyMap.put(id, newEdge);
        this.edgeLayouts.set(newEdge, new EdgePath(this.dataProvider.getEdgeLayoutOf(id)));
        EdgeLabelLayout[] edgePortsOld = this.dataProvider.getEdgeLabelsOf(id);
        EdgeLabelLayout[] edgePortsNew = new EdgeLabelLayout[edgePortsOld.length];

        for(int i = 0; i < edgePortsNew.length; ++i) {
            // Unlike node labels, edge labels are new objects, so parameters set on them during
            // layout reach the provider only through writeBack.
            EdgeLabelLayoutImpl portCopy = new EdgeLabelLayoutImpl();
            portCopy.setBox(edgePortsOld[i].getBox());
            portCopy.setParameter(edgePortsOld[i].getParameter());
            portCopy.setModel(edgePortsOld[i].getModel());
            portCopy.setPlacement(edgePortsOld[i].getPlacement());
            edgePortsNew[i] = portCopy;
            // edgeByPort is keyed by the copies, so getLabelEdge finds an edge only for ports
            // returned by getEdgeLabels, not for the provider's ports.
            this.edgeByPort.put(edgePortsNew[i], newEdge);
        }

        this.edgePorts.set(newEdge, edgePortsNew);
        return newEdge;
    }

    protected GraphCopier.Factory createCopier() {
        return new GraphCopier.Factory() {
            public Node copyNode(Graph targetGraph, Node node) {
                // Copying through the target graph keys the new elements by the given node or edge, so
                // copyMap and the id maps of the target refer to objects of the graph being
                // copied.
                return ((LayoutGraphMapper)targetGraph).createNode(node);
            }

            public Edge copyEdge(Graph targetGraph, Node source, Node target, Edge edge) {
                return ((LayoutGraphMapper)targetGraph).createEdge(edge);
            }

            // Each copy made through this factory is a mapper around a new DefaultGraph, which
            // becomes its source graph.
            public Graph createGraph() {
                return new LayoutGraphMapper(new DefaultGraph());
            }

            public void preCopyGraphData(Graph sourceGraph, Graph targetGraph) {
            }

            public void postCopyGraphData(Graph sourceGraph, Graph targetGraph, Map nodeMap, Map edgeMap) {
            }
        };
    }

    private void createNodes(GraphModel source) {
        Iterator it = source.nodeObjects();

        while(it.hasNext()) {
            this.createNode(it.next());
        }

    }

    public Node createNode(Object id) {
        // Calling this for an id that already has a copy makes a second node and repoints copyMap
        // to it; syncNodes calls it only for ids without a live copy.
        Node newNode = this.createNode();
        this.copyMap.put(id, newNode);
        this.nodeIds.set(newNode, id);
        this.nodeLayouts.set(newNode, new NodeRectangle(this.dataProvider.getNodeLayoutOf(id)));
        NodeLabelLayout[] nodePortsOld = this.dataProvider.getNodeLabelsOf(id);
        NodeLabelLayout[] nodePortsNew = new NodeLabelLayout[nodePortsOld.length];

        // node ports are shared with the data provider, not copied
        for(int i = 0; i < nodePortsNew.length; ++i) {
            nodePortsNew[i] = nodePortsOld[i];
            // Because the labels are the provider's own objects, getLabelOwner also answers for
            // labels obtained from the provider.
            this.nodeByPort.put(nodePortsNew[i], newNode);
        }

        this.nodePorts.set(newNode, nodePortsNew);
        return newNode;
    }

    public void syncWithGraph() {
        // Nodes are synced first so that edges created afterward find their endpoints in copyMap.
        this.syncNodes();
        this.syncEdges();
    }

    private void syncEdges() {
        HashSet actualIds = new HashSet(this.edgeCount());
        Iterator cursor = this.sourceGraph.edgeObjects();

        while(cursor.hasNext()) {
            actualIds.add(cursor.next());
        }

        EdgeCursor edgeCursor = this.edges();

        // First pass: a copy is removed when its original is no longer among the source's edge
        // objects.
        while(edgeCursor.ok()) {
            Edge obsoleteId = edgeCursor.edge();
            if (!actualIds.contains(this.getOriginalEdge(obsoleteId))) {
                this.removeEdge(obsoleteId);
            }

            edgeCursor.next();
        }

        Iterator idIterator = actualIds.iterator();

        // Second pass: an id gets a new copy when copyMap has none or its copy was removed from
        // this graph, because removal leaves the stale entry in copyMap.
        while(true) {
            Object id;
            Edge edge;
            do {
                if (!idIterator.hasNext()) {
                    return;
                }

                id = idIterator.next();
                edge = this.getEdge(id);
            } while(edge != null && edge.getGraph() != null);

            this.createEdge(id);
        }
    }

    private void syncNodes() {
        HashSet actualIds = new HashSet(this.nodeCount());
        Iterator cursor = this.sourceGraph.nodeObjects();

        while(cursor.hasNext()) {
            actualIds.add(cursor.next());
        }

        NodeCursor nodeCursor = this.nodes();

        // Example: with source nodes A and B and copies of A and C, this pass removes C's copy,
        // and the next pass creates a copy for B while A's copy is kept.
        while(nodeCursor.ok()) {
            Node obsoleteId = nodeCursor.node();
            if (!actualIds.contains(this.getOriginalNode(obsoleteId))) {
                this.removeNode(obsoleteId);
            }

            nodeCursor.next();
        }

        Iterator idIterator = actualIds.iterator();

        while(true) {
            Object id;
            Node node;
            do {
                if (!idIterator.hasNext()) {
                    return;
                }

                id = idIterator.next();
                node = this.getNode(id);
            } while(node != null && node.getGraph() != null);

            this.createNode(id);
        }
    }

    public NodeBox getNodeLayout(Node n) {
        // An element without a stored layout gets a default one, stored so later calls return the
        // same object.
        NodeBox nl = (NodeBox)this.nodeLayouts.get(n);
        if (nl == null) {
            nl = new NodeRectangle();
            this.nodeLayouts.set(n, nl);
        }

        return nl;
    }

    public EdgeLayout getEdgeLayout(Edge e) {
        EdgeLayout el = (EdgeLayout)this.edgeLayouts.get(e);
        if (el == null) {
            el = new EdgePath();
            this.edgeLayouts.set(e, el);
        }

        return el;
    }

    public NodeLabelLayout[] getNodeLabels(Node v) {
        // An element without labels gets an empty array, stored for reuse, so callers never
        // receive null.
        NodeLabelLayout[] ports = (NodeLabelLayout[])this.nodePorts.get(v);
        if (ports == null) {
            ports = new NodeLabelLayout[0];
            this.nodePorts.set(v, ports);
        }

        return ports;
    }

    public EdgeLabelLayout[] getEdgeLabels(Edge e) {
        EdgeLabelLayout[] ports = (EdgeLabelLayout[])this.edgePorts.get(e);
        if (ports == null) {
            ports = new EdgeLabelLayout[0];
            this.edgePorts.set(e, ports);
        }

        return ports;
    }

    public Node getLabelOwner(NodeLabelLayout p) {
        return (Node)this.nodeByPort.get(p);
    }

    public Edge getLabelEdge(EdgeLabelLayout p) {
        return (Edge)this.edgeByPort.get(p);
    }

    public LayoutDataProvider createDataProvider() {
        // Returns a view keyed by source objects: each lookup maps the id through copyMap to its
        // copy and then uses this graph's getters, which create defaults as needed.
        return new LayoutDataProvider() {
            public NodeBox getNodeLayoutOf(Object id) {
                return LayoutGraphMapper.this.getNodeLayout((Node)LayoutGraphMapper.this.copyMap.get(id));
            }

            public EdgeLayout getEdgeLayoutOf(Object id) {
                return LayoutGraphMapper.this.getEdgeLayout((Edge)LayoutGraphMapper.this.copyMap.get(id));
            }

            public NodeLabelLayout[] getNodeLabelsOf(Object id) {
                return LayoutGraphMapper.this.getNodeLabels((Node)LayoutGraphMapper.this.copyMap.get(id));
            }

            public EdgeLabelLayout[] getEdgeLabelsOf(Object id) {
                return LayoutGraphMapper.this.getEdgeLabels((Edge)LayoutGraphMapper.this.copyMap.get(id));
            }

            public Rectangle getBoundingBox() {
                return LayoutGraphMapper.this.getBoundingBox();
            }
        };
    }

    /** Copies the layout of this graph back into the data provider of the source graph. */
    public void writeBack() {
        NodeCursor cursor = this.nodes();

        while(cursor.ok()) {
            Node node = cursor.node();
            Object id = this.nodeIds.get(node);
            NodeBox nl = this.getNodeLayout(node);
            if (nl != null) {
                NodeBox providerNl = this.dataProvider.getNodeLayoutOf(id);
                // The provider's layout takes the copy's current size and then its location.
                providerNl.setSize(nl.getWidth(), nl.getHeight());
                providerNl.setLocation(nl.getX(), nl.getY());
            }

            NodeLabelLayout[] ports = this.getNodeLabels(node);
            if (ports != null) {
                NodeLabelLayout[] providerPorts = this.dataProvider.getNodeLabelsOf(id);

                // Parameters are copied by index over the provider's array, which relies on both
                // arrays having the same length and order, as createNode and createEdge build
                // them.
                for(int k = 0; k < providerPorts.length; ++k) {
                    providerPorts[k].setParameter(ports[k].getParameter());
                }
            }

            cursor.next();
        }

        EdgeCursor edgeCursor = this.edges();

        while(edgeCursor.ok()) {
            Edge edge = edgeCursor.edge();
            Object id = this.edgeIds.get(edge);
            EdgeLayout el = this.getEdgeLayout(edge);
            if (el != null) {
                EdgeLayout providerEl = this.dataProvider.getEdgeLayoutOf(id);
                providerEl.setSourcePoint(el.getSourcePoint());
                providerEl.setTargetPoint(el.getTargetPoint());
                // A different bend count makes the provider path be cleared and rebuilt, while an
                // equal count updates the bends in place. Example: 3 provider bends against 2
                // copied bends clear the provider path and add the 2.
                if (providerEl.pointCount() != el.pointCount()) {
                    providerEl.clear();

                    for(int k = 0; k < el.pointCount(); ++k) {
                        Corner bend = el.getPoint(k);
                        providerEl.addPoint(bend.getX(), bend.getY());
                    }
                } else {
                    for(int k = 0; k < el.pointCount(); ++k) {
                        Corner bend = el.getPoint(k);
                        providerEl.setPoint(k, bend.getX(), bend.getY());
                    }
                }
            }

            EdgeLabelLayout[] ports = this.getEdgeLabels(edge);
            if (ports != null) {
                EdgeLabelLayout[] providerPorts = this.dataProvider.getEdgeLabelsOf(id);

                for(int k = 0; k < providerPorts.length; ++k) {
                    providerPorts[k].setParameter(ports[k].getParameter());
                }
            }

            edgeCursor.next();
        }
    }

    public Object getOriginalNode(Node n) {
        // Reverse lookup of copyMap for a node of this graph.
        return this.nodeIds.get(n);
    }

    public Object getOriginalEdge(Edge e) {
        return this.edgeIds.get(e);
    }

    public Node getNode(Object id) {
        return (Node)this.copyMap.get(id);
    }

    public Edge getEdge(Object id) {
        return (Edge)this.copyMap.get(id);
    }

    public GraphModel getSourceGraph() {
        return this.sourceGraph;
    }

    public LayoutDataProvider getDataProvider() {
        return this.dataProvider;
    }

    /** Looks up values of copied nodes and edges under the original objects. */
    class DelegatingProvider implements DataMap {
        DataMap delegate;

        DelegatingProvider(DataMap d) {
            this.delegate = d;
        }

        public Object get(Object id) {
            // An element without a recorded original resolves to null and yields the default
            // value: null, 0, 0.0 or false.
            Object keyObj = this.resolve(id);
            if (keyObj != null) {
                return this.delegate.get(keyObj);
            } else {
                return null;
            }
        }

        public int getInt(Object id) {
            Object keyObj = this.resolve(id);
            if (keyObj != null) {
                return this.delegate.getInt(keyObj);
            } else {
                return 0;
            }
        }

        public double getDouble(Object id) {
            Object keyObj = this.resolve(id);
            if (keyObj != null) {
                return this.delegate.getDouble(keyObj);
            } else {
                return 0.0D;
            }
        }

        public boolean getBool(Object id) {
            Object keyObj = this.resolve(id);
            if (keyObj != null) {
                return this.delegate.getBool(keyObj);
            } else {
                return false;
            }
        }

        Object resolve(Object key) {
            // Nodes and edges of this graph are turned into their source objects; any other key,
            // such as an original id handed in directly, is passed on unchanged.
            if (key instanceof Node) {
                return LayoutGraphMapper.this.nodeIds.get((Node)key);
            } else {
                return key instanceof Edge?LayoutGraphMapper.this.edgeIds.get((Edge)key):key;
            }
        }
    }
}
