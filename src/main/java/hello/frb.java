/*
 * A MIDP application that shows one form where the user types an ID; Go builds an avatar request
 * URL from it and hands it to the platform, another command opens a fixed site, and Exit ends the
 * application. The first startApp builds the form through lazily created getters, which register
 * this object as command listener. commandAction then matches incoming commands by reference
 * against those same cached instances. A request the device can only serve after the application
 * closes leads to exitMIDlet, and any exception shows an error alert before returning to the form.
 */
package hello;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class frb extends MIDlet
   implements CommandListener {
    /**
     * Holds the last URL built by Go and stays empty until a non-empty ID is submitted.
     */
    public String avatarUrl = "";

    /**
     * Set by pauseApp and cleared at the end of every startApp, so only a start right after a
     * pause takes the resume path.
     */
    private boolean paused = false;
    private Command exitCommand;
    private Command siteCommand;
    private Command goCommand;
    private Form form;
    private TextField idField;
    private StringItem infoItem;

    public void startMIDlet () {
     switchDisplayable ( null, getForm ()) ;
    }

    public void resumeMIDlet () {}

    /**
     * With a null alert the next screen is shown directly; otherwise the alert appears first and
     * the display moves to nextDisplayable once it is dismissed.
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        Display display = getDisplay ();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    public void commandAction (Command command, Displayable displayable) {
        // Commands are compared by reference, which works because each getter returns the one
        // instance it created.
        if (displayable == form) {
            if (command == exitCommand)
            {
                    exitMIDlet ();
                }
             else

            if (command == siteCommand)
            {
                try
                {

                    // A true result means the device must close the application before serving the
                    // request, so it exits here.
                    if (platformRequest ("http://www.nimbuzz.com")) exitMIDlet ();

                }
                catch (Exception e)
                {
                    System.out.println ("error dar baz kardane addres"+e);
                    switchDisplayable (new Alert ("error", "error dar baz kardane addres", null, AlertType.ERROR), form);

                }
                }
                else

            if (command == goCommand)
            {
                     try
                    {
                                String id;
                                // The ID is lowercased first, so typing "Bob" puts "bob" into the
                                // URL; an empty field only changes the form title and requests
                                // nothing.
                                if (( id = idField.getString().toLowerCase()).equals("") ||id==null)
                                {
                                    form.setTitle("Enter An ID");
                                }
                                else
                                {
                                    // The typed text goes into the query unchanged, followed by a
                                    // fixed domain suffix.
                                    avatarUrl="http://avatar.nimbuzz.com/getAvatar?jid="+id+"@nimbuzz.com";
                                    // A URL the device cannot handle throws; below, an alert tells
                                    // the user and the form follows it.
                                    if (platformRequest (avatarUrl)) exitMIDlet ();
                                }



                    }
                    catch (Exception e)
                    {
                        System.out.println ("error dar baz kardane addres"+e);
                        switchDisplayable (new Alert ("error", "error dar baz kardane addres", null, AlertType.ERROR), form);
                    }


            }    }
    }

    public Command getExitCommand () {
        if (exitCommand == null) {
            exitCommand = new Command ( "Exit",  Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Built on the first call with the ID field above the info text, three commands and this
     * object as listener; later calls return the same form.
     */
    public Form getForm () {
        if (form == null) {
            form = new Form ("sampleuser! avtar grabber", new Item[] { getIdField (), getStringItem () });
            form.addCommand (getExitCommand ());
            form.addCommand (getItemCommand ());
            form.addCommand (getOkCommand ());
            form.setCommandListener (this);
        }
        return form;
    }

    public Command getItemCommand () {
        if (siteCommand == null) {
            siteCommand = new Command ( "site  nimbuzz",  Command.ITEM, 0);
        }
        return siteCommand;
    }

    public Command getOkCommand () {
        if (goCommand == null) {
            goCommand = new Command ( "Go",  Command.OK, 0);
        }
        return goCommand;
    }

    public TextField getIdField () {
        if (idField == null) {
            // Holds at most 60 characters of any text.
            idField = new TextField("ID ra vared konid","",60,TextField.ANY);
        }
        return idField;
    }

    public StringItem getStringItem () {
        if (infoItem == null) {
            infoItem = new StringItem ("sampleuser! ", "***ID ro bedone @nimbuzz.com benevisid ***sakhte shode tavasote sampleuser!@nimbuzz.com***");
        }
        return infoItem;
    }

    public Display getDisplay () {
        return Display.getDisplay(this);
    }

    public void exitMIDlet () {
        // destroyApp does nothing here, so notifyDestroyed is what ends the application after the
        // screen is cleared.
        switchDisplayable (null, null);
        destroyApp (true);
        notifyDestroyed ();
    }

    public void startApp () {
        // After a pause the existing screen is kept instead of being rebuilt
        if (paused) {
            resumeMIDlet ();
        } else {
            startMIDlet ();
        }
        paused = false;
    }

    public void pauseApp () {
        // Nothing is released on pause; the flag only makes the next startApp keep the existing
        // form.
        paused = true;
    }

    public void destroyApp (boolean unconditional) {}
}
