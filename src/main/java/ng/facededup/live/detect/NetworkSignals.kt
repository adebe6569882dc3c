/*
 * Builds a JSON object of network signals: whether the device is online, the connection type,
 * whether a VPN is suspected, the carrier name and whether a proxy is suspected. Each value comes
 * from a read-only query to a system service or a JVM property. If anything throws, collection
 * stops and the entries already put are returned.
 */
package ng.facededup.live.detect

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import org.json.JSONObject

/**
 * Collects basic network signals (connection type, online, carrier, proxy, VPN)
 * from read-only system service queries.
 */
object NetworkSignals {
    fun collect(context: Context): JSONObject = JSONObject().apply {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // On API 23 and later, the capabilities of the active network are used; otherwise the
            // deprecated NetworkInfo path is taken.
            if (Build.VERSION.SDK_INT >= 23 && cm != null) {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                put("online", caps != null)
                val type = when {
                    caps == null -> "none"
                    // Wi-Fi is tested before cellular, so a network reporting both transports is
                    // recorded as "wifi".
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                    else -> "other"
                }
                put("connection_type", type)
                // This key is only written on this branch and is absent on older API levels.
                put("vpn_suspected", caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false)
            } else {
                @Suppress("DEPRECATION")
                val ni = cm?.activeNetworkInfo
                put("online", ni?.isConnected == true)
                @Suppress("DEPRECATION") val t = ni?.type
                put("connection_type", when (t) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_MOBILE -> "cellular"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    null -> "none"
                    else -> "other"
                })
            }
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // The carrier key is left out when the operator name is blank or unavailable.
            tm?.networkOperatorName?.let { if (it.isNotBlank()) put("carrier", it) }
            // Only the JVM property is checked, so a proxy configured elsewhere goes unreported.
            val proxy = System.getProperty("http.proxyHost") ?: ""
            put("proxy_suspected", proxy.isNotEmpty())
        } catch (_: Throwable) { /* best-effort; keeps whatever was collected */ }
    }
}
