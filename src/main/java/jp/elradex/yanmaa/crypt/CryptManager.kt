/*
 * Encrypts and decrypts byte buffers with Blowfish in CBC mode, keyed by the MD5 digest of a
 * password, so setPassword must succeed before encryptData or decryptData return anything. The
 * plaintext is 8 random bytes, the source's MD5, then the source. The output gets an 8-byte
 * header: the ID string and the little-endian length. decryptData reverses this and returns null
 * unless the digest matches; the file helpers turn exceptions into null or false.
 */
package jp.elradex.yanmaa.crypt

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.Random

class CryptManager {
	/**
	 * Holds the 16-byte MD5 of the password; it is all zeros whenever no password is set.
	 */
	private var md5Key = ByteArray(16)
	private val blowFish : BlowFish = BlowFishImpl()
	var isPasswordSet : Boolean = false
		private set

	fun setPassword(strKey : String) : Boolean {
		if (strKey.isEmpty())
			return false

		val key = generateMD5(strKey)
		if (key != null) {
			md5Key = key
			isPasswordSet = true
			return true
		}

		return false
	}

	fun resetPassword() {
		md5Key = ByteArray(16)
		isPasswordSet = false
	}

	/**
	 * Returns the 16-byte MD5 of the key's UTF-8 bytes, or null if any exception is thrown.
	 */
	fun generateMD5(key : String) : ByteArray? {
		return try {
			val md = MessageDigest.getInstance("MD5")
			md.digest(key.toByteArray(Charsets.UTF_8))
		} catch (e : Exception) {
			null
		}
	}

	fun generateMD5(srcData : ByteArray) : ByteArray? {
		return try {
			val md = MessageDigest.getInstance("MD5")
			md.digest(srcData)
		} catch (e : Exception) {
			null
		}
	}

	private fun encrypt(data : ByteArray) : ByteArray? {
		if (!isPasswordSet)
			return null

		blowFish.setupKey(md5Key)

		// The IV comes from a constant string, so every call uses the same IV bytes.
		val iv = INIT_VECTOR.toByteArray(Charsets.UTF_8)
		blowFish.setIv(iv)
		return blowFish.encryptCBC(data)
	}

	private fun decrypt(data : ByteArray) : ByteArray? {
		if (!isPasswordSet)
			return null

		blowFish.setupKey(md5Key)

		val iv = INIT_VECTOR.toByteArray(Charsets.UTF_8)
		blowFish.setIv(iv)
		return blowFish.decryptCBC(data)
	}

	fun encryptData(srcData : ByteArray, size : Int) : ByteArray? {
		if (srcData.isEmpty() || size == 0)
			return null

		val hdrData = ByteArray(HEADER_SIZE)
		// 8 random bytes + 16 bytes md5 + padded data
		val md5Data = ByteArray((((size shr 3) + 1) shl 3) + HEADER_SIZE + 16)
		val idData = ID_STRING.toByteArray(Charsets.US_ASCII)
		System.arraycopy(idData, 0, hdrData, 0, idData.size)

		// Stores size little-endian after the ID: 300 becomes 0x2C, 0x01, 0x00, 0x00.
		hdrData[HEADER_ID_SIZE] = (size and 0xff).toByte()
		hdrData[HEADER_ID_SIZE + 1] = ((size shr 8) and 0xff).toByte()
		hdrData[HEADER_ID_SIZE + 2] = ((size shr 16) and 0xff).toByte()
		hdrData[HEADER_ID_SIZE + 3] = ((size shr 24) and 0xff).toByte()

		for (i in 0..7)
			md5Data[i] = Random.nextInt(256).toByte()

		val res = generateMD5(srcData) ?: return null
		System.arraycopy(res, 0, md5Data, HEADER_SIZE, res.size)
		System.arraycopy(srcData, 0, md5Data, HEADER_SIZE + 16, srcData.size)

		val encDst = encrypt(md5Data) ?: return null
		val dstData = ByteArray(encDst.size + HEADER_SIZE)

		System.arraycopy(hdrData, 0, dstData, 0, hdrData.size)
		System.arraycopy(encDst, 0, dstData, hdrData.size, encDst.size)

		return dstData
	}

	fun decryptData(fileData : ByteArray) : ByteArray? {
		if (fileData.size < HEADER_SIZE)
			return null

		val idData = ByteArray(HEADER_ID_SIZE)
		System.arraycopy(fileData, 0, idData, 0, HEADER_ID_SIZE)

		val stId = String(idData, Charsets.US_ASCII)
		if (stId != ID_STRING)
			return null

		// Masking each byte with 0xFF stops sign extension of negative bytes.
		val lenFile = (fileData[HEADER_ID_SIZE].toInt() and 0xFF) or
				((fileData[HEADER_ID_SIZE + 1].toInt() and 0xFF) shl 8) or
				((fileData[HEADER_ID_SIZE + 2].toInt() and 0xFF) shl 16) or
				((fileData[HEADER_ID_SIZE + 3].toInt() and 0xFF) shl 24)

		val lenEnc = fileData.size - HEADER_SIZE
		val encData = ByteArray(lenEnc)
		System.arraycopy(fileData, HEADER_SIZE, encData, 0, lenEnc)

		// 복호화
		val decData = decrypt(encData) ?: return null
		System.arraycopy(decData, 0, encData, 0, decData.size)

		// md5키 계산
		val srcData = ByteArray(lenFile)
		// Source bytes start after the 8 random bytes and the 16-byte digest.
		System.arraycopy(encData,
			HEADER_SIZE + 16,
			srcData, 0, lenFile)

		// md5 비교
		val md5Calc = generateMD5(srcData) ?: return null
		// A digest mismatch, as from a wrong password, yields null.
		for (i in 0..15) {
			if (encData[i + HEADER_SIZE] != md5Calc[i])
				return null
		}

		return srcData
	}

	fun loadAndDecrypt(fileName : String) : ByteArray? {
		return try {
			val fileObject = File(fileName)
			if (!fileObject.exists())
				return null

			val bytesData = FileInputStream(fileObject).use { it.readBytes() }
			decryptData(bytesData)
		} catch (e : Exception) {
			null
		}
	}

	fun encryptAndStore(srcData : ByteArray, size : Int, fileName : String) : Boolean {
		val encryptedData = encryptData(srcData, size) ?: return false
		return try {
			FileOutputStream(fileName).use { fos ->
				fos.write(encryptedData)
			}
			true
		} catch (e : Exception) {
			false
		}
	}

	companion object {
		private const val ID_STRING = "BF01"
		private const val INIT_VECTOR = "BLOWFISH"
		private const val HEADER_ID_SIZE = 4
		private const val HEADER_LENGTH_SIZE = 4
		private const val HEADER_SIZE = HEADER_ID_SIZE + HEADER_LENGTH_SIZE
	}

	/**
	 * Fills an 8-byte IV from SecureRandom and marks it set; encrypt and decrypt here call setIv
	 * rather than this.
	 */
	private class BlowFishImpl : BlowFish() {
		override fun setRandomIV() : ByteArray {
			initVector = ByteArray(8)
			SecureRandom().nextBytes(initVector)
			ivSet = true
			return initVector
		}
	}
}
