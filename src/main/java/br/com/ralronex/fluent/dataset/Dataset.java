package br.com.ralronex.fluent.dataset;

import java.util.List;

/**
 * Registros em memória de um mesmo tipo, entregues a um relatório.
 */
public interface Dataset<T extends DatasetRecord> {

    List<T> getRecords();

    /**
     * Given explicitly because the list's element type is erased at run time.
     */
    Class<T> getClassType();
}
