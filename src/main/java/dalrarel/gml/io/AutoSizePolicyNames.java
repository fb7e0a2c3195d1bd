package dalrarel.gml.io;

/**
 * The names under which GML writes the auto-size policies of labels (see
 * {@link graph.animation.Label#getAutoSizePolicy()}).
 */
public class AutoSizePolicyNames
{
  /**
   * The index of a name is the policy value, so policyName and policyOf depend on this order.
   */
  private static final String[] NAMES = {"content", "node_width", "node_height", "node_size", "fixed"};

  /**
   * The name of the policy; an unknown policy is named as the default one.
   */
  public static String policyName(int policy)
  {
    return policy >= 0 && policy < NAMES.length ? NAMES[policy] : NAMES[0];
  }

  /**
   * The policy of the name; an unknown name gives the default policy 0.
   */
  public static byte policyOf(String name)
  {
    for (int i = 0; i < NAMES.length; i++)
    {
      if (NAMES[i].equals(name))
      {
        // The cast is exact because there are only five names.
        return (byte) i;
      }
    }
    return 0;
  }
}
