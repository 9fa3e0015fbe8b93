package com.dralenia.peig_core.enums;

/**
 * Return codes for server-peig communication.
 * Codes with the value -100 have no legacy numeric code.
 */
public enum PeigReturnCode {

    /**
     * Fallback returned by both create methods when nothing matches. create(-1) and
     * create("unknown") also land here through a normal match.
     */
    PEIG_RC_UNKNOWN("UNKNOWN", -1), // unknown - possible mistake
    PEIG_RC_OK("OK", 0), // OK - success
    PEIG_RC_ERR("ERR", 1), // Error - general error
    PEIG_RC_UV("UV", 2), // UnknownVersion
    PEIG_RC_USP("USP", 3), // UnknownServicePath
    PEIG_RC_DI("DI", 4), // DeviceIncompatible
    PEIG_RC_UPR("UPR", 5), // UnknownParameter
    PEIG_RC_CR("CR", 6), // CertificateRemoved
    PEIG_RC_UI("UI", 7), // UnknownInvestor
    PEIG_RC_MI("MI", 8), // MissingIdentification
    PEIG_RC_VI("VI", 9), // VerificationImpossible

    PEIG_RC_USSP("USSP", 11), // UnsecuredServicePath
    PEIG_RC_NEO("NEO", 12), // NoEnrollmentOffer
    PEIG_RC_UOP("UOP", 13), // UnknownOffsetParameter - number of offered enrollments should be bigger than offset
    PEIG_RC_NER("NER", 14), // Peig terminal or QR code has been (already) used for requesting too much enrollments
    PEIG_RC_NAU("NAU", 16), // NegativeAutomaticUpdate - auto update requested, but failed

    PEIG_RC_NU("NU", 17), // NotUpdated - auto update started, but nothing new

    PEIG_RC_NTD("NTD", 18), // NoTransformationDefined


    PEIG_RC_DR("DR", 19), // Delete request
    PEIG_RC_SPE("SPE", 20), // Peig sumary prepared to be encrypted

    PEIG_RC_EOP("EOP", 67), // EnrollmentsOffer Possible

    PEIG_RC_LFM("LFM", 68), // PeigLoginFailedMultiLogin


    PEIG_RC_URM("URM", 69), // UnknownRequestMessage
    PEIG_RC_BLR("BLR", 70), // BeginLoginRequest
    PEIG_RC_COR("COR", 71), // ConfirmOfferObsolete
    PEIG_RC_WFC("WFC", 72), // WaitForConfirm
    PEIG_RC_DLV("DLV", 73), // DeclineLoginViaCommand

    PEIG_RC_NAP("NAP", 21), // NegativeArchivePeig


    PEIG_RC_KO("KO", 34), // Key Ok
    PEIG_RC_CNS("CNS", 39), // Client certificate not sent


    //AIM RS
    AIM_RC_UU("UU", 22), // AIMRSUnknownUser == AIMIGUnauthenticatedUser
    AIM_RC_UUS("UUS", 23), // AIMRSUnknownUserSession
    AIM_RC_UTL("UTL", 24), // AIMRSUnknownTransactionLevel  == AIMIGUnknownTransactionLevel
    AIM_RC_DLN("DLN", 25), // AIMRSDoubtfulLocationNotification
    AIM_RC_UCC("UCC", 26), // AIMRSUnknownClientCertificate == AIMIGTransactionIssuedByUnknownCA
    AIM_RC_NOP("NOP", 27), // AIMRSNotOnlinePeigAuthorisation
    AIM_RC_STO("STO", 28), // AIMRSSignedTimeout
    AIM_RC_PTO("PTO", 29), // AIMRSPeigTransactionTimeout
    AIM_RC_UIL("UIL", 30), // AIMRSUserIsLockedOut
    AIM_RC_ILM("ILM", 31), // AIMRSIdentificationLockedMessage
    AIM_RC_ISE("ISE", 32), // AIMRSIdentificationSucessfulEvent
    AIM_RC_NSA("NSA", 33), // AIMRSNotSetupAuthorisation
    /**
     * The wire string is "PPNP", not the three letters in the constant name. create(String)
     * matches only "PPNP".
     */
    AIM_RC_PNP("PPNP", 35), // AIMRSPeigNotPresent
    AIM_RC_NS("NS", 36), // AIMRSNotSupportedServiceTransaction

    AIM_RC_CTO("CTO", 37), // AIMRSConfirmExpirationTimeout
    AIM_RC_LI("LI", 38), // AIMRSLocationIgnored


    AIM_RC_DMR("DMR", 40), // AIMRSDataMissMatchedSignature // AIMIGDataMissMatchedSignature
    AIM_RC_UMR("UMR", 41), // AIMRSUnauthenticatedMessageRejected
    AIM_RC_CMR("CMR", 42), // AIMRSConfirmMessageRejected
    AIM_RC_MRC("MRC", 43), // AIMRSMessageRejectedCause

    // AIMIG legacy set
    PEIG_RC_AU("AU", 44), // AuthorisationUnexpected
    AIM_RC_MET("MET", 45), // MessageExpirationTimeout
    AIM_RC_MCT("MCT", 46), // AIMIGMessageConfirmExpirationTimeout
    
    /**
     * First constant with -100, so create(-100) resolves here and not to any later -100 code.
     */
    AIM_RC_MRR("MRR", -100), // AIMIGMessageRejectedByReliance
    AIM_RC_NFM("NFM", -100), // AIMIGNULLFieldInMessage
    // AIMIG end



    // //APoD
    AIM_RC_SLP("SLP", 47), // APODSlave
    AIM_RC_DLQ("DLQ", 48), // Doubtful location question
    AIM_RC_PIS("PIS", 49), // Peig installation started
    AIM_RC_BKA("BKA", 50), //Backup needed

    AIM_RC_SLP_TLS("SPT", -100), // APODSlave
    AIM_RC_DLQ_TLS("DQT", -100), // Doubtful location question
    AIM_RC_WAIT_FOR_BINDING_KEY_TLS("WBK", -100), // Wait for binding key
    AIM_RC_DLQ_CERT("DQC", -100), // Doubtful certificate question

    AIM_RC_DLQ_CERT0("DQC0", -100), // Doubtful certificate reason 0
    AIM_RC_DLQ_CERT2("DQC2", -100), // Doubtful certificate reason 2
    AIM_RC_DLQ_CERT3("DQC3", -100), // Doubtful certificate reason 3


    // Bonded user
    AIM_RC_BIM("BIM", 51), // BondedInvalidMessage
    AIM_RC_BEE("BEE", 52), // BondedEnrollmentExist
    AIM_RC_UBM("UBM", 53), // UnknownBondedUserMessage
    AIM_RC_MAD("MAD", 54), // MessageAndDestinationUserConflict
    AIM_RC_BTO("BTO", 55), // MessageTimeOut
    AIM_RC_PCD("PCD", 56), // PcockDown
    AIM_RC_ADM("ADM", 57), // AmbigousDetailedMessage
    // Bonded user end


    AIM_RC_AAF("AAF", 76), // AgentActionFailure
    AIM_RC_PAF("PAF", 77), // PcockActionFailure
    AIM_RC_ACI("ACI", 78), // AgentCertificateInvalid


    // Login Server
    PEIG_RC_LLF("LLF", 58), // Login link fail/failed
    PEIG_RC_ULF("ULF", 59), // Update link fail/failed
    PEIG_RC_SLS("SLS", 60), // Server (RS/LS) login success
    PEIG_RC_ALF("ALF", 61), // Archive link fail /failed
    PEIG_RC_ULT("ULT", 62), // Update link testing
    PEIG_RC_DLI("DLI", 63), // Directory listing invocation
    PEIG_RC_NLF("NLF", 79), // No RS link fail
    // Login Server end


    PEIG_RC_ICF("ICF", 64), // InvestorConfirmationMissing
    PEIG_RC_NTE("NTE", 65), // NotTranslatedError
    PEIG_RC_SCE("SCE", 66), // ServerTerminal communication error
    /**
     * Shares 67 with PEIG_RC_EOP, which is declared earlier, so create(67) never returns this
     * constant.
     */
    PEIG_RC_PNA("PNA", 67), // PeigDeactivated

    // AIM IG
    AIM_RC_HCM("HCM", 74), // HashCodeMissmatch
    AIM_RC_HCD("HCD", 75), // HashCreationDecline


    //Avinguls
    PEIG_RC_SUV("SUV", -100), // SAS version unsupported
    PEIG_RC_OPV("OPV", -100), // OPS version unsupported
    PEIG_RC_USF("USF", -100), // Unknown signature format
    PEIG_RC_BLS("BLS", -100), // Begin level setup
    PEIG_RC_UTR("UTR", -100), // Undefined transformation request
    PEIG_RC_GRR("GRR", -100), // GetRevocation request
    PEIG_RC_DGR("DGR", -100), // Decline GetRevocation request
    PEIG_RC_LRD("LRD", -100), // Login request declined
    PEIG_RC_WLF("WLF", -100), // Weak login failed
    PEIG_RC_DBI("DBI", -100), // Document blocked by investor
    PEIG_RC_DAI("DAI", -100), // action disbled by investor
    PEIG_RC_UFO("UFO", -100), // Ufo
    AIM_RC_ASE("ASE", -100), // Avinguls Server Error
    AIM_RC_RSE("RSE", -100), // RegisterServerError
 
    PEIG_RC_DSV("DSV", -100), // Document signature verification
    PEIG_RC_FLS("FLS", -100), // Force logout signal|symbol
    PEIG_RC_RLI("RLI", -100), // Userlogin exist in another group of tenants (Meta-Registrator)
    PEIG_RC_REP("REP", -100), // registration exist in another group of tenants (Meta-Registrator)
    PEIG_RC_IDP("IDP", -100), // incompatible device pc
    PEIG_RC_REV("REV", -100), // revoked certificate
    PEIG_RC_NIL("NIL", -100), // not interoperable library
    AIM_RC_IFF("IFF", -100), // invalid format fields
    PEIG_RC_NOL("NOL", -100), // no other language supported
    PEIG_RC_LCI("LCI", -100), // lost communication interrupt
    PEIG_RC_FAD("FAD", -100), // Federative Authentication Decline
    AIM_RC_HAR("HAR", -100), // HashRequest
    PEIG_RC_PIR("PIR", -100), // PeigInfo request
    AIM_RC_RIM("RIM", -100), // Reason info missing
    AIM_RC_RBE("RBE", -100), // Reason bad end
    PEIG_RC_NBR("NBR", -100), // no binding request
    @Deprecated PEIG_RC_IHE("IHE", -100), // Invalid HashCode Error
    PEIG_RC_RHE("RHE", -100), // Registration Hash Error
    PEIG_RC_RHM("RHM", -100), // Registration Hash Missmatch
    AIM_RC_RFM("RFM", -100), // Registration Form Missing
    AIM_RC_RFE("RFE", -100), // Registration Form Error
    AIM_RC_RFC("RFC", -100), // Registration Form Correct
    AIM_RC_RRF("RRF", -100), //Reverse registration failed
    PEIG_RC_RSF("RSF", -100), // Recognize signature failed

    // avinguls client commands
    PEIG_CC_CLOSE_PEIG("CC_CLP", -100), // close peig
    PEIG_CC_SEND_VIA_CMD("CC_SCM", -100), // send via command
    PEIG_CC_OPEN_URL("CC_OUR", -100), // open external url
    PEIG_CC_BACK_TO_QR("CC_BQR", -100), // back to qr code
    PEIG_CC_BACK_TO_CALLER("CC_BCL", -100), // back to caller
    PEIG_CC_CALL_PEIG_GUI("CC_CPG", -100), // call peig gui
    PEIG_CC_OPEN_INTERNAL_BROWSER("CC_OIB", -100), // open url with internal browser
    PEIG_CC_OPEN_INTERNAL_SECURED_BROWSER("CC_OISB", -100), // open url with internal secured browser
    //Avinguls end

    // AIM IG Return codes
    AIM_RC_ORM("ORM", 74), // OperatorMandatory
    AIM_RC_ORE("ORE", 75), // OperatorEmpty
    
    // Push notifications related - this are return codes for notification sending result
    AIM_RC_PNE("PNE", -100), // push notification send error
    AIM_RC_PNM("PNM", -100), // push notification send error - missing token
    AIM_RC_PNR("PNR", -100), // push notification send error - unregistered token
    AIM_RC_SPM("SPM", -100), // set push message
    /**
     * Same string as PEIG_RC_SPE, which is declared first, so create("SPE") never yields this
     * constant.
     */
    AIM_RC_SPE("SPE", -100), // set push error
    
    AIM_RC_SDO("SDO", -100), // status desynchronised

    AIM_RC_WSN("WSN", -100), // web status notification
    AIM_RC_STN("STN", -100), // session timeout notification
    AIM_RC_SRU("SRU", -100); // scan result unknown

    private String value;
    private int oldValue;

    /**
     * value is the wire string matched by create(String); oldValue is the legacy number matched by
     * create(int). -100 marks codes without a legacy number.
     */
    private PeigReturnCode(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return this.value;
    }
    public int getOldValue() { return this.oldValue; }

    /**
     * Matches case-insensitively, so "ok" and "OK" both give PEIG_RC_OK. Null or unmatched input
     * gives PEIG_RC_UNKNOWN. The first declared constant wins. "SPE" is used by both PEIG_RC_SPE
     * and AIM_RC_SPE, so it always resolves to PEIG_RC_SPE, and AIM_RC_SPE is never returned here.
     */
    public static PeigReturnCode create(String val) {
        if (val != null) {
            // Linear scan in declaration order. Moving constants changes which one is returned for
            // a shared string or number.
            for (PeigReturnCode b : PeigReturnCode.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return PeigReturnCode.PEIG_RC_UNKNOWN;
    }

    /**
     * Returns the first constant in declaration order whose legacy number equals val. Several
     * numbers are shared. 67 gives PEIG_RC_EOP, never PEIG_RC_PNA. 74 and 75 give AIM_RC_HCM and
     * AIM_RC_HCD, never AIM_RC_ORM and AIM_RC_ORE. -100 gives AIM_RC_MRR, the first constant with
     * -100. Any other unlisted number gives PEIG_RC_UNKNOWN.
     */
    public static PeigReturnCode create(int val) {
        for (PeigReturnCode b : PeigReturnCode.values()) {
            if (val  == b.getOldValue()) {
                return b;
            }
        }
        return PeigReturnCode.PEIG_RC_UNKNOWN;
    }
}
