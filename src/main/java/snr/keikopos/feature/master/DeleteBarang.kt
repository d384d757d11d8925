/*
 * Runs the given suspend delete action directly and adds nothing else.
 */
package snr.keikopos.feature.master

suspend fun invokeDeleteBarang(fn: suspend () -> Unit) { fn() }
