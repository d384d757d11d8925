package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import snr.keikopos.theme.successSoft

/**
 * Holds the in-app help content as plain data: each section is a title, a subtitle, an icon, a
 * colour and a list of HelpItem entries whose steps, tips, warnings, troubleshooting, fields and
 * shortcuts are all user-facing strings. quickStartSection() builds a new HelpSection on every
 * call rather than caching one. In the shortcuts list, lines wrapped in "===" act as group headers
 * and the empty strings act as spacers; both sit in the same flat list as the real key bindings,
 * so adding a shortcut means placing it under the right header. relatedNav entries are plain
 * strings that repeat other item titles exactly: Login points to "Registrasi", and Registrasi
 * points back to "Login" and "Setup Pertama Kali (5 Menit)". Renaming any of those titles means
 * updating every relatedNav string that names it. In the fields lists, each pair holds a field
 * label and its explanation.
 */
object HelpData {

    // Quick-start section: login, registration, first setup, auto settings, shortcuts and
    // the first sale and purchase, with their tips, warnings, troubleshooting and related screens.
    private fun quickStartSection(): HelpSection = HelpSection(
        "Mulai dari Sini", "Panduan pertama kali menggunakan KeikoPOS.",
        Icons.Default.PlayArrow, successSoft, listOf(
            HelpItem("Login", "Cara masuk ke aplikasi dengan akun master atau user kasir.",
                steps = listOf(
                    "Buka aplikasi KeikoPOS.",
                    "Masukkan email / username dan password (atau PIN untuk kasir).",
                    "Jika lupa password, gunakan tombol lupa password / reset.",
                    "Klik 'Login' / tekan Enter untuk masuk.",
                    "Setelah masuk, pilih perusahaan/lokasi jika diminta."
                ),
                tips = listOf(
                    "Akun master dibuat saat registrasi pertama kali.",
                    "User kasir dibuat di Master > User dengan PIN.",
                    "Mode Cloud: pastikan koneksi internet untuk verifikasi."
                ),
                troubleshoot = listOf(
                    "Login gagal? → Cek email/password, atau reset password.",
                    "Lupa password? → Gunakan tombol lupa password di halaman login."
                ),
                relatedNav = listOf("Registrasi", "Login Master")),

            HelpItem("Registrasi", "Membuat akun master baru untuk pertama kali menggunakan KeikoPOS.",
                steps = listOf(
                    "Buka aplikasi. Jika belum ada akun, muncul halaman registrasi.",
                    "Isi nama, email, dan password.",
                    "Konfirmasi password.",
                    "Mode Cloud: verifikasi OTP yang dikirim ke email.",
                    "Klik 'Daftar' / 'Registrasi'.",
                    "Login dengan akun yang baru dibuat, lalu ikuti panduan Setup Pertama Kali."
                ),
                tips = listOf(
                    "Email digunakan sebagai identitas tenant di mode Cloud.",
                    "Simpan email & password di tempat aman — ini akun master.",
                    "Jika sudah punya akun, langsung login."
                ),
                troubleshoot = listOf(
                    "OTP tidak terkirim? → Cek folder spam, atau minta kirim ulang.",
                    "Email sudah terdaftar? → Langsung login, jangan registrasi ulang."
                ),
                relatedNav = listOf("Login", "Setup Pertama Kali (5 Menit)")),

            HelpItem("Setup Pertama Kali (5 Menit)", "Langkah awal setelah install KeikoPOS. Ikuti urutan ini untuk bisa mulai jualan.",
                steps = listOf(
                    "Buka aplikasi. Jika belum ada akun master, sistem ke halaman registrasi.",
                    "Buat akun Master: masukkan email + password. Verifikasi OTP jika mode Cloud.",
                    "Login dengan akun Master yang baru dibuat.",
                    "LANGKAH 1: Buka Master > Perusahaan. Isi nama toko, alamat, telepon. Simpan.",
                    "LANGKAH 2: Buka Master > Lokasi. Minimal ada 1 lokasi (contoh: 'TK' = Toko). Jika belum ada, tambah baru.",
                    "LANGKAH 3: Buka Master > Jenis. Tambah jenis barang (contoh: 'SPR' = Sprei, 'BCV' = Bedcover, 'SRG' = Sarung).",
                    "LANGKAH 4: Buka Master > Supplier. Tambah supplier (minimal 1). Isi kode + nama.",
                    "LANGKAH 5: Buka Master > Barang. Tambah barang baru: (a) Kode, (b) Nama, (c) Satuan, (d) Jenis, (e) Supplier, (f) HPP, (g) Harga Jual. Simpan.",
                    "LANGKAH 6: Buka Transaksi > Penjualan. Scan/test barcode atau ketik kode barang. Pastikan bisa masuk ke cart.",
                    "SELESAI! Anda sudah bisa mulai jualan."
                ),
                tips = listOf(
                    "Mode Stand Alone (offline) cocok untuk 1 toko. Semua data lokal.",
                    "Mode Cloud VPS untuk banyak device. Data disinkronkan ke server.",
                    "PIN default admin: 'admin'. Ganti segera di Master > User.",
                    "Backup database setelah setup: Tools > Kelola Database > Backup.",
                    "Jenis barang: gunakan kode 3 huruf (SPR, BCV, SRG, dll). Kode ini jadi prefix kode barang.",
                    "Supplier: minimal 1 untuk bisa beli barang.",
                    "HPP = Harga Beli (weighted average). Harga Jual = harga jual ke customer."
                ),
                warnings = listOf(
                    "JANGAN skip langkah input Jenis dan Supplier. Tanpa ini, barang tidak bisa diinput.",
                    "Pastikan HPP dan Harga Jual diisi. Jika kosong, transaksi akan error."
                ),
                troubleshoot = listOf(
                    "Tidak bisa input barang? Cek apakah Jenis dan Supplier sudah diinput.",
                    "Barcode tidak terbaca? Pastikan scanner terhubung dan mode keyboard aktif.",
                    "Login gagal? Cek email/password, atau buat akun baru via registrasi."
                ),
                relatedNav = listOf("Master > Jenis", "Master > Supplier", "Master > Barang", "Transaksi > Penjualan")),

            HelpItem("Pengaturan Auto (autoQty, autoDisc, manualPrice)", "Pengaturan yang mempengaruhi kecepatan input di Penjualan/Pembelian.",
                steps = listOf(
                    "1. Buka Tools > Setting.",
                    "2. Cari bagian 'Penjualan' atau 'Auto Settings'.",
                    "3. Atur: (a) autoQty, (b) autoDisc, (c) manualPrice.",
                    "4. Simpan."
                ),
                fields = listOf(
                    "autoQty" to "Qty otomatis 1 saat scan. Aktif = scan langsung masuk cart. Nonaktif = harus input qty manual.",
                    "autoDisc" to "Diskon otomatis dari master. Aktif = tidak perlu input diskon. Nonaktif = harus input diskon manual.",
                    "manualPrice" to "Harga bisa di-override. Aktif = kasir bisa ubah harga saat transaksi. Nonaktif = harga dari master saja."
                ),
                tips = listOf(
                    "autoQty + autoDisc aktif = scan langsung masuk cart (paling cepat!).",
                    "manualPrice aktif = kasir bisa ubah harga (perlu hak akses).",
                    "Semua aktif = input paling cepat.",
                    "Semua nonaktif = input manual penuh."
                ),
                relatedNav = listOf("Penjualan", "Setting")),

            HelpItem("Keyboard Shortcuts Lengkap", "Semua shortcut keyboard yang tersedia di KeikoPOS.",
                shortcuts = listOf(
                    "=== TRANSaksi PENJUALAN ===",
                    "F1 = toggle History transaksi",
                    "F2 = fokus kolom barcode (untuk scan/ketik barang)",
                    "F3 = edit item teratas di cart",
                    "F4 = fokus kolom customer",
                    "F5 = buka pencarian barang (search dialog)",
                    "F6 = navigasi ke Kas Keluar",
                    "F7 = navigasi ke Kas Masuk",
                    "F9 = lihat daftar transaksi pending",
                    "F10 = simpan transaksi sebagai pending",
                    "F11 = fokus kolom diskon akhir",
                    "F12 = fokus kolom bayar tunai",
                    "Delete = hapus item teratas dari cart",
                    "Enter/NumPad Enter = tambah barang ke cart / konfirmasi",
                    "Escape = batal / tutup dialog / kembali",
                    "Ctrl+R = buka form resep (mode Apotek/Manufaktur)",
                    "Ctrl+B = buka dialog batch",
                    "NumPad + = tambah qty (saat edit item)",
                    "",
                    "=== TRANSaksi PEMBELIAN ===",
                    "F3 = edit item di cart",
                    "F4 = fokus kolom supplier",
                    "F5 = buka pencarian barang",
                    "F11 = fokus kolom diskon",
                    "F12 = fokus kolom harga beli",
                    "Delete = hapus item dari cart",
                    "Enter = tambah barang / konfirmasi",
                    "Escape = batal / tutup dialog",
                    "",
                    "=== UMUM (Semua Screen) ===",
                    "Enter = konfirmasi / submit / tambah item",
                    "Tab = navigasi ke kolom berikutnya",
                    "Escape = batal / tutup dialog / kembali",
                    "F5 = refresh data (di banyak screen)",
                    "Ctrl+S = simpan (di form)",
                    "Ctrl+P = cetak (jika tersedia)"
                ),
                relatedNav = listOf("Penjualan", "Pembelian")),

            HelpItem("Transaksi Penjualan Pertama", "Cara melakukan penjualan pertama dari awal.",
                steps = listOf(
                    "Buka Transaksi > Penjualan.",
                    "Opsional: Pilih Customer di bagian atas. Jika tidak dipilih = customer 'UMUM' (tunai).",
                    "Tambah barang: (a) Scan barcode pakai scanner, ATAU (b) Ketik kode barang di kolom pencarian, ATAU (c) Klik ikon cari dan pilih dari daftar.",
                    "Jika barang punya varian (ukuran/warna), popup varian muncul. Pilih varian yang diinginkan.",
                    "Qty otomatis 1. Ubah qty dengan ketik angka baru lalu Enter.",
                    "Harga otomatis dari master. Jika ingin override harga: (a) Pastikan hak akses 'ManualPrice' aktif, (b) Klik harga di cart, (c) Ketik harga baru.",
                    "Diskon: (a) Diskon per item = ketik di kolom diskon, (b) Diskon akhir = isi di bagian bawah (dari total).",
                    "Ulangi langkah 3-6 untuk semua barang yang dibeli customer.",
                    "Klik tombol 'BAYAR' atau tekan shortcut pembayaran.",
                    "Pilih metode bayar: (a) Tunai, (b) Kartu Debit/Kredit, (c) QRIS, (d) Transfer Bank, (e) Gabungan.",
                    "Untuk GABUNGAN: isi nominal per metode. Total harus sama dengan total belanja.",
                    "Jika TUNAI: masukkan jumlah bayar. Sistem hitung kembalian otomatis.",
                    "Klik 'SIMPAN'. Struk tercetak otomatis (jika printer terhubung).",
                    "Transaksi selesai. Stok berkurang otomatis."
                ),
                fields = listOf(
                    "Customer" to "Opsional. Wajib jika transaksi piutang (bayar belakangan). Pilih dari daftar atau buat baru di Master > Customer.",
                    "Kode/Nama Barang" to "Input barang: scan barcode / ketik kode / pilih dari daftar. Jika barang punya varian, popup varian muncul.",
                    "Qty" to "Jumlah item. Default 1. Bisa di-override.",
                    "Harga" to "Harga jual dari master. Bisa di-override jika ada hak akses ManualPrice.",
                    "Diskon" to "Diskon per item (Rp atau %). Diskon akhir = dari total transaksi.",
                    "Metode Bayar" to "Tunai/Kartu/QRIS/Transfer/Gabungan. Piutang = bayar belakangan.",
                    "Lokasi" to "Lokasi pengambilan barang. Default dari setting."
                ),
                tips = listOf(
                    "F2 = fokus ke kolom pencarian barang.",
                    "Enter di kolom barcode = tambah barang ke cart.",
                    "F5 = refresh data.",
                    "Escape = batal/tutup dialog.",
                    "Customer 'UMUM' = transaksi tunai tanpa data customer.",
                    "Harga Grosir/Special otomatis jika customer punya tipe harga.",
                    "Transaksi pending: simpan tanpa bayar untuk ditindaklanjuti nanti.",
                    "Void: buka History > pilih transaksi > Void > masukkan alasan."
                ),
                warnings = listOf(
                    "Qty langsung mengurangi stok. Pastikan qty benar sebelum simpan.",
                    "Void tidak bisa dibatalkan. Transaksi > Rp 200.000 butuh verifikasi supervisor.",
                    "Edit transaksi yang sudah disimpan tidak tersedia. Gunakan void + buat baru."
                ),
                troubleshoot = listOf(
                    "Barcode tidak terbaca? Cek koneksi scanner. Atau ketik kode manual.",
                    "Harga salah? Cek master barang, pastikan harga jual sudah benar.",
                    "Stok minus? Cek laporan stok, mungkin ada transaksi yang belum tercatat.",
                    "Struk tidak tercetak? Cek printer di Tools > Setting > Printer.",
                    "Kembalian salah? Pastikan jumlah bayar benar."
                ),
                shortcuts = listOf(
                    "F2 = fokus kolom barcode", "Enter = tambah barang / konfirmasi",
                    "F5 = refresh data", "Escape = batal / tutup dialog",
                    "Ctrl+P = cetak ulang struk", "Page Up/Down = scroll cart"
                ),
                relatedNav = listOf("Transaksi > Penjualan", "Master > Customer", "Transaksi > Retur Jual")),

            HelpItem("Transaksi Pembelian Pertama", "Cara beli barang dari supplier untuk menambah stok.",
                steps = listOf(
                    "Buka Transaksi > Pembelian.",
                    "Pilih Supplier dari daftar.",
                    "Isi No. Nota (nomor faktur dari supplier).",
                    "Isi No. DO (Delivery Order) jika ada.",
                    "Tambah barang: scan barcode atau cari kode/nama.",
                    "Isi Harga Beli per item. Ini adalah harga yang Anda bayar ke supplier.",
                    "Isi Qty per item.",
                    "Jika ada Biaya Perolehan (ongkir, bongkar muat): (a) Expand card 'Kode Produksi & Biaya Perolehan', (b) Isi total biaya. Sistem alokasikan otomatis ke setiap item berdasarkan proporsi harga.",
                    "Pilih metode bayar: (a) Tunai = bayar langsung, (b) Hutang = bayar belakangan (isi jatuh tempo).",
                    "Simpan. Stok bertambah. HPP terupdate (weighted average)."
                ),
                fields = listOf(
                    "Supplier" to "Pemasok barang. Pilih dari daftar. Wajib diisi.",
                    "No. Nota" to "Nomor faktur dari supplier. Untuk referensi dan pencarian.",
                    "No. DO" to "Nomor Delivery Order (opsional). Untuk tracking pengiriman.",
                    "Kode Barang" to "Input barang: scan / cari. Sistem cari di master barang.",
                    "Harga Beli" to "Harga yang Anda bayar ke supplier. Ini menentukan HPP weighted average.",
                    "Qty" to "Jumlah item yang dibeli.",
                    "Biaya Perolehan" to "Ongkir, bongkar muat, dll. Dialokasikan otomatis ke item (PSAK 14).",
                    "Jatuh Tempo" to "Tanggal jatuh tempo hutang. Hanya untuk pembayaran hutang."
                ),
                tips = listOf(
                    "HPP = weighted average: ((stokLama x hppLama) + (qtyBeli x hargaBeli)) / (stokLama + qtyBeli).",
                    "lastHpp = harga beli terakhir (referensi). hpp = HPP weighted average (kalkulasi).",
                    "Biaya Perolehan masuk ke akun Persediaan via jurnal otomatis.",
                    "Edit pembelian: buka History > pilih transaksi > edit.",
                    "Barcode label: centang 'Cetak Barcode' untuk cetak label per unit."
                ),
                warnings = listOf(
                    "Harga beli yang diubah mempengaruhi HPP weighted average.",
                    "Retur pembelian mengurangi stok dan bisa mempengaruhi HPP.",
                    "Pastikan Harga Beli benar. Salah input = HPP salah = laporan salah."
                ),
                troubleshoot = listOf(
                    "Barang tidak ditemukan? Cek apakah kode barang sudah ada di master.",
                    "HPP tidak terupdate? Cek apakah stok sudah ada (weighted average butuh stok awal).",
                    "Biaya Perolehan tidak masuk jurnal? Cek Connected Account untuk akun Persediaan."
                ),
                relatedNav = listOf("Master > Supplier", "Master > Barang", "Transaksi > Retur Beli"))
        )
    ) // END quickStartSection
}
