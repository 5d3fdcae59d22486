/*
 * Compiles the Calc source into a JAR once for the whole class. Handler tests build descriptors
 * with the descriptor and arg helpers and call callService directly. Editor tests open an editor
 * with editorOn and then reach its tree, table, text field or button with find. Dialog tests click
 * on the event thread, then poll the open windows from the test thread with awaitDialog and answer
 * the dialog themselves. The JAR is written only in makeJar and is shared by all tests.
 */
package beldetia.marvin.services.localservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import javax.tools.ToolProvider;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the local service as a host does: the handler through a descriptor, the editor through
 * its component. The service classes are compiled into a JAR at run time, so that only the JAR holds them.
 */
public class LocalServiceTest {

	/**
	 * Each member covers one case. add carries the Alias and Description annotations, and fail
	 * always throws. twice, name, NoDefault and Orphan are members that the listing test expects
	 * the editor to leave out. Twin is the class the concurrency test calls.
	 */
	private static final String FIXTURE = """
			package fixture;
			import beldetia.marvin.services.localservice.*;
			public class Calc {
				@Alias(name = "Sum", params = {"first", "second"})
				@Description("Adds two numbers")
				public Integer add(Integer a, Integer b) { return a + b; }
				public String fail(String s) { throw new IllegalStateException(s); }
				public int twice(int i) { return 2 * i; }
				public String name() { return "calc"; }
				public static class Upper { public String upper(String s) { return s.toUpperCase(); } }
				public static class NoDefault { public NoDefault(String s) {} public String echo(String s) { return s; } }
				public static class Twin { public String twin(String s) { return s + s; } }
				public static class Orphan extends Gone { }
			}
			class Gone { }
			""";

	/**
	 * The folder is created once before the first test and deleted after the last one. It holds
	 * the source, the compiled classes and every JAR.
	 */
	@ClassRule
	public static final TemporaryFolder tmp = new TemporaryFolder();

	private static File jar;

	@BeforeClass
	public static void makeJar() throws Exception {
		File src = new File(tmp.newFolder("fixture"), "Calc.java");
		Files.writeString(src.toPath(), FIXTURE);
		File classes = tmp.newFolder("classes");
		// Resolves the directory or JAR that Alias was loaded from, so the fixture compiles
		// against the Alias and Description annotations.
		String mainClasses = new File(Alias.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler returns 0 only on success, so a failed compile stops the whole class here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
				"-cp", mainClasses, "-d", classes.getPath(), src.getPath()));
		// The JAR gets Calc.class and the nested classes' files, such as Calc$Twin.class, but not
		// Gone.class.
		jar = makeJar("calc.jar", new File(classes, "fixture").listFiles(f -> !f.getName().equals("Gone.class"))); // Orphan can not be linked
	}

	private static File makeJar(String name, File... classFiles) throws Exception {
		File result = new File(tmp.getRoot(), name);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(result))) {
			for (File f : classFiles) {
				// The entries are placed under fixture/ to match the package, so that a class
				// loader finds fixture.Calc at fixture/Calc.class.
				out.putNextEntry(new JarEntry("fixture/" + f.getName()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		return result;
	}

	private static LocalServiceDescriptor descriptor(String url, String className, String method, ServiceArgument... args) {
		LocalServiceDescriptor d = new LocalServiceDescriptor();
		d.setURL(url);
		d.setClassName(className);
		d.setMethodName(method);
		for (ServiceArgument arg : args) {
			d.addArgument(arg);
		}
		return d;
	}

	private static ServiceArgument arg(Class type, String name) {
		// Gives an argument with no default value and no description.
		return new ServiceArgument(type, name, null, null);
	}

	/**
	 * Searches depth-first in child order and returns the first component of the type, the root
	 * included, or null if there is none.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens an editor on the fixture JAR with the given method of Calc selected, built on the event thread as a host builds it. */
	private static LocalServiceDescriptorEditor editorOn(String method, ServiceArgument... args) throws Exception {
		LocalServiceDescriptorEditor editor = new LocalServiceDescriptorEditor();
		// Wrapping the call in a FutureTask lets the test thread wait on it with a timeout.
		FutureTask<Void> open = new FutureTask<Void>(() -> editor.setDescriptor(descriptor(jar.getPath(), "fixture.Calc", method, args)), null);
		SwingUtilities.invokeLater(open);
		open.get(10, TimeUnit.SECONDS); // an error dialog would keep it open
		// An empty task queued behind that work returns only after the earlier tasks have run.
		SwingUtilities.invokeAndWait(() -> { }); // the arguments are restored later on the event thread
		return editor;
	}

	private static void select(JTree tree, String method) {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// Only leaves are visited, because method nodes are the leaves under their class nodes. If
		// several leaves match, the last one stays selected.
		for (DefaultMutableTreeNode n = root.getFirstLeaf(); n != null; n = n.getNextLeaf()) {
			if (n.getUserObject().toString().equals(method)) {
				tree.setSelectionPath(new TreePath(n.getPath()));
			}
		}
	}

	@Test
	public void callsMethodFromJarFileOrURL() throws Exception {
		// A plain file path is accepted as the URL, and the result is the boxed sum, 2 + 3 = 5.
		LocalServiceDescriptor d = descriptor(jar.getPath(), "fixture.Calc", "add", arg(Integer.class, "a"), arg(Integer.class, "b"));
		assertEquals(5, d.getServiceHandler().callService(d, 2, 3));
		// A file URI works as well, and a nested class is named by its binary name with '$'.
		d = descriptor(jar.toURI().toString(), "fixture.Calc$Upper", "upper", arg(String.class, "s"));
		assertEquals("ABC", d.getServiceHandler().callService(d, "abc"));
	}

	@Test
	public void concurrentFirstCallsUseOneClass() throws Exception {
		CountDownLatch secondChecked = new CountDownLatch(1), firstLoaded = new CountDownLatch(1);
		CountDownLatch secondLoaded = new CountDownLatch(1), firstDone = new CountDownLatch(1);
		// both calls find no class in the cache, then each loads one, the first call before the second
		LocalServiceDescriptor first = twin(() -> await(secondChecked), () -> { firstLoaded.countDown(); await(secondLoaded); });
		LocalServiceDescriptor second = twin(() -> { secondChecked.countDown(); await(firstLoaded); },
				() -> { secondLoaded.countDown(); await(firstDone); });
		// The second call runs on its own thread so that it can overlap the first one.
		FutureTask<Object> secondCall = new FutureTask<Object>(() -> second.getServiceHandler().callService(second, "ab"));
		new Thread(secondCall).start();
		try {
			assertEquals("abab", first.getServiceHandler().callService(first, "ab"));
		}
		finally {
			// Runs even if the first call fails, so the second thread is not left waiting until
			// its timeout.
			firstDone.countDown();
		}
		// Both calls must give "ab" + "ab", that is "abab".
		assertEquals("abab", secondCall.get(10, TimeUnit.SECONDS));
	}

	/** A descriptor of Twin.twin that runs the given steps when the handler asks for its JAR and for its method. */
	private static LocalServiceDescriptor twin(Runnable atURL, Runnable atMethod) {
		// The anonymous subclass runs the hooks each time the handler reads the URL or the method
		// name.
		LocalServiceDescriptor d = new LocalServiceDescriptor() {
			@Override
			public String getURL() {
				atURL.run();
				return super.getURL();
			}
			@Override
			public String getMethodName() {
				atMethod.run();
				return super.getMethodName();
			}
		};
		d.setURL(jar.getPath());
		d.setClassName("fixture.Calc$Twin");
		d.setMethodName("twin");
		d.addArgument(arg(String.class, "s"));
		return d;
	}

	private static void await(CountDownLatch latch) {
		try {
			// A latch not counted down within 10 seconds fails the test instead of blocking it.
			assertTrue(latch.await(10, TimeUnit.SECONDS));
		}
		catch (InterruptedException e) {
			// Runnable can not throw a checked exception, so the interruption is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	@Test
	public void failuresComeBackAsServiceExceptions() {
		// The cases are: no method name, a URL that is not a place with an unknown class, a class
		// missing from the JAR, add declared with a String argument where it takes Integers, and
		// fail, which throws.
		LocalServiceDescriptor[] failing = {
				descriptor(jar.getPath(), "fixture.Calc", null),
				descriptor("no place", "fixture.Nowhere", "add", arg(Integer.class, "a")),
				descriptor(jar.getPath(), "fixture.Missing", "add", arg(Integer.class, "a")),
				descriptor(jar.getPath(), "fixture.Calc", "add", arg(String.class, "a")),
				descriptor(jar.getPath(), "fixture.Calc", "fail", arg(String.class, "s"))
		};
		for (LocalServiceDescriptor d : failing) {
			// The message names the class and method, so a failure shows which case did not throw.
			assertThrows(d.getClassName() + "." + d.getMethodName(), ServiceException.class,
					() -> d.getServiceHandler().callService(d, "x"));
		}
	}

	@Test
	public void presentsServiceType() {
		LocalServiceDescriptor d = new LocalServiceDescriptor();
		assertEquals("Local Service", d.getSimpleName());
		assertEquals(16, d.getIcon().getIconWidth());
	}

	@Test
	public void browsesForJarFromLastUsedDirectory() throws Exception {
		// The test needs real dialogs, so it is skipped on a headless JVM.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		File start = tmp.newFolder("start");
		// tmp.newFile creates an empty file, so the JAR holds a class entry with no bytes.
		File broken = makeJar("broken.jar", tmp.newFile("Broken.class"));
		LocalServiceDescriptorEditor editor = new LocalServiceDescriptorEditor();
		UserSettings settings = new UserSettings();
		// The last-used directory is set in advance, so the chooser must open in start.
		settings.setProperty(LocalServiceDescriptorEditor.PROPERTY_KEY_LAST_USED_DIR, start.getPath());
		SwingUtilities.invokeAndWait(() -> editor.getEditor().putClientProperty("UserSettings", settings));
		JTextField path = find(editor.getEditor(), JTextField.class);

		// The click runs on the event thread and blocks inside the modal chooser. The test thread
		// therefore finds the chooser by polling.
		FutureTask<Void> click = browse(editor);
		JFileChooser chooser = awaitDialog(JFileChooser.class);
		assertEquals(start, chooser.getCurrentDirectory());
		// The filter must accept .jar files and directories.
		assertTrue(chooser.getFileFilter().accept(jar) && chooser.getFileFilter().accept(start));
		assertFalse(chooser.getFileFilter().accept(new File(start, "notes.txt")));
		SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(jar); chooser.approveSelection(); });
		click.get(10, TimeUnit.SECONDS);
		assertEquals(jar.getPath(), path.getText());
		// Choosing a JAR stores its parent directory as the new last-used directory.
		assertEquals(jar.getParent(), settings.getProperty(LocalServiceDescriptorEditor.PROPERTY_KEY_LAST_USED_DIR));

		click = browse(editor);
		JFileChooser again = awaitDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> { again.setSelectedFile(broken); again.approveSelection(); });
		JOptionPane message = awaitDialog(JOptionPane.class);
		// The broken JAR gives an error message, and after it is closed the path field must be
		// empty.
		assertEquals("Can not load jar file", message.getMessage());
		// Setting the value closes the option pane's dialog, which lets the click return.
		SwingUtilities.invokeAndWait(() -> message.setValue(JOptionPane.OK_OPTION));
		click.get(10, TimeUnit.SECONDS);
		assertEquals("", path.getText());
	}

	private static FutureTask<Void> browse(LocalServiceDescriptorEditor editor) {
		// Clicks the first JButton that find reaches in the editor's component.
		FutureTask<Void> click = new FutureTask<Void>(() -> find(editor.getEditor(), JButton.class).doClick(), null);
		SwingUtilities.invokeLater(click);
		return click;
	}

	private static <T> T awaitDialog(Class<T> type) throws Exception {
		// Polls up to 100 times with 100 ms sleeps, which is about 10 seconds, before the test
		// fails.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs are searched, so hidden or disposed dialogs from earlier
				// steps are skipped.
				T found = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with a " + type.getSimpleName());
	}

	@Test
	public void listsClassesWithNoArgConstructorAndMethodsOfSupportedTypes() throws Exception {
		JTree tree = find(editorOn("add").getEditor(), JTree.class);
		List<String> listed = new ArrayList<String>();
		// The preorder walk lists the root, whose text is empty, then each class followed by its
		// methods.
		Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).preorderEnumeration()).forEach(n -> listed.add(n.toString()));
		// twice, name, NoDefault and Orphan must not appear in the list.
		assertEquals(List.of("", "fixture.Calc", "add(java.lang.Integer, java.lang.Integer)", "fail(java.lang.String)",
				"fixture.Calc$Twin", "twin(java.lang.String)", "fixture.Calc$Upper", "upper(java.lang.String)"), listed);
	}

	@Test
	public void choosingMethodFillsArgumentsAndFiresPreferredNameAndDescription() throws Exception {
		// The editor starts on fail, so choosing add must replace that method's single argument
		// row.
		LocalServiceDescriptorEditor editor = editorOn("fail", arg(String.class, "s"));
		List<String> fired = new ArrayList<String>();
		editor.getPropertyChangeSupport().addPropertyChangeListener(e -> fired.add(e.getPropertyName() + "=" + e.getNewValue()));
		select(find(editor.getEditor(), JTree.class), "add(java.lang.Integer, java.lang.Integer)");
		JTable table = find(editor.getEditor(), JTable.class);
		// add has two parameters, so the table has two rows. The names come from the params of
		// @Alias and the type from the parameter's declared type.
		assertEquals(2, table.getRowCount());
		assertEquals(Integer.class, table.getValueAt(0, 0));
		assertEquals("first", table.getValueAt(0, 1));
		assertEquals("second", table.getValueAt(1, 1));
		// Exactly these two events must fire, in this order: the name from @Alias and then the
		// text of @Description.
		assertEquals(List.of("PreferredName=Sum", "PreferredDescription=Adds two numbers"), fired);
	}

	@Test
	public void editorIsValidOnlyWithMethodAndNamedArguments() throws Exception {
		// The argument has a null name, so the editor starts out invalid.
		LocalServiceDescriptorEditor editor = editorOn("fail", arg(String.class, null));
		Boolean[] last = {null};
		// Validity is fired as "EditorValid" on the component, not through
		// getPropertyChangeSupport.
		editor.getEditor().addPropertyChangeListener("EditorValid", e -> last[0] = (Boolean) e.getNewValue());
		JTable table = find(editor.getEditor(), JTable.class);
		assertFalse(editor.isValid());
		assertNull(editor.getDescriptor());
		table.setValueAt("text", 0, 1);
		assertEquals(Boolean.TRUE, last[0]);
		// The name is trimmed before it is checked, so a single space counts as missing.
		table.setValueAt(" ", 0, 1);
		assertEquals(Boolean.FALSE, last[0]);
		table.setValueAt("text", 0, 1);
		// With no method selected the editor is invalid, even though every argument has a name.
		find(editor.getEditor(), JTree.class).clearSelection();
		assertEquals(Boolean.FALSE, last[0]);
		assertNull(editor.getDescriptor());
	}

	@Test
	public void buildsDescriptorThatCallsChosenMethod() throws Exception {
		LocalServiceDescriptorEditor editor = editorOn("fail", arg(String.class, "s"));
		select(find(editor.getEditor(), JTree.class), "add(java.lang.Integer, java.lang.Integer)");
		// Renaming the first argument to "x" must keep its alias "first".
		find(editor.getEditor(), JTable.class).setValueAt("x", 0, 1);
		LocalServiceDescriptor d = editor.getDescriptor();
		assertEquals(jar.getPath(), d.getURL());
		assertEquals("fixture.Calc", d.getClassName());
		assertEquals("add", d.getMethodName());
		assertEquals("Sum", d.getAlias());
		assertEquals(2, d.getArgumentCount());
		assertEquals("x", d.getArgument(0).getName());
		assertEquals("first", d.getArgument(0).getAlias());
		assertEquals("second", d.getArgument(1).getAlias());
		// The built descriptor calls add itself: 3 + 4 = 7.
		assertEquals(7, d.getServiceHandler().callService(d, 3, 4));
	}

	@Test
	public void setDescriptorRestoresItsMethodAndArgumentsAndNullClears() throws Exception {
		LocalServiceDescriptorEditor editor = editorOn("add",
				new ServiceArgument(Integer.class, "x", "1", "left"), arg(Integer.class, "y"));
		JTable table = find(editor.getEditor(), JTable.class);
		JTree tree = find(editor.getEditor(), JTree.class);
		assertEquals(jar.getPath(), find(editor.getEditor(), JTextField.class).getText());
		assertEquals("add(java.lang.Integer, java.lang.Integer)", tree.getSelectionPath().getLastPathComponent().toString());
		assertEquals(Arrays.asList("x", "1", "left", "y"),
				Arrays.asList(table.getValueAt(0, 1), table.getValueAt(0, 2), table.getValueAt(0, 3), table.getValueAt(1, 1)));
		assertTrue(editor.isValid());
		ServiceArgument named = arg(String.class, "s");
		named.setAlias("text");
		// The alias is held in the table's hidden column, so it survives from setDescriptor
		// through to getDescriptor.
		assertEquals("text", editorOn("fail", named).getDescriptor().getArgument(0).getAlias());

		// Passing null must empty the path field, the tree and the table, which also leaves the
		// editor invalid.
		editor.setDescriptor(null);
		assertEquals("", find(editor.getEditor(), JTextField.class).getText());
		assertEquals(0, tree.getRowCount());
		assertEquals(0, table.getRowCount());
		assertFalse(editor.isValid());
	}

}
