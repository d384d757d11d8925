/*
 * Collects payment for a restaurant bill in a bottom sheet. It shows the bill total and its
 * breakdown, takes an optional final discount, and lets the cashier pay in cash or by a non-cash
 * method with a bank and card reference. All inputs live in remembered state, and each
 * recomposition re-derives the discounted total, the parsed cash and card amounts, their sum and
 * the change from those strings. The cash tab adds a pad of quick denominations that edit the cash
 * text. The save button stays disabled until the paid sum covers the discounted total, and then
 * hands every value to onBayar.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency

/**
 * Shows the sheet unconditionally, so the caller controls whether it appears by composing it or
 * not, and closes it through onDismiss. onBayar receives the method id ("tunai" or "non_tunai"),
 * the summed payment, the bank and card reference (null when blank), the final discount and the
 * separate cash and card amounts. grandTotal is the figure the discount is taken from; subtotal
 * and the tax and service values are only displayed.
 */
@Composable
fun PaymentDialog(
    subtotal: Double,
    pajakDaerah: Double,
    service: Double,
    ppn: Double,
    grandTotal: Double,
    bankList: List<String>,
    onDismiss: () -> Unit,
    onBayar: (metode: String, jumlahBayar: Double, bank: String?, noKartu: String?, discAkhir: Double, cashAmount: Double, cardAmount: Double) -> Unit,
) {
    // Holds the selected tab id. The ids must match the ModernTabItem ids below, and "tunai" makes
    // cash the default tab.
    var metodeBayar by remember { mutableStateOf("tunai") }
    var discAkhirInput by remember { mutableStateOf("") }
    // The discount text is parsed as is, without stripping separators, so empty or non-numeric
    // text counts as zero discount.
    val discAkhir = discAkhirInput.toDoubleOrNull() ?: 0.0
    // Re-derived on every recomposition, so the labels, the change and the save check all follow
    // discount edits immediately. Example: grandTotal 105000 and discount 5000 give 100000.
    val finalTotal = grandTotal - discAkhir

    // Seeded once with the total as it stands on first composition. Later discount edits do not
    // rewrite this text; the Uang Pas button is what sets it to the current total again.
    var cashInput by remember { mutableStateOf(formatCurrency(finalTotal)) }
    var cardInput by remember { mutableStateOf("") }
    
    // Non-Tunai details
    var selectedBank by remember { mutableStateOf(bankList.firstOrNull() ?: "") }
    var noKartu by remember { mutableStateOf("") }
    
    // This flag alone decides which inputs are shown and whether change is computed.
    val isCardPayment = metodeBayar == "non_tunai"

    // Cash input is formatted with thousand separators, strip them before parsing
    val cashAmount = cashInput.replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
    // Card text is parsed like cash: thousand separators are stripped first.
    val cardAmount = cardInput.replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
    // Both amounts are summed whichever tab is selected, so a cash amount typed before switching
    // to Non-Tunai still counts toward the payment and the save check. Example: cash 20.000 and
    // card 30000 give 50000.
    val bayarAmount = cashAmount + cardAmount
    
    // Change is forced to zero on the non-cash tab. On the cash tab it goes negative when
    // underpaid. Example: finalTotal 47500 and cash 50.000 give 2500.
    val kembali = if (isCardPayment) 0.0 else (bayarAmount - finalTotal)

    val quickDenominations = listOf(1000, 2000, 5000, 10000, 20000, 50000, 100000)

    // Takes 45% of the width on wide screens and 95% otherwise. Partial expansion is skipped so
    // the sheet opens fully.
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isWideScreen = CommonUiDimens.isWideScreen(),
        widthFraction = if (CommonUiDimens.isWideScreen()) 0.45f else 0.95f,
    ) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f),
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("TOTAL BAYAR", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Text("Rp ${formatCurrency(finalTotal)}", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    }
                    // The breakdown appears only when at least one charge or the discount is
                    // positive; otherwise it would only repeat the total.
                    if (pajakDaerah > 0 || service > 0 || ppn > 0 || discAkhir > 0) {
                        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                        SummaryRow("Subtotal", subtotal)
                        if (pajakDaerah > 0) SummaryRow("Pajak Daerah", pajakDaerah)
                        if (service > 0) SummaryRow("Service", service)
                        if (ppn > 0) SummaryRow("PPN", ppn)
                        // Passed negated so the row reads as a deduction.
                        if (discAkhir > 0) SummaryRow("Disc Akhir", -discAkhir)
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // The number keyboard only hints at the input type. Any text can still arrive, and
            // unparseable text falls back to zero in the parse above.
            CustomInput(
                value = discAkhirInput,
                onValueChange = { discAkhirInput = it },
                label = "Discount Akhir (Rp)",
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = false,
                textAlign = TextAlign.End
            )

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // Switching tabs only changes metodeBayar. Amounts already typed on either tab are
            // kept.
            ModernTab(
                items = listOf(
                    ModernTabItem("tunai", "Tunai", Icons.Default.Payments),
                    ModernTabItem("non_tunai", "Non-Tunai", Icons.Default.CreditCard),
                ),
                selectedId = metodeBayar,
                onTabSelected = { metodeBayar = it },
                modifier = Modifier.fillMaxWidth(),
                scrollable = false,
                showIcon = true,
            )

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

            // The non-cash tab swaps the cash field, denomination pad and change panel for bank,
            // reference and card amount. The hidden fields keep their text.
            if (isCardPayment) {
                CustomExposedDropdown(
                    label = "Bank",
                    value = selectedBank,
                    options = bankList,
                    onValueChange = { selectedBank = it },
                    placeholder = "Pilih bank",
                    isRequired = true,
                )
                Spacer(modifier = Modifier.height(4.dp))
                CustomInput(
                    value = noKartu,
                    onValueChange = { noKartu = it },
                    label = "No. Kartu / Ref",
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(modifier = Modifier.height(4.dp))
                CustomInput(
                    value = cardInput,
                    onValueChange = { cardInput = it },
                    label = "NON TUNAI",
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 16,
                    fontWeight = FontWeight.Bold,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = false,
                    textAlign = TextAlign.End
                )
            } else {
                CustomInput(
                    value = cashInput,
                    onValueChange = { cashInput = it },
                    label = "JUMLAH BAYAR",
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 16,
                    fontWeight = FontWeight.Bold,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = false,
                    textAlign = TextAlign.End
                )

                Spacer(modifier = Modifier.height(6.dp))
                
                // Quick denominations pad
                Card(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    shape = MaterialTheme.shapes.medium,
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.2f)
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Header Section
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                        
                            Text(
                                "Pecahan Cepat",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary
                            )
                            // Sets the text to "0" rather than empty. It parses to zero, just as
                            // an empty field would.
                            TextButton(
                                onClick = { cashInput = "0" },
                                modifier = Modifier.height(24.dp),
                                contentPadding = PaddingValues(horizontal = 8.dp)
                            ) {
                                Text("Reset", style = MaterialTheme.typography.labelSmall)
                            }
                        }

                        // Remembered without keys, yet it still reads the latest cash text.
                        // cashInput is a delegated state variable, so the lambda captures the
                        // state holder rather than a snapshot of the string. Each call parses the
                        // current text with separators stripped, adds the denomination and writes
                        // back formatted text, so repeated taps accumulate.
                        val addDenom = remember {
                            { denom: Double ->
                                val current = cashInput.replace(".", "").replace(",", "").toDoubleOrNull() ?: 0.0
                                cashInput = formatCurrency(current + denom)
                            }
                        }

                        // Quick buttons
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Keyed on the denomination so each button keeps a stable click lambda
                            // across recompositions.
                            listOf(1000, 2000, 5000).forEach { denom ->
                                val onClick = remember(denom) { { addDenom(denom.toDouble()) } }
                                OutlinedButton(
                                    onClick = onClick,
                                    modifier = Modifier.weight(1f).height(32.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    // Integer division turns the denomination into thousands for
                                    // the label; for example, 5000 becomes "+5rb".
                                    Text("+${denom/1000}rb", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            listOf(10000, 20000, 50000).forEach { denom ->
                                val onClick = remember(denom) { { addDenom(denom.toDouble()) } }
                                OutlinedButton(
                                    onClick = onClick,
                                    modifier = Modifier.weight(1f).height(32.dp),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    Text("+${denom/1000}rb", style = MaterialTheme.typography.labelSmall)
                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Needs no key because its amount is a constant and addDenom itself is
                            // stable.
                            val add100k = remember { { addDenom(100000.0) } }
                            OutlinedButton(
                                onClick = add100k,
                                modifier = Modifier.weight(1f).height(32.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("+100rb", style = MaterialTheme.typography.labelSmall)
                            }
                            
                            // Keyed on finalTotal, unlike addDenom, because finalTotal is a plain
                            // value captured when the lambda is created. Without the key, a later
                            // discount would leave the button filling in the old total.
                            val setExact = remember(finalTotal) { { cashInput = formatCurrency(finalTotal) } }
                            Button(
                                onClick = setExact,
                                modifier = Modifier.weight(1f).height(32.dp),
                                contentPadding = PaddingValues(0.dp)
                            ) {
                                Text("Uang Pas", style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                // Underpayment switches the panel to the error color and the KURANG label; zero or
                // more shows KEMBALI in the tertiary color.
                val kembaliColor = if (kembali < 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = kembaliColor.copy(alpha = 0.1f),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(if (kembali < 0) "KURANG" else "KEMBALI", fontWeight = FontWeight.Bold, color = kembaliColor)
                        // The absolute value shows a shortfall as a positive amount next to the
                        // KURANG label. Example: finalTotal 100000 with cash 80.000 gives kembali
                        // -20000, shown as 20000.
                        Text("Rp ${formatCurrency(kotlin.math.abs(kembali))}", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = kembaliColor)
                    }
                }
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))
            
            // Applies on both tabs, so a card payment also needs the summed amount to reach the
            // discounted total. Example: finalTotal 100000 with card 100000 enables SIMPAN, while
            // 99999 keeps it disabled.
            val canSave = bayarAmount >= finalTotal
            // The derived numbers are keys because the lambda captures them by value. metodeBayar,
            // selectedBank and noKartu are read through their state delegates at click time, so
            // they need no key.
            val onSimpan = remember(onBayar, bayarAmount, discAkhir, cashAmount, cardAmount) { { 
                // A blank bank or reference becomes null, so an empty bank list or an untouched
                // reference field reaches onBayar as null.
                onBayar(metodeBayar, bayarAmount, selectedBank.ifBlank { null }, noKartu.ifBlank { null }, discAkhir, cashAmount, cardAmount) 
            } }
            
            CustomButton(
                text = "SIMPAN",
                onClick = onSimpan,
                modifier = Modifier.fillMaxWidth(),
                enabled = canSave
            )
        }
    }
}
