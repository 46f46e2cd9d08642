/*
 * Exposes Android features to the web layer through a Capacitor plugin: call audio routing, the
 * voice and LAN room services, a device-migration proof, WireGuard key generation, DNS lookups, a
 * SharedPreferences store, tunnel bring-up with an optional local mask relay, network diagnostics,
 * latency probes, clipboard, settings and sharing intents. Each PluginMethod reads its arguments
 * from the PluginCall and ends it with resolve or reject, and many failures come back as a
 * resolved object with an error string instead of a rejection. Blocking work such as tunnel start
 * and stop, sockets, DNS pools and the ping process runs on new threads, and some of those results
 * go back through reply. connect, vpnPermission and disconnect share maskLocal, maskSig and
 * pending: connect may start the mask client and keep the config in pending before asking for VPN
 * permission, and the callback then picks it up.
 */
package ir.tordevik.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.activity.result.ActivityResult

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.wireguard.crypto.Curve25519
import com.wireguard.crypto.KeyPair

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

import kotlin.math.abs

/**
 * پل جاوااسکریپت ↔ اندروید برای GameWatch.
 */
@CapacitorPlugin(name = "Gw")
class GwPlugin : Plugin() {
    // ── پوشش ماسک ──
    private var maskLocal = 0            // شماره پورت محلی تونل (۰ = بدون ماسک)
    /**
     * Holds mask key, host and port joined by "|". It is set only after a mask client started, so
     * a null value forces a rebuild on the next mask connect.
     */
    private var maskSig: String? = null  // امضای مقصد ماسک برای تشخیص تغییر

    /**
     * Built the first time checkOne probes port 9339, then reused for every later probe made by
     * this plugin instance.
     */
    private val scHello: ByteArray by lazy { ScHelloBuilder() }  // پیام آغازین پورت ۹۳۳۹، یک‌بار ساخته می‌شود

    /**
     * مسیر صدای تماس: اسپیکر یا گوشی/هدست.
     * وضعیت نهایی اسپیکر برگردانده می‌شود.
     */
    @PluginMethod
    fun voiceSpeaker(call: PluginCall) {
        // The elvis also covers a null that the call returns for an explicit null argument, so
        // mode is never null below.
        val mode = call.getString("mode", "auto") ?: "auto"
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            // حالت ارتباط (تماس صوتی)
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            // Assigned in exactly one of the two branches, so it is definitely set before the
            // resolve.
            val speaker: Boolean
            // Android 12 and later route through the communication-device API. Older releases use
            // the deprecated speakerphone flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val dev = am.availableCommunicationDevices
                // Returns the first currently available communication device of the given type, or
                // null.
                fun pick(want: Int): AudioDeviceInfo? = dev.firstOrNull { it.type == want }
                // نخستین دستگاه موجود از فهرست نوع‌های هدست
                val headTypes = intArrayOf()
                // The order of headTypes is a priority order: the first type that has an available
                // device wins, and head stays null when none match.
                val head = headTypes.asSequence().mapNotNull { pick(it) }.firstOrNull()
                // "speaker" forces the speaker on and one other fixed mode value forces it off.
                // Any other mode, including the default auto, turns the speaker on only when no
                // headset device was found.
                val wantSpeaker = if (mode == "speaker") true
                                  else if (mode == "") false
                                  else head == null
                // Uses the built-in speaker, or else the headset, or else the earpiece. If no such
                // device exists, the communication device is cleared so the system default
                // applies.
                val target = if (wantSpeaker) pick(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
                             else (head ?: pick(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE))
                if (target != null) am.setCommunicationDevice(target) else am.clearCommunicationDevice()
                // Reports the requested state even when no target device was found and the device
                // was only cleared.
                speaker = wantSpeaker
            } else {
                // The run block limits the deprecation suppression to the legacy calls.
                @Suppress("DEPRECATION") run {
                    // A wired headset or an active Bluetooth SCO link counts as a headset, so auto
                    // mode turns the speaker on only when neither is present.
                    val hasBt = am.isWiredHeadsetOn || am.isBluetoothScoOn
                    val wantSpeaker = if (mode == "speaker") true else if (mode == "") false else !hasBt
                    am.isSpeakerphoneOn = wantSpeaker
                    speaker = wantSpeaker
                }
            }
            call.resolve(JSObject().put("", true).put("speaker", speaker))
        } catch (e: Exception) {
            // Audio failures are resolved rather than rejected, so the caller must check the flag;
            // the error text falls back to "audio".
            call.resolve(JSObject().put("", false).put("error", e.message ?: "audio"))
        }
    }

    /** برگرداندن مسیر صدا به حالت عادی. */
    @PluginMethod
    fun voiceAudioReset(call: PluginCall) {
        // Resets routing before returning to MODE_NORMAL. Any exception is swallowed and the call
        // always resolves as successful.
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            else am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {
        }
        call.resolve(JSObject().put("", true))
    }

    /** پیوستن به اتاق LAN با نشانی و بلیت داده‌شده. */
    @PluginMethod
    fun lanGuest(call: PluginCall) {
        try {
            // A missing url or ticket is passed on as an empty string, and LanService decides what
            // to do. The room status is reported right after begin, and any thrown exception
            // becomes a rejection with its message.
            LanService.begin(context, call.getString("url") ?: "", call.getString("ticket") ?: "")
            call.resolve(LanService.status())
        } catch (e: Exception) {
            call.reject(e.message ?: "")
        }
    }
    /**
     * Reports LanService status without changing anything.
     */
    @PluginMethod
    fun lanRoomStatus(call: PluginCall) {
        call.resolve(LanService.status())
    }
    /**
     * Stops the room first, so the reported status reflects the stop.
     */
    @PluginMethod
    fun lanRoomStop(call: PluginCall) {
        LanService.stopRoom(context); call.resolve(LanService.status())
    }

    /**
     * سرویس پیش‌زمینهٔ صدا: `true` روشن و `false` خاموش می‌کند.
     */
    @PluginMethod
    fun voiceFg(call: PluginCall) {
        // A missing flag defaults to false, so calling without it stops the service.
        val on = call.getBoolean("", false) ?: false
        val ctx = context
        try {
            val i = Intent(ctx, VoiceService::class.java)
            // The platform requires a service started with startForegroundService to call
            // startForeground shortly after, or it is stopped.
            if (on) ctx.startForegroundService(i)
            else {
                // Stopping is sent as an action through startService instead of stopService, so
                // VoiceService receives it and handles its own teardown.
                i.action = "ir.tordevik.app.VOICE_STOP"
                ctx.startService(i)
            }
            call.resolve(JSObject().put("", true))
        } catch (e: Exception) {
            call.resolve(JSObject().put("", false).put("error", e.message ?: "voice"))
        }
    }

    // ── مهاجرت دستگاه: کلید مشترک Curve25519 از کلید خصوصی و کلید همتا، سپس
    // HMAC-SHA256 روی چالش با برچسب GameWatch/device-migration/v1. بافرهای کلید پاک می‌شوند. ──
    @PluginMethod
    fun sessionProof(call: PluginCall) {
        // Declared outside the try so the finally block can wipe the decoded secret on every path.
        // It starts empty, so the wipe is harmless when decoding never happened.
        var b = ByteArray(0)
        // Receives the 32-byte Curve25519 shared secret and is wiped in finally.
        val k = ByteArray(32)
        try {
            val challenge = call.getString("challenge")!!
            // The challenge must be 1 to 1200 characters. A null challenge throws at !! and an
            // out-of-range length throws at require, and both end in the generic rejection.
            require(challenge.length in 1..1200)
            b = android.util.Base64.decode(call.getString("secret")!!, android.util.Base64.NO_WRAP)
            val pubPeer = android.util.Base64.decode(call.getString("peer")!!, android.util.Base64.NO_WRAP)
            // Both keys must decode to exactly 32 bytes, the Curve25519 key size. Bad Base64 also
            // throws and ends in the rejection.
            require(b.size == 32 && pubPeer.size == 32)
            // Writes into k, at offset 0, the shared secret computed from the local private key b
            // and the peer public key.
            Curve25519.eval(k, 0, b, pubPeer)
            // A low-order peer public key yields an all-zero shared secret, so such a result is
            // refused before it can become the MAC key.
            require(k.any { it != 0.toByte() }) // کلید مشترک تمام‌صفر پذیرفته نمی‌شود
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(k, "HmacSHA256"))
            // The MAC covers the label, a colon and the challenge, encoded as US-ASCII. The peer
            // must build the same bytes; non-ASCII characters are replaced during encoding.
            val dm = mac.doFinal("GameWatch/device-migration/v1:$challenge".toByteArray(Charsets.US_ASCII))
            call.resolve(JSObject().put("proof", android.util.Base64.encodeToString(dm, android.util.Base64.NO_WRAP)))
        } catch (e: Exception) {
            // A single generic message is used whichever step failed.
            call.reject("بازیابی ورود دستگاه انجام نشد.")
        } finally {
            // Wipes both key buffers on success and failure.
            k.fill(0); b.fill(0)
        }
    }

    // ── ساخت جفت‌کلید WireGuard ──
    @PluginMethod
    fun keypair(call: PluginCall) {
        try {
            // Generates a fresh random private key and derives its public key.
            val k = KeyPair()
            call.resolve(JSObject().put("private", k.privateKey.toBase64()).put("public", k.publicKey.toBase64()))
        } catch (e: Exception) {
            call.reject("ساخت کلید نشد: ${e.message ?: ""}")
        }
    }

    // ── حل نام با DNS سامانه؛ فقط نشانی‌های IPv4 ──
    @PluginMethod
    fun resolve(call: PluginCall) {
        // Trimmed first, so a host of spaces counts as blank and yields an empty list without a
        // lookup.
        val host = call.getString("host")?.trim()
        val arr = JSArray()
        if (!host.isNullOrBlank()) {
            try {
                // getAllByName may return IPv6 addresses too; only IPv4 ones are kept.
                for (a in InetAddress.getAllByName(host)) {
                    if (a is Inet4Address) arr.put(a.hostAddress)
                }
            } catch (_: Exception) {
                // نامعلوم/خطای موقت ⇒ فهرست خالی
            }
            // Lookup failures and a blank host both resolve with the same empty array, so the
            // caller cannot tell them apart.
            call.resolve(JSObject().put("", arr))
            return
        }
        call.resolve(JSObject().put("", arr))
    }

    /**
     * حل هم‌زمان چند نام در یک فراخوان، با استخری از نخ‌های daemon و بودجهٔ زمانی.
     * نام‌هایی که در بودجه حل نشوند رها می‌شوند؛ فقط نشانی‌های IPv4.
     */
    @PluginMethod
    fun resolveMany(call: PluginCall) {
        val hosts = call.getArray("hosts")
        // Defaults to 4000 ms and is clamped to 500..15000; for example, 20000 becomes 15000 and
        // 100 becomes 500.
        val budgetMs = (call.getInt("budgetMs") ?: 4000).toLong().coerceIn(500, 15000)
        val map = JSObject()
        // Keeps the first occurrence of each trimmed, non-empty name in input order.
        val uniq = ArrayList<String>()
        hosts?.let {
            for (i in 0 until it.length()) {
                val h = (it.optString(i) ?: "").trim()
                if (h.isNotEmpty() && !uniq.contains(h)) uniq.add(h)
            }
        }
        // Returns early because a fixed thread pool cannot be created with zero threads.
        if (uniq.isEmpty()) {
            call.resolve(JSObject().put("map", map)); return
        }
        // A concurrent map, because lookups write from pool threads. A lookup that keeps running
        // after the budget can still write while the results are being read.
        val results = java.util.concurrent.ConcurrentHashMap<String, List<String>>()
        // Uses at most 16 threads, one per name when there are fewer. Daemon threads do not keep
        // the process alive if a lookup blocks.
        val pool = java.util.concurrent.Executors.newFixedThreadPool(
            minOf(16, uniq.size)
        ) { r -> Thread(r, "gw-dns").apply { isDaemon = true } }
        try {
            val jobs = uniq.map { h ->
                java.util.concurrent.Callable<Void?> {
                    try {
                        val ips = ArrayList<String>()
                        for (a in InetAddress.getAllByName(h)) {
                            if (a is Inet4Address) a.hostAddress?.let { ips.add(it) }
                        }
                        // A name with no IPv4 address is left out of the results, the same as a
                        // failed one.
                        if (ips.isNotEmpty()) results[h] = ips
                    } catch (_: Exception) {
                        // خطای یک نام فقط همان نام را حذف می‌کند
                    }
                    null
                }
            }
            // موعددار: پس از بودجه هر چه حل شده برگردانده می‌شود
            pool.invokeAll(jobs, budgetMs, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
        } finally {
            // نخ‌های باقی‌مانده فوراً متوقف می‌شوند
            pool.shutdownNow()
        }
        // The returned map holds only names that resolved in time; a missing name means failure or
        // timeout.
        for ((h, ips) in results) {
            val a = JSArray(); for (ip in ips) a.put(ip)
            map.put(h, a)
        }
        call.resolve(JSObject().put("map", map))
    }

    // ── گاوصندوق: پری‌فرنس خصوصی برنامه ──
    private fun vault(): SharedPreferences = context.getSharedPreferences("gw_vault", Context.MODE_PRIVATE)

    // ── get/set مستقیم (بدون رمزنگاری) ──
    @PluginMethod
    fun vaultGet(call: PluginCall) {
        val key = call.getString("key")
        // A missing or blank key resolves with a null value instead of rejecting.
        if (key.isNullOrBlank()) { call.resolve(JSObject().put("value", null as String?)); return }
        call.resolve(JSObject().put("value", vault().getString(key, null)))
    }

    @PluginMethod
    fun vaultSet(call: PluginCall) {
        val key = call.getString("key")
        val value = call.getString("value") ?: ""
        if (key.isNullOrBlank()) { call.resolve(JSObject().put("", false)); return }
        // A missing value is stored as an empty string. commit writes synchronously and returns
        // whether it was saved.
        val ok = vault().edit().putString(key, value).commit()
        call.resolve(JSObject().put("", ok))
    }

    // ── ذخیرهٔ نشست: مالک، توکن و جفت‌کلید در گاوصندوق ──
    @PluginMethod
    fun saveSession(call: PluginCall) {
        // The owner argument is read into phone and stored as the session owner.
        val phone = call.getString("owner")
        val token = call.getString("token")
        val keys = call.getObject("keys")
        // Rejects unless the owner, the token, a keys object and both non-blank key strings are
        // all present.
        if (phone.isNullOrBlank() || token.isNullOrBlank() || keys == null ||
            keys.optString("private").isBlank() || keys.optString("public").isBlank()) {
            call.reject("Incomplete session"); return
        }
        // All entries go through one editor and one commit, so they are saved together or the call
        // is rejected.
        val ok = vault().edit()
            .putString("token", token)
            .putString("", phone)
            .putString("", JSObject().put("private", keys.optString("private"))
                .put("public", keys.optString("public")).toString())
            // جفت‌کلید به نام مالک هم نگه داشته می‌شود
            .putString("" + phone, JSObject().put("private", keys.optString("private"))
                .put("public", keys.optString("public")).toString())
            .commit()
        if (ok) call.resolve() else call.reject("Could not save session")
    }

    @PluginMethod
    fun vaultDel(call: PluginCall) {
        val key = call.getString("key")
        // A blank key is reported as failure without touching storage.
        if (key.isNullOrBlank()) { call.resolve(JSObject().put("", false)); return }
        val ok = vault().edit().remove(key).commit()
        call.resolve(JSObject().put("", ok))
    }

    // ── تونل ──
    @PluginMethod
    fun connect(call: PluginCall) {
        // var because mask transport rewrites the Endpoint lines before bring-up.
        var conf = call.getString("conf")
        if (conf.isNullOrBlank()) { call.reject("کانفیگ خالیه"); return }
        // ── رسانهٔ «ماسک»: تونل به‌جای endpoint اصلی به پورت محلی کلاینت ماسک وصل می‌شود ──
        if (call.getString("transport") == "mask") {
            val mKey = call.getString("maskKey") ?: ""
            val ep = call.getString("endpoint") ?: ""
            // Splits at the last colon; "host:51820" gives host "host" and port 51820. With no
            // colon the host is empty and the port 0, so no mask client starts.
            val eHost = ep.substringBeforeLast(':', "")
            val ePort = ep.substringAfterLast(':', "").toIntOrNull() ?: 0
            // کلاینت ماسک فقط وقتی مقصد یا کلید عوض شده یا بالا نیست دوباره ساخته می‌شود
            val sig = "$mKey|$eHost|$ePort"
            // Rebuilds the mask client only when key, host or port changed, or when no local port
            // is active.
            if (sig != maskSig || maskLocal <= 0) {
                // The old client is stopped first, so only one mask client runs at a time.
                MaskClient.stop()
                // Starts only with a non-blank key and host and a positive port. Otherwise the
                // local port is 0.
                val local = if (mKey.isNotBlank() && eHost.isNotBlank() && ePort > 0)
                    MaskClient.start(mKey, eHost, ePort, SocketProtector)
                else 0
                // The signature is kept only on a positive local port, so a failed start is
                // retried on the next connect.
                maskSig = if (local > 0) sig else null
                maskLocal = local
            }
            // With no local relay port the call resolves as failed before any VPN permission is
            // asked.
            if (maskLocal == 0) {
                call.resolve(JSObject().put("", false)
                    .put("error", "پوششِ این سرور بالا نیامد"))
                return
            }
            // Multiline mode rewrites every line that starts exactly with "Endpoint = " to point
            // at the loopback relay port.
            conf = conf.replace(Regex("(?m)^Endpoint = .*$"), "Endpoint = 127.0.0.1:$maskLocal")
        } else {
            // انتخاب UDP: هر پوشش مانده برچیده می‌شود.
            MaskClient.stop(); maskSig = null; maskLocal = 0
        }
        // prepare returns an Intent when the user must still grant VPN consent, and null when it
        // was already granted.
        val need = VpnService.prepare(context)
        if (need != null) {
            // The config is kept in pending because the activity callback receives only the call
            // and the result.
            pending = conf
            // The callback name must match the @ActivityCallback method below.
            startActivityForResult(call, need, "vpnPermission")
            return
        }
        bringUp(call, conf)
    }

    @ActivityCallback
    private fun vpnPermission(call: PluginCall?, result: ActivityResult) {
        // Without the original call there is nothing to resolve, so pending is left as it is.
        if (call == null) return
        val conf = pending
        // Cleared before use, so a config from one request cannot be brought up by a later
        // callback.
        pending = null
        // Denial, cancellation or a missing stashed config resolve as failed with a permission
        // error.
        if (result.resultCode == Activity.RESULT_OK && conf != null) bringUp(call, conf)
        else call.resolve(JSObject().put("", false).put("error", "اجازه\u200cی VPN داده نشد"))
    }

    private var pending: String? = null

    /**
     * Runs TunnelCore.up off the calling thread. On success it shows the tunnel notice and
     * resolves with the lastDropped entries; on failure it logs and resolves with the error.
     */
    private fun bringUp(call: PluginCall, conf: String) {
        Thread {
            val r = TunnelCore.up(context, conf)
            if (r.isSuccess) {
                TunnelService.showNotice(context)
                val drop = JSArray(); for (d in TunnelCore.lastDropped) drop.put(d)
                call.resolve(JSObject().put("", true).put("dropped", drop))
            }
            r.exceptionOrNull()?.let { e ->
                Log.e("GameWatchTunnel", "شکست اتصال", e)
                // If the exception has no message, the class name plus a fixed suffix is reported.
                call.resolve(JSObject().put("", false).put("error", e.message ?: e.javaClass.simpleName + " بدون پیام"))
            }
        }.start()
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        // The mask relay and its remembered state are cleared at once, and the tunnel teardown
        // runs on a new thread.
        MaskClient.stop(); maskSig = null; maskLocal = 0
        // The notice is hidden only after TunnelCore.down returns, and then the call resolves as
        // successful.
        Thread { TunnelCore.down(context); TunnelService.hideNotice(context); call.resolve(JSObject().put("", true)) }.start()
    }

    /** سن آخرین هندشیک برحسب ثانیه. */
    @PluginMethod
    fun reportHandshake(call: PluginCall) {
        // The handshake age is read off the calling thread and returned through reply.
        Thread {
            reply(call, JSObject()
                .put("seconds", TunnelCore.handshakeAgeSec(context)))
        }.start()
    }

    @PluginMethod
    fun status(call: PluginCall) {
        Thread {
            // stats returns receive first and transmit second; the destructuring keeps that order.
            val (rx, tx) = TunnelCore.stats(context)
            call.resolve(JSObject().put("", TunnelCore.isUp()).put("", tx).put("", rx))
        }.start()
    }

    /**
     * گزارش وضعیت شبکه و تونل (لاکدان، DNS هر شبکه، DNS خصوصی، باتری). هر بخش
     * جداگانه best-effort است تا شکست یکی بقیه را خراب نکند.
     */
    @PluginMethod
    fun netInfo(call: PluginCall) {
        // Builds the report on a new thread and returns it through reply.
        Thread {
            val out = JSObject()
            out.put("sdk", Build.VERSION.SDK_INT)
            out.put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            // لاکدان/همیشه‌روشن از سرویس VPN در حال اجرا
            TunnelCore.vpnServiceOrNull()?.let { svc ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) runCatching {
                    // Lockdown and always-on flags exist from Android 10. runCatching skips them
                    // if reading throws.
                    out.put("lockdown", svc.isLockdownEnabled)
                    out.put("alwaysOn", svc.isAlwaysOn)
                }
            }
            // The whole network section shares one runCatching, so an exception partway through
            // leaves out nets and the later flag.
            runCatching {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
                // DNS هر شبکهٔ زیرساخت اینترنت‌دار (غیر VPN)
                val nets = JSArray()
                for (net in cm.allNetworks) {
                    val nc = cm.getNetworkCapabilities(net) ?: continue
                    // The tunnel's own network is skipped, so only underlying networks are listed.
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue // خودِ تونل
                    if (!nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
                    val lp = cm.getLinkProperties(net) ?: continue
                    val e = JSObject()
                    e.put("type", when {
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cell"
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ""
                        else -> "other"
                    })
                    // Each DNS server address is listed; one without a host address string is
                    // skipped.
                    val dns = JSArray(); for (d in lp.dnsServers) d.hostAddress?.let { dns.put(it) }
                    e.put("dns", dns)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        e.put("privateDnsActive", lp.isPrivateDnsActive)
                        lp.privateDnsServerName?.let { e.put("privateDns", it) }
                        // نخستین شبکه در سطح بالا هم بازتاب داده می‌شود
                        if (!out.has("privateDnsActive")) {
                            out.put("privateDnsActive", lp.isPrivateDnsActive)
                            lp.privateDnsServerName?.let { out.put("privateDns", it) }
                        }
                    }
                    nets.put(e)
                }
                out.put("nets", nets)
                val act = cm.activeNetwork
                val nc = act?.let { cm.getNetworkCapabilities(it) }
                // آیا شبکهٔ فعال VPN است
                out.put("", nc?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true)
            }
            // The included and dropped lists, heal count, MTU and foreground flag are TunnelCore's
            // last recorded values and are read without locking.
            val inc = JSArray(); for (s in TunnelCore.lastIncluded) inc.put(s)
            out.put("included", inc)
            val drp = JSArray(); for (s in TunnelCore.lastDropped) drp.put(s)
            out.put("dropped", drp)
            out.put("heals", TunnelCore.heals)
            out.put("", TunnelCore.lastMtu)
            out.put("", TunnelCore.foreground)
            out.put("hsAge", TunnelCore.handshakeAgeSec(context))
            out.put("", TunnelCore.isUp())
            // آیا برنامه از بهینه‌سازی مصرف باتری مستثناست
            val pm = context.getSystemService(Context.POWER_SERVICE)
                as? PowerManager
            // A missing PowerManager or an exception both report false.
            val batt = runCatching {
                pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
            }.getOrDefault(false)
            out.put("batt", batt)
            reply(call, out)
        }.start()
    }

    /**
     * خودآزمایی اتصال برای تا ۱۶ هدف «host:port» (پورت پیش‌فرض 443): حل نام، پرس‌وجوی
     * خام DNS، اتصال TCP و در صورت نیاز TLS یا پیام آغازین پورت ۹۳۳۹.
     */
    @PluginMethod
    fun selfTest(call: PluginCall) {
        val targets = call.getArray("targets")
        val tlsDns = (call.getString("dns") ?: "1.1.1.1").trim()
        val budgetMs = (call.getInt("budgetMs") ?: 7000).toLong().coerceIn(1000, 15000)
        // اهداف یکتا به‌صورت (هاست، پورت)
        val targs = ArrayList<Pair<String, Int>>()
        targets?.let {
            // Only the first 16 entries are read; further targets are ignored.
            for (i in 0 until minOf(it.length(), 16)) {
                val t = (it.optString(i) ?: "").trim()
                if (t.isNotEmpty()) {
                    // Splits at the last colon. "h:9339" gives ("h", 9339), "h:x" gives ("h",
                    // 443), and a string with no colon or only a leading colon is kept whole as
                    // the host with port 443.
                    val cut = t.lastIndexOf(':')  // «host:port»
                    val host = if (cut > 0) t.substring(0, cut) else t
                    val port = if (cut > 0) t.substring(cut + 1).toIntOrNull() ?: 443 else 443
                    // Duplicate host and port pairs are tested once.
                    if (targs.none { it.first == host && it.second == port }) targs.add(host to port)
                }
            }
        }
        Thread {
            // Keyed by target index, so the output keeps the input order whatever order the jobs
            // finish in.
            val results = java.util.concurrent.ConcurrentHashMap<Int, JSObject>()
            if (targs.isNotEmpty()) {
                // Uses at most 8 threads. The pool is created only for a non-empty list, because
                // zero threads is not allowed.
                val pool = java.util.concurrent.Executors.newFixedThreadPool(
                    minOf(8, targs.size)
                ) { r -> Thread(r, "gw-self").apply { isDaemon = true } }
                try {
                    val jobs = targs.mapIndexed { idx, tp ->
                        java.util.concurrent.Callable<Void?> {
                            results[idx] = checkOne(tp.first, tp.second, tlsDns); null
                        }
                    }
                    // Waits at most the budget, then unfinished checks are cancelled and
                    // shutdownNow interrupts their threads.
                    pool.invokeAll(jobs, budgetMs, TimeUnit.MILLISECONDS)
                } catch (_: Exception) {
                } finally {
                    pool.shutdownNow()
                }
            }
            val out = JSArray()
            // A target with no result in time gets an entry with only host, port and a timeout
            // flag.
            targs.forEachIndexed { idx, tp ->
                out.put(results[idx] ?: JSObject()
                    .put("host", tp.first).put("port", tp.second).put("timeout", true))
            }
            reply(call, JSObject().put("results", out))
        }.start()
    }

    /**
     * آزمون یک (هاست، پورت):
     *   ۱) حل نام با DNS سامانه و زمان آن؛
     *   ۲) پرس‌وجوی خام A روی DNS داده‌شده؛
     *   ۳) اتصال TCP به نخستین نشانی؛
     *   ۴) روی 443 هندشیک TLS، روی 9339 ارسال پیام آغازین و خواندن سرآیند ۷ بایتی پاسخ.
     */
    private fun checkOne(host: String, port: Int, tlsDns: String): JSObject {
        // Error key for the handshake stage. The catch changes it when the failure happened
        // earlier or on a TLS port.
        var errKey = "scErr"
        val o = JSObject().put("host", host).put("port", port)
        val ips = ArrayList<String>()
        val aStart = System.nanoTime()
        try {
            // Only IPv4 addresses are kept, and at most 6 are listed.
            for (a in InetAddress.getAllByName(host))
                if (a is Inet4Address) a.hostAddress?.let { ips.add(it) }
            o.put("", JSArray().also { arr -> ips.take(6).forEach { arr.put(it) } })
        } catch (e: Exception) { o.put("", e.javaClass.simpleName) }
        // Elapsed lookup time in milliseconds, recorded on success and failure.
        o.put("", (System.nanoTime() - aStart) / 1_000_000)
        val raw: List<String> = try {
            // Raw A query to the given DNS server with a 2500 ms limit. A failure is recorded as
            // its class name under rawErr.
            MiniDns.queryA(host, tlsDns, 2500)
        } catch (e: Exception) {
            o.put("rawErr", e.javaClass.simpleName)
            emptyList()
        }
        if (raw.isNotEmpty()) o.put("raw", JSArray().also { arr -> raw.take(6).forEach { arr.put(it) } })
        // The first system-resolved address is preferred, then the first raw one. With neither,
        // the object returns before any TCP attempt.
        val ip = ips.firstOrNull() ?: raw.firstOrNull() ?: return o
        o.put("", ip)
        val sock = Socket()
        try {
            val t0 = System.nanoTime()
            // The connect attempt waits up to 3000 ms, and its time is recorded only when it
            // succeeds.
            sock.connect(InetSocketAddress(ip, port), 3000)
            o.put("tcp", (System.nanoTime() - t0) / 1_000_000)
            // Reads wait up to 4000 ms, bounding both the TLS handshake and the 9339 reply.
            sock.soTimeout = 4000
            val t1 = System.nanoTime()
            if (port == 443) {
                val ssl = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(sock, host, port, true) as SSLSocket
                ssl.soTimeout = 4000
                ssl.startHandshake()
                o.put("tls", (System.nanoTime() - t1) / 1_000_000)
                runCatching { ssl.close() }
            } else if (port == 9339) {
                // For port 9339, the handshake time covers sending the hello and receiving the
                // full 7-byte reply header.
                sock.getOutputStream().write(scHello)
                val buf = ByteArray(7)
                val ins = sock.getInputStream()
                var got = 0
                // read can return fewer bytes than asked, so it loops until 7 bytes arrive or the
                // stream ends.
                while (got < 7) {
                    val n = ins.read(buf, got, 7 - got)
                    if (n < 0) break
                    got += n
                }
                if (got == 7) {
                    // دو بایت نخست سرآیند: نوع پیام پاسخ
                    o.put("", ((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff))
                    o.put("", (System.nanoTime() - t1) / 1_000_000)
                } else {
                    // The stream ended before 7 bytes arrived.
                    o.put("scErr", "eof")
                }
            }
        } catch (e: Exception) {
            // Without a tcp time the failure is a connect error. After connecting, a port other
            // than 9339 records tlsErr, and 9339 keeps scErr. The text is cut to 80 characters.
            if (!o.has("tcp")) errKey = "tcpErr"
            else if (port != 9339) errKey = "tlsErr"
            o.put(errKey, "${e.javaClass.simpleName} ${e.message ?: ""}".take(80))
        } finally {
            // Closes the plain socket on every path; after a TLS close this second close does
            // nothing harmful.
            runCatching { sock.close() }
        }
        return o
    }

    /** فقط هستهٔ wireguard در دسترس است. */
    @PluginMethod
    fun coreAvailable(call: PluginCall) {
        // True only for "wireguard", which is also the default kind.
        val kind = call.getString("kind") ?: "wireguard"
        call.resolve(JSObject().put("value", kind == "wireguard"))
    }

    /**
     * زمان اتصال TCP به «host:port» (پورت پیش‌فرض 443) برحسب میلی‌ثانیه؛ در شکست null.
     */
    @PluginMethod
    fun ping(call: PluginCall) {
        val host = call.getString("host") ?: ""
        // A blank host resolves with a null time at once, without starting a thread.
        if (host.isBlank()) { call.resolve(JSObject().put("", null as Int?)); return }
        Thread {
            var ms: Long? = null
            try {
                // Splits on every colon. A port that is not a number throws, which is caught and
                // reported as a null time.
                val parts = host.split(":")
                val addr = InetSocketAddress(parts[0], if (parts.size > 1) parts[1].toInt() else 443)
                // use closes the socket even when connect throws.
                Socket().use { s ->
                    val t0 = System.nanoTime()
                    s.connect(addr, 3000)
                    ms = (System.nanoTime() - t0) / 1_000_000
                }
            } catch (_: Exception) {
            }
            // ms stays null after any failure, including a timeout after 3000 ms.
            call.resolve(JSObject().put("", ms))
        }.start()
    }

    @PluginMethod
    fun clipRead(call: PluginCall) {
        // کلیپ‌بورد روی نخ رابط خوانده می‌شود
        val ui = activity
        // Resolves with the first clip item coerced to text. A missing clip, an empty clip or an
        // exception gives an empty string.
        val read = {
            val text = runCatching {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
            }.getOrNull() ?: ""
            call.resolve(JSObject().put("value", text))
        }
        // Runs on the UI thread when an Activity is attached, otherwise directly on the calling
        // thread.
        if (ui != null) ui.runOnUiThread { read() } else read()
    }

    @PluginMethod
    fun clipWrite(call: PluginCall) {
        val text = call.getString("text") ?: ""
        val ui = activity
        // Writes plain text labelled GameWatch and resolves false if the clipboard call throws.
        val write = {
            val ok = runCatching {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("GameWatch", text)); true
            }.getOrDefault(false)
            call.resolve(JSObject().put("", ok))
        }
        if (ui != null) ui.runOnUiThread { write() } else write()
    }

    /** برنامه را به پس‌زمینه می‌برد، بی‌آن‌که Activity بسته شود. */
    @PluginMethod
    fun moveToBackground(call: PluginCall) {
        // true moves the whole task back even when this Activity is not the task root. Without an
        // Activity nothing happens, but the call still resolves.
        activity?.moveTaskToBack(true)
        call.resolve()
    }

    @PluginMethod
    fun platform(call: PluginCall) = call.resolve(JSObject().put("value", "android"))

    @PluginMethod
    fun version(call: PluginCall) {
        // Reads this package's own versionName, which may be null.
        val v = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        call.resolve(JSObject().put("value", v))
    }

    @PluginMethod
    fun openUrl(call: PluginCall) {
        val url = call.getString("url")
        // Only a null URL is rejected. Any other string is parsed and handed to the system.
        if (url == null) { call.reject("آدرس خالیه"); return }
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // NEW_TASK lets the intent start from the plugin context, which may not be an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(i)
        } catch (_: ActivityNotFoundException) { call.reject("برنامه‌ای برای این آدرس نیست"); return }
        call.resolve()
    }

    @PluginMethod
    fun installedApps(call: PluginCall) {
        // Lists installed applications with their labels; on newer Android versions the list is
        // limited by package visibility rules.
        val pm = context.packageManager
        val arr = JSArray()
        for (app in pm.getInstalledApplications(0)) {
            arr.put(JSObject().put("package", app.packageName).put("name", pm.getApplicationLabel(app).toString()))
        }
        call.resolve(JSObject().put("apps", arr))
    }

    /**
     * سنجش تأخیر، لرزش و افت بسته تا یک میزبان. اگر ICMP خواسته شده و از مسیر VPN نیست،
     * نخست ping سامانه امتحان می‌شود؛ در غیر این صورت یا در شکست آن، اتصال‌های TCP.
     */
    @PluginMethod
    fun probe(call: PluginCall) {
        val host = call.getString("host") ?: ""
        // samples is clamped to 1..10 with default 4, and the timeout to 300..8000 ms with default
        // 2500.
        val samples = (call.getInt("samples") ?: 4).coerceIn(1, 10)
        val timeoutMs = (call.getInt("timeout") ?: 2500).coerceIn(300, 8000)
        val viaVpn = call.getBoolean("") ?: false
        val preferIcmp = call.getBoolean("icmp") ?: false
        Thread {
            // ICMP is used only when asked for and not bound to the VPN; a null ICMP result falls
            // back to TCP measurement.
            val r = (if (preferIcmp && !viaVpn) icmpProbe(host, samples, timeoutMs)
                     else null) ?: measure(host, samples, timeoutMs, viaVpn)
            reply(call, r)
        }.start()
    }

    /** سنجش با برنامهٔ ping سامانه؛ در هر شکست یا نبود پاسخ null. */
    private fun icmpProbe(host: String, samples: Int, timeoutMs: Int): JSObject? = runCatching {
        var h = host
        // Strips a trailing ":port" only when the last colon comes after any "]", so the address
        // part stays as given.
        val cut = host.lastIndexOf(':')
        if (cut > 0 && host.indexOf(']') < cut) h = host.substring(0, cut)
        val ip = h.trim(*charArrayOf())
        // A host that does not match the address pattern returns null, so TCP measurement is used
        // instead.
        if (ip.isBlank() || !Regex("").matches(ip)) return@runCatching null
        // ICMP sends 2 to 5 probes even when fewer or more samples were asked for.
        val cnt = samples.coerceIn(2, 5)
        // The per-reply wait is the timeout rounded up to whole seconds and clamped to 1..5; 2500
        // ms gives 3.
        val w = ((timeoutMs + 999) / 1000).coerceIn(1, 5)
        // The command line carries the probe count, a 0.3 interval value and the wait w before the
        // address; stderr is merged into the read output.
        val proc = ProcessBuilder("ping", "", "", cnt.toString(), "", "0.3", "", w.toString(), ip)
            .redirectErrorStream(true).start()
        // Waits cnt×0.3 + w + 3 seconds, truncated, plus one; cnt 4 and w 3 give 7.2, so 8
        // seconds. A process still running then is destroyed and null is returned.
        if (!proc.waitFor((cnt * 0.3 + w + 3).toLong() + 1L, TimeUnit.SECONDS)) {
            proc.destroy()
            return@runCatching null
        }
        val text = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8), 8192).readText()
        // Takes every "time=" or "time<" number in the output; no matches returns null.
        val times = Regex("time[=<]([0-9.]+)").findAll(text).map { it.groupValues[1].toDouble() }.toList()
        if (times.isEmpty()) return@runCatching null
        var jit = 0.0
        // Jitter is the mean absolute difference between consecutive reply times.
        for (i in 1 until times.size) jit += abs(times[i] - times[i - 1])
        // ping is the fastest reply, rounded and at least 1 ms. loss is integer percent; 4 probes
        // with 3 replies give 25.
        JSObject().put("", true)
            .put("ping", maxOf(1L, Math.round(times.minOrNull() ?: 0.0)).toInt())
            .put("jitter", if (times.size > 1) Math.round(jit / (times.size - 1)).toInt() else 0)
            .put("loss", (cnt - times.size) * 100 / cnt)
            .put("via", "icmp")
    }.getOrNull()

    /** نخستین شبکهٔ VPN موجود، یا null. */
    private fun vpnNetwork(): Network? = runCatching {
        // Exceptions while querying networks give null, the same as having no VPN network.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }.getOrNull()

    /** سنجش با اتصال‌های TCP پیاپی؛ در حالت vpn سوکت‌ها به شبکهٔ VPN بسته می‌شوند. */
    private fun measure(host: String, samples: Int, timeoutMs: Int, vpn: Boolean = false): JSObject {
        // Template for failure results, with full loss and zero times.
        val fail = JSObject().put("", false).put("ping", 0).put("jitter", 0).put("loss", 100)
        if (host.isBlank()) return fail
        // VPN mode without a VPN network fails at once, before any socket is opened.
        val net = if (vpn) vpnNetwork() ?: return fail.put("err", "") else null
        // Same host:port rule as icmpProbe; a missing or non-numeric port keeps 443.
        val cut = host.lastIndexOf(':')
        var port = 443
        val h: String
        if (cut > 0 && host.indexOf(']') < cut) {
            h = host.substring(0, cut).trim(*charArrayOf())
            host.substring(cut + 1).toIntOrNull()?.let { port = it }
        } else {
            h = host.trim(*charArrayOf())
        }
        // اتصال گرم‌کننده؛ نتیجه‌اش شمرده نمی‌شود
        runCatching {
            // The name lookup runs inside the timed section below, so this untimed attempt fills
            // the lookup cache first. Its failure is ignored.
            Socket().use { s ->
                net?.bindSocket(s)
                s.connect(InetSocketAddress(h, port), timeoutMs)
            }
        }
        val times = ArrayList<Long>()
        var tried = 0
        for (i in 0 until samples) {
            tried++
            var s: Socket? = null
            try {
                s = Socket()
                net?.bindSocket(s)
                val t0 = System.nanoTime()
                s.connect(InetSocketAddress(h, port), timeoutMs)
                times.add((System.nanoTime() - t0) / 1_000_000)
            } catch (_: Exception) {
                // دو شکست بدون هیچ موفقیت ⇒ توقف
                if (times.isEmpty() && tried >= 2) break
            } finally {
                try { s?.close() } catch (_: Exception) {}
            }
            // Pauses 60 ms between samples, but not after the last.
            if (i < samples - 1) {
                try { Thread.sleep(60L) } catch (_: Exception) {}
            }
        }
        // Loss counts only attempted samples; 4 tries with 3 successes give 25.
        val loss = (tried - times.size) * 100 / tried.coerceAtLeast(1)
        if (times.isEmpty()) return fail.put("loss", 100)
        // ping is the fastest connect time.
        val best = times.sorted()[0]
        var jit = 0L
        for (i in 1 until times.size) jit += abs(times[i] - times[i - 1])
        // Integer mean of the absolute differences between consecutive connect times; one sample
        // gives 0.
        val jitter = if (times.size > 1) jit / (times.size - 1) else 0L
        return JSObject().put("", true).put("ping", best.toInt()).put("jitter", jitter.toInt()).put("loss", loss)
    }

    /** بازکردن صفحهٔ تنظیمات مربوط؛ گزینه‌ها به‌ترتیب امتحان می‌شوند. */
    @PluginMethod
    fun openSettings(call: PluginCall) {
        val pkg = context.packageName
        val details = Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:$pkg"))
        // Each kind lists intents from most specific to most general. An unknown or missing kind
        // opens this app's details page.
        val ok = when (call.getString("kind")) {
            "battery" -> tryStart(
                Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS").setData(Uri.parse("package:$pkg")),
                Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
                details)
            "privdns" -> tryStart(Intent("android.settings.PRIVATE_DNS_SETTINGS"),
                Intent("android.settings.WIRELESS_SETTINGS"), Intent("android.settings.SETTINGS"))
            "notifications" -> tryStart(
                Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", pkg),
                details)
            "alwayson" -> tryStart(Intent("android.settings.VPN_SETTINGS"),
                Intent("android.net.vpn.SETTINGS"), Intent("android.settings.SETTINGS"))
            else -> tryStart(details)
        }
        call.resolve(JSObject().put("", ok))
    }

    /**
     * Tries the intents in order and stops at the first one that starts. It returns false only
     * when every one throws.
     */
    private fun tryStart(vararg options: Intent): Boolean {
        for (i in options) {
            try {
                // NEW_TASK is added to each intent in place, because the plugin context may not be
                // an Activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
                return true
            } catch (_: Exception) {
            }
        }
        return false
    }

    @PluginMethod
    fun batteryOk(call: PluginCall) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        var ok = false
        if (pm != null) {
            try {
                // A missing PowerManager or an exception both leave ok false.
                ok = pm.isIgnoringBatteryOptimizations(context.packageName)
            } catch (_: Exception) {
            }
        }
        call.resolve(JSObject().put("value", ok))
    }

    @PluginMethod
    fun share(call: PluginCall) {
        val text = call.getString("text") ?: ""
        val title = call.getString("title") ?: ""
        // Sends plain text with the title as subject.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, title)
        // The chooser uses the same title. The result tells only whether the chooser opened, not
        // whether anything was shared.
        call.resolve(JSObject().put("", tryStart(Intent.createChooser(send, title))))
    }

    /** پاسخ روی نخ رابط، اگر Activity در دسترس باشد. */
    private fun reply(call: PluginCall, data: JSObject) {
        val ui = activity
        // Without an Activity it resolves on the calling thread.
        if (ui != null) ui.runOnUiThread { call.resolve(data) } else call.resolve(data)
    }
}
