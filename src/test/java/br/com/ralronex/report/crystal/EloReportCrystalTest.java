/*
 * Checks the Crystal export using one in-memory record for the main table, a query for the table
 * named itens in subreport Itens, and four parameters, as PDF and CSV, each as bytes and as a
 * stream. The wrong-type case passes text for total and emissao and expects one error naming both,
 * while the subreport's ResultSet still gets closed.
 */
package br.com.ralronex.report.crystal;

import static br.com.ralronex.Fixtures.DATABASE;
import static br.com.ralronex.Fixtures.SQL;
import static br.com.ralronex.Fixtures.pdfText;
import static br.com.ralronex.Fixtures.report;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.example.Produto;
import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.loader.DatasetLoaders;
import br.com.ralronex.report.exception.IncorrectParameterTypeError;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EloReportCrystalTest {

    /**
     * Parameter lines come first, then the main rows, then the Itens section with its own
     * parameter and rows; Pm-interno appears with an empty value even though the datasource gives
     * it one.
     */
    private static final String CSV = "titulo,Produtos\ntotal,2\nPm-interno,\nnome,valor\nCaneta,2.50\n"
            + "Itens\nemissao,2026-01-02\nNOME,VALOR\nMouse,80.00\n";

    /**
     * total and emissao are arguments so the error case can pass values of the wrong type.
     */
    private static ReportDatasource produtos(final Object total, final Object emissao) {
        return new ReportDatasource()
                .addDataset("main", DatasetLoaders.single(new Produto("Caneta", new BigDecimal("2.50")), Produto.class))
                .addDataset("itens", "Itens", DatasetLoaders.jdbc(SQL, Map.of("categoria", "informatica"), DATABASE))
                .addParam("titulo", "Produtos")
                .addParam("total", total)
                .addParam("Pm-interno", "oculto")
                .addParam("emissao", emissao);
    }

    private static EloReportCrystal relatorio() {
        // Integer and LocalDate are the kinds that CrystalParamHandler.toFieldType converts, to
        // BigDecimal and java.sql.Date, for NUMBER and DATE fields.
        return new EloReportCrystal(produtos(2, LocalDate.of(2026, 1, 2)), report("relatorio.rpt"));
    }

    @Test
    void exportsPdfWithRecordsResultSetAndParameters() throws Exception {
        try (InputStream stream = relatorio().exportToPdfStream()) {
            // The byte array and the stream come from separate reports, so each reads fresh
            // datasets.
            for (final byte[] pdf : List.of(relatorio().exportToPdf(), stream.readAllBytes())) {
                // Whitespace is collapsed on both sides because the extracted PDF text breaks
                // lines differently from the CSV.
                assertEquals(CSV.trim().replace("\n", " "), pdfText(pdf).trim().replaceAll("\\s+", " "));
            }
        }
    }

    @Test
    void exportsCsvSkippingPmParametersAndTablesWithoutDataset() throws Exception {
        assertEquals(CSV, new String(relatorio().exportToCsv(), UTF_8));
        try (InputStream stream = relatorio().exportToCsvStream()) {
            assertEquals(CSV, new String(stream.readAllBytes(), UTF_8));
        }
    }

    @Test
    void namesEveryParameterOfWrongTypeAndClosesTheResultSets() throws Exception {
        final ReportDatasource datasource = produtos("dois", "ontem");
        final IncorrectParameterTypeError error = assertThrows(IncorrectParameterTypeError.class,
                () -> new EloReportCrystal(datasource, report("relatorio.rpt")).exportToCsv());
        // IncorrectParameterTypeError sorts the names, so emissao comes before total whatever
        // order the fields are checked in.
        assertTrue(error.getMessage().endsWith(": emissao, total"), error.getMessage());
        // The in-memory ResultSet doesn't tell isClosed; closing it drops its rows.
        assertFalse(((ResultSet) datasource.getDatasets().get("itens", "Itens")).first());
    }
}
