/*
 * Builds a diagnostic map for three optional network handles, giving each one's presence and
 * capability flags plus pairwise equality checks; the caller supplies the type N and how its
 * capabilities are read.
 */
package com.garvira.bluetoothsdk

fun <N : Any> networkDiagnostics(
    sampledAtMs: Long,
    processBound: N?,
    activeNetwork: N?,
    glassesLocal: N?,
    capabilities: (N) -> Map<String, Boolean>,
): Map<String, Any> {
    // The capabilities function runs only for non-null networks, so an absent one maps
    // "capabilities" to null.
    fun observation(network: N?) = mapOf("present" to (network != null), "capabilities" to network?.let(capabilities))

    // Two absent networks never count as a match.
    fun same(first: N?, second: N?) = first != null && first == second

    // Matches use N's equals.
    return mapOf(
        "sampledAtMs" to sampledAtMs,
        "processBound" to observation(processBound),
        "activeNetwork" to observation(activeNetwork),
        "glassesLocal" to observation(glassesLocal),
        "processBoundMatchesActive" to same(processBound, activeNetwork),
        "processBoundMatchesGlassesLocal" to same(processBound, glassesLocal),
        "activeNetworkMatchesGlassesLocal" to same(activeNetwork, glassesLocal),
    )
}
