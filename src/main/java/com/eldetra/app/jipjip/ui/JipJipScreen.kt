/*
 * Lists the four screens the UI state can select; NODES keeps the server sheet expanded.
 */
package com.eldetra.app.jipjip.ui

enum class JipJipScreen { HOME, NODES, ACCOUNT, DIAGNOSTICS }
