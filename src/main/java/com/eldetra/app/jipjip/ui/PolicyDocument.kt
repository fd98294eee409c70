/*
 * Holds the fixed title and body text of the two in-app legal documents as enum constants, so
 * callers pick a document by constant and read its two strings. Each body is a raw string passed
 * through trimIndent. That call drops the first and last lines when they are blank and removes the
 * smallest common indentation of the non-blank lines, leaving the text flush left. Nothing here
 * formats or parses the text: capitalised headings, bullets and line breaks reach the caller
 * exactly as written, so any rendering choices belong to whatever displays them.
 */
package com.eldetra.app.jipjip.ui

/** Legal-document content. Pending legal review. */
enum class PolicyDocument(val title: String, val body: String) {
    /**
     * The body's hard line breaks survive trimIndent, so each source line becomes one displayed
     * line, and rewrapping or reindenting a paragraph here changes what readers see. Its lines sit
     * twelve spaces in from the margin, and that shared twelve is what trimIndent removes, so a
     * line indented by fourteen spaces would keep two leading spaces. Blank separator lines do not
     * count toward the minimum and stay as empty lines between sections. Because this is a raw
     * string, a dollar sign followed by a name or brace would be read as a template rather than
     * shown literally.
     */
    TERMS(
        title = "Terms of Service",
        body = """
            Early access — pending legal review. The published copy is at
            vpnapp.example/terms.

            THE SERVICE
            JipJip is a VPN operated by EXAMPLE TECHNOLOGY LIMITED (company number 00000000, registered in
            England and Wales), which is the entity you are entering these Terms with. Access is controlled by
            your account. We aim to stay connected and to recover quickly, but we do not guarantee any specific
            speed.

            ACCOUNTS
            You sign in with an email address and a password. Keep your credentials safe; you are responsible
            for activity under your account. One account is for one person. The number of devices an account may
            use at once is set by your access level. We may disable an account for abuse, sharing, or a leaked
            credential.

            ACCEPTABLE USE
            Use JipJip lawfully. Do not use it to break the law, to attack or abuse others, to send spam, or to
            overload the service. Violations may result in suspension or termination.

            AVAILABILITY
            JipJip is provided on a best-effort basis. During early and soft-launch stages there is no uptime
            guarantee. Some mobile networks block secure connections at times; that is outside our control, and
            the app says so honestly rather than blaming your device. Servers, regions and features may change.

            ACCESS AND PAYMENT
            The app is a free download and sells nothing inside it. A free account includes a monthly data
            allowance — a real limit, not a trial. Your access level is read by the app from our backend; the app
            never decides it and never changes it. Where an account has more than the free level, that was
            arranged separately and outside the app, and reaches the app only as an entitlement on your account.
            Paid access runs for a period; when it ends, access returns to the free level.

            REFUNDS
            There is nothing to refund through the app, because the app sells nothing. Where paid access was
            arranged separately, any refund is handled wherever it was arranged. Your statutory rights under the
            law that applies to you are unaffected by anything here.

            TERMINATION
            You may stop using JipJip at any time and delete your account from inside the app, under
            Settings → Delete account, or by writing to support@vpnapp.example.

            CONTACT
            support@vpnapp.example
        """.trimIndent(),
    ),
    /**
     * Bullet items here rely on the relative indentation rule. A continuation line sits two spaces
     * further in than its bullet line, so after trimIndent removes the common twelve it starts
     * with two spaces and lines up under the text after the bullet mark. For example, the line
     * continuing the first account bullet begins with fourteen spaces in source and two in the
     * result. The text describes what is and is not collected and points the reader to a settings
     * path for deleting an account. None of that is tied to code here, so it changes only when
     * this string is edited.
     */
    PRIVACY(
        title = "Privacy Policy",
        body = """
            Early access — pending legal review. The published copy is at
            vpnapp.example/privacy.

            WHO WE ARE
            EXAMPLE TECHNOLOGY LIMITED (company number 00000000, England and Wales) operates JipJip and is
            responsible for the personal data described here. For any privacy question, or to delete your
            account, write to support@vpnapp.example.

            WHAT WE COLLECT
            • Your account: your email address, and your password stored only as a one-way bcrypt hash, never in
              readable form. Your access level and the period it runs for.
            • Your device: an installation identifier, stored on our side only as a hash, together with the
              platform, the app version, and when the install was first and last seen. This is what enforces the
              device limit on your account.
            • How much you use: the number of bytes sent and received per session, because your account has a
              monthly data allowance. Not the contents.
            • Reliability reports: whether a connection succeeded and the stage it reached, the server used, a
              coarse network type (Wi-Fi or mobile — never the network's name), a masked exit IP such as
              203.0.113.x, a reconnect count, a diagnostic category, and your app and Android version. These go
              to our server logs.

            WHAT WE DO NOT COLLECT
            • The sites you visit, or the contents of your traffic.
            • Your DNS lookups. Access logging is switched off in our VPN servers' configuration, not merely
              unused. That is how they are configured today; if it ever changed, this policy would change with
              it.
            • Your full IP address. It is used in memory to rate-limit sign-in attempts, and our web front end
              has no access log configured, so it is not being written to disk. Our servers do necessarily see
              connections arrive.
            • Your IMEI, SIM or phone number, or Wi-Fi network name.
            • Your precise or GPS location.
            • Any payment details. The app takes no payments, so there is nothing for it to collect.

            HOW DNS WORKS HERE
            Your lookups are answered by Cloudflare's 1.1.1.1 resolver over encrypted DNS, and they travel
            through the tunnel — so Cloudflare sees them arriving from our server rather than from you. Our own
            domain names are the exception: they must be resolved before the tunnel exists, so those few lookups
            go out directly. We do not run our own resolver and we do not keep a copy of your lookups.

            WHO ELSE PROCESSES YOUR DATA
            • Cloudflare — carries traffic on the main route, and answers DNS as above.
            • Resend — delivers our emails (verification codes, password resets), and therefore receives your
              email address for that purpose.
            • Hosting providers — run the servers our software runs on.
            Each acts on our instruction and may not use your data for its own purposes. There are no
            advertisers, no data brokers, and no analytics company: the app contains no advertising SDK and no
            analytics SDK.

            HOW LONG WE KEEP IT
            Your account data is kept while your account exists. Reliability reports and operational logs live
            in our server's system journal. No fixed retention period is configured: older entries are rotated
            out as the journal fills, which at today's volume works out to roughly the last two months. That is
            an observation of how much currently fits, not a guaranteed limit, and it can change.

            YOUR CHOICES
            You can delete your account from inside the app, under Settings → Delete account, or by writing to
            support@vpnapp.example. Deleting the account removes your personal data; where a payment was arranged
            separately, a UK company must retain its financial records.

            CHILDREN, CHANGES, JURISDICTION
            JipJip is not directed to children under the age required in your jurisdiction. We may update this
            policy and will change its version; material changes are re-presented in the app rather than applied
            silently.

            CONTACT
            support@vpnapp.example
        """.trimIndent(),
    ),
}
