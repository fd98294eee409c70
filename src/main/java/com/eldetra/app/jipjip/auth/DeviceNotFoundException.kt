/*
 * Declared by revokeDevice for a device that is not found, with the fixed message
 * device_not_found.
 */
package com.eldetra.app.jipjip.auth

class DeviceNotFoundException : Exception("device_not_found")
