package store.tastyplay.aquariumledger

// Default content type: the same (null) type for every item.
private val NullItemKey2: (Any?) -> Any? = { null }
