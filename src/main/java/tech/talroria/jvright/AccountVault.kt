/*
 * Keeps a password-protected key vault on the server in step with the current account's local
 * keys. unlock derives a key from the password and the server's salt, checks it against any
 * existing vault, saves it locally, then calls sync. sync merges the remote vault with the local
 * chat identity and media keys and uploads the result encrypted. Export and import move that
 * material between devices, and each suspending step rechecks that the signed-in account has not
 * changed.
 */
package tech.talroria.jvright

import com.google.gson.JsonObject
import javax.crypto.Cipher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class AccountVault(private val app:NativeApp){
    /**
     * Serializes sync so that only one merge-and-upload runs at a time.
     */
    private val lock=Mutex()
    /**
     * Written only by sync. It reports verified voice-server keys out of the servers that publish
     * a key hash, whether the chat identity key is present, and up to three missing server names.
     */
    var lastStatus = "Ключи ещё не проверены"
        private set
    /**
     * The associated data binds the ciphertext to this user. The decrypted JSON must also name the
     * same user and version 1, or require throws, so callers use this both to read the vault and
     * to prove a key is correct.
     */
    private fun decode(o:JsonObject,key:ByteArray,user:String):JsonObject{val iv=CryptoCore.unb64(o.s("iv"));val plain=CryptoCore.aes(Cipher.DECRYPT_MODE,key,iv,CryptoCore.unb64(o.s("ciphertext")),"JVRight vault v1:$user".toByteArray());return CryptoCore.parse(String(plain)).also{require(it.s("user")==user&&it.get("v").asInt==1)}}
    /**
     * With no remote vault, a fresh 16-byte salt starts a new one. Otherwise the server's salt is
     * reused, and decoding the remote vault validates the derived key before it is stored as
     * vault:<uid>.
     */
    suspend fun unlock(password:String){val user=app.uid();val r=app.api.request("/api/key-vault");val salt=if(r.isJsonNull)CryptoCore.b64(CryptoCore.random(16)) else r.asJsonObject.s("salt");val key=withContext(Dispatchers.Default){unlockKey(password,salt)};if(!r.isJsonNull){withContext(Dispatchers.Default){decode(r.asJsonObject,key,user)}};require(app.uid()==user);app.store.put("vault:$user",CryptoCore.json.toJson(obj("salt" to salt,"key" to CryptoCore.b64(key))));sync()}
    /**
     * True once unlock or import has saved a key record for the current account on this device.
     */
    fun ready()=app.store.get("vault:${app.uid()}")!=null
    /**
     * Syncs first so the exported vault record is current. Servers with no locally known media key
     * are left out, and the result carries the stored salt and key in base64.
     */
    suspend fun exportLinkedKeys():JsonObject{val user=app.uid();require(ready()){"Один раз подтвердите пароль на этом устройстве"};val identity=app.identity();sync();val vault=CryptoCore.parse(app.store.get("vault:$user")?:error("Копия ключей недоступна"));val media=JsonObject();app.api.request("/api/servers").asJsonArray.forEach{require(app.uid()==user){"Аккаунт изменился"};val id=it.asJsonObject.s("id");app.mediaKey(id)?.let{key->media.addProperty(id,key)}};require(app.uid()==user&&identity.s("user")==user){"Аккаунт изменился"};return obj("v" to 1,"user" to user).apply{add("identity",identity);add("media",media);add("vault",vault)}}
    /**
     * Requires a 32-byte key and a 16-byte salt equal to the server's, and the key must decrypt
     * the server vault. Media keys are kept only if they are 43 URL-safe base64 characters hashing
     * to media_key_hash. The key bytes are zeroed on every exit.
     */
    suspend fun importLinkedKeys(data:JsonObject){val user=app.uid();require(data.get("v").asInt==1&&data.s("user")==user);val identity=data.getAsJsonObject("identity");require(identity.s("user")==user);val vault=data.getAsJsonObject("vault");val key=CryptoCore.unb64(vault.s("key"));try{require(key.size==32&&CryptoCore.unb64(vault.s("salt")).size==16);val r=app.api.request("/api/key-vault");if(!r.isJsonNull){require(r.asJsonObject.s("salt")==vault.s("salt"));withContext(Dispatchers.Default){decode(r.asJsonObject,key,user)}};require(app.uid()==user);app.importLinkedIdentity(identity);val keys=data.getAsJsonObject("media");app.api.request("/api/key-vault/servers").asJsonArray.forEach{require(app.uid()==user){"Аккаунт изменился"};val o=it.asJsonObject;val id=o.s("id");val mk=keys.s(id);if(Regex("[A-Za-z0-9_-]{43}").matches(mk)){require(app.uid()==user);if(CryptoCore.hash(mk.toByteArray())==o.s("media_key_hash"))app.store.put("media:$user:$id",mk)}};require(app.uid()==user);app.store.put("vault:$user",vault.toString());sync()}finally{key.fill(0)}}
    // Uploads the merged vault; a revision conflict (409) is retried, up to three attempts in total.
    suspend fun sync():Unit=lock.withLock{val user=app.uid();val localWrapped=app.store.get("vault:$user")?:return;val local=CryptoCore.parse(localWrapped);val key=CryptoCore.unb64(local.s("key"));repeat(3){attempt->val r=app.api.request("/api/key-vault");val remote=if(r.isJsonNull)null else r.asJsonObject;remote?.let{require(it.s("salt")==local.s("salt")){"Откройте копию ключей паролем в профиле"}};val vault=if(remote==null)obj("v" to 1,"user" to user).also{it.add("media",JsonObject())}else withContext(Dispatchers.Default){decode(remote,key,user)};val previous=CryptoCore.json.toJson(vault);require(app.uid()==user);val localIdentity=app.store.get("identity:$user")?.let(CryptoCore::parse);val vaultIdentity=vault.get("identity")?.takeUnless{it.isJsonNull}?.asJsonObject;if(localIdentity!=null&&vaultIdentity!=null)require(CryptoCore.fingerprint(localIdentity)==CryptoCore.fingerprint(vaultIdentity)){"Ключи устройств различаются. Сохраните резервные копии"};if(localIdentity!=null)vault.add("identity",localIdentity) else if(vaultIdentity!=null){require(vaultIdentity.s("user")==user);withContext(Dispatchers.Default){CryptoCore.fingerprint(vaultIdentity)};app.api.request("/api/text-identity").takeIf{!it.isJsonNull}?.asJsonObject?.let{require(it.s("fingerprint")==CryptoCore.fingerprint(vaultIdentity))};app.trust(user,CryptoCore.fingerprint(vaultIdentity));app.store.put("identity:$user",CryptoCore.json.toJson(vaultIdentity))};val media=vault.getAsJsonObject("media");val missing=mutableListOf<String>();var known=0;var expected=0;app.api.request("/api/key-vault/servers").asJsonArray.forEach{require(app.uid()==user){"Аккаунт изменился"};val o=it.asJsonObject;val id=o.s("id");if(o.s("media_key_hash").isEmpty())return@forEach;expected++;val candidates=listOf(app.mediaKey(id),media.get(id)?.asString);val found=candidates.firstOrNull{k->k!=null&&Regex("[A-Za-z0-9_-]{43}").matches(k)&&CryptoCore.hash(k.toByteArray())==o.s("media_key_hash")};if(found==null)missing+=o.s("name") else{known++;app.store.put("media:$user:$id",found);media.addProperty(id,found)}};val hasIdentity=vault.get("identity")?.isJsonNull?.not()==true;lastStatus="Ключи голосовых серверов: $known из $expected. ${if(hasIdentity)"Ключ чатов доступен. " else "Ключ чатов пока не найден. "}${if(missing.isEmpty()&&hasIdentity)"Доступ на этом устройстве готов." else "Подключите устройство по QR-коду с устройства, где разговоры доступны. Без исходного устройства или резервной копии утраченные ключи восстановить нельзя. "}${missing.take(3).joinToString()}";require(app.uid()==user)
    // Upload is skipped when a remote vault existed and merging changed nothing. Otherwise the
    // vault is encrypted with a fresh 12-byte IV and sent with the remote revision, or 0 for a new
    // vault. A 409 on attempt 0 or 1 re-reads and re-merges, while other errors, or a 409 on
    // attempt 2, propagate.
    if(remote!=null&&CryptoCore.json.toJson(vault)==previous)return;val iv=CryptoCore.random(12);val encrypted=withContext(Dispatchers.Default){encryptVault(key,iv,vault,user)};try{app.api.request("/api/key-vault",obj("revision" to (remote?.get("revision")?.asInt ?:0),"salt" to local.s("salt"),"iv" to CryptoCore.b64(iv),"ciphertext" to CryptoCore.b64(encrypted)));return}catch(e:ApiException){if(e.status!=409||attempt==2)throw e}}}
}
