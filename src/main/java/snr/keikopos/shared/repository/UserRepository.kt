/*
 * Reads, checks and writes users through the user DAO, converting entities to UsersModel with the
 * private toModel.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.UsersModel

class UserRepository(private val db: KeikoDatabase) {
    fun getAllUsers(): List<UsersModel> = db.userDao().getActiveUsers().map { it.toModel() }

    /** The active user with this user name (or user id) and password, else null. */
    fun validateUser(userName: String, password: String): UsersModel? =
        db.userDao().getByUserName(userName.trim())?.takeIf { it.password == password }?.toModel()

    fun saveUser(u: UsersModel) {
        // Every save sets isDirty = 1, so the row is flagged as changed.
        db.userDao().upsert(UserEntity(u.id, u.userId, u.userName, u.password, u.level, u.rowVersion, u.isDeleted, isDirty = 1))
    }

    /** Soft delete. */
    fun deleteUser(id: String) {
        // Only a user returned by getActiveUsers can be deleted, and an unknown id does nothing.
        // The delete raises rowVersion by one, for example 3 to 4.
        db.userDao().getActiveUsers().firstOrNull { it.id == id }?.let {
            db.userDao().upsert(it.copy(isDeleted = true, rowVersion = it.rowVersion + 1, isDirty = 1))
        }
    }

    private fun UserEntity.toModel() = UsersModel(id, userId, userName, password, level, rowVersion, isDeleted)
}
