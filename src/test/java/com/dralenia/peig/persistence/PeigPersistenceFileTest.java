package com.dralenia.peig.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralenia.env.PEIG_buildParams;
import com.dralenia.env.PEIG_buildParams_impl_00;
import com.dralenia.peig.env.PeigStoreDiscAndroid;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeigPersistenceFileTest {

    /** A new persistence over a new disc on the app's storage, as PeigApplication makes it at each start. */
    private static PeigPersistenceFile start() {
        PEIG_buildParams params = new PEIG_buildParams_impl_00();
        params.setDataPath("");
        return new PeigPersistenceFileAndroid(new PeigStoreDiscAndroid(RuntimeEnvironment.getApplication(), params));
    }

    private static Bookmark bookmark(String url, String title) {
        Bookmark bookmark = new Bookmark();
        bookmark.setUrl(url);
        bookmark.setDescription(title);
        return bookmark;
    }

    @Test
    public void browserDataOutlivesARestart() {
        PeigPersistenceFile persistence = start();
        Bookmark star = bookmark("https://a.example/x?y=1&z=\"q\"", "A, {b}=c");
        star.setImage("iVBORw0KGgo=");
        persistence.addBookmark(star);
        persistence.addToHistory("tab1", "https://h.example/", "H");
        DownloadHistory download = new DownloadHistory();
        download.setFileName("f.pdf");
        download.setUrl("https://d.example/f.pdf");
        download.setDate("16 December 2026");
        persistence.addDownload(download);
        // the completion receiver marks the entry it holds; the next store writes it
        download.setFinished(true);
        ArrayList<SessionVO> tabs = new ArrayList<SessionVO>();
        tabs.add(new SessionVO("tab1", "https://s.example/", "S", true));
        persistence.storeTabSessions(tabs);

        PeigPersistenceFile restarted = start();
        Bookmark found = restarted.findBookmark("https://a.example/x?y=1&z=\"q\"");
        assertEquals(star.getId(), found.getId());
        assertEquals("A, {b}=c", found.getDescription());
        assertEquals("iVBORw0KGgo=", found.getImage());
        assertEquals("https://h.example/", restarted.getHistory().get(0).getUrl());
        DownloadHistory stored = restarted.findDownload(download.getId());
        assertEquals("f.pdf", stored.getFileName());
        assertTrue(stored.isFinished());
        assertEquals("https://s.example/", restarted.getSessions().get(0).getUrl());
        assertTrue(restarted.getSessions().get(0).isActive());
    }

    @Test
    public void bookmarksAreOnePerUrlAndGoByTheIdOfTheGuiLink() {
        PeigPersistenceFile persistence = start();
        persistence.addBookmark(bookmark("https://a.example/", "old"));
        persistence.addBookmark(bookmark("https://a.example/", "new"));
        persistence.addBookmark(bookmark("https://b.example/", "B"));
        assertEquals(2, persistence.getBookmarks().size());
        persistence.updateBookmark("tab1", "https://b.example/", "B title");

        persistence.removeBookmark(persistence.findBookmark("https://a.example/").getId());

        List<Bookmark> left = start().getBookmarks();
        assertEquals(1, left.size());
        assertEquals("B title", left.get(0).getDescription());
    }

    @Test
    public void aRevisitCountsAndMovesToTheTopOfTheHistory() {
        PeigPersistenceFile persistence = start();
        persistence.addToHistory("tab1", "https://h.example/", "H");
        persistence.addToHistory("tab1", "https://i.example/", null);
        persistence.addToHistory("tab2", "https://h.example/", "H2");

        List<Bookmark> history = start().getHistory();
        assertEquals(2, history.size());
        assertEquals("https://h.example/", history.get(0).getUrl());
        assertEquals("H2", history.get(0).getDescription());
        assertEquals(2, history.get(0).getCount());
        assertEquals(1, history.get(1).getCount());
    }

    @Test
    public void removedDownloadsAndWipedDataStayGone() {
        PeigPersistenceFile persistence = start();
        DownloadHistory download = new DownloadHistory();
        persistence.addDownload(download);
        persistence.addBookmark(bookmark("https://a.example/", "A"));
        assertNotNull(download.getId());

        assertEquals(download, persistence.removeDownload(download.getId()));
        assertNull(persistence.removeDownload(download.getId()));
        assertNull(start().findDownload(download.getId()));

        persistence.wipeData();
        PeigPersistenceFile restarted = start();
        assertTrue(restarted.getBookmarks().isEmpty());
        assertTrue(restarted.getSessions().isEmpty());
    }
}
