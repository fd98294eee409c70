/*
 * Runs the sing-box core through libbox's CommandServer. start sets up libbox once, creates the
 * server with a stop handler and a SingBoxPlatformInterface, starts it, and then loads the built
 * config; stop closes the service and then the server. The intentionalStop flag is shared with the
 * handler's serviceStop callback and tells a stop requested through stop() apart from one the core
 * makes on its own. Only the latter publishes an error to JipJipTunnelState and notifies the host.
 * That error is the redacted last matching line of box.log, or a fixed redacted message.
 */
package com.eldetra.app.jipjip.vpn

import android.content.Context
import android.util.Log

import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.diagnostics.Redaction

import java.io.File
import java.io.RandomAccessFile

import libbox.CommandServer
import libbox.CommandServerHandler
import libbox.Libbox
import libbox.OverrideOptions
import libbox.SetupOptions
import libbox.SystemProxyStatus

/**
 * 真实内核的 core。
 *
 * 对接 CommandServer 生命周期
 * （newCommandServer → start → startOrReloadService；停止 closeService → close），
 * 平台回调走 SingBoxPlatformInterface。
 */
class SingBoxTunnelCore : TunnelCore {

    private companion object {
        const val TAG = "SingBoxTunnelCore"
        /**
         * Lives in the companion and is shared by all instances, so later starts skip setup. It is
         * set only after Libbox.setup returns, so a setup that throws is retried on the next
         * start.
         */
        @Volatile private var setupDone = false
    }

    override fun isReal(): Boolean = true

    private var commandServer: CommandServer? = null
    private var host: TunnelHost? = null
    /**
     * Volatile because serviceStop may read it on a different thread from the one that sets it.
     */
    @Volatile private var intentionalStop = false  // 区分主动停止与内核自行停止

    /**
     * On any Throwable it logs, publishes the redacted message, calls stop() to release a partly
     * started server, and returns false; on success it clears the last error and returns true.
     */
    override fun start(host: TunnelHost, config: RuntimeConnectConfig): Boolean {
        // Set before the server exists so that serviceStop can reach the host even if the core
        // stops during startup.
        this.host = host
        intentionalStop = false
        return try {
            ensureSetup(host)
            val platform = SingBoxPlatformInterface(host)
            // 内核停止时的回调
            val server = Libbox.newCommandServer(object : CommandServerHandler {
                override fun serviceStop() {
                    if (intentionalStop) return // 主动停止不误报
                    val currentHost = this@SingBoxTunnelCore.host
                    // 内核 box.log 的失败原因，脱敏后上报
                    val realError = currentHost?.let { readLastBoxLogError(it.systemContext()) }
                        ?: Redaction.redactErrorText("sing-box service stopped")
                    // Written before onCoreStopped so the error text is already in place when the
                    // host reacts.
                    JipJipTunnelState.lastErrorText.value = realError
                    currentHost?.onCoreStopped("sing-box service stopped")
                }
                override fun serviceReload() { }
                override fun getSystemProxyStatus(): SystemProxyStatus? = null
                override fun setSystemProxyEnabled(isEnabled: Boolean) { }
                override fun writeDebugMessage(message: String?) { }
            }, platform)
            commandServer = server
            server.start()

            // Auto redirect is off and the package include and exclude lists are empty.
            val override = OverrideOptions().apply {
                autoRedirect = false
                includePackage = StringList(emptyList())
                excludePackage = StringList(emptyList())
            }
            server.startOrReloadService(SingBoxConfig.build(config), override)
            JipJipTunnelState.lastErrorText.value = null
            true
        } catch (e: Throwable) {
            Log.e(TAG, "sing-box start failed: ${e.message}")
            JipJipTunnelState.lastErrorText.value = Redaction.redactErrorText(e.message)
            // stop() sets intentionalStop first, so closing the server here is not reported a
            // second time through serviceStop.
            stop()
            false
        }
    }

    /**
     * 从内核 box.log 尾部 8KB 提取最后一条含 error/failed/fatal/handshake/timeout 的行，脱敏后返回。
     */
    private fun readLastBoxLogError(ctx: Context): String? = runCatching {
        val f = File(File(ctx.filesDir, "sing-box"), "box.log")
        if (!f.exists() || f.length() == 0L) return@runCatching null
        val tail = 8192L
        // Reads at most the last 8192 bytes: a 20000-byte log starts at 11808, and a 3000-byte log
        // starts at 0 and is read whole.
        val start = (f.length() - tail).coerceAtLeast(0L)
        val buf = RandomAccessFile(f, "r").use { raf ->
            raf.seek(start)
            val bytes = ByteArray((f.length() - start).toInt())
            raf.readFully(bytes)
            bytes
        }
        // Decoded with the default charset. The tail can begin mid-line, so its first line may be
        // partial.
        val last = String(buf).lineSequence()
            .filter { it.contains("error", true) || it.contains("failed", true) ||
                      it.contains("fatal", true) || it.contains("handshake", true) ||
                      it.contains("timeout", true) }
            .lastOrNull()
        last?.let { Redaction.redactErrorText(it) }
    }.getOrNull()

    /**
     * Each close runs in its own runCatching, so a failing closeService still lets close run. A
     * second call finds null fields and does nothing.
     */
    override fun stop() {
        intentionalStop = true  // 主动停止，关闭时的 serviceStop 回调不误报
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        host = null
    }

    /** 一次性初始化：base/working/temp 三路径。 */
    private fun ensureSetup(host: TunnelHost) {
        if (setupDone) return
        val ctx = host.systemContext()
        // 工作目录放私有 files 下，缓存放 cacheDir。
        val workingDir = File(ctx.filesDir, "sing-box").apply { mkdirs() }
        val options = SetupOptions().apply {
            basePath = ctx.filesDir.absolutePath
            workingPath = workingDir.absolutePath
            tempPath = ctx.cacheDir.absolutePath
            fixAndroidStack = true
        }
        Libbox.setup(options)
        setupDone = true
    }

}
