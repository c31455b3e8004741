package br.com.ralronex.report.jasper;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

/**
 * JRDataSource sobre registros em memória. Cada registro vira um mapa pelo ObjectMapper, de modo
 * que @JsonFilter e as demais anotações do Jackson valem; um campo lê a entrada do seu nome,
 * convertida para a classe do campo.
 */
public class DatasetJRDataSource<T> implements JRDataSource {

    private static final TypeReference<Map<String, Object>> RECORD_MAP = new TypeReference<>() {
    };

    private final Iterator<T> records;

    private final ObjectMapper objectMapper;

    private Map<String, Object> current;

    public DatasetJRDataSource(final List<T> records, final ObjectMapper objectMapper) {
        // A single pass over the list, so refilling a report needs a new instance.
        this.records = records.iterator();
        this.objectMapper = objectMapper;
    }

    @Override
    public boolean next() {
        if (!this.records.hasNext()) {
            return false;
        }
        // Each record is converted once per row. Entries are keyed by Jackson's property names, so
        // a report field must use those names, not the Java field names.
        this.current = this.objectMapper.convertValue(this.records.next(), RECORD_MAP);
        return true;
    }

    @Override
    public Object getFieldValue(final JRField field) {
        // Um registro nulo (aceito por DatasetLoaders.single) vira uma linha de campos nulos.
        final Object value = this.current == null ? null : this.current.get(field.getName());
        // A field missing from the map reads null. A value Jackson cannot convert to the field's
        // class throws IllegalArgumentException.
        return this.objectMapper.convertValue(value, field.getValueClass());
    }
}
