package store.tastyplay.aquariumledger

/** One water parameter: its stored code, its name on screen and its unit. */
data class AquaMetric(val code: String, val title: String, val unit: String)
