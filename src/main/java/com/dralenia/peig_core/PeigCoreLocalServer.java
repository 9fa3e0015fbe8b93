/*
 * Handles requests addressed by a local index. procesLocalRequest compares the input's local index
 * with two fixed management strings and hands the request to exObject0's local-link or fix-code
 * handling; any other value, or a failure, yields NOTHING_TO_DO. Separately, switchOn scans the
 * stored id records and fills the static inputMap through addMapIndex, adding one control record
 * per execute right that carries a local index. That map is shared by every instance, while each
 * instance keeps its own profile and exObject0.
 */
package com.dralenia.peig_core;

import com.dralenia.common.log.ExceptionListener;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCoreStoreEnv;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreLocalServer {

    /**
     * Static and shared by all instances; switchOn clears and rebuilds it, and addMapIndex appends
     * to it.
     */
    private static List<PeigCoreLocalControlRecord> inputMap = new ArrayList<>();
    private int peigProfil = 0;
    private char[] spid = null;

    private final PeigCoreExObject0 exObject0;

    /**
     * Constructor
     *
     * @param peigProfil - PEIG profile
     */
    public PeigCoreLocalServer(int peigProfil) {
        super();
        this.exObject0 = new PeigCoreExObject0();
        this.peigProfil = peigProfil;
    }

    /**
     * Processes a local request identified by the local index of the input.
     *
     * @param input - the QR or URL must exists - variable {@link PeigCoreInput#localIndex}
     * @return the fixCode result, {@link PeigFinalActionType#BACK_TO_READER}, {@link PeigFinalActionType#OPEN_INTERNAL_BROWSER}
     * or {@link PeigFinalActionType#NOTHING_TO_DO}
     */
    public PeigCoreResult procesLocalRequest(PeigCoreInput input, PeigCoreEnv env, PeigSender sender) {
        PeigCoreResult result;
        try {
            // A null local index skips both branches and ends as NOTHING_TO_DO.
            if (input.getLocalIndex() != null) {
                char[] out = (input.getLocalIndex()).toCharArray();
                String sOut = new String(out);
                // compareTo(...) == 0 means an exact, case-sensitive match of the whole string.
                if (sOut.compareTo("DRALENIA###PEIG-MGMT/localLink") == 0) {
                    // If the secondary local-link handling returns false, nothing is returned
                    // here, and control falls through to the NOTHING_TO_DO result.
                    if (exObject0.getLocalLink().secondaryLocalLinkQr(input, this.peigProfil, env, sender)) {
                        result = new PeigCoreResult();
                        result.setPeigFinalAction(PeigFinalActionType.BACK_TO_READER);
                        // A secondary return name, when present, is copied into the result and
                        // changes the final action from BACK_TO_READER to OPEN_INTERNAL_BROWSER.
                        if (this.exObject0.getLocalLink().peig.getSecondaryPeigReturnName() != null) {
                            result.setPeigReturnName(new String(exObject0.getLocalLink().peig.getSecondaryPeigReturnName()));
                            result.setPeigFinalAction(PeigFinalActionType.OPEN_INTERNAL_BROWSER);
                        }
                        return result;
                    }
                } else if (sOut.compareTo("DRALENIA###PEIG-MGMT/fixCode") == 0) {
                    result = this.exObject0.fixCodeQr(input, this.peigProfil, env, sender);
                    return result;
                }
            }
            result = new PeigCoreResult();
            result.setPeigFinalAction(PeigFinalActionType.NOTHING_TO_DO);
        } catch (Exception ex) {
            // On any exception the error is passed to ExceptionListener, and the session is
            // finished with KO through env's IO, using this instance's spid and profile and the
            // input's GUI control. NOTHING_TO_DO is then returned rather than the exception being
            // rethrown.
            PeigCoreMath.getRandomDelay(1);
            ExceptionListener.catchProcessException(ex);
            env.getIO().finishAuthnectication(PeigCoreMessageCode.KO, false, this.spid,
                    input.getGuiControl(), this.peigProfil);
            result = new PeigCoreResult();
            result.setPeigFinalAction(PeigFinalActionType.NOTHING_TO_DO);
        }
        return result;
    }

    /**
     * Add localIndex method into list
     */
    static void addMapIndex(char[] localIndex, PeigObjectMethod localInputObjectMethod, int exObjectIndex, PeigCoreIdRecord idRecord) {
        PeigCoreLocalControlRecord record = new PeigCoreLocalControlRecord();
        record.setExObjectMethod(localInputObjectMethod);
        record.setLocalIndex(Arrays.clone(localIndex));
        record.setExObjectIndex(exObjectIndex);
        record.setIdRecord(idRecord);
        inputMap.add(record);
    }

    /**
     * Maps all methods which can be activated locally, i.e. every object execute right
     * of the stored {@link PeigCoreIdRecord}s that has a local index.<br>
     * database: {@link PeigCoreStoreEnv#getMemory()}
     */
    public static void switchOn(PeigCoreStoreEnv env) {
        // Returns before clearing, so an empty store leaves the previous map in place.
        if(env.getMemory().isEmpty()){
            return;
        }

        inputMap.clear();
        for (int i = 0; i < env.getMemory().size(); i++) {
            if (env.getMemory().get(i).getExtObjectProfile(0) != null) {
                int j = 0;
                // Both do-while loops stop only when the next profile or right index returns null;
                // the check on index 0 guards the first pass. For example, take a record whose
                // profiles 0 and 1 exist, with rights 0 and 1 under profile 1 and only right 1
                // having a local index. It yields one entry with exObjectIndex 1.
                do {
                    if (env.getMemory().get(i).getExtObjectProfile(j).getObjectExecuteRight(0) != null) {
                        int k = 0;
                        do {
                            if (env.getMemory().get(i).getExtObjectProfile(j).getObjectExecuteRight(k).getLocalIndex() != null) {
                                addMapIndex(env.getMemory().get(i).getExtObjectProfile(j).getObjectExecuteRight(k).getLocalIndex(),
                                        env.getMemory().get(i).getExtObjectProfile(j).getObjectExecuteRight(k).getLocalInputObjectMethod(),
                                        j, env.getMemory().get(i));
                            }
                            k++;
                        } while (env.getMemory().get(i).getExtObjectProfile(j).getObjectExecuteRight(k) != null);
                    }
                    j++;
                } while (env.getMemory().get(i).getExtObjectProfile(j) != null);
            }
        }
    }
}
