package snr.keikopos.db.entities

import kotlinx.serialization.Serializable

/** Production order, SPK (table production_order). status OPEN, IN_PROGRESS, COMPLETED. */
@Serializable
data class ProductionOrderEntity(
    val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val kodeProduk: String = "",
    val namaProduk: String? = null,
    val varianId: String? = null,
    val qtyTarget: Double = 0.0,
    val lokasi: String? = null,
    val status: String = "OPEN",
    val keterangan: String? = null,
    val isDeleted: Int = 0,
)

/** Finished goods of an order (table production_result); they raise stock. */
@Serializable
data class ProductionResultEntity(
    val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val varianId: String? = null,
    val qty: Double = 0.0,
    val hpp: Double = 0.0,
    val lokasi: String? = null,
)

/** Material used by an order (table production_material_use); it lowers stock. */
@Serializable
data class ProductionMaterialUseEntity(
    val id: String = "",
    val noSpk: String = "",
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val varianId: String? = null,
    val qty: Double = 0.0,
    val hpp: Double = 0.0,
    val lokasi: String? = null,
)

/** Overhead cost of an order (table production_overhead_cost), paid from account kodeAkunBayar. */
@Serializable
data class ProductionOverheadCostEntity(
    val id: String = "",
    val noSpk: String = "",
    val nama: String = "",
    val biaya: Double = 0.0,
    val kodeAkunBayar: String? = null,
)

/** One line of a product's bill of materials (table bill_of_materials). tipeBom KOMPONEN or BAHAN. */
@Serializable
data class BillOfMaterialsEntity(
    val id: String = "",
    val kodeProduk: String = "",
    val kodeBahan: String = "",
    val varianId: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val lokasi: String? = null,
    val urutanProses: Int = 0,
    val tipeBom: String = "BAHAN",
    val isDeleted: Int = 0,
)

/** Production partner (rekanan), e.g. a tailor doing WIP units (table rekanan). */
@Serializable
data class RekananEntity(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val telepon: String? = null,
    val keterangan: String? = null,
    val isDeleted: Int = 0,
)
