package snr.keikopos.feature.sections

// Default key selector: no explicit key for any item.
private object TransaksiMenuGridNullKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item leaves keys to their position in the grid.
     */
    override fun invoke(item: Any?): Nothing? = null
}
