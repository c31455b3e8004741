package br.com.ralronex.fluent.dataset.loader;

import br.com.ralronex.fluent.dataset.Dataset;
import br.com.ralronex.fluent.dataset.DatasetRecord;

/**
 * Produz o {@link Dataset} de registros em memória de uma tabela do relatório.
 */
@FunctionalInterface
public interface DatasetLoader<T extends DatasetRecord> {

    /**
     * Called at most once per registration, because ReportDatasource memoizes the result.
     */
    Dataset<T> load();
}
