// Stand-in for the tun2socks library (a Go tunnel engine): only its latency probe, measured here with TCP connects.
package tun2socks

import com.google.gson.Gson
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

object Tun2socks {
    private const val TIMEOUT_MS = 2000

    /**
     * Connects `count` times to server:port and returns the JSON that LatencyModel reads (times in ms, -1 when no
     * connect succeeded), or null when the server name does not resolve.
     */
    @JvmStatic
    fun laten(server: String, count: Int, port: Int): String? {
        val address = try {
            InetAddress.getByName(server)
        } catch (e: Exception) {
            return null
        }
        val times = (1..count).mapNotNull {
            val start = System.nanoTime()
            try {
                Socket().use { it.connect(InetSocketAddress(address, port), TIMEOUT_MS) }
                (System.nanoTime() - start) / 1_000_000
            } catch (e: Exception) {
                null
            }
        }
        return Gson().toJson(mapOf(
            "avg" to (if (times.isEmpty()) -1 else times.average().toLong()).toString(),
            "c" to count.toString(),
            "ip" to address.hostAddress,
            "lost" to (count - times.size).toString(),
            "max" to (times.maxOrNull() ?: -1).toString(),
            "min" to (times.minOrNull() ?: -1).toString(),
            "p" to port.toString(),
            "url" to server
        ))
    }
}
