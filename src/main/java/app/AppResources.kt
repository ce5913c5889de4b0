package app

/**
 * Ids of the app's own views that code outside the layouts binds to.
 */
object AppResources {
    object id {
        val nativeTitle = R.id.nativeTitle
        val nativeAdvertiser = R.id.nativeAdvertiser
        val nativeBody = R.id.nativeBody
        val nativeIcon = R.id.nativeIcon
        val nativeMedia = R.id.nativeMedia
        val nativeOptions = R.id.nativeOptions
        val nativeCallToAction = R.id.nativeCallToAction
        val nativeClose = R.id.nativeClose

        /** The container that a shown native (interstitial) ad fills; binding.nativeContainer. */
        val nativeAdContainer = R.id.nativeContainer
    }
}
