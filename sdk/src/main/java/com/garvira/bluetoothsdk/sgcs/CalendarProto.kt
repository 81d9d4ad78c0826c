/*
 * Builds nested protobuf byte payloads that push one calendar schedule or clear all of them. Each
 * public method serializes the innermost message first with a fresh ProtobufWriter, then embeds
 * those bytes as a message field of the next outer writer. It ends at the package message, whose
 * field 1 is the literal 2 and field 2 the caller's magicRandom. Both builders share the same
 * outer layers; clearing omits only the schedule message.
 */
package com.garvira.bluetoothsdk.sgcs

object CalendarProto {
    /** Dashboard receive subtype. */
    const val DASHBOARD_RECEIVE = 2

    /**
     * A null title, location or time is left out entirely rather than written as an empty string,
     * while the id and end timestamp are written unconditionally here.
     */
    private fun schedule(
        scheduleId: Int, title: String?, location: String?, time: String?, endTimestamp: Int
    ): ByteArray {
        val w = ProtobufWriter()
        w.writeInt32Field(1, scheduleId)
        if (title != null) w.writeStringField(2, title)
        if (location != null) w.writeStringField(3, location)
        if (time != null) w.writeStringField(4, time)
        w.writeInt32Field(5, endTimestamp)
        return w.toByteArray()
    }

    /** Push one calendar entry, wrapped as package > receive > content >
     *  widget > schedule list {scheduleTotal, scheduleNum, schedule,
     *  scheduleAuthority}. */
    fun calendarPush(
        magicRandom: Int, packageId: Int,
        scheduleId: Int, title: String?, location: String?, time: String?, endTimestamp: Int,
        scheduleAuthority: Int, scheduleTotal: Int, scheduleNum: Int,
    ): ByteArray {
        val sched = schedule(scheduleId, title, location, time, endTimestamp)
        val rSchedW = ProtobufWriter()
        rSchedW.writeInt32Field(1, scheduleTotal)
        rSchedW.writeInt32Field(2, scheduleNum)
        rSchedW.writeMessageField(3, sched)
        rSchedW.writeInt32Field(4, scheduleAuthority)

        val rWidgetW = ProtobufWriter()
        rWidgetW.writeMessageField(3, rSchedW.toByteArray())

        val contentW = ProtobufWriter()
        contentW.writeMessageField(2, rWidgetW.toByteArray())

        val receiveW = ProtobufWriter()
        // packageId goes beside the content inside the receive message; field 2 of receive is
        // never written by this code.
        receiveW.writeInt32Field(1, packageId)
        receiveW.writeMessageField(3, contentW.toByteArray())

        val pkgW = ProtobufWriter()
        // Field 1 of the package is the literal 2, the same value as DASHBOARD_RECEIVE.
        pkgW.writeInt32Field(1, 2)
        pkgW.writeInt32Field(2, magicRandom)
        pkgW.writeMessageField(4, receiveW.toByteArray())

        return pkgW.toByteArray()
    }

    /** Clear all calendar entries: push the schedule list with
     *  scheduleTotal=0 and no schedule. */
    fun calendarClear(
        magicRandom: Int, packageId: Int, scheduleAuthority: Int
    ): ByteArray {
        // Unlike calendarPush, field 3 (the schedule) is never written, so the list carries zero
        // counts and no entry, while every wrapping layer below stays the same.
        val rSchedW = ProtobufWriter()
        rSchedW.writeInt32Field(1, 0)  // scheduleTotal=0
        rSchedW.writeInt32Field(2, 0)  // scheduleNum=0
        rSchedW.writeInt32Field(4, scheduleAuthority)

        val rWidgetW = ProtobufWriter()
        rWidgetW.writeMessageField(3, rSchedW.toByteArray())

        val contentW = ProtobufWriter()
        contentW.writeMessageField(2, rWidgetW.toByteArray())

        val receiveW = ProtobufWriter()
        receiveW.writeInt32Field(1, packageId)
        receiveW.writeMessageField(3, contentW.toByteArray())

        val pkgW = ProtobufWriter()
        pkgW.writeInt32Field(1, 2)
        pkgW.writeInt32Field(2, magicRandom)
        pkgW.writeMessageField(4, receiveW.toByteArray())
        return pkgW.toByteArray()
    }
}
