package app.layout.cost;

import java.util.HashMap;
import java.util.Map;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Cursor2;
import dalrarel.core.base.Edge;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.hull.EdgeInfo;
import dalrarel.hull.LineSegment;
import dalrarel.hull.PointCursorList;
import dalrarel.hull.Polyline;
import dalrarel.layout.EdgeLabelLayout;
import dalrarel.layout.LabelScorer;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.ModelResult;
import dalrarel.layout.PayloadCarrier;
import dalrarel.layout.cost.LabelGeometry;

/**
 * Scores a candidate by the weighted average of several criteria, each rated
 * between 0 and 1.
 */
class NodeCostModel implements LabelScorer {
    // CONSTANTS
    /** Distance beyond which a clearance is rated 0. */
    private static final double MAX_CLEARANCE = 100;
    // WEIGHTS
    /**
     * Weight of the rating derived from the left load.
     */
    private double spacingWeight = 3;
    /**
     * Weight of the rating derived from the right load.
     */
    private double ratioWeight = 1.5;
    /**
     * Weight of the candidate's area relative to the largest one.
     */
    private double edgeWeight = 1;
    /**
     * Weight of the inverse number of candidates of the owning task.
     */
    private double bendWeight = 2;
    /**
     * Weight of the port clearance rating.
     */
    private double overlapWeight = 1;
    /**
     * Weight of the node clearance rating.
     */
    private double areaWeight = 1;
    /**
     * Weight of the parent model's score.
     */
    private double penalty = 0;
    /**
     * Maps each candidate to its slot in leftLoad, rightLoad, leftScore and rightScore; filled
     * once by indexNodes, so score and the load methods accept only candidates indexed at
     * construction, and any other candidate fails when the missing Integer is unboxed.
     */
    private Map indexMap = new HashMap();
    /**
     * Maps each candidate to the task whose chain holds it; score uses it to read that chain's
     * size.
     */
    private Map nodeGroups = new HashMap();
    private double[] leftLoad;
    private double[] rightLoad;
    private double maxExtent;
    /**
     * Node clearance rating per candidate, fixed at construction.
     */
    private double[] leftScore;
    /**
     * Port clearance rating per candidate, fixed at construction.
     */
    private double[] rightScore;
    private LabelScorer parent;

    /**
     * Getter for property penalty.
     *
     * @return Value of property penalty.
     */
    public double getPenalty() {
        return this.penalty;
    }

    /**
     * Setter for property penalty.
     *
     * @param penalty New value of property penalty.
     */
    public void setPenalty(double penalty) {
        this.penalty = penalty;
    }

    /**
     * Every task's result chain must already be set. The order matters: indexNodes fills the maps
     * and counts the candidates before the arrays are sized, and initScores reads those indices.
     */
    public NodeCostModel(PlacementTask[] tasks, LayoutGraph graph) {
        maxExtent = maxNodeExtent(tasks);
        int numNodes = indexNodes(tasks);
        leftLoad = new double[numNodes];
        rightLoad = new double[numNodes];
        leftScore = new double[numNodes];
        rightScore = new double[numNodes];
        initScores(tasks, graph);
    }

    /**
     * Getter for property spacingWeight.
     *
     * @return Value of property spacingWeight.
     */
    public double getSpacingWeight() {
        return this.spacingWeight;
    }

    /**
     * Setter for property spacingWeight.
     *
     * @param spacingWeight New value of property spacingWeight.
     */
    public void setSpacingWeight(double spacingWeight) {
        this.spacingWeight = spacingWeight;
    }

    /**
     * Getter for property areaWeight.
     *
     * @return Value of property areaWeight.
     */
    public double getAreaWeight() {
        return this.areaWeight;
    }

    /**
     * Setter for property areaWeight.
     *
     * @param areaWeight New value of property areaWeight.
     */
    public void setAreaWeight(double areaWeight) {
        this.areaWeight = areaWeight;
    }

    /**
     * Getter for property ratioWeight.
     *
     * @return Value of property ratioWeight.
     */
    public double getRatioWeight() {
        return this.ratioWeight;
    }

    /**
     * Setter for property ratioWeight.
     *
     * @param ratioWeight New value of property ratioWeight.
     */
    public void setRatioWeight(double ratioWeight) {
        this.ratioWeight = ratioWeight;
    }

    /**
     * Getter for property edgeWeight.
     *
     * @return Value of property edgeWeight.
     */
    public double getEdgeWeight() {
        return this.edgeWeight;
    }

    /**
     * Setter for property edgeWeight.
     *
     * @param edgeWeight New value of property edgeWeight.
     */
    public void setEdgeWeight(double edgeWeight) {
        this.edgeWeight = edgeWeight;
    }

    /**
     * Getter for property bendWeight.
     *
     * @return Value of property bendWeight.
     */
    public double getBendWeight() {
        return this.bendWeight;
    }

    /**
     * Setter for property bendWeight.
     *
     * @param bendWeight New value of property bendWeight.
     */
    public void setBendWeight(double bendWeight) {
        this.bendWeight = bendWeight;
    }

    /**
     * Getter for property overlapWeight.
     *
     * @return Value of property overlapWeight.
     */
    public double getOverlapWeight() {
        return this.overlapWeight;
    }

    /**
     * Setter for property overlapWeight.
     *
     * @param overlapWeight New value of property overlapWeight.
     */
    public void setOverlapWeight(double overlapWeight) {
        this.overlapWeight = overlapWeight;
    }

    /**
     * Score a model result using weighted factors based on layout state.
     */
    public double score(ModelResult result) {
        // Penalty counts in the divisor even when no parent is set, so it still scales every other
        // rating down.
        double w = getPenalty() + getSpacingWeight() + getRatioWeight() + getOverlapWeight() + getBendWeight()
                + getEdgeWeight() + getAreaWeight();
        // Returns early so weights summing to zero do not divide by zero.
        if (w == 0.0) {
            return 0.0;
        }
        double balance = 0.0;
        // The parent is consulted only with a positive penalty, since its contribution would be
        // zero anyway.
        if (parent != null && penalty > 0.0) {
            // avoid calling this unless necessary
            balance += parent.score(result) * penalty;
        }
        // port clearance
        int ndx = ((Integer) indexMap.get(result)).intValue();
        double k = rightScore[ndx];
        balance += k * getOverlapWeight();
        // node clearance
        balance += leftScore[ndx] * getAreaWeight();
        // right load, rated 0 above 1; the extent is queried but does not change the rating
        result.edgeOverlap();
        // Load is rated 1 - load, e.g. 0.3 gives 0.7; anything above 1 gives 0.
        double ratioLeft = rightLoad[ndx] > 1.0 ? 0.0 : (1 - rightLoad[ndx]);
        balance += ratioLeft * getRatioWeight();
        // left load, rated 0 above 1; the extent is queried but does not change the rating
        result.nodeOverlap();
        double ratioRight = leftLoad[ndx] > 1.0 ? 0.0 : (1 - leftLoad[ndx]);
        balance += ratioRight * getSpacingWeight();
        // tasks with fewer candidates weigh more
        balance += (1.0 / ((PlacementTask) nodeGroups.get(result)).getResult().size()) * getBendWeight();
        // area relative to the largest candidate area
        balance += (result.getWidth() * result.getHeight()) / maxExtent * getEdgeWeight();
        return balance / w;
    }

    /**
     * Smallest distance from the four corners of the candidate box to any segment of the owning
     * edge's path, rated 1 - d / MAX_CLEARANCE, e.g. 25 gives 0.75. Owners other than EdgeLabelLayout
     * rate 0.
     */
    private double nodeClearance(LayoutGraph graph, ModelResult result) {

        // loosely consider node corner points as possible points of intrusion
        PayloadCarrier owner = result.getOwner();
        if (owner instanceof EdgeLabelLayout) {
            EdgeInfo box = result.getBounds();
            Corner c1 = box.topLeft();
            Corner c2 = new Corner(c1.getX() + box.getWidth(), c1.getY());
            Corner c3 = new Corner(c1.getX(), c1.getY() + box.getHeight());
            Corner c4 = new Corner(c2.getX(), c3.getY());
            Corner[] pts = new Corner[]{c1, c2, c3, c4};
            Corner prev = null;
            double minDist = Double.MAX_VALUE;
            PointCursorList cursor = graph.getPathVector(graph.getLabelEdge((EdgeLabelLayout) owner)).points();
            // The first path point starts the first segment; a path of one point leaves minDist at
            // MAX_VALUE, which rates 0.
            prev = cursor.current();
            cursor.next();
            while (cursor.ok()) {
                LineSegment line = new LineSegment(prev, cursor.current());
                for (int i = 0; i < pts.length; i++) {
                    double dist = LabelGeometry.pointLineDistance(line, pts[i]);
                    if (dist < minDist) {
                        minDist = dist;
                    }
                }
                // The end of this segment starts the next one.
                prev = cursor.current();
                cursor.next();
            }
            if (minDist > MAX_CLEARANCE) {
                return 0.0;
            } else {
                return 1 - (minDist / MAX_CLEARANCE);
            }
        } else {
            return 0.0;
        }
    }

    /**
     * Distance from the candidate box to the anchor its side selects: 1 measures to the source
     * node's labels, 2 to the target node's labels, 4 to the middle of the path. It is rated like
     * nodeClearance. Combined bits such as 3, and non-EdgeLabelLayout owners, rate 0.
     */
    private double portClearance(LayoutGraph graph, ModelResult result) {

        PayloadCarrier owner = result.getOwner();
        if (owner instanceof EdgeLabelLayout) {
            Edge e = graph.getLabelEdge((EdgeLabelLayout) owner);
            EdgeInfo nb = result.getBounds();
            // only the lower three bits of the side are considered
            int s = ((EdgeLabelLayout) owner).getPlacement() & 7;
            if (s == 1) {
                double dist = LabelGeometry.labelDistance(nb, graph.getNodeLabels(e.source()));
                if (dist > MAX_CLEARANCE) {
                    return 0.0;
                } else {
                    return 1 - (dist / MAX_CLEARANCE);
                }
            } else if (s == 2) {
                double dist = LabelGeometry.labelDistance(nb, graph.getNodeLabels(e.target()));
                if (dist > MAX_CLEARANCE) {
                    return 0.0;
                } else {
                    return 1 - (dist / MAX_CLEARANCE);
                }
            } else if (s == 4) {
                Polyline path = graph.getPathVector(e);
                // Middle segment index, e.g. 5 points give floor(4 * 0.5) = 2 and 2 points give 0.
                int midSegmentNumber = (int) Math.floor((path.pointCount() - 1) * 0.5);
                LineSegment midSegment = path.segmentAt(midSegmentNumber);
                Corner midPoint = Corner.midpoint(midSegment.getStart(), midSegment.getEnd());
                double dist = LabelGeometry.distanceToRectangle(nb, midPoint);
                if (dist > MAX_CLEARANCE) {
                    return 0.0;
                } else {
                    return 1 - (dist / MAX_CLEARANCE);
                }
            } else {
                return 0.0;
            }

        } else {
            return 0.0;
        }
    }

    /**
     * Requires indexMap to be filled, so it runs after indexNodes.
     */
    private void initScores(PlacementTask[] tasks, LayoutGraph graph) {
        for (int i = 0; i < tasks.length; i++) {
            Cursor2 crs = tasks[i].getResult().cursor();
            while (crs.ok()) {
                ModelResult result = (ModelResult) crs.current();
                int ndx = ((Integer) indexMap.get(result)).intValue();
                leftScore[ndx] = nodeClearance(graph, result);
                rightScore[ndx] = portClearance(graph, result);
                crs.next();
            }
        }
    }

    /**
     * Numbers candidates consecutively across all tasks in task order and returns the count. A
     * candidate listed twice keeps only its later index and task, yet still counts twice.
     */
    private int indexNodes(PlacementTask[] tasks) {
        int numPoints = 0;
        for (int i = 0; i < tasks.length; i++) {
            PlacementTask tsk = tasks[i];
            Cursor2 crs = tsk.getResult().cursor();
            while (crs.ok()) {
                ModelResult result = (ModelResult) crs.current();
                indexMap.put(result, new Integer(numPoints++));
                nodeGroups.put(result, tsk);
                crs.next();
            }
        }
        return numPoints;
    }

    /**
     * Adds the overlap of the candidate's box with the given box, as a share of
     * the smaller box, to the candidate's left load.
     *
     * @param result
     *            the candidate to update
     * @param node
     *            the node
     * @param target
     *            the box to measure against
     */
    void addLeftLoad(ModelResult result, Node node, EdgeInfo target) {
        // Loads only accumulate; nothing here resets them, and score reads whatever has been added
        // so far.
        int ndx = ((Integer) indexMap.get(result)).intValue();
        double left = LabelGeometry.overlapRatio(result.getBounds(), target);
        leftLoad[ndx] += left;
    }

    /**
     * Adds the cost of the given segment crossing the candidate's box to the
     * candidate's right load.
     */
    void addRightLoad(ModelResult result, Edge edge, LineSegment targetSegment) {
        int ndx = ((Integer) indexMap.get(result)).intValue();
        double right = LabelGeometry.labelEdgeCost(result.getBounds(), targetSegment);
        rightLoad[ndx] += right;
    }

    /**
     * Largest area among the first candidates of the tasks.
     *
     * @param tasks all placement tasks
     * @return the largest value
     */
    private double maxNodeExtent(PlacementTask[] tasks) {
        // Only the first candidate of each task is measured. Empty chains are skipped, and with no
        // candidates at all the result is 0.
        double max = 0, k;
        for (int i = 0; i < tasks.length; i++) {
            Chain res = tasks[i].getResult();
            if (!res.isEmpty()) {
                ModelResult result = (ModelResult) res.first();
                k = result.getWidth() * result.getHeight();
                if (k > max) {
                    max = k;
                }
            }
        }
        return max;
    }

    /**
     * Used only while penalty is above 0.
     */
    public void setParent(LabelScorer parent) {
        this.parent = parent;
    }
}
