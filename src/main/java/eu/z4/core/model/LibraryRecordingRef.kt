/*
 * Validates a library recording reference: a valid id, a positive revision, a lowercase hex
 * SHA-256 and a title of 1–120 chars. It turns that reference into a pin.
 */
package eu.z4.core.model

data class LibraryRecordingRef(val id:String, val revision:Int, val sha256:String, val title:String) {
    init{
        require(ContentIds.valid(id)&&revision>0)
        require(sha256.matches(Regex("^[0-9a-f]{64}$"))){"Invalid SHA-256"}
        require(title.isNotBlank()&&title.length<=120)
    }
    fun pin()=RecordingPin(MediaOrigin.LIBRARY,id,sha256,revision=revision)
}
