/*
 * A ListResourceBundle whose static table holds the core message texts, keyed "facility.number".
 * Texts with {0} or {1} are patterns whose arguments callers supply when formatting. The "9998"
 * keys wrap an arbitrary text behind the facility's tag, and "63.9999" passes a text through with
 * no tag. Looking up a key missing from the table makes ResourceBundle.getString throw
 * MissingResourceException. Adding a message means adding a row here under a key that is not yet
 * used.
 */
package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message table of the core facilities (FacilityInfo.CORE_BUNDLE), keyed "facility.number". Facility
 * 63 is the guaranteed-delivery (transaction job) manager and its job store; facility 88 is the
 * web service security (keys, certificates and trust of signed and encrypted messages).
 */
public class B2BCoreMsgBundle extends ListResourceBundle
{
    /**
     * Each row is a key and its text. A null key or text makes ListResourceBundle throw
     * NullPointerException when it builds its lookup map. A repeated key silently replaces the
     * earlier row.
     */
    static final Object[][] contents = {
        {"63.10", "[Tx] Job manager already started; reference added"},
        {"63.11", "[Tx] Job manager started"},
        {"63.12", "[Tx] Job manager reference released"},
        {"63.13", "[Tx] Job manager stopped"},
        {"63.14", "[Tx] Job manager disabled: {0}"},
        {"63.15", "[Tx] Duplicate transaction id {0}"},
        {"63.16", "[Tx] Job {0} is not in the job store"},
        {"63.17", "[Tx] Job {0} is done; returning its stored result"},
        {"63.18", "[Tx] Job {0} failed heuristically"},
        {"63.19", "[Tx] Job {0} is already running"},
        {"63.20", "[Tx] Job {0} ended with an error"},
        {"63.21", "[Tx] Job {0} done"},
        {"63.22", "[Tx] Pending job {0} expired"},
        {"63.23", "[Tx] Job {0} expired"},
        {"63.24", "[Tx] Job {0} was running at restart and will run again"},
        {"63.25", "[Tx] Job {0} was running at restart and has failed"},
        {"63.72", "[Tx] Broke the lock of job {0} held by {1}"},
        {"63.73", "[Tx] No database connection pool for the job store (functional alias ISInternal)"},
        {"63.103", "[Tx] Bad value of {0}; using {1}"},
        {"63.9998", "[Tx] {0}"},
        {"63.9999", "{0}"},
        {"88.107", "[WSS] Could not create an empty keystore"},
        {"88.109", "[WSS] The private key given for signing or decryption is not a byte array or cannot be read"},
        {"88.110", "[WSS] The certificate chain given is not a list of byte arrays or cannot be read"},
        {"88.112", "[WSS] Could not put the key or certificate in the keystore"},
        {"88.113", "[WSS] No partner certificate to encrypt the response with: the caller has no certificate and signed nothing"},
        {"88.114", "[WSS] The certificate used for the signature is not trusted"},
        {"88.115", "[WSS] Could not read the certificate of the authenticated user"},
        {"88.119", "[WSS] Could not read the trusted certificates of the truststore"},
        {"88.120", "[WSS] No partner certificate to encrypt the request with"},
        {"88.121", "[WSS] The partner certificate given is not a byte array"},
        {"88.200", "[WSS] Could not get the {0} provider endpoint alias {1}"},
        {"88.201", "[WSS] The key that encrypted the request is not the configured private key"},
        {"88.202", "[WSS] No private key to sign the request with: give a keystore and key alias"},
        {"88.203", "[WSS] No private key to sign the response with: give a keystore and key alias"},
        {"88.204", "[WSS] The partner certificate given cannot be read"},
        {"88.205", "[WSS] Could not read the partner certificate of the endpoint alias {0}"},
        {"88.206", "[WSS] No private key to decrypt the request with: give a keystore and key alias"},
        {"88.207", "[WSS] No private key to decrypt the response with: give a keystore and key alias"},
        {"88.208", "[WSS] No key or certificate for encryption under the alias asked for"},
        {"88.209", "[WSS] No key or certificate for the signature under the alias asked for"},
        {"88.210", "[WSS] Could not find the certificate the signature refers to"},
        {"88.211", "[WSS] No binder for SOAP action {0} of the web service descriptor {1}; no provider endpoint alias is used"},
        {"88.212", "[WSS] The keystore alias given is a hardware security module, which message signing and decryption do not use"},
        {"88.214", "[WSS] The keystore alias of the client certificate is a hardware security module, which the transport does not use"},
        {"88.9998", "[WSS] {0}"},
    };

    /**
     * ListResourceBundle reads this table when it first needs a key and builds its lookup map from
     * the rows.
     */
    protected Object[][] getContents()
    {
        return contents;
    }
}
