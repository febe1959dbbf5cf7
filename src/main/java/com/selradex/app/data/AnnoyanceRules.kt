package com.selradex.app.data

/** Well-known ad-serving hosts (ad exchanges, SSPs, ad SDKs), matched with their subdomains. */
object AnnoyanceRules {
    val DOMAINS: Set<String> = setOf(
        // Ad exchanges and ad servers
        "doubleclick.net","googlesyndication.com","googleadservices.com","adnxs.com",
        "adsrvr.org","criteo.com","criteo.net","pubmatic.com","rubiconproject.com","openx.net",
        "casalemedia.com","smartadserver.com","adform.net","serving-sys.com","amazon-adsystem.com",
        "media.net","yieldmo.com","sharethrough.com","teads.tv","moatads.com",
        // Native / recommendation ads
        "taboola.com","outbrain.com","revcontent.com","mgid.com",
        // In-app ad SDKs
        "applovin.com","unityads.unity3d.com","adcolony.com","vungle.com","chartboost.com",
        "inmobi.com","startappservice.com","ironsrc.com",
    )
}
