package snr.keikopos

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings
import java.util.prefs.Preferences

/** The settings store: Java Preferences under a node a system property may rename (tests do). */
val settings: Settings = PreferencesSettings(
    Preferences.userRoot().node(System.getProperty("keikopos.settings.node") ?: "snr.keikopos")
)
