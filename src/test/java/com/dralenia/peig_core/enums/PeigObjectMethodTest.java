package com.dralenia.peig_core.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeigObjectMethodTest {

    @Test
    public void createReadsWireNamesAndOldNumbersAndFallsBackToUnknown() {
        assertEquals(PeigObjectMethod.POM_PEIG_LOCAL_LINK, PeigObjectMethod.create("pom_peig_local_link"));
        assertEquals(PeigObjectMethod.POM_UNKNOWN, PeigObjectMethod.create("POM_NO_SUCH_METHOD"));
        assertEquals(PeigObjectMethod.POM_UNKNOWN, PeigObjectMethod.create((String) null));
        // a reserved place keeps a position only: neither its name nor its number reads as a method
        assertEquals(PeigObjectMethod.POM_UNKNOWN, PeigObjectMethod.create("POM_RESERVED_56"));
        assertEquals(PeigObjectMethod.POM_UNKNOWN, PeigObjectMethod.create(56));
        assertEquals(PeigObjectMethod.POM_UNKNOWN, PeigObjectMethod.create(194));
        // older stored records hold the position that the engine dispatches on
        assertEquals(PeigObjectMethod.POM_INIT, PeigObjectMethod.create(1));
        assertEquals(PeigObjectMethod.POM_PEIG_LOCAL_LINK, PeigObjectMethod.create(28));
        assertEquals(PeigObjectMethod.POM_SMS_PROOFING, PeigObjectMethod.create(177));
        assertEquals(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT, PeigObjectMethod.create(144));
    }
}
