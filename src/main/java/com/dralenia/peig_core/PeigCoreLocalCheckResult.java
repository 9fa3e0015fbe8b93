package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.PeigCheckerType;
import com.dralenia.peig_core.enums.PeigReturnCode;

/**
 * The result of one check of the device, which the PEIG reports to the AIM.
 */
public class PeigCoreLocalCheckResult {

    private PeigCheckerType checker;
    private PeigReturnCode result = PeigReturnCode.PEIG_RC_UNKNOWN;

    public PeigCheckerType getChecker() {
        return checker;
    }

    public void setChecker(PeigCheckerType checker) {
        this.checker = checker;
    }

    public PeigReturnCode getResult() {
        return result;
    }

    public void setResult(PeigReturnCode result) {
        this.result = result;
    }
}
