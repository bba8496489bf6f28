// Stand-in for the shadowsocks core library's profiles (not served by any registry): kept in memory.
package com.github.shadowsocks.database

class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "",
) {
    /**
     * This stub joins host and port as they stand, unlike the library, which brackets IPv6 hosts.
     */
    val formattedName get() = if (name.isNullOrEmpty()) "$host:$remotePort" else name!!
}

object ProfileManager {
    private val profiles = mutableListOf<Profile>()
    private var nextId = 1L

    fun createProfile(profile: Profile): Profile {
        profile.id = nextId++
        profiles += profile
        return profile
    }

    fun getProfile(id: Long) = profiles.firstOrNull { it.id == id }

    fun getAllProfiles(): List<Profile>? = profiles.toList().ifEmpty { null }

    fun clear() = profiles.clear()
}
