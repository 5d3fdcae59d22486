package beldetia.marvin.services.localservice;

import beldetia.marvin.services.ServiceDescriptor;
import beldetia.marvin.services.ServiceHandler;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Local service type is a Java class method that is loaded from a JAR file, and can
 * be invoked like a regular Java function.
 * 
 *
 */
public class LocalServiceDescriptor extends ServiceDescriptor {

	/** Class name attribute of the service */
	public static final String CLASS = "class";
	
	/**
	 * Loaded once when the class initializes and shared by all descriptors.
	 */
	private static final Icon icon = new ImageIcon(LocalServiceDescriptor.class.getResource("/beldetia/icons/marvin/services/localservice.png"));
	
	public String getClassName() {
		return getProperty(CLASS);
	}
	
	public void setClassName(String s) {
		setProperty(CLASS, s);
	}
	
	@Override
	public ServiceHandler getServiceHandler() {
		// A new handler for each call, though the handler's caches are static and shared.
		return new LocalServiceHandler();
	}
	
	@Override
	public Icon getIcon() {
		return icon;
	}
	
	@Override
	public String getSimpleName() {
		return "Local Service";
	}
	
}
