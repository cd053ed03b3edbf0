// Stand-in for the tun2socks library (a Go tunnel engine): its latency probe, measured here with TCP connects, and
// the engine's start and stop over the VPN's tun device. The tunnel itself is a device: no packets pass here; a start
// only checks that the node of the config is reachable.
package tun2socks

import com.google.gson.Gson
import org.json.JSONObject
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

    @Volatile
    private var running = false

    /**
     * Starts the engine on the tun device [fd] with the tunnel's config (the init info JSON, node in "proxy" as
     * host:port). Returns "" once started, else the error.
     */
    @JvmStatic
    @Synchronized
    fun startTunnel(fd: Int, config: String): String {
        if (fd < 0) return "无效的虚拟网卡"
        if (running) return "加速通道已在运行"
        val proxy = try {
            JSONObject(config).getString("proxy")
        } catch (e: Exception) {
            return "加速配置无效"
        }
        try {
            Socket().use {
                it.connect(InetSocketAddress(proxy.substringBeforeLast(':'), proxy.substringAfterLast(':').toInt()), TIMEOUT_MS)
            }
        } catch (e: Exception) {
            return "连接加速节点失败"
        }
        running = true
        return ""
    }

    @JvmStatic
    @Synchronized
    fun stopTunnel() {
        running = false
    }
}
