package com.zalrebex.project.core.Signaling

import java.io.Serializable

/**
 * An online-status instant message; nothing reads its fields yet.
 */
class SignalingUserStatus : SignalingBase(), Serializable
