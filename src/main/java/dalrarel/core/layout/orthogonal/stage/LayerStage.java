package dalrarel.core.layout.orthogonal.stage;

/**
 * The pipeline stage that places the nodes in layers: rows, so that edges run from one row to a
 * later one wherever the graph allows it. A pipeline with a layer stage places its nodes so.
 */
public class LayerStage {
}
