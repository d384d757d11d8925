/*
 * A no-argument callback that calls editHistory on the view model with the given journal head.
 */
package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.JurnalHeadEntity

private class JurnalHeadEditAction(
    private val viewModel: JurnalUmumViewModel,
    private val head: JurnalHeadEntity
) : () -> Unit {
    override fun invoke() = viewModel.editHistory(head)
}
