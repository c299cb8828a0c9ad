package com.torderex.policy

/** DNS wire format (RFC 1035): just what the tunnel reads and writes. */
object DnsMessages {
    private const val HEADER = 12

    /** A standard query (QR bit clear, opcode 0) holding at least one question. */
    fun isQuery(dns: ByteArray): Boolean =
        dns.size >= HEADER && dns[2].toInt() and 0xF8 == 0 && u16(dns, 4) > 0

    /** The first question's name in lower case; null when malformed. */
    fun questionName(dns: ByteArray): String? {
        if (dns.size < HEADER) return null
        val labels = mutableListOf<String>()
        var i = HEADER
        while (true) {
            val len = dns.getOrNull(i)?.toInt()?.and(0xFF) ?: return null
            if (len == 0) break
            if (len > 63 || i + 1 + len > dns.size) return null
            labels += String(dns, i + 1, len, Charsets.ISO_8859_1).lowercase()
            i += 1 + len
        }
        // The question's type and class must follow the name.
        if (i + 5 > dns.size || labels.isEmpty()) return null
        return labels.joinToString(".")
    }

    /** A recursive A/IN query for [name] carrying the template's 2-byte ID. */
    fun queryFor(template: ByteArray, name: String): ByteArray {
        val out = mutableListOf<Byte>(template[0], template[1], 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0)
        for (label in name.trimEnd('.').split('.')) {
            out += label.length.toByte()
            out += label.toByteArray(Charsets.ISO_8859_1).toList()
        }
        out += listOf<Byte>(0, 0, 1, 0, 1)
        return out.toByteArray()
    }

    /** A reply to the query's question with rcode 3 (no such name). */
    fun nxDomain(query: ByteArray): ByteArray = reply(query, rcode = 3, ips = emptyList())

    /** A reply to the query's question with one A record per IPv4 address. */
    fun answerWith(query: ByteArray, ips: List<String>): ByteArray = reply(query, rcode = 0, ips = ips)

    /** The addresses of the reply's A records, following name compression. */
    fun ipv4Answers(reply: ByteArray): List<String> {
        if (reply.size < HEADER) return emptyList()
        var i = HEADER
        repeat(u16(reply, 4)) { i = skipName(reply, i) + 4 }
        val ips = mutableListOf<String>()
        repeat(u16(reply, 6)) {
            i = skipName(reply, i)
            if (i + 10 > reply.size) return ips
            val type = u16(reply, i)
            val length = u16(reply, i + 8)
            i += 10
            if (i + length > reply.size) return ips
            if (type == 1 && length == 4) {
                ips += (0 until 4).joinToString(".") { (reply[i + it].toInt() and 0xFF).toString() }
            }
            i += length
        }
        return ips
    }

    private fun reply(query: ByteArray, rcode: Int, ips: List<String>): ByteArray {
        val end = skipName(query, HEADER) + 4
        val out = query.copyOf(end)
        // QR and the query's opcode and RD bit; RA set.
        out[2] = (0x80 or (query[2].toInt() and 0x79)).toByte()
        out[3] = (0x80 or rcode).toByte()
        out[4] = 0; out[5] = 1
        out[6] = 0; out[7] = ips.size.toByte()
        for (k in 8 until 12) out[k] = 0
        val answers = ips.flatMap { ip ->
            // Name pointer to the question at offset 12, type A, class IN, TTL 60, 4 bytes of data.
            listOf<Byte>(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4) + ip.split('.').map { it.toInt().toByte() }
        }
        return out + answers.toByteArray()
    }

    /** The offset just past a name at [start], a pointer ending it. */
    private fun skipName(dns: ByteArray, start: Int): Int {
        var i = start
        while (i < dns.size) {
            val len = dns[i].toInt() and 0xFF
            when {
                len == 0 -> return i + 1
                len >= 0xC0 -> return i + 2
                else -> i += 1 + len
            }
        }
        return i
    }

    private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)
}

object DomainFilter {
    /** The host is a listed domain or a subdomain of one, case-insensitively. */
    fun isBlocked(host: String, domains: Set<String>): Boolean {
        val h = host.lowercase().trimEnd('.')
        return domains.any { raw ->
            val d = raw.trim().lowercase().trimEnd('.')
            h == d || h.endsWith(".$d")
        }
    }
}

object WordFilter {
    /** The host holds one of the non-blank words, case-insensitively. */
    fun matchesHost(host: String, words: Set<String>): Boolean =
        words.any { it.isNotBlank() && host.contains(it.trim(), ignoreCase = true) }
}

object SearchGuard {
    private val google = Regex("(www\\.)?google\\.(com|[a-z]{2}|com?\\.[a-z]{2})")
    private val youtube = setOf(
        "youtube.com", "www.youtube.com", "m.youtube.com",
        "youtubei.googleapis.com", "youtube.googleapis.com", "www.youtube-nocookie.com",
    )

    /** The engine's own safe-search host for a search host; null for any other host. */
    fun safeTarget(host: String): String? {
        val h = host.lowercase().trimEnd('.')
        return when {
            google.matches(h) -> "forcesafesearch.google.com"
            h in youtube -> "restrict.youtube.com"
            h == "bing.com" || h == "www.bing.com" -> "strict.bing.com"
            h == "duckduckgo.com" || h == "www.duckduckgo.com" -> "safe.duckduckgo.com"
            else -> null
        }
    }
}
