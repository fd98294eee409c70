package com.eldetra.app.jipjip.model

/** Health of a node as seen by the user. */
enum class NodeHealth { HEALTHY, DEGRADED, OFFLINE, UNKNOWN }
