// Stand-in for the Firebase Realtime Database SDK (not served by any registry): reads a path once
// through the database's REST form, <url>/<path>.json. The system property firebase.database.url,
// when set, replaces the app's URL (an http or file URL on this machine).
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import org.json.JSONTokener
import java.net.URL
import kotlin.concurrent.thread

class FirebaseDatabase private constructor(private val url: String) {
    fun getReference(path: String) = DatabaseReference(url.trimEnd('/') + "/" + path)

    companion object {
        @JvmStatic
        fun getInstance(url: String) = FirebaseDatabase(System.getProperty("firebase.database.url") ?: url)
    }
}

class DatabaseReference internal constructor(private val url: String) {
    private val listeners = mutableSetOf<ValueEventListener>()

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        listeners += listener
        val handler = Handler(Looper.getMainLooper())
        thread {
            try {
                val value = JSONTokener(URL("$url.json").readText()).nextValue()
                handler.post { if (listener in listeners) listener.onDataChange(DataSnapshot(value)) }
            } catch (e: Exception) {
                handler.post { if (listener in listeners) listener.onCancelled(DatabaseError(e.toString())) }
            }
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listeners -= listener
    }
}

class DataSnapshot internal constructor(json: Any?) {
    val value: Any? = if (json == JSONObject.NULL) null else json

    fun child(path: String) = DataSnapshot((value as? JSONObject)?.opt(path))
}

class DatabaseError internal constructor(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
