// Stand-in for the shadowsocks core library's DataStore (not served by any registry): the current
// profile and a public preference store, in memory, that tells its listeners of each change.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}

class PublicStore : PreferenceDataStore() {
    private val values = mutableMapOf<String, String?>()
    private val listeners = mutableSetOf<OnPreferenceDataStoreChangeListener>()

    override fun getString(key: String, defValue: String?) = values[key] ?: defValue

    override fun putString(key: String, value: String?) {
        values[key] = value
        for (listener in listeners.toList()) listener.onPreferenceDataStoreChanged(this, key)
    }

    fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners += listener
    }

    fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) {
        listeners -= listener
    }
}

object DataStore {
    var profileId = 0L
    val publicStore = PublicStore()
}
