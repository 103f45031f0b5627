/*
 * Decrypts a Base64-encoded export: PBKDF2-HMAC-SHA256 with 600,000 iterations turns a fixed
 * password and a 16-byte salt into a 256-bit AES key, which AES-GCM then uses with a 12-byte nonce
 * and a 16-byte tag. The version, 1 or 2, is part of the authenticated data, so a payload opens
 * only under its own version. The plaintext must be valid UTF-8, and the derived key bytes are
 * zeroed afterward.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.JvmStatic

object LiveExportCrypto {
	private val passwordCharacters = "<LIVE_EXPORT_PASSWORD>".toCharArray()

	@JvmStatic
	fun decrypt(
		version: Int,
		salt: String,
		nonce: String,
		ciphertext: String,
		tag: String
	): String {
		require(version == 1 || version == 2)
		val saltBytes = decodeBase64(salt, 16)
		val nonceBytes = decodeBase64(nonce, 12)
		// The JDK's GCM cipher expects the tag right after the ciphertext, so the two decoded
		// parts are concatenated.
		val ciphertextAndTag = decodeBase64(ciphertext) + decodeBase64(tag, 16)
		val keySpec = PBEKeySpec(
			passwordCharacters,
			saltBytes,
			600_000,
			256
		)
		val derivedKey = try {
			SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
				.generateSecret(keySpec)
				.encoded
		} finally {
			keySpec.clearPassword()
		}
		try {
			val cipher = Cipher.getInstance("AES/GCM/NoPadding")
			val parameters = GCMParameterSpec(128, nonceBytes)
			cipher.init(
				Cipher.DECRYPT_MODE,
				SecretKeySpec(derivedKey, "AES"),
				parameters
			)
			val aad = "liveexport-encrypted|$version|AES-256-GCM|PBKDF2-HMAC-SHA256|600000"
				.toByteArray(Charsets.UTF_8)
			cipher.updateAAD(aad)
			// A wrong key, nonce, tag or AAD makes doFinal throw instead of returning data.
			val plaintext = cipher.doFinal(ciphertextAndTag)
			return Charsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(plaintext))
				.toString()
		} finally {
			derivedKey.fill(0)
		}
	}

	private fun decodeBase64(value: String, expectedSize: Int? = null): ByteArray {
		require(value.isNotEmpty() && value.length <= 33_554_432)
		val decoded = Base64.getDecoder().decode(value)
		// Only canonical Base64 is accepted: re-encoding must give back the input.
		require(Base64.getEncoder().encodeToString(decoded) == value)
		expectedSize?.let { require(decoded.size == it) }
		return decoded
	}
}
