// Stand-in for the message broker client library (COM.activesw.api.client): an in-process broker.
package COM.activesw.api.client;

/** Name rules of the broker. */
public class BrokerPacked
{
    /**
     * An event type name is scoped with '::': every part starts with a letter or '_' and holds
     * letters, digits and '_' only.
     */
    public static void validateEventTypeName(String name) throws BrokerException
    {
        if (name == null || name.length() == 0) {
            throw new BrokerException("Empty event type name");
        }
        String[] parts = name.split("::", -1);
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            boolean ok = p.length() > 0 && (Character.isLetter(p.charAt(0)) || p.charAt(0) == '_');
            for (int j = 1; ok && j < p.length(); j++) {
                ok = Character.isLetterOrDigit(p.charAt(j)) || p.charAt(j) == '_';
            }
            if (!ok) {
                throw new BrokerException("Invalid event type name: " + name);
            }
        }
    }
}
