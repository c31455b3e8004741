/*
 * Renders a Crystal report file to PDF or CSV, filling it with data held by a ReportDatasource.
 * Each export opens the rpt file into one ReportClientDocument that belongs to the instance and is
 * shared by every export call. It then binds the tables of the main report and of each subreport,
 * matched by alias, to either in-memory Datasets or JDBC ResultSets, fills the parameters of the
 * main report and its subreports, and exports the result. A finally block closes the document and
 * every bound ResultSet, so each export reopens the file from scratch.
 */
package br.com.ralronex.report.crystal;

import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.Dataset;
import br.com.ralronex.fluent.param.Param;
import br.com.ralronex.report.EloReport;
import br.com.ralronex.report.exception.IncorrectParameterTypeError;

import com.crystaldecisions.reports.common.engine.Engine;
import com.crystaldecisions.reports.sdk.ISubreportClientDocument;
import com.crystaldecisions.reports.sdk.ParameterFieldController;
import com.crystaldecisions.reports.sdk.ReportClientDocument;
import com.crystaldecisions.sdk.occa.report.data.Fields;
import com.crystaldecisions.sdk.occa.report.data.ParameterField;
import com.crystaldecisions.sdk.occa.report.data.Tables;
import com.crystaldecisions.sdk.occa.report.exportoptions.CharacterSeparatedValuesExportFormatOptions;
import com.crystaldecisions.sdk.occa.report.exportoptions.ExportOptions;
import com.crystaldecisions.sdk.occa.report.exportoptions.PDFExportFormatOptions;
import com.crystaldecisions.sdk.occa.report.exportoptions.ReportExportFormat;
import com.crystaldecisions.sdk.occa.report.lib.IStrings;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EloReportCrystal implements EloReport {

    private static final Logger LOGGER = LoggerFactory.getLogger(EloReportCrystal.class);

    public static final String KEY_CODE = "CRYSTAL-KEYCODE-PLACEHOLDER";

    public static final String DATASOURCE_NOT_NULL = "O datasource não pode ser nulo";

    public static final String REPORTFILE_NOT_NULL = "O arquivo do rpt não pode ser nulo";

    static {
        // Runs once, when the class is loaded, so the engine's keycode property is set before any
        // document is created or opened.
        Engine.getDefault().getConfigurationManager().setProperty("keycode", KEY_CODE);
    }

    /**
     * The single document reused by every export on this instance; openReport closes it first if
     * it is still open.
     */
    private final ReportClientDocument reportClientDocument = new ReportClientDocument();

    private final ReportDatasource datasource;

    private final File reportFile;

    public EloReportCrystal(final ReportDatasource datasource, final File reportFile) {
        this.datasource = Objects.requireNonNull(datasource, DATASOURCE_NOT_NULL);
        this.reportFile = Objects.requireNonNull(reportFile, REPORTFILE_NOT_NULL);
    }

    @Override
    @SneakyThrows
    public InputStream exportToPdfStream() {
        // Collects each ResultSet bound during loading so the finally block can close it, whether
        // the export succeeds or fails.
        List<ResultSet> openedResultSets = new ArrayList<>();
        try {
            // The order is required: table aliases and parameter fields are read from the opened
            // document, so open must come first; parameters are filled last, after all tables of
            // the main report and subreports are bound.
            openReport();
            loadMainDatasets(openedResultSets);
            loadSubreportDatasets(openedResultSets);
            loadParameters();
            return reportClientDocument
                    .getPrintOutputController()
                    .export(createPdfOptions());
        } finally {
            // Runs on success and on failure, so the document never stays open between calls; the
            // ResultSets are closed after the document.
            reportClientDocument.close();
            closeResultSets(openedResultSets);
        }
    }

    @Override
    @SneakyThrows
    public byte[] exportToPdf() {
        // Reads the whole exported stream into memory. Any IOException is rethrown unchecked
        // through SneakyThrows.
        return ByteStreams.toByteArray(
                exportToPdfStream()
        );
    }

    @Override
    @SneakyThrows
    public byte[] exportToCsv() {
        return ByteStreams.toByteArray(
                exportToCsvStream()
        );
    }

    @Override
    @SneakyThrows
    public InputStream exportToCsvStream() {
        // Same sequence as the PDF export; only the export options differ.
        List<ResultSet> openedResultSets = new ArrayList<>();
        try {
            openReport();
            loadMainDatasets(openedResultSets);
            loadSubreportDatasets(openedResultSets);
            loadParameters();
            return reportClientDocument
                    .getPrintOutputController()
                    .export(createCsvOptions());
        } finally {
            reportClientDocument.close();
            closeResultSets(openedResultSets);
        }
    }

    @Override
    public ReportDatasource getDatasource() {
        return datasource;
    }

    @Override
    public File getReportFile() {
        return reportFile;
    }

    @SneakyThrows
    private void openReport() {
        // Guards against a document left open, for example by an earlier call on this instance
        // that was interrupted.
        if (reportClientDocument.isOpen()) {
            reportClientDocument.close();
        }
        LOGGER.info("Opening report {} ", reportFile.getAbsolutePath());
        reportClientDocument.open(reportFile.getPath(), 0);
    }


    @SneakyThrows
    private void loadMainDatasets(List<ResultSet> openedResultSets) {
        LOGGER.info("Loading main report datasets");
        Tables crystalDatasets = reportClientDocument
                .getDatabaseController()
                .getDatabase().getTables();
        // For each table in the main report, its alias is the lookup key. A Dataset is bound with
        // its records and element class. A ResultSet is bound directly. Anything else, including
        // no entry, only logs a warning and leaves the table unbound; no exception is thrown.
        for (int i = 0; i < crystalDatasets.size(); i++) {
            String datasetName = crystalDatasets.getTable(i).getAlias();
            // The empty string passed as the last argument to setDataSource marks a table of the
            // main report rather than of a subreport.
            if (datasource.getDatasets().get(datasetName) instanceof Dataset) {
                Dataset<?> dataset = (Dataset<?>) datasource.getDatasets().get(datasetName);
                reportClientDocument
                        .getDatabaseController()
                        .setDataSource(dataset.getRecords(), dataset.getClassType(), datasetName, "");
            } else if (datasource.getDatasets().get(datasetName) instanceof ResultSet) {
                ResultSet resultset = (ResultSet) datasource.getDatasets().get(datasetName);
                // Recorded before binding, so the ResultSet is still closed if setDataSource
                // throws.
                openedResultSets.add(resultset);
                reportClientDocument
                        .getDatabaseController()
                        .setDataSource(resultset, datasetName, "");
            } else {
                LOGGER.warn(String.format("Não foi encontrado Dataset a tabela '%s' para o relatório principal",
                        datasetName));
            }
        }
    }


    @SneakyThrows
    private void loadSubreportDatasets(List<ResultSet> openedResultSets) {
        LOGGER.info("Loading subreport datasets");
        IStrings subReports = reportClientDocument.getSubreportController().getSubreportNames();
        // Subreport tables are looked up by both table alias and subreport name. The same alias
        // can therefore map to different data in each subreport, for example table "itens" under
        // subreports "A" and "B".
        for (int i = 0; i < subReports.size(); i++) {
            String subReportDatasetName = subReports.getString(i);
            ISubreportClientDocument subreportClientDocument = reportClientDocument
                    .getSubreportController()
                    .getSubreport(subReportDatasetName);

            Tables crystalSubDatasets = subreportClientDocument
                    .getDatabaseController()
                    .getDatabase()
                    .getTables();

            for (int j = 0; j < crystalSubDatasets.size(); j++) {
                String tableName = crystalSubDatasets.getTable(j).getAlias();
                if (datasource.getDatasets().get(tableName, subReportDatasetName) instanceof Dataset) {
                    Dataset<?> dataset = (Dataset<?>) datasource.getDatasets().get(tableName, subReportDatasetName);
                    subreportClientDocument
                            .getDatabaseController()
                            .setDataSource(dataset.getRecords(), dataset.getClassType(), tableName, subReportDatasetName);
                } else if (datasource.getDatasets().get(tableName, subReportDatasetName) instanceof ResultSet) {
                    ResultSet resultset = (ResultSet) datasource.getDatasets().get(tableName, subReportDatasetName);
                    openedResultSets.add(resultset);
                    subreportClientDocument
                            .getDatabaseController()
                            .setDataSource(resultset, tableName, subReportDatasetName);
                } else {
                    LOGGER.warn(String.format("Não foi encontrado Dataset a tabela '%s' do subrelatório '%s'.",
                            tableName, subReportDatasetName));
                }
            }

        }
    }

    /**
     * Each close failure is logged and the loop goes on, so one ResultSet that fails to close does
     * not leave the others open. Only SQLException is caught.
     */
    private void closeResultSets(List<ResultSet> resultSets) {
        for (ResultSet rs : resultSets) {
            try {
                rs.close();
            } catch (SQLException e) {
                LOGGER.warn("Erro ao fechar ResultSet após exportação Crystal: {}", e.getMessage());
            }
        }
    }

    @SneakyThrows
    private void loadParameters() {
        // The incorrectFields set is shared across the main report and every subreport. All type
        // mismatches are gathered first and reported together in one IncorrectParameterTypeError
        // at the end.
        CrystalParamHandler paramHandler = new CrystalParamHandler(datasource.getParameters());
        Set<ParameterField> incorrectFields = Sets.newHashSet();

        // Populate main report parameters
        Fields mainParams = reportClientDocument.getDataDefController().getDataDefinition().getParameterFields();
        // A null report name targets the main report. A subreport's name is passed instead when
        // filling that subreport's parameters.
        populateCrystalParameters(paramHandler, incorrectFields, mainParams, null);

        // Populate subreport parameters
        IStrings subReports = reportClientDocument.getSubreportController().getSubreportNames();
        for (int i = 0; i < subReports.size(); i++) {
            String subReportDatasetName = subReports.getString(i);
            ISubreportClientDocument subreportClientDocument = reportClientDocument
                    .getSubreportController()
                    .getSubreport(subReportDatasetName);

            Fields subreportParams = subreportClientDocument.getDataDefController().getDataDefinition().getParameterFields();
            populateCrystalParameters(paramHandler, incorrectFields, subreportParams, subReportDatasetName);
        }

        if (!incorrectFields.isEmpty()) {
            throw new IncorrectParameterTypeError(incorrectFields);
        }
    }

    /**
     * For each parameter field, the value is resolved through getParameterOrDefault before the
     * name prefix is checked. Fields whose name starts with "Pm-" are then skipped. A
     * ReportSDKException while sending one field marks that field as incorrect and lets the loop
     * continue. Other exceptions stop the loop. The field controller always comes from the main
     * document, and reportName selects the subreport within it.
     */
    private void populateCrystalParameters(CrystalParamHandler paramHandler, Set<ParameterField> incorrectFields, Fields params, String reportName) throws ReportSDKException {
        for (int i = 0; i < params.size(); i++) {
            ParameterField field = (ParameterField) params.get(i);
            Param parameter = paramHandler.getParameterOrDefault(field);
            // Parameters prefixed with "Pm-" are not populated
            if (!field.getName().startsWith("Pm-")) {
                try {
                    LOGGER.debug("Carregando parâmetro \"{}\" do tipo {} com valor \"{}\"", field.getName(), field.getType().toVariantTypeString(), parameter.getValue());
                    ParameterFieldController fieldController = reportClientDocument.getDataDefController().getParameterFieldController();
                    paramHandler.sendToCrystal(fieldController, reportName, field, parameter);
                } catch (ReportSDKException e) {
                    LOGGER.warn("Campo com tipo incompatível detectado: {}", field.getName());
                    incorrectFields.add(field);
                }
            }
        }
    }

    /**
     * Builds PDF export options with the library's default PDF format settings.
     */
    private ExportOptions createPdfOptions() {
        ExportOptions exportOptions = new ExportOptions();
        exportOptions.setExportFormatType(ReportExportFormat.PDF);
        exportOptions.setFormatOptions(new PDFExportFormatOptions());
        return exportOptions;
    }

    /**
     * Builds CSV export options with the library's default separator settings.
     */
    private ExportOptions createCsvOptions() {
        ExportOptions exportOptions = new ExportOptions();
        exportOptions.setExportFormatType(ReportExportFormat.characterSeparatedValues);
        exportOptions.setFormatOptions(new CharacterSeparatedValuesExportFormatOptions()); // usa separador padrão
        return exportOptions;
    }

}
