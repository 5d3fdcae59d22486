package beldetia.marvin.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * Describes a service: where it is found, which method it calls, with what
 * arguments. Each service type extends it and names the handler that calls it.
 * 
 *
 */
public abstract class ServiceDescriptor {

	/**
	 * Unset keys read as null.
	 */
	private final Map<String, String> properties = new HashMap<String, String>();
	private final List<ServiceArgument> arguments = new ArrayList<ServiceArgument>();
	private String url = null;
	private String methodName = null;
	private String alias = null;

	/**
	 * Returns the handler that calls services of this type.
	 * @return
	 */
	public abstract ServiceHandler getServiceHandler();

	/**
	 * Returns the icon of this service type.
	 * @return
	 */
	public abstract Icon getIcon();

	/**
	 * Returns the name of this service type.
	 * @return
	 */
	public abstract String getSimpleName();

	public String getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, String value) {
		properties.put(key, value);
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Arguments are appended, so add them in the method's parameter order; values are passed by
	 * position.
	 */
	public void addArgument(ServiceArgument argument) {
		arguments.add(argument);
	}

	/**
	 * Returns the arguments of the service, in the order of the method's parameters.
	 * @return
	 */
	public List<ServiceArgument> getArguments() {
		// This is the live list, not a copy, so changes made through it change this descriptor.
		return arguments;
	}

	public int getArgumentCount() {
		return arguments.size();
	}

	public ServiceArgument getArgument(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getArgumentCount() - 1.
		return arguments.get(index);
	}

}
