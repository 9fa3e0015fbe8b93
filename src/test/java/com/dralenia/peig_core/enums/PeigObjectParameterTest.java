package com.dralenia.peig_core.enums;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PeigObjectParameterTest {

    @Test
    public void createReadsWireNamesAndFallsBackToUnknown() {
        assertEquals(PeigObjectParameter.POMP_SYNC_MRS_KEY, PeigObjectParameter.create("pomp_sync_mrs_key"));
        assertEquals(PeigObjectParameter.POMP_UNKNOWN, PeigObjectParameter.create("POMP_NO_SUCH_PARAMETER"));
        assertEquals(PeigObjectParameter.POMP_UNKNOWN, PeigObjectParameter.create(null));
        assertEquals(PeigObjectParameter.POMP_UNKNOWN, PeigObjectParameter.create("PO_RESERVED_174"));
        // the engine keeps these values as raw bytes by their positions
        assertEquals(170, PeigObjectParameter.POMP_SYNC_MRS_KEY.ordinal());
        assertEquals(224, PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_VALUE.ordinal());
    }
}
