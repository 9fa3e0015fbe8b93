package com.dralenia.env;

import static org.junit.Assert.assertEquals;

import com.dralenia.util.serial.Serializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerVarTest {

    @Test
    public void serverVarsOfABrowserVariableSurviveSerializer() {
        // a browser variable's value, as cacheValues reads it into the command's scripts
        ServerVars read = Serializer.deserialize("{list=[{name=\"login\",value=\"alice\"}]}", ServerVars.class);
        ServerVars back = Serializer.deserialize(Serializer.serialize(read), ServerVars.class);
        assertEquals(1, back.getList().size());
        assertEquals("login", back.getList().get(0).getName());
        assertEquals("alice", back.getList().get(0).getValue());
    }
}
