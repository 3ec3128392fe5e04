/*
 * Checks RSA signatures over license strings. verifyLicense rejects empty inputs and decodes the
 * Base64 X.509 public key with parsePublicKey. verifySignature then checks the Base64 SHA1withRSA
 * signature, mapping every verification failure to false.
 */
package license;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/*
 * 包装java的签名验证功能
 */
public class SignatureVerifier
{

   /*
    * 解析公钥字串，得到RSA公钥
    */
   public static PublicKey parsePublicKey(String key) throws IllegalArgumentException
   {
      try {
         // Base64.decode throws IllegalArgumentException on malformed input, which is rewrapped
         // below, as is a key that is not valid X.509 RSA data.
         byte[] decodedKey = Base64.decode(key, Base64.DEFAULT);
         KeyFactory keyFactory = KeyFactory.getInstance("RSA");
         PublicKey publicKey = keyFactory
            .generatePublic(new X509EncodedKeySpec(decodedKey));
         return publicKey;
      } catch (NoSuchAlgorithmException e) {
         // Only a missing RSA implementation becomes a RuntimeException rather than an
         // IllegalArgumentException.
         throw new RuntimeException(e);
      } catch (InvalidKeySpecException e) {
         throw new IllegalArgumentException(e);
      } catch (IllegalArgumentException e) {
         throw new IllegalArgumentException(e);
      }
   }

   /*
    * 当signatureBase64是signedData用publicKey可验证的SHA1withRSA签名时返回true
    */
   public static boolean verifySignature(PublicKey publicKey, String signedData, String signatureBase64)
   {
      try {
         Signature rsaSignature = Signature.getInstance("SHA1withRSA");
         rsaSignature.initVerify(publicKey);
         // getBytes uses the platform default charset, so the signer must have encoded the same
         // text the same way for the signature to match.
         rsaSignature.update(signedData.getBytes());
         if (!rsaSignature.verify(Base64.decode(signatureBase64, Base64.DEFAULT))) {
            return false;
         }
      } catch (NoSuchAlgorithmException e) {
         return false;
      } catch (InvalidKeyException e) {
         return false;
      } catch (SignatureException e) {
         return false;
      } catch (IllegalArgumentException e) {
         return false;
      }

      return true;
   }

   public static boolean verifyLicense(String publicKeyBase64, String signedData, String signatureBase64)
   {
      // TextUtils.isEmpty is true for null as well as for a zero-length string.
      if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKeyBase64) || TextUtils.isEmpty(signatureBase64))
         return false;
      // A non-empty but malformed key throws IllegalArgumentException here, which this method does
      // not catch.
      PublicKey publicKey = parsePublicKey(publicKeyBase64);
      return verifySignature(publicKey, signedData, signatureBase64);
   }

}
