package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Settings
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night800
import snr.keikopos.theme.orangeMaterial

/**
 * Holds the built-in help content as plain data. Each section function builds a new HelpSection
 * and new lists every time it is called, so nothing here is cached or shared between callers.
 * Titles, steps and tips are user-facing Indonesian text. Menu paths such as "Tools > Kelola
 * Database" are written literally and need updating by hand if the menus change.
 */
class HelpData {

    /**
     * The SPK steps and warnings state the stock effects of each status: OPEN, then 'Mulai' to
     * IN_PROGRESS, which reduces material stock, then 'Selesai' to COMPLETED, which adds finished
     * goods. Cancel returns the materials. If production stock handling changes, this text must
     * change with it. The steps list is kept in the order a user performs them. relatedFeatures
     * entries such as "SPK", "BOM" and "Rekanan" repeat other item titles word for word, so rename
     * them together.
     */
    private fun produksiSection() = HelpSection(
        title = "Produksi",
        subtitle = "Modul manufaktur: BOM, SPK, Rekanan.",
        icon = Icons.Default.Build,
        color = orangeMaterial,
        items = listOf(
            HelpItem("BOM (Bill of Materials)", "Komposisi bahan untuk produk jadi.",
                steps = listOf("Buka Master > BOM.", "Pilih produk induk.", "Tambah bahan: Kode Bahan, Qty, Satuan.", "Simpan."),
                tips = listOf("BOM dipakai saat SPK untuk kurangi stok bahan.", "Satuan bahan bisa beda dari satuan produk."),
                relatedFeatures = listOf("SPK", "Barang")),
            HelpItem("SPK (Surat Perintah Kerja)", "Perintah produksi.",
                steps = listOf("Buka Transaksi > Produksi.", "Buat SPK baru: pilih produk, qty rencana.", "Isi overhead cost (opsional).", "Simpan → Status: OPEN.", "Klik 'Mulai' → Status: IN_PROGRESS, stok bahan berkurang.", "Klik 'Selesai' → Status: COMPLETED, stok produk jadi bertambah."),
                tips = listOf("Overhead bisa ditambah saat IN_PROGRESS.", "Cancel = batal produksi, stok bahan kembali."),
                warnings = listOf("Mulai = stok bahan berkurang.", "Selesai = stok produk jadi bertambah."),
                relatedFeatures = listOf("BOM", "Rekanan")),
            HelpItem("Rekanan", "Partner eksternal untuk titip produksi.",
                steps = listOf("Buka Master > Rekanan.", "Klik '+' untuk tambah.", "Isi data rekanan.", "Simpan."),
                relatedFeatures = listOf("SPK"))
        )
    )

    /**
     * Export/Import and Import Preview list each other as related by their exact titles. Setting
     * Aplikasi and Kelola Database refer to each other the same way. Keep these strings matched
     * when a title is edited. The Kelola Database warning says a restore replaces all data, so
     * keep that wording intact.
     */
    private fun toolsSection() = HelpSection(
        title = "Tools",
        subtitle = "Pengaturan, sinkronisasi, dan utilitas.",
        icon = Icons.Default.Settings,
        color = night800,
        items = listOf(
            HelpItem("Sinkronisasi Data", "Sinkron data lokal ↔ server.",
                steps = listOf("Buka Tools > Sync Data.", "Tunggu selesai.", "Cek status: centang = sinkron, seru = belum sync."),
                tips = listOf("Stand Alone = tidak perlu sinkron.", "Cloud VPS = sinkron otomatis.", "Force Sync: Tools > Tarik Data Master."),
                relatedFeatures = listOf("Setting")),
            HelpItem("Setting Aplikasi", "Pengaturan umum.",
                steps = listOf("Buka Tools > Settings.", "Atur: Printer, Lokasi, Tema, Bahasa.", "Simpan."),
                tips = listOf("Printer: pilih printer struk.", "Tema: Dark/Light Mode.", "Backup: Tools > Kelola Database."),
                relatedFeatures = listOf("Printer Test", "Kelola Database")),
            HelpItem("Export/Import", "Ekspor/Impor data Excel.",
                steps = listOf("Buka Tools > Export/Import.", "Pilih: Export atau Import.", "Pilih jenis data.", "Export: Download. Import: Upload template → isi → upload."),
                tips = listOf("Gunakan template resmi."),
                relatedFeatures = listOf("Import Preview")),
            HelpItem("Import Preview", "Preview data sebelum import.",
                steps = listOf("Buka Tools > Export/Import > Import.", "Pilih file Excel.", "Review preview.", "Klik 'Import'."),
                tips = listOf("Cek kolom error (merah) sebelum import."),
                relatedFeatures = listOf("Export/Import")),
            HelpItem("Printer Test", "Uji koneksi printer.",
                steps = listOf("Buka Tools > Test Printer.", "Pilih printer.", "Klik 'Test Print'.", "Cek hasil."),
                tips = listOf("Lakukan sebelum mulai transaksi."),
                relatedFeatures = listOf("Setting")),
            HelpItem("Kelola Database", "Backup, restore, kelola database.",
                steps = listOf("Buka Tools > Kelola Database.", "Backup: klik 'Backup'.", "Restore: pilih file backup.", "Cek info: ukuran, jumlah record."),
                warnings = listOf("Restore = ganti seluruh data."),
                relatedFeatures = listOf("Setting"))
        )
    )

    /**
     * These items leave steps empty and fill only tips, shortcuts or troubleshooting, so HelpItem
     * has to accept each of those lists on its own. "Semua screen" is a plain label, not the title
     * of another item. Troubleshooting entries follow the pattern "problem? → action". Keyboard
     * Shortcuts entries follow "key = action". Keep these formats for new entries so they read the
     * same way.
     */
    private fun tipsSection() = HelpSection(
        title = "Tips & Trik",
        subtitle = "Tips harian dan troubleshooting.",
        icon = Icons.Default.Lightbulb,
        color = neonAqua,
        items = listOf(
            HelpItem("Tips Harian", "Tips produktivitas sehari-hari.",
                tips = listOf(
                    "Gunakan barcode scanner untuk input cepat.",
                    "Cek laporan penjualan harian untuk monitoring.",
                    "Backup database berkala (minimal seminggu sekali).",
                    "Gunakan filter di laporan untuk data spesifik.",
                    "Stock opname rutin mencegah selisih stok besar.",
                    "Customer UMUM untuk transaksi tanpa data customer.",
                    "Harga Grosir/Special otomatis berdasarkan tipe customer.",
                    "Void lebih baik dari edit untuk audit trail.",
                    "Gunakan Biaya Perolehan untuk ongkir (PSAK 14).",
                    "Tutup buku berkala untuk integritas data."
                ),
                relatedFeatures = listOf("Semua screen")),
            HelpItem("Keyboard Shortcuts", "Shortcut untuk navigasi cepat.",
                shortcuts = listOf(
                    "Enter = Konfirmasi / Tambah item / Submit",
                    "Tab = Kolom berikutnya",
                    "Escape = Batal / Tutup dialog",
                    "F2 = Fokus kolom barcode",
                    "F5 = Refresh data",
                    "Ctrl+S = Simpan",
                    "Ctrl+P = Cetak struk",
                    "Page Up/Down = Scroll cart"
                ),
                relatedFeatures = listOf("Semua screen")),
            HelpItem("Troubleshooting", "Masalah umum dan solusi.",
                troubleshooting = listOf(
                    "Barcode error? → Cek scanner, atau ketik manual.",
                    "Harga salah? → Cek master barang.",
                    "Stok minus? → Cek laporan stok, lakukan Stock Opname.",
                    "Struk gagal? → Cek printer di Setting.",
                    "Jurnal tidak balance? → Jalankan Cek Jurnal.",
                    "Sinkronisasi gagal? → Cek internet, coba Force Sync.",
                    "Aplakasi lambat? → Backup database, cleanup.",
                    "Login gagal? → Cek username/password, atau Reset Setting.",
                    "Tidak bisa input barang? → Cek Jenis + Supplier sudah diinput.",
                    "HPP salah? → Cek harga beli di pembelian terakhir.",
                    "Retur error? → Pastikan qty retur tidak melebihi qty beli asal.",
                    "Transfer stok gagal? → Pastikan lokasi asal dan tujuan berbeda."
                ),
                relatedFeatures = listOf("Semua screen")
            )
        )
    )
}
