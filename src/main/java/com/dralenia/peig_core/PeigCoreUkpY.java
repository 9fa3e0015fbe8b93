package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.ISLType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * This class is used for creating of byte stream with suitable format for generating value Y
 */
public class PeigCoreUkpY
{
    /**
     * Bytes accumulate here across all update calls in call order, and nothing resets them, so one
     * instance builds exactly one Y. Fields are appended as bare text or raw bytes with no
     * separators or length prefixes. For example, 12 followed by 3 and 1 followed by 23 both give
     * "123". The stream can therefore only be rebuilt by repeating the same calls in the same
     * order; it cannot be parsed back.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public PeigCoreUkpY()
    {

    }

    /**
     * This method is used for adding {@code byte[]} to the current byte stream.
     * @param data byte array which is supposed to be added.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    public PeigCoreUkpY update(byte[] data) throws IOException
    {
        // A null array is ignored, so passing null leaves the stream unchanged.
        if(data != null)
        {
            buffer.write(data);
        }
        return this;
    }

    /**
     * This method is used for adding {@code String} to the current byte stream.
     * @param value {@code String} which is supposed to be added.
     * @param securityProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY update(String value, PeigCoreSecurityProfile securityProfile) throws IOException
    {
        // Unlike the array overloads, a null value is not checked here and getBytes throws
        // NullPointerException. An unknown coding name throws UnsupportedEncodingException, which
        // is an IOException.
        buffer.write(value.getBytes(securityProfile.getSignatureCodingName()));
        return this;
    }

    /**
     * This method is used for adding {@code char[]} to the current byte stream.
     * @param data {@code char[]} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY update(char[] data, PeigCoreSecurityProfile secProfile) throws IOException
    {
        if(data != null)
        {
            // A null array adds nothing. The characters are copied into a String so they can be
            // encoded with the profile's coding.
            buffer.write(new String(data).getBytes(secProfile.getSignatureCodingName()));
        }
        return this;
    }

    /**
     * This method is used for adding the {@link PeigReturnCode}to the current byte stream.
     * @param data {@link PeigReturnCode} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY updateStatus(PeigReturnCode data, PeigCoreSecurityProfile secProfile) throws IOException
    {
        // The status is written as its value text in the profile's coding.
        String status_s = data.getValue();
        buffer.write(status_s.getBytes(secProfile.getSignatureCodingName()));
        return this;
    }

    /**
     * This method is used for adding the {@link PeigReturnCode} to the current byte stream.
     * @param data {@link PeigReturnCode} which is supposed to be added.
     * @param secProfile Name of the character coding which the coding will follow.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    public PeigCoreUkpY updateStatus(PeigReturnCode data, String secProfile) throws IOException
    {
        String status_s = data.getValue();
        // Here the second argument is used directly as the charset name, not as a profile. An
        // unsupported name throws UnsupportedEncodingException.
        buffer.write(status_s.getBytes(secProfile));
        return this;
    }

    /**
     * This method is used for adding an instance of {@link PeigCoreSecurityProfile} to the current byte stream.
     * @param profile {@link PeigCoreSecurityProfile} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY update(PeigCoreSecurityProfile profile, PeigCoreSecurityProfile secProfile) throws IOException
    {
        // This layout has no ISL_LAC prefix and adds the elliptic curve, symmetric key, HMAC,
        // signature coding and home AIM fields after the session cipher. For the same profile it
        // therefore produces different bytes than oldUpdate1 and oldUpdate2.
        if(profile == null)
            return this;

        // Text is encoded with the coding of secProfile, not of the profile being written. The
        // profile's own coding name is only appended later as one more field.
        String coding = secProfile.getSignatureCodingName();
        buffer.write(String.valueOf(profile.getIdentificatorLength()).getBytes(coding));

        // Long.MAX_VALUE and Integer.MAX_VALUE mean no limit and are written as the word
        // "unlimited" instead of their digits. Other values, including 0 and negatives, are
        // written as decimal text, e.g. 3600 as "3600".
        if(profile.getValidityTime() == Long.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getValidityTime()).getBytes(coding));

        if(profile.getOrangeTime() == Long.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getOrangeTime()).getBytes(coding));

        if(profile.getValidityCount() == Integer.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getValidityCount()).getBytes(coding));

        if(profile.getOrangeCount() == Integer.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getOrangeCount()).getBytes(coding));

        // Optional fields are skipped entirely when unset, so an absent field adds no bytes and
        // the following field moves up into its place.
        if(profile.getVerificationMethod() != APTypeName.AP_UNKNOWN)
            buffer.write(new String(profile.getVerificationMethod().getValue().toUpperCase()).getBytes(coding));

        // Algorithm names are upper-cased before encoding, so names that differ only in letter
        // case give the same bytes.
        if(profile.getHashAlgorithm() != null)
            buffer.write(new String(profile.getHashAlgorithm().toUpperCase()).getBytes(coding));

        if(profile.getAsymetricKeyAlgorithm() != null)
            buffer.write(new String(profile.getAsymetricKeyAlgorithm().toUpperCase()).getBytes(coding));

        // Numeric sizes and lengths are always written, even when zero, unlike the optional text
        // fields around them.
        buffer.write(String.valueOf(profile.getAsymetricKeySize()).getBytes(coding));

        if(profile.getSignatureAlgorithm() != null)
            buffer.write(new String(profile.getSignatureAlgorithm().toUpperCase()).getBytes(coding));

        if(profile.getCipherTransformation() != null)
            buffer.write(new String(profile.getCipherTransformation().toUpperCase()).getBytes(coding));

        buffer.write(String.valueOf(profile.getRandomStringLength()).getBytes(coding));
        buffer.write(String.valueOf(profile.getAuthKeyLength()).getBytes(coding));

        if(profile.getInitKeyAgreementAlgorithmName() != null)
            buffer.write(new String(profile.getInitKeyAgreementAlgorithmName().toUpperCase()).getBytes(coding));

        if(profile.getSessionCipherTransformationName() != null)
            buffer.write(new String(profile.getSessionCipherTransformationName().toUpperCase()).getBytes(coding));

        //Multiple parameters for elliptic encryption algorithm - add only if there is any set.
        //TODO: Make it better!
        if(profile.getECGenParameterSpec() != null)
            buffer.write(String.valueOf(profile.getECGenParameterSpec().toUpperCase()).getBytes(coding));

        //Symetric key length
        if(profile.getSymetricKeyLength() > 0)
            buffer.write(String.valueOf(profile.getSymetricKeyLength()).getBytes(coding));

        //HMAC Algorithm Name
        if(profile.getHmacAlgorithmName() != null)
            buffer.write(String.valueOf(profile.getHmacAlgorithmName().toUpperCase()).getBytes(coding));

        //Signature coding name
        if(profile.getSignatureCodingName() != null)
            buffer.write(String.valueOf(profile.getSignatureCodingName().toUpperCase()).getBytes(coding));

        // HomeAimMode
        if(profile.getHomeAimMode() != null)
            buffer.write(String.valueOf(profile.getHomeAimMode().getValue().toUpperCase()).getBytes(coding));

        // HomeAimSpid
        if(profile.getHomeAimSpid() != null)
            buffer.write(String.valueOf(profile.getHomeAimSpid().toUpperCase()).getBytes(coding));

        // HomeAimR3Url
        if(profile.getHomeAimR3Url() != null)
            buffer.write(String.valueOf(profile.getHomeAimR3Url().toUpperCase()).getBytes(coding));

        // HomeAimGuiUrl
        if(profile.getHomeAimGuiUrl() != null)
            buffer.write(String.valueOf(profile.getHomeAimGuiUrl().toUpperCase()).getBytes(coding));

        // HomeAimName
        if(profile.getHomeAimName() != null)
            buffer.write(String.valueOf(profile.getHomeAimName()).getBytes(coding));

        return this;
    }

    /**
     * This method is used for adding a {@link List} of {@link PeigCoreExObjectEncryptedMethodParameter} to the current byte stream.
     * @param exEncParameters {@link List} of {@link PeigCoreExObjectEncryptedMethodParameter} which is supposed to be added.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY update(List<PeigCoreExObjectEncryptedMethodParameter> exEncParameters) throws IOException
    {
        if(exEncParameters == null)
            return this;

        // Each parameter adds its name, then its value; parts that are null add nothing.
        for(int i = 0; i < exEncParameters.size(); i++)
        {
            if(exEncParameters.get(i).getParameterName() != null)
                update(exEncParameters.get(i).getParameterName());
            if(exEncParameters.get(i).getParameterValue() != null)
                update(exEncParameters.get(i).getParameterValue());
            if(exEncParameters.get(i).getParameterSecondaryValue() != null)
                update(exEncParameters.get(i).getParameterValue());
        }
        return this;
    }

    /**
     * ByteArrayOutputStream.toByteArray returns a new copy, so later updates do not change an
     * array already returned.
     */
    public byte[] getY()
    {
        return buffer.toByteArray();
    }

    /**
     * This method is used for adding an {@link PeigCoreEncryptedPeigManagementRecord} to the current byte stream.
     * @param record {@link PeigCoreEncryptedPeigManagementRecord} which is supposed to be added.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY update(PeigCoreEncryptedPeigManagementRecord record) throws IOException
    {
        if(record == null)
            return this;

        // Record fields are written as raw bytes in the order name, type, colour, with no
        // character coding applied.
        if(record.getPeigName() != null)
            buffer.write(record.getPeigName());
        if(record.getPeigType() != null)
            buffer.write(record.getPeigType());
        if(record.getPeigColor() != null)
            buffer.write(record.getPeigColor());
        return this;
    }

    /**
     * This method is used for adding an {@link PeigInputType} to the current byte stream.
     * @param inputType {@link PeigInputType} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY updateInputType(PeigInputType inputType, PeigCoreSecurityProfile secProfile) throws IOException
    {
        // The unknown input type adds no bytes; any other type adds its value text.
        if (inputType == PeigInputType.PEIG_INP_TYPE_UNKNOWN)
            return this;

        String inputType_s = inputType.getValue();
        buffer.write(inputType_s.getBytes(secProfile.getSignatureCodingName()));
        return this;
    }

    /**
     * This method is used for adding {@link List} of {@link PeigCoreAuthVector} to the current byte stream.
     * @param authVector {@link List} of {@link PeigCoreAuthVector} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY update(List<PeigCoreAuthVector> authVector, PeigCoreSecurityProfile secProfile) throws IOException
    {
        if(authVector == null)
            return this;

        // A null list adds nothing, and null entries are skipped without leaving any marker in the
        // stream.
        String coding = secProfile.getSignatureCodingName();

        for (int i = 0; i < authVector.size(); i++)
        {
            if(authVector.get(i) != null)
            {
                String authValue_s = null;
                // A secondary index of -1 or Integer.MIN_VALUE means none. Otherwise the index is
                // joined to the type value with "##". For example, type value "ab" with index 3
                // becomes "AB##3" after upper-casing.
                if(authVector.get(i).getSecondaryIndex() != -1 && authVector.get(i).getSecondaryIndex() != Integer.MIN_VALUE)
                    authValue_s = authVector.get(i).getType().getValue() + "##" + String.valueOf(authVector.get(i).getSecondaryIndex());
                else
                    authValue_s = authVector.get(i).getType().getValue();
                // Upper-casing applies to the whole joined text; the digits of the index are
                // unchanged.
                buffer.write(String.valueOf(authValue_s.toUpperCase()).getBytes(coding));
                // The auth value bytes follow their type text directly and are written raw,
                // without character coding.
                if(authVector.get(i).getAuthValue() != null)
                    buffer.write(authVector.get(i).getAuthValue());
            }
        }
        return this;
    }

    /**
     * This method is used for adding {@code char[]} to the current byte stream.
     * @param data {@code char[]} which is supposed to be added.
     * @param secProfileName Name of the character coding used for coding.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    public PeigCoreUkpY update(char[] data, String secProfileName) throws IOException
    {
        // Same as the profile-based char[] overload, but the coding name is passed in directly.
        if(data != null)
        {
            buffer.write(new String(data).getBytes(secProfileName));
        }
        return this;
    }

    /**
     * This method is used for adding {@code String} to the current byte stream.
     * @param value {@code String} which is supposed to be added.
     * @param codingName Name of the character coding used for coding.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    public PeigCoreUkpY update(String value, String codingName) throws IOException
    {
        // A null value throws NullPointerException; nothing is appended in that case.
        buffer.write(value.getBytes(codingName));
        return this;
    }

    /**
     * This method is used for updating of byte stream with correct values from {@link PeigCoreSecurityProfile}.
     * The problem that occures during using this method is that some of the used information is available only directly from
     * {@link PeigLocalFactorMain} class. For that purpose is there another method called {@link PeigCoreUkpY#oldUpdate2(PeigCoreSecurityProfile, PeigCoreSecurityProfile, PeigLocalFactorMain)}.
     * @param profile {@link PeigCoreSecurityProfile} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY oldUpdate1(PeigCoreSecurityProfile profile, PeigCoreSecurityProfile secProfile) throws IOException
    {
        if(profile == null)
            return this;

        String coding = secProfile.getSignatureCodingName();
        // The stream starts with the upper-cased ISL_LAC value; the profile fields follow.
        buffer.write(ISLType.ISL_LAC.getValue().toUpperCase().getBytes(coding));
        buffer.write(String.valueOf(profile.getIdentificatorLength()).getBytes(coding));

    if(profile.getValidityTime() == Long.MAX_VALUE)
        buffer.write("unlimited".getBytes(coding));
    else
        buffer.write(String.valueOf(profile.getValidityTime()).getBytes(coding));

    if(profile.getOrangeTime() == Long.MAX_VALUE)
        buffer.write("unlimited".getBytes(coding));
    else
        buffer.write(String.valueOf(profile.getOrangeTime()).getBytes(coding));

    if(profile.getValidityCount() == Integer.MAX_VALUE)
        buffer.write("unlimited".getBytes(coding));
    else
        buffer.write(String.valueOf(profile.getValidityCount()).getBytes(coding));

    if(profile.getOrangeCount() == Integer.MAX_VALUE)
        buffer.write("unlimited".getBytes(coding));
    else
        buffer.write(String.valueOf(profile.getOrangeCount()).getBytes(coding));

    if(profile.getVerificationMethod() != APTypeName.AP_UNKNOWN)
        buffer.write(new String(profile.getVerificationMethod().getValue().toUpperCase()).getBytes(coding));

    if(profile.getHashAlgorithm() != null)
        buffer.write(new String(profile.getHashAlgorithm().toUpperCase()).getBytes(coding));

    if(profile.getAsymetricKeyAlgorithm() != null)
        buffer.write(new String(profile.getAsymetricKeyAlgorithm().toUpperCase()).getBytes(coding));

    buffer.write(String.valueOf(profile.getAsymetricKeySize()).getBytes(coding));

    if(profile.getSignatureAlgorithm() != null)
        buffer.write(new String(profile.getSignatureAlgorithm().toUpperCase()).getBytes(coding));

    if(profile.getCipherTransformation() != null)
        buffer.write(new String(profile.getCipherTransformation().toUpperCase()).getBytes(coding));

    buffer.write(String.valueOf(profile.getRandomStringLength()).getBytes(coding));
    buffer.write(String.valueOf(profile.getAuthKeyLength()).getBytes(coding));
    // Between the auth key length and the key agreement name, this layout inserts the AKTM_UKP
    // value and REPLICA_KEY_LENGTH_DEPRECATED as fixed text, independent of the profile.
    buffer.write(String.valueOf(ISLType.AKTM_UKP.getValue().toUpperCase()).getBytes(coding));
    buffer.write(String.valueOf(ISLType.REPLICA_KEY_LENGTH_DEPRECATED).getBytes(coding));

    if(profile.getInitKeyAgreementAlgorithmName() != null)
        buffer.write(new String(profile.getInitKeyAgreementAlgorithmName().toUpperCase()).getBytes(coding));

    if(profile.getSessionCipherTransformationName() != null)
        buffer.write(new String(profile.getSessionCipherTransformationName().toUpperCase()).getBytes(coding));

    return this;
    }

    /**
     * This method must be used when an instance of {@link PeigLocalFactorMain} is also available.
     * @param profile {@link PeigCoreSecurityProfile} which is supposed to be added.
     * @param secProfile Security profile, which contains coding settings.
     * @param factor {@link PeigLocalFactorMain} which contains all needed information.
     * @return Current instance of {@link PeigCoreUkpY}. Exception is thrown when writing to byte stream is unsuccessfull.
     * @throws IOException
     */
    PeigCoreUkpY oldUpdate2(PeigCoreSecurityProfile profile, PeigCoreSecurityProfile secProfile, PeigLocalFactorMain factor) throws IOException
    {
        // A null profile adds nothing and the factor is not touched.
        if(profile == null)
            return this;

        String coding = secProfile.getSignatureCodingName();
        // This layout matches oldUpdate1 up to the auth key length. After that it writes only the
        // replica key length taken from the factor, with no AKTM_UKP text.
        buffer.write(ISLType.ISL_LAC.getValue().toUpperCase().getBytes(coding));

        buffer.write(String.valueOf(profile.getIdentificatorLength()).getBytes(coding));

        if(profile.getValidityTime() == Long.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getValidityTime()).getBytes(coding));

        if(profile.getOrangeTime() == Long.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getOrangeTime()).getBytes(coding));

        if(profile.getValidityCount() == Integer.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getValidityCount()).getBytes(coding));

        if(profile.getOrangeCount() == Integer.MAX_VALUE)
            buffer.write("unlimited".getBytes(coding));
        else
            buffer.write(String.valueOf(profile.getOrangeCount()).getBytes(coding));

        if(profile.getVerificationMethod() != APTypeName.AP_UNKNOWN)
            buffer.write(new String(profile.getVerificationMethod().getValue().toUpperCase()).getBytes(coding));

        if(profile.getHashAlgorithm() != null)
            buffer.write(new String(profile.getHashAlgorithm().toUpperCase()).getBytes(coding));

        if(profile.getAsymetricKeyAlgorithm() != null)
            buffer.write(new String(profile.getAsymetricKeyAlgorithm().toUpperCase()).getBytes(coding));

        buffer.write(String.valueOf(profile.getAsymetricKeySize()).getBytes(coding));

        if(profile.getSignatureAlgorithm() != null)
            buffer.write(new String(profile.getSignatureAlgorithm().toUpperCase()).getBytes(coding));

        if(profile.getCipherTransformation() != null)
            buffer.write(new String(profile.getCipherTransformation().toUpperCase()).getBytes(coding));

        buffer.write(String.valueOf(profile.getRandomStringLength()).getBytes(coding));
        buffer.write(String.valueOf(profile.getAuthKeyLength()).getBytes(coding));
        // The replica key length comes from the factor's local security profile, not from the
        // profile argument. The factor must therefore be non-null whenever the profile is
        // non-null.
        buffer.write(String.valueOf(factor.getLocalSecurityProfile().getReplicaKeyLenght()).getBytes(coding));

        if(profile.getInitKeyAgreementAlgorithmName() != null)
            buffer.write(new String(profile.getInitKeyAgreementAlgorithmName().toUpperCase()).getBytes(coding));

        if(profile.getSessionCipherTransformationName() != null)
            buffer.write(new String(profile.getSessionCipherTransformationName().toUpperCase()).getBytes(coding));

        return this;
    }
}
