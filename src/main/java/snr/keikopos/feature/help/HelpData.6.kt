package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeMaterial as orangeMaterialColor

/**
 * Static help content for the reports and accounting screens. Each section groups HelpItem entries
 * under a title, subtitle, icon and accent colour. Nothing is computed here: every string is
 * user-facing Indonesian text, so edits change only what the help screen shows and what its search
 * can match. The functions are private, so any caller must sit inside this class.
 */
class HelpData {

    // Help topics for the business and financial reports.
    private fun laporanSection() = HelpSection(
        title = "Laporan", subtitle = "Semua laporan bisnis dan keuangan.",
        icon = Icons.Default.Assessment, accentColor = orangeMaterialColor,
        items = listOf(

            HelpItem(
                title = "Laporan Penjualan", description = "Ringkasan dan detail penjualan.",
                steps = listOf(
                    "Buka Laporan > Penjualan.",
                    "Pilih jenis: Sales Summary / Group By Nota / Group By Customer / Top Sales / dll.",
                    "Atur filter: Periode, Customer, Barang, User.",
                    "Klik 'TAMPILKAN'.",
                    "Export: HTML / EXCEL.",
                ),
                notes = listOf("Sales Summary = ringkasan per kategori.", "Group By Nota = per nomor nota.", "Top Sales = produk terlaris."),
                searchTags = listOf("Penjualan", "Rekap Kasir"),
            ),
            HelpItem(
                title = "Laporan Pembelian", description = "Laporan pembelian dari supplier.",
                steps = listOf("Buka Laporan > Pembelian.", "Pilih: By Nota / By Supplier / By Barang / Group By Nota.", "Atur filter: Periode, Supplier.", "Klik 'TAMPILKAN'."),
                notes = listOf("Biaya Perolehan sudah termasuk."),
                searchTags = listOf("Pembelian"),
            ),
            HelpItem(
                title = "Laporan Stok", description = "Informasi stok barang.",
                steps = listOf("Buka Laporan > Stock.", "Pilih: Stock / Nilai Stock / Mutasi / Kartu Stock / Opname / dll.", "Atur filter: Lokasi, Jenis, Barang.", "Klik 'TAMPILKAN'."),
                notes = listOf("Nilai Stock = stok x HPP.", "Kartu Stock = running balance."),
                searchTags = listOf("Stock Opname", "Transfer Stock"),
            ),
            HelpItem(
                title = "Laporan Keuangan", description = "Neraca, Laba Rugi, Buku Besar.",
                steps = listOf("Buka Laporan > Akuntansi.", "Pilih: Neraca Skontro/Staffel/Mutasi / Laba Rugi / Buku Besar.", "Atur periode + mode (Current/MTD/YTD).", "Klik 'TAMPILKAN'."),
                notes = listOf("Neraca Skontro = Landscape (Aktiva kiri, Passiva kanan).", "Neraca Staffel = Portrait (vertical).", "Compare mode = bandingkan periode."),
                searchTags = listOf("CoA", "Jurnal", "Tutup Buku"),
            ),
            HelpItem(
                title = "Rekap Kasir", description = "Laporan harian per kasir.",
                steps = listOf("Buka Laporan > Rekap Kasir.", "Pilih tanggal + kasir.", "Klik 'TAMPILKAN'."),
                notes = listOf("Monitoring kinerja kasir harian."),
                searchTags = listOf("Penjualan"),
            ),
            HelpItem(
                title = "PPN Report", description = "Laporan PPN Keluaran dan Masukan.",
                steps = listOf("Buka Laporan > PPN.", "Pilih periode.", "Pilih: PPN Keluaran / PPN Masukan.", "Klik 'TAMPILKAN'."),
                notes = listOf("PPN = 11% dari DPP."),
                searchTags = listOf("Penjualan", "Pembelian"),
            ),
            HelpItem(
                title = "Void Log", description = "Log transaksi yang di-void.",
                steps = listOf("Buka Laporan > Void Log.", "Pilih periode.", "Lihat daftar: tanggal, user, alasan, jumlah."),
                notes = listOf("Audit trail. Tidak bisa dihapus."),
                searchTags = listOf("Penjualan"),
            ),
            HelpItem(
                title = "Hitung Kas", description = "Menghitung uang tunai di kasir.",
                steps = listOf("Buka Laporan > Hitung Kas.", "Isi jumlah per pecahan.", "Sistem hitung total.", "Bandingkan dengan penjualan hari ini.", "Cetak hasil."),
                notes = listOf("Lakukan di akhir hari."),
                searchTags = listOf("Penjualan", "Rekap Kasir"),
            ),
            HelpItem(
                title = "Diskon Override", description = "Override diskon per customer/barang.",
                steps = listOf("Buka Laporan > Diskon Override.", "Pilih customer/barang.", "Atur diskon khusus.", "Simpan."),
                searchTags = listOf("Customer", "Barang"),
            ),
        ),
    )

    // Help topics for journals, closing and accounting checks.
    private fun akuntansiSection() = HelpSection(
        title = "Akuntansi", subtitle = "Pencatatan akuntansi: CoA, Jurnal, dan laporan keuangan.",
        icon = Icons.Default.AccountBalance, accentColor = errorSoft,
        items = listOf(

            HelpItem(
                title = "Jurnal Otomatis", description = "Semua transaksi otomatis menghasilkan jurnal (double-entry).",
                steps = listOf(
                    "Jurnal terbentuk otomatis saat:",
                    "  Penjualan tunai: Debit Kas, Kredit Penjualan + HPP.",
                    "  Penjualan piutang: Debit Piutang, Kredit Penjualan + HPP.",
                    "  Pembelian tunai: Debit Persediaan, Kredit Kas.",
                    "  Pembelian hutang: Debit Persediaan, Kredit Hutang.",
                    "  Retur: reversal jurnal asal.",
                    "  Stock Opname: Debit/Kredit Persediaan selisih.",
                    "  Biaya Perolehan: masuk Persediaan.",
                ),
                notes = listOf("Lihat: Akuntansi > Jurnal List.", "Manual: Akuntansi > Jurnal Umum.", "Batch: Akuntansi > Proses Jurnal."),
                searchTags = listOf("Jurnal Umum", "Proses Jurnal", "Connected Account"),
            ),
            HelpItem(
                title = "Jurnal Umum", description = "Input jurnal manual.",
                steps = listOf("Buka Akuntansi > Jurnal Umum.", "Isi tanggal.", "Tambah baris: Akun Debit/Kredit + Jumlah.", "Pastikan Debit = Kredit.", "Isi keterangan, simpan."),
                notes = listOf("Untuk penyesuaian akhir periode."),
                searchTags = listOf("Jurnal Otomatis", "Proses Jurnal"),
            ),
            HelpItem(
                title = "Proses Jurnal", description = "Jurnal batch dari transaksi.",
                steps = listOf("Buka Akuntansi > Proses Jurnal.", "Pilih periode + jenis transaksi.", "Klik 'Proses'.", "Review, simpan."),
                notes = listOf("Jalankan di akhir hari/periode."),
                searchTags = listOf("Jurnal Umum"),
            ),
            HelpItem(
                title = "Tutup Buku", description = "Tutup periode akuntansi.",
                steps = listOf("Buka Tools > Tutup Buku.", "Pilih periode.", "Review saldo akun.", "Klik 'Tutup Buku'.", "Periode terkunci."),
                warnings = listOf("Setelah ditutup, TIDAK BISA diubah.", "Pastikan semua transaksi lengkap."),
                searchTags = listOf("Jurnal Penutup", "Laporan Keuangan"),
            ),
            HelpItem(
                title = "Jurnal Penutup", description = "Jurnal penutup akhir tahun.",
                steps = listOf("Buka Tools > Jurnal Penutup.", "Pilih tahun.", "Review jurnal otomatis.", "Simpan."),
                searchTags = listOf("Tutup Buku"),
            ),
            HelpItem(
                title = "Cek Jurnal", description = "Diagnosa jurnal tidak balance.",
                steps = listOf("Buka Tools > Cek Jurnal.", "Klik 'Cek Sekarang'.", "Review hasil.", "Perbaiki jika ada masalah."),
                notes = listOf("Jalankan berkala."),
                searchTags = listOf("Jurnal Umum"),
            ),
            HelpItem(
                title = "Cross-Check", description = "Cek kesesuaian laporan vs system.",
                steps = listOf("Buka Tools > Cross-Check.", "Pilih periode.", "Klik 'Cek Sekarang'.", "Review selisih."),
                notes = listOf("Selisih = data tidak sinkron."),
                searchTags = listOf("Laporan Keuangan"),
            ),
        ),
    )

}
