package example.z4

// Time source backed by [System.currentTimeMillis].
internal object CurrentTimeMillis : () -> Long by System::currentTimeMillis
