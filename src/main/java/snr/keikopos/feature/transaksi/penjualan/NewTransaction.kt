package snr.keikopos.feature.transaksi.penjualan

internal suspend fun PenjualanViewModel.newTransaction(nextNo: String) {
        // Read from the session on each new transaction, so setting changes made since the last
        // sale take effect here.
        val autoQty = sessionManager.getAutoQty()
        val autoSatuan = sessionManager.getAutoSatuan()
        val autoDisc = sessionManager.getAutoDisc()
        val manualPrice = sessionManager.getManualPrice()
        val flexiblePrice = sessionManager.getFlexiblePrice()
        val ppobExpanded = sessionManager.isPpobExpanded()
        val customerInfoExpanded = sessionManager.isCustomerInfoExpanded()

        // Resets the cart, payment amounts, list and PPOB input for the next sale, but leaves the
        // location, EDC and PPOB catalogue from the initial load as they are.
        state = state.copy(
            inputKode = "",
            inputQty = "1",
            subTotalDisplay = "",
            cartItems = emptyList(),
            isEditingCustomer = false,
            jenis = "000",
            namaKelompok = "UMUM",
            noJualFinal = nextNo,
            isSortMode = false,
            isPlusMode = false,
            listItems = emptyList(),
            listFilterText = "",
            listIsLoading = false,
            hargaPasar = "0",
            diskon = "0",
            total = "0",
            uang = "0",
            pembulatan = 0.0,
            selectedHutangCustomer = null,
            cekFilterPelanggan = null,
            cekDiskon = "0",
            ppobPhones = emptyList(),
            ppobTargetInput = "",
            autoQty = autoQty,
            autoSatuan = autoSatuan,
            autoDisc = autoDisc,
            manualPrice = manualPrice,
            flexiblePrice = flexiblePrice,
            focusTarget = PenjualanState.FocusTarget.Kode,
            isCustomerInfoExpanded = customerInfoExpanded,
            isPpobExpanded = ppobExpanded,
        )
    }
