/*
 * Walks a table whose control bytes come in 64-bit words, each word a group of up to eight
 * one-byte slots, and yields every slot whose byte is below 128, one value per suspension. create
 * copies the owner and puts the yield scope in collector. invokeSuspend starts at label 0, finds
 * the first such slot, saves its whole position in the fields and suspends in yieldValue. Each
 * resumption at label 1 restores that position and continues after the slot just yielded. The four
 * variants share this walk and differ in where the control bytes and values come from and in what
 * is yielded at index group*8 + slot.
 */
package unnamed

import java.lang.invoke.VarHandle

/**
 * A suspend lambda that walks the occupied slots of a hash table one group at a time and yields each
 * value it finds. Variant 0 yields key-value pairs, 1 keys, 2 set elements and 3 values.
 */
class HashTableEntryFlow(
    val owner: Any?, // The collection being walked
    completion: CoroutineContinuation?,
    val variant: Int // Selects the collection to walk and the value to yield
) : CoroutineLambda(completion), TwoArgFunction {
    var controlBytes: LongArray? = null // The table's control bytes across a resumption
    var lastGroup: Int = 0 // Index of the last group to walk
    var group: Int = 0 // Index of the group being handled
    /**
     * 8 for every group but the last, which has 7, as the groupSize formula in invokeSuspend works
     * out.
     */
    var groupSize: Int = 0 // Number of slots in the group being handled
    var slot: Int = 0 // Slot within the group
    /**
     * Its lowest byte always belongs to the slot in slot, since every step to the next slot shifts
     * it right by 8.
     */
    var bitmask: Long = 0 // The group's remaining control bytes
    var label: Int = 0 // Index of the suspend state
    var collector: Any? = null // The scope that values are yielded to
    /**
     * Variant 0 keeps the map here and reads keys and values from it; variants 1 to 3 keep the
     * array that values are yielded from.
     */
    var table: Any? = null // The collection or its value array across a resumption

    /**
     * Each variant casts owner to its expected wrapper, so a non-null owner of another type throws
     * ClassCastException; the new instance starts at label 0 with receiverValue as collector.
     */
    override fun create(receiverValue: Any?, completion: CoroutineContinuation?): CoroutineContinuation {
        when (variant) {
            0 -> {
                val lambda = HashTableEntryFlow(owner as MapWrapper?, completion, 0)
                lambda.collector = receiverValue
                return lambda
            }
            1 -> {
                val lambda = HashTableEntryFlow(owner as MapWrapper?, completion, 1)
                lambda.collector = receiverValue
                return lambda
            }
            2 -> {
                val lambda = HashTableEntryFlow(owner as SetWrapper?, completion, 2)
                lambda.collector = receiverValue
                return lambda
            }
            else -> {
                val lambda = HashTableEntryFlow(owner as ValuesWrapper?, completion, 3)
                lambda.collector = receiverValue
                return lambda
            }
        }
    }

    /**
     * All four branches do the same: a fresh instance per call, run from label 0 with Unit as the
     * result.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = UnitResult.INSTANCE
        val scope = p1 as YieldScope?
        val completion = p2 as CoroutineContinuation?
        return when (variant) {
            0 -> (create(scope, completion) as HashTableEntryFlow).invokeSuspend(unit)
            1 -> (create(scope, completion) as HashTableEntryFlow).invokeSuspend(unit)
            2 -> (create(scope, completion) as HashTableEntryFlow).invokeSuspend(unit)
            else -> (create(scope, completion) as HashTableEntryFlow).invokeSuspend(unit)
        }
    }

    public override fun invokeSuspend(result: Any?): Any? {
        val unit = UnitResult.INSTANCE
        when (variant) {
            0 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                // Position locals start at zero and are either restored from the fields on a
                // resumption or set by the scan below.
                var slot = 0
                var groupSize = 0
                var bitmask = 0L
                var group: Int
                val lastGroup: Int
                val controlBytes: LongArray
                val map: MapWrapper
                val collector: YieldScope?
                var found = false
                // Label 1 is a resumption after a value was yielded; any other nonzero label is
                // rejected.
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    slot = this.slot
                    groupSize = this.groupSize
                    bitmask = this.bitmask
                    group = this.group
                    lastGroup = this.lastGroup
                    controlBytes = this.controlBytes!!
                    map = this.table as MapWrapper
                    collector = this.collector as YieldScope?
                    ResultUnwrapper.throwOnFailure(result)
                    // Continue in the same group after the slot yielded last
                    while (true) {
                        // Shifting first moves past the byte of the slot already yielded.
                        bitmask = bitmask shr 8
                        if (++slot >= groupSize) {
                            // Reaching the end of a full group moves to the next one and lets the
                            // scan test it; reaching the end of the last group, whose size is 7,
                            // ends the walk.
                            if (groupSize == 8 && group != lastGroup) {
                                group++
                                break
                            }
                            return unit
                        }
                        // A byte below 128 marks the next slot to yield, so the scan below is
                        // skipped.
                        if ((bitmask and 0xffL) < 128L) {
                            found = true
                            break
                        }
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    collector = this.collector as YieldScope?
                    map = owner as MapWrapper
                    controlBytes = map.backingMap.metadata
                    // With n control words the walk covers groups 0 to n-2; for example 3 words
                    // give lastGroup 1 and 8 + 7 = 15 slots, while fewer than 2 words yield
                    // nothing.
                    lastGroup = controlBytes.size - 2
                    if (lastGroup < 0) {
                        return unit
                    }
                    group = 0
                }
                if (!found) {
                    scan@ while (true) {
                        bitmask = controlBytes[group]
                        // The group is not made only of empty or deleted slots
                        if ((bitmask.inv() shl 7 and bitmask and -9187201950435737472L) != -9187201950435737472L) {
                            slot = 0
                            // The sign bit of the inverted difference picks the size: a group
                            // before the last gives a negative difference, a non-negative inverse,
                            // 0 after the shift and 8 slots, while group == lastGroup inverts 0 to
                            // -1, shifts to 1 and gives 7 slots.
                            groupSize = 8 - ((group - lastGroup).inv() ushr 31)
                            while (slot < groupSize) {
                                // The first slot with a byte below 128 leaves the scan with slot
                                // and bitmask pointing at it.
                                if ((bitmask and 0xffL) < 128L) {
                                    break@scan
                                }
                                bitmask = bitmask shr 8
                                slot++
                            }
                            // A last group without such a slot ends the walk; a full group falls
                            // through to the next one.
                            if (groupSize != 8) {
                                return unit
                            }
                        }
                        // Groups that fail the mask test also end the walk here when they are the
                        // last one.
                        if (group == lastGroup) {
                            return unit
                        }
                        group++
                    }
                }
                // For example group 2, slot 3 gives index 19 into both the key and the value
                // arrays.
                val index = (group shl 3) + slot
                val backing = map.backingMap
                val key = backing.keys[index]
                val entryValue = backing.values[index]
                // Each yield gets a new entry, and the fence keeps its key and value stores ahead
                // of the stores that hand it on.
                val entry = KeyValueEntry()
                entry.key = key
                entry.value = entryValue
                VarHandle.storeStoreFence()
                // The whole position is saved so that the label 1 branch resumes after this slot
                // without rescanning earlier groups.
                this.collector = collector
                this.table = map
                this.controlBytes = controlBytes
                this.lastGroup = lastGroup
                this.group = group
                this.bitmask = bitmask
                this.groupSize = groupSize
                this.slot = slot
                this.label = 1
                // The marker is returned whatever yieldValue returns, so the walk moves on only
                // when this continuation is resumed.
                collector!!.yieldValue(entry, this)
                return suspended
            }
            // Variant 1 yields the map's keys, keeping the keys array itself in table, so a
            // resumption reads no map field.
            1 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                var slot = 0
                var groupSize = 0
                var bitmask = 0L
                var group: Int
                val lastGroup: Int
                val controlBytes: LongArray
                val slots: Array<*>
                val collector: YieldScope?
                var found = false
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    slot = this.slot
                    groupSize = this.groupSize
                    bitmask = this.bitmask
                    group = this.group
                    lastGroup = this.lastGroup
                    controlBytes = this.controlBytes!!
                    slots = this.table as Array<*>
                    collector = this.collector as YieldScope?
                    ResultUnwrapper.throwOnFailure(result)
                    // Continue in the same group after the slot yielded last
                    while (true) {
                        bitmask = bitmask shr 8
                        if (++slot >= groupSize) {
                            if (groupSize == 8 && group != lastGroup) {
                                group++
                                break
                            }
                            return unit
                        }
                        if ((bitmask and 0xffL) < 128L) {
                            found = true
                            break
                        }
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    collector = this.collector as YieldScope?
                    val backing = (owner as MapWrapper).backingMap
                    // Keys and metadata come from the same backing map, so a slot found in one is
                    // read from the other at the same index.
                    slots = backing.keys
                    controlBytes = backing.metadata
                    // As in variant 0, fewer than two control words end the walk at once.
                    lastGroup = controlBytes.size - 2
                    if (lastGroup < 0) {
                        return unit
                    }
                    group = 0
                }
                if (!found) {
                    scan@ while (true) {
                        bitmask = controlBytes[group]
                        // The group is not made only of empty or deleted slots
                        if ((bitmask.inv() shl 7 and bitmask and -9187201950435737472L) != -9187201950435737472L) {
                            slot = 0
                            groupSize = 8 - ((group - lastGroup).inv() ushr 31)
                            while (slot < groupSize) {
                                if ((bitmask and 0xffL) < 128L) {
                                    break@scan
                                }
                                bitmask = bitmask shr 8
                                slot++
                            }
                            if (groupSize != 8) {
                                return unit
                            }
                        }
                        if (group == lastGroup) {
                            return unit
                        }
                        group++
                    }
                }
                // Unlike variant 0, no entry object is built and no fence is issued; the key
                // itself is yielded.
                val element = slots[(group shl 3) + slot]
                this.collector = collector
                this.table = slots
                this.controlBytes = controlBytes
                this.lastGroup = lastGroup
                this.group = group
                this.bitmask = bitmask
                this.groupSize = groupSize
                this.slot = slot
                this.label = 1
                // As in variant 0, the suspended marker is returned after the yield, and the saved
                // position drives the next step.
                collector!!.yieldValue(element, this)
                return suspended
            }
            // Variant 2 walks a set, taking elements and metadata from the set's backing table.
            2 -> {
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                var slot = 0
                var groupSize = 0
                var bitmask = 0L
                var group: Int
                val lastGroup: Int
                val controlBytes: LongArray
                val slots: Array<*>
                val collector: YieldScope?
                var found = false
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    slot = this.slot
                    groupSize = this.groupSize
                    bitmask = this.bitmask
                    group = this.group
                    lastGroup = this.lastGroup
                    controlBytes = this.controlBytes!!
                    slots = this.table as Array<*>
                    collector = this.collector as YieldScope?
                    ResultUnwrapper.throwOnFailure(result)
                    // Continue in the same group after the slot yielded last
                    while (true) {
                        bitmask = bitmask shr 8
                        // For example, in the 7-slot last group slot 6 is the final one, so
                        // incrementing to 7 ends the walk instead of moving on.
                        if (++slot >= groupSize) {
                            if (groupSize == 8 && group != lastGroup) {
                                group++
                                break
                            }
                            return unit
                        }
                        if ((bitmask and 0xffL) < 128L) {
                            found = true
                            break
                        }
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    collector = this.collector as YieldScope?
                    val backing = (owner as SetWrapper).backingSet
                    // The elements array is kept in table so that resumptions index it directly.
                    slots = backing.elements
                    controlBytes = backing.metadata
                    lastGroup = controlBytes.size - 2
                    if (lastGroup < 0) {
                        return unit
                    }
                    group = 0
                }
                if (!found) {
                    scan@ while (true) {
                        bitmask = controlBytes[group]
                        // The group is not made only of empty or deleted slots
                        if ((bitmask.inv() shl 7 and bitmask and -9187201950435737472L) != -9187201950435737472L) {
                            slot = 0
                            groupSize = 8 - ((group - lastGroup).inv() ushr 31)
                            while (slot < groupSize) {
                                if ((bitmask and 0xffL) < 128L) {
                                    break@scan
                                }
                                bitmask = bitmask shr 8
                                slot++
                            }
                            if (groupSize != 8) {
                                return unit
                            }
                        }
                        if (group == lastGroup) {
                            return unit
                        }
                        group++
                    }
                }
                // The element at group*8 + slot is yielded unchanged.
                val element = slots[(group shl 3) + slot]
                this.collector = collector
                this.table = slots
                this.controlBytes = controlBytes
                this.lastGroup = lastGroup
                this.group = group
                this.bitmask = bitmask
                this.groupSize = groupSize
                this.slot = slot
                this.label = 1
                collector!!.yieldValue(element, this)
                return suspended
            }
            else -> {
                // Variant 3 yields map values reached through the values wrapper.
                val suspended = SuspendMarker.COROUTINE_SUSPENDED
                val currentLabel = this.label
                var slot = 0
                var groupSize = 0
                var bitmask = 0L
                var group: Int
                val lastGroup: Int
                val controlBytes: LongArray
                val slots: Array<*>
                val collector: YieldScope?
                var found = false
                if (currentLabel != 0) {
                    if (currentLabel != 1) {
                        ErrorUtils.throwIllegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    slot = this.slot
                    groupSize = this.groupSize
                    bitmask = this.bitmask
                    group = this.group
                    lastGroup = this.lastGroup
                    controlBytes = this.controlBytes!!
                    slots = this.table as Array<*>
                    collector = this.collector as YieldScope?
                    ResultUnwrapper.throwOnFailure(result)
                    // Continue in the same group after the slot yielded last
                    while (true) {
                        bitmask = bitmask shr 8
                        if (++slot >= groupSize) {
                            if (groupSize == 8 && group != lastGroup) {
                                group++
                                break
                            }
                            return unit
                        }
                        if ((bitmask and 0xffL) < 128L) {
                            found = true
                            break
                        }
                    }
                } else {
                    ResultUnwrapper.throwOnFailure(result)
                    collector = this.collector as YieldScope?
                    val backing = (owner as ValuesWrapper).backing as HashMapTable
                    // The backing is cast to HashMapTable, so a values wrapper over any other
                    // backing throws ClassCastException.
                    slots = backing.values
                    controlBytes = backing.metadata
                    lastGroup = controlBytes.size - 2
                    if (lastGroup < 0) {
                        return unit
                    }
                    group = 0
                }
                if (!found) {
                    scan@ while (true) {
                        bitmask = controlBytes[group]
                        // The group is not made only of empty or deleted slots
                        if ((bitmask.inv() shl 7 and bitmask and -9187201950435737472L) != -9187201950435737472L) {
                            // Here groupSize is computed before slot is reset, which changes
                            // nothing since neither depends on the other.
                            groupSize = 8 - ((group - lastGroup).inv() ushr 31)
                            slot = 0
                            while (slot < groupSize) {
                                if ((bitmask and 0xffL) < 128L) {
                                    break@scan
                                }
                                bitmask = bitmask shr 8
                                slot++
                            }
                            if (groupSize != 8) {
                                return unit
                            }
                        }
                        if (group == lastGroup) {
                            return unit
                        }
                        group++
                    }
                }
                // The value at group*8 + slot is yielded, and the saved position lets the next
                // resumption continue after it.
                val element = slots[(group shl 3) + slot]
                this.collector = collector
                this.table = slots
                this.controlBytes = controlBytes
                this.lastGroup = lastGroup
                this.group = group
                this.bitmask = bitmask
                this.groupSize = groupSize
                this.slot = slot
                this.label = 1
                collector!!.yieldValue(element, this)
                return suspended
            }
        }
    }
}
