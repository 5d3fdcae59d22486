package beldetia.marvin.services;

/**
 * One argument of a service: the type of the method's parameter, its name,
 * default value and description, and the parameter's alias.
 * 
 *
 */
public class ServiceArgument {

	private final Class type;
	private final String name;
	private final Object defaultValue;
	private final String description;
	/**
	 * This is the only mutable field. It stays null until set, and the table editor carries it in
	 * a column it does not show.
	 */
	private String alias = null;

	public ServiceArgument(Class type, String name, Object defaultValue, String description) {
		this.type = type;
		this.name = name;
		this.defaultValue = defaultValue;
		this.description = description;
	}

	public Class getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

}
