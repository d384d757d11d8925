/*
 * Binds one fixed item to a callback, so calling it with no arguments forwards that item.
 */
package snr.keikopos.feature.shared

import snr.keikopos.models.v_BarangModel

class ItemClickAction(
    private val onItemClick: (v_BarangModel) -> Unit,
    private val item: v_BarangModel
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
