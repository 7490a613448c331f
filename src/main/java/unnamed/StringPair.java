package unnamed;

/**
 * A string pair contains a pair of strings. Usually the first string is referred
 * as key and second as value.
 */
public final class StringPair
{    
    /** Key of the string pair. */
    public String key = ""; //NOI18N
    
    /** Value of the string pair. */
    public String value = ""; //NOI18N
}
