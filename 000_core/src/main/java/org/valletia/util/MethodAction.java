package org.valletia.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import javax.swing.SwingUtilities;

/**
*** Invokes a method or constructor by reflection; also runs tasks on the Swing event thread
**/
public class MethodAction
{

    // ------------------------------------------------------------------------

    public static boolean isDispatchThread()
    {
        return SwingUtilities.isEventDispatchThread();
    }

    public static void invokeLater(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    /* runs on the event thread and waits (directly when already on it) */
    public static void invokeAndWait(Runnable r)
    {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException | InvocationTargetException e) {
                Print.logException("invokeAndWait", e);
            }
        }
    }

    // ------------------------------------------------------------------------

    private Class<?>       clazz   = null;
    private Method         method  = null;
    private Constructor<?> ctor    = null;

    private static Class<?> toClass(Object clazz)
        throws ClassNotFoundException
    {
        return (clazz instanceof Class)? (Class<?>)clazz : Class.forName(String.valueOf(clazz));
    }

    /* a constructor of the class (a Class or a class name) */
    public MethodAction(Object clazz, Class<?> argTypes[])
        throws ClassNotFoundException, NoSuchMethodException
    {
        this.clazz = MethodAction.toClass(clazz);
        this.ctor  = this.clazz.getConstructor((argTypes != null)? argTypes : new Class<?>[0]);
    }

    /* a no-argument method */
    public MethodAction(Object clazz, String methodName)
        throws ClassNotFoundException, NoSuchMethodException
    {
        this(clazz, methodName, new Class<?>[0]);
    }

    public MethodAction(Object clazz, String methodName, Class<?> argTypes[])
        throws ClassNotFoundException, NoSuchMethodException
    {
        this.clazz  = MethodAction.toClass(clazz);
        this.method = this.clazz.getMethod(methodName, (argTypes != null)? argTypes : new Class<?>[0]);
    }

    public Object invoke()
        throws Throwable
    {
        return this.invoke(new Object[0]);
    }

    /* invokes the static method (or constructor); the target's own exception is thrown as is */
    public Object invoke(Object args[])
        throws Throwable
    {
        try {
            if (this.ctor != null) {
                return this.ctor.newInstance(args);
            }
            Object target = Modifier.isStatic(this.method.getModifiers())? null : this.clazz.getDeclaredConstructor().newInstance();
            return this.method.invoke(target, args);
        } catch (InvocationTargetException ite) {
            throw ite.getCause();
        }
    }

}
