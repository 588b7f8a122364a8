// Stand-in for Google Sign-In: the chooser's result Intent carries the account in extras
// "idToken", "email", "displayName"; without an id token it fails with extra "statusCode" (default: cancelled).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object GoogleSignIn {
    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val idToken = data?.getStringExtra("idToken")
            ?: return Tasks.forException(ApiException(Status(data?.getIntExtra("statusCode", GoogleSignInStatusCodes.SIGN_IN_CANCELLED) ?: GoogleSignInStatusCodes.SIGN_IN_CANCELLED)))
        val account = GoogleSignInAccount(idToken, data.getStringExtra("email"), data.getStringExtra("displayName"))
        lastAccount = account
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
            .setClassName(context.packageName, "com.google.android.gms.auth.api.signin.SignInActivity")
            .putExtra("serverClientId", options.serverClientId)
            .putExtra("requestEmail", options.requestEmail)

    /**
     * Only clears the last account and completes at once, while the library's client signs out
     * through Play services.
     */
    fun signOut(): Task<Void?> {
        GoogleSignIn.lastAccount = null
        return Tasks.forResult(null)
    }
}

class GoogleSignInOptions private constructor(internal val serverClientId: String?, internal val requestEmail: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var requestEmail = options.requestEmail

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = apply { requestEmail = true }

        fun build() = GoogleSignInOptions(serverClientId, requestEmail)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}

/**
 * Holds only the ID token, e-mail and display name; the library's account also gives the id, photo
 * URL and granted scopes.
 */
class GoogleSignInAccount internal constructor(val idToken: String?, val email: String?, val displayName: String?)

object GoogleSignInStatusCodes {
    const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getStatusCodeString(statusCode: Int): String =
        if (statusCode == SIGN_IN_CANCELLED) "SIGN_IN_CANCELLED" else CommonStatusCodes.getStatusCodeString(statusCode)
}
