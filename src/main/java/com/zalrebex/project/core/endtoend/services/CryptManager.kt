package com.zalrebex.project.core.endtoend.services

/**
 * A top-level var, so any caller can reassign it and later reads see the new value.
 */
var BAD_MESSAGE = "BAD"
