/*
 * Renders one journal issue from a shared list as a full-width clickable card. The class holds the
 * issue list, the coroutine scope, the database, the snackbar host and several mutable UI states.
 * invoke picks the issue by index, builds a click action with issueClickAction over those states,
 * and places IssueCardContent inside a CommonSurfaceCard.
 */
package snr.keikopos.feature.tools

import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.ToastLevel
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.shared.repository.JurnalChecker

internal class CekJurnalItemContent(
    private val items: List<JurnalChecker.JurnalIssue>,
    private val scope: CoroutineScope,
    private val db: KeikoDatabase,
    private val snackbarHostState: SnackbarHostState,
    private val allAkunKodes: MutableState<List<String>>,
    private val detailHead: MutableState<JurnalHeadEntity?>,
    private val detailDetails: MutableState<List<JurnalDetailEntity>>,
    private val showDetail: MutableState<Boolean>,
    private val toastLevel: MutableState<ToastLevel>
) {
    @Composable
    operator fun invoke(index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so callers must pass an
        // index below items.size.
        val issue = items[index]
        // The comparison is exact and case-sensitive, so any other issueType value gives false.
        val isBalanceIssue = issue.issueType == "NOT_BALANCE"

        // Only scope, db and issue are keys, so the lambda is rebuilt when the item at this index
        // changes. The snackbar host and MutableState holders are captured as they are.
        val onIssueClick = remember(scope, db, issue) {
            issueClickAction(
                issue = issue,
                scope = scope,
                db = db,
                snackbarHostState = snackbarHostState,
                allAkunKodes = allAkunKodes,
                detailHead = detailHead,
                detailDetails = detailDetails,
                showDetail = showDetail,
                toastLevel = toastLevel
            )
        }

        CommonSurfaceCard(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onIssueClick)
        ) {
            IssueCardContent(
                issue = issue,
                isBalanceIssue = isBalanceIssue
            )
        }
    }
}
