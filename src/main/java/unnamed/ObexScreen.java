package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * A form that only shows a notice that Bluetooth OBEX push is unsupported. open and show both
 * remember the current screen and then display this one, and any command, the Close command here,
 * returns to the remembered screen.
 */
public final class ObexScreen extends Form implements CommandListener{
    public Display display;
    public Displayable previous;
    public StringItem infoItem;

    public static ObexScreen create(Display display){
        return new ObexScreen(display);
    }

    private ObexScreen(Display hostDisplay){
        super("ObexManager");
        this.display=hostDisplay;
        this.infoItem=new StringItem("Obex interface", "Sorry, but your handet does not seems to support Obex push through bluetooth");
        this.append(infoItem);
        this.setCommandListener(this);
        this.addCommand(new Command("Close",Command.EXIT,0));
    }
    /**
     * Same steps as show; the declared IOException is never thrown here.
     */
    public final void open()throws IOException{
        previous=this.display.getCurrent();
        this.display.setCurrent(this);
    }

    public final void show(){
        this.previous=this.display.getCurrent();
        display.setCurrent(this);

    }
    public final void commandAction(Command c,Displayable d){
        this.display.setCurrent(this.previous);
    }

}
