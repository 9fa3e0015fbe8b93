/*
 * Stands for an element with no content: serialize emits only the tag, and deserialize reads
 * nothing from its input.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class EmptyType {

    public SOAPElement serialize(String tag) {
        return new SOAPElement(tag);
    }

    public void deserialize(SOAPElement element) {
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }
    }
}
