/*
 * Totals playing time from elapsed-clock calls. Repeated playing calls keep the first start, and
 * negative spans count as zero.
 */
package eu.z4.core.model

class ListenMeter {
    var listenedMs:Long=0
        private set
    private var playingSince:Long?=null
    fun playing(nowElapsedMs:Long){ if(playingSince==null) playingSince=nowElapsedMs }
    fun stopped(nowElapsedMs:Long){ val since=playingSince; if(since!=null) listenedMs+=(nowElapsedMs-since).coerceAtLeast(0); playingSince=null }
    /**
     * Adds the open span without closing it: 5000 stored, started at 1000, now 3000 gives 7000.
     */
    fun total(nowElapsedMs:Long)=listenedMs+(playingSince?.let{(nowElapsedMs-it).coerceAtLeast(0)}?:0L)
}
