/*
 * Stand-in for the JSR-75 PIM API, which no registry serves: one entry of a PIM list.
 */
package javax.microedition.pim;

public interface PIMItem {
    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
