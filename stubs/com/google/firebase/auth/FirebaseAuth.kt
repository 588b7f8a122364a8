// Stand-in for Firebase Auth: users kept in memory, keyed by Google ID token subject or phone number.
package com.google.firebase.auth

import android.net.Uri
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.taskOf
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val accounts = HashMap<String, FirebaseUser>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signOut() = setUser(null)

    /**
     * The Task is complete before it is returned, unlike Firebase, which finishes it after a
     * server call. State listeners also run at once on the calling thread, not on the main thread.
     */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = taskOf {
        val key = credential.key()
        val user = synchronized(accounts) { accounts.getOrPut(key) { FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28)) } }
        credential.fill(user)
        setUser(user)
        AuthResult(user)
    }

    internal fun link(user: FirebaseUser, credential: AuthCredential): Task<AuthResult> = taskOf {
        val key = credential.key()
        synchronized(accounts) {
            if (accounts[key].let { it != null && it !== user }) {
                throw FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already associated with a different user account.")
            }
            accounts[key] = user
        }
        credential.fill(user)
        AuthResult(user)
    }

    private fun setUser(user: FirebaseUser?) {
        currentUser = user
        listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

class FirebaseUser internal constructor(val uid: String) {
    var phoneNumber: String? = null
        internal set
    var email: String? = null
        internal set
    var displayName: String? = null
        internal set
    var photoUrl: Uri? = null
        internal set
    var isEmailVerified = false
        internal set
    val providerData = CopyOnWriteArrayList<UserInfo>()

    // No mail leaves the device: the stand-in prints it and counts the address as verified.
    fun sendEmailVerification(): Task<Void?> = taskOf {
        val to = email ?: throw FirebaseAuthException("ERROR_MISSING_EMAIL", "This user has no e-mail address.")
        println("[FirebaseAuth stand-in] verification e-mail sent to $to")
        isEmailVerified = true
        null
    }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = FirebaseAuth.getInstance().link(this, credential)
}

class UserInfo internal constructor(val providerId: String)

class AuthResult internal constructor(val user: FirebaseUser?)

abstract class AuthCredential internal constructor() {
    internal abstract fun key(): String
    internal abstract fun fill(user: FirebaseUser)
}

object GoogleAuthProvider {
    /**
     * The access token is ignored, and a null ID token fails at sign-in, while Firebase accepts a
     * credential built from an access token alone.
     */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = object : AuthCredential() {
        // The token's payload is read when it is a JWT; any other token is its own subject.
        val claims = runCatching {
            JSONObject(String(Base64.decode(idToken!!.split(".")[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrDefault(JSONObject())

        override fun key() = "google.com:" + claims.optString("sub", idToken
            ?: throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential has no ID token."))

        override fun fill(user: FirebaseUser) {
            if (user.providerData.none { it.providerId == "google.com" }) user.providerData += UserInfo("google.com")
            user.email = user.email ?: claims.optString("email").ifBlank { null }
            user.displayName = user.displayName ?: claims.optString("name").ifBlank { null }
            user.photoUrl = user.photoUrl ?: claims.optString("picture").ifBlank { null }?.let(Uri::parse)
        }
    }
}

object PhoneAuthProvider {
    private val sent = ConcurrentHashMap<String, Pair<String, String>>()

    // No SMS leaves the device: the code is printed to stdout. The Task holds the verification id.
    @JvmStatic
    fun verifyPhoneNumber(phoneNumber: String): Task<String> {
        val code = "%06d".format(Random.nextInt(1_000_000))
        val verificationId = UUID.randomUUID().toString()
        sent[verificationId] = phoneNumber to code
        println("[FirebaseAuth stand-in] SMS to $phoneNumber: code $code")
        return Tasks.forResult(verificationId)
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): AuthCredential = object : AuthCredential() {
        override fun key(): String {
            val (phone, code) = sent[verificationId]
                ?: throw FirebaseAuthInvalidCredentialsException("ERROR_SESSION_EXPIRED", "The sms code has expired.")
            if (code != smsCode) throw FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is invalid.")
            return "phone:$phone"
        }

        override fun fill(user: FirebaseUser) {
            if (user.providerData.none { it.providerId == "phone" }) user.providerData += UserInfo("phone")
            user.phoneNumber = sent[verificationId]?.first
        }
    }
}

open class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class FirebaseAuthUserCollisionException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)
