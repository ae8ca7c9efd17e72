package com.jalroro.doa.geoglyphs.field.ai

import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.Session
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonElement

/**
 * Decides which engine runs, honouring the user's AI preference, with graceful fallback:
 *
 *   device  → use the chosen/installed on-device model; if none, rules (+ a warning)
 *   cloud   → use the cloud AI when reachable; otherwise fall back to rules + a warning
 *   rules    → never call the network; offline rules only
 *   other   → on-device model if one fits, else cloud AI if reachable, else rules
 *
 * After the primary engine yields fields, the offline RuleExtractor is run as well to
 * harvest anything the model might have missed — those only fill fields the model left empty.
 */
class AiOrchestrator(
    private val session: Session,
    private val api: Api,
    val models: ModelManager,
    val device: OnDeviceExtractor,
    private val cloud: CloudExtractor,
    private val rules: RuleExtractor,
) {

    /** Resolves the primary extractor for the current settings; null means "rules only". */
    suspend fun plan(): Plan {
        val pref = session.aiMode
        // The saved model is used only if installed; otherwise the first installed model that
        // fits. A saved model skips the fits check here.
        val active = ModelCatalog.byId(session.activeModel)
            .let { if (it != null && models.installed(it)) it else models.installedModels().firstOrNull { m -> models.fits(m) } }
        // This is called on every plan, even with null and before the mode is read.
        device.model = active

        return when (pref) {
            "rules" -> Plan(null, "Offline rules only (setting)")
            "cloud" -> if (api.reachable()) Plan(cloud, "Cloud AI") else Plan(null, "No connection; using offline rules")
            "device" -> if (active != null && models.fits(active)) Plan(device, "On-device model") else Plan(null, "No on-device model installed; using offline rules")
            else /* auto */ ->
                when {
                    // fits is checked again because a saved installed model skipped that test
                    // above.
                    active != null && models.fits(active) -> Plan(device, "On-device model (works offline)")
                    api.reachable() -> Plan(cloud, "Cloud AI (online)")
                    else -> Plan(null, "Offline rules (no model installed and no connection)")
                }
        }
    }

    data class Plan(val primary: Extractor?, val reason: String)

    suspend fun run(req: ExtractRequest): ExtractResult {
        val plan = plan()

        // Always run the deterministic rule pass first (works offline).
        val rulePass: Map<String, JsonElement> = rules.extractSync(req)

        /**
         * Warns only when the reason contains "no ", so "No connection…" warns and "Offline rules
         * only (setting)" does not.
         */
        val primary = plan.primary ?: return ExtractResult(
            engine = rules.label,
            fields = rulePass,
            warning = plan.reason.takeIf { it.contains("no ", ignoreCase = true) },
        )

        return try {
            val out = primary.extract(req)
            // If the engine produced a transcript, rerun the rules over the text plus transcript.
            val ruleFill = out.transcript?.let { rules.extractSync(req.copy(text = req.text + "\n" + it)) } ?: rulePass
            // Fold rules in under whatever the model already supplied.
            val merged = LinkedHashMap<String, JsonElement>(out.fields)
            // Model values win and rules fill only keys the model left out, so a model's JSON null
            // stays.
            for ((k, v) in ruleFill) merged.putIfAbsent(k, v)
            // The suffix appears only if rules added a key: 3 model fields merged to 5 gives
            // "Cloud AI + offline rules".
            ExtractResult(
                engine = out.engine + if (merged.size > out.fields.size) " + offline rules" else "",
                fields = merged,
                transcript = out.transcript,
                warning = out.warning,
            )
        } catch (e: Throwable) {
            // Cancellation (the screen was left) is passed on, not turned into a fallback.
            if (e is CancellationException) throw e
            // Falls back to the rule pass computed before the call, and any transcript is lost.
            ExtractResult(
                engine = rules.label,
                fields = rulePass,
                warning = "${primary.label} failed (${Api.message(e)}); used offline rules instead",
            )
        }
    }
}
