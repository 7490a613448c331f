/*
 * Callbacks that an HTTP response consumer implements for messages, streams, status codes and
 * lines.
 */
package unnamed;

import java.io.InputStream;

public interface ResponseListener {
    
    public void handleMessage(HttpFetcher fetcher);

    public boolean parseStream(InputStream is);

    public void handleCode(int code);

    public boolean handleValue(String line);
	
}
