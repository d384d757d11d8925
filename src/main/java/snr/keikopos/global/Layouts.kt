/*
 * Collects shared screen furniture: a header row, two gradient backdrops, a box that shrinks
 * content for narrow windows, and a sheet header with a close button. None of them keeps state;
 * each only arranges the caller's slots and reports clicks through the given callbacks.
 * ResponsiveScaleBox works by replacing LocalDensity for its content, so everything sized in dp or
 * sp inside it shrinks together.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Screen header: optional back arrow ([onBack]), optional [icon], [title] with [subtitle], and
 * [actions] at the end.
 */
@Composable
fun CommonTopAppBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    titleColor: Color = Color.Unspecified,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingXs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back arrow appears only when onBack is given, so screens without it start with the
        // icon or the title.
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
            }
        }
        if (icon != null) {
            Box(Modifier.padding(end = CommonUiDimens.spacingSm)) { icon() }
        }
        // Weight 1 lets the title column take all the space left after the back arrow, icon and
        // actions. This pushes the actions to the end and cuts long titles with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = if (titleColor != Color.Unspecified) titleColor else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank subtitle is treated like none and takes no space.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Actions run in RowScope, so callers can use weight or alignment modifiers inside it.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs), content = actions)
    }
}

/** Full-width strip with the primary gradient behind a top bar. */
@Composable
fun CommonTopBarGradient(content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Both gradient stops are faint tints (14% and 8% alpha), so whatever lies behind the strip
    // shows through.
    Box(
        Modifier.fillMaxWidth().background(
            Brush.horizontalGradient(listOf(scheme.primary.copy(alpha = 0.14f), scheme.tertiary.copy(alpha = 0.08f)))
        )
    ) {
        content()
    }
}

/** Screen background: a soft vertical gradient from the background colour to a primary tint. */
@Composable
fun CommonGradientBackground(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    // Fills all available space. The gradient runs from the plain background at the top to a 5%
    // primary tint at the bottom.
    Box(
        modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(scheme.background, scheme.primary.copy(alpha = 0.05f)))
        )
    ) {
        content()
    }
}

/**
 * Scales its content down (to at most 80%) when the space is narrower than 360dp, so full screens
 * still fit small windows; at 360dp and above the content is drawn at normal size.
 */
@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: 300dp wide gives about 0.83. 250dp gives 0.69, which is raised to the 0.8
        // floor. 400dp gives 1, and the content is composed unchanged.
        val scale = (maxWidth / 360.dp).coerceIn(0.8f, 1f)
        if (scale >= 1f) {
            content()
        } else {
            val density = LocalDensity.current
            // Density is multiplied by the scale while fontScale is kept, so sp text shrinks along
            // with dp sizes. The content then sees more dp than the real width; for example, 300dp
            // at a scale of about 0.83 lays out about 360dp of content.
            CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
                content()
            }
        }
    }
}

/** Header of a sheet or picker: [title], [subtitle] and a close button, with a divider below. */
@Composable
fun LocalHeaderSection(title: String, subtitle: String? = null, onClose: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd, vertical = CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes the width left after the close button, so a long title wraps
            // instead of pushing the button out.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                if (!subtitle.isNullOrBlank()) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Tutup")
            }
        }
        // The divider spans the full width under the header row.
        HorizontalDivider()
    }
}
