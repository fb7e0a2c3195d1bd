/*
 * Builds the candidate positions for one node label and can reset the label's parameter to its
 * model's default. route fills the inherited result chain: a skipped task gets one candidate at
 * the label's current parameter, and any other task gets whatever the label model computes for the
 * owner node's layout.
 */
package app.layout.cost;

import dalrarel.core.base.Chain;
import dalrarel.core.base.Node;
import dalrarel.hull.Corner;
import dalrarel.layout.EdgeRouter;
import dalrarel.layout.LayoutGraph;
import dalrarel.layout.NodeLabelCandidate;
import dalrarel.layout.NodeLabelLayout;
import dalrarel.graph.util.Logger;

/**
 * Computes the candidates for a <code>NodeLabelLayout</code>.
 */
public class LabelTask extends PlacementTask {
    NodeLabelLayout labelItem;

    public LabelTask(int index, NodeLabelLayout label) {
        super(index);
        kind = PlacementTask.KIND_LABEL;
        labelItem = label;
    }

    public void route(LayoutGraph graph) {
        Object payload;
        EdgeRouter router = labelItem.getModel();
        payload = labelItem.getParameter();
        Node owner = graph.getLabelOwner(labelItem);
        if (isSkipped()) {
            // a single candidate for the current state
            if (router != null) {
                // A null parameter falls back to the model's default state, so the single
                // candidate records that state as its payload.
                if (payload == null) {
                    payload = router.getDefaultState();
                }
                Corner pos = router.computeEndpoint(labelItem.getSize(), graph.getNodeLayout(owner), payload);
                NodeLabelCandidate candidate = new NodeLabelCandidate(pos, labelItem.getSize(), payload, labelItem);
                result = new Chain();
                result.add(candidate);
            } else {
                // With no model, result is left as it was, so it may still be null or hold an
                // earlier chain.
                Logger.warn((Object) "Label Model null !");
            }
        } else {
            result = router.computePath(labelItem, graph.getNodeLayout(owner));
        }
    }

    public void restore() {
        labelItem.setParameter(labelItem.getModel().getDefaultState());
    }

    public String toString() {
        return labelItem.toString();
    }
}
