// Stand-in of the Crystal Reports Java runtime (stubs/): exports what was bound, the main report and then each
// subreport (its name, its parameters as name,value lines, each bound table's columns and rows), as CSV text or
// as a PDF of the same lines.
package com.crystaldecisions.reports.sdk;

import com.crystaldecisions.sdk.occa.report.data.ParameterField;
import com.crystaldecisions.sdk.occa.report.data.Tables;
import com.crystaldecisions.sdk.occa.report.exportoptions.ExportOptions;
import com.crystaldecisions.sdk.occa.report.exportoptions.ReportExportFormat;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PrintOutputController {

    private final ReportClientDocument document;

    PrintOutputController(ReportClientDocument document) {
        this.document = document;
    }

    public InputStream export(ExportOptions options) throws ReportSDKException {
        List<String> lines = new ArrayList<>();
        render(document, lines);
        document.getSubreportController().subreports.forEach((name, subreport) -> {
            lines.add(name);
            render(subreport, lines);
        });
        // Any format other than PDF, null included, gives CSV text here, and the format options
        // set on ExportOptions are never read, whereas the runtime writes each format it supports
        // and applies those options.
        byte[] output = options.getExportFormatType() == ReportExportFormat.PDF
                ? pdf(lines) : String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8);
        return new ByteArrayInputStream(output);
    }

    private static void render(ISubreportClientDocument report, List<String> lines) {
        for (ParameterField field : report.getDataDefController().getDataDefinition().getParameterFields()) {
            lines.add(csv(Arrays.asList(field.getName(), field.getCurrentValue())));
        }
        for (Tables.Table table : report.getDatabaseController().getDatabase().getTables()) {
            if (table.getColumns() != null) {
                lines.add(csv(table.getColumns()));
                table.getRows().forEach(row -> lines.add(csv(row)));
            }
        }
    }

    private static String csv(List<?> values) {
        return values.stream().map(value -> {
            String text = value == null ? "" : value.toString();
            return text.matches("(?s).*[,\"\n].*") ? '"' + text.replace("\"", "\"\"") + '"' : text;
        }).collect(Collectors.joining(","));
    }

    private static byte[] pdf(List<String> lines) throws ReportSDKException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Document pdf = new Document();
        try {
            PdfWriter.getInstance(pdf, output);
            pdf.open();
            for (String line : lines) {
                pdf.add(new Paragraph(line));
            }
            pdf.close();
        } catch (DocumentException e) {
            throw new ReportSDKException("Could not write the PDF", e);
        }
        return output.toByteArray();
    }
}
