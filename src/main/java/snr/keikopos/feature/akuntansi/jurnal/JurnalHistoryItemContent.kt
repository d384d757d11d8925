/*
 * Renders one row of the journal history list. It casts the item at the given index to a journal
 * head and builds remembered detail, post and delete callbacks for it. It then passes the head and
 * callbacks to the row composable. The two MutableState objects are shared with the code that
 * reads the delete target and the confirmation flag.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.db.entities.JurnalHeadEntity

internal class JurnalHistoryItemContent(
    private val items: List<Any>,
    private val onDetailRequest: (JurnalHeadEntity) -> Unit,
    private val viewModel: JurnalUmumViewModel,
    private val jurnalToDeleteHeadDelegate: MutableState<JurnalHeadEntity?>,
    private val showDeleteJurnalConfirmDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be a JurnalHeadEntity; any other type throws
        // ClassCastException here.
        val head = items[index] as JurnalHeadEntity
        val entity = head
        // The remember keys rebuild each callback only when its inputs change, so the row gets the
        // same lambda instance across recompositions.
        val function: () -> Unit = remember<() -> Unit>(onDetailRequest, entity) {
            JurnalHistoryDetailAction(
                onDetailRequest = onDetailRequest,
                entity = entity,
            )
        }
        val function2: () -> Unit = remember<() -> Unit>(viewModel, entity) {
            JurnalHistoryViewModelAction(
                vm = viewModel,
                entity = entity,
            )
        }
        // Keyed only on the entity, so different state objects passed in later are not used until
        // the entity changes.
        val function3: () -> Unit = remember<() -> Unit>(entity) {
            JurnalHistoryDeleteAction(
                head = entity,
                jurnalToDeleteHeadDelegate = jurnalToDeleteHeadDelegate,
                showDeleteJurnalConfirmDelegate = showDeleteJurnalConfirmDelegate,
            )
        }
        JurnalHistoryItem(
            head = entity,
            onDetail = function,
            onPost = function2,
            onDelete = function3,
        )
    }
}
