package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountTree
import snr.keikopos.theme.neonAqua

/**
 * Holds the manual content as plain data. Nothing here is cached; each call to a section builder
 * creates a fresh HelpSection with new lists, so callers should not rely on getting the same
 * instance twice.
 */
class HelpData {

  /**
   * Konten manual untuk section Alur Kerja (Workflow): satu item per skenario bisnis,
   * masing-masing berisi langkah, field form, tips, peringatan, troubleshooting,
   * shortcut keyboard dan layar terkait.
   */
  private fun workflowSection(): HelpSection {
    val items = listOf(
      // ===== WORKFLOW LENGKAP =====
      HelpItem(
        title = "a. Terima Barang dari Supplier",
        description = "Alur lengkap menerima barang dari supplier, termasuk jika barang belum ada, salah input, atau perubahan harga.",
        steps = listOf(
          "1. Buka Transaksi > Pembelian.",
          "2. Pilih Supplier. Jika belum ada, buat di Master > Supplier.",
          "3. Isi No. Nota (faktur supplier) dan No. DO (opsional).",
          "4. Tambah barang:",
          "   - Sudah ada di sistem: scan barcode / ketik kode.",
          "   - BELUM ada di sistem: buka Master > Barang di tab lain, tambah baru, kembali ke Pembelian.",
          "5. Isi Harga Beli. HATI-HATI: ini menentukan HPP weighted average!",
          "6. Isi Qty per item.",
          "7. JIKA SALAH INPUT: sebelum simpan = klik item di cart, edit. Setelah simpan = buka History > edit.",
          "8. JIKA HARGA BERUBAH: sistem tawarkan 'Update Harga Jual?' → pilih Ya/Tidak.",
          "9. JIKA ADA BIAYA PEROLEHAN: expand 'Biaya Perolehan' → isi total → alokasi otomatis (PSAK 14).",
          "10. Pilih metode: Tunai / Hutang.",
          "11. Simpan. Stok bertambah, HPP terupdate."
        ),
        formFields = listOf(
          "Supplier" to "Pemasok. Wajib dipilih. Jika belum ada, buat di Master > Supplier.",
          "No. Nota" to "Nomor faktur supplier. Untuk referensi.",
          "No. DO" to "Delivery Order (opsional).",
          "Harga Beli" to "MENENTUKAN HPP! Saat diubah, weighted average berubah.",
          "Qty" to "Jumlah item dibeli.",
          "Biaya Perolehan" to "Ongkir/biaya lain. Alokasi otomatis ke item.",
          "Satuan" to "Satuan pembelian. Bisa beda dari satuan jual."
        ),
        tips = listOf(
          "HPP = ((stokLama x hppLama) + (qtyBeli x hargaBeli)) / (stokLama + qtyBeli).",
          "lastHpp = harga beli terakhir (referensi).",
          "Biaya Perolehan masuk akun Persediaan via jurnal.",
          "Edit: History > pilih > edit.",
          "Jika supplier ubah harga: update di pembelian, bukan di master."
        ),
        warnings = listOf(
          "Harga Beli salah = HPP salah = laporan salah!",
          "Retur mempengaruhi HPP juga.",
          "No. Nota harus unik per supplier."
        ),
        troubleshooting = listOf(
          "Barang tidak ditemukan? → Cek kode di master.",
          "HPP tidak update? → Stok awal harus ada.",
          "Biaya Perolehan tidak masuk? → Cek Connected Account.",
          "Salah harga? → Edit pembelian sebelum tutup buku.",
          "Qty salah? → Edit, stok otomatis adjust."
        ),
        relatedScreens = listOf("Master > Supplier", "Master > Barang", "Retur Beli", "Hutang")
      ),

      HelpItem(
        title = "b. Jual Barang ke Customer",
        description = "Alur penjualan dari awal sampai struk tercetak.",
        steps = listOf(
          "1. Buka Transripsi > Penjualan.",
          "2. Pilih Customer (opsional). Default: UMUM (tunai).",
          "3. Tambah barang: scan / ketik kode / pilih dari daftar.",
          "4. Jika barang punya varian → popup varian muncul, pilih.",
          "5. Qty otomatis 1 (jika autoQty aktif). Ubah jika perlu.",
          "6. Harga otomatis dari master. Override jika manualPrice aktif.",
          "7. Diskon: per item atau diskon akhir.",
          "8. Ulangi untuk semua barang.",
          "9. Klik 'BAYAR' atau shortcut pembayaran.",
          "10. Pilih metode: Tunai/Kartu/QRIS/Transfer/Gabungan.",
          "11. Tunai: masukkan jumlah bayar, sistem hitung kembalian.",
          "12. Simpan. Struk tercetak. Stok berkurang."
        ),
        formFields = listOf(
          "Customer" to "Pilih dari daftar. UMUM = tunai.",
          "Barcode/Kode" to "Scan atau ketik. Enter = tambah ke cart.",
          "Qty" to "Jumlah. Default 1 (autoQty).",
          "Harga" to "Dari master. Override jika manualPrice aktif.",
          "Diskon" to "Per item atau diskon akhir.",
          "Metode Bayar" to "Tunai/Kartu/QRIS/Transfer/Gabungan.",
          "Lokasi" to "Lokasi pengambilan barang.",
          "No. Batch" to "Batch tracking (expired date).",
          "Varian" to "Pilih varian jika ada.",
          "Unit" to "Pilih unit spesifik jika pakai unit tracking."
        ),
        tips = listOf(
          "Harga Grosir/Special otomatis berdasarkan tipe customer.",
          "Diskon akhir > diskon item.",
          "Transaksi pending = simpan tanpa bayar.",
          "EDIT ITEM DI CART:",
          "  (a) Tekan F3 → item teratas masuk mode edit.",
          "  (b) Ubah qty: ketik angka baru > Enter.",
          "  (c) Ubah harga: navigasi ke kolom harga > ketik > Enter.",
          "  (d) Ubah diskon: navigasi ke kolom diskon > ketik > Enter.",
          "  (e) NumPad + = tambah qty (jika dalam mode edit).",
          "  (f) Enter = konfirmasi perubahan.",
          "HAPUS ITEM DARI CART:",
          "  (a) Pilih item di cart (klik atau navigasi).",
          "  (b) Tekan Delete → item terhapus.",
          "  (c) Untuk hapus semua: buka History > Void seluruh transaksi.",
          "NAVIGASI DI CART:",
          "  - Arrow Up/Down = pilih item di cart.",
          "  - Arrow Left/Right = navigasi antar kolom (qty/harga/diskon)."
        ),
        warnings = listOf(
          "Qty = stok berkurang langsung!",
          "Void > Rp 200rb butuh verifikasi supervisor.",
          "Edit tidak tersedia setelah simpan."
        ),
        troubleshooting = listOf(
          "Barcode error? → Cek scanner, atau ketik manual.",
          "Harga salah? → Cek master barang.",
          "Stok minus? → Cek laporan stok.",
          "Struk gagal? → Cek printer di Setting.",
          "Kembalian salah? → Cek jumlah bayar.",
          "Item salah? → F3 edit, Delete hapus.",
          "Customer salah? → F4 ganti customer."
        ),
        keyboardShortcuts = listOf(
          "F1 = toggle History",
          "F2 = fokus kolom barcode",
          "F3 = edit item teratas di cart",
          "F4 = fokus kolom customer",
          "F5 = buka pencarian barang",
          "F6 = navigasi ke Kas Keluar",
          "F7 = navigasi ke Kas Masuk",
          "F9 = lihat daftar transaksi pending",
          "F10 = simpan sebagai pending",
          "F11 = fokus kolom diskon akhir",
          "F12 = fokus kolom bayar tunai",
          "Delete = hapus item teratas dari cart",
          "Enter = tambah barang / konfirmasi",
          "Escape = batal / tutup dialog",
          "Ctrl+R = buka form resep (Apotek)",
          "Ctrl+B = buka dialog batch",
          "NumPad + = tambah qty (saat edit item)"
        ),
        relatedScreens = listOf("Retur Jual", "Piutang", "History")
      ),

      HelpItem(
        title = "c. Retur Barang ke Supplier",
        description = "Pengembalian barang cacat/kelebihan ke supplier.",
        steps = listOf(
          "1. Buka Transaksi > Retur Beli.",
          "2. Cari transaksi pembelian asal (scan/ketik nomor).",
          "3. Pilih barang yang diretur.",
          "4. Isi qty retur (tidak boleh melebihi qty beli asal).",
          "5. Isi alasan retur (opsional).",
          "6. Simpan. Stok berkurang, jurnal otomatis."
        ),
        tips = listOf(
          "Retur bisa sebagian.",
          "HPP dikembalikan = HPP saat pembelian.",
          "Retur mempengaruhi HPP weighted average."
        ),
        warnings = listOf(
          "Qty retur tidak boleh melebihi qty beli!",
          "Retur yang sudah disimpan tidak bisa dibatalkan."
        ),
        relatedScreens = listOf("Pembelian", "Hutang")
      ),

      HelpItem(
        title = "d. Retur Barang dari Customer",
        description = "Menerima retur barang dari customer.",
        steps = listOf(
          "1. Buka Transaksi > Retur Jual.",
          "2. Cari transaksi penjualan asal.",
          "3. Pilih barang yang diretur.",
          "4. Isi qty retur.",
          "5. Pilih metode: Tunai / Potong Piutang.",
          "6. Simpan. Stok bertambah, jurnal otomatis."
        ),
        tips = listOf(
          "Retur bisa sebagian.",
          "HPP dikembalikan = HPP saat penjualan.",
          "Jika piutang: potong otomatis."
        ),
        warnings = listOf("Retur tidak bisa dibatalkan!"),
        relatedScreens = listOf("Penjualan", "Piutang")
      ),

      HelpItem(
        title = "e. Stok Tidak Cocok (Stock Opname)",
        description = "Menyesuaikan stok fisik dengan stok sistem.",
        steps = listOf(
          "1. Buka Transaksi > Stock Opname.",
          "2. Pilih lokasi.",
          "3. Input stok fisik: (a) Manual, (b) Import Excel.",
          "4. Sistem hitung selisih: stokFisik - stokSistem.",
          "5. Review: Positif = stok naik, Negatif = stok turun.",
          "6. Investigasi jika selisih besar.",
          "7. Simpan. Stok disesuaikan, jurnal otomatis."
        ),
        tips = listOf(
          "Lakukan berkala (mingguan/bulanan).",
          "Cetak form kosong untuk input manual.",
          "Selisih positif = Debit Persediaan.",
          "Selisih negatif = Kredit Persediaan."
        ),
        warnings = listOf(
          "Stock opname tidak bisa dibatalkan!",
          "Selisih besar = investigasi dulu."
        ),
        relatedScreens = listOf("Laporan > Stock", "Mutasi Stock")
      ),

      HelpItem(
        title = "f. Biaya Operasional",
        description = "Mencatat pengeluaran rutin operasional.",
        steps = listOf(
          "1. Pastikan jenis biaya sudah di-setup di Master > Biaya.",
          "2. Buka Transaksi > Biaya Operasional.",
          "3. Isi tanggal, pilih jenis biaya.",
          "4. Isi jumlah + keterangan.",
          "5. Simpan. Jurnal: Debit Akun Biaya, Kredit Kas."
        ),
        tips = listOf(
          "Setup jenis biaya di Master > Biaya dulu.",
          "Laporan: Laporan > Lainnya."
        ),
        relatedScreens = listOf("Master > Biaya", "Kas Keluar")
      ),

      HelpItem(
        title = "g. Bayar Hutang ke Supplier",
        description = "Membayar hutang yang belum lunas.",
        steps = listOf(
          "1. Buka Transaksi > Hutang.",
          "2. Pilih supplier.",
          "3. Lihat daftar hutang belum lunas.",
          "4. Pilih transaksi, isi jumlah bayar.",
          "5. Pilih metode: Tunai / Transfer.",
          "6. Simpan. Hutang berkurang."
        ),
        tips = listOf("Bayar sebagian diperbolehkan."),
        relatedScreens = listOf("Pembelian", "Retur Beli")
      ),

      HelpItem(
        title = "h. Terima Pembayaran Piutang",
        description = "Menerima pembayaran dari customer yang hutang.",
        steps = listOf(
          "1. Buka Transaksi > Piutang.",
          "2. Pilih customer.",
          "3. Lihat daftar piutang belum lunas.",
          "4. Pilih transaksi, isi jumlah bayar.",
          "5. Simpan. Piutang berkurang."
        ),
        tips = listOf(
          "Bayar sebagian diperbolehkan.",
          "Point loyalty bertambah jika bayar tunai."
        ),
        relatedScreens = listOf("Penjualan", "Retur Jual")
      ),

      HelpItem(
        title = "i. Transfer Stok Antar Lokasi",
        description = "Memindahkan stok dari gudang ke toko atau sebaliknya.",
        steps = listOf(
          "1. Buka Transaksi > Transfer.",
          "2. Pilih lokasi asal dan tujuan.",
          "3. Tambah barang, isi qty.",
          "4. Simpan. Stok berkurang di asal, bertambah di tujuan."
        ),
        tips = listOf(
          "Lokasi harus berbeda.",
          "Transfer tidak mempengaruhi HPP.",
          "Laporan: Laporan > Stock > Mutasi Stock."
        ),
        relatedScreens = listOf("Master > Lokasi", "Mutasi Stock")
      ),

      // ===== ALUR KASIR (SHIFT MANAGEMENT) =====
      HelpItem(
        title = "j. Set Modal Kasir (Sebelum Mulai Jualan)",
        description = "Menghitung dan mencatat modal kas di awal shift sebelum mulai melayani customer.",
        steps = listOf(
          "1. Buka Laporan > Hitung Kas.",
          "2. Pilih tanggal hari ini.",
          "3. Isi jumlah uang per pecahan:",
          "   - Pecahan 100.000: hitung berapa lembar, kali nominal.",
          "   - Pecahan 50.000: hitung berapa lembar.",
          "   - Pecahan 20.000: hitung berapa lembar.",
          "   - Pecahan 10.000: hitung berapa lembar.",
          "   - Pecahan 5.000: hitung berapa lembar.",
          "   - Pecahan 2.000: hitung berapa lembar.",
          "   - Pecahan 1.000: hitung berapa lembar.",
          "   - Koin: 500, 200, 100, 50 (jika ada).",
          "4. Sistem otomatis hitung total modal.",
          "5. Catat atau print hasil hitung kas sebagai bukti modal awal.",
          "6. Simpan. Modal tercatat di sistem.",
          "7. Mulai melayani customer."
        ),
        tips = listOf(
          "Lakukan setiap awal shift/awal hari.",
          "Pastikan jumlah modal sesuai dengan yang disetor kasir.",
          "Modal akan menjadi patokan untuk cek selisih di akhir shift.",
          "Jika ada shift berganti, hitung kas dulu sebelum shift baru mulai."
        ),
        warnings = listOf(
          "Modal harus akurat! Selisih di akhir shift = tanggung jawab kasir.",
          "Jangan lupa hitung koin juga (sering terlewat)."
        ),
        relatedScreens = listOf("Laporan > Hitung Kas", "Laporan > Rekap Kasir")
      ),

      HelpItem(
        title = "k. Hitung Kas (Setoran Akhir Shift)",
        description = "Menghitung uang tunai di kasir di akhir shift untuk cek selisih dengan penjualan.",
        steps = listOf(
          "1. Di akhir shift/hari, buka Laporan > Hitung Kas.",
          "2. Pilih tanggal hari ini.",
          "3. Hitung uang tunai yang ada di kasir:",
          "   - Hitung per pecahan (sama seperti modal awal).",
          "   - Isi jumlah di kolom yang sesuai.",
          "4. Sistem otomatis hitung total kas fisik.",
          "5. Bandingkan dengan laporan penjualan hari ini:",
          "   - Total kas fisik vs Total penjualan + modal awal.",
          "   - Selisih = kelebihan atau kekurangan kas.",
          "6. Jika ada selisih, catat di kolom 'Selisih'.",
          "7. Print atau simpan hasil hitung kas sebagai bukti setoran.",
          "8. Setor kas ke rekening toko/bank."
        ),
        tips = listOf(
          "Lakukan di akhir shift/akhir hari.",
          "Selisih kecil (di bawah Rp 1.000) wajar (kembalian pembulatan).",
          "Selisih besar = investigasi! Cek transaksi di Void Log.",
          "Simpan bukti hitung kas untuk audit."
        ),
        warnings = listOf(
          "Selisih kas = tanggung jawab kasir!",
          "Hitung ulang jika ragu. Lebih baik teliti daripada salah.",
          "Jangan lupa hitung koin."
        ),
        troubleshooting = listOf(
          "Selisih terus menerus? → Cek apakah ada transaksi yang belum tercatat.",
          "Kas lebih? → Mungkin ada uang kembalian yang tidak dikembalikan.",
          "Kas kurang? → Mungkin ada uang yang keluar tanpa tercatat."
        ),
        relatedScreens = listOf("Laporan > Hitung Kas", "Laporan > Rekap Kasir", "Penjualan")
      ),

      HelpItem(
        title = "l. Setoran dan Pengecekan Selisih",
        description = "Proses setoran kas ke rekening toko dan pengecekan selisih dengan catatan sistem.",
        steps = listOf(
          "1. Setelah hitung kas (lihat langkah k), setorkan kas ke rekening toko.",
          "2. Buka Laporan > Rekap Kasir.",
          "3. Pilih tanggal hari ini.",
          "4. Review rekap:",
          "   - Total penjualan tunai.",
          "   - Total kartu/QRIS/transfer.",
          "   - Total piutang baru.",
          "   - Total penerimaan piutang.",
          "5. Bandingkan dengan hitung kas:",
          "   - Kas fisik (dari hitung kas) vs Kas sistem (dari rekap).",
          "   - Jika sama = setoran benar.",
          "   - Jika beda = investigasi selisih.",
          "6. Jika ada selisih, cek:",
          "   - Void Log (transaksi yang di-void).",
          "   - Retur (pengembalian barang).",
          "   - Transaksi pending (belum final).",
          "7. Catat selisih dan tindak lanjuti."
        ),
        tips = listOf(
          "Lakukan setiap akhir hari/shift.",
          "Simpan bukti setoran dan rekap kasir.",
          "Jika selisih > Rp 10.000, laporkan ke supervisor.",
          "Rekap kasir bisa di-print untuk arsip."
        ),
        warnings = listOf(
          "Setoran harus sesuai dengan hitung kas!",
          "Selisih besar = ada masalah serius. Investigasi segera."
        ),
        troubleshooting = listOf(
          "Setoran kurang? → Cek apakah ada uang yang belum disetor.",
          "Setoran lebih? → Cek apakah ada uang kembalian yang tidak dikembalikan.",
          "Selisih terus menerus? → Mungkin ada kecurian atau kesalahan sistem."
        ),
        relatedScreens = listOf("Laporan > Hitung Kas", "Laporan > Rekap Kasir", "Void Log")
      )
    )
    // Arguments are positional, so their order must match the HelpSection constructor: title,
    // description, icon, accent color, items, then the last argument, passed as null here. The
    // title string is user-facing text, so any code that looks up this section by its title has to
    // change together with it.
    return HelpSection("Alur Kerja (Workflow)", "Panduan lengkap alur kerja dari awal sampai akhir untuk setiap skenario bisnis.", Icons.Default.AccountTree, neonAqua, items, null)
  }
}
