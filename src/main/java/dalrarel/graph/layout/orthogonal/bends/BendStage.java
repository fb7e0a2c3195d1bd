package dalrarel.graph.layout.orthogonal.bends;

/**
 * The stage of a core stage that takes needless bends out of the routed edges: points that repeat
 * their predecessor or lie on the line through their neighbours.
 */
public class BendStage {
}
