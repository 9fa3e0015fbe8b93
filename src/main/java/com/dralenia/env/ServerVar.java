package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

/**
 * A variable of a server command: its name, the text shown for it and its value. A method script
 * takes the value in place of "{name}".
 */
public class ServerVar implements Mapable {

    private String name;
    private String text;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void map(MappedObject mappedObject) {
        mappedObject.add("name", name);
        mappedObject.add("text", text);
        mappedObject.add("value", value);
    }

    @Override
    public void unmap(MappedObject mappedObject) {
        name = mappedObject.getString("name", null);
        text = mappedObject.getString("text", null);
        value = mappedObject.getString("value", null);
    }
}
