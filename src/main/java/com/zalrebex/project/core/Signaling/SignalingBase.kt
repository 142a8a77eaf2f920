package com.zalrebex.project.core.Signaling

import java.io.Serializable

/**
 * Common type of every signaling payload that Factory parses with Gson.
 */
open class SignalingBase : Serializable
