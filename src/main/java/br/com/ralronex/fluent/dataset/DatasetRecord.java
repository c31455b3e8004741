package br.com.ralronex.fluent.dataset;

/**
 * Marca os registros em memória que formam um {@link Dataset}.
 */
public interface DatasetRecord {
}
