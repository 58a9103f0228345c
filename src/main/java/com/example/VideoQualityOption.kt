/*
 * Pairs a display label with the quality code it stands for.
 */
package com.example

data class VideoQualityOption(
    val label: String,
    val qualityCode: String
)
