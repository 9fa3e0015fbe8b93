package com.dralenia.peig.persistence;

import com.dralenia.common.log.Log;
import com.dralenia.env.PeigStoreDisc;
import com.dralenia.env.PeigStoreUtils;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the built-in browser keeps between runs: the tab sessions, the bookmarks, the history and
 * the downloads. They are read from the PEIG disc when the object is made and written back as
 * serialized Mapable text on every change: the sessions under the build's sessions file name,
 * the rest under its bookmarks file name. Lists are handed out as copies holding the stored
 * entries, so a download that a caller marks finished or cancelled is written with the next
 * change or with {@link #storeTabSessions}.
 */
public class PeigPersistenceFile {

	private static final String TAG = "PeigPersistenceFile";

	private final PeigStoreDisc disc;
	private final String sessionsPath;
	private final String browserPath;
	private Sessions sessions;
	private BrowserData browser;

	public PeigPersistenceFile(PeigStoreDisc disc) {
		this.disc = disc;
		sessionsPath = disc.getPeigParams().getPeigSessionsFileFullName();
		browserPath = disc.getPeigParams().getBookmarksFileFullName();
		// a missing or unreadable file gives null, and the data starts empty
		sessions = PeigStoreUtils.load(sessionsPath, Sessions.class, disc);
		browser = PeigStoreUtils.load(browserPath, BrowserData.class, disc);
		if (sessions == null) {
			sessions = new Sessions();
		}
		if (browser == null) {
			browser = new BrowserData();
		}
	}

	private void storeBrowserData() {
		if (!PeigStoreUtils.store(browserPath, browser, disc)) {
			Log.e(TAG, "Storing " + browserPath + " failed");
		}
	}

	public synchronized ArrayList<SessionVO> getSessions() {
		return new ArrayList<SessionVO>(sessions.list);
	}

	/**
	 * Replaces the stored tabs, and writes the browser data too, as the app calls this when it
	 * goes to the background.
	 */
	public synchronized void storeTabSessions(ArrayList<SessionVO> tabSessions) {
		sessions.list = new ArrayList<SessionVO>(tabSessions);
		if (!PeigStoreUtils.store(sessionsPath, sessions, disc)) {
			Log.e(TAG, "Storing " + sessionsPath + " failed");
		}
		storeBrowserData();
	}

	public synchronized List<Bookmark> getBookmarks() {
		return new ArrayList<Bookmark>(browser.bookmarks);
	}

	/**
	 * Returns the bookmark of the url, or null.
	 */
	public synchronized Bookmark findBookmark(String url) {
		for (Bookmark bookmark : browser.bookmarks) {
			if (bookmark.getUrl() != null && bookmark.getUrl().equals(url)) {
				return bookmark;
			}
		}
		return null;
	}

	/**
	 * Adds the bookmark; when its url already has one, that one takes the new description and
	 * image instead, so a url is starred once.
	 */
	public synchronized void addBookmark(Bookmark bookmark) {
		Bookmark existing = findBookmark(bookmark.getUrl());
		if (existing != null) {
			existing.setDescription(bookmark.getDescription());
			existing.setImage(bookmark.getImage());
		} else {
			browser.bookmarks.add(bookmark);
		}
		storeBrowserData();
	}

	/**
	 * Removes the bookmarks with this id (as the GUI's remove link gives it) or this url.
	 */
	public synchronized void removeBookmark(String idOrUrl) {
		for (Bookmark bookmark : new ArrayList<Bookmark>(browser.bookmarks)) {
			if (idOrUrl.equals(bookmark.getId()) || idOrUrl.equals(bookmark.getUrl())) {
				browser.bookmarks.remove(bookmark);
			}
		}
		storeBrowserData();
	}

	/**
	 * Gives the bookmarks of the url the page's title.
	 * @param guid - tab id
	 */
	public synchronized void updateBookmark(String guid, String url, String title) {
		boolean changed = false;
		for (Bookmark bookmark : browser.bookmarks) {
			if (url != null && title != null && url.equals(bookmark.getUrl()) && !title.equals(bookmark.getDescription())) {
				bookmark.setDescription(title);
				changed = true;
			}
		}
		if (changed) {
			storeBrowserData();
		}
	}

	/**
	 * History, the latest visit first.
	 */
	public synchronized List<Bookmark> getHistory() {
		return new ArrayList<Bookmark>(browser.history);
	}

	/**
	 * Records a visit: a url already in the history counts one more visit, takes a known title
	 * and moves to the top; a new url is added on top.
	 * @param guid - tab id
	 */
	public synchronized void addToHistory(String guid, String url, String title) {
		Bookmark entry = null;
		for (Bookmark bookmark : browser.history) {
			if (bookmark.getUrl() != null && bookmark.getUrl().equals(url)) {
				entry = bookmark;
				break;
			}
		}
		if (entry == null) {
			entry = new Bookmark(url, title);
		} else {
			browser.history.remove(entry);
			entry.visited();
			if (title != null) {
				entry.setDescription(title);
			}
		}
		browser.history.add(0, entry);
		storeBrowserData();
	}

	public synchronized List<DownloadHistory> getDownloads() {
		return new ArrayList<DownloadHistory>(browser.downloads);
	}

	/**
	 * Adds the download, giving it an id when it has none.
	 */
	public synchronized void addDownload(DownloadHistory download) {
		if (download.getId() == null) {
			download.setId(UUID.randomUUID().toString());
		}
		browser.downloads.add(download);
		storeBrowserData();
	}

	/**
	 * Returns the download with this id, or null.
	 */
	public synchronized DownloadHistory findDownload(String id) {
		for (DownloadHistory download : browser.downloads) {
			if (download.getId().equals(id)) {
				return download;
			}
		}
		return null;
	}

	/**
	 * Removes the download with this id and returns it, or null when there is none.
	 */
	public synchronized DownloadHistory removeDownload(String id) {
		DownloadHistory download = findDownload(id);
		if (download != null) {
			browser.downloads.remove(download);
			storeBrowserData();
		}
		return download;
	}

	/**
	 * Forgets everything: tabs, bookmarks, history and downloads.
	 */
	public synchronized void wipeData() {
		sessions = new Sessions();
		browser = new BrowserData();
		PeigStoreUtils.store(sessionsPath, sessions, disc);
		storeBrowserData();
	}

	/** The stored tab sessions. */
	public static class Sessions implements Mapable {
		private ArrayList<SessionVO> list = new ArrayList<SessionVO>();

		@Override
		public void map(MappedObject mappedObject) {
			mappedObject.add("sessions", list);
		}

		@Override
		public void unmap(MappedObject mappedObject) {
			list = new ArrayList<SessionVO>(mappedObject.getList("sessions", SessionVO.class, list));
		}
	}

	/** The stored bookmarks, history and downloads. */
	public static class BrowserData implements Mapable {
		private ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		private ArrayList<Bookmark> history = new ArrayList<Bookmark>();
		private ArrayList<DownloadHistory> downloads = new ArrayList<DownloadHistory>();

		@Override
		public void map(MappedObject mappedObject) {
			mappedObject.add("bookmarks", bookmarks);
			mappedObject.add("history", history);
			mappedObject.add("downloads", downloads);
		}

		@Override
		public void unmap(MappedObject mappedObject) {
			bookmarks = new ArrayList<Bookmark>(mappedObject.getList("bookmarks", Bookmark.class, bookmarks));
			history = new ArrayList<Bookmark>(mappedObject.getList("history", Bookmark.class, history));
			downloads = new ArrayList<DownloadHistory>(mappedObject.getList("downloads", DownloadHistory.class, downloads));
		}
	}
}
