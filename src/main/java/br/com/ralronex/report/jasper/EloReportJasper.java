/*
 * Fills a Jasper report from its source file with the datasource's "main" dataset and exports the
 * result as PDF or CSV, either as a byte array or as a stream backed by a temporary file. Every
 * export recompiles the main report from source, builds a fresh parameter map that includes the
 * report's directory, compiles any subreports found in it, and fills the report with a disk-backed
 * virtualizer. When an export ends, whether it succeeded or failed, a ResultSet dataset is closed
 * and the virtualizer's files are cleaned up.
 */
package br.com.ralronex.report.jasper;

import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.Dataset;
import br.com.ralronex.report.EloReport;
import br.com.ralronex.report.exception.CompileReportException;
import br.com.ralronex.report.exception.ReportNotFound;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.util.JRElementsVisitor;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

import org.springframework.jdbc.support.JdbcUtils;

import static java.util.Objects.isNull;
import static java.util.Objects.requireNonNull;

@Slf4j
public class EloReportJasper implements EloReport {
    /**
     * Parameter key written by buildReportParams and read back by compileSubReports, so both must
     * use the same params map.
     */
    private static final String SUBREPORT_DIR_PARAM = "SUBREPORT_DIR";
    /**
     * The fill keeps at most 50 pages in memory; further pages are swapped to files in the JVM
     * temp directory.
     */
    private static final int VIRTUALIZER_MAX_PAGES_IN_MEMORY = 50;
    public static final String DATASOURCE_NOT_NULL = "O datasource não pode ser nulo";
    public static final String REPORTFILE_NOT_NULL = "O arquivo do rpt não pode ser nulo";
    private final ReportDatasource datasource;
    private final File reportFile;
    /**
     * Used only to build the data source for Dataset records.
     */
    private final ObjectMapper objectMapper;

    /**
     * A null datasource or report file throws NullPointerException with the matching message
     * constant; a null mapper is replaced by one from createObjectMapper.
     */
    public EloReportJasper(
            final ReportDatasource datasource,
            final File reportFile,
            final ObjectMapper objectMapper) {
        this.datasource = requireNonNull(datasource, DATASOURCE_NOT_NULL);
        this.reportFile = requireNonNull(reportFile, REPORTFILE_NOT_NULL);
        this.objectMapper = isNull(objectMapper) ? createObjectMapper() : objectMapper;
    }

    @Override
    public ReportDatasource getDatasource() {
        return this.datasource;
    }

    @Override
    public File getReportFile() {
        return this.reportFile;
    }

    @Override
    public byte[] exportToPdf() {
        // The whole PDF is held in memory; exportToPdfStream keeps it on disk instead.
        final var out = new ByteArrayOutputStream();
        this.exportToPdfToOutputStream(out);
        return out.toByteArray();
    }

    @Override
    @SneakyThrows
    public InputStream exportToPdfStream() {
        // Checked exceptions thrown by createTempFile or by the export escape undeclared through
        // SneakyThrows.
        return this.exportToStream(".pdf", this::exportToPdfToOutputStream);
    }

    /**
     * Exporta o relatório para um arquivo temporário e retorna um
     * {@link InputStream} sobre ele. O arquivo temporário é removido
     * ao fechar a stream retornada.
     */
    private InputStream exportToStream(final String suffix,
                                       final Consumer<OutputStream> exportToOutputStream) throws IOException {
        // The report is written fully to disk before any byte is read; a failed export deletes the
        // file and throws.
        final var tempFile = File.createTempFile("report-", suffix);
        // The output stream is closed before the file is reopened for reading, so the reader sees
        // every written byte.
        try (final var fos = new FileOutputStream(tempFile)) {
            exportToOutputStream.accept(fos);
        } catch (final Throwable e) {
            tempFile.delete();
            // Rethrowing the caught Throwable keeps its original type, so callers see the export's
            // own exception.
            throw e;
        }
        // The caller owns the returned stream and must close it; otherwise the temporary file
        // stays until something else removes it.
        return new FilterInputStream(new FileInputStream(tempFile)) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // If deletion fails, for example while another handle is still open, removal
                    // is deferred until the JVM exits.
                    if (!tempFile.delete()) {
                        tempFile.deleteOnExit();
                    }
                }
            }
        };
    }

    @SneakyThrows
    private void exportToPdfToOutputStream(final OutputStream outputStream) {
        final var mainReport = this.loadReport(this.reportFile)
                .orElseThrow(() -> new ReportNotFound("Não foi possível carregar o arquivo de relatório"));
        // A missing "main" entry yields null, which resolveJRDataSource rejects before the try
        // block, so there is nothing to close in that case.
        final var rawDataset = this.datasource.getDatasets().get("main");
        final var reportParams = this.buildReportParams();
        final var jrDataSource = this.resolveJRDataSource(rawDataset);
        final var virtualizer = this.createVirtualizer();
        try {
            this.compileSubReports(mainReport, reportParams);
            // The virtualizer is added to this call's own params copy, so it is not shared between
            // exports.
            reportParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);

            final var jasperPrint = JasperFillManager.fillReport(mainReport, reportParams, jrDataSource);
            JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream);
        } catch (JRException e) {
            log.error(
                    "Erro ao exportar relatório PDF [{}]. Erro: {}",
                    "main",
                    e.getMessage(),
                    e);
            throw e;
        } finally {
            // Runs on success and failure alike, so the ResultSet is released and the swap files
            // are removed.
            this.closeResultSetIfNeeded(rawDataset);
            virtualizer.cleanup();
        }
    }

    @Override
    public byte[] exportToCsv() {
        final var out = new ByteArrayOutputStream();
        this.exportToCsvToOutputStream(out);
        return out.toByteArray();
    }

    @Override
    @SneakyThrows
    public InputStream exportToCsvStream() {
        return this.exportToStream(".csv", this::exportToCsvToOutputStream);
    }

    @SneakyThrows
    private void exportToCsvToOutputStream(final OutputStream outputStream) {
        final var mainReport = this.loadReport(this.reportFile)
                .orElseThrow(() -> new ReportNotFound("Não foi possível carregar o arquivo de relatório"));
        final var rawDataset = this.datasource.getDatasets().get("main");
        final var reportParams = this.buildReportParams();
        final var jrDataSource = this.resolveJRDataSource(rawDataset);
        final var virtualizer = this.createVirtualizer();
        try {
            this.compileSubReports(mainReport, reportParams);
            reportParams.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);

            final var jasperPrint = JasperFillManager.fillReport(mainReport, reportParams, jrDataSource);
            final var exporter = new JRCsvExporter();
            exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
            // The exporter writes through a writer over the caller's stream, which this method
            // does not close.
            exporter.setExporterOutput(new SimpleWriterExporterOutput(outputStream));
            exporter.exportReport();
        } catch (JRException e) {
            log.error(
                    "Erro ao exportar relatório CSV [{}]. Erro: {}",
                    "main",
                    e.getMessage(),
                    e);
            throw e;
        } finally {
            this.closeResultSetIfNeeded(rawDataset);
            virtualizer.cleanup();
        }
    }

    @SneakyThrows
    private JRDataSource resolveJRDataSource(final Object rawDataset) {
        if (rawDataset instanceof ResultSet rs) {
            return new JRResultSetDataSource(rs);
        }
        if (rawDataset instanceof Dataset<?> dataset) {
            return new DatasetJRDataSource<>(dataset.getRecords(), objectMapper);
        }
        throw new JRException("Tipo de dataset não suportado: " +
                (rawDataset != null ? rawDataset.getClass().getName() : "null"));
    }

    /**
     * Fecha o ResultSet do dataset, se houver.
     */
    private void closeResultSetIfNeeded(final Object rawDataset) {
        // Dataset records hold no JDBC resource, so only ResultSet datasets need closing.
        if (rawDataset instanceof ResultSet rs) {
            JdbcUtils.closeResultSet(rs);
        }
    }

    private Map<String, Object> buildReportParams() {
        // Copying the datasource map leaves it unchanged, and any caller parameter named
        // SUBREPORT_DIR is overwritten on the next line.
        final var reportParams = new HashMap<String, Object>(this.datasource.getParamsAsMap());
        // The parent directory gets a trailing separator so report expressions can append a
        // subreport file name directly; the absolute file always has a parent, so a report file
        // given without a directory resolves against the working directory.
        final var reportsPath = reportFile.getAbsoluteFile().getParentFile().getAbsolutePath().concat(File.separator);
        reportParams.put(SUBREPORT_DIR_PARAM, reportsPath);
        return reportParams;
    }

    private JRFileVirtualizer createVirtualizer() {
        // Swap files go to the directory named by java.io.tmpdir; the cleanup call in the export's
        // finally block deletes them.
        return new JRFileVirtualizer(VIRTUALIZER_MAX_PAGES_IN_MEMORY, System.getProperty("java.io.tmpdir"));
    }

    @SneakyThrows
    private Optional<JasperReport> loadReport(final File file) {
        // The report is compiled from source on every call, and the input file is closed by
        // try-with-resources. A missing file becomes ReportNotFound and a compile error becomes
        // CompileReportException, so the Optional is never empty here.
        try (final var input = new FileInputStream(file)) {
            return Optional.of(JasperCompileManager.compileReport(input));
        } catch (JRException e) {
            throw new CompileReportException(
                    String.format("Erro ao compilar relatório do jasper. %s", e.getMessage()), e);
        } catch (FileNotFoundException e) {
            throw new ReportNotFound(String.format("Não foi possível encontrar o arquivo de relatório: %s", e.getMessage()), e);
        }
    }

    private void compileSubReports(final JasperReport mainReport, final Map<String, Object> reportParams) {
        // Throws NullPointerException if the map lacks SUBREPORT_DIR, so the map must come from
        // buildReportParams.
        final var reportsPath = reportParams.get(SUBREPORT_DIR_PARAM).toString();
        final var subReportVisitor = new SubReportVisitor(reportsPath);
        // The visitor walks the main report's elements and collects compiled subreports, resolving
        // them against the report directory.
        JRElementsVisitor.visitReport(mainReport, subReportVisitor);
        subReportVisitor.getCompiledSubReports().forEach((key, value) -> {
            try {
                // Each compiled subreport is written to the location named by its key's
                // getCompiledSubreport, where the fill later looks for it.
                JRSaver.saveObject(value, key.getCompiledSubreport());
            } catch (JRException e) {
                log.error("Erro ao salvar o subrelatório compilado {} => {}", key, e.getMessage(), e);
                // The first failed save stops the loop; subreports saved before it remain on disk.
                throw new CompileReportException(
                        String.format("Erro ao salvar o subrelatório compilado %s. %s", key, e.getMessage()), e);
            }
        });
    }

    private ObjectMapper createObjectMapper() {
        final SimpleFilterProvider simpleFilterProvider = new SimpleFilterProvider();
        // Objects annotated with a filter id that is not registered are serialized unfiltered
        // instead of raising an error.
        simpleFilterProvider.setFailOnUnknownId(false);

        final ObjectMapper newObjectMapper = new ObjectMapper();
        newObjectMapper.setFilterProvider(simpleFilterProvider);

        return newObjectMapper;
    }
}
