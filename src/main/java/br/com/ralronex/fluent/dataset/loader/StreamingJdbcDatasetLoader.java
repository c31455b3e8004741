/*
 * Builds ResultSetLoaders that, on each load, take a connection of their own, run the
 * named-parameter query and return the live ResultSet wrapped in a proxy. The named SQL is parsed,
 * rewritten with positional placeholders and bound through ArgumentPreparedStatementSetter, so the
 * placeholders and the value array keep the same order. The caller owns the returned ResultSet:
 * closing it closes the statement and the connection, and until then the connection stays out of
 * the pool.
 */
package br.com.ralronex.fluent.dataset.loader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Executa uma consulta com parâmetros nomeados num cursor somente leitura e de avanço único, com
 * auto-commit desligado para que o PostgreSQL leia fetchSize linhas por vez. O ResultSet entregue
 * está aberto; ao fechá-lo, fecham-se também o seu statement e a sua conexão.
 */
public final class StreamingJdbcDatasetLoader {

    /**
     * Rows per round trip used by the overloads that take no fetch size.
     */
    public static final int DEFAULT_FETCH_SIZE = 1000;

    private StreamingJdbcDatasetLoader() {
    }

    public static ResultSetLoader of(final String sql, final Map<String, Object> params, final DataSource datasource) {
        return of(sql, new MapSqlParameterSource(params), datasource, DEFAULT_FETCH_SIZE);
    }

    public static ResultSetLoader of(final String sql, final MapSqlParameterSource params, final DataSource datasource) {
        return of(sql, params, datasource, DEFAULT_FETCH_SIZE);
    }

    public static ResultSetLoader of(final String sql, final Map<String, Object> params, final DataSource datasource,
                                     final int fetchSize) {
        return of(sql, new MapSqlParameterSource(params), datasource, fetchSize);
    }

    public static ResultSetLoader of(final String sql, final MapSqlParameterSource params, final DataSource datasource,
                                     final int fetchSize) {
        return () -> {
            // Parsed on each load, so one loader can be loaded more than once.
            final ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
            final Connection connection = datasource.getConnection();
            try {
                connection.setAutoCommit(false);
                // substituteNamedParameters replaces each :name with ?, for example :categoria
                // becomes one ?, and a collection value becomes one ? per element.
                final PreparedStatement statement = connection.prepareStatement(
                        NamedParameterUtils.substituteNamedParameters(parsedSql, params),
                        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                statement.setFetchSize(fetchSize);
                // buildValueArray returns values in placeholder order; a name absent from params
                // throws a RuntimeException, which the catch below handles.
                new ArgumentPreparedStatementSetter(NamedParameterUtils.buildValueArray(parsedSql, params, null))
                        .setValues(statement);
                // From here the statement and connection belong to the proxy, and only its close
                // releases them.
                return closingConnection(statement.executeQuery(), statement, connection);
            } catch (SQLException | RuntimeException e) {
                // No proxy exists yet on this path, so the connection is closed here before the
                // same exception is rethrown.
                JdbcUtils.closeConnection(connection);
                throw e;
            }
        };
    }

    private static ResultSet closingConnection(final ResultSet resultSet, final PreparedStatement statement,
                                               final Connection connection) {
        // The proxy implements only ResultSet, so the driver's extra interfaces are not visible
        // through it.
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (proxy, method, args) -> {
                    // Every close call runs the three closes in order (result set, statement,
                    // connection), and JdbcUtils logs and ignores any failure in each, so a
                    // failing close does not stop the next.
                    if ("close".equals(method.getName())) {
                        JdbcUtils.closeResultSet(resultSet);
                        JdbcUtils.closeStatement(statement);
                        JdbcUtils.closeConnection(connection);
                        return null;
                    }
                    try {
                        // All other calls, isClosed included, go to the real result set.
                        return method.invoke(resultSet, args);
                    } catch (InvocationTargetException e) {
                        // The cause is rethrown so callers see the driver's SQLException rather
                        // than a reflection wrapper.
                        throw e.getCause();
                    }
                });
    }
}
