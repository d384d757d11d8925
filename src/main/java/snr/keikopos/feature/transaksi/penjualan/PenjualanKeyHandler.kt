/*
 * Maps keyboard events on the sales screen to view-model actions, focus moves and screen
 * navigation, and returns true when it consumes the event. Each call reads the PenjualanState
 * object it was given, so a decision depends on what that object holds at the moment of the key
 * press. While the history view is shown, most shortcuts do nothing but are still consumed, and
 * Escape and F1 act on the history instead. Enter moves focus through the entry fields: customer
 * or code, then quantity, unit, price and discount, then final discount, cash and the save
 * buttons. When no further entry field applies, Enter adds the item to the cart.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import cafe.adriel.voyager.navigator.Navigator

import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget

/**
 * Escape uses requestClose when it is non-null and falls back to onBack otherwise. If navigator is
 * null, F6 and F7 do nothing when the cart is empty. Each focus requester must be attached to its
 * field before a shortcut that targets it fires, because Compose's requestFocus fails on an
 * unattached requester.
 */
class PenjualanKeyHandler(
    private val state: PenjualanState,
    private val viewModel: PenjualanViewModel,
    private val noHpFocusRequester: FocusRequester,
    private val currentTipeUsaha: String,
    private val customerFocusRequester: FocusRequester,
    private val navigator: Navigator?,
    private val discAkhirFocusRequester: FocusRequester,
    private val cashFocusRequester: FocusRequester,
    private val simpanFocusRequester: FocusRequester,
    private val cetakFocusRequester: FocusRequester,
    private val pendingFocusRequester: FocusRequester,
    private val satuanFocusRequester: FocusRequester,
    private val hargaFocusRequester: FocusRequester,
    private val discFocusRequester: FocusRequester,
    private val requestClose: MutableState<Boolean>?,
    private val onBack: () -> Unit,
    private val showResepSheetDelegate: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    /**
     * A true result marks the event as consumed. A false result leaves it for other key handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Plus-like keys are consumed on every event type, but only act on key down
        if (event.key == Key.NumPadAdd || event.key == Key.Plus || event.key == Key.Equals) {
            // openEditTopItem is also the F3 action, so plus, equals and numpad plus are aliases
            // for F3.
            if (event.type == KeyEventType.KeyDown && !state.showHistory) {
                viewModel.openEditTopItem()
            }
            return true
        }

        // Every key below acts only on key down, and its key-up events return false. Auto-repeat
        // sends one action per key-down event.
        if (event.type != KeyEventType.KeyDown) return false

        // Escape and each handled function key return true even when the current mode ignores
        // them. Most of the letter, Delete, Enter and arrow branches return false when they take
        // no action.
        return when (event.key) {
            // Escape sets the requestClose flag instead of leaving directly, so whoever observes
            // that flag decides whether to close.
            Key.Escape -> {
                if (state.showHistory) {
                    viewModel.toggleHistory()
                } else {
                    if (requestClose != null) {
                        requestClose.value = true
                    } else {
                        onBack()
                    }
                }
                true
            }
            Key.F2 -> {
                if (!state.showHistory) {
                    viewModel.confirmCancel(confirmKasNavigation = false)
                }
                true
            }
            // F1 toggles history in both directions. When history is open, clearInputFields and
            // then resetTransaction run before toggleHistory closes it.
            Key.F1 -> {
                if (state.showHistory) {
                    viewModel.clearInputFields()
                    viewModel.resetTransaction()
                }
                viewModel.toggleHistory()
                true
            }
            Key.F3 -> {
                if (!state.showHistory) {
                    viewModel.openEditTopItem()
                }
                true
            }
            // F4 works in two steps: the first press moves focus to the customer field, and a
            // second press while that field is focused opens the customer search.
            Key.F4 -> {
                if (!state.showHistory) {
                    if (state.activeFocus == FocusTarget.Customer) {
                        viewModel.openFindCustomer()
                    } else {
                        customerFocusRequester.requestFocus()
                    }
                }
                true
            }
            Key.F5 -> {
                if (!state.showHistory) {
                    viewModel.openFindBarang()
                }
                true
            }
            // With items in the cart, the move to kas keluar goes to the view model as a request
            // keyed by "kas_keluar". With an empty cart, the screen is pushed directly.
            Key.F6 -> {
                if (!state.showHistory) {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_keluar")
                    } else {
                        navigator?.push(KasKeluarFullScreenBinding())
                    }
                }
                true
            }
            // F7 follows the same pattern as F6, using the "kas_masuk" key and the kas masuk
            // screen.
            Key.F7 -> {
                if (!state.showHistory) {
                    if (state.cartItems.isNotEmpty()) {
                        viewModel.requestKasNavigation("kas_masuk")
                    } else {
                        navigator?.push(KasMasukFullScreenBinding())
                    }
                }
                true
            }
            Key.F9 -> {
                if (!state.showHistory) {
                    viewModel.openPendingList()
                }
                true
            }
            Key.F10 -> {
                if (!state.showHistory) {
                    // F10 relies on savePendingTransaction's default arguments, while the Simpan,
                    // Pending and Cetak cases under Enter pass isPending and shouldPrint
                    // explicitly.
                    viewModel.savePendingTransaction()
                }
                true
            }
            Key.F11 -> {
                if (!state.showHistory) {
                    discAkhirFocusRequester.requestFocus()
                }
                true
            }
            Key.F12 -> {
                if (!state.showHistory) {
                    cashFocusRequester.requestFocus()
                }
                true
            }
            Key.P -> {
                // Without Ctrl, P returns false, so this handler does not consume the plain
                // letter.
                if (event.isCtrlPressed && !state.showHistory) {
                    noHpFocusRequester.requestFocus()
                    true
                } else {
                    false
                }
            }
            Key.R -> {
                // The business-type match is exact and case-sensitive, so "APOTEK" opens the resep
                // sheet and "apotek" does not. The sheet opens through the shared
                // showResepSheetDelegate flag.
                if (event.isCtrlPressed && !state.showHistory && listOf("APOTEK", "MANUFAKTUR", "RETAIL").contains(currentTipeUsaha)) {
                    showResepSheetDelegate.value = true
                    true
                } else {
                    false
                }
            }
            Key.B -> {
                // The batch dialog targets the last cart row: with 3 items, the index is 2. The
                // isNotEmpty check prevents an index of -1.
                if (event.isCtrlPressed && !state.showHistory && state.cartItems.isNotEmpty() && listOf("APOTEK", "MANUFAKTUR", "RETAIL").contains(currentTipeUsaha)) {
                    viewModel.openBatchDialog(state.cartItems.size - 1)
                    true
                } else {
                    false
                }
            }
            Key.Delete -> {
                // Delete removes the same last row that Ctrl+B targets. With an empty cart it
                // returns false.
                if (!state.showHistory && state.cartItems.isNotEmpty()) {
                    viewModel.removeCartItem(state.cartItems.size - 1)
                    true
                } else {
                    false
                }
            }
            Key.Enter, Key.NumPadEnter -> {
                // The change modal is checked before showHistory, so Enter closes it even while
                // history is shown.
                if (state.showChangeModal) {
                    viewModel.closeChangeModal()
                    true
                } else if (!state.showHistory) {
                    when (state.activeFocus) {
                        FocusTarget.Customer -> {
                            viewModel.addCustomerFromKodeInput()
                            true
                        }
                        FocusTarget.Kode -> {
                            // An empty code with items already in the cart jumps to cash payment.
                            // An empty code with an empty cart still goes to addFromKodeInput.
                            if (state.kodeInput.isEmpty() && state.cartItems.isNotEmpty()) {
                                cashFocusRequester.requestFocus()
                            } else {
                                viewModel.addFromKodeInput()
                            }
                            true
                        }
                        FocusTarget.Qty -> {
                            // Focus goes to the first field that still needs input: the unit field
                            // when units exist but none is chosen, then price when it is manual or
                            // has flexible options, then discount unless it is automatic. If none
                            // applies, the item is added at once. For example, with units chosen,
                            // manualPrice false, flexiblePrice true but no options, and autoDisc
                            // true, the item is added straight away.
                            if (state.availableSatuan.isNotEmpty() && state.selectedSatuan.isBlank()) {
                                satuanFocusRequester.requestFocus()
                            } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
                                hargaFocusRequester.requestFocus()
                            } else if (!state.autoDisc) {
                                discFocusRequester.requestFocus()
                            } else {
                                viewModel.addItemToCart()
                            }
                            true
                        }
                        FocusTarget.Harga -> {
                            // The discount step here matches the Qty case, so a price entry also
                            // skips the discount when autoDisc is set.
                            if (!state.autoDisc) {
                                discFocusRequester.requestFocus()
                            } else {
                                viewModel.addItemToCart()
                            }
                            true
                        }
                        FocusTarget.Disc -> {
                            viewModel.addItemToCart()
                            true
                        }
                        FocusTarget.DiscAkhir -> {
                            cashFocusRequester.requestFocus()
                            true
                        }
                        FocusTarget.Cash -> {
                            simpanFocusRequester.requestFocus()
                            true
                        }
                        FocusTarget.Card -> {
                            // Focus moves to Simpan only when kembali is zero or more. With
                            // kembali at -5000, focus stays on the card field, yet the key is
                            // still consumed.
                            if (state.kembali >= 0) {
                                simpanFocusRequester.requestFocus()
                            }
                            true
                        }
                        // The three save buttons differ only in the flags they pass: Simpan saves
                        // without printing, Cetak saves and prints, and Pending saves as pending.
                        FocusTarget.Simpan -> {
                            viewModel.savePendingTransaction(isPending = false, shouldPrint = false)
                            true
                        }
                        FocusTarget.Pending -> {
                            viewModel.savePendingTransaction(isPending = true)
                            true
                        }
                        FocusTarget.Cetak -> {
                            viewModel.savePendingTransaction(isPending = false, shouldPrint = true)
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            // Right and Left step along the button row Simpan, Cetak, Pending without wrapping.
            // Right on Pending and Left on Simpan return false.
            Key.DirectionRight -> {
                if (!state.showHistory) {
                    when (state.activeFocus) {
                        FocusTarget.Simpan -> {
                            cetakFocusRequester.requestFocus()
                            true
                        }
                        FocusTarget.Cetak -> {
                            pendingFocusRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            Key.DirectionLeft -> {
                if (!state.showHistory) {
                    when (state.activeFocus) {
                        FocusTarget.Cetak -> {
                            simpanFocusRequester.requestFocus()
                            true
                        }
                        FocusTarget.Pending -> {
                            cetakFocusRequester.requestFocus()
                            true
                        }
                        else -> false
                    }
                } else {
                    false
                }
            }
            else -> false
        }
    }
}
