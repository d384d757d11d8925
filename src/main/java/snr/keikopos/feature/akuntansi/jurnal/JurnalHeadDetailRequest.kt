/*
 * A no-argument callback that passes the given journal head's id to onDetailRequest.
 */
package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.JurnalHeadEntity

private class JurnalHeadDetailRequest(
    private val onDetailRequest: (String) -> Unit,
    private val head: JurnalHeadEntity
) : () -> Unit {
    override fun invoke() = onDetailRequest(head.id)
}
