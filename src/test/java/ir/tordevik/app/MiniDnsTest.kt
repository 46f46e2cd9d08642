/*
 * Checks MiniDns byte for byte: building A queries, refusing bad labels, and reading A answers
 * while skipping other record types.
 */
package ir.tordevik.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MiniDnsTest {
  private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

  @Test
  fun buildsAnAQueryAndRefusesBadLabels() {
    // The ID takes the first two bytes; the trailing dot is dropped and each label is
    // length-prefixed.
    assertArrayEquals(bytes(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 2, 'a'.code, 'b'.code, 1, 'c'.code, 0, 0, 1, 0, 1),
      MiniDns.build("ab.c.", 0x1234))
    // An empty label or a 64-character label gives null.
    assertNull(MiniDns.build("a..b", 1))
    assertNull(MiniDns.build("x".repeat(64) + ".c", 1))
  }

  @Test
  fun parseAReadsAnswersPastCompressedNamesOnly() {
    val packet = bytes(0, 1, 0x81, 0x80, 0, 1, 0, 3, 0, 0, 0, 0, 1, 'a'.code, 0, 0, 1, 0, 1,
      0xC0, 12, 0, 5, 0, 1, 0, 0, 0, 9, 0, 2, 0xC0, 12,       // CNAME: skipped
      0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 9, 0, 4, 1, 2, 3, 4,
      1, 'b'.code, 0, 0, 1, 0, 1, 0, 0, 0, 9, 0, 4, 5, 6, 7, 8)
    assertEquals(listOf("1.2.3.4", "5.6.7.8"), MiniDns.parseA(packet, packet.size))
    // Cutting two bytes ends the packet inside the last record, so only the complete first A
    // answer counts.
    assertEquals(listOf("1.2.3.4"), MiniDns.parseA(packet, packet.size - 2))
    // Eleven bytes do not hold a full header, so the list is empty rather than an error.
    assertEquals(emptyList<String>(), MiniDns.parseA(packet, 11))
  }
}
