// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client.enums;

/** Kinds of key store for SSL connections to the broker. */
public enum KeystoreType
{
    PKCS12, JKS
}
