/*
 * Stand-in for the JSR-75 PIM API, which no registry serves. The phone has one contact list, read
 * from a UTF-8 text file: the system property kkj.contacts names it (default contacts.txt in the
 * working directory), and no file means an empty list. One contact a line, fields separated by
 * tabs: formatted name, family name, given name, then one or more phone numbers. The formatted
 * name may be left empty.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM() {
            public String[] listPIMLists(int pimListType) {
                return pimListType == CONTACT_LIST ? new String[] {"Contacts"} : new String[0];
            }

            public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
                if (pimListType != CONTACT_LIST) {
                    throw new PIMException("no such list: " + name);
                }
                // The name and mode are ignored in this stub, and every open rereads the file;
                // JSR-75 rejects a list name it does not have.
                return new ContactFile(System.getProperty("kkj.contacts", "contacts.txt"));
            }
        };
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

    /** The contact list of the file, read when it is opened. */
    private static class ContactFile implements PIMList {
        private final Vector contacts = new Vector();

        ContactFile(String path) throws PIMException {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    String line;
                    while (null != (line = in.readLine())) {
                        String[] f = line.split("\t", -1);
                        if (f.length >= 4) {
                            contacts.addElement(new Entry(f));
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }

        public boolean isSupportedField(int field) {
            return field == Contact.TEL || field == Contact.FORMATTED_NAME || field == Contact.NAME;
        }

        public Enumeration items() {
            return contacts.elements();
        }

        public Enumeration items(String matchingValue) {
            Vector found = new Vector();
            for (int i = 0; i < contacts.size(); i++) {
                Entry e = (Entry) contacts.elementAt(i);
                for (int j = 0; j < e.fields.length; j++) {
                    if (e.fields[j].indexOf(matchingValue) >= 0) {
                        found.addElement(e);
                        break;
                    }
                }
            }
            return found.elements();
        }

        /**
         * Closing does nothing in this stub; in JSR-75 a closed list throws on later use.
         */
        public void close() {
        }
    }

    /** One line of the file: fields[0] formatted name, [1] family, [2] given, [3..] numbers. */
    private static class Entry implements Contact {
        final String[] fields;

        Entry(String[] fields) {
            this.fields = fields;
        }

        public int countValues(int field) {
            switch (field) {
            case FORMATTED_NAME:
                return fields[0].length() > 0 ? 1 : 0;
            case NAME:
                return fields[1].length() + fields[2].length() > 0 ? 1 : 0;
            case TEL:
                return fields.length - 3;
            default:
                return 0;
            }
        }

        public String getString(int field, int index) {
            if (field == FORMATTED_NAME && index < countValues(field)) {
                return fields[0];
            }
            if (field == TEL && index < countValues(field)) {
                return fields[3 + index];
            }
            throw new IndexOutOfBoundsException("field " + field + " index " + index);
        }

        public String[] getStringArray(int field, int index) {
            if (field != NAME || index >= countValues(field)) {
                throw new IndexOutOfBoundsException("field " + field + " index " + index);
            }
            String[] parts = new String[5];
            parts[NAME_FAMILY] = fields[1].length() > 0 ? fields[1] : null;
            parts[NAME_GIVEN] = fields[2].length() > 0 ? fields[2] : null;
            return parts;
        }
    }
}
