package com.torderex.policy

import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PolicyTest {

    @Test
    fun accumulatorCountsFromDayStartAndToNowAndSkipsIgnored() {
        val marks = listOf(
            UsageMark("a", 2_000, foreground = false),
            UsageMark("b", 3_000, foreground = true),
            UsageMark("x", 3_000, foreground = true),
            UsageMark("b", 5_000, foreground = false),
            UsageMark("b", 6_000, foreground = false),
            UsageMark("c", 8_000, foreground = true),
        )
        assertEquals(
            mapOf("a" to 1_000L, "b" to 2_000L, "c" to 2_000L),
            UsageAccumulator.totals(marks, dayStart = 1_000, now = 10_000, ignored = setOf("x")),
        )
    }

    @Test
    fun reasonAndHeadlineBranches() {
        val zone = ZoneId.of("Europe/Istanbul")
        val now = LocalDateTime.of(2026, 12, 16, 20, 30).atZone(zone).toInstant().toEpochMilli()
        val limit = FamilyPolicy(dailyLimitMinutes = 60)
        val hour = 60 * 60_000L

        assertEquals(BlockReason.PAUSED, EnforcementDecider.reason(limit.copy(paused = true), hour))
        assertEquals("Ebeveyn telefonu kilitledi", EnforcementDecider.headline(limit.copy(paused = true), now, zone, 0))
        assertEquals(BlockReason.LIMIT_REACHED, EnforcementDecider.reason(limit, hour))
        assertEquals("Bugünkü süre doldu. Yeni süre 3 sa 30 dk sonra", EnforcementDecider.headline(limit, now, zone, hour))
        assertNull(EnforcementDecider.reason(limit, hour - 1))
        assertEquals("Bugün 15 dk kaldı", EnforcementDecider.headline(limit, now, zone, 45 * 60_000L))
        assertNull(EnforcementDecider.reason(FamilyPolicy(), 10 * hour))
        assertEquals("Bugün süre sınırı yok", EnforcementDecider.headline(FamilyPolicy(), now, zone, 10 * hour))
    }

    @Test
    fun dnsMessagesBuiltAndParsedBack() {
        val query = DnsMessages.queryFor(byteArrayOf(0x12, 0x34), "WWW.Example.com")
        assertTrue(DnsMessages.isQuery(query))
        assertEquals("www.example.com", DnsMessages.questionName(query))
        assertNull(DnsMessages.questionName(query.copyOf(20)))

        val nx = DnsMessages.nxDomain(query)
        assertFalse(DnsMessages.isQuery(nx))
        assertEquals(listOf<Byte>(0x12, 0x34), nx.take(2))
        assertEquals(3, nx[3].toInt() and 0x0F)
        assertEquals("www.example.com", DnsMessages.questionName(nx))
        assertEquals(emptyList<String>(), DnsMessages.ipv4Answers(nx))

        assertEquals(listOf("1.2.3.4", "200.6.7.8"), DnsMessages.ipv4Answers(DnsMessages.answerWith(query, listOf("1.2.3.4", "200.6.7.8"))))

        // www.example.com CNAME cdn.example.com (compressed), then an A record named by a pointer to it.
        val header = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte(), 0, 1, 0, 2, 0, 0, 0, 0)
        val question = query.copyOfRange(12, query.size)
        val cname = byteArrayOf(0xC0.toByte(), 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, 6, 3, 'c'.code.toByte(), 'd'.code.toByte(), 'n'.code.toByte(), 0xC0.toByte(), 16)
        val cnameTarget = 12 + question.size + 12
        val a = byteArrayOf(0xC0.toByte(), cnameTarget.toByte(), 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 9, 8, 7, 6)
        assertEquals(listOf("9.8.7.6"), DnsMessages.ipv4Answers(header + question + cname + a))
    }

    @Test
    fun domainAndWordMatchingAtBoundaries() {
        val domains = setOf("Example.com", " ")
        assertTrue(DomainFilter.isBlocked("example.com", domains))
        assertTrue(DomainFilter.isBlocked("ads.EXAMPLE.com.", domains))
        assertFalse(DomainFilter.isBlocked("badexample.com", domains))
        assertFalse(DomainFilter.isBlocked("example.com.tr", domains))

        assertTrue(WordFilter.matchesHost("www.BestCasino.net", setOf("casino")))
        assertFalse(WordFilter.matchesHost("www.school.org", setOf("casino", " ", "")))
    }

    @Test
    fun safeSearchMapping() {
        assertEquals("forcesafesearch.google.com", SearchGuard.safeTarget("www.google.com.tr"))
        assertEquals("forcesafesearch.google.com", SearchGuard.safeTarget("Google.com"))
        assertEquals("restrict.youtube.com", SearchGuard.safeTarget("m.youtube.com"))
        assertEquals("strict.bing.com", SearchGuard.safeTarget("www.bing.com"))
        assertEquals("safe.duckduckgo.com", SearchGuard.safeTarget("duckduckgo.com"))
        assertNull(SearchGuard.safeTarget("forcesafesearch.google.com"))
        assertNull(SearchGuard.safeTarget("mail.google.com"))
        assertNull(SearchGuard.safeTarget("example.com"))
    }
}
