package br.com.ralronex.report.exception;

import com.crystaldecisions.sdk.occa.report.data.ParameterField;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Um ou mais parâmetros do Crystal receberam valores que não cabem no seu tipo.
 */
public class IncorrectParameterTypeError extends RuntimeException {

    public IncorrectParameterTypeError(final Set<ParameterField> fields) {
        // Names are sorted so the message doesn't depend on set order: total and emissao give
        // "emissao, total".
        super(String.format("Os parâmetros a seguir receberam valores de tipo incorreto: %s",
                fields.stream().map(ParameterField::getName).sorted().collect(Collectors.joining(", "))));
    }
}
