/*
 * Checks the purchase-signature check with fresh RSA key pairs. sign makes a Base64 SHA1withRSA
 * signature over the UTF-8 bytes of the purchase JSON. verifySignature must accept that signature
 * only for the exact data and the matching public key. verifyLicense takes the same public key as
 * Base64 text instead of a decoded PublicKey. A separate test checks that the placeholder key
 * bytes are refused by CipherCodec.decodeKey.
 */
package license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import app.crypto.CipherCodec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The purchase check as BaseChessActivity makes it:
 * verifySignature(CipherCodec.decodeKey(signingKey), purchaseJson, signature).
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"com.calvelix.chess.upgrade\",\"purchaseState\":0}";

	private static String sign(KeyPair keys, String data) throws GeneralSecurityException {
		// Uses the same algorithm and UTF-8 encoding the verifier is expected to check. NO_WRAP
		// keeps the Base64 on one line with no line breaks.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private static KeyPair newKeyPair() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes an independent pair, so the second call below gives a signature from a
		// different key.
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	@Test
	public void placeholderSigningKeyVerifiesNothing() {
		// FreeMainActivity.getSigningKey's placeholder bytes.
		byte[] placeholder = new byte[8];
		try {
			CipherCodec.decodeKey(placeholder);
			// Only reached if decodeKey returns. The expected GeneralSecurityException is caught
			// and ignored, which passes the test.
			fail("the placeholder bytes decoded to a key");
		} catch (GeneralSecurityException expected) {
		}
	}

	@Test
	public void signatureOfTheKeyPairIsAcceptedAndOthersRefused() throws Exception {
		KeyPair keys = newKeyPair();
		// getEncoded gives the X.509 form of the RSA public key, which is turned back into a
		// PublicKey the way the app's check does.
		PublicKey key = CipherCodec.decodeKey(keys.getPublic().getEncoded());
		String signature = sign(keys, PURCHASE);

		assertTrue(SignatureVerifier.verifySignature(key, PURCHASE, signature));
		// Changed data, another key's signature, and a signature that is not Base64.
		assertFalse(SignatureVerifier.verifySignature(key, PURCHASE.replace("GPA.1", "GPA.2"), signature));
		assertFalse(SignatureVerifier.verifySignature(key, PURCHASE, sign(newKeyPair(), PURCHASE)));
		// Text that is not Base64 gives false rather than an exception.
		assertFalse(SignatureVerifier.verifySignature(key, PURCHASE, "not base64 !"));

		String keyBase64 = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		assertTrue(SignatureVerifier.verifyLicense(keyBase64, PURCHASE, signature));
		// Empty purchase data is refused even with a signature that is valid for the real data.
		assertFalse(SignatureVerifier.verifyLicense(keyBase64, "", signature));
	}
}
