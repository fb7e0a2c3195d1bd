package dalrarel.binding;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A named section of the option tree that holds options and further sections in the order they
 * were added.
 */
public class GroupNode implements Node {
   private final String name;
   private final List children;

   public GroupNode(String name) {
      this.name = name;
      this.children = new ArrayList();
   }

   public String getName() {
      return name;
   }

   public int size() {
      return children.size();
   }

   public Node child(int i) {
      return (Node)children.get(i);
   }

   public Iterator iterator() {
      return children.iterator();
   }

   /**
    * Only code in this package builds the tree. Nothing stops a node from being added twice, and
    * then it is listed twice.
    */
   void add(Node node) {
      children.add(node);
   }
}
