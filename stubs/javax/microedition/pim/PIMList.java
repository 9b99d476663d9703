/*
 * Stand-in for the JSR-75 PIM API, which no registry serves: an opened list of PIM items.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    boolean isSupportedField(int field);

    Enumeration items() throws PIMException;

    Enumeration items(String matchingValue) throws PIMException;

    void close() throws PIMException;
}
