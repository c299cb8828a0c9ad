package com.torderex.child.guard

import android.net.Network
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.torderex.policy.DnsMessages
import com.torderex.policy.DomainFilter
import com.torderex.policy.SearchGuard
import com.torderex.policy.WordFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException

/**
 * IPv4 DNS tüneli: VPN 10.0.0.2'yi DNS sunucusu olarak ilan eder; bu adrese
 * giden paketler tünele düşer. Paketteki SORU adı çıkarılır, liste eşleşirse
 * yanıt NXDOMAIN olur. Güvenli arama açıkken eşleşen adlar güvenli hedefin
 * adresleriyle yanıtlanır. Yalnızca udp/53 işlenir.
 */
class DnsTunnel(private val vpn: VpnService) {

    @Volatile var blockedDomains: Set<String> = emptySet()
    @Volatile var blockedWords: Set<String> = emptySet()
    @Volatile var safeSearch: Boolean = false
    /** Sorguların iletildiği üst DNS sunucuları. */
    @Volatile var upstreamDns: List<String> = listOf("1.1.1.1", "8.8.8.8")

    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    fun start(underlying: Network?): Boolean {
        // While a tunnel is open, a repeated start does nothing and reports success.
        if (tunnel != null) return true
        val pfd = vpn.Builder()
            .setSession("VY Safe Kids")
            .addAddress("10.0.0.2", 32)
            .addDnsServer("10.0.0.2")
            .addRoute("10.0.0.2", 32)
            .addDisallowedApplication(vpn.packageName)
            .setBlocking(true)
            .setMtu(1500)
            .establish() ?: return false
        // Alttaki ağı platforma bildir; hata yutulur.
        underlying?.let { runCatching { vpn.setUnderlyingNetworks(arrayOf(it)) } }
        tunnel = pfd
        worker = Thread({ runLoop(pfd) }, "kalkan-dns").apply { start() }
        return true
    }

    /**
     * VPN dışına alınmış bir soketle üst DNS sunucularına ulaşılıp
     * ulaşılamadığını sınar.
     */
    fun probe(): Boolean {
        val s = DatagramSocket()
        return try {
            // Returning here still runs finally, so the socket is closed.
            if (!vpn.protect(s)) return false
            s.soTimeout = 1200
            val q = DnsMessages.queryFor(ByteArray(12).apply { this[0] = 0x13; this[1] = 0x37 }, "example.com")
            forward(s, q) != null
        } catch (_: Exception) {
            false
        } finally {
            s.close()
        }
    }

    fun stop() {
        val pfd = tunnel
        // The field is cleared before closing, so the loop's check fails, and the close ends a
        // blocked read.
        tunnel = null       // döngüye çıkış işareti
        pfd?.close()
        // This waits at most 800 ms, so the worker may still be running when stop returns.
        worker?.join(800)
        worker = null
    }

    private fun runLoop(pfd: ParcelFileDescriptor) {
        val socket = DatagramSocket()
        try {
            if (!vpn.protect(socket)) {
                Log.w(TAG, "DNS soketi VPN dışına alınamadı")
                // Clearing the field lets a later start establish a new tunnel instead of
                // returning early.
                tunnel = null
                pfd.close()
                return
            }
            socket.soTimeout = 800
            val input = FileInputStream(pfd.fileDescriptor)
            val output = FileOutputStream(pfd.fileDescriptor)
            val buf = ByteArray(32767)
            while (tunnel != null) {
                val n = input.read(buf)
                if (n <= 0) continue
                val reply = handle(buf, n, socket) ?: continue
                output.write(reply)
                output.flush()
            }
        } catch (_: Exception) {
            // tünel kapanınca döngü ölür
        } finally {
            socket.close()
        }
    }

    /** Tek IP paketini çözümler (udp/53 SORU değilse null). */
    private fun handle(packet: ByteArray, length: Int, socket: DatagramSocket): ByteArray? {
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header.
        if (length < 28 || (packet[0].toInt() shr 4) != 4) return null  // yalnız IPv4
        // The header length is counted in 32-bit words, e.g. 0x45 gives 5 * 4 = 20 bytes.
        val ipHeaderLen = (packet[0].toInt() and 0x0F) * 4
        if (ipHeaderLen < 20 || length < ipHeaderLen + 8) return null
        if (packet[9].toInt() and 0xFF != 17) return null               // yalnız UDP
        if (readShort(packet, ipHeaderLen + 2) != 53) return null        // yalnız port 53
        val udpLen = readShort(packet, ipHeaderLen + 4)
        // The UDP length is trusted only up to the bytes actually read, e.g. udpLen 40, length 60,
        // header 20 gives min(32, 32) = 32.
        val dnsLen = (udpLen - 8).coerceAtMost(length - ipHeaderLen - 8)
        // 12 is the fixed DNS header size.
        if (dnsLen < 12) return null
        val dns = packet.copyOfRange(ipHeaderLen + 8, ipHeaderLen + 8 + dnsLen)
        if (!DnsMessages.isQuery(dns)) return null

        val host = DnsMessages.questionName(dns)
        val blocked = host != null && (
            DomainFilter.isBlocked(host, blockedDomains) ||
            WordFilter.matchesHost(host, blockedWords)
        )
        val safeSearchTarget =
            if (!blocked && safeSearch && host != null) SearchGuard.safeTarget(host) else null

        val answer = when {
            // Blocked names get NXDOMAIN without any upstream query.
            blocked -> DnsMessages.nxDomain(dns)
            // If the safe target cannot be resolved, the query is forwarded unchanged; if that
            // also fails, no reply is written.
            safeSearchTarget != null -> safeAnswer(socket, dns, safeSearchTarget)
                ?: forward(socket, dns) ?: return null
            else -> forward(socket, dns) ?: return null
        }
        return wrapResponse(packet, ipHeaderLen, answer)
    }

    /** Güvenli arama hedefini çözer ve özgün soruyu bulunan IPv4 adresleriyle yanıtlar. */
    private fun safeAnswer(socket: DatagramSocket, query: ByteArray, target: String): ByteArray? {
        val realReply = forward(socket, DnsMessages.queryFor(query, target)) ?: return null
        val ips = DnsMessages.ipv4Answers(realReply)
        // A target with no IPv4 answers falls back to the caller.
        if (ips.isEmpty()) return null
        return DnsMessages.answerWith(query, ips)
    }

    private fun forward(socket: DatagramSocket, dns: ByteArray): ByteArray? {
        // An empty resolver list falls back to the two defaults.
        for (resolver in upstreamDns.ifEmpty { listOf("1.1.1.1", "8.8.8.8") }) {
            try {
                socket.send(
                    DatagramPacket(dns, dns.size, InetAddress.getByName(resolver), 53)
                )
                val resp = ByteArray(4096)
                val rpkt = DatagramPacket(resp, resp.size)
                // timeout sürse de eski sorudan kalmış bir gevşek yanıtı atlamak
                // için akışı kendimiz döngüye alırız
                val deadline = System.nanoTime() + 800_000_000L
                while (System.nanoTime() < deadline) {
                    socket.receive(rpkt)
                    // A reply counts only if it repeats the query's two-byte ID and is at least a
                    // DNS header long.
                    if (rpkt.length >= 12 && resp[0] == dns[0] && resp[1] == dns[1]) {
                        return resp.copyOf(rpkt.length)
                    }
                }
            } catch (_: SocketTimeoutException) {
                // sonraki çözücüyü dene
            } catch (_: Exception) { }
        }
        return null
    }

    /** DNS yanıtını özgün isteğin src/dst adres+port'larıyla saran IPv4/UDP başlığı. */
    private fun wrapResponse(request: ByteArray, ipHeaderLen: Int, dns: ByteArray): ByteArray {
        // For example, a 100-byte DNS answer gives 20 + 8 + 100 = 128.
        val total = 20 + 8 + dns.size
        val out = ByteArray(total)
        // IPv4 başlık
        out[0] = 0x45
        writeShort(out, 2, total)                       // toplam uzunluk
        out[8] = 64                                     // ttl
        out[9] = 17                                     // udp
        System.arraycopy(request, 16, out, 12, 4)       // kaynak ← özgün hedef (10.0.0.2)
        System.arraycopy(request, 12, out, 16, 4)       // hedef ← özgün kaynak
        // The checksum is taken while its own field is still zero.
        writeShort(out, 10, inetChecksum(out, 0, 20))
        // UDP başlık
        val srcPort = readShort(request, ipHeaderLen)
        writeShort(out, 20, 53)                         // kaynak port 53
        writeShort(out, 22, srcPort)                    // hedef ← özgün kaynak port
        writeShort(out, 24, 8 + dns.size)
        System.arraycopy(dns, 0, out, 28, dns.size)
        // This must come after the payload copy and while the checksum field is still zero.
        writeShort(out, 26, udpChecksum(out, 20, 8 + dns.size))
        return out
    }

    private fun udpChecksum(packet: ByteArray, udpOffset: Int, udpLength: Int): Int {
        // sahte başlık: kaynak/hedef IPv4 (paketin 12..19'unda) + 0 + proto + len
        var sum = 0
        sum += readShort(packet, 12) + readShort(packet, 14)
        sum += readShort(packet, 16) + readShort(packet, 18)
        sum += 17 + udpLength
        var i = udpOffset
        val end = udpOffset + udpLength
        while (i + 1 < end) { sum += readShort(packet, i); i += 2 }
        if (i < end) sum += (packet[i].toInt() and 0xFF) shl 8 // tek kalan bayt: sağdan sıfırla doldurulur
        // Carries above 16 bits are folded back in until none remain.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        val c = sum.inv() and 0xFFFF
        // A computed zero is sent as 0xFFFF, because zero in UDP means no checksum.
        return if (c == 0) 0xFFFF else c
    }

    /**
     * This reads a big-endian unsigned 16-bit value.
     */
    private fun readShort(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

    private fun writeShort(b: ByteArray, o: Int, v: Int) {
        b[o] = (v shr 8).toByte()
        b[o + 1] = (v and 0xFF).toByte()
    }

    private fun inetChecksum(b: ByteArray, o: Int, len: Int): Int {
        var sum = 0
        var i = o
        val end = o + len
        while (i + 1 < end) { sum += readShort(b, i); i += 2 }
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv() and 0xFFFF
    }

    private companion object {
        const val TAG = "TordeRex"
    }
}
