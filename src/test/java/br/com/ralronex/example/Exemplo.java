package br.com.ralronex.example;

import br.com.ralronex.fluent.ReportDatasource;
import br.com.ralronex.fluent.dataset.loader.DatasetLoaders;
import br.com.ralronex.report.EloReport;
import br.com.ralronex.report.crystal.EloReportCrystal;
import br.com.ralronex.report.jasper.EloReportJasper;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Exemplo de uso: preenche um ReportDatasource com registros em memória e um parâmetro e grava em
 * target/ o PDF e o CSV do relatório dado na linha de comando (.jrxml pelo JasperReports, .rpt pelo
 * Crystal Reports).
 */
public final class Exemplo {

    private Exemplo() {
    }

    public static void main(final String[] args) throws IOException {
        // Expects the report path as the first argument.
        final File reportFile = new File(args[0]);
        final ReportDatasource datasource = new ReportDatasource()
                .addDataset("main", DatasetLoaders.fromRecords(List.of(
                        new Produto("Caneta", new BigDecimal("2.50")),
                        new Produto("Caderno", new BigDecimal("15.90"))), Produto.class))
                .addParam("titulo", "Produtos");
        // The choice rests on a case-sensitive ".rpt" suffix; any other name, "X.RPT" included,
        // goes to JasperReports.
        final EloReport report = reportFile.getName().endsWith(".rpt")
                ? new EloReportCrystal(datasource, reportFile)
                : new EloReportJasper(datasource, reportFile, null);
        // createDirectories returns the path even if it exists. Output keeps the full file name:
        // relatorio.jrxml gives target/relatorio.jrxml.pdf.
        final Path pdf = Files.createDirectories(Path.of("target")).resolve(reportFile.getName() + ".pdf");
        final Path csv = pdf.resolveSibling(reportFile.getName() + ".csv");
        // Files.write overwrites an earlier output.
        Files.write(pdf, report.exportToPdf());
        Files.write(csv, report.exportToCsv());
        System.out.println("Gravados " + pdf + " e " + csv);
    }
}
