package app.planar.embedding;

/**
 * Keys of data maps read by the embedding steps.
 */
public interface EmbeddingKeys {
    /**
     * Data map key: per node, the sides its edges are assigned to (any non-null value marks a node
     * whose out-edges are split into two sides).
     */
    Object NODE_SIDES_KEY = "app.planar.embedding.EmbeddingKeys.NODE_SIDES_KEY";
}
