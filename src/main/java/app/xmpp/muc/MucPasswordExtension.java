/*
 * Extension element x in the MUC namespace. toXML opens the element from this object's name and
 * namespace and closes the start tag. It writes a password child only when password is non-null,
 * then appends getItem, which returns null and so adds nothing, and finally closes the element.
 * password is unset until setPassword is called.
 */
package app.xmpp.muc;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.NamedElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

public class MucPasswordExtension implements ExtensionElement {

    private String password;

    /**
     * Abstract base for the type getItem returns; it declares no members.
     */
    public abstract static class MucItemElement implements NamedElement
    {

    }

    public MucItemElement getItem() {
        return null;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public XmlStringBuilder toXML() {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.rightAngleBracket();
        xml.optElement("password", getPassword());
        xml.optElement(getItem());
        xml.closeElement(this);
        return xml;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/muc";
    }
}
