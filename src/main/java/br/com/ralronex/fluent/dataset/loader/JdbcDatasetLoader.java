/*
 * Builds ResultSetLoaders that do nothing until load is called, and then run a named-parameter
 * query through Spring's NamedParameterJdbcTemplate and return the ResultSet behind the SqlRowSet
 * the extractor produced. The three shorter overloads wrap a Map in a MapSqlParameterSource or
 * supply a SqlRowSetResultSetExtractor, then delegate to the four-argument one. Each load call
 * runs the query again.
 */
package br.com.ralronex.fluent.dataset.loader;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SqlRowSetResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.rowset.ResultSetWrappingSqlRowSet;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Executa uma consulta com parâmetros nomeados e carrega todas as linhas em memória; o loader
 * entrega essas linhas como um ResultSet desconectado do banco.
 */
public final class JdbcDatasetLoader {

    /**
     * Only the static factories are meant to be used, so no instance is created.
     */
    private JdbcDatasetLoader() {
    }

    public static ResultSetLoader of(final String sql, final Map<String, Object> params, final DataSource datasource) {
        return of(sql, new MapSqlParameterSource(params), datasource);
    }

    public static ResultSetLoader of(final String sql, final Map<String, Object> params, final DataSource datasource,
                                     final ResultSetExtractor<SqlRowSet> resultSetExtractor) {
        return of(sql, new MapSqlParameterSource(params), datasource, resultSetExtractor);
    }

    public static ResultSetLoader of(final String sql, final MapSqlParameterSource params, final DataSource datasource) {
        // SqlRowSetResultSetExtractor copies every row into a disconnected cached row set, so the
        // returned ResultSet holds no database connection.
        return of(sql, params, datasource, new SqlRowSetResultSetExtractor());
    }

    public static ResultSetLoader of(final String sql, final MapSqlParameterSource params, final DataSource datasource,
                                     final ResultSetExtractor<SqlRowSet> resultSetExtractor) {
        return () -> {
            // A new template is built on each load; it takes a connection from the DataSource and
            // returns it before query returns, which is why the rows must already be in memory.
            final SqlRowSet rowSet = new NamedParameterJdbcTemplate(datasource).query(sql, params, resultSetExtractor);
            // The cast holds for row sets that wrap a ResultSet, as the default extractor's do; an
            // extractor returning another SqlRowSet type would raise ClassCastException here.
            return ((ResultSetWrappingSqlRowSet) rowSet).getResultSet();
        };
    }
}
