/*
 * A stand-in for Greenplum, used because Greenplum can't be had here: wraps a PostgreSQL
 * connection, to which it hands storage and SQL, and keeps the definitions of the Greenplum
 * external tables created on it. Only createStatement is intercepted; all else goes to PostgreSQL.
 */
package greenplum.stub;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StubConnection implements InvocationHandler {

    /**
     * An external table: LOCATION urls or an EXECUTE command, and the TEXT delimiter. Its rows
     * pass through a PostgreSQL table of the same name.
     */
    record ExternalTable(String name, boolean writable, List<String> locations, String command, char delimiter) {
    }

    final Connection pg;
    final int segments;
    final String segDataDir;
    /** External tables by name (unquoted names lower-cased, as PostgreSQL folds them). */
    final Map<String, ExternalTable> tables = new ConcurrentHashMap<>();
    Connection proxy;

    private StubConnection(Connection pg, int segments, String segDataDir) {
        this.pg = pg;
        this.segments = segments;
        this.segDataDir = segDataDir;
    }

    static Connection wrap(Connection pg, int segments, String segDataDir) {
        StubConnection handler = new StubConnection(pg, segments, segDataDir);
        handler.proxy = (Connection) Proxy.newProxyInstance(StubConnection.class.getClassLoader(),
                new Class<?>[] {Connection.class}, handler);
        return handler.proxy;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        if (method.getName().equals("equals") && args != null && args.length == 1) {
            return self == args[0];
        }
        Object result = call(pg, method, args);
        if (method.getName().equals("createStatement")) {
            return StubStatement.wrap(this, (Statement) result);
        }
        if (method.getName().equals("close")) {
            tables.clear();
        }
        return result;
    }

    /** Calls the method on the target, rethrowing what the target threw. */
    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
