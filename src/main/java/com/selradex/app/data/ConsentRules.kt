/*
 * Provides two fixed string sets about consent platforms, built once when the object is first used
 * and never changed afterwards. DOMAINS lists full hostnames, while SUBSTRINGS lists shorter brand
 * fragments that recur across those hostnames.
 */
package com.selradex.app.data

/**
 * Cookie-/consent-banner artefacts (CMP tracking scripts, consent SDKs, TCF/AC
 * endpoints, tag loaders): known hosts and URL fragments.
 */
object ConsentRules {
    /**
     * Entries are bare lowercase hostnames without a scheme or path. Set membership is exact and
     * case-sensitive, so a host must be lowercased before it is checked here.
     */
    val DOMAINS: Set<String> = setOf(
        // CMP / consent platforms
        "onetrust.com","cookielaw.org","cookiepro.com","onetrust.io","cookiebot.com",
        "usercentrics.eu","usercentrics.com","quantcast.com","quantcast.mgr.consensu.org",
        "sourcepoint.com","sp-prod.net","","summerhamster.com","didomi.io",
        "privacy-center.org","trustarc.com","truste.com","iubenda.com","osano.com",
        "termly.io","cookieyes.com","cookie-yes.com","cookieinformation.com",
        "civiccomputing.com","evidon.com","betrad.com","securiti.ai",
        // consent managers / TCF aggregators / tag-consent SaaS
        "consentmanager.net","consentmanager.mgr.consensu.org","delivery.consentmanager.net",
        "sirdata.io","sddan.com","axept.io","axeptio.eu","trustcommander.net","tagcommander.com",
        "commander1.com","cookiefirst.com","cookiehub.com","cookiehub.net","secureprivacy.ai",
        "kiprotect.com","tarteaucitron.io","ketch.com","","transcend.io","syrenis.com",
        "cassiecloud.com","clym.io","faktor.io",
        // Google consent / TCF / CMP
        "consensu.org","fundingchoicesmessages.google.com",
    )

    /**
     * Fragments are lowercase and shorter than full domains, such as onetrust for onetrust.com,
     * and setOf drops any duplicate entries.
     */
    val SUBSTRINGS: Set<String> = setOf(
        "onetrust","cookielaw","cookiepro","cookiebot","usercentrics","sourcepoint","sp-prod",
        "privacy-mgmt","quantcast","consensu","didomi","trustarc","iubenda","consentmanager",
        "cookieyes","cookiefirst","cookiehub","axeptio","tarteaucitron","trustcommander",
        "secureprivacy","fundingchoices","","cookieconsent","cookie-consent",
        "consentframework",
    )
}
