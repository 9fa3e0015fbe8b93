package com.dralenia.peig.persistence;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

/**
 * One download of the built-in browser, as the DOWNLOADS screen lists it. The id is given by
 * {@link PeigPersistenceFile#addDownload} when the entry has none; done is the progress in
 * percent. Null values are left out of the mapping and read back as null.
 */
public class DownloadHistory implements Mapable {

	private static final String KEY_ID = "id";
	private static final String KEY_FILE_NAME = "fileName";
	private static final String KEY_URL = "url";
	private static final String KEY_DATE = "date";
	private static final String KEY_DONE = "done";
	private static final String KEY_FINISHED = "finished";
	private static final String KEY_SHOW_CANCEL = "showCancel";
	private static final String KEY_CANCEL = "cancel";

	private String id;
	private String fileName;
	private String url;
	private String date;
	private int done;
	private boolean finished;
	private boolean showCancel;
	private boolean cancel;

	@Override
	public void map(MappedObject mappedObject) {
		if (id != null) {
			mappedObject.add(KEY_ID, id);
		}
		if (fileName != null) {
			mappedObject.add(KEY_FILE_NAME, fileName);
		}
		if (url != null) {
			mappedObject.add(KEY_URL, url);
		}
		if (date != null) {
			mappedObject.add(KEY_DATE, date);
		}
		mappedObject.add(KEY_DONE, done);
		mappedObject.add(KEY_FINISHED, finished);
		mappedObject.add(KEY_SHOW_CANCEL, showCancel);
		mappedObject.add(KEY_CANCEL, cancel);
	}

	@Override
	public void unmap(MappedObject mappedObject) {
		id = mappedObject.getString(KEY_ID, null);
		fileName = mappedObject.getString(KEY_FILE_NAME, null);
		url = mappedObject.getString(KEY_URL, null);
		date = mappedObject.getString(KEY_DATE, null);
		done = mappedObject.getInt(KEY_DONE, 0);
		finished = mappedObject.getBoolean(KEY_FINISHED, false);
		showCancel = mappedObject.getBoolean(KEY_SHOW_CANCEL, false);
		cancel = mappedObject.getBoolean(KEY_CANCEL, false);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getDone() {
		return done;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isShowCancel() {
		return showCancel;
	}

	public void setShowCancel(boolean showCancel) {
		this.showCancel = showCancel;
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
