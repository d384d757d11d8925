package snr.keikopos.models

import kotlinx.serialization.Serializable

/** One page of a query: its items, the page number (from 1), the page size and the row count over all pages. */
@Serializable
data class PagedResultModel<T>(
    /** Null when nothing was loaded; callers write `result.copy(items = list?.map { ... })`. */
    val items: List<T>? = null,
    val page: Int = 1,
    val pageSize: Int = 0,
    val totalCount: Int = 0,
)
