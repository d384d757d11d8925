/*
 * Runs the journal check off the main thread, lists the issues it finds, and opens any one
 * journal's lines in a dialog. CekJurnalScreen keeps all of its state in remembered MutableState
 * holders and passes them to issueClickAction through the row builder, so a click's coroutine
 * writes the detail head, lines and account codes straight into the screen. issues is null while a
 * check runs, which drives the spinner. The dialog reads detailHead, detailDetails and
 * allAkunKodes, which a click fills before it sets showDetail.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.shared.repository.JurnalChecker

@Composable
internal fun IssueCardContent(issue: JurnalChecker.JurnalIssue, isBalanceIssue: Boolean) {
    // The invoked result of CekJurnalIssueContent is remembered under issue and isBalanceIssue, so
    // it is built again only when one of those two changes.
    remember(issue, isBalanceIssue) { CekJurnalIssueContent(issue, isBalanceIssue) }()
}

/** Click on an issue: loads the journal with its lines and the account codes, then opens the detail. */
internal fun issueClickAction(
    issue: JurnalChecker.JurnalIssue,
    scope: CoroutineScope,
    db: KeikoDatabase,
    snackbarHostState: SnackbarHostState,
    allAkunKodes: MutableState<List<String>>,
    detailHead: MutableState<JurnalHeadEntity?>,
    detailDetails: MutableState<List<JurnalDetailEntity>>,
    showDetail: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>
): () -> Unit = {
    scope.launch {
        // Loads every journal head and takes the first whose noTrx matches the issue, so the cost
        // grows with the whole journal table rather than being a single keyed lookup.
        val head = withContext(Dispatchers.IO) { db.jurnalDao().selectAllHeads().firstOrNull { it.noTrx == issue.noTrx } }
        // With no matching head it warns and stops, leaving the dialog state as it was.
        if (head == null) {
            // The level is set before showSnackbar because that call suspends until the message is
            // gone, and the host reads toastLevel while the message is shown.
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Jurnal ${issue.noTrx} tidak ditemukan")
            return@launch
        }
        // Lines and account codes are both loaded before detailHead and showDetail are set, so the
        // dialog opens with this journal's lines and a filled code list.
        detailDetails.value = withContext(Dispatchers.IO) { db.jurnalDao().selectDetailsByHeadId(head.id) }
        allAkunKodes.value = withContext(Dispatchers.IO) { db.akunDao().selectAllList().map { it.kodeAkun } }
        detailHead.value = head
        showDetail.value = true
    }
}

/** Cek Jurnal: lists unbalanced journals and lines on unknown accounts; a row opens the journal. */
@Composable
fun CekJurnalScreen(onBack: () -> Unit) {
    val db = DatabaseHelper.database
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val issues = remember { mutableStateOf<List<JurnalChecker.JurnalIssue>?>(null) }
    val allAkunKodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val detailHead = remember { mutableStateOf<JurnalHeadEntity?>(null) }
    val detailDetails = remember { mutableStateOf<List<JurnalDetailEntity>>(emptyList()) }
    val showDetail = remember { mutableStateOf(false) }

    // Clearing issues first brings the spinner back on a re-check; the result replaces it when
    // JurnalChecker(db).check() returns on the IO dispatcher.
    val runCheck: () -> Unit = {
        issues.value = null
        scope.launch { issues.value = withContext(Dispatchers.IO) { JurnalChecker(db).check() } }
    }
    // Keyed on Unit, the first check runs once when the screen enters composition; later checks
    // come only from the refresh button, which calls the same lambda.
    LaunchedEffect(Unit) { runCheck() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Cek Jurnal",
                subtitle = "Jurnal tidak balance dan akun tidak valid",
                onBack = onBack,
                actions = { CustomIconButton(icon = Icons.Default.Refresh, onClick = runCheck, contentDescription = "Cek ulang", tooltip = "Cek ulang") }
            )
            val list = issues.value
            // Null means a check is running, an empty list means nothing was found, and anything
            // else is listed.
            when {
                list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Semua jurnal balance dan akun valid", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                else -> {
                    // Counts the two issue types for the header; for example, three unbalanced
                    // issues and one invalid-account issue give "3 tidak balance, 1 akun invalid".
                    Text(
                        "${list.count { it.issueType == JurnalChecker.ISSUE_NOT_BALANCE }} tidak balance, " +
                            "${list.count { it.issueType == JurnalChecker.ISSUE_INVALID_AKUN }} akun invalid",
                        modifier = Modifier.padding(horizontal = CommonUiDimens.spacingMd),
                        fontWeight = FontWeight.Bold
                    )
                    // One row builder is made per composition, and each lazy item calls it with
                    // its index into list.
                    val row = CekJurnalItemContent(list, scope, db, snackbarHostState, allAkunKodes, detailHead, detailDetails, showDetail, toastLevel)
                    LazyColumn(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(list.size) { index -> row(index) }
                    }
                }
            }
        }
        // Placed after the Column inside the Box, so the snackbar draws over the list at the
        // bottom edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
            CustomToastSnackbar(data = data, level = toastLevel.value)
        }
    }

    val head = detailHead.value
    // Both conditions are needed because closing only clears showDetail, so detailHead keeps the
    // last journal until another click replaces it.
    if (showDetail.value && head != null) {
        CustomDialog(
            title = "Jurnal ${head.noTrx}",
            message = "${head.refSumber} · ${head.keterangan}",
            confirmText = "Tutup",
            buttonCount = 1,
            widthFraction = 0.6f,
            onConfirm = { showDetail.value = false },
            onDismiss = { showDetail.value = false },
        ) {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(detailDetails.value) { d ->
                    val invalid = d.kodeAkun.isBlank() || d.kodeAkun !in allAkunKodes.value
                    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                        Text(
                            "${d.kodeAkun.ifBlank { "(kosong)" }} ${d.namaAkun}",
                            modifier = Modifier.weight(1f),
                            color = if (invalid) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        )
                        // The name takes weight 1 and the debit and credit amounts take 0.3 each,
                        // so the name column gets most of the row.
                        Text(formatThousandSeparator(d.debet), modifier = Modifier.weight(0.3f))
                        Text(formatThousandSeparator(d.kredit), modifier = Modifier.weight(0.3f))
                    }
                }
            }
        }
    }
}
