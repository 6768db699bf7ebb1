/*
 * Checks CryptManager's BF01 output by round trips through memory and a file, a set of inputs it
 * must refuse, and BlowFish itself against a fixed vector in CBC mode.
 */
package jp.elradex.yanmaa.crypt

import java.io.File
import kotlin.io.path.createTempDirectory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class CryptManagerTest {
    private val text = "ヤンマ notes, more than one Blowfish block".toByteArray()
    private val manager = CryptManager().apply { setPassword("secret") }

    @Test
    fun dataAndFilesRoundTripInBf01() {
        val encrypted = manager.encryptData(text, text.size)!!
        assertEquals("BF01", String(encrypted, 0, 4, Charsets.US_ASCII))
        // Only one unsigned byte is compared, which holds for this 45-byte UTF-8 text (three
        // 3-byte kana and 36 ASCII bytes).
        assertEquals(text.size, encrypted[4].toInt() and 0xff)
        // After the 8-byte header, the rest must be whole 8-byte Blowfish blocks.
        assertEquals(0, (encrypted.size - 8) % 8)
        assertArrayEquals(text, manager.decryptData(encrypted))

        val file = File(createTempDirectory().toFile(), "a.chi")
        assertFalse(manager.encryptAndStore(text, text.size, file.path).not())
        // A second manager that shares only the password reads the stored file back.
        assertArrayEquals(text, CryptManager().apply { setPassword("secret") }.loadAndDecrypt(file.path))
    }

    @Test
    fun refusesWrongPasswordOtherDataAndMissingPassword() {
        val encrypted = manager.encryptData(text, text.size)!!
        assertNull(CryptManager().apply { setPassword("other") }.decryptData(encrypted))
        assertNull(manager.decryptData("plain text, not BF01".toByteArray()))
        // Three bytes are shorter than the four-byte BF01 marker and must give null.
        assertNull(manager.decryptData("BF0".toByteArray()))
        assertNull(manager.encryptData(ByteArray(0), 0))
        assertNull(CryptManager().encryptData(text, text.size))
        assertFalse(CryptManager().setPassword(""))
        assertNull(manager.loadAndDecrypt("/no/such/file.chi"))
    }

    @Test
    fun blowFishIsStandardBlowfishInCbc() {
        // A zero IV makes the output fixed, so it can be compared with the vector.
        val blowFish = object : BlowFish() {
            override fun setRandomIV() = ByteArray(8)
        }
        // Schneier's test vector: zero key and zero block; with a zero IV, CBC's first block is ECB's
        blowFish.setupKey(ByteArray(8))
        blowFish.setIv(ByteArray(8))
        val twoBlocks = blowFish.encryptCBC(ByteArray(16))
        assertEquals("4ef997456198dd78", twoBlocks.copyOf(8).joinToString("") { "%02x".format(it) })
        assertArrayEquals(ByteArray(16), blowFish.decryptCBC(twoBlocks))
    }
}
