/*
 * Reports the active network's transport as a short label and whether it is a VPN. From API 23 on
 * it uses NetworkCapabilities, and below that the older NetworkInfo type codes. Both methods query
 * ConnectivityManager on every call and keep no state between calls.
 */
package com.solsabex.sdk.android.common

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build

class NetworkHelper {
    private val NETWORK_WIFI = "wifi"
    private val NETWORK_MOBILE = "mobile"
    private val NETWORK_BLUETOOTH = "bluetooth"
    private val NETWORK_ETHERNET = "ethernet"
    private val NETWORK_VPN = "vpn"
    /**
     * Returned when there is no active network or its transport is not one of those checked.
     */
    private val NETWORK_UNKNOW = "unknow"

    /**
     * Lint's permission check is suppressed here, but at runtime the calls still need the app to
     * hold the network-state permission.
     */
    @SuppressLint("MissingPermission")
    fun getNetworkType(context: Context): String {
        var netType: String = NETWORK_UNKNOW
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No active network, or no capabilities for it, yields "unknow".
            val network = connectivityManager.activeNetwork ?: return netType
            val nc = connectivityManager.getNetworkCapabilities(network) ?: return netType
            // The check order sets priority, so a network reporting both Wi-Fi and cellular
            // transports is labelled "wifi". A network whose only transport is VPN falls through
            // to "unknow".
            netType = when {
                nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NETWORK_WIFI
                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NETWORK_MOBILE
                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NETWORK_ETHERNET
                nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> NETWORK_BLUETOOTH
                else -> NETWORK_UNKNOW
            }
            return netType
        }

        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // A null NetworkInfo, or an unlisted type such as TYPE_VPN, leaves the label at "unknow".
        when(activeNetwork?.type) {
            ConnectivityManager.TYPE_WIFI -> {
                netType = NETWORK_WIFI
            }
            ConnectivityManager.TYPE_MOBILE -> {
                netType = NETWORK_MOBILE
            }
            ConnectivityManager.TYPE_ETHERNET -> {
                netType = NETWORK_ETHERNET
            }
            ConnectivityManager.TYPE_BLUETOOTH -> {
                netType = NETWORK_BLUETOOTH
            }
        }

        return netType
    }

    @SuppressLint("MissingPermission")
    fun isVpnNetwork(context: Context) : Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork
            network?.let {
                val nc = connectivityManager.getNetworkCapabilities(it)
                nc?.let {
                    return nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                }
            }

            // Reached when there is no active network or it has no capabilities; both count as not
            // VPN.
            return  false
        }

        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo

        // A null NetworkInfo compares unequal to TYPE_VPN, so this returns false when offline.
        return  activeNetwork?.type == ConnectivityManager.TYPE_VPN
    }
}
