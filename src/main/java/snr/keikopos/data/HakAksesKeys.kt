/*
 * Keeps the fixed set of permission key names in one private list and hands it out whole through
 * getAllKeys.
 */
package snr.keikopos.data

/** Every permission key the menus and screens check; a new tenant's first level gets them all. */
object HakAksesKeys {
    /**
     * Sorted by character code, so "BOM" comes before "Barang". DbSeeder joins the keys with
     * commas into the ADMIN level's permissions, so no key may contain a comma.
     */
    private val keys = listOf(
        "Akses", "BOM", "Barang", "Biaya", "BilyetGiro", "BukuBesar", "ByOperasional", "CoA",
        "ConnectedAccount", "Customer", "EDC", "Editing", "Expedisi", "ExportImport", "Hutang",
        "Jenis", "JurnalList", "JurnalUmum", "KasKeluar", "KasMasuk", "KelolaDB", "LCustomer",
        "LHutang", "LPembelian", "LPenjualan", "LPenyesuaian", "LPiutang", "LReturBeli",
        "LReturJual", "LSBeliBarang", "LSBeliNota", "LSBeliSupplier", "LSHutangDaftar",
        "LSJualBarang", "LSJualCustomer", "LSJualDetail", "LSJualNota", "LSJualPayment",
        "LSJualSummary", "LSJualTop", "LSJualUser", "LSPiutangDaftar", "LSStokStatus", "LStock",
        "LSupplier", "LabaRugi", "Lokasi", "Neraca", "Pembelian", "Penggunaan", "Penjualan",
        "Penyesuaian", "Perusahaan", "Piutang", "PrinterTest", "ProsesJurnal", "Rekanan",
        "ReturBeli", "ReturJual", "SPK", "Setting", "Supplier", "SyncData", "UangMukaSupplier",
        "Users"
    )

    /**
     * Every call returns the same read-only list.
     */
    fun getAllKeys(): List<String> = keys
}
