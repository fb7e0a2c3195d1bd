/*
 * A nested-element parse context that routes events down a tree of named children. At depth 0 a
 * start event picks the child registered under that name and resets it; deeper events and
 * attributes are forwarded to that child. When the child's element closes, the child gets onEnd
 * and then this element gets onChildEnd. Attributes that arrive at depth 0 belong to this element
 * and are read back through the typed getters. Subclasses hook into reset, onEnd, onChildEnd and
 * getObject.
 */
package dalrarel.gml.io;

import java.util.HashMap;
import java.util.Map;

public class GraphmlElement implements GmlParser.ParseContext
{
  /**
   * Counts the elements open below this one; 0 means the next start event is a direct child.
   */
  protected int depth;

  protected Map children;
  
  protected Map attributes = new HashMap();
  
  protected GraphmlElement current;
  
  public GraphmlElement()
  {
    this.children = new HashMap();
  }

  public void addChild(String name, GraphmlElement child)
  {
    children.put(name, child);
  }

  public void startElement(String name)
  {
    if (depth == 0)
    {
      GraphmlElement r = (GraphmlElement) children.get(name);
      // An unknown name leaves current null, so that child's whole subtree is skipped while depth
      // still counts it.
      if (r != null)
      {
        current = r;
        current.reset();
      }
    }
    else if (current != null)
    {
      current.startElement(name);
    }
    depth++;
  }

  public void endElement(String name)
  {
    depth--;
    // Depth back at 0 means the child's own element just closed, so the child is finished and does
    // not receive this end event. Trace: start graphics, start x, end x, end graphics; only the
    // last end triggers onEnd.
    if (depth == 0 && current != null)
    {
      current.onEnd();
      onChildEnd(current);
      current = null;
    }
    if (current != null)
    {
      current.endElement(name);
    }
  }

  public void setAttribute(String name, String value)
  {
    // current is always null at depth 0, so each attribute goes either to this element or to the
    // child, never to both.
    if (depth == 0)
    {
      setAttribute(name, (Object) value);
    }
    if (current != null)
    {
      current.setAttribute(name, value);
    }
  }

  public void setAttribute(String name, Number value)
  {
    if (depth == 0)
    {
      setAttribute(name, (Object) value);
    }
    if (current != null)
    {
      current.setAttribute(name, value);
    }

  }

  public void setAttribute(String name, Object value)
  {
    attributes.put(name, value);
  }
  
  public boolean getBoolean(String name)
  {
    Object r = attributes.get(name);
    if (r != null)
    {
      if (r instanceof Number)
      {
        return ((Number) r).intValue() != 0;
      }
      else
      {
        return "true".equals(r.toString());
      }
    }
    return false;
  }

  public String getString(String name)
  {
    Object r = attributes.get(name);
    if (r != null)
    {
      return r.toString();
    }
    return "";
  }
  
  public double getDouble(String name)
  {
    Object r = attributes.get(name);
    if (r != null)
    {
      // The stored value must be a Number; a string value makes this cast throw, and the same
      // holds for getInt.
      return ((Number) r).doubleValue();
    }
    return 0;
  }
  
  public double getDouble(String name, double defaultValue)
  {
    Object r = attributes.get(name);
    if (r != null)
    {
      return ((Number) r).doubleValue();
    }
    return defaultValue;
  }

  public int getInt(String name)
  {
    Object r = attributes.get(name);
    if (r != null)
    {
      return ((Number) r).intValue();
    }
    return 0;
  }

  public int getInt(String name, int defaultValue)
  {
    Object r = attributes.get(name);
    if (r != null)
    {
      return ((Number) r).intValue();
    }
    return defaultValue;
  }
  
  /* (non-Javadoc)
   * @see dalrarel.gml.io.GmlParser.ParseContext#reset()
   */
  public void reset()
  {
    attributes.clear();
  }

  /* (non-Javadoc)
   * @see dalrarel.gml.io.GmlParser.ParseContext#onEnd()
   */
  public void onEnd()
  {
  }

  /* (non-Javadoc)
   * @see dalrarel.gml.io.GmlParser.ParseContext#getObject()
   */
  public Object getObject()
  {
    // Returns the live map, so the next reset empties it for any caller still holding it.
    return attributes;
  }
  
  /**
   * Called when a child was fully parsed.
   */
  public void onChildEnd(GraphmlElement lastChild)
  {    
  }
  
  /**
   * 
   * @return The parse depth.
   */
  public int getDepth()
  {
    return depth;
  }

  /**
   * @return Returns the attributes.
   */
  public Map getAttributes()
  {
    return attributes;
  }
  

}
