package com.jalroro.doa.geoglyphs.field.ai

/**
 * One way of turning raw field input (voice note / photo / typed text) into
 * form-field suggestions. Implementations differ in *where* the work happens;
 * the UI sees a uniform [ExtractResult] plus an "engine" label so it can show
 * where the suggestions came from.
 */
interface Extractor {
    /** Human label for the active engine, e.g. "Cloud AI". */
    val label: String

    /**
     * May throw; AiOrchestrator.run catches any failure and falls back to offline rules.
     */
    suspend fun extract(req: ExtractRequest): ExtractResult
}
