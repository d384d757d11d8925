package snr.keikopos.theme

import androidx.compose.ui.graphics.Color

// Brand and accent colours used directly by screens (menu accents, status badges, charts).

val primary = Color(0xFF1E88E5)
val secondary = Color(0xFF00897B)

val errorSoft = Color(0xFFE57373)
val successSoft = Color(0xFF66BB6A)
val orangeSoft = Color(0xFFFFB74D)
val orangeMaterial = Color(0xFFFF9800)
val neonAqua = Color(0xFF00BCD4)
val violet = Color(0xFF7E57C2)
val accentCyanUi = Color(0xFF26C6DA)

// Dark surfaces
val night800 = Color(0xFF1E2230)
val bgElevated1 = Color(0xFF262B3A)
val bgElevated2 = Color(0xFF2F3546)
val borderSubtle = Color(0x33808899)

// Pastel card backgrounds
val surfaceBluePastel = Color(0xFFE3F2FD)
val surfacePinkPastel = Color(0xFFFCE4EC)
val surfacePurplePastel = Color(0xFFEDE7F6)
