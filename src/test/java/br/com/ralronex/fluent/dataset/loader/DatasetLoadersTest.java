/*
 * Checks each kind of loader feeding the main dataset of the same Jasper report through its CSV
 * output: a list of records, a single record, a query loaded into memory and a streamed query.
 * After the export, the JDBC cases fetch the dataset again, which the memoized supplier returns as
 * the same ResultSet, to see that the export closed it.
 */
package br.com.ralronex.fluent.dataset.loader;

import static br.com.ralronex.Fixtures.DATABASE;
import static br.com.ralronex.Fixtures.SQL;
import static br.com.ralronex.Fixtures.report;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.example.Produto;
import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.report.jasper.EloReportJasper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DatasetLoadersTest {

    /**
     * addParam changes and returns the same datasource, so every case gets the titulo parameter
     * and the same report.
     */
    private static String csv(final ReportDatasource datasource) {
        return new String(new EloReportJasper(datasource.addParam("titulo", "Produtos"),
                report("relatorio.jrxml"), null).exportToCsv(), UTF_8);
    }

    @Test
    void recordsFeedTheMainDataset() {
        final var records = List.of(new Produto("Caneta", new BigDecimal("2.50")), new Produto("Caderno", BigDecimal.TEN));
        // BigDecimal.TEN is written as 10, not 10.00, so the CSV keeps each value's own scale.
        assertTrue(csv(new ReportDatasource().addDataset("main", DatasetLoaders.fromRecords(records, Produto.class)))
                .contains("Caneta,2.50\nCaderno,10\n"));
        // The single record gives one row between the title line and the subreport line.
        assertTrue(csv(new ReportDatasource().addDataset("main", DatasetLoaders.single(records.get(0), Produto.class)))
                .contains("Produtos,\nCaneta,2.50\nSubrelatório"));
    }

    @Test
    void jdbcQueryFeedsTheMainDatasetAndIsClosedAfterTheExport() throws Exception {
        final var datasource = new ReportDatasource()
                .addDataset("main", DatasetLoaders.jdbc(SQL, Map.of("categoria", "papelaria"), DATABASE));
        // order by nome puts Caderno before Caneta, the reverse of the insert order.
        assertTrue(csv(datasource).contains("Produtos,\nCaderno,15.90\nCaneta,2.50\nSubrelatório"));
        // The in-memory ResultSet doesn't tell isClosed; closing it drops its rows.
        assertFalse(((ResultSet) datasource.getDatasets().get("main")).first());
    }

    @Test
    void streamedQueryFeedsTheMainDatasetAndReleasesItsConnection() throws Exception {
        final var datasource = new ReportDatasource()
                .addDataset("main", DatasetLoaders.jdbcStreaming(SQL, Map.of("categoria", "informatica"), DATABASE, 1));
        assertTrue(csv(datasource).contains("Produtos,\nMouse,80.00\nSubrelatório"));
        assertTrue(((ResultSet) datasource.getDatasets().get("main")).isClosed());
        // Zero active connections means the proxy's close returned the connection to the pool.
        assertEquals(0, DATABASE.getActiveConnections());
    }
}
