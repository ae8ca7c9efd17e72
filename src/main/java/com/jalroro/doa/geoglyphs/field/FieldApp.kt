package com.jalroro.doa.geoglyphs.field

import android.app.Application
import androidx.work.Configuration
import com.jalroro.doa.geoglyphs.field.ai.AiOrchestrator
import com.jalroro.doa.geoglyphs.field.ai.CloudExtractor
import com.jalroro.doa.geoglyphs.field.ai.ModelManager
import com.jalroro.doa.geoglyphs.field.ai.OnDeviceExtractor
import com.jalroro.doa.geoglyphs.field.ai.RuleExtractor
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.Db
import com.jalroro.doa.geoglyphs.field.data.Repository
import com.jalroro.doa.geoglyphs.field.data.Session
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import java.io.File

/**
 * Provides the WorkManager configuration for on-demand initialization, so sync jobs run with the
 * default settings built below.
 */
class FieldApp : Application(), Configuration.Provider {
    lateinit var session: Session
        private set
    lateinit var api: Api
        private set
    lateinit var repo: Repository
        private set
    lateinit var sync: SyncEngine
        private set
    lateinit var ai: AiOrchestrator
        private set

    override fun onCreate() {
        super.onCreate()
        // Session is created first because Api and Repository both take it, and SyncEngine needs
        // those two.
        session = Session(this)
        // The server comes from the build config; the system property "field.api.url" points a run
        // or a test at a server on this machine.
        api = Api(session, System.getProperty("field.api.url") ?: BuildConfig.API_URL)
        repo = Repository(this, session, Db(this))
        sync = SyncEngine(repo, api)
        // AI wiring: on-device model, cloud and rule-based extractors.
        val mm = ModelManager(this)
        // The rule extractor and the on-device and cloud extractors all read the same repo.geo.
        val rules = RuleExtractor(repo.geo)
        ai = AiOrchestrator(
            session = session,
            api = api,
            models = mm,
            device = OnDeviceExtractor(mm, File(cacheDir, "llm"), repo.geo),
            cloud = CloudExtractor(api, repo.geo),
            rules = rules,
        )
        // Background sync is scheduled only for a signed-in user.
        if (session.user.value != null) SyncEngine.schedule(this)
    }

    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().build()

    // Release the on-device model once the app is in the background and the system asks to trim memory.
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // TRIM_MEMORY_BACKGROUND and higher levels apply only once the app is no longer visible,
        // so the model is never dropped while in use.
        if (level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) ai.device.release()
    }
}
