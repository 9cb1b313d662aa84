/*
 * Checks how NopInputMapper pairs the inputs a hand requests with the inputs its device reports,
 * using shadows in place of the runtime. setDevices sets the devices the runtime reports, and
 * deviceEvent delivers attach, detach, update and role-change events. getMapping reads back the
 * pairs set for a device type, or null. Each test starts a mapper with init, sets requests per
 * device type and compares sorted rows.
 */
package com.htc.vr.core

import com.htc.vr.host.ShadowInputMapper
import com.htc.vr.host.ShadowOnReceiveCoreEvent
import com.htc.vr.host.ShadowVRCoreApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The VR runtime's part (init, setInputRequest, quit, device events) is played as it would. */
@RunWith(RobolectricTestRunner::class)
class InputMappingTest {
    /**
     * Event codes passed to the shadow's deviceEvent and to onEvent.
     */
    private val ATTACH = 100
    private val DETACH = 101
    private val UPDATE = 102
    private val ROLE_CHANGE = 108

    // Device 7: button on input 1, touch on 16, analog on 16 and 17. Device 8: button on 2, analog on 16.
    private fun device7(type: Int, analog: Int = 0x30000) = DeviceInformation(7, type, 0x2, 0x10000, analog)
    private fun device8(type: Int) = DeviceInformation(8, type, 0x4, 0, 0x10000)
    /**
     * Each InputAttribute is read in the same order as the row fields below: input, capability,
     * axis type.
     */
    private val request7 = arrayOf(InputAttribute(1, 1, 0), InputAttribute(16, 4, 1), InputAttribute(17, 4, 2))
    private val request8 = arrayOf(InputAttribute(2, 1, 0), InputAttribute(16, 4, 1))
    // Rows as "device input:capability:axis type->requested input"
    private val rows7 = listOf("16:6:1->16", "17:4:2->17", "1:1:0->1")
    private val rows8 = listOf("16:4:1->16", "2:1:0->2")

    /**
     * Rows are sorted as strings, so the order of the pairs does not matter. Because ':' sorts
     * after digits, "1:1:0->1" comes after the rows for 16 and 17. A missing mapping stays null
     * rather than becoming an empty list.
     */
    private fun mapping(type: Int) = ShadowInputMapper.getMapping(type)
        ?.map { "${it[0].id}:${it[0].capability}:${it[0].axisType}->${it[1].id}" }?.sorted()

    /**
     * Devices are set before init so the mapper starts with them present, and init must return 0.
     */
    private fun started(vararg devices: DeviceInformation) = NopInputMapper(RuntimeEnvironment.getApplication(), null, null).also {
        ShadowVRCoreApi.setDevices(*devices)
        assertEquals(0, it.init(1))
    }

    @Before
    fun resetRuntime() {
        ShadowVRCoreApi.setDevices()
        ShadowInputMapper.reset()
        ShadowOnReceiveCoreEvent.reset()
    }

    @Test
    fun requestForAnAttachedHandGetsTheDefaultMappingWithAxisTypes() {
        val mapper = started(device7(2))
        assertEquals(true, mapper.setInputRequest(2, request7))
        assertEquals(rows7, mapping(2))
    }

    @Test
    fun requestWaitsForAttachOutlivesDetachAndIsRebuiltOnUpdate() {
        val mapper = started()
        mapper.setInputRequest(2, request7)
        // The request is kept while no device is attached. The mapping is null until attach, null
        // again after detach, and rebuilt at each new attach.
        assertNull(mapping(2))

        ShadowOnReceiveCoreEvent.deviceEvent(ATTACH, device7(2))
        assertEquals(rows7, mapping(2))
        ShadowOnReceiveCoreEvent.deviceEvent(DETACH, device7(2))
        assertNull(mapping(2))
        ShadowOnReceiveCoreEvent.deviceEvent(ATTACH, device7(2))
        assertEquals(rows7, mapping(2))

        // The update drops analog 17, so the request for 17 finds no input.
        ShadowOnReceiveCoreEvent.deviceEvent(UPDATE, device7(2, analog = 0x10000))
        assertEquals(listOf("16:6:1->16", "1:1:0->1"), mapping(2))
    }

    @Test
    fun roleChangeMovesRequestsWithTheHands() {
        // Both hands swap, each with a request: the requests trade slots and follow the devices.
        val both = started(device7(2), device8(3))
        both.setInputRequest(2, request7)
        both.setInputRequest(3, request8)
        // The runtime's device list is changed before the event, so the devices already report
        // their new roles when the event arrives.
        ShadowVRCoreApi.setDevices(device7(3), device8(2))
        ShadowOnReceiveCoreEvent.deviceEvent(ROLE_CHANGE, device7(3))
        assertEquals(rows8, mapping(2))
        assertEquals(rows7, mapping(3))
        both.quit()

        // Both hands swap, only the right one with a request: it moves to the left slot, the right
        // slot is emptied, and a new request for the right hand maps the device now there.
        resetRuntime()
        val one = started(device7(2), device8(3))
        one.setInputRequest(2, request7)
        ShadowVRCoreApi.setDevices(device7(3), device8(2))
        ShadowOnReceiveCoreEvent.deviceEvent(ROLE_CHANGE, device7(3))
        // An emptied slot reads as an empty list, whereas a detach leaves no mapping at all.
        assertEquals(listOf(rows7, listOf()), listOf(mapping(3), mapping(2)))
        one.setInputRequest(2, request8)
        assertEquals(rows8, mapping(2))
        one.quit()

        // A single device moves from left to right and takes its request along.
        resetRuntime()
        val single = started(device7(3))
        single.setInputRequest(3, request7)
        ShadowVRCoreApi.setDevices(device7(2))
        ShadowOnReceiveCoreEvent.deviceEvent(ROLE_CHANGE, device7(2))
        assertEquals(listOf(rows7, listOf()), listOf(mapping(2), mapping(3)))
        single.quit()

        // A single device moves from right to left before any request: a request for the left hand
        // then maps it.
        resetRuntime()
        val unasked = started(device7(2))
        ShadowVRCoreApi.setDevices(device7(3))
        ShadowOnReceiveCoreEvent.deviceEvent(ROLE_CHANGE, device7(3))
        unasked.setInputRequest(3, request7)
        assertEquals(rows7, mapping(3))
    }

    @Test
    fun roleChangeBeforeInitOrAfterQuitIsIgnored() {
        val mapper = NopInputMapper(RuntimeEnvironment.getApplication(), null, null)
        // A role change before init must be ignored.
        mapper.onEvent(ROLE_CHANGE)

        ShadowVRCoreApi.setDevices(device7(2), device8(3))
        mapper.init(1)
        mapper.setInputRequest(2, request7)
        mapper.quit()
        ShadowVRCoreApi.setDevices(device7(3), device8(2))
        ShadowOnReceiveCoreEvent.deviceEvent(ROLE_CHANGE, device7(3))
        // After quit the role change alters nothing: the mapping from before quit stays on type 2,
        // and type 3 has none.
        assertEquals(rows7, mapping(2))
        assertNull(mapping(3))
    }
}
