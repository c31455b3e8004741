/*
 * Checks the Jasper export of relatorio.jrxml, with its subreport, from two in-memory records and
 * a titulo parameter, as PDF and CSV, each as bytes and as a stream. Other cases cover a report
 * file given without a directory and the failures: a missing file, a report that does not compile,
 * no main dataset, and a parameter of the wrong type found while filling.
 */
package br.com.ralronex.report.jasper;

import static br.com.ralronex.Fixtures.pdfText;
import static br.com.ralronex.Fixtures.report;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.ralronex.example.Produto;
import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.loader.DatasetLoaders;
import br.com.ralronex.report.exception.CompileReportException;
import br.com.ralronex.report.exception.ReportNotFound;

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.sf.jasperreports.engine.JRException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EloReportJasperTest {

    /**
     * Title line, then one line per record in list order, since in-memory records are not sorted,
     * then the subreport's line.
     */
    private static final String CSV = "Produtos,\nCaneta,2.50\nCaderno,15.90\nSubrelatório de Produtos,\n";

    private static ReportDatasource produtos() {
        return new ReportDatasource()
                .addDataset("main", DatasetLoaders.fromRecords(List.of(new Produto("Caneta", new BigDecimal("2.50")),
                        new Produto("Caderno", new BigDecimal("15.90"))), Produto.class))
                .addParam("titulo", "Produtos");
    }

    private static EloReportJasper relatorio(final ReportDatasource datasource) {
        return new EloReportJasper(datasource, report("relatorio.jrxml"), null);
    }

    @Test
    void exportsPdfWithRowsParameterAndSubreport() throws Exception {
        try (InputStream stream = relatorio(produtos()).exportToPdfStream()) {
            // The byte array and the stream come from separate reports built on separate
            // datasources.
            for (final byte[] pdf : List.of(relatorio(produtos()).exportToPdf(), stream.readAllBytes())) {
                final String text = pdfText(pdf);
                // The first five bytes must start with the %PDF header.
                assertTrue(new String(pdf, 0, 5, UTF_8).startsWith("%PDF"));
                for (final String expected : List.of("Produtos", "Caneta", "2.50", "Caderno", "15.90",
                        "Subrelatório de Produtos")) {
                    assertTrue(text.contains(expected), expected + " em " + text);
                }
            }
        }
    }

    @Test
    void exportsCsv() throws Exception {
        assertEquals(CSV, new String(relatorio(produtos()).exportToCsv(), UTF_8));
        try (InputStream stream = relatorio(produtos()).exportToCsvStream()) {
            assertEquals(CSV, new String(stream.readAllBytes(), UTF_8));
        }
    }

    @Test
    void reportFileWithoutDirectoryResolvesAgainstTheWorkingDirectory() throws Exception {
        // A File with no parent directory, resolved against the working directory, where
        // itens.jrxml is copied.
        final File semDiretorio = new File("itens-sem-diretorio.jrxml");
        Files.copy(report("itens.jrxml").toPath(), semDiretorio.toPath());
        try {
            // The copied subreport is the main report here, and its text appears twice for the two
            // records.
            assertEquals("Subrelatório de Produtos\nSubrelatório de Produtos\n",
                    new String(new EloReportJasper(produtos(), semDiretorio, null).exportToCsv(), UTF_8));
        } finally {
            // Deleting in finally means a failed assertion does not leave the copy behind to make
            // the next run's Files.copy throw FileAlreadyExistsException.
            Files.delete(semDiretorio.toPath());
        }
    }

    @Test
    void failsOnMissingOrBrokenReportOnMissingMainDatasetAndOnFillError(@TempDir final Path dir) throws Exception {
        assertThrows(ReportNotFound.class,
                () -> new EloReportJasper(produtos(), dir.resolve("nao-existe.jrxml").toFile(), null).exportToPdf());
        // A bare root element is read but cannot be compiled, so the error is
        // CompileReportException rather than ReportNotFound.
        final Path quebrado = Files.writeString(dir.resolve("quebrado.jrxml"), "<jasperReport/>");
        assertThrows(CompileReportException.class,
                () -> new EloReportJasper(produtos(), quebrado.toFile(), null).exportToCsv());
        final JRException semMain = assertThrows(JRException.class,
                () -> relatorio(new ReportDatasource().addParam("titulo", "Produtos")).exportToPdf());
        // With no main dataset, Datasets.get returns null, and the message shows that null as the
        // dataset type.
        assertEquals("Tipo de dataset não suportado: null", semMain.getMessage());
        // addParam appends a second titulo, and getParamsAsMap keeps the last one, so the report
        // gets 42 instead of the text Produtos.
        assertThrows(JRException.class, () -> relatorio(produtos().addParam("titulo", 42)).exportToPdf());
        // The fill error is raised by exportToCsvStream itself, not later while the stream is
        // read.
        assertThrows(JRException.class, () -> relatorio(produtos().addParam("titulo", 42)).exportToCsvStream());
    }
}
