package beldetia.marvin.services.ui;

import beldetia.marvin.services.ServiceArgument;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Creates the editors of service arguments.
 * 
 *
 */
public class ArgumentEditorFactory {

	/**
	 * Creates an argument editor that shows each argument as a row of a table.
	 * 
	 * @return the argument editor
	 */
	public static ServiceArgumentEditor createServiceArgumentEditor() {
		return new TableArgumentEditor();
	}

	/**
	 * An argument editor whose rows hold the type, name, default value and description of an argument,
	 * and its alias in a column that the table does not show.
	 */
	private static final class TableArgumentEditor implements ServiceArgumentEditor {

		private final DefaultTableModel model = new DefaultTableModel(
				new Object[] {"Type", "Name", "Default value", "Description", "Alias"}, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				// The type column is fixed by the method's parameter; the other columns can be
				// edited.
				return column > 0;
			}
		};
		private final JTable table = new JTable(model);

		{
			// Hides the alias only from the view. The model keeps it at index 4, and the methods
			// below read it by that model index.
			table.removeColumn(table.getColumnModel().getColumn(4));
		}

		public JComponent getEditor() {
			return table;
		}

		public List getServiceArguments() {
			List<ServiceArgument> result = new ArrayList<ServiceArgument>();
			for (int i = 0; i < model.getRowCount(); i++) {
				ServiceArgument arg = new ServiceArgument((Class) model.getValueAt(i, 0), (String) model.getValueAt(i, 1),
						model.getValueAt(i, 2), (String) model.getValueAt(i, 3));
				arg.setAlias((String) model.getValueAt(i, 4));
				result.add(arg);
			}
			return result;
		}

		public void setServiceArguments(List arguments) {
			// Clears first, so the given list replaces the rows. An element that is not a
			// ServiceArgument throws ClassCastException.
			model.setRowCount(0);
			for (Object o : arguments) {
				ServiceArgument arg = (ServiceArgument) o;
				model.addRow(new Object[] {arg.getType(), arg.getName(), arg.getDefaultValue(), arg.getDescription(), arg.getAlias()});
			}
		}

		public boolean hasValidArguments() {
			for (int i = 0; i < model.getRowCount(); i++) {
				Object name = model.getValueAt(i, 1);
				// Whitespace-only names count as missing, and an empty table is valid.
				if (name == null || name.toString().trim().length() == 0) {
					return false;
				}
			}
			return true;
		}

	}

}
