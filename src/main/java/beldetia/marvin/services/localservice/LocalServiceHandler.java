/*
 * Runs a local service: it finds the descriptor's class in its JAR or at its URL, looks up the
 * public method whose parameter types match the descriptor's arguments, creates a new instance
 * with the no-argument constructor and invokes the method. Classes and methods are cached in
 * static synchronized maps shared by every handler. Any failure is wrapped in a ServiceException.
 */
package beldetia.marvin.services.localservice;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link ServiceHandler}, that handles {@link LocalServiceDescriptor}.
 * 
 *
 */
public class LocalServiceHandler extends ServiceHandler<LocalServiceDescriptor> {
	
	/**
	 * Class cache keyed by class name; method cache keyed by class name, method name and argument
	 * type names joined together.
	 */
	private static final Map classCache = Collections.synchronizedMap(new HashMap());
	private static final Map methodCache = Collections.synchronizedMap(new HashMap());
	
	@Override
	public Object callService(LocalServiceDescriptor descriptor, Object... args)
			throws ServiceException {		
		
		Object result = null;
		try {
			Method m = getServiceMethod(descriptor);
			if (m != null) {
				// A new instance is made on each call; the class is read back from classCache,
				// which getServiceMethod has just filled.
				result = m.invoke(((Class) classCache.get(descriptor.getClassName())).newInstance(), args);
			}
		}
		catch (Throwable th) {
			throw new ServiceException(th);
		}
		return result;
	}
	
	protected Class getServiceClass(LocalServiceDescriptor descriptor) throws ServiceException {
		
		if (classCache.containsKey(descriptor.getClassName())) {
			return (Class) classCache.get(descriptor.getClassName());
		}
		else {
			Class result = null;
			ClassLoader loader = getClass().getClassLoader();
			try {				
				// A null URL becomes the text "null"; a readable regular file is turned into a
				// file URL, and anything else is parsed as a URL.
				File f = new File(String.valueOf(descriptor.getURL()));
				URL url;

				if (f != null && f.canRead() && f.isFile()) {
					url = f.toURI().toURL();
				}
				else {
					url = new URL(descriptor.getURL());
				}
				loader = new URLClassLoader(new URL[] {url}, getClass().getClassLoader());
			}
			catch (MalformedURLException ex) {
				throw new ServiceException(ex);
			}
			
			try {
				result = Class.forName(descriptor.getClassName(), false, loader);
			}
			catch (ClassNotFoundException ex) {
				throw new ServiceException(ex);
			}
			// If another thread cached this name first, putIfAbsent keeps that entry and the
			// cached Class is returned.
			classCache.putIfAbsent(descriptor.getClassName(), result);
			return (Class) classCache.get(descriptor.getClassName());
		}
	}
	
	protected Method getServiceMethod(LocalServiceDescriptor descriptor) throws ServiceException {
		Class clazz = getServiceClass(descriptor);
		
		Method result = null;
		if (descriptor.getMethodName() != null) {
			// For class "p.C", method "run" and one String argument the key is
			// "p.Crunjava.lang.String".
			StringBuilder key = new StringBuilder(clazz.getName());
			key.append(descriptor.getMethodName());
			for (int i = 0; i < descriptor.getArgumentCount(); i++) {
				key.append(descriptor.getArgument(i).getType().getName());
			}
			if (methodCache.containsKey(key.toString())) {
				return (Method) methodCache.get(key.toString());
			}
			else {
				try {
					List l = descriptor.getArguments();
					Class[] params = new Class[l.size()];
					for (int i = 0; i < l.size(); i++) {
						params[i] = ((ServiceArgument) l.get(i)).getType();
					}
					// getMethod finds only public methods, including inherited ones, whose
					// parameter types match exactly.
					result = clazz.getMethod(descriptor.getMethodName(), params);
				}
				catch (Exception e) {
					throw new ServiceException(e);
				}
			}
			methodCache.put(key.toString(), result);
		}
		else {
			// A descriptor without a method name always fails here, before any lookup.
			throw new ServiceException("No method name specified");
		}
		return result;
	}
	
}
