// Stands in for Smack's XEP-0184 DeliveryReceiptRequest (smackx 3.2.1, the only 3.x served, lacks it).
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;

/** The message delivery receipt request: {@code <request xmlns='urn:xmpp:receipts'/>}. */
public class DeliveryReceiptRequest implements PacketExtension {

	public String getElementName() {
		return "request";
	}

	public String getNamespace() {
		return "urn:xmpp:receipts";
	}

	public String toXML() {
		return "<request xmlns='urn:xmpp:receipts'/>";
	}
}
