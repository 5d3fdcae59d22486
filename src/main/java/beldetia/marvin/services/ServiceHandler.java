package beldetia.marvin.services;

/**
 * Calls the services that a type of {@link ServiceDescriptor} describes.
 * 
 *
 * @param <D> the descriptor type that this handler calls
 */
public abstract class ServiceHandler<D extends ServiceDescriptor> {

	/**
	 * Calls the service that the descriptor describes with the given arguments.
	 * 
	 * @param descriptor the service to call
	 * @param args the values of the service's arguments, in order
	 * @return the result of the service
	 * @throws ServiceException if the service can not be called or fails
	 */
	public abstract Object callService(D descriptor, Object... args) throws ServiceException;

}
