/*
 * Wraps an argument-taking query; get forwards its varargs unchanged to call.
 */
package app.oaid;

/**
 * 一次可带参数的查询。
 */
public abstract class Caller {

    public abstract Object call(Object[] args);

    public Object get(Object... args) {
        return call(args);
    }
}
