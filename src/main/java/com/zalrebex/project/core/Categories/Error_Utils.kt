/*
 * Exposes Error.message under the name localizedDescription; null when no message was set.
 */
package com.zalrebex.project.core.Categories

inline val Error.localizedDescription: String? get() = this.message
