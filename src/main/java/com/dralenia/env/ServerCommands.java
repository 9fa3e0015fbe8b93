package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of commands coming from server
 */
public class ServerCommands implements Mapable {
	private ArrayList<ServerCommand> serverCommands = new ArrayList<ServerCommand>();

	public ArrayList<ServerCommand> getServerCommands() {
		return serverCommands;
	}

	@Override
	public void map(MappedObject obj) {
		obj.add("serverCommands", serverCommands);
	}

	@Override
	public void unmap(MappedObject obj) {
		// The current list is the fallback, so a missing key keeps the existing commands. It must
		// be fetched before the field is replaced below.
		List<ServerCommand> list = obj.getList("serverCommands", ServerCommand.class, serverCommands);
	    this.serverCommands = new ArrayList<>();
	    if (list != null) {
		    for (ServerCommand command : list) {
		    	serverCommands.add(command);
		    }	    	
	    }
	}

	/**
	 * Insert, or update if a command with the same name already exists
	 * @param el command to insert or update
	 */
	public void insertOrUpdate(ServerCommand el) {
		int i = 0;
		for (ServerCommand command : serverCommands) {
			// Matches on getName(), so a stored command with a null name throws here. Only the
			// first match is replaced, and it keeps its position.
			if (command.getName().equals(el.getName())) {
				// command with the same name already exists - replace
				serverCommands.set(i, el);
				return;
			}
			i++;
		}
		// insert new command
		serverCommands.add(el);
	}
}
