/*
 * Resolves a class to an optional variant whose name is the original name plus a suffix read from
 * app metadata, then builds objects or Intents from whichever class results. getClass does the
 * lookup and falls back to the given class. newInstance looks for a fitting static factory and
 * instantiate for a fitting public constructor, both matching by argument count and runtime type.
 * createIntent targets the resolved class, and every entry point rereads the suffix through Model
 * metadata on each call.
 */
package hk.teldato.swedawatch.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import hk.teldato.swedawatch.model.Model;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ClassExtensionUtil {

	private static final String TAG = "ClassExtensionUtil";
	private static final String KEY_CLASSEXTENSION = "hk.teldato.classextension";

    public static Class getClass(Class clazz) {
        // For example, a class a.b.Foo with suffix X is looked up as a.b.FooX; if that class
        // cannot be loaded, the original class is returned unchanged.
        String extClassName = clazz.getName() + getClassExtension();
        try {
        	Log.w(TAG, "ClassExtensionUtil getClass - : " + extClassName);
            clazz = Class.forName(extClassName);
        } catch (ClassNotFoundException e) {
        	Log.w(TAG, "ClassExtensionUtil getClass - : ClassNotFoundException - " + extClassName);
        }
        return clazz;
    }

    /**
     * Invokes the first public method of the resolved class whose name contains newInstance and
     * whose parameters fit args. It is called with a null receiver, so only static methods can
     * succeed. getMethods returns methods in no fixed order, so when several fit, which one runs
     * is not fixed. A Fragment subclass with no fitting factory falls back to its public
     * no-argument constructor.
     */
    @SuppressWarnings("unchecked")
	public static <T> T newInstance(Class<T> clazz, Object... args) throws Exception {
    	Class extendedClass = getClass(clazz);
    	
        for (Method method : extendedClass.getMethods()) {
            if (method.getName().contains("newInstance")) {
                Class<?>[] paramTypes = method.getParameterTypes();
                
                // Calling with no varargs passes an empty array, not null, so such a call reaches
                // the length check below and matches zero-parameter methods.
                if (args == null) {
                	if (paramTypes.length == 0) {
                		return (T) method.invoke(null, args);
                	} else {
                		break;
                	}
                } else {
                	if (args.length == paramTypes.length) {
                		boolean paramTypeMismatch = false;
                		
                		for (int i = 0; i < args.length; i++) {
                			// A null argument matches any parameter type, since its class cannot
                			// be checked.
                			if (args[i] != null) {
                        		Class argClass = args[i].getClass();
                    			// A primitive parameter takes its boxed class, e.g. Integer for int.
                    			Class paramTypeClass = paramTypes[i].isPrimitive() ? Array.get(Array.newInstance(paramTypes[i], 1), 0).getClass() : paramTypes[i];
                            	if (argClass != paramTypeClass && !paramTypeClass.isAssignableFrom(argClass)) {
                            		paramTypeMismatch = true;
                            		break;
                            	}
                    		}
                		}
                		
                		if (!paramTypeMismatch) {
                			return (T) method.invoke(null, args);
                		}
                	}
                }
            }
        }
        
        if (Fragment.class.isAssignableFrom(extendedClass)) {
	        Constructor<T> c = extendedClass.getConstructor();
	        return c.newInstance();
        } else {
        	throw new IllegalAccessException("newInstance() with given arguments not found - class: " + clazz.getName());
        }
    }

    /**
     * Uses the same matching as newInstance, applied to public constructors, with no Fragment
     * fallback: when nothing fits it throws IllegalAccessException.
     */
    @SuppressWarnings("unchecked")
	public static <T> T instantiate(Class<T> clazz, Object... args) throws Exception {
    	Class extendedClass = getClass(clazz);
    	
    	Constructor[] ctors = extendedClass.getConstructors();
        for (Constructor<?> ctor : ctors) {
            Class<?>[] paramTypes = ctor.getParameterTypes();
            
            if (args == null) {
            	if (paramTypes.length == 0) {
            		return (T) ctor.newInstance(args);
            	} else {
            		break;
            	}
            } else {
            	if (args.length == paramTypes.length) {
            		boolean paramTypeMismatch = false;
            		
            		for (int i = 0; i < args.length; i++) {
            			if (args[i] != null) {
                    		Class argClass = args[i].getClass();
                			// A primitive parameter takes its boxed class, e.g. Integer for int.
                			Class paramTypeClass = paramTypes[i].isPrimitive() ? Array.get(Array.newInstance(paramTypes[i], 1), 0).getClass() : paramTypes[i];
                        	if (argClass != paramTypeClass && !paramTypeClass.isAssignableFrom(argClass)) {
                        		paramTypeMismatch = true;
                        		break;
                        	}
                		}
            		}
            		
            		if (!paramTypeMismatch) {
            			return (T) ctor.newInstance(args);
            		}
            	}
            }
        }
        
    	throw new IllegalAccessException("Constructor with given arguments not found - class: " + clazz.getName());
    	
    }

    public static Intent createIntent(Context context, Class clazz) {
        clazz = getClass(clazz);
        return new Intent(context, clazz);
    }
    
    
    public static String getClassExtension() {
    	return Model.getMetaData().getString(KEY_CLASSEXTENSION, "");
    }
    
}
