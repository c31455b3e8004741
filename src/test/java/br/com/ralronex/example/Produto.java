package br.com.ralronex.example;

import br.com.ralronex.fluent.dataset.DatasetRecord;

import java.math.BigDecimal;

import lombok.Value;

/**
 * Registro em memória do exemplo e dos testes.
 */
@Value
public class Produto implements DatasetRecord {
    /**
     * Jackson reads these through Lombok's getters, giving the properties nome and valor.
     */
    String nome;
    BigDecimal valor;
}
