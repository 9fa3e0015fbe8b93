package com.dralenia.util.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dralenia.peig.persistence.SessionVO;
import com.dralenia.util.res.LangTables;

import org.junit.Test;

public class SerializerTest {

    @Test
    public void langTablesWrittenAndLoadedBackAreEqual() {
        LangTables tables = new LangTables(2);
        tables.getLangTable(0).put("greeting", "Say \"hi\", {to} [all] \\ =");
        tables.getLangTable(0).put("close", "Close");
        tables.getLangTable(1).put("greeting", "Ahoj");

        LangTables loaded = LangTables.load(Serializer.serialize(tables));

        assertEquals(tables.getLangTable(0).getHashTable(), loaded.getLangTable(0).getHashTable());
        assertEquals(tables.getLangTable(1).getHashTable(), loaded.getLangTable(1).getHashTable());
    }

    @Test
    public void nullValueIsWrittenAsNullAndReadBackAsNull() {
        String text = Serializer.serialize(new SessionVO(null, "https://localhost/a", "A", true));
        assertTrue(text, text.contains("id=null"));

        SessionVO loaded = Serializer.deserialize(text, SessionVO.class);

        assertNull(loaded.getId());
        assertEquals("https://localhost/a", loaded.getUrl());
        assertEquals("A", loaded.getTitle());
        assertTrue(loaded.isActive());
    }

    @Test
    public void textThatDoesNotParseOrFitGivesNull() {
        assertNull(Serializer.deserialize("{id=\"x\",url=\"y\"", SessionVO.class));
        assertNull(Serializer.deserialize("{url=\"y\"}", SessionVO.class));
        assertNull(Serializer.deserialize(null, SessionVO.class));
    }
}
