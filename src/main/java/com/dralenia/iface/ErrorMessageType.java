/*
 * Holds an error report of three optional strings, a status aim, a return status and a return
 * name, and converts them to and from a SOAPElement with one text child each.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

public class ErrorMessageType {
    protected String statusAim;
    protected String returnStatus;
    protected String peigReturnName;

    public String getStatusAim() {
        return statusAim;
    }

    public void setStatusAim(String value) {
        this.statusAim = value;
    }

    public String getReturnStatus() {
        return returnStatus;
    }

    public void setReturnStatus(String value) {
        this.returnStatus = value;
    }

    public String getPeigReturnName() {
        return peigReturnName;
    }


    public void setPeigReturnName(String value) {
        this.peigReturnName = value;
    }

    /**
     * Children appear in the order statusAim, returnStatus, peigReturnName; any null field is left
     * out instead of being written empty.
     */
    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);

        if (statusAim != null) {
            element.addChild(new SOAPElement("statusAim", statusAim));
        }

        if (returnStatus != null) {
            element.addChild(new SOAPElement("returnStatus", returnStatus));
        }

        if (peigReturnName != null) {
            element.addChild(new SOAPElement("peigReturnName", peigReturnName));
        }
        return element;
    }

    /**
     * Each field is replaced only when its text child is found, so a partial element updates just
     * those fields and keeps the rest.
     */
    public void deserialize(SOAPElement element) {
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }

        if (element.getElementTextValue("statusAim") != null) {
            this.statusAim = element.getElementTextValue("statusAim");
        }

        if (element.getElementTextValue("returnStatus") != null) {
            this.returnStatus = element.getElementTextValue("returnStatus");
        }

        if (element.getElementTextValue("peigReturnName") != null) {
            this.peigReturnName = element.getElementTextValue("peigReturnName");
        }

    }
}
