package com.selradex.app.vpn

import java.net.Inet6Address
import java.net.InetAddress

// Reihenfolge erzwingen: Zuerst IPv4, dann IPv6.
class DnsVpnServiceDetectSystemDnsInlinedSortedByClosure<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return ((a as InetAddress) is Inet6Address).compareTo((b as InetAddress) is Inet6Address)
    }
}
