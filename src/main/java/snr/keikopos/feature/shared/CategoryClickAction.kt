package snr.keikopos.feature.shared

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class CategoryClickAction(
    private val tipe: String,
    private val selectedCategory: MutableState<String>,
    private val currentPage: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // A new category always starts from the first page.
        selectedCategory.value = tipe
        currentPage.intValue = 1
    }
}
