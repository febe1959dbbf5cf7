package com.selradex.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object BlocklistManager {

    const val DEFAULT_URL = "https://blocklist-host.example/data/blocklist.txt"

    @Volatile private var domains: HashSet<String> = HashSet()
    @Volatile private var substrings: Array<String> = emptyArray()
    // Lista de bloqueados del usuario
    @Volatile private var userDomains: HashSet<String> = HashSet()

    // Lista de permitidos del usuario. Si el dominio (o alguno de sus padres) está aquí, no se
    // bloquea por las listas, regex ni anuncios; un bloqueo del usuario igual o más específico sí gana.
    @Volatile private var allowDomains: HashSet<String> = HashSet()

    // Reglas de guion (regex) añadidas por el usuario, compiladas cada vez que cambia la lista.
    // Se evalúan antes de los anuncios y de las listas.
    private class RegexRule(val source: String, val regex: Regex)
    @Volatile private var regexRules: List<RegexRule> = emptyList()

    // Bloqueo de SOLICITUDES (peticiones) a dominios de cookies/consentimiento.
    // Activo por defecto.
    private val consentDomains = HashSet(ConsentRules.DOMAINS.map { it.lowercase() })
    private val consentSubstrings = ConsentRules.SUBSTRINGS.map { it.lowercase() }.toTypedArray()
    @Volatile private var consentEnabled: Boolean = true

    // Bloqueo de ANUNCIOS (publicidad), separado del de cookies y del de las listas.
    // Activo por defecto.
    private val adDomains = HashSet(AnnoyanceRules.DOMAINS.map { it.lowercase() })
    @Volatile private var adsEnabled: Boolean = true

    /** Normaliza un host a minúsculas sin punto final. */
    private fun normalize(host: String): String = host.lowercase().removeSuffix(".")

    /** Devuelve la regla que bloquea el host, o null si no se bloquea. */
    fun isBlocked(host: String): String? {
        if (host.isEmpty()) return null
        val h = normalize(host)
        // Cookies tiene prioridad sobre "Permitidos" salvo que el host exacto esté permitido.
        consentMatchNorm(h)?.let { if (!allowDomains.contains(h)) return it }
        // Permitidos frente a bloqueados del usuario: gana la entrada con más etiquetas; en empate, el bloqueo
        // (p. ej. te.aliexpress.com permitido bajo aliexpress.com bloqueado, pero a.aliexpress.com sigue bloqueado).
        val allowKey = allowMatchNorm(h)
        val userBlockKey = userMatchNorm(h)
        if (userBlockKey != null && (allowKey == null || labelCount(userBlockKey) >= labelCount(allowKey))) return userBlockKey
        if (allowKey != null) return null // no es un bloqueo explícito del usuario -> se deja pasar
        // Reglas de guion (regex) del usuario: si coinciden, se bloquea. Van antes de los filtros
        // genéricos.
        regexMatchNorm(h)?.let { return it }
        // Bloqueo de anuncios (si está activo).
        adMatchNorm(h)?.let { return it }
        // Publicidad / rastreo de las listas.
        return listMatchNorm(h)
    }

    private fun labelCount(host: String): Int {
        var n = 1
        for (c in host) if (c == '.') n++
        return n
    }

    /**
     * Coincidencia por sufijo: prueba el host completo y luego cada dominio padre hasta el TLD,
     * devolviendo la primera (la más específica) que esté en el conjunto.
     */
    private fun suffixMatch(h: String, set: HashSet<String>): String? {
        if (set.isEmpty() || h.isEmpty()) return null
        if (set.contains(h)) return h
        var idx = h.indexOf('.')
        while (idx >= 0) {
            val suffix = h.substring(idx + 1)
            if (set.contains(suffix)) return suffix
            idx = h.indexOf('.', idx + 1)
        }
        return null
    }

    private fun allowMatchNorm(h: String): String? = suffixMatch(h, allowDomains)
    fun allowMatch(host: String): String? = allowMatchNorm(normalize(host))
    fun isUserAllowed(host: String): Boolean = allowMatchNorm(normalize(host)) != null
    fun setUserAllowed(hosts: Set<String>) { allowDomains = HashSet(hosts.map { normalize(it) }) }
    fun addUserAllow(host: String) { val h = normalize(host); if (h.isEmpty()) return; val s = HashSet(allowDomains); s.add(h); allowDomains = s }
    fun removeUserAllow(host: String) { val s = HashSet(allowDomains); s.remove(normalize(host)); allowDomains = s }
    fun userAllowedSnapshot(): Set<String> = allowDomains.toSet()

    /** Bloqueo por las listas (publicidad / rastreo). */
    private fun listMatchNorm(h: String): String? {
        if (h.isEmpty()) return null
        suffixMatch(h, domains)?.let { return it }
        for (s in substrings) if (h.contains(s)) return "*$s*"
        return null
    }

    /** Usado por "Probar": la regla concreta de las listas (dominio o *sustring*) o null. */
    fun listMatch(host: String): String? = listMatchNorm(normalize(host))

    private fun userMatchNorm(h: String): String? = suffixMatch(h, userDomains)
    fun userMatch(host: String): String? = userMatchNorm(normalize(host))

    // === Lista de BLOQUEADOS del usuario (bloquear dominios concretos a mano) ===
    fun isUserBlocked(host: String): Boolean = userMatchNorm(normalize(host)) != null
    fun setUserBlocked(hosts: Set<String>) { userDomains = HashSet(hosts.map { normalize(it) }) }
    fun addUserBlock(host: String) { val h = normalize(host); if (h.isEmpty()) return; val s = HashSet(userDomains); s.add(h); userDomains = s }
    fun removeUserBlock(host: String) { val s = HashSet(userDomains); s.remove(normalize(host)); userDomains = s }
    fun userBlockedSnapshot(): Set<String> = userDomains.toSet()

    // === Reglas de GUION (regex) del usuario: añadir patrones personalizados ===
    private fun regexMatchNorm(h: String): String? {
        val rules = regexRules
        if (rules.isEmpty() || h.isEmpty()) return null
        for (r in rules) if (r.regex.containsMatchIn(h)) return "re:${r.source}"
        return null
    }
    fun regexMatch(host: String): String? = regexMatchNorm(normalize(host))
    private fun compile(pattern: String): Regex? =
        runCatching { Regex(pattern, RegexOption.IGNORE_CASE) }.getOrNull()
    fun setRegexRules(patterns: Set<String>) {
        regexRules = patterns.mapNotNull { p -> val src = p.trim(); compile(src)?.let { RegexRule(src, it) } }
    }
    /** Devuelve true si el patrón era válido y se añadió. */
    fun addRegexRule(pattern: String): Boolean {
        val src = pattern.trim(); if (src.isEmpty()) return false
        if (regexRules.any { it.source == src }) return false
        val re = compile(src) ?: return false
        regexRules = regexRules + RegexRule(src, re); return true
    }
    fun removeRegexRule(pattern: String) { val src = pattern.trim(); regexRules = regexRules.filterNot { it.source == src } }
    fun regexSnapshot(): Set<String> = regexRules.map { it.source }.toSet()
    fun getRegexRuleCount(): Int = regexRules.size

    /** Previsualización de un patrón: valida y prueba contra los dominios cargados + hosts vistos. */
    data class RegexPreview(
        val valid: Boolean,
        val error: String? = null,
        val sample: List<String> = emptyList(),
        val total: Int = 0,
    )
    fun previewRegex(pattern: String, observed: Collection<String> = emptyList(), limit: Int = 300): RegexPreview {
        val src = pattern.trim()
        if (src.isEmpty()) return RegexPreview(false, "Escribe una expresión")
        val re = compile(src) ?: return RegexPreview(false, "Expresión regular no válida")
        val pool = HashSet<String>(domains.size + observed.size)
        pool.addAll(domains)
        for (o in observed) pool.add(normalize(o))
        val matched = ArrayList<String>()
        for (d in pool) if (re.containsMatchIn(d)) matched.add(d)
        matched.sort()
        return RegexPreview(true, sample = matched.take(limit), total = matched.size)
    }

    // === Bloqueo de SOLICITUDES a dominios de consentimiento/cookies ===
    private fun consentMatchNorm(h: String): String? {
        if (!consentEnabled || h.isEmpty()) return null
        suffixMatch(h, consentDomains)?.let { return "cookies:$it" }
        for (s in consentSubstrings) if (h.contains(s)) return "cookies:*$s*"
        return null
    }
    /** Usado por "Probar": la regla concreta de cookies que coincide, o null (ignora el permitido). */
    fun consentMatch(host: String): String? = consentMatchNorm(normalize(host))
    fun setConsentEnabled(enabled: Boolean) { consentEnabled = enabled }
    fun getConsentEnabledNow(): Boolean = consentEnabled
    fun getConsentRuleCount(): Int = consentDomains.size + consentSubstrings.size

    // === Bloqueo de ANUNCIOS por dominio ===
    private fun adMatchNorm(h: String): String? {
        if (!adsEnabled) return null
        return suffixMatch(h, adDomains)?.let { "ads:$it" }
    }
    fun adMatch(host: String): String? = adMatchNorm(normalize(host))
    fun setAdsEnabled(enabled: Boolean) { adsEnabled = enabled }
    fun getAdsEnabledNow(): Boolean = adsEnabled
    fun getAdRuleCount(): Int = adDomains.size

    fun getDomainCount() = domains.size
    fun getSubstringCount() = substrings.size

    data class ParseResult(val domainRules: Int, val substringRules: Int, val skipped: Int)

    fun parse(text: String): ParseResult {
        val d = HashSet<String>(2048)
        val subs = ArrayList<String>(128)
        var skipped = 0

        for (raw in text.lineSequence()) {
            var l = raw.trim()
            if (l.isEmpty() || l.startsWith("#") || l.startsWith("!")) continue

            l = l.removePrefix("||").removePrefix("@@").removePrefix("*.").removeSuffix("^")
            if (l.startsWith("0.0.0.0 ")) l = l.substringAfter(' ').trim()
            if (l.startsWith("127.0.0.1 ")) l = l.substringAfter(' ').trim()
            l = l.removePrefix("https://").removePrefix("http://")
            l = l.trim().lowercase()
            if (l.isEmpty()) continue

            if (l.any { it.isWhitespace() }) { skipped++; continue }
            if (l.startsWith(".")) {            // ".dominio.com" = solo subdominios
                if (l.length >= 2) subs.add(l) else skipped++
                continue
            }
            if (l.contains('/')) { skipped++; continue } // regex / patrones de ruta

            if (l.contains('.')) d.add(l.trimEnd('.'))
            else if (l.length >= 3) subs.add(l)          // "*texto*" por coincidencia parcial
            else skipped++
        }

        domains = d
        substrings = subs.distinct().toTypedArray()
        return ParseResult(d.size, substrings.size, skipped)
    }

    internal fun cacheFile(context: Context) = File(context.filesDir, "blocklist.txt")

    /** Carga la lista cacheada en memoria, en hilo de E/S. */
    suspend fun loadCache(context: Context): ParseResult? =
        withContext(Dispatchers.IO, CachedBlocklistLoader(context))

    /** Actualiza la lista desde [url], en hilo de E/S. */
    suspend fun refresh(context: Context, url: String = DEFAULT_URL): ParseResult =
        withContext(Dispatchers.IO, BlocklistDownloader(url, context))
}
