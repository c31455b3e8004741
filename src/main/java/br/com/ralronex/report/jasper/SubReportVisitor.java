package br.com.ralronex.report.jasper;

import br.com.ralronex.report.exception.CompileReportException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRVisitorSupport;

/**
 * Percorre os subrelatórios do relatório principal e compila, para cada um, o .jrxml de reportsPath
 * com o nome do .jasper que a sua expressão carrega ({@code $P{SUBREPORT_DIR} + "itens.jasper"}
 * compila itens.jrxml).
 */
@RequiredArgsConstructor
public class SubReportVisitor extends JRVisitorSupport {

    /**
     * Group 1 is the quoted name before ".jasper": in $P{SUBREPORT_DIR} + "itens.jasper" it is
     * itens. The name cannot contain a quote.
     */
    private static final Pattern JASPER_FILE = Pattern.compile("\"([^\"]+)\\.jasper\"");

    private final String reportsPath;

    @Getter
    private final Map<SubReport, JasperReport> compiledSubReports = new HashMap<>();

    @Override
    public void visitSubreport(final JRSubreport subreport) {
        final Matcher matcher = JASPER_FILE.matcher(subreport.getExpression().getText());
        // Only the first quoted .jasper name counts. A subreport expression without one is left
        // uncompiled and gets no entry.
        if (matcher.find()) {
            // reportsPath is joined without a separator, so it must end in one: "reports/" +
            // "itens" gives reports/itens.jrxml.
            final String reportName = this.reportsPath + matcher.group(1);
            try {
                // The key is the same .jasper path the expression names. A subreport met twice is
                // compiled again and replaces the earlier entry.
                this.compiledSubReports.put(new SubReport(reportName + ".jasper"),
                        JasperCompileManager.compileReport(reportName + ".jrxml"));
            } catch (JRException e) {
                throw new CompileReportException(
                        String.format("Erro ao compilar subrelatório do jasper. %s", e.getMessage()), e);
            }
        }
    }

    /**
     * Um subrelatório pelo caminho do .jasper que o relatório principal carrega.
     */
    @Value
    public static class SubReport {
        String compiledSubreport;
    }
}
