// Stand-in for libbox, the sing-box core's mobile bindings (served by no registry): it reads the
// configuration, opens the TUN and protects a socket through the platform, and moves no packets.
package libbox

import android.os.ParcelFileDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.concurrent.thread

/**
 * Imitates the libbox setup and command-server entry points: setup stores a working directory, and
 * startOrReloadService closes any earlier service, then parses the JSON configuration and requires
 * a type on every inbound and outbound. It then asks the platform to open a TUN built from the
 * first tun inbound's IPv4 prefixes and, when the route sets auto_detect_interface, passes the
 * platform one unused socket. It then polls /proc/self/fd every 200 ms and calls the handler's
 * serviceStop once that descriptor's link changes or disappears.
 */
object Libbox {
    /** Relative log outputs of a configuration are written under this directory. */
    @Volatile
    internal var workingPath: String = "."

    fun setup(options: SetupOptions) {
        File(options.workingPath).mkdirs()
        workingPath = options.workingPath
    }

    fun newCommandServer(handler: CommandServerHandler, platform: PlatformInterface): CommandServer =
        CommandServer(handler, platform)
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
}

class OverrideOptions {
    var autoRedirect = false
    var includePackage: StringIterator? = null
    var excludePackage: StringIterator? = null
}

interface CommandServerHandler {
    fun serviceStop()
    fun serviceReload()
    fun getSystemProxyStatus(): SystemProxyStatus?
    fun setSystemProxyEnabled(isEnabled: Boolean)
    fun writeDebugMessage(message: String?)
}

interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun autoDetectInterfaceControl(fd: Int)
    fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun localDNSTransport(): LocalDNSTransport?
    fun clearDNSCache()
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun sendNotification(notification: Notification)
    fun systemCertificates(): StringIterator
    fun underNetworkExtension(): Boolean
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun useProcFS(): Boolean
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface LocalDNSTransport

class ConnectionOwner

class WIFIState

class Notification

class SystemProxyStatus

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var addresses: StringIterator? = null
    var flags = 0
}

class StringBox(val value: String?)

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

/** The tun inbound as the platform sees it; the DNS address is the one after the tun's own. */
class TunOptions internal constructor(
    val mtu: Int,
    private val addresses: List<RoutePrefix>,
    private val routes: List<RoutePrefix>,
    val autoRoute: Boolean,
) {
    val inet4Address: RoutePrefixIterator get() = iteratorOf(addresses)
    val inet4RouteAddress: RoutePrefixIterator get() = iteratorOf(routes)
    val dnsServerAddress: StringBox?
        get() = addresses.firstOrNull()?.let { first ->
            val bytes = InetAddress.getByName(first.address()).address
            bytes[bytes.size - 1]++
            StringBox(InetAddress.getByAddress(bytes).hostAddress)
        }

    private fun iteratorOf(list: List<RoutePrefix>) = object : RoutePrefixIterator {
        private val iterator = list.iterator()
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): RoutePrefix = iterator.next()
    }
}

class CommandServer internal constructor(
    private val handler: CommandServerHandler,
    private val platform: PlatformInterface,
) {
    private var service: BoxService? = null

    /** The real server opens a command socket for client apps; this stand-in has none. */
    fun start() {}

    /** Parses [configContent] (a bad one throws) and brings its tun inbound up. */
    fun startOrReloadService(configContent: String, options: OverrideOptions) {
        closeService()
        // The options argument is never read, so includePackage, excludePackage and autoRedirect
        // do not reach the TUN, unlike libbox, which applies these overrides to the tun inbound.
        service = BoxService(Json.parseToJsonElement(configContent).jsonObject, platform, handler).apply { start() }
    }

    fun closeService() {
        service?.close()
        service = null
    }

    fun close() = closeService()
}

private class BoxService(
    private val config: JsonObject,
    private val platform: PlatformInterface,
    private val handler: CommandServerHandler,
) {
    @Volatile
    private var closed = false
    private val logFile = config["log"]?.jsonObject?.get("output")?.jsonPrimitive?.content
        ?.let { File(Libbox.workingPath).resolve(it) }

    fun start() {
        val tun = objects("inbounds").firstOrNull { it["type"]?.jsonPrimitive?.content == "tun" }
        // Outbounds are only checked: no packets move.
        objects("outbounds")
        val fd = tun?.let { platform.openTun(tunOptions(it)) }
        if (config["route"]?.jsonObject?.get("auto_detect_interface")?.jsonPrimitive?.boolean == true) {
            // Every outbound socket is handed to the platform before it dials; this one never dials.
            DatagramSocket().use { socket ->
                ParcelFileDescriptor.fromDatagramSocket(socket).use { platform.autoDetectInterfaceControl(it.fd) }
            }
        }
        if (fd != null) watch(fd)
    }

    fun close() {
        closed = true
    }

    private fun objects(key: String): List<JsonObject> =
        config[key]?.jsonArray.orEmpty().mapIndexed { i, element ->
            element.jsonObject.also { require(it["type"] != null) { "$key[$i]: missing type" } }
        }

    private fun tunOptions(tun: JsonObject): TunOptions {
        fun prefixes(key: String) = tun[key]?.jsonArray.orEmpty()
            .map { it.jsonPrimitive.content }
            .filter { '.' in it }
            .map { RoutePrefix(it.substringBefore('/'), it.substringAfter('/', "32").toInt()) }
        return TunOptions(
            mtu = tun["mtu"]?.jsonPrimitive?.int ?: 0,
            addresses = prefixes("address"),
            routes = prefixes("route_address"),
            autoRoute = tun["auto_route"]?.jsonPrimitive?.boolean ?: false,
        )
    }

    /** The core stops by itself once its TUN descriptor is closed or points elsewhere. */
    private fun watch(fd: Int) {
        val link = Paths.get("/proc/self/fd/$fd")
        val target = runCatching { Files.readSymbolicLink(link) }.getOrNull() ?: return
        thread(isDaemon = true, name = "libbox-tun-$fd") {
            while (!closed) {
                Thread.sleep(200)
                if (!closed && runCatching { Files.readSymbolicLink(link) }.getOrNull() != target) {
                    closed = true
                    runCatching { logFile?.appendText("ERROR tun: device closed\n") }
                    handler.serviceStop()
                }
            }
        }
    }
}
