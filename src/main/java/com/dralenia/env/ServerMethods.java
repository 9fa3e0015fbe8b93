package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapable wrapper holding the ServerMethod entries under the key "list".
 */
public class ServerMethods implements Mapable {
    
    private ArrayList<ServerMethod> list = new ArrayList<ServerMethod>();
    
    public ArrayList<ServerMethod> getList() {
        return list;
    }

    public void setList(ArrayList<ServerMethod> list) {
        this.list = list;
    }

    @Override
    public void map(MappedObject mappedObject) {
        mappedObject.add("list", list );
        
    }

    @Override
    public void unmap(MappedObject mappedObject) {
        // The current list is the default. The result is copied into a new ArrayList, and a null
        // result yields an empty list.
        List<ServerMethod> xlist = mappedObject.getList("list", ServerMethod.class, list );
        
        
        list = new ArrayList<ServerMethod>();
        
        if ( xlist != null ) {
            for ( ServerMethod sm : xlist ) {
                list.add( sm );
            }
        }
    }
    
}
