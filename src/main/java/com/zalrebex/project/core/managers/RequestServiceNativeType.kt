package com.zalrebex.project.core.managers

/**
 * What a RequestServiceNative asks of the native core; only transferPaths is sent.
 */
enum class RequestServiceNativeType {
    none,
    transferPaths
}
