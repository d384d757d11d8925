/*
 * Reads and writes the three chart-of-accounts tables through BaseDao helpers. Writes use INSERT
 * OR REPLACE, so saving an existing primary key replaces that row. All three watch flows share
 * this DAO's one change counter, so a group or header upsert also re-runs the account query, and
 * the reverse.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.models.GroupModel
import snr.keikopos.models.HeaderModel

/** Chart of accounts: groups (akun_group), headers (akun_header) and accounts (akun). */
class AkunDao(db: KeikoDatabase) : BaseDao(db) {
    private val akun = Table("akun", AkunEntity.serializer(), key = listOf("kodeAkun"))
    private val groups = Table("akun_group", GroupModel.serializer())
    private val headers = Table("akun_header", HeaderModel.serializer())

    fun selectAllList(): List<AkunEntity> = select(akun, "ORDER BY kodeAkun")

    fun selectById(kodeAkun: String): AkunEntity? = selectOne(akun, "WHERE kodeAkun = ?", kodeAkun)

    fun selectAllGroups(): List<GroupModel> = select(groups, "ORDER BY id")

    fun selectAllHeaders(): List<HeaderModel> = select(headers, "ORDER BY kode")

    fun watchAkun(): Flow<List<AkunEntity>> = watch { selectAllList() }

    fun watchGroups(): Flow<List<GroupModel>> = watch { selectAllGroups() }

    fun watchHeaders(): Flow<List<HeaderModel>> = watch { selectAllHeaders() }

    fun upsert(entity: AkunEntity): Long = upsertOne(akun, entity)

    /**
     * Returns the number of rows removed: 0 when the code is absent, with the change still marked.
     */
    fun deleteById(kodeAkun: String): Int = exec("DELETE FROM akun WHERE kodeAkun = ?", kodeAkun)

    fun upsertGroup(group: GroupModel): Long = upsertOne(groups, group)

    fun upsertHeader(header: HeaderModel): Long = upsertOne(headers, header)
}
