-- Local database schema. Columns are named after the entity fields.
-- Booleans are INTEGER 0/1, timestamps INTEGER epoch millis unless the field is a String.

-- master tables (part A)
CREATE TABLE IF NOT EXISTS perusahaan (
    id TEXT NOT NULL PRIMARY KEY,
    naPer TEXT NOT NULL DEFAULT '',
    npwp TEXT,
    deskripsi TEXT,
    alamat TEXT,
    tlp TEXT,
    promo TEXT,
    pkp INTEGER NOT NULL DEFAULT 0,
    ppnVal REAL NOT NULL DEFAULT 0.0,
    point REAL NOT NULL DEFAULT 0.0,
    resetFaktur INTEGER NOT NULL DEFAULT 0,
    tipeUsaha TEXT
);
CREATE TABLE IF NOT EXISTS users (
    id TEXT NOT NULL PRIMARY KEY,
    userId TEXT NOT NULL DEFAULT '',
    userName TEXT NOT NULL DEFAULT '',
    password TEXT NOT NULL DEFAULT '',
    level TEXT,
    rowVersion INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    isDirty INTEGER NOT NULL DEFAULT 0,
    iD_Cabang INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS hak_akses (
    id TEXT NOT NULL PRIMARY KEY,
    level TEXT NOT NULL DEFAULT '',
    permissions TEXT NOT NULL DEFAULT '',
    rowVersion INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS barang (
    id TEXT NOT NULL PRIMARY KEY,
    kode TEXT NOT NULL DEFAULT '',
    nama TEXT,
    jenis TEXT,
    satuan TEXT,
    harga REAL,
    hpp REAL,
    barcode TEXT,
    tipeProduk TEXT,
    bkp INTEGER,
    pointEnabled INTEGER,
    disc REAL,
    gambarPath TEXT,
    insertDate TEXT,
    updDate TEXT,
    updBy TEXT,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    UNIQUE (kode)
);
CREATE TABLE IF NOT EXISTS stock (
    id TEXT NOT NULL PRIMARY KEY,
    kode TEXT,
    nama TEXT,
    satuan TEXT,
    lokasi TEXT,
    stok REAL NOT NULL DEFAULT 0.0,
    used REAL NOT NULL DEFAULT 0.0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    updatedAt INTEGER NOT NULL DEFAULT 0,
    UNIQUE (kode, lokasi)
);
CREATE TABLE IF NOT EXISTS barang_unit (
    id TEXT NOT NULL PRIMARY KEY,
    kodeBarang TEXT NOT NULL DEFAULT '',
    barcode TEXT,
    nama TEXT,
    stok REAL NOT NULL DEFAULT 0.0,
    hpp REAL,
    harga REAL,
    lokasi TEXT,
    status TEXT NOT NULL DEFAULT 'TERSEDIA',
    rekananWip TEXT,
    kodeProduksi TEXT,
    createdAt TEXT,
    updatedAt TEXT,
    rowVersion INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    isSync INTEGER NOT NULL DEFAULT 0,
    serverId TEXT,
    syncError TEXT,
    stokMin REAL NOT NULL DEFAULT 0.0,
    updatedAtMs INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS barang_varian (
    id TEXT NOT NULL PRIMARY KEY,
    kodeBarang TEXT NOT NULL DEFAULT '',
    barcode TEXT,
    atribut1 TEXT,
    nilai1 TEXT,
    atribut2 TEXT,
    nilai2 TEXT,
    atribut3 TEXT,
    nilai3 TEXT,
    stok REAL NOT NULL DEFAULT 0.0,
    hpp REAL NOT NULL DEFAULT 0.0,
    harga REAL,
    updatedAt INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS barang_multi_price (
    id TEXT NOT NULL PRIMARY KEY,
    kode TEXT NOT NULL DEFAULT '',
    barcode TEXT,
    satuan TEXT,
    qty REAL NOT NULL DEFAULT 1.0,
    harga REAL,
    hargaGab REAL,
    postdate TEXT
);
CREATE TABLE IF NOT EXISTS barang_harga_customer (
    id TEXT NOT NULL PRIMARY KEY,
    kodeBarang TEXT NOT NULL DEFAULT '',
    customerTypeId TEXT NOT NULL DEFAULT '',
    harga REAL NOT NULL DEFAULT 0.0,
    insertDate INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS customer_type (
    id TEXT NOT NULL PRIMARY KEY,
    nama TEXT NOT NULL DEFAULT '',
    diskonPersen INTEGER NOT NULL DEFAULT 0,
    sortOrder INTEGER NOT NULL DEFAULT 0,
    active INTEGER NOT NULL DEFAULT 1,
    insertDate INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0,
    isSync INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS barang_farmasi (
    id TEXT NOT NULL PRIMARY KEY,
    kodeBarang TEXT NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS batch_stock (
    id TEXT NOT NULL PRIMARY KEY,
    kodeBarang TEXT NOT NULL DEFAULT '',
    noBatch TEXT NOT NULL DEFAULT '',
    lokasi TEXT NOT NULL DEFAULT '',
    tglExp TEXT,
    stok REAL NOT NULL DEFAULT 0.0,
    margin REAL NOT NULL DEFAULT 0.0,
    updatedAt INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS lokasi (
    id TEXT NOT NULL PRIMARY KEY,
    kode TEXT NOT NULL DEFAULT '',
    nama TEXT,
    alamat TEXT,
    UNIQUE (kode)
);
CREATE TABLE IF NOT EXISTS jenis (
    id TEXT NOT NULL PRIMARY KEY,
    kode TEXT NOT NULL DEFAULT '',
    nama TEXT,
    keterangan TEXT,
    created TEXT,
    updated TEXT
);
CREATE TABLE IF NOT EXISTS customer (
    id TEXT NOT NULL PRIMARY KEY,
    kode TEXT NOT NULL DEFAULT '',
    nama TEXT NOT NULL DEFAULT '',
    alamat TEXT,
    region TEXT,
    telepon TEXT,
    email TEXT,
    saldoAwal REAL,
    npwp TEXT,
    nonPoint INTEGER,
    registered TEXT,
    updated TEXT,
    createdBy TEXT,
    saldo REAL,
    point REAL,
    tipeHarga TEXT,
    isMember INTEGER NOT NULL DEFAULT 0,
    barcode TEXT,
    keterangan TEXT
);
CREATE TABLE IF NOT EXISTS supplier (
    kode TEXT NOT NULL PRIMARY KEY,
    nama TEXT,
    alamat TEXT,
    telepon TEXT,
    saldo REAL
);
CREATE TABLE IF NOT EXISTS edc (
    noAccount TEXT NOT NULL PRIMARY KEY,
    bank TEXT
);
CREATE TABLE IF NOT EXISTS biaya (
    kode TEXT NOT NULL PRIMARY KEY,
    nama TEXT
);
CREATE TABLE IF NOT EXISTS meja (
    id TEXT NOT NULL PRIMARY KEY,
    nomor TEXT NOT NULL DEFAULT '',
    nama TEXT,
    kapasitas INTEGER NOT NULL DEFAULT 0,
    lokasi TEXT,
    status TEXT NOT NULL DEFAULT 'KOSONG',
    createdAt INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS akun_group (
    id INTEGER NOT NULL PRIMARY KEY,
    categoryId INTEGER NOT NULL DEFAULT 0,
    nama TEXT NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS akun_header (
    id INTEGER NOT NULL PRIMARY KEY,
    groupId INTEGER NOT NULL DEFAULT 0,
    kode TEXT NOT NULL DEFAULT '',
    nama TEXT NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS akun (
    kodeAkun TEXT NOT NULL PRIMARY KEY,
    nama TEXT NOT NULL DEFAULT '',
    headerId INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS connected_account (
    id TEXT NOT NULL PRIMARY KEY,
    functionCode TEXT NOT NULL DEFAULT '',
    kodeAkun TEXT NOT NULL DEFAULT '',
    keterangan TEXT
);
CREATE TABLE IF NOT EXISTS bounded_device (
    id TEXT NOT NULL PRIMARY KEY,
    deviceId TEXT NOT NULL DEFAULT '',
    terminalId TEXT NOT NULL DEFAULT '',
    platform TEXT,
    hardwareId TEXT,
    isActive INTEGER NOT NULL DEFAULT 1,
    lastSeenAt INTEGER NOT NULL DEFAULT 0,
    updatedAt INTEGER NOT NULL DEFAULT 0,
    isDeleted INTEGER NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS stand_alone_transaction (
    id TEXT NOT NULL PRIMARY KEY,
    backendId TEXT,
    jsonReceipt TEXT NOT NULL DEFAULT '',
    status TEXT NOT NULL DEFAULT 'Pending',
    errorMessage TEXT,
    attempts INTEGER NOT NULL DEFAULT 0,
    type TEXT NOT NULL DEFAULT ''
);


-- transaksi tables (part B)
CREATE TABLE IF NOT EXISTS beli_head (
    noTrx TEXT NOT NULL,
    id TEXT NOT NULL,
    supplier TEXT,
    namaSupplier TEXT,
    tanggal TEXT,
    jTempo TEXT,
    total REAL,
    discount REAL,
    discAkhir REAL,
    tunai REAL,
    nonTunai REAL,
    kredit REAL,
    bank TEXT,
    sisa REAL,
    hutang REAL,
    canceled INTEGER NOT NULL,
    dpp REAL,
    ppnRate REAL,
    ppnAmount REAL,
    totalBayar REAL,
    noDo TEXT,
    po TEXT,
    inisialKasir TEXT,
    biayaPerolehan REAL,
    biayaPerolehanHutang REAL,
    tipeBiayaPerolehan TEXT,
    idEkspedisi TEXT,
    metodeBayar TEXT,
    noBG TEXT,
    tglBG TEXT,
    jatuhTempoBG TEXT,
    bankBG TEXT,
    tipePpn TEXT,
    isDeleted INTEGER NOT NULL,
    isSync INTEGER NOT NULL,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY (noTrx)
);
CREATE INDEX IF NOT EXISTS idx_beli_head_tanggal ON beli_head (tanggal);
CREATE TABLE IF NOT EXISTS beli_detail (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    idx INTEGER,
    tanggal TEXT,
    kodeBarang TEXT,
    namaBarang TEXT,
    hpp REAL,
    qty REAL,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL,
    subTotal REAL,
    subDiscount REAL,
    bkp INTEGER,
    lokasi TEXT,
    varianId TEXT,
    noBatch TEXT,
    tglExpired TEXT,
    biayaPerolehan REAL,
    keterangan TEXT,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_beli_detail_noTrx ON beli_detail (noTrx);
CREATE INDEX IF NOT EXISTS idx_beli_detail_kodeBarang ON beli_detail (kodeBarang);
CREATE TABLE IF NOT EXISTS uang_muka_supplier (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    supplier TEXT NOT NULL,
    namaSupplier TEXT,
    nominal REAL NOT NULL,
    sisa REAL NOT NULL,
    sudahDigunakan REAL NOT NULL,
    metodeBayar TEXT,
    keterangan TEXT,
    noTrxPembelian TEXT,
    isLunas INTEGER NOT NULL,
    isDeleted INTEGER NOT NULL,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_uang_muka_supplier_supplier ON uang_muka_supplier (supplier);
CREATE TABLE IF NOT EXISTS hutang (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    noBeli TEXT,
    supplier TEXT,
    namaSupplier TEXT,
    bayar REAL,
    metodeBayar TEXT,
    bank TEXT,
    keterangan TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS piutang (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    noJual TEXT,
    customer TEXT,
    namaCustomer TEXT,
    bayar REAL,
    metodeBayar TEXT,
    bank TEXT,
    keterangan TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS ocr_resolver (
    id TEXT NOT NULL,
    ocrKode TEXT NOT NULL,
    kodeBarang TEXT NOT NULL,
    supplier TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_ocr_resolver_ocrKode ON ocr_resolver (ocrKode);
CREATE TABLE IF NOT EXISTS bilyet_giro (
    id TEXT NOT NULL,
    noBG TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    jatuhTempo TEXT NOT NULL,
    nilai REAL NOT NULL,
    bank TEXT NOT NULL,
    status TEXT NOT NULL,
    tipe TEXT NOT NULL,
    sumber TEXT NOT NULL,
    transaksiId TEXT,
    keterangan TEXT,
    createdBy TEXT,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS expedisi (
    id TEXT NOT NULL,
    nama TEXT NOT NULL,
    alamat TEXT,
    telepon TEXT,
    bank TEXT,
    noRekening TEXT,
    namaRekening TEXT,
    keterangan TEXT,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS hutang_expedisi (
    id TEXT NOT NULL,
    expedisiId TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    jumlah REAL NOT NULL,
    metode TEXT NOT NULL,
    noRef TEXT,
    keterangan TEXT,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_hutang_expedisi_expedisiId ON hutang_expedisi (expedisiId);
CREATE TABLE IF NOT EXISTS jual_head (
    noTrx TEXT NOT NULL,
    id TEXT NOT NULL,
    noRef TEXT,
    tanggal TEXT,
    customer TEXT,
    namaCustomer TEXT,
    userId TEXT,
    total REAL NOT NULL,
    bayar REAL,
    change REAL,
    sisa REAL,
    lunas INTEGER NOT NULL,
    tunai REAL,
    nonTunai REAL,
    bank TEXT,
    pointPay REAL,
    pointGet REAL,
    loss REAL,
    dpp REAL,
    ppnRate REAL,
    ppnAmount REAL,
    totalBayar REAL,
    discAkhir REAL,
    charge REAL,
    jTempo TEXT,
    metodeBayar TEXT,
    isPending INTEGER NOT NULL,
    isDeleted INTEGER NOT NULL,
    isSync INTEGER NOT NULL,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY (noTrx)
);
CREATE INDEX IF NOT EXISTS idx_jual_head_tanggal ON jual_head (tanggal);
CREATE TABLE IF NOT EXISTS jual_detail (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    nomor INTEGER NOT NULL,
    tanggal TEXT,
    jenis TEXT,
    kodeBarang TEXT,
    namaBarang TEXT,
    hpp REAL,
    harga REAL,
    discount REAL,
    qty REAL,
    satuan TEXT,
    subHpp REAL,
    subTotal REAL,
    subDiscount REAL,
    bkp INTEGER,
    pointEnabled INTEGER,
    satuanDasar TEXT,
    konversi REAL,
    lokasi TEXT,
    varianId TEXT,
    varianNilai1 TEXT,
    noBatchPermanen TEXT,
    unitId TEXT,
    isDeleted INTEGER,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jual_detail_noTrx ON jual_detail (noTrx);
CREATE INDEX IF NOT EXISTS idx_jual_detail_kodeBarang ON jual_detail (kodeBarang);
CREATE TABLE IF NOT EXISTS jual_void (
    id TEXT NOT NULL,
    tipe TEXT NOT NULL,
    refId TEXT,
    nilai REAL,
    nilaiAwal REAL,
    qtyHapus INTEGER,
    customer TEXT,
    disetujuiOleh TEXT,
    dieksekusiOleh TEXT,
    alasan TEXT,
    createdAt TEXT,
    snapshotData TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS diskon_override (
    overrideId TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    userId TEXT,
    hargaAsli REAL NOT NULL,
    hargaBaru REAL NOT NULL,
    diskonAsli REAL NOT NULL,
    diskonBaru REAL NOT NULL,
    selisih REAL NOT NULL,
    alasan TEXT,
    waktu TEXT,
    PRIMARY KEY (overrideId)
);
CREATE TABLE IF NOT EXISTS temp_transaksi (
    jenis TEXT NOT NULL,
    userId TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    headJson TEXT NOT NULL,
    detailsJson TEXT NOT NULL,
    extraJson TEXT,
    updatedAt INTEGER NOT NULL,
    PRIMARY KEY (jenis, userId)
);
CREATE TABLE IF NOT EXISTS jurnal_head (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tgl TEXT NOT NULL,
    kdKet TEXT NOT NULL,
    totalNominal REAL NOT NULL,
    keterangan TEXT NOT NULL,
    refSumber TEXT NOT NULL,
    refId TEXT NOT NULL,
    isAuto INTEGER NOT NULL,
    isLunas INTEGER NOT NULL,
    userId TEXT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS jurnal_detail (
    id TEXT NOT NULL,
    headId TEXT NOT NULL,
    urutan INTEGER NOT NULL,
    kodeAkun TEXT NOT NULL,
    namaAkun TEXT NOT NULL,
    debet REAL NOT NULL,
    kredit REAL NOT NULL,
    keterangan TEXT NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_jurnal_detail_headId ON jurnal_detail (headId);
CREATE TABLE IF NOT EXISTS saldo_akun (
    id TEXT NOT NULL,
    kodeAkun TEXT NOT NULL,
    bulan INTEGER NOT NULL,
    tahun INTEGER NOT NULL,
    debet REAL NOT NULL,
    kredit REAL NOT NULL,
    saldo REAL NOT NULL,
    createdAt INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS period_status (
    id TEXT NOT NULL,
    bulan INTEGER NOT NULL,
    tahun INTEGER NOT NULL,
    status TEXT NOT NULL,
    isLocked INTEGER NOT NULL,
    closedAt INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS mopul_pricelist (
    kode TEXT NOT NULL,
    tipe TEXT,
    operator TEXT,
    nominal TEXT,
    keterangan TEXT,
    harga REAL NOT NULL,
    hpp REAL NOT NULL,
    status TEXT,
    PRIMARY KEY (kode)
);
CREATE TABLE IF NOT EXISTS mopul_pricelist_postpaid (
    id TEXT NOT NULL,
    code TEXT NOT NULL,
    nama TEXT,
    type TEXT,
    fee REAL,
    komisi REAL,
    status TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS mopul_prepaid (
    refId TEXT NOT NULL,
    tujuan TEXT,
    code TEXT,
    payTipe TEXT NOT NULL,
    price REAL,
    sn TEXT,
    rc TEXT,
    message TEXT,
    status TEXT,
    tgl TEXT,
    PRIMARY KEY (refId)
);
CREATE TABLE IF NOT EXISTS mopul_postpaid (
    id TEXT NOT NULL,
    trId TEXT,
    code TEXT,
    hp TEXT,
    trName TEXT,
    period TEXT,
    nominal REAL,
    admin REAL,
    denda REAL,
    fee REAL,
    price REAL,
    sellingPrice REAL,
    refId TEXT,
    rc TEXT,
    message TEXT,
    sn TEXT,
    noref TEXT,
    status TEXT,
    tgl TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS production_order (
    id TEXT NOT NULL,
    noSpk TEXT NOT NULL,
    tanggal TEXT,
    kodeProduk TEXT NOT NULL,
    namaProduk TEXT,
    varianId TEXT,
    qtyTarget REAL NOT NULL,
    lokasi TEXT,
    status TEXT NOT NULL,
    keterangan TEXT,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS production_result (
    id TEXT NOT NULL,
    noSpk TEXT NOT NULL,
    tanggal TEXT,
    kodeBarang TEXT NOT NULL,
    varianId TEXT,
    qty REAL NOT NULL,
    hpp REAL NOT NULL,
    lokasi TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS production_material_use (
    id TEXT NOT NULL,
    noSpk TEXT NOT NULL,
    tanggal TEXT,
    kodeBarang TEXT NOT NULL,
    varianId TEXT,
    qty REAL NOT NULL,
    hpp REAL NOT NULL,
    lokasi TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS production_overhead_cost (
    id TEXT NOT NULL,
    noSpk TEXT NOT NULL,
    nama TEXT NOT NULL,
    biaya REAL NOT NULL,
    kodeAkunBayar TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS bill_of_materials (
    id TEXT NOT NULL,
    kodeProduk TEXT NOT NULL,
    kodeBahan TEXT NOT NULL,
    varianId TEXT,
    qty REAL NOT NULL,
    satuan TEXT,
    lokasi TEXT,
    urutanProses INTEGER NOT NULL,
    tipeBom TEXT NOT NULL,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS rekanan (
    id TEXT NOT NULL,
    kode TEXT NOT NULL,
    nama TEXT NOT NULL,
    alamat TEXT,
    telepon TEXT,
    keterangan TEXT,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS resto_cart (
    id TEXT NOT NULL,
    mejaId TEXT NOT NULL,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT NOT NULL,
    harga REAL NOT NULL,
    qty INTEGER NOT NULL,
    catatan TEXT NOT NULL,
    sentToKitchen INTEGER NOT NULL,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_resto_cart_mejaId ON resto_cart (mejaId);
CREATE TABLE IF NOT EXISTS order_restoran (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tipeOrder TEXT NOT NULL,
    noMeja TEXT,
    namaPelayan TEXT,
    status TEXT NOT NULL,
    timestamp TEXT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS order_item_note (
    id TEXT NOT NULL,
    parentTrxId TEXT NOT NULL,
    itemIndex INTEGER NOT NULL,
    catatan TEXT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS barang_restoran (
    id TEXT NOT NULL,
    kodeBarang TEXT NOT NULL,
    gambarBlob BLOB,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_barang_restoran_kodeBarang ON barang_restoran (kodeBarang);
CREATE TABLE IF NOT EXISTS reservasi (
    id TEXT NOT NULL,
    nama TEXT NOT NULL,
    noHp TEXT NOT NULL,
    tanggal TEXT NOT NULL,
    jam TEXT NOT NULL,
    jumlahOrang INTEGER NOT NULL,
    noMeja TEXT NOT NULL,
    keterangan TEXT NOT NULL,
    status TEXT NOT NULL,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS retur_jual_head (
    noTrx TEXT NOT NULL,
    id TEXT NOT NULL,
    noJual TEXT,
    tanggal TEXT,
    customer TEXT,
    namaCustomer TEXT,
    nominal REAL,
    dpp REAL,
    ppnRate REAL,
    ppn REAL,
    cash REAL,
    nonTunai REAL,
    bank TEXT,
    caraPengembalian TEXT,
    bySupervisor TEXT,
    metodeBayar TEXT,
    noBG TEXT,
    tglBG TEXT,
    jatuhTempoBG TEXT,
    bankBG TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL,
    isSync INTEGER NOT NULL,
    PRIMARY KEY (noTrx)
);
CREATE TABLE IF NOT EXISTS retur_jual_detail (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    nourut INTEGER,
    kodeBarang TEXT,
    namaBarang TEXT,
    qty REAL,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL,
    harga REAL,
    hpp REAL,
    subHarga REAL,
    lokasi TEXT,
    varianId TEXT,
    unitId TEXT,
    bkp INTEGER,
    noBatch TEXT,
    tglExpired TEXT,
    remark TEXT,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_retur_jual_detail_noTrx ON retur_jual_detail (noTrx);
CREATE TABLE IF NOT EXISTS retur_beli_head (
    noTrx TEXT NOT NULL,
    id TEXT NOT NULL,
    tanggal TEXT,
    supplier TEXT,
    namaSupplier TEXT,
    nominal REAL,
    dpp REAL,
    ppnRate REAL,
    ppn REAL,
    grandTotal REAL,
    cash REAL,
    nonTunai REAL,
    bank TEXT,
    metodeBayar TEXT,
    noBG TEXT,
    tglBG TEXT,
    jatuhTempoBG TEXT,
    bankBG TEXT,
    tipePpn TEXT,
    userId TEXT,
    isDeleted INTEGER NOT NULL,
    isSync INTEGER NOT NULL,
    PRIMARY KEY (noTrx)
);
CREATE TABLE IF NOT EXISTS retur_beli_detail (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    nourut INTEGER,
    kodeBarang TEXT,
    namaBarang TEXT,
    qty REAL,
    satuan TEXT,
    satuan2 TEXT,
    konversi REAL,
    harga REAL,
    hppExPpn REAL,
    total REAL,
    lokasi TEXT,
    varianId TEXT,
    unitId TEXT,
    bkp INTEGER,
    noBatch TEXT,
    tglExpired TEXT,
    PRIMARY KEY (id)
);
CREATE INDEX IF NOT EXISTS idx_retur_beli_detail_noTrx ON retur_beli_detail (noTrx);
CREATE TABLE IF NOT EXISTS transfer_stock (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    varianId TEXT,
    qty REAL,
    lokasiAsal TEXT NOT NULL,
    lokasiTujuan TEXT NOT NULL,
    userId TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS stock_opname (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    kodeBarang TEXT NOT NULL,
    namaBarang TEXT,
    varianId TEXT,
    lokasi TEXT,
    stokSistem REAL,
    stokFisik REAL,
    selisih REAL,
    hpp REAL,
    userId TEXT,
    PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS biaya_operasional (
    id TEXT NOT NULL,
    noTrx TEXT NOT NULL,
    tanggal TEXT,
    kodeBiaya TEXT,
    namaBiaya TEXT,
    keterangan TEXT,
    jumlah REAL,
    userId TEXT,
    isDeleted INTEGER NOT NULL,
    PRIMARY KEY (id)
);

-- hitung kas (Home/Laporan > Hitung Kas: modal and setoran per cashier per day)
CREATE TABLE IF NOT EXISTS hitung_kas (
    id TEXT NOT NULL PRIMARY KEY,
    tanggal TEXT NOT NULL DEFAULT '',
    tipe TEXT NOT NULL DEFAULT '',
    userId TEXT NOT NULL DEFAULT '',
    userName TEXT NOT NULL DEFAULT '',
    jumlah REAL NOT NULL DEFAULT 0,
    rincian TEXT NOT NULL DEFAULT '',
    terminalId TEXT NOT NULL DEFAULT '',
    lokasi TEXT NOT NULL DEFAULT '',
    createdBy TEXT NOT NULL DEFAULT '',
    createdAt INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_hitung_kas_user_tanggal ON hitung_kas (userId, tanggal);
