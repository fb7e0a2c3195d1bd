package dalrarel.graphio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds string attributes by name. ALT and ALT_TEXT are both "alt", so they address the same
 * entry.
 */
public class AttributeMap
{
    public static final String XLINK_HREF = "xlink:href";
    public static final String ACCESS_KEY = "accesskey";
    public static final String COORDS = "coords";
    public static final String HREF = "href";
    public static final String SHAPE = "shape";
    public static final String TAB_INDEX = "tabindex";
    public static final String ALT = "alt";
    public static final String ALT_TEXT = "alt";
    public static final String TITLE = "title";
    public static final String RECT = "rect";
    public static final String CIRCLE = "circle";
    public static final String POLYGON = "polygon";
    public static final String SWF_URL = "swf_url";

    public static final String SWF_TARGET = "swf_target";
    /**
     * The map for the attributes.
     */
    private Map attributes;

    {
        attributes = new HashMap(1);
    }

    /**
     * Returns the attribute for a given name.
     *
     * @param key the name of the attribute
     * @return the attribute for the given name
     */
    public String getAttribute(String key)
    {
        // Returns null for a missing key and also for a key stored with a null value. Use
        // hasAttribute to tell the two apart.
        return (String) attributes.get(key);
    }

    /**
     * checks wheter there are attributes set
     *
     * @return true if there are set attributes
     */
    public boolean hasAttributes()
    {
        return !attributes.isEmpty();
    }

    /**
     * checks whether a given attribute is set
     *
     * @param key the name of the attribute
     * @return true if the attribute exists
     */
    public boolean hasAttribute(String key)
    {
        return attributes.containsKey(key);
    }

    /**
     * Sets an Attribute. If the attribute already exists its value will be
     * overwritten.
     *
     * @param key   the name of the attribute
     * @param value the value of the attribute
     */
    public void setAttribute(String key, String value)
    {
        attributes.put(key, value);
    }

    /**
     * The iterator is backed by the key set, so removing through it removes the attribute. The
     * order is unspecified.
     */
    public Iterator attributeNames()
    {
        return attributes.keySet().iterator();
    }

    public void clearAttributes()
    {
        attributes.clear();
    }
}
