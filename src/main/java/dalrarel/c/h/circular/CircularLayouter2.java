/*
 * Arranges the nodes of a layout graph on a circle around the origin, in the order given by a
 * sequencer. doLayoutCore chooses that sequencer, then either sizes the circle from the nodes
 * (auto radius) or uses the fixed radius with equal angular steps. In the sized path,
 * computeNodeSizes fills the shared fields nodeAngles, totalNodeSize and maxNodeRadius, and
 * placeOnCircle then reads them. Those fields therefore describe the last cursor that was
 * measured.
 */
package dalrarel.c.h.circular;

import java.awt.geom.Rectangle2D;

import dalrarel.core.base.NodeMap;
import dalrarel.core.base.Graph;
import dalrarel.core.base.Node;
import dalrarel.core.base.NodeCursor;
import dalrarel.core.base.NodeQueue;
import dalrarel.core.util.EdgeCollections;
import dalrarel.core.graphalgo.Sequencer;
import dalrarel.hull.Corner;
import dalrarel.hull.GeometryUtils;
import dalrarel.layout.AbstractLayouter;
import dalrarel.layout.EdgeLayoutUtils;
import dalrarel.layout.LayoutGraph;

public class CircularLayouter2 extends AbstractLayouter {

	/**
	 * Set by doLayoutCore and read by nodeRadius and both placement methods, so it must be set
	 * before computeNodeSizes runs.
	 */
	LayoutGraph layoutGraph;

	private Sequencer sequencer;

    double radius;

    int nodeSpacing;

    boolean autoRadius;

    private double actualRadius;

    private double minRadius;

    double maxNodeRadius;

    /**
     * One entry per node in sequence order, holding the node radius plus nodeSpacing. A node's
     * share of totalNodeSize decides the width of its angular span.
     */
    private double[] nodeAngles;

    double totalNodeSize;

    boolean angularOrder= false;

    /**
     * Subtracted from each measured angle before AngularSequencer normalizes it.
     */
    private double angleOffset= 0;


    private boolean sequencerSet= false;

    private Sequencer defaultSequencer;


	private double startAngle = 0.0d;

	public double getStartAngle() {
		return startAngle;
	}

	public void setStartAngle(double startAngle) {
		this.startAngle = startAngle;
	}

    double getAngleOffset() {
		return angleOffset;
	}

	void setAngleOffset(double angleOffset) {
		this.angleOffset = angleOffset;
	}

    public boolean isAngularOrder() {
		return angularOrder;
	}

	public void setAngularOrder(boolean angularOrder) {
		this.angularOrder = angularOrder;
		// Clearing the cached default makes the next getSequencer call build a sequencer that
		// matches the new setting.
		defaultSequencer= null;
	}

	public CircularLayouter2() {
        radius = 200;
        nodeSpacing = 30;
        autoRadius = true;
        minRadius = 5;
    }


    public void setNodeSpacing(int s) {
        nodeSpacing = s;
    }

    public int getNodeSpacing() {
        return nodeSpacing;
    }

    public void setRadius(double r) {
        // Negative values clamp to zero, so -5 is stored as 0.
        if (r < 0) r = 0;
        radius = r;
    }

    public double getRadius() {
        return radius;
    }

    public void setMinRadius(double r) {
        minRadius = r;
    }

    public double getMinRadius() {
        return minRadius;
    }

    public void setAutoRadius(boolean b) {
        autoRadius = b;
    }

    public boolean isAutoRadius() {
        return autoRadius;
    }


    public void setSequencer(Sequencer s) {
        sequencer = s;
        // Marks the choice as explicit, so from then on getSequencer returns this value instead of
        // a default.
        sequencerSet= true;
    }

    public Sequencer getSequencer() {
    	if(sequencerSet)
        	return sequencer;
    	else {
    		// The default is created lazily and cached until setAngularOrder clears it.
    		if(defaultSequencer== null) {
    			if(angularOrder)
                defaultSequencer= new AngularSequencer();
    			else
    			defaultSequencer= new DefaultSequencer();
    		}
        return defaultSequencer;
    	}
    	
    }

    public double getActualRadius() {
        return actualRadius;
    }


    public boolean canLayoutCore(LayoutGraph graph) {
        return true;
    }

    public void doLayoutCore(LayoutGraph layoutGraph) {
    	
    	this.layoutGraph = layoutGraph;
    	
        EdgeLayoutUtils.resetAllEdges(layoutGraph);

        Sequencer seq= getSequencer();
        // The cast holds because with no explicit sequencer and angularOrder set, getSequencer has
        // cached an AngularSequencer.
        if(!sequencerSet && angularOrder) {
            // the angular order is measured around the center of the current node bounds
            Rectangle2D bounds = EdgeLayoutUtils.boundsOfNodes(layoutGraph, layoutGraph.nodes());
            ((AngularSequencer)seq).setCenter(new Corner(bounds.getCenterX(),bounds.getCenterY()));
        }
        
        NodeCursor nodes = seq.sequence(layoutGraph);
        if (isAutoRadius()) {
            computeNodeSizes(nodes);
            // The floor keeps the radius at or above minRadius. For example, a largest node radius
            // of 3 with minRadius 5 gives a floor of 5.
            if (maxNodeRadius < minRadius) {
                maxNodeRadius = minRadius;
            }

            actualRadius = placeOnCircle(nodes, maxNodeRadius);

        } else {
            actualRadius = radius;
            // The fixed-radius path ignores node sizes and gives every node the same step.
            placeEvenly(nodes, 0);
        }
    }


    double placeOnCircle(NodeCursor nodes, double floor) {
        int nc = nodes.size();
        // Each node's equal share of a full turn; with 4 nodes this is 90 degrees, or π/2 radians.
        double a = GeometryUtils.toRadians(360.0 / nc);

        computeNodeSizes(nodes);
        double avgSize = totalNodeSize / nc;

        // The radius makes the circumference equal the sum of node sizes. Sizes 10, 20 and 30
        // total 60, so r ≈ 9.55 unless the floor is larger. An empty cursor gives a total of 0, so
        // the floor is returned and the loop is skipped.
        double r = totalNodeSize / (2 * Math.PI);
        if (r < floor) r = floor;

        nodes.toFirst();
        
        double angle= startAngle;
        
        // start half a node before the start angle so the first node is centered on it
        if (nodeAngles.length > 0) {
        		// Stepping back by half the first node's span puts that node's center exactly on
        		// startAngle.
        		angle -= (a/avgSize*nodeAngles[0]) / 2.0;
        }

        for (int i = 0;i  < nc; i++) {
            // a / avgSize * nodeAngles[i] equals 2π·nodeAngles[i]/totalNodeSize, so the spans add
            // up to a full turn. Sizes 10, 20 and 30 give spans of π/3, 2π/3 and π.
            double aScaled = a / avgSize * nodeAngles[i];
            // Each node sits in the middle of its own span, then angle moves to the end of that
            // span.
            double angleToNode= angle + aScaled / 2.0;
            double x = r * Math.cos(angleToNode);
            double y = r * Math.sin(angleToNode);
            angle =  angleToNode + aScaled / 2.0;
            layoutGraph.setCenter(nodes.node(), x, y);
            
            nodes.next();
        }

        return r;
    }

    void placeEvenly(NodeCursor nodes, double floor) {
        	
        int nc = nodes.size();
        double a = GeometryUtils.toRadians(360.0 / nc);
        double angle = startAngle;
        
        // The angle advances by a in the loop update. Positions use the radius field, not the
        // floor argument.
        for (nodes.toFirst(); nodes.ok(); angle += a, nodes.next()) {
            double x = radius * Math.cos(angle);
            double y = radius * Math.sin(angle);
            // When doLayoutCore has not set the graph, it is taken from the node itself.
            if (layoutGraph == null) {
                layoutGraph = (LayoutGraph) nodes.node().getGraph();
            }
            layoutGraph.setCenter(nodes.node(), x, y);
        }
    }




    double nodeRadius(Node node) {
        double w = layoutGraph.getWidth2(node);
        double h = layoutGraph.getHeight2(node);
        // A node counts by the larger of its getWidth2 and getHeight2 values.
        return w > h ? w : h ;
    }



    void computeNodeSizes(NodeCursor nodes) {
        totalNodeSize = 0;
        // Reallocated on each call, and the totals reset below, so repeated calls never
        // accumulate.
        nodeAngles = new double[nodes.size()];

        maxNodeRadius = 0;

        nodes.toFirst();
        for (int i = 0; i < nodeAngles.length; i++, nodes.next()) {
            double r = nodeRadius(nodes.node());

            // Spacing is added per node to separate neighbours; a radius of 15 with spacing 30
            // gives 45.
            nodeAngles[i] = r + nodeSpacing;

            maxNodeRadius = Math.max(maxNodeRadius, r);

            totalNodeSize += nodeAngles[i];
        }
    }

    
    // orders the nodes by their angle around the center
    class AngularSequencer implements Sequencer {
        private Corner center = new Corner(0, 0);
        
        public Corner getCenter() {
			return center;
		}

		public void setCenter(Corner center) {
			this.center = center;
		}

		public NodeCursor sequence(Graph graph) {
            // Node centers are read from the LayoutGraph, so other graph types are rejected.
            if(!(graph instanceof LayoutGraph)) throw new IllegalArgumentException("This sequencer only works for LayoutGraphs");
            LayoutGraph layoutGraph = (LayoutGraph) graph;


            NodeQueue queue = new NodeQueue(layoutGraph.nodes());
            NodeMap angleMatcher = layoutGraph.createNodeMap();

            double xCenter= center.getX();
            double yCenter= center.getY();

            for (NodeCursor c = layoutGraph.nodes(); c.ok(); c.next()) {
                Node node = c.node();
				// The angle of the vector from the center to the node center, shifted by
				// angleOffset and then normalized.
				angleMatcher.setDouble(
                    node,
                    CircularLayouter.normalizeAngle(Math.atan2(
                        layoutGraph.getCenterY(node) - yCenter,
                        layoutGraph.getCenterX(node) - xCenter)
                     - (angleOffset))
                );
            }
            // Orders the queue by each node's stored angle.
            queue.sort(EdgeCollections.createComparator(angleMatcher));

            // The map is only needed while sorting; the queue already holds the order that the
            // cursor returns.
            layoutGraph.disposeNodeMap(angleMatcher);
            return queue.cursor();
        }
    }
   
}
