package unnamed;

import java.util.NoSuchElementException;

/**
 * The comma tokenizer extracts comma-delimited tokens from a string.  The
 * calling program repeatedly calls <code>nextToken</code> to get the next
 * token. Only tokens followed by a comma are returned; once none is left,
 * <code>nextToken</code> throws a <code>NoSuchElementException</code>.
 */
public final class CommaTokenizer {
	
	/**
	 * Index where the next token starts, one past the last comma consumed.
	 */
	private int position;
	private int nextComma;
	private String source;

	public CommaTokenizer(final String source) {
		this.source = source;
		position = 0;
		// Text after the last comma is never returned, so "a,b" yields only "a".
		nextComma = source.indexOf( "," , position );
	}
	
	private boolean hasMore() {
		// Empty tokens are returned, so "a,,b," yields "a", "", "b".
		if( nextComma != -1 && position <= nextComma ) {
			return true;
		}
		return false;
	}

	public final String nextToken() throws NoSuchElementException {
		if (!hasMore()) {
			throw new NoSuchElementException();
		}
		String token = source.substring( position, nextComma ) ;
		position = nextComma + 1;
		nextComma = source.indexOf( "," , position );
		return token;
	}
	
}
