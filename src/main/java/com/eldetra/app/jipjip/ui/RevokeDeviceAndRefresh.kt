package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.auth.DeviceNotFoundException
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.JipJipDeviceInfo
import com.eldetra.app.jipjip.config.ConnectConfigError
import kotlinx.coroutines.CancellationException

/**
 * Revoke a signed-in device and refresh the device list. Revoking the current
 * device also disconnects the VPN, runs the local cleanup action and signs out.
 */
internal suspend fun revokeDeviceAndRefresh(
    model: JipJipViewModel,
    auth: JipJipAuthGateway,
    device: JipJipDeviceInfo,
) {
    // Every path clears revokingDeviceId so the row never stays stuck in its removing state.
    try {
        auth.revokeDevice(device.id)
        if (device.isCurrent) {
            // Local teardown is best effort; failures must not block the sign-out.
            runCatching { model.engine.disconnect() }
            runCatching { model.cleanupAction() }
            // This device is the one revoked, so the list is not refetched; the flags are cleared
            // first, then signOut runs.
            model._state.value = model._state.value.copy(devicesLoading = false, revokingDeviceId = null)
            model.signOut()
            return
        }
        val devices = auth.fetchDevices()
        // Revoked rows stay in the list but take no slot, e.g. 3 devices with 1 revoked reads "2
        // of N".
        val activeDeviceCount = devices.count { !it.revoked }
        model._state.value = model._state.value.copy(
            devices = devices,
            revokingDeviceId = null,
            devicesNotice = "Device removed. $activeDeviceCount of ${model._state.value.entitlement.maxDevices} device slots in use.",
        )
    } catch (_: DeviceNotFoundException) {
        // Treated as done: the list is fetched again, and if that fails too the current list is
        // kept.
        val refreshedDevices = runCatching { auth.fetchDevices() }.getOrElse { model._state.value.devices }
        model._state.value = model._state.value.copy(
            devices = refreshedDevices,
            revokingDeviceId = null,
            devicesNotice = "That device was already removed.",
        )
    } catch (_: ConnectConfigError.AuthRequired) {
        model._state.value = model._state.value.copy(revokingDeviceId = null)
        model.handleSessionExpired("device-revoke-401")
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        // Fixed copy; the exception message is not shown.
        model._state.value = model._state.value.copy(
            devicesError = "Couldn't remove that device. Try again.",
            revokingDeviceId = null,
        )
    }
}
