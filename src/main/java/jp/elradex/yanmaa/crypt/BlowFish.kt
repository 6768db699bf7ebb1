package jp.elradex.yanmaa.crypt

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Standard Blowfish (64-bit blocks) in CBC mode without padding: the data given to encryptCBC and
 * decryptCBC must be a whole number of 8-byte blocks. The platform cipher does the block work.
 */
abstract class BlowFish {
	protected var initVector : ByteArray = ByteArray(BLOCK_SIZE)
	protected var ivSet : Boolean = false
	private var key : SecretKeySpec? = null

	/** Creates and sets a random IV, and returns it. */
	abstract fun setRandomIV() : ByteArray

	fun setupKey(keyData : ByteArray) {
		key = SecretKeySpec(keyData, "Blowfish")
	}

	fun setIv(iv : ByteArray) {
		initVector = iv.copyOf(BLOCK_SIZE)
		ivSet = true
	}

	fun encryptCBC(data : ByteArray) : ByteArray = run(Cipher.ENCRYPT_MODE, data)

	fun decryptCBC(data : ByteArray) : ByteArray = run(Cipher.DECRYPT_MODE, data)

	private fun run(mode : Int, data : ByteArray) : ByteArray {
		val cipher = Cipher.getInstance("Blowfish/CBC/NoPadding")
		cipher.init(mode, key ?: throw IllegalStateException("No key set"), IvParameterSpec(initVector))
		return cipher.doFinal(data)
	}

	companion object {
		const val BLOCK_SIZE = 8
	}
}
