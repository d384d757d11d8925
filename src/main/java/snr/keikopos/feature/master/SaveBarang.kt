package snr.keikopos.feature.master

/**
 * Runs the given save action once and passes any exception it throws up to the caller.
 */
suspend fun invokeSaveBarang(fn: suspend () -> Unit) { fn() }
