package com.zalrebex.project.core.services.impl

import com.zalrebex.project.core.model.contact.Profile

/**
 * The server's answer that a number has a profile, with that profile.
 */
class ExistsProfileResponse(val number: String, val profile: Profile)
