/*
 * Draws the in-app help: a header over either the section list, the search results or one topic's
 * page. HelpScreen holds the main state (whether search is open, the query, the expanded sections
 * and a stack of opened topics) and passes values and callbacks to the private composables. Those
 * keep only focus, scroll and resolved link targets of their own. Opening a topic from the list,
 * the results or a related chip pushes a section and item pair; back pops it, and leaves the
 * screen only when the stack is empty. Related chips are resolved by findRelated, which matches
 * labels against item titles across all sections.
 */
package snr.keikopos.feature.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.util.BackHandler

/**
 * The help manual: sections with their topics, a search over [HelpData.searchHelp] and a topic
 * page. With [autoOpenSearchWithQuery] the search opens already filled in. [isFullScreen] draws a
 * back-arrow header (hosted as a whole screen); false draws a compact header with a close button
 * (hosted in a sheet). Back (arrow or Escape) leaves a topic first, then calls [onBack].
 */
@Composable
fun HelpScreen(
    onBack: () -> Unit,
    autoOpenSearchWithQuery: String? = null,
    isFullScreen: Boolean = true,
) {
    // Sections are read once and kept for the life of the screen; topics, search and related links
    // all use this list.
    val sections = remember { HelpData.getAllSections() }
    // Search starts open only when a non-blank query is passed in, and that query also seeds the
    // text.
    var searchOpen by remember { mutableStateOf(!autoOpenSearchWithQuery.isNullOrBlank()) }
    var query by remember { mutableStateOf(autoOpenSearchWithQuery.orEmpty()) }
    // Opened topics, the last one shown; following a related link pushes onto it.
    val openedItems = remember { mutableStateListOf<Pair<HelpSection, HelpItem>>() }
    // Titles of expanded sections. Several can be open at once, and because matching is by title,
    // sections sharing a title would open together.
    val expanded = remember { mutableStateListOf<String>() }

    // Back pops the top topic, and only with no topic open does it leave through onBack. Example:
    // list, then topic A, then related B; back shows A, again shows the list, again leaves.
    val goBack: () -> Unit = {
        if (openedItems.isNotEmpty()) openedItems.removeAt(openedItems.lastIndex) else onBack()
    }
    // BackHandler gets the same goBack as the header arrow, so both take the same steps.
    BackHandler(onBack = goBack)

    val current = openedItems.lastOrNull()
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).testTag("HelpScreen")) {
        // In a sheet the back arrow appears only inside a topic, while the close button calls
        // onBack directly and leaves even from a topic. The search toggle is hidden on topic
        // pages, and closing search also empties the query.
        HelpHeader(
            title = current?.second?.title ?: "Bantuan",
            isFullScreen = isFullScreen,
            showBackArrow = isFullScreen || current != null,
            searchOpen = searchOpen,
            showSearchToggle = current == null,
            onBack = goBack,
            onClose = onBack,
            onToggleSearch = {
                searchOpen = !searchOpen
                if (!searchOpen) query = ""
            },
        )
        HorizontalDivider()
        Box(Modifier.fillMaxWidth().weight(1f)) {
            // A topic page replaces the list but the search state stays, so popping back shows the
            // same results.
            if (current != null) {
                HelpItemContent(
                    section = current.first,
                    item = current.second,
                    onOpenRelated = { target -> openedItems.add(target) },
                    sections = sections,
                )
            } else {
                Column(Modifier.fillMaxSize()) {
                    if (searchOpen) {
                        HelpSearchField(query = query, onQueryChange = { query = it }, onClear = { query = "" })
                    }
                    if (searchOpen && query.isNotBlank()) {
                        // Results are cached per raw query, while the search itself and the shown
                        // text use the trimmed form. "kas " and "kas" give the same results under
                        // separate cache entries.
                        val results = remember(query) { HelpData.searchHelp(query.trim()) }
                        HelpSearchResults(query = query.trim(), results = results, onOpen = { openedItems.add(it) })
                    } else {
                        // Shown when search is closed or its text is blank. The toggle removes a
                        // title if present, otherwise adds it.
                        HelpSectionList(
                            sections = sections,
                            expanded = expanded,
                            onToggle = { title -> if (!expanded.remove(title)) expanded.add(title) },
                            onOpen = { openedItems.add(it) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun HelpHeader(
    title: String,
    isFullScreen: Boolean,
    showBackArrow: Boolean,
    searchOpen: Boolean,
    showSearchToggle: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onToggleSearch: () -> Unit,
) {
    // Full-screen layout uses 8 dp vertical padding and a larger title; the sheet uses 4 dp.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = if (isFullScreen) 8.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without the arrow, a 12 dp spacer keeps the title off the edge.
        if (showBackArrow) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("HelpBack")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali")
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        Text(
            text = title,
            style = if (isFullScreen) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (showSearchToggle) {
            IconButton(onClick = onToggleSearch, modifier = Modifier.testTag("HelpSearchToggle")) {
                // The icon and its description name the action a tap takes: close search when it
                // is open, search when it is closed.
                Icon(
                    if (searchOpen) Icons.Default.SearchOff else Icons.Default.Search,
                    contentDescription = if (searchOpen) "Tutup pencarian" else "Cari bantuan",
                )
            }
        }
        // The close button exists only in the sheet layout; full screen relies on the back arrow.
        if (!isFullScreen) {
            IconButton(onClick = onClose, modifier = Modifier.testTag("HelpClose")) {
                Icon(Icons.Default.Close, contentDescription = "Tutup")
            }
        }
    }
}

@Composable
private fun HelpSearchField(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // Focus is requested once when the field enters composition. runCatching drops the exception
    // requestFocus throws when the requester is not yet attached.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
            .focusRequester(focusRequester).testTag("HelpSearchField"),
        singleLine = true,
        placeholder = { Text("Cari topik, langkah, tips…") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // The clear button appears only while there is text.
                IconButton(onClick = onClear) { Icon(Icons.Default.Close, contentDescription = "Hapus") }
            }
        },
    )
}

@Composable
private fun HelpSearchResults(
    query: String,
    results: List<Pair<HelpSection, HelpItem>>,
    onOpen: (Pair<HelpSection, HelpItem>) -> Unit,
) {
    // An empty result shows a message naming the query and returns before the list is built.
    if (results.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopCenter) {
            Text(
                "Tidak ada bantuan untuk \"$query\".",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        return
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            // The count line is the list's first item, so it scrolls away with the results.
            Text(
                "${results.size} hasil untuk \"$query\"",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // Keys join the section and topic titles. Lazy list keys must be unique, so each pair may
        // appear only once in the results.
        items(results, key = { "${it.first.title}/${it.second.title}" }) { result ->
            HelpItemRow(result.first, result.second, showSection = true, onClick = { onOpen(result) })
        }
    }
}

@Composable
private fun HelpSectionList(
    sections: List<HelpSection>,
    expanded: List<String>,
    onToggle: (String) -> Unit,
    onOpen: (Pair<HelpSection, HelpItem>) -> Unit,
) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // Sections are keyed by title, so titles must be unique across sections.
        items(sections, key = { it.title }) { section ->
            val isOpen = section.title in expanded
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
            ) {
                // Tapping the header toggles the section, and its topics render inside the same
                // card below a divider.
                ListItem(
                    modifier = Modifier.clickable { onToggle(section.title) }.testTag("HelpSection:${section.title}"),
                    colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    leadingContent = {
                        Box(
                            Modifier.size(40.dp).background(section.color.copy(alpha = 0.15f), RoundedCornerShape(10.dp)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(section.icon, contentDescription = null, tint = section.color)
                        }
                    },
                    headlineContent = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(section.title, fontWeight = FontWeight.SemiBold)
                            // The badge chip is drawn only for sections that have one.
                            section.badge?.let {
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    it,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = section.color,
                                    modifier = Modifier.background(section.color.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
                                        .padding(horizontal = 6.dp, vertical = 2.dp),
                                )
                            }
                        }
                    },
                    supportingContent = { Text("${section.description} (${section.items.size} topik)") },
                    trailingContent = {
                        Icon(if (isOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore, contentDescription = null)
                    },
                )
                // Topics are added directly in the card, not as lazy items, so a long section
                // composes all its rows at once.
                if (isOpen) {
                    HorizontalDivider()
                    section.items.forEach { item ->
                        HelpItemRow(section, item, showSection = false, onClick = { onOpen(section to item) })
                    }
                }
            }
        }
    }
}

@Composable
private fun HelpItemRow(section: HelpSection, item: HelpItem, showSection: Boolean, onClick: () -> Unit) {
    // The section overline is shown only in search results, where topics from different sections
    // mix.
    ListItem(
        modifier = Modifier.clickable(onClick = onClick).testTag("HelpItem:${item.title}"),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        overlineContent = if (showSection) ({ Text(section.title, color = section.color) }) else null,
        headlineContent = { Text(item.title) },
        supportingContent = { Text(item.description, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HelpItemContent(
    section: HelpSection,
    item: HelpItem,
    sections: List<HelpSection>,
    onOpenRelated: (Pair<HelpSection, HelpItem>) -> Unit,
) {
    // A new topic starts at the top.
    val scroll = remember(item) { ScrollState(0) }
    // verticalScroll comes before padding, so the padding scrolls with the content.
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp).testTag("HelpItemContent"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(section.icon, contentDescription = null, tint = section.color, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(section.title, style = MaterialTheme.typography.labelLarge, color = section.color)
        }
        Text(item.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(item.description, style = MaterialTheme.typography.bodyLarge)

        // Blocks appear in a fixed order, each only when its list is non-empty; tips and warnings
        // take the primary and error colours.
        if (item.steps.isNotEmpty()) HelpBlock("Langkah-langkah") { HelpLines(item.steps) }
        if (item.fieldGuide.isNotEmpty()) HelpBlock("Keterangan Field") {
            // Each field guide pair shows the label in bold above its explanation.
            item.fieldGuide.forEach { (field, explanation) ->
                Column(Modifier.padding(vertical = 3.dp)) {
                    Text(field, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    Text(explanation, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        if (item.tips.isNotEmpty()) HelpBlock("Tips", MaterialTheme.colorScheme.primary) { HelpLines(item.tips, bullet = true) }
        if (item.warnings.isNotEmpty()) HelpBlock("Perhatian", MaterialTheme.colorScheme.error) { HelpLines(item.warnings, bullet = true) }
        if (item.troubleshooting.isNotEmpty()) HelpBlock("Troubleshooting") { HelpLines(item.troubleshooting, bullet = true) }
        if (item.shortcuts.isNotEmpty()) HelpBlock("Shortcut Keyboard") { HelpLines(item.shortcuts) }
        if (item.relatedNav.isNotEmpty()) HelpBlock("Terkait") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item.relatedNav.forEach { label ->
                    val target = remember(label) { findRelated(sections, label) }
                    // A chip is disabled when its label matches no topic or points to the topic
                    // already shown. Tapping pushes the target, so back returns here.
                    AssistChip(
                        onClick = { if (target != null) onOpenRelated(target) },
                        enabled = target != null && target.second != item,
                        label = { Text(label) },
                        modifier = Modifier.testTag("HelpRelated:$label"),
                    )
                }
            }
        }
    }
}

@Composable
private fun HelpBlock(title: String, color: Color = MaterialTheme.colorScheme.onSurface, content: @Composable () -> Unit) {
    // Title, then content with 4 dp between them; the colour marks tips and warnings.
    Column {
        Text(title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = color)
        Spacer(Modifier.height(4.dp))
        content()
    }
}

/** Lines wrapped in "===" are group headers, empty lines spacers. */
@Composable
private fun HelpLines(lines: List<String>, bullet: Boolean = false) {
    lines.forEach { line ->
        val trimmed = line.trim()
        // Header and spacer checks use the trimmed line, but body lines print as given, spaces
        // included. "=== Kasir ===" becomes the header "Kasir", and bullets go only on body lines.
        when {
            trimmed.isEmpty() -> Spacer(Modifier.height(6.dp))
            trimmed.startsWith("===") -> Text(
                trimmed.trim('=', ' '),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
            )
            else -> Text(
                if (bullet) "• $line" else line,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(vertical = 1.dp),
            )
        }
    }
}

/**
 * The topic a related label names: its exact title, or the last part of a menu path such as
 * "Master > Supplier"; failing that, the first title starting with, then containing, it. Null
 * for plain labels such as "Semua screen".
 */
internal fun findRelated(sections: List<HelpSection>, label: String): Pair<HelpSection, HelpItem>? {
    // Keys are the whole label and the part after its last '>', lowercased, with empties and
    // duplicates removed. "Master > Supplier" gives "master > supplier" and "supplier", and a
    // label without '>' gives one key. A blank label gives no keys, and the function returns null.
    val keys = listOf(label.trim(), label.substringAfterLast('>').trim())
        .filter { it.isNotEmpty() }.map { it.lowercase() }.distinct()
    // All topics flattened in section order, so ties go to the earliest section and item.
    val all = sections.flatMap { section -> section.items.map { section to it } }
    // Match strength is tried before key order: an exact title on any key beats a prefix match on
    // the full label, which in turn beats a substring match.
    for (key in keys) all.firstOrNull { it.second.title.lowercase() == key }?.let { return it }
    for (key in keys) all.firstOrNull { it.second.title.lowercase().startsWith(key) }?.let { return it }
    for (key in keys) all.firstOrNull { it.second.title.lowercase().contains(key) }?.let { return it }
    return null
}
