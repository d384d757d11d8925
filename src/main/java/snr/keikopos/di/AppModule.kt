/*
 * A Koin module that binds AuthRepository to the shared RepositoryHelper instance and registers
 * HomeViewModel by constructor.
 */
package snr.keikopos.di

import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.sections.HomeViewModel
import snr.keikopos.shared.repository.AuthRepository

/** What `koinInject` and `koinViewModel` ask for. */
val appModule = module {
    single<AuthRepository> { RepositoryHelper.authRepository }
    viewModelOf(::HomeViewModel)
}
