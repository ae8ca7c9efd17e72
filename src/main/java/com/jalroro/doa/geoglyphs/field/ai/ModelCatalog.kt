/*
 * Holds a fixed, ordered list of downloadable on-device models and looks entries up by their id
 * string.
 */
package com.jalroro.doa.geoglyphs.field.ai

/** The on-device models offered to the user. */
object ModelCatalog {
    /**
     * Each entry fixes its download size and RAM floor. For example, the first needs 6 GB RAM and
     * about 2.59 GB of storage, while the second needs 4 GB and about 0.98 GB.
     */
    val models = listOf(
        LocalModel(
            id = "gemma-4-e2b",
            name = "Gemma 4 E2B (recommended)",
            file = "gemma-4-E2B-it.litertlm",
            url = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
            sizeBytes = 2_590_000_000L,
            minRamGb = 6,
            audio = true,
            vision = true,
            license = "Apache-2.0",
            note = "Understands speech, photos and text (English, Hindi, Marathi and 30+ languages). Needs a phone with 6 GB RAM or more.",
        ),
        LocalModel(
            id = "qwen3-1.7b",
            name = "Qwen3 1.7B (lighter, text only)",
            file = "Qwen3-1.7B_dynamic_wi4b32_afp32.litertlm",
            url = "https://huggingface.co/litert-community/Qwen3-1.7B/resolve/main/Qwen3-1.7B_dynamic_wi4b32_afp32.litertlm",
            sizeBytes = 980_000_000L,
            minRamGb = 4,
            audio = false,
            vision = false,
            license = "Apache-2.0",
            note = "Turns typed or dictated notes into answers. For phones with 4 GB RAM. Recordings are processed when online.",
        ),
    )

    /**
     * Returns the first entry whose id equals the argument. A null or unknown id matches nothing
     * and gives null.
     */
    fun byId(id: String?): LocalModel? = models.firstOrNull { it.id == id }
}
