package com.dralenia.util.res;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeigResTest {

    @Test
    public void textsFollowTheChosenLanguage() {
        // Built as PeigApplication builds it.
        PeigRes res = new PeigRes(new LangTablesImpl(RuntimeEnvironment.getApplication()));
        res.setLang("en");
        assertEquals("Settings", res.get_settings());

        res.setLang("cz");
        assertEquals("Nastavení", res.get_settings());
        assertEquals("Zrušit", res.get_cancel());

        res.setLang("en");
        assertEquals("Cancel", res.get_cancel());
    }
}
