package example.z4.data

/** Thrown when a pending definition cannot be decoded. */
internal class UnreadablePendingMoveException(val fingerprint: String) :
    IllegalArgumentException("Pending definition cannot be decoded")
