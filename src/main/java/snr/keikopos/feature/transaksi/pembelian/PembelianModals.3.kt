/*
 * Shows the purchase cart inside a surface card and provides a private modal for editing one cart
 * line: quantity, purchase price, discount, unit and storage location. The cart composable is only
 * a wrapper that hands its arguments to PembelianCartListBody. The modal holds none of the edited
 * values itself: each field shows a string the caller passes in and reports each change through a
 * callback. The modal's only local state is two flags that open the price calculator and the PPN
 * calculator. Both calculators write their results back through the same callbacks the input
 * fields use, so the caller sees one stream of updates whichever path the user takes.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.BeliDetailModel

// ── Components ────────────────────────────────────────────────────────────────

// ── Cart List ─────────────────────────────────────────────────────────────────
@Composable
fun PembelianCartList(
    cartItems            : List<BeliDetailModel>,
    ocrUnmatchedKodes    : Set<String>                 = emptySet(),
    onRemove             : (Int)                       -> Unit,
    onEdit               : (Int)                       -> Unit,
    onAddNew             : ((Int)                      -> Unit)? = null,
    onUpdateHarga        : ((Int)                      -> Unit)? = null,
    onBatch              : ((Int)                      -> Unit)? = null,
    onAturVarian         : (() -> Unit)?              = null,
    onAturUnit           : (() -> Unit)?              = null,
    cartUnits            : Map<Int, List<BarangUnitEntity>> = emptyMap(),
    expandedCartIndex    : Int                         = -1,
    unitInputBarcode     : String                      = "",
    unitInputNama        : String                      = "",
    unitInputHargaJual   : String                      = "",
    unitInputQty         : String                      = "",
    unitFocusBarcodeTrigger: Int                       = 0,
    onToggleUnitExpand   : ((Int)                      -> Unit)? = null,
    onUnitInputBarcodeChange : ((String) -> Unit)?     = null,
    onUnitInputNamaChange    : ((String) -> Unit)?     = null,
    onUnitInputHargaJualChange : ((String) -> Unit)?   = null,
    onUnitInputQtyChange     : ((String) -> Unit)?     = null,
    onAddUnit                : ((Int) -> Unit)?         = null,
    onRemoveUnit             : ((Int, Int) -> Unit)?   = null,
    modifier             : Modifier                   = Modifier
) {
    // The caller's modifier is extended with fillMaxSize, so the card takes all the space its
    // parent gives it, drawn in the theme's surface and onSurface colors.
    CommonSurfaceCard(
        modifier.fillMaxSize(),
        MaterialTheme.colorScheme.surface,
        MaterialTheme.colorScheme.onSurface
    ) {
        // Arguments are passed by name and unchanged, so nullable callbacks that are null reach
        // the body as null, and the defaults (-1 index, empty strings, zero trigger) reach it as
        // they are.
        PembelianCartListBody(
            cartItems                = cartItems,
            ocrUnmatchedKodes        = ocrUnmatchedKodes,
            onRemove                 = onRemove,
            onEdit                   = onEdit,
            onAddNew                 = onAddNew,
            onUpdateHarga            = onUpdateHarga,
            onBatch                  = onBatch,
            onToggleUnitExpand       = onToggleUnitExpand,
            cartUnits                = cartUnits,
            expandedCartIndex        = expandedCartIndex,
            unitInputBarcode         = unitInputBarcode,
            unitInputNama            = unitInputNama,
            unitInputHargaJual       = unitInputHargaJual,
            unitInputQty             = unitInputQty,
            unitFocusBarcodeTrigger  = unitFocusBarcodeTrigger,
            onUnitInputBarcodeChange = onUnitInputBarcodeChange,
            onUnitInputNamaChange    = onUnitInputNamaChange,
            onUnitInputHargaJualChange = onUnitInputHargaJualChange,
            onUnitInputQtyChange     = onUnitInputQtyChange,
            onAddUnit                = onAddUnit,
            onRemoveUnit             = onRemoveUnit
        )
    }
}

// ═════════════════════════════════════════════════════════════════════════════
// EDIT ITEM MODAL
// ═════════════════════════════════════════════════════════════════════════════
@Composable
private fun EditPembelianItemModal(
    visible         : Boolean,
    item            : BeliDetailModel?,
    qtyValue        : String,
    hppValue        : String,
    discountValue   : String,
    satuanValue     : String,
    lokasiValue     : String,
    availableSatuans: List<String>,
    availableLokasis: List<String>,
    multiSatuans    : List<MultiSatuan>,
    onQtyChange     : (String) -> Unit,
    onHPPChange     : (String) -> Unit,
    onDiscountChange: (String) -> Unit,
    onSatuanChange  : (String) -> Unit,
    onLokasiChange  : (String) -> Unit,
    onSave          : () -> Unit,
    onClose         : () -> Unit
) {
    // Returning before any layout means everything below can use item as non-null through a smart
    // cast. It also means FullscreenModal is only ever called with visible set to true.
    if (!visible || item == null) return

    // The wide-screen flag controls two things: whether the modal covers the whole screen, and
    // whether the form and calculators are laid out side by side in a Row.
    val isWideScreen = LocalLayoutInfo.current.isWideScreen

    // Dismissing the modal and pressing the close action both call onClose, so the caller handles
    // both the same way. Saving is left to onSave, which receives no arguments and relies on the
    // values the caller already holds.
    FullscreenModal(
        visible    = visible,
        title      = "Edit Item — ${item.NamaBarang}",
        iconEmoji  = "📝",
        fullscreen = isWideScreen,
        onDismiss  = onClose,
        actions    = { ModalActionRow(saveLabel = "💾 Update", onClose = onClose, onSave = onSave) }
    ) {
        // Keying remember on item resets both calculator flags when a different item is opened, so
        // a calculator left open for one line does not reappear for the next. Items are compared
        // with equals.
        var showCalcHarga by remember(item) { mutableStateOf(false) }
        var showCalcPPN by remember(item) { mutableStateOf(false) }

        // In the wide branch, the form column and both calculators are children of one Row. In the
        // narrow branch, only the two calculators are composed.
        if (isWideScreen) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The weighted column takes whatever width the Row has left and scrolls on its
                // own, so a long form scrolls without moving the calculators beside it.
                Column(modifier = Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
                    Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {

                    ItemDetailCard(item)

                    // ── SATUAN DROPDOWN ──────────────────────────────────────
                    SatuanBadgesDropdown(
                        satuans     = availableSatuans.ifEmpty { multiSatuans.map { it.NamaSatuan }.toList() },
                        currentSat  = satuanValue,
                        olehSupp    = remember(satuanValue, multiSatuans) {
                            // The supplier label starts as the item's own Satuan and is replaced
                            // by the NamaSupplier of the first multi-unit whose name matches the
                            // selected unit, ignoring case. For example, with satuanValue "box"
                            // and multiSatuans named PCS then BOX, index 1 matches and its
                            // supplier name is used. If nothing matches, the label stays
                            // item.Satuan.
                            var olehSupp = item.Satuan
                            var i = 0
                            while (i < multiSatuans.size) {
                                // Case is ignored here, so "Box" and "BOX" select the same entry.
                                // If several entries share that name, only the first one found
                                // counts.
                                if (multiSatuans[i].NamaSatuan.equals(satuanValue, ignoreCase = true)) {
                                    olehSupp = multiSatuans[i].NamaSupplier
                                    // Stopping at the first match keeps earlier entries ahead of
                                    // later duplicates. The remember keys are satuanValue and
                                    // multiSatuans, so the scan runs again only when one of those
                                    // changes.
                                    break
                                }
                                i++
                            }
                            olehSupp
                        },
                        onSatuanChange = onSatuanChange
                    )

                    // ── LOKASI DROPDOWN ──────────────────────────────────────
                    CommonExposedDropDown(
                        value           = lokasiValue,
                        label           = "📍 Lokasi Penyimpanan",
                        options         = availableLokasis.toTypedArray(),
                        onOptionChanged = onLokasiChange
                    )

                    // ── Tombol Kalkulator ────────────────────────────────────
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // This button only sets the local flag. The price calculator below becomes
                        // visible and reads the current price and quantity strings as its starting
                        // values.
                        Button(
                            onClick = { showCalcHarga = true },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = SNRColor.Accent,
                                contentColor   = Color.Black
                            ),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(vertical = 10.dp)
                        ) {
                            Text("🧮 Hitung Harga", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                        // This button opens the PPN calculator through its own flag. The two flags
                        // are independent, so both calculators can be open at the same time.
                        Button(
                            onClick = { showCalcPPN = true },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF9800),
                                contentColor   = Color.Black
                            ),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(vertical = 10.dp)
                        ) {
                            Text("🧮 Hitung PPN", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        }
                    }

                    // ── INPUT EDIT + DISKON ──────────────────────────────────
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                        // With weights of 1 and 2, the quantity field takes one third of the row
                        // and the purchase price takes two thirds.
                        Box(modifier = Modifier.weight(1f)) {
                            NumberInputField(
                                value         = qtyValue,
                                label         = "Qty",
                                placeholder   = "1",
                                onValueChange = onQtyChange
                            )
                        }
                        Column(modifier = Modifier.weight(2f)) {
                            NumberInputField(
                                value         = hppValue,
                                label         = "Harga Beli",
                                placeholder   = "0",
                                onValueChange = onHPPChange
                            )
                        }
                    }

                    // The discount field sits on its own full-width line below the quantity and
                    // price row. Its text is passed to onDiscountChange unchanged.
                    NumberInputField(
                        value         = discountValue,
                        label         = "Disc %",
                        placeholder   = "0",
                        onValueChange = onDiscountChange
                    )
                    }
                }

                // The unit list falls back to the names from multiSatuans when availableSatuans is
                // empty, the same rule the dropdown uses. onSatuanSelected ignores its second
                // argument and forwards only the unit name. In onHargaQtyChanged, whole numbers
                // are written without a fraction: 12000.0 becomes "12000" and 12.5 stays "12.5". A
                // value beyond the Long range, such as 1e20, saturates in toLong, fails the
                // comparison and is written as "1.0E20". In onApply, the discount is written only
                // when it is above zero, so a zero result keeps the existing discount. onBack
                // closes only this calculator, while onCancel closes the whole edit modal.
                KalkulatorModalContent(
                    visible              = showCalcHarga,
                    isWide               = true,
                    title                = "🧮 Hitung Harga Satuan",
                    initialHargaBeli     = hppValue,
                    initialQty           = qtyValue,
                    initialSatuan        = item.Satuan,
                    selectedDiscountType = "",
                    availableSatuans     = availableSatuans.ifEmpty { multiSatuans.map { it.NamaSatuan }.toList() },
                    onSatuanSelected     = { s, d -> onSatuanChange(s) },
                    onLokasiSelected     = { l -> onLokasiChange(l) },
                    currentCalculatedHpp = hppValue,
                    onHargaQtyChanged    = { hpp, q -> 
                        onHPPChange(if(hpp == hpp.toLong().toDouble()) hpp.toLong().toString() else hpp.toString())
                        onQtyChange(if(q == q.toLong().toDouble()) q.toLong().toString() else q.toString())
                        showCalcHarga = false
                    },
                    onApply              = { hpp, disc ->
                        onHPPChange(hpp)
                        if (disc > 0) onDiscountChange(disc.toString())
                        showCalcHarga = false
                    },
                    onBack               = { showCalcHarga = false },
                    onCancel             = { onClose() }
                )

                // This block is wired the same way as the price calculator, but it uses its own
                // title and its own flag. A result from either calculator goes through onHPPChange
                // and onQtyChange, so the last calculator applied wins.
                KalkulatorModalContent(
                    visible              = showCalcPPN,
                    isWide               = true,
                    title                = "🧮 Hitung Harga (PPN)",
                    initialHargaBeli     = hppValue,
                    initialQty           = qtyValue,
                    initialSatuan        = item.Satuan,
                    selectedDiscountType = "",
                    availableSatuans     = availableSatuans.ifEmpty { multiSatuans.map { it.NamaSatuan }.toList() },
                    onSatuanSelected     = { s, d -> onSatuanChange(s) },
                    onLokasiSelected     = { l -> onLokasiChange(l) },
                    currentCalculatedHpp = hppValue,
                    onHargaQtyChanged    = { hpp, q -> 
                        onHPPChange(if(hpp == hpp.toLong().toDouble()) hpp.toLong().toString() else hpp.toString())
                        onQtyChange(if(q == q.toLong().toDouble()) q.toLong().toString() else q.toString())
                        showCalcPPN = false
                    },
                    onApply              = { hpp, disc ->
                        onHPPChange(hpp)
                        if (disc > 0) onDiscountChange(disc.toString())
                        showCalcPPN = false
                    },
                    onBack               = { showCalcPPN = false },
                    onCancel             = { onClose() }
                )
            }
        } else {
            // The narrow layout composes the price calculator with isWide set to false. Its
            // callbacks, and its whole-number formatting of price and quantity, match the wide
            // version exactly, so any change to one needs the same change in the other.
            KalkulatorModalContent(
                visible              = showCalcHarga,
                isWide               = false,
                title                = "🧮 Hitung Harga Satuan",
                initialHargaBeli     = hppValue,
                initialQty           = qtyValue,
                initialSatuan        = item.Satuan,
                selectedDiscountType = "",
                availableSatuans     = availableSatuans.ifEmpty { multiSatuans.map { it.NamaSatuan }.toList() },
                onSatuanSelected     = { s, d -> onSatuanChange(s) },
                onLokasiSelected     = { l -> onLokasiChange(l) },
                currentCalculatedHpp = hppValue,
                onHargaQtyChanged    = { hpp, q -> 
                    onHPPChange(if(hpp == hpp.toLong().toDouble()) hpp.toLong().toString() else hpp.toString())
                    onQtyChange(if(q == q.toLong().toDouble()) q.toLong().toString() else q.toString())
                    showCalcHarga = false
                },
                onApply              = { hpp, disc ->
                    onHPPChange(hpp)
                    if (disc > 0) onDiscountChange(disc.toString())
                    showCalcHarga = false
                },
                onBack               = { showCalcHarga = false },
                onCancel             = { onClose() }
            )

            // This is the narrow-layout PPN calculator. It clears showCalcPPN on apply or back,
            // just as in the wide branch, and cancelling it still closes the whole edit modal
            // through onClose.
            KalkulatorModalContent(
                visible              = showCalcPPN,
                isWide               = false,
                title                = "🧮 Hitung Harga (PPN)",
                initialHargaBeli     = hppValue,
                initialQty           = qtyValue,
                initialSatuan        = item.Satuan,
                selectedDiscountType = "",
                availableSatuans     = availableSatuans.ifEmpty { multiSatuans.map { it.NamaSatuan }.toList() },
                onSatuanSelected     = { s, d -> onSatuanChange(s) },
                onLokasiSelected     = { l -> onLokasiChange(l) },
                currentCalculatedHpp = hppValue,
                onHargaQtyChanged    = { hpp, q -> 
                    onHPPChange(if(hpp == hpp.toLong().toDouble()) hpp.toLong().toString() else hpp.toString())
                    onQtyChange(if(q == q.toLong().toDouble()) q.toLong().toString() else q.toString())
                    showCalcPPN = false
                },
                onApply              = { hpp, disc ->
                    onHPPChange(hpp)
                    if (disc > 0) onDiscountChange(disc.toString())
                    showCalcPPN = false
                },
                onBack               = { showCalcPPN = false },
                onCancel             = { onClose() }
            )
        }
    }
}
