package dalrarel.samelayer.layout;

/**
 * A point at a node, such as a port, given by the place of a slot along a side and the distance
 * from that side.
 */
abstract class AnchorBase
{
}
