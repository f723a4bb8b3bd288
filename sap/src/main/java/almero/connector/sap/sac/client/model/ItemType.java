/*
 * Lists the item kinds, each with the label used as the first segment of a ZeePath. PROCESS's
 * label differs from its constant name.
 */
package almero.connector.sap.sac.client.model;

import java.text.ParseException;

public enum ItemType {

    @SuppressWarnings("unused") STORY("story"),
    @SuppressWarnings("unused") MODEL("model"),
    PROCESS("transformation");

    public final String label;

    ItemType(String label) {
        this.label = label;
    }

    /**
     * Matches the label by linear, case-sensitive comparison, and a null or unknown label throws
     * ParseException at offset 0.
     */
    public static ItemType valueOfLabel(String label) throws ParseException {
        for (ItemType e : values()) {
            if (e.label.equals(label)) {
                return e;
            }
        }
        throw new ParseException("unrecognized item type", 0);
    }

    @Override
    public String toString() {
        return label;
    }
}
