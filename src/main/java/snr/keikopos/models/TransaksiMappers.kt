/*
 * Converts each transaction table row to the model the screens use and, for most of them, back
 * again, for sale, purchase, sales-return and purchase-return heads and lines and for the PPOB
 * price list and histories. Reading maps integer columns such as lunas, canceled and isDeleted to
 * Booleans by comparing them with 1, and a blank id falls back to the transaction number. Writing
 * reverses those mappings and fills keys the model may lack: line ids default to "noTrx-nomor" and
 * line numbers to the caller's position. Sale, sales-return and purchase-return heads are written
 * with isSync 0, while purchase heads keep the model's isSync.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.MopulPostpaidEntity
import snr.keikopos.db.entities.MopulPrepaidEntity
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity

// Conversions between the transaction tables and the models the screens use.

fun JualHeadEntity.toModel() = JualHeadModel(
    id = id.ifBlank { noTrx }, noTrx = noTrx, noRef = noRef, tanggal = tanggal, customer = customer,
    namaCustomer = namaCustomer, userId = userId, total = total, bayar = bayar, change = change, sisa = sisa,
    lunas = lunas == 1, tunai = tunai, nonTunai = nonTunai, bank = bank, pointPay = pointPay, pointGet = pointGet,
    loss = loss, dpp = dpp, ppnRate = ppnRate, ppnAmount = ppnAmount, totalBayar = totalBayar, discAkhir = discAkhir,
    charge = charge, jTempo = jTempo, metodeBayar = metodeBayar, isDeleted = isDeleted,
)

/**
 * Writes a sale head. A blank id takes noTrx, a null total becomes 0.0, and lunas becomes 0 only
 * when it is false, so null and true both store 1. The caller supplies the pending flag and
 * updatedAt, and isSync is always written as 0.
 */
fun JualHeadModel.toEntity(isPending: Boolean, updatedAt: Long) = JualHeadEntity(
    noTrx = noTrx, id = id.ifBlank { noTrx }, noRef = noRef, tanggal = tanggal, customer = customer,
    namaCustomer = namaCustomer, userId = userId, total = total ?: 0.0, bayar = bayar, change = change, sisa = sisa,
    lunas = if (lunas == false) 0 else 1, tunai = tunai, nonTunai = nonTunai, bank = bank, pointPay = pointPay,
    pointGet = pointGet, loss = loss, dpp = dpp, ppnRate = ppnRate, ppnAmount = ppnAmount, totalBayar = totalBayar,
    discAkhir = discAkhir, charge = charge, jTempo = jTempo, metodeBayar = metodeBayar,
    isPending = if (isPending) 1 else 0, isDeleted = isDeleted, isSync = 0, updatedAt = updatedAt,
)

/**
 * Reads a sale line, renaming id to uniqueKey and noTrx to noTransaksi; every other column passes
 * through unchanged, nulls included.
 */
fun JualDetailEntity.toModel() = JualDetailModel(
    uniqueKey = id, noTransaksi = noTrx, nomor = nomor, tanggal = tanggal, jenis = jenis, kodeBarang = kodeBarang,
    namaBarang = namaBarang, hpp = hpp, harga = harga, discount = discount, qty = qty, satuan = satuan,
    subHpp = subHpp, subTotal = subTotal, subDiscount = subDiscount, bkp = bkp, pointEnabled = pointEnabled,
    satuanDasar = satuanDasar, konversi = konversi, lokasi = lokasi, varianId = varianId, varianNilai1 = varianNilai1,
    noBatchPermanen = noBatchPermanen, unitId = unitId,
)

/** Line [nomor] (1-based) of sale [noTrx]; the key is "noTrx-nomor". */
fun JualDetailModel.toEntity(noTrx: String, nomor: Int, tanggal: String?) = JualDetailEntity(
    id = "$noTrx-$nomor", noTrx = noTrx, nomor = nomor, tanggal = tanggal ?: this.tanggal, jenis = jenis,
    kodeBarang = kodeBarang, namaBarang = namaBarang, hpp = hpp, harga = harga, discount = discount, qty = qty,
    satuan = satuan, subHpp = subHpp, subTotal = subTotal, subDiscount = subDiscount, bkp = bkp,
    pointEnabled = pointEnabled, satuanDasar = satuanDasar, konversi = konversi, lokasi = lokasi, varianId = varianId,
    varianNilai1 = varianNilai1, noBatchPermanen = noBatchPermanen, unitId = unitId, isDeleted = 0,
)

/**
 * Reads a purchase head. canceled and isDeleted are true only when the column equals 1, so 0 or
 * null read as false. ppnAmount feeds ppn, isSync is kept, and localId is set to noTrx.
 */
fun BeliHeadEntity.toModel() = BeliHeadModel(
    noTrx = noTrx, id = id.ifBlank { noTrx }, supplier = supplier, namaSupplier = namaSupplier, tanggal = tanggal,
    jTempo = jTempo, total = total, discount = discount, discAkhir = discAkhir, tunai = tunai, nonTunai = nonTunai,
    kredit = kredit, bank = bank, sisa = sisa, hutang = hutang, canceled = canceled == 1, dpp = dpp, ppnRate = ppnRate,
    ppn = ppnAmount, totalBayar = totalBayar, noDo = noDo, po = po, inisialKasir = inisialKasir,
    biayaPerolehan = biayaPerolehan, biayaPerolehanHutang = biayaPerolehanHutang,
    tipeBiayaPerolehan = tipeBiayaPerolehan, idEkspedisi = idEkspedisi, metodeBayar = metodeBayar, noBG = noBG,
    tglBG = tglBG, jatuhTempoBG = jatuhTempoBG, bankBG = bankBG, tipePpn = tipePpn, isDeleted = isDeleted == 1,
    isSync = isSync, localId = noTrx,
)

/**
 * Writes a purchase head under the given noTrx, which replaces the model's own noTrx; a blank id
 * also falls back to that parameter. For example, a model with noTrx "A" and id "" written with
 * parameter "B" stores noTrx "B" and id "B". canceled maps true to 1 and null or false to 0, ppn
 * goes to ppnAmount, and isSync is copied from the model rather than reset.
 */
fun BeliHeadModel.toEntity(noTrx: String, updatedAt: Long) = BeliHeadEntity(
    noTrx = noTrx, id = id.ifBlank { noTrx }, supplier = supplier, namaSupplier = namaSupplier, tanggal = tanggal,
    jTempo = jTempo, total = total, discount = discount, discAkhir = discAkhir, tunai = tunai, nonTunai = nonTunai,
    kredit = kredit, bank = bank, sisa = sisa, hutang = hutang, canceled = if (canceled == true) 1 else 0, dpp = dpp,
    ppnRate = ppnRate, ppnAmount = ppn, totalBayar = totalBayar, noDo = noDo, po = po, inisialKasir = inisialKasir,
    biayaPerolehan = biayaPerolehan, biayaPerolehanHutang = biayaPerolehanHutang,
    tipeBiayaPerolehan = tipeBiayaPerolehan, idEkspedisi = idEkspedisi, metodeBayar = metodeBayar, noBG = noBG,
    tglBG = tglBG, jatuhTempoBG = jatuhTempoBG, bankBG = bankBG, tipePpn = tipePpn,
    isDeleted = if (isDeleted) 1 else 0, isSync = isSync, updatedAt = updatedAt,
)

/**
 * Reads a purchase line column for column; unlike the sale line, the id keeps its own name.
 */
fun BeliDetailEntity.toModel() = BeliDetailModel(
    id = id, idx = idx, noTrx = noTrx, tanggal = tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang, hpp = hpp,
    qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi, subTotal = subTotal, subDiscount = subDiscount,
    bkp = bkp, lokasi = lokasi, varianId = varianId, noBatch = noBatch, tglExpired = tglExpired,
    biayaPerolehan = biayaPerolehan, keterangan = keterangan,
)

/** Line [nomor] (1-based) of purchase [noTrx]; an empty id becomes "noTrx-nomor". */
fun BeliDetailModel.toEntity(noTrx: String, nomor: Int, tanggal: String?) = BeliDetailEntity(
    id = id.ifBlank { "$noTrx-$nomor" }, noTrx = noTrx, idx = idx ?: nomor, tanggal = tanggal ?: this.tanggal,
    kodeBarang = kodeBarang, namaBarang = namaBarang, hpp = hpp, qty = qty, satuan = satuan, satuan2 = satuan2,
    konversi = konversi, subTotal = subTotal, subDiscount = subDiscount, bkp = bkp, lokasi = lokasi,
    varianId = varianId, noBatch = noBatch, tglExpired = tglExpired, biayaPerolehan = biayaPerolehan,
    keterangan = keterangan,
)

/**
 * Reads a purchase-return head; a blank id falls back to noTrx, and isDeleted is true only for the
 * value 1.
 */
fun ReturBeliHeadEntity.toModel() = ReturBeliHeadModel(
    id = id.ifBlank { noTrx }, noTrx = noTrx, tanggal = tanggal, supplier = supplier, namaSupplier = namaSupplier,
    nominal = nominal, dpp = dpp, ppnRate = ppnRate, ppn = ppn, grandTotal = grandTotal, cash = cash,
    nonTunai = nonTunai, bank = bank, metodeBayar = metodeBayar, noBG = noBG, tglBG = tglBG,
    jatuhTempoBG = jatuhTempoBG, bankBG = bankBG, tipePpn = tipePpn, userId = userId, isDeleted = isDeleted == 1,
)

/**
 * Writes a purchase-return head. The model's nullable isDeleted stores 1 only when it is true, so
 * null becomes 0, and isSync is always 0.
 */
fun ReturBeliHeadModel.toEntity() = ReturBeliHeadEntity(
    noTrx = noTrx, id = id.ifBlank { noTrx }, tanggal = tanggal, supplier = supplier, namaSupplier = namaSupplier,
    nominal = nominal, dpp = dpp, ppnRate = ppnRate, ppn = ppn, grandTotal = grandTotal, cash = cash,
    nonTunai = nonTunai, bank = bank, metodeBayar = metodeBayar, noBG = noBG, tglBG = tglBG,
    jatuhTempoBG = jatuhTempoBG, bankBG = bankBG, tipePpn = tipePpn, userId = userId,
    isDeleted = if (isDeleted == true) 1 else 0, isSync = 0,
)

/**
 * Reads a purchase-return line; the entity's lokasi column becomes the model's kodeLokasi, the one
 * renamed field.
 */
fun ReturBeliDetailEntity.toModel() = ReturBeliModel(
    id = id, noTrx = noTrx, tanggal = tanggal, nourut = nourut, kodeBarang = kodeBarang, namaBarang = namaBarang,
    qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi, harga = harga, hppExPpn = hppExPpn,
    total = total, kodeLokasi = lokasi, varianId = varianId, unitId = unitId, bkp = bkp, noBatch = noBatch,
    tglExpired = tglExpired,
)

/**
 * Writes line nomor of purchase return noTrx. A blank id becomes "noTrx-nomor" and a null nourut
 * becomes nomor, but values already set win: id "X" with nourut 5 stays so even when nomor is 2.
 * tanggal comes only from the model, and kodeLokasi goes back to lokasi.
 */
fun ReturBeliModel.toEntity(noTrx: String, nomor: Int) = ReturBeliDetailEntity(
    id = id.ifBlank { "$noTrx-$nomor" }, noTrx = noTrx, tanggal = tanggal, nourut = nourut ?: nomor,
    kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty, satuan = satuan, satuan2 = satuan2,
    konversi = konversi, harga = harga, hppExPpn = hppExPpn, total = total, lokasi = kodeLokasi, varianId = varianId,
    unitId = unitId, bkp = bkp, noBatch = noBatch, tglExpired = tglExpired,
)

/**
 * Reads a sales-return head; a blank id takes noTrx, and isDeleted reads true only when the column
 * is 1.
 */
fun ReturJualHeadEntity.toModel() = ReturJualHeadModel(
    id = id.ifBlank { noTrx }, noTrx = noTrx, noJual = noJual, tanggal = tanggal, customer = customer,
    namaCustomer = namaCustomer, nominal = nominal, dpp = dpp, ppnRate = ppnRate, ppn = ppn, cash = cash,
    nonTunai = nonTunai, bank = bank, caraPengembalian = caraPengembalian, bySupervisor = bySupervisor,
    metodeBayar = metodeBayar, noBG = noBG, tglBG = tglBG, jatuhTempoBG = jatuhTempoBG, bankBG = bankBG,
    userId = userId, isDeleted = isDeleted == 1,
)

/**
 * Writes a sales-return head; isDeleted is a non-null Boolean here, mapped to 1 or 0, and isSync
 * is always 0.
 */
fun ReturJualHeadModel.toEntity() = ReturJualHeadEntity(
    noTrx = noTrx, id = id.ifBlank { noTrx }, noJual = noJual, tanggal = tanggal, customer = customer,
    namaCustomer = namaCustomer, nominal = nominal, dpp = dpp, ppnRate = ppnRate, ppn = ppn, cash = cash,
    nonTunai = nonTunai, bank = bank, caraPengembalian = caraPengembalian, bySupervisor = bySupervisor,
    metodeBayar = metodeBayar, noBG = noBG, tglBG = tglBG, jatuhTempoBG = jatuhTempoBG, bankBG = bankBG,
    userId = userId, isDeleted = if (isDeleted) 1 else 0, isSync = 0,
)

/**
 * Reads a sales-return line one to one, keeping remark and the id as stored.
 */
fun ReturJualDetailEntity.toModel() = ReturJualModel(
    id = id, noTrx = noTrx, tanggal = tanggal, nourut = nourut, kodeBarang = kodeBarang, namaBarang = namaBarang,
    qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi, harga = harga, hpp = hpp,
    subHarga = subHarga, lokasi = lokasi, varianId = varianId, unitId = unitId, bkp = bkp, noBatch = noBatch,
    tglExpired = tglExpired, remark = remark,
)

/**
 * Writes line nomor of sales return noTrx with the same fallbacks as the purchase-return line. For
 * example, nomor 3 of "RJ1" with a blank id and a null nourut gives id "RJ1-3" and nourut 3.
 */
fun ReturJualModel.toEntity(noTrx: String, nomor: Int) = ReturJualDetailEntity(
    id = id.ifBlank { "$noTrx-$nomor" }, noTrx = noTrx, tanggal = tanggal, nourut = nourut ?: nomor,
    kodeBarang = kodeBarang, namaBarang = namaBarang, qty = qty, satuan = satuan, satuan2 = satuan2,
    konversi = konversi, harga = harga, hpp = hpp, subHarga = subHarga, lokasi = lokasi, varianId = varianId,
    unitId = unitId, bkp = bkp, noBatch = noBatch, tglExpired = tglExpired, remark = remark,
)

/**
 * Reads a price-list product; a null tipe, operator, nominal or keterangan becomes an empty string
 * because those model fields are non-null.
 */
fun MoPulPriceListEntity.toModel() = MoPulPricelistModel(
    kode = kode, tipe = tipe ?: "", operator = operator ?: "", nominal = nominal ?: "", keterangan = keterangan ?: "",
    harga = harga, hpp = hpp,
)

/**
 * Reads a prepaid purchase record field for field.
 */
fun MopulPrepaidEntity.toModel() = MopulPrepaidModel(
    refId = refId, tujuan = tujuan, code = code, payTipe = payTipe, price = price, sn = sn, rc = rc,
    message = message, status = status, tgl = tgl,
)

/**
 * Writes a prepaid purchase; a null refId is stored as an empty string, so reading it back yields
 * "" rather than null.
 */
fun MopulPrepaidModel.toEntity() = MopulPrepaidEntity(
    refId = refId ?: "", tujuan = tujuan, code = code, payTipe = payTipe, price = price, sn = sn, rc = rc,
    message = message, status = status, tgl = tgl,
)

/**
 * Reads a postpaid bill record, with every field copied as is.
 */
fun MopulPostpaidEntity.toModel() = MopulPostpaidModel(
    id = id, trId = trId, code = code, hp = hp, trName = trName, period = period, nominal = nominal, admin = admin,
    denda = denda, fee = fee, price = price, sellingPrice = sellingPrice, refId = refId, rc = rc, message = message,
    sn = sn, noref = noref, status = status, tgl = tgl,
)

/**
 * Writes a postpaid bill record, the field-for-field inverse of the mapping above, with no
 * defaults filled in.
 */
fun MopulPostpaidModel.toEntity() = MopulPostpaidEntity(
    id = id, trId = trId, code = code, hp = hp, trName = trName, period = period, nominal = nominal, admin = admin,
    denda = denda, fee = fee, price = price, sellingPrice = sellingPrice, refId = refId, rc = rc, message = message,
    sn = sn, noref = noref, status = status, tgl = tgl,
)
