package br.com.ralronex.report.crystal;

import br.com.ralronex.fluent.param.Param;

import com.crystaldecisions.reports.sdk.ParameterFieldController;
import com.crystaldecisions.sdk.occa.report.data.FieldValueType;
import com.crystaldecisions.sdk.occa.report.data.ParameterField;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Liga os parâmetros do datasource aos campos de parâmetro do Crystal, pelo nome, e os envia
 * convertidos para o tipo de cada campo.
 */
public class CrystalParamHandler {

    private final Map<String, Param> params = new HashMap<>();

    public CrystalParamHandler(final Collection<Param> parameters) {
        // Keyed by exact name; with duplicate names the last one added wins.
        parameters.forEach(param -> this.params.put(param.getName(), param));
    }

    /**
     * O parâmetro com o nome do campo ou, sem ele, um parâmetro com o valor padrão do tipo do campo.
     */
    public Param getParameterOrDefault(final ParameterField field) {
        final Param param = this.params.get(field.getName());
        // A parameter present with a null value is returned as is. Only an absent name gets a
        // default, and that default is not stored.
        return param != null ? param : new Param(field.getName(), defaultValue(field.getType()));
    }

    public void sendToCrystal(final ParameterFieldController controller, final String reportName,
                              final ParameterField field, final Param param) throws ReportSDKException {
        controller.setCurrentValue(reportName, field.getName(), toFieldType(field.getType(), param.getValue()));
    }

    private static Object defaultValue(final FieldValueType type) {
        return switch (type) {
            case NUMBER -> BigDecimal.ZERO;
            case BOOLEAN -> Boolean.FALSE;
            // Date defaults take the moment of the call, so output built from them changes between
            // runs.
            case DATE -> LocalDate.now();
            case DATE_TIME -> LocalDateTime.now();
            // Every other type, strings included, gets an empty string.
            default -> "";
        };
    }

    /**
     * Converte só o que passa sem perda; outro valor segue como está, e o Crystal recusa o que não
     * couber no tipo do campo.
     */
    private static Object toFieldType(final FieldValueType type, final Object value) {
        // toString keeps the decimal as written: 0.1d gives BigDecimal 0.1, not the binary
        // expansion 0.1000000000000000055…; Integer 2 gives 2.
        if (type == FieldValueType.NUMBER && value instanceof Number number && !(value instanceof BigDecimal)) {
            return new BigDecimal(number.toString());
        }
        if (type == FieldValueType.DATE && value instanceof LocalDate date) {
            // Keeps year, month and day, at midnight in the JVM's default zone.
            return java.sql.Date.valueOf(date);
        }
        if (type == FieldValueType.DATE_TIME && value instanceof LocalDateTime dateTime) {
            // Keeps the local date-time fields, nanoseconds included.
            return Timestamp.valueOf(dateTime);
        }
        // A String such as "dois" for a NUMBER field passes unchanged.
        return value;
    }
}
