/*
 * Exposes Exception.message under the name localizedDescription; it reads message, not
 * localizedMessage.
 */
package com.zalrebex.project.core.Categories

inline val Exception.localizedDescription: String? get() = this.message
