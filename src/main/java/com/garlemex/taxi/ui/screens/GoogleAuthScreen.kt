/*
 * Runs Google Sign-In once when the screen first appears, trades the resulting ID token for a
 * FirebaseUser through AuthRepository, and reports the outcome through exactly one of three
 * callbacks. LaunchedEffect builds the sign-in options and fires the intent, then the
 * activity-result callback parses the account. User cancellation goes to onCancel, other failures
 * become a status message plus onError, and success starts a coroutine that calls the repository.
 * The loading and statusMsg state drive what the card shows. The three visibility flags, flipped
 * in sequence by the same effect, stagger the entrance animations of the card, the title and the
 * content.
 */
package com.garlemex.taxi.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.firebase.auth.FirebaseUser
import com.garlemex.taxi.R
import com.garlemex.taxi.auth.AuthRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller supplies the repository and the callbacks; this screen only owns transient UI state,
 * which resets whenever it leaves composition.
 */
@Composable
fun GoogleAuthScreen(
    repo: AuthRepository,
    onSignedIn: (FirebaseUser) -> Unit,
    onError: (String) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // True from the moment a sign-in result arrives until the repository call or error handling
    // finishes; it shows the spinner.
    var loading by remember { mutableStateOf(false) }
    // Set before launching so the effect body fires the sign-in intent at most once while this
    // remembered state lives.
    var launched by remember { mutableStateOf(false) }
    // Null means no message card; it is set only on failures, and always right before onError
    // receives the same text.
    var statusMsg by remember { mutableStateOf<String?>(null) }
    // The three flags below start false so the entrance animations run when the effect flips them.
    var cardVisible by remember { mutableStateOf(false) }
    var titleVisible by remember { mutableStateOf(false) }
    var contentVisible by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so the repository call is cancelled if the screen
    // leaves composition before it returns.
    val scope = rememberCoroutineScope()

    // The callback runs for every result code; getSignedInAccountFromIntent, not resultCode,
    // decides success or failure.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        loading = true
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(res.data)
            // Throws ApiException when the task failed, including user cancellation, which is
            // handled below.
            val account = task.getResult(ApiException::class.java)
            // The repository call suspends, so it runs in the coroutine; loading stays true until
            // it returns.
            scope.launch {
                val result = repo.signInWithGoogle(account.idToken)
                loading = false
                result.onSuccess { onSignedIn(it) }
                    .onFailure {
                        // The fallback text covers exceptions with a null message, so statusMsg is
                        // non-null when passed to onError.
                        statusMsg = it.message ?: "Fallo inesperado en Google Sign-In"
                        onError(statusMsg!!)
                    }
            }
        } catch (t: ApiException) {
            loading = false
            val code = t.statusCode
            // Turns the numeric code into its constant name for the message.
            val status = GoogleSignInStatusCodes.getStatusCodeString(code)
            // Cancellation is not an error, so it sets no status message and calls onCancel
            // instead of onError.
            if (code == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                onCancel()
            } else {
                // Only DEVELOPER_ERROR gets an extra configuration hint; every other non-cancel code
                // shows just its name and number.
                val hint = if (code == CommonStatusCodes.DEVELOPER_ERROR) {
                    "Verifica SHA-1/256 en Firebase y el default_web_client_id."
                } else ""
                // Example: with DEVELOPER_ERROR (10) the message is "Google Sign-In:
                // DEVELOPER_ERROR (10). Verifica…". For any other code the hint is empty, and
                // trim() removes the trailing space left after the period.
                statusMsg = "Google Sign-In: $status ($code). $hint".trim()
                onError(statusMsg!!)
            }
        } catch (t: Throwable) {
            loading = false
            statusMsg = t.message ?: "Fallo inesperado en Google Sign-In"
            onError(statusMsg!!)
        }
    }

    // Keyed on Unit, so this runs once each time the composable enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        if (!launched) {
            launched = true
            // requestIdToken with the web client ID makes the returned account carry the ID token
            // that the repository needs.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
            val client = GoogleSignIn.getClient(context, gso)
            // The intent is launched before the delays, so the animations below play behind or
            // after the sign-in UI.
            launcher.launch(client.signInIntent)
        }

        // Staggered animations
        delay(200)
        // Each flag is set only after the previous one, so the title and content animate inside a
        // card that is already visible.
        cardVisible = true
        delay(300)
        titleVisible = true
        delay(200)
        contentVisible = true
    }

    // End set to Offset.Infinite stretches the gradient diagonally from the top-left corner across
    // the whole box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF1E1F47),
                        Color(0xFF08817E),
                        Color(0xFF0FB9B1)
                    ),
                    start = Offset(0f, 0f),
                    end = Offset.Infinite
                )
            )
    ) {
        // Decorative background circles
        Box(
            modifier = Modifier
                .fillMaxSize()
                .alpha(0.1f)
        ) {
            // The circles are 100, 150 and 200 dp wide at offsets (50,100), (150,250) and
            // (250,400) dp. The 0.1 fill alpha is multiplied by the parent's 0.1 alpha.
            repeat(3) { i ->
                Box(
                    modifier = Modifier
                        .size((100 + i * 50).dp)
                        .offset(
                            x = (50 + i * 100).dp,
                            y = (100 + i * 150).dp
                        )
                        .background(
                            color = Color.White.copy(alpha = 0.1f),
                            shape = CircleShape
                        )
                )
            }
        }

        // Centers the card vertically and horizontally over the decorative layer, which it is
        // drawn after.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Main card with animation
            AnimatedVisibility(
                visible = cardVisible,
                enter = fadeIn(animationSpec = tween(800)) +
                        slideInVertically(
                            animationSpec = tween(800),
                            initialOffsetY = { it / 4 }
                        )
            ) {
                // The card takes 92% of the padded width so the gradient shows at both sides.
                Card(
                    modifier = Modifier.fillMaxWidth(0.92f),
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = Color.White.copy(alpha = 0.95f)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
                ) {
                    // animateContentSize smooths height changes when the spinner or status card
                    // appears or disappears.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(32.dp)
                            .animateContentSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Title with animation
                        AnimatedVisibility(
                            visible = titleVisible,
                            enter = fadeIn(animationSpec = tween(600)) +
                                    slideInHorizontally(
                                        animationSpec = tween(600),
                                        initialOffsetX = { -it / 2 }
                                    )
                        ) {
                            // The 32 dp spacer is inside this animated block, so the gap below the
                            // subtitle appears only with the title.
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text(
                                    "Bienvenido",
                                    style = MaterialTheme.typography.headlineLarge.copy(
                                        fontWeight = FontWeight.Bold,
                                        fontFamily = FontFamily.SansSerif
                                    ),
                                    color = Color(0xFF1976D2)
                                )
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "Solo trayectos universitarios con verificación",
                                    style = MaterialTheme.typography.bodyLarge.copy(
                                        fontFamily = FontFamily.SansSerif
                                    ),
                                    color = Color(0xFF666666),
                                    textAlign = TextAlign.Center
                                )
                                Spacer(Modifier.height(32.dp))
                            }
                        }

                        // Content section
                        AnimatedVisibility(
                            visible = contentVisible,
                            enter = fadeIn(animationSpec = tween(400)) +
                                    slideInVertically(
                                        animationSpec = tween(400),
                                        initialOffsetY = { it / 3 }
                                    )
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {

                                // Shown only while a result is being processed; the 16 dp spacer
                                // below stays either way.
                                if (loading) {
                                    Box(
                                        modifier = Modifier
                                            .size(56.dp)
                                            .background(
                                                color = Color(0xFF1976D2).copy(alpha = 0.1f),
                                                shape = CircleShape
                                            ),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        CircularProgressIndicator(
                                            color = Color(0xFF1976D2),
                                            strokeWidth = 3.dp,
                                            modifier = Modifier.size(28.dp)
                                        )
                                    }
                                }

                                Spacer(Modifier.height(16.dp))

                                // Copied into a local val because statusMsg is a delegated var and
                                // cannot be smart-cast to non-null.
                                val statusTxt = statusMsg
                                // Null and whitespace-only messages both hide the card.
                                if (!statusTxt.isNullOrBlank()) {
                                    Card(
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(8.dp),
                                        colors = CardDefaults.cardColors(
                                            containerColor = Color(0xFFFFF3E0)
                                        )
                                    ) {
                                        Text(
                                            statusTxt,
                                            modifier = Modifier.padding(12.dp),
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                fontFamily = FontFamily.SansSerif
                                            ),
                                            color = Color(0xFFE65100)
                                        )
                                    }
                                }

                                Spacer(Modifier.height(20.dp))
                                // Calls onCancel directly; it does not cancel an in-flight
                                // repository call, whose result callbacks may still fire
                                // afterwards.
                                TextButton(
                                    onClick = onCancel,
                                    colors = ButtonDefaults.textButtonColors(
                                        contentColor = Color(0xFF1976D2)
                                    )
                                ) {
                                    Text(
                                        "Cancelar",
                                        style = MaterialTheme.typography.labelLarge.copy(
                                            fontFamily = FontFamily.SansSerif,
                                            fontWeight = FontWeight.Medium
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
