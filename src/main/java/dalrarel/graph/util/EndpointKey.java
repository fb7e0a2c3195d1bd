package dalrarel.graph.util;

/**
 * A pair of objects, for example an edge end: a node and the group id of the edges there. Two
 * pairs are equal when their parts are equal.
 */
public class EndpointKey {
    public final Object first;
    public final Object second;

    public EndpointKey(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /** The pair of the two objects. */
    public static EndpointKey create(Object first, Object second) {
        return new EndpointKey(first, second);
    }

    public boolean equals(Object o) {
        if (!(o instanceof EndpointKey)) {
            return false;
        }
        EndpointKey other = (EndpointKey) o;
        // A null part equals only a null part. Otherwise equals of this pair's part decides.
        return (first == null ? other.first == null : first.equals(other.first))
                && (second == null ? other.second == null : second.equals(other.second));
    }

    public int hashCode() {
        // This agrees with equals, so pairs work as hash keys. The order of the parts matters: (a,
        // b) and (b, a) are different pairs.
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
