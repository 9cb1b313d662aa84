package com.htc.vr.core

/**
 * A compositor the server offers a client to submit its frames to.
 */
class VRCompositor
