/*
 * Reports the user's position to a location server over HTTP at regular intervals and hands each
 * parsed reply to the BuddyLocator. run loops while the volatile running flag holds, calling
 * fetchLocation each time. fetchLocation builds a GET query from the MapPlace fields and the buddy
 * usernames, reads the whole reply and passes it to handleResponse. handleResponse turns the
 * line-based reply into Waypoint and LogRecord lists, or into an error ApiResponse, and delivers
 * one response to locator.handleServerResponse unless it is cancelled mid-parse. cancel clears
 * running, which the sleep loop, the byte reader and the parser each check.
 */
package unnamed;

import com.dalvivik.location.BuddyLocator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ExternalLocationThread extends Thread {
  private static final Logger log = new Logger(ExternalLocationThread.class.getName(), 0);

  /**
   * These totals are shared by every instance. charsSent adds the length of each request URI in
   * characters, and charsReceived adds the bytes read from each reply, including partial reads cut
   * short by a cancel or an exception.
   */
  public static int charsReceived = 0;
  public static int charsSent = 0;
  
  public BuddyLocator locator = null;
  public volatile boolean running;
  public int intervalMillis;
  public MapPlace user;
  public Vector buddies;
  public String serverUrl;

  public ExternalLocationThread(BuddyLocator locator, int intervalMillis, MapPlace user, Vector buddies) {
    this.locator = locator;
    this.running = false;
    this.intervalMillis = intervalMillis;
    this.user = user;
    this.buddies = buddies;

    this.serverUrl = "https://location.example/location/location.php";
  }

  public void run() {
    this.running = true;
    log.debug("ExternalLocationThread.run()");

    try {
      // Each pass fetches and then sleeps, so the time from one request to the next is the fetch
      // time plus intervalMillis.
      while(running) {
        // A failed fetch, such as a network error, is logged and the next one tried in turn.
        try {
          fetchLocation();
        } catch(IOException e) {
          log.error("IOException while fetching location, msg:" + e.getMessage(), e);
        }
        // The interval is slept in two integer halves so a cancel can be noticed midway. For
        // example, 5001 ms gives 2500 + 2500 ms.
        Thread.sleep(intervalMillis / 2);
        
        // A cancel during the first half ends the thread at once and skips the second sleep. A
        // cancel during the second half is seen at the loop test.
        if(!running) {
          log.error("External location thread was cancelled in middle of sleeping.");
          return;
        }

        Thread.sleep(intervalMillis / 2);
      }
    } catch(Exception e) {
      log.error("Exception in ExternalLocationThread.run()," +
            "msg:" + e.getMessage() + "," +
            "class:" + e.getClass(), e);
    }
  }

  /**
   * Returns true when a 200 reply was read in full and passed to handleResponse, even if that
   * reply reports a server error. Returns false for any other status code or for a cancel during
   * reading. An IOException propagates to run after the finally block has closed both the stream
   * and the connection.
   */
  public final boolean fetchLocation() throws IOException {
    HttpConnection connection = null;
    InputStream input = null;
    boolean success = true;
    
    String uri = this.serverUrl + "?" +
      "phoneNo=" + UrlEncoder.encode(user.username) + "&" +
      "password=" + UrlEncoder.encode(user.password) + "&" +
      "latitude=" + UrlEncoder.encode(Double.toString(user.latitude)) + "&" +
      "longitude=" + UrlEncoder.encode(Double.toString(user.longitude)) + "&" +
      "accuracy=" + UrlEncoder.encode(Double.toString(user.accuracy)) + "&" +
      "nick=" + UrlEncoder.encode(user.nick) + "&" +
      "mood=" + UrlEncoder.encode(user.mood) + "&" +
      "locationName=" + UrlEncoder.encode(user.locationName) + "&" +
      "version=" + UrlEncoder.encode("0.94") + "&" +
      "platform=" + UrlEncoder.encode(System.getProperty("microedition.platform")) + "&" +
      "locale=" + UrlEncoder.encode(System.getProperty("microedition.locale"));
    
    // The vector is locked while its size and elements are read, so writers that lock it cannot
    // change it mid-loop. Each username becomes buddyPhoneNoArray[i] with the brackets
    // percent-encoded; for example, two buddies add
    // &buddyPhoneNoArray%5B0%5D=a&buddyPhoneNoArray%5B1%5D=b.
    if(buddies != null) {
      synchronized(buddies) {
        for(int i = 0; i < buddies.size(); i++) {
          uri = uri + "&buddyPhoneNoArray%5B" + i + "%5D=" + UrlEncoder.encode(((Waypoint)buddies.elementAt(i)).username);
        }
      }
    }

    int charsRead = 0;

    try {
      connection = (HttpConnection)Connector.open(uri, Connector.READ, true);
      charsSent += uri.length();
      
      // The full URL carries the password, so only the server part is logged
      log.debug("URL [" + serverUrl + "] open...");

      input = connection.openDataInputStream();
      log.debug("...input stream open!");

      if(connection.getResponseCode() == HttpConnection.HTTP_OK) {
        // Each byte read becomes one char with no charset decoding, so the reply is handled as
        // single-byte text.
        StringBuffer buf = new StringBuffer();
        int ch;
        while((ch = input.read()) != -1) {
          charsRead++;

          // Running is checked per byte so that a cancel can stop a long download. Returning here
          // still runs the finally block, which adds the bytes read to the count and closes both
          // streams.
          if(!running) {
            log.info("External location thread was cancelled in middle of reading a response.");
            return false;
          }
          buf.append((char)ch);
        }

        handleResponse(buf);
        
      } else {
        log.error("Response code [" + connection.getResponseCode() + "] from location server");
        success = false;
      }
    } finally {
      charsReceived += charsRead;
        
      if(input != null) input.close();
      if(connection != null) connection.close();
    }

    return success;
  }

  /**
   * A normal reply is made of key=value lines. A buddy's fields end with the key ----////---- and
   * a message's fields end with ----\\\\---- (four backslashes). A reply that starts with error
   * carries errorCode: and errorMessage: labels instead.
   */
  public final void handleResponse(StringBuffer buf) {
    if(buf.length() > 102400) {
      log.warn("Reply from location server was too big. Size was [" + buf.length() + "] chars. Max allowed is [102400].");
      ApiResponse resp = new ApiResponse(-1);
      resp.pageCount = 1;
      locator.handleServerResponse(resp);

      return;
    }

    String content = buf.toString();

    if(content.startsWith("error")) {
      ApiResponse resp = new ApiResponse(-1);

      int start;
      String errorCode = null;
      String errorMessage = null;

      // Each label may appear anywhere in the reply, and its value runs to the next newline, or to
      // the end of the reply if none follows. For example, a reply of error, errorCode:12 and
      // errorMessage:Bad login on separate lines yields 12 and Bad login.
      if((start = content.indexOf("errorCode:")) >= 0) {
        errorCode = content.substring(start + "errorCode:".length());
        int end;
        if((end = errorCode.indexOf("\n")) > 0) errorCode = errorCode.substring(0, end);
      }

      if((start = content.indexOf("errorMessage:")) >= 0) {
        errorMessage = content.substring(start + "errorMessage:".length());
        int end;
        if((end = errorMessage.indexOf("\n")) > 0) errorMessage = errorMessage.substring(0, end);
      }
      
      // A code of -2 marks a reply that has a message but no code. If neither label is found,
      // serverErrorCode keeps its ApiResponse default and serverMessage stays null.
      if(errorCode != null || errorMessage != null) {
        if(errorCode == null) {
          log.warn("Got error from location server. Unknown error format, but error message was [" + errorMessage + "]");
          resp.serverErrorCode = "-2";
        } else if(errorMessage == null) {
          log.warn("Got error from location server. Unknown error format, but error code was [" + errorCode + "]");
          resp.serverErrorCode = errorCode;
        } else {
          log.warn("Got error from location server. Error code [" + errorCode + "] with message [" + errorMessage + "].");
          resp.serverErrorCode = errorCode;
        }
      } else {
        if(content.length() > 30) log.warn("Got error from location server. Unknown error format. First 30 chars are [" + content.substring(0, 30) + "]");
        else log.warn("Got error from location server. Unknown error format. Complete reply was [" + content + "]");
      }
      resp.serverMessage = errorMessage;

      locator.handleServerResponse(resp);
      
      return;
    }

    Vector buddiesThatHaveComeOnline = new Vector();
    Vector receivedMessages = new Vector();

    int start, end;
    String line, key = null, value = null;
    Waypoint waypoint = null;
    LogRecord logRecord = null;

    // Each pass takes the text up to the next newline and drops it from content. Text after the
    // last newline is never parsed, so the server must end every line with a newline.
    while((end = content.indexOf("\n")) != -1) {
      if(!running) {
        log.info("External location thread was cancelled in middle of parsing a response.");
        return;
      }
      
      // A fresh Waypoint or LogRecord is made once its separator has nulled the previous one. An
      // object that is still open at the end of the reply, with no closing separator, is dropped.
      if(waypoint == null) waypoint = new Waypoint();
      if(logRecord == null) logRecord = new LogRecord();
      
      line = content.substring(0, end);

      // Lines without = are skipped. The split is at the first =, so values may contain =, and a
      // separator line needs one too, as in ----////----=.
      if((start = line.indexOf("=")) == -1) {
        content = content.substring(end + 1);
        continue;
      } else {
        key = line.substring(0, start);
        value = line.substring(start + 1);

        if("phoneNo".equals(key)) {
          waypoint.username = value;
        } else if("nick".equals(key)) {
          waypoint.nick = value;
        } else if("timestamp".equals(key)) {
          // The server sends the number of seconds since the user was last seen. A value of 90
          // becomes now minus 90000 ms, and the 1000L keeps the product in long. A parse failure,
          // or a sent value of -1, leaves the timestamp at -1.
          int seconds = -1;
          try {
            seconds = Integer.valueOf(value).intValue();
          } catch(NumberFormatException e) {
            log.error("NumberFormatException while trying to parse timestamp user was last seen [" + value + "] to integer.", e);
          }
          if(seconds != -1) waypoint.timestamp = System.currentTimeMillis() - seconds * 1000L;
          else waypoint.timestamp = seconds;
        } else if("latitude".equals(key)) {
          double d = Double.NaN;
          try {
            d = Double.valueOf(value).doubleValue();
          } catch(NumberFormatException e) {
            log.error("NumberFormatException while trying to parse latitude [" + value + "] to double. Using [NaN].", e);
          }
          waypoint.latitude = d;
        } else if("longitude".equals(key)) {
          double d = Double.NaN;
          try {
            d = Double.valueOf(value).doubleValue();
          } catch(NumberFormatException e) {
            log.error("NumberFormatException while trying to parse longitude [" + value + "] to double. Using [NaN].", e);
          }
          waypoint.longitude = d;
        } else if("accuracy".equals(key)) {
          double d = Double.NaN;
          try {
            d = Double.valueOf(value).doubleValue();
          } catch(NumberFormatException e) {
            log.error("NumberFormatException while trying to parse accuracy [" + value + "] to double. Using [NaN].", e);
          }
          waypoint.accuracy = d;
        } else if("locationName".equals(key)) {
          waypoint.locationName = value;
        } else if("mood".equals(key)) {
          waypoint.mood = value;
        } else if("online".equals(key)) {
          if("true".equals(value)) waypoint.online = true;
          else waypoint.online = false;
        } else if("----////----".equals(key)) {
          buddiesThatHaveComeOnline.addElement(waypoint);
          waypoint = null;
        } else if("msg:senderUsername".equals(key)) {
          logRecord.senderUsername = value;
        } else if("msg:senderNick".equals(key)) {
          logRecord.senderNick = value;
        } else if("msg:secsSinceSent".equals(key)) {
          Integer secs = null;
          try {
            secs = Integer.valueOf(value);
          } catch(NumberFormatException e) {
            log.error("NumberFormatException while trying to parse timestamp message was sent [" + value + "] to integer.", e);
          }
          if(secs != null) {
            logRecord.timestamp = (System.currentTimeMillis() - secs.longValue() * 1000);
          } else {
            logRecord.timestamp = -1;
          }
        } else if("msg:message".equals(key)) {
          logRecord.appendLine(value);
        } else if("----\\\\\\\\----".equals(key)) {
          receivedMessages.addElement(logRecord);
          logRecord = null;
        }

        content = content.substring(end + 1);
      }
    }

    log.debug("[" + buddiesThatHaveComeOnline.size() + "] buddies are/have just been online. [" + receivedMessages.size() + "] msgs received.");
    log.debug("Buddies: " + buddiesThatHaveComeOnline + ".");
    log.debug("Msgs: " + receivedMessages + ".");

    locator.handleServerResponse(new ApiResponse(buddiesThatHaveComeOnline, receivedMessages, 1));
  }

  /**
   * Takes effect only at the next check of running: after the current half-sleep, before the next
   * byte is read, or before the next line is parsed. A blocked connect or read is not interrupted.
   */
  public final void cancel() {
    this.running = false;
  }
}
