package br.com.ralronex.report;

import br.com.ralronex.fluent.ReportDatasource;

import java.io.File;
import java.io.InputStream;

/**
 * Um relatório preenchido a partir de um {@link ReportDatasource} e exportado para PDF ou CSV.
 */
public interface EloReport {

    ReportDatasource getDatasource();

    File getReportFile();

    byte[] exportToPdf();

    /**
     * Gives the same bytes as exportToPdf, as the tests check for both implementations.
     */
    InputStream exportToPdfStream();

    byte[] exportToCsv();

    InputStream exportToCsvStream();
}
