package com.zalrebex.project.core.utils

/** What an edited contact entry holds: a number or an e-mail. */
enum class EditContactType {
    ECO_NUMBER,
    ECO_EMAIL
}
