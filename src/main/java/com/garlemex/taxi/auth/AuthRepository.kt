package com.garlemex.taxi.auth

import com.garlemex.taxi.ApiHosts
import android.content.Context
import android.net.Uri
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException

data class UserProfile(
    val firstName: String = "",
    val lastName: String = "",
    val birthdate: String = "",
    val number: String = "",
    val email: String = "",
    val photoUrl: String = "",
    val isDriverMode: Boolean = false,
    val isAdmin: Boolean = false,
)

data class DriverProfile(
    val vehicleType: String = "",
    val vehicleBrand: String = "",
    val vehicleModel: String = "",
    val vehicleYear: String = "",
    val licensePlate: String = "",
    val driverLicenseNumber: String = "",
    val documentNumber: String = "",
    // pending, approved, rejected o suspended (lo decide el administrador)
    val status: String = "pending",
)

/** Sesión (Google / teléfono) y perfil del usuario en Firestore ("users", "drivers"). */
class AuthRepository {
    private val auth = FirebaseAuth.getInstance()
    private val users = FirebaseFirestore.getInstance().collection("users")
    private val drivers = FirebaseFirestore.getInstance().collection("drivers")

    suspend fun getUserProfile(uid: String): UserProfile? {
        val doc = users.document(uid).get().await()
        if (!doc.exists()) return null
        return UserProfile(
            firstName = doc.getString("firstName").orEmpty(),
            lastName = doc.getString("lastName").orEmpty(),
            birthdate = doc.getString("birthdate").orEmpty(),
            number = doc.getString("number").orEmpty(),
            email = doc.getString("email").orEmpty(),
            photoUrl = doc.getString("photoUrl").orEmpty(),
            isDriverMode = doc.getBoolean("isDriverMode") == true,
            isAdmin = doc.getBoolean("isAdmin") == true,
        )
    }

    suspend fun saveUserProfile(uid: String, profile: UserProfile) {
        users.document(uid).set(
            mapOf(
                "firstName" to profile.firstName,
                "lastName" to profile.lastName,
                "birthdate" to profile.birthdate,
                "number" to profile.number,
                "email" to profile.email.ifBlank { auth.currentUser?.email.orEmpty() },
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
            SetOptions.merge(),
        ).await()
    }

    suspend fun getDriverProfile(uid: String): DriverProfile? {
        val doc = drivers.document(uid).get().await()
        if (!doc.exists()) return null
        return DriverProfile(
            vehicleType = doc.getString("vehicleType").orEmpty(),
            vehicleBrand = doc.getString("vehicleBrand").orEmpty(),
            vehicleModel = doc.getString("vehicleModel").orEmpty(),
            vehicleYear = doc.getString("vehicleYear").orEmpty(),
            licensePlate = doc.getString("licensePlate").orEmpty(),
            driverLicenseNumber = doc.getString("driverLicenseNumber").orEmpty(),
            documentNumber = doc.getString("documentNumber").orEmpty(),
            status = doc.getString("status") ?: "pending",
        )
    }

    suspend fun saveDriverProfile(uid: String, profile: DriverProfile) {
        drivers.document(uid).set(
            mapOf(
                "vehicleType" to profile.vehicleType,
                "vehicleBrand" to profile.vehicleBrand,
                "vehicleModel" to profile.vehicleModel,
                "vehicleYear" to profile.vehicleYear,
                "licensePlate" to profile.licensePlate,
                "driverLicenseNumber" to profile.driverLicenseNumber,
                "documentNumber" to profile.documentNumber,
                "status" to profile.status,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
        ).await()
    }

    suspend fun setDriverMode(uid: String, enabled: Boolean) {
        users.document(uid).update(mapOf("isDriverMode" to enabled)).await()
    }

    // Copia el perfil a la tabla "profiles" de Supabase (upsert por id). Servidor: ApiHosts; clave
    // anon: la propiedad de sistema intu.supabase.key.
    suspend fun syncProfileToSupabase(uid: String) {
        val profile = getUserProfile(uid) ?: return
        val body = JSONObject()
            .put("id", uid)
            .put("first_name", profile.firstName)
            .put("last_name", profile.lastName)
            .put("birthdate", profile.birthdate)
            .put("phone", profile.number)
            .put("email", profile.email)
            .put("photo_url", profile.photoUrl)
            .put("is_driver", profile.isDriverMode)
        val key = System.getProperty("intu.supabase.key", "")
        val request = Request.Builder()
            .url(ApiHosts.supabase + "/rest/v1/profiles")
            .header("apikey", key)
            .header("Authorization", "Bearer $key")
            .header("Prefer", "resolution=merge-duplicates")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        withContext(Dispatchers.IO) {
            OkHttpClient().newCall(request).execute().use {
                if (!it.isSuccessful) throw IOException("Supabase respondió ${it.code}")
            }
        }
    }

    // Devuelve si se pudo pedir el correo (hace falta un usuario con e-mail).
    fun sendEmailVerification(): Boolean {
        val user = auth.currentUser ?: return false
        if (user.email == null) return false
        user.sendEmailVerification()
        return true
    }

    suspend fun signInWithGoogle(idToken: String?): Result<FirebaseUser> = runCatching {
        auth.signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user!!
    }

    suspend fun signInWithGoogleAccount(account: GoogleSignInAccount): FirebaseUser? =
        auth.signInWithCredential(GoogleAuthProvider.getCredential(account.idToken, null)).await().user

    suspend fun linkWithGoogleAccount(account: GoogleSignInAccount): FirebaseUser? =
        auth.currentUser?.linkWithCredential(GoogleAuthProvider.getCredential(account.idToken, null))?.await()?.user

    // Envía el código SMS; verifyPhoneCode lo comprueba e inicia sesión.
    suspend fun sendPhoneCode(phone: String) {
        verificationId = PhoneAuthProvider.verifyPhoneNumber(phone).await()
    }

    suspend fun verifyPhoneCode(code: String): Result<FirebaseUser> = runCatching {
        val id = verificationId ?: error("Primero solicita el código")
        auth.signInWithCredential(PhoneAuthProvider.getCredential(id, code)).await().user!!
    }

    // Sube la foto a Storage y guarda su URL en el perfil.
    suspend fun uploadProfilePhoto(context: Context, uri: Uri): String {
        val uid = auth.currentUser?.uid ?: error("No hay sesión iniciada")
        val bytes = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: error("No se pudo leer la foto")
        val ref = FirebaseStorage.getInstance().reference.child("profile_photos/$uid.jpg")
        ref.putBytes(bytes).await()
        val url = ref.downloadUrl.await().toString()
        users.document(uid).set(mapOf("photoUrl" to url), SetOptions.merge()).await()
        return url
    }

    companion object {
        @Volatile
        private var verificationId: String? = null
    }
}
