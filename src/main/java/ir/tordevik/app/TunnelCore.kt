package ir.tordevik.app

import android.content.Context
import android.net.VpnService
import android.os.SystemClock
import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream

/**
 * تونل وایرگارد از طریق GoBackend: بالا/پایین آوردن، بازبرقراری خودکار پس از افتادن،
 * و هرس اپ‌های داخل تونل (IncludedApplications) به اپ‌های نصب‌شده.
 */
object TunnelCore {
    private const val TAG = "GameWatchTunnel"

    @Volatile private var appCtx: Context? = null
    private var backend: Backend? = null
    private var current: GwTunnel? = null

    /** آخرین کانفیگِ بالا آمده — برای بازبرقراری خودکار بدون مداخلهٔ کاربر. */
    @Volatile private var lastConf: String? = null
    /** تونل بنا به «خواستِ کاربر» روشن است. */
    @Volatile private var userWantsOn: Boolean = false
    /** در حالِ قطعِ عمدیِ خودمان؛ onDown بازبرقراری نکند. */
    @Volatile private var cycling: Boolean = false
    /** لحظهٔ آخرین قطعِ خودمان (برای مهلت پیش از بالا آمدنِ دوباره). */
    @Volatile private var lastDownAt: Long = 0L
    /** زمان بازبرقراری‌های اخیر (کنترل سقفِ پشت‌سرهم برای جلوگیری از حلقه). */
    private val healTimes = ArrayDeque<Long>()
    private const val SETTLE_MS = 1000L  // مهلت پس از آخرین قطع، پیش از بالا آوردنِ دوباره

    /** کارهای بک‌اند سریالی اجرا می‌شوند. */
    private val lock = Any()

    private fun backend(ctx: Context): Backend =
        backend ?: GoBackend(ctx.applicationContext).also { backend = it }

    class GwTunnel(private val tunnelName: String) : Tunnel {
        @Volatile var lastState: Tunnel.State = Tunnel.State.DOWN
        override fun getName(): String = tunnelName
        override fun onStateChange(newState: Tunnel.State) {
            lastState = newState
            Log.i(TAG, "وضعیت تونل: $newState")
            if (newState == Tunnel.State.DOWN) onDown()   // بازبرقراری فقط وقتی تونل واقعاً افتاد
        }
    }

    /** بازبرقراری خودکار بعد از افتادنِ تونل. سقف پشت‌سرهم + مهلت. */
    private fun onDown() {
        if (cycling || !userWantsOn) return
        val ctx = appCtx ?: return
        val conf = lastConf ?: return
        synchronized(healTimes) {
            val now = SystemClock.elapsedRealtime()
            // Sliding two-minute window: timestamps older than 120000 ms are dropped. With heals
            // at 0, 50 and 100 s, a drop at 110 s is refused; one at 125 s is allowed because the
            // 0 s entry has expired.
            while (healTimes.isNotEmpty() && now - healTimes.first() > 120_000) healTimes.removeFirst()
            if (healTimes.size >= 3) {   // حداکثر ۳ بازبرقراری در ۲ دقیقه
                Log.w(TAG, "تونل پشت‌سرهم افتاد؛ دیگر خودکار برنمی‌گردانیم")
                return
            }
            healTimes.addLast(now)
        }
        Log.w(TAG, "تونل بی‌خبر افتاد؛ برمی‌گردانیم")
        // The heal runs on its own thread after SETTLE_MS, so the state callback returns at once
        // and up() waits for the lock there rather than inside the callback.
        Thread {
            // مهلتِ ثابت پیش از بالا آوردنِ دوباره
            Thread.sleep(SETTLE_MS)
            up(ctx, conf, heal = true).onFailure { Log.e(TAG, "برگرداندنِ تونل نشد", it) }
        }.start()
    }

    /** بالا آوردن تونل با کانفیگ وایرگارد (متن .conf). */
    fun up(ctx: Context, confIn: String, heal: Boolean = false): Result<Unit> = runCatching {
      synchronized(lock) {   // سریالی: با up یا down دیگر همزمان نشود
        if (heal) {   // نگهبانِ بازبرقراری: اگر کاربر خاموش کرده یا تونل همین حالا بالاست، دوباره روشن نکن
            // Checked again under the lock: down() may have run during the settle sleep, or the
            // tunnel may already be back up.
            if (!userWantsOn) return@synchronized
            if (current?.lastState == Tunnel.State.UP) return@synchronized
        }
        val conf = keepInstalledApps(ctx, confIn)
        Log.i(TAG, "کانفیگ دریافت شد (${conf.length} کاراکتر)")
        val config = try {
            Config.parse(ByteArrayInputStream(conf.toByteArray(Charsets.UTF_8)))
        } catch (e: Exception) {
            throw IllegalArgumentException("کانفیگ خوانده نشد: ${e.javaClass.simpleName} ${e.message ?: ""}")
        }
        val t = current ?: GwTunnel("gamewatch").also { current = it }
        // اگر تونل هنوز بالاست، اول پایینش بیاور (خطای آن نادیده گرفته می‌شود)
        if (t.lastState == Tunnel.State.UP) {
            cycling = true
            // While cycling is set, onDown returns without healing, so this deliberate DOWN is not
            // treated as a drop; finally clears it even if setState throws.
            try { runCatching { backend(ctx).setState(t, Tunnel.State.DOWN, null) } } finally { cycling = false }
            lastDownAt = SystemClock.elapsedRealtime()
        }
        val sinceDown = SystemClock.elapsedRealtime() - lastDownAt
        // Example: if the last DOWN was 300 ms ago, this sleeps 700 ms. With lastDownAt still 0,
        // sinceDown is large and there is no wait.
        val wait = (SETTLE_MS - sinceDown)   // مهلت از آخرین قطع
        if (wait > 0) Thread.sleep(wait)
        // سرویسِ VPN بک‌اند را از پیش راه بینداز (خطای آن نادیده گرفته می‌شود)
        runCatching { ctx.startService(android.content.Intent(ctx, GoBackend.VpnService::class.java)) }
        // A heal never changes userWantsOn; only a manual up sets it, and it is reset below if
        // that up fails.
        if (!heal) userWantsOn = true   // خواستِ کاربر فقط با دستِ خودش روشن می‌شود (بازبرقراری آن را دست نمی‌زند)
        try {
            backend(ctx).setState(t, Tunnel.State.UP, config)
        } catch (e: Exception) {
            if (!heal) userWantsOn = false
            throw IllegalStateException("تونل بالا نیومد: ${e.javaClass.simpleName} ${e.message ?: "بدون پیام"}")
        }
        // The unpruned text is stored, so each heal prunes again against the apps installed at
        // that moment.
        lastConf = confIn
        appCtx = ctx.applicationContext
        // The value is 0 when the config sets no MTU.
        lastMtu = runCatching { config.`interface`.mtu.orElse(0) }.getOrDefault(0)
        foreground = vpnServiceOrNull()?.let { TunnelService.foreground(it) } ?: false
        if (heal) heals++
        Log.i(TAG, if (heal) "تونل برگشت" else "تونل بالا اومد")
      }
    }

    /** پایین آوردن تونل. */
    fun down(ctx: Context): Result<Unit> = runCatching {
        // Cleared before taking the lock, so a heal waiting on the lock or sleeping sees it and
        // gives up, and onDown stops healing.
        userWantsOn = false
        synchronized(lock) {
            vpnServiceOrNull()?.let { TunnelService.background(it) }   // پیش از DOWN، سرویس از پیش‌زمینه بیرون می‌آید
            foreground = false
            current?.let { t ->
                cycling = true
                try {
                    backend(ctx).setState(t, Tunnel.State.DOWN, null)
                } finally { cycling = false }
                lastDownAt = SystemClock.elapsedRealtime()
            }
        }
    }

    /**
     * هرس «اپ‌های داخل تونل» (IncludedApplications):
     *   • بستهٔ نصب‌شده و خودِ اپ → نگه داشته می‌شود؛
     *   • بستهٔ نصب‌نشده → اگر بستهٔ نصب‌شده‌ای با همین نام و «.» آغاز شود، همان جایش می‌آید، وگرنه حذف؛
     *   • تکراری‌ها حذف می‌شوند.
     */
    /** اپ‌هایی که پس از هرس داخل تونل ماندند. */
    @Volatile var lastIncluded: List<String> = emptyList()
        private set
    /** اپ‌هایی که انتخاب شدند ولی روی این گوشی نصب نیستند (نمی‌توانند داخل تونل فرآیند داشته باشند). */
    @Volatile var lastDropped: List<String> = emptyList()
        private set

    private fun keepInstalledApps(ctx: Context, conf: String): String {
        // (?m) makes ^ and $ match per line. Only the first IncludedApplications line is matched
        // and rewritten, and the range excludes its newline.
        val re = Regex("""(?m)^[ \t]*IncludedApplications[ \t]*=[ \t]*(.*)$""")
        val m = re.find(conf) ?: run { lastIncluded = emptyList(); lastDropped = emptyList(); return conf }
        val pm = ctx.packageManager
        // Lazy, so the full package list is fetched only when some entry is not installed. If it
        // fails, the list is empty and those entries are dropped.
        val installed by lazy {
            runCatching { pm.getInstalledApplications(0).map { it.packageName } }.getOrDefault(emptyList())
        }
        val kept = ArrayList<String>()
        val dropped = ArrayList<String>()
        // Example: "a.b, ,a.b" becomes the single entry a.b.
        for (p in m.groupValues[1].split(",").map { it.trim() }.filter { it.isNotEmpty() }.distinct()) {
            // اپِ خودمان بی‌بررسی نگه داشته می‌شود.
            val notInstalled = p != ctx.packageName && runCatching { pm.getApplicationInfo(p, 0) }.isFailure
            if (notInstalled) {
                // اگر بستهٔ نصب‌شده‌ای با این پیشوند هست، همان را نگه دار
                val prefixed = installed.firstOrNull { it.startsWith("$p.") }
                if (prefixed != null) kept.add(prefixed) else dropped.add(p)
            } else kept.add(p)
        }
        // اگر چیزی نماند (همه‌شان نصب نبودند)، فقط خودِ اپ.
        val fixed = if (kept.isEmpty()) listOf(ctx.packageName) else kept.distinct()
        lastIncluded = fixed; lastDropped = dropped
        Log.i(TAG, "اپ‌های داخل تونل: ${fixed.size}، پیدا نشد: ${dropped.size}")
        return conf.replaceRange(m.range, "IncludedApplications = ${fixed.joinToString(", ")}")
    }

    /** با انعکاس، VpnService داخلی بک‌اند را بی‌انتظار می‌گیرد؛ در نبودش null. */
    fun vpnServiceOrNull(): VpnService? = runCatching {
        // Reads the backend's private static field. A zero-timeout get fails when the service is
        // not ready yet, and runCatching turns that into null.
        val f = GoBackend::class.java.getDeclaredField("vpnService").apply { isAccessible = true }
        val futureObj = f.get(null)
        if (futureObj == null) return@runCatching null
        val get = futureObj.javaClass.getDeclaredMethod(
            "get", java.lang.Long.TYPE, java.util.concurrent.TimeUnit::class.java
        ).apply { isAccessible = true }
        get.invoke(futureObj, 0L, java.util.concurrent.TimeUnit.NANOSECONDS) as? VpnService
    }.getOrNull()

    fun isUp(): Boolean = current?.lastState == Tunnel.State.UP

    /** سن آخرین هندشیک (ثانیه)؛ -۱ یعنی نامشخص. */
    fun handshakeAgeSec(ctx: Context): Long = runCatching {
        val t = current ?: return@runCatching -1L
        if (t.lastState != Tunnel.State.UP) return@runCatching -1L
        val stats = backend(ctx).getStatistics(t)
        // A latest handshake of 0 means none yet. Example: a latest handshake 5000 ms ago gives 5.
        val latest = stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
        if (latest > 0) (System.currentTimeMillis() - latest) / 1000 else -1L
    }.getOrDefault(-1L)

    /** بایت‌های دریافتی و ارسالیِ تونل؛ اگر تونل بالا نیست (0, 0). */
    fun stats(ctx: Context): Pair<Long, Long> = runCatching {
        val t = current ?: return@runCatching 0L to 0L
        if (t.lastState != Tunnel.State.UP) return@runCatching 0L to 0L
        val s = backend(ctx).getStatistics(t)
        s.totalRx() to s.totalTx()
    }.getOrDefault(0L to 0L)

    /** سرویسِ تونل پیش‌زمینه شده است. */
    @Volatile var foreground: Boolean = false
        private set

    /** تعداد بازبرقراری‌های خودکارِ موفق. */
    @Volatile var heals: Int = 0
        private set

    /** MTU تونل از کانفیگِ پارس‌شده. */
    @Volatile var lastMtu: Int = 0
        private set
}
