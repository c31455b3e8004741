package br.com.ralronex.report.exception;

/**
 * O arquivo de relatório não foi encontrado ou não pôde ser carregado.
 */
public class ReportNotFound extends RuntimeException {

    public ReportNotFound(final String message) {
        super(message);
    }

    /**
     * Unchecked; this form keeps the load failure as its cause.
     */
    public ReportNotFound(final String message, final Throwable cause) {
        super(message, cause);
    }
}
