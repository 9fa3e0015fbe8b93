/*
 * Tracks AsyncTasks so a screen can cancel them all at once. The list is created on the first
 * accepted task; cancel interrupts every task not yet cancelled and then empties the list.
 */
package com.dralenia.peig.ui.common;

import android.os.AsyncTask;

import java.util.ArrayList;

public class TaskHelper {
	
	private ArrayList<AsyncTask<?,?,?>> mTasks;
	
	public void cancel() {
		if (mTasks != null) {
			for (AsyncTask<?,?,?> task : mTasks) {
				if (!task.isCancelled()) {
					task.cancel(true);
				}
			}
			mTasks.clear();
		}
	}

	public boolean addTask(AsyncTask<?,?,?> task) {
		// Null or already cancelled tasks are rejected and return false.
		if (task != null && !task.isCancelled()) {
			if (mTasks == null) {
				mTasks = new ArrayList<AsyncTask<?,?,?>>(4);
			}
			
			return mTasks.add(task);
		}
		
		return false;
	}
	
	public boolean removeTask(AsyncTask<?,?,?> task) {
		if (mTasks != null) {
			return mTasks.remove(task);
		}
		
		return false;
	}

}
