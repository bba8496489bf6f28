package encrypt

import android.net.Uri
import android.util.Base64
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager

/**
 * Imports the server list: Base64 text of one `ss://<Base64 of method:password>@host:port#name`
 * line per server, each becoming a profile named by the part after '#'.
 */
fun aesData(servers: String) {
    val lines = Base64.decode(servers, Base64.DEFAULT).toString(Charsets.UTF_8).split("\n")
    for (line in lines.map { it.trim() }.filter { it.isNotEmpty() }) {
        val (server, name) = line.removePrefix("ss://").split("#", limit = 2)
        val (userInfo, address) = server.split("@", limit = 2)
        val (method, password) = Base64.decode(userInfo, Base64.DEFAULT).toString(Charsets.UTF_8).split(":", limit = 2)
        ProfileManager.createProfile(Profile(name = Uri.decode(name), host = address.substringBeforeLast(':'),
            remotePort = address.substringAfterLast(':').toInt(), method = method, password = password))
    }
}
