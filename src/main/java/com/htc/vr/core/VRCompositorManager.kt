/*
 * Only the Listener contract is declared; each callback receives the compositor concerned.
 */
package com.htc.vr.core

/**
 * Hands out the server's compositor; a Listener hears when one comes and goes.
 */
class VRCompositorManager {
    interface Listener {
        fun onCompositorAvailable(compositor: VRCompositor)

        fun onCompositorUnavailable(compositor: VRCompositor)
    }
}
