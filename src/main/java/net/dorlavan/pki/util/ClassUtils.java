package net.dorlavan.pki.util;

import java.io.InputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Logger;

/**
 * Reflection helpers: classes loaded by name, methods and constructors found by name and by
 * arguments, with no checked exceptions.
 */
public final class ClassUtils {

    private static final String     CLASS_NAME  = ClassUtils.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    /**
     * Load a class by name.
     *
     * @param p_className
     *            fully qualified class name.
     *
     * @return the class.
     *
     * @throws IllegalArgumentException
     *             if the class cannot be loaded.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> loadClass(final String p_className) {
        LOG.entering(CLASS_NAME, "loadClass", p_className);
        final Class<T> ret;
        try {
            ret = (Class<T>) Class.forName(p_className);
        } catch (final ClassNotFoundException | LinkageError e) {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(e);
            LOG.throwing(CLASS_NAME, "loadClass", illegalArgumentException);
            throw illegalArgumentException;
        }
        LOG.exiting(CLASS_NAME, "loadClass", ret);
        return ret;
    }

    /**
     * Invoke a public instance method on an object.
     *
     * @param p_target
     *            object on which the method is invoked.
     * @param p_methodName
     *            method name.
     * @param p_args
     *            arguments.
     *
     * @return the method's result.
     */
    public static Object invokeMethodOn(final Object p_target, final String p_methodName, final Object... p_args) {
        return invoke(p_target.getClass(), p_target, p_methodName, p_args);
    }

    /**
     * Invoke a public static method of a type.
     *
     * @param p_type
     *            type declaring the method.
     * @param p_methodName
     *            method name.
     * @param p_args
     *            arguments.
     *
     * @return the method's result.
     */
    public static Object invokeMethodIn(final Class<?> p_type, final String p_methodName, final Object... p_args) {
        return invoke(p_type, null, p_methodName, p_args);
    }

    /**
     * Create an object through the public constructor matching the arguments.
     *
     * @param p_type
     *            type to instantiate.
     * @param p_args
     *            arguments.
     *
     * @return the new object.
     */
    public static <T> T newObjectOf(final Class<T> p_type, final Object... p_args) {
        LOG.entering(CLASS_NAME, "newObjectOf", new Object[] {p_type, p_args});
        for (final Constructor<?> constructor : p_type.getConstructors()) {
            if (accepts(constructor, p_args)) {
                final T ret = p_type.cast(call(constructor, null, p_args));
                LOG.exiting(CLASS_NAME, "newObjectOf", ret);
                return ret;
            }
        }
        throw notFound(p_type.getName() + ".<init>");
    }

    /**
     * Open a resource of the class path.
     *
     * @param p_absolutePath
     *            absolute path of the resource, starting with "/".
     *
     * @return the resource's stream, or null if there is no such resource.
     */
    public static InputStream classpathResource(final String p_absolutePath) {
        return ClassUtils.class.getResourceAsStream(p_absolutePath);
    }

    private static Object invoke(final Class<?> p_type, final Object p_target, final String p_methodName,
            final Object... p_args) {
        LOG.entering(CLASS_NAME, "invoke", new Object[] {p_type, p_target, p_methodName, p_args});
        // The type and its supertypes are searched in turn, so a public method of a private class
        // is invoked through the public type or interface declaring it.
        final Deque<Class<?>> types = new ArrayDeque<Class<?>>();
        types.add(p_type);
        while (!types.isEmpty()) {
            final Class<?> type = types.poll();
            for (final Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(p_methodName) && Modifier.isPublic(method.getModifiers())
                        && (p_target == null) == Modifier.isStatic(method.getModifiers())
                        && accepts(method, p_args) && method.canAccess(p_target)) {
                    final Object ret = call(method, p_target, p_args);
                    LOG.exiting(CLASS_NAME, "invoke", ret);
                    return ret;
                }
            }
            if (type.getSuperclass() != null) {
                types.add(type.getSuperclass());
            }
            for (final Class<?> anInterface : type.getInterfaces()) {
                types.add(anInterface);
            }
        }
        throw notFound(p_type.getName() + "." + p_methodName);
    }

    /**
     * Code that cannot be reached gives IllegalArgumentException; an exception thrown by the
     * invoked code itself arrives as IllegalStateException.
     */
    private static Object call(final Executable p_executable, final Object p_target, final Object... p_args) {
        try {
            if (p_executable instanceof Method) {
                return ((Method) p_executable).invoke(p_target, p_args);
            }
            return ((Constructor<?>) p_executable).newInstance(p_args);
        } catch (final InvocationTargetException e) {
            final IllegalStateException illegalStateException = new IllegalStateException(e.getTargetException());
            LOG.throwing(CLASS_NAME, "call", illegalStateException);
            throw illegalStateException;
        } catch (final IllegalAccessException | InstantiationException e) {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(e);
            LOG.throwing(CLASS_NAME, "call", illegalArgumentException);
            throw illegalArgumentException;
        }
    }

    private static IllegalArgumentException notFound(final String p_name) {
        final IllegalArgumentException illegalArgumentException =
                new IllegalArgumentException(new NoSuchMethodException(p_name));
        LOG.throwing(CLASS_NAME, "notFound", illegalArgumentException);
        return illegalArgumentException;
    }

    private static boolean accepts(final Executable p_executable, final Object... p_args) {
        final Class<?>[] parameterTypes = p_executable.getParameterTypes();
        final int count = p_args == null ? 0 : p_args.length;
        if (parameterTypes.length != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (p_args[i] == null ? parameterTypes[i].isPrimitive() : !boxed(parameterTypes[i]).isInstance(p_args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> boxed(final Class<?> p_type) {
        return MethodType.methodType(p_type).wrap().returnType();
    }

    /**
     * Not instantiable; all members are static.
     */
    private ClassUtils() {
    }
}
