package snr.keikopos.feature.help

// Help content sections and keyword lookups over their titles, descriptions and items.
object HelpData {

    /**
     * Builds fresh sections on every call, and the lookups below call it once per pass. The list
     * order decides which section the first-match searches return.
     */
    fun getAllSections(): List<HelpSection> {
        return listOf(
            quickStartSection(),
            workflowSection(),
            transaksiSection(),
            masterDataSection(),
            laporanSection(),
            akuntansiSection(),
            produksiSection(),
            toolsSection(),
            tipsSection()
        )
    }

    fun findSection(keyword: String): HelpSection? {
        // An empty keyword is contained in every string, so this returns the first section; with
        // no sections it returns null.
        val kw = keyword.lowercase()
        return getAllSections().find { section ->
            section.title.lowercase().contains(kw) ||
            section.description.lowercase().contains(kw) ||
            section.items.any { it.title.lowercase().contains(kw) }
        }
    }

    /**
     * Returns the first hit over three passes: exact title, then title substring, then description
     * substring. An exact title in a later section wins over a partial title in an earlier one;
     * null when no pass matches.
     */
    fun findItem(keyword: String): Pair<HelpSection, HelpItem>? {
        val kw = keyword.lowercase()
        // Exact match first
        for (section in getAllSections()) {
            for (item in section.items) {
                if (item.title.lowercase() == kw) return section to item
            }
        }
        // Partial match
        for (section in getAllSections()) {
            for (item in section.items) {
                if (item.title.lowercase().contains(kw)) return section to item
            }
        }
        // Description match
        for (section in getAllSections()) {
            for (item in section.items) {
                if (item.description.lowercase().contains(kw)) return section to item
            }
        }
        return null
    }

    /**
     * Collects every matching item in section order. An item is added at most once even when
     * several fields match.
     */
    fun searchHelp(query: String): List<Pair<HelpSection, HelpItem>> {
        val results = mutableListOf<Pair<HelpSection, HelpItem>>()
        val kw = query.lowercase()
        
        for (section in getAllSections()) {
            for (item in section.items) {
                if (item.title.lowercase().contains(kw) ||
                    item.description.lowercase().contains(kw) ||
                    item.steps.any { it.lowercase().contains(kw) } ||
                    item.tips.any { it.lowercase().contains(kw) } ||
                    item.troubleshooting.any { it.lowercase().contains(kw) } ||
                    item.fieldGuide.any { it.first.lowercase().contains(kw) || it.second.lowercase().contains(kw) }) {
                    results.add(section to item)
                }
            }
        }
        return results
    }
}
