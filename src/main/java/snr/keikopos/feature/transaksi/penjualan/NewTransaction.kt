/*
 * Clears the sale screen for the next transaction number. It empties the cart and all inputs and
 * resets the customer and payment fields to defaults. Session preferences are copied back in, so
 * their toggles carry over.
 */
package snr.keikopos.feature.transaksi.penjualan

internal fun PenjualanViewModel.applyNewTransaction(nextNo: String) {
        // The session values are read here and written into the state below, so user toggles
        // survive the reset.
        val autoQty = sessionManager.autoQty
        val autoSatuan = sessionManager.autoSatuan
        val autoDisc = sessionManager.autoDisc
        val manualPrice = sessionManager.manualPrice
        val flexiblePrice = sessionManager.flexiblePrice
        val ppobExpanded = sessionManager.isPpobExpanded
        val customerInfoExpanded = sessionManager.isCustomerInfoExpanded

        // Quantity restarts at "1" and the discount and payment inputs at "0". The location, bank
        // and service lists and ppnRate are not listed, so copy keeps them from the previous
        // state. applyInitialData sets those instead.
        state = state.copy(
            kodeInput = "",
            qtyInput = "1",
            hargaInput = "",
            cartItems = emptyList(),
            isFindCustomerVisible = false,
            customerKode = "000",
            customerNama = "UMUM",
            noTrx = nextNo,
            isEditItemVisible = false,
            isPendingSaveVisible = false,
            availableSatuan = emptyList(),
            noBatchInput = "",
            isSaving = false,
            itemDiscInput = "0",
            discAkhirInput = "0",
            cardInput = "0",
            cashInput = "0",
            showUnderpaidConfirmation = false,
            customerModel = null,
            customerTipeHarga = null,
            pointPayInput = "0",
            activeBarang = null,
            noHpInput = "",
            customerSaldo = 0.0,
            isCardPayment = false,
            autoQty = autoQty,
            autoSatuan = autoSatuan,
            autoDisc = autoDisc,
            manualPrice = manualPrice,
            flexiblePrice = flexiblePrice,
            focusRequesterTarget = PenjualanState.FocusTarget.Kode,
            isCustomerInfoExpanded = customerInfoExpanded,
            isPpobExpanded = ppobExpanded,
        )
    }
