package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for classes that may be absent or that hide their constructors.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class MRGSReflection {

    @NonNull
    private final Object originalInstance;

    private MRGSReflection(@NonNull Object originalInstance) {
        this.originalInstance = originalInstance;
    }

    @NonNull
    public Object getOriginalInstance() {
        return originalInstance;
    }

    /**
     * Creates an instance through the class's no-argument constructor, even a private one.
     *
     * @throws IllegalStateException when the class or the constructor is missing or fails
     */
    @NonNull
    public static MRGSReflection createDeclaredInstance(@NonNull String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return new MRGSReflection(constructor.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create instance of " + className, e);
        }
    }

    public static boolean isClassExists(@NonNull String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Nullable
    public static Object getStaticField(@NonNull String className, @NonNull String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getField(fieldName);
        return field.get(null);
    }

    /**
     * Calls a public static no-argument method; null when the class or the method is missing or the
     * call fails.
     */
    @Nullable
    public static Object invokeStaticMethodWithResult(@NonNull String className, @NonNull String methodName) {
        try {
            Method method = Class.forName(className).getMethod(methodName);
            return method.invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

    @Nullable
    public static Object invokeDynamicMethod(@NonNull Object instance, @NonNull String methodName) throws ReflectiveOperationException {
        Method method = instance.getClass().getMethod(methodName);
        // the instance's class may be a hidden implementation of a public type
        method.setAccessible(true);
        return method.invoke(instance);
    }
}
