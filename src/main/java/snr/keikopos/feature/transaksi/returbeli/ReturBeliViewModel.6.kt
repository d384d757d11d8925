package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.shared.repository.RepositorySwitcher

class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
) {

    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Input is expected as "code - name"; without " - " the whole trimmed string becomes the code.
     */
    fun onBankChange(bank: String) {

        // Split format "1-1101 - BANK BCA" → ambil "1-1101"
        val kodeAkun = bank.substringBefore(" - ").trim()

        state = state.copy(
            returHead = state.returHead.copy(kodeAkun = kodeAkun)
        )
    }

    fun onMetodeBayarChange(key: String) {

        // kodeAkun is set to the method key itself here, while the returHead branches below set or
        // clear the account code separately.
        state = state.copy(
            isCardPayment = key == "non_tunai",
            kodeAkun = key,
        )

        when (key) {

            "kredit" -> {
                // Credit and BG record no payment now, so both totals are zeroed and the bank
                // account is dropped.
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayarTunai = 0.0,
                        totalBayarNonTunai = 0.0,
                        kodeAkun = null
                    ),
                )
            }

            "tunai" -> {
                // Cash takes the full grand total; any bank account from an earlier non-cash
                // choice is cleared.
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayarTunai = state.grandTotal,
                        totalBayarNonTunai = 0.0,
                        kodeAkun = null
                    ),
                )
            }

            "bg" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayarTunai = 0.0,
                        totalBayarNonTunai = 0.0,
                        kodeAkun = null
                    ),
                )
            }

            "non_tunai" -> {
                // Unlike the other branches, non_tunai keeps returHead.kodeAkun, so a bank picked
                // earlier in onBankChange survives the switch.
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayarTunai = 0.0,
                        totalBayarNonTunai = state.grandTotal
                    ),
                )
            }
        }
    }

    fun onNoBGChange(value: String) { state = state.copy(noBG = value) }
    fun onTglBGChange(value: String) { state = state.copy(tglBg = value) }
    fun onJatuhTempoBGChange(value: String) { state = state.copy(jatuhTempoBg = value) }
    fun onBankBGChange(value: String) { state = state.copy(bankBg = value) }

    fun toggleCardPayment(enabled: Boolean) {

        state = state.copy(isCardPayment = enabled)

        // totalBayar is read once, before the branch, so both modes put the same amount in the
        // paid total and in sisaTransaksi.
        val totalBayar = state.totalBayar

        if (enabled) {
            // Aktifkan mode kartu, total dianggap non-tunai
            state = state.copy(
                returHead = state.returHead.copy(
                    totalBayarTunai = 0.0,
                    totalBayarNonTunai = totalBayar,
                    sisaTransaksi = totalBayar
                )
            )
        } else {
            // Mode tunai, total dianggap tunai
            state = state.copy(
                returHead = state.returHead.copy(
                    totalBayarTunai = totalBayar,
                    totalBayarNonTunai = 0.0,
                    sisaTransaksi = totalBayar,
                    kodeAkun = null
                )
            )
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                // Every query uses first(), a one-time snapshot, so later changes in the account
                // tables do not refresh the list.
                val coARepo = repositorySwitcher.getCoARepository()

                // 1. Ambil group dengan category_id=1
                val groupCash = coARepo.getAllGroups()
                    .first()
                    .filter { it.categoryId == 1 }
                    .map { it.id }
                    .toSet()

                // 2. Ambil header untuk BANK dari group tersebut
                val headerBank = coARepo.getAllHeaders()
                    .first()
                    .filter { it.groupId in groupCash && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()

                // 3. Ambil akun berdasarkan header tersebut
                val akun = coARepo.getAllAkun().first()

                // 4. Format kode + nama
                val bankList = akun
                    .filter { it.headerId in headerBank }
                    .map { "${it.kodeAkun} - ${it.nama}" }

                // Each entry is "kodeAkun - nama"; onBankChange splits on " - " to recover the
                // code, so the separator here must stay the same. An account name may contain " -
                // ", but a code may not.
                setAvailableBanks(bankList)

            } catch (e: Exception) {
                // A failure leaves the bank list as it was; the error is only printed.
                println("Error loading banks: ${e.message}")
            }
        }
    }
}
