package com.garlemex.taxi.repositories

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

data class AdminDriver(val id: String, val name: String, val vehicle: String, val status: String)

data class AdminUser(val id: String, val name: String, val email: String, val isAdmin: Boolean)

private fun DocumentSnapshot.fullName() =
    "${getString("firstName").orEmpty()} ${getString("lastName").orEmpty()}".trim().ifBlank { "Sin nombre" }

/** Administración: revisión de conductores ("drivers") y cuentas ("users"). */
class AdminRepository {
    private val db = FirebaseFirestore.getInstance()
    private val users = db.collection("users")
    private val drivers = db.collection("drivers")

    suspend fun getDrivers(): List<AdminDriver> {
        val names = users.get().await().associate { it.id to it.fullName() }
        return drivers.get().await().map {
            AdminDriver(
                id = it.id,
                name = names[it.id] ?: "Sin nombre",
                vehicle = listOf("vehicleType", "vehicleBrand", "vehicleModel", "vehicleYear", "licensePlate")
                    .mapNotNull(it::getString).filter(String::isNotBlank).joinToString(" · "),
                status = it.getString("status") ?: "pending",
            )
        }
    }

    suspend fun setDriverStatus(uid: String, status: String) {
        drivers.document(uid).update(mapOf("status" to status)).await()
    }

    suspend fun getUsers(): List<AdminUser> = users.get().await().map {
        AdminUser(it.id, it.fullName(), it.getString("email").orEmpty(), it.getBoolean("isAdmin") == true)
    }

    // Quita los datos de conductor; la persona vuelve a ser pasajero.
    suspend fun resetDriver(uid: String) {
        drivers.document(uid).delete().await()
        users.document(uid).set(mapOf("isDriverMode" to false), SetOptions.merge()).await()
    }

    // Borra el perfil y los datos de conductor: al entrar de nuevo tendrá que completar su perfil.
    suspend fun resetAccount(uid: String) {
        resetDriver(uid)
        users.document(uid).update(listOf("firstName", "lastName", "birthdate", "number").associateWith { FieldValue.delete() }).await()
    }

    suspend fun setAdmin(uid: String, admin: Boolean) {
        users.document(uid).update(mapOf("isAdmin" to admin)).await()
    }

    suspend fun deleteUser(uid: String) {
        users.document(uid).delete().await()
        drivers.document(uid).delete().await()
        db.collection("drivers_available").document(uid).delete().await()
    }
}
