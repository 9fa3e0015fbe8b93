package com.dralenia.peig_core;

import com.dralenia.iface.ExtObjectType;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreEngine {

    /**
     * getBytes() uses the platform default charset, but these ASCII letters encode to the same
     * bytes in UTF-8 and ISO-8859-1. The value is passed as the last argument when building each
     * off-line reference.
     */
    static final byte[] OFFLINE_INIT = "offLine".getBytes();

    private PeigCoreSecurityProfile inputSecProf;
    private PeigCoreSecurityProfile outputSecProf;
    private byte[] rKey2;
    private char[] secSpid;
    private PeigCore secondaryPeigCore;
    private char[] spid;
    private PeigCoreWaitControlRecord waitingControl;

    private PeigCoreIdRecord idBuffer = new PeigCoreIdRecord();
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    private PeigCoreIdRecord actSecIdRecord = new PeigCoreIdRecord();

    private boolean peigCommunication = false;

    private PeigCore primaryPeigCore = null;

    /**
     * Starts at -1 until setExObjectIndex is called, so a -1 here means no index has been set yet.
     */
    private int exObjectIndex = -1;
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    private EOPTypeName     oType = EOPTypeName.EOP_TYPE_UNKNOWN;
    private final ExtObjectType exObject = new ExtObjectType();
 
    /**
     * Indikace, ze se jedna o novy objekt.
     */
    private boolean isNewExtObject = false;

    /**
     * Nastaveno, dokud je evidovan alespon jeden odlozeny par typ objektu / metoda.
     */
    private boolean aokPosponedExtObject = false;

    /* Odlozene pary typ objektu / metoda, na stejnych indexech v obou seznamech */
    private List<EOPTypeName> aokPosponedExtObjectType = new ArrayList<>();
    private List<PeigObjectMethod> aokPosponedExtObjectMethod = new ArrayList<>();

    private List<PeigCoreAuthVector> inputAuthVector = new ArrayList<>();
    
    private byte[] primarySessionKey = null;

    private List<PeigCoreActionRecord> actionOutputRecord = new ArrayList<>();

    private List<PeigCoreActionRecord> actionInputRecord = new ArrayList<>();
    private List<PeigCoreActionRecord> secActionInputRecord = new ArrayList<>();

    private List<PeigCoreExObjectEncryptedMethodParameter> actionInputEncryptedParameters = new ArrayList<>();
    private List<PeigCoreExObjectEncryptedMethodParameter> actionOutputEncryptedParameters = new ArrayList<>();

    private List<PeigCoreAuthVectorResult> authVectorResult = new ArrayList<>();

    private final List<PeigCoreAuthVector> referenceAuthVector = new ArrayList<>();

    private List<char[]> sxSpid = new ArrayList<>();

    private boolean isMyRevocation = false;

    private final PeigCoreAuthMethod4 authMethod4;
    private final PeigCoreExObject0 extObject0;
    private final PeigCoreExObject1 extObject1;

    /**
     * Maps a PEIG or AIM return code to the message code reported outward. A null input gives
     * null, not KO, so callers must handle null separately.
     */
    public static PeigCoreMessageCode convertPeigMessage(PeigReturnCode pr){

        if(pr == null){
            return null;
        }

        switch(pr){

            case PEIG_RC_OK:
                return PeigCoreMessageCode.OK;

            // Both the error and the KO codes collapse to the same KO message.
            case PEIG_RC_ERR:
            case PEIG_RC_KO:
                return PeigCoreMessageCode.KO;

            case PEIG_RC_USP:
                return PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER;
            case PEIG_RC_NAU:
                return PeigCoreMessageCode.NOT_ACCPTED_BY_USER;
            case PEIG_RC_UI:
                return PeigCoreMessageCode.UNVALID_ID;
            case AIM_RC_LI:
                return PeigCoreMessageCode.LOCKED_ID;
            case AIM_RC_PTO:
                return PeigCoreMessageCode.PROCESS_TIMEOUT;
            case PEIG_RC_NTE:
                return PeigCoreMessageCode.NETWORK_ERROR;

            case PEIG_RC_SUV:
            case PEIG_RC_SPE:
                return PeigCoreMessageCode.SECONDARY_PEIG_ERROR;

            case PEIG_RC_DR:
                return PeigCoreMessageCode.DUPLICATE_REPLICA;

            case PEIG_RC_EOP:
            case PEIG_RC_URM:
                return PeigCoreMessageCode.UNSUPPORTED_REPLICA_MODE;

            case PEIG_RC_RHE:
                return PeigCoreMessageCode.REPLICA_HOMEAIM_ERROR;
            case PEIG_RC_GRR:
                return PeigCoreMessageCode.GLOBAL_REPLICA_REQUIRED;
            case PEIG_RC_DGR:
                return PeigCoreMessageCode.DUPLICIT_IDENTITY_GLOBAL_REPLICA_REQUIRED;
            case PEIG_RC_UTR:
                return PeigCoreMessageCode.UNTRUSTED_REPLICA;
            case PEIG_RC_REV:
                return PeigCoreMessageCode.REPLICA_VERIFICATION;
            case AIM_RC_MET:
                return PeigCoreMessageCode.MEETING_ROOM_ENTER_TIMEOUT;
            case AIM_RC_MCT:
                return PeigCoreMessageCode.MEETING_ROOM_CONFIRM_TIMEOUT;
            case PEIG_RC_USSP:
                return PeigCoreMessageCode.UNKNOWN_SECONDARY_SERVICE_PROVIDER;
            case PEIG_RC_SCE:
                return PeigCoreMessageCode.SECONDARY_COMMUNICATION_ERROR;
            case AIM_RC_UMR:
                return PeigCoreMessageCode.UNKNOWN_MEETING_ROOM;

            case AIM_RC_CMR:
                return PeigCoreMessageCode.CLOSED_MEETING_ROOM;

            case AIM_RC_DMR:
                return PeigCoreMessageCode.DUPLICIT_MEETING_ROOM;

            case AIM_RC_CTO:
                return PeigCoreMessageCode.COMMUNICATION_TIME_OUT;

            case PEIG_RC_DI:
                return PeigCoreMessageCode.DUPLICIT_IDENTITY;
            case AIM_RC_UU:
                return PeigCoreMessageCode.UNKNOWN_USER;
            case PEIG_RC_MI:
                return PeigCoreMessageCode.MISSING_IDENTITY;

            // None of these codes has a dedicated message, so each reports plain KO. Listing them
            // explicitly has the same effect as the default branch.
            case PEIG_RC_UV:
            case PEIG_RC_UPR:
            case PEIG_RC_CR:
            case PEIG_RC_VI:
            case PEIG_RC_NEO:
            case PEIG_RC_UOP:
            case PEIG_RC_NER:
            case PEIG_RC_NU:
            case PEIG_RC_NTD:
            case PEIG_RC_LFM:
            case PEIG_RC_BLR:
            case PEIG_RC_COR:
            case PEIG_RC_WFC:
            case PEIG_RC_DLV:
            case PEIG_RC_NAP:
            case PEIG_RC_CNS:
            case AIM_RC_UUS:
            case AIM_RC_UTL:
            case AIM_RC_DLN:
            case AIM_RC_UCC:
            case AIM_RC_NOP:
            case AIM_RC_STO:
            case AIM_RC_UIL:
            case AIM_RC_ILM:
            case AIM_RC_ISE:
            case AIM_RC_NSA:
            case AIM_RC_PNP:
            case AIM_RC_NS:
            case AIM_RC_MRC:
            case PEIG_RC_AU:
            case AIM_RC_MRR:
            case AIM_RC_SLP:
            case AIM_RC_DLQ:
            case AIM_RC_PIS:
            case AIM_RC_BKA:
            case AIM_RC_SLP_TLS:
            case AIM_RC_DLQ_TLS:
            case AIM_RC_WAIT_FOR_BINDING_KEY_TLS:
            case AIM_RC_BIM:
            case AIM_RC_BEE:
            case AIM_RC_UBM:
            case AIM_RC_MAD:
            case AIM_RC_BTO:
            case AIM_RC_PCD:
            case AIM_RC_ADM:
            case AIM_RC_AAF:
            case AIM_RC_PAF:
            case AIM_RC_ACI:
            case PEIG_RC_LLF:
            case PEIG_RC_ULF:
            case PEIG_RC_SLS:
            case PEIG_RC_ALF:
            case PEIG_RC_ULT:
            case PEIG_RC_DLI:
            case PEIG_RC_NLF:
            case PEIG_RC_ICF:
            case AIM_RC_HCM:
            case AIM_RC_HCD:
            case PEIG_RC_OPV:
            case PEIG_RC_USF:
            case PEIG_RC_BLS:
            case PEIG_RC_LRD:
            case PEIG_RC_WLF:
            case PEIG_RC_DBI:
            case PEIG_RC_DAI:
            case PEIG_RC_UFO:
            case AIM_RC_ASE:
            case AIM_RC_RSE:
            case PEIG_RC_REP:
            case PEIG_RC_IDP:
            case PEIG_RC_NIL:
            case PEIG_RC_LCI:
            case PEIG_RC_FAD:
            case AIM_RC_HAR:
            case PEIG_RC_PIR:
            case PEIG_CC_CLOSE_PEIG:
            case PEIG_CC_SEND_VIA_CMD:
            case PEIG_CC_OPEN_URL:
            case PEIG_CC_BACK_TO_QR:
            case PEIG_CC_BACK_TO_CALLER:
            case PEIG_CC_CALL_PEIG_GUI:
            case PEIG_CC_OPEN_INTERNAL_BROWSER:
            case PEIG_CC_OPEN_INTERNAL_SECURED_BROWSER:
            case AIM_RC_ORM:
            case AIM_RC_ORE:
            case AIM_RC_PNE:
            case AIM_RC_PNM:
            case AIM_RC_PNR:
            case AIM_RC_IFF:
            case PEIG_RC_DSV:
            case PEIG_RC_FLS:
            case PEIG_RC_NOL:
            case AIM_RC_RIM:
            case AIM_RC_RBE:
            case PEIG_RC_NBR:
            case AIM_RC_DLQ_CERT:
            case AIM_RC_DLQ_CERT0:
            case AIM_RC_DLQ_CERT2:
            case AIM_RC_DLQ_CERT3:
            case PEIG_RC_PNA:
            case PEIG_RC_RHM:
            case AIM_RC_NFM:
            case AIM_RC_SPM:
            case PEIG_RC_RLI:
            case PEIG_RC_RSF:
                return PeigCoreMessageCode.KO;
            // Any return code not named above also ends as KO.
            default:
                return PeigCoreMessageCode.KO;
        }
    }


    PeigCoreAuthMethod4 getAuthMethod4(){
        return authMethod4;
    }

    /**
     * @return the extObject0
     */
    public PeigCoreExObject0 getExtObject0() {
        return extObject0;
    }

    /**
     * @return the extObject1
     */
    PeigCoreExObject1 getExtObject1() {
        return extObject1;
    }


    byte[] getrKey2(){
        return rKey2;
    }

    /**
     * @param exObjectIndex the exObjectIndex to set
     */
    void setExObjectIndex(int exObjectIndex) {
        this.exObjectIndex = exObjectIndex;
    }

    /**
     * @return the exObjectIndex
     */
    int getExObjectIndex() {
        return exObjectIndex;
    }

    /**
     * @return the exObject
     */
    ExtObjectType getExObject() {
        return exObject;
    }

    
    /**
     * @param isNewExtObject the isNewExtObject to set
     */
    void setNewExtObject(boolean isNewExtObject) {
        this.isNewExtObject = isNewExtObject;
    }

    /**
     * @return the isNewExtObject
     */
    boolean isNewExtObject() {
        return isNewExtObject;
    }


    /**
     * @param oMethod
     */
    void setoMethod(PeigObjectMethod oMethod){
        this.oMethod = oMethod;
    }

    /**
     * @return the oMethod
     */
    PeigObjectMethod getoMethod() {
        return oMethod;
    }

    /**
     * @param oType the objectType to set
     */
    void setoType(EOPTypeName oType) {
        this.oType = oType;
    }

    /**
     * @return the oType
     */
    EOPTypeName getoType() {
        return oType;
    }

    /**
     * @param actIdRecord the actIdRecord to set
     */
    public void setActIdRecord(PeigCoreIdRecord actIdRecord) {
        this.actIdRecord = actIdRecord;
    }

    /**
     * @return the actIdRecord
     */
    public PeigCoreIdRecord getActIdRecord() {
        return actIdRecord;
    }

    public PeigCoreIdRecord getActSecIdRecord() {
        return actSecIdRecord;
    }

    public PeigCoreIdRecord getIdBuffer() {
        return this.idBuffer;
    }

    private void setInpSecProf(PeigCoreSecurityProfile inputSecProf) {
        this.inputSecProf = inputSecProf;
    }

    /**
     * @return the inputSecProf
     */
    PeigCoreSecurityProfile getInpSecProf() {
        return inputSecProf;
    }

    private void setOutputSecProf(PeigCoreSecurityProfile outputSecProf) {
        this.outputSecProf = outputSecProf;
    }

    /**
     * @return the outputSecProf
     */
    PeigCoreSecurityProfile getOutputSecProf() {
        return outputSecProf;
    }

    
    /**
     * @param spid the spid to set
     */
    void setSpid(char[] spid) {
        // Stored through Arrays.clone; getSpid returns the stored field itself.
        this.spid = Arrays.clone(spid);
    }

    /**
     * @return the spid
     */
    public char[] getSpid() {
        return spid;
    }

    /**
     * Returns the primary spid when set, otherwise the secondary spid. Returns null only when both
     * are null.
     */
    public char[] getSpidLf(){
        char[] pom;
        
        pom = null;
        if(spid != null){
            pom = spid;
        }
        else if(secSpid != null){
            pom = secSpid;
        }
        
        return pom;
    }

    public char[] getSecSpid(){
        return secSpid;
    }



    /**
     * @param waitingControl the waitingControl to set
     */
    void setWaitingControl(PeigCoreWaitControlRecord waitingControl) {
        this.waitingControl = waitingControl;
    }

    /**
     * @return the waitingControl
     */
    PeigCoreWaitControlRecord getWaitingControl() {
        return waitingControl;
    }

    /**
     * Records a postponed type/method pair. The two lists are parallel, so index i in one belongs
     * to index i in the other, and each pair is kept at most once.
     */
    void setAokPosponedExtObject(EOPTypeName oType, PeigObjectMethod oMethod){
        boolean pom;

        // The flag is raised even when the pair is already present, so it stays true while any
        // pair is held.
        aokPosponedExtObject = true;

        if(aokPosponedExtObjectType.size() > 0){
            pom = false;
            for(int i = 0; i < aokPosponedExtObjectType.size(); i++){
                if((aokPosponedExtObjectType.get(i) == oType) && (aokPosponedExtObjectMethod.get(i) == oMethod)){
                    pom = true;
                    break;
                }
            }

            if(pom){
                return;
            }
        }

        // Both lists must always grow together to keep their indexes aligned.
        aokPosponedExtObjectType.add(oType);
        aokPosponedExtObjectMethod.add(oMethod);
    }

    /**
     * Removes every occurrence of the given pair from both lists and clears the flag once nothing
     * is left. Asking for a pair that is absent changes nothing.
     */
    void resetAokPosponedExtObject(EOPTypeName oType, PeigObjectMethod oMethod){
        if(aokPosponedExtObjectType.size() > 0){
            // Walking from the end means a removal only shifts entries that have already been
            // checked, so no match is skipped.
            for(int i = aokPosponedExtObjectType.size() - 1; i >= 0; i--){
                if((aokPosponedExtObjectType.get(i) == oType) && (aokPosponedExtObjectMethod.get(i) == oMethod)){
                    aokPosponedExtObjectType.remove(i);
                    aokPosponedExtObjectMethod.remove(i);
                }
            }
        }

        // The flag drops only when both lists are empty; one remaining pair keeps it set.
        if(aokPosponedExtObjectType.size() <= 0){
            aokPosponedExtObject = false;
        }
    }


    /**
     * Null vectors are ignored, so the list never holds null entries.
     */
    public void addInputAuthVector(PeigCoreAuthVector v){
        if(v != null){
            inputAuthVector.add(v);
        }
    }

    public void cleanInputAuthVector(){
        // A new list replaces the old one instead of clearing it, so a list obtained earlier from
        // getInputAuthVector keeps its entries.
        inputAuthVector = new ArrayList<>();
    }


    /**
     * @return the inputAuthVector
     */
    List<PeigCoreAuthVector> getInputAuthVector() {
        return inputAuthVector;
    }

    /**
     * @param primarySessionKey the primarySessionKey to set
     */
    void setPrimarySessionKey(byte[] primarySessionKey) {
        this.primarySessionKey = Arrays.clone(primarySessionKey);
    }

    /**
     * @return the primarySessionKey
     */
    public byte[] getPrimarySessionKey() {
        return primarySessionKey;
    }

    /**
     * @param peigCommunication the peigCommunication to set
     */
    public void setPeigCommunication(boolean peigCommunication) {
        this.peigCommunication = peigCommunication;
    }

    /**
     * @return the referenceAuthVector
     */
    List<PeigCoreAuthVector> getReferenceAuthVector() {
        return referenceAuthVector;
    }


    void addReferenceAuthVector(PeigCoreAuthVector v){
        if(v != null){
            referenceAuthVector.add(v);
        }
    }


    /**
     * @param authVectorResult the authVectorResult to set, ignored when null
     */
    void setAuthVectorResult(List<PeigCoreAuthVectorResult> authVectorResult) {
        // A null argument leaves the previous list in place, so authVectorResult is never null. A
        // non-null list is adopted by reference, not copied.
        if(authVectorResult != null){
            this.authVectorResult = authVectorResult;
        }
    }

    /**
     * Returns the first result whose index equals vt, or null when none matches.
     */
    PeigCoreAuthVectorResult getAuthVectorResultItem(AuthVectorType vt){
        int pos;
        
        pos = -1;

        for(int i = 0; i < authVectorResult.size(); i++){
            if(authVectorResult.get(i).getIndex() == vt){
                pos = i;
                break;
            }
        }

        if(pos < 0){
            return null;
        }
        
        return authVectorResult.get(pos);
    }

    /**
     * @param actionOutputRecord the actionOutputRecord to set
     */
    public void setActionOutputRecord(PeigCoreActionRecord actionOutputRecord) {
        // Replaces all output records with this one record. The list is cleared in place, so
        // anyone holding it sees the change.
        this.actionOutputRecord.clear();
        this.actionOutputRecord.add(actionOutputRecord);
    }

    public void setAllActionOutputRecords(List<PeigCoreActionRecord> actionOutputRecords){
        // Adopts the caller's list by reference. Later clear or add calls here also change that
        // list.
        this.actionOutputRecord = actionOutputRecords;
    }

    /**
     * @param actionOutputRecord the actionOutputRecord to add
     */
    public void addActionOutputRecord(PeigCoreActionRecord actionOutputRecord) {
        // The argument must not be null. Records reporting isClearEmpty are dropped without
        // notice.
        if(!actionOutputRecord.isClearEmpty()){
            this.actionOutputRecord.add(actionOutputRecord);
        }
        
    }

    /**
     * @return the actionOutputRecord
     */
    public PeigCoreActionRecord getActionOutputRecord() {
        // When the list is empty, an empty record is created and stored, so changes made to the
        // returned record persist. newOffLineAuthReference relies on this.
        if(actionOutputRecord.isEmpty()){
            actionOutputRecord.add(new PeigCoreActionRecord());
        }
        return actionOutputRecord.get(0);
    }

    public List<PeigCoreActionRecord> getAllActionOutputRecords(){
        return actionOutputRecord;
    }

    /**
     * @param actionInputRecord the actionInputRecord to set
     */
    public void setActionInputRecord(PeigCoreActionRecord actionInputRecord) {
        this.actionInputRecord.clear();
        this.actionInputRecord.add(actionInputRecord);
    }

    public void setAllActionInputRecords(List<PeigCoreActionRecord> actionInputRecords){
        this.actionInputRecord = actionInputRecords;
    }


    
    /**
     * @return the actionInputRecord
     */
    public PeigCoreActionRecord getActionInputRecord() {
        // Unlike the output getter, the empty record is not stored, so changes made to it are
        // lost.
        if(actionInputRecord.isEmpty()){
            return new PeigCoreActionRecord();
        }

        return actionInputRecord.get(0);
    }

    public List<PeigCoreActionRecord> getAllActionInputRecords(){
        return actionInputRecord;
    }

    public List<PeigCoreActionRecord> getAllSecActionInputRecords(){
        return secActionInputRecord;
    }


    /**
     * @param actionOutputEncryptedParameters the actionOutputEncryptedParameters to set
     */
    public void setOutputEncryptedParameters(List<PeigCoreExObjectEncryptedMethodParameter> actionOutputEncryptedParameters) {
        this.actionOutputEncryptedParameters = actionOutputEncryptedParameters;
    }

    /**
     * @return the actionOutputEncryptedParameters
     */
    List<PeigCoreExObjectEncryptedMethodParameter> getOutputEncryptedParameters() {
        return actionOutputEncryptedParameters;
    }

    /**
     * @return true if actionOutputEncryptedParameters is empty
     */
    public boolean isOutputEncryptedEmpty() {
        return actionOutputEncryptedParameters.isEmpty();
    }


     /**
     * @return the actionInputEncryptedParameters
     */
    List<PeigCoreExObjectEncryptedMethodParameter> getInputEncryptedParameters() {
        return actionInputEncryptedParameters;
    }

    /**
     * True when there are no input encrypted parameters.
     */
    public boolean isInputEncryptedEmpty() {
        if(actionInputEncryptedParameters.isEmpty()){
            return true;
        }

        return actionInputEncryptedParameters.size() == 0;
    }

    /**
     * @param actionInputEncryptedParameters the actionInputEncryptedParameters to set
     */
    public void setInputEncryptedParameters(List<PeigCoreExObjectEncryptedMethodParameter> actionInputEncryptedParameters) {
        this.actionInputEncryptedParameters = actionInputEncryptedParameters;
    }


    /**
     * Clears the four action lists in place. Lists adopted through the setters are therefore
     * emptied for their callers too. secActionInputRecord is left untouched.
     */
    void cleanActionParameters(){

        if(actionOutputRecord != null){
            actionOutputRecord.clear();
        }
        if(actionInputRecord != null){
            actionInputRecord.clear();
        }
        if(actionInputEncryptedParameters != null){
            actionInputEncryptedParameters.clear();
        }
        if(actionOutputEncryptedParameters != null){
            actionOutputEncryptedParameters.clear();
        }

    }
 
    void cleanOutputActionRecord(){
        if(actionOutputRecord != null){
            actionOutputRecord.clear();
        }
    }

    void cleanInitActionOutputRecords(){
        if (actionOutputRecord != null) {
            actionOutputRecord.clear();
        }
    }

    
    public List<char[]> getSxSpid(){
        return sxSpid;
    }

    /**
     * Adds the array without a duplicate check, unlike updateSxSpid.
     */
    public void addSxSpid(char[] spid){
        sxSpid.add(spid);
    }

    /**
     * Adds the spids of the given engine that are not yet present here.
     * @param secondaryPeigCore
     */
    public void updateSxSpid(PeigCoreEngine secondaryPeigCore){
        boolean pom;

        // The same array objects are shared with the other engine, not copied. Because each new
        // spid is compared against the list that is growing, a spid repeated in the other engine
        // is added only once.
        for(char[] spid:  secondaryPeigCore.getSxSpid()){
            pom = false;
            for(char[] pom2: getSxSpid()){
                if(Arrays.areEqual(pom2, spid)){
                    pom = true;
                }
            }
            if(!pom){
                sxSpid.add(spid);
            }
        }
    }

    /**
     * @return the secondaryPeigCore
     */
    public PeigCore getSecondaryPeigCore() {
        return secondaryPeigCore;
    }

    /**
     * @param secondaryPeigCore the secondaryPeigCore to set
     */
    void setSecondaryPeigCore(PeigCore secondaryPeigCore) {
        this.secondaryPeigCore = secondaryPeigCore;
    }

    /**
     * @return the primaryPeigCore
     */
    public PeigCore getPrimaryPeigCore() {
        return primaryPeigCore;
    }

    /**
     * @param primaryPeigCore the primaryPeigCore to set
     */
    void setPrimaryPeigCore(PeigCore primaryPeigCore) {
        this.primaryPeigCore = primaryPeigCore;
    }

    /**
     * @param isMyRevocation the isMyRevocation to set
     */
    public void setMyRevocation(boolean isMyRevocation) {
        this.isMyRevocation = isMyRevocation;
    }

    /**
     * Builds the off-line reference for id from primarySessionKey and the management/init object
     * profile. Both must be available, since a null profile fails at its first use.
     */
    public void newOffLineAuthReference(PeigCoreIdRecord id, byte[] offLineCoresponse) throws Exception {
        byte[] x, x2;
        
        PeigObjectMethod oMethod;
        EOPTypeName servType;

        PeigCoreAuthVector v;
        PeigCoreExtObjectProfile op;

        // For out versions below 6 nothing is done. The off-line buffer and the output record stay
        // as they were.
        if(getPeigCore().getOutVersion() < 6){
            return;
        }

        oMethod = PeigObjectMethod.POM_INIT;
        servType = EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
        
        op = id.getExtObjectProfile(PeigCoreMath.findExtObject(null, servType, oMethod, id));
        
        // Old references are dropped before new ones are built, so the buffer holds only this
        // call's result.
        id.getOffLineBuffer().clear();

        // Runs once, so exactly one vector is created, with secondary index 0.
        for(int i = 0; i < 1; i++){
            
            // Derives the secret from primarySessionKey and the profile. The profile also supplies
            // the HMAC name, encryption algorithm, key length and coding used next.
            x = PeigCoreMath.doOffLineInitSecret(primarySessionKey, op);

            x2 = PeigCoreMath.getLocalEncryptMessage(x, offLineCoresponse, op.getOffLineReferenceHmacAlgorithmName(),
                 op.getOffLineLocalEncryptionAlgorithm(),
                 op.getOffLineLocalEncryptionKeyLength(),
                 op.getOffLineReferenceCodingName(),
                 OFFLINE_INIT);

            v = new PeigCoreAuthVector();
            v.setAuthValue(x2);
            v.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
            v.setSecondaryIndex(i);

            id.getOffLineBuffer().add(v);
        }

        // getActionOutputRecord creates the first output record if none exists, so the parameter
        // is always recorded.
        getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_SET_NEW_OFF_LINE_REFERENCE);
    }
}
