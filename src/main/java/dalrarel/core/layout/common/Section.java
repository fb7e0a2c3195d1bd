package dalrarel.core.layout.common;

import dalrarel.core.base.EdgeList;

/**
 * A section of an embedded routing graph: the edges that bound one region, in order around it.
 */
public class Section extends EdgeList {
}
