/*
 * Holds a version string and a list of EncryptedObjectParameterType items, which are written as
 * repeated sibling elements all tagged objectParameters. The list is created on first access
 * through its getter, and callers add items through that getter. deserialize replaces the whole
 * list with the elements it finds, in the order the lookup returns them.
 */
package com.dralenia.iface;

import com.dralenia.net.soap.SOAPElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExtObjectType {

    protected String version;
    protected List<EncryptedObjectParameterType> objectParameters;


    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Never returns null; callers add or remove parameters on the returned list directly.
     */
    public List<EncryptedObjectParameterType> getObjectParameters() {
        if (objectParameters == null) {
            objectParameters = new ArrayList<EncryptedObjectParameterType>();
        }
        return this.objectParameters;
    }

    public SOAPElement serialize(String tag) {
        SOAPElement element = new SOAPElement(tag);


        if (version != null) {
            element.addChild(new SOAPElement("version", version));
        }

        if (objectParameters != null) {
            if (objectParameters != null) {
                for (int i = 0; i < this.objectParameters.size(); i++) {
                    // Null entries are skipped, so a list of three items with one null writes two
                    // elements and reads back as two items.
                    if (this.objectParameters.get(i) != null) {
                        element.addChild(this.objectParameters.get(i).serialize("objectParameters"));
                    }
                }
            }
        }

        return element;
    }


    public void deserialize(SOAPElement element) {
        if (element == null) {
            return;
        }
        if (element.isEmpty()) {
            return;
        }

        if (element.getElementTextValue("version") != null) {
            this.version = element.getElementTextValue("version");
        }

        // If the lookup returns a collection, even an empty one, the old list is discarded and
        // replaced.
        if (element.getAllElementsByTagName("objectParameters") != null) {
            objectParameters = new ArrayList<EncryptedObjectParameterType>();
            Iterator<SOAPElement> it = element.getAllElementsByTagName("objectParameters").iterator();
            while (it.hasNext()) {
                EncryptedObjectParameterType item = new EncryptedObjectParameterType();
                item.deserialize(it.next());
                objectParameters.add(item);
            }
        }
    }
}
