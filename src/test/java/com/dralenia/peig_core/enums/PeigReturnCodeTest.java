package com.dralenia.peig_core.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeigReturnCodeTest {

    @Test
    public void createMatchesWireStringAndFallsBackToUnknown() {
        assertEquals(PeigReturnCode.PEIG_RC_OK, PeigReturnCode.create("ok"));
        assertEquals(PeigReturnCode.AIM_RC_PNP, PeigReturnCode.create("PPNP"));
        assertEquals(PeigReturnCode.PEIG_RC_UNKNOWN, PeigReturnCode.create("PNP"));
        assertEquals(PeigReturnCode.PEIG_RC_UNKNOWN, PeigReturnCode.create((String) null));
    }
}
