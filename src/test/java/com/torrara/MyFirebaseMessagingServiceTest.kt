/*
 * Checks what MyFirebaseMessagingService logs under its tag for three intents shaped like Firebase
 * Messaging's: a data message with a notification body, a message with no data, and a new token.
 * deliver clears ShadowLog first, so each call returns only the lines of its own delivery.
 */
package com.torrara

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

class MyFirebaseMessagingServiceTest : AppTest() {
    /** Hands the service an intent as Firebase Messaging delivers it, and returns what it logged. */
    private fun deliver(action: String, vararg extras: Pair<String, String>): List<String> {
        ShadowLog.clear()
        val intent = Intent(action)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        Robolectric.setupService(MyFirebaseMessagingService::class.java).handleIntent(intent)
        return ShadowLog.getLogsForTag("MyFirebaseMsgService").map { it.msg }
    }

    @Test
    fun messagesAndTokensAreLogged() {
        val receive = "com.google.android.c2dm.intent.RECEIVE"
        // gcm.n.e set to 1 marks the extras as a notification, so gcm.n.body becomes its body
        // while server stays in the data payload.
        assertEquals(listOf("From: 1234", "Message data payload: {server=DE-1}", "Message Notification Body: Hello"),
            deliver(receive, "from" to "1234", "server" to "DE-1", "gcm.n.e" to "1", "gcm.n.body" to "Hello"))
        assertEquals(listOf("From: 1234"), deliver(receive, "from" to "1234"))
        assertEquals(listOf("Refreshed token: abc", "sendRegistrationTokenToServer(abc)"),
            deliver("com.google.firebase.messaging.NEW_TOKEN", "token" to "abc"))
    }
}
