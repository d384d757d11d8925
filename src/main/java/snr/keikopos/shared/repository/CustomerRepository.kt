/*
 * Lists, looks up, saves and deletes customers through the customer DAO.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.CustomerModel

class CustomerRepository(private val db: KeikoDatabase) {
    fun getCustomerList(): List<CustomerModel> = db.customerDao().selectAllList()

    /**
     * The kode is trimmed before the lookup, so spaces around it still match, but saveCustomer
     * does not trim.
     */
    fun getCustomerByKode(kode: String): CustomerModel? = db.customerDao().selectByKode(kode.trim())

    fun saveCustomer(customer: CustomerModel) {
        require(customer.kode.isNotBlank()) { "Kode customer harus diisi" }
        db.customerDao().upsert(customer)
    }

    /**
     * Deletes by id, not by kode.
     */
    fun deleteCustomer(id: String) = db.customerDao().deleteById(id)
}
