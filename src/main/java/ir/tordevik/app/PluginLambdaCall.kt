package ir.tordevik.app

import com.getcapacitor.JSObject
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

public class PluginLambdaCall(private val map: ConcurrentHashMap<*, *>, private val index:
        Int, private val plugin: GwPlugin, private val pair: Pair<*, *>, private val text: String) :
        Callable<Any?> {
    @Suppress("UNCHECKED_CAST")
    public override fun call(): Any? {
        (map as ConcurrentHashMap<Int, JSObject>)[index] = plugin.checkOne(pair.first as String, pair.second as Int, text)
        return null
    }
}
