package snr.keikopos.feature.help

/**
 * One help topic. Every list is optional. In [steps] and [shortcuts] a line wrapped in "===" is a
 * group header and an empty line a spacer. [fieldGuide] pairs a form field label with its
 * explanation. [relatedNav] names other topics (by title, or a menu path whose last part is a
 * title); the help screen links them.
 */
data class HelpItem(
    val title: String,
    val description: String,
    val steps: List<String> = emptyList(),
    val tips: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val troubleshooting: List<String> = emptyList(),
    val fieldGuide: List<Pair<String, String>> = emptyList(),
    val shortcuts: List<String> = emptyList(),
    val relatedNav: List<String> = emptyList(),
)
