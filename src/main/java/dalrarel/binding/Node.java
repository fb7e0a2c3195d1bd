package dalrarel.binding;

import java.util.EventListener;
import java.util.EventObject;

/**
 * An entry of the option tree of a {@link BindingContext}: either a {@link GroupNode} that holds
 * further entries or a {@link ValueNode} that holds one option value. These are not graph nodes.
 */
public interface Node {

   /**
    * Receives the entries that are added to or removed from an option tree.
    */
   interface NodeListener extends EventListener {
      void nodeAdded(NodeEvent event);

      void nodeRemoved(NodeEvent event);
   }

   /**
    * Names the entry that was added or removed.
    */
   class NodeEvent extends EventObject {
      private final Node node;

      /**
       * The source is the object that reports the change; EventObject rejects a null source.
       */
      public NodeEvent(Object source, Node node) {
         super(source);
         this.node = node;
      }

      public Node getNode() {
         return node;
      }
   }
}
