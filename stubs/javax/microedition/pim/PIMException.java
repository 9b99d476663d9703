/*
 * Stand-in for the JSR-75 PIM API, which no registry serves: a failure of the phone book.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
