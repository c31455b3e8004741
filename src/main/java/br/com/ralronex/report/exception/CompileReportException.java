package br.com.ralronex.report.exception;

/**
 * O relatório não pôde ser compilado.
 */
public class CompileReportException extends RuntimeException {

    /**
     * Unchecked; the cause keeps the compiler's exception.
     */
    public CompileReportException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
