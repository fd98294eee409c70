/*
 * Defines a closed set of four icon constants that carry no data.
 */
package com.eldetra.app.jipjip.ui

enum class NavIcon { HOME, SERVERS, ACCOUNT, DEBUG }
