package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * This class will implements a generic recommendation tool to be used by prgrams intended to be used on Mobile Devices.
 */
public final class RecommendForm extends Form implements CommandListener, Runnable {

    public Display display; //To get the display
    public TextField phoneField;
    public TextField fromField;
    public Displayable previousDisplayable;
    public int downloadId; //appended to the url in the message
    
    
    public String senderName = null; //name of the person sending the recommendation.
    public String phoneNumber = null; //number of the person's friend

    //the url to be sent to the phone
    public String url = null;

    //Form items
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);
    public Command okCommand = new Command("OK", Command.OK, 1);

    public RecommendForm(Display d, String from, String url, int downloadId) {
        super("Recommend to a Friend");
        
        this.display = d;
        this.downloadId = downloadId;
        this.url=url;
        // This is read before setCurrent(this) below, so it holds the screen shown before this
        // form and is where both commands return.
        previousDisplayable = display.getCurrent();

        append("If you like this program, inform your friends. Put their phone number.");
        // PHONENUMBER limits input to dialable characters, and at most 12 of them are accepted.
        phoneField = new TextField("Tel:", null, 12, TextField.PHONENUMBER);
        fromField = new TextField("From:", from, 30, TextField.ANY);
        append(phoneField);
        append(fromField);
        append("(this field can be left empty)");

        //Add command options to be shown...
        this.addCommand(cancelCommand);
        this.addCommand(okCommand);
        this.setCommandListener(this);
        display.setCurrent(this);


    }
    

    /*** ---------------------------------------- Methods Implementation ---------------------------------------- ***/

    //Sends the recommendation to the destination
    private static void sendRecommendation(String dest, String from, String url, int id)
    {
        MessageConnection smsconn = null;
        String addr = "sms://" + dest;

        try {
            smsconn = (MessageConnection) Connector.open(addr);
            TextMessage txtMessage = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE);
            // The id is appended directly after the url with no separator. For example, url
            // "…?id=" and id 42 give "…?id=42".
            txtMessage.setPayloadText("Your friend " + from + " love this GoogleMap interface for mobile phone, and would like to download it at: " + url + id);
            smsconn.send(txtMessage);
        } catch (InterruptedIOException ie) {
			// InterruptedIOException is a subclass of IOException, so it must be caught before it
			// or this branch can never be reached.
			ie.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (smsconn != null)
                try { smsconn.close(); } catch (IOException e) {}
        }
    }



    //Catches the click events of the command button
    public final void commandAction(Command c, Displayable _d) {
        if (c == okCommand) {
            // The values are copied into fields before the thread starts, because run() reads them
            // from there and not from the text fields.
            this.phoneNumber = phoneField.getString().trim();
            this.senderName = fromField.getString().trim();


            //We add a new thread to avoid the UI block of the app
            Thread t = new Thread(this);
            // Sending may block or show a platform permission prompt, so it runs off the event
            // thread that calls commandAction.
            t.start();

        }

        // This runs for both OK and Cancel. With OK, the previous screen returns at once while the
        // message is still being sent.
        display.setCurrent(previousDisplayable);
    }

      
      
    //the send command
    public final void run()
    {
        RecommendForm.sendRecommendation(this.phoneNumber, this.senderName, this.url, this.downloadId);
    }


}
