/*
 * Builds a Swing editor that lets the user pick a JAR, browse the methods it offers in a tree, set
 * up arguments for one method and turn that choice into a LocalServiceDescriptor. Choosing a file
 * or calling setDescriptor runs loadJar, which scans the JAR's classes and builds a root → class →
 * method tree whose leaves hold MethodDescriptor objects. Selecting a leaf runs selectNode, which
 * reads the method's Alias and Description annotations into shared fields, fires preference events
 * and fills one argument row per parameter. Tree, table and argument-editor changes all run
 * updateValidity, and getDescriptor reads the selected leaf, the path field and the argument
 * editor back into a new descriptor.
 */
package beldetia.marvin.services.localservice;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class LocalServiceDescriptorEditor implements ServiceDescriptorEditor<LocalServiceDescriptor> {
	
	/**
	 * Key under which the last browsed directory is stored in the UserSettings object held as the
	 * panel's "UserSettings" client property.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "localServiceDescriptorEditorLastUsedDir";
	
	private JPanel editorPanel = null;
	private JTextField pathField = null;
	private JTree tree = null;
	private ServiceArgumentEditor argumentEditor = null;
	private JFileChooser fileChooser = null;
	private JSplitPane splitPane = null;
	/**
	 * Result of the last updateValidity call; isValid returns it without recomputing.
	 */
	private boolean valid = false;
	
	/**
	 * Set by selectNode from the selected method's Alias annotation, or null when it has none;
	 * getDescriptor copies both onto the descriptor it returns.
	 */
	private String[] paramAliases = null;
	private String alias = null;

	/**
	 * Fires "PreferredName" and "PreferredDescription" when an annotated method is selected;
	 * listeners register through getPropertyChangeSupport.
	 */
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	/**
	 * Parameter types a method may use in order to be listed, matched as exact classes, so
	 * primitives such as long and subclasses of these types are not accepted.
	 */
	private static final Set supportedTypes;
	static {
		supportedTypes = Collections.unmodifiableSet(new HashSet(Arrays.asList(new Class[]{
				MDocument.class, Molecule.class, String.class, Integer.class, Long.class,
				Double.class, Float.class, Boolean.class
		})));
	}
	
	/**
	 * Returns the descriptor editor's GUI component.
	 */
	public JComponent getEditor() {
		// Always returns the same lazily built panel, which is why the code also uses it as the
		// dialog parent and as the source of "EditorValid" events.
		return buildPanel();
	}
	
	/**
	 * Creates and returns the JPanel that contains the whole GUI.
	 * 
	 * @return the preconstructed editor panel
	 */
	private JPanel buildPanel() {
		if (editorPanel == null) {
			CellConstraints cc = new CellConstraints();
			FormLayout layout = 
				new FormLayout(
						"pref, 2dlu, fill:min:grow, 4dlu, fill:min:grow, 2dlu, pref",
						"2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu"
				);
			// Columns 3 and 5 share one width; the path field spans both, and the heading and
			// split pane span all seven columns.
			layout.setColumnGroups(new int[][] {{3, 5}});
			editorPanel = new JPanel(layout);
			editorPanel.add(new JLabel("Java Archive (JAR): "), cc.xy(1, 2));
			editorPanel.add(buildPathField(), cc.xyw (3, 2, 3));
			editorPanel.add(new JButton(browseAction), cc.xy(7, 2));
			editorPanel.add(new JLabel("Select a function"), cc.xyw(1, 4, 7));
			editorPanel.add(buildSplitPane(), cc.xyw(1, 6, 7));
		}
		return editorPanel;
	}
	
	/**
	 * Builds the main part of user interface. If already instantiated, returns the
	 * preconstructed split pane. 
	 * 
	 * @return the preconstructed main UI component
	 */
	private JSplitPane buildSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane(
					JSplitPane.VERTICAL_SPLIT, true,
					new JScrollPane(buildTree()),
					new JScrollPane( buildArgumentEditor().getEditor())
			);
			// A resize weight of 1.0 gives all extra height to the upper tree pane.
			splitPane.setResizeWeight(1.0);
			// The argument editor's parent is the scroll pane's viewport, so this colours the
			// space below a short table to match the editor.
			buildArgumentEditor().getEditor().getParent().setBackground(buildArgumentEditor().getEditor().getBackground());
		}
		return splitPane;
	}
	
	/**
	 * Instantiates the path field for the constructor. If already instantiated,
	 * returns the preconstructed field.
	 * 
	 * @return the preconstructed <code>JTextField</code>
	 */
	private JTextField buildPathField() {
		if (pathField == null) {
			pathField = new JTextField();
			// Read-only: the path changes only through Browse or setDescriptor, and it is cleared
			// when a JAR fails to load.
			pathField.setEditable(false);
		}
		return pathField;
	}
	
	/**
	 * Instantiates the tree for the constructor. If already instantiated,
	 * returns the preconstructed tree.
	 * 
	 * @return the preconstructed <code>JTree</code>
	 */
	private JTree buildTree() {
		if (tree == null) {
			// Placeholder root; loadJar swaps in a whole new model instead of editing this one.
			tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
			tree.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			tree.setRootVisible(false);
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
				public void valueChanged(TreeSelectionEvent e) {
					TreePath path = e.getNewLeadSelectionPath();
					// A null path, as when the selection is cleared, empties the argument table
					// through selectNode(null).
					selectNode(path == null ? null : (TreeNode) path.getLastPathComponent());
					updateValidity();
				}
			});
		}
		return tree;
	}
	
	/**
	 * Instantiates the argument editor for the constructor. If already instantiated,
	 * returns the preconstructed argument editor.
	 * 
	 * @return the preconstructed argument editor
	 */
	private ServiceArgumentEditor buildArgumentEditor() {
		if (argumentEditor == null) {
			argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor();
			Component c = argumentEditor.getEditor();
			// Only a JTable editor gets a table-model listener; other editors report changes only
			// through the "serviceArgument" property.
			if (c instanceof JTable) {
				((JTable) c).getModel().addTableModelListener(new TableModelListener() {
					public void tableChanged(TableModelEvent e) {
						updateValidity();
					}
				});
			}
			PropertyChangeListener l = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					updateValidity();
				}
			};
			argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", l);
			// Runs after the field is assigned, so the buildArgumentEditor call inside selectNode
			// returns this editor instead of recursing; it empties the table and schedules divider
			// placement.
			selectNode(null);
		}
		return argumentEditor;
	}
	
	/**
	 * Instantiates the file choosing dialog for the constructor. If already instantiated,
	 * returns the preconstructed dialog.
	 * 
	 * @return the preconstructed file chooser dialog
	 */
	private JFileChooser buildFileChooser() {
		if (fileChooser == null) {
			try {
				fileChooser = new JFileChooser();
				fileChooser.setFileFilter(new FileFilter() {
					@Override
					public boolean accept(File f) {
						// Directories stay visible so the user can navigate, and the ".jar" test
						// ignores case.
						return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".jar");
					}
					@Override
					public String getDescription() {
						return "Java Archive File (*.jar)";
					}
				});
			}
			catch (Exception e) {
			}
		}
		return fileChooser;
	}
	
	private Action browseAction = new AbstractAction("Browse") {
		
		public void actionPerformed(ActionEvent e) {
			
			// The stored directory is reused only while it is still readable.
			Object userSettings = getEditor().getClientProperty("UserSettings");
			if (userSettings instanceof UserSettings) {
				String path = ((UserSettings) userSettings).getProperty(PROPERTY_KEY_LAST_USED_DIR);
				if(path != null) {
					File dir = new File(path);
					if(dir.canRead()) {
						buildFileChooser().setCurrentDirectory(dir);
					}
				}
			}
			
			// After approval the chooser's directory is remembered, the path is shown and the tree
			// is rebuilt; updateValidity runs because the new model drops any selection.
			if (buildFileChooser().showOpenDialog(getEditor()) == JFileChooser.APPROVE_OPTION) {
				if (userSettings instanceof UserSettings) {
					((UserSettings) userSettings).setProperty(PROPERTY_KEY_LAST_USED_DIR, buildFileChooser().getCurrentDirectory().getAbsolutePath());
				}
				buildPathField().setText(buildFileChooser().getSelectedFile().getAbsolutePath());
				loadJar(buildFileChooser().getSelectedFile());
				updateValidity();
			}
		}
		
	};
	
	/**
	 * Loads a JAR file from the given file and populates the tree with valid class/method pairs.
	 * 
	 * @param f The file to load
	 */
	private void loadJar(File f) {

		// A fresh model is built on each call, so a null or unreadable file leaves the tree empty.
		DefaultTreeModel model = new DefaultTreeModel(new DefaultMutableTreeNode());
		if (f != null && f.canRead()) {
			try {
				ClassLoader loader = getClass().getClassLoader();
				try {
					// The JAR loader delegates to this class's loader; if building the URL fails,
					// classes are looked up through the parent loader alone.
					loader = new URLClassLoader(new URL[]{f.toURI().toURL()}, loader);
				} catch (Exception ex) {
					Logger.getLogger(getClass().getName()).log(Level.INFO, ex.getMessage(), ex);
				}
				JarInputStream in = new JarInputStream(new FileInputStream(f));
				JarEntry next = in.getNextJarEntry();
				
				List<MethodDescriptor> descriptors = new ArrayList<MethodDescriptor>();
				while (next != null) {
					if (next.getName().endsWith(".class")) {
						try {
							// An entry "p/q/C.class" becomes "p.q.C" once the six characters of
							// ".class" are dropped; passing false keeps static initialisers from
							// running during the scan.
							Class clazz = Class.forName(
									next.getName().substring(0, next.getName().length() - 6).replaceAll("/", "\\."),
									false, loader);
						
							// Only classes with a public no-argument constructor are kept,
							// matching LocalServiceHandler, which creates the instance with
							// newInstance().
							boolean requiredConstructor = false;
							Constructor[] constructors = clazz.getConstructors(); 
							for (int i = 0; i < constructors.length && !requiredConstructor; i++) {
								if (constructors[i].getParameterTypes().length == 0) {
									requiredConstructor = true;
								}
							}
							if (!requiredConstructor) {
								// The entry must be advanced here because continue skips the
								// advance at the bottom of the loop.
								next = in.getNextJarEntry();
								continue;
							}
							// getMethods also returns inherited public methods; Object.wait(long)
							// is dropped because long.class is not in supportedTypes.
							Method[] methods = clazz.getMethods();
						
							for (Method m : methods) {
								boolean isPossibleService = true; 
								// Methods without parameters are never listed.
								if (m.getParameterTypes().length > 0) {
									Class[] types = m.getParameterTypes();
									for (int i = 0; i < types.length && isPossibleService; i++) {
										if (!supportedTypes.contains(types[i])) {
											isPossibleService = false;
										}
									}
									if (isPossibleService) {
										descriptors.add(new MethodDescriptor(clazz, m));
									}
								}
							}
						}
						catch (NoClassDefFoundError e) {
							// A class whose dependencies cannot be found is logged and skipped
							// while the scan continues.
							Logger.getLogger(getClass().getName()).log(Level.INFO, e.getMessage(), e);
						}
					}
					next = in.getNextJarEntry();
				}
				// The sort key is method name plus signature, not the class, so class nodes are
				// created in the order of their first method in this list.
				Collections.sort(descriptors, new Comparator<MethodDescriptor>() {
					public int compare(MethodDescriptor o1, MethodDescriptor o2) {
						return o1.toString().compareTo(o2.toString());
					}
				});
				for (MethodDescriptor d : descriptors) {
					StringBuilder sb = new StringBuilder(d.getDeclaringClass().getName());
					sb.append("/");
					sb.append(d.getMethod().getName());
					sb.append(d.getParameterSignature());
					
					// Class names hold dots, not slashes, so "p.C/run(java.lang.String)" splits
					// into exactly one class segment and one method segment.
					String[] paths = sb.toString().split("/");
					MutableTreeNode node = (MutableTreeNode) model.getRoot();
					for (int i = 0; i < paths.length; i++) {
						DefaultMutableTreeNode last = null;
						// Existing children are matched by their string label, so all methods of
						// one class are placed under a single class node.
						for (int j = 0; j < node.getChildCount() && last == null; j++) {
							if (((DefaultMutableTreeNode) node.getChildAt(j)).getUserObject().equals(paths[i])) {
								last = (DefaultMutableTreeNode) node.getChildAt(j);
							}
						}
						if (last == null) {
							last = new DefaultMutableTreeNode(paths[i]);
							// Only the final segment stores the MethodDescriptor, whose toString
							// becomes the leaf's label.
							if (i + 1 >= paths.length) {
								last.setUserObject(d);
							}
							node.insert(last, node.getChildCount());
						}
						node = last;
					}
				}
			}
			catch (Throwable e) {
				// Any failure during loading shows the error dialog and clears the path; the tree
				// still gets whatever nodes were added before the failure, which is none if the
				// scan itself failed.
				Logger.getLogger(getClass().getName()).log(Level.INFO, e.getMessage(), e);
				JOptionPane.showMessageDialog(getEditor(), "Can not load jar file", "File error", JOptionPane.ERROR_MESSAGE);
				buildPathField().setText("");
			}
		}
		// Replacing the model clears the current selection.
		buildTree().setModel(model);
	}
	
	/**
	 * Empties the argument table, then fills it when the node is a method leaf; a null node or a
	 * class node leaves it empty.
	 */
	private void selectNode(TreeNode node) {
		
		final Component c = buildArgumentEditor().getEditor();
		// A JTable editor is required to use a DefaultTableModel because of this cast.
		if (c instanceof JTable) {
			((DefaultTableModel)((JTable) c).getModel()).setRowCount(0);
		}
		if (node instanceof DefaultMutableTreeNode && node.isLeaf()) {
			
			if (((DefaultMutableTreeNode) node).getUserObject() instanceof MethodDescriptor) {
				MethodDescriptor d = (MethodDescriptor) ((DefaultMutableTreeNode) node).getUserObject();
				
				Alias alias = d.method.getAnnotation(Alias.class);
				if (alias != null) {
					
					this.alias = alias.name();
					
					// One alias slot is made per parameter: for three parameters and params =
					// {"a"} this gives ["a", null, null], and any extra names are ignored.
					paramAliases = new String[d.method.getParameterTypes().length];
					
					// The old value passed is null, so the event fires each time an annotated
					// method is selected, even if the name is unchanged.
					changeSupport.firePropertyChange("PreferredName", null, alias.name());
					for (int i = 0; i < paramAliases.length; i++) {
						if (i < alias.params().length) {
							paramAliases[i] = alias.params()[i];
						}
					}
				}
				else {
					this.alias = null;
					paramAliases = null;
				}
				
				Description description = d.method.getAnnotation(Description.class);
				if (description != null) {
					// A method without a Description fires nothing, so listeners keep the previous
					// description.
					changeSupport.firePropertyChange("PreferredDescription", null, description.value());
				}
				
				if (c instanceof JTable) {
					// Each row holds the parameter's Class, its alias or null, and two empty
					// columns that the argument editor fills in.
					for (int i = 0; i < d.method.getParameterTypes().length; i++) {
						((DefaultTableModel)((JTable) c).getModel()).addRow(
								new Object[] {
										d.method.getParameterTypes()[i],
										paramAliases == null ? null : paramAliases[i],
										null,
										null
								}
						);
					}
				}
			}
		}
		// Deferred so the table has laid out its new rows. With a 400-pixel split pane, a 20-pixel
		// header and three 16-pixel rows with a 1-pixel margin, the divider goes to 400 − 20 − 51
		// − 16 = 313, which leaves space for one extra row; an empty table pushes the divider to
		// the bottom.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				final Component c = buildArgumentEditor().getEditor();
				if (c instanceof JTable) {
					if (((JTable) c).getRowCount() > 0) {
						int space = buildSplitPane().getHeight() - ((JTable) c).getTableHeader().getHeight();
						for (int i = 0; i < ((JTable) c).getRowCount(); i++) {
							space -= (((JTable) c).getRowHeight(i) + ((JTable) c).getRowMargin());
						}
						space -= ((JTable) c).getRowHeight();
						buildSplitPane().setDividerLocation(space);
					}
					else if (((JTable) c).isDisplayable()) {
						buildSplitPane().setDividerLocation(1.0);
					}
				}
			}
		});
		
	}
	
	public PropertyChangeSupport getPropertyChangeSupport() {
		return changeSupport;
	}
	
	/**
	 * Reports the value cached by the last updateValidity call rather than checking again.
	 */
	public boolean isValid() {
		return valid;
	}
	
	private void updateValidity() {
		
		TreePath selected = buildTree().getSelectionPath();
		boolean oldValid = valid;
		// Valid needs a selected leaf and valid arguments; class nodes always have at least one
		// method child, so only method nodes are leaves.
		boolean updatedValid = (selected == null ? false : ((TreeNode) selected.getLastPathComponent()).isLeaf()) &&
		buildArgumentEditor().hasValidArguments();
		valid = updatedValid;
		
		// The boolean form of firePropertyChange notifies listeners only when the value actually
		// changes.
		getEditor().firePropertyChange("EditorValid", oldValid, updatedValid);
	}
	
	public void setDescriptor(LocalServiceDescriptor descriptor) {
		
		// A null descriptor clears the path and the tree; a descriptor with no URL clears only the
		// path and leaves the tree as it is.
		if(descriptor == null) {
			buildPathField().setText("");
			
			loadJar(null);
		}
		else {
			String path = descriptor.getURL();
			if (path == null) {
				buildPathField().setText("");
			}
			else {
				buildPathField().setText(path);
				
				// The stored URL is used as a file path, as getDescriptor stores the JAR's
				// absolute path there.
				loadJar(new File(path));
				
				final TreePath toSelect = findTreePath(buildTree().getModel().getRoot(), descriptor);
				
				// Setting the path fires the selection listener, which fills the rows with
				// defaults; a null path just clears the selection.
				buildTree().setSelectionPath(toSelect);
				
				if (toSelect != null) {
					
					final List arguments = descriptor.getArguments();
					// Queued after the work that selection schedules, so the saved arguments
					// replace the default rows that selectNode just added.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							buildArgumentEditor().setServiceArguments(arguments);
						}
					});
				}
			}
		}
		
	}
	
	public LocalServiceDescriptor getDescriptor() {
		
		Component c = buildArgumentEditor().getEditor();
		if (c instanceof JTable) {
			// Commits any cell being edited so the typed value counts in the validity check, and
			// cancels the edit if it cannot be committed.
			if (((JTable) c).getCellEditor() != null && !((JTable) c).getCellEditor().stopCellEditing()) {
				((JTable) c).getCellEditor().cancelCellEditing();
			}
		}
		updateValidity();
		
		// Returns null unless updateValidity finds a selected method leaf with valid arguments.
		if (isValid()) {
			if (c instanceof JTable) {
				if (((JTable) c).getCellEditor() != null && !((JTable) c).getCellEditor().stopCellEditing()) {
					((JTable) c).getCellEditor().cancelCellEditing();
				}
			}

			TreePath selectionPath = buildTree().getSelectionPath();
			if (selectionPath != null && selectionPath.getLastPathComponent() instanceof DefaultMutableTreeNode &&
					((TreeNode) selectionPath.getLastPathComponent()).isLeaf()) {

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
				if (node.getUserObject() instanceof MethodDescriptor) {

					MethodDescriptor md = (MethodDescriptor) node.getUserObject();
					LocalServiceDescriptor descriptor = new LocalServiceDescriptor();
					// The URL is the path field's text, which is the JAR's absolute path.
					descriptor.setURL(buildPathField().getText());
					descriptor.setClassName(md.getDeclaringClass().getName());
					descriptor.setMethodName(md.getMethod().getName());

					List<ServiceArgument> l = (List<ServiceArgument>) buildArgumentEditor().getServiceArguments();
					for (ServiceArgument arg : l) {
						descriptor.addArgument(arg);
					}
					
					// Annotation names are set only if the last selected method carried an Alias
					// annotation.
					if (alias != null) {
						descriptor.setAlias(alias);
					}
					if (paramAliases != null) {
						for (int i = 0; i < paramAliases.length; i++) {
							// Parameter aliases are applied by index, limited to the number of
							// arguments the editor returned.
							if (i < descriptor.getArgumentCount()) {
								descriptor.getArgument(i).setAlias(paramAliases[i]);
							}
						}
					}

					return descriptor;
				}
			}
		}

		return null;
	}
	
	/**
	 * Looks only at direct children of the root and returns the first whose label equals the class
	 * name, or null.
	 */
	private static TreeNode findClassNode(DefaultMutableTreeNode rootNode, String className) {
		for (int i = 0; i < rootNode.getChildCount(); i++) {
			if (rootNode.getChildAt(i) instanceof DefaultMutableTreeNode && className.equals(((DefaultMutableTreeNode) rootNode.getChildAt(i)).getUserObject())) {
				return rootNode.getChildAt(i);
			}
		}
		return null;
	}
	
	/**
	 * Matches on method name and on parameter type names in order; names are compared instead of
	 * Class objects because each loadJar call creates a new class loader.
	 */
	private static boolean matchesDescriptor(MethodDescriptor md, LocalServiceDescriptor d) {
		if (md.getMethod().getName().equals(d.getMethodName())) {
			List args = d.getArguments();
			Class[] types = md.getMethod().getParameterTypes();
			if (args.size() == types.length) {
				boolean isMatching = true;
				for (int i = 0; i < types.length && isMatching; i++) {
					if (!types[i].getName().equals(((ServiceArgument) args.get(i)).getType().getName())) {
						isMatching = false;
					}
				}
				return isMatching;
			}
		}
		return false;
	}
	
	/**
	 * Depends on the two-level tree that loadJar builds, returning a root → class → method path or
	 * null when no method matches.
	 */
	private static TreePath findTreePath(Object rootNode, LocalServiceDescriptor descriptor) {
		if (rootNode instanceof DefaultMutableTreeNode) {
			TreeNode classNode = findClassNode((DefaultMutableTreeNode) rootNode, descriptor.getClassName());
			if (classNode instanceof DefaultMutableTreeNode) {
				for (int i = 0; i < classNode.getChildCount(); i++) {
					if (classNode.getChildAt(i) instanceof DefaultMutableTreeNode) {
						DefaultMutableTreeNode methodNode = (DefaultMutableTreeNode) classNode.getChildAt(i);
						if (methodNode.getUserObject() instanceof MethodDescriptor &&
								matchesDescriptor((MethodDescriptor) methodNode.getUserObject(), descriptor)) {
							
							return new TreePath(new Object[] {rootNode, classNode, methodNode});
							
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A private class that guarantees the readability of method names in the tree.
	 */
	private static final class MethodDescriptor {
		
		/**
		 * The class the method was found on during the scan, used later for the tree path and the
		 * descriptor's class name.
		 */
		private final Class declaringClass;
		private final Method method;
		
		public MethodDescriptor(Class declaringClass, Method method) {
			this.declaringClass = declaringClass;
			this.method = method;
		}
		
		/**
		 * Constructs a readable string representation of a parameter signature.
		 * 
		 * @return the signature
		 */
		public String getParameterSignature() {
			// For parameters String and Integer this gives "(java.lang.String,
			// java.lang.Integer)".
			StringBuilder sb = new StringBuilder("(");
			Class[] l = method.getParameterTypes();
			
			for (int i = 0; i < l.length; i++) {
				sb.append(l[i].getName());
				if (i + 1 < l.length) {
					sb.append(", ");
				}
			}
			sb.append(")");
			return sb.toString();
		}
		
		public String toString() {
			// Serves as the leaf label and as the sort key in loadJar.
			StringBuilder sb = new StringBuilder(method.getName());
			sb.append(getParameterSignature());
			return sb.toString();
		}
		
		public Class getDeclaringClass() {
			return declaringClass;
		}
		
		public Method getMethod() {
			return method;
		}
		
	}
}
