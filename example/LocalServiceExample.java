/*
 * Shows the local service editor in an OK/Cancel dialog and prints each property change it fires.
 * After OK, it prints the JAR, class, method, alias and argument names of the chosen descriptor.
 * It then converts each command-line string to its argument's type and calls the service through
 * the descriptor's handler. Cancel exits with status 0; a missing descriptor, a wrong value count
 * or any failure exits with status 1.
 */
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.localservice.LocalServiceDescriptor;
import beldetia.marvin.services.localservice.LocalServiceDescriptorEditor;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

/**
 * A short host of the local service: shows the editor, and calls the service that
 * the user chose with the values given on the command line.
 * 
 *
 */
public class LocalServiceExample {

	public static void main(String[] args) {
		LocalServiceDescriptorEditor editor = new LocalServiceDescriptorEditor();
		// The editor reads host settings from this client property, such as the directory last
		// used for browsing.
		editor.getEditor().putClientProperty("UserSettings", new UserSettings());
		editor.getEditor().setPreferredSize(new Dimension(640, 400));
		// Shows what the editor fires, such as PreferredName and PreferredDescription when a
		// method is chosen.
		editor.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				System.out.println(evt.getPropertyName() + ": " + evt.getNewValue());
			}
		});

		int answer = JOptionPane.showConfirmDialog(null, editor.getEditor(), "Local Service",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// Closing the dialog also gives a non-OK answer, so it ends the program like Cancel, with
		// status 0.
		if (answer != JOptionPane.OK_OPTION) {
			System.exit(0);
		}
		LocalServiceDescriptor descriptor = editor.getDescriptor();
		// The editor returns null while its contents are not valid, for example when no method is
		// selected or an argument has no name.
		if (descriptor == null) {
			System.out.println("No valid method was chosen.");
			System.exit(1);
		}
		System.out.println("JAR: " + descriptor.getURL());
		System.out.println("Class: " + descriptor.getClassName());
		System.out.println("Method: " + descriptor.getMethodName());
		System.out.println("Alias: " + descriptor.getAlias());
		for (int i = 0; i < descriptor.getArgumentCount(); i++) {
			System.out.println("Argument " + (i + 1) + ": " + descriptor.getArgument(i).getName());
		}
		// Values go to arguments by position, so the counts must match before any conversion is
		// attempted.
		if (args.length != descriptor.getArgumentCount()) {
			System.out.println("The method takes " + descriptor.getArgumentCount() + " values, " + args.length + " were given.");
			System.exit(1);
		}
		Object[] values = new Object[args.length];
		try {
			for (int i = 0; i < values.length; i++) {
				ServiceArgument arg = descriptor.getArgument(i);
				// Other types are built through their static valueOf(String). For an Integer
				// argument, "3" gives Integer.valueOf("3"), which is 3. A type without that method
				// throws NoSuchMethodException, which the general catch reports.
				values[i] = arg.getType() == String.class ? args[i]
						: arg.getType().getMethod("valueOf", String.class).invoke(null, args[i]);
			}
			System.out.println("Result: " + descriptor.getServiceHandler().callService(descriptor, values));
		}
		catch (ServiceException e) {
			System.out.println("Service failed: " + e.getMessage());
			System.exit(1);
		}
		catch (Exception e) {
			System.out.println("Can not make the values: " + e);
			System.exit(1);
		}
		// The dialog started the AWT event thread, which could keep the JVM running without an
		// explicit exit.
		System.exit(0);
	}

}
