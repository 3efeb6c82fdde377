/*
 * IQ whose child is query in the MUC owner namespace. Its builder closes the opening tag and then
 * appends getElement, which returns null, and optElement writes nothing for null, so the query
 * element stays empty.
 */
package app.xmpp.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MucOwnerIQ extends IQ {

    public MucElement getElement() {
        return null;
    }

    private final List items = new ArrayList();

    public MucOwnerIQ() {
        super("query", "http://jabber.org/protocol/muc#owner");
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        synchronized (items) {
            for (Object item : items) {
                // no items are ever added to this list
            }
        }
        xml.optElement(getElement());
        return xml;
    }
}
