/*
 * Shows route directions as a form of numbered entries and returns to the map canvas when a
 * command fires. Callers add each step with addItem, which keeps the step in a vector and appends
 * a matching row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class DirectionsForm extends Form implements CommandListener {
   public Vector steps = new Vector();
   public MapCanvas backScreen;
   public Display display;

   public DirectionsForm(Display display, MapCanvas backScreen) {
      super("Directions....");
      this.display = display;
      this.backScreen = backScreen;
      this.addCommand(new Command("Exit", Command.EXIT, 1));
      this.setCommandListener(this);
   }

   public final void addItem(Step step) {
      this.steps.addElement(step);
      System.out.println(step);
      // The label is the 1-based count after adding, so the third step added reads "3:"; rows
      // appear in the order they were added.
      this.append(new StringItem(this.steps.size() + ":", step.description, Item.HYPERLINK));
   }

   public final void commandAction(Command c, Displayable s) {
      // Only the Exit command is added, but any command on this form goes back to the map canvas.
      this.display.setCurrent(this.backScreen);
   }
}
