package beldetia.marvin.services;

import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

/**
 * An editor that a host shows to its user to create or edit a service descriptor.
 * Its component fires "EditorValid" when its validity changes.
 * 
 *
 * @param <D> the descriptor type that this editor edits
 */
public interface ServiceDescriptorEditor<D extends ServiceDescriptor> {

	/**
	 * Returns the descriptor editor's GUI component.
	 * @return
	 */
	JComponent getEditor();

	/**
	 * Shows the given descriptor in the editor, or clears the editor if it is null.
	 * @param descriptor
	 */
	void setDescriptor(D descriptor);

	/**
	 * Returns a descriptor made from the editor's contents, or null if they are not valid.
	 * @return
	 */
	D getDescriptor();

	/**
	 * True when the contents make a descriptor, so getDescriptor gives null exactly when this is
	 * false. Changes fire as "EditorValid" on the component, not on the change support.
	 */
	boolean isValid();

	/**
	 * Returns the support that fires the editor's preferred name and description.
	 * @return
	 */
	PropertyChangeSupport getPropertyChangeSupport();

}
