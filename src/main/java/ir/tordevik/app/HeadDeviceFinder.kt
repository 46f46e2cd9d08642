package ir.tordevik.app

internal class HeadDeviceFinder(private val devs: List<android.media.AudioDeviceInfo>) : (Int) -> android.media.AudioDeviceInfo? {
    override fun invoke(type: Int): android.media.AudioDeviceInfo? = devs.firstOrNull { it.type == type }
}
