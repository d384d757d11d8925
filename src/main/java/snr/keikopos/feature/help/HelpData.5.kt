package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import snr.keikopos.theme.violet

class HelpData {

    // Help section for master data: goods, categories, customers, suppliers, users, locations and accounts.
    private fun masterDataSection(): HelpSection = HelpSection(
        title = "Master Data",
        description = "Pengelolaan data barang, customer, supplier, dan pengaturan sistem.",
        icon = Icons.Default.Inventory2,
        color = violet,
        items = listOf(
            HelpItem(
                title = "Barang",
                description = "Data produk/barang yang dijual. Panduan lengkap untuk kelola barang.",
                buildSteps = listOf(
                    "=== CARA INPUT BARANG BARU ===",
                    "1. Buka Master > Barang.",
                    "2. Klik tombol 'BARU' (atau '+').",
                    "3. Isi field wajib:",
                    "   a) Kode Barang: Kode unik (bisa = barcode). Klik 'AUTO' untuk auto-generate.",
                    "   b) Nama Barang: Nama yang tampil di nota & laporan.",
                    "   c) Satuan: pcs, box, karton, kg, roll, meter.",
                    "4. Isi field opsional:",
                    "   a) Jenis: pilih dari dropdown (lihat cara tambah jenis di bawah).",
                    "   b) Supplier: pilih dari dropdown.",
                    "   c) Barcode: untuk scan (bisa sama dengan Kode Barang).",
                    "5. Isi harga:",
                    "   a) HPP: harga beli (weighted average).",
                    "   b) Harga Jual: harga jual standar.",
                    "   c) Harga Grosir/Special/Online (opsional).",
                    "6. Centang opsi:",
                    "   a) BKP: jika kena PPN 11%.",
                    "   b) Stocked: jika perlu tracking stok.",
                    "7. Pilih Tipe Produk: PERSEDIAAN / BAHAN_BAKU / BARANG_JADI.",
                    "8. Klik 'SIMPAN'.",
                    "",
                    "=== CARA TAMBAH JENIS BARU LANGSUNG DARI MASTER BARANG ===",
                    "9. Saat mengisi field 'Jenis' di form barang:",
                    "   a) Jika jenis belum ada, klik '+' atau 'Tambah' di samping dropdown.",
                    "   b) Popup 'Tambah Jenis' muncul.",
                    "   c) Isi: Kode (3 huruf, contoh: 'SPR') + Nama (contoh: 'Sprei').",
                    "   d) Klik 'Simpan'.",
                    "   e) Jenis baru otomatis tersedia di dropdown.",
                    "   f) Pilih jenis yang baru dibuat.",
                    "",
                    "=== CARA EDIT DATA YANG SUDAH ADA ===",
                    "10. Cari barang yang akan diedit:",
                    "   a) Ketik nama/kode barang di kolom pencarian.",
                    "   b) Atau scroll daftar barang di samping kiri.",
                    "11. Klik barang yang akan diedit.",
                    "12. Data barang terisi di form sebelah kanan.",
                    "13. Ubah field yang diperlukan.",
                    "14. Klik 'SIMPAN' untuk menyimpan perubahan.",
                    "",
                    "=== CARA MENAMBAH VARIAN ===",
                    "15. Pilih barang induk yang sudah ada.",
                    "16. Klik tombol 'VARIAN'.",
                    "17. Muncul daftar varian (jika belum ada = kosong).",
                    "18. Klik '+' untuk tambah varian baru.",
                    "19. Isi data varian:",
                    "   a) Atribut 1 (contoh: 'Ukuran' atau 'Warna').",
                    "   b) Nilai 1 (contoh: 'XL' atau 'Merah').",
                    "   c) Atribut 2 (opsional, contoh: 'Warna' atau 'Motif').",
                    "   d) Nilai 2 (opsional).",
                    "   e) Barcode varian (opsional).",
                    "   f) HPP varian.",
                    "   g) Harga varian.",
                    "   h) Stok varian.",
                    "20. Simpan. Varian tersimpan.",
                    "21. Saat transaksi, jika barang punya varian, popup varian muncul.",
                    "",
                    "=== CARA MENAMBAH HARGA BERDASARKAN QTY (MULTI PRICE) ===",
                    "22. Pilih barang yang sudah ada.",
                    "23. Klik tombol 'MULTI PRICE'.",
                    "24. Muncul daftar harga multi satuan.",
                    "25. Klik '+' untuk tambah harga baru.",
                    "26. Isi:",
                    "   a) Nama Satuan (contoh: 'Box', 'Karton', 'Lusin').",
                    "   b) Harga per satuan.",
                    "   c) Qty konversi (berapa unit dasar dalam 1 satuan ini).",
                    "27. Simpan.",
                    "28. Saat pembelian/penjualan, bisa pilih satuan berbeda.",
                    "",
                    "=== CARA CETAK BARCODE ===",
                    "29. Pilih barang yang akan dicetak barcode.",
                    "30. Klik tombol 'CETAK BARCODE'.",
                    "31. Muncul dialog cetak barcode.",
                    "32. Pilih printer barcode.",
                    "33. Atur jumlah cetak.",
                    "34. Klik 'CETAK'.",
                    "35. Barcode tercetak, siap ditempel di barang.",
                    "",
                    "=== SETELAH SELESAI ===",
                    "36. Untuk membuat barang baru lagi:",
                    "   a) Klik tombol 'BARU' (atau '+').",
                    "   b) Form kosong, siap input barang baru.",
                    "   c) Ulangi langkah 2-8.",
                    "37. Untuk kembali ke daftar barang:",
                    "   a) Klik tombol 'BATAL' atau tekan Escape.",
                    "   b) Atau klik barang lain di daftar.",
                    "38. Untuk hapus barang:",
                    "   a) Pilih barang yang akan dihapus.",
                    "   b) Klik tombol 'HAPUS'.",
                    "   c) Konfirmasi 'Hapus Barang?' → pilih Ya.",
                    "   d) Barang di-soft delete (tidak benar-benar hilang)."
                ),
                featuresList = listOf(
                    "Kode Barang" to "Kode unik. Format: KodeJenis + yyMM + seq (contoh: HDK2608001). Bisa = barcode.",
                    "Nama Barang" to "Nama yang tampil di nota, laporan, dan pencarian.",
                    "Satuan" to "Satuan dasar: pcs, box, karton, kg, roll, meter.",
                    "Jenis" to "Kategori barang. Pilih dari dropdown. Klik '+' untuk tambah jenis baru.",
                    "Supplier" to "Pemasok utama. Pilih dari dropdown. Di-setup di Master > Supplier.",
                    "Barcode" to "Untuk scan. Bisa sama dengan Kode Barang.",
                    "HPP" to "Harga Beli (weighted average). Di-update otomatis saat pembelian.",
                    "Harga Jual" to "Harga jual standar ke customer.",
                    "Harga Grosir" to "Harga untuk customer tipe Grosir.",
                    "Harga Grosir Spesial" to "Harga untuk customer tipe Grosir Spesial.",
                    "Harga Online" to "Harga untuk penjualan online.",
                    "Disc (%)" to "Diskon default per item. Bisa di-override saat transaksi.",
                    "BKP" to "Barang Kena Pajak. Centang jika kena PPN 11%.",
                    "Stocked" to "Jika dicentang, stok akan di-track.",
                    "Tipe Produk" to "PERSEDIAAN (default), BAHAN_BAKU (produksi), BARANG_JADI (hasil produksi).",
                    "Point Enabled" to "Jika aktif, customer dapat point loyalty."
                ),
                notes = listOf(
                    "Kode: KodeJenis(3) + yyMM(4) + seq(3) = 10 karakter.",
                    "lastHpp = harga beli terakhir (referensi).",
                    "hpp = HPP weighted average (kalkulasi stok & laporan).",
                    "Klik 'AUTO' untuk auto-generate kode.",
                    "Setelah simpan, klik 'BARU' untuk input barang berikutnya.",
                    "Variasi: untuk barang yang punya ukuran/warna berbeda.",
                    "Multi Price: untuk harga berbeda per satuan (Box, Karton, dll)."
                ),
                warnings = listOf(
                    "Stok harus 0 sebelum hapus barang.",
                    "Ubah HPP = ubah weighted average.",
                    "Kode tidak bisa diubah setelah ada transaksi.",
                    "Hapus barang yang sudah ada transaksi = tidak bisa.",
                    "Pastikan field wajib terisi: Kode, Nama, Satuan."
                ),
                troubleshooting = listOf(
                    "Tidak bisa simpan? → Cek field wajib (Kode, Nama, Satuan).",
                    "Harga tidak muncul di penjualan? → Cek Harga Jual di master.",
                    "Stok salah? → Cek laporan stok atau lakukan Stock Opname.",
                    "Jenis tidak ada di dropdown? → Klik '+' untuk tambah jenis baru.",
                    "Barcode tidak bisa di-scan? → Cek apakah barcode sudah terisi."
                ),
                relatedFeatures = listOf("Jenis", "Supplier", "Multi Price", "Varian", "Unit", "Cetak Barcode")
            ),
            HelpItem(
                title = "Jenis",
                description = "Kategori kelompok barang. Kode jadi prefix kode barang.",
                buildSteps = listOf(
                    "Buka Master > Jenis.",
                    "Klik '+' untuk tambah.",
                    "Isi Kode (3 huruf, contoh: HDK).",
                    "Isi Nama (contoh: HANDUK).",
                    "Simpan."
                ),
                featuresList = listOf(
                    "Kode" to "3 huruf unik. Jadi prefix kode barang (HDK → HDK2608001).",
                    "Nama" to "Nama kategori. Tampil di filter laporan."
                ),
                notes = listOf(
                    "Contoh kode: SPR(Sprei), BCV(Bedcover), SRG(Sarung), HDK(Handuk).",
                    "Sudah di-seed otomatis saat setup."
                ),
                relatedFeatures = listOf("Barang")
            ),
            HelpItem(
                title = "Customer",
                description = "Data pelanggan. Untuk piutang dan laporan penjualan.",
                buildSteps = listOf(
                    "Buka Master > Customer.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama, Alamat, Telepon.",
                    "Pilih Tipe Harga.",
                    "Simpan."
                ),
                featuresList = listOf(
                    "Kode" to "Kode unik customer.",
                    "Nama" to "Nama customer. Tampil di nota dan laporan.",
                    "Tipe Harga" to "Standard/Grosir/Grosir Spesial/Online. Menentukan harga jual.",
                    "Alamat" to "Alamat customer.",
                    "Telepon" to "Nomor telepon.",
                    "Point" to "Poin loyalitas. Bertambah otomatis saat transaksi tunai."
                ),
                notes = listOf(
                    "UMUM = customer default untuk transaksi tanpa data.",
                    "Tipe harga menentukan harga jual otomatis."
                ),
                relatedFeatures = listOf("Customer Type", "Penjualan", "Piutang")
            ),
            HelpItem(
                title = "Supplier",
                description = "Data pemasok barang.",
                buildSteps = listOf(
                    "Buka Master > Supplier.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama, Alamat, Telepon.",
                    "Simpan."
                ),
                notes = listOf("Kode supplier dipakai di pembelian."),
                relatedFeatures = listOf("Pembelian", "Retur Beli", "Hutang")
            ),
            HelpItem(
                title = "Customer Type",
                description = "Tipe harga untuk customer.",
                buildSteps = listOf(
                    "Buka Master > Customer Type.",
                    "Lihat daftar tipe (sudah di-seed: Standard, Grosir, Grosir Spesial, Online).",
                    "Tambah tipe baru: Nama, Default, Sort Order.",
                    "Simpan."
                ),
                notes = listOf(
                    "Standard = harga normal (default).",
                    "Grosir/Grosir Spesial/Online = harga khusus.",
                    "Harga per tipe: Master > Barang > Harga per Tipe."
                ),
                relatedFeatures = listOf("Customer", "Barang")
            ),
            HelpItem(
                title = "User",
                description = "Manajemen akun pengguna.",
                buildSteps = listOf(
                    "Buka Master > User.",
                    "Klik '+' untuk tambah.",
                    "Isi: Username, Password/PIN, Level.",
                    "Simpan."
                ),
                notes = listOf(
                    "Level: Owner/Admin/Kasir/Produksi.",
                    "PIN untuk login."
                ),
                relatedFeatures = listOf("Hak Akses")
            ),
            HelpItem(
                title = "Hak Akses",
                description = "Pengaturan peran dan hak akses fitur.",
                buildSteps = listOf(
                    "Buka Master > Hak Akses.",
                    "Pilih pengguna.",
                    "Aktifkan/nonaktifkan akses per fitur.",
                    "Simpan."
                ),
                notes = listOf(
                    "Owner = full akses.",
                    "Kasir = hanya penjualan + lihat stok."
                ),
                relatedFeatures = listOf("User")
            ),
            HelpItem(
                title = "Perusahaan",
                description = "Profil toko/perusahaan.",
                buildSteps = listOf(
                    "Buka Master > Perusahaan.",
                    "Isi: Nama, Alamat, Telepon.",
                    "Pilih Tipe Usaha.",
                    "Simpan."
                ),
                notes = listOf(
                    "Tipe usaha menentukan fitur yang aktif.",
                    "Data tampil di header laporan dan struk."
                ),
                relatedFeatures = listOf("Lokasi")
            ),
            HelpItem(
                title = "Lokasi",
                description = "Pengaturan cabang/gudang.",
                buildSteps = listOf(
                    "Buka Master > Lokasi.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama.",
                    "Simpan."
                ),
                notes = listOf("Minimal 1 lokasi. Untuk stock opname dan transfer."),
                relatedFeatures = listOf("Stock Opname", "Transfer Stock")
            ),
            HelpItem(
                title = "Meja",
                description = "Manajemen meja untuk restoran (F&B).",
                buildSteps = listOf(
                    "Buka Master > Meja.",
                    "Klik '+' untuk tambah meja.",
                    "Isi: Nama / Nomor Meja, Kapasitas (opsional).",
                    "Simpan → meja siap dipakai di Resto Order & Reservasi."
                ),
                notes = listOf(
                    "Fitur ini khusus tipe usaha F&B / Restoran.",
                    "Meja dipakai di Resto Order dan Reservasi."
                ),
                relatedFeatures = listOf("Resto Order", "Reservasi")
            ),
            HelpItem(
                title = "EDC",
                description = "Kelola mesin EDC untuk pembayaran kartu.",
                buildSteps = listOf(
                    "Buka Master > EDC.",
                    "Klik '+' untuk tambah.",
                    "Isi: Nama, Tipe, Status.",
                    "Simpan."
                ),
                relatedFeatures = listOf("Penjualan")
            ),
            HelpItem(
                title = "Biaya",
                description = "Pengaturan biaya tambahan.",
                buildSteps = listOf(
                    "Buka Master > Biaya.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama, Default Amount.",
                    "Simpan."
                ),
                notes = listOf("Contoh: ongkir, packing, kirim."),
                relatedFeatures = listOf("Biaya Operasional")
            ),
            HelpItem(
                title = "Multi Price Barang",
                description = "Harga multi satuan untuk satu barang.",
                buildSteps = listOf(
                    "Buka Master > Barang.",
                    "Pilih barang, klik 'MULTI PRICE'.",
                    "Tambah satuan: Nama Satuan + Harga.",
                    "Simpan."
                ),
                notes = listOf(
                    "Contoh: 1 Box = 12 PCS, harga per box beda.",
                    "Digunakan di pembelian dan penjualan."
                ),
                relatedFeatures = listOf("Barang", "Pembelian")
            ),
            HelpItem(
                title = "CoA (Chart of Account)",
                description = "Daftar akun akuntansi.",
                buildSteps = listOf(
                    "Buka Master > CoA.",
                    "Lihat daftar akun (sudah di-seed).",
                    "Tambah akun: Kode, Nama, Header.",
                    "Simpan."
                ),
                notes = listOf(
                    "Jangan ubah kode akun yang sudah dipakai.",
                    "Connected Account = mapping akun default."
                ),
                relatedFeatures = listOf("Connected Account", "Jurnal")
            ),
            HelpItem(
                title = "Connected Account",
                description = "Mapping akun default per jenis transaksi.",
                buildSteps = listOf(
                    "Buka Master > Connected Account.",
                    "Lihat daftar: Fungsi → Akun CoA.",
                    "Edit: pilih fungsi → pilih akun.",
                    "Simpan."
                ),
                notes = listOf(
                    "PERSEDIAAN, PENJUALAN, HPP, HUTANG, PIUTANG.",
                    "Jika kosong, pakai default sistem."
                ),
                relatedFeatures = listOf("CoA", "Jurnal")
            )
        )
    )
}
