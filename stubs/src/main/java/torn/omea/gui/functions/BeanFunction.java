// Stand-in for the torn framework's BeanFunction: the value of a public no-argument getter of the object.
package torn.omea.gui.functions;

import java.lang.reflect.Method;
import torn.omea.gui.models.ResultUnavailableException;
import torn.omea.gui.models.Spaces;

public class BeanFunction<T, R> extends StaticFunction<T, R> {

    private final Method getter;

    public BeanFunction(Class beanClass, String getterName) {
        super(Spaces.javaClass(beanClass), Spaces.anything);
        try {
            getter = beanClass.getMethod(getterName);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public R getResult(T bean) throws ResultUnavailableException {
        try {
            return (R) getter.invoke(bean);
        } catch (ReflectiveOperationException e) {
            throw new ResultUnavailableException(e);
        }
    }
}
