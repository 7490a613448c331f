/*
 * Command subclass whose two constructors both hand only label, type and priority to Command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class ExtendedCommand extends Command
{

    public ExtendedCommand(String label, int type, int priority)
    {
        super(label, type, priority);
    }

    public ExtendedCommand(String label, int type, int priority, char shortcut)
    {
        super(label, type, priority);
    }
}
