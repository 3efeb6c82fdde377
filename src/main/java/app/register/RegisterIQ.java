/*
 * Builds an XMPP IQ query in the jabber:iq:register namespace. It writes the optional instructions
 * and then one child element for each map entry, with the key as the element name and the value as
 * its text.
 */
package app.register;

import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;

/**
 * Register a new xmpp account on server.
 *
 */
public class RegisterIQ extends IQ {
    private final String instructions;
    private final Map fields;



    /**
     * Builds a request with no instructions element.
     */
    public RegisterIQ(Map fields) {
        this(null, fields);
    }

    public RegisterIQ(String instructions, Map fields) {
        super("query", "jabber:iq:register");
        this.instructions = instructions;
        this.fields = fields;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening query tag before any child elements are written.
        xml.rightAngleBracket();

        // Smack's optElement writes nothing when instructions is null.
        xml.optElement("instructions", instructions);

        if (fields != null && fields.size() > 0) {
            Iterator<String> keys = fields.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every map value must be a String, or this cast throws.
                xml.element(key, (String) fields.get(key));
            }
        }
        return xml;
    }
}
