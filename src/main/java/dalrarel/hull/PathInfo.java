package dalrarel.hull;

/**
 * An item that occupies an axis-aligned rectangle, as {@link Points} needs it to find the pairs
 * of items that overlap.
 */
public interface PathInfo
{
	/**
	 * The bounding rectangle of this item.
	 */
	public EdgeInfo getBounds ();
}
