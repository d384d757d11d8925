/*
 * Sets up the program's light Material3 theme plus a composition local for extra colours.
 * KeikoTheme provides LightExtraColors and the LightColors scheme around its content, and
 * KeikoTheme.extraColors reads the provided set back inside it.
 */
package snr.keikopos.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** Colours the Material scheme has no slot for. */
@Immutable
data class KeikoExtraColors(
    val success: Color,
    val errorSoft: Color,
    val orangeSoft: Color,
    val orangeMaterial: Color,
    val textDefault: Color,
    val textSecondary: Color,
)

private val LightExtraColors = KeikoExtraColors(
    success = Color(0xFF2E7D32),
    errorSoft = errorSoft,
    orangeSoft = orangeSoft,
    orangeMaterial = orangeMaterial,
    textDefault = Color(0xFF1C1B1F),
    textSecondary = Color(0xFF5F6368),
)

/**
 * The default is the light set, so extraColors read outside KeikoTheme still returns
 * LightExtraColors. Being static, a change of the provided value recomposes the whole subtree.
 */
private val LocalKeikoExtraColors = staticCompositionLocalOf { LightExtraColors }

/**
 * Any slot not named here keeps the lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E8FB),
    onPrimaryContainer = Color(0xFF0D3C6E),
    secondary = secondary,
    onSecondary = Color.White,
    tertiary = violet,
    onTertiary = Color.White,
    error = Color(0xFFD32F2F),
    background = Color(0xFFF6F8FB),
    surface = Color.White,
    surfaceVariant = Color(0xFFEEF1F5),
    onSurfaceVariant = Color(0xFF5F6368),
    outline = Color(0xFF9AA0A6),
)

/** Theme of the whole program: Material3 with the Keiko colours, plus [KeikoTheme.extraColors]. */
@Composable
fun KeikoTheme(content: @Composable () -> Unit) {
    // The provider wraps MaterialTheme, so content sees both the extra colours and the scheme.
    CompositionLocalProvider(LocalKeikoExtraColors provides LightExtraColors) {
        MaterialTheme(colorScheme = LightColors, content = content)
    }
}

object KeikoTheme {
    val extraColors: KeikoExtraColors
        /**
         * The getter only reads a composition local, so ReadOnlyComposable lets it be called from
         * any composable without its own group.
         */
        @Composable
        @ReadOnlyComposable
        get() = LocalKeikoExtraColors.current
}
