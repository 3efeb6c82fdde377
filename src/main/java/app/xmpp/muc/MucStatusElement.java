/*
 * Empty abstract NamedElement base; concrete subclasses must supply getElementName.
 */
package app.xmpp.muc;

import org.jivesoftware.smack.packet.NamedElement;

abstract public class MucStatusElement implements NamedElement {

}
