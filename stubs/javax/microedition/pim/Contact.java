/*
 * Stand-in for the JSR-75 PIM API, which no registry serves: a phone-book entry and the field
 * numbers of the standard.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
}
