/*
 * Two callbacks taking the same five strings; only the confirming one returns a boolean.
 */
package unnamed;

public interface ActionHandler {
    void notifyAction(String text, String url, String info, String jid, String targetJid);
    boolean confirmAction(String text, String url, String info, String jid, String targetJid);
}
