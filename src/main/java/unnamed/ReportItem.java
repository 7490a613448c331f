/*
 * Holds one named report value and writes it as name, a fixed 1.0 field and value, separated by |
 * and ending in CRLF.
 */
package unnamed;

public final class ReportItem {
        public String name = null;
        public String value = null;
        public ReportItem(String name,String value) {
                this.name=name;
                this.value=value;
        }
        public final String encode() {
                return name+"|"+"1.0"+"|"+value+"\r\n";
        }
        public final String toString() {
                return "ReportItem:"+name+"|"+value;
        }
}
