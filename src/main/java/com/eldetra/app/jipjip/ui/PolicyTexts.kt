/*
 * Holds the user-facing legal and consent wording as compile-time string constants, plus one
 * read-only list of lead-in and detail pairs for the pre-connect disclosure. The two long bodies
 * carry their own layout: blank lines separate sections, upper-case lines act as headings, and
 * explicit newlines fix where lines break. Several facts are stated in both PRIVACY_BODY and
 * VPN_NOTICE_POINTS, such as how DNS is resolved, what is recorded, traffic counting and the
 * handling of full IP addresses, so a change to one must be mirrored in the other. Nothing here is
 * computed; callers only read the values.
 */
package com.eldetra.app.jipjip.ui

/**
 * As an object the texts exist once per process and need no instance, and every member is a
 * read-only val, so no caller can replace a text at run time.
 */
object PolicyTexts {
    /**
     * Heading string for the terms document. As a const val it is inlined into each caller at
     * compile time, so code in other modules picks up a change only after it is rebuilt.
     */
    const val TERMS_TITLE = "Terms of Service"
    const val TERMS_BODY =
        "Early access \u2014 pending legal review. The published copy is at\n" +
            "vpnapp.example/terms.\n\n" +
            "THE SERVICE\n" +
            "JipJip is a VPN operated by EXAMPLE SOFTWARE LTD (company number 00000000, registered in\n" +
            "England and Wales), which is the entity you are entering these Terms with. Access is controlled by\n" +
            "your account. We aim to stay connected and to recover quickly, but we do not guarantee any specific\n" +
            "speed.\n\n" +
            "ACCOUNTS\n" +
            "You sign in with an email address and a password. Keep your credentials safe; you are responsible\n" +
            "for activity under your account. One account is for one person. The number of devices an account may\n" +
            "use at once is set by your access level. We may disable an account for abuse, sharing, or a leaked\n" +
            "credential.\n\n" +
            "ACCEPTABLE USE\n" +
            "Use JipJip lawfully. Do not use it to break the law, to attack or abuse others, to send spam, or to\n" +
            "overload the service. Violations may result in suspension or termination.\n\n" +
            "AVAILABILITY\n" +
            "JipJip is provided on a best-effort basis. During early and soft-launch stages there is no uptime\n" +
            "guarantee. Some mobile networks block secure connections at times; that is outside our control, and\n" +
            "the app says so honestly rather than blaming your device. Servers, regions and features may change.\n\n" +
            "ACCESS AND PAYMENT\n" +
            "The app is a free download and sells nothing inside it. A free account includes a monthly data\n" +
            "allowance \u2014 a real limit, not a trial. Your access level is read by the app from our backend; the app\n" +
            "never decides it and never changes it. Where an account has more than the free level, that was\n" +
            "arranged separately and outside the app, and reaches the app only as an entitlement on your account.\n" +
            "Paid access runs for a period; when it ends, access returns to the free level.\n\n" +
            "REFUNDS\n" +
            "There is nothing to refund through the app, because the app sells nothing. Where paid access was\n" +
            "arranged separately, any refund is handled wherever it was arranged. Your statutory rights under the\n" +
            "law that applies to you are unaffected by anything here.\n\n" +
            "TERMINATION\n" +
            "You may stop using JipJip at any time and delete your account from inside the app, under\n" +
            "Settings \u2192 Delete account, or by writing to support@vpnapp.example.\n\n" +
            "CONTACT\n" +
            "support@vpnapp.example"

    /**
     * Heading string for the privacy document; like TERMS_TITLE it is a const and is inlined into
     * callers.
     */
    const val PRIVACY_TITLE = "Privacy Policy"
    const val PRIVACY_BODY =
        "Early access \u2014 pending legal review. The published copy is at\n" +
            "vpnapp.example/privacy.\n\n" +
            "WHO WE ARE\n" +
            "EXAMPLE SOFTWARE LTD (company number 00000000, England and Wales) operates JipJip and is\n" +
            "responsible for the personal data described here. For any privacy question, or to delete your\n" +
            "account, write to support@vpnapp.example.\n\n" +
            "WHAT WE COLLECT\n" +
            "\u2022 Your account: your email address, and your password stored only as a one-way bcrypt hash, never in\n" +
            "  readable form. Your access level and the period it runs for.\n" +
            "\u2022 Your device: an installation identifier, stored on our side only as a hash, together with the\n" +
            "  platform, the app version, and when the install was first and last seen. This is what enforces the\n" +
            "  device limit on your account.\n" +
            "\u2022 How much you use: the number of bytes sent and received per session, because your account has a\n" +
            "  monthly data allowance. Not the contents.\n" +
            "\u2022 Reliability reports: whether a connection succeeded and the stage it reached, the server used, a\n" +
            "  coarse network type (Wi-Fi or mobile \u2014 never the network's name), a masked exit IP such as\n" +
            "  203.0.113.x, a reconnect count, a diagnostic category, and your app and Android version. These go\n" +
            "  to our server logs.\n\n" +
            "WHAT WE DO NOT COLLECT\n" +
            "\u2022 The sites you visit, or the contents of your traffic.\n" +
            "\u2022 Your DNS lookups. Access logging is switched off in our VPN servers' configuration, not merely\n" +
            "  unused. That is how they are configured today; if it ever changed, this policy would change with\n" +
            "  it.\n" +
            "\u2022 Your full IP address. It is used in memory to rate-limit sign-in attempts, and our web front end\n" +
            "  has no access log configured, so it is not being written to disk. Our servers do necessarily see\n" +
            "  connections arrive.\n" +
            "\u2022 Your IMEI, SIM or phone number, or Wi-Fi network name.\n" +
            "\u2022 Your precise or GPS location.\n" +
            "\u2022 Any payment details. The app takes no payments, so there is nothing for it to collect.\n\n" +
            "HOW DNS WORKS HERE\n" +
            "Your lookups are answered by Cloudflare's 1.1.1.1 resolver over encrypted DNS, and they travel\n" +
            "through the tunnel \u2014 so Cloudflare sees them arriving from our server rather than from you. Our own\n" +
            "domain names are the exception: they must be resolved before the tunnel exists, so those few lookups\n" +
            "go out directly. We do not run our own resolver and we do not keep a copy of your lookups.\n\n" +
            "WHO ELSE PROCESSES YOUR DATA\n" +
            "\u2022 Cloudflare \u2014 carries traffic on the main route, and answers DNS as above.\n" +
            "\u2022 Resend \u2014 delivers our emails (verification codes, password resets), and therefore receives your\n" +
            "  email address for that purpose.\n" +
            "\u2022 Hosting providers \u2014 run the servers our software runs on.\n" +
            "Each acts on our instruction and may not use your data for its own purposes. There are no\n" +
            "advertisers, no data brokers, and no analytics company: the app contains no advertising SDK and no\n" +
            "analytics SDK.\n\n" +
            "HOW LONG WE KEEP IT\n" +
            "Your account data is kept while your account exists. Reliability reports and operational logs live\n" +
            "in our server's system journal. No fixed retention period is configured: older entries are rotated\n" +
            "out as the journal fills, which at today's volume works out to roughly the last two months. That is\n" +
            "an observation of how much currently fits, not a guaranteed limit, and it can change.\n\n" +
            "YOUR CHOICES\n" +
            "You can delete your account from inside the app, under Settings \u2192 Delete account, or by writing to\n" +
            "support@vpnapp.example. Deleting the account removes your personal data; where a payment was arranged\n" +
            "separately, a UK company must retain its financial records.\n\n" +
            "CHILDREN, CHANGES, JURISDICTION\n" +
            "JipJip is not directed to children under the age required in your jurisdiction. We may update this\n" +
            "policy and will change its version; material changes are re-presented in the app rather than applied\n" +
            "silently.\n\n" +
            "CONTACT\n" +
            "support@vpnapp.example"

    /** Consent sentence shown with the Agree and Continue button. */
    const val WELCOME_CONSENT_SENTENCE =
        "Tapping Agree and Continue means you accept the Terms of Service and confirm you have read the Privacy Policy."

    /** Consent sentence shown with the Agree and Connect button. */
    const val VPN_NOTICE_CONSENT_SENTENCE =
        "Tapping Agree and Connect means you agree to this data handling for your VPN connection."

    /** Explains what declining for now means. */
    const val NOT_NOW_EXPLANATION =
        "You can read both documents without agreeing. JipJip cannot connect until the Terms are accepted, because connecting is what the Terms are about."

    // --- Pre-VPN disclosure ---

    const val VPN_NOTICE_TITLE = "Before you connect"

    const val VPN_NOTICE_INTRO =
        "Connecting creates a VPN tunnel. Android will ask for VPN permission " +
            "next — here is what that permission is for and what happens to your data."

    /** The data disclosure as (lead-in, detail) pairs. */
    val VPN_NOTICE_POINTS: List<Pair<String, String>> = listOf(
        "Why the permission is needed" to
            "Android only lets an app route network traffic after you allow it. Without this permission JipJip cannot create a tunnel at all.",
        "What goes through the tunnel" to
            "While connected, all of this device's internet traffic goes through a JipJip server. There is no split tunnelling \u2014 no app is left outside.",
        "What we do not see" to
            "We do not log the sites you visit or your DNS lookups: the access log that would hold them is switched off in our servers' configuration, not merely unused. That is how they are set up today, and this notice changes if that changes.",
        "Who resolves your DNS" to
            "Cloudflare's 1.1.1.1 resolver, over encrypted DNS, sent through the tunnel \u2014 so it sees the lookup arriving from our server, not from you. We do not run our own resolver and do not keep a copy.",
        "What we do record" to
            "Whether a connection succeeded and where it failed, which server was used, whether you were on Wi-Fi or mobile, a masked exit IP (like 203.0.113.x), a reconnect count, and your app and Android version. This goes to our server logs so we can tell a blocked network apart from a broken server.",
        "Traffic volume" to
            "The number of bytes you send and receive is counted, because your account has a monthly data allowance. The contents are not.",
        "Your IP address" to
            "We do not store your full IP address: it is used in memory to limit sign-in attempts, and our web front end has no access log configured. Our servers do necessarily see the connection arriving, and exit IPs are masked before they are written down.",
        "Who else is involved" to
            "Cloudflare carries traffic on the main route and answers DNS. Our servers are rented from hosting providers. The app contains no advertising and no analytics SDK, and sends nothing to any other company.",
    )

    /**
     * Message for when the system refuses VPN permission. It tells the user that tapping the orb
     * again brings the prompt back, unlike VPN_NOTICE_DECLINED, which points to Settings instead
     * of a retry. The trailing space after the first sentence keeps the joined sentences apart.
     */
    const val VPN_PERMISSION_DENIED =
        "Android did not grant VPN permission, so the tunnel was not started. " +
            "You can tap the orb to try again — Android will ask once more."

    /**
     * The message names Settings as the place to read the Privacy Policy, so moving that entry
     * means changing this text as well.
     */
    const val VPN_NOTICE_DECLINED =
        "Not connected. You can read the full Privacy Policy any time in " +
            "Settings, and connect whenever you are ready."

    /**
     * Heading of the welcome text. The consent wording for its Agree and Continue button lives
     * separately in WELCOME_CONSENT_SENTENCE.
     */
    const val WELCOME_TITLE = "Welcome to JipJip"

    /**
     * Two paragraphs split by \n\n. The second asks the reader to open the Terms and the Privacy
     * Policy below, so it assumes the screen that shows it places entries for both documents after
     * this text.
     */
    const val WELCOME_BODY =
        "JipJip is a VPN. When you connect, this device's internet traffic travels through our servers so it can reach the internet.\n\n" +
            "Before you start, please read the Terms of Service and the Privacy Policy. You can open each one below."
}
