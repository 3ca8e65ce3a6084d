/*
 * Smack extension element named media in a fixed namespace; toXML returns the media field
 * unchanged, so that string forms the element's whole XML.
 */
package com.ralvelin.lanroza.model;

import org.jivesoftware.smack.packet.ExtensionElement;

public class MsgExtension implements ExtensionElement {
    public String media;

    @Override
    public String getNamespace() {
        return "http://www.chatapp.example";
    }

    @Override
    public CharSequence toXML() {
        return media;
    }

    @Override
    public String getElementName() {
        return "media";
    }

}
