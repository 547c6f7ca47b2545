/*
 * Runs a recording of the current call that starts only after every participant agrees. `request`
 * checks the plan, asks the server for a recording and keeps its id. `checked` takes each server
 * state snapshot and starts a local `ConferenceRecorder` only when the snapshot carries that id
 * and is active. `tick` ends recordings whose checks went stale or whose deadline passed. Every
 * `stop` bumps `generation`, so a `request` still in flight can tell it is outdated.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject
import kotlinx.coroutines.launch
import java.io.File
import java.time.LocalDateTime

class CallRecording(private val app: NativeApp, private val call: CallService) {
    var requestId: String? = null
        private set
    private var requesting = false
    var state: JsonObject? = null
        private set
    private var recorder: ConferenceRecorder? = null
    var label = ""
        private set
    private var height = 1080
    private var fps = 60
    private var lastChecked = 0L
    private var requestedAt = 0L
    private var deadline = 0L
    private var generation = 0

    /**
     * True while a request is in flight, a request id is held, or a recorder exists. `request`
     * refuses while any of these holds.
     */
    val busy get() = requesting || requestId != null || recorder != null
    val activeFile get() = recorder?.file
    val needsVote: Boolean
        get() {
            val current = state
            // True only for a signed-in non-owner who has not yet voted on a pending request.
            return app.me != null && current != null && current.s("state") == "pending" && current.s("owner_id") != app.uid() && !current.getAsJsonObject("votes").has(app.uid())
        }

    suspend fun request(selectedHeight: Int) {
        check(!busy) { "Запись уже запрошена" }
        check(call.room != null) { "Сначала присоединитесь к звонку" }
        requesting = true
        val token = ++generation
        try {
            val plan = app.api.request("/api/billing").asJsonObject
            require(selectedHeight == 720 || (selectedHeight == 1080 && plan.b("plus"))) { "1080p доступно в Plus" }
            height = selectedHeight
            fps = if (plan.b("plus")) 60 else 30
            call.refreshRecordingState()
            // Stops this user's own earlier recording before asking for a new one.
            state?.takeIf { it.s("owner_id") == app.uid() }?.let {
                app.api.request("/api/recording/${it.s("id")}/stop", obj())
                state = null
            }
            val response = app.api.request("/api/recording/request", obj("kind" to call.kind, "target" to call.target)).asJsonObject
            // A stop or call change while waiting makes this request stale: cancel it on the server
            if (generation != token || app.call !== call) {
                app.api.request("/api/recording/${response.s("id")}/stop", obj()); return
            }
            requestId = response.s("id"); lastChecked = System.currentTimeMillis(); requestedAt = lastChecked
            label = "Ожидаем согласие участников…"
            call.refreshRecordingState()
        } finally { requesting = false }
    }

    fun checked(value: JsonObject?) {
        lastChecked = System.currentTimeMillis(); state = value
        // While a request id is held, a snapshot for another recording or for none is tolerated
        // for 10 s. For example, a request made at t=0 ignores a mismatch at 4 s but stops at 11
        // s. A mismatch also stops the request at once if a recording is already running.
        if (requestId != null && value?.s("id") != requestId) {
            if (System.currentTimeMillis() - requestedAt > 10_000 || recorder != null) stop("Запись остановлена: согласие отклонено, истекло или изменился состав звонка")
            return
        }
        if (requestId == null || value == null || value.s("state") != "active" || recorder != null) {
            // Without a request of our own, the snapshot only changes the label about other
            // participants' recordings.
            if (requestId == null) label = when (value?.s("state")) { "pending" -> "Участник запросил запись конференции"; "active" -> "● Участник записывает конференцию"; else -> "" }
            return
        }
        // A missing or JSON-null deadline becomes 0, which `tick` treats as no limit.
        deadline = value["deadline"]?.takeUnless { it.isJsonNull }?.asLong ?: 0
        val room = call.room ?: return
        // Colons are replaced so the timestamp fits in a file name. The width follows 16:9, so
        // 1080 gives 1920 and 720 gives 1280.
        val file = File(app.filesDir, "recordings/${app.uid()}/JVRight-${LocalDateTime.now().toString().replace(':', '-')}.mp4")
        app.recordings.pending.add(file)
        recorder = ConferenceRecorder(room, file, height * 16 / 9, height, fps) { output, error ->
            app.scope.launch {
                // Clearing `recorder` first lets the `stop` below set its message as the label,
                // not the saving text.
                app.recordings.pending.remove(file); recorder?.stop(); recorder = null
                stop(error ?: "Запись завершена")
                if (output != null) app.recordings.completed(output, error)
                else { app.recordingNotice = error ?: "Не удалось сохранить запись"; app.showRecordingNotice() }
            }
        }
        label = "● Идёт запись · ${height}p · до $fps кадров/с"; recorder?.start()
    }

    fun tick() {
        // Ends the request when no snapshot has arrived through `checked` for 12 s.
        if (requestId != null && System.currentTimeMillis() - lastChecked > 12_000) stop("Запись остановлена: не удалось проверить согласие участников")
        if (recorder != null && deadline > 0 && System.currentTimeMillis() >= deadline) stop("30 минут записи базового тарифа завершены")
        recorder?.refreshTracks()
    }

    suspend fun vote(id: String, accept: Boolean) {
        if (state?.s("id") != id || !needsVote) return
        app.api.request("/api/recording/$id/vote", obj("accept" to accept))
        // Records the vote locally so `needsVote` turns false before the refresh arrives.
        state?.getAsJsonObject("votes")?.addProperty(app.uid(), accept)
        call.refreshRecordingState()
    }

    fun rosterChanged() { if (busy) stop("Состав участников изменился. Для новой записи снова нужно согласие всех.") }

    fun stop(message: String = "Запись завершена") {
        // The increment invalidates any `request` still waiting on the server; see the generation
        // check inside `request`.
        generation++; val remote = requestId; requestId = null
        recorder?.stop(message)
        // While the recorder is still set it is finishing the file, and its completion callback
        // later replaces this label.
        label = if (recorder != null) "Сохраняем запись на телефоне…" else message
        // Failures of the server stop call are swallowed.
        if (remote != null) app.scope.launch { runCatching { app.api.request("/api/recording/$remote/stop", obj()) } }
    }
}
