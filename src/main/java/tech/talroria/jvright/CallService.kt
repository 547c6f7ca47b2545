/*
 * Runs a single encrypted LiveKit call as a foreground Android service. onStartCommand checks the
 * intent extras, goes foreground with a call notification, fetches a room token and connects, then
 * launches the pollBilling, tickRecording and keepWakeLockAlive coroutines. UI requests reach the
 * room through action(), which launches on the service scope. end() stores a notice on the app and
 * stops the service, and onDestroy releases audio, recording, coroutines, room and wake lock.
 * Other code reads status, revision and room through app.call, which points only at the running
 * instance.
 */
package tech.talroria.jvright

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.PowerManager

import io.livekit.android.LiveKit
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CallService:Service(){
    internal val app get()=application as NativeApp
    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. Main.immediate runs on
     * the main thread without re-dispatching when already there. The scope is cancelled in
     * onDestroy.
     */
    internal val scope=CoroutineScope(SupervisorJob()+Dispatchers.Main.immediate)
    var room:Room?=null;private set
    var status="Подключение…";internal set
    var title="Звонок";private set
    var target="";private set
    var kind="channel";private set
    internal var plus=false
    /**
     * Incremented after speaker volume or earpiece changes.
     */
    var revision=0;internal set
    var audioOnly=false;private set
    /**
     * Time of the first billing failure in the current run of failures. 0 means there is none, and
     * a successful check resets it.
     */
    private var billingFailedAt=0L
    private var directAudio:DirectAudioMode?=null
    var microphoneChanging=false;private set
    val recording by lazy{CallRecording(app,this)}
    internal var closing=false
    /**
     * Billing deadline, null when the response omits it or sends JSON null.
     */
    internal var deadline:Long?=null;internal var retryJob:Job?=null
    var connectedAt=0L;internal set
    /**
     * False for channel calls, because directAudio is only created for direct ones.
     */
    val canUseEarpiece get()=directAudio?.let{it.earpieceAvailable&&!it.externalDevice}==true
    val atEar get()=directAudio?.atEar==true
    internal var wake:PowerManager.WakeLock?=null
    override fun onCreate(){super.onCreate();getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("calls","Текущий звонок",NotificationManager.IMPORTANCE_LOW))}
    internal fun notification():Notification{
        // Request codes 20, 21, 24 and 25 are distinct so these PendingIntents do not replace each
        // other. FLAG_UPDATE_CURRENT refreshes their extras.
        val open=PendingIntent.getActivity(this,20,Intent(this,NativeActivity::class.java).putExtra("show_call",true),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val leave=PendingIntent.getService(this,21,Intent(this,CallService::class.java).setAction("leave"),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Shows the recording label unless it is empty, otherwise status. Vote buttons appear only
        // while a vote is needed: index 0 sends accept=true with code 24, index 1 sends false with
        // code 25.
        return Notification.Builder(this,"calls").setSmallIcon(android.R.drawable.sym_call_incoming).setContentTitle(title).setContentText(recording.label.ifEmpty{status}).setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PRIVATE).addAction(Notification.Action.Builder(null,"Завершить",leave).build()).also{notification->if(recording.needsVote)listOf(true to "Разрешить запись",false to "Отказать").forEachIndexed{index,(accept,label)->notification.addAction(Notification.Action.Builder(null,label,PendingIntent.getService(this,24+index,Intent(this,CallService::class.java).setAction("recording-vote").putExtra("recording_id",recording.state?.s("id")).putExtra("accept",accept),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)).build())}}.build()
    }
    private fun foreground(){
        if(Build.VERSION.SDK_INT>=30){
            // From API 30 the type always includes microphone and adds camera only once that
            // permission is granted. toggleCamera calls this again to update it.
            val type=ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or if(checkSelfPermission(android.Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED)ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
            startForeground(410,notification(),type)
        }else startForeground(410,notification())
    }
    override fun onBind(intent:Intent?)=null
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int{
        // Notification actions are handled before any setup, so they never start a new call.
        if(intent?.action=="recording-vote"){action{recording.vote(intent.getStringExtra("recording_id").orEmpty(),intent.getBooleanExtra("accept",false))};return START_NOT_STICKY}
        if(intent?.action=="leave"){end("Звонок завершён");return START_NOT_STICKY}
        // Only one call at a time: a second instance stops itself while app.call points elsewhere.
        if(app.call!=null&&app.call!==this){stopSelf();return START_NOT_STICKY}
        if(room!=null)return START_NOT_STICKY
        // Video is wanted only for direct calls with video=true. Direct calls without it are
        // audio-only, and channel calls have both flags false.
        title=intent?.getStringExtra("title")?:"Звонок";target=intent?.getStringExtra("target").orEmpty();kind=intent?.getStringExtra("kind")?:"channel";val wanted=kind=="direct"&&intent?.getBooleanExtra("video",false)==true;audioOnly=kind=="direct"&&!wanted;val key=intent?.getStringExtra("key").orEmpty()
        // target must be exactly 32 lowercase hex characters and key must be non-blank, otherwise
        // the service stops.
        if(!Regex("[a-f0-9]{32}").matches(target)||key.isBlank())return START_NOT_STICKY.also{stopSelf()}
        try{foreground()}catch(_:Exception){app.callNotice="Разрешите микрофон и запускайте звонок из открытого приложения";stopSelf();return START_NOT_STICKY}
        // The wake lock is not reference-counted and times out after 10*60*1000 = 600000 ms.
        app.call=this;app.callNotice="";wake=getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"JVRight:call").also{it.setReferenceCounted(false);it.acquire(10*60*1000L)}
        scope.launch{try{
            val path=if(kind=="direct")"/api/calls/$target/token" else "/api/channels/$target/token";val access=app.api.request(path,obj("encryption" to "e2ee-v1")).asJsonObject
            // A non-wss URL makes require throw, and the generic Exception branch ends the call
            // with that message.
            val livekit=access.s("url");require(livekit.startsWith("wss://")){"Сервер вернул незащищённый адрес звонка"};LiveKit.init(applicationContext)
            // room is assigned before connecting so onDestroy can release it even if connecting
            // fails.
            val created=LiveKit.create(applicationContext,io.livekit.android.RoomOptions(adaptiveStream=true,dynacast=true,e2eeOptions=E2EEOptions(key)));room=created
            // When directTelecom manages this target, LiveKit's handler stops managing audio
            // focus.
            if(kind=="direct"&&app.directTelecom.manages(target))(created.audioHandler as? io.livekit.android.audio.AudioSwitchHandler)?.setManageAudioFocus(false)
            if(kind=="direct")directAudio=(created.audioHandler as? io.livekit.android.audio.AudioSwitchHandler)?.let{DirectAudioMode(this@CallService,it).apply{mode(wanted)}}
            // Event collection starts before connecting so early room events are not missed.
            scope.launch{created.collectRoomEvents(this@CallService)}
            // TimeoutCancellationException subclasses CancellationException, so its catch must
            // come first. Other cancellations are rethrown.
            withTimeout(45_000){created.connectRoom(access,wanted,this@CallService)}
            directAudio?.updateProximity()
            scope.launch{pollBilling(this@CallService)};scope.launch{tickRecording(this@CallService)};scope.launch{keepWakeLockAlive(this)}
            if(kind=="direct")scope.launch{pollCallUntilAccepted(this)}
        }catch(error:TimeoutCancellationException){end("Не удалось подключиться")}catch(error:CancellationException){throw error}catch(error:Exception){end(error.message?:"Не удалось подключиться")}}
        return START_NOT_STICKY
    }
    /**
     * Statuses 401, 403, 404, 409 and 428 end the call. Other API errors and any other exception
     * count as transient failures. A success re-posts notification 410 and clears the failure
     * marker.
     */
    internal suspend fun checkBilling(){try{val state=app.api.request("/api/billing/room",obj("kind" to kind,"target" to target)).asJsonObject;deadline=state.get("deadline")?.takeUnless{it.isJsonNull}?.asLong;plus=state.getAsJsonObject("self").b("plus");recording.checked(state.get("recording")?.takeUnless{it.isJsonNull}?.asJsonObject);getSystemService(NotificationManager::class.java).notify(410,notification());billingFailedAt=0}catch(error:CancellationException){throw error}catch(error:ApiException){if(error.status in setOf(401,403,404,409,428))end(error.message?:"Доступ к звонку закрыт") else billingFailure()}catch(_:Exception){billingFailure()}}
    /**
     * Example: the first failure at time t sets the marker, failures before t+60 s only keep it,
     * and a failure at t+61 s ends the call.
     */
    private fun billingFailure(){if(billingFailedAt==0L)billingFailedAt=System.currentTimeMillis();if(System.currentTimeMillis()-billingFailedAt>60_000)end("Не удалось проверить доступ к звонку. Подключитесь снова")}
    suspend fun refreshRecordingState(){checkBilling()}
    /**
     * Taps are dropped while a change is in flight. finally clears the flag even when there is no
     * participant or check fails.
     */
    fun toggleMic(){if(microphoneChanging)return;microphoneChanging=true;action{
        try{val local=room?.localParticipant?:return@action;val enable=!local.isMicrophoneEnabled;check(local.setMicrophoneEnabled(enable))}finally{microphoneChanging=false}
    }}
    fun refreshSpeakerPlayback(){
        // The volume, 0.0 or 1.0, is applied to every remote audio track currently published.
        val volume=if(app.speakersMuted)0.0 else 1.0
        room?.remoteParticipants?.values?.forEach{remote->remote.trackPublications.values.forEach{publication->(publication.track as? RemoteAudioTrack)?.setVolume(volume)}}
        revision++
    }
    /**
     * foreground() is re-run so a newly granted camera permission is added to the service type. In
     * direct calls the camera state drives audioOnly and the audio mode.
     */
    fun toggleCamera(){action{foreground();val local=room?.localParticipant?:return@action;val enable=!local.isCameraEnabled;check(local.setCameraEnabled(enable));if(kind=="direct"){audioOnly=!enable;directAudio?.mode(enable)}}}
    fun setSystemMuted(muted:Boolean){if(kind!="direct")return;action{val local=room?.localParticipant?:return@action;check(local.setMicrophoneEnabled(!muted))}}
    /**
     * Only audio-only direct calls switch the earpiece.
     */
    fun toggleEarpiece(){if(kind=="direct"&&audioOnly){directAudio?.toggleSpeaker();revision++}}
    fun screen(data:Intent,height:Int){action{startScreenShare(height,data)}}
    fun stopScreen(){action{room?.localParticipant?.setScreenShareEnabled(false)}}
    /**
     * Actions run on the service scope, so they are cancelled with it.
     */
    private fun action(block:suspend()->Unit){scope.launch{runCallAction(block)}}
    /**
     * closing makes repeated calls no-ops. The end request runs on the app scope so it outlives
     * this service's scope, and runCatching ignores its failures.
     */
    fun end(message:String){if(closing)return;closing=true;if(kind=="direct")app.directTelecom.ended(target);recording.stop("Звонок завершён — запись сохранена");app.callNotice=message;if(kind=="direct"&&target.isNotEmpty())app.scope.launch{runCatching{app.api.request("/api/calls/$target/end",obj("reason" to "ended"))}};stopSelf()}
    /**
     * Repeats the cleanup for stops that skip end(). app.call is cleared only if it still refers
     * to this instance.
     */
    override fun onDestroy(){closing=true;if(kind=="direct")app.directTelecom.ended(target);directAudio?.close();directAudio=null;recording.stop("Звонок завершён — запись сохранена");scope.cancel();room?.disconnect();room?.release();room=null;wake?.takeIf{it.isHeld}?.release();wake=null;if(app.call===this)app.call=null;stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy()}
}
