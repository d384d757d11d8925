/*
 * Supplies the in-app manual as nested data and answers keyword lookups over it. Nine private
 * builders each return one HelpSection of HelpItem entries, and getAllSections gathers them in a
 * fixed order. findSection, findItem and searchHelp each call getAllSections and scan the result
 * with case-insensitive substring or equality tests. Nothing is cached or shared between calls:
 * every lookup rebuilds all sections, and findItem rebuilds them up to three times. The order in
 * getAllSections alone decides which match wins when several qualify. Icons come from the Material
 * icon set and accent colours from the app theme; the strings are matched exactly as written,
 * apart from case.
 */
package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountTree
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night800
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.orangeMaterial as orangeMaterialColor
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

// Help content sections and keyword lookups over their titles, descriptions and items.
object HelpData {

    /**
     * Builds a new list of nine sections on each call, because every builder constructs its
     * HelpSection, its lists and its pairs afresh. A caller that keeps a result and calls again
     * gets separate objects with the same content, not the same instances. findSection, findItem
     * and searchHelp all start here. A new builder must be added to this list, or no lookup will
     * ever see its section or items. The cost of a call grows with the amount of text, since
     * nothing is computed once and reused.
     */
    fun getAllSections(): List<HelpSection> {
        // The order of this list is the tie-breaker for every lookup. findSection returns the
        // first section that matches, and each findItem pass stops at the first section and item
        // that match. For example, findSection("keyboard") returns the quick-start section,
        // because its item "Keyboard Shortcuts Lengkap" is checked before the tips section's
        // "Keyboard Shortcuts". searchHelp also returns its results in this order, so moving a
        // builder changes both which single result wins and the order of full search results.
        return listOf(
            quickStartSection(),
            workflowSection(),
            transaksiSection(),
            masterDataSection(),
            laporanSection(),
            akuntansiSection(),
            produksiSection(),
            toolsSection(),
            tipsSection()
        )
    }

    /**
     * Returns the first section whose title, description or any item title contains the keyword,
     * or null when none does. Item descriptions, steps, tips, field notes and troubleshooting are
     * not looked at, so a word that appears only inside an item's steps will not find its section;
     * searchHelp covers those fields. An empty keyword matches the first section, the quick-start
     * one, because every string contains the empty string.
     */
    fun findSection(keyword: String): HelpSection? {
        // The keyword is lowercased once; each candidate string is lowercased at the moment it is
        // compared, so case is ignored on both sides. Kotlin's lowercase() uses the invariant root
        // locale, so results do not depend on the device language. Example: "LAPORAN" becomes
        // "laporan". The quick-start, workflow, transaksi and master data sections contain it in
        // no title, description or item title, so the section titled "Laporan" is returned. The
        // keyword is not trimmed, so leading or trailing spaces must also appear in the text.
        val kw = keyword.lowercase()
        // find walks the sections in getAllSections order and stops at the first hit, and the
        // three tests short-circuit left to right, so item titles are scanned only when neither
        // the section title nor the section description matched. Example for "kasir": the workflow
        // section wins through its item "j. Set Modal Kasir (Sebelum Mulai Jualan)". The transaksi
        // item "Penjualan (POS / Kasir)" and the laporan item "Rekap Kasir" also contain the word,
        // but their sections come later. The quick-start item "Login" mentions kasir only in its
        // description, which is not tested here.
        return getAllSections().find { section ->
            section.title.lowercase().contains(kw) ||
            section.description.lowercase().contains(kw) ||
            section.items.any { it.title.lowercase().contains(kw) }
        }
    }

    /**
     * Resolves a keyword to one section and item pair in three passes of falling strictness: exact
     * item title, then title substring, then description substring. A later pass runs only when
     * every item failed the earlier one, so an exact title anywhere beats a partial title earlier
     * in the list. Example: "Pembelian" returns the transaksi "Pembelian" item in the first pass,
     * although the quick-start item "Transaksi Pembelian Pertama" comes earlier and would have won
     * the second pass. Section titles, steps, tips and the other lists are never checked.
     */
    fun findItem(keyword: String): Pair<HelpSection, HelpItem>? {
        // Lowercased once and reused by all three passes. Titles and descriptions are lowercased
        // per comparison, so "LOGIN", "Login" and "login" all resolve alike. The keyword is not
        // trimmed, so " login" with a leading space never equals the title "Login" in the first
        // pass and must then be found as a substring. Matching is by whole substring, not by
        // words, so a short keyword such as "kas" can match inside longer words in a title or
        // description.
        val kw = keyword.lowercase()
        // Exact match first
        for (section in getAllSections()) {
            // First pass: all sections are rebuilt and each item title is compared for full
            // equality after lowercasing. Workflow titles carry their letter prefix as part of the
            // text, so "Bayar Hutang ke Supplier" fails here and is only found in the second pass
            // as "g. Bayar Hutang ke Supplier". Titles with a parenthesised suffix, such as "CoA
            // (Chart of Account)", need that suffix for an exact hit.
            for (item in section.items) {
                // Returns on the first equal title, so if two sections held the same title the
                // earlier section would win. Example: "Keyboard Shortcuts" equals the tips
                // section's item title and is returned here, even though the quick-start item
                // "Keyboard Shortcuts Lengkap" sits earlier and contains the same words. The
                // returned pair holds objects built during this pass only.
                if (item.title.lowercase() == kw) return section to item
            }
        }
        // Partial match
        for (section in getAllSections()) {
            // Second pass, reached only when no title matched exactly. It rebuilds the sections
            // again and accepts any item title that contains the keyword anywhere, including
            // inside a longer word.
            for (item in section.items) {
                // The first containment wins in section order, then item order. For "retur", no
                // title equals it, and the first title containing it is the workflow item "c.
                // Retur Barang ke Supplier", ahead of the transaksi items "Retur Penjualan" and
                // "Retur Pembelian". An empty keyword matches nothing in the first pass, since no
                // title is empty, and stops here at the first quick-start item, "Login".
                if (item.title.lowercase().contains(kw)) return section to item
            }
        }
        // Description match
        for (section in getAllSections()) {
            // Third pass, for keywords that appear in no title: it falls back to item descriptions
            // only. Example: "ongkos kirim" occurs in no title, and the first description
            // containing it belongs to the transaksi item "Expedisi", so that item is returned
            // with the transaksi section.
            for (item in section.items) {
                // Returns the first item whose description contains the keyword. Section titles
                // and section descriptions play no part anywhere in findItem, unlike in
                // findSection.
                if (item.description.lowercase().contains(kw)) return section to item
            }
        }
        // Null when no item title or item description contains the keyword, even if the keyword
        // appears in steps, tips, field notes or troubleshooting. "PSAK" is such a case: it occurs
        // only in those lists, so findItem returns null while searchHelp("PSAK") returns several
        // items. Callers must handle null; no default item is supplied.
        return null
    }

    /**
     * Returns every item whose title, description, steps, tips, troubleshooting lines, or any
     * field-guide label or explanation contains the query, ignoring case, each paired with its
     * section. Warnings, shortcuts and relatedNav are not searched. So "F12" returns only the
     * transaksi items "Penjualan" and "Pembelian", whose steps mention it, and not the shortcut
     * lists that bind the key. An empty query returns every item, and a query with no hit returns
     * an empty list rather than null.
     */
    fun searchHelp(query: String): List<Pair<HelpSection, HelpItem>> {
        // Filled in section then item order. Each item is added at most once, because all its
        // fields are tested in a single condition. Items with similar text in different sections,
        // such as workflow "f. Biaya Operasional" and transaksi "Biaya Operasional", appear as
        // separate entries.
        val results = mutableListOf<Pair<HelpSection, HelpItem>>()
        // Unlike findItem, this builds the sections only once per call, and the query is
        // lowercased only once. The query is neither trimmed nor split into words, so a multi-word
        // query must appear as one contiguous run of text with the same word order and spacing.
        // For example, "bayar hutang" matches the title "g. Bayar Hutang ke Supplier".
        val kw = query.lowercase()
        
        // The outer loop follows the section order of getAllSections, and the inner loop keeps
        // each section's declared item order. Results therefore read in the order the content is
        // declared, with all workflow matches before any transaksi match.
        for (section in getAllSections()) {
            // Each item is visited once per call. Nothing is skipped or deduplicated, and the
            // number of results collected has no limit.
            for (item in section.items) {
                // The tests short-circuit left to right, so the title and description checks run
                // before any list is scanned. Empty lists add nothing, because any on an empty
                // list is false, so an item without steps or tips is judged only by its other
                // fields. For field-guide pairs both the label (first) and its explanation
                // (second) count. "Jatuh Tempo" can match by label alone, and "weighted average"
                // by the explanation of "Harga Beli".
                if (item.title.lowercase().contains(kw) ||
                    item.description.lowercase().contains(kw) ||
                    item.steps.any { it.lowercase().contains(kw) } ||
                    item.tips.any { it.lowercase().contains(kw) } ||
                    item.troubleshooting.any { it.lowercase().contains(kw) } ||
                    item.fieldGuide.any { it.first.lowercase().contains(kw) || it.second.lowercase().contains(kw) }) {
                    // Pairs the item with the section object built in this call, so a caller can
                    // tell which section each match came from. This matters because similar items
                    // exist in more than one section.
                    results.add(section to item)
                }
            }
        }
        // Returned as the list built above, exposed under the read-only List type; an empty result
        // means no searched field matched.
        return results
    }

  /**
   * Konten manual untuk section Alur Kerja (Workflow): satu item per skenario bisnis,
   * masing-masing berisi langkah, field form, tips, peringatan, troubleshooting,
   * shortcut keyboard dan layar terkait.
   */
  private fun workflowSection(): HelpSection {
    // Twelve workflow items, lettered "a." to "l." inside their titles. The letters are part of
    // the title text, so exact lookups through findItem must include them. Item "l." refers to
    // item "k." by letter in its first step, so reordering or relettering needs that step text
    // changed too. Items a and b repeat much of the text of the transaksi "Pembelian" and
    // "Penjualan" items. Editing one copy leaves the other unchanged, and searchHelp keeps
    // returning both.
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
        fieldGuide = listOf(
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
        relatedNav = listOf("Master > Supplier", "Master > Barang", "Retur Beli", "Hutang")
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
        fieldGuide = listOf(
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
        shortcuts = listOf(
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
        relatedNav = listOf("Retur Jual", "Piutang", "History")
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
        relatedNav = listOf("Pembelian", "Hutang")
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
        relatedNav = listOf("Penjualan", "Piutang")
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
        relatedNav = listOf("Laporan > Stock", "Mutasi Stock")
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
        relatedNav = listOf("Master > Biaya", "Kas Keluar")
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
        relatedNav = listOf("Pembelian", "Retur Beli")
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
        relatedNav = listOf("Penjualan", "Retur Jual")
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
        relatedNav = listOf("Master > Lokasi", "Mutasi Stock")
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
        relatedNav = listOf("Laporan > Hitung Kas", "Laporan > Rekap Kasir")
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
        relatedNav = listOf("Laporan > Hitung Kas", "Laporan > Rekap Kasir", "Penjualan")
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
        relatedNav = listOf("Laporan > Hitung Kas", "Laporan > Rekap Kasir", "Void Log")
      )
    )
    // The arguments here are positional, so they must follow the HelpSection constructor order:
    // title, description, icon, colour, items, then a sixth value passed as null. The other
    // builders name their arguments and leave the sixth out. This section shares the neonAqua
    // accent with the tips section.
    return HelpSection("Alur Kerja (Workflow)", "Panduan lengkap alur kerja dari awal sampai akhir untuk setiap skenario bisnis.", Icons.Default.AccountTree, neonAqua, items, null)
  }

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
                troubleshooting = listOf(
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
                troubleshooting = listOf(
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
                troubleshooting = listOf(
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
                fieldGuide = listOf(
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
                fieldGuide = listOf(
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
                troubleshooting = listOf(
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
                fieldGuide = listOf(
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
                troubleshooting = listOf(
                    "Barang tidak ditemukan? Cek apakah kode barang sudah ada di master.",
                    "HPP tidak terupdate? Cek apakah stok sudah ada (weighted average butuh stok awal).",
                    "Biaya Perolehan tidak masuk jurnal? Cek Connected Account untuk akun Persediaan."
                ),
                relatedNav = listOf("Master > Supplier", "Master > Barang", "Transaksi > Retur Beli"))
        )
    ) // END quickStartSection

    // ──────────────── TRANSAKSI ────────────────

    private fun transaksiSection() = HelpSection(
        title = "Transaksi",
        description = "Panduan semua jenis transaksi: penjualan, pembelian, retur, stok, kas.",
        icon = Icons.Default.ShoppingCart,
        color = primary,
        items = listOf(
            HelpItem(
                title = "Penjualan (POS / Kasir)",
                description = "Transaksi jual barang ke customer. Panduan lengkap untuk kasir pemula.",
                steps = listOf(
                    // CARA MENAMBAH BARANG
                    "=== CARA MENAMBAH BARANG ===",
                    "1. Buka Transaksi > Penjualan.",
                    "2. Pilih Customer (opsional):",
                    "   - Ketik kode/nama customer di kolom customer, atau",
                    "   - Klik kolom customer > pilih dari daftar, atau",
                    "   - Jika tidak dipilih = customer 'UMUM' (tunai).",
                    "3. Tambah barang:",
                    "   a) SCAN BARCODE: Arahkan scanner ke barcode barang → otomatis masuk cart.",
                    "   b) KETIK KODE: Ketik kode barang di kolom barcode > Enter.",
                    "   c) CARI MANUAL: Tekan F5 > cari berdasarkan nama/kode > pilih.",
                    "   d) BARANG TANPA BARCODE: Ketik nama barang di kolom barcode > F5 > pilih dari daftar.",
                    "4. Jika barang punya varian (ukuran/warna) → popup varian muncul, pilih varian.",
                    "5. Qty otomatis 1 (jika autoQty aktif). Jika tidak aktif, ketik qty manual.",
                    "6. Harga otomatis dari master. Jika manualPrice aktif, bisa di-override.",
                    "7. Ulangi langkah 3-6 untuk semua barang.",
                    "",
                    "=== CARA MENGUBAH QTY DI CART ===",
                    "8. Jika sudah masuk cart tapi mau ubah qty (contoh: dari 5 jadi 3):",
                    "   a) Tekan F3 → item teratas di cart masuk mode edit.",
                    "   b) Ketik qty baru (contoh: 3) > Enter.",
                    "   c) Qty berubah, harga otomatis menyesuaikan.",
                    "   d) ATAU: tekan NumPad + untuk tambah qty satu per satu.",
                    "",
                    "=== CARA MENGHAPUS ITEM DARI CART ===",
                    "9. Untuk hapus satu item:",
                    "   a) Klik item yang akan dihapus di cart, atau",
                    "   b) Gunakan panah ↑↓ untuk navigasi ke item, lalu tekan Delete.",
                    "   c) Item terhapus dari cart, stok kembali.",
                    "10. Untuk hapus SEMUA item (batal belanja):",
                    "   a) Tekan Escape, atau",
                    "   b) Klik tombol Back/Kembali, atau",
                    "   c) Jika sudah ada item di cart, muncul konfirmasi 'Batal Transaksi?' → pilih Ya.",
                    "   d) Semua item terhapus, cart kosong.",
                    "",
                    "=== CARA BATAL SEBAGIAN (hapus beberapa item saja) ===",
                    "11. Untuk batal sebagian item:",
                    "   a) Pilih item yang mau dihapus (klik atau panah).",
                    "   b) Tekan Delete.",
                    "   c) Ulangi untuk semua item yang mau dihapus.",
                    "   d) Sisanya tetap di cart, bisa dilanjutkan belanja.",
                    "",
                    "=== CARA BAYAR (Pembayaran) ===",
                    "12. Setelah semua barang di cart, klik tombol 'BAYAR' atau tekan F12.",
                    "13. Pilih metode bayar:",
                    "   a) TUNAI: Masukkan jumlah bayar. Sistem hitung kembalian otomatis.",
                    "   b) KARTU DEBIT/KREDIT: Pilih bank/EDC, masukkan nomor kartu.",
                    "   c) QRIS: Sistem generate kode QR, customer scan.",
                    "   d) TRANSFER: Pilih bank tujuan.",
                    "   e) GABUNGAN: Pilih beberapa metode sekaligus.",
                    "",
                    "=== BAYAR GABUNGAN (Tunai + Card/QRIS) ===",
                    "14. Contoh: Total belanja Rp 150.000, customer bayar Rp 100.000 tunai + Rp 50.000 QRIS.",
                    "   a) Klik 'BAYAR'.",
                    "   b) Pilih 'Gabungan'.",
                    "   c) Input: Tunai = 100000, QRIS = 50000.",
                    "   d) Pastikan total bayar = total belanja.",
                    "   e) Simpan.",
                    "",
                    "=== BAYAR CICILAN / SEBAGIAN (PIUTANG) ===",
                    "15. Jika customer hanya bayar sebagian (contoh: total Rp 150.000, bayar Rp 100.000):",
                    "   a) Pilih customer (WAJIB untuk piutang).",
                    "   b) Isi jumlah bayar di kolom tunai: 100000.",
                    "   c) Sisa Rp 50.000 otomatis menjadi PIUTANG.",
                    "   d) Simpan → struk tercetak, catatan: 'Sisa: Rp 50.000'.",
                    "   e) Customer bisa bayar sisa nanti via Transaksi > Piutang.",
                    "",
                    "=== BAYAR NANTI (BON / PIUTANG PENUH) ===",
                    "16. Jika customer tidak bayar sama sekali (bon/ngebon):",
                    "   a) Pilih customer (WAJIB).",
                    "   b) Di kolom bayar, isi: 0 (atau biarkan kosong).",
                    "   c) Total belanja otomatis menjadi PIUTANG PENUH.",
                    "   d) Simpan → struk tercetak, catatan: 'Belum Bayar'.",
                    "   e) Customer bisa bayar nanti via Transaksi > Piutang.",
                    "",
                    "=== PENDING (Simpan Sementara) ===",
                    "17. Jika customer belum tentu jadi beli atau ingin bayar nanti:",
                    "   a) Setelah semua barang di cart, tekan F10 (atau klik 'Pending').",
                    "   b) Transaksi tersimpan sebagai PENDING (belum final).",
                    "   c) Cart kosong, bisa melayani customer lain.",
                    "   d) Status: 'Pending' di daftar transaksi.",
                    "",
                    "=== MEMANGGIL TRANSAKSI PENDING ===",
                    "18. Untuk melanjutkan transaksi pending:",
                    "   a) Tekan F9 (atau klik 'Daftar Pending').",
                    "   b) Muncul daftar transaksi pending.",
                    "   c) Pilih transaksi yang akan dilanjutkan.",
                    "   d) Cart terisi ulang dengan barang dari transaksi pending.",
                    "   e) Lanjutkan belanja atau langsung bayar.",
                    "",
                    "=== JIKA CUSTOMER TIDAK JADI BELI (BATAL PENUH) ===",
                    "19. Jika customer membatalkan SELURUH pembelian:",
                    "   a) Tekan Escape, atau",
                    "   b) Klik tombol Back, atau",
                    "   c) Jika sudah ada item: konfirmasi 'Batal Transaksi?' → pilih Ya.",
                    "   d) Cart kosong, tidak ada transaksi tercatat.",
                    "",
                    "=== JIKA CUSTOMER TIDAK JADI BELI SEBAGIAN ===",
                    "20. Jika customer mengurangi barang dari yang sudah di-cart:",
                    "   a) Pilih barang yang tidak jadi dibeli.",
                    "   b) Tekan Delete → barang terhapus dari cart.",
                    "   c) Sisa barang tetap di cart, lanjutkan belanja.",
                    "   d) Jika semua barang dihapus = batal penuh (lihat nomor 19).",
                    "",
                    "=== JIKA BARANG TIDAK PUNYA BARCODE ===",
                    "21. Jika barang tidak ada barcode:",
                    "   a) Ketik NAMA barang di kolom barcode.",
                    "   b) Tekan F5 untuk membuka pencarian.",
                    "   c) Cari berdasarkan nama atau kode.",
                    "   d) Pilih barang dari daftar.",
                    "   e) Barang masuk ke cart.",
                    "   f) Alternatif: ketik kode barang langsung jika sudah hafal."
                ),
                fieldGuide = listOf(
                    "Customer" to "Pilih dari daftar. Default: UMUM (tunai). Wajib dipilih untuk piutang/bon.",
                    "Barcode/Kode" to "Input barang: scan / ketik kode / F5 cari manual.",
                    "Qty" to "Jumlah item. Default 1 (autoQty). Bisa diubah via F3 atau NumPad+.",
                    "Harga" to "Harga jual dari master. Bisa di-override jika manualPrice aktif.",
                    "Diskon Item" to "Diskon per item (Rp atau %). Kolom diskon di cart.",
                    "Diskon Akhir" to "Diskon dari total transaksi. Di bagian bawah (F11).",
                    "Metode Bayar" to "Tunai/Kartu/QRIS/Transfer/Gabungan.",
                    "Lokasi" to "Lokasi pengambilan barang. Default dari setting.",
                    "No. Batch" to "Untuk barang dengan batch tracking (expired date).",
                    "Varian" to "Jika barang punya varian (ukuran/warna), pilih dari popup.",
                    "Unit" to "Jika pakai unit tracking (IMEI-like), pilih unit spesifik."
                ),
                tips = listOf(
                    "Harga Grosir/Special otomatis berdasarkan tipe customer.",
                    "Diskon akhir > diskon item (prioritas).",
                    "Transaksi pending = simpan sementara, bisa dilanjutkan nanti.",
                    "Bayar gabungan: total bayar harus sama dengan total belanja.",
                    "Piutang: pilih customer dulu, lalu bayar sebagian atau 0.",
                    "Void: buka History > pilih transaksi > Void > alasan.",
                    "Jika salah barcode: tekan Escape, lalu ketik ulang.",
                    "Untuk barang tanpa barcode: ketik nama > F5 > pilih."
                ),
                warnings = listOf(
                    "Qty = stok berkurang LANGSUNG! Pastikan benar sebelum simpan.",
                    "Void > Rp 200.000 butuh verifikasi supervisor.",
                    "Edit tidak tersedia setelah simpan. Gunakan void + buat baru.",
                    "Piutang tanpa pilih customer = error! Selalu pilih customer dulu.",
                    "Bayar gabungan: pastikan total bayar = total belanja."
                ),
                shortcuts = listOf(
                    "=== TOMBOL FUNCTION ===",
                    "F1 = toggle History transaksi",
                    "F2 = fokus kolom barcode (untuk scan/ketik barang)",
                    "F3 = edit item teratas di cart (ubah qty/harga/diskon)",
                    "F4 = fokus kolom customer",
                    "F5 = buka pencarian barang (search dialog)",
                    "F6 = navigasi ke Kas Keluar",
                    "F7 = navigasi ke Kas Masuk",
                    "F9 = lihat daftar transaksi PENDING",
                    "F10 = simpan transaksi sebagai PENDING",
                    "F11 = fokus kolom diskon akhir",
                    "F12 = fokus kolom bayar tunai (mulai proses bayar)",
                    "",
                    "=== TOMBOL LAINNYA ===",
                    "Delete = hapus item yang dipilih dari cart",
                    "Enter/NumPad Enter = tambah barang ke cart / konfirmasi",
                    "Escape = batal / tutup dialog / kembali",
                    "NumPad + = tambah qty (saat edit item di cart)",
                    "Arrow ↑↓ = navigasi item di cart",
                    "Arrow ←→ = navigasi antar kolom (qty/harga/diskon)",
                    "",
                    "=== KOMBINASI TOMBOL ===",
                    "Ctrl+R = buka form resep (mode Apotek/Manufaktur)",
                    "Ctrl+B = buka dialog batch"
                ),
                troubleshooting = listOf(
                    "Barcode tidak terbaca? → Cek koneksi scanner, atau ketik nama barang manual > F5.",
                    "Harga salah? → Cek master barang, pastikan harga jual sudah benar.",
                    "Stok minus? → Cek laporan stok, mungkin ada transaksi yang belum tercatat.",
                    "Struk tidak tercetak? → Cek printer di Tools > Setting > Printer.",
                    "Kembalian salah? → Pastikan jumlah bayar benar.",
                    "Item salah di cart? → F3 untuk edit, Delete untuk hapus.",
                    "Customer salah? → F4 untuk ganti customer.",
                    "Qty salah setelah masuk cart? → F3 > ketik qty baru > Enter.",
                    "Tidak bisa bayar? → Pastikan total bayar >= total belanja.",
                    "Piutang error? → Pastikan customer sudah dipilih sebelum bayar."
                ),
                relatedNav = listOf("Retur Jual", "Piutang", "Penerimaan Piutang", "History")
            ),

            HelpItem(
                title = "Pembelian",
                description = "Penerimaan barang dari supplier. Panduan lengkap untuk kasir/gudang.",
                steps = listOf(
                    // CARA MEMULAI
                    "=== CARA MEMULAI PEMBELIAN ===",
                    "1. Buka Transaksi > Pembelian.",
                    "2. Pilih Supplier (klik kolom supplier > pilih dari daftar).",
                    "3. Isi No. Nota (nomor faktur dari supplier).",
                    "4. Isi No. DO (Delivery Order) jika ada (opsional).",
                    "",
                    "=== MENAMBAH BARANG ===",
                    "5. Tambah barang:",
                    "   a) SCAN BARCODE: Arahkan scanner ke barcode barang.",
                    "   b) KETIK KODE: Ketik kode barang di kolom kode > Enter.",
                    "   c) CARI MANUAL: Tekan F5 > cari berdasarkan nama/kode > pilih.",
                    "6. Jika barang punya satuan berbeda, pilih satuan yang sesuai.",
                    "7. Isi Harga Beli per item.",
                    "8. Isi Qty per item.",
                    "9. Ulangi langkah 5-8 untuk semua barang.",
                    "",
                    "=== JIKA BARANG BELUM ADA DI DATA ===",
                    "10. Saat ketik kode barang yang belum ada, sistem otomatis tampilkan popup 'Tambah Barang'.",
                    "11. Isi data barang baru:",
                    "   a) Kode Barang (auto-generated atau manual).",
                    "   b) Nama Barang.",
                    "   c) Satuan.",
                    "   d) Jenis (pilih dari dropdown).",
                    "   e) HPP (harga beli).",
                    "   f) Harga Jual.",
                    "12. Klik 'Simpan'. Barang baru tersimpan di master.",
                    "13. Barang otomatis masuk ke cart pembelian.",
                    "",
                    "=== MENGUBAH QTY DI CART ===",
                    "14. Jika sudah masuk cart tapi mau ubah qty:",
                    "   a) Tekan F3 → item teratas di cart masuk mode edit.",
                    "   b) Ketik qty baru > Enter.",
                    "   c) ATAU: pilih item di cart > klik qty > ketik ulang.",
                    "",
                    "=== MENGHAPUS ITEM DARI CART ===",
                    "15. Untuk hapus satu item:",
                    "   a) Klik item yang akan dihapus.",
                    "   b) Tekan Delete.",
                    "   c) Item terhapus dari cart.",
                    "16. Untuk batal seluruh pembelian:",
                    "   a) Tekan Escape, atau",
                    "   b) Klik tombol Batal, atau",
                    "   c) Konfirmasi 'Batal Transaksi?' → pilih Ya.",
                    "",
                    "=== JIKA HARGA BELI BERUBAH ===",
                    "17. Saat input harga beli baru, sistem tampilkan dialog 'Update Harga Jual?'",
                    "   a) Pilih 'Ya' untuk update harga jual otomatis berdasarkan margin.",
                    "   b) Pilih 'Tidak' jika ingin harga jual tetap.",
                    "   c) HPP weighted average akan berubah setelah pembelian disimpan.",
                    "",
                    "=== UNTUK USAHA NON-PKP (Exclude PPN) ===",
                    "18. Jika nota supplier EXCLUDE PPN (harga sudah termasuk PPN):",
                    "   a) Buka Calculator PPN (Ctrl+P atau klik tombol 'PPN Calculator').",
                    "   b) Masukkan harga total (sudah termasuk PPN).",
                    "   c) Sistem hitung: Harga Netto = Harga / 1.11.",
                    "   d) Masukkan harga netto ke kolom Harga Beli.",
                    "19. Jika satuan di nota beda dengan data barang:",
                    "   a) Buka Calculator Harga Satuan (Ctrl+H atau klik tombol 'Converter').",
                    "   b) Masukkan: Total Harga, Qty, Satuan di nota.",
                    "   c) Masukkan: Satuan di data barang.",
                    "   d) Sistem hitung harga per satuan data barang.",
                    "   e) Masukkan hasilnya ke kolom Harga Beli.",
                    "",
                    "=== BIAYA PEROLEHAN ===",
                    "20. Jika ada biaya perolehan (ongkir, bongkar muat):",
                    "   a) Expand card 'Kode Produksi & Biaya Perolehan'.",
                    "   b) Isi total biaya perolehan.",
                    "   c) Sistem otomatis alokasikan ke setiap item berdasarkan proporsi harga (PSAK 14).",
                    "",
                    "=== MENYELESAIKAN TRANSAKSI ===",
                    "21. Setelah semua barang di cart:",
                    "   a) Klik tombol 'SIMPAN' atau tekan F12.",
                    "   b) Review total pembelian.",
                    "",
                    "=== PENCATATAN PEMBAYARAN ===",
                    "22. Pilih metode bayar:",
                    "   a) TUNAI: Isi jumlah bayar di kolom tunai.",
                    "   b) HUTANG: Kosongkan kolom tunai, isi jatuh tempo.",
                    "23. Untuk HUTANG:",
                    "   a) Pastikan kolom tunai = 0.",
                    "   b) Isi 'Jatuh Tempo' dengan tanggal jatuh tempo.",
                    "   c) Hutang tercatat di sistem.",
                    "   d) Customer supplier bisa bayar nanti via Transaksi > Hutang.",
                    "24. Klik 'SIMPAN'. Stok bertambah, HPP terupdate, jurnal otomatis.",
                    "",
                    "=== CETAK BARCODE ===",
                    "25. Untuk cetak label barcode per unit:",
                    "   a) Centang 'Cetak Barcode' sebelum simpan.",
                    "   b) Setelah simpan, dialog cetak barcode muncul.",
                    "   c) Pilih printer, cetak."
                ),
                fieldGuide = listOf(
                    "Supplier" to "Pemasok barang. Wajib dipilih.",
                    "No. Nota" to "Nomor faktur dari supplier. Untuk referensi dan pencarian.",
                    "No. DO" to "Nomor Delivery Order (opsional).",
                    "Kode Barang" to "Input: scan barcode / ketik kode / F5 cari manual. Jika tidak ada → popup Tambah Barang.",
                    "Harga Beli" to "HARGA INI MENENTUKAN HPP! Saat diubah, weighted average berubah.",
                    "Qty" to "Jumlah item yang dibeli.",
                    "Biaya Perolehan" to "Ongkir, bongkar muat, dll. Dialokasikan otomatis ke item (PSAK 14).",
                    "Satuan" to "Satuan pembelian. Bisa beda dari satuan jual (Multi Price).",
                    "Jatuh Tempo" to "Tanggal jatuh tempo hutang. Untuk pembayaran belakangan.",
                    "No. Batch" to "Batch tracking (expired date).",
                    "Tunai" to "Jumlah yang dibayar tunai. Isi 0 untuk hutang penuh.",
                    "Non-Tunai" to "Jumlah yang dibayar non-tunai (transfer, dll)."
                ),
                tips = listOf(
                    "HPP = weighted average: ((stokLama x hppLama) + (qtyBeli x hargaBeli)) / (stokLama + qtyBeli).",
                    "lastHpp = harga beli terakhir (referensi).",
                    "Biaya Perolehan masuk akun Persediaan via jurnal.",
                    "Edit: History > pilih > edit.",
                    "Cetak Barcode: centang sebelum simpan.",
                    "Jika barang tidak ada: popup Tambah Barang otomatis muncul.",
                    "Calculator PPN: untuk nota exclude PPN.",
                    "Converter Satuan: untuk satuan berbeda antara nota dan data barang."
                ),
                warnings = listOf(
                    "Harga Beli yang salah = HPP salah = laporan keuangan salah!",
                    "Retur mempengaruhi HPP juga.",
                    "Pastikan No. Nota unik per supplier.",
                    "Hutang tanpa jatuh tempo = error! Selalu isi jatuh tempo."
                ),
                shortcuts = listOf(
                    "=== TOMBOL FUNCTION ===",
                    "F3 = edit item teratas di cart",
                    "F4 = fokus kolom supplier",
                    "F5 = buka pencarian barang",
                    "F11 = fokus kolom diskon",
                    "F12 = fokus kolom bayar / simpan",
                    "",
                    "=== TOMBOL LAINNYA ===",
                    "Delete = hapus item yang dipilih dari cart",
                    "Enter = tambah barang / konfirmasi",
                    "Escape = batal / tutup dialog",
                    "Insert = toggle tampilan list/form",
                    "",
                    "=== KOMBINASI TOMBOL ===",
                    "Ctrl+H = buka Calculator Harga Satuan",
                    "Ctrl+P = buka PPN Calculator",
                    "Ctrl+B = buka dialog batch"
                ),
                troubleshooting = listOf(
                    "HPP tidak update? → Cek stok awal harus ada.",
                    "Biaya Perolehan tidak masuk? → Cek Connected Account.",
                    "Barang tidak ditemukan? → Popup Tambah Barang otomatis muncul.",
                    "Harga beli salah? → Edit pembelian sebelum tutup buku.",
                    "Qty salah? → F3 untuk edit, stok otomatis adjust.",
                    "Hutang error? → Pastikan jatuh tempo sudah diisi.",
                    "PPN salah? → Gunakan PPN Calculator (Ctrl+P)."
                ),
                relatedNav = listOf("Retur Beli", "Supplier", "Hutang", "Master > Barang")
            ),

            HelpItem(
                title = "Retur Penjualan",
                description = "Pengembalian barang dari customer. Stok kembali.",
                steps = listOf(
                    "Buka Transaksi > Retur Jual.",
                    "Cari transaksi asal (scan nota / ketik nomor).",
                    "Pilih barang yang diretur.",
                    "Isi qty retur.",
                    "Pilih metode: Tunai / Potong Piutang.",
                    "Simpan → stok bertambah, jurnal otomatis."
                ),
                tips = listOf(
                    "Retur bisa sebagian.",
                    "HPP dikembalikan = HPP saat beli."
                ),
                relatedNav = listOf("Penjualan", "Piutang")
            ),

            HelpItem(
                title = "Retur Pembelian",
                description = "Pengembalian barang ke supplier. Stok berkurang.",
                steps = listOf(
                    "Buka Transaksi > Retur Beli.",
                    "Cari transaksi pembelian asal.",
                    "Pilih barang, isi qty retur.",
                    "Simpan → stok berkurang, jurnal otomatis."
                ),
                relatedNav = listOf("Pembelian", "Hutang")
            ),

            HelpItem(
                title = "Pembayaran Hutang",
                description = "Bayar hutang ke supplier.",
                steps = listOf(
                    "Buka Transaksi > Hutang.",
                    "Pilih supplier.",
                    "Lihat daftar hutang belum lunas.",
                    "Pilih transaksi, isi jumlah bayar.",
                    "Pilih metode: Tunai / Transfer.",
                    "Simpan → hutang berkurang."
                ),
                tips = listOf("Bayar sebagian diperbolehkan."),
                relatedNav = listOf("Pembelian", "Retur Beli")
            ),

            HelpItem(
                title = "Penerimaan Piutang",
                description = "Terima pembayaran dari customer (piutang).",
                steps = listOf(
                    "Buka Transaksi > Piutang.",
                    "Pilih customer.",
                    "Lihat daftar piutang belum lunas.",
                    "Pilih transaksi, isi jumlah bayar.",
                    "Simpan → piutang berkurang."
                ),
                tips = listOf(
                    "Bayar sebagian diperbolehkan.",
                    "Point loyalty bertambah jika bayar tunai."
                ),
                relatedNav = listOf("Penjualan", "Retur Jual")
            ),

            HelpItem(
                title = "Biaya Operasional",
                description = "Catat pengeluaran rutin operasional.",
                steps = listOf(
                    "Buka Transaksi > Biaya Operasional.",
                    "Isi tanggal, pilih jenis biaya.",
                    "Isi jumlah + keterangan.",
                    "Simpan → jurnal: Debit Akun Biaya, Kredit Kas."
                ),
                tips = listOf("Jenis biaya di-setup di Master > Biaya."),
                relatedNav = listOf("Master > Biaya", "Kas Keluar")
            ),

            HelpItem(
                title = "Kas Keluar",
                description = "Pencatatan pengeluaran kas.",
                steps = listOf(
                    "Buka Transaksi > Kas Keluar.",
                    "Isi tanggal, pilih akun tujuan.",
                    "Isi jumlah + keterangan.",
                    "Simpan → jurnal: Debit Akun, Kredit Kas."
                ),
                relatedNav = listOf("Kas Masuk", "Biaya Operasional")
            ),

            HelpItem(
                title = "Kas Masuk",
                description = "Pencatatan penerimaan kas.",
                steps = listOf(
                    "Buka Transaksi > Kas Masuk.",
                    "Isi tanggal, pilih akun sumber.",
                    "Isi jumlah + keterangan.",
                    "Simpan → jurnal: Debit Kas, Kredit Akun."
                ),
                relatedNav = listOf("Kas Keluar", "Piutang")
            ),

            HelpItem(
                title = "Stock Opname",
                description = "Penyesuaian stok fisik vs stok sistem.",
                steps = listOf(
                    "Buka Transaksi > Stock Opname.",
                    "Pilih lokasi.",
                    "Input stok fisik per barang (manual / import Excel).",
                    "Review selisih (positif = stok naik, negatif = stok turun).",
                    "Simpan → stok disesuaikan, jurnal otomatis."
                ),
                tips = listOf(
                    "Lakukan berkala (mingguan/bulanan).",
                    "Cetak form kosong untuk input manual."
                ),
                relatedNav = listOf("Laporan > Stock", "Laporan > Opname")
            ),

            HelpItem(
                title = "Transfer Stock",
                description = "Mutasi stok antar lokasi/gudang.",
                steps = listOf(
                    "Buka Transaksi > Transfer.",
                    "Pilih lokasi asal + tujuan.",
                    "Tambah barang, isi qty.",
                    "Simpan → stok berkurang di asal, bertambah di tujuan."
                ),
                relatedNav = listOf("Master > Lokasi", "Laporan > Mutasi Stock")
            ),

            HelpItem(
                title = "Uang Muka Supplier",
                description = "Pembayaran uang muka / DP ke supplier untuk transaksi pembelian.",
                steps = listOf(
                    "Buka Transaksi > Uang Muka Supplier.",
                    "Pilih supplier.",
                    "Isi jumlah uang muka (DP) dan keterangan.",
                    "Pilih metode pembayaran: Tunai / Transfer.",
                    "Simpan → uang muka tercatat dan bisa dipakai untuk pelunasan pembelian."
                ),
                tips = listOf(
                    "Uang muka mengurangi total hutang saat pembelian berikutnya.",
                    "Laporan terkait ada di Laporan > Pembayaran Hutang."
                ),
                relatedNav = listOf("Pembelian", "Pembayaran Hutang")
            ),

            HelpItem(
                title = "Expedisi",
                description = "Transaksi ekspedisi / pengiriman barang dengan ongkos kirim.",
                steps = listOf(
                    "Buka Transaksi > Expedisi.",
                    "Pilih atau tambah data ekspedisi.",
                    "Isi detail pengiriman dan ongkos kirim.",
                    "Simpan → transaksi ekspedisi tercatat."
                ),
                relatedNav = listOf("Pembelian", "Biaya Operasional")
            ),

            HelpItem(
                title = "Bilyet Giro",
                description = "Pencatatan pembayaran / penerimaan via Bilyet Giro (BG).",
                steps = listOf(
                    "Buka Transaksi > Bilyet Giro.",
                    "Pilih jenis: BG Keluar / BG Masuk.",
                    "Isi data BG: nomor, bank, tanggal jatuh tempo, jumlah.",
                    "Simpan → BG tercatat dan bisa di-cek / di-kliring."
                ),
                tips = listOf(
                    "BG yang sudah jatuh tempo bisa ditandai selesai / cair.",
                    "Status BG terlihat di daftar: Aktif / Cair / Batal."
                ),
                relatedNav = listOf("Pembayaran Hutang", "Penerimaan Piutang")
            ),

            HelpItem(
                title = "Resto Order",
                description = "POS khusus restoran / F&B: pesanan meja, pelayan, dapur.",
                steps = listOf(
                    "Buka Transaksi > Resto Order.",
                    "Pilih meja (atau buat order baru).",
                    "Pilih pelayan dan tipe order.",
                    "Tambah menu ke pesanan.",
                    "Simpan pesanan → masuk ke dapur / kasir.",
                    "Saat pelanggan bayar, selesaikan transaksi seperti penjualan biasa."
                ),
                tips = listOf(
                    "Fitur ini tersedia untuk tipe usaha F&B / Restoran.",
                    "Laporan terkait: Penjualan per Meja, per Tipe Order, per Pelayan."
                ),
                relatedNav = listOf("Penjualan", "Meja", "Reservasi")
            ),

            HelpItem(
                title = "Penggunaan Stok",
                description = "Mencatat stok bahan yang dipakai (F&B) di luar penjualan.",
                steps = listOf(
                    "Buka Transaksi > Penggunaan Stok.",
                    "Pilih barang/bahan yang dipakai.",
                    "Isi qty dan keterangan.",
                    "Simpan → stok berkurang, jurnal otomatis."
                ),
                relatedNav = listOf("Penjualan", "Stock Opname")
            ),

            HelpItem(
                title = "Reservasi",
                description = "Manajemen reservasi meja untuk restoran.",
                steps = listOf(
                    "Buka Transaksi > Reservasi.",
                    "Pilih tanggal dan meja.",
                    "Isi nama customer / jumlah tamu.",
                    "Simpan → reservasi tercatat dan tampil di daftar."
                ),
                tips = listOf(
                    "Reservasi aktif tampil di daftar dengan status.",
                    "Fitur ini khusus tipe usaha F&B / Restoran."
                ),
                relatedNav = listOf("Meja", "Resto Order")
            )
        )
    )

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
                steps = listOf(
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
                fieldGuide = listOf(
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
                tips = listOf(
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
                relatedNav = listOf("Jenis", "Supplier", "Multi Price", "Varian", "Unit", "Cetak Barcode")
            ),
            HelpItem(
                title = "Jenis",
                description = "Kategori kelompok barang. Kode jadi prefix kode barang.",
                steps = listOf(
                    "Buka Master > Jenis.",
                    "Klik '+' untuk tambah.",
                    "Isi Kode (3 huruf, contoh: HDK).",
                    "Isi Nama (contoh: HANDUK).",
                    "Simpan."
                ),
                fieldGuide = listOf(
                    "Kode" to "3 huruf unik. Jadi prefix kode barang (HDK → HDK2608001).",
                    "Nama" to "Nama kategori. Tampil di filter laporan."
                ),
                tips = listOf(
                    "Contoh kode: SPR(Sprei), BCV(Bedcover), SRG(Sarung), HDK(Handuk).",
                    "Sudah di-seed otomatis saat setup."
                ),
                relatedNav = listOf("Barang")
            ),
            HelpItem(
                title = "Customer",
                description = "Data pelanggan. Untuk piutang dan laporan penjualan.",
                steps = listOf(
                    "Buka Master > Customer.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama, Alamat, Telepon.",
                    "Pilih Tipe Harga.",
                    "Simpan."
                ),
                fieldGuide = listOf(
                    "Kode" to "Kode unik customer.",
                    "Nama" to "Nama customer. Tampil di nota dan laporan.",
                    "Tipe Harga" to "Standard/Grosir/Grosir Spesial/Online. Menentukan harga jual.",
                    "Alamat" to "Alamat customer.",
                    "Telepon" to "Nomor telepon.",
                    "Point" to "Poin loyalitas. Bertambah otomatis saat transaksi tunai."
                ),
                tips = listOf(
                    "UMUM = customer default untuk transaksi tanpa data.",
                    "Tipe harga menentukan harga jual otomatis."
                ),
                relatedNav = listOf("Customer Type", "Penjualan", "Piutang")
            ),
            HelpItem(
                title = "Supplier",
                description = "Data pemasok barang.",
                steps = listOf(
                    "Buka Master > Supplier.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama, Alamat, Telepon.",
                    "Simpan."
                ),
                tips = listOf("Kode supplier dipakai di pembelian."),
                relatedNav = listOf("Pembelian", "Retur Beli", "Hutang")
            ),
            HelpItem(
                title = "Customer Type",
                description = "Tipe harga untuk customer.",
                steps = listOf(
                    "Buka Master > Customer Type.",
                    "Lihat daftar tipe (sudah di-seed: Standard, Grosir, Grosir Spesial, Online).",
                    "Tambah tipe baru: Nama, Default, Sort Order.",
                    "Simpan."
                ),
                tips = listOf(
                    "Standard = harga normal (default).",
                    "Grosir/Grosir Spesial/Online = harga khusus.",
                    "Harga per tipe: Master > Barang > Harga per Tipe."
                ),
                relatedNav = listOf("Customer", "Barang")
            ),
            HelpItem(
                title = "User",
                description = "Manajemen akun pengguna.",
                steps = listOf(
                    "Buka Master > User.",
                    "Klik '+' untuk tambah.",
                    "Isi: Username, Password/PIN, Level.",
                    "Simpan."
                ),
                tips = listOf(
                    "Level: Owner/Admin/Kasir/Produksi.",
                    "PIN untuk login."
                ),
                relatedNav = listOf("Hak Akses")
            ),
            HelpItem(
                title = "Hak Akses",
                description = "Pengaturan peran dan hak akses fitur.",
                steps = listOf(
                    "Buka Master > Hak Akses.",
                    "Pilih pengguna.",
                    "Aktifkan/nonaktifkan akses per fitur.",
                    "Simpan."
                ),
                tips = listOf(
                    "Owner = full akses.",
                    "Kasir = hanya penjualan + lihat stok."
                ),
                relatedNav = listOf("User")
            ),
            HelpItem(
                title = "Perusahaan",
                description = "Profil toko/perusahaan.",
                steps = listOf(
                    "Buka Master > Perusahaan.",
                    "Isi: Nama, Alamat, Telepon.",
                    "Pilih Tipe Usaha.",
                    "Simpan."
                ),
                tips = listOf(
                    "Tipe usaha menentukan fitur yang aktif.",
                    "Data tampil di header laporan dan struk."
                ),
                relatedNav = listOf("Lokasi")
            ),
            HelpItem(
                title = "Lokasi",
                description = "Pengaturan cabang/gudang.",
                steps = listOf(
                    "Buka Master > Lokasi.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama.",
                    "Simpan."
                ),
                tips = listOf("Minimal 1 lokasi. Untuk stock opname dan transfer."),
                relatedNav = listOf("Stock Opname", "Transfer Stock")
            ),
            HelpItem(
                title = "Meja",
                description = "Manajemen meja untuk restoran (F&B).",
                steps = listOf(
                    "Buka Master > Meja.",
                    "Klik '+' untuk tambah meja.",
                    "Isi: Nama / Nomor Meja, Kapasitas (opsional).",
                    "Simpan → meja siap dipakai di Resto Order & Reservasi."
                ),
                tips = listOf(
                    "Fitur ini khusus tipe usaha F&B / Restoran.",
                    "Meja dipakai di Resto Order dan Reservasi."
                ),
                relatedNav = listOf("Resto Order", "Reservasi")
            ),
            HelpItem(
                title = "EDC",
                description = "Kelola mesin EDC untuk pembayaran kartu.",
                steps = listOf(
                    "Buka Master > EDC.",
                    "Klik '+' untuk tambah.",
                    "Isi: Nama, Tipe, Status.",
                    "Simpan."
                ),
                relatedNav = listOf("Penjualan")
            ),
            HelpItem(
                title = "Biaya",
                description = "Pengaturan biaya tambahan.",
                steps = listOf(
                    "Buka Master > Biaya.",
                    "Klik '+' untuk tambah.",
                    "Isi: Kode, Nama, Default Amount.",
                    "Simpan."
                ),
                tips = listOf("Contoh: ongkir, packing, kirim."),
                relatedNav = listOf("Biaya Operasional")
            ),
            HelpItem(
                title = "Multi Price Barang",
                description = "Harga multi satuan untuk satu barang.",
                steps = listOf(
                    "Buka Master > Barang.",
                    "Pilih barang, klik 'MULTI PRICE'.",
                    "Tambah satuan: Nama Satuan + Harga.",
                    "Simpan."
                ),
                tips = listOf(
                    "Contoh: 1 Box = 12 PCS, harga per box beda.",
                    "Digunakan di pembelian dan penjualan."
                ),
                relatedNav = listOf("Barang", "Pembelian")
            ),
            HelpItem(
                title = "CoA (Chart of Account)",
                description = "Daftar akun akuntansi.",
                steps = listOf(
                    "Buka Master > CoA.",
                    "Lihat daftar akun (sudah di-seed).",
                    "Tambah akun: Kode, Nama, Header.",
                    "Simpan."
                ),
                tips = listOf(
                    "Jangan ubah kode akun yang sudah dipakai.",
                    "Connected Account = mapping akun default."
                ),
                relatedNav = listOf("Connected Account", "Jurnal")
            ),
            HelpItem(
                title = "Connected Account",
                description = "Mapping akun default per jenis transaksi.",
                steps = listOf(
                    "Buka Master > Connected Account.",
                    "Lihat daftar: Fungsi → Akun CoA.",
                    "Edit: pilih fungsi → pilih akun.",
                    "Simpan."
                ),
                tips = listOf(
                    "PERSEDIAAN, PENJUALAN, HPP, HUTANG, PIUTANG.",
                    "Jika kosong, pakai default sistem."
                ),
                relatedNav = listOf("CoA", "Jurnal")
            )
        )
    )

    /**
     * Static help content for the reports and accounting screens. Each section groups HelpItem entries
     * under a title, subtitle, icon and accent colour. Nothing is computed here: every string is
     * user-facing Indonesian text, so edits change only what the help screen shows and what its search
     * can match. The functions are private, so any caller must sit inside this class.
     */
    // Help topics for the business and financial reports.
    private fun laporanSection() = HelpSection(
        title = "Laporan", description = "Semua laporan bisnis dan keuangan.",
        icon = Icons.Default.Assessment, color = orangeMaterialColor,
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
                tips = listOf("Sales Summary = ringkasan per kategori.", "Group By Nota = per nomor nota.", "Top Sales = produk terlaris."),
                relatedNav = listOf("Penjualan", "Rekap Kasir"),
            ),
            HelpItem(
                title = "Laporan Pembelian", description = "Laporan pembelian dari supplier.",
                steps = listOf("Buka Laporan > Pembelian.", "Pilih: By Nota / By Supplier / By Barang / Group By Nota.", "Atur filter: Periode, Supplier.", "Klik 'TAMPILKAN'."),
                tips = listOf("Biaya Perolehan sudah termasuk."),
                relatedNav = listOf("Pembelian"),
            ),
            HelpItem(
                title = "Laporan Stok", description = "Informasi stok barang.",
                steps = listOf("Buka Laporan > Stock.", "Pilih: Stock / Nilai Stock / Mutasi / Kartu Stock / Opname / dll.", "Atur filter: Lokasi, Jenis, Barang.", "Klik 'TAMPILKAN'."),
                tips = listOf("Nilai Stock = stok x HPP.", "Kartu Stock = running balance."),
                relatedNav = listOf("Stock Opname", "Transfer Stock"),
            ),
            HelpItem(
                title = "Laporan Keuangan", description = "Neraca, Laba Rugi, Buku Besar.",
                steps = listOf("Buka Laporan > Akuntansi.", "Pilih: Neraca Skontro/Staffel/Mutasi / Laba Rugi / Buku Besar.", "Atur periode + mode (Current/MTD/YTD).", "Klik 'TAMPILKAN'."),
                tips = listOf("Neraca Skontro = Landscape (Aktiva kiri, Passiva kanan).", "Neraca Staffel = Portrait (vertical).", "Compare mode = bandingkan periode."),
                relatedNav = listOf("CoA", "Jurnal", "Tutup Buku"),
            ),
            HelpItem(
                title = "Rekap Kasir", description = "Laporan harian per kasir.",
                steps = listOf("Buka Laporan > Rekap Kasir.", "Pilih tanggal + kasir.", "Klik 'TAMPILKAN'."),
                tips = listOf("Monitoring kinerja kasir harian."),
                relatedNav = listOf("Penjualan"),
            ),
            HelpItem(
                title = "PPN Report", description = "Laporan PPN Keluaran dan Masukan.",
                steps = listOf("Buka Laporan > PPN.", "Pilih periode.", "Pilih: PPN Keluaran / PPN Masukan.", "Klik 'TAMPILKAN'."),
                tips = listOf("PPN = 11% dari DPP."),
                relatedNav = listOf("Penjualan", "Pembelian"),
            ),
            HelpItem(
                title = "Void Log", description = "Log transaksi yang di-void.",
                steps = listOf("Buka Laporan > Void Log.", "Pilih periode.", "Lihat daftar: tanggal, user, alasan, jumlah."),
                tips = listOf("Audit trail. Tidak bisa dihapus."),
                relatedNav = listOf("Penjualan"),
            ),
            HelpItem(
                title = "Hitung Kas", description = "Menghitung uang tunai di kasir.",
                steps = listOf("Buka Laporan > Hitung Kas.", "Isi jumlah per pecahan.", "Sistem hitung total.", "Bandingkan dengan penjualan hari ini.", "Cetak hasil."),
                tips = listOf("Lakukan di akhir hari."),
                relatedNav = listOf("Penjualan", "Rekap Kasir"),
            ),
            HelpItem(
                title = "Diskon Override", description = "Override diskon per customer/barang.",
                steps = listOf("Buka Laporan > Diskon Override.", "Pilih customer/barang.", "Atur diskon khusus.", "Simpan."),
                relatedNav = listOf("Customer", "Barang"),
            ),
        ),
    )

    // Help topics for journals, closing and accounting checks.
    private fun akuntansiSection() = HelpSection(
        title = "Akuntansi", description = "Pencatatan akuntansi: CoA, Jurnal, dan laporan keuangan.",
        icon = Icons.Default.AccountBalance, color = errorSoft,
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
                tips = listOf("Lihat: Akuntansi > Jurnal List.", "Manual: Akuntansi > Jurnal Umum.", "Batch: Akuntansi > Proses Jurnal."),
                relatedNav = listOf("Jurnal Umum", "Proses Jurnal", "Connected Account"),
            ),
            HelpItem(
                title = "Jurnal Umum", description = "Input jurnal manual.",
                steps = listOf("Buka Akuntansi > Jurnal Umum.", "Isi tanggal.", "Tambah baris: Akun Debit/Kredit + Jumlah.", "Pastikan Debit = Kredit.", "Isi keterangan, simpan."),
                tips = listOf("Untuk penyesuaian akhir periode."),
                relatedNav = listOf("Jurnal Otomatis", "Proses Jurnal"),
            ),
            HelpItem(
                title = "Proses Jurnal", description = "Jurnal batch dari transaksi.",
                steps = listOf("Buka Akuntansi > Proses Jurnal.", "Pilih periode + jenis transaksi.", "Klik 'Proses'.", "Review, simpan."),
                tips = listOf("Jalankan di akhir hari/periode."),
                relatedNav = listOf("Jurnal Umum"),
            ),
            HelpItem(
                title = "Tutup Buku", description = "Tutup periode akuntansi.",
                steps = listOf("Buka Tools > Tutup Buku.", "Pilih periode.", "Review saldo akun.", "Klik 'Tutup Buku'.", "Periode terkunci."),
                warnings = listOf("Setelah ditutup, TIDAK BISA diubah.", "Pastikan semua transaksi lengkap."),
                relatedNav = listOf("Jurnal Penutup", "Laporan Keuangan"),
            ),
            HelpItem(
                title = "Jurnal Penutup", description = "Jurnal penutup akhir tahun.",
                steps = listOf("Buka Tools > Jurnal Penutup.", "Pilih tahun.", "Review jurnal otomatis.", "Simpan."),
                relatedNav = listOf("Tutup Buku"),
            ),
            HelpItem(
                title = "Cek Jurnal", description = "Diagnosa jurnal tidak balance.",
                steps = listOf("Buka Tools > Cek Jurnal.", "Klik 'Cek Sekarang'.", "Review hasil.", "Perbaiki jika ada masalah."),
                tips = listOf("Jalankan berkala."),
                relatedNav = listOf("Jurnal Umum"),
            ),
            HelpItem(
                title = "Cross-Check", description = "Cek kesesuaian laporan vs system.",
                steps = listOf("Buka Tools > Cross-Check.", "Pilih periode.", "Klik 'Cek Sekarang'.", "Review selisih."),
                tips = listOf("Selisih = data tidak sinkron."),
                relatedNav = listOf("Laporan Keuangan"),
            ),
        ),
    )

    /**
     * Three manufacturing items, each built with a positional title and description followed by
     * named lists. The SPK steps spell out the status order OPEN, IN_PROGRESS, COMPLETED. Because
     * matching lowercases both sides, searchHelp("in_progress") finds the SPK item through its
     * steps and tips. The colour is the same orangeMaterial symbol that laporanSection imports
     * under the alias orangeMaterialColor, so both sections get the same accent.
     */
    private fun produksiSection() = HelpSection(
        title = "Produksi",
        description = "Modul manufaktur: BOM, SPK, Rekanan.",
        icon = Icons.Default.Build,
        color = orangeMaterial,
        items = listOf(
            HelpItem("BOM (Bill of Materials)", "Komposisi bahan untuk produk jadi.",
                steps = listOf("Buka Master > BOM.", "Pilih produk induk.", "Tambah bahan: Kode Bahan, Qty, Satuan.", "Simpan."),
                tips = listOf("BOM dipakai saat SPK untuk kurangi stok bahan.", "Satuan bahan bisa beda dari satuan produk."),
                relatedNav = listOf("SPK", "Barang")),
            HelpItem("SPK (Surat Perintah Kerja)", "Perintah produksi.",
                steps = listOf("Buka Transaksi > Produksi.", "Buat SPK baru: pilih produk, qty rencana.", "Isi overhead cost (opsional).", "Simpan → Status: OPEN.", "Klik 'Mulai' → Status: IN_PROGRESS, stok bahan berkurang.", "Klik 'Selesai' → Status: COMPLETED, stok produk jadi bertambah."),
                tips = listOf("Overhead bisa ditambah saat IN_PROGRESS.", "Cancel = batal produksi, stok bahan kembali."),
                warnings = listOf("Mulai = stok bahan berkurang.", "Selesai = stok produk jadi bertambah."),
                relatedNav = listOf("BOM", "Rekanan")),
            HelpItem("Rekanan", "Partner eksternal untuk titip produksi.",
                steps = listOf("Buka Master > Rekanan.", "Klik '+' untuk tambah.", "Isi data rekanan.", "Simpan."),
                relatedNav = listOf("SPK"))
        )
    )

    /**
     * Six utility items whose relatedNav strings mostly repeat titles from this same section.
     * "Printer Test", "Kelola Database", "Import Preview" and "Export/Import" are exact titles, so
     * findItem resolves them in its first pass. "Setting" is not a title; findItem reaches
     * "Setting Aplikasi" only in its substring pass, because no earlier title contains "setting".
     * night800 is the accent of no other section.
     */
    private fun toolsSection() = HelpSection(
        title = "Tools",
        description = "Pengaturan, sinkronisasi, dan utilitas.",
        icon = Icons.Default.Settings,
        color = night800,
        items = listOf(
            HelpItem("Sinkronisasi Data", "Sinkron data lokal ↔ server.",
                steps = listOf("Buka Tools > Sync Data.", "Tunggu selesai.", "Cek status: centang = sinkron, seru = belum sync."),
                tips = listOf("Stand Alone = tidak perlu sinkron.", "Cloud VPS = sinkron otomatis.", "Force Sync: Tools > Tarik Data Master."),
                relatedNav = listOf("Setting")),
            HelpItem("Setting Aplikasi", "Pengaturan umum.",
                steps = listOf("Buka Tools > Settings.", "Atur: Printer, Lokasi, Tema, Bahasa.", "Simpan."),
                tips = listOf("Printer: pilih printer struk.", "Tema: Dark/Light Mode.", "Backup: Tools > Kelola Database."),
                relatedNav = listOf("Printer Test", "Kelola Database")),
            HelpItem("Export/Import", "Ekspor/Impor data Excel.",
                steps = listOf("Buka Tools > Export/Import.", "Pilih: Export atau Import.", "Pilih jenis data.", "Export: Download. Import: Upload template → isi → upload."),
                tips = listOf("Gunakan template resmi."),
                relatedNav = listOf("Import Preview")),
            HelpItem("Import Preview", "Preview data sebelum import.",
                steps = listOf("Buka Tools > Export/Import > Import.", "Pilih file Excel.", "Review preview.", "Klik 'Import'."),
                tips = listOf("Cek kolom error (merah) sebelum import."),
                relatedNav = listOf("Export/Import")),
            HelpItem("Printer Test", "Uji koneksi printer.",
                steps = listOf("Buka Tools > Test Printer.", "Pilih printer.", "Klik 'Test Print'.", "Cek hasil."),
                tips = listOf("Lakukan sebelum mulai transaksi."),
                relatedNav = listOf("Setting")),
            HelpItem("Kelola Database", "Backup, restore, kelola database.",
                steps = listOf("Buka Tools > Kelola Database.", "Backup: klik 'Backup'.", "Restore: pilih file backup.", "Cek info: ukuran, jumlah record."),
                warnings = listOf("Restore = ganti seluruh data."),
                relatedNav = listOf("Setting"))
        )
    )

    /**
     * This is the last section in getAllSections, so it loses every tie in findSection and within
     * each findItem pass. Each of its three items fills a single list: tips, shortcuts or
     * troubleshooting. searchHelp never searches shortcuts, so "Keyboard Shortcuts" can be found
     * only by its title or description, while the troubleshooting lines are searched. All three
     * items point to "Semua screen", which no title or description contains, so findItem returns
     * null for that string.
     */
    private fun tipsSection() = HelpSection(
        title = "Tips & Trik",
        description = "Tips harian dan troubleshooting.",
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
                relatedNav = listOf("Semua screen")),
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
                relatedNav = listOf("Semua screen")),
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
                relatedNav = listOf("Semua screen")
            )
        )
    )
}
