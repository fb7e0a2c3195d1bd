/*
 * Keeps a graph whose nodes and edges each carry a realizer object (a NodeInfo or an EdgeRealizer)
 * that holds geometry, labels, bends, selection and layer, so the LayoutGraph accessors return
 * those realizers themselves. New elements get copies of the template realizers held in
 * nodeRealizer and edgeRealizer. Selection, bounds and deletion methods walk nodes, edges, labels
 * and bends, and most bulk changes sit between firePreEvent and firePostEvent. The graph also
 * holds handlers, overlays, view listeners, property listeners and one change listener. Realizer
 * lookups cast nodes to LabeledNode and edges to RealizedEdge, the types that addNode and
 * createEdge build.
 */
package graph.animation;

import java.awt.Rectangle;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import dalrarel.clipboard.HierarchyCopy;
import dalrarel.clipboard.ResizableNodeRealizer;
import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.EdgeCursor;
import dalrarel.core.base.EdgeList;
import dalrarel.core.base.Graph;
import dalrarel.core.base.GraphEvent;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.layout.EdgeLayout;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeBox;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.graph.util.GraphCopier;

public class RealizedGraph extends LayoutGraph{
    /**
     * Template for new nodes: createNode and the other node factories call createCopy on it, so
     * replacing it through setNodeRealizer affects only nodes created afterwards.
     */
    private NodeInfo nodeRealizer;
    /**
     * Template for new edges, used by createEdge in the same way as the node template.
     */
    private EdgeRealizer edgeRealizer;
    /**
     * Ordered chain of Handler objects. When no handler is active, getCurrentHandler falls back to
     * the first one in this chain.
     */
    private Chain nodeRealizerHandlers;
    private Chain overlays;
    /**
     * Takes precedence over the first chained handler in getCurrentHandler. removeHandler clears
     * it when the handler being removed is the current one.
     */
    private Handler activeHandler;
    private URL url;

    /**
     * Hierarchy source read by boxChanged to find parent group nodes. While it is null, boxChanged
     * does nothing.
     */
    private HierarchyCopy dataProvider;
    private GraphChangeListener changeListener;
    /**
     * Receive a ViewEvent from fireEvent.
     */
    private ArrayList viewListeners;
    /**
     * Receive a PropertyEvent from firePropertyChanged, for example when a realizer or the URL is
     * replaced.
     */
    private ArrayList eventListeners;

    /**
     * Hook that initialize calls at the end of each constructor, so an override runs before a
     * subclass's own field initializers and must not depend on them.
     */
    protected GraphCopier.Factory createRealizerFactory(){
        return new RealizerGraphFactory();
    }

    /**
     * Starts with fresh default node and edge templates.
     */
    public RealizedGraph(){
        initialize(new DefaultNodeInfo(),new DefaultEdgeRealizer());
    }

    /**
     * Passes every node of g to the cursor-taking constructor.
     */
    public RealizedGraph(RealizedGraph g){
        this(g,g.nodes());
    }

    /**
     * Handlers, overlays and listeners of g are not carried over: initialize gives this graph new,
     * empty chains and lists, and only the templates come from g.
     */
    public RealizedGraph(RealizedGraph g,Cursor2 nodes){
        super(g,nodes);
        initialize(g.nodeRealizer.createCopy(),g.edgeRealizer.createCopy());
    }

    /**
     * Shared by the constructors. The factory is installed last, after the templates and
     * collections exist.
     */
    private void initialize(NodeInfo nodeRealizer,EdgeRealizer edgeRealizer){
        this.nodeRealizer=nodeRealizer;
        this.edgeRealizer=edgeRealizer;
        nodeRealizerHandlers=new Chain();
        overlays=new Chain();
        viewListeners=new ArrayList();
        eventListeners=new ArrayList();
        setFactory(createRealizerFactory());
    }

    /**
     * Builds a graph from all of this graph's nodes by way of the copy constructor.
     */
    public Graph copy(){
        return new RealizedGraph(this);
    }

    /**
     * The empty graph gets default templates, not this graph's templates.
     */
    public Graph createEmpty(){
        return new RealizedGraph();
    }

    /**
     * Once the base class has reconnected the edge, its realizer is told so that it can refresh.
     * The call is skipped when the edge has no realizer.
     */
    public void connectEdge(Edge e,Node src,Edge srcSpec,int srcIndex,Node tgt,Edge tgtSpec,int tgtIndex){
       super.connectEdge(e,src,srcSpec,srcIndex,tgt,tgtSpec,tgtIndex);
       EdgeRealizer r=edgeRealizerOf(e);
       if (r!=null) r.connectionChanged();
   }

   /**
    * Same pattern as connectEdge: reconnect first, then notify the realizer if there is one.
    */
   public void changeEdge(Edge e,Node tgt,Node src){
      super.changeEdge(e,tgt,src);
      EdgeRealizer r=edgeRealizerOf(e);
      if (r!=null) r.connectionChanged();
   }

    public void setDataProvider(HierarchyCopy dp){
        dataProvider=dp;
    }

    public HierarchyCopy getDataProvider(){
        return dataProvider;
    }

    /**
     * Goes through the full overload with no spec edges and both indices 0, using a copy of the
     * edge template.
     */
    public Edge createEdge(Node src,Node tgt){
        return createEdgeWithRealizer(src,tgt,edgeRealizer.createCopy());
    }

    public Edge createEdgeWithRealizer(Node src,Node tgt,EdgeRealizer r){
        return createEdge(src,null,tgt,null,0,0,r);
    }

    public Edge createEdge(Node src,Edge srcSpec,Node tgt,Edge tgtSpec,int sourceIndex,int targetIndex){
        return createEdge(src,srcSpec,tgt,tgtSpec,sourceIndex,targetIndex,edgeRealizer.createCopy());
    }

    /**
     * The RealizedEdge carries the given realizer. Event code 1 is sent for every edge made here,
     * and code 0 for nodes in addNode, but only when graph listeners exist.
     */
    public Edge createEdge(Node src,Edge srcSpec,Node tgt,Edge tgtSpec,int sourceIndex,int targetIndex,EdgeRealizer realizer){
        RealizedEdge realizedEdge=new RealizedEdge(this,src,srcSpec,tgt,tgtSpec,sourceIndex,targetIndex,realizer);
        if (hasGraphListeners()) fireGraphEvent(new GraphEvent(this,(byte)1,realizedEdge));
        return realizedEdge;
    }

    public Node createNode(){
        return addNode(nodeRealizer.createCopy());
    }

    /**
     * The centre is set on the copy before addNode, so the node already has its position when the
     * creation event fires.
     */
    public Node createNodeAt(double x,double y){
        NodeInfo realizer=nodeRealizer.createCopy();
        realizer.setCenter(x,y);
        return addNode(realizer);
    }

    public Node createLabeledNodeAt(double x,double y,String text){
        NodeInfo realizer=nodeRealizer.createCopy();
        realizer.setCenter(x,y);
        realizer.setLabelText(text);
        return addNode(realizer);
    }

    /**
     * The size is set before the centre, so setCenter works with the final width and height rather
     * than the template's.
     */
    public Node createSizedNode(double x,double y,double width,double height,String nodeLabel){
        NodeInfo realizer=nodeRealizer.createCopy();
        realizer.setSize(width,height);
        realizer.setCenter(x,y);
        realizer.setLabelText(nodeLabel);
        return addNode(realizer);
    }

    /**
     * Wraps the realizer in a LabeledNode, which is the type realizerOf expects, and fires event
     * code 0 when listeners are present.
     */
    public Node addNode(NodeInfo realizer){
        LabeledNode realizedNode=new LabeledNode(this,realizer);
        if (hasGraphListeners()) fireGraphEvent(new GraphEvent(this,(byte)0,realizedNode));
        return realizedNode;
    }

    /**
     * Width and height of -1 mark the rectangle as empty, so a graph with no nodes or edges
     * returns (0,0,-1,-1). Otherwise each realizer widens the rectangle to include its own area.
     */
    public Rectangle getBounds(){
        Rectangle bounds=new Rectangle(0,0,-1,-1);
        NodeCursor nodes=nodes();
        while (nodes.ok()){
            realizerOf(nodes.node()).calcUnionRect(bounds);
            nodes.next();
        }
        EdgeCursor edges=edges();
        while (edges.ok()){
            edgeRealizerOf(edges.edge()).calcUnionRect(bounds);
            edges.next();
        }
        return bounds;
    }

    /**
     * Node realizers take the layer id and do their own filtering. Edge realizers are filtered
     * here by getLayer before they are added to the union.
     */
    public Rectangle getBoundsOnLayer(byte layerId){
        Rectangle bounds=new Rectangle(0,0,-1,-1);
        NodeCursor nodes=nodes();
        while (nodes.ok()){
            realizerOf(nodes.node()).calcUnionRect(bounds,layerId);
            nodes.next();
        }
        EdgeCursor edges=edges();
        while (edges.ok()){
            EdgeRealizer e=edgeRealizerOf(edges.edge());
            if (e.getLayer()==layerId)
            e.calcUnionRect(bounds);
            edges.next();
        }
        return bounds;
    }

    /**
     * Puts every node realizer and edge realizer on the given layer.
     */
    public void setLayer2(byte layer){
        NodeCursor nc=nodes();
        while (nc.ok()){
            realizerOf(nc.node()).setLayer(layer);
            nc.next();
        }
        EdgeCursor ec=edges();
        while (ec.ok()){
            edgeRealizerOf(ec.edge()).setLayer(layer);
            ec.next();
        }
    }

    /**
     * The shift is the target point minus the current top-left corner of the bounds. For example,
     * bounds at (30,40) and a target of (100,100) move every node and every bend by (70,60). The
     * returned rectangle keeps its size and gets the target location truncated to int.
     */
    public Rectangle moveToLocation(double x,double y){
        Rectangle rect=getBounds();
        double xOffset=(x-rect.getX());
        double yOffset=(y-rect.getY());
        moveNodes(nodes(),xOffset,yOffset);
        moveBends(edgeCursor(),xOffset,yOffset);
        rect.setLocation((int)x,(int)y);
        return rect;
    }

    /**
     * Despite its name, this returns a cursor over the bends of the whole graph, not over edges.
     * isClear, the selection methods and moveToLocation rely on it for bends.
     */
    public BendCursor edgeCursor(){
        return new GraphBendCursor(this);
    }

    /**
     * Replaces only the template. Existing nodes keep their own realizers. setEdgeRealizer behaves
     * the same way for edges.
     */
    public void setNodeRealizer(NodeInfo nr){
        nodeRealizer=nr;
    }

    public void setEdgeRealizer(EdgeRealizer er){
        edgeRealizer=er;
    }

    public NodeInfo getNodeRealizer(){
        return nodeRealizer;
    }

    public EdgeRealizer getEdgeRealizer(){
        return edgeRealizer;
    }

    /**
     * Casts the node to LabeledNode; nodes of any other type give a ClassCastException. The same
     * applies to edges in edgeRealizerOf.
     */
    public NodeInfo realizerOf(Node node){
        return ((LabeledNode)node).labels;
    }

    /**
     * Returns the realizer stored in the RealizedEdge's edgeState field.
     */
    public EdgeRealizer edgeRealizerOf(Edge edge){
        return ((RealizedEdge)edge).edgeState;
    }

    /**
     * The new realizer is bound to the node before it is stored, and the "realizer" property event
     * then reports both the old and the new realizer.
     */
    public void setRealizerOfNode(Node n,NodeInfo newRealizer){
        NodeInfo oldValue=((LabeledNode)n).labels;
        newRealizer.setNode(n);
        ((LabeledNode)n).labels=newRealizer;
        firePropertyChanged(n,"realizer",oldValue,newRealizer);
    }

    /**
     * Same sequence as setRealizerOfNode, applied to an edge's edgeState field.
     */
    public void setRealizerOfEdge(Edge e,EdgeRealizer newRealizer){
        EdgeRealizer oldValue=((RealizedEdge)e).edgeState;
        newRealizer.setEdge(e);
        ((RealizedEdge)e).edgeState=newRealizer;
        firePropertyChanged(e,"realizer",oldValue,newRealizer);
    }

    /**
     * Returns the realizer object itself, so layout code that writes to this NodeBox changes the
     * displayed node directly.
     */
    public NodeBox getNodeLayout(Node node){
        return realizerOf(node);
    }

    public EdgeLayout getEdgeLayout(Edge edge){
        return edgeRealizerOf(edge);
    }

    /**
     * Builds a new array on each call, and the array is empty when the node has no labels.
     */
    public NodeLabelLayout[] getNodeLabels(Node node){
        NodeInfo realizer=realizerOf(node);
        NodeLabelLayout[] labels=new NodeLabelLayout[realizer.labelCount()];
        for (int i=0; i<labels.length; ++i)
            labels[i]=realizer.getLabel(i);
        return labels;
    }

    public EdgeLabelLayout[] getEdgeLabels(Edge edge){
        EdgeRealizer edgeRealizer=edgeRealizerOf(edge);
        EdgeLabelLayout[] labels=new EdgeLabelLayout[edgeRealizer.labelCount()];
        for (int i=0; i<labels.length; ++i)
            labels[i]=edgeRealizer.getLabel(i);
        return labels;
    }

    /**
     * Works only for NodeLabel instances. getLabelEdge likewise needs an EdgeLabel.
     */
    public Node getLabelOwner(NodeLabelLayout label){
        return ((NodeLabel)label).getNode();
    }

    public Edge getLabelEdge(EdgeLabelLayout label){
        return ((EdgeLabel)label).getEdge();
    }

    /**
     * Returns false at the first selected item it finds, checking in this order: node, node label,
     * edge, edge bend, edge label, and finally every bend through edgeCursor. It returns true only
     * when nothing at all is selected.
     */
    public boolean isClear(){
        NodeCursor nodes=nodes();
        while (nodes.ok()){
            NodeInfo realizer=realizerOf(nodes.node());
            if (realizer.isSelected())
                return false;
            if (realizer.labelCount()>0){
                for (int i=0; i<realizer.labelCount(); ++i){
                    if (realizer.getLabel(i).isSelected())
                        return false;
                }
            }
            nodes.next();
        }
        EdgeCursor edges=edges();
        while (edges.ok()){
            EdgeRealizer realizer=edgeRealizerOf(edges.edge());
            if (realizer.isSelected())
                return false;
            if (realizer.bendCount()>0){
                BendCursor bc=realizer.bends();
                while (bc.ok()){
                    if (bc.bend().isSelected())
                        return false;
                    bc.next();
                }
            }
            if (realizer.labelCount()>0){
                for (int i=0; i<realizer.labelCount(); ++i){
                    if (realizer.getLabel(i).isSelected())
                        return false;
                }
            }
            edges.next();
        }
        BendCursor bc=edgeCursor();
        while (bc.ok()){
            if (bc.bend().isSelected())
                return false;
            bc.next();
        }
        return true;
    }

    /**
     * Counts selected nodes plus selected bends, because getSelectedEdgeCursor yields bends.
     * Selected edges and labels are not counted, so one selected node with one selected bend gives
     * 2 and returns false.
     */
    public boolean hasSingleElement(){
        int selected=getSelectedNodes().size()+getSelectedEdgeCursor().size();
        return selected==1;
    }

    /**
     * Collects the nodes into a new NodeQueue, so the returned cursor is a snapshot that later
     * selection changes do not alter.
     */
    public NodeCursor getSelectedNodes(){
        NodeQueue queue=new NodeQueue();
        NodeCursor nodes=nodes();
        while (nodes.ok()){
            if (realizerOf(nodes.node()).isSelected())
                queue.add(nodes.node());
            nodes.next();
        }
        return queue.cursor();
    }

    public EdgeCursor getSelectedEdges(){
        EdgeList list=new EdgeList();
        EdgeCursor edges=edges();
        while (edges.ok()){
            if (edgeRealizerOf(edges.edge()).isSelected())
                list.add(edges.edge());
            edges.next();
        }
        return list.cursor();
    }

    /**
     * Selected edge labels come first and node labels follow, in cursor order within each group.
     */
    public Cursor2 getSelectedLabels(){
        Chain chain=new Chain();
        EdgeCursor edges=edges();
        while (edges.ok()){
            EdgeRealizer r=edgeRealizerOf(edges.edge());
            if (r.labelCount()>0){
                for (int i=0; i<r.labelCount(); ++i){
                    EdgeLabel label=r.getLabel(i);
                    if (label.isSelected())
                        chain.add(label);
                }
            }
            edges.next();
        }
        NodeCursor nodes=nodes();
        while (nodes.ok()){
            NodeInfo r=realizerOf(nodes.node());
            if (r.labelCount()>0){
                for (int i=0; i<r.labelCount(); ++i){
                    NodeLabel label=r.getLabel(i);
                    if (label.isSelected())
                    chain.add(label);
                }
            }
            nodes.next();
        }
        return chain.cursor();
    }

    /**
     * Gathers the selected bends of all edges into a BendCollector snapshot.
     */
    public BendCursor getSelectedEdgeCursor(){
        BendCollector collector=new BendCollector();
        BendCursor bends=edgeCursor();
        while (bends.ok()){
            if (bends.bend().isSelected()) collector.append(bends.bend());
            bends.next();
        }
        return collector.cursor();
    }

    /**
     * Clears the flags on nodes, node labels, edges, edge labels and bends, all within a single
     * pre/post event pair.
     */
    public void unselectAll(){
        firePreEvent();
        NodeCursor nodeCursor=nodes();
        while (nodeCursor.ok()){
            NodeInfo realizer=realizerOf(nodeCursor.node());
            realizer.setSelected(false);
            if (realizer.labelCount()>0){
                for (int i=0; i<realizer.labelCount(); ++i){
                    realizer.getLabel(i).setSelected(false);
                }
            }
            nodeCursor.next();
        }
        EdgeCursor edgeCursor=edges();
        while (edgeCursor.ok()){
            EdgeRealizer realizer=edgeRealizerOf(edgeCursor.edge());
            realizer.setSelected(false);
            if (realizer.labelCount()>0){
                for (int i=0; i<realizer.labelCount(); ++i){
                    realizer.getLabel(i).setSelected(false);
                }
            }
            BendCursor bendCursor=realizer.bends();
            while (bendCursor.ok()){
                bendCursor.bend().setSelected(false);
                bendCursor.next();
            }
            edgeCursor.next();
        }
        firePostEvent();
    }

    public void unselectNodes(){
        firePreEvent();
        NodeCursor nodeCursor=nodes();
        while (nodeCursor.ok()){
            realizerOf(nodeCursor.node()).setSelected(false);
            nodeCursor.next();
        }
        firePostEvent();
    }

    public void unselectEdges(){
        firePreEvent();
        EdgeCursor edgeCursor=edges();
        while (edgeCursor.ok()){
            EdgeRealizer realizer=edgeRealizerOf(edgeCursor.edge());
            realizer.setSelected(false);
            edgeCursor.next();
        }
        firePostEvent();
    }

    /**
     * Clears bend selection only. Nodes, edges and labels are left as they are.
     */
    public void unselectEdgeSegments(){
        firePreEvent();
        BendCursor bendCursor=edgeCursor();
        while (bendCursor.ok()){
            bendCursor.bend().setSelected(false);
            bendCursor.next();
        }
        firePostEvent();
    }

    public void unselectLabels(){
        firePreEvent();
        NodeCursor nodeCursor=nodes();
        while (nodeCursor.ok()){
            NodeInfo realizer=realizerOf(nodeCursor.node());
            if (realizer.labelCount()>0){
                for (int i=0; i<realizer.labelCount(); ++i)
                    realizer.getLabel(i).setSelected(false);
            }
            nodeCursor.next();
        }
        EdgeCursor edgeCursor=edges();
        while (edgeCursor.ok()){
            EdgeRealizer realizer=edgeRealizerOf(edgeCursor.edge());
            if (realizer.labelCount()>0){
                for (int i=0; i<realizer.labelCount(); ++i)
                    realizer.getLabel(i).setSelected(false);
            }
            edgeCursor.next();
        }
        firePostEvent();
    }

    /**
     * toFirst rewinds the cursor, so a cursor that has already been advanced is still walked in
     * full. The arguments are offsets, not a target position.
     */
    public void moveNodes(NodeCursor nodes,double x,double y){
        for (nodes.toFirst(); nodes.ok(); nodes.next())
            realizerOf(nodes.node()).moveBy(x,y);
    }

    public void moveBends(BendCursor bends,double x,double y){
        for (bends.toFirst(); bends.ok(); bends.next())
            bends.bend().moveBy(x,y);
    }

    /**
     * Edges are handled before nodes. For each edge, selected bends and labels are trimmed first,
     * and then the whole edge is removed if its own flag is set. Nodes follow the same pattern
     * with labels. The finally block sends the post event even when a removal throws.
     */
    public void deleteSelection(){
        if (hasGraphListeners()) firePreEvent();
        try{
            EdgeCursor edgeCursor=edges();
            while (edgeCursor.ok()){
                EdgeRealizer edgeRealizer=edgeRealizerOf(edgeCursor.edge());
                boolean selected=false;
                BendCursor bendCursor=edgeRealizer.bends();
                while (bendCursor.ok()){
                    if (bendCursor.bend().isSelected()){
                        selected=true;
                        break;
                    }
                    bendCursor.next();
                }
                if (edgeRealizer.labelCount()>0){
                    for (int i=0; i<edgeRealizer.labelCount(); ++i){
                        if (edgeRealizer.getLabel(i).isSelected()){
                            selected=true;
                            break;
                        }
                    }
                }
                if (selected){
                    // The change listener hears about only this edge, and it hears before any bend
                    // or label is removed.
                    notifyEdgesChanged(new EdgeList(edgeCursor.edge()).cursor());
                    // Reads the realizer again, so that if the listener installed a new one, the
                    // trimming is applied to the edge's current realizer.
                    edgeRealizer=edgeRealizerOf(edgeCursor.edge());
                    for (bendCursor=edgeRealizer.bends(); bendCursor.ok(); bendCursor.next()){
                        if (bendCursor.bend().isSelected())
                            edgeRealizer.removeBend(bendCursor.bend());
                    }
                    // The index advances only when a label is kept, because removing a label
                    // shifts the later ones down. For labels [A selected, B, C selected]: A is
                    // removed at index 0, B is kept and the index moves to 1, then C is removed,
                    // leaving [B].
                    for (int l=0; l<edgeRealizer.labelCount(); ){
                        EdgeLabel label=edgeRealizer.getLabel(l);
                        if (label.isSelected())
                            edgeRealizer.removeLabel(label);
                        else
                            l++;
                    }
                }
                if (edgeRealizer.isSelected())
                    removeEdge(edgeCursor.edge());
                edgeCursor.next();
            }
            NodeCursor nodeCursor=nodes();
            while (nodeCursor.ok()){
                Node node=nodeCursor.node();
                NodeInfo realizer=realizerOf(node);
                boolean hasSelectedLabel=false;
                if (realizer.labelCount()>0){
                    for (int i=0; i<realizer.labelCount(); ++i){
                        if (realizer.getLabel(i).isSelected()){
                            hasSelectedLabel=true;
                            break;
                        }
                    }
                }
                if (hasSelectedLabel){
                    // As with edges, the listener receives only this node, before its labels are
                    // trimmed.
                    notifyNodesChanged(new NodeQueue(node).cursor());
                    for (int l=0; l<realizer.labelCount(); ){
                        NodeLabel label=realizer.getLabel(l);
                        if (label.isSelected())
                            realizer.removeLabel(label);
                        else
                            l++;
                    }
                }
                if (realizer.isSelected())
                    removeNode(node);
                nodeCursor.next();
            }
        }
        finally{
            if (hasGraphListeners()) firePostEvent();
        }
    }

    /**
     * Passes the rectangle's position and size as doubles to selectInBox.
     */
    public void selectInRectangle(Rectangle rectangle){
        selectInBox(rectangle.getX(),rectangle.getY(),rectangle.getWidth(),rectangle.getHeight());
    }

   /**
    * Nodes are selected through SelectionUtils; bends are flagged directly. Edges and labels are
    * left untouched.
    */
   public void selectInBox(double x,double y,double width,double height){
      NodeCursor nodeCursor=nodes();
      while (nodeCursor.ok()){
         Node node=nodeCursor.node();
         if (realizerOf(node).isInBox(x,y,width,height))
            SelectionUtils.selectNode(this,node);
         nodeCursor.next();
      }
      BendCursor bends=edgeCursor();
      while (bends.ok()){
         BendPoint current=bends.bend();
         if (current.isInBox(x,y,width,height))
            current.setSelected(true);
         bends.next();
      }
   }

    /**
     * Always passes the fixed values 0 to 5 as the trailing HitInfo arguments. Only the point and
     * the onlyHitSelected flag vary.
     */
    public HitInfo createHitCursor(double xPoint,double yPoint,boolean onlyHitSelected){
        return new HitInfo(this,xPoint,yPoint,onlyHitSelected,0,1,2,3,4,5);
    }

    /**
     * Hit tests consider selected elements only.
     */
    public HitInfo hitTestCursor(double xPoint,double yPoint){
        return createHitCursor(xPoint,yPoint,true);
    }

    public void setNodeLabelText(Node node,String text){
        realizerOf(node).setLabelText(text);
    }

    public String getNodeLabelText(Node node){
        return realizerOf(node).getLabelText();
    }

    public void setEdgeLabelText(Edge edge,String text){
        edgeRealizerOf(edge).setLabelText(text);
    }

    public String getEdgeLabelText(Edge edge){
        return edgeRealizerOf(edge).getLabelText();
    }

    /**
     * Sets the flag directly, with no pre/post events, unlike the cursor-based setters.
     */
    public void setEdgeSelected(Edge edge,boolean b){
        edgeRealizerOf(edge).setSelected(b);
    }

    public void setLabelSelected(EdgeLabel label,boolean b){
        label.setSelected(b);
    }

    /**
     * An empty cursor returns early, so no event pair fires for nothing. The caller's cursor is
     * left at its end.
     */
    public void setEdgesSelectedByCursor(EdgeCursor selected,boolean b){
        if (!selected.ok()) return;
        firePreEvent();
        while (selected.ok()){
            edgeRealizerOf(selected.edge()).setSelected(b);
            selected.next();
        }
        firePostEvent();
    }

    public void setNodeSelected(Node node,boolean b){
        realizerOf(node).setSelected(b);
    }

    public void setNodesSelectedByCursor(NodeCursor selected,boolean b){
        if (!selected.ok()) return;
        firePreEvent();
        while (selected.ok()){
            realizerOf(selected.node()).setSelected(b);
            selected.next();
        }
        firePostEvent();
    }

    public void setBendsSelected(BendCursor selected,boolean b){
        if (!selected.ok()) return;
        firePreEvent();
        while (selected.ok()){
            selected.bend().setSelected(b);
            selected.next();
        }
        firePostEvent();
    }

    /**
     * Changes the selection of the edge's bends only, not the edge's own flag.
     */
    public void setEdgeBendsSelected(Edge edge,boolean b){
        setBendsSelected(edgeRealizerOf(edge).bends(),b);
    }

    /**
     * Despite its name, this selects or clears the bends of each edge, not the edge flags. Each
     * edge that has bends opens a nested pre/post pair inside the outer one.
     */
    public void setEdgesSelected(EdgeCursor edges,boolean b){
        if (!edges.ok()) return;
        firePreEvent();
        while (edges.ok()){
            setEdgeBendsSelected(edges.edge(),b);
            edges.next();
        }
        firePostEvent();
    }

    /**
     * Changes node flags and edge bends. Edge flags and labels keep their current state.
     */
    public void setAllSelected(boolean s){
        firePreEvent();
        setNodesSelectedByCursor(nodes(),s);
        setEdgesSelected(edges(),s);
        firePostEvent();
    }

    public boolean isEdgeSelected(Edge edge){
        return edgeRealizerOf(edge).isSelected();
    }

    public boolean isLabelSelected(EdgeLabel label){
        return label.isSelected();
    }

    public boolean isNodeSelected(Node node){
        return realizerOf(node).isSelected();
    }

    /**
     * These geometry getters and setters delegate to the node's realizer.
     */
    public double getNodeCenterX(Node node){
        return realizerOf(node).getCenterX();
    }

    public double getNodeCenterY(Node node){
        return realizerOf(node).getCenterY();
    }

    public double getNodeX(Node node){
        return realizerOf(node).getX();
    }

    public double getNodeY(Node node){
        return realizerOf(node).getY();
    }

    public double getNodeWidth(Node node){
        return realizerOf(node).getWidth();
    }

    public double getNodeHeight(Node node){
        return realizerOf(node).getHeight();
    }

    public void setNodeCenter(Node node,double x,double y){
        realizerOf(node).setCenter(x,y);
    }

    public void setNodeSize(Node node,double width,double height){
        realizerOf(node).setSize(width,height);
    }

    public void setNodeLocation(Node node,double x,double y){
        realizerOf(node).setLocation(x,y);
    }

    /**
     * Marks the realizers of the group nodes the node lies in as pending, so that each fits its
     * box to its children again before it is painted or its bounds are read.
     */
    void boxChanged(Node node){
        HierarchyCopy h=dataProvider;
        // Walks up the parent chain while each parent is a group node, stopping at the first
        // ancestor that is not a group or at null. Parents whose realizer is not a
        // ResizableNodeRealizer are skipped, but the walk continues past them.
        for (Node p=h==null?null:h.getParentNode(node); p!=null&&h.isGroupNode(p); p=h.getParentNode(p))
            if (realizerOf(p) instanceof ResizableNodeRealizer) ((ResizableNodeRealizer)realizerOf(p)).setUpdatePending(true);
    }

    /**
     * Set URL.
     *
     * @param url the URL
     */
    public void setUrl(URL url){
        // The event fires with this graph as sender even when the new URL equals the old one.
        URL oldValue=getUrl();
        this.url=url;
        firePropertyChanged(this,"URL",oldValue,url);
    }

    /**
     * Get URL.
     *
     * @return the URL
     */
    public URL getUrl(){
        return url;
    }

    public void addOverlay(Drawable drawable){
        overlays.add(drawable);
    }

    /**
     * Get overlays.
     *
     * @return overlays cursor
     */
    public Cursor2 getOverlays(){
        return overlays.cursor();
    }

    /**
     * Remove an overlay.
     *
     * @param drawable the overlay
     */
    public void removeOverlay(Drawable drawable){
        overlays.remove(drawable);
    }

    /**
     * Get handlers.
     *
     * @return handler cursor
     */
    public Cursor2 getHandlers(){
        return nodeRealizerHandlers.cursor();
    }

    /**
     * Get currently active handler.
     *
     * @return the handler
     */
    public Handler getCurrentHandler(){
        // Falls back to the first handler in the chain, or returns null when the chain is empty.
        if (activeHandler!=null) return activeHandler;
        if (nodeRealizerHandlers.size()>0)
            return (Handler)nodeRealizerHandlers.first();
        return null;
    }

    /**
     * @see RealizedGraph#getCurrentHandler()
     */
    public void setActiveHandler(Handler activeHandler){
        this.activeHandler=activeHandler;
    }

    /**
     * Add a handler.
     *
     * @param realizerHandler the handler
     */
    public void addHandler(Handler realizerHandler){
        nodeRealizerHandlers.add(realizerHandler);
    }

    /**
     * Remove a handler.
     *
     * @param realizerHandler the handler
     */
    public void removeHandler(Handler realizerHandler){
        // The check runs before removal so that an active handler being removed does not remain
        // current.
        if (getCurrentHandler()==realizerHandler) setActiveHandler(null);
        nodeRealizerHandlers.remove(realizerHandler);
    }

    /**
     * Update all handlers.
     */
    public void updateHandlers(){
        // Calls update on every handler in chain order.
        Cursor2 cursor=nodeRealizerHandlers.cursor();
        while (cursor.ok()){
            Handler handler=(Handler)cursor.current();
            handler.update();
            cursor.next();
        }
    }

    /**
     * Passes the same bounds to each handler in chain order.
     */
    public void handleBoundsChanged(double x,double y,double width,double height){
        Cursor2 cursor=nodeRealizerHandlers.cursor();
        while (cursor.ok()){
            Handler handler=(Handler)cursor.current();
            handler.boundsChanged(x,y,width,height);
            cursor.next();
        }
    }

    public void finishCurrentEdit(){
        // Acts only when the current handler is an OverviewPanel. For any other handler, or for
        // null, it does nothing.
        if (!(getCurrentHandler() instanceof OverviewPanel)) return;
        ((OverviewPanel)getCurrentHandler()).finishEdit();
    }

    /**
     * Implemented by the single receiver set through setChangeListener. deleteSelection and the
     * notify methods call it with a cursor over the elements that changed.
     */
    public static interface GraphChangeListener{
        void onEdgesChanged(RealizedGraph sender,EdgeCursor changed);

        void onNodesChanged(RealizedGraph sender,NodeCursor changed);
    }

    /**
     * Set graph change listener. This listener is notified when regions of the
     * graph change.
     *
     * @param listener the listener
     */
    public void setChangeListener(GraphChangeListener listener){
        changeListener=listener;
    }

    /**
     * Get graph change listener. This listener is notified when regions of the
     * graph change.
     *
     * @return the listener
     */
    public GraphChangeListener getChangeListener(){
        return changeListener;
    }

    /**
     * Notify that the graph was changed entirely.
     */
    public void notifyAllChanged(){
        // Sends one node notification and one edge notification, covering the whole graph, inside
        // a single pre/post pair.
        firePreEvent();
        notifyNodesChanged(nodes());
        notifyEdgesChanged(edges());
        firePostEvent();
    }

    /**
     * Notify that some edges in the graph were changed.
     *
     * @param edges the edges that were changed
     */
    public void notifyEdgesChanged(EdgeCursor edges){
        // Does nothing while no change listener is set. notifyNodesChanged behaves the same way.
        if (changeListener!=null) changeListener.onEdgesChanged(this,edges);
    }

    /**
     * Notify that some nodes in the graph were changed.
     *
     * @param nodes the nodes that were changed
     */
    public void notifyNodesChanged(NodeCursor nodes){
        if (changeListener!=null) changeListener.onNodesChanged(this,nodes);
    }

    /**
     * Add a view listener.
     *
     * @param listener the listener
     */
    public void addViewListener(ViewListener listener){
        viewListeners.add(listener);
    }

    /**
     * Remove a view listener.
     *
     * @param listener the listener
     */
    public void removeViewListener(ViewListener listener){
        viewListeners.remove(listener);
    }

    /**
     * Get view listeners.
     *
     * @return view listeners iterator
     */
    public Iterator getViewListeners(){
        return viewListeners.iterator();
    }

    /**
     * Fire an event to all view listeners.
     *
     * @param o event object
     */
    public void fireEvent(Object o){
        // One ViewEvent object is built and passed to every view listener in the order they were
        // added.
        ViewEvent event=new ViewEvent(this,o);
        for (int i=0; i< viewListeners.size(); ++i)
            ((ViewListener) viewListeners.get(i)).handleViewEvent(event);
    }

    /**
     * Add an event listener.
     *
     * @param listener the listener
     */
    public void addEventListener(GraphElementVisitor listener){
        eventListeners.add(listener);
    }

    /**
     * Remove an event listener.
     *
     * @param listener the listener
     */
    public void removeEventListener(GraphElementVisitor listener){
        eventListeners.remove(listener);
    }

    /**
     * Get event listeners.
     *
     * @return event listeners iterator
     */
    public Iterator getEventListeners(){
        return eventListeners.iterator();
    }

    /**
     * Fire a property changed event to all event listeners.
     *
     * @param sender    the event sender
     * @param property  the affected property
     * @param oldObject the old value
     * @param newObject the new value
     */
    public void firePropertyChanged(Object sender,String property,Object oldObject,Object newObject){
        // A single PropertyEvent reaches each event listener in the order the listeners were
        // added.
        PropertyEvent event=new PropertyEvent(this,sender,property,oldObject,newObject);
        for (int i=0; i< eventListeners.size(); ++i)
            ((GraphElementVisitor) eventListeners.get(i)).visit(event);
    }
}
