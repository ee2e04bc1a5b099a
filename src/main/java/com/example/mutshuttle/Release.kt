/*
 * Holds one release's version, date and list of changes.
 */
package com.example.mutshuttle

data class Release(
    val version: String,
    val date: String,
    val changes: List<String>,
)
