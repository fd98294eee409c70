package com.eldetra.app.data

/** Small string key-value store the app keeps its persistent values in. */
interface KeyValueStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun remove(key: String)
}
