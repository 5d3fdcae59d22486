package beldetia.marvin.services.ui;

import java.util.List;

import javax.swing.JComponent;

/**
 * Edits the arguments of a service: their names, default values and descriptions.
 * 
 *
 */
public interface ServiceArgumentEditor {

	/**
	 * Returns the argument editor's GUI component.
	 * @return
	 */
	JComponent getEditor();

	/**
	 * Returns the edited arguments, as {@link beldetia.marvin.services.ServiceArgument}s, in order.
	 * @return
	 */
	List getServiceArguments();

	/**
	 * Replaces the edited arguments with the given {@link beldetia.marvin.services.ServiceArgument}s.
	 * @param arguments
	 */
	void setServiceArguments(List arguments);

	/**
	 * Tells whether every argument has a name.
	 * @return
	 */
	boolean hasValidArguments();

}
