package br.com.ralronex.fluent.dataset.loader;

import br.com.ralronex.fluent.dataset.Dataset;
import br.com.ralronex.fluent.dataset.DatasetRecord;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Static factories for DatasetLoader and ResultSetLoader; the class holds no state and cannot be
 * instantiated.
 */
public final class DatasetLoaders {

    public static final String RECORDS_NOT_NULL_MESSAGE = "O dataset não pode ser criado com uma lista de registro nula";

    public static final String CLASS_NOT_NULL_MESSAGE = "O tipo do dataset não pode ser nulo";

    private DatasetLoaders() {
    }

    /**
     * Builds a loader whose Dataset returns the given list and type as they are, so later changes
     * to that list show through every Dataset the loader produces.
     */
    public static <T extends DatasetRecord> DatasetLoader<T> fromRecords(final List<T> records, final Class<T> clazz) {
        // Both checks run when the loader is built, not when it is invoked, so a null list or type
        // fails at the call site.
        Objects.requireNonNull(records, RECORDS_NOT_NULL_MESSAGE);
        Objects.requireNonNull(clazz, CLASS_NOT_NULL_MESSAGE);

        // Each call of the loader creates a new Dataset, but all of them share the same list and
        // class instances.
        return () -> new Dataset<T>() {
            @Override
            public List<T> getRecords() {
                return records;
            }

            @Override
            public Class<T> getClassType() {
                return clazz;
            }
        };

    }

    /**
     * The record is wrapped in a one-element immutable list; a null record is accepted and becomes
     * a list holding one null, since only the list itself is checked for null.
     */
    public static <T extends DatasetRecord> DatasetLoader<T> single(final T singleRecord, final Class<T> clazz) {
        return DatasetLoaders.fromRecords(Collections.singletonList(singleRecord), clazz);
    }

    /**
     * Map-based overload; passes straight to JdbcDatasetLoader.of with no checks of its own.
     */
    public static ResultSetLoader jdbc(final String sql, final Map<String, Object> params,
                                       final DataSource datasource) {
        return JdbcDatasetLoader.of(sql, params, datasource);
    }

    /**
     * Same as the Map overload but lets the caller supply how the query result is turned into a
     * SqlRowSet.
     */
    public static ResultSetLoader jdbc(final String sql, final Map<String, Object> params,
                                       final DataSource datasource, final ResultSetExtractor<SqlRowSet> resultSetExtractor) {
        return JdbcDatasetLoader.of(sql, params, datasource, resultSetExtractor);
    }

    /**
     * MapSqlParameterSource overload, for callers that already build Spring named parameters.
     */
    public static ResultSetLoader jdbc(final String sql, final MapSqlParameterSource params,
                                       final DataSource datasource) {
        return JdbcDatasetLoader.of(sql, params, datasource);
    }

    /**
     * MapSqlParameterSource overload with a caller-supplied ResultSetExtractor.
     */
    public static ResultSetLoader jdbc(final String sql, final MapSqlParameterSource params,
                                       final DataSource datasource, final ResultSetExtractor<SqlRowSet> resultSetExtractor) {
        return JdbcDatasetLoader.of(sql, params, datasource, resultSetExtractor);
    }

    /**
     * Cria um loader JDBC com streaming (cursor-based) para grandes volumes de dados.
     * <p>
     * Diferente do método {@link #jdbc}, este loader não carrega todos os
     * dados em memória de uma vez, mas sim faz a leitura de forma incremental usando
     * o mecanismo de cursor do banco de dados.
     * </p>
     *
     * @param sql        A consulta SQL a executar
     * @param params     Parâmetros nomeados (use :paramName no SQL)
     * @param datasource O datasource para conexão com o banco
     * @return Um loader que carrega dados de forma streaming
     * @see StreamingJdbcDatasetLoader
     */
    public static ResultSetLoader jdbcStreaming(final String sql, final Map<String, Object> params,
                                                final DataSource datasource) {
        return StreamingJdbcDatasetLoader.of(sql, params, datasource);
    }

    /**
     * Cria um loader JDBC com streaming (cursor-based) para grandes volumes de dados.
     * <p>
     * Diferente do método {@link #jdbc}, este loader não carrega todos os
     * dados em memória de uma vez, mas sim faz a leitura de forma incremental usando
     * o mecanismo de cursor do banco de dados.
     * </p>
     *
     * @param sql        A consulta SQL a executar
     * @param params     Parâmetros nomeados (use :paramName no SQL)
     * @param datasource O datasource para conexão com o banco
     * @return Um loader que carrega dados de forma streaming
     * @see StreamingJdbcDatasetLoader
     */
    public static ResultSetLoader jdbcStreaming(final String sql, final MapSqlParameterSource params,
                                                final DataSource datasource) {
        return StreamingJdbcDatasetLoader.of(sql, params, datasource);
    }

    /**
     * Cria um loader JDBC com streaming (cursor-based) para grandes volumes de dados,
     * com tamanho de fetch configurável.
     * <p>
     * O fetch size determina quantas linhas são carregadas por vez pelo driver JDBC.
     * Valores menores aumentam o número de chamadas ao banco, mas reduzem o uso de memória.
     * </p>
     *
     * @param sql        A consulta SQL a executar
     * @param params     Parâmetros nomeados (use :paramName no SQL)
     * @param datasource O datasource para conexão com o banco
     * @param fetchSize  Número de linhas a carregar por vez
     * @return Um loader que carrega dados de forma streaming
     * @see StreamingJdbcDatasetLoader
     */
    public static ResultSetLoader jdbcStreaming(final String sql, final Map<String, Object> params,
                                                final DataSource datasource, final int fetchSize) {
        // fetchSize is handed on unchecked; what zero or negative values mean depends on
        // StreamingJdbcDatasetLoader and the driver.
        return StreamingJdbcDatasetLoader.of(sql, params, datasource, fetchSize);
    }

    /**
     * Cria um loader JDBC com streaming (cursor-based) para grandes volumes de dados,
     * com tamanho de fetch configurável.
     * <p>
     * O fetch size determina quantas linhas são carregadas por vez pelo driver JDBC.
     * Valores menores aumentam o número de chamadas ao banco, mas reduzem o uso de memória.
     * </p>
     *
     * @param sql        A consulta SQL a executar
     * @param params     Parâmetros nomeados (use :paramName no SQL)
     * @param datasource O datasource para conexão com o banco
     * @param fetchSize  Número de linhas a carregar por vez
     * @return Um loader que carrega dados de forma streaming
     * @see StreamingJdbcDatasetLoader
     */
    public static ResultSetLoader jdbcStreaming(final String sql, final MapSqlParameterSource params,
                                                final DataSource datasource, final int fetchSize) {
        return StreamingJdbcDatasetLoader.of(sql, params, datasource, fetchSize);
    }
}
