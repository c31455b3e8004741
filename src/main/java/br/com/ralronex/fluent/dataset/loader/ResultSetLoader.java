package br.com.ralronex.fluent.dataset.loader;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Produz o {@link ResultSet} de uma tabela do relatório; quem o recebe o fecha após a exportação.
 */
@FunctionalInterface
public interface ResultSetLoader {

    /**
     * Throws the checked SQLException; ReportDatasource rethrows it unchecked.
     */
    ResultSet load() throws SQLException;
}
