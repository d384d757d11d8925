package snr.keikopos.hardware

/** Barcode label sizes; [label] is the value kept in the `barcode_label_size` setting. */
enum class LabelSize(val label: String) {
    DEFAULT("Default"),
}
