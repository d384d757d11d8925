/*
 * Shows a modal sheet that asks for another user's authorization for an action the current user
 * may not perform. The user picks an authorized user and types that user's password. The caller
 * owns an AuthState, rebuilds the sheet from it, and receives each selection, password edit,
 * confirm and dismiss through the callbacks. Nothing is checked here: confirm can come from the
 * button, the keyboard's Done action or a hardware Enter press, and each one calls onConfirm
 * directly.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

/**
 * Holds no state of its own. Renders nothing unless authState.isAuthVisible is true, and every input
 * and action goes back to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthorizationDialog(
    authState: AuthState,
    onUserSelected: (UserEntity) -> Unit,
    onPasswordChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Remembered outside the visibility check, so one instance lasts while the sheet is hidden and
    // shown again. It is attached to the password field below and used by the launched effect.
    val authPasswordFocusRequester = remember { FocusRequester() }
    
    // When this turns false, the whole sheet leaves composition and its effect and sheet state are
    // dropped. Showing it again reruns the focus effect and creates fresh sheet state.
    if (authState.isAuthVisible) {
        // Only auto-focus the password field when a hardware keyboard is present
        LaunchedEffect(Unit) {
            // The Unit key runs this once each time the sheet enters composition, not on later
            // recompositions, so typing in the field does not trigger another focus request.
            if (AppState.isHardwareKeyboardAvailable()) {
                // The effect runs after composition, so the password field's focusRequester
                // modifier is already attached when focus is requested.
                authPasswordFocusRequester.requestFocus()
            }
        }
        
        // Skipping the partial state makes the sheet open fully expanded instead of stopping at
        // half height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // Visibility is controlled by isAuthVisible above, so showSheet stays true. Swipe and
        // scrim dismissals go to onDismiss, which must clear isAuthVisible or the sheet reappears.
        CommonResponsiveSheet(
            visible = true,
            onDismiss = onDismiss,
            sheetState = sheetState,
            widthFraction = CommonUiDimens.smallDialogFraction
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = "Otorisasi Dibutuhkan",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "Anda tidak memiliki hak akses untuk aksi ini. Silakan minta otorisasi dari user yang berwenang.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                
                // Options are user names, not entities, and a picked name is mapped back to the
                // first authUser with that name. Two users sharing a name therefore resolve to the
                // first one, and a name with no match calls nothing. With no user selected, the
                // field shows an empty string.
                CustomExposedDropdown(
                    value = authState.selectedAuthUser?.userName ?: "",
                    onValueChange = { name ->
                        authState.authUsers.find { it.userName == name }?.let { onUserSelected(it) }
                    },
                    label = "Pilih User Authorized",
                    options = authState.authUsers.map { it.userName },
                    modifier = Modifier.fillMaxWidth(),
                    contentDescription = "Pilih user yang memiliki hak otorisasi"
                )
                
                // The field only shows authPasswordInput, so typed characters appear only after
                // onPasswordChange updates the state. The Enter handler consumes both key down and
                // key up but confirms only on key down, so one press calls onConfirm once.
                CustomInput(
                    value = authState.authPasswordInput,
                    onValueChange = onPasswordChange,
                    label = "Password",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(authPasswordFocusRequester)
                        // Enter on a hardware keyboard confirms
                        .onKeyEvent { if (it.key == Key.Enter) { if (it.type == KeyEventType.KeyDown) onConfirm(); true } else false },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onConfirm() }),
                    contentDescription = "Masukkan password user yang berwenang"
                )
                
                // The error line appears only while authErrorMessage is non-null, and setting it
                // back to null removes it.
                authState.authErrorMessage?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
                
                // Both buttons sit at the right end, cancel first, with 8dp padding between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel uses the same onDismiss as swipe and scrim dismissals, so every way
                    // of closing reaches one handler.
                    CustomOutlinedButton(
                        text = "Batal",
                        onClick = onDismiss,
                        modifier = Modifier.padding(end = 8.dp),
                        contentDescription = "Batalkan otorisasi"
                    )
                    // No input is checked before this call, so an empty password or no selected
                    // user still reaches onConfirm.
                    CustomButton(
                        text = "Konfirmasi",
                        onClick = onConfirm,
                        contentDescription = "Konfirmasi otorisasi"
                    )
                }
            }
        }
    }
}

/**
 * State of the authorization sheet held by each transaction's state; the order is the one the
 * callers pass positionally.
 */
data class AuthState(
    val isAuthVisible: Boolean = false,
    val authUsers: List<UserEntity> = emptyList(),
    val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "",
    val authErrorMessage: String? = null
)
