/*
 * Parses raw IPv4 or IPv6 packets into a Parsed record only when they carry UDP to port 53,
 * copying addresses, ports, the DNS payload and the first question's name and type.
 * buildBlockedDns turns a Parsed query into a refusal using the query's own bytes. buildReply
 * wraps any DNS payload in a fresh IP/UDP packet with addresses and ports swapped. All multi-byte
 * fields are big-endian through u16, put16 and addAll16, and both checksums use the
 * one's-complement sum built from sum16 and fold.
 */
package com.selradex.app.vpn

// DNS-Helfer — minimaler IPv4/IPv6-UDP-DNS-Parser und Reply-Builder.
// Es wird nur UDP-DNS an Port 53 behandelt.
object DnsPacket {

    /**
     * qname and qtype are filled by readQuestion after construction and stay "" and 0 when the
     * question cannot be read.
     */
    class Parsed(
        val ipVersion: Int,
        val srcIp: ByteArray,   // Adresse des Gerätes (wohin die Antwort zurück soll)
        val dstIp: ByteArray,   // Adresse, die der App-DNS-Stack kontaktiert hat
        val srcPort: Int,
        val dstPort: Int,
        val dns: ByteArray
    ) {
        var qname: String = ""
        var qtype: Int = 0

        /**
         * Unknown codes fall through to a generic label, so 99 gives "TYPE99" and an unread qtype
         * of 0 gives "TYPE0".
         */
        val qtypeName: String
            get() = when (qtype) {
                1 -> "A"
                28 -> "AAAA"
                5 -> "CNAME"
                12 -> "PTR"
                15 -> "MX"
                16 -> "TXT"
                2 -> "NS"
                6 -> "SOA"
                33 -> "SRV"
                64 -> "SVCB"
                65 -> "HTTPS"
                257 -> "CAA"
                else -> "TYPE$qtype"
            }
    }

    const val PROTO_UDP = 17

    /**
     * 28 is the smallest IPv4 header (20) plus the UDP header (8); the version is the high nibble
     * of byte 0, so 0x45 yields 4.
     */
    fun parse(packet: ByteArray, length: Int): Parsed? {
        if (length < 28) return null
        val version = (packet[0].toInt() ushr 4) and 0xF
        return when (version) {
            4 -> parseV4(packet, length)
            6 -> parseV6(packet, length)
            else -> null
        }
    }

    private fun parseV4(p: ByteArray, len: Int): Parsed? {
        // IHL counts 32-bit words: 0x45 gives 5 * 4 = 20 bytes, and the packet must hold that
        // header plus 8 UDP bytes.
        val ihl = (p[0].toInt() and 0xF) * 4
        if (ihl < 20 || len < ihl + 8) return null
        // Byte 9 is the IPv4 protocol field.
        if ((p[9].toInt() and 0xFF) != PROTO_UDP) return null
        val srcIp = p.copyOfRange(12, 16)
        val dstIp = p.copyOfRange(16, 20)
        val srcPort = u16(p, ihl)
        val dstPort = u16(p, ihl + 2)
        if (dstPort != 53) return null
        val udpLen = u16(p, ihl + 4)
        val dnsOff = ihl + 8
        // The payload length is the UDP length minus its header, capped by the bytes actually
        // received; with ihl 20, udpLen 40 and len 60 this is min(32, 32) = 32.
        val dnsLen = (udpLen - 8).coerceAtMost(len - dnsOff)
        // A payload of 12 bytes or fewer is only a DNS header with no question, so it is rejected.
        if (dnsLen <= 12) return null
        val dns = p.copyOfRange(dnsOff, dnsOff + dnsLen)
        return Parsed(4, srcIp, dstIp, srcPort, dstPort, dns).also { readQuestion(it) }
    }

    private fun parseV6(p: ByteArray, len: Int): Parsed? {
        // 48 is the fixed 40-byte IPv6 header plus the 8-byte UDP header.
        if (len < 48) return null
        // Only a next-header value of UDP is accepted, so packets with extension headers before
        // UDP return null.
        if ((p[6].toInt() and 0xFF) != PROTO_UDP) return null
        val srcIp = p.copyOfRange(8, 24)
        val dstIp = p.copyOfRange(24, 40)
        val srcPort = u16(p, 40)
        val dstPort = u16(p, 42)
        if (dstPort != 53) return null
        val udpLen = u16(p, 44)
        val dnsOff = 48
        val dnsLen = (udpLen - 8).coerceAtMost(len - dnsOff)
        if (dnsLen <= 12) return null
        val dns = p.copyOfRange(dnsOff, dnsOff + dnsLen)
        return Parsed(6, srcIp, dstIp, srcPort, dstPort, dns).also { readQuestion(it) }
    }

    /**
     * Walks the length-prefixed labels after the 12-byte header and joins them with dots; the
     * guard stops after 128 labels.
     */
    private fun readQuestion(parsed: Parsed) {
        val d = parsed.dns
        try {
            val qdcount = u16(d, 4)
            if (qdcount < 1) return
            var pos = 12
            val sb = StringBuilder()
            var guard = 0
            while (pos < d.size && guard++ < 128) {
                val l = d[pos].toInt() and 0xFF
                if (l == 0) { pos++; break }
                // On a compression pointer the walk stops and keeps the labels read so far.
                if ((l and 0xC0) == 0xC0) { pos += 2; break } // Pointer — selten in der Frage.
                // A label running past the payload returns early, leaving qname and qtype unset.
                if (pos + 1 + l > d.size) return
                if (sb.isNotEmpty()) sb.append('.')
                sb.append(String(d, pos + 1, l, Charsets.US_ASCII))
                pos += 1 + l
            }
            parsed.qname = sb.toString()
            // QTYPE is the two bytes right after the name terminator or pointer.
            if (pos + 2 <= d.size) parsed.qtype = u16(d, pos)
        } catch (_: Exception) {
            // malformed -> leeren Namen behalten.
        }
    }

    // Länge der Frage (QNAME+QTYPE+QCLASS) ab Offset 12.
    private fun questionLength(d: ByteArray): Int {
        // Returns the byte count from offset 12 through the end of QNAME plus 4 for QTYPE and
        // QCLASS; for "a.b" the terminator sits at 16, giving (16 + 1 + 4) - 12 = 9.
        var l = 12
        var guard = 0
        while (l < d.size && guard++ < 128) {
            val ln = d[l].toInt() and 0xFF
            if (ln == 0) return (l + 1 + 4) - 12
            if ((ln and 0xC0) == 0xC0) return (l + 2 + 4) - 12
            l += 1 + ln
        }
        // When the walk runs off the end the count can exceed the bytes present, which is why the
        // caller caps it.
        return (l + 4) - 12
    }

    // Baut die Rohbytes einer DNS-Antwort, die eine geblockte Domäne sofort
    // ablehnt. AAAA/A -> statische Null-Antwort (NOERROR mit ANSWER 0.0.0.0 oder :: + TTL 60);
    // alle anderen -> RCODE 3 NXDOMAIN.
    fun buildBlockedDns(parsed: Parsed): ByteArray {
        val q = parsed.dns
        // The cap keeps the copy loop below from reading past the payload.
        val qLen = questionLength(q).coerceAtMost(q.size - 12)
        val answerable = parsed.qtype == 1 || parsed.qtype == 28
        val out = ArrayList<Byte>(64)
        // Header (12 Bytes).
        out.add(q[0]); out.add(q[1])                       // ID übernehmen
        out.add(0x81.toByte())                             // QR=1 AA=0 RD=1
        out.add((if (answerable) 0x80 else 0x83).toByte()) // RA=1, RCODE 0 bzw. 3
        addAll16(out, 1)                                   // QDCOUNT
        addAll16(out, if (answerable) 1 else 0)            // ANCOUNT
        addAll16(out, 0)                                   // NSCOUNT
        addAll16(out, 0)                                   // ARCOUNT
        // Question unverändert übernehmen.
        for (i in 0 until qLen) out.add(q[12 + i])
        // An A answer adds 16 bytes, so an A query for "a.b" yields 12 + 9 + 16 = 37 bytes.
        if (answerable) {
            // A/AAAA -> NOERROR, 0.0.0.0 bzw. :: Antwort.
            out.add(0xC0.toByte()); out.add(0x0C.toByte())   // NAME-Pointer -> Offset 12
            addAll16(out, parsed.qtype)                       // TYPE
            addAll16(out, 1)                                  // CLASS IN
            // TTL is a 32-bit field written as two halves, 0 and 60.
            addAll16(out, 0); addAll16(out, 60)               // TTL 60 Sekunden
            if (parsed.qtype == 1) {
                addAll16(out, 4)                              // RDLENGTH
                repeat(4) { out.add(0.toByte()) }             // 0.0.0.0
            } else {
                addAll16(out, 16)                             // RDLENGTH
                repeat(16) { out.add(0.toByte()) }            // ::
            }
        }
        return out.toByteArray()
    }

    // Echten Upstream-Reply als IP/UDP an den Tunnel-Peer zurückverpacken, mit
    // vertauschten Src/Dst.
    fun buildReply(parsed: Parsed, dns: ByteArray): ByteArray =
        if (parsed.ipVersion == 4) buildReplyV4(parsed, dns) else buildReplyV6(parsed, dns)

    /**
     * Builds a 20-byte IPv4 header with no options, zero ID and fragment fields, and TTL 64.
     */
    private fun buildReplyV4(parsed: Parsed, dns: ByteArray): ByteArray {
        val udpLen = 8 + dns.size
        val total = 20 + udpLen
        val pkt = ByteArray(total)
        pkt[0] = 0x45.toByte()
        pkt[1] = 0
        put16(pkt, 2, total)
        put16(pkt, 4, 0)
        put16(pkt, 6, 0)
        pkt[8] = 64
        pkt[9] = PROTO_UDP.toByte()
        // Addresses are swapped so the reply appears to come from the address the app queried.
        System.arraycopy(parsed.dstIp, 0, pkt, 12, 4)
        System.arraycopy(parsed.srcIp, 0, pkt, 16, 4)
        // The checksum field must be zero while the header sum is taken because it covers itself.
        put16(pkt, 10, 0)
        put16(pkt, 10, ipChecksum(pkt, 0, 20))
        put16(pkt, 20, parsed.dstPort)
        put16(pkt, 22, parsed.srcPort)
        put16(pkt, 24, udpLen)
        // Zeroed before the UDP sum for the same reason.
        put16(pkt, 26, 0)
        System.arraycopy(dns, 0, pkt, 28, dns.size)
        // The pseudo-header uses the same swapped addresses written into the header.
        val csum = udpChecksum(parsed.dstIp, parsed.srcIp, pkt, 20, udpLen)
        put16(pkt, 26, csum)
        return pkt
    }

    private fun buildReplyV6(parsed: Parsed, dns: ByteArray): ByteArray {
        val udpLen = 8 + dns.size
        val total = 40 + udpLen
        val pkt = ByteArray(total)
        pkt[0] = 0x60.toByte()
        // Version 6, TrafficClass 0, FlowLabel 0
        put16(pkt, 4, udpLen)
        pkt[6] = PROTO_UDP.toByte()
        pkt[7] = 64
        System.arraycopy(parsed.dstIp, 0, pkt, 8, 16)
        System.arraycopy(parsed.srcIp, 0, pkt, 24, 16)
        put16(pkt, 40, parsed.dstPort)
        put16(pkt, 42, parsed.srcPort)
        put16(pkt, 44, udpLen)
        put16(pkt, 46, 0)
        System.arraycopy(dns, 0, pkt, 48, dns.size)
        val csum = udpChecksum(parsed.dstIp, parsed.srcIp, pkt, 40, udpLen)
        put16(pkt, 46, if (csum == 0) 0xFFFF else csum)
        return pkt
    }

    // ---------------------------------------------------------------------------------------
    // Prüfsummen-Helfer
    // ---------------------------------------------------------------------------------------
    private fun ipChecksum(data: ByteArray, off: Int, len: Int): Int = fold(sum16(data, off, len))

    /**
     * Sums the pseudo-header, made of both addresses as 16-bit words, the protocol and the UDP
     * length, then the UDP header and data; a result of 0 is sent as 0xFFFF because 0 means no
     * checksum in UDP.
     */
    private fun udpChecksum(src: ByteArray, dst: ByteArray, data: ByteArray, off: Int, len: Int): Int {
        var sum = 0L
        var i = 0
        while (i < src.size) { sum += (((src[i].toInt() and 0xFF) shl 8) or (src[i + 1].toInt() and 0xFF)).toLong(); i += 2 }
        i = 0
        while (i < dst.size) { sum += (((dst[i].toInt() and 0xFF) shl 8) or (dst[i + 1].toInt() and 0xFF)).toLong(); i += 2 }
        sum += PROTO_UDP.toLong()
        sum += len.toLong()
        sum += sum16(data, off, len)
        val folded = fold(sum)
        return if (folded == 0) 0xFFFF else folded
    }

    /**
     * An odd trailing byte is padded with a zero low byte: 0x12 0x34 0x56 sums to 0x1234 + 0x5600.
     */
    private fun sum16(data: ByteArray, off: Int, len: Int): Long {
        var sum = 0L
        var i = off
        val end = off + len
        while (i + 1 < end) { sum += (((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)).toLong(); i += 2 }
        if (i < end) sum += ((data[i].toInt() and 0xFF) shl 8).toLong()
        return sum
    }

    /**
     * Adds carries back in until the sum fits 16 bits, then inverts: 0x12345 folds to 0x2346 and
     * returns 0xDCB9.
     */
    private fun fold(sum0: Long): Int {
        var sum = sum0
        while ((sum shr 16) != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return ((sum.inv()) and 0xFFFF).toInt()
    }

    private fun u16(d: ByteArray, o: Int): Int = ((d[o].toInt() and 0xFF) shl 8) or (d[o + 1].toInt() and 0xFF)
    /**
     * Only the low 16 bits of v are written; higher bits are dropped.
     */
    private fun put16(d: ByteArray, o: Int, v: Int) { d[o] = (v ushr 8).toByte(); d[o + 1] = v.toByte() }
    private fun addAll16(out: ArrayList<Byte>, v: Int) { out.add((v ushr 8).toByte()); out.add(v.toByte()) }
}
