package com.eldetra.app.jipjip.ui

/**
 * Why the delete-account confirmation failed.
 */
enum class DeleteError { WRONG_PASSWORD, FAILED }
