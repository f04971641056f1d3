/*
 * Serves as the MIDlet entry point and runs the flow for sending a recommendation. Startup creates
 * the display, the game canvas and a MessageSender once, then starts the canvas's game thread.
 * showForm builds a form with name, optional own-phone and recipient fields. Its commands come
 * back through commandAction to handleCommand, which stores the entries, passes the recipient to
 * the sender and returns to the canvas. showSuccess and showError each show an alert and return to
 * the canvas once it is dismissed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Nsin extends MIDlet implements CommandListener {
    /**
     * Guards initialize, so a second startApp, such as after a pause, neither rebuilds objects nor
     * starts the game thread again, which a Thread would reject.
     */
    public boolean started = false;

    public GameCanvas gameCanvas;
    public Display display;
    private MessageSender sender;

    private Command backCommand = new Command("BACK", Command.BACK, 1);
    private Command recommendCommand = new Command("RECOMMEND", Command.OK, 1);

    public final void startApp() {
        this.initialize();
    }

    public final void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    public final void pauseApp() {
    }

    private void initialize() {
        if (!this.started) {
            this.started = true;
            MessageSender.initialize(this);
            this.sender = new MessageSender();
            if (this.display == null) {
                // The display and canvas are created only once; the null check keeps an existing
                // canvas.
                this.display = Display.getDisplay(this);
                this.gameCanvas = new GameCanvas(this);
            }

            this.display.setCurrent(this.gameCanvas);
            this.gameCanvas.gameThread.start();
        }
    }

    private Form buildForm() {
        Form form = new Form("RECOMMEND");
        // The sender's stored name and phone prefill the fields.
        String senderName = this.sender.senderName;
        String senderPhone = this.sender.phone;
        // The numbers give the maximum lengths.
        form.append(new TextField("Your Name:", senderName, 16, TextField.ANY));
        // The own-phone field exists only when queryPhone is set. That shifts the recipient field
        // from index 1 to index 2, and handleCommand reads the fields by these positions.
        if (this.sender.queryPhone) {
            form.append(new TextField("Your Phone:", senderPhone, 20, TextField.PHONENUMBER));
        }

        form.append(new TextField("To Phone:", "", 20, TextField.PHONENUMBER));
        form.addCommand(this.recommendCommand);
        form.addCommand(this.backCommand);
        // Registering this MIDlet as the listener routes both commands to commandAction.
        form.setCommandListener(this);
        return form;
    }

    private void handleCommand(Command command, Displayable form) {
        if (command == this.recommendCommand) {
            Form currentForm = (Form) form;
            String enteredName = ((TextField) currentForm.get(0)).getString();
            System.out.println(new StringBuffer(String.valueOf(enteredName)).append(" ").append(this.sender.senderName).toString());
            this.sender.setSenderName(enteredName);
            String recipient;
            if (this.sender.queryPhone) {
                String enteredPhone = ((TextField) currentForm.get(1)).getString();
                if (enteredPhone != null) {
                    this.sender.setPhone(enteredPhone);
                }

                recipient = ((TextField) currentForm.get(2)).getString();
            } else {
                recipient = ((TextField) currentForm.get(1)).getString();
            }
            System.out.println(recipient);
            // The MIDlet is passed along with the recipient; SendTask reports to an Nsin through
            // showError and showSuccess.
            if (recipient != null) {
                this.sender.send(recipient, this);
            }
            // Both commands end by returning to the game canvas.
            Display.getDisplay(this).setCurrent(this.gameCanvas);
            return;
        }
        if (command == this.backCommand) {
            Display.getDisplay(this).setCurrent(this.gameCanvas);
        }
    }

    public final void showError(Throwable error) {
        StringBuffer errorMessage;
        System.out.println("!!!!!");
        (errorMessage = new StringBuffer()).append("Your recommendation was not successfully sent. ");
        errorMessage.append("Here is the reason: ");
        // A null error gives only the fixed text.
        if (error != null) {
            errorMessage.append(error.toString());
        }

        Alert alert = new Alert("Not sent", errorMessage.toString(), null, AlertType.ERROR);
        // The alert stays until the user dismisses it, then the game canvas returns.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert, this.gameCanvas);
    }

    public final void showSuccess(String message) {
        System.out.println("@@@@@@");
        StringBuffer successMessage;
        (successMessage = new StringBuffer()).append("Your recommendation was successfully sent. ");
        if (message != null) {
            successMessage.append(message);
        }

        Alert successAlert = new Alert("Sent", successMessage.toString(), null, AlertType.INFO);
        successAlert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(successAlert, this.gameCanvas);
    }

    public final void showForm() {
        Form form = this.buildForm();
        Display.getDisplay(this).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The cast holds because the form built here is the only place that registers this
        // listener; the title check confirms it is the recommend form.
        Form form = (Form) displayable;
        if (form.getTitle().equals("RECOMMEND")) {
            this.handleCommand(command, displayable);
        }

    }
}
