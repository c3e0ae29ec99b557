package com.garvovio.color.free.pixelart;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks base64 SHA1withRSA signatures against a base64 X.509-encoded RSA public key.
 */
class SignatureVerifier {

     /**
     * Parses the supplied base64PublicKey into a PublicKey instance.
     * @param base64PublicKey base64-encoded public key
     * @throws IOException if the key specification is invalid
     */
    private static PublicKey parsePublicKey(String base64PublicKey)
            throws IOException {
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // X509EncodedKeySpec expects the DER SubjectPublicKeyInfo form of the key.
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides RSA, so a missing algorithm is treated as an unexpected
            // state rather than bad input.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
             throw new IOException(msg);
        }
    }
    
    /**
     * Verifies that the data was signed with the given signature.
     * @param key public key encoded in base64.
     * @param signedData signed data
     * @param signature signature of the data, encoded in base64
     * @return true if none of the arguments is empty and the data and signature are valid.
     * @throws IOException if the key specification is invalid
     */
    static boolean verify(String key, String signedData, String signature)
            throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
            return false;
        }
        // An invalid key throws IOException rather than returning false.
        PublicKey publicKey = parsePublicKey(key);
        return verifySignature(publicKey, signedData, signature);
    }


    /**
     * Verifies that the signature matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     * @param publicKey public key used for verification
     * @param signedData signed data
     * @param signature base64-encoded signature
     * @return true if the data and signature match
     */
    private static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, 0);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, which is UTF-8 on Android. The signer
            // must have signed exactly these bytes.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }

}
