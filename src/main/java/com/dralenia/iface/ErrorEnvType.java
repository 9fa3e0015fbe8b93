/*
 * Wraps a single status string, written as a status child when set and read back from one when
 * present.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class ErrorEnvType {
    protected String status;

    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);

        if (status != null) {
            element.addChild(new SOAPElement("status", status));
        }

        return element;
    }


    /**
     * A null or empty element, or one without a status child, leaves the current status as it was.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }

        if (element.getElementTextValue("status") != null) {
            this.status = element.getElementTextValue("status");
        }

    }
}
