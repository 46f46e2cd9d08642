package ir.tordevik.app

import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap

public class PluginLambdaCall(private val map: ConcurrentHashMap<*, *>, private val index:
        Int, private val plugin: GwPlugin, private val pair: Pair<*, *>, private val text: String) :
        Callable<Any?> {
    public override fun call(): Any? {
        return GwPlugin.`$r8$lambda$9UcXbhA9sNf3DVlSi98pPsLL0hI`(map, index, plugin, pair, text)
    }
}
