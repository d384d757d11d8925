/*
 * Extension functions on PenjualanViewModel that run the postpaid bill flow of the sales screen.
 * The category selectors read the local price lists into availableServices. doPostpaidInquiry asks
 * the remote repository for a bill and stores it locally, and payPostpaid settles it; when rc is
 * "00" it also puts the bill in the cart and prints a receipt. Every step replaces the shared
 * state with a copy, and most work runs in scope.launch with exceptions caught and printed or
 * shown as toasts. Payment sends the trId that an inquiry or status check stored on the item, so
 * one of those must come first.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.v_BarangModel
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Add post-paid (Mopul) data to cart
 */
fun PenjualanViewModel.addPostpaidToCart(
    item: MopulPostpaidModel,
    genericBrg: v_BarangModel,
    vBrg: v_BarangModel,
) {
    // Fills the same inputs a manual entry uses: quantity 1, the bill price as unit price (a null
    // price is formatted as 0.0) and the unit of the generic item. activeBarang is the renamed
    // copy vBrg, not genericBrg.
    state = state.copy(
        qtyInput = "1",
        hargaInput = formatInputNumber(item.price ?: 0.0),
        selectedSatuan = genericBrg.satuan ?: "",
        activeBarang = vBrg,
    )
    // addItemToCart takes no arguments, so the postpaid line reaches it only through the state set
    // just above.
    addItemToCart()
}

/**
 * Lists every postpaid price-list product except the five types that have their own selectors
 * below, as (code, name) pairs, with the name falling back to the code. The first pair is
 * preselected, e.g. [("A1","Bill A"), ("B2","Bill B")] gives selectedService "Bill A" and
 * selectedServiceCode "A1". An empty list sets both to "".
 */
fun PenjualanViewModel.selectPascaBayarCategory() {
    scope.launch {
        try {
            // These are the types served by selectInternetTVCategory, selectFinanceCategory,
            // selectPDAMCategory and selectPBBCategory, and excluding them keeps those products
            // out of the general list.
            val excludedTypes = listOf("internet", "tv", "finance", "pdam", "pbb")
            // first() takes only the current emission of the DAO flow, so the list does not
            // refresh while this category stays selected.
            val items =
                    snr.keikopos.db.DatabaseHelper.database
                            .mopulPricelistPostpaidDao()
                            .selectAllExcludingTypes(excludedTypes.map { it.lowercase() })
                            .first()
                            .map { it.code to (it.nama ?: it.code) }

            state =
                    state.copy(
                            selectedService = items.firstOrNull()?.second ?: "",
                            selectedServiceCode = items.firstOrNull()?.first ?: "",
                            selectedCategory = "Pascabayar",
                            availableServices = items,
                            isPostpaidCategory = true
                    )
        } catch (e: Exception) {
            // On failure only a message is printed, and the previous category and service list
            // stay in state.
            println("Error selectPascaBayarCategory: ${e.message}")
        }
    }
}

/**
 * Merges postpaid products of type internet or tv with prepaid price-list rows whose tipe, trimmed
 * and lower-cased, is one of those two. Prepaid rows are labelled by operator, or by kode when
 * operator is null.
 */
fun PenjualanViewModel.selectInternetTVCategory() {
    scope.launch {
        try {
            // Postpaid price list, filtered by type internet or tv
            val types = listOf("internet", "tv")
            val postpaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .mopulPricelistPostpaidDao()
                            .selectAllIncludingTypes(types)
                            .first()
                            .map { it.code to (it.nama ?: it.code) }

            // Prepaid price list, filtered by tipe
            val prepaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .moPulPriceListDao()
                            .selectAllList()
                            .filter { it.tipe.orEmpty().lowercase().trim() in types }
                            .map { it.kode to (it.operator ?: it.kode) }

            // distinctBy keeps the first pair for each code, and postpaid pairs come first, so the
            // postpaid name wins: ("X1","A") from postpaid plus ("X1","B") from prepaid leaves
            // only ("X1","A").
            val items = (postpaidItems + prepaidItems).distinctBy { it.first }

            // isPostpaidCategory is set to true even though prepaid rows are merged in, so
            // onServiceSelect clears kodePulsaInput for any pick from this list.
            state =
                    state.copy(
                            selectedService = items.firstOrNull()?.second ?: "",
                            selectedServiceCode = items.firstOrNull()?.first ?: "",
                            selectedCategory = "Internet TV",
                            availableServices = items,
                            isPostpaidCategory = true
                    )
        } catch (e: Exception) {
            println("Error selectInternetTVCategory: ${e.message}")
        }
    }
}

/**
 * Same merge as the Internet TV selector, for type "finance". Here the prepaid tipe is compared
 * ignoring case but not trimmed, so " finance" is not matched.
 */
fun PenjualanViewModel.selectFinanceCategory() {
    scope.launch {
        try {
            val postpaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .mopulPricelistPostpaidDao()
                            .selectAllIncludingTypes(listOf("finance"))
                            .first()
                            .map { it.code to (it.nama ?: it.code) }

            val prepaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .moPulPriceListDao()
                            .selectAllList()
                            .filter { it.tipe.orEmpty().equals("finance", ignoreCase = true) }
                            .map { it.kode to (it.operator ?: it.kode) }

            // Codes that appear in both lists keep the postpaid name, because postpaid pairs are
            // listed first.
            val items = (postpaidItems + prepaidItems).distinctBy { it.first }

            state =
                    state.copy(
                            selectedService = items.firstOrNull()?.second ?: "",
                            selectedServiceCode = items.firstOrNull()?.first ?: "",
                            selectedCategory = "Finance",
                            availableServices = items,
                            isPostpaidCategory = true
                    )
        } catch (e: Exception) {
            println("Error selectFinanceCategory: ${e.message}")
        }
    }
}

/**
 * Same merge for type "pdam", with the prepaid tipe compared ignoring case and without trimming.
 */
fun PenjualanViewModel.selectPDAMCategory() {
    scope.launch {
        try {
            val postpaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .mopulPricelistPostpaidDao()
                            .selectAllIncludingTypes(listOf("pdam"))
                            .first()
                            .map { it.code to (it.nama ?: it.code) }

            val prepaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .moPulPriceListDao()
                            .selectAllList()
                            .filter { it.tipe.orEmpty().equals("pdam", ignoreCase = true) }
                            .map { it.kode to (it.operator ?: it.kode) }

            // Duplicate codes keep their first, postpaid, entry.
            val items = (postpaidItems + prepaidItems).distinctBy { it.first }

            state =
                    state.copy(
                            selectedService = items.firstOrNull()?.second ?: "",
                            selectedServiceCode = items.firstOrNull()?.first ?: "",
                            selectedCategory = "PDAM",
                            availableServices = items,
                            isPostpaidCategory = true
                    )
        } catch (e: Exception) {
            println("Error selectPDAMCategory: ${e.message}")
        }
    }
}

/**
 * Same merge for type "pbb", with the prepaid tipe compared ignoring case and without trimming.
 */
fun PenjualanViewModel.selectPBBCategory() {
    scope.launch {
        try {
            val postpaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .mopulPricelistPostpaidDao()
                            .selectAllIncludingTypes(listOf("pbb"))
                            .first()
                            .map { it.code to (it.nama ?: it.code) }

            val prepaidItems =
                    snr.keikopos.db.DatabaseHelper.database
                            .moPulPriceListDao()
                            .selectAllList()
                            .filter { it.tipe.orEmpty().equals("pbb", ignoreCase = true) }
                            .map { it.kode to (it.operator ?: it.kode) }

            // Duplicate codes keep their first, postpaid, entry.
            val items = (postpaidItems + prepaidItems).distinctBy { it.first }

            state =
                    state.copy(
                            selectedService = items.firstOrNull()?.second ?: "",
                            selectedServiceCode = items.firstOrNull()?.first ?: "",
                            selectedCategory = "PBB",
                            availableServices = items,
                            isPostpaidCategory = true
                    )
        } catch (e: Exception) {
            println("Error selectPBBCategory: ${e.message}")
        }
    }
}

/**
 * Asks for the bill of the customer number in noHpInput under the selected product code. If either
 * is blank, a warning toast is shown and nothing is sent.
 */
fun PenjualanViewModel.doPostpaidInquiry() {
    val hp = state.noHpInput
    val code = state.selectedServiceCode
    if (hp.isBlank() || code.isBlank()) {
        notify("Nomor HP/No.Pelanggan/IDPEL", snr.keikopos.global.ToastLevel.Warning)
        return
    }

    scope.launch {
        try {
            // The placeholder text and loading flag are set inside the coroutine, before the
            // request is sent.
            state =
                    state.copy(
                            mopulResponseText = "CEK TAGIHAN...",
                            isLoading = true
                    )
            // A new refId is made for each inquiry, sent with the request and kept on the saved
            // item, so checkPostpaidStatus can later ask about this inquiry by it.
            val refId = UUID.randomUUID().toString()
            // Missing credentials in sessionManager are sent as empty strings and do not stop the
            // call.
            val api =
                    mopulPostpaidRepository.inquiry(
                            sessionManager.iakPhone ?: "",
                            sessionManager.iakApiKey ?: "",
                            code,
                            hp,
                            refId
                    )

            // Only rc "00" counts as a bill found. Any other code shows the API message, or
            // "GAGAL" when there is none, and saves nothing.
            if (api.rc == "00") {
                // The local record gets its own random id, separate from refId, plus status "1"
                // and the current time. A missing price, admin or nominal becomes 0.0.
                val item =
                        MopulPostpaidModel(
                                id = UUID.randomUUID().toString(),
                                trId = api.tr_id,
                                code = code,
                                hp = hp,
                                trName = api.tr_name ?: "",
                                nominal = api.nominal ?: 0.0,
                                refId = refId,
                                rc = api.rc,
                                message = api.message,
                                price = api.price ?: 0.0,
                                admin = api.admin ?: 0.0,
                                status = "1",
                                tgl = snr.keikopos.util.DateTimeUtils.getCurrentDateTimeString()
                        )

                // The record is saved before the detail view opens, so it is already in the
                // history that loadPostpaidHistory reads.
                repositorySwitcher.localMopulPostpaidRepository.saveTransaction(item)

                // The text uses the raw API fields rather than the defaulted item values; for
                // example, nominal 150000.0 prints as "RP. 150000.0".
                state =
                        state.copy(
                                isLoading = false,
                                selectedPostpaidItem = item,
                                isPostpaidDetailVisible = true,
                                mopulResponseText =
                                        "TAGIHAN: ${api.tr_name}\nRP. ${api.nominal}"
                        )
                notify("Inquiry Berhasil", snr.keikopos.global.ToastLevel.Success)
            } else {
                state =
                        state.copy(isLoading = false, mopulResponseText = api.message ?: "GAGAL")
                notify(
                        "Inquiry Gagal: ${api.message}",
                        snr.keikopos.global.ToastLevel.Danger
                )
            }
        } catch (e: Exception) {
            // Network and parsing failures end here, and the loading flag is cleared so the screen
            // does not stay busy.
            state =
                    state.copy(
                            isLoading = false,
                            mopulResponseText = e.message ?: "ERROR"
                    )
            notify("Error: ${e.message}", snr.keikopos.global.ToastLevel.Danger)
        }
    }
}

/**
 * Reads postpaid price-list rows and passes them to onResult as models with only id, code and
 * trName filled. The category "include" or "exclude" (in any case) filters by the lower-cased
 * types, and any other value returns all rows and ignores types.
 */
fun PenjualanViewModel.loadPostpaidProducts(
        category: String,
        types: List<String>,
        onResult: (List<MopulPostpaidModel>) -> Unit
) {
    scope.launch {
        try {
            val dao = snr.keikopos.db.DatabaseHelper.database.mopulPricelistPostpaidDao()
            val flow =
                    when (category.lowercase()) {
                        "include" -> dao.selectAllIncludingTypes(types.map { it.lowercase() })
                        "exclude" -> dao.selectAllExcludingTypes(types.map { it.lowercase() })
                        else -> dao.selectAll()
                    }

            val allList = flow.first()

            // Map MopulPricelistPostpaidEntity to MopulPostpaidModel
            val mappedList =
                    allList.map {
                        MopulPostpaidModel(
                                id = it.id,
                                code = it.code,
                                trName = it.nama,
                                period = null,
                                nominal = null,
                                fee = null,
                                rc = null,
                                refId = null
                        )
                    }

            // onResult is called from inside the coroutine. If the query throws, onResult is never
            // called and the error is only printed.
            onResult(mappedList)
        } catch (e: Exception) {
            println("Error loadPostpaidProducts: ${e.message}")
        }
    }
}

/**
 * Finds the service by its display name, the second value of each pair. With duplicate names the
 * first match wins, and no match leaves the code as "". For postpaid categories kodePulsaInput is
 * cleared; other categories keep it.
 */
fun PenjualanViewModel.onServiceSelect(service: String) {
    val item = state.availableServices.find { it.second == service }
    state =
            state.copy(
                    selectedService = service,
                    selectedServiceCode = item?.first ?: "",
                    kodePulsaInput = if (state.isPostpaidCategory) "" else state.kodePulsaInput
            )
}

/**
 * Opening the list reloads the history every time it opens. Closing it loads nothing.
 */
fun PenjualanViewModel.togglePostpaidList() {
    val newState = !state.isPostpaidListVisible
    state = state.copy(isPostpaidListVisible = newState)
    if (newState) {
        loadPostpaidHistory()
    }
}

fun PenjualanViewModel.loadPostpaidHistory() {
    // The fetching flag is set before the launch so the indicator appears at once. A failure
    // clears the flag and keeps the previous postpaidList.
    state = state.copy(isFetchingPostpaidList = true)
    scope.launch {
        try {
            val list =
                    repositorySwitcher.localMopulPostpaidRepository.getHistory()
            state =
                    state.copy(
                            isFetchingPostpaidList = false,
                            postpaidList = list
                    )
        } catch (_: Exception) {
            state = state.copy(isFetchingPostpaidList = false)
        }
    }
}

/**
 * Hides the history list and opens the same detail view that a successful inquiry opens, for the
 * chosen record.
 */
fun PenjualanViewModel.onPostpaidSelected(item: MopulPostpaidModel) {
    state =
            state.copy(
                    isPostpaidListVisible = false,
                    selectedPostpaidItem = item,
                    isPostpaidDetailVisible = true
            )
}

fun PenjualanViewModel.closePostpaidDetail() {
    state = state.copy(isPostpaidDetailVisible = false)
}

/**
 * Asks the remote API about a stored item by its refId, which is sent as "" when null. rc,
 * message, sn and trId from the response are copied onto the item, which is then saved and shown
 * whatever its rc.
 */
fun PenjualanViewModel.checkPostpaidStatus(item: MopulPostpaidModel) {
    scope.launch {
        try {
            state = state.copy(isLoading = true)
            val api =
                    mopulPostpaidRepository.checkStatus(
                            sessionManager.iakPhone ?: "",
                            sessionManager.iakApiKey ?: "",
                            item.refId ?: ""
                    )

            val updatedItem =
                    item.copy(
                            rc = api.rc,
                            message = api.message,
                            sn = api.sn,
                            trId = api.tr_id
                    )

            repositorySwitcher.localMopulPostpaidRepository.saveTransaction(updatedItem)

            state =
                    state.copy(
                            isLoading = false,
                            selectedPostpaidItem = updatedItem
                    )
            notify("Status diperbarui: ${updatedItem.message}", snr.keikopos.global.ToastLevel.Info)
        } catch (e: Exception) {
            state = state.copy(isLoading = false)
            notify("Error: ${e.message}", snr.keikopos.global.ToastLevel.Danger)
        }
    }
}

/**
 * An item counts as paid when its message contains "SUCCESS" in any case or its noref is not
 * blank. In that case the receipt is reprinted and no payment request is sent.
 */
fun PenjualanViewModel.payPostpaid(item: MopulPostpaidModel) {
    // If noref exists (success pay) OR message contains "SUCCESS", do not pay again
    if (item.message?.contains("SUCCESS", ignoreCase = true) == true || !item.noref.isNullOrBlank()) {
        notify("Mencetak ulang struk...", snr.keikopos.global.ToastLevel.Info)
        receiptService.printPostpaidReceipt(item)
        return
    }

    scope.launch {
        try {
            state = state.copy(isLoading = true)
            // Payment is keyed by the trId from the inquiry or a status check, and a null trId is
            // sent as "".
            val api =
                    mopulPostpaidRepository.pay(
                            sessionManager.iakPhone ?: "",
                            sessionManager.iakApiKey ?: "",
                            item.trId ?: ""
                    )

            // Both "00" and "39" update and save the item with the new rc, sn and time. A null
            // message becomes "SUCCESS", which the check at the top of this function later treats
            // as already paid.
            if (api.rc == "00" || api.rc == "39") {
                val updatedItem =
                        item.copy(
                                rc = api.rc,
                                message = api.message ?: "SUCCESS",
                                sn = api.sn,
                                tgl = snr.keikopos.util.DateTimeUtils.getCurrentDateTimeString()
                        )

                repositorySwitcher.localMopulPostpaidRepository.saveTransaction(updatedItem)

                state = state.copy(isLoading = false, selectedPostpaidItem = updatedItem)

                // Only "00" adds the bill to the cart, prints the receipt and closes the detail
                // view. "39" keeps the detail open and shows a pending warning.
                if (api.rc == "00") {
                    // This overload launches its own coroutine, so the cart line may be added
                    // after the receipt prints and the detail view closes.
                    addPostpaidToCart(updatedItem)

                    receiptService.printPostpaidReceipt(updatedItem)

                    notify("Pembayaran Berhasil", snr.keikopos.global.ToastLevel.Success)
                    closePostpaidDetail()
                } else {
                     notify("Pembayaran Sedang Diproses (Pending)", snr.keikopos.global.ToastLevel.Warning)
                }
            } else {
                // Any other rc leaves the stored item unchanged and shows the API message.
                state = state.copy(isLoading = false)
                notify("Pembayaran Gagal: ${api.message}", snr.keikopos.global.ToastLevel.Danger)
            }
        } catch (e: Exception) {
            state = state.copy(isLoading = false)
            notify("Error: ${e.message}", snr.keikopos.global.ToastLevel.Danger)
        }
    }
}

/**
 * Builds a cart line from generic item "1", renamed to "code - hp" and priced at the bill. If that
 * item is missing, a warning is shown and nothing is added.
 */
fun PenjualanViewModel.addPostpaidToCart(item: MopulPostpaidModel) {
    scope.launch {
        try {
            val genericBrg = barangRepository.getVBarangByKode("1")
            if (genericBrg == null) {
                notify("Item generic '1' tidak ditemukan di master barang", snr.keikopos.global.ToastLevel.Warning)
                return@launch
            }

            // Generic item priced from the postpaid bill
            val vBrg = genericBrg.copy(
                nama = "${item.code} - ${item.hp}",
                harga = item.price,
                hpp = (item.price ?: 0.0) - 1000.0,
                stok = 0.0
            )

            // The copy above sets hpp to the price minus 1000 and stok to 0; for example, price
            // 152500.0 gives hpp 151500.0, while a null price leaves harga null and hpp at
            // -1000.0. The state change then runs on the main dispatcher.
            withContext(Dispatchers.Main) {
                // The explicit receiver together with three arguments selects the state-filling
                // overload at the top of this file, not this function again.
                this@addPostpaidToCart.addPostpaidToCart(item, genericBrg, vBrg)
            }
        } catch (e: Exception) {
            println("Error addPostpaidToCart: ${e.message}")
        }
    }
}
