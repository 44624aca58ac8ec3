/*
 * Holds text per language tag such as "de" or "pt-BR". English is required, and every entry must
 * be non-blank and at most 2000 chars. A failed check throws ContentException.
 */
package eu.z4.core.model

data class Localized(val values:Map<String,String>){
    init{
        check(values.containsKey("en")){"English text is required"}
        check(values.all{(lang,text)->lang.matches(Regex("^[a-z]{2}(-[A-Z]{2})?$"))&&text.isNotBlank()&&text.length<=2000}){"Invalid localized text"}
    }
    /**
     * Exact tag match only: "pt" does not match "pt-BR" and falls straight to English.
     */
    fun text(language:String)=values[language]?:values.getValue("en")
    companion object { fun en(text:String)=Localized(mapOf("en" to text)) }
}
