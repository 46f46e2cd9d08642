package ir.tordevik.app

import kotlin.text.MatchResult

internal object IcmpTimeParser : (MatchResult) -> Double {
    override fun invoke(match: MatchResult): Double = match.groupValues[1].toDouble()
}
