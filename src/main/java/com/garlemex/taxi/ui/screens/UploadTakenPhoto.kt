/*
 * Uploads a profile photo through AuthRepository, stores the returned URL in shared state, shows a
 * toast on success or failure, then clears the uploading flag.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.garlemex.taxi.auth.AuthRepository

suspend fun uploadTakenPhoto(
    context: Context,
    uri: Uri?,
    currentPhotoUrl: MutableState<String>,
    isUploading: MutableState<Boolean>
) {
    val result = runCatching {
        // A null uri throws inside runCatching, so it ends in the failure toast instead of
        // escaping.
        AuthRepository().uploadProfilePhoto(context, uri!!)
    }

    result.onSuccess { url ->
        currentPhotoUrl.value = url
        Toast.makeText(context, "Foto actualizada", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(
            context,
            error.message ?: "No se pudo subir la foto",
            Toast.LENGTH_LONG
        ).show()
    }

    // This runs after either outcome, so the flag always resets.
    isUploading.value = false
}
