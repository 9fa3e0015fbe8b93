package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapable wrapper holding the ServerVar entries under the key "list".
 */
public class ServerVars implements Mapable {
    
    private ArrayList<ServerVar> list = new ArrayList<ServerVar>();
    
    public ArrayList<ServerVar> getList() {
        return list;
    }

    public void setList(ArrayList<ServerVar> list) {
        this.list = list;
    }

    @Override
    public void map(MappedObject mappedObject) {
        mappedObject.add("list", list );
        
    }

    @Override
    public void unmap(MappedObject mappedObject) {
        // Same as ServerMethods: current list as default, copied into a fresh ArrayList, null
        // gives empty.
        List<ServerVar> xlist = mappedObject.getList("list", ServerVar.class, list );
        
        list = new ArrayList<ServerVar>();
        
        if ( xlist != null ) {            
            for ( ServerVar  sm : xlist ) {                
                list.add( sm );
            }
        }
    }
    
}
