package dalrarel.router.ortho;

import dalrarel.core.base.Chain;

/**
 * Four chains, one per side. For a node they hold the channels at its sides: west above it,
 * east below it, south left of it and north right of it. For a channel they hold the nodes that
 * bound it across its track: west and east above and below a horizontal channel, south and north
 * left and right of a vertical one.
 */
class SideChains {
    /**
     * SightLineBuilder adds at most one node per side of a channel, so first() is the bounding
     * node.
     */
    Chain west = new Chain();
    Chain east = new Chain();
    Chain north = new Chain();
    Chain south = new Chain();
}
