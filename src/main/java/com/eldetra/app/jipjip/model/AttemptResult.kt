/*
 * Lists the four outcomes a connection attempt can record, including an in-progress state.
 */
package com.eldetra.app.jipjip.model

enum class AttemptResult { SUCCESS, FAILURE, CANCELLED, IN_PROGRESS }
