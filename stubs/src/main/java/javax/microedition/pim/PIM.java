// Stand-in for JSR-75 PIM (javax.microedition.pim.PIM), which MicroEmulator lacks. Its one list is
// the phone book, read from the file the system property pim.contacts names: a contact a line,
// its name and then its phone numbers, separated by ';'. Without the property the book is empty.
package javax.microedition.pim;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public abstract class PIM {

    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM INSTANCE = new PIM() {
        // mode is ignored; JSR-75 rejects an invalid mode.
        public PIMList openPIMList(int pimListType, int mode) throws PIMException {
            if (pimListType != CONTACT_LIST) {
                throw new PIMException("Only the contact list is there");
            }
            String file = System.getProperty("pim.contacts");
            final List<Contact> contacts = new ArrayList<Contact>();
            if (file != null) {
                try {
                    for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                        if (!line.trim().isEmpty()) {
                            contacts.add(new Entry(contacts.size() + 1, line.split(";")));
                        }
                    }
                } catch (IOException e) {
                    throw new PIMException("Cannot read " + file + ": " + e);
                }
            }
            return new PIMList() {
                public Enumeration items() {
                    return Collections.enumeration(contacts);
                }

                public void close() {
                }
            };
        }
    };

    public static PIM getInstance() {
        return INSTANCE;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;

    /** A contact of the file: UID its line's place among the contacts, then a name and numbers. */
    private static final class Entry implements Contact {
        private final String uid;
        private final String name;
        private final List<String> numbers;

        Entry(int uid, String[] fields) {
            this.uid = Integer.toString(uid);
            this.name = fields[0].trim();
            this.numbers = new ArrayList<String>();
            for (String number : Arrays.asList(fields).subList(1, fields.length)) {
                if (!number.trim().isEmpty()) {
                    numbers.add(number.trim());
                }
            }
        }

        public String getString(int field, int index) {
            if (field == TEL) {
                return numbers.get(index);
            }
            if (index != 0) {
                throw new IndexOutOfBoundsException("One value only");
            }
            // Other fields give null here; JSR-75 throws UnsupportedFieldException.
            return field == UID ? uid : field == FORMATTED_NAME ? name : null;
        }

        public int countValues(int field) {
            return field == TEL ? numbers.size() : field == UID || field == FORMATTED_NAME ? 1 : 0;
        }
    }
}
