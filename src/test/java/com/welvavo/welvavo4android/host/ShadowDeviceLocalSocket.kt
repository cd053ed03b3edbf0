package com.welvavo.welvavo4android.host

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Local (Unix domain) sockets in the FILESYSTEM namespace as on a device, over the JDK's Unix domain channels;
 * Robolectric has none. A name longer than a socket path may be (Robolectric's data dirs are) is reached through a
 * short link to its folder, so the socket file still lies at the name. Registered in robolectric.properties.
 */
@Implements(LocalSocket::class)
class ShadowDeviceLocalSocket {
    var channel: SocketChannel? = null
    private var server: ServerSocketChannel? = null
    private val fd = FileDescriptor()

    @Implementation
    fun connect(endpoint: LocalSocketAddress) {
        channel = SocketChannel.open(hostAddress(endpoint))
    }

    @Implementation
    fun bind(endpoint: LocalSocketAddress) {
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(hostAddress(endpoint))
        bound[fd] = server!!
    }

    @Implementation
    fun getFileDescriptor(): FileDescriptor = fd

    @Implementation
    fun getInputStream(): InputStream = Channels.newInputStream(channel ?: throw IOException("not connected"))

    @Implementation
    fun getOutputStream(): OutputStream = Channels.newOutputStream(channel ?: throw IOException("not connected"))

    @Implementation
    fun close() {
        channel?.close()
        server?.close()
        bound.remove(fd)
    }

    companion object {
        val bound = ConcurrentHashMap<FileDescriptor, ServerSocketChannel>()
        private val links = ConcurrentHashMap<Path, Path>()

        private fun hostAddress(endpoint: LocalSocketAddress): UnixDomainSocketAddress {
            if (endpoint.namespace != LocalSocketAddress.Namespace.FILESYSTEM) throw IOException("only FILESYSTEM names here")
            val path = Path.of(endpoint.name)
            if (endpoint.name.length < 100) return UnixDomainSocketAddress.of(path)
            val link = links.getOrPut(path.parent) {
                Files.createTempDirectory("ls").resolve("d").also {
                    Files.createSymbolicLink(it, path.parent)
                    it.toFile().deleteOnExit()
                    it.parent.toFile().deleteOnExit()
                }
            }
            return UnixDomainSocketAddress.of(link.resolve(path.fileName))
        }
    }
}

/** The server side of ShadowDeviceLocalSocket: made from the file descriptor of a bound LocalSocket. */
@Implements(LocalServerSocket::class)
class ShadowDeviceLocalServerSocket {
    private lateinit var server: ServerSocketChannel

    @Implementation
    fun __constructor__(fd: FileDescriptor) {
        server = ShadowDeviceLocalSocket.bound[fd] ?: throw IOException("socket not bound")
    }

    @Implementation
    fun accept(): LocalSocket = LocalSocket().also {
        Shadow.extract<ShadowDeviceLocalSocket>(it).channel = server.accept()
    }

    @Implementation
    fun close() {
        server.close()
    }
}
