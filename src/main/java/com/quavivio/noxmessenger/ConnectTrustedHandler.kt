/*
 * Turns the view model into a callback passing each JSON packet to handlePacket.
 */
package com.quavivio.noxmessenger

import kotlinx.serialization.json.JsonObject

internal class ConnectTrustedHandler(
    private val receiver: NoxViewModel
) : (JsonObject) -> Unit {

    override fun invoke(packet: JsonObject) {
        receiver.handlePacket(packet)
    }
}
