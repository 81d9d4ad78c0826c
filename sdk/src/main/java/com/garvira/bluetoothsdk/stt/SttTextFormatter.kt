package com.garvira.bluetoothsdk.stt

import java.io.File

/**
 * Output normalization for the live on-device models.
 *
 * A model's tokens.txt decides the casing: if any genuine token carries a
 * lowercase letter the output is kept as is; if tokens carry only uppercase
 * letters the output is lowercased.
 */
object SttTextFormatter {

    enum class Casing { PRESERVE, LOWERCASE }

    /**
     * The casing a tokens.txt implies. Each line is a symbol followed by its id;
     * symbols wrapped in `<...>` are special tokens and are skipped. The first
     * lowercase letter in a genuine symbol means PRESERVE; otherwise any uppercase
     * letter means LOWERCASE.
     */
    fun casingForTokens(tokenLines: Sequence<String>): Casing {
        // Tracks uppercase only until a lowercase letter returns early.
        var sawUpper = false
        for (line in tokenLines) {
            val t = line.trim()
            // The last whitespace splits symbol from id: "HELLO 12" gives "HELLO"; a line without
            // whitespace is taken whole.
            val space = t.indexOfLast { it == ' ' || it == '\t' }
            val symbol = if (space >= 0) t.substring(0, space) else t
            // Skip special tokens such as `<unk>`.
            if (symbol.startsWith('<') && symbol.endsWith('>')) continue
            // Symbols without cased letters fall through both checks.
            for (c in symbol) {
                if (c.isLowerCase()) return Casing.PRESERVE
                if (c.isUpperCase()) sawUpper = true
            }
        }
        // All-caps vocabulary: lowercase; no cased letters at all: PRESERVE.
        return if (sawUpper) Casing.LOWERCASE else Casing.PRESERVE
    }

    /** [casingForTokens] over a model's tokens.txt; PRESERVE when absent. */
    fun casingForModel(modelDir: File): Casing {
        val f = File(modelDir, "tokens.txt")
        // A missing tokens.txt leaves output unchanged.
        if (!f.isFile) return Casing.PRESERVE
        // useLines closes the file even on an early PRESERVE return.
        return f.useLines { casingForTokens(it) }
    }

    /** Apply the final normalization. */
    fun format(text: String, casing: Casing): String = when (casing) {
        Casing.PRESERVE -> text
        Casing.LOWERCASE -> text.lowercase() // root-locale: no İ→dot/ı→i shift
    }
}
