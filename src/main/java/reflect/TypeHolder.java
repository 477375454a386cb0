package reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for JSON parsing: a subclass of TypeHolder&lt;T&gt; carries T in type.
 */
public abstract class TypeHolder<T>
{
    public final Type type;

    protected TypeHolder()
    {
        this.type = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
