/*
 * Pairs a Param with a narrower range and an optional default, checked once when the spec is
 * built.
 */
package eu.z4.core.model

/**
 * The declared, bounded form of a tunable parameter: [default] (may be null),
 * [min], [max]. Validated at construction, so a spec outside its parameter's bounds
 * cannot exist — the bound guarantee is enforced at the source rather than scattered
 * per call.
 */
data class ParamSpec(val param: Param, val default: Int?, val min: Int, val max: Int) {
    init {
        // check throws ContentException; e.g. SETS with min 2 and max 25 fails because 25
        // exceeds 20.
        check(min in param.minimum..param.maximum && max in min..param.maximum) {
            "${param.name}: bounds outside ${param.minimum}..${param.maximum}"
        }
        check(default == null || default in min..max) {
            "${param.name}: default outside its bounds"
        }
    }
}
