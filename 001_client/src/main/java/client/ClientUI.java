package client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.kxml.parser.ParseEvent;
import org.kxml.parser.XmlParser;
import org.netbeans.microedition.lcdui.SplashScreen;
import org.netbeans.microedition.lcdui.WaitScreen;
import org.netbeans.microedition.util.Executable;
import org.netbeans.microedition.util.SimpleCancellableTask;

public class ClientUI extends MIDlet implements CommandListener {
	private ClientCom connect = null;
    private Machine machine1 = null;
    private Machine machine2 = null;
    private Machine machine3 = null;
    private Machine machine4 = null;
    private Machine machine5 = null;
    private Machine machine6 = null;
    private Machine machine7 = null;

    private boolean midletPaused = false;

    private SplashScreen splashScreen;
    private List list;
    private Form form;
    private StringItem stringItem;
    private StringItem stringItem1;
    private StringItem stringItem2;
    private Form form1;
    private TextField textField1;
    private TextField textField;
    private TextField textField2;
    private TextField textField3;
    private Form form2;
    private StringItem stringItem6;
    private StringItem stringItem7;
    private StringItem stringItem4;
    private StringItem stringItem5;
    private StringItem stringItem3;
    private StringItem stringItem8;
    private Form form3;
    private ChoiceGroup choiceGroup;
    private Spacer spacer;
    private WaitScreen waitScreen1;
    private Alert alert;
    private Alert alert2;
    private WaitScreen waitScreen2;
    private Alert alert4;
    private Alert alert5;
    private WaitScreen waitScreen;
    private Alert alert1;
    private Form form4;
    private ImageItem imageItem;
    private StringItem stringItem9;
    private Alert alert3;
    private Command exitCommand;
    private Command okCommand;
    private Command helpCommand;
    private Command okCommand1;
    private Command exitCommand1;
    private Command backCommand;
    private Command backCommand1;
    private Command backCommand2;
    private Command okCommand2;
    private Command screenCommand;
    private Command cancelCommand;
    private Command itemCommand;
    private Command helpCommand1;
    private Command stopCommand;
    private Command backCommand3;
    private Command okCommand3;
    private Command backCommand4;
    private Command okCommand4;
    private Command screenCommand2;
    private Command screenCommand1;
    private Command backCommand5;
    private SimpleCancellableTask task;
    private SimpleCancellableTask task1;
    private SimpleCancellableTask task2;
    private Image image1;
    private SimpleCancellableTask task3;
    private Image image;

    /**
     * The ClientUI constructor.
     */
    public ClientUI() {
    	// All machines are created here, so parsing, building commands and updating the screen
    	// never find an unset machine.
    	connect = new ClientCom();
    	machine1 = new Machine();
        machine2 = new Machine();
        machine3 = new Machine();
        machine4 = new Machine();
        machine5 = new Machine();
        machine6 = new Machine();
        machine7 = new Machine();
    }

    /**
     * Initilizes the application.
     * It is called only once when the MIDlet is started. The method is called before the <code>startMIDlet</code> method.
     */
    private void initialize() {
    }

    /**
     * Performs an action assigned to the MIDlet starting event.
     */
    public void startMIDlet() {
        switchDisplayable(null, getSplashScreen());
    }

    /**
     * Performs an action assigned to the MIDlet resuming event.
     */
    public void resumeMIDlet() {
    }

    /**
     * Switches a current displayable in a display. The <code>display</code> instance is taken from <code>getDisplay</code> method. This method is used by all actions in the design for switching displayable.
     * @param alert the Alert which is temporarily set to the display; if <code>null</code>, then <code>nextDisplayable</code> is set immediately
     * @param nextDisplayable the Displayable to be set
     */
    public void switchDisplayable(Alert alert, Displayable nextDisplayable) {
        // setCurrent(alert, next) shows the alert first and moves to next when the alert is
        // dismissed. A null alert switches at once.
        Display display = getDisplay();
        if (alert == null) {
            display.setCurrent(nextDisplayable);
        } else {
            display.setCurrent(alert, nextDisplayable);
        }
    }

    /**
     * Called by a system to indicated that a command has been invoked on a particular displayable.
     * @param command the Command that was invoked
     * @param displayable the Displayable where the command was invoked
     */
    public void commandAction(Command command, Displayable displayable) {
        // Components come from lazy getters that create each one once, so identity comparison with
        // the fields is reliable. Commands with equal labels are still distinct objects, so each
        // form's Back is told apart by the instance, not by the label.
        if (displayable == form) {
            if (command == backCommand1) {
                switchDisplayable(null, getList());
            }
        } else if (displayable == form1) {
            if (command == backCommand2) {
                switchDisplayable(null, getList());
            } else if (command == okCommand2) {
                switchDisplayable(null, getWaitScreen());
            }
        } else if (displayable == form2) {
            if (command == backCommand3) {
                switchDisplayable(null, getList());
            } else if (command == screenCommand1) {
                switchDisplayable(null, getWaitScreen1());
            }
        } else if (displayable == form3) {
            if (command == backCommand4) {
                switchDisplayable(null, getList());
            } else if (command == screenCommand2) {
                switchDisplayable(null, getWaitScreen2());
            }
        } else if (displayable == form4) {
            if (command == backCommand5) {
                switchDisplayable(null, getList());
            }
        } else if (displayable == list) {
            // The list is IMPLICIT, so choosing an entry arrives as List.SELECT_COMMAND, not as a
            // command of its own.
            if (command == List.SELECT_COMMAND) {
                listAction();
            } else if (command == exitCommand1) {
                exitMIDlet();
            }
        } else if (displayable == splashScreen) {
            // The splash screen sends DISMISS_COMMAND when it closes, which leads to the main
            // menu.
            if (command == SplashScreen.DISMISS_COMMAND) {
                switchDisplayable(null, getList());
            }
        } else if (displayable == waitScreen) {
            // The wait screen runs its task and then sends either FAILURE_COMMAND or
            // SUCCESS_COMMAND. In both cases the alert is shown and the originating form is
            // displayed again.
            if (command == WaitScreen.FAILURE_COMMAND) {
                switchDisplayable(getAlert3(), getForm1());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                switchDisplayable(getAlert1(), getForm1());
            }
        } else if (displayable == waitScreen1) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                switchDisplayable(getAlert(), getForm2());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                switchDisplayable(getAlert2(), getForm2());
            }
        } else if (displayable == waitScreen2) {
            if (command == WaitScreen.FAILURE_COMMAND) {
                switchDisplayable(getAlert5(), getForm3());
            } else if (command == WaitScreen.SUCCESS_COMMAND) {
                switchDisplayable(getAlert4(), getForm3());
            }
        }
    }

    /**
     * Returns an initiliazed instance of splashScreen component.
     * @return the initialized component instance
     */
    public SplashScreen getSplashScreen() {
        if (splashScreen == null) {
            splashScreen = new SplashScreen(getDisplay());
            splashScreen.setTitle("Startup ...");
            splashScreen.setCommandListener(this);
            splashScreen.setImage(getImage1());
        }
        return splashScreen;
    }

    /**
     * Returns an initiliazed instance of task component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getTask() {
        if (task == null) {
            task = new SimpleCancellableTask();
            task.setExecutable(new Executable() {
                public void execute() throws Exception {
                }
            });
        }
        return task;
    }

    /**
     * Returns an initiliazed instance of exitCommand component.
     * @return the initialized component instance
     */
    public Command getExitCommand() {
        if (exitCommand == null) {
            exitCommand = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand;
    }

    /**
     * Returns an initiliazed instance of helpCommand component.
     * @return the initialized component instance
     */
    public Command getHelpCommand() {
        if (helpCommand == null) {
            helpCommand = new Command("Help", Command.HELP, 0);
        }
        return helpCommand;
    }

    /**
     * Returns an initiliazed instance of okCommand component.
     * @return the initialized component instance
     */
    public Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Ok", Command.OK, 0);
        }
        return okCommand;
    }

    /**
     * Returns an initiliazed instance of list component.
     * @return the initialized component instance
     */
    public List getList() {
        if (list == null) {
            // The entry texts must match the strings compared in listAction.
            list = new List("Menu", Choice.IMPLICIT);
            list.append("Monitoring", null);
            list.append("Controls", null);
            list.append("Application setup", null);
            list.append("About system", null);
            list.append("About application", null);
            list.addCommand(getExitCommand1());
            list.setCommandListener(this);
            list.setSelectedFlags(new boolean[] { false, false, false, false, false });
        }
        return list;
    }

    /**
     * Performs an action assigned to the selected list element in the list component.
     */
    public void listAction() {
        // The branch is chosen by the entry's text. Renaming an entry in getList requires the same
        // change here.
        String __selectedString = getList().getString(getList().getSelectedIndex());
        if (__selectedString != null) {
            if (__selectedString.equals("Monitoring")) {
                switchDisplayable(null, getForm2());
            } else if (__selectedString.equals("Controls")) {
                switchDisplayable(null, getForm3());
            } else if (__selectedString.equals("Application setup")) {
                switchDisplayable(null, getForm1());
            } else if (__selectedString.equals("About system")) {
                switchDisplayable(null, getForm4());
            } else if (__selectedString.equals("About application")) {
                switchDisplayable(null, getForm());
            }
        }
    }

    /**
     * Returns an initiliazed instance of okCommand1 component.
     * @return the initialized component instance
     */
    public Command getOkCommand1() {
        if (okCommand1 == null) {
            okCommand1 = new Command("Ok", Command.OK, 0);
        }
        return okCommand1;
    }

    /**
     * Returns an initiliazed instance of exitCommand1 component.
     * @return the initialized component instance
     */
    public Command getExitCommand1() {
        if (exitCommand1 == null) {
            exitCommand1 = new Command("Exit", Command.EXIT, 0);
        }
        return exitCommand1;
    }

    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Back", Command.BACK, 0);
        }
        return backCommand;
    }

    /**
     * Returns an initiliazed instance of form component.
     * @return the initialized component instance
     */
    public Form getForm() {
        if (form == null) {
            form = new Form("About app.", new Item[] { getStringItem(), getStringItem1(), getStringItem2() });
            form.addCommand(getBackCommand1());
            form.setCommandListener(this);
        }
        return form;
    }

    /**
     * Returns an initiliazed instance of stringItem component.
     * @return the initialized component instance
     */
    public StringItem getStringItem() {
        if (stringItem == null) {
            stringItem = new StringItem("", "Application for remote monitoring and control of real systems by mobile phone.");
        }
        return stringItem;
    }

    /**
     * Returns an initiliazed instance of stringItem1 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem1() {
        if (stringItem1 == null) {
            stringItem1 = new StringItem("Author:", "Jan Example");
        }
        return stringItem1;
    }

    /**
     * Returns an initiliazed instance of stringItem2 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem2() {
        if (stringItem2 == null) {
            stringItem2 = new StringItem("", "2010 FAI UTB in Zlin");
        }
        return stringItem2;
    }

    /**
     * Returns an initiliazed instance of backCommand1 component.
     * @return the initialized component instance
     */
    public Command getBackCommand1() {
        if (backCommand1 == null) {
            backCommand1 = new Command("Back", Command.BACK, 0);
        }
        return backCommand1;
    }

    /**
     * Returns an initiliazed instance of form1 component.
     * @return the initialized component instance
     */
    public Form getForm1() {
        if (form1 == null) {
            form1 = new Form("App. setup", new Item[] { getTextField(), getTextField1(), getTextField2(), getTextField3() });
            form1.addCommand(getOkCommand2());
            form1.addCommand(getBackCommand2());
            form1.setCommandListener(this);
        }
        return form1;
    }

    /**
     * Returns an initiliazed instance of textField component.
     * @return the initialized component instance
     */
    public TextField getTextField() {
        if (textField == null) {
            // The address is limited to 32 characters and is saved as entered.
            textField = new TextField("IP adress:", null, 32, TextField.URL);
        }
        return textField;
    }

    /**
     * Returns an initiliazed instance of textField1 component.
     * @return the initialized component instance
     */
    public TextField getTextField1() {
        if (textField1 == null) {
            // NUMERIC with at most 5 characters allows ports up to 99999. The value is stored and
            // passed on as text.
            textField1 = new TextField("Port:", "10000", 5, TextField.NUMERIC);
        }
        return textField1;
    }

    /**
     * Returns an initiliazed instance of okCommand2 component.
     * @return the initialized component instance
     */
    public Command getOkCommand2() {
        if (okCommand2 == null) {
            okCommand2 = new Command("Save", Command.OK, 0);
        }
        return okCommand2;
    }

    /**
     * Returns an initiliazed instance of backCommand2 component.
     * @return the initialized component instance
     */
    public Command getBackCommand2() {
        if (backCommand2 == null) {
            backCommand2 = new Command("Back", Command.BACK, 0);
        }
        return backCommand2;
    }

    /**
     * Returns an initiliazed instance of itemCommand component.
     * @return the initialized component instance
     */
    public Command getItemCommand() {
        if (itemCommand == null) {
            itemCommand = new Command("Item", Command.ITEM, 0);
        }
        return itemCommand;
    }

    /**
     * Returns an initiliazed instance of screenCommand component.
     * @return the initialized component instance
     */
    public Command getScreenCommand() {
        if (screenCommand == null) {
            screenCommand = new Command("Screen", Command.SCREEN, 0);
        }
        return screenCommand;
    }

    /**
     * Returns an initiliazed instance of cancelCommand component.
     * @return the initialized component instance
     */
    public Command getCancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
        }
        return cancelCommand;
    }

    /**
     * Returns an initiliazed instance of helpCommand1 component.
     * @return the initialized component instance
     */
    public Command getHelpCommand1() {
        if (helpCommand1 == null) {
            helpCommand1 = new Command("Help", Command.HELP, 0);
        }
        return helpCommand1;
    }

    /**
     * Returns an initiliazed instance of stopCommand component.
     * @return the initialized component instance
     */
    public Command getStopCommand() {
        if (stopCommand == null) {
            stopCommand = new Command("Stop", Command.STOP, 0);
        }
        return stopCommand;
    }

    /**
     * Returns an initiliazed instance of textField2 component.
     * @return the initialized component instance
     */
    public TextField getTextField2() {
        if (textField2 == null) {
            textField2 = new TextField("Login name:", null, 32, TextField.ANY);
        }
        return textField2;
    }

    /**
     * Returns an initiliazed instance of textField3 component.
     * @return the initialized component instance
     */
    public TextField getTextField3() {
        if (textField3 == null) {
            // PASSWORD only masks the input on screen. setServerConf stores the text as typed.
            textField3 = new TextField("Password:", null, 32, TextField.ANY | TextField.PASSWORD);
        }
        return textField3;
    }

    /**
     * Returns an initiliazed instance of form2 component.
     * @return the initialized component instance
     */
    public Form getForm2() {
        if (form2 == null) {
            form2 = new Form("Monitoring", new Item[] { getStringItem3(), getStringItem4(), getStringItem5(), getStringItem6(), getStringItem7(), getStringItem8() });
            form2.addCommand(getBackCommand3());
            // screenCommand1 is the only route into the download task. setDataOnScreen relies on
            // this form having been built.
            form2.addCommand(getScreenCommand1());
            form2.setCommandListener(this);
        }
        return form2;
    }

    /**
     * Returns an initiliazed instance of stringItem3 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem3() {
        if (stringItem3 == null) {
            stringItem3 = new StringItem("Tank 1", "0 %");
        }
        return stringItem3;
    }

    /**
     * Returns an initiliazed instance of stringItem4 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem4() {
        if (stringItem4 == null) {
            stringItem4 = new StringItem("Tank 2", "0 %");
        }
        return stringItem4;
    }

    /**
     * Returns an initiliazed instance of stringItem5 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem5() {
        if (stringItem5 == null) {
            stringItem5 = new StringItem("Pump 1", "Off");
        }
        return stringItem5;
    }

    /**
     * Returns an initiliazed instance of stringItem6 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem6() {
        if (stringItem6 == null) {
            stringItem6 = new StringItem("Pump 2", "Off");
        }
        return stringItem6;
    }

    /**
     * Returns an initiliazed instance of stringItem7 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem7() {
        if (stringItem7 == null) {
            stringItem7 = new StringItem("Valve 1", "Close");
        }
        return stringItem7;
    }

    /**
     * Returns an initiliazed instance of stringItem8 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem8() {
        if (stringItem8 == null) {
            stringItem8 = new StringItem("Valve 2", "Close");
        }
        return stringItem8;
    }

    /**
     * Returns an initiliazed instance of okCommand3 component.
     * @return the initialized component instance
     */
    public Command getOkCommand3() {
        if (okCommand3 == null) {
            okCommand3 = new Command("Reload", Command.OK, 0);
        }
        return okCommand3;
    }

    /**
     * Returns an initiliazed instance of backCommand3 component.
     * @return the initialized component instance
     */
    public Command getBackCommand3() {
        if (backCommand3 == null) {
            backCommand3 = new Command("Back", Command.BACK, 0);
        }
        return backCommand3;
    }

    /**
     * Returns an initiliazed instance of form3 component.
     * @return the initialized component instance
     */
    public Form getForm3() {
        if (form3 == null) {
            form3 = new Form("Controls", new Item[] { getSpacer(), getChoiceGroup() });
            form3.addCommand(getBackCommand4());
            // screenCommand2 is the only route into the send task. getData relies on choiceGroup
            // having been built here.
            form3.addCommand(getScreenCommand2());
            form3.setCommandListener(this);
        }
        return form3;
    }

    /**
     * Returns an initiliazed instance of choiceGroup component.
     * @return the initialized component instance
     */
    public ChoiceGroup getChoiceGroup() {
        if (choiceGroup == null) {
            // MULTIPLE allows any combination of the four devices, and each selection becomes one
            // digit in makeCommand.
            choiceGroup = new ChoiceGroup("On / off equipment", Choice.MULTIPLE);
            choiceGroup.append("Pump 1", null);
            choiceGroup.append("Pump 2", null);
            choiceGroup.append("Valve 1", null);
            choiceGroup.append("Valve 2", null);
            choiceGroup.setFitPolicy(Choice.TEXT_WRAP_DEFAULT);
            choiceGroup.setSelectedFlags(new boolean[] { false, false, false, false });
        }
        return choiceGroup;
    }

    /**
     * Returns an initiliazed instance of spacer component.
     * @return the initialized component instance
     */
    public Spacer getSpacer() {
        if (spacer == null) {
            // Minimum width 16 and height 1, only to place space before the check boxes.
            spacer = new Spacer(16, 1);
        }
        return spacer;
    }

    /**
     * Returns an initiliazed instance of backCommand4 component.
     * @return the initialized component instance
     */
    public Command getBackCommand4() {
        if (backCommand4 == null) {
            backCommand4 = new Command("Back", Command.BACK, 0);
        }
        return backCommand4;
    }

    /**
     * Returns an initiliazed instance of okCommand4 component.
     * @return the initialized component instance
     */
    public Command getOkCommand4() {
        if (okCommand4 == null) {
            okCommand4 = new Command("Send", Command.OK, 0);
        }
        return okCommand4;
    }

    /**
     * Returns an initiliazed instance of waitScreen1 component.
     * @return the initialized component instance
     */
    public WaitScreen getWaitScreen1() {
        if (waitScreen1 == null) {
            waitScreen1 = new WaitScreen(getDisplay());
            waitScreen1.setTitle("Downloading");
            waitScreen1.setCommandListener(this);
            waitScreen1.setText("");
            // The wait screen runs this task when it is displayed, so each Reload from form2
            // downloads again.
            waitScreen1.setTask(getTask1());
        }
        return waitScreen1;
    }

    /**
     * Returns an initiliazed instance of alert2 component.
     * @return the initialized component instance
     */
    public Alert getAlert2() {
        if (alert2 == null) {
            alert2 = new Alert("OK", "Data loaded", null, AlertType.INFO);
            // Alert.FOREVER keeps the alert until the user dismisses it, then the next
            // displayable follows.
            alert2.setTimeout(Alert.FOREVER);
        }
        return alert2;
    }

    /**
     * Returns an initiliazed instance of task1 component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getTask1() {
        if (task1 == null) {
            task1 = new SimpleCancellableTask();
            task1.setExecutable(new Executable() {
                public void execute() throws Exception {
                    // The stored settings must be applied before connecting, or connect uses
                    // whatever address it held before.
                    getServerConf();
					connect.connect();
					// isConnect is set only after connect() returns without throwing.
					connect.isConnect = true;
					try {
						connect.send("<COMMAND>getAllData</COMMAND>\n");
						// The reply is handed to getDataXML in full before the screen is updated.
						// setDataOnScreen then shows the machines' new state.
						byte[] allData = connect.accept();
						// An exception thrown by any step skips the remaining steps, closes the connection
						// and ends the task. The wait screen then reports FAILURE_COMMAND.
						getDataXML(allData);
						setDataOnScreen();
					} finally {
						connect.disConnect();
						connect.isConnect = false;
					}
                }
            });
        }
        return task1;
    }

    /**
     * Returns an initiliazed instance of waitScreen2 component.
     * @return the initialized component instance
     */
    public WaitScreen getWaitScreen2() {
        if (waitScreen2 == null) {
            waitScreen2 = new WaitScreen(getDisplay());
            waitScreen2.setTitle("Sending");
            waitScreen2.setCommandListener(this);
            waitScreen2.setText("");
            // Each Send from form3 runs task2 again with the current check boxes.
            waitScreen2.setTask(getTask2());
        }
        return waitScreen2;
    }

    /**
     * Returns an initiliazed instance of alert component.
     * @return the initialized component instance
     */
    public Alert getAlert() {
        if (alert == null) {
            alert = new Alert("Failure", "Error loading data", null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
        }
        return alert;
    }

    /**
     * Returns an initiliazed instance of task2 component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getTask2() {
        if (task2 == null) {
            task2 = new SimpleCancellableTask();
            task2.setExecutable(new Executable() {
                public void execute() throws Exception {
                    // Same setup as the download task: load the settings, then connect.
                    getServerConf();
					connect.connect();
					connect.isConnect = true;
					try {
						// getData must run before makeCommand, because makeCommand reads the run flags
						// that getData copies from the check boxes.
						getData();
						String sendString = makeCommand();
						connect.send(sendString);
					} finally {
						connect.disConnect();
						connect.isConnect = false;
					}
                }
            });
        }
        return task2;
    }

    /**
     * Returns an initiliazed instance of alert4 component.
     * @return the initialized component instance
     */
    public Alert getAlert4() {
        if (alert4 == null) {
            alert4 = new Alert("OK", "Data send", null, AlertType.INFO);
            alert4.setTimeout(Alert.FOREVER);
        }
        return alert4;
    }

    /**
     * Returns an initiliazed instance of alert5 component.
     * @return the initialized component instance
     */
    public Alert getAlert5() {
        if (alert5 == null) {
            alert5 = new Alert("Error", "Error sending data", null, AlertType.ERROR);
            alert5.setTimeout(Alert.FOREVER);
        }
        return alert5;
    }

    /**
     * Returns an initiliazed instance of screenCommand1 component.
     * @return the initialized component instance
     */
    public Command getScreenCommand1() {
        if (screenCommand1 == null) {
            screenCommand1 = new Command("Reload", Command.SCREEN, 0);
        }
        return screenCommand1;
    }

    /**
     * Returns an initiliazed instance of screenCommand2 component.
     * @return the initialized component instance
     */
    public Command getScreenCommand2() {
        if (screenCommand2 == null) {
            screenCommand2 = new Command("Send", Command.SCREEN, 0);
        }
        return screenCommand2;
    }

    /**
     * Returns an initiliazed instance of form4 component.
     * @return the initialized component instance
     */
    public Form getForm4() {
        if (form4 == null) {
            form4 = new Form("About system", new Item[] { getImageItem(), getStringItem9() });
            form4.addCommand(getBackCommand5());
            form4.setCommandListener(this);
        }
        return form4;
    }

    /**
     * Returns an initiliazed instance of imageItem component.
     * @return the initialized component instance
     */
    public ImageItem getImageItem() {
        if (imageItem == null) {
            imageItem = new ImageItem("Real system Amira DTS200", getImage(), ImageItem.LAYOUT_DEFAULT, "<Missing Image>");
        }
        return imageItem;
    }

    /**
     * Returns an initiliazed instance of image component.
     * @return the initialized component instance
     */
    public Image getImage() {
        if (image == null) {
            try {
                // If the resource cannot be loaded, image stays null and every later call tries
                // again. The ImageItem then shows its alternate text.
                image = Image.createImage("/DTSsmall.jpg");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * Returns an initiliazed instance of stringItem9 component.
     * @return the initialized component instance
     */
    public StringItem getStringItem9() {
        if (stringItem9 == null) {
            stringItem9 = new StringItem("", "System has two pumps, three tanks and seven valves. It's using only two pumps, two tanks (left one and right one) and two valves.");
        }
        return stringItem9;
    }

    /**
     * Returns an initiliazed instance of backCommand5 component.
     * @return the initialized component instance
     */
    public Command getBackCommand5() {
        if (backCommand5 == null) {
            backCommand5 = new Command("Back", Command.BACK, 0);
        }
        return backCommand5;
    }

    /**
     * Returns an initiliazed instance of image1 component.
     * @return the initialized component instance
     */
    public Image getImage1() {
        if (image1 == null) {
            try {
                // If the logo cannot be loaded, the splash screen receives a null image.
                image1 = Image.createImage("/logo.png");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        return image1;
    }

    /**
     * Returns an initiliazed instance of waitScreen component.
     * @return the initialized component instance
     */
    public WaitScreen getWaitScreen() {
        if (waitScreen == null) {
            waitScreen = new WaitScreen(getDisplay());
            waitScreen.setTitle("Saving");
            waitScreen.setCommandListener(this);
            // The Saving screen stores the current contents of form1's fields.
            waitScreen.setTask(getTask3());
        }
        return waitScreen;
    }

    /**
     * Returns an initiliazed instance of alert1 component.
     * @return the initialized component instance
     */
    public Alert getAlert1() {
        if (alert1 == null) {
            alert1 = new Alert("Saved", null, null, AlertType.INFO);
            alert1.setTimeout(Alert.FOREVER);
        }
        return alert1;
    }

    /**
     * Returns an initiliazed instance of alert3 component.
     * @return the initialized component instance
     */
    public Alert getAlert3() {
        if (alert3 == null) {
            alert3 = new Alert("Saving ", null, null, AlertType.ERROR);
            alert3.setTimeout(Alert.FOREVER);
        }
        return alert3;
    }

    /**
     * Returns an initiliazed instance of task3 component.
     * @return the initialized component instance
     */
    public SimpleCancellableTask getTask3() {
        if (task3 == null) {
            task3 = new SimpleCancellableTask();
            task3.setExecutable(new Executable() {
                public void execute() throws Exception {
                    // setServerConf passes on a failure to store, so this task then reports it.
                    setServerConf();
                }
            });
        }
        return task3;
    }

    /**
     * Returns a display instance.
     * @return the display instance.
     */
    public Display getDisplay () {
        return Display.getDisplay(this);
    }

    /**
     * Exits MIDlet.
     */
    public void exitMIDlet() {
        // Setting a null displayable asks the device to move the MIDlet to the background before
        // it is destroyed.
        switchDisplayable (null, null);
        destroyApp(true);
        // notifyDestroyed tells the platform the MIDlet has ended. destroyApp is called directly
        // first because the platform does not call it after notifyDestroyed.
        notifyDestroyed();
    }
    
    /**
     * Metoda zjistujici vybrane stroje
     */    
    public void getData() {    	
    	// Precondition: choiceGroup exists. It is built by getForm3, and this method runs only
    	// from the Send command on form3. Index 0 to 3 follows the append order in getChoiceGroup
    	// (Pump 1, Pump 2, Valve 1, Valve 2), which must stay aligned with machine1 to machine4.
    	if(choiceGroup.isSelected(0))
    		machine1.setRun(true);
    	else
    		machine1.setRun(false);
    	
    	if(choiceGroup.isSelected(1))
    		machine2.setRun(true);
    	else
    		machine2.setRun(false);
    	
    	if(choiceGroup.isSelected(2))
    		machine3.setRun(true);
    	else
    		machine3.setRun(false);
    	
    	if(choiceGroup.isSelected(3))
    		machine4.setRun(true);
    	else
    		machine4.setRun(false);
    }
    
    /**
     * Metoda, ktera sestavi prikaz k odeslani na server
     * @return zprava k odeslani na server
     */
    private String makeCommand() {
    	// Builds setAllData followed by one digit per machine, in the order machine1 to machine4,
    	// where 1 means selected. For example, with Pump 1 and Valve 2 checked the result is
    	// "<COMMAND>setAllData1001</COMMAND>\n". The trailing newline is part of the message.
    	String message = "<COMMAND>";
		message += "setAllData";
		
		if(machine1.getRun())
			message += "1";
		else
			message += "0";
		
		if(machine2.getRun())
			message += "1";
		else
			message += "0";
		
		if(machine3.getRun())
			message += "1";
		else
			message += "0";
		
		if(machine4.getRun())
			message += "1";
		else
			message += "0";		
		
		message += "</COMMAND>\n";
		return message;
    }
    
    /**
     * Metoda nastavi hodnoty na obrazovku
     */
    public void setDataOnScreen() {
    	// Precondition: stringItem3 to stringItem8 exist. They are created by getForm2, and this
    	// runs only from the Reload command on form2. Tank values are shown as received with " %"
    	// appended, so "42" appears as "42 %".
    	stringItem3.setText(machine6.getValue()+" %");
    	stringItem4.setText(machine7.getValue()+" %");
    	
    	// Pumps are shown as Running or Stopped, and valves as Open or Close.
    	if(machine1.getRun())
    		stringItem5.setText("Running");
    	else
    		stringItem5.setText("Stopped");    	
    	if(machine2.getRun())
    		stringItem6.setText("Running");
    	else
    		stringItem6.setText("Stopped");
    	
    	if(machine3.getRun())
    		stringItem7.setText("Open");
    	else
    		stringItem7.setText("Close");
    	
    	if(machine4.getRun())
    		stringItem8.setText("Open");
    	else
    		stringItem8.setText("Close");
    }
    
    /**
     * Metoda zpracovavajici XML soubor, ktery nahrala do byte pole
     * @param data data XML souboru
     */
    public void getDataXML(byte[] data) throws UnsupportedEncodingException, IOException {    	
		// Parses the reply to getAllData by position, not by structure. It reads seven elements in
		// a fixed order: run into machine1, run into machine2, one value that is skipped, a value
		// into machine6, a value into machine7, run into machine3 and run into machine4. A reply
		// whose elements come in another order fills the wrong machines. Each loop keeps the
		// parser where the previous one stopped, so the loops must stay in this sequence.
		InputStreamReader in = new InputStreamReader(
                new ByteArrayInputStream(data), "UTF-8");

        XmlParser parser = new XmlParser(in);
        ParseEvent event;
        boolean continu = true;
        boolean elementFind = false;
        String runString = "";
        String textRun = "run";        

        // An IOException while reading, a malformed or short reply among them, is passed on and
        // fails the task. The machines already filled keep their new values, and the rest keep
        // what they held before.
        try {
        		/*
        		 * Cekam na run
        		 */
        		while (continu) {
        			event = parser.read();
        			switch (event.getType()) {
        			// The document ends before the element: the reply is too short.
        			case 8:
        				throw new IOException("End of document");
        			// Only this case sets the flag, and only for an element named by textRun. Text
        			// events are ignored until then, so text before the element does not change
        			// the machine.
        			case 64:
        				if (event.getName().equals(textRun)) {
        					elementFind = true;
        				}
        				break;
        			case 128:
        				if (elementFind) {
        					runString = event.getText();
        	        		// Only the exact text "true" means running. Any other text, including
        	        		// "True", "1" or an empty string, sets the machine to not running.
        	        		if(runString.equals("true"))
        	        			machine1.setRun(true);
        	        		else
        	        			machine1.setRun(false);
        				}
        				break;
        			// The loop ends only at the event named by textRun that closes the element.
        			// The next loop then starts right after this element.
        			case 16:
        				if (event.getName().equals(textRun)) {
        					elementFind = false;
        					continu = false;
        				}
        			}
        		}
        		
        		// Both flags must be reset before each loop. Otherwise a set elementFind would
        		// copy the first text event of the next search into the wrong machine.
        		continu = true;
        		elementFind = false;
        		        		        		        		
        		while (continu) {
    			event = parser.read();
    			switch (event.getType()) {
    			case 8:
    				throw new IOException("End of document");
    			case 64:
    				if (event.getName().equals(textRun)) {
    					elementFind = true;
    				}
    				break;
    			case 128:
    				if (elementFind) {
    					runString = event.getText();
    	        		if(runString.equals("true"))
    	        			machine2.setRun(true);
    	        		else
    	        			machine2.setRun(false);
    				}
    				break;
    			case 16:
    				if (event.getName().equals(textRun)) {
    					elementFind = false;
    					continu = false;
    				}
    			}
    		}
        		
        		
        		elementFind = false;
        		String valueString = "";
        		String valueTxt = "value";
        		/*
        		 * Prvni value se preskoci, jeji text se nepouziva
        		 */                		                
                continu = true;
                // The first value element is consumed here so that the next two value loops land
                // on the second and third value elements. There is no text case in this loop, so
                // its content is never read.
                while (continu) {
            			event = parser.read();
            			switch (event.getType()) {
            			case 8:
            				throw new IOException("End of document");
            			case 64:
            				if (event.getName().equals(valueTxt)) {
            					elementFind = true;
            				}
            				break;
            			case 16:
            				if (event.getName().equals(valueTxt)) {
            					elementFind = false;
            					continu = false;
            				}
            			}
            		}
                
                continu = true;
                elementFind = false;
        		/*
        		 * Cekam na value
        		 */                		                
                while (continu) {
            			event = parser.read();
            			switch (event.getType()) {
            			case 8:
            				throw new IOException("End of document");
            			case 64:
            				if (event.getName().equals(valueTxt)) {
            					elementFind = true;
            				}
            				break;
            			case 128:
            				if (elementFind) {
            					valueString = event.getText();
            					machine6.setValue(valueString);
            				}
            				break;
            			case 16:
            				if (event.getName().equals(valueTxt)) {
            					elementFind = false;
            					continu = false;
            				}
            			}
            		}
                
                continu = true;
                elementFind = false;
                /*
                 * Cekam na value
                 */
                while (continu) {
            			event = parser.read();
            			switch (event.getType()) {
            			case 8:
            				throw new IOException("End of document");
            			case 64:
            				if (event.getName().equals(valueTxt)) {
            					elementFind = true;
            				}
            				break;
            			case 128:
            				if (elementFind) {
            					valueString = event.getText();
            					machine7.setValue(valueString);
            				}
            				break;
            			case 16:
            				if (event.getName().equals(valueTxt)) {
            					elementFind = false;
            					continu = false;
            				}
            			}
            		}
                            
                continu = true;
                elementFind = false;
            
                /*
                 * Cekam na run
                 */
                while (continu) {
            			event = parser.read();
            			switch (event.getType()) {
            			case 8:
            				throw new IOException("End of document");
            			case 64:
            				if (event.getName().equals(textRun)) {
            					elementFind = true;
            				}
            				break;
            			case 128:
            				if (elementFind) {
            					runString = event.getText();
            	        		if(runString.equals("true"))
            	        			machine3.setRun(true);
            	        		else
            	        			machine3.setRun(false);
            				}
            				break;
            			case 16:
            				if (event.getName().equals(textRun)) {
            					elementFind = false;
            					continu = false;
            				}
            			}
            		}
                
                continu = true;
                elementFind = false;
                		
                while (continu) {
            			event = parser.read();
            			switch (event.getType()) {
            			case 8:
            				throw new IOException("End of document");
            			case 64:
            				if (event.getName().equals(textRun)) {
            					elementFind = true;
            				}
            				break;
            			case 128:
            				if (elementFind) {
            					runString = event.getText();
            	        		if(runString.equals("true"))
            	        			machine4.setRun(true);
            	        		else
            	        			machine4.setRun(false);
            				}
            				break;
            			case 16:
            				if (event.getName().equals(textRun)) {
            					elementFind = false;
            					continu = false;
            				}
            			}
            		}
                         	
            	} catch (IOException e) {
            		throw e;
			}
			
    }
    
    /**
     * Metoda, ktera ulozi nastaveni ze vstupnich poli v aplikaci
     */
    public void setServerConf() throws Exception {
    	// Record layout: four writeUTF strings in this order: ip, port, login name, password.
    	// getServerConf reads them back in the same order. Each string carries a two-byte length
    	// prefix, so the port "10000" takes 7 bytes. The text fields cap each string at 32
    	// characters, well within the writeUTF limit.
    	ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        RecordStore record = null;
        
        try {
        	// The second argument creates the store on first use. The first record added to a new
        	// store gets ID 1, which is the ID that setRecord and getServerConf use.
        	record = RecordStore.openRecordStore("servconf", true);
        	
        	String ip = textField.getString();
        	dos.writeUTF(ip);
        	
        	String port = textField1.getString();
        	dos.writeUTF(port);
        	
        	String name = textField2.getString();
        	dos.writeUTF(name);
                    
        	String pass = textField3.getString();
        	dos.writeUTF(pass);
        	
        	byte b[] = os.toByteArray();
        	// nastaveni se cte ze zaznamu 1, proto se prepisuje
        	if (record.getNumRecords() > 0)
        		record.setRecord(1, b, 0, b.length);
        	else
        		record.addRecord(b, 0, b.length);
        	
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally{ 
			try {
				record.closeRecordStore(); 
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}
    }
    
    /**
     * Metoda, ktera nacte ulozene nastaveni serveru a zapise je do promenych
     */
    public void getServerConf() throws IOException {
    	RecordStore rs = null;
    	String ip = "";
    	String port = "";
    	String login = "";
    	String password = "";
    	
    	try {
    		// With an empty store, getRecord(1) throws InvalidRecordIDException, a
    		// RecordStoreException. That exception is caught below, and connect keeps the settings
    		// it already had.
    		rs = RecordStore.openRecordStore("servconf", true);
        	// Settings are always read from record 1. setServerConf keeps all four values in that
        	// one record.
        	byte buffer[] = rs.getRecord(1);
        	DataInputStream bis = new DataInputStream(new ByteArrayInputStream(buffer));
        	// The read order must match the write order in setServerConf. A record that is too
        	// short throws EOFException, which is not caught here. It propagates to the calling
        	// task, which then fails.
        	ip = bis.readUTF();
        	port = bis.readUTF();
        	login = bis.readUTF();
        	password = bis.readUTF();
        	
        	connect.setIP(ip);
        	connect.setPort(port);
        	connect.setName(login);
        	connect.setPass(password);
	} catch (RecordStoreException ex) {
           ex.printStackTrace();
       } finally {
           try {
               if (rs != null) rs.closeRecordStore();
           } catch (RecordStoreException ex) {
               ex.printStackTrace();
           }
       }
    		
    }
    
    /**
     * Called when MIDlet is started.
     * Checks whether the MIDlet have been already started and initialize/resumes the MIDlet.
     */
    public void startApp() {
        // startApp is called again after every pause. The flag makes sure the splash screen and
        // the first-start setup run only once.
        if (midletPaused) {
            resumeMIDlet();
        } else {
            initialize();          
            startMIDlet();
        }
        // The flag is cleared in both branches, so the next pauseApp must set it again.
        midletPaused = false;
    }

    /**
     * Called when MIDlet is paused.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     * Called to signal the MIDlet to terminate.
     * @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
     */
    public void destroyApp(boolean unconditional) {
    }

}
