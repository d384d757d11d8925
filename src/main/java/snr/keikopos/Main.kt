/*
 * Program entry: starts the Compose desktop application with its window content.
 */
package snr.keikopos

import androidx.compose.ui.window.application

fun main() = application(content = `ComposableSingletons$MainKt`.`lambda$1904172980`)
