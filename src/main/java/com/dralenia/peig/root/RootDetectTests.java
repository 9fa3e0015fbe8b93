/*
 * Runs three root checks in a fixed order (root available, root shell starts, root access given)
 * and records each as an OK or KO result in one shared static list. makeTests must run before
 * getResults, which returns null until then. Each makeTests call replaces the list, so results
 * from earlier runs are dropped.
 */
package com.dralenia.peig.root;

import com.dralenia.peig.root.exceptions.RootDeniedException;
import com.dralenia.peig.root.shell.Shell;
import com.dralenia.peig_core.PeigCoreLocalCheckResult;
import com.dralenia.peig_core.enums.PeigCheckerType;
import com.dralenia.peig_core.enums.PeigReturnCode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class RootDetectTests {

    /**
     * Shared by every check method; it stays null until makeTests creates it, so calling a check
     * method first throws NullPointerException.
     */
    protected static List<PeigCoreLocalCheckResult> results;

    public static void makeTests() {
        results = new ArrayList<PeigCoreLocalCheckResult>();

        makeTestRootAvailable();
        makeTestRootShell();
        makeTestAccessGiven();
    }

    protected static void makeTestRootAvailable() {
        PeigCoreLocalCheckResult rootAvailable = new PeigCoreLocalCheckResult();
        rootAvailable.setChecker(PeigCheckerType.PEIG_CHECKER_TYPE_ANDROID_ROOT_AVAILABLE);
        // OK when root is reported available, otherwise KO; no exception is caught here.
        rootAvailable.setResult((RootTools.isRootAvailable()) ? PeigReturnCode.PEIG_RC_OK : PeigReturnCode.PEIG_RC_KO);
        results.add(rootAvailable);
    }

    protected static void makeTestRootShell() {
        PeigCoreLocalCheckResult startRootShell = new PeigCoreLocalCheckResult();
        startRootShell.setChecker(PeigCheckerType.PEIG_CHECKER_TYPE_ANDROID_START_ROOT_SHELL);
        try {
            // Both shell starts must succeed for OK; only the three listed exceptions give KO, and
            // any other exception propagates out of makeTests.
            Shell.startRootShell();
            RootShell.getShell(true);
            startRootShell.setResult(PeigReturnCode.PEIG_RC_OK);
        } catch (IOException | TimeoutException | RootDeniedException e) {
            startRootShell.setResult(PeigReturnCode.PEIG_RC_KO);
        }
        results.add(startRootShell);
    }

    protected static void makeTestAccessGiven() {
        PeigCoreLocalCheckResult accessGiven = new PeigCoreLocalCheckResult();
        accessGiven.setChecker(PeigCheckerType.PEIG_CHECKER_TYPE_ANDROID_ROOT_ACCESS_GIVEN);
        try {
            accessGiven.setResult((RootTools.isAccessGiven()) ? PeigReturnCode.PEIG_RC_OK : PeigReturnCode.PEIG_RC_KO);
        } catch (Exception e) {
            accessGiven.setResult(PeigReturnCode.PEIG_RC_KO);
        }
        results.add(accessGiven);
    }

    /**
     * Returns the live list itself, so later makeTests calls do not change a list already handed
     * out.
     */
    public static List<PeigCoreLocalCheckResult> getResults() {
        return results;
    }
}
