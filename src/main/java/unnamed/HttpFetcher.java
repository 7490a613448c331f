/*
 * Downloads a URL on its own thread and hands the result to an optional ResponseListener, keeping
 * the text it reads in body. A "res:" URL is read from the classpath and passed straight to the
 * listener's parseStream. Any other URL is fetched over HTTP following redirects, then either the
 * listener consumes the stream or the response is read line by line, with each line passed to
 * handleValue. On success the listener gets handleMessage; on a non-OK status or an exception it
 * gets handleCode instead, and with no listener the error goes to Utils.showError.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
   /**
    * Collects the decoded response lines, or "Error:" and the status when the response is not OK;
    * a listener can read it from the fetcher passed to handleMessage.
    */
   public StringBuffer body = new StringBuffer();
   private String url;
   /**
    * Should be set before start, since run reads it on the worker thread, where every callback
    * also runs.
    */
   public ResponseListener listener = null;
   private String user;
   private String password;
   private String method = "GET";
   public static final char[] BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

   public HttpFetcher(String url) {
      this.url = url;
   }

   public final void start() {
      Thread t = new Thread(this);
      t.start();
   }

   public final void run() {
      HttpConnection con = null;
      InputStream in = null;
      String currentUrl = this.url;
      // A resource URL is read only when a listener is present. It never reaches handleMessage,
      // and a failure is reported as handleCode(-1).
      if(this.url.startsWith("res:")) {
         if(this.listener != null) {
            try {
               in = this.getClass().getResourceAsStream(this.url.substring(4));
               this.listener.parseStream(in);
            } catch (Exception e) {
               e.printStackTrace();
               this.listener.handleCode(-1);
            } finally {
               try {
                  if(in != null) {
                     in.close();
                  }
               } catch (IOException e) {
                  e.printStackTrace();
               }
            }
         }
         return;
      }

      try {
         int status = -1;
         int tryNr = 0;

         // follow at most 10 redirects
         while(tryNr++ < 10) {
            System.out.println("URL:" + currentUrl);
            con = (HttpConnection)Connector.open(currentUrl);
            con.setRequestMethod(this.method);
            // Basic authentication is sent only when user is non-null, as the Base64 form of
            // "user:password".
            if(this.user != null) {
               String credentials = this.user + ":" + this.password;
               String base64Passw = encodeString(credentials);
               con.setRequestProperty("Authorization", "Basic " + base64Passw);
            }

            status = con.getResponseCode();
            // Only 307, 302 and 301 count as redirects, and any other status ends the loop. If
            // every try redirects, status is still a redirect code and is handled as an error
            // below.
            if(status != HttpConnection.HTTP_TEMP_REDIRECT && status != HttpConnection.HTTP_MOVED_TEMP && status != HttpConnection.HTTP_MOVED_PERM) {
               break;
            }

            String location = con.getHeaderField("Location");
            if(location.indexOf("://") == -1) {
               // A relative address keeps the scheme, host and port of the one redirecting; one
               // without a leading slash also keeps its folder.
               int path = currentUrl.indexOf('/', currentUrl.indexOf("://") + 3);
               if(path == -1) {
                  currentUrl += "/";
                  path = currentUrl.length() - 1;
               }
               int query = currentUrl.indexOf('?');
               location = currentUrl.substring(0, location.startsWith("/") ? path
                     : currentUrl.lastIndexOf('/', query == -1 ? currentUrl.length() : query) + 1) + location;
            }
            currentUrl = location;

            // Each redirected connection is closed here; only the final one stays open for reading
            // and is closed in finally.
            con.close();
            System.out.println("Status:" + status + " Redirecting to " + currentUrl);
         }

         // With a listener the error is reported once through handleCode and handleMessage is
         // skipped. Without one, the exception reaches the catch below and is shown to the user.
         if(status != HttpConnection.HTTP_OK) {
            this.body.append("Error:" + status);
            if(this.listener != null) {
               this.listener.handleCode(status);
               return;
            }

            throw new IOException("Response status not OK [" + status + "]");
         }

         in = con.openInputStream();
         // If parseStream returns true, or there is no listener, this method reads the body
         // itself. If it returns false, reading is skipped and control goes straight to
         // handleMessage.
         if(this.listener == null || this.listener.parseStream(in)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while(true) {
               int ch;
               if((ch = in.read()) == -1) {
                  // Text after the last newline is added to body but is never passed to
                  // handleValue.
                  this.body.append(new String(baos.toByteArray(), "UTF-8"));
                  System.out.println("\nLu:" + this.body.toString());
                  break;
               }

               baos.write(ch);
               // Bytes are gathered until a newline and then decoded as a whole line, so
               // multi-byte UTF-8 characters are not split; each line keeps its trailing newline.
               if(ch == '\n') {
                  String line = new String(baos.toByteArray(), "UTF-8");
                  // the listener may stop the download; no completion callback then
                  if(this.listener != null && !this.listener.handleValue(line)) {
                     return;
                  }

                  baos.reset();
                  this.body.append(line);
                  System.out.println(line);
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         // the download failed: the listener hears it as an error, not as done
         if(this.listener != null) {
            this.listener.handleCode(-1);
            return;
         }
         Utils.showError(e);
      } finally {
         try {
            if(in != null) {
               in.close();
            }

            if(con != null) {
               con.close();
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // The completion callback follows a full read or a parseStream that returned false; every
      // early return above skips it, though finally still closes the stream and connection.
      if(this.listener != null) {
         this.listener.handleMessage(this);
      }
   }

   private static String encodeBytes(byte[] inBytes) {
      return encodeBase64Into(inBytes, 0, inBytes.length, null).toString();
   }

   private static String encodeString(String inStr) {
      // getBytes uses the platform default encoding, so non-ASCII credentials are encoded in the
      // device charset.
      return encodeBytes(inStr.getBytes());
   }

   // Base64 encoding with a line break after every 60 output characters
   private static StringBuffer encodeBase64Into(byte[] inBytes, int fromPos, int len, StringBuffer outBuff) {
      if(outBuff == null) {
         outBuff = new StringBuffer(inBytes.length * 3 / 2);
      }

      // Each full 3-byte group maps to four characters of BASE64_CHARS, and one or two leftover
      // bytes are padded with "=". For the bytes "Ma", off3 is -1 so the loop is skipped, and the
      // two-byte branch yields "TWE=".
      int off3 = len - 3;
      int lineLen = 0;

      int inPos = fromPos;
      int base64Symbol;
      while(inPos <= off3) {
         base64Symbol = (inBytes[inPos] & 255) << 16 | (inBytes[inPos + 1] & 255) << 8 | inBytes[inPos + 2] & 255;
         outBuff.append(BASE64_CHARS[base64Symbol >> 18 & 63]);
         outBuff.append(BASE64_CHARS[base64Symbol >> 12 & 63]);
         outBuff.append(BASE64_CHARS[base64Symbol >> 6 & 63]);
         outBuff.append(BASE64_CHARS[base64Symbol & 63]);
         inPos += 3;
         // lineLen counts four-character groups, and this post-increment test fires on the 15th
         // group.
         if(lineLen++ >= 14) {
            lineLen = 0;
            outBuff.append("\r\n");
         }
      }

      if(inPos == fromPos + len - 2) {
         base64Symbol = (inBytes[inPos] & 255) << 16 | (inBytes[inPos + 1] & 255) << 8;
         outBuff.append(BASE64_CHARS[base64Symbol >> 18 & 63]);
         outBuff.append(BASE64_CHARS[base64Symbol >> 12 & 63]);
         outBuff.append(BASE64_CHARS[base64Symbol >> 6 & 63]);
         outBuff.append("=");
      } else if(inPos == fromPos + len - 1) {
         base64Symbol = (inBytes[inPos] & 255) << 16;
         outBuff.append(BASE64_CHARS[base64Symbol >> 18 & 63]);
         outBuff.append(BASE64_CHARS[base64Symbol >> 12 & 63]);
         outBuff.append("==");
      }

      return outBuff;
   }
}
