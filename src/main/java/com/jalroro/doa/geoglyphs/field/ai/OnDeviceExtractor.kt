/*
 * Runs form extraction through an on-device LiteRT-LM engine. `extract` takes the selected model,
 * builds or reuses an engine under a mutex, and sends a prompt to a fresh conversation: at most
 * one recording, at most one photo, then the text. It parses the text reply into suggested field
 * values and an optional transcript. `buildPrompt` and `parseReply` are pure companion helpers
 * that need no engine. The engine and its loaded model are shared state; `release` drops them and
 * the next `extract` reloads.
 */
package com.jalroro.doa.geoglyphs.field.ai

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A model running fully on the device. The input is an optional voice recording, an
 * optional photograph and any typed notes; the answer comes back as field suggestions
 * plus a transcript.
 */
class OnDeviceExtractor(
    private val models: ModelManager,
    private val cacheDir: File,
    private val geo: GeoFile?,
) : Extractor {

    /**
     * The model for the next `extract`; changing it does not unload the current engine, which
     * `ensureEngine` swaps on that next call.
     */
    var model: LocalModel? = null

    /**
     * Drops any parenthesised suffix, so a model named "Foo (1 GB)" gives "On-device Foo"; with no
     * model it reads "On-device model".
     */
    override val label: String
        get() = "On-device " + (model?.name?.substringBefore(" (") ?: "model")

    /**
     * False when no model is selected or the manager reports its files as not installed.
     */
    val ready: Boolean get() = model?.let(models::installed) == true

    private var engine: Engine? = null
    private var loaded: LocalModel? = null
    private val lock = Mutex()

    /**
     * Reuses the engine only when the same model (by equality) is already loaded; otherwise it
     * closes the old engine first, so two are never held at once. Vision and audio backends are
     * configured only for models that declare them.
     */
    private fun ensureEngine(m: LocalModel): Engine {
        if (loaded == m && engine != null) return engine!!
        engine?.close()
        engine = null
        val config = EngineConfig(
            modelPath = models.file(m).absolutePath,
            backend = Backend.CPU(),
            visionBackend = if (m.vision) Backend.CPU() else null,
            audioBackend = if (m.audio) Backend.CPU() else null,
            maxNumTokens = 4096,
            cacheDir = cacheDir.absolutePath,
        )
        // If construction or `initialize` throws, `engine` stays null, so the next call rebuilds
        // instead of reusing a half-made engine.
        engine = Engine(config).apply { initialize() }
        loaded = m
        return engine!!
    }

    /** Unload from memory (model files stay on disk). */
    fun release() {
        // Clearing both fields makes the next `ensureEngine` rebuild from the model file.
        engine?.close()
        engine = null
        loaded = null
    }

    /**
     * Inference blocks, so it runs on the Default dispatcher. The mutex serialises calls, so one
     * request cannot swap or close the engine while another is mid-conversation.
     */
    override suspend fun extract(req: ExtractRequest): ExtractResult = withContext(Dispatchers.Default) {
        val m = model ?: error("No on-device model selected")
        lock.withLock {
            val eng = ensureEngine(m)
            // A recording counts only if the model supports audio and the file exists. Only the
            // first existing photo is sent; the rest are ignored.
            val hasAudio = m.audio && req.audio?.exists() == true
            val image = if (m.vision) req.images.firstOrNull { it.exists() } else null

            val prompt = buildPrompt(req.def, req.text, hasAudio, image != null, req.lang)
            val inputs = buildList {
                if (hasAudio) add(Content.AudioFile(req.audio!!.absolutePath))
                if (image != null) add(Content.ImageFile(image.absolutePath))
                add(Content.Text(prompt))
            }

            // Each request gets a new conversation, so no earlier context leaks in. It is closed
            // even if sending throws, and close errors are swallowed so they do not hide the reply
            // or the original error.
            val conversation = eng.createConversation()
            val response = try {
                conversation.sendMessage(Contents.of(inputs))
            } finally {
                runCatching { conversation.close() }
            }
            // Only text parts are kept; any other content type in the reply is dropped.
            val text = response.contents.contents
                .filterIsInstance<Content.Text>().joinToString("") { it.text }

            val parsed = parseReply(text)
            // Accepts either a `{"fields": {...}}` wrapper or a flat object of keys. An unreadable
            // reply yields an empty object, so nothing is suggested.
            val fields = (parsed?.get("fields") as? JsonObject) ?: parsed ?: JsonObject(emptyMap())
            val transcript = (parsed?.get("transcript") as? JsonPrimitive)
                ?.contentOrNull?.takeIf { it.isNotBlank() }

            ExtractResult(
                label,
                SuggestionFilter.clean(req.def, fields, geo),
                transcript,
                if (parsed == null) "The model's answer could not be read; nothing was filled." else null,
            )
        }
    }

    companion object {
        fun buildPrompt(
            def: FormDef, notes: String, hasAudio: Boolean, hasImage: Boolean, lang: String,
        ): String {
            // Field types the model should not fill, and fields locked after creation, are left
            // out. For example, key `depth`, unit `cm`, label `Depth` gives the line `- depth
            // (number in cm): Depth`, plus any `ai` hint.
            val fields = def.fields.filter {
                it.type !in setOf("photos", "auto", "computed", "repeat", "route") && !it.lockedAfterCreate
            }.joinToString("\n") { f ->
                val kind = when (f.type) {
                    "coords" -> "object {\"lat\": decimal degrees, \"lng\": decimal degrees}"
                    "number" -> "number${f.unit?.let { " in $it" } ?: ""}"
                    "select", "radio" -> "one of: ${f.options.joinToString(" | ")}"
                    "multiselect" -> "list, any of: ${f.options.joinToString(" | ")}"
                    else -> "text"
                }
                "- ${f.key} ($kind): ${f.label}${f.ai?.let { ". $it" } ?: ""}"
            }
            val sources = buildList {
                if (hasAudio) add("the attached voice recording")
                if (hasImage) add("the attached photograph")
                if (notes.isNotBlank()) add("the written notes below")
            }.joinToString(", ").ifEmpty { "the notes below" }
            // Any unknown language code falls back to English.
            val langWord = when (lang) {
                "hi" -> "Hindi"
                "mr" -> "Marathi"
                else -> "English"
            }
            return "You help archaeologists of the Directorate of Archaeology, Maharashtra document rock-cut geoglyphs (petroglyphs) on the Konkan laterite plateaus.\n" +
                "Read $sources and fill the \"${def.title}\" form.\n\n" +
                "Questions (key, answer type, meaning):\n" +
                fields + "\n\n" +
                "Rules:\n" +
                "- Fill a question ONLY if the source clearly states the answer. Leave out everything else. Never guess.\n" +
                "- For choice questions use exactly one of the listed words.\n" +
                "- Keep names, numbers and units as stated. Write descriptive answers in clear sentences in the language they were spoken or written (the app language is $langWord).\n" +
                (if (hasAudio) "- First write down what was said in the recording as \"transcript\"." else "") +
                "\nReturn ONLY one JSON object, no explanation:\n" +
                "{\"transcript\": \"...\", \"fields\": {\"key\": value, ...}}\n\n" +
                "Notes:\n" +
                notes.ifBlank { "(none)" } + "\n/no_think"
        }

        /**
         * Strips reasoning blocks (non-greedy, across newlines) and code fences, then keeps the
         * span from the first `{` to the last `}`. So "Sure: {"a":1} done" parses to {"a":1}.
         * Returns null when there are no braces, the JSON is invalid, or the top level is not an
         * object.
         */
        fun parseReply(text: String): JsonObject? {
            val cleaned = text.replace(Regex("<think>[\\s\\S]*?</think>"), "")
                .replace("```json", "").replace("```", "")
            val start = cleaned.indexOf('{')
            val end = cleaned.lastIndexOf('}')
            if (start < 0 || end <= start) return null
            return runCatching { FormsFile.json.parseToJsonElement(cleaned.substring(start, end + 1)) as JsonObject }.getOrNull()
        }
    }
}
