/*
 * Keeps the local users and reads only rows not flagged deleted.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity

/** Local users (table users). */
class UserDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("users", UserEntity.serializer())

    fun getActiveUsers(): List<UserEntity> = select(table, "WHERE isDeleted = 0 ORDER BY userName")

    /**
     * The same text is bound twice, so it matches either userName or userId, ignoring case. The
     * result is null when neither matches.
     */
    fun getByUserName(userName: String): UserEntity? =
        selectOne(table, "WHERE isDeleted = 0 AND (userName = ? COLLATE NOCASE OR userId = ? COLLATE NOCASE)", userName, userName)

    fun upsert(entity: UserEntity): Long = upsertOne(table, entity)

    fun deleteAll() {
        exec("DELETE FROM users")
    }
}
