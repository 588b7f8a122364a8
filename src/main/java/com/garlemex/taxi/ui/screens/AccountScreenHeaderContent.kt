package com.garlemex.taxi.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.auth.UserProfile

/**
 * Content composable for the header section
 */
class AccountScreenHeaderContent(
    private val isDriver: Boolean,
    private val onDriverChange: (Boolean) -> Unit,
    private val authUser: FirebaseUser?,
    private val handleDriverModeChange: (Boolean) -> Unit,
    private val canBecomeDriver: () -> Boolean,
    
    // State variables
    private val profileState: MutableState<UserProfile?>,
    private val loadingProfileState: MutableState<Boolean>,
    private val profileErrorState: MutableState<String?>,
    private val checkingDriverProfileState: MutableState<Boolean>,
    private val hasCompleteDriverProfileState: MutableState<Boolean>,
    private val googleLinkedState: MutableState<Boolean>
) {
    
    /**
     * The AnimatedVisibilityScope receiver means this can only be called inside an
     * AnimatedVisibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Each state is read when this runs, not when the object is built. A
        // later invocation therefore passes the values current at that time, while the flags and
        // callbacks stay fixed from construction.
        EnhancedHeaderSection(
            isDriver = isDriver,
            onDriverChange = onDriverChange,
            authUser = authUser,
            profile = profileState.value,
            loadingProfile = loadingProfileState.value,
            profileLoadError = profileErrorState.value,
            onDriverModeChange = handleDriverModeChange,
            checkingProfile = checkingDriverProfileState.value,
            hasCompleteProfile = hasCompleteDriverProfileState.value,
            canBecomeDriver = canBecomeDriver,
            googleLinked = googleLinkedState.value
        )
    }
}
