package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.exception.PeigSecondarySecurityException;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.jce.JceProviderControl;
import com.dralenia.peig_core.PeigCoreDHStep1Out;
import com.dralenia.peig_core.PeigCoreDHStep2Out;
import com.dralenia.peig_core.PeigCoreOffLineLoginData;
import com.dralenia.peig_core.PeigCoreSchnorrKeyPair;
import com.dralenia.peig_core.PeigCoreSchnorrPeigCommit;
import com.dralenia.peig_core.PeigCoreSchnorrPeigProof;
import com.dralenia.peig_core.PeigCoreSchnorr_KDF;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.CryptoCodes;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.Base64;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Holds no instance state: every member is static and the private constructor blocks
 * instantiation, so the provider fields act as process-wide settings read at the moment each
 * method runs.
 */
public final class PeigCryptoServices{
    
    /*
     * Private constructor
     */
    private PeigCryptoServices(){
    }

    /**
     * Java security provider
     */
    public static Provider secureRandomProvider;
    
    /**
     * Java security provider
     */
    public static Provider securityProvider;
    
    /**
     * Pseudo random number generator engine name.
     */
    public static final String PEIG_RANDOM_GENERATOR = "SHA1PRNG";

    /**
     * Builds a new SHA1PRNG generator on each call, from secureRandomProvider when it is set and
     * from the default lookup otherwise, then fills a fresh array of len bytes. A len of 0 gives
     * an empty array, a negative len throws NegativeArraySizeException, and a missing SHA1PRNG
     * engine surfaces as NoSuchAlgorithmException.
     */
    public static byte[] generateRandom(int len) throws NoSuchAlgorithmException {
        byte[] result = new byte[len];

        SecureRandom rm;
        if (secureRandomProvider!=null) {
            rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR, secureRandomProvider);
        }else{
            rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR);
        }
        rm.nextBytes(result);

        return result;
    }

    /**
     * Formats 16 random bytes as a 36-character version 4 UUID in 8-4-4-4-12 hex groups. The bytes
     * are packed big-endian into two longs, and each group is cut from them by shifting and then
     * masking inside digits().
     */
    public static String generateUUID()throws NoSuchAlgorithmException {
         
        byte[] bytes = generateRandom(16);

        long mostSigBits = 0;
        long leastSigBits = 0;

        // version 4 and IETF variant bits
        bytes[6] = (byte) (bytes[6] & 0x0F);
        // Byte 6 keeps its low nibble and gets 4 as its high nibble, which is the version. Byte 8
        // gets 10 as its top two bits, which is the variant, so it always ends up between 0x80 and
        // 0xBF.
        bytes[6] = (byte) (bytes[6] | (byte) 0x40);
        bytes[8] = (byte) (bytes[8] & 0x3F);
        bytes[8] = (byte) (bytes[8] | (byte) 0x80);

        // Byte 0 ends up in the top 8 bits of mostSigBits. The 0xff mask stops sign extension of a
        // negative byte from overwriting the bits shifted in earlier.
        for(int i=0; i < 8; i++)
        {
            mostSigBits = (mostSigBits << 8) | (bytes[i] & 0xff);
        }

        for(int i=8; i < 16; i++)
        {
            leastSigBits = (leastSigBits << 8) | (bytes[i] & 0xff);
        }

        // Each group keeps only the low bits left after its shift. For example, mostSigBits >> 16
        // with width 4 yields bits 16 to 31, and leastSigBits with width 12 yields the low 48
        // bits, so sign bits brought in by the arithmetic shift never reach the text.
        return (digits(mostSigBits >> 32, 8)+"-" +
                digits(mostSigBits >> 16, 4)+"-" +
                digits(mostSigBits, 4) +"-" +
                digits(leastSigBits >> 48, 4) +"-" +
                digits(leastSigBits, 12));
    }

    /**
     * Setting the bit just above the wanted width fixes the hex text at digits+1 characters, so
     * dropping the first character leaves a zero-padded field. Example: val 0xAB with digits 4
     * gives hi 0x10000, then 0x100AB, hex 100ab, result 00ab.
     */
    private static  String digits( long val, int digits ) {
        long hi = 1L << (digits * 4);
        return StringUtils.toHexString( hi | (val & (hi - 1)) ).substring( 1 );
    }
    
    /**
     * 
     * @param securityProfile
     * @return 
     */
    public static KeyPair generateAssymetricKeyPair(PeigCoreSecurityProfile securityProfile) throws Exception{
        
        KeyPairGenerator generator;
        SecureRandom rm;

        // EC and ECDSA algorithms are sized by the curve name in the profile's ECGenParameterSpec.
        // Any other algorithm name is passed unchanged to KeyPairGenerator and sized by the
        // profile's key size in bits. Both branches draw from a new SHA1PRNG chosen by the same
        // provider rule.
        if(CryptoCodes.CC_AC_EC.getValue().equalsIgnoreCase(securityProfile.getAsymetricKeyAlgorithm())
                ||
           CryptoCodes.CC_AC_ECDSA.getValue().equalsIgnoreCase(securityProfile.getAsymetricKeyAlgorithm())){
            //Eliptic curve algorithms

            ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(securityProfile.getECGenParameterSpec());

            if(securityProvider!=null){
                generator = KeyPairGenerator.getInstance(securityProfile.getAsymetricKeyAlgorithm(),securityProvider);
            }else {
                generator = KeyPairGenerator.getInstance(securityProfile.getAsymetricKeyAlgorithm());
            }

            if(secureRandomProvider!=null) {
                rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR,secureRandomProvider);
            }else {
                rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR);
            }
            generator.initialize(ecGenParameterSpec,rm);
        }else{

            if(securityProvider!=null){
                generator = KeyPairGenerator.getInstance(securityProfile.getAsymetricKeyAlgorithm(),securityProvider);
            }else {
                generator = KeyPairGenerator.getInstance(securityProfile.getAsymetricKeyAlgorithm());
            }

            if (secureRandomProvider != null) {
                rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR, secureRandomProvider);
            } else {
                rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR);
            }
            generator.initialize(securityProfile.getAsymetricKeySize(),rm);
        }
        
        // Each call generates a new pair; nothing is cached or reused between calls.
        return generator.generateKeyPair();
    }

    /**
     * 
     * @param securityProfile
     * @return
     * @throws Exception 
     */
    public static PeigEncodedKeyPair generateEncodedAssymetricKeyPair(PeigCoreSecurityProfile securityProfile) throws Exception{

        // Stores the providers' default encodings of the new pair: PKCS#8 for a standard JCA
        // private key and X.509 SubjectPublicKeyInfo for the public key. These are the forms
        // decodePubKey and the byte-array decrypt method read back.
        KeyPair res = PeigCryptoServices.generateAssymetricKeyPair(securityProfile);

        PeigEncodedKeyPair encKeyPair= new PeigEncodedKeyPair();
        encKeyPair.setEncodedPrivateKey(res.getPrivate().getEncoded());
        encKeyPair.setEncodedPublicKey(res.getPublic().getEncoded());

        return encKeyPair;
    }  
    
    /**
     * 
     * @param encodedPubKey
     * @param algorithm
     * @return
     * @throws Exception 
     */
    public static PublicKey decodePubKey(byte[] encodedPubKey,final String algorithm) throws Exception{
        // A null input gives null rather than an exception. doAsymetricMessageEncrypt then returns
        // its plaintext unchanged.
        if(encodedPubKey==null){
            return null;
        }

        KeyFactory kf;
        if(securityProvider!=null){
            kf = KeyFactory.getInstance(algorithm,securityProvider);
        }else{
            kf = KeyFactory.getInstance(algorithm);
        }

        // The bytes must be an X.509 SubjectPublicKeyInfo encoding for the given algorithm;
        // malformed bytes raise InvalidKeySpecException from the factory.
        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encodedPubKey);
        return kf.generatePublic(pubKeySpec);
    }
    
    /**
     * 
     * @param message
     * @param privateKey
     * @param algorithm
     * @param transformation
     * @return
     * @throws Exception 
     */
    public static byte[] doAsymetricMessageDecrypt(byte[] message, byte[] privateKey, final String algorithm,final String transformation)throws Exception{
        // A null message yields null, and a null key returns the input bytes unchanged, so a
        // caller without a key gets back exactly what it passed in.
        if(message == null){
            return null;            
        }
        
        if(privateKey == null){
            return message;
        }
        
        try {
            KeyFactory kf;
            if(securityProvider!=null){
                kf=KeyFactory.getInstance(algorithm,securityProvider);
            }else{
                kf=KeyFactory.getInstance(algorithm);
            }
            
            // The key bytes are read as PKCS#8. Only a bad key encoding is turned into the
            // CRYPTO_ERR exception below; cipher failures such as bad padding or a wrong key
            // propagate as their own exceptions.
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKey);
            
            PrivateKey privKey = kf.generatePrivate(privKeySpec);
            
            Cipher cipher;
            if(securityProvider!=null){
                cipher = Cipher.getInstance(transformation,securityProvider);
            }else{
                cipher = Cipher.getInstance(transformation);
            }
            
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            return cipher.doFinal(message);
        } catch (InvalidKeySpecException ex) {
           throw new PeigSecondarySecurityException("CRYPTO_ERR");
        }
    }
    
    /**
     * 
     * @param message
     * @param privateKey
     * @param transformation
     * @return
     * @throws Exception 
     */
    public static byte[] doAsymetricMessageDecrypt(byte[] message, PrivateKey privateKey, final String transformation)throws Exception{
        // Same null rules as the byte-array variant, but the key is already decoded, so no key
        // factory runs and no exception is translated.
        if(message == null){
            return null;            
        }
        
        if(privateKey == null){
            return message;
        }

        Cipher cipher;
        if(securityProvider!=null){
            cipher = Cipher.getInstance(transformation,securityProvider);
        }else{
            cipher = Cipher.getInstance(transformation);
        }

        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(message); 
    } 
    
    /**
     * 
     * @param message
     * @param publicKey
     * @param algorithm
     * @param transformation
     * @return
     * @throws Exception 
     */
    public static byte[] doAsymetricMessageEncrypt(byte[] message, byte[] publicKey, final String algorithm,final String transformation)throws Exception{
        // Mirror of the decrypt path: a null message gives null, and a missing or
        // undecodable-to-null public key returns the plaintext unchanged. Otherwise the key is
        // read from X.509 bytes with algorithm and used with the transformation.
        if(message == null){
            return null;            
        }
        
        if(publicKey == null){
            return message;
        }
        
        PublicKey pub = decodePubKey(publicKey, algorithm);
        
        if(pub== null){
            return message;
        }
        
        Cipher cipher;

        if(securityProvider!=null){
            cipher = Cipher.getInstance(transformation,securityProvider);
        }else{
            cipher = Cipher.getInstance(transformation);
        }

        cipher.init(Cipher.ENCRYPT_MODE, pub);
            
        return cipher.doFinal(message); 
    }
    
    /**
     * 
     * @param securityProfile
     * @return
     * @throws Exception 
     */
    public static PeigCoreDHStep1Out keyAgreementProtocolStep1(PeigCoreSecurityProfile securityProfile)throws Exception{

        // The profile's init key agreement name is split at slashes into agreement and secret-key
        // parts. This step uses only the first part and accepts only the ECDH code; any other name
        // throws UnsupportedOperationException.
        String[] algFragments = StringUtils.split(securityProfile.getInitKeyAgreementAlgorithmName(),"/");
        String keyAgreementAlgorithm = algFragments[0];

        if(!CryptoCodes.CC_KA_ECDH.getValue().equalsIgnoreCase(keyAgreementAlgorithm)){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // The pair is generated with the EC algorithm code on the profile's curve, so the
        // responder's key decoded in step 3 must lie on the same curve.
        KeyPairGenerator generator = securityProvider!=null?KeyPairGenerator.getInstance(CryptoCodes.CC_AC_EC.getValue(),securityProvider):KeyPairGenerator.getInstance(CryptoCodes.CC_AC_EC.getValue());
        ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(securityProfile.getECGenParameterSpec());

        SecureRandom rm=null;
        if(secureRandomProvider!=null){
            rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR,secureRandomProvider);
        }else{
            rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR);
        }

        generator.initialize(ecGenParameterSpec, rm);

        KeyAgreement keyAgreement;
        if(securityProvider != null){
            keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm,securityProvider);
        }else{
            keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm);
        }

        KeyPair keyPair=generator.generateKeyPair();

        // The KeyAgreement now holds the private key and is returned to the caller, which must
        // later pass it to keyAgreementProtocolStep3 with the responder's public key. The private
        // key is not returned any other way.
        keyAgreement.init(keyPair.getPrivate());

        byte[] pok_dh_pubk=keyPair.getPublic().getEncoded();

        PeigCoreDHStep1Out res = new PeigCoreDHStep1Out();
        res.setKeyAgreement(keyAgreement);
        // Only the X.509 encoding of the public key leaves this method, for sending to the peer.
        res.setPubKey(pok_dh_pubk);

        return res;
    }
    
    /**
     * 
     * @param otherPublicKey
     * @param securityProfile
     * @return
     * @throws Exception 
     */
    public static PeigCoreDHStep2Out keyAgreementProtocolStep2(byte[] otherPublicKey, PeigCoreSecurityProfile securityProfile)throws Exception{

        // Responder side: this step needs both parts of the name, and the second part names the
        // algorithm passed to generateSecret, so a name with no second part fails before any key
        // work.
        String[] algFragments = StringUtils.split(securityProfile.getInitKeyAgreementAlgorithmName(),"/");
        String keyAgreementAlgorithm = algFragments[0];
        String secretKeyAlgorithm = algFragments[1];

        KeyFactory keyFactory;
        PublicKey otherKey;
        KeyPair keyPair;
        KeyAgreement keyAgreement;
        KeyPairGenerator generator=null;
        SecretKey secretKey;
        X509EncodedKeySpec x509KeySpec;

        // For ECDH the responder makes a fresh pair on the profile's curve; any other agreement
        // name goes to the classic Diffie-Hellman branch.
        if(CryptoCodes.CC_KA_ECDH.getValue().equalsIgnoreCase(keyAgreementAlgorithm)){

            if(securityProvider!=null) {
                keyFactory=KeyFactory.getInstance(keyAgreementAlgorithm,securityProvider);
            }else{
                keyFactory=KeyFactory.getInstance(keyAgreementAlgorithm);
            }

            // The initiator's public key arrives as X.509 bytes, such as those produced by step 1.
            x509KeySpec = new X509EncodedKeySpec(otherPublicKey);
            otherKey=keyFactory.generatePublic(x509KeySpec);
            KeyPairGenerator generator1=securityProvider!=null?KeyPairGenerator.getInstance(CryptoCodes.CC_AC_EC.getValue(),securityProvider):KeyPairGenerator.getInstance(CryptoCodes.CC_AC_EC.getValue());
            ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec(securityProfile.getECGenParameterSpec());

            if(securityProvider!=null){
                generator = KeyPairGenerator.getInstance(CryptoCodes.CC_AC_EC.getValue(),securityProvider);
            }else {
                generator = KeyPairGenerator.getInstance(CryptoCodes.CC_AC_EC.getValue());
            }

            SecureRandom rm;
            if(secureRandomProvider!=null){
                rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR,secureRandomProvider);
            }else{
                rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR);
            }

            generator.initialize(ecGenParameterSpec, rm);

            if(securityProvider!=null){
                keyAgreement = KeyAgreement.getInstance(CryptoCodes.CC_KA_ECDH.getValue(),securityProvider);
            }else {
                keyAgreement = KeyAgreement.getInstance(CryptoCodes.CC_KA_ECDH.getValue());
            }

            keyPair=generator.generateKeyPair();

            keyAgreement.init(keyPair.getPrivate());
            // A single doPhase with lastPhase true finishes a two-party agreement; generateSecret
            // then derives the shared secret under the secret-key algorithm.
            keyAgreement.doPhase(otherKey, true);

            secretKey =keyAgreement.generateSecret(secretKeyAlgorithm);

                    
        }else{
            /*DIFFIE HELLMAN PROTOCOL*/

            if(securityProvider!=null) {
                keyFactory=KeyFactory.getInstance(keyAgreementAlgorithm,securityProvider);
            }else{
                keyFactory=KeyFactory.getInstance(keyAgreementAlgorithm);
            }
            x509KeySpec = new X509EncodedKeySpec(otherPublicKey);
            otherKey = keyFactory.generatePublic(x509KeySpec); 

            // Outside ECDH, this side's key pair is made in the group of the peer's public key.
            DHParameterSpec dhParamSpec = ((DHPublicKey) otherKey).getParams();

            if(securityProvider!=null) {
                generator = KeyPairGenerator.getInstance(keyAgreementAlgorithm,securityProvider);
            }else{
                generator = KeyPairGenerator.getInstance(keyAgreementAlgorithm);
            }

            // No SecureRandom is passed here, so this generator uses its own default randomness
            // rather than secureRandomProvider.
            generator.initialize(dhParamSpec);

            if(securityProvider!=null) {
                keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm,securityProvider);
            }else{
                keyAgreement = KeyAgreement.getInstance(keyAgreementAlgorithm);
            }

            keyPair=generator.generateKeyPair();

            keyAgreement.init(keyPair.getPrivate());
            keyAgreement.doPhase(otherKey, true);
            secretKey=keyAgreement.generateSecret(secretKeyAlgorithm);
        }

        // Both branches return the encoded secret together with this side's X.509 public key. The
        // initiator needs that key for step 3 to reach the same secret.
        byte[] pok_dh_pubKey=keyPair.getPublic().getEncoded();

        PeigCoreDHStep2Out res =  new PeigCoreDHStep2Out();
        res.setSecretKey(secretKey.getEncoded());
        res.setPubKey(pok_dh_pubKey);

        return  res;
    } 

    /**
     * 
     * @param otherPublicKey
     * @param keyAgreement
     * @param keyAgreementAlgorithmName
     * @return
     * @throws Exception 
     */
    public static byte[] keyAgreementProtocolStep3(byte[] otherPublicKey, KeyAgreement keyAgreement, String keyAgreementAlgorithmName)throws Exception{

        // Needs the same agreement/secret-algorithm name that the responder used, so that both
        // sides call generateSecret with the same algorithm and get matching bytes.
        String[] algFragments = StringUtils.split(keyAgreementAlgorithmName,"/");
        String keyAgreementAlgorithm = algFragments[0];
        String secretKeyAlgorithm = algFragments[1];

        if(!CryptoCodes.CC_KA_ECDH.getValue().equalsIgnoreCase(keyAgreementAlgorithm)){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        KeyFactory keyFactory;
        if(securityProvider!=null){
            keyFactory=KeyFactory.getInstance(CryptoCodes.CC_AC_EC.getValue(),securityProvider);
        }else{
            keyFactory=KeyFactory.getInstance(CryptoCodes.CC_AC_EC.getValue());
        }

        // The responder's key is decoded with the EC algorithm code, and doPhase completes the
        // agreement prepared in step 1. The returned bytes are the encoded shared secret.
        PublicKey otherKey = keyFactory.generatePublic(new X509EncodedKeySpec(otherPublicKey));
        keyAgreement.doPhase(otherKey, true);

        return keyAgreement.generateSecret(secretKeyAlgorithm).getEncoded();
    }

    /*
     * symetric encryption
     */

    /**
     * 
     * @param message
     * @param key
     * @param transformation
     * @param initVector
     * @return
     * @throws Exception 
     */
    private static byte[] symmetricEncrypt(byte[] message, SecretKey key, final String transformation,byte[] initVector) throws Exception{
        // A null message yields null. For CBC or GCM only a prefix of initVector is used, 8 or 16
        // bytes depending on the key's algorithm; other modes ignore initVector.
        if(message==null){
            return null;            
        }
        
        try{
            Cipher cipher;
            if(securityProvider != null){
                cipher = Cipher.getInstance(transformation,securityProvider);
            }else{
                cipher = Cipher.getInstance(transformation);
            }

            if(isInicialzationVector(transformation)){
                // IvParameterSpec with offset 0 and the computed length takes a prefix of the
                // longer HMAC output, so initVector must hold at least that many bytes, for
                // example 16 for AES.
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(initVector, 0, getInitVectorLenght(key.getAlgorithm())));
            }else{
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }

            return cipher.doFinal(message); 
        }catch (Exception e){
            // Every failure, from an unknown transformation to a bad IV, is logged with only the
            // message length, key length and transformation, then rethrown as
            // PeigSecondarySecurityException so callers see one exception type.
            Log.e("PEIG-CryptoServices","data length: "+message.length+" key length: "+key.getEncoded().length+" algorithm: "+transformation);
            throw new PeigSecondarySecurityException("PEIG Core - cryptographic error ");
        }
    }
    
    /**
     * 
     * @param message
     * @param key
     * @param transformation
     * @param initVector
     * @return
     * @throws Exception 
     */
    private static byte[] symmetricDecrypt(byte[] message, SecretKey key, final String transformation,byte[] initVector) throws Exception{
        // Unlike symmetricEncrypt, there is no null check and no logging. Any failure, including a
        // null message, a wrong key or bad padding, becomes PeigSecondarySecurityException with
        // CRYPTO_ERR.
        try{
            Cipher cipher;
            if(securityProvider != null){
                cipher = Cipher.getInstance(transformation,securityProvider);
            }else{
                cipher = Cipher.getInstance(transformation);
            }
            if(isInicialzationVector(transformation)){
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(initVector, 0, getInitVectorLenght(key.getAlgorithm())));
            }else{
                cipher.init(Cipher.DECRYPT_MODE, key);
            }
            return cipher.doFinal(message); 
        }catch (Exception e){
            throw new PeigSecondarySecurityException("CRYPTO_ERR");
        }
    }
    
    
    /*
     * digest
     */

    /**
     * 
     * @param digestAlgorithm
     * @param header
     * @param chunk
     * @return 
     */
    public static byte[] newFileDigest(String digestAlgorithm,byte[] header,byte[] chunk)throws NoSuchAlgorithmException{
        // Hashes header followed by the optional chunk in one digest, so a null chunk gives the
        // digest of header alone; header itself must be non-null.
        MessageDigest digest;
        if(securityProvider!=null){
            digest = MessageDigest.getInstance(digestAlgorithm,securityProvider);
        }else{
            digest = MessageDigest.getInstance(digestAlgorithm);
        }

        digest.update(header);

        if(chunk!=null){
            digest.update(chunk);
        }

        return digest.digest();
    }


    /**
     * 
     * @param message
     * @param digestAlgorithm
     * @return
     * @throws NoSuchAlgorithmException 
     */
    public static byte[] doDigest(byte[] message, String digestAlgorithm)throws NoSuchAlgorithmException{
        // A null message gives null rather than the digest of empty input, so callers must tell
        // the two cases apart.
        if(message==null){
            return null;
        }
        
        MessageDigest digest;
        if(securityProvider!=null){
            digest = MessageDigest.getInstance(digestAlgorithm,securityProvider);
        }else{
            digest = MessageDigest.getInstance(digestAlgorithm);
        }
         
        digest.update(message);
        return digest.digest();
    }
    
    /*
     * HMAC
     */
    
    /**
     * 
     * @param key
     * @param value
     * @param algorithm
     * @return
     * @throws Exception 
     */
    private static byte[] doHmac(byte[] key, byte[] value, final String algorithm)throws Exception{
        
        // The same algorithm name labels both the Mac engine and the SecretKeySpec. Each call
        // creates and keys a new Mac, so nothing is shared between calls.
        Mac mac;
            
        if(securityProvider!=null){
            mac = Mac.getInstance(algorithm,securityProvider);
        }else{
            mac = Mac.getInstance(algorithm);
        }
        
        SecretKey secretKey = new SecretKeySpec(key, algorithm);
        mac.init(secretKey);

        return mac.doFinal(value);
    }
    
    /**
     * 
     * @param primaryKey
     * @param tag
     * @param digestAlgorithm
     * @param encoding
     * @return
     * @throws Exception 
     */
    public static byte[] hmacSecondaryKey(final byte[] primaryKey, final String tag, final String digestAlgorithm, final String encoding)throws Exception{
        // Derives a sub-key as the HMAC of the tag's bytes in the given encoding under primaryKey.
        // Different tags such as signature, encryption, sync and local give unrelated keys from
        // one session key, each as long as the HMAC output.
        return doHmac(primaryKey, tag.getBytes(encoding), digestAlgorithm);
    }

    /**
     * 
     * @param primaryKey
     * @param tag
     * @param counter
     * @param digestAlgorithm
     * @param encoding
     * @return
     * @throws Exception 
     */
    public static byte[] hmacSecondaryInitVector(final byte[] primaryKey, final String tag, final int counter, final String digestAlgorithm,final String encoding)throws Exception{
        // The HMAC input is the tag followed by the decimal counter: tag PEIGiv with counter 5
        // hashes the text PEIGiv5. The same key, tag and counter therefore always give the same
        // bytes.
        return doHmac(primaryKey, (tag + String.valueOf(counter)).getBytes(encoding), digestAlgorithm);
    }

    /**
     *
     * @param primaryKey
     * @param tag
     * @param uuid
     * @param counter
     * @param digestAlgorithm
     * @param encoding
     * @return
     * @throws Exception
     */
    public static byte[] hmacSecondaryInitVector(final byte[] primaryKey, final String tag,final char[]uuid, final long counter, final String digestAlgorithm,final String encoding)throws Exception{
        // The uuid characters sit between tag and counter: tag PeigLfIv, uuid ab and counter 7
        // give PeigLfIvab7. A null uuid falls back to the tag-plus-counter form.
        return doHmac(
                primaryKey,
                (
                        uuid == null
                                ?
                                (tag + String.valueOf(counter))
                                :
                                (tag + (new String(uuid)) + String.valueOf(counter))
                ).getBytes(encoding),
                digestAlgorithm
        );
    }
    
    /**
     * 
     * @param signedBytes
     * @param sessionKey
     * @param digestAlgorithm
     * @param encoding
     * @return
     * @throws Exception 
     */
    public static byte[] doUkpSessionSignature(byte[] signedBytes, byte[] sessionKey, final String digestAlgorithm, final String encoding) throws Exception {
        // The MAC key is itself derived from the session key with the tag signature, so it differs
        // from the encryption keys derived from the same session key. A missing session key is an
        // error here, not a pass-through.
        if(sessionKey == null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        return doHmac(hmacSecondaryKey(sessionKey, "signature", digestAlgorithm, encoding), signedBytes, digestAlgorithm);
    }    
    
    /**
     * 
     * @param message
     * @param sessionKey
     * @param digestAlgorithm
     * @param transformation
     * @param keyLength
     * @param ivCounter
     * @param encoding
     * @return
     * @throws Exception 
     */

    public static byte[] doUkpSessionEncryptMessage(byte[] message, byte[] sessionKey, final String digestAlgorithm, final String transformation, final int keyLength,int ivCounter, final String encoding)throws Exception{
        // A null session key throws rather than returning the plaintext, unlike the asymmetric
        // helpers.
        if(sessionKey==null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Worked case: AES/CBC/PKCS5Padding with keyLength 256 gives key algorithm AES and a
        // 32-byte key cut from the HMAC of encryption. The IV is the first 16 bytes of the HMAC of
        // PEIGiv followed by ivCounter.
        String keyCipherAlogotm = getKeyAlgoritm(transformation);
        int symetricKeySize= getSymetricKeyLenght(keyCipherAlogotm, keyLength);
        SecretKey secretKey=new SecretKeySpec(Arrays.copyOf(hmacSecondaryKey(sessionKey, "encryption", digestAlgorithm, encoding), symetricKeySize), keyCipherAlogotm);
        byte[] iv;
        if(isInicialzationVector(transformation)){
            iv=hmacSecondaryInitVector(sessionKey, "PEIGiv", ivCounter, digestAlgorithm, encoding);
        }else{
            iv=null ;
        }
        return symmetricEncrypt(message, secretKey, transformation, iv);
    }    
    
    /**
     * 
     * @param message
     * @param sessionKey
     * @param digestAlgorithm
     * @param transformation
     * @param keyLength
     * @param ivCounter
     * @param encoding
     * @return
     * @throws Exception 
     */
    public static byte[] doUkpSessionDecryptMessage(byte[] message, byte[] sessionKey, final String digestAlgorithm, final String transformation, final int keyLength,int ivCounter, final String encoding)throws Exception{
        if(sessionKey==null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Key derivation matches doUkpSessionEncryptMessage, so the same session key, digest,
        // transformation and key length give the same cipher key.
        String keyCipherAlogotm = getKeyAlgoritm(transformation);
        int symetricKeySize= getSymetricKeyLenght(keyCipherAlogotm, keyLength);
        SecretKey secretKey=new SecretKeySpec(Arrays.copyOf(hmacSecondaryKey(sessionKey, "encryption", digestAlgorithm, encoding), symetricKeySize), keyCipherAlogotm);
        byte[] iv;
        if(isInicialzationVector(transformation)){
            // The IV here is derived from the tag AIMiv and the counter, so decryption succeeds
            // only on data encrypted with an IV built from that same tag and counter.
            iv=hmacSecondaryInitVector(sessionKey, "AIMiv", ivCounter, digestAlgorithm, encoding);
        }else{
            iv=null ;
        }
        return symmetricDecrypt(message, secretKey, transformation, iv);
    } 

    /**
     * 
     * @param transformation
     * @return 
     */
    private static String getKeyAlgoritm(final String transformation){
        // The cipher name is the first slash-separated part of the transformation:
        // AES/GCM/NoPadding gives AES.
        String[] parts=split(transformation,"/");
        return parts[0]; 
    }   
  
    /**
     * 
     * @param keyCipherAlogotm
     * @param keySize
     * @return key length in bytes
     */
    public static int getSymetricKeyLenght(final String keyCipherAlogotm,final int keySize){
        // Maps a cipher name and bit size to a key length in bytes. 3DES gives 16 for 112 and 24
        // for anything else, and DES always gives 8. AES gives 24 for 192, 32 for 256 and 16 for
        // any other size. An unknown name leaves -1 and throws.
        int res=-1;
        
        if(CryptoCodes.CC_SC_3DES.getValue().equalsIgnoreCase(keyCipherAlogotm)){
            res=keySize==112?16:24;
            res=keySize==168?24:res;
        }

        res= CryptoCodes.CC_SC_DES.getValue().equalsIgnoreCase(keyCipherAlogotm)?8:res;

        if(CryptoCodes.CC_SC_AES.getValue().equalsIgnoreCase(keyCipherAlogotm)){
            res=keySize==192?24:16;
            res=keySize==256?32:res;
        }
        
        if(res<0){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        
        return res;
    }
    
    /**
     * 
     * @param keyCipherAlogotm
     * @return 
     */
    private static int getInitVectorLenght(final String keyCipherAlogotm){
        // The IV length follows the cipher's block size: 8 bytes for 3DES and DES, 16 for AES. Any
        // other key algorithm throws.
        int res=-1;
        res= CryptoCodes.CC_SC_3DES.getValue().equalsIgnoreCase(keyCipherAlogotm)?8:res;
        res= CryptoCodes.CC_SC_DES.getValue().equalsIgnoreCase(keyCipherAlogotm)?8:res;
        res= CryptoCodes.CC_SC_AES.getValue().equalsIgnoreCase(keyCipherAlogotm)?16:res;
        
        if(res<0){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return res;
    }
    
    /**
     * 
     * @param transformation
     * @return 
     */
    private static boolean isInicialzationVector(final String transformation){
        // A transformation without a slash, such as plain AES, never gets an IV. With a slash,
        // only a second part of CBC or GCM does, so ECB and other modes are initialised without
        // one. A null transformation throws NullPointerException in contains.
        if(!contains(transformation, "/")){
            return false;
        }

        String[] parts=split(transformation,"/");
        
        return  CryptoCodes.CC_MODE_CBC.getValue().equalsIgnoreCase(parts[1])||CryptoCodes.CC_MODE_GCM.getValue().equalsIgnoreCase(parts[1]);
    }

    /**
     * 
     * @param digestAlgorithm
     * @return 
     */
    public static boolean isHashSupported(String digestAlgorithm){
        // NONE, null and empty names count as supported because they request no hashing; only a
        // real name is checked against the JCE engines. The NONE test is harmless for null because
        // equalsIgnoreCase(null) returns false.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(digestAlgorithm)){
            return true;
        }

        if(digestAlgorithm==null){
            return true;
        }
        
        if(digestAlgorithm.length()<=0){
            return true;
        }
        
        return JceProviderControl.isEngineClassNameForHash(digestAlgorithm);
    }

    /**
     * 
     * @param asymetricKeyAlgorithm
     * @param asymetricKeySize
     * @param padding
     * @return 
     */
    public static boolean isACryptSupported(String asymetricKeyAlgorithm,int asymetricKeySize,String padding){
        
        // An absent algorithm counts as supported outright. An absent padding (NONE, null or
        // empty) is normalised to null before the engine check, so only a real padding name is
        // passed through.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(asymetricKeyAlgorithm)){
            return true;
        }

        if(asymetricKeyAlgorithm==null){
            return true;
        }

        if(asymetricKeyAlgorithm.length()<=0){
            return true;
        }

        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(padding)){
            return JceProviderControl.isEngineClassNameForKeyPair(asymetricKeyAlgorithm,asymetricKeySize,null);
        }

        if(padding==null){
            return JceProviderControl.isEngineClassNameForKeyPair(asymetricKeyAlgorithm,asymetricKeySize,null);
        }

        if(padding.length()<=0){
            return JceProviderControl.isEngineClassNameForKeyPair(asymetricKeyAlgorithm,asymetricKeySize,null);
        }

        return JceProviderControl.isEngineClassNameForKeyPair(asymetricKeyAlgorithm,asymetricKeySize,padding);
    }

    /**
     * 
     * @param keyCipherAlogotm
     * @param keyLength
     * @return 
     */
    public static boolean isSCryptSupported(String keyCipherAlogotm,int keyLength){
        // Same absent-name rule as the other checks; a real cipher name is checked together with
        // the key length in bits.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(keyCipherAlogotm)){
            return true;
        }

        if(keyCipherAlogotm==null){
            return true;
        }
        
        if(keyCipherAlogotm.length()<=0){
            return true;
        }
        
        return JceProviderControl.isEngineClassNameForCipher(keyCipherAlogotm,keyLength);
    }

    /**
     * 
     * @param sessionKeyAlgorithm
     * @return 
     */
    public static boolean isUKPCryptSupported(String sessionKeyAlgorithm){
        // A real name is checked without any key length, unlike isSCryptSupported.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(sessionKeyAlgorithm)){
            return true;
        }

        if(sessionKeyAlgorithm==null){
            return true;
        }

        if(sessionKeyAlgorithm.length()<=0){
            return true;
        }

        return JceProviderControl.isEngineClassNameForCipher(sessionKeyAlgorithm);
    }
    
    /**
     * 
     * @param digestAlgorithm
     * @return 
     */
    public static boolean isHmacSupported(String digestAlgorithm){
        // Absent names count as supported; a real name is checked as an HMAC engine.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(digestAlgorithm)){
            return true;
        }

        if(digestAlgorithm==null){
            return true;
        }
        
        if(digestAlgorithm.length()<=0){
            return true;
        }
        
        return JceProviderControl.isEngineClassNameForHMac(digestAlgorithm);
    }
    
    /**
     * 
     * @param keyPairAlgorithm
     * @return 
     */
    public static boolean isKeyAgreementSupported(String keyPairAlgorithm){
        // Absent names count as supported; a real name is checked as a key-agreement engine.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(keyPairAlgorithm)){
            return true;
        }

        if(keyPairAlgorithm==null){
            return true;
        }
        
        if(keyPairAlgorithm.length()<=0){
            return true;
        }
        
        return JceProviderControl.isEngineClassNameForKeyAgreement(keyPairAlgorithm);    
    }
    
    /**
     * 
     * @param signatureAlgorithm
     * @return 
     */
    public static boolean isSignatureSupported(String signatureAlgorithm){
        // Absent names count as supported; a real name is checked as a signature engine.
        if(CryptoCodes.CC_NONE.getValue().equalsIgnoreCase(signatureAlgorithm)){
            return true;
        }

        if(signatureAlgorithm==null){
            return true;
        }

        if(signatureAlgorithm.length()<=0){
            return true;
        }

        return JceProviderControl.isEngineClassNameForSignature(signatureAlgorithm);
    }
    
    /*
     * String manipulation
     */
    
    /**
     * 
     * @param value
     * @param test
     * @return 
     */
    private static boolean contains(String value, String test){
        // Plain substring test; value must be non-null.
        return value.indexOf(test)>-1;
    }
    
    /**
     * 
     * @param value
     * @param test
     * @return 
     */
    private static String[] split(String value,String test){
        // Delegates to StringUtils.split, whose results the callers index directly.
        return StringUtils.split(value, test);
    }
    
    /*
     * Common login compatibility
     */

    public final static String TXT_LOCAL="local";

    /**
     * 
     * @param message
     * @param sessionKey
     * @param digestAlgorithm
     * @param transformation
     * @param keyLength
     * @param uid
     * @param ivCounter
     * @param encoding
     * @return
     * @throws Exception 
     */
    public static byte[]  doLfSyncEncrypt(final byte[] message, final byte[] sessionKey, final String digestAlgorithm, final String transformation, final int keyLength,final char[]uid, final long  ivCounter, final String encoding) throws Exception{
        // The key comes from the HMAC of sync under sessionKey, cut to the cipher length. The IV
        // comes from the HMAC of PeigLfIv, the uid characters and the long counter, so
        // doLfSyncDecrypt needs the same uid and counter to reverse this.
        if(sessionKey==null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        String keyCipherAlogotm = getKeyAlgoritm(transformation);
        int symetricKeySize= getSymetricKeyLenght(keyCipherAlogotm, keyLength);
        SecretKey secretKey=new SecretKeySpec(Arrays.copyOf(hmacSecondaryKey(sessionKey, "sync", digestAlgorithm, encoding), symetricKeySize), keyCipherAlogotm);
        byte[] iv;
        if(isInicialzationVector(transformation)){
            iv=hmacSecondaryInitVector(sessionKey, "PeigLfIv",uid, ivCounter, digestAlgorithm, encoding);
        }else{
            iv=null ;
        }
        return symmetricEncrypt(message, secretKey, transformation, iv);
    }
    
    /**
     * 
     * @param message
     * @param sessionKey
     * @param digestAlgorithm
     * @param transformation
     * @param keyLength
     * @param encoding
     * @param iv
     * @return
     * @throws Exception 
     */
    public static byte[]  doLocalDecrypt(final byte[] message, final byte[] sessionKey, final String digestAlgorithm, final String transformation, final int keyLength,final String encoding, final byte[] iv) throws Exception{
        // The iv argument is not the IV itself: it keys an HMAC over the text local0, since
        // counter 0 is appended to TXT_LOCAL, and a prefix of that output becomes the IV. The
        // cipher key is the HMAC of local under sessionKey.
        if(sessionKey==null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        String keyCipherAlogotm = getKeyAlgoritm(transformation);
        int symetricKeySize= getSymetricKeyLenght(keyCipherAlogotm, keyLength);
        SecretKey secretKey=new SecretKeySpec(Arrays.copyOf(hmacSecondaryKey(sessionKey, TXT_LOCAL, digestAlgorithm, encoding), symetricKeySize), keyCipherAlogotm);
        byte[] ivEfective;
        if(isInicialzationVector(transformation)){
            ivEfective=hmacSecondaryInitVector(iv, TXT_LOCAL, 0, digestAlgorithm, encoding);
        }else{
            ivEfective=null ;
        }
        return symmetricDecrypt(message, secretKey, transformation, ivEfective);
    }
    
    /**
     * 
     * @param message
     * @param sessionKey
     * @param digestAlgorithm
     * @param transformation
     * @param keyLength
     * @param encoding
     * @param iv
     * @return
     * @throws Exception 
     */
    public static byte[]  doLocalEncrypt(final byte[] message, final byte[] sessionKey, final String digestAlgorithm, final String transformation, final int keyLength,final String encoding, final byte[] iv) throws Exception{
        // Uses the same local-tagged key and iv-keyed IV as doLocalDecrypt, so the same
        // sessionKey, iv and parameters are required to decrypt.
        if(sessionKey==null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        String keyCipherAlogotm = getKeyAlgoritm(transformation);
        int symetricKeySize= getSymetricKeyLenght(keyCipherAlogotm, keyLength);
        SecretKey secretKey=new SecretKeySpec(Arrays.copyOf(hmacSecondaryKey(sessionKey, TXT_LOCAL, digestAlgorithm, encoding), symetricKeySize), keyCipherAlogotm);
        byte[] ivEfective;
        if(isInicialzationVector(transformation)){
            ivEfective=hmacSecondaryInitVector(iv, TXT_LOCAL, 0, digestAlgorithm, encoding);
        }else{
            ivEfective=null ;
        }
        return symmetricEncrypt(message, secretKey, transformation, ivEfective);
    }
    
    /**
     * 
     * @param message
     * @param sessionKey
     * @param digestAlgorithm
     * @param transformation
     * @param keyLength
     * @param uid
     * @param ivCounter
     * @param encoding
     * @return
     * @throws Exception 
     */
    public static byte[]  doLfSyncDecrypt(final byte[] message, final byte[] sessionKey, final String digestAlgorithm, final String transformation, final int keyLength,final char[]uid, final long  ivCounter, final String encoding) throws Exception{
        // Exact counterpart of doLfSyncEncrypt: same sync-tagged key, same PeigLfIv, uid and
        // counter IV, so all of these must match the encrypting call.
        if(sessionKey==null){
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        String keyCipherAlogotm = getKeyAlgoritm(transformation);
        int symetricKeySize= getSymetricKeyLenght(keyCipherAlogotm, keyLength);
        SecretKey secretKey=new SecretKeySpec(Arrays.copyOf(hmacSecondaryKey(sessionKey, "sync", digestAlgorithm, encoding), symetricKeySize), keyCipherAlogotm);
        byte[] iv;
        if(isInicialzationVector(transformation)){
            iv=hmacSecondaryInitVector(sessionKey, "PeigLfIv",uid, ivCounter, digestAlgorithm, encoding);
        }else{
            iv=null ;
        }
        return symmetricDecrypt(message, secretKey, transformation, iv);
    }
    /**
     * Generates a one time pass number and a derived password
     * from an HMAC-SHA1 of the given time value.
     *
     * @param localKey   local generated
     * @param randomTime the encoded time and event
     * @param digits     number of digits to create
     * @param addChecksum true if the last digit will be a luhn-algorithm checksum
     * @param truncationOffset where to start truncation, used only when it lies inside the hmac result
     * @param passwordLength  lenght of returned password
     * @return the (encoded) password
     */
    public static PeigCoreOffLineLoginData generateOTP(byte[] localKey, long randomTime, int digits,
                                                              boolean addChecksum, int truncationOffset, final int passwordLength)
            throws Exception {

        //big-endian 8 byte representation of the time value
        byte[] msg = new byte[8];
        // Writes the low byte last, so randomTime 0x0102 gives 00 00 00 00 00 00 01 02. randomTime
        // is a local copy, so shifting it leaves the caller's value untouched.
        for(int i=msg.length-1;i>=0;--i){
            msg[i]=(byte)(randomTime&0xFF);
            randomTime>>=8;
        }
        // Delegates to the byte-array overload, which does all truncation and formatting.
        return generateOTP(localKey, msg, digits, addChecksum, truncationOffset, passwordLength);

    }

    public static PeigCoreOffLineLoginData generateOTP(byte[] localKey, byte[] randomTimeBytes, int digits,
                                                               boolean addChecksum, int truncationOffset, final int passwordLength)
            throws Exception {

        // With a checksum the pass number carries one extra digit, so zero padding aims at
        // digits+1 characters.
        int ditsForNonce=addChecksum?digits+1:digits;
        byte[] hmac_result = hmacSha1(localKey, randomTimeBytes);

        // The low nibble of the last HMAC byte gives a default offset from 0 to 15. A caller's
        // truncationOffset replaces it only when it is non-negative and below length minus 4; for
        // a 20-byte SHA-1 result that accepts 0 to 15.
        int offset = hmac_result[hmac_result.length - 1] & 0xf;
        if(truncationOffset>=0&&truncationOffset<(hmac_result.length-4)){
            //use it
            offset=truncationOffset;
        }

        // Masking the first byte with 0x7f clears the sign bit, so binary lies between 0 and
        // 2^31-1 and the remainder below is never negative.
        int binary =
                ((hmac_result[offset] & 0x7f) << 24) |
                        ((hmac_result[offset + 1] & 0xff) << 16) |
                        ((hmac_result[offset + 2] & 0xff) << 8) |
                        (hmac_result[offset + 3] & 0xff);

        // DIGITS_POWER is indexed by digits, so digits above 10 throws
        // ArrayIndexOutOfBoundsException. With digits 6 and binary 1234567890, otp is 567890.
        final long otp = binary%(DIGITS_POWER[digits]);

        int clearNonce = (int)otp;
        if(addChecksum){
            // The Luhn digit is appended on the right: for 567890 with 6 digits, calcChecksum
            // returns 9, which gives 5678909.
            clearNonce = calcChecksum(clearNonce,digits) + clearNonce * 10;
        }
        String nonce = Integer.toString(clearNonce);
        // Restores leading zeros that Integer.toString drops: 42 with 6 digits becomes 000042.
        while (nonce.length() < ditsForNonce)
            nonce = "0" + nonce;

        //now as we have the nonce, generate a base64 password
        BigInteger bigOtp = BigInteger.valueOf(clearNonce);
        PeigCoreOffLineLoginData offlineLoginData= new PeigCoreOffLineLoginData();
        offlineLoginData.setPassNumber(nonce);
        // The password is the Base64 text of the number's minimal two's-complement bytes, cut to
        // passwordLength characters. 5678909 fits in 3 bytes, which standard Base64 turns into 4
        // characters, so a longer passwordLength throws StringIndexOutOfBoundsException.
        offlineLoginData.setPassword(Base64.encode(bigOtp.toByteArray()).substring(0,passwordLength));
        return  offlineLoginData;
    }


    /**
     * uses sha1 algorithm to generate hmac
     *
     * @param key_bytes
     * @param text_bytes
     * @return
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    private static byte[] hmacSha1(byte[] key_bytes, byte[] text_bytes)
            throws NoSuchAlgorithmException,
            InvalidKeyException
    {
        Mac hmacSha1;
        try {
            // Ignores securityProvider and uses the default lookup. A missing HMAC-SHA1 engine
            // becomes UnsupportedOperationException, while a rejected key still surfaces as
            // InvalidKeyException from init.
            hmacSha1 = Mac.getInstance(CryptoCodes.CC_HMAC_SHA1.getValue());
        } catch (Exception e) {
            throw  new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        SecretKeySpec macKey =
                new SecretKeySpec(key_bytes, "RAW");
        hmacSha1.init(macKey);
        return hmacSha1.doFinal(text_bytes);
    }

     
    /**
     * Moduli for the pass number, indexed by digit count; entries 0 to 9 are successive powers of
     * ten. A digit count of 0 uses modulus 1, so the pass number is then always 0.
     */
    public static final long[] DIGITS_POWER = // 0 1  2   3    4     5      6       7        8         9          10
            {1,10,100,1000,10000,100000,1000000,10000000,100000000,1000000000,1410065408};


    /**
     * Luhn lookup: entry d is the digit sum of 2*d, so 7 doubles to 14 and maps to 1+4=5.
     */
    final private static int[] doubleDigits = { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    /**
     * This method generates a checksum digit according to the Luhn formula.
     *
     * @param num the number for which the checksum has to be calculated
     * @param digits number of significant places in the number
     *
     * @return the checksum of <code>num</code>
     */
    public static int calcChecksum(long num, int digits) {
        // Walks the lowest digits places from the right, doubling the rightmost digit and every
        // second one after it, because the checksum sits to their right. For 567890 the terms are
        // 0, 9, 7, 7, 3 and 5, summing to 31, so the result is 10-1=9. A sum divisible by 10 gives
        // 0.
        int sum = 0;
        boolean doubleDigit = true;

        while (digits-- > 0) {
            int digit = (int) (num % 10);
            num /= 10;

            if (doubleDigit) {
                digit = doubleDigits[digit];
            }

            sum += digit;
            doubleDigit = !doubleDigit;
        }

        int res = (sum % 10);
        if(res>0)res = 10-res;

        return res;
    }

    /**
     *
     * @param message
     * @param privateKey
     * @param pubKeyAlgorithm
     * @param signatureAlgorithm
     * @param apType
     * @param curveName
     * @return
     * @throws Exception
     */
    public static byte[] asymmetricSignMessage(byte[] message, byte[] privateKey, String pubKeyAlgorithm, String signatureAlgorithm, APTypeName apType, String curveName) throws Exception {
        // A missing private key gives null instead of a signature. AP_4_UKP and AP_5_UKP2 keys are
        // PKCS#8 bytes read with pubKeyAlgorithm, while AP_6_UKP3 keys are a raw EC scalar on
        // curveName. Any other type throws UnsupportedOperationException.
        if(privateKey == null){
            return null;
        }

        PrivateKey pvtKey;

        switch (apType){
            case AP_4_UKP:
            case AP_5_UKP2:
                KeyFactory kf;
                if(securityProvider!=null){
                    kf=KeyFactory.getInstance(pubKeyAlgorithm,securityProvider);
                }else{
                    kf=KeyFactory.getInstance(pubKeyAlgorithm);
                }

                PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKey);
                pvtKey = kf.generatePrivate(privKeySpec);
                break;
            case AP_6_UKP3:

                // new BigInteger(byte[]) reads signed big-endian bytes, so a scalar whose first
                // byte has its top bit set needs a leading zero byte to stay positive. A null key
                // from the helper becomes CRYPTO_ERR.
                pvtKey = getPrivateKeyFromECBigIntAndCurve(new BigInteger(privateKey),curveName);
                if(pvtKey == null){
                    throw new PeigSecondarySecurityException("CRYPTO_ERR");
                }

                break;
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        Signature signer;

        if(securityProvider!=null){
            signer = Signature.getInstance(signatureAlgorithm, securityProvider);
        }else{
            signer = Signature.getInstance(signatureAlgorithm);
        }
        // The whole message is signed in one update, and signatureAlgorithm must suit the key
        // type, for example an ECDSA name for the AP_6_UKP3 path.
        signer.initSign(pvtKey);
        signer.update(message);

        return signer.sign();
    }

    /**
     *
     * @param messageForSignature
     * @param signatureBytes
     * @param publicKey
     * @param pubKeyAlgorithm
     * @param signatureAlgorithm
     * @param apType
     * @param curveName
     * @return
     * @throws Exception
     */
    public static boolean isMessageAsymmetricSignatureEqual(byte[] messageForSignature, byte[] signatureBytes,byte[] publicKey,String pubKeyAlgorithm, String signatureAlgorithm, APTypeName apType, String curveName)throws Exception{
        // Any null input yields false rather than an exception; an unknown apType still throws
        // UnsupportedOperationException.
        if(publicKey == null){
            return false;
        }
        if(messageForSignature == null){
            return false;
        }
        if(signatureBytes == null){
            return false;
        }
        PublicKey pubKey;
        switch (apType){
            case AP_4_UKP:
            case AP_5_UKP2:
                pubKey = decodePubKey(publicKey, pubKeyAlgorithm );
                break;
            case AP_6_UKP3:
                // AP_6_UKP3 public keys are raw encoded curve points, not X.509 structures, so
                // they are decoded on curveName through Bouncy Castle.
                pubKey = getEcdsaPublicKeyFromBytes(publicKey,curveName);
                break;
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        if(pubKey== null){
            return false;
        }
        Signature verifier ;
        if(securityProvider!=null){
            verifier = Signature.getInstance(signatureAlgorithm,securityProvider);
        }else{
            verifier = Signature.getInstance(signatureAlgorithm);            
        }
        verifier.initVerify(pubKey);
        verifier.update(messageForSignature);
        // Returns the provider's verdict; signature bytes that are not properly encoded can raise
        // SignatureException instead of returning false.
        return verifier.verify(signatureBytes);
    }
    /**
     * Always uses a new Bouncy Castle provider instead of securityProvider, because the key spec
     * is the Bouncy Castle ECPublicKeySpec. The bytes may be any point encoding that decodePoint
     * accepts, compressed or uncompressed; an unknown curveName yields a null spec and a
     * NullPointerException.
     */
    public static PublicKey   getEcdsaPublicKeyFromBytes(byte[]pub_key_bytes,String curveName) throws Exception {
        Provider provider = new BouncyCastleProvider();
        KeyFactory keyFactory = KeyFactory.getInstance(
                CryptoCodes.CC_AC_ECDSA.getValue(),
                provider
        );
        ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec(curveName);
        ECDomainParameters domain = new ECDomainParameters(
                parameterSpec.getCurve(),parameterSpec.getG(),parameterSpec.getN(),parameterSpec.getH()
        );
        ECPoint point = domain.getCurve().decodePoint(pub_key_bytes);
        ECPublicKey publicKey = (ECPublicKey) keyFactory.generatePublic(
                new ECPublicKeySpec(point, parameterSpec)
        );
        return publicKey;
    }

    /**
     *
     * @param pubKeyBytes
     * @param ecSpecName
     * @return
     */
    public static ECPoint  decodeECPoint(byte[]pubKeyBytes,String ecSpecName){
        // Same curve lookup and point decoding as getEcdsaPublicKeyFromBytes but without building
        // a key; Bouncy Castle raises IllegalArgumentException for an invalid encoding.
        ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec(ecSpecName);
        ECDomainParameters domain = new ECDomainParameters(
                parameterSpec.getCurve(),parameterSpec.getG(),parameterSpec.getN(),parameterSpec.getH()
        );
        return domain.getCurve().decodePoint(pubKeyBytes);
    }

    /**
     *
     * @param secretX
     * @param curveName
     * @return
     */
    private static PrivateKey getPrivateKeyFromECBigIntAndCurve(
            BigInteger secretX,String curveName) {
        // Returns null for an unknown curve name. The Bouncy Castle parameters are rewrapped as an
        // ECNamedCurveSpec because the JCA ECPrivateKeySpec needs a java.security.spec parameter
        // spec.
        ECNamedCurveParameterSpec parameterSpec = ECNamedCurveTable.getParameterSpec(curveName);
        if(parameterSpec == null){
            return null;
        }
        ECNamedCurveSpec ecSpec = new ECNamedCurveSpec(curveName, parameterSpec.getCurve(), parameterSpec.getG() , parameterSpec.getN(),
                parameterSpec.getH(), parameterSpec.getSeed());

        ECPrivateKeySpec priKeySpec = new ECPrivateKeySpec(secretX, ecSpec);
        PrivateKey privateKey;
        // Every failure inside the factory is printed and turned into null, which
        // asymmetricSignMessage maps to CRYPTO_ERR.
        try {
            KeyFactory kf;
            if(securityProvider!=null){
                kf=KeyFactory.getInstance(CryptoCodes.CC_AC_EC.getValue(),securityProvider);
            }else{
                kf=KeyFactory.getInstance(CryptoCodes.CC_AC_EC.getValue());
            }

            privateKey = kf.generatePrivate(priKeySpec);
            return privateKey;
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Schnorr key pair: private key 'sk' is a random integer modulo the curve order,
     * public key 'pk' is sk*G on the given curve.
     * @return key pair from random private
     */
    public static PeigCoreSchnorrKeyPair genKeyPair(String curveName) throws Exception {
        // Each call looks up the curve again, and an unknown curveName gives a null spec and a
        // NullPointerException. sk lies in 0 to n-1 for curve order n, and pk is the point sk*G.
        ECPoint G = getEcSpec(curveName).getG();
        //Schnorr返回的参数
        PeigCoreSchnorrKeyPair schnorrKeyPair=new PeigCoreSchnorrKeyPair();

        BigInteger sk = genRandomInQ(getEcSpec(curveName).getCurve());

        ECPoint pk = G.multiply(sk);
        schnorrKeyPair.setSk(sk);
        schnorrKeyPair.setPk(pk);
        return schnorrKeyPair;
    }

    /**
     * 生成一个0-q的随机大整数
     *
     * @return
     * @throws Exception
     */
    private static BigInteger genRandomInQ(ECCurve curve) throws Exception {
        SecureRandom rm;
        if(secureRandomProvider!=null){
            rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR,secureRandomProvider);
        }else{
            rm = SecureRandom.getInstance(PEIG_RANDOM_GENERATOR);
        }
        // Draws a non-negative random integer with as many bits as the curve's field size and
        // reduces it modulo the curve order, so the result lies in 0 to n-1 and can be 0.
        BigInteger rq = (new BigInteger(curve.getFieldSize(), rm))
                .mod(curve.getOrder());
        return rq;
    }

    /**
     * Commitment T = r*G
     *
     * @return
     * @throws Exception
     */
    public static PeigCoreSchnorrPeigCommit genPeigCommit(String curveName) throws Exception {
        // Returns the secret r together with the commitment T=r*G; r is not stored here, so the
        // caller owns it for any later step.
        ECPoint G = getEcSpec(curveName).getG();
        //Peig Commit随机数和公式T=r*G返回的参数
        PeigCoreSchnorrPeigCommit peig_commit=new PeigCoreSchnorrPeigCommit();

        BigInteger r = genRandomInQ(getEcSpec(curveName).getCurve());
        ECPoint T = G.multiply(r);
        peig_commit.setR(r);
        peig_commit.setT(T);
        return peig_commit;
    }

    /**
     *
     * @param pey_s3_lhi_dtime
     * @param data_cmd
     * @param sk
     * @param peig_pk_apv_r
     * @param curveName
     * @param digestAlgorithm
     * @param keyLength
     * @return
     * @throws Exception
     */
    public static PeigCoreSchnorr_KDF schnorrSig_KDF(byte[] pey_s3_lhi_dtime, byte[] data_cmd, BigInteger sk, byte[] peig_pk_apv_r,String curveName,String digestAlgorithm,int keyLength) throws Exception {
        // Both byte arrays are read as signed big-endian integers, and peig_pk_apv_r is a point
        // encoding decoded on curveName before T_v is built from them.
        ECPoint G = getEcSpec(curveName).getG();
        ECPoint pk_apv_r=decodeECPoint(peig_pk_apv_r,curveName);

        BigInteger peig_commit_t = new BigInteger(pey_s3_lhi_dtime);
        BigInteger r_peig_commit_r = new BigInteger(data_cmd);

        //T_v = r*G + t*pk_apv_r
       ECPoint peig_t_v = (  (G.multiply(r_peig_commit_r)) .add(pk_apv_r.multiply(peig_commit_t)));
        //sk*T_v
        ECPoint peig_t_v_like_sk = peig_t_v.multiply(sk);
        // The point sk*T_v is hashed in uncompressed form, and the first keyLength/8 bytes of the
        // digest become the session key, so keyLength 128 takes 16 bytes. The result carries T_v,
        // not the hashed point.
        byte[] V = peig_t_v_like_sk.getEncoded(false);
        MessageDigest digest=getDigest(digestAlgorithm);
        byte[]session_key=Arrays.copyOfRange(digest.digest(V),0,keyLength/8);

        //返回验签数据和会话密钥
        PeigCoreSchnorr_KDF peigCoreSchnorr_kdf = new PeigCoreSchnorr_KDF();
        peigCoreSchnorr_kdf.setSessionKey(session_key);
        peigCoreSchnorr_kdf.setT_v(peig_t_v);
        return peigCoreSchnorr_kdf;
    }



    /**
     *
     * @param peig_t_v
     * @param peig_t_v_like_sk
     * @param peig_de
     * @param digestAlgorithm
     * @return
     * @throws Exception
     */
    public static boolean schnorrSigVerify(byte[]peig_t_v,ECPoint peig_t_v_like_sk,byte[] peig_de,String digestAlgorithm)throws Exception {
        //验证签名
        byte[] V1 = peig_t_v_like_sk.getEncoded(false);
        // Recomputes the digest of peig_de joined with the uncompressed encoding of the given
        // point and compares it byte for byte with peig_t_v. Both sides must therefore hash the
        // same uncompressed encoding.
        byte[] f1 = Arrays.concatenateByteArrays(peig_de, V1);
        MessageDigest digest=getDigest(digestAlgorithm);
        byte[] f = digest.digest(f1);

        return Arrays.areEqual(peig_t_v, f);
    }

    /**
     *
     * @param peig_de
     * @param sk
     * @param pey_s4_w
     * @param curveName
     * @param digestAlgorithm
     * @return
     * @throws Exception
     */
    public static  PeigCoreSchnorrPeigProof schnorrPeigProof(final byte[]peig_de,BigInteger sk,byte[] pey_s4_w,String curveName,String digestAlgorithm) throws Exception {
        // w and the digest of peig_de are read as signed big-endian integers, so e is negative
        // when the first digest byte is 0x80 or higher.
        BigInteger w = new BigInteger(pey_s4_w);

        ECCurve curve = getEcSpec(curveName).getCurve();

        MessageDigest digest = getDigest(digestAlgorithm);

        //计算peig_proof_e
        byte[] f_2 = digest.digest(peig_de);
        BigInteger peig_proof_e = new BigInteger(f_2);
        //peig_proof_s=sk-w*e mod order
        BigInteger peig_proof_s = (sk.subtract(w.multiply(peig_proof_e))).mod(curve.getOrder());

        // s comes from BigInteger.mod, which never returns a negative value: with toy order 11, sk
        // 3, w 2 and e 5, 3-10=-7 gives s=4. e is stored unreduced.
        PeigCoreSchnorrPeigProof peigCoreSchnorrPeigProof = new PeigCoreSchnorrPeigProof();
        peigCoreSchnorrPeigProof.setE(peig_proof_e);
        peigCoreSchnorrPeigProof.setS(peig_proof_s);
        return peigCoreSchnorrPeigProof;
    }



    /**
     * 获取椭圆曲线的定义
     * @return
     */
    private static ECParameterSpec getEcSpec(String curveName) {
        // Returns Bouncy Castle's named-curve parameters, or null for an unknown name; the callers
        // dereference the result without checking.
        return ECNamedCurveTable.getParameterSpec(curveName);
    }

    /**
     * Provider-aware digest factory used by the Schnorr helpers; an unknown name throws
     * NoSuchAlgorithmException.
     */
    public static MessageDigest getDigest(String digestAlgorithm)throws Exception{
        if(securityProvider!=null){
            return MessageDigest.getInstance(digestAlgorithm,securityProvider);
        }else{
            return MessageDigest.getInstance(digestAlgorithm);
        }
    }


}
