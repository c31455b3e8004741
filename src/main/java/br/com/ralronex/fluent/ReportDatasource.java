package br.com.ralronex.fluent;

import br.com.ralronex.fluent.dataset.loader.DatasetLoader;
import br.com.ralronex.fluent.dataset.loader.ResultSetLoader;
import br.com.ralronex.fluent.param.Param;

import com.google.common.base.Suppliers;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.SneakyThrows;

/**
 * Os dados de um relatório: datasets nomeados, do relatório principal ou de um subrelatório, e
 * parâmetros nomeados. Cada dataset é carregado na primeira consulta; as seguintes devolvem o mesmo
 * objeto.
 */
@Getter
public class ReportDatasource {

    /**
     * Subreport name under which the overloads without one store and look up datasets; the
     * two-argument forms reach the same entries when given this name.
     */
    private static final String MAIN_REPORT = "";

    private final Datasets datasets = new Datasets();

    private final List<Param> parameters = new ArrayList<>();

    public ReportDatasource addDataset(final String name, final DatasetLoader<?> loader) {
        return this.addDataset(name, MAIN_REPORT, loader);
    }

    public ReportDatasource addDataset(final String name, final ResultSetLoader loader) {
        return this.addDataset(name, MAIN_REPORT, loader);
    }

    public ReportDatasource addDataset(final String name, final String subreportName, final DatasetLoader<?> loader) {
        // The key is the pair (name, subreport). Arrays.asList compares by elements, so adding the
        // same pair again replaces the earlier loader. Memoizing runs the loader only on the first
        // get.
        this.datasets.loaders.put(Arrays.asList(name, subreportName), Suppliers.memoize(loader::load));
        return this;
    }

    public ReportDatasource addDataset(final String name, final String subreportName, final ResultSetLoader loader) {
        // Guava's memoize caches nothing when the delegate throws. So a failed query is run again
        // on the next get, not remembered.
        this.datasets.loaders.put(Arrays.asList(name, subreportName), Suppliers.memoize(() -> load(loader)));
        return this;
    }

    public ReportDatasource addParam(final String name, final Object value) {
        // Duplicate names are all kept here; getParamsAsMap keeps only the last value per name.
        this.parameters.add(new Param(name, value));
        return this;
    }

    public Map<String, Object> getParamsAsMap() {
        // A HashMap accepts null values, so a parameter added with null still appears as a key.
        final Map<String, Object> params = new HashMap<>();
        this.parameters.forEach(param -> params.put(param.getName(), param.getValue()));
        return params;
    }

    /**
     * This rethrows the checked SQLException unchecked, which lets the loader fit a Supplier.
     */
    @SneakyThrows
    private static ResultSet load(final ResultSetLoader loader) {
        return loader.load();
    }

    /**
     * Os datasets por nome da tabela e nome do subrelatório; cada consulta devolve o Dataset ou o
     * ResultSet carregado, ou null quando não há dataset com esse nome.
     */
    public static final class Datasets {

        private final Map<List<String>, Supplier<?>> loaders = new HashMap<>();

        public Object get(final String name) {
            return this.get(name, MAIN_REPORT);
        }

        public Object get(final String name, final String subreportName) {
            // The lookup builds the same pair as addDataset; an unknown pair gives null and loads
            // nothing.
            final Supplier<?> loader = this.loaders.get(Arrays.asList(name, subreportName));
            return loader == null ? null : loader.get();
        }
    }
}
