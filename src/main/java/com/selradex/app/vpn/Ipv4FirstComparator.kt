package com.selradex.app.vpn

import java.net.Inet6Address
import java.net.InetAddress

// Reihenfolge erzwingen: Zuerst IPv4, dann IPv6.
class Ipv4FirstComparator : Comparator<InetAddress> {
    override fun compare(a: InetAddress, b: InetAddress): Int {
        return (a is Inet6Address).compareTo(b is Inet6Address)
    }
}
