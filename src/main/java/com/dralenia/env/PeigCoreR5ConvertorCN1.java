/*
 * Converts between PEIG core values and R5 interface objects without keeping any state, so each
 * call depends only on its arguments and a few shared constant tables. Methods that take an int
 * version use it to index a per-type version table in PeigCoreConstants. An index outside that
 * table throws ArrayIndexOutOfBoundsException. Most methods map null input to null output, but the
 * status and method parsers return an UNKNOWN constant instead. Inbound string and array lengths
 * are checked against fixed caps, and numeric text that will not parse raises
 * NumberFormatException rather than the package exception.
 */
package com.dralenia.env;

import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.AuthenticationVectorType;
import com.dralenia.iface.EncryptedObjectParameterType;
import com.dralenia.iface.ErrorEnvType;
import com.dralenia.iface.ExtObjectType;
import com.dralenia.iface.LocalParameterType;
import com.dralenia.iface.MgmtPeigType;
import com.dralenia.iface.PubKeyType;
import com.dralenia.iface.SecurityParametersType;
import com.dralenia.iface.UnlimitedTokenType;
import com.dralenia.peig_core.PeigCoreAuthVector;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreEncryptedPeigManagementRecord;
import com.dralenia.peig_core.PeigCoreExObjectEncryptedMethodParameter;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.peig_core.enums.ISLType;
import com.dralenia.peig_core.enums.LCParamName;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps between the PEIG core types and the R5 interface types. The doR5 methods build outgoing R5
 * objects, while the doPeig methods parse incoming ones and enforce size and range caps. Every
 * rejection throws com.dralenia.exception.UnsupportedOperationException, not the java.lang class of
 * the same name.
 */
public class PeigCoreR5ConvertorCN1 implements PeigCoreR5Convertor_interface {

    /**
     * Wraps the status's string value in an ErrorEnvType inside a fresh request object. A null
     * status throws NullPointerException from getValue.
     */
    @Override
    public ADUCIDrequest doErrorMessage(PeigReturnCode status) {
        ADUCIDrequest r5 = new ADUCIDrequest();
        ErrorEnvType er5 = new ErrorEnvType();
        er5.setStatus(status.getValue());
        r5.setErrorMessage(er5);
        return r5;
    }

    /**
     * There is no null guard, so a null status throws NullPointerException.
     */
    @Override
    public String doR5StatusPEIG(PeigReturnCode status) {
        return status.getValue();
    }

    /**
     * A null key yields null rather than an empty PubKeyType, so the element is left out of the
     * outgoing message.
     */
    @Override
    public PubKeyType doR5PubKey(byte[] value) {
        if (value == null) {
            return null;
        }
        PubKeyType pk = new PubKeyType();
        pk.setKeyValue(value);
        return pk;
    }

    /**
     * Returns the same array reference. No length cap is applied outbound, unlike the doPeig
     * methods.
     */
    @Override
    public byte[] doR5SignedZ(byte[] value) {
        return value;
    }

    /**
     * This is an identity mapping, so caller and result share one array and a change made through
     * either is seen by both.
     */
    @Override
    public byte[] doR5Uid(byte[] value) {
        return value;
    }
    @Override
    public byte[] doR5Authid(byte[] value) {
        return value;
    }

    @Override
    public byte[] doR5Rs(byte[] value) {
        return value;
    }

    /**
     * All three interface-version methods read their table at PEIG_CURRENT_VERSION, so the
     * versions they report always come from the same index.
     */
    @Override
    public String doR5R3IntefaceVersion() {
        return PeigCoreConstants.PEIG_R3_VERSION[PeigCoreConstants.PEIG_CURRENT_VERSION];
    }
    
    @Override
    public String doR5R2IntefaceVersion() {
       return PeigCoreConstants.PEIG_R2_VERSION[PeigCoreConstants.PEIG_CURRENT_VERSION];
    }

    @Override
    public String doR5LocalIntefaceVersion() {
        return PeigCoreConstants.PEIG_LOCAL_VERSION[PeigCoreConstants.PEIG_CURRENT_VERSION];
    }

    /**
     * new String copies the chars, so clearing the source array afterwards leaves the returned
     * name intact.
     */
    @Override
    public String doR5ExObjectName(char[] value) {
        if (value == null) {
            return null;
        }

        return new String(value);
    }

    /**
     * The version picks the security-parameter version string and also decides which optional
     * fields are written.
     */
    @Override
    public SecurityParametersType doR5SecurityParam(PeigCoreSecurityProfile profile, int version) {
        if (profile == null) {
            return null;
        }
        SecurityParametersType spr5 = new SecurityParametersType();
        spr5.setVersion(PeigCoreConstants.PEIG_SPAR_VERSION[version]);

        // Versions up to 9 get fixed level and key-length values. Versions 2 to 9 also pass the
        // version >= 2 check below, so they receive both sets of fields.
        if (version <= 9) {
            spr5.setSecurityLevel(ISLType.ISL_LAC.getValue());
            spr5.setSessionKeyLength(0);
            spr5.setReplicaKeyLength(ISLType.OLD_PEIG_REPLICA_KEY_LENGTH_DEPRECATED);
        }
        // Long.MAX_VALUE and Integer.MAX_VALUE act as "no limit" sentinels and are written as the
        // UNLIMITED token, while other values are written as decimal text. For example, a validity
        // time of 3600 becomes "3600". doPeigSecurityProfile performs the reverse mapping.
        spr5.setValidityTimeID(profile.getValidityTime() == Long.MAX_VALUE ? UnlimitedTokenType.UNLIMITED.value() : String.valueOf(profile.getValidityTime()));
        spr5.setExpirationCountdownTimeID(profile.getOrangeTime() == Long.MAX_VALUE ? UnlimitedTokenType.UNLIMITED.value() : String.valueOf(profile.getOrangeTime()));
        spr5.setValidityCountID(profile.getValidityCount() == Integer.MAX_VALUE ? UnlimitedTokenType.UNLIMITED.value() : String.valueOf(profile.getValidityCount()));
        spr5.setExpirationCountdownUsesID(profile.getOrangeCount() == Integer.MAX_VALUE ? UnlimitedTokenType.UNLIMITED.value() : String.valueOf(profile.getOrangeCount()));

        // An AP_UNKNOWN method is left unset rather than sent as a value.
        if (profile.getVerificationMethod() != APTypeName.AP_UNKNOWN) {
            spr5.setVerificationMethodName(profile.getVerificationMethod().getValue());
        }
        if (profile.getHashAlgorithm() != null) {
            spr5.setHashAlgorithmName(profile.getHashAlgorithm());
        }
        if (profile.getAsymetricKeyAlgorithm() != null) {
            spr5.setAsymetricKeyAlgorthmName(profile.getAsymetricKeyAlgorithm());
        }
        if (profile.getSignatureAlgorithm() != null) {
            spr5.setSignatureAlgorithmName(profile.getSignatureAlgorithm());
        }
        if (profile.getCipherTransformation() != null) {
            spr5.setCipherTransformationName(profile.getCipherTransformation());
        }

        // From version 2 the four int lengths and the symmetric key length are always written,
        // while the algorithm names are copied only when non-null.
        if (version >= 2) {
            spr5.setIdLength(profile.getIdentificatorLength());
            spr5.setAsymetricKeyLength(profile.getAsymetricKeySize());
            spr5.setRandomStringLength(profile.getRandomStringLength());
            spr5.setAuthKeyLength(profile.getAuthKeyLength());
            if (profile.getInitKeyAgreementAlgorithmName() != null) {
                spr5.setInitKeyAgreementAlgorithmName(profile.getInitKeyAgreementAlgorithmName());
            }
            if (profile.getSessionCipherTransformationName() != null) {
                spr5.setSessionCipherTransformationName(profile.getSessionCipherTransformationName());
            }
            if (profile.getHmacAlgorithmName() != null) {
                spr5.setHmacAlgorithmName(profile.getHmacAlgorithmName());
            }
            spr5.setSymetricKeyLength(profile.getSymetricKeyLength());
            if (profile.getSignatureCodingName() != null) {
                spr5.setSignatureCodingName(profile.getSignatureCodingName());
            }
        }
        return spr5;
    }

    @Override
    public String doR5SpId(char[] value) {
        if (value == null) {
            return null;
        }

        return new String(value);
    }

    /**
     * The MgmtPeigType is built before the version check and dropped when the check fails. A
     * version whose table entry equals entry 0 yields null. Version 0 therefore always gives null.
     */
    @Override
    public MgmtPeigType doR5MgmtPeig(PeigCoreEncryptedPeigManagementRecord record, int version) {
        if (record == null) {
            return null;
        }
        MgmtPeigType mpr5 = new MgmtPeigType();
        if (PeigCoreConstants.PEIG_PM_VERSION[0].equals(PeigCoreConstants.PEIG_PM_VERSION[version])) {
            return null;
        }
        mpr5.setVersion(PeigCoreConstants.PEIG_PM_VERSION[version]);
        if (record.getPeigName() != null) {
            mpr5.setPeigName(record.getPeigName());
        }
        if (record.getPeigType() != null) {
            mpr5.setPeigType(record.getPeigType());
        }
        if (record.getPeigColor() != null) {
            mpr5.setPeigColor(record.getPeigColor());
        }
        return mpr5;
    }

    /**
     * Follows the same version rule as doR5MgmtPeig. Each core parameter becomes one R5 item in
     * list order, and null fields are left unset. An empty list still produces a versioned
     * ExtObjectType with no parameters.
     */
    @Override
    public ExtObjectType doR5EncryptedAction(List<PeigCoreExObjectEncryptedMethodParameter> oep, int version) {
        if (oep == null) {
            return null;
        }
        ExtObjectType ext = new ExtObjectType();

        if (PeigCoreConstants.PEIG_EMP_VERSION[0].equals(PeigCoreConstants.PEIG_EMP_VERSION[version])) {
            return null;
        }
        ext.setVersion(PeigCoreConstants.PEIG_EMP_VERSION[version]);

        if (!oep.isEmpty()) {
            for (int i = 0; i < oep.size(); i++) {
                EncryptedObjectParameterType item = new EncryptedObjectParameterType();
                if (oep.get(i).getParameterName() != null) {
                    item.setParameterName(oep.get(i).getParameterName());
                }
                if (oep.get(i).getParameterValue() != null) {
                    item.setParameterValue(oep.get(i).getParameterValue());
                }
                if (oep.get(i).getParameterSecondaryValue() != null) {
                    item.setParameterSecondaryValue(oep.get(i).getParameterSecondaryValue());
                }
                ext.getObjectParameters().add(item);
            }
        }
        return ext;
    }

    /**
     * UNKNOWN maps to null so that the input type is omitted. A null value throws
     * NullPointerException from getValue.
     */
    @Override
    public String doR5PeigInputType(PeigInputType value) {
        if (value == PeigInputType.PEIG_INP_TYPE_UNKNOWN) {
            return null;
        }
        return value.getValue();
    }

    /**
     * Version entries equal to entry 0 yield null, in the same way as the other versioned
     * builders.
     */
    @Override
    public AuthenticationVectorType doR5AuthVectorItem(PeigCoreAuthVector item, int version) {
        if (item == null) {
            return null;
        }
        AuthenticationVectorType avt5 = new AuthenticationVectorType();

        if (PeigCoreConstants.PEIG_AV_VERSION[0].equals(PeigCoreConstants.PEIG_AV_VERSION[version])) {
            return null;
        }
        avt5.setVersion(PeigCoreConstants.PEIG_AV_VERSION[version]);
        // A secondary index of -1 means none, so the index is the type value alone. Any other
        // number is appended after "##". For example, secondary index 2 gives "<type>##2".
        // doPeigAuthVectorItem splits this form at the first "##".
        avt5.setIndex((item.getSecondaryIndex() == -1) ? item.getType().getValue() : item.getType().getValue() + "##" + String.valueOf(item.getSecondaryIndex()));
        if (item.getAuthValue() != null) {
            avt5.setValue(item.getAuthValue());
        }
        return avt5;
    }

    /**
     * The UNKNOWN name yields null. The value is stored as given, and a null value is allowed.
     */
    @Override
    public LocalParameterType doR5LocalParameter(LCParamName name, String value) {
        if (name == LCParamName.LC_PARAM_UNKNOWN) {
            return null;
        }
        LocalParameterType lpt5 = new LocalParameterType();
        lpt5.setParameterName(name.getValue());
        lpt5.setParameterValue(value);
        return lpt5;
    }

    /**
     * Only name is null-checked. A non-null name with a null value throws NullPointerException
     * from new String.
     */
    @Override
    public LocalParameterType doR5LocalParameter(char[] name, char[] value) {
        if (name == null) {
            return null;
        }
        LocalParameterType lpt5 = new LocalParameterType();
        lpt5.setParameterName(new String(name));
        lpt5.setParameterValue(new String(value));
        return lpt5;
    }

    /**
     * Strings longer than 10000 chars are rejected. A string of exactly 10000 chars passes.
     */
    @Override
    public char[] doPeigSpId(String id) {
        if (id == null) {
            return null;
        }
        if (id.length() > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return id.toCharArray();
    }

    /**
     * Each field is stored first and range-checked afterwards. Any rejection propagates, so a
     * partly filled profile never reaches the caller.
     */
    @Override
    public PeigCoreSecurityProfile doPeigSecurityProfile(SecurityParametersType spr5, int version) {
        if (spr5 == null) {
            return null;
        }
        PeigCoreSecurityProfile pro = new PeigCoreSecurityProfile();

        // The method index starts as AP_UNKNOWN and nothing in this method changes it.
        pro.setMethodIndex(APTypeName.AP_UNKNOWN);
        // The ID length is read only when present and must lie in 0..10000 inclusive.
        if (spr5.getIdLength() != null) {
            pro.setIdentificatorLength(spr5.getIdLength());
            if (pro.getIdentificatorLength() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getIdentificatorLength() > 10000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // "unlimited" or "infinity" in any case maps to the Long.MAX_VALUE sentinel. Any other
        // text must parse as a long in 0..3153600000. For example, "86400" is kept and "-1" throws
        // the package exception. A null or non-numeric ID throws NumberFormatException from
        // parseLong.
        if ("unlimited".equalsIgnoreCase(spr5.getValidityTimeID()) || "infinity".equalsIgnoreCase(spr5.getValidityTimeID())) {
            pro.setValidityTime(Long.MAX_VALUE);
        } else {
            pro.setValidityTime(Long.parseLong(spr5.getValidityTimeID()));
            // Specific limit for PEIG CORE
            if (pro.getValidityTime() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getValidityTime() > 3153600000L) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // Same rules as the validity time, including the same upper bound.
        if ("unlimited".equalsIgnoreCase(spr5.getExpirationCountdownTimeID()) || "infinity".equalsIgnoreCase(spr5.getExpirationCountdownTimeID())) {
            pro.setOrangeTime(Long.MAX_VALUE);
        } else {
            pro.setOrangeTime(Long.parseLong(spr5.getExpirationCountdownTimeID()));
            // Specific limit for PEIG CORE
            if (pro.getOrangeTime() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getOrangeTime() > 3153600000L) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // Counts must parse as an int in 0..1000000000. Text such as "3000000000" overflows int,
        // so parseInt throws NumberFormatException before the range check runs.
        if ("unlimited".equalsIgnoreCase(spr5.getValidityCountID()) || "infinity".equalsIgnoreCase(spr5.getValidityCountID())) {
            pro.setValidityCount(Integer.MAX_VALUE);
        } else {
            pro.setValidityCount(Integer.parseInt(spr5.getValidityCountID()));
            // Specific limit for PEIG CORE
            if (pro.getValidityCount() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getValidityCount() > 1000000000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // Same parsing and bounds as the validity count.
        if ("unlimited".equalsIgnoreCase(spr5.getExpirationCountdownUsesID()) || "infinity".equalsIgnoreCase(spr5.getExpirationCountdownUsesID())) {
            pro.setOrangeCount(Integer.MAX_VALUE);
        } else {
            pro.setOrangeCount(Integer.parseInt(spr5.getExpirationCountdownUsesID()));
            // Specific limit for PEIG CORE
            if (pro.getOrangeCount() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getOrangeCount() > 1000000000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }

        // The length is checked before APTypeName.create, so over-long text never reaches the
        // lookup.
        if (spr5.getVerificationMethodName() != null) {
            if (spr5.getVerificationMethodName().length() > 1000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            pro.setVerificationMethod(APTypeName.create(spr5.getVerificationMethodName()));
        }
        // The algorithm and transformation names below share a 1000-char cap.
        if (spr5.getHashAlgorithmName() != null) {
            pro.setHashAlgorithm(spr5.getHashAlgorithmName());
            if (pro.getHashAlgorithm().length() > 1000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        if (spr5.getAsymetricKeyAlgorthmName() != null) {
            pro.setAsymetricKeyAlgorithm(spr5.getAsymetricKeyAlgorthmName());
            if (pro.getAsymetricKeyAlgorithm().length() > 1000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // Asymmetric key size is accepted in 0..100000, a wider range than the 0..10000 used for
        // the other lengths.
        if (spr5.getAsymetricKeyLength() != null) {
            pro.setAsymetricKeySize(spr5.getAsymetricKeyLength());
            if (pro.getAsymetricKeySize() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getAsymetricKeySize() > 100000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        if (spr5.getSignatureAlgorithmName() != null) {
            pro.setSignatureAlgorithm(spr5.getSignatureAlgorithmName());
            if (pro.getSignatureAlgorithm().length() > 1000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        if (spr5.getCipherTransformationName() != null) {
            pro.setCipherTransformation(spr5.getCipherTransformationName());
            if (pro.getCipherTransformation().length() > 1000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // Random string length and auth key length both use the range 0..10000.
        if (spr5.getRandomStringLength() != null) {
            pro.setRandomStringLength(spr5.getRandomStringLength());
            if (pro.getRandomStringLength() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getRandomStringLength() > 10000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        if (spr5.getAuthKeyLength() != null) {
            pro.setAuthKeyLength(spr5.getAuthKeyLength());
            if (pro.getAuthKeyLength() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getAuthKeyLength() > 10000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // v.2 ---->>>
        if (version >= 2) {
            // Fields added in version 2 are read only for version 2 and above. Older versions
            // ignore them even when the R5 object carries them.
            if (spr5.getInitKeyAgreementAlgorithmName() != null) {
                pro.setInitKeyAgreementAlgorithmName(spr5.getInitKeyAgreementAlgorithmName());
                if (pro.getInitKeyAgreementAlgorithmName().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }

            // No null guard is applied here, unlike the other length fields. The accepted range is
            // 0..100000.
            pro.setSymetricKeyLength(spr5.getSymetricKeyLength());
            if (pro.getSymetricKeyLength() < 0) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (pro.getSymetricKeyLength() > 100000) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }

            if (spr5.getSessionCipherTransformationName() != null) {
                pro.setSessionCipherTransformationName(spr5.getSessionCipherTransformationName());
                if (pro.getSessionCipherTransformationName().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
            if (spr5.getHmacAlgorithmName() != null) {
                pro.setHmacAlgorithmName(spr5.getHmacAlgorithmName());
                if (pro.getHmacAlgorithmName().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
            if (spr5.getSignatureCodingName() != null) {
                pro.setSignatureCodingName(spr5.getSignatureCodingName());
                if (pro.getSignatureCodingName().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }
        // v.3 ---->>>
        if (version >= 3) {
            // From version 3, the anticopy vector length is read when present and must lie in
            // 0..100.
            if (spr5.getAnticopyVectorLength() != null) {
                pro.setAnticopyVectorLength(spr5.getAnticopyVectorLength());
                if (pro.getAnticopyVectorLength() < 0) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                if (pro.getAnticopyVectorLength() > 100) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }
        // v.5 ---->>>
        if (version >= 5) {
            // From version 5, the EC parameter spec text is capped at 1000 chars.
            if (spr5.getEcGenParameterSpec() != null) {
                pro.setECGenParameterSpec(spr5.getEcGenParameterSpec());
                if (pro.getECGenParameterSpec().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }

        // v.10 ---->>> 
        if (version >= 10) {
            // From version 10, the home AIM fields are read. Each is capped at 1000 chars, and the
            // mode text is converted through HomeAimMode.create only after its length passes.
            if (spr5.getHomeAimMode() != null) {
                if (spr5.getHomeAimMode().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                pro.setHomeAimMode(HomeAimMode.create(spr5.getHomeAimMode()));
            }
            if (spr5.getHomeAimSpId() != null) {
                pro.setHomeAimSpid(spr5.getHomeAimSpId());
                if (spr5.getHomeAimSpId().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
            if (spr5.getHomeAimR3Uri() != null) {
                pro.setHomeAimR3Url(spr5.getHomeAimR3Uri());
                if (spr5.getHomeAimR3Uri().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
            if (spr5.getHomeAimUserGuiUri() != null) {
                pro.setHomeAimGuiUrl(spr5.getHomeAimUserGuiUri());
                if (spr5.getHomeAimUserGuiUri().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
            if (spr5.getHomeAimName() != null) {
                pro.setHomeAimName(spr5.getHomeAimName());
                if (spr5.getHomeAimName().length() > 1000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }
        return pro;
    }

    /**
     * If pk is non-null but holds a null key, reading its length throws NullPointerException. Keys
     * up to 10000 bytes are returned as given.
     */
    @Override
    public byte[] doPeigPubKey(PubKeyType pk) throws IOException {
        if (pk == null) {
            return null;
        }
        byte[] key = pk.getKeyValue();
        if (key.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return key;
    }

    /**
     * Null maps to PEIG_RC_UNKNOWN, but a non-null string that create maps to UNKNOWN throws. A
     * missing status and an unrecognised one therefore take different paths.
     */
    @Override
    public PeigReturnCode doPeigStatusSP(String status) {
        if (status == null) {
            return PeigReturnCode.PEIG_RC_UNKNOWN;
        }
        PeigReturnCode rc = PeigReturnCode.create(status);
        if (rc == PeigReturnCode.PEIG_RC_UNKNOWN) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return rc;
    }

    /**
     * Follows the same rules as doPeigStatusSP.
     */
    @Override
    public PeigReturnCode doPeigStatusPEIG(String status) {
        if (status == null) {
            return PeigReturnCode.PEIG_RC_UNKNOWN;
        }
        PeigReturnCode rc = PeigReturnCode.create(status);
        if (rc == PeigReturnCode.PEIG_RC_UNKNOWN) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return rc;
    }

    /**
     * Signed items are capped at 10000 bytes and returned without change.
     */
    @Override
    public byte[] doPeigSignedItem(byte[] value) throws IOException {
        if (value == null) {
            return null;
        }
        if (value.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return value;
    }

    /**
     * Authids up to 10000 bytes pass. Empty ones become null.
     */
    @Override
    public byte[] doPeigAuthid(byte[] authid) throws IOException {
        if (authid == null) {
            return null;
        }

        // An empty array is treated as no authid
        if (authid.length == 0) {
            authid = null;
        } else if (authid.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return authid;
    }

    /**
     * Version text up to 10000 chars is returned unchanged.
     */
    @Override
    public String doPeigVersion(String version) {
        if (version == null) {
            return null;
        }

        if (version.length() > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return version;
    }

    /**
     * The char array is built first and its length checked afterwards. The cap is 10000.
     */
    @Override
    public char[] doPeigSpDisplayName(String spDisplayName) {
        if (spDisplayName == null) {
            return null;
        }
        char[] name = spDisplayName.toCharArray();
        if (name.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return name;
    }

    /**
     * The icon cap is 1000000000 bytes, far above the other byte caps in this class.
     */
    @Override
    public byte[] doPeigSpDisplayIcon(byte[] spDisplayIcon) throws IOException {
        if (spDisplayIcon == null) {
            return null;
        }

        if (spDisplayIcon.length > 1000000000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return spDisplayIcon;
    }

    /**
     * URIs are capped at 10000 chars.
     */
    @Override
    public char[] doPeigUriName(String uri) {
        if (uri == null) {
            return null;
        }
        char[] name = uri.toCharArray();
        if (name.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return name;
    }

    /**
     * Object names have a tighter cap of 1000 chars.
     */
    @Override
    public char[] doPeigExObjectName(String name) {
        if (name == null) {
            return null;
        }
        char[] nameT = name.toCharArray();
        if (nameT.length > 1000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return nameT;
    }

    /**
     * Encrypted payloads are capped at 10000 bytes.
     */
    @Override
    public byte[] doPeigEnX(byte[] enx) throws IOException {
        if (enx == null) {
            return null;
        }

        if (enx.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return enx;
    }

    /**
     * Null maps to POM_UNKNOWN. A non-null name that create cannot match throws the package
     * exception.
     */
    @Override
    public PeigObjectMethod doPeigExMethod(String method) {
        if (method == null) {
            return PeigObjectMethod.POM_UNKNOWN;
        }
        PeigObjectMethod type = PeigObjectMethod.create(method);
        if (type == PeigObjectMethod.POM_UNKNOWN) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return type;
    }

    /**
     * Return names are capped at 10000 chars.
     */
    @Override
    public char[] doPeigReturnName(String name) {
        if (name == null) {
            return null;
        }
        char[] nameT = name.toCharArray();
        if (nameT.length > 10000) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return nameT;
    }

    /**
     * Versions below 2 return null even for non-null input. From version 2, a missing or empty
     * parameter list gives an empty list rather than null. Fields are copied as they are, nulls
     * included, with no length caps.
     */
    @Override
    public List<PeigCoreExObjectEncryptedMethodParameter> doPeigEncryptedAction(ExtObjectType r5, int version) throws IOException {
        if (r5 == null) {
            return null;
        }
        List<PeigCoreExObjectEncryptedMethodParameter> oep = new ArrayList<>();
        if (version >= 2) {
            if (r5.getObjectParameters() != null && r5.getObjectParameters().size() > 0) {
                for (int i = 0; i < r5.getObjectParameters().size(); i++) {
                    PeigCoreExObjectEncryptedMethodParameter item = new PeigCoreExObjectEncryptedMethodParameter();
                    item.setParameterName(r5.getObjectParameters().get(i).getParameterName());
                    item.setParameterValue(r5.getObjectParameters().get(i).getParameterValue());
                    item.setParameterSecondaryValue(r5.getObjectParameters().get(i).getParameterSecondaryValue());
                    oep.add(item);
                }
            }
            return oep;
        } else {
            return null;
        }
    }

    /**
     * A secondary index of -1 is the default, matching the "no secondary index" form written by
     * doR5AuthVectorItem.
     */
    @Override
    public PeigCoreAuthVector doPeigAuthVectorItem(AuthenticationVectorType item, int version) throws IOException {
        if (item == null) {
            return null;
        }
        PeigCoreAuthVector avi = new PeigCoreAuthVector();
        avi.setSecondaryIndex(-1);
        if (version >= 2) {
            if (item.getIndex() != null) {
                // Index is serialised as "type" or "type##secondaryIndex"
                String index = item.getIndex();
                String realIndex = index;

                // "<type>##2" splits into the type "<type>" and secondary index 2. A non-numeric
                // suffix, or a second "##" as in "a##2##3", makes Integer.valueOf throw
                // NumberFormatException.
                if (index.indexOf("##") > -1) {
                    realIndex = index.substring(0, index.indexOf("##"));
                    avi.setSecondaryIndex(Integer.valueOf(index.substring(index.indexOf("##") + 2)));
                }

                // Type text that matches no AuthVectorType is rejected.
                AuthVectorType atype = AuthVectorType.create(realIndex);
                if (atype == AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                avi.setType(atype);
            } else {
                // A missing index gives the UNKNOWN type instead of an exception.
                avi.setType(AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN);
            }

            // The auth value is capped at 10000 bytes.
            if (item.getValue() != null) {
                byte[] value = item.getValue();
                if (value.length > 10000) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                avi.setAuthValue(value);
            }
            return avi;
        } else {
            return null;
        }
    }

    /**
     * Searches case-insensitively, and the first matching name wins. The do-while reads lpt5[0]
     * before it checks the length, so an empty array raises ArrayIndexOutOfBoundsException. No
     * match at all throws the package exception. A null name or a null array element throws
     * NullPointerException.
     */
    @Override
    public String doPeigLocalParameterValue(LCParamName name, LocalParameterType[] lpt5) {
        if (lpt5 == null) {
            return null;
        }

        int i = 0;
        int index = -1;
        do {
            if (name.getValue().equalsIgnoreCase(lpt5[i].getParameterName())) {
                index = i;
            }
            i++;
        } while (index < 0 && i < lpt5.length);

        if (index < 0) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return lpt5[index].getParameterValue();
    }

    /**
     * No length cap applies here. A non-null parameter with a null value throws
     * NullPointerException from toCharArray.
     */
    @Override
    public char[] doPeigLocalParameterValue(LocalParameterType ltp5) {
        if (ltp5 == null) {
            return null;
        }

        return Arrays.clone(ltp5.getParameterValue().toCharArray());
    }

    /**
     * Follows the same rules as the value variant, with the parameter name as the source.
     */
    @Override
    public char[] doPeigLocalParameterName(LocalParameterType ltp5) {
        if (ltp5 == null) {
            return null;
        }
        return Arrays.clone(ltp5.getParameterName().toCharArray());
    }

    /**
     * Returns the UID unchanged, with no length cap, unlike doPeigAuthid.
     */
    @Override
    public byte[] doPeigUidSP(byte[] uid) throws IOException {
        if (uid == null) {
            return null;
        }
        return uid;
    }

}
