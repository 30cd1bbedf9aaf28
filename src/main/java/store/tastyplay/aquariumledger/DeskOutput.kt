package store.tastyplay.aquariumledger

/** A file made for the user to save: its name, type and content; afterSaved runs once it is written. */
class DeskOutput(val name: String, val mime: String, val bytes: ByteArray, val afterSaved: () -> Unit = {})
