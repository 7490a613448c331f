package unnamed;

import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * kXML2's pull parser, which also keeps the current tag's name and attribute count in fields.
 */
public final class XmlReader extends KXmlParser {

    public String tagName;
    public int attributeCount;

    public int next() throws XmlPullParserException, IOException {
        int event = super.next();
        tagName = getName();
        attributeCount = getAttributeCount();
        return event;
    }

    public String getAttribute(String namespace, String name) {
        return getAttributeValue(namespace, name);
    }
}
