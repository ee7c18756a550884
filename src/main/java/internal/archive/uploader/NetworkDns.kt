/*
 * Resolves hostnames through the given Android Network's own resolver.
 */
package internal.archive.uploader

import android.net.Network

import okhttp3.Dns

class NetworkDns(private val network: Network): Dns {
    override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
}
