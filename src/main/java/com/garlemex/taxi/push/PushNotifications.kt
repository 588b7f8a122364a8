package com.garlemex.taxi.push

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Canal de avisos y token push del usuario (campo fcmToken de "users"). */
object PushNotifications {
    const val CHANNEL_ID = "intu_rides"

    fun createChannel(context: Context) {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH).setName("Viajes").build(),
        )
    }

    suspend fun registerToken() {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val token = FirebaseMessaging.getInstance().token.await()
        userDoc(uid).set(mapOf("fcmToken" to token), SetOptions.merge()).await()
    }

    suspend fun unregisterToken() {
        FirebaseAuth.getInstance().currentUser?.uid?.let {
            userDoc(it).set(mapOf("fcmToken" to FieldValue.delete()), SetOptions.merge()).await()
        }
        FirebaseMessaging.getInstance().deleteToken().await()
    }

    private fun userDoc(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid)
}
