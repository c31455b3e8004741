package br.com.ralronex.fluent.param;

import lombok.Value;

/**
 * Um parâmetro nomeado do relatório; o valor pode ser nulo.
 */
@Value
public class Param {
    /**
     * Matched by exact, case-sensitive name wherever parameters are looked up.
     */
    String name;
    Object value;
}
