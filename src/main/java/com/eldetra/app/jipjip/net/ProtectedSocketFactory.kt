package com.eldetra.app.jipjip.net

import android.util.Log
import com.eldetra.app.jipjip.vpn.JipJipSocketProtector
import java.net.InetAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * Фабрика сокетов, которая пытается защитить каждый сокет, созданный без аргументов, через
 * текущий протектор [JipJipSocketProtector], чтобы собственный трафик приложения шёл мимо
 * туннеля. Отказ защиты не блокирует запрос: сокет используется как есть (через туннель).
 */
internal class ProtectedSocketFactory(
    private val delegate: SocketFactory = SocketFactory.getDefault(),
    /** Протектор запрашивается заново для каждого нового сокета. */
    private val protector: () -> JipJipSocketProtector.Protector? = { JipJipSocketProtector.current },
) : SocketFactory() {

    override fun createSocket(): Socket {
        // The socket is still unconnected here, so protection applies before any traffic is sent.
        val socket = delegate.createSocket()
        val current = protector()
        // Отказ или ошибка защиты не блокирует запрос, только пишется в лог.
        val protected = runCatching { current?.protect(socket) }.getOrNull()
        if (protected == false) {
            Log.w(TAG, "socket protection was refused; this request will use the tunnel")
        }
        return socket
    }

    // These overloads return sockets from the delegate without calling the protector, so only the
    // no-argument form is protected.
    override fun createSocket(host: String?, port: Int): Socket =
        delegate.createSocket(host, port)

    override fun createSocket(
        host: String?,
        port: Int,
        localHost: InetAddress?,
        localPort: Int,
    ): Socket = delegate.createSocket(host, port, localHost, localPort)

    override fun createSocket(host: InetAddress?, port: Int): Socket =
        delegate.createSocket(host, port)

    override fun createSocket(
        address: InetAddress?,
        port: Int,
        localAddress: InetAddress?,
        localPort: Int,
    ): Socket = delegate.createSocket(address, port, localAddress, localPort)

    private companion object {
        const val TAG = "JipJipSession"
    }
}
